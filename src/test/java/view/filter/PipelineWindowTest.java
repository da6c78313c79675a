/*
 * Tests PipelineWindow end to end. Each test builds a graph of view nodes through the window's
 * create methods, wires them with connect (an Out click, then an In click), presses the filter
 * button to run the graph, and checks the output containers, frame captions and the MapViewer's
 * layers. setUp gives every test a new 512×512 MapViewer without tiles on a white background, and
 * tearDown disposes the window. Inputs come from classpath resources or from files written into a
 * JUnit temporary folder. Pipelines are also saved and read back through Filter_IO.
 */
package view.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static view.MapViewerTest.button;

import control.io.Filter_IO;
import control.io.OSM_Doc_IO;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import model.OSMContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.MapViewer;
import view.filter.views.AreaShapeView;
import view.filter.views.ArrowShapeView;
import view.filter.views.ContainerView;
import view.filter.views.FileReaderView;
import view.filter.views.FileWriterView;
import view.filter.views.FilterView;
import view.filter.views.LabelView;
import view.filter.views.LabeledPointView;
import view.filter.views.LineShapeView;
import view.filter.views.PointView;
import view.filter.views.SwitchView;
import view.filter.views.TagCountView;
import view.filter.views.UnionView;
import view.shapes.Layer;
import view.shapes.PaintInfo;

public class PipelineWindowTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, together with the KML,
     * OSM and pipeline files written into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    PipelineWindow window;
    MapViewer mv;

    @Before
    public void setUp() {
        mv = new MapViewer();
        mv.setSize(512, 512);
        // The listeners are called directly so that they see the 512×512 size at once; the viewer
        // is never shown, so no resize has to arrive through the event queue.
        for (ComponentListener l : mv.getComponentListeners()) {
            l.componentResized(new ComponentEvent(mv, ComponentEvent.COMPONENT_RESIZED));
        }
        // a plain map: no tiles are loaded
        mv.setTileLoader(null);
        mv.setBackgroundPainting(Color.WHITE);
        window = new PipelineWindow("Filter");
        window.setMapViewer(mv);
    }

    @After
    public void tearDown() {
        window.dispose();
    }

    /**
     * The leading slash resolves the name from the classpath root. The URI-to-File step only works
     * while resources sit in a directory, not inside a jar.
     */
    static File resource(String name) throws Exception {
        return new File(PipelineWindowTest.class.getResource("/" + name).toURI());
    }

    FileReaderView input(String name) throws Exception {
        return input(resource(name));
    }

    /**
     * The view holds its data straight after loadFileData, before any run, which is why tests can
     * read its output container right away.
     */
    FileReaderView input(File file) throws Exception {
        FileReaderView view = window.createFileView();
        view.setFile(file);
        view.loadFileData();
        return view;
    }

    /**
     * Out first, then In: the connection goes from the given output index of source to receiver. A
     * later test shows that the reverse order also connects.
     */
    void connect(ViewPanel source, int output, ViewPanel receiver) {
        window.clickedOut(source.getViewFrame(), output);
        window.clickedIn(receiver.getViewFrame());
    }

    void run() {
        // doClick calls the button's action listeners on the calling thread, so the whole pipeline
        // has run by the time it returns.
        window.buttonFilter.doClick();
    }

    /**
     * Copies the way ids, so a later run can't change a set that was already taken. An output
     * index the view doesn't have throws ArrayIndexOutOfBoundsException.
     */
    static HashSet<Long> ways(HasOutput view, int output) {
        return new HashSet<>(view.getOutputContainer()[output].getWays().keySet());
    }

    static HashSet<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void inputFileReadsEachFormat() throws Exception {
        OSMContainer osm = input("sample.osm").getOutputContainer()[0];
        // The three counts are compared as one list, so a failure shows all of them together.
        assertEquals(Arrays.asList(4, 2, 1), Arrays.asList(osm.getNodes().size(), osm.getWays().size(), osm.getRelations().size()));
        assertEquals(2, input("sample.kml").getOutputContainer()[0].getWays().size());
        FileReaderView gpx = input("sample.gpx");
        assertTrue(gpx.outputContainerFilled());
        assertEquals(5, gpx.getOutputContainer()[0].getNodes().size());
        // The shapefile goes through ShapefileDataStore; its single polygon comes out as way 1.
        assertEquals(set(1L), ways(input("shp/landuse.shp"), 0));
    }

    @Test
    public void filterPassesWhatItsBoxesAndTagRulesLetThrough() throws Exception {
        FileReaderView file = input("sample.osm");
        FilterView filter = window.createFilterView();
        ContainerView info = window.createContainerView();
        connect(file, 0, filter);
        connect(filter, 0, info);
        // With only ways checked, ways 10 and 11 each carry one of the included keys and pass,
        // while no node reaches the output.
        filter.setCheckWays(true);
        filter.setIncludeTags(new String[]{"building", "highway"});
        run();
        assertEquals(set(10L, 11L), ways(info, 0));
        assertTrue(info.getOutputContainer()[0].getNodes().isEmpty());

        // Settings change between runs without reconnecting. The second run expects only way 11
        // and node 3, and the ContainerView caption counts them as "N(1); W(1)".
        filter.setExcludeTags(new String[]{"footway"});
        filter.setCheckNode(true);
        filter.setIncludeTags(new String[]{"building", "bench"});
        run();
        assertEquals(set(11L), ways(info, 0));
        assertEquals(set(3L), info.getOutputContainer()[0].getNodes().keySet());
        assertEquals("N(1); W(1)", info.getViewFrame().textName.getText());
    }

    @Test
    public void switchSendsMatchesAndFailsToTheirOwnReceivers() throws Exception {
        FileReaderView file = input("sample.osm");
        SwitchView sw = window.createSwitchView();
        ContainerView matches = window.createContainerView();
        TagCountView fails = window.createTagCountView();
        connect(file, 0, sw);
        connect(sw, 0, matches);
        // Output 0 of a switch carries the matches and output 1 carries the rest.
        connect(sw, 1, fails);
        sw.setCheckWays(true);
        sw.setIncludeTags(new String[]{"building"});
        run();
        assertEquals(set(11L), ways(matches, 0));
        assertEquals(set(10L), ways(fails, 0));
        assertEquals("W(1)", matches.getViewFrame().textName.getText());
        // way 10: id=10 and highway=footway
        assertEquals("2 Tags", fails.getViewFrame().textName.getText());
    }

    @Test
    public void unionMergesTheAreasOfItsInputsAndRepairsInvalidOnes() throws Exception {
        FileReaderView bowtie = input("bowtie.osm");
        FileReaderView osm = input("sample.osm");
        UnionView union = window.createUnionView();
        connect(bowtie, 0, union);
        // A Union takes several sources; both readers are connected to it the same way.
        connect(osm, 0, union);
        run();
        // the self-crossing way gives two triangles, the closed way 11 a third; the open way none
        OSMContainer out = union.getOutputContainer()[0];
        assertEquals(3, out.getWays().size());
        // Every area the union gives out must be a closed way whose geometry is valid.
        out.getWays().values().forEach(w -> assertTrue(w.isClosed() && w.getGeometry().isValid()));

        // button comes from MapViewerTest and finds the union's first button named
        // ValidateGeometry. After one click the same inputs give a single way.
        button(union, "ValidateGeometry", 0).doClick();
        run();
        assertEquals(1, union.getOutputContainer()[0].getWays().size());
        // Connecting sources that are already connected removes those connections, so the union is
        // left with no input and the next run gives an empty output.
        connect(osm, 0, union);
        connect(bowtie, 0, union);
        assertFalse(union.hasInputContainer());
        run();
        assertTrue(union.getOutputContainer()[0].getWays().isEmpty());

        // a closed way whose ring is not closed keeps all its corners
        File kml = tmp.newFile("square.kml");
        // Four corners with no repeated first point. The area is (9.71 − 9.70) × (52.31 − 52.30) =
        // 0.0001 square degrees, which holds only if no corner is lost.
        java.nio.file.Files.write(kml.toPath(), ("<kml>\n<Placemark>\n<name>Square</name>\n<Polygon>\n"
                + "<coordinates>9.70,52.30,0 9.71,52.30,0 9.71,52.31,0 9.70,52.31,0</coordinates>\n</Polygon>\n</Placemark>\n</kml>\n").getBytes());
        connect(input(kml), 0, union);
        run();
        assertEquals(0.0001, union.getOutputContainer()[0].getWays().values().iterator().next().getGeometry().getArea(), 1e-9);
    }

    @Test
    public void outputFileWritesWhatReadsBackTheSame() throws Exception {
        FileReaderView file = input("sample.osm");
        FileWriterView writer = window.createOutputView();
        connect(file, 0, writer);
        File out = new File(tmp.getRoot(), "out.osm");
        writer.setFile(out);
        run();
        // run only fills the writer's input; the file is written by saveFileData and read back
        // with OSM_Doc_IO to check that ids, tags and the relation survive.
        writer.saveFileData();
        OSMContainer back = OSM_Doc_IO.readFile(out);
        assertEquals(set(1L, 2L, 3L, 4L), back.getNodes().keySet());
        assertEquals(set(10L, 11L), back.getWays().keySet());
        assertEquals("footway", back.getWays().get(10L).getTags().get("highway"));
        assertEquals(set(20L), back.getRelations().keySet());
    }

    @Test
    public void shapesArePaintedInTheirLayersWithTheirSettings() throws Exception {
        FileReaderView file = input("sample.osm");
        LineShapeView lines = window.createLineShapeView();
        ArrowShapeView arrows = window.createArrowShapeView();
        AreaShapeView areas = window.createAreaShapeView();
        PointView points = window.createPointView();
        LabelView labels = window.createLabelView();
        LabeledPointView labeledPoint = window.createLabeledPointView();
        // The four shape views all take output 0 of the same reader.
        for (ViewPanel receiver : new ViewPanel[]{lines, arrows, areas, points}) {
            connect(file, 0, receiver);
        }
        // the label is fed through a filter, which it has to prepare itself
        FilterView allWays = window.createFilterView();
        allWays.setCheckWays(true);
        connect(file, 0, allWays);
        connect(allWays, 0, labels);
        areas.setLineColor(Color.BLUE);
        areas.setFillColor(Color.GREEN);
        areas.setLegendeText("Areas");
        run();
        // the map zooms to the result, the area is filled with its colour
        Point2D.Double inside = mv.getMapPosition(52.3704, 9.7302);
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        // Painting into an offscreen image lets the test read the pixel that the fill colour must
        // cover.
        mv.paintMapView(image.createGraphics());
        assertTrue(inside.x > 0 && inside.x < 512 && inside.y > 0 && inside.y < 512);
        assertEquals(Color.GREEN.getRGB(), image.getRGB((int) inside.x, (int) inside.y));
        // Each layer must hold shapes and also appear among the legend items.
        for (String key : new String[]{lines.getLayerKey(), arrows.getLayerKey(), areas.getLayerKey(), points.getLayerKey(), labels.getLayerKey()}) {
            assertFalse(key, mv.getLayer(key).isEmpty());
            assertTrue(key, mv.getLegendItems().contains(mv.getLayer(key)));
        }
        // One point for each of the four nodes that sample.osm holds, as inputFileReadsEachFormat
        // shows.
        assertEquals(4, mv.getLayer(points.getLayerKey()).size());
        assertEquals("Areas", mv.getLayer(areas.getLayerKey()).getColorHolder().getDescription());

        // a click on the area shows its tags
        mv.dispatchEvent(new MouseEvent(mv, MouseEvent.MOUSE_RELEASED, 0, 0, (int) inside.x, (int) inside.y, 1, false, MouseEvent.BUTTON1));
        List<String> shown = new ArrayList<>();
        for (PaintInfo label : mv.labelLayer.getElements()) {
            shown.addAll(Arrays.asList(((view.shapes.LabelPainting) label).getTextLines()));
        }
        assertTrue(shown.toString(), shown.contains("building=yes"));

        // "Click" and a click on the map place the labeled point there
        button(labeledPoint, "Click", 0).doClick();
        // getPosition gives latitude in x and longitude in y, which is why x is compared with the
        // latitude.
        mv.dispatchEvent(new MouseEvent(mv, MouseEvent.MOUSE_RELEASED, 0, 0, 100, 120, 1, false, MouseEvent.BUTTON1));
        Point2D.Double clicked = mv.getPosition(100, 120);
        assertEquals(clicked.x, labeledPoint.getPosition().getLatitude(), 1e-9);
        assertEquals(clicked.y, labeledPoint.getPosition().getLongitude(), 1e-9);
        assertEquals(1, mv.getLayer(labeledPoint.getLayerKey()).size());

        // a removed shape leaves the map
        mv.paint(image.createGraphics());
        int areaCount = mv.getLayer(areas.getLayerKey()).size();
        // remove answers true only for a shape it found. Way 11 and relation 20 are the two area
        // shapes that are taken out, so the layer shrinks by exactly 2.
        assertTrue(mv.remove(areas.getLayerKey(), 11L) && mv.remove(areas.getLayerKey(), 20L));
        assertEquals(areaCount - 2, mv.getLayer(areas.getLayerKey()).size());
        mv.paint(image.createGraphics());
        // With both shapes gone, the pixel at the former area is no longer filled green.
        assertNotEquals(Color.GREEN.getRGB(), image.getRGB((int) inside.x, (int) inside.y));
    }

    @Test
    public void linesFollowTheDataLoadedAgain() throws Exception {
        FileReaderView file = input("sample.osm");
        LineShapeView lines = window.createLineShapeView();
        connect(file, 0, lines);
        run();
        assertEquals(2, mv.getLayer(lines.getLayerKey()).size());
        // The same reader is loaded with the KML file. Its two ways give two lines again, so the
        // count shows that updateView rebuilt the layer from the new data.
        file.setFile(resource("sample.kml"));
        file.loadFileData();
        lines.updateView();
        assertEquals(2, mv.getLayer(lines.getLayerKey()).size());
    }

    @Test
    public void connectingInEitherOrderDisconnectingAndDeleting() throws Exception {
        FileReaderView file = input("sample.osm");
        SwitchView sw = window.createSwitchView();
        ContainerView info = window.createContainerView();
        UnionView union = window.createUnionView();
        // an input frame is focused and dragged like the others
        ViewFrame fileFrame = file.getViewFrame();
        Point start = fileFrame.getLocation();
        // The press is at (5,5) in the frame and the drag at (55,35), so the frame must move by 50
        // to the right and 30 down.
        fileFrame.dispatchEvent(new MouseEvent(fileFrame, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 100, 100, 1, false, MouseEvent.BUTTON1));
        assertSame(fileFrame, window.focussedFrame);
        fileFrame.dispatchEvent(new MouseEvent(fileFrame, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 55, 35, 150, 130, 0, false, MouseEvent.NOBUTTON));
        fileFrame.dispatchEvent(new MouseEvent(fileFrame, MouseEvent.MOUSE_RELEASED, 0, 0, 55, 35, 150, 130, 1, false, MouseEvent.BUTTON1));
        assertEquals(new Point(start.x + 50, start.y + 30), fileFrame.getLocation());

        // In first, then Out, with a click on another frame between them
        window.clickedIn(sw.getViewFrame());
        fileFrame.dispatchEvent(new MouseEvent(fileFrame, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 100, 100, 1, false, MouseEvent.BUTTON1));
        fileFrame.dispatchEvent(new MouseEvent(fileFrame, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 100, 100, 1, false, MouseEvent.BUTTON1));
        window.clickedOut(file.getViewFrame(), 0);
        assertSame(file, sw.getSource());
        connect(sw, 1, info);
        connect(sw, 0, union);
        // The receiver is bound to the very container object of output 1, not to a copy of it.
        assertSame(sw.getOutputContainer()[1], info.getSourceContainer());

        // a second click on the same In disconnects
        window.clickedIn(info.getViewFrame());
        window.clickedIn(info.getViewFrame());
        assertFalse(info.hasInputContainer());
        window.clickedIn(union.getViewFrame());
        window.clickedIn(union.getViewFrame());
        assertNull(union.getSource());

        // X deletes the node and the connections to it
        connect(sw, 1, info);
        // removeFrame drops the frame and every connection that runs through it, which leaves info
        // with no input.
        window.removeFrame(sw.getViewFrame());
        assertFalse(window.getViewFrames().contains(sw.getViewFrame()));
        assertFalse(info.hasInputContainer());

        // deleting one input of a Union leaves its other inputs
        FilterView second = window.createFilterView();
        connect(file, 0, union);
        connect(second, 0, union);
        // The Union keeps its other source, and getSources then lists only second.
        window.removeFrame(file.getViewFrame());
        assertEquals(Arrays.asList(second), new ArrayList<>(union.getSources()));

        // a node whose receiver is deleted runs on its own
        FileReaderView again = input("sample.osm");
        UnionView areas = window.createUnionView();
        LineShapeView lines = window.createLineShapeView();
        connect(again, 0, areas);
        connect(areas, 0, lines);
        // Once its receiver is deleted, the union still runs on its own and fills its output.
        window.removeFrame(lines.getViewFrame());
        run();
        assertTrue(areas.outputContainerFilled());
    }

    @Test
    public void aLoopIsReportedAndForgottenOnceItIsBroken() throws Exception {
        FileReaderView file = input("sample.osm");
        FilterView a = window.createFilterView();
        FilterView b = window.createFilterView();
        LineShapeView lines = window.createLineShapeView();
        a.setCheckWays(true);
        b.setCheckWays(true);
        // a and b feed each other and neither has a file as input, so running cannot fill the
        // lines layer. The layer may even be missing, hence the null check.
        connect(a, 0, b);
        connect(b, 0, a);
        connect(b, 0, lines);
        run();
        assertTrue(mv.getLayer(lines.getLayerKey()) == null || mv.getLayer(lines.getLayerKey()).isEmpty());
        // a node below the loop is not reported as a loop itself, however often it is asked
        FilterView below = window.createFilterView();
        connect(b, 0, below);
        // Asked twice, to check that the second call also doesn't report below as part of the
        // loop.
        for (int i = 0; i < 2; i++) {
            try {
                below.prepareOutputContainer();
                fail();
            } catch (LoopException e) {
                assertFalse(e.getMessage(), e.getMessage().contains(below.getComponentName() + " is"));
            }
        }
        window.removeFrame(below.getViewFrame());

        // Two In clicks on a remove the b-to-a link, which breaks the loop; a can then take the
        // file and the two ways of sample.osm reach the lines layer.
        window.clickedIn(a.getViewFrame());
        window.clickedIn(a.getViewFrame());
        connect(file, 0, a);
        run();
        assertEquals(2, mv.getLayer(lines.getLayerKey()).size());
    }

    static List<String> layerKeys(MapViewer mv) {
        return mv.getLayers().stream().map(Layer::getKey).collect(Collectors.toList());
    }

    @Test
    public void openRestoresTheSavedLayerOrder() throws Exception {
        FileReaderView file = input("sample.osm");
        connect(file, 0, window.createLineShapeView());
        connect(file, 0, window.createAreaShapeView());
        run();
        // The list that getLayers returns is reversed in place, so that the saved order differs
        // from the order in which the layers were created.
        Collections.reverse(mv.getLayers());
        List<String> order = layerKeys(mv);
        File ppl = new File(tmp.getRoot(), "layers.ppl");
        Filter_IO.write(ppl, window, mv);

        mv.removeLayer(null);
        window.openPipelineFile(ppl);
        assertEquals(order, layerKeys(mv));
        ((FileReaderView) window.getViewFrames().get(0).getView()).loadFileData();
        run();
        assertEquals(order, layerKeys(mv));
        assertEquals(3, mv.getLayer(order.get(0)).size());
    }

    @Test
    public void savedPipelineOpensWithItsNodesSettingsAndConnections() throws Exception {
        FileReaderView file = input("sample.osm");
        FileReaderView shp = input("shp/landuse.shp");
        SwitchView sw = window.createSwitchView();
        ContainerView fails = window.createContainerView();
        UnionView union = window.createUnionView();
        LabelView labels = window.createLabelView();
        LabeledPointView point = window.createLabeledPointView();
        connect(file, 0, sw);
        connect(sw, 1, fails);
        connect(sw, 0, union);
        connect(shp, 0, union);
        connect(sw, 0, labels);
        sw.setCheckWays(true);
        sw.setIncludeTags(new String[]{"building"});
        labels.setCorona(true);
        labels.setLegendeText("Names");
        point.setPosition(new model.GeoPosition(52.39, 9.71));
        File ppl = new File(tmp.getRoot(), "pipeline.ppl");
        Filter_IO.write(ppl, window, mv);

        // clearPanel empties the window, so after reading, the views list holds only the seven
        // read nodes, in the order they were created.
        window.clearPanel();
        Filter_IO.read(ppl, window, mv);
        List<ViewPanel> views = new ArrayList<>();
        for (ViewFrame frame : window.getViewFrames()) {
            views.add(frame.getView());
        }
        assertEquals(7, views.size());
        FileReaderView file2 = (FileReaderView) views.get(0);
        assertEquals(resource("sample.osm").getAbsolutePath(), file2.getFile().getAbsolutePath());
        assertEquals(resource("shp/landuse.shp").getAbsolutePath(), ((FileReaderView) views.get(1)).getFile().getAbsolutePath());
        SwitchView sw2 = (SwitchView) views.get(2);
        assertTrue(sw2.getFilter().isAffectWays());
        assertEquals(Arrays.asList("building"), Arrays.asList(sw2.getFilter().getIncludedTags()));
        assertSame(file2, sw2.getSource());
        // The restored connection must point to the restored switch's own output 1 container.
        assertSame(sw2.getOutputContainer()[1], ((ContainerView) views.get(3)).getSourceContainer());
        assertEquals(2, ((UnionView) views.get(4)).getSources().size());
        LabelView labels2 = (LabelView) views.get(5);
        assertTrue(labels2.isCorona());
        assertEquals("Names", labels2.getLegendeName());
        assertEquals(52.39, ((LabeledPointView) views.get(6)).getPosition().getLatitude(), 1e-9);
        assertNotNull(labels2.getSource());
    }
}
