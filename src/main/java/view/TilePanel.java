package view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JPanel;

import org.openstreetmap.gui.jmapviewer.LocalTileLoader;
import org.openstreetmap.gui.jmapviewer.MemoryTileCache;
import org.openstreetmap.gui.jmapviewer.OsmMercator1;
import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileLoaderListener;
import org.openstreetmap.gui.jmapviewer.source.AbstractWMSTileSource;
import org.openstreetmap.gui.jmapviewer.source.BackgroundSource;
import org.openstreetmap.gui.jmapviewer.source.OSMTileSource;
import org.openstreetmap.gui.jmapviewer.source.RTile;
import org.openstreetmap.gui.jmapviewer.source.TileSourceX;

import view.shapes.layer.wms.OverlayLayer;

/**
 * Panel showing the tiles of a base source (or a plain colour) around a centre point. The map is
 * moved by dragging and zoomed with the mouse wheel and the zoom controls at the top left.
 * Positions are handed out with x = latitude and y = longitude.
 */
public class TilePanel extends JPanel implements TileLoaderListener, MouseListener, MouseMotionListener, MouseWheelListener {

    private static final long serialVersionUID = 1L;

    /**
     * Steps of a spiral over the tiles: right, down, left, up.
     */
    protected static final Point[] move = {new Point(1, 0), new Point(0, 1), new Point(-1, 0), new Point(0, -1)};

    /**
     * Threads loading the tiles of all panels.
     */
    private static final ExecutorService jobDispatcher = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "TileLoader");
        t.setDaemon(true);
        return t;
    });

    private static final OsmMercator1 MERCATOR = OsmMercator1.MERCATOR_256;
    // zoom controls: "+" button, slider with STEP pixels per zoom level, "-" button
    private static final int CONTROL_X = 8, CONTROL_Y = 8, BUTTON = 20, STEP = 5;

    /**
     * World pixels of the panel centre at the current zoom.
     */
    protected Point center = new Point();
    protected int zoom;
    /**
     * Set whenever the view, source, loader, colour or size changes; cleared when tiles are painted.
     */
    protected boolean needToAdjustMap = true;
    protected boolean drawPlaneColorBackground = false;

    private final MemoryTileCache tileCache = new MemoryTileCache();
    private TileSourceX tileSource;
    private LocalTileLoader tileLoader;
    private Color backgroundColor = Color.WHITE;
    private boolean zoomControlsVisible = true;

    private Point dragStart, lastDragPoint;
    private boolean dragging = false, pressedOnZoomControls = false;

    public TilePanel() {
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
    }

    private void viewChanged() {
        needToAdjustMap = true;
        repaint();
    }

    private int minZoom() {
        return tileSource == null ? 0 : tileSource.getMinZoom();
    }

    private int maxZoom() {
        // With no source, zooms 0 to 22 are allowed.
        return tileSource == null ? 22 : tileSource.getMaxZoom();
    }

    /**
     * Sets the zoom, clamped to the zoom range of the source, keeping the centre.
     */
    public void setZoom(int zoom) {
        setZoom(zoom, new Point(getWidth() / 2, getHeight() / 2));
    }

    /**
     * Sets the zoom, clamped to the zoom range of the source, keeping the given panel point.
     */
    public void setZoom(int zoom, Point mapPoint) {
        int z = Math.max(minZoom(), Math.min(maxZoom(), zoom));
        // An unchanged zoom neither moves the centre nor repaints.
        if (z == this.zoom) {
            return;
        }
        // The position is taken at the old zoom, before zoom changes.
        Point2D.Double position = getPosition(mapPoint);
        this.zoom = z;
        // The new centre keeps the position under mapPoint: its world pixel at the new zoom minus
        // mapPoint's offset from the panel centre. position.y is the longitude and position.x the
        // latitude.
        center = new Point((int) Math.round(MERCATOR.lonToX(position.y, z)) - mapPoint.x + getWidth() / 2,
                (int) Math.round(MERCATOR.latToY(position.x, z)) - mapPoint.y + getHeight() / 2);
        viewChanged();
    }

    public int getZoom() {
        return zoom;
    }

    public Point getCenter() {
        return center;
    }

    /**
     * Centres the map on the position; a position that is not a number leaves the map as it is.
     */
    public void setDisplayPositionByLatLon(double lat, double lon, int zoom) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return;
        }
        // Unlike setZoom, this repaints even when the zoom is unchanged.
        this.zoom = Math.max(minZoom(), Math.min(maxZoom(), zoom));
        center = new Point((int) Math.round(MERCATOR.lonToX(lon, this.zoom)), (int) Math.round(MERCATOR.latToY(lat, this.zoom)));
        viewChanged();
    }

    public Point2D.Double getPosition(Point mapPoint) {
        return getPosition(mapPoint.x, mapPoint.y);
    }

    /**
     * @return the geographic position of the panel pixel, x = latitude, y = longitude
     */
    public Point2D.Double getPosition(int mapPointX, int mapPointY) {
        int x = center.x + mapPointX - getWidth() / 2;
        int y = center.y + mapPointY - getHeight() / 2;
        // The order is latitude first, the reverse of the JTS coordinates in GeoTools.
        return new Point2D.Double(MERCATOR.yToLat(y, zoom), MERCATOR.xToLon(x, zoom));
    }

    /**
     * @return the panel pixel of the geographic position, also outside the panel
     */
    public Point2D.Double getMapPosition(double lat, double lon) {
        // The result is fractional and may lie outside the panel, or be negative.
        return new Point2D.Double(MERCATOR.lonToX(lon, zoom) - center.x + getWidth() / 2,
                MERCATOR.latToY(lat, zoom) - center.y + getHeight() / 2);
    }

    public double getMeterPerPixelHorizontal() {
        // At least 2 keeps the divisor w - 1 at 1 or more for an unsized panel. A tile source must
        // be set.
        int w = Math.max(2, getWidth());
        return getTileSource().getDistanceMeter(getPosition(0, getHeight() / 2), getPosition(w - 1, getHeight() / 2), false) / (w - 1);
    }

    public double getMeterPerPixelVertical() {
        int h = Math.max(2, getHeight());
        return getTileSource().getDistanceMeter(getPosition(getWidth() / 2, 0), getPosition(getWidth() / 2, h - 1), false) / (h - 1);
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * @return {dx, dy} the mouse has moved since the drag began
     */
    public int[] getDragDifference() {
        if (dragStart == null || lastDragPoint == null) {
            return new int[]{0, 0};
        }
        // lastDragPoint is null after release, so this gives {0, 0} once the mouse is up.
        return new int[]{lastDragPoint.x - dragStart.x, lastDragPoint.y - dragStart.y};
    }

    public boolean getZoomContolsVisible() {
        return zoomControlsVisible;
    }

    public void setZoomContolsVisible(boolean visible) {
        zoomControlsVisible = visible;
        viewChanged();
    }

    /**
     * @param loader loads the tiles of the base source; null loads none
     */
    public void setTileLoader(LocalTileLoader loader) {
        tileLoader = loader;
        // A null loader leaves the plain colour mode unchanged.
        if (loader != null) {
            drawPlaneColorBackground = false;
        }
        viewChanged();
    }

    public void setTileSource(BackgroundSource source) {
        tileSource = source;
        drawPlaneColorBackground = false;
        // Re-clamps the current zoom to the new source's range.
        setZoom(zoom);
        viewChanged();
    }

    public TileSourceX getTileSource() {
        return tileSource;
    }

    @Override
    public TileCache getTileCache() {
        return tileCache;
    }

    @Override
    public void tileLoadingFinished(RTile tile, boolean success) {
        // Called on loader threads; repaint may be called from any thread.
        viewChanged();
    }

    /**
     * Refits the map to the panel after its size has changed.
     */
    public void adjustMap() {
        viewChanged();
    }

    /**
     * Paints the plain colour instead of the tiles until a tile source or loader is set again.
     */
    public void setBackgroundPainting(Color color) {
        backgroundColor = color;
        drawPlaneColorBackground = true;
        viewChanged();
    }

    public Color getBackGroundColor() {
        return backgroundColor;
    }

    /**
     * @return the tile of the overlay, null outside the world
     */
    public RTile getTile(int tilex, int tiley, int zoom, OverlayLayer layer) {
        return getTile(tilex, tiley, zoom, layer.getSource(), layer.getTileCache(), layer.getLoader());
    }

    /**
     * The tile from the cache, else a new one that is added to the cache and loaded by a job of
     * the loader. Above the source's highest zoom the tile of that zoom is scaled up.
     */
    private RTile getTile(int tilex, int tiley, int zoom, TileSourceX source, TileCache cache, LocalTileLoader loader) {
        int tiles = 1 << zoom;
        // Outside the world there is no tile, and x does not wrap around the antimeridian.
        if (tilex < 0 || tiley < 0 || tilex >= tiles || tiley >= tiles) {
            return null;
        }
        RTile tile = cache.getTile(source, zoom, tilex, tiley);
        if (tile != null) {
            return tile;
        }
        tile = new RTile(source, tilex, tiley, zoom);
        // Placeholder tiles are not cached and are rebuilt on every paint.
        if (zoom < source.getMinZoom() || zoom > source.getMaxZoom()) {
            tile.setImage(zoom < source.getMinZoom() ? source.getImageLowZoom() : source.getImageHighZoom());
            tile.loaded = true;
            return tile;
        }
        int sourceZoom = getMaxSourceZoom(source);
        if (zoom > sourceZoom) {
            // For example, zoom 18 over source zoom 16 gives scale 4, and tile 102 is cut from
            // source tile 25.
            int scale = 1 << (zoom - sourceZoom);
            RTile sourceTile = getTile(tilex / scale, tiley / scale, sourceZoom, source, cache, loader);
            // The recursive call has queued the source tile. This tile stays uncached, so a later
            // paint scales it once that tile is loaded.
            if (sourceTile == null || !sourceTile.loaded) {
                return tile;
            }
            int size = source.getTileSize();
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // Scaled up by scale and shifted so the cell (tilex % scale, tiley % scale) fills the
            // image. With scale 4 and tilex 102, the shift is -2 * size.
            g.drawImage(sourceTile.getImage(), -(tilex % scale) * size, -(tiley % scale) * size, size * scale, size * scale, null);
            g.dispose();
            tile.setImage(image);
            tile.loaded = true;
            cache.addTile(tile);
        } else if (loader != null) {
            // Cached before the job runs, because the job skips tiles missing from the cache, and
            // later paints must not queue it twice.
            tile.loading = true;
            cache.addTile(tile);
            jobDispatcher.execute(loader.createTileLoaderJob(source, cache, tilex, tiley, zoom));
        }
        return tile;
    }

    private static int getMaxSourceZoom(TileSourceX source) {
        if (source instanceof OSMTileSource) {
            return ((OSMTileSource) source).getMaxSourceZoom();
        }
        if (source instanceof AbstractWMSTileSource) {
            return ((AbstractWMSTileSource) source).getMaxSourceZoom();
        }
        return source.getMaxZoom();
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);
        if (!drawPlaneColorBackground && tileSource != null) {
            int size = tileSource.getTileSize();
            int left = center.x - w / 2;
            int top = center.y - h / 2;
            // floorDiv rounds negative pixels toward the upper left, e.g. left -300 with size 256
            // starts at tile -2. Partial tiles at the edges are included.
            for (int ty = Math.floorDiv(top, size); ty * size < top + h; ty++) {
                for (int tx = Math.floorDiv(left, size); tx * size < left + w; tx++) {
                    RTile tile = getTile(tx, ty, zoom, tileSource, tileCache, tileLoader);
                    if (tile != null) {
                        g.drawImage(tile.loaded ? tile.getImage() : tileSource.getImageLoading(), tx * size - left, ty * size - top, null);
                    }
                }
            }
        }
        if (zoomControlsVisible) {
            paintZoomControls(g);
        }
        needToAdjustMap = false;
    }

    /**
     * The zoom controls are painted once more over whatever MapViewer has painted.
     */
    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (zoomControlsVisible) {
            paintZoomControls(g);
        }
    }

    private int sliderBottom() {
        // The slider is STEP pixels per zoom level, e.g. 22 levels give 110 pixels.
        return CONTROL_Y + BUTTON + 4 + (maxZoom() - minZoom()) * STEP;
    }

    private void paintZoomControls(Graphics g) {
        int sliderTop = CONTROL_Y + BUTTON + 4;
        int minusY = sliderBottom() + 4;
        g.setColor(Color.WHITE);
        g.fillRect(CONTROL_X, CONTROL_Y, BUTTON, BUTTON);
        g.fillRect(CONTROL_X, minusY, BUTTON, BUTTON);
        g.fillRect(CONTROL_X + BUTTON / 2 - 2, sliderTop, 4, sliderBottom() - sliderTop);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(CONTROL_X, CONTROL_Y, BUTTON, BUTTON);
        g.drawRect(CONTROL_X, minusY, BUTTON, BUTTON);
        g.drawLine(CONTROL_X + 5, CONTROL_Y + BUTTON / 2, CONTROL_X + BUTTON - 5, CONTROL_Y + BUTTON / 2);
        g.drawLine(CONTROL_X + BUTTON / 2, CONTROL_Y + 5, CONTROL_X + BUTTON / 2, CONTROL_Y + BUTTON - 5);
        g.drawLine(CONTROL_X + 5, minusY + BUTTON / 2, CONTROL_X + BUTTON - 5, minusY + BUTTON / 2);
        g.drawRect(CONTROL_X + BUTTON / 2 - 2, sliderTop, 4, sliderBottom() - sliderTop);
        // The thumb is at the top for the highest zoom.
        g.fillRect(CONTROL_X + 2, sliderTop + (maxZoom() - zoom) * STEP - 2, BUTTON - 4, 5);
    }

    /**
     * Zooms when the point is on a zoom button or the slider.
     *
     * @return true if the point is on the zoom controls
     */
    private boolean zoomControlsPressed(Point p) {
        // The hit area covers both buttons and the slider between them, edges included.
        if (p.x < CONTROL_X || p.x > CONTROL_X + BUTTON || p.y < CONTROL_Y || p.y > sliderBottom() + 4 + BUTTON) {
            return false;
        }
        if (p.y <= CONTROL_Y + BUTTON) {
            setZoom(zoom + 1);
        } else if (p.y >= sliderBottom() + 4) {
            setZoom(zoom - 1);
        } else {
            // The pixel below the slider top is rounded to steps down from maxZoom, e.g. 23 px
            // gives round(4.6) = 5.
            setZoom(maxZoom() - Math.round((p.y - CONTROL_Y - BUTTON - 4) / (float) STEP));
        }
        return true;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A press on the controls zooms at once and suppresses dragging until the next press.
        pressedOnZoomControls = zoomControlsVisible && zoomControlsPressed(e.getPoint());
        dragStart = e.getPoint();
        lastDragPoint = e.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (pressedOnZoomControls || lastDragPoint == null) {
            return;
        }
        dragging = true;
        // The centre moves opposite to the mouse, so the map follows the cursor.
        center.translate(lastDragPoint.x - e.getX(), lastDragPoint.y - e.getY());
        lastDragPoint = e.getPoint();
        viewChanged();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (dragging) {
            dragging = false;
            viewChanged();
        }
        // Drag events that come without a press are ignored from here on.
        lastDragPoint = null;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // A negative rotation, wheel away from the user, zooms in around the cursor.
        setZoom(zoom - e.getWheelRotation(), e.getPoint());
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
