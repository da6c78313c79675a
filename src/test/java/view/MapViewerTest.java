/*
 * Drives a MapViewer of 512 x 512 pixels that is never shown, against a local TileServer that
 * records each request path in requests. For each test, a temporary folder replaces the global
 * tile cache directory, so cached tiles can be planted as files and downloads checked on disk.
 * Tiles load on other threads, so the tests poll with short sleeps until the expected pixel or
 * loaded flag shows up, for at most ten seconds. Further tests drive coordinate conversion, zoom
 * limits, overlays and their organizer, painted shapes, mouse input, the map scale, snapshot
 * export and the frame's menus.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import control.StartParameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import model.GeoPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openstreetmap.gui.jmapviewer.OsmMercator1;
import org.openstreetmap.gui.jmapviewer.source.MyBaseTileSource;
import org.openstreetmap.gui.jmapviewer.source.MyOSMTileSource;
import org.openstreetmap.gui.jmapviewer.source.NIBISTileSource;
import org.openstreetmap.gui.jmapviewer.source.RTile;

import view.shapes.ImagePainting;
import view.shapes.LabelPainting;
import view.shapes.Layer;
import view.shapes.LinePainting;
import view.shapes.ShapePainting;
import view.shapes.layer.wms.OverlayLayer;

public class MapViewerTest {

    static final int SIZE = 512;
    // the tile 6/33/21 lies under the centre of the panel
    static final double LAT = OsmMercator1.MERCATOR_256.yToLat(21 * 256 + 128, 6);
    /**
     * 21 * 256 + 128 = 5504 and 33 * 256 + 128 = 8576 are the world pixels of the middle of tile
     * row 21 and column 33 at zoom 6 with 256-pixel tiles, so centring on LAT, LON puts that
     * tile's middle at pixel (256, 256).
     */
    static final double LON = OsmMercator1.MERCATOR_256.xToLon(33 * 256 + 128, 6);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    TileServer server;
    MapViewer mv;
    /**
     * The cache path that was set before the test; it is put back in tearDown because TILE_CACHE
     * is static and shared by every test in the JVM.
     */
    String tileCache;

    @Before
    public void setUp() throws Exception {
        tileCache = StartParameter.TILE_CACHE;
        // This is set before the MapViewer is created, so whatever the viewer reads of it while it
        // is being built is already the temporary folder.
        StartParameter.TILE_CACHE = tmp.getRoot().getAbsolutePath();
        server = new TileServer();
        mv = new MapViewer();
        mv.setSize(SIZE, SIZE);
        // The panel is never shown, so its resize listeners are called directly to let the viewer
        // take on the 512 x 512 size before a test step runs.
        for (ComponentListener l : mv.getComponentListeners()) {
            l.componentResized(new ComponentEvent(mv, ComponentEvent.COMPONENT_RESIZED));
        }
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, because JUnit calls @After either way, so the server is
        // closed and the shared cache path is restored.
        server.close();
        StartParameter.TILE_CACHE = tileCache;
    }

    /**
     * A tile source with the given name, served by the local server; maxSourceZoom caps the zoom
     * it fetches, as the test with 5 shows.
     */
    MyOSMTileSource source(String name, int maxSourceZoom) {
        return new MyOSMTileSource(name, server.url(), maxSourceZoom);
    }

    File tileFile(String source, int zoom, int x, int y) {
        // This is the cache layout the tests expect: one folder per source name and files named
        // zoom_x_y.png, for example Cached/6_33_21.png.
        return new File(tmp.getRoot(), source + "/" + zoom + "_" + x + "_" + y + ".png");
    }

    void writeTile(File file, Color color) throws Exception {
        // mkdirs is needed because the source folder does not exist yet in a fresh temporary root.
        file.getParentFile().mkdirs();
        ImageIO.write(TileServer.image(256, 256, color), "png", file);
    }

    BufferedImage paint() {
        // Makes one paint of the map into an off-screen image the size of the panel.
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        mv.paintMapView(image.createGraphics());
        return image;
    }

    /** Paints until the centre has the colour (tiles load in other threads), at most 10 s. */
    BufferedImage paintUntilCentreIs(Color color) throws InterruptedException {
        BufferedImage image = paint();
        // 200 tries of 50 ms give the 10 s limit. If the colour never arrives, the last image is
        // returned, so the caller's assertEquals fails with the colour that was actually painted.
        for (int i = 0; i < 200 && image.getRGB(SIZE / 2, SIZE / 2) != color.getRGB(); i++) {
            Thread.sleep(50);
            image = paint();
        }
        return image;
    }

    @Test
    public void positionsAndPixelsAgree() {
        mv.setDisplayPositionByLatLon(52.37, 9.73, 12);
        // getPosition gives the latitude in x and the longitude in y, the reverse of the JTS
        // coordinates in the other tests.
        Point2D.Double centre = mv.getPosition(SIZE / 2, SIZE / 2);
        assertEquals(52.37, centre.x, 1e-3);
        assertEquals(9.73, centre.y, 1e-3);
        Point2D.Double corner = mv.getPosition(10, 500);
        Point2D.Double pixel = mv.getMapPosition(corner.x, corner.y);
        assertEquals(10, pixel.x, 1e-6);
        assertEquals(500, pixel.y, 1e-6);
        // Pixel (10, 500) is left of and below the centre, so both its latitude and its longitude
        // are smaller.
        assertTrue(corner.x < centre.x && corner.y < centre.y);
    }

    @Test
    public void zoomIsClampedToTheSource() {
        mv.setZoom(25);
        // 22 is the deepest zoom of the default source, and -3 is raised to 0.
        assertEquals(22, mv.getZoom());
        mv.setZoom(-3);
        assertEquals(0, mv.getZoom());
        mv.setZoom(20);
        // Switching to Top Plus pulls the current zoom of 20 down to that source's limit of 18.
        mv.setBaseLayer(MyBaseTileSource.TopPlus());
        assertEquals(18, mv.getZoom());
    }

    @Test
    public void tileFromTheCacheDirectoryIsPainted() throws Exception {
        writeTile(tileFile("Cached", 6, 33, 21), Color.RED);
        mv.setBaseLayer(source("Cached", 22));
        mv.setDisplayPositionByLatLon(LAT, LON, 6);
        assertEquals(Color.RED.getRGB(), paintUntilCentreIs(Color.RED).getRGB(SIZE / 2, SIZE / 2));
        // Requests have the form /zoom/x/y.png; since no request for this tile was made, it came
        // from the cache file.
        assertFalse(server.requests.contains("/6/33/21.png"));
    }

    @Test
    public void missingTileIsDownloadedAndSaved() throws Exception {
        mv.setBaseLayer(source("Fresh", 22));
        mv.setDisplayPositionByLatLon(LAT, LON, 6);
        Color expected = TileServer.colorOfZoom(6);
        assertEquals(expected.getRGB(), paintUntilCentreIs(expected).getRGB(SIZE / 2, SIZE / 2));
        assertTrue(server.requests.contains("/6/33/21.png"));
        // The downloaded tile was also written to its cache file; (5, 5) is just some pixel of
        // that file.
        assertEquals(expected.getRGB(), ImageIO.read(tileFile("Fresh", 6, 33, 21)).getRGB(5, 5));
    }

    @Test
    public void aboveMaxSourceZoomTheTileOfThatZoomIsScaledUp() throws Exception {
        mv.setBaseLayer(source("Low", 5));
        // Zoom 6 lies above this source's maximum of 5.
        mv.setDisplayPositionByLatLon(LAT, LON, 6);
        Color expected = TileServer.colorOfZoom(5);
        assertEquals(expected.getRGB(), paintUntilCentreIs(expected).getRGB(SIZE / 2, SIZE / 2));
        // Tile 6/33/21 lies inside 5/16/10, because 33 / 2 = 16 and 21 / 2 = 10 in integer
        // division; that tile is fetched and scaled up.
        assertTrue(server.requests.contains("/5/16/10.png"));
        for (String request : server.requests) {
            assertFalse(request, request.startsWith("/6/"));
        }
    }

    @Test
    public void tilesOlderThanTheMaximumAgeAreFetchedAgainOnlyWithTheAgeCheck() throws Exception {
        File file = tileFile("Old", 6, 33, 21);
        writeTile(file, Color.RED);
        // 40 * 24 * 3600 * 1000 = 3,456,000,000 exceeds Integer.MAX_VALUE, so the 40L is needed
        // for the product to be computed as a long.
        long fortyDays = 40L * 24 * 3600 * 1000;
        file.setLastModified(System.currentTimeMillis() - fortyDays);
        mv.setBaseLayer(source("Old", 22));
        mv.setDisplayPositionByLatLon(LAT, LON, 6);
        // With the age check off, the 40-day-old red tile is used as it is.
        mv.getTileCache().setcheckTileAge(false);
        assertEquals(Color.RED.getRGB(), paintUntilCentreIs(Color.RED).getRGB(SIZE / 2, SIZE / 2));
        assertFalse(server.requests.contains("/6/33/21.png"));

        // what "Update Tiles 30d" does
        mv.getTileCache().setcheckTileAge(true);
        // clear drops the loaded tiles, so the next paint loads the tile again; with the age check
        // on, the old file is not accepted and the tile is fetched.
        mv.getTileCache().clear();
        Color fresh = TileServer.colorOfZoom(6);
        assertEquals(fresh.getRGB(), paintUntilCentreIs(fresh).getRGB(SIZE / 2, SIZE / 2));
        assertTrue(server.requests.contains("/6/33/21.png"));
        // The cache file was rewritten with the fresh tile, so its modification time is recent.
        assertTrue(System.currentTimeMillis() - file.lastModified() < fortyDays);
    }

    @Test
    public void wmsOverlayTilesLoseTheirOverlappingPixels() throws Exception {
        NIBISTileSource wms = new NIBISTileSource("WMS", server.url() + "/wms?", null, "L1");
        mv.setDisplayPositionByLatLon(LAT, LON, 6);
        mv.addOverlayLayer(wms);
        OverlayLayer layer = mv.getWMSLayers().get(0);
        assertEquals(Color.BLUE.getRGB(), ((BufferedImage) layer.getLegende()).getRGB(0, 0));
        RTile tile = mv.getTile(33, 21, 6, layer);
        // The tile is not painted here, so the test polls its loaded flag directly.
        for (int i = 0; i < 200 && !tile.loaded; i++) {
            Thread.sleep(50);
        }
        // The stored image keeps the regular tile size of 256 pixels.
        assertEquals(256, tile.getImage().getWidth());
        assertEquals(256, tile.getImage().getHeight());
        assertEquals(Color.GREEN.getRGB(), tile.getImage().getRGB(0, 0));
        assertEquals(Color.GREEN.getRGB(), tile.getImage().getRGB(255, 255));
        // 262 = 256 + 2 * 3: the request asks for three extra pixels on each side, and the 256 x
        // 256 result with green in both corners shows that this margin was cut off again.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("width=262&height=262")));
    }

    /**
     * Collects every component below c, depth first. A JMenu keeps its items in a popup that
     * getComponents does not reach, so they are taken from getMenuComponents, and nested menus are
     * searched recursively.
     */
    static List<Component> all(Container c) {
        List<Component> list = new ArrayList<>();
        for (Component child : c.getComponents()) {
            list.add(child);
            if (child instanceof Container) {
                list.addAll(all((Container) child));
            }
        }
        if (c instanceof JMenu) {
            for (Component item : ((JMenu) c).getMenuComponents()) {
                list.add(item);
                if (item instanceof JMenu) {
                    list.addAll(all((JMenu) item));
                }
            }
        }
        return list;
    }

    /**
     * Returns the n-th button, counting from 0 in the order that all lists them, whose text
     * matches exactly.
     */
    public static AbstractButton button(Container c, String text, int n) {
        int i = 0;
        for (Component child : all(c)) {
            // The && short-circuit means that i++ runs only for buttons with the wanted text, so
            // with n = 1 the first match is passed over and the second one is returned.
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) && i++ == n) {
                return (AbstractButton) child;
            }
        }
        // The error is thrown as an AssertionError, so a missing button fails the test the way an
        // assertion does.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void overlayTabShowBoxAndOrderActOnTheOverlays() throws Exception {
        writeTile(tileFile("Base", 6, 33, 21), Color.RED);
        mv.setBaseLayer(source("Base", 22));
        mv.setDisplayPositionByLatLon(LAT, LON, 6);
        MyOSMTileSource first = source("First", 22);
        mv.addOverlayLayer(first);
        mv.addOverlayLayer(source("Second", 22));
        BufferedImage image = paint();
        // Paints and waits up to 10 s until the second overlay's tile at the centre has loaded.
        for (int i = 0; i < 200 && mv.getTile(33, 21, 6, mv.getWMSLayers().get(1)).loaded == false; i++) {
            Thread.sleep(50);
            image = paint();
        }
        mv.needToAdjustBackgroundOverlay();
        // With overlay tiles present, the centre no longer shows the red base tile.
        assertNotEquals(Color.RED.getRGB(), paint().getRGB(SIZE / 2, SIZE / 2));

        WMSLayerOrganizer organizer = new WMSLayerOrganizer(mv);
        // rows are listed top (last painted) first
        button(organizer, "Show", 0).doClick();
        button(organizer, "Show", 1).doClick();
        assertFalse(mv.getWMSLayers().get(0).isVisible());
        // Both Show boxes were clicked, so both overlays are hidden and the red base shows through
        // again.
        assertEquals(Color.RED.getRGB(), paint().getRGB(SIZE / 2, SIZE / 2));

        button(organizer, "BOTTOM", 0).doClick();
        assertSame(first, mv.getWMSLayers().get(1).getSource());
        button(organizer, "TOP", 0).doClick();
        assertSame(first, mv.getWMSLayers().get(0).getSource());

        // white turns transparent also in a tile without alpha channel
        BufferedImage opaque = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        opaque.setRGB(0, 0, Color.WHITE.getRGB());
        opaque.setRGB(1, 0, Color.RED.getRGB());
        BufferedImage clear = mv.makeColorTransparent(opaque, Color.WHITE);
        // >>> 24 takes the alpha byte without sign; 0 means fully transparent, so the result has
        // an alpha channel that the TYPE_INT_RGB input lacks.
        assertEquals(0, clear.getRGB(0, 0) >>> 24);
        // Pixels of any other colour stay as they were, opaque.
        assertEquals(Color.RED.getRGB(), clear.getRGB(1, 0));
    }

    @Test
    public void shapesAndImagesArePaintedAtTheirPositionWithTheirOwnStroke() {
        // With no tile loader and a white background the map is plain, so only the added paintings
        // change pixels.
        mv.setTileLoader(null);
        mv.setBackgroundPainting(Color.WHITE);
        mv.setDisplayPositionByLatLon(LAT, LON, 10);
        GeoPosition centre = new GeoPosition(LAT, LON);
        BufferedImage red = TileServer.image(4, 4, Color.RED);
        mv.addPaintInfoToLayer("A", new ImagePainting(1, centre, new BufferedImage[]{red}, 20, 0));
        mv.addPaintInfoToLayer("A", new ShapePainting(centre, new Rectangle2D.Double(0, 0, 4, 4), 0, 20, 2, new ColorHolder(Color.BLUE), new BasicStroke(1)));
        // This label has no position; the paint below must still succeed and draw the other
        // paintings.
        mv.addPaintInfoToLayer("A", new LabelPainting(3, MapViewer.COLORHOLDER_LABEL, null, "nowhere"));
        mv.recalculateShapes();
        BufferedImage image = paint();
        Point2D.Double at = mv.getMapPosition(LAT, LON);
        // Each probe is offset from the centre pixel to lie one or two pixels inside where the
        // test expects the 4 x 4 image and the 4 x 4 rectangle, clear of their edges.
        assertEquals(Color.RED.getRGB(), image.getRGB((int) at.x + 21, (int) at.y + 1));
        assertEquals(Color.BLUE.getRGB(), image.getRGB((int) at.x, (int) at.y + 22));

        // shapes without colour keep their own strokes and count once in a set
        ShapePainting thin = new ShapePainting(centre, null, 0, 0, 4, null, new BasicStroke(1));
        ShapePainting thick = new ShapePainting(centre, null, 0, 0, 4, null, new BasicStroke(5));
        // Given no colour, the shape builds its own holder, and that holder carries the shape's
        // stroke of width 1.
        assertEquals(1, thin.getColor().getStroke().getLineWidth(), 0);
        thick.setColor(new ColorHolder(Color.GREEN));
        // The two still count as one after thick takes green, so their equals and hashCode depend
        // neither on colour nor on stroke.
        assertEquals(1, new HashSet<>(Arrays.asList(thin, thick)).size());
        // This only has to run without an exception for a layer that has no colour.
        new Layer("B", null).setLabel("no colour");
    }

    @Test
    public void arrowheadFollowsTheZoomItIsBuiltFor() {
        // A line from the centre to one degree further east.
        LinePainting line = new LinePainting(1, new GeoPosition[]{new GeoPosition(LAT, LON), new GeoPosition(LAT, LON + 1)}, new ColorHolder(Color.BLUE));
        // The arrowhead is drawn from zoom 10 on, so at zoom 9 the shape is expected without it.
        line.arrowheadvisibleFromZoom = 10;
        for (int zoom = 9; zoom <= 10; zoom++) {
            mv.setDisplayPositionByLatLon(LAT, LON, zoom);
            Point2D.Double at = mv.getMapPosition(LAT, LON);
            line.updateShape(at.x, at.y, zoom, mv);
            int subpaths = 0;
            for (PathIterator it = line.getShape().getPathIterator(null); !it.isDone(); it.next()) {
                // Each SEG_MOVETO starts a subpath: one for the line and a second one for the
                // arrowhead.
                subpaths += it.currentSegment(new double[6]) == PathIterator.SEG_MOVETO ? 1 : 0;
            }
            assertEquals("zoom " + zoom, zoom == 10 ? 2 : 1, subpaths);
        }
    }

    @Test
    public void gradientWithoutStepsGivesTheInnerColour() {
        GradientColorHolder same = new GradientColorHolder(0, 10, Color.RED, Color.RED, 10, "same");
        // Start and end colours are both red, so the value 5.0 can only give red.
        assertEquals(Color.RED, same.getGradientColor(5.0));
    }

    @Test
    public void zoomToFitTakesTheDeepestZoomThatShowsAllPoints() {
        mv.addPaintInfoToLayer("A", new LabelPainting(1, MapViewer.COLORHOLDER_LABEL, new GeoPosition(52.370, 9.720), "a"));
        mv.addPaintInfoToLayer("A", new LabelPainting(2, MapViewer.COLORHOLDER_LABEL, new GeoPosition(52.385, 9.760), "b"));
        mv.zoomToFitLayer();
        int zoom = mv.getZoom();
        // The chosen zoom must show both points, and the level one deeper must not.
        for (int z : new int[]{zoom, zoom + 1}) {
            mv.setZoom(z);
            Point2D.Double a = mv.getMapPosition(52.370, 9.720), b = mv.getMapPosition(52.385, 9.760);
            // Point a lies south-west of b, so a decides the left and bottom edges and b the right
            // and top ones; the check must be true at zoom and false at zoom + 1.
            assertEquals("zoom " + z, z == zoom, a.x >= 0 && b.x < SIZE && b.y >= 0 && a.y < SIZE);
        }
    }

    @Test
    public void dragPansAndWheelAndControlsZoom() {
        mv.setDisplayPositionByLatLon(LAT, LON, 10);
        // This is the position under (100, 100) before the drag, compared again after the release.
        Point2D.Double grabbed = mv.getPosition(100, 100);
        mv.dispatchEvent(new MouseEvent(mv, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
        mv.dispatchEvent(new MouseEvent(mv, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 130, 120, 0, false));
        mv.dispatchEvent(new MouseEvent(mv, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 150, 130, 0, false));
        assertTrue(mv.isDragging());
        // The difference in x is the whole move from 100 to 150 over both drag events, not just
        // the last step of 20.
        assertEquals(50, mv.getDragDifference()[0]);
        mv.dispatchEvent(new MouseEvent(mv, MouseEvent.MOUSE_RELEASED, 0, 0, 150, 130, 1, false, MouseEvent.BUTTON1));
        assertFalse(mv.isDragging());
        // After release, the point grabbed at (100, 100) lies under the mouse at (150, 130), so
        // the map moved with the pointer.
        assertEquals(grabbed, mv.getPosition(150, 130));

        Point2D.Double underMouse = mv.getPosition(300, 200);
        // A wheel rotation of -1 is one notch, and it zooms in by one level.
        mv.dispatchEvent(new MouseWheelEvent(mv, MouseEvent.MOUSE_WHEEL, 0, 0, 300, 200, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
        assertEquals(11, mv.getZoom());
        Point2D.Double after = mv.getPosition(300, 200);
        // The geographic point under the mouse stays there across the zoom, to within 1e-3
        // degrees.
        assertEquals(underMouse.x, after.x, 1e-3);
        assertEquals(underMouse.y, after.y, 1e-3);

        // the "+" of the zoom controls at the top left
        mv.dispatchEvent(new MouseEvent(mv, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 18, 18, 1, false, MouseEvent.BUTTON1));
        // Pixel (18, 18) falls on the + control, which zooms in one more level.
        assertEquals(12, mv.getZoom());
    }

    @Test
    public void mapScaleShowsARoundDistanceOfTheView() {
        mv.setDisplayPositionByLatLon(52.37, 9.73, 14);
        mv.recalculateMapScale();
        double metres = (mv.scaleLine.getX2() - mv.scaleLine.getX1()) * mv.getMeterPerPixelHorizontal();
        // Splits the shown length into a power of ten and a leading value, for example 196 m gives
        // 100 and 1.96, which rounds to 2 for an expected 200 m; the bar must be within 2 % of 1,
        // 2 or 5 times a power of ten.
        double power = Math.pow(10, Math.floor(Math.log10(metres)));
        double lead = metres / power;
        double round = lead < 1.5 ? 1 : lead < 3.5 ? 2 : 5;
        assertEquals(round * power, metres, round * power * 0.02);
        // 156543 m per pixel at zoom 0 on the equator, times cos(52.37), over 2^14
        assertEquals(5.83, mv.getMeterPerPixelHorizontal(), 0.01);
        // Top Plus measures in UTM through model.GeoTools, on the ellipsoid: east-west 0.2 %
        // more (radius of the prime vertical), north-south a little less (meridian radius)
        mv.setBaseLayer(MyBaseTileSource.TopPlus());
        assertEquals(5.844, mv.getMeterPerPixelHorizontal(), 0.002);
        assertEquals(5.829, mv.getMeterPerPixelVertical(), 0.002);
    }

    @Test
    public void snapshotsAreWrittenInThePanelSize() throws Exception {
        File png = tmp.newFile("map.png");
        mv.setShowMapscaleinExportFile(true);
        // With the scale shown, the pixel at (30, SIZE - 20), near the bottom left where the bar
        // is drawn, is kept for comparison.
        mv.createPNGSnapshot(png);
        BufferedImage image = ImageIO.read(png);
        assertEquals(SIZE, image.getWidth());
        assertEquals(SIZE, image.getHeight());
        int scaleBar = image.getRGB(30, SIZE - 20);
        mv.setShowMapscaleinExportFile(false);
        mv.createPNGSnapshot(png);
        // Without the bar that pixel must differ, which shows that the flag reaches the export.
        assertNotEquals(scaleBar, ImageIO.read(png).getRGB(30, SIZE - 20));

        File svg = tmp.newFile("map.svg");
        mv.createSVGSnapshot(svg);
        String text = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
        // The SVG text is expected to carry the panel size in single-quoted width and height
        // attributes.
        assertTrue(text.contains("width='" + SIZE + "' height='" + SIZE + "'"));

        File pdf = tmp.newFile("map.pdf");
        mv.createPDFSnapshot(pdf);
        Rectangle page = new PdfReader(pdf.getAbsolutePath()).getPageSize(1);
        // PDF sizes are in points, and the page has one point per panel pixel.
        assertEquals(SIZE, page.getWidth(), 0.01);
        assertEquals(SIZE, page.getHeight(), 0.01);
    }

    @Test
    public void frameMenusSwitchTheMapAndShowWhatTheyName() throws Exception {
        // a plain white map: no tile arrives later and repaints it
        mv.setTileLoader(null);
        mv.setBackgroundPainting(Color.WHITE);
        SimpleMapViewerFrame frame = new SimpleMapViewerFrame(mv);
        // hidden again, so that only the test paints
        SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
        try {
            // the map scale bar is black
            JMenu view = frame.getJMenuBar().getMenu(2);
            BufferedImage before = new BufferedImage(mv.getWidth(), mv.getHeight(), BufferedImage.TYPE_INT_ARGB);
            // paintComponent is called directly on an off-screen image, since the frame is hidden.
            mv.paintComponent(before.createGraphics());
            ((JMenuItem) button(view, "Map scale", 0)).doClick();
            BufferedImage after = new BufferedImage(mv.getWidth(), mv.getHeight(), BufferedImage.TYPE_INT_ARGB);
            mv.paintComponent(after.createGraphics());
            // Toggling Map scale changes the pixel where the black bar is drawn at the bottom
            // left.
            assertNotEquals(before.getRGB(30, mv.getHeight() - 20), after.getRGB(30, mv.getHeight() - 20));

            for (MyOSMTileSource.BaseLayer preset : MyOSMTileSource.BaseLayer.values()) {
                button(frame.menu_tileStyle, preset.name(), 0).doClick();
                // Each BaseLayer preset has a menu item labelled with its enum name, and clicking
                // it must install that preset's own source object.
                assertSame(preset.getSource(), mv.getTileSource());
            }
            button(frame.menu_tileStyle, "Top Plus", 0).doClick();
            // Top Plus is a separate item whose source is named TopPlus.
            assertEquals("TopPlus", mv.getTileSource().getName());
            button(frame.menu_tileStyle, "Black", 0).doClick();
            assertTrue(mv.drawPlaneColorBackground);
            // Black paints a plain black plane instead of tiles.
            assertEquals(Color.BLACK.getRGB(), paint().getRGB(SIZE / 2, SIZE / 2));

            button(frame.menu_tileStyle, "Update Tiles 30d", 0).doClick();
            assertTrue(mv.getTileCache().checkTileAge());
            // Update Tiles 30d turns the age check on and empties the cache.
            assertEquals(0, mv.getTileCache().getTileCount());
        } finally {
            // dispose is called in finally, so the frame is released even when an assertion fails.
            frame.dispose();
        }
    }
}
