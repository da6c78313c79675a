/*
 * Extends the OSM tile source so the same slippy-map sources can also serve as overlays, and
 * gathers ready-made base layers and a shared tile cache directory. BaseLayer holds one
 * preconfigured instance per constant, each with its own server and maxSourceZoom. The static
 * factories instead return a new source on every call, and each builds its URL from zoom, x and y
 * itself. As an overlay, a source reports no legend and an opaque background.
 */
package org.openstreetmap.gui.jmapviewer.source;

import control.StartParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

public class MyOSMTileSource extends OSMTileSource implements OverlaySource {

    public static final String png = "png";
    public static final String jpg = "jpg";

    public MyOSMTileSource(String name, String urlPath) {
        super(name, urlPath);
    }

    /**
     * maxSourceZoom is set after the two-argument constructor has run, so the inherited value
     * holds until then.
     */
    public MyOSMTileSource(String name, String urlPath, int maxSourceZoom) {
        this(name, urlPath);
        this.maxSourceZoom = maxSourceZoom;
    }
    /**
     * Static and shared by every source: it takes its first value from StartParameter when the
     * class loads, and setCacheDir replaces it for all users.
     */
    public static String cacheDir = StartParameter.TILE_CACHE;

    public enum BaseLayer {

        /**
         * Each constant builds its source once, when the enum is initialized, so getSource always
         * returns that same object. The third argument is maxSourceZoom, e.g. 18 for the
         * black-and-white layer.
         */
        MAPNIK_DE(new MyOSMTileSource("Mapnik_De", "https://a.tile.openstreetmap.de", 22)),
        MAPNIK_NOLABEL(new MyOSMTileSource("No_Label", "https://tiles.wmflabs.org/osm-no-labels", 22)),
        MAPNIK_MONO(new MyOSMTileSource("Black&White", "https://tiles.wmflabs.org/bw-mapnik", 18)),
        /**
         * The loading and error placeholders are replaced by a dark gray tile, which blackImage
         * builds once per instance.
         */
        CARTO_DARK(new MyOSMTileSource("CartoDB_dark", "http://a.basemaps.cartocdn.com/dark_all", 22) {
            BufferedImage image = blackImage();

            @Override
            public BufferedImage getImageLoading() {
                return image;
            }

            @Override
            public BufferedImage getImageError() {
                return image;
            }

            BufferedImage blackImage() {
                BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();
                g.setColor(Color.darkGray);
                g.fillRect(0, 0, 256, 256);
                g.dispose();
                return bi;
            }
        }),
        CARTO_LIGHT(new MyOSMTileSource("CartoDB_light", "http://a.basemaps.cartocdn.com/light_all", 22)),
        TONER(new MyOSMTileSource("Toner", "http://a.tile.stamen.com/toner-lite", 20)),
        OUTDOOR(new MyOSMTileSource("Outdoor", "http://b.tile.thunderforest.com/outdoors", 22));

        private final MyOSMTileSource source;

        private BaseLayer(MyOSMTileSource source) {
            this.source = source;
        }

        public MyOSMTileSource getSource() {
            return source;
        }
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(String cacheDir) {
        MyOSMTileSource.cacheDir = cacheDir;
    }

    public static OSMTileSource COMMANDER() {
        // The URL path is null because getTileUrl is overridden to build the whole address; update
        // checks are turned off.
        return new OSMTileSource("Commander", null) {
            @Override
            public String getTileUrl(int zoom, int tilex, int tiley) {
                return "http://tile.cloudmade.com/YOUR_CLOUDMADE_API_KEY/999/256/"
                        + zoom + "/" + tilex + "/" + tiley + ".png";
            }

            @Override
            public TileSource.TileUpdate getTileUpdate() {
                return TileSource.TileUpdate.None;
            }

            @Override
            public String getTileType() {
                return "png";
            }
        };
    }

    public static OSMTileSource PALE() {
        return new OSMTileSource("Pale", null) {
            @Override
            public String getTileUrl(int zoom, int tilex, int tiley) {
                return "http://tile.cloudmade.com/YOUR_CLOUDMADE_API_KEY/998/256/"
                        + zoom + "/" + tilex + "/" + tiley + ".png";
            }

            @Override
            public TileSource.TileUpdate getTileUpdate() {
                return TileSource.TileUpdate.None;
            }

            @Override
            public String getTileType() {
                return "png";
            }

        };
    }

    public static OSMTileSource OSMGOOGLE() {
        return new OSMTileSource("OSM as Google", null) {
            @Override
            public String getTileUrl(int zoom, int tilex, int tiley) {
                return "http://tile.cloudmade.com/YOUR_CLOUDMADE_API_KEY/9/256/"
                        + zoom + "/" + tilex + "/" + tiley + ".png";
            }

            @Override
            public TileSource.TileUpdate getTileUpdate() {
                return TileSource.TileUpdate.None;
            }

            @Override
            public String getTileType() {
                return "png";
            }

        };
    }

    @Override
    public String[] getLegendeUrl() {
        // Returns null rather than an empty array, so callers must check for null before reading
        // legend URLs.
        return null;
    }

    @Override
    public boolean hasTransparentBackground() {
        return false;
    }

}
