package view;

import com.itextpdf.awt.PdfGraphics2D;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import control.LocationIDListener;
import control.StartParameter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import model.GeoPosition2D;

import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.openstreetmap.gui.jmapviewer.LocalTileLoader;
import org.openstreetmap.gui.jmapviewer.LocalWMSTileLoader;
import org.openstreetmap.gui.jmapviewer.MemoryTileCache;
import org.openstreetmap.gui.jmapviewer.source.BackgroundSource;
import org.openstreetmap.gui.jmapviewer.source.MyOSMTileSource;
import org.openstreetmap.gui.jmapviewer.source.OverlaySource;
import org.openstreetmap.gui.jmapviewer.source.RTile;

import view.shapes.AreaPainting;
import view.shapes.ArrowPainting;
import view.shapes.LabelPainting;
import view.shapes.Layer;
import view.shapes.LinePainting;
import view.shapes.NodePainting;
import view.shapes.PaintInfo;
import view.shapes.layer.wms.OverlayLayer;

/**
 * Registers as a LocationIDListener but ignores the events it receives (see selectLocationID). The
 * position of layerDivider in layers splits layers cached in a raster image from layers repainted
 * on each composition.
 */
public class MapViewer extends TilePanel implements LocationIDListener {
    /**
     * To enable debug outputs set verbose = true;
     */
    public static boolean verbose = false, verboseExceptions = false;
    /**
     * Static, so toggling them affects every MapViewer. Most catch blocks in this class print
     * their stack trace only when verboseExceptions is set and otherwise swallow the exception.
     */
    public static boolean verboseFunctionHeader = false; // Will display all functions called if true.

    /**
     * Background Overlay wird mit aktiven WMS und anderen Overlays bemalt. für schnelleres Zeichnen
     */
    private BufferedImage backgroundOverlayLayer;
    /**
     * Transparent ARGB image holding the layers below layerDivider. prepareRasterImageLayer
     * rebuilds it only on a shape recalculation pass; other compositions reuse it as is.
     */
    private BufferedImage imageRasterShapes; //Layer for rasterbilder

    /**
     * rasterImageIsEmpty lets paintMapView skip drawing imageRasterShapes when no visible,
     * non-empty layer lies below the divider. needToAdjustBackgroundOverlay requests a redraw of
     * backgroundOverlayLayer on the next composition.
     */
    private boolean rasterImageIsEmpty = true, needToAdjustBackgroundOverlay;
    /**
     * Kept equal to "overlayLayers is non-empty" by addOverlayLayer and removeOverlayLayer.
     */
    private boolean paintBackgroundOverlay = false;
    /**
     * Set by mutators and needMapUpdate so that paintComponent recomposes. It is cleared there
     * after each non-drag paint.
     */
    private boolean needRasterUpdate = false;
    /**
     * Opacity applied to the whole overlay image when it is drawn over the base map, on top of
     * each overlay's own alpha. A single overlay at alpha 0.5 therefore shows at about 0.4.
     */
    private float backGroundOverlayAlpha = 0.8f;

    /**
     * Image that gets displayed
     */
    protected BufferedImage imageShowComposition; //Das Rückgabebild

    private static final long serialVersionUID = 6794648351982185860L;

    /**
     * Layer Management - Layers contain Shapes and are drawn onto the map
     * Layers are drawn in order of index. Layers with low indices are displayed below layers with high indices.
     *
     * @see Layer Layer
     */
    private final ArrayList<Layer> layers;
    /**
     * This Layer is set between all the layers.
     * It prevents Painting to an raster-image, such that all layers under the LAYERDIVIDER,
     * will be painted to a raster image and all above will be painted as dynamic object.
     */

    public final Layer layerDivider = Layer.LAYERDIVIDER();
    /**
     * Show these Layers in Map
     */
    private final ArrayList<OverlayLayer> overlayLayers = new ArrayList<>(1);

    /**
     * Layer for marked location
     */
    public final String LAYER_KEY_LABEL = "L";
    public static final DoubleColorHolder COLORHOLDER_LABEL = new DoubleColorHolder(Color.black, Color.white, "Info");

    /**
     * Layer for labels, displaying information about ID of clicked element
     */
    public final Layer labelLayer = new Layer(LAYER_KEY_LABEL, COLORHOLDER_LABEL);

    /**
     * Legend colour items
     *
     * @see Layer Layer
     */
    private final ArrayList<Layer> legendItems = new ArrayList<>(4);

    /**
     * Shows Copyrights for additional Tilesources
     */
    private final ArrayList<String> copyrightItems = new ArrayList<>(2);

    /**
     * Stroke for surroundings
     */
    public final BasicStroke surroundingStroke = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Shape chosen by the last click. searchForHitShape uses it to advance to the next overlapping
     * shape, and paintMapView outlines it in red. clearLayer with null, empty or all resets it,
     * and so does removeLayer.
     */
    private PaintInfo selectedObject = null;

    /**
     * Latitude and longitude bounds of the view at the last composition, stored as floats.
     * paintMapView compares the current corners with them to detect panning and passes them to
     * needPainting to cull shapes.
     */
    float minLat, minLon, maxLat, maxLon;
    /**
     * A change against the current zoom forces shape recalculation, a new map scale and an overlay
     * redraw.
     */
    int lastZoom; //Zoom level of the last painting
    /**
     * Starts true so that the first composition projects every shape. Resizes, label additions,
     * removals, zoom changes and position changes set it again.
     */
    private boolean needRecalculationOfShapes = true;
    /**
     * paintMapView consumes this flag by rebuilding the legend before painting. clearLayer and
     * removeLayer also set it.
     */
    private boolean shapesAddedOrRemovedSinceLastRecomputation = false; //True if shapes were added or removed

    /**
     * Strokes used in drawing.
     */
    public final BasicStroke pix1Stroke, pix3Stroke, normalStroke, normalStroke2, dashedStroke, dashedStroke2;
    public static final Font standardFont11pt = new Font("SansSerif", Font.PLAIN, 11);

    /**
     * Guards paintComponent against reentry. A paint request that arrives while one is running
     * only sets wasAskedToPaint, which triggers one more repaint when the current paint ends.
     */
    private boolean isDrawing = false; //Repaint only after old repaint is finished
    private boolean wasAskedToPaint = false;

    /**
     * Set while searchForHitShape runs, so the mouse listener ignores any release that arrives in
     * the meantime.
     */
    private boolean searchesForHitShape = false; // searches for clicked node

    /**
     * Geographic position from getPosition, whereas the hit test itself uses the screen point.
     */
    public Point2D.Double clickPoint; // Point when mouse last clicked

    final Color labelBackgroundColor = new Color(100, 100, 100, 200);
    private final Font foregroundFont = new Font("SansSerif", Font.BOLD, 12);
    /**
     * Show or hide Legend
     */
    public boolean showLegend = true;
    /**
     * Read only by the snapshot methods, which copy these values into the live display flags for
     * the duration of an export.
     */
    private boolean showLegendInExportFile = true, showZoomslidersinExportFile = false, showCopyrightsinExportFile = true;

    /**
     * Show or hide mapscale
     */
    public boolean showMapScale = true;

    /**
     * Show or hide Copyright information
     */
    public boolean showCopyright = true;

    /**
     * Legend position and size
     */
    private int legendOffsetX = 3, legendWidth = 40, legendHeight = 50, legendOffsetY = 10;

    private DecimalFormat format_percent = new DecimalFormat("##0%");
    /**
     * addListener rejects duplicates. While this list is empty, clicks never search for shapes.
     */
    ArrayList<LocationIDListener> listener = new ArrayList<>(2); // Notify these Classes if Locations are selected.

    /*Fields to display the map scale*/
    private int mapscaleLength;
    /**
     * Translucent white, drawn 3 px wide under the black scale lines and text so they get a light
     * halo over dark tiles.
     */
    private Color mapScaleBackground = new Color(255, 255, 255, 155);
    /**
     * Text such as "2 km" or "50 m", built by recalculateMapScale together with mapscaleLength.
     */
    private String mapscaleText;
    public boolean showMapscalesinExportFile = true;
    /**
     * Screen geometry of the scale bar: the two end ticks and the horizontal line. paintMapView
     * draws the scale only when all three exist and mapscaleLength is positive.
     */
    public Line2D leftAnker, rightAnker, scaleLine;

    /**
     * Selects the MAPNIK_DE base source and makes layerDivider the only layer. It also creates
     * 10×10 placeholder images, which the resize listener replaces with images the size of the
     * panel.
     */
    public MapViewer() {
        super();
        setBaseLayer(MyOSMTileSource.BaseLayer.MAPNIK_DE.getSource());
        layers = new ArrayList<>(); // List of layers displayed in the map and legend
        //Add layer-divider
        layers.add(layerDivider);
        pix1Stroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        pix3Stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        normalStroke = new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        normalStroke2 = new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        dashedStroke = new BasicStroke(5.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[]{8f, 10f}, 1);
        dashedStroke2 = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f, new float[]{3f, 7f}, 0.4f);
        backgroundOverlayLayer = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        imageRasterShapes = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        imageShowComposition = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        // On each resize the three cached images are reallocated at the new size. setData copies
        // the overlapping region of the old pixels, so the old picture stays visible until the
        // next composition. The flags force the overlay and the shapes to be redrawn.
        addComponentListener(new ComponentAdapter() {
            @Override     // Is called, when JMapViewer is resized
            public void componentResized(ComponentEvent ce) {
                super.componentResized(ce);
                BufferedImage newimage = new BufferedImage(MapViewer.this.getWidth(), MapViewer.this.getHeight(), BufferedImage.TYPE_INT_ARGB);
                newimage.setData(MapViewer.this.backgroundOverlayLayer.copyData(null));
                MapViewer.this.backgroundOverlayLayer = newimage;
                MapViewer.this.needToAdjustBackgroundOverlay = true;
                BufferedImage newRasterImage = new BufferedImage(MapViewer.this.getWidth(), MapViewer.this.getHeight(), BufferedImage.TYPE_INT_ARGB);
                newRasterImage.setData(MapViewer.this.imageRasterShapes.copyData(null));
                MapViewer.this.imageRasterShapes = newRasterImage;
                MapViewer.this.needRecalculationOfShapes = true;
                BufferedImage newShowImage = new BufferedImage(MapViewer.this.getWidth(), MapViewer.this.getHeight(), BufferedImage.TYPE_INT_ARGB);
                newShowImage.setData(MapViewer.this.imageShowComposition.copyData(null));
                MapViewer.this.imageShowComposition = newShowImage;
                // The scale bar sits 20 px above the bottom edge, so its geometry depends on the
                // height and must be rebuilt here.
                MapViewer.this.recalculateMapScale();
                MapViewer.this.repaint();
            }
        });
        initMouseListener();
        // Starts at zoom 0, then centres the view on latitude 51, longitude 9 at zoom 6 through
        // the superclass method.
        setZoom(0);
        super.setDisplayPositionByLatLon(51, 9, 6);
    }

    /**
     * Only releases of the left button start a hit search. When the search finds a shape it has
     * already repainted, so the listener returns before its own repaint.
     */
    private void initMouseListener() {

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (searchesForHitShape)
                    return;
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (searchForHitShape(e.getPoint()))
                        return;
                }
                repaint();
            }
        });
    }

    /**
     * Marks the overlay image stale. While dragging, paintComponent only shifts the cached
     * composition; the overlay is redrawn at the next full composition.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);
        needToAdjustBackgroundOverlay = true;
        repaint();
    }

    /**
     * Tests the screen point against the outline of every painted element in the visible layers,
     * bottom layer first. The first hit is kept as a fallback, and the first hit found after the
     * current selection becomes the new selection, so repeated clicks cycle through stacked
     * shapes. Example: A, B and C all contain the point and B is selected. A is skipped, B marks
     * the selection and C is chosen; with C selected nothing follows, so A is chosen next. Returns
     * true if any shape was hit.
     */
    private boolean searchForHitShape(Point point) {
        // Without listeners no selection is made, and the caller falls back to a plain repaint.
        if (listener.isEmpty())
            return false;
        clickPoint = getPosition(point);
        searchesForHitShape = true;
        PaintInfo newSelectedObject = null;
        boolean found = false;
        Layer layerFoundIn = null;
        boolean lastselectedFound = false;

        PaintInfo firstFound = null;
        try {
            for (Layer layer : layers) {
                if (!layer.isVisibleInMap())
                    continue;
                // Stops scanning further layers once the successor of the current selection has
                // been found in an earlier layer.
                if (lastselectedFound && found)
                    break;
                for (PaintInfo line : layer.getElements()) {
                    if (line == null || !line.isPainted()) {
                        continue;
                    }
                    Shape shape = line.getOutlineShape();
                    if (shape == null)
                        continue;
                    if (shape.contains(point)) {
                        if (firstFound == null) {
                            firstFound = line;
                            newSelectedObject = line;
                            layerFoundIn = layer;
                        }
                        // With no current selection, every hit sets this flag but found stays
                        // false, so the first hit is the one chosen.
                        if ((line == selectedObject) || (selectedObject == null)) {
                            lastselectedFound = true;
                        } else {
                            if (lastselectedFound) {
                                found = true;
                                newSelectedObject = line;
                                layerFoundIn = layer;
                                break;
                            }
                        }
                    }

                }
            }
        } catch (ConcurrentModificationException e) {
            // A concurrent change to the layers ends the scan early; whatever was found up to that
            // point is still used below.
            if (MapViewer.verboseExceptions)
                e.printStackTrace();
        } catch (Exception e) {
            if (MapViewer.verboseExceptions)
                e.printStackTrace();
        }
        if (newSelectedObject != null) {
            // Clicking the only shape under the point again returns the same object, so listeners
            // are told only about a changed selection.
            if (((selectedObject == null) || (newSelectedObject != selectedObject)) && layerFoundIn != null) {
                //Selected Object found;
                selectedObject = newSelectedObject;
                // Labels from the previous selection are removed before each listener receives the
                // layer name and id of the new one.
                clearLayer(LAYER_KEY_LABEL);

                for (LocationIDListener locationListener : listener) {
                    locationListener.selectLocationID(this, layerFoundIn.getName(), newSelectedObject.getId());
                }
            }
            repaint();
            searchesForHitShape = false;
            return true;
        } else {
            // A click on empty map clears both the labels and the selection.
            clearLayer(LAYER_KEY_LABEL);
            selectedObject = null;
            repaint();
            searchesForHitShape = false;
            return false;
        }
    }

    /**
     * Add a PaintInfo to a map Layer
     *
     * @param layer     Name of the Layer
     * @param paintInfo PainInfo to add
     * @return true if successfull
     */
    public boolean addPaintInfoToLayer(String layer, PaintInfo paintInfo) {
        // Makes the next composition rebuild the legend, because the layer may be new or may have
        // just become non-empty.
        shapesAddedOrRemovedSinceLastRecomputation = true;
        // The label key is served by labelLayer, which is kept outside layers. The element must be
        // a LabelPainting for the cast to succeed, and label changes force shape recalculation.
        if (layer.equals(labelLayer.getKey())) {
            labelLayer.add((LabelPainting) paintInfo);
            needRecalculationOfShapes = true;
            return true;
        }
        // An element for an existing key goes to the first layer whose key matches.
        for (Layer next : layers) {
            if (next.getKey().equals(layer)) {
                next.add(paintInfo);
                return true;
            }
        }

        // An unknown key creates a layer named after it, coloured from the element, or magenta
        // when the element has no colour. The layer is appended at the top, above layerDivider, so
        // it is painted as a vector layer on each composition.
        Layer layerNew = null;
        if (paintInfo.getColor() == null) {
            layerNew = new Layer(layer, new DoubleColorHolder(Color.magenta, Color.magenta, layer));
        } else {
            layerNew = new Layer(layer, paintInfo.getColor());
        }
        synchronized (layers) {
            layers.add(layerNew);
        }
        layerNew.add(paintInfo);
        return true;
    }

    /**
     * Linear search by key that returns null for an unknown key. labelLayer is held outside
     * layers, so it is not found here.
     */
    public Layer getLayer(String key) {
        for (Layer layer : layers) {
            if (layer.getKey().equals(key)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Copies the cached composition to the screen instead of painting layers directly. While
     * dragging, the superclass draws the base tiles and the old composition is drawn shifted by
     * the drag difference, so no shapes are recomputed. Otherwise the composition is rebuilt only
     * when a dirty flag is set. The finally block clears isDrawing so a failed paint cannot block
     * later ones.
     */
    @Override
    protected void paintComponent(Graphics g) {
        if (isDrawing) {
            wasAskedToPaint = true;
            return;
        }

        try {
            isDrawing = true;
            wasAskedToPaint = false;

            if (isDragging()) {
                int[] diff = getDragDifference();
                super.paintComponent(g);
                g.drawImage(imageShowComposition, diff[0], diff[1], this);
            } else {
                if (needRasterUpdate || needRecalculationOfShapes || needToAdjustMap ||
                        needToAdjustBackgroundOverlay || shapesAddedOrRemovedSinceLastRecomputation) {
                    // paintMapView clears the shape and overlay flags itself. needRasterUpdate is
                    // cleared below even when nothing was rebuilt.
                    paintMapView((Graphics2D) imageShowComposition.getGraphics());
                }
                needRasterUpdate = false;
                g.drawImage(imageShowComposition, 0, 0, this);
            }
            isDrawing = false;
            // Every request that arrived during this paint is answered by a single follow-up
            // repaint, however many there were.
            if (wasAskedToPaint)
                repaint();
        } catch (Exception e) {
            if (verboseExceptions)
                e.printStackTrace();
        } finally {
            isDrawing = false;
        }
    }

    /**
     * Requests a rebuild of the composition at the next non-drag paint without forcing the shapes
     * to be reprojected.
     */
    public void needMapUpdate() {
        needRasterUpdate = true;
    }

    public void paintMapView(Graphics2D g2) {
        if (MapViewer.verboseFunctionHeader)
            System.out.println(getClass() + "::paintMapView(Graphics2D g)");
        try {
            boolean updateShapes = false;
            // The legend is measured with this g2, so its size follows the font metrics of the
            // target.
            if (shapesAddedOrRemovedSinceLastRecomputation) {
                recomputeLegend(g2);
                shapesAddedOrRemovedSinceLastRecomputation = false;
            }
            try {
                // An Error from drawing the base map is reported, and painting continues with the
                // overlays and shapes.
                super.paintComponent(g2);
            } catch (Error e) {
                System.out.println("Could not Paint Background Map");
                e.printStackTrace();
            }
            //Adjust prepared shapeImage if screen moved.
            Point2D.Double topLeft = getPosition(new Point(0, 0));
            // getPosition returns latitude in x and longitude in y. The bottom-right corner gives
            // the minimum latitude and maximum longitude; the top-left corner gives the opposite.
            Point2D.Double bottomRight = getPosition(new Point(getWidth() - 1, getHeight() - 1));
            if (lastZoom != super.getZoom()) { // Zoom-Level changed. Rebuild all Shapes and Geometry
                needRecalculationOfShapes = true;
                recalculateMapScale();
                needToAdjustBackgroundOverlay = true;
            }
            // The stored bounds are floats, so the current corners are cast before comparing. A
            // change in either minimum counts as a pan and triggers reprojection of all shapes.
            boolean verschoben = false;

            //backgroundOverlay verschieben
            if (minLat != (float) bottomRight.x) {
                verschoben = true;
                if (verbose)
                    System.out.println(getClass() + ": verschoben in XRichtung: alt " + minLat + " neu: " + bottomRight.x + "\t diff=" + (minLat - bottomRight.x));
            }
            if (minLon != (float) topLeft.y) {
                verschoben = true;
                if (verbose)
                    System.out.println(getClass() + ": verschoben in YRichtung: alt " + minLon + " neu: " + topLeft.y + "\t diff=" + (minLon - topLeft.y));
            }
            //Karte verschieben
            if (verschoben) {
                if (verbose)
                    System.out.println(getClass() + ": neue Positionen");
                if (verbose)
                    System.out.println("alt: " + minLat + "\t" + maxLat + "\t" + minLon + "\t" + maxLon);
                minLat = (float) bottomRight.x;
                maxLat = (float) topLeft.x;
                minLon = (float) topLeft.y;
                maxLon = (float) bottomRight.y;
                needRecalculationOfShapes = true;

                if (verbose)
                    System.out.println("neu: " + minLat + "\t" + maxLat + "\t" + minLon + "\t" + maxLon);
            }
            lastZoom = super.getZoom();
            if (needToAdjustBackgroundOverlay) { //Paint WMS Layer
                needToAdjustBackgroundOverlay = false;
                if (MapViewer.verbose)
                    System.out.println(getClass() + ": needtoAdjustBackgroundOverlay");
                prepareBackgroundOverlay();
            }
            //Paint the Background Overlay

            if (paintBackgroundOverlay && !overlayLayers.isEmpty()) {
                // Drawn at backGroundOverlayAlpha through a copy of g2, so the composite does not
                // carry over into the shape painting that follows.
                Graphics2D g2d = (Graphics2D) g2.create();
                g2d.setComposite(AlphaComposite.SrcOver.derive(backGroundOverlayAlpha));
                g2d.drawImage(backgroundOverlayLayer, 0, 0, this);
                g2d.dispose();
            }
            // The flag is copied into a local so the raster pass and the vector pass see the same
            // decision, even though the field is reset here.
            if (needRecalculationOfShapes) { //Shapes need recalculation
                updateShapes = true;
                needRecalculationOfShapes = false;
            }
            //Paint the lower Layerers on RasterImage. If Layer with rasterImage is empty or has flag not to paint it, then it will not be painted
            if (updateShapes) {
                if (verbose) {
                    System.out.println(getClass() + ": prepareShapeImageLayer. ");
                }
                prepareRasterImageLayer(imageRasterShapes.createGraphics());
            }
            if (!rasterImageIsEmpty) {
                g2.drawImage(imageRasterShapes, 0, 0, this);
            }
            if (verbose) {
                System.out.println(getClass() + ": updateshapes=" + updateShapes);
            }

            // Layers before layerDivider are already in imageRasterShapes, so this pass skips
            // everything until the divider is reached.
            boolean skipUntilReachVectorShapes = true;
            try {
                synchronized (layers) {
                    for (Layer layer : layers) {
                        if (layer.equals(layerDivider)) {
                            skipUntilReachVectorShapes = false;
                        }
                        if (skipUntilReachVectorShapes || layer.isEmpty() || !layer.isVisibleInMap()) {
                            continue;
                        }
                        g2.setColor(layer.getColorHolder().getColor());
                        if (layer.getColorHolder().getStroke() == null) {
                            System.err.println("Layer " + layer.getName() + " / " + layer.getColorHolder().getDescription() + "  has no stroke!");
                        } else {
                            g2.setStroke(layer.getColorHolder().getStroke());
                        }
                        layer.flush();
                        for (PaintInfo pi : layer.getElements()) {
                            try {
                                // Reprojection happens only on a recalculation pass, and only for
                                // elements that needPainting accepts for the current bounds. Other
                                // elements keep their previous shape, and isPainted decides
                                // whether they are drawn.
                                if (pi != null) {
                                    //Update line coordinates if necessary
                                    if (updateShapes && pi.needPainting(minLat, minLon, maxLat, maxLon)) {
                                        try {
                                            final Point2D.Double position = getMapPosition(pi.getRefLatitude(), pi.getRefLongitude());
                                            if (position == null) {
                                                System.err.println("NULLPOSITION");
                                            }
                                            pi.updateShape(position.x, position.y, zoom, this);
                                        } catch (Exception e) {
                                            System.out.println("Problem with Shape " + pi.toString());
                                            e.printStackTrace();
                                        }
                                    }
                                    if (pi.isPainted()) {
                                        if (!layer.isSameColorForAll()) {
                                            g2.setColor(pi.getColor().getColor());
                                        }
                                        pi.paint(g2);
                                    }
                                }

                            } catch (Exception e) {
                                if (MapViewer.verboseExceptions)
                                    e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                if (MapViewer.verboseExceptions)
                    e.printStackTrace();
            } catch (Exception e) {
                if (MapViewer.verboseExceptions)
                    e.printStackTrace();
            }
            // The red 3 px outline is drawn after all layers, so the selection stays visible above
            // stacked shapes.
            if (selectedObject != null) {
                if ((selectedObject.getOutlineShape() != null) && selectedObject.isPainted()) {
                    g2.setColor(Color.RED);
                    g2.setStroke(pix3Stroke);
                    g2.draw(selectedObject.getOutlineShape());
                }
            }

            //Draw Label
            g2.setColor(labelLayer.getColorHolder().getColor());
            // Labels are culled by needPainting on every paint, not only on recalculation passes,
            // and are drawn above the selection outline.
            for (PaintInfo pi : labelLayer.getElements()) {
                if (pi != null && pi.needPainting(minLat, minLon, maxLat, maxLon)) {
                    if (updateShapes) {
                        try {
                            final Point2D.Double position = getMapPosition(pi.getRefLatitude(), pi.getRefLongitude());
                            pi.updateShape(position.x, position.y, zoom, this);
                        } catch (Exception e) {
                            System.out.println("Problem with Shape " + pi.toString() + "\t " + e.getLocalizedMessage());
                        }
                    }
                    pi.paint(g2);
                }
            }

            //Paint Layer Legend
            if (showLegend && !legendItems.isEmpty()) {
                // While the zoom controls are visible the legend is shifted 30 px to the right.
                // The field is then restored, so the shift does not add up over repeated paints.
                int orgOffsetX = legendOffsetX;
                if (getZoomContolsVisible())
                    legendOffsetX += 30;
                drawLegend(g2, legendOffsetX, legendOffsetY, true);
                legendOffsetX = orgOffsetX;
            }

            //Paint the map scale

            if (showMapScale && (mapscaleLength > 0) && (leftAnker != null) && (rightAnker != null) && (scaleLine != null)) {
                final int x = (int) (rightAnker.getX2() + 5);
                final int y = (int) rightAnker.getY2();
                g2.setFont(foregroundFont);
                GlyphVector gv = foregroundFont.createGlyphVector(g2.getFontRenderContext(), mapscaleText);
                g2.setStroke(pix3Stroke);
                g2.setColor(mapScaleBackground);
                g2.draw(leftAnker);
                g2.draw(rightAnker);
                g2.draw(scaleLine);
                Shape s = pix3Stroke.createStrokedShape(gv.getOutline());
                AffineTransform org = g2.getTransform();
                g2.translate(x, y);
                g2.draw(s);
                g2.setTransform(org);

                g2.setColor(Color.black);
                g2.setStroke(pix1Stroke);
                g2.draw(leftAnker);
                g2.draw(rightAnker);
                g2.draw(scaleLine);
                g2.drawString(mapscaleText, x, y);

            }

            // Show Copyright information
            if (showCopyright && !copyrightItems.isEmpty()) {
                int ypos = getHeight();
                g2.setStroke(pix1Stroke);
                g2.setBackground(Color.WHITE);
                g2.setColor(Color.DARK_GRAY);
                g2.setFont(standardFont11pt);
                for (String str : copyrightItems) {
                    int width = g2.getFontMetrics().stringWidth(str);
                    g2.clearRect(getWidth() - width - 2, ypos - 12, width + 2, 12);
                    g2.drawString(str, getWidth() - width - 1, ypos - 3);
                    ypos -= 12;
                }
            }
            g2.setStroke(pix1Stroke);
        } catch (Exception e) {
            if (MapViewer.verboseExceptions)
                e.printStackTrace();
        }

    }

    /**
     * Changes which shape is outlined and where the click cycle resumes. It neither notifies
     * listeners nor repaints.
     */
    public void setSelectedObject(PaintInfo selectedObject) {
        this.selectedObject = selectedObject;
    }

    /**
     * Uses the panel's own graphics for font metrics. Component.getGraphics returns null while the
     * panel is not displayable, which is why dispose is guarded.
     */
    public void recomputeLegend() {
        Graphics2D g2 = (Graphics2D) getGraphics();
        recomputeLegend(g2);
        if (g2 != null)
            g2.dispose();
    }

    /**
     * Keeps legendItems in step with layers and sizes the legend box. Visible, non-empty layers
     * are appended in layer order, and entries no longer in layers are dropped. Only items with a
     * description and a colour alpha above zero count toward the size. Example with the 12 pt font
     * and three counted items, the widest description 80 px wide: width 80 + 23 = 103, height 3 ×
     * 15 + 5 = 50.
     */
    public void recomputeLegend(Graphics2D g2) {
        int width = 0, opaqueItems = 0;
        // The map scale reads legendWidth, so at this point it still uses the legend width from
        // before this computation.
        recalculateMapScale();

        try {
            for (Layer layer : layers) { //Add layer to Legend, if not already in
                if (layer.isVisibleInLegende() && !legendItems.contains(layer)) {
                    // A layer that later becomes empty stays in the legend; only removal from
                    // layers drops it.
                    if (!layer.isEmpty())
                        legendItems.add(layer);
                }
            }
            Iterator<Layer> it = legendItems.iterator();
            while (it.hasNext()) { //Remove non existing layers from Legend
                Layer l = it.next();
                if (!layers.contains(l)) {
                    it.remove();
                }
            }

            for (Layer layer : legendItems) {
                if ((layer != null) && (layer.getColorHolder().getDescription() != null)) {
                    if ((layer.getColorHolder().getColor().getAlpha() > 0) && layer.isVisibleInLegende()) {
                        width = Math.max(width, g2.getFontMetrics(foregroundFont).stringWidth(layer.getColorHolder().getDescription()));
                        opaqueItems++;
                    }
                }
            }
        } catch (Exception e) {
            if (MapViewer.verboseExceptions)
                e.printStackTrace();
        }

        // With nothing to count the box has zero size, yet paintMapView still calls drawLegend
        // whenever legendItems is non-empty.
        if (opaqueItems == 0) {
            legendHeight = 0;
            legendWidth = 0;
        } else {
            // The extra 23 px leaves room for the symbol column and the margins beside the text.
            width += 23;
            legendWidth = width;
            legendHeight = (opaqueItems * (3 + foregroundFont.getSize())) + 5;
        }

        needRasterUpdate = true;
    }

    /**
     * With LAYER_KEY_LABEL the label goes into labelLayer; any other key places it in an ordinary
     * layer, creating that layer if needed.
     */
    public LabelPainting addLabelPainting(String layer, long id, DoubleColorHolder color, final GeoPosition2D position, String... label) {
        LabelPainting lp = new LabelPainting(id, color, position, label);
        if (addPaintInfoToLayer(layer, lp))
            return lp;
        return null;
    }

    /**
     * Removes the id from the first layer with the given key and returns true only if that layer
     * held it. labelLayer is not searched. The raster and shape flags are set even when nothing
     * was removed.
     */
    public boolean remove(String layer, long id) {
        needRasterUpdate = true;
        needRecalculationOfShapes = true;
        for (Layer other : layers) {
            if (other.getKey().equals(layer))
                return (other.remove(id) != null);
        }
        return false;
    }

    /**
     * null, an empty string or "all" in any letter case clears every layer, the labels and the
     * selection, but keeps the layers themselves. Any other key clears only the matching layers,
     * or labelLayer when it is the label key.
     */
    public void clearLayer(String layer) {
        if (layer == null || layer.isEmpty() || layer.toLowerCase().equals("all")) {
            for (Layer other : layers) {
                other.clear();
            }
            labelLayer.clear();
            selectedObject = null;
        } else {
            for (Layer other : layers) {
                if (other.getKey().equals(layer))
                    other.clear();
            }
            if (layer.equals(labelLayer.getKey())) {
                labelLayer.clear();
            }
        }
        shapesAddedOrRemovedSinceLastRecomputation = true;
        needRasterUpdate = true;
    }

    public void removeLayer(String layer) {
        if (layer == null || layer.isEmpty() || layer.toLowerCase().equals("all")) {
            for (Layer other : layers) {
                other.clear();
            }
            layers.clear();
            labelLayer.clear();
            // The divider is put back so the split between raster and vector layers survives
            // removing everything.
            layers.add(layerDivider);
        } else {
            // The divider cannot be removed by its key. Any other key removes every layer that
            // carries it.
            if (layer.equals(layerDivider.getKey())) {
                return;
            }
            Iterator<Layer> it = layers.iterator();
            while (it.hasNext()) {
                if (it.next().getKey().equals(layer))
                    synchronized (layers) {
                        it.remove();
                    }
            }
        }
        shapesAddedOrRemovedSinceLastRecomputation = true;
        needRecalculationOfShapes = true;
        selectedObject = null;
        needRasterUpdate = true;
    }

    /**
     * Returns the index in layers, so 0 is painted lowest; returns -1 when the key is absent.
     */
    public int getLayerPaintOrder(String name) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(name))
                return i;
        }
        return -1;
    }

    public void setBaseLayer(BackgroundSource source) {
        LocalTileLoader loader = new LocalTileLoader(this, StartParameter.TILE_CACHE, source.getName());
        setTileLoader(loader);
        setTileSource(source);
        recomputeCopyright();
        needRasterUpdate = true;
        needMapUpdate();
        repaint();
    }

    /**
     * Measures the ground distance across a sample span near the top of the view and rounds it
     * down to a step of 1, 2 or 5. The span is legendWidth − 20 px, but at least 100 px.
     */
    public void recalculateMapScale() {

        double pixelwidth = legendWidth - 20;
        pixelwidth = Math.max(100, pixelwidth);
        Point2D.Double start = getPosition(0, 2);
        Point2D.Double ziel = getPosition((int) pixelwidth, 2);
        double distance = getTileSource().getDistanceMeter(start, ziel, false); // length of mapscale
        double mperpx = distance / pixelwidth;


        //Runden auf 1, 2 oder 5...
        int decimals = (int) Math.log10(distance);
        // A leading digit of 1 stays 1, 2 to 5 becomes 2, and 6 to 9 becomes 5. Example: 3400 m
        // over 100 px is 34 m/px; decimals is 3 and the digit 3 becomes 2, giving "2 km" and a bar
        // of 2000 / 34 = 58 px. Another: 70 m gives "50 m" and 50 / 0.7 = 71 px.
        int zahl = (int) (distance / Math.pow(10, decimals));
        if (zahl > 5)
            zahl = 5;
        else if (zahl > 1)
            zahl = 2;
        // From 1000 m upward (decimals 3 or more) the text is given in km.
        if (decimals > 2)
            mapscaleText = (int) (zahl * Math.pow(10, decimals - 3)) + " km";
        else
            mapscaleText = (int) (zahl * Math.pow(10, decimals)) + " m";
        mapscaleLength = (int) ((zahl * Math.pow(10, decimals)) / mperpx);
        // The bar starts 20 px from the left and 20 px above the bottom, and its ticks reach 5 px
        // above and below it.
        int x = 20, y = getHeight() - 20;
        // The text is drawn next to the tick at the right end.
        scaleLine = new Line2D.Double(x, y, x + mapscaleLength, y);
        leftAnker = new Line2D.Float(x, y - 5, x, y + 5);
        rightAnker = new Line2D.Float(x + mapscaleLength, y - 5, x + mapscaleLength, y + 5);
        needRasterUpdate = true;
    }

    public void setShowLegendInExportFile(boolean showLegendInExportFile) {
        this.showLegendInExportFile = showLegendInExportFile;
    }

    public void setShowZoomslidersinExportFile(boolean showZoomslidersinExportFile) {
        this.showZoomslidersinExportFile = showZoomslidersinExportFile;
    }

    public void setShowCopyrightsinExportFile(boolean showCopyrightsinExportFile) {
        this.showCopyrightsinExportFile = showCopyrightsinExportFile;
    }

    public void setShowMapscaleinExportFile(boolean showMapscalesinExportFile) {
        this.showMapscalesinExportFile = showMapscalesinExportFile;
    }

    public boolean isShowLegendInExportFile() {
        return showLegendInExportFile;
    }

    public boolean isShowZoomslidersinExportFile() {
        return showZoomslidersinExportFile;
    }

    public boolean isShowCopyrightsinExportFile() {
        return showCopyrightsinExportFile;
    }

    /**
     * Temporarily applies the export flags, renders through paintComponent into an SVG canvas the
     * size of the panel, writes the document, and restores the display flags in finally.
     * paintComponent composes into imageShowComposition and then draws that image onto the canvas.
     * I/O errors are logged, not thrown.
     */
    public void createSVGSnapshot(File outputFile) {
        boolean zoomcontrolvisible = getZoomContolsVisible();
        setZoomContolsVisible(showZoomslidersinExportFile);
        boolean tempCopyright = showCopyright;
        showCopyright = showCopyrightsinExportFile;
        int tempLegendWidth = legendWidth;
        boolean tempShowLegend = showLegend;
        showLegend = showLegendInExportFile;
        boolean tempMapscale = showMapScale;
        showMapScale = showMapscalesinExportFile;

        SVGGraphics2D g2;

        try {
            g2 = new SVGGraphics2D(getWidth(), getHeight());
            // the cached map view was composed with the screen settings
            needMapUpdate();
            paintComponent(g2);

            FileWriter fw = new FileWriter(outputFile);
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(g2.getSVGDocument());
                bw.flush();
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(MapViewer.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            setZoomContolsVisible(zoomcontrolvisible);
            showLegend = tempShowLegend;
            legendWidth = tempLegendWidth;
            showCopyright = tempCopyright;
            showMapScale = tempMapscale;
            // Makes the next screen paint recompose with the restored flags.
            needMapUpdate();
        }
    }

    /**
     * Paints paintMapView straight onto a PdfGraphics2D page the size of the panel, with no
     * margins. Vector layers, labels, legend, scale and text become PDF drawing operations, while
     * the base tiles, the overlay and the raster layers are placed as images.
     */
    public void createPDFSnapshot(File outputFile) {
        Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
        Document document = new Document(rect, 0, 0, 0, 0); //Draw the Map on a pdf
        PdfWriter writer;
        boolean zoomcontrolvisible = getZoomContolsVisible();
        setZoomContolsVisible(showZoomslidersinExportFile);
        boolean tempCopyright = showCopyright;
        showCopyright = showCopyrightsinExportFile;
        int tempLegendWidth = legendWidth;
        boolean tempShowLegend = showLegend;
        showLegend = showLegendInExportFile;
        boolean tempMapscale = showMapScale;
        showMapScale = showMapscalesinExportFile;
        legendWidth += 4;
        // Reprojects all shapes during the PDF paint, since the on-screen projection was made for
        // the screen composition.
        needRecalculationOfShapes = true; // force recalculation of shapes
        DecimalFormat df = new DecimalFormat("#.0");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            writer = PdfWriter.getInstance(document, fos);
            //Write in Keywords to identify mapscale and resolution
            String width = "West - East : " + df.format((getMeterPerPixelHorizontal() * getWidth())) + "m : " + df.format(getMeterPerPixelHorizontal()) + "m/px ; " + getWidth() + "px";
            String height = "North-South : " + df.format((getMeterPerPixelVertical() * getHeight())) + "m :" + df.format((getMeterPerPixelVertical())) + "m/px ; " + getHeight() + "px";
            // The horizontal and vertical ground extents and metres per pixel are stored as
            // keywords and headers, with one decimal place. Example: 800 px at 15 m/px records a
            // west–east extent of 12000 m.
            document.addKeywords(width + "\n" + height);
            document.addCreator("RGIS " + new GregorianCalendar(Locale.GERMANY).toString());
            document.addHeader("Widthscale", width);
            document.addHeader("Heightscale", height);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            PdfTemplate tp = cb.createTemplate(getWidth(), getHeight());
            cb.addTemplate(tp, 0, 0);
            Graphics2D g2d = new PdfGraphics2D(cb, rect.getWidth(), rect.getHeight());
            recomputeLegend(g2d);
            paintMapView(g2d);
            g2d.dispose();
            document.close();
            writer.close();

        } catch (Exception e) {
            // Any failure, including an I/O failure, is shown in a dialog. The flags are restored
            // and the stream is closed in finally.
            JOptionPane.showMessageDialog(this, e.getMessage());
        } finally {
            setZoomContolsVisible(zoomcontrolvisible);
            showLegend = tempShowLegend;
            legendWidth = tempLegendWidth;
            showCopyright = tempCopyright;
            showMapScale = tempMapscale;
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                Logger.getLogger(MapViewer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Renders through paintComponent into an ARGB image the size of the panel and restores the
     * display flags before encoding. An IOException from ImageIO reaches the caller.
     */
    public void createPNGSnapshot(File outputFile) throws IOException {
        //Paint the map to a PNG image
        boolean zoomcontrolvisible = getZoomContolsVisible();
        setZoomContolsVisible(showZoomslidersinExportFile);
        boolean tempShowLegend = showLegend;
        showLegend = showLegendInExportFile;
        boolean tempCopyright = showCopyright;
        showCopyright = showCopyrightsinExportFile;
        boolean tempMapscale = showMapScale;
        showMapScale = showMapscalesinExportFile;

        BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        // the cached map view was composed with the screen settings
        needMapUpdate();
        paintComponent(g2);
        setZoomContolsVisible(zoomcontrolvisible);
        showLegend = tempShowLegend;
        showCopyright = tempCopyright;
        showMapScale = tempMapscale;
        needMapUpdate();
        ImageIO.write(image, "PNG", outputFile);
    }

    /**
     * Weighted mean of the channels with weights 2 for red, 3 for green and 1 for blue, divided by
     * 6 (0.1667 ≈ 1/6). White gives 6 × 255 × 0.1667 ≈ 255.05 and black gives 0.
     */
    public static double getBrightness(Color color) {
        return (color.getRed() + color.getRed() + color.getBlue() + color.getGreen() + color.getGreen() + color.getGreen()) * 0.1667;
    }

    /**
     * Returns the field itself, so a caller's changes alter what drawLegend paints.
     */
    public ArrayList<Layer> getLegendItems() {
        return legendItems;
    }

    /**
     * Returns the field itself; changes made through it set none of the dirty flags.
     */
    public ArrayList<Layer> getLayers() {
        return layers;
    }

    /**
     * Schedules reprojection of all shapes and rebuilds the legend, which also requests a new
     * composition. The overload below does the same with a given graphics context for the font
     * metrics.
     */
    public void recalculateShapes() {
        if (verboseFunctionHeader)
            System.out.println("recalculateShapes()");
        needRecalculationOfShapes = true;
        recomputeLegend();
    }

    public void recalculateShapes(Graphics2D g2) {
        if (verboseFunctionHeader)
            System.out.println("recalculateShapes(Graphics2D g2)");
        needRecalculationOfShapes = true;
        recomputeLegend(g2);
    }

    public void addListener(LocationIDListener e) {
        if (!listener.contains(e)) {
            listener.add(e);
        }
    }

    /**
     * Each tile load reported here marks the composition and the overlay image stale, so the tile
     * appears on the next paint.
     */
    @Override
    public void tileLoadingFinished(RTile tile, boolean success) {
        if (verboseFunctionHeader)
            System.out.println("tileLoadingFinished(" + tile + ", " + success + ")");
        super.tileLoadingFinished(tile, success);
        needToAdjustMap = true;
        needToAdjustBackgroundOverlay = true;
        repaint();
    }

    public void clearListener() {
        listener.clear();
    }

    /**
     * Selection events sent to this viewer as a listener have no effect.
     */
    @Override
    public void selectLocationID(Object source, String layer, long id) {
    }

    public void removeListener(LocationIDListener e) {
        listener.remove(e);
    }

    public ArrayList<OverlayLayer> getWMSLayers() {
        return overlayLayers;
    }

    /**
     * Fügt einen Overlay Layer hinzu, falls er noch nicht vorhanden ist.
     *
     * @param source Overlaysource
     */
    public void addOverlayLayer(OverlaySource source) {
        OverlayLayer layer = null;
        synchronized (overlayLayers) {
            for (OverlayLayer wmsLayer : overlayLayers)
                if (wmsLayer.getSource().equals(source)) {
                    layer = wmsLayer;
                    break;
                }
            if (layer == null) //Nicht vorhanden...
            {
                // Each new overlay gets its own tile loader, which stores tiles in the tile cache
                // under the source's name.
                LocalWMSTileLoader loader = new LocalWMSTileLoader(this, StartParameter.TILE_CACHE, source.getName(), source);
                BufferedImage bi = loader.getLegendeImage();
                // Without a legend image the user is told where it was looked for, but only when
                // the source declares legend URLs. The layer is created either way, with a null
                // legend image.
                if (bi == null) {
                    String[] urls = source.getLegendeUrl();
                    if (urls != null) {
                        JOptionPane.showMessageDialog(this, "Legende could not be found at \n" + loader.getLegendeFile().getAbsolutePath() + "\n nor at\n" + source.getLegendeUrl()[0], "No legende image available.", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                // In-memory cache sized to 100 tiles, one per overlay.
                MemoryTileCache cache = new MemoryTileCache();
                cache.setCacheSize(100);
                layer = new OverlayLayer(bi, cache, loader, source);
                overlayLayers.add(layer);
                needToAdjustBackgroundOverlay = true;
            }
        }
        recomputeCopyright();
        paintBackgroundOverlay = !overlayLayers.isEmpty();
        repaint();
    }

    /**
     * Matches by name rather than by equals, so every overlay that shares the source's name is
     * removed.
     */
    void removeOverlayLayer(OverlaySource source) {
        synchronized (overlayLayers) {
            Iterator<OverlayLayer> it = overlayLayers.iterator();
            while (it.hasNext()) {
                OverlayLayer l = it.next();
                if (l.getName().equals(source.getName())) {
                    needToAdjustBackgroundOverlay = true;
                    it.remove();
                }
            }
        }
        recomputeCopyright();
        paintBackgroundOverlay = !overlayLayers.isEmpty();
        repaint();
    }

    /**
     * Redraws backgroundOverlayLayer from scratch. The image is cleared to transparent; then, for
     * each visible overlay, its tiles are painted around the view centre using the superclass's
     * center, zoom and move, each overlay with its own alpha.
     */
    protected void prepareBackgroundOverlay() {
        if (MapViewer.verboseFunctionHeader)
            System.out.println(getClass() + "::prepareBackgroundOverlay()");

        Graphics2D g = backgroundOverlayLayer.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0));
        g.clearRect(0, 0, backgroundOverlayLayer.getWidth(), backgroundOverlayLayer.getHeight());
        for (OverlayLayer wmsLayer : overlayLayers) {
            if (!wmsLayer.isVisible())
                continue;
            int tilesize = wmsLayer.getSource().getTileSize();

            // center is in pixel coordinates of the current zoom, so dividing by the tile size
            // gives the tile under the centre and the remainder gives the centre's offset inside
            // it. Example: tile size 256, center.x 1000 and width 800 give tilex 3, off_x 232 and
            // posx 400 − 232 = 168.
            int tilex = (int) (center.x / tilesize);
            int tiley = (int) (center.y / tilesize);
            int off_x = (int) (center.x % tilesize);
            int off_y = (int) (center.y % tilesize);
            int w2 = getWidth() / 2;
            int h2 = getHeight() / 2;
            int posx = w2 - off_x;
            int posy = h2 - off_y;

            int diff_left = off_x;
            int diff_right = tilesize - off_x;
            int diff_top = off_y;
            int diff_bottom = tilesize - off_y;
            // The starting direction index depends on which quadrant of the centre tile holds the
            // centre. In the example, off_x 232 of 256 counts as the right half.
            boolean start_left = (diff_left < diff_right);
            boolean start_top = (diff_top < diff_bottom);
            int iMove;
            if (start_top) {
                if (start_left) {
                    iMove = 2;
                } else {
                    iMove = 3;
                }
            } else {
                if (start_left) {
                    iMove = 1;
                } else {
                    iMove = 0;
                }
            }
            // A tile is drawn when its top-left corner lies between −tilesize and the panel size
            // on both axes, which includes tiles that are only partly visible.
            int x_min = -tilesize;
            int y_min = -tilesize;
            int x_max = getWidth();
            int y_max = getHeight();
            boolean painted = true;
            int x = 0;
            g.setComposite(AlphaComposite.SrcOver.derive(wmsLayer.getAlpha()));

            // Paint tiles in a spiral around the center until a full round lies outside the panel
            while (painted) {
                painted = false;
                // x grows before every even-indexed direction, so the run lengths increase by one
                // every two direction changes, as in a square spiral.
                for (int i = 0; i < move.length; i++) {
                    if (i % 2 == 0) {
                        x++;
                    }
                    for (int j = 0; j < x; j++) {
                        if (x_min <= posx && posx <= x_max && y_min <= posy && posy <= y_max) {
                            painted = true;

                            // A null or not yet loaded tile is left transparent in this pass.
                            RTile tile = getTile(tilex, tiley, zoom, wmsLayer);
                            if (tile != null && tile.loaded) {
                                // Overlays without a transparent background have their white
                                // pixels made transparent so the base map shows through.
                                if (!wmsLayer.getSource().hasTransparentBackground()) {
                                    BufferedImage bi = makeColorTransparent(tile.getImage(), Color.white);
                                    g.drawImage(bi, posx, posy, this);
                                } else {
                                    g.drawImage(tile.getImage(), posx, posy, this);
                                }

                            }
                        }
                        Point tp = move[iMove];
                        posx += tp.x * tilesize;
                        posy += tp.y * tilesize;
                        tilex += tp.x;
                        tiley += tp.y;
                    }
                    iMove = (iMove + 1) % move.length;
                }
            }//end while
        }
        g.dispose();
    }

    /**
     * Paints the shapes of all layers below the layer divider in a Graphics2D Context
     *
     * @param g2 context of the raster image
     */
    private void prepareRasterImageLayer(Graphics2D g2) {
        // Runs only on recalculation passes, so every element that needPainting accepts is
        // reprojected here, unlike in the vector loop.
        if (verboseFunctionHeader)
            System.out.println(getClass() + "::prepareRasterImageLayer(Graphics2D g2)");
        // Cleared to fully transparent, so areas without shapes show the base map when the image
        // is drawn over it.
        g2.setBackground(new Color(0, 0, 0, 0));
        g2.clearRect(0, 0, imageRasterShapes.getWidth(), imageRasterShapes.getHeight());
        boolean paintedOnRaster = false;
        try {
            synchronized (layers) {
                for (Layer layer : layers) {
                    // Reaching layerDivider ends the pass; the layers after it are painted on each
                    // composition by paintMapView.
                    if (layer.equals(layerDivider)) {
                        rasterImageIsEmpty = (!paintedOnRaster);
                        return;
                    }
                    if (layer.isEmpty() || !layer.isVisibleInMap())
                        continue;
                    g2.setColor(layer.getColorHolder().getColor());
                    if (layer.getColorHolder().getStroke() == null) {
                        System.err.println("Layer " + layer.getName() + " / " + layer.getColorHolder().getDescription() + "  has no stroke!");
                    } else {
                        g2.setStroke(layer.getColorHolder().getStroke());
                    }
                    for (PaintInfo pi : layer.getElements()) {
                        if (pi.needPainting(minLat, minLon, maxLat, maxLon)) {
                            try {
                                final Point2D.Double position = getMapPosition(pi.getRefLatitude(), pi.getRefLongitude());
                                pi.updateShape(position.x, position.y, zoom, this);
                            } catch (Exception e) {
                                System.out.println("Image draw problem with Shape " + pi.toString());
                            }
                        }
                        if (pi.isPainted()) {
                            pi.paint(g2);
                        }
                    }
                    // Set for every visible, non-empty layer, even if none of its elements was
                    // actually painted.
                    paintedOnRaster = true; //not empty
                }
            }
        } catch (ConcurrentModificationException e) {
            if (MapViewer.verboseExceptions)
                e.printStackTrace();
        } catch (Exception e) {
            if (MapViewer.verboseExceptions)
                e.printStackTrace();
        }
        // Reached only when layers contains no divider or the loop ended in an exception.
        rasterImageIsEmpty = (!paintedOnRaster);
    }

    public void needToAdjustBackgroundOverlay() {
        needToAdjustBackgroundOverlay = true;
    }

    public float getBackGroundOverlayAlpha() {
        return backGroundOverlayAlpha;
    }

    public void setBackGroundOverlayAlpha(float backGroundOverlayAlpha) {
        this.backGroundOverlayAlpha = backGroundOverlayAlpha;
    }

    /**
     * Returns a new ARGB copy in which pixels whose RGB equals the given colour get alpha 0. A
     * null image returns null.
     */
    public BufferedImage makeColorTransparent(BufferedImage original, final Color colorToTransparent) {
        if (original == null) {
            return null; // No such image, no transparent
        }

        ImageFilter filter = new RGBImageFilter() {
            // the color we are looking for. Alpha bits are set to opaque
            public int markerRGB = colorToTransparent.getRGB() | 0xFF000000;

            @Override
            public final int filterRGB(int x, int y, int rgb) {
                // Alpha is ignored in the comparison: for white, both 0xFFFFFFFF and 0x80FFFFFF
                // match, and both become 0x00FFFFFF, keeping the colour bits.
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0x00FFFFFF & rgb;

                } else {
                    // nothing to do
                    return rgb;
                }
            }
        };

        ImageProducer ip = new FilteredImageSource(original.getSource(), filter);
        Image image = Toolkit.getDefaultToolkit().createImage(ip);

        // The copy has an alpha channel, so the pixels marked transparent stay so.
        BufferedImage bi = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(image, 0, 0, this);
        return bi;
    }

    /**
     * The base source's notice is left out when drawPlaneColorBackground is set. Overlay notices
     * are added once each, in overlay order, so the first entry ends up lowest on screen.
     */
    public void recomputeCopyright() {
        if (MapViewer.verboseFunctionHeader)
            System.out.println(getClass() + "::recomputeCopyright()");
        copyrightItems.clear();
        if (!drawPlaneColorBackground)
            copyrightItems.add(getTileSource().getCopyright());
        for (OverlayLayer wmsLayer : overlayLayers) {
            final String copyright = wmsLayer.getSource().getCopyright();
            if (copyrightItems.contains(copyright))
                continue;
            copyrightItems.add(copyright);
        }
    }

    public boolean isDrawing() {
        return isDrawing;
    }

    public void zoomToFitLayer() {
        // Finds the bounding box of the reference points of all elements in visible layers. It
        // then raises the zoom from 0 while keeping the view centred on the box's midpoint.
        double minLatTemp = Double.POSITIVE_INFINITY, maxLatTemp = Double.NEGATIVE_INFINITY,
                minLonTemp = Double.POSITIVE_INFINITY, maxLonTemp = Double.NEGATIVE_INFINITY;
        for (Layer layer : layers) {
            if (layer == null)
                continue;
            if (!layer.isVisibleInMap())
                continue;
            for (PaintInfo e : layer.getElements()) {
                if (e != null) {
                    minLatTemp = Math.min(minLatTemp, e.getRefLatitude());
                    maxLatTemp = Math.max(maxLatTemp, e.getRefLatitude());
                    minLonTemp = Math.min(minLonTemp, e.getRefLongitude());
                    maxLonTemp = Math.max(maxLonTemp, e.getRefLongitude());
                }
            }
        }
        //Anpassen
        double midLat = (minLatTemp + maxLatTemp) * 0.5;
        double midLon = (minLonTemp + maxLonTemp) * 0.5;
        // width spans latitude and height spans longitude, matching the x and y returned by
        // getPosition.
        double width = maxLatTemp - minLatTemp;
        double height = maxLonTemp - minLonTemp;
        // If no zoom up to 17 makes the view smaller than the box, the view stays at zoom 17.
        for (int i = 0; i < 18; i++) {
            setDisplayPositionByLatLon(midLat, midLon, i);
            Point2D.Double topleft = getPosition(0, 0);
            Point2D.Double botright = getPosition(getWidth() - 1, getHeight() - 1);
            double nwidth = Math.abs(botright.getX() - topleft.getX());
            double nheight = Math.abs(botright.getY() - topleft.getY());
            // At the first zoom at which the view becomes smaller than the spread of the reference
            // points, the zoom before it is taken, the deepest that still shows them all. The width
            // test only applies from zoom 2 upward. When there are no visible elements, the
            // midpoint is NaN.
            if (((i > 1) && nwidth < width) || (nheight < height)) {
                setDisplayPositionByLatLon(midLat, midLon, i - 1);
                break;
            }
        }
    }

    /**
     * Draws a layer's symbol centred on x, y in the layer's tiling colour, choosing its form from
     * the class of the layer's first element. The legend stroke is narrowed to radius / 2 (2.5 px
     * for radius 5), so wide strokes stay inside the symbol.
     */
    public void drawLegendItem(Layer layer, int x, int y, int radius, Graphics2D g) {

        BasicStroke bs = layer.getColorHolder().getLegendeStroke();
        if (bs.getLineWidth() > (radius / 2f)) {
            bs = new BasicStroke(radius / 2f, bs.getEndCap(), bs.getLineJoin(), bs.getMiterLimit(), bs.getDashArray(), bs.getDashPhase());
        }
        g.setColor(layer.getColorHolder().getTilingColor());
        g.setStroke(bs);

        PaintInfo element = null;
        if (layer.getElements() != null && layer.getElements().length > 0)
            element = layer.getElements()[0];

        if (element == null) {
            g.drawLine(x - radius, y, x + radius, y);
        } else if (element instanceof NodePainting) {
            NodePainting np = (NodePainting) element;
            float legenderadius = np.radius;
            g.draw(new Rectangle2D.Float(x - legenderadius, y - legenderadius, legenderadius + legenderadius + 1, legenderadius + legenderadius + 1));
        } else if (element.getClass().equals(LinePainting.class)) {
            g.drawLine(x - radius, y, x + radius, y);
        } else if (element.getClass().equals(ArrowPainting.class)) {
            g.setStroke(bs);
            g.drawLine(x - radius, y, x + radius, y);
            g.setStroke(new BasicStroke(1f));
            g.drawLine(x, y - radius, x + radius, y);
            g.drawLine(x, y + radius, x + radius, y);
        } else if (element instanceof AreaPainting) {
            AreaPainting ap = (AreaPainting) element;
            g.setStroke(bs);
            // The rectangle is inset by half the stroke width, so the border stays inside the
            // square of side 2r + 1.
            float sr = bs.getLineWidth() / 2f;
            Rectangle2D.Float rect = new Rectangle2D.Float(x - radius + sr, y - radius + sr, radius + radius + 1 - sr - sr, radius + radius + 1 - sr - sr);
            g.setColor(ap.getColor().getFillColorTiling());
            g.fill(rect);
            g.setColor(ap.getColor().getTilingColor());
            g.draw(rect);
        } else {
            // Any other element type gets a filled square with side 2r + 1.
            g.fillRect(x - radius, y - radius, radius + radius + 1, radius + radius + 1);
        }
    }

    /**
     * Moves the layer to index 0, below layerDivider, so it becomes part of the cached raster
     * image. An unknown key creates an empty layer with no colour holder. If several layers share
     * the key, all are removed and only the last one found is reinserted.
     */
    public void setLayerToBottom(String layerKey) {
        synchronized (layers) {
            Layer l = null;
            Iterator<Layer> it = layers.iterator();
            while (it.hasNext()) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerKey)) {
                    l = temp;
                    it.remove();
                }
            }
            if (l == null) {
                l = new Layer(layerKey, null);
            }
            layers.add(0, l);
        }
    }

    /**
     * Appends the layer at the top, above layerDivider, so it is painted as a vector layer on each
     * composition. Unknown keys and duplicate keys are handled as in setLayerToBottom.
     */
    public void setLayerToTop(String layerKey) {
        synchronized (layers) {
            Layer l = null;
            Iterator<Layer> it = layers.iterator();
            while (it.hasNext()) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerKey)) {
                    l = temp;
                    it.remove();
                }
            }
            if (l == null) {
                l = new Layer(layerKey, null);
            }
            layers.add(l);
        }
    }

    /**
     * Removes layerBelow and reinserts it directly before the first layer whose key is layerAbove;
     * previous() steps back so that add inserts in front of that layer. If layerAbove is not
     * found, the layer goes to index 0.
     */
    public void setLayerBelow(String layerBelow, String layerAbove) {
        synchronized (layers) {
            Layer l = null;
            ListIterator<Layer> it = layers.listIterator();
            while (it.hasNext()) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerBelow)) {
                    l = temp;
                    it.remove();
                }
            }
            if (l == null) {
                l = new Layer(layerBelow, null);
            }
            it = layers.listIterator();
            while (it.hasNext()) {
                Layer temp = it.next();
                if (temp.getKey().equals(layerAbove)) {
                    it.previous();
                    it.add(l);
                    return;
                }
            }
            layers.add(0, l); //Not found, add to bottom
        }
    }

    /**
     * Draws the white legend box with a black border inset by 1 px, one row per counted layer.
     * Rows are font size + 3 = 15 px apart. Row i has its text baseline at offset + 14 + 15i and
     * its symbol, radius 5, at about offset + 9 + 15i. With symbolsFirst the symbol sits at x + 10
     * and the text at x + 19; otherwise the text starts at x + 4 and the symbol sits 9 px from the
     * right edge.
     */
    private void drawLegend(Graphics2D g2, int legendOffsetX, int legendOffsetY, boolean symbolsFirst) {
        try {
            g2.setColor(Color.white);
            g2.setStroke(new BasicStroke(1f));
            final int rowheight = foregroundFont.getSize() + 3;
            g2.fillRect(legendOffsetX, legendOffsetY, legendWidth, legendHeight);
            g2.setColor(Color.black);
            g2.drawRect(legendOffsetX + 1, legendOffsetY + 1, legendWidth - 3, legendHeight - 3);
            int i = 0;
            g2.setFont(foregroundFont);
            for (Layer layer : legendItems) {
                if (layer == null) {
                    continue;
                }
                // These skip tests select the same items that recomputeLegend counted, so the
                // number of rows matches legendHeight.
                if (layer.isVisibleInLegende()) {

                    //Layer colour
                    ColorHolder holder = layer.getColorHolder();
                    if (holder == null) {
                        continue;
                    }
                    if (holder.getDescription() == null) {
                        continue;
                    }
                    if (holder.getColor().getAlpha() == 0) {
                        continue;
                    }
                    g2.setColor(Color.black);
                    if (symbolsFirst) {
                        g2.drawString(holder.getDescription(), legendOffsetX + 19, legendOffsetY + 2 + (foregroundFont.getSize() + (rowheight * i)));
                        drawLegendItem(layer, legendOffsetX + 10, legendOffsetY + 9 + (rowheight * i), 5, g2);
                    } else {
                        g2.drawString(holder.getDescription(), legendOffsetX + 4, legendOffsetY + 2 + (foregroundFont.getSize() + (rowheight * i)));
                        drawLegendItem(layer, legendOffsetX + legendWidth - 9, legendOffsetY + 10 + (rowheight * i), 5, g2);
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            if (MapViewer.verboseExceptions)
                e.printStackTrace();
        }
    }

}
