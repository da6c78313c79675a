/*
 * Builds WMS GetMap and GetLegendGraphic request URLs for overlay tiles from templates that
 * contain {name} tokens, and returns one shared transparent image for every placeholder tile.
 * getTileUrl turns a tile's pixel edges, widened by randPixel on each side, into longitudes and
 * latitudes through osmMercator. It then puts the box, the size and the layer settings into
 * requestTile and appends the result to baseUrl. The protected fields are read on every call, so a
 * subclass that changes them affects the next URL built.
 */
package org.openstreetmap.gui.jmapviewer.source;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.openstreetmap.gui.jmapviewer.OsmMercator1;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

public abstract class AbstractWMSTileSource implements OverlaySource {

    protected final String name;
    protected String copyright = "";
    /**
     * Tiles description
     */
    protected String description;
    /**
     * Tiles format
     */
    protected String suffix = "png";
    /**
     * Parameters to pass to the URL of the WXS
     */
    protected String format = "image/png";
    protected String styles = "default";
    protected String version = "1.1.1";
    protected String layers = "L19";
    protected String baseUrl;
    /**
     * Each token that matches a PATTERN constant is replaced in getTileUrl; all other text,
     * including the fixed crs and srs values, is passed through as written.
     */
    protected String requestTile = "Service=WMS&Request=GetMap&Version={version}&Layers={layers}&styles={styles}&crs=epsg:4326&srs=epsg:4326&bbox={bbox}&width={width}&height={height}&format={format}";
    /**
     * Only {version} and {layers} are filled in, once per layer, by getLegendeUrl.
     */
    protected String requestLegende = "Service=WMS&Request=GetLegendGraphic&Version={version}&Layer={layers}";
    protected OsmMercator1 osmMercator = OsmMercator1.MERCATOR_256;
    protected int minZoom = 0;
    protected int maxZoom = 22;
    protected int maxSourceZoom = 22;

    /**
     * width and height of WMS request in addition to tile size, if borderpixels
     * are needed
     */
    protected int randPixel = 0;

    private static final String PATTERN_HEADER = "\\{header\\(([^,]+),([^}]+)\\)\\}";
    private static final String PATTERN_STYLES = "\\{styles\\}";
    private static final String PATTERN_LAYERS = "\\{layers\\}";
    private static final String PATTERN_VERSION = "\\{version\\}";
    /**
     * Matches both {proj} and {proj(...)} with any text inside the parentheses, so both forms
     * become the same projection code.
     */
    private static final String PATTERN_PROJ = "\\{proj(\\([^})]+\\))?\\}";

    private static final String PATTERN_BBOX = "\\{bbox\\}";
    private static final String PATTERN_W = "\\{w\\}";
    private static final String PATTERN_S = "\\{s\\}";
    private static final String PATTERN_E = "\\{e\\}";
    private static final String PATTERN_N = "\\{n\\}";
    private static final String PATTERN_WIDTH = "\\{width\\}";
    private static final String PATTERN_HEIGHT = "\\{height\\}";
    private static final String PATTERN_FORMAT = "\\{format\\}";
    /**
     * US symbols force a point as the decimal separator whatever the default locale; seven
     * fraction digits are always written, so 8.5 becomes 8.5000000.
     */
    private static final DecimalFormat latLonFormat = new DecimalFormat("###0.0000000",
            new DecimalFormatSymbols(Locale.US));

    /**
     * All four placeholder getters return this one object, so drawing into it would change the
     * placeholder for every caller.
     */
    public static final BufferedImage transparent256 = createTransparentTile();

    public AbstractWMSTileSource(String name, String url) {
        this.name = name;
        this.baseUrl = url;
        this.description = name;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public TileSource.TileUpdate getTileUpdate() {
        return TileSource.TileUpdate.IfNoneMatch;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getTileUrl(int zoom, int tilex, int tiley) {
        String myProjCode = "EPSG:4326";
        // Each edge is the tile's pixel edge moved outward by randPixel: with size 256 and
        // randPixel 2, tilex 3 spans pixels 766 to 1026 instead of 768 to 1024. s comes from the
        // upper pixel edge and n from the lower one.
        double s = osmMercator.yToLat(tiley * getTileSize() - randPixel, zoom);
        double w = osmMercator.xToLon(tilex * getTileSize() - randPixel, zoom);
        double n = osmMercator.yToLat((tiley + 1) * getTileSize() + randPixel, zoom);
        double e = osmMercator.xToLon((tilex + 1) * getTileSize() + randPixel, zoom);
        String bbox = String.format("%s,%s,%s,%s", latLonFormat.format(w), latLonFormat.format(n),
                latLonFormat.format(e), latLonFormat.format(s));
        // Width and height are the tile size plus the border on both sides, e.g. 256 + 2 * 2 =
        // 260, to match the widened box. replaceAll reads a dollar sign or backslash in version,
        // layers, styles or format as a group reference. Only spaces are escaped, and last, so
        // spaces inside substituted values are escaped too.
        String nowrequestParams = requestTile.replaceAll(PATTERN_PROJ, myProjCode)
                .replaceAll(PATTERN_VERSION, version)
                .replaceAll(PATTERN_LAYERS, layers)
                .replaceAll(PATTERN_STYLES, styles)
                .replaceAll(PATTERN_BBOX, bbox)
                .replaceAll(PATTERN_W, latLonFormat.format(w))
                .replaceAll(PATTERN_S, latLonFormat.format(s))
                .replaceAll(PATTERN_E, latLonFormat.format(e))
                .replaceAll(PATTERN_N, latLonFormat.format(n))
                .replaceAll(PATTERN_WIDTH, String.valueOf(getTileSize() + 2 * randPixel))
                .replaceAll(PATTERN_HEIGHT, String.valueOf(getTileSize() + 2 * randPixel))
                .replaceAll(PATTERN_FORMAT, format)
                .replace(" ", "%20");
        // baseUrl is joined with no separator, so it must already end where the query string
        // begins.
        return baseUrl + nowrequestParams;
    }

    @Override
    public String[] getLegendeUrl() {
        // Without a comma, one URL is built from the whole layers value; otherwise each
        // comma-separated name is replaced in place by its own URL, so a,b yields two URLs in that
        // order.
        if (!layers.contains(",")) {
            return new String[]{baseUrl + requestLegende
                .replaceAll(PATTERN_VERSION, version)
                .replaceAll(PATTERN_LAYERS, layers)};
        } else {
            String[] l = layers.split(",");
            for (int i = 0; i < l.length; i++) {
                l[i] = baseUrl + requestLegende
                    .replaceAll(PATTERN_VERSION, version)
                    .replaceAll(PATTERN_LAYERS, l[i]);
            }
            return l;
        }
    }

    @Override
    public String getTileType() {
        return suffix;
    }

    @Override
    public int getTileSize() {
        return 256;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    /**
     * Above this zoom the tiles of this zoom are scaled up.
     */
    public int getMaxSourceZoom() {
        return maxSourceZoom;
    }

    public int getRandPixel() {
        return randPixel;
    }

    /**
     * Reports the same border as getRandPixel, the pixels added on each side of a request.
     */
    @Override
    public int getOverlappingPixels() {
        return randPixel;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    @Override
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    @Override
    public boolean hasTransparentBackground() {
        return false;
    }

    /**
     * Fills a 256 by 256 ARGB image with fully transparent black and disposes the graphics once
     * the fill is done.
     */
    private static BufferedImage createTransparentTile() {
        BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        return bi;
    }

    @Override
    public BufferedImage getImageHighZoom() {
        return transparent256;
    }

    @Override
    public BufferedImage getImageLoading() {
        return transparent256;
    }

    @Override
    public BufferedImage getImageError() {
        return transparent256;
    }

    @Override
    public BufferedImage getImageLowZoom() {
        return transparent256;
    }

}
