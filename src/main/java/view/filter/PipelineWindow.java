/*
 * Provides a Swing editor for a data-processing graph: the user places node frames (file readers,
 * filters, switches, unions, counters, shape painters, writers) on a free-layout canvas, wires an
 * output container of one node to the input of another by clicking two buttons, and runs the
 * graph. The list viewFrames holds every node, and leaves holds the input nodes that feed no other
 * input node; leaves is rebuilt after each wiring change and is what a Run walks. A pending
 * connection is kept in selectedFrame, waitingForSource or waitingForReceiver, waitingContainer
 * and waitingButton, shared by clickedIn, clickedOut and updateButtons. The map viewer must be set
 * through setMapViewer before running or using the File menu, since those paths call it directly.
 * Pipelines are saved and loaded through Filter_IO, and the last used path is kept in a one-line
 * state file for the next start.
 */
package view.filter;

import control.io.Filter_IO;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

import view.MapViewer;
import view.SimpleMapViewerFrame;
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
import view.filter.views.ShapeView;
import view.filter.views.SimplePaintInformation;
import view.filter.views.SwitchView;
import view.filter.views.TagCountView;
import view.filter.views.UnionView;
import view.shapes.Layer;

/**
 * Serves as the mouse listener both for the canvas panel and for every node frame it creates, so
 * the press, drag, release and move handlers check the event source to tell a frame from the empty
 * canvas.
 */
public class PipelineWindow extends JFrame implements MouseMotionListener, MouseListener {

    /**
     * Holds a single line, the absolute path of the last pipeline saved or opened;
     * saveLastUsedFile rewrites it and getLastUsedFile reads it back at startup.
     */
    File lastStateFile = new File(".\\laststate.cfg");
    JButton buttonFilter;
    JPanel panelNewButtons;
    JPanel panelFilterview;
    /**
     * Input nodes whose output is not the source of any other input node, rebuilt only by
     * updateleaves; filter walks this list, so it reflects the wiring as of the last updateleaves
     * call.
     */
    private final List<InputContainer> leaves = new LinkedList<>();
    /**
     * Every node frame on the canvas, in creation order; painting, placement, panel sizing, reset
     * and getViewFrames all iterate it, and a frame is part of the graph only while it is both
     * here and a child of panelFilterview.
     */
    private final List<ViewFrame> viewFrames = new LinkedList<>();
    Point startMousedown;
    /**
     * Screen position of the press minus the frame's panel position, so a drag moves the frame by
     * exactly the pointer's screen delta: a press at screen (400, 300) on a frame at (120, 80)
     * gives (280, 220), and dragging to (410, 305) puts the frame at (130, 85).
     */
    Point mouseOffset;
    /**
     * The frame whose input or output button started the pending connection; null when nothing is
     * pending, and cleared whenever a connection completes or is cancelled.
     */
    ViewFrame selectedFrame;
    // the frame being dragged, kept apart from selectedFrame, which waits for a connection
    ViewFrame draggedFrame;
    /**
     * The single expanded frame; paintChildren repaints it after the other children so it is drawn
     * over any frame it overlaps.
     */
    ViewFrame focussedFrame;
    /**
     * The frame expanded because the pointer hovers over it; setMouseOverFrame never sets it to
     * the focussed frame.
     */
    ViewFrame mouseOverFrame;
    boolean dragging;
    /**
     * True after an input button was clicked and an output is awaited; the connection handlers
     * never leave both of these flags true at once.
     */
    boolean waitingForSource = false;
    boolean waitingForReceiver = false;
    /**
     * The button painted orange while a connection is pending, so the user sees which end was
     * picked first.
     */
    JButton waitingButton = null;
    /**
     * Start folder of the open and save dialogs, set to the parent of the last chosen file.
     */
    String ioDirectory = ".";
    /**
     * Three-pixel round-capped stroke used only for the connection lines in the canvas'
     * paintComponent.
     */
    private BasicStroke stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private JButton buttonNewFileView;
    private JButton buttonNewOutputSaveView;
    private JButton buttonNewFilterView;
    private JButton buttonNewSwitchView;
    private JButton buttonNewContainerView;
    private JButton buttonNewTagCountView;
    private JButton buttonNewUnionView;
    private JButton buttonNewLineShapeView;
    private JButton buttonNewArrowShapeView;
    private JButton buttonNewAreaShapeView;
    private JButton buttonNewPointView;
    private JButton buttonNewLabelView;
    private JButton buttonNewLabeledPointView;
    private MapViewer mapViewer;
    /**
     * Connection colours: green when the source's output container is filled, red otherwise.
     */
    private Color colorGreen = new Color(0, 180, 0);
    private Color colorRed = new Color(180, 0, 0);
    /**
     * Output container index picked by clickedOut; clickedIn passes it to setInputContainer when
     * the receiving input is clicked, and it returns to 0 afterwards.
     */
    private int waitingContainer;

    /**
     * Builds the toolbar, canvas, Run button and File menu; mapViewer is still null when this
     * returns, so callers set it before any action that touches the map.
     */
    public PipelineWindow(String title) throws HeadlessException {
        super(title);

        setLayout(new BorderLayout());

        panelNewButtons = new JPanel(new FlowLayout());
        // BorderLayout gives the north panel its preferred height and stretches its width, so the
        // 100 px height leaves room for the FlowLayout to wrap the buttons onto several rows.
        panelNewButtons.setPreferredSize(new Dimension(30, 100));
        add(panelNewButtons, BorderLayout.NORTH);

        initNewButtons();

        buttonFilter = new JButton("Run Filter now!");
        add(buttonFilter, BorderLayout.SOUTH);

        buttonFilter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Previous results of every node are cleared first, so nodes show only what
                    // this run produces.
                    reset();
                    // Looks for any reader whose output container is already filled; the first one
                    // found ends the search.
                    boolean outputLoaded = false;
                    for (ViewFrame viewFrame : viewFrames) {
                        if (!(viewFrame.getView() instanceof FileReaderView)) {
                            continue;
                        }
                        FileReaderView fv = (FileReaderView) viewFrame.getView();
                        if (fv.outputContainerFilled()) {
                            outputLoaded = true;
                            break;
                        }
                    }
                    // The confirmation appears only when no reader holds data; a yes loads every
                    // reader, and a no still runs the graph with empty sources.
                    if (!outputLoaded) {
                        int answer = JOptionPane.showConfirmDialog(PipelineWindow.this, "Alle Quellen laden?", "Keine Quellen geladen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (answer == JOptionPane.YES_OPTION) {
                            for (ViewFrame viewFrame : viewFrames) {
                                if (!(viewFrame.getView() instanceof FileReaderView)) {
                                    continue;
                                }
                                FileReaderView fv = (FileReaderView) viewFrame.getView();
                                fv.loadFileData();
                            }
                        }
                    }
                    // Runs from the current leaves, then repaints so connection lines change from
                    // red to green for every output that got filled.
                    filter();
                    repaint();
                    // Zooms after filtering so the map fits the layers just produced.
                    mapViewer.zoomToFitLayer();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Any failure while loading or running ends up here and is shown with the
                    // exception's class name, its message and its top stack frame.
                    JOptionPane.showMessageDialog(PipelineWindow.this, exception.getMessage() + "\n" + exception.getStackTrace()[0].toString(), exception.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Null layout: each frame stays where setLocation put it, and the panel's size comes only
        // from calculatePanelDimension.
        panelFilterview = new JPanel(null) {
            @Override
            protected void paintChildren(Graphics graphics) {
                // After the normal child painting, the hovered and then the focussed frame are
                // repainted, so the focussed frame ends up drawn above overlapping neighbours.
                super.paintChildren(graphics);
                if (mouseOverFrame != null) {
                    mouseOverFrame.repaint();
                }
                if (focussedFrame != null) {
                    focussedFrame.repaint();
                }
            }

            @Override
            public void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;
                g.setBackground(Color.lightGray);
                g.clearRect(-1, -13, getWidth() + 2, getHeight() + 15);

                // The previous stroke is saved here and restored at the end, so later painting
                // does not inherit the thick connection stroke.
                Stroke previousStroke = g.getStroke();
                g.setStroke(stroke);

                // One line is drawn per connection, from each input node back to each of its
                // sources; nodes that take no input draw nothing.
                for (ViewFrame viewFrame : viewFrames) {
                    if (!(viewFrame.view instanceof InputContainer)) {
                        continue;
                    }
                    InputContainer input = (InputContainer) viewFrame.view;

                    ViewPanel[] sourcePanels;
                    // Null sources are skipped without advancing i, so the array can end with
                    // unused null slots; the drawing loop below skips those.
                    if (input instanceof MultipleInputContainer) {
                        Collection<HasOutput> sourceCollection = ((MultipleInputContainer) input).getSources();
                        sourcePanels = new ViewPanel[sourceCollection.size()];
                        int i = 0;
                        for (HasOutput source : sourceCollection) {
                            if (source != null) {
                                sourcePanels[i] = (ViewPanel) source;
                                i++;
                            }
                        }
                    } else {
                        // A single-input node without a source yields a one-element array holding
                        // null, which the drawing loop also skips.
                        sourcePanels = new ViewPanel[]{(ViewPanel) input.getSource()};
                    }
                    try {
                        if (sourcePanels != null) {
                            for (ViewPanel sourcePanel : sourcePanels) {
                                if (sourcePanel == null) {
                                    continue;
                                }
                                ViewFrame sourceFrame = sourcePanel.getViewFrame();
                                // Lines run from 5 px inside the source's right edge to 5 px
                                // inside the receiver's left edge, both 15 px below the top; a
                                // source at (10, 20) with width 200 starts at (205, 35), and a
                                // receiver at (300, 40) ends at (305, 55).
                                int startx = sourceFrame.getX() + sourceFrame.getWidth() - 5;
                                int starty = sourceFrame.getY() + 15;
                                int targetx = viewFrame.getX() + 5;
                                int targety = viewFrame.getY() + 15;

                                if (((HasOutput) sourcePanel).outputContainerFilled()) {
                                    g.setColor(colorGreen);
                                } else {
                                    g.setColor(colorRed);
                                }
                                g.drawLine(startx, starty, targetx, targety);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println(e.getLocalizedMessage());
                    }
                }
                g.setStroke(previousStroke);
            }
        };

        panelFilterview.addMouseMotionListener(this);
        panelFilterview.addMouseListener(this);

        add(new JScrollPane(panelFilterview), BorderLayout.CENTER);
        
        JMenuBar bar = new JMenuBar();
        setJMenuBar(bar);
        JMenu menu_file = new JMenu("File");
        JMenuItem item_file_new = new JMenuItem("New");
        JMenuItem item_file_save = new JMenuItem("Save Pipeline...");
        JMenuItem item_file_open = new JMenuItem("Open Pipeline...");
        menu_file.add(item_file_new);
        menu_file.add(item_file_open);
        menu_file.add(item_file_save);
        bar.add(menu_file);

        item_file_new.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Only a yes clears the canvas and the map layers; any other answer leaves both
                // unchanged.
                int answer = JOptionPane.showConfirmDialog(rootPane, "Clear Window?", "New project", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
                clearPanel();
                mapViewer.removeLayer(null);
                mapViewer.repaint();
                repaint();
            }
        });

        item_file_save.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                JFileChooser fc = new JFileChooser(ioDirectory);
                // The dialog lists only folders and files ending in ".ppl".
                fc.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        }
                        if (file.getName().endsWith(".ppl")) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public String getDescription() {
                        return "Filter Pipeline (*.ppl)";
                    }
                });
                int answer = fc.showSaveDialog(PipelineWindow.this);
                if (answer == JFileChooser.APPROVE_OPTION) {
                    try {
                        File f = fc.getSelectedFile();
                        // The folder is remembered even if the user then declines to overwrite an
                        // existing file.
                        ioDirectory = f.getParent();
                        // The extension is added before the overwrite check, so an existing "x.ppl"
                        // is detected also when the user typed just "x".
                        if (!f.getName().endsWith(".ppl")) {
                            f = new File(f.getAbsolutePath() + ".ppl");
                        }
                        if (f.exists()) {
                            int overwrite = JOptionPane.showConfirmDialog(PipelineWindow.this, "Override existing file?", "File already exists", JOptionPane.YES_NO_OPTION);
                            if (overwrite != JOptionPane.YES_OPTION) {
                                return;
                            }
                        }
                        // The last-used path and the title change only after the write returns; an
                        // IOException is only logged, so the user sees no dialog for a failed
                        // save.
                        Filter_IO.write(f, PipelineWindow.this, mapViewer);
                        saveLastUsedFile(f);
                        setTitle(f.getName() + " - Filter");
                    } catch (IOException ex) {
                        Logger.getLogger(PipelineWindow.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
        });
        item_file_open.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                JFileChooser fc = new JFileChooser(ioDirectory);
                // Files ending in ".xml" are accepted as well as ".ppl", although the description
                // names only ".ppl".
                fc.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        }
                        if (file.getName().endsWith(".xml")) {
                            return true;
                        }
                        if (file.getName().endsWith(".ppl")) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public String getDescription() {
                        return "Filter Pipeline (*.ppl)";
                    }
                });
                int answer = fc.showOpenDialog(PipelineWindow.this);
                if (answer == JFileChooser.APPROVE_OPTION) {
                    ioDirectory = fc.getSelectedFile().getParent();
                    // The canvas and map are cleared here, and openPipelineFile clears them again
                    // before reading.
                    clearPanel();
                    mapViewer.removeLayer(null);
                    // The last-used path and the title are updated only when the file was read
                    // without an IOException.
                    if (openPipelineFile(fc.getSelectedFile())) {
                        saveLastUsedFile(fc.getSelectedFile());
                        setTitle(fc.getSelectedFile().getName() + " - Filter");
                    }
                }
            }
        });

    }

    /**
     * Readers are stacked in a column at x = 10, each placed 20 px below the lowest existing
     * reader; readers ending at y 120 and 260 put the new one at (10, 280), and the first reader
     * goes to (10, 20).
     */
    public FileReaderView createFileView() {
        ViewFrame frame = new ViewFrame(this);
        FileReaderView view = new FileReaderView(frame);
        frame.setView(view);
        panelFilterview.add(frame);
        int maxy = 0;
        for (ViewFrame panel : viewFrames) {
            if (panel.getView() instanceof FileReaderView) {
                maxy = Math.max(maxy, panel.getLocation().y + panel.getSize().height);
            }
        }
        // The new frame joins viewFrames only after maxy is computed, so it never measures itself.
        viewFrames.add(frame);
        // Focusing the new frame collapses the one focussed before.
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.setLocation(10, maxy + 20);
        // This window handles press, drag, release and move on the frame, which is how frames get
        // focused and moved.
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        return view;
    }

    /**
     * Same steps as the reader, except that calculateBestPosition places the frame; it runs before
     * the frame joins viewFrames, so only the other frames are measured.
     */
    public FilterView createFilterView() {
        ViewFrame frame = new ViewFrame(this);
        FilterView view = new FilterView(frame);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        return view;
    }

    /**
     * Follows the same add, place, register, focus and listen sequence as createFilterView, with a
     * SwitchView.
     */
    public SwitchView createSwitchView() {
        ViewFrame frame = new ViewFrame(this);
        SwitchView view = new SwitchView(frame);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        return view;
    }

    /**
     * Same sequence as createFilterView with a ContainerView; here the frame is repainted before
     * the layout is revalidated.
     */
    public ContainerView createContainerView() {
        ViewFrame frame = new ViewFrame(this);
        ContainerView view = new ContainerView(frame);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        frame.repaint();
        revalidate();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        return view;
    }

    public TagCountView createTagCountView() {
        ViewFrame frame = new ViewFrame(this);
        TagCountView view = new TagCountView(frame);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        frame.repaint();
        revalidate();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        return view;
    }

    /**
     * Same sequence as createFilterView with a UnionView; the canvas code treats it as a
     * multiple-input node only if the view implements MultipleInputContainer.
     */
    public UnionView createUnionView() {
        ViewFrame frame = new ViewFrame(this);
        UnionView view = new UnionView(frame);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        frame.repaint();
        revalidate();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        return view;
    }

    /**
     * Same sequence as createFilterView with a FileWriterView.
     */
    public FileWriterView createOutputView() {
        ViewFrame frame = new ViewFrame(this);
        FileWriterView view = new FileWriterView(frame);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        frame.repaint();
        revalidate();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        return view;
    }

    /**
     * The map viewer is passed to the constructor and set again; if mapViewer is still null here,
     * the view holds null until setMapViewer updates it, which happens only for views that
     * implement SimplePaintInformation.
     */
    public LineShapeView createLineShapeView() {
        ViewFrame frame = new ViewFrame(this);
        LineShapeView view = new LineShapeView(mapViewer, frame);
        view.setMapViewer(mapViewer);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        // The canvas is repainted so the connection lines are redrawn around the new frame.
        panelFilterview.repaint();
        return view;
    }

    public ArrowShapeView createArrowShapeView() {
        ViewFrame frame = new ViewFrame(this);
        // ArrowShapeView gets the map viewer only through setMapViewer, not through its
        // constructor.
        ArrowShapeView view = new ArrowShapeView(frame);
        view.setMapViewer(mapViewer);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        panelFilterview.repaint();
        return view;
    }

    public AreaShapeView createAreaShapeView() {
        ViewFrame frame = new ViewFrame(this);
        AreaShapeView view = new AreaShapeView(mapViewer, frame);
        view.setMapViewer(mapViewer);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        panelFilterview.repaint();
        return view;
    }

    public PointView createPointView() {
        ViewFrame frame = new ViewFrame(this);
        PointView view = new PointView(mapViewer, frame);
        view.setMapViewer(mapViewer);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        panelFilterview.repaint();
        return view;
    }

    public LabelView createLabelView() {
        ViewFrame frame = new ViewFrame(this);
        LabelView view = new LabelView(mapViewer, frame);
        view.setMapViewer(mapViewer);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        panelFilterview.repaint();
        return view;
    }

    public LabeledPointView createLabeledPointView() {
        ViewFrame frame = new ViewFrame(this);
        LabeledPointView view = new LabeledPointView(mapViewer, frame);
        view.setMapViewer(mapViewer);
        frame.setView(view);
        panelFilterview.add(frame);
        calculateBestPosition(frame);
        viewFrames.add(frame);
        setFocussedFrame(frame);
        revalidate();
        frame.repaint();
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);
        panelFilterview.repaint();
        return view;
    }

    /**
     * Handles a click on a frame's input button in three cases. If the frame is the selected one
     * (even when it was selected through its own output), its input is cleared with index -1 and
     * the pending state is cancelled. If an output is waiting, this input is wired to the selected
     * frame's output container waitingContainer. Otherwise this frame becomes the selected one and
     * waits for a source. Example: clicking output 1 of A and then the input of B calls
     * B.setInputContainer(A, 1).
     */
    public void clickedIn(ViewFrame viewFrame) {
        // click on same view
        if (viewFrame == null || selectedFrame == viewFrame) {
            // The cast expects the frame's view to be an InputContainer.
            InputContainer input = (InputContainer) viewFrame.view;
            input.setInputContainer(null, -1);
            waitingForReceiver = false;
            waitingForSource = false;
            selectedFrame = null;
            if (waitingButton != null) {
                waitingButton.setOpaque(true);
                waitingButton.setBackground(null);
            }
        } else {
            // another view is waiting for a receiver
            if (waitingForReceiver) {
                waitingForReceiver = false;
                waitingForSource = false;
                InputContainer input = (InputContainer) viewFrame.view;
                // Without a selected frame the flags are still reset, but nothing is wired.
                if (selectedFrame != null) {
                    HasOutput output = (HasOutput) selectedFrame.view;
                    input.setInputContainer(output, waitingContainer);
                }
                selectedFrame = null;
                waitingContainer = 0;
                if (waitingButton != null) {
                    waitingButton.setOpaque(false);
                    waitingButton.setBackground(null);
                }
            // no view is waiting
            } else {
                waitingForSource = true;
                waitingForReceiver = false;
                selectedFrame = viewFrame;
                waitingButton = viewFrame.buttonIn;
                if (waitingButton != null) {
                    waitingButton.setOpaque(true);
                    waitingButton.setBackground(Color.orange);
                }
            }
        }
        // After every click, leaves are rebuilt and the buttons are enabled or disabled to match
        // the new pending state.
        updateleaves();
        updateButtons(viewFrame);
    }

    /**
     * Mirror of clickedIn for an output button at containerIndex. Clicking the selected frame
     * cancels the pending state without changing any wiring. If an input is waiting, the selected
     * frame's input is wired to this container. Otherwise this frame and index are stored and a
     * receiver is awaited.
     */
    public void clickedOut(ViewFrame viewFrame, int containerIndex) {
        // click on same view
        if (viewFrame == null || selectedFrame == viewFrame) {
            waitingForReceiver = false;
            waitingForSource = false;
            waitingContainer = 0;
            selectedFrame = null;
            if (waitingButton != null) {
                waitingButton.setOpaque(false);
                waitingButton.setBackground(null);
            }
        } else {
            // another view is waiting for connection to source
            if (waitingForSource) {
                waitingForReceiver = false;
                waitingForSource = false;
                // selectedFrame was set by clickedIn, so its view is the input node that is
                // waiting.
                InputContainer input = (InputContainer) selectedFrame.view;
                HasOutput output = (HasOutput) viewFrame.view;
                input.setInputContainer(output, containerIndex);
                selectedFrame = null;
                if (waitingButton != null) {
                    waitingButton.setOpaque(false);
                    waitingButton.setBackground(null);
                }
            // no view is waiting
            } else {
                waitingForSource = false;
                waitingForReceiver = true;
                waitingContainer = containerIndex;
                selectedFrame = viewFrame;
                // containerIndex has to be a valid index into this frame's buttonOut array.
                waitingButton = viewFrame.buttonOut[containerIndex];
                if (waitingButton != null) {
                    waitingButton.setOpaque(true);
                    waitingButton.setBackground(Color.orange);
                }
            }
        }
        updateleaves();
        updateButtons(viewFrame);
    }

    /**
     * Adds every input node, then removes each input node that is another input node's
     * getSource(). For a chain A → B → C where B and C are input nodes, both are added and B is
     * removed as C's source, leaving C alone. Only the value of getSource() is consulted for each
     * node.
     */
    private void updateleaves() {
        leaves.clear();
        LinkedList<HasOutput> toRemove = new LinkedList<>();
        for (ViewFrame viewFrame : viewFrames) {
            if (viewFrame.view instanceof InputContainer) {
                InputContainer input = (InputContainer) viewFrame.view;
                if (input.hasInputContainer() && input.getSource() != null) {
                    toRemove.add(input.getSource());
                }
                leaves.add(input);
            }
        }
        for (HasOutput output : toRemove) {
            if (output instanceof InputContainer) {
                leaves.remove((InputContainer) output);
            }
        }
    }

    /**
     * With a clicked frame, an input button is enabled when (waitingForReceiver XOR it is the
     * clicked frame) or nothing is pending, and outputs use waitingForSource in the same way; ==
     * binds tighter than ^, and && tighter than ||. After clicking an output on A, every input
     * except A's is enabled and only A's outputs stay enabled, so A can cancel. After clicking A's
     * input, only A's input and every output except A's are enabled. With a null frame, everything
     * is enabled.
     */
    private void updateButtons(ViewFrame clickedFrame) {
        for (ViewFrame viewFrame : viewFrames) {
            if (clickedFrame != null) {
                if (viewFrame.buttonIn != null) {
                    viewFrame.buttonIn.setEnabled(waitingForReceiver ^ clickedFrame == viewFrame || !waitingForReceiver && !waitingForSource);
                }
                if (viewFrame.buttonOut != null) {
                    for (int i = 0; i < viewFrame.buttonOut.length; i++) {
                        viewFrame.buttonOut[i].setEnabled(waitingForSource ^ clickedFrame == viewFrame || !waitingForReceiver && !waitingForSource);
                    }
                }
            } else {
                if (viewFrame.buttonIn != null) {
                    viewFrame.buttonIn.setEnabled(true);
                }
                if (viewFrame.buttonOut != null) {
                    for (int i = 0; i < viewFrame.buttonOut.length; i++) {
                        viewFrame.buttonOut[i].setEnabled(true);
                    }
                }
            }
        }
        panelFilterview.repaint();
    }

    /**
     * Places a new frame 40 px to the right of the right-most existing frame, at y=30. If that
     * would pass 700 px, it falls back to the fixed point (150, 130). Example: right-most edge 500
     * and width 200 gives 500+200+30 = 730 > 700, so the frame goes to (150, 130). With the edge
     * at 300, it goes to (340, 30).
     */
    private void calculateBestPosition(ViewFrame frame) {
        // Starts at 0, so an empty canvas puts the first frame at (40, 30) when its width is at
        // most 670.
        int maxx = 0;
        for (ViewFrame panel : viewFrames) {
            maxx = Math.max(maxx, panel.getLocation().x + panel.getSize().width);
        }
        if (maxx + frame.getSize().width + 30 > 700) {
            frame.setLocation(150, 130);
        } else {
            frame.setLocation(maxx + 40, 30);
        }
    }

    /**
     * Clears the map's listeners, then calls calculateAsLeaves on each leaf once, in list order;
     * leaves must be current, which updateleaves ensures after every wiring change and after
     * loading.
     */
    public void filter() {
        if (mapViewer != null) {
            mapViewer.clearListener();
        }
        for (InputContainer leaf : leaves) {
            leaf.calculateAsLeaves();
        }
    }

    public static void main(String[] args) {

        // The map window is built first so its viewer can be handed over before the last pipeline
        // is loaded, since openPipelineFile clears the map's layers.
        SimpleMapViewerFrame viewerFrame = new SimpleMapViewerFrame();
        viewerFrame.setBounds(1000, 200, 900, 800);

        PipelineWindow filterWindow = new PipelineWindow("Filter");
        filterWindow.setMapViewer(viewerFrame.getMapViewer());
        filterWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        filterWindow.setBounds(50, 100, 900, 650);
        filterWindow.setVisible(true);
        filterWindow.revalidate();

        File lastUsedFile = filterWindow.getLastUsedFile();
        if (lastUsedFile != null && lastUsedFile.exists()) {
            // Every node created while loading takes focus in turn; clearing focus afterwards
            // collapses the last one, so no frame starts expanded.
            filterWindow.openPipelineFile(lastUsedFile);
            filterWindow.setFocussedFrame(null);
        }
        // Sizes the canvas to the frames so the scroll pane covers them, including when no file
        // was loaded.
        filterWindow.calculatePanelDimension();
        filterWindow.repaint();
    }

    /**
     * Each button calls its matching create method; the order of the add calls below, not the
     * order of creation, sets the toolbar order, so OutputFile appears after Union.
     */
    private void initNewButtons() {
        buttonNewFileView = new JButton("+ InputFile");
        buttonNewFileView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createFileView();
            }
        });
        buttonNewOutputSaveView = new JButton("+ OutputFile");
        buttonNewOutputSaveView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createOutputView();
            }
        });
        buttonNewFilterView = new JButton("+ Filter");
        buttonNewFilterView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createFilterView();
            }
        });
        buttonNewSwitchView = new JButton("+ Switch");
        buttonNewSwitchView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createSwitchView();
            }
        });
        buttonNewContainerView = new JButton("+ ContainerInfo");
        buttonNewContainerView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createContainerView();
            }
        });
        buttonNewTagCountView = new JButton("+ TagCount");
        buttonNewTagCountView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createTagCountView();
            }
        });
        buttonNewUnionView = new JButton("+ Union");
        buttonNewUnionView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createUnionView();
            }
        });
        buttonNewLineShapeView = new JButton("+ LineShape");
        buttonNewLineShapeView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createLineShapeView();
            }
        });
        buttonNewArrowShapeView = new JButton("+ ArrowShape");
        buttonNewArrowShapeView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createArrowShapeView();
            }
        });
        buttonNewAreaShapeView = new JButton("+ AreaShape");
        buttonNewAreaShapeView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createAreaShapeView();
            }
        });
        buttonNewPointView = new JButton("+ PointShape");
        buttonNewPointView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createPointView();
            }
        });
        buttonNewLabelView = new JButton("+ Label");
        buttonNewLabelView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createLabelView();
            }
        });
        buttonNewLabeledPointView = new JButton("+ LabeledPoint");
        buttonNewLabeledPointView.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                createLabeledPointView();
            }
        });

        panelNewButtons.add(buttonNewFileView);
        panelNewButtons.add(buttonNewFilterView);
        panelNewButtons.add(buttonNewSwitchView);
        panelNewButtons.add(buttonNewContainerView);
        panelNewButtons.add(buttonNewTagCountView);
        panelNewButtons.add(buttonNewUnionView);
        panelNewButtons.add(buttonNewOutputSaveView);
        panelNewButtons.add(buttonNewLineShapeView);
        panelNewButtons.add(buttonNewArrowShapeView);
        panelNewButtons.add(buttonNewAreaShapeView);
        panelNewButtons.add(buttonNewPointView);
        panelNewButtons.add(buttonNewLabelView);
        panelNewButtons.add(buttonNewLabeledPointView);
    }

    /**
     * Calls resetCalculation on every node before a run; the repaint turns connection lines red
     * again for sources whose output is now empty.
     */
    private void reset() {
        for (ViewFrame viewFrame : viewFrames) {
            viewFrame.view.resetCalculation();
        }
        panelFilterview.repaint();
    }

    /**
     * The frame follows the pointer in screen coordinates minus the offset stored on press. The
     * grab point therefore stays under the cursor even when the panel is scrolled. This relies on
     * mousePressed having set draggedFrame and mouseOffset first.
     */
    @Override
    public void mouseDragged(MouseEvent me) {
        if (me.getSource() instanceof ViewFrame) {
            Point p = me.getLocationOnScreen();
            p.x -= mouseOffset.x;
            p.y -= mouseOffset.y;
            draggedFrame.setLocation(p);
            panelFilterview.repaint();
        }
    }

    /**
     * Highlights the frame under the pointer. The focussed frame always wins and stops the search,
     * the current hover is kept while the pointer stays inside it, and otherwise the first frame
     * in viewFrames order that contains the point is highlighted. No frame is highlighted while a
     * connection is pending.
     */
    @Override
    public void mouseMoved(MouseEvent me) {
        // do nothing if no mouse source available
        if (!(me.getSource() instanceof JComponent)) {
            return;
        }
        // calc current mouse position
        Point p = new Point(me.getPoint().x + panelFilterview.getX() + ((JComponent) me.getSource()).getX(), me.getPoint().y + panelFilterview.getY() + ((JComponent) me.getSource()).getY());

        // stop if mouse is over focussed frame
        if (focussedFrame != null && focussedFrame.getBounds().contains(p)) {
            return;
        }

        // stop if mouse is over last moved frame
        if (mouseOverFrame != null) {
            if (mouseOverFrame.getBounds().contains(p)) {
                return;
            } else {
                setMouseOverFrame(null);
                repaint();
            }
        }

        // only highlight frames while the user is not connecting frames
        if (!waitingForReceiver && !waitingForSource) {
            // try to select the frame if currently mouse is over another frame
            for (ViewFrame viewFrame : viewFrames) {
                if (viewFrame.getBounds().contains(p)) {
                    setMouseOverFrame(viewFrame);
                    repaint();
                    return;
                }
            }
        }
        setMouseOverFrame(null);
    }

    @Override
    public void mouseClicked(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // A press on a frame focuses it and records the drag start; a press on the empty canvas
        // only clears the focus, so draggedFrame is left untouched and mouseDragged ignores drags
        // that start on the canvas.
        this.dragging = true;
        if (me.getSource() instanceof ViewFrame) {
            setFocussedFrame((ViewFrame) me.getSource());
            startMousedown = me.getLocationOnScreen();
            draggedFrame = (ViewFrame) me.getSource();
            // Computed once per press and reused by every drag event until release.
            mouseOffset = new Point(startMousedown.x - draggedFrame.getX(), startMousedown.y - draggedFrame.getY());
        }
        if (me.getSource().equals(panelFilterview)) {
            setFocussedFrame(null);
        }
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        // When a frame drag ends, the drag state is cleared and the canvas is resized, so the
        // scroll pane reaches a frame moved beyond the old edge.
        dragging = false;
        if (me.getSource() instanceof ViewFrame) {
            startMousedown = null;
            draggedFrame = null;
            calculatePanelDimension();
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }

    /**
     * The canvas extends to the farthest right and bottom frame edges: frames ending at (300, 200)
     * and (650, 180) give 650 × 200, and no frames give 0 × 0. setSize applies at once under the
     * null layout, while the preferred size is what the scroll pane uses for its scrollbars.
     */
    public void calculatePanelDimension() {
        int width = 0;
        int height = 0;
        for (ViewFrame f : viewFrames) {
            width = Math.max(f.getX() + f.getWidth(), width);
            height = Math.max(f.getY() + f.getHeight(), height);
        }
        panelFilterview.setSize(width, height);
        panelFilterview.setPreferredSize(new Dimension(width, height));
    }

    /**
     * Existing frames whose views implement SimplePaintInformation get the viewer now; frames
     * created later receive it in their create methods.
     */
    public void setMapViewer(MapViewer mapViewer) {
        this.mapViewer = mapViewer;
        for (ViewFrame viewFrame : viewFrames) {
            if (viewFrame.view instanceof SimplePaintInformation) {
                ((SimplePaintInformation) viewFrame.view).setMapViewer(mapViewer);
            }
        }
    }

    /**
     * Returns the live list, so callers that change it change the canvas' own bookkeeping.
     */
    public List<ViewFrame> getViewFrames() {
        return viewFrames;
    }

    /**
     * Empties the canvas and both node lists; map layers are left to the caller, which is why New
     * and Open also clear the map.
     */
    public void clearPanel() {
        for (ViewFrame viewFrame : viewFrames) {
            panelFilterview.remove(viewFrame);
        }
        panelFilterview.removeAll();
        viewFrames.clear();
        leaves.clear();
    }

    /**
     * Detaches the frame from the canvas and both lists, then cuts every connection that uses it.
     * A single-input receiver whose source equals the removed view is reset with (null, 0). A
     * multiple-input receiver is checked against each of the removed view's output containers in
     * turn.
     */
    public void removeFrame(ViewFrame frame) {
        panelFilterview.remove(frame);
        viewFrames.remove(frame);
        leaves.remove(frame.getView());
        for (ViewFrame vf : viewFrames) {
            if (!(vf.view instanceof InputContainer)) {
                continue;
            }
            InputContainer ic = (InputContainer) vf.view;
            // Receivers without any source cannot refer to the removed node and are skipped.
            if (ic.getSource() == null) {
                continue;
            }
            if (ic instanceof MultipleInputContainer && frame.getView() instanceof HasOutput) {
                // Each output of the removed view that the receiver takes is toggled off, so its
                // other inputs stay.
                HasOutput removed = (HasOutput) frame.getView();
                for (int i = 0; i < removed.getOutputContainer().length; i++) {
                    if (((MultipleInputContainer) ic).getSourceContainers().contains(removed.getOutputContainer()[i])) {
                        ic.setInputContainer(removed, i);
                    }
                }
            } else if (ic.getSource().equals(frame.getView())) {
                ic.setInputContainer(null, 0);
            }
        }
        // the former source of the removed node may be a leaf now
        updateleaves();
        repaint();
    }

    /**
     * The map layers and the panel are cleared before reading, so a loaded file never merges with
     * the current graph. A read failure is shown and leaves whatever was loaded up to that
     * point. The window then grows to fit the panel plus 50 px, and its height is capped to the
     * screen bottom minus 50 px.
     *
     * @return false when the file could not be read
     */
    public boolean openPipelineFile(File file) {
        mapViewer.clearLayer(null);
        // The lists are empty once this returns, so the reader builds the graph from scratch
        // through the create methods and connection calls.
        clearPanel();
        boolean read = true;
        try {
            Filter_IO.read(file, this, mapViewer);
        } catch (IOException ex) {
            Logger.getLogger(PipelineWindow.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Read error " + ex.getLocalizedMessage());
            read = false;
        }
        // Leaves are rebuilt from the loaded wiring, so a Run right after opening uses it.
        updateleaves();
        calculatePanelDimension();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // With a 800 × 600 canvas, the window at y 100 and a 1080 px screen, the bounds become 850
        // wide and min(770, 930) = 770 high.
        setBounds(getX(), getY(), panelFilterview.getWidth() + 50, (int) Math.min(panelFilterview.getHeight() + 170, screenSize.getHeight() - getY() - 50));
        return read;
    }

    /**
     * Returns null when the state file is missing or empty, when the stored path no longer exists,
     * or when reading fails; failures are logged, not shown.
     */
    public File getLastUsedFile() {
        File lastUsedFile;
        FileReader fr = null;
        if (lastStateFile == null || !lastStateFile.exists()) {
            return null;
        }
        try {
            fr = new FileReader(lastStateFile);
            BufferedReader br = new BufferedReader(fr);
            if (!br.ready()) {
                return null;
            }
            // Only the first line is read; anything after it is ignored.
            String path = br.readLine();
            lastUsedFile = new File(path);
            br.close();
            fr.close();
            if (!lastUsedFile.exists()) {
                return null;
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PipelineWindow.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (IOException ex) {
            Logger.getLogger(PipelineWindow.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(PipelineWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return lastUsedFile;
    }

    /**
     * Replaces the state file's contents with the file's absolute path and no line break; returns
     * false, after logging, if writing fails.
     */
    public boolean saveLastUsedFile(File file) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(lastStateFile);
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(file.getAbsolutePath());
                bw.flush();
                bw.close();
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(PipelineWindow.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(PipelineWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return true;
    }

    /**
     * Collapses and unfocuses the previous frame before expanding the new one; passing null only
     * collapses, which is how a press on the empty canvas clears focus.
     */
    public void setFocussedFrame(ViewFrame focussedFrame) {
        if (this.focussedFrame != null) {
            this.focussedFrame.isFocussed(false);
            this.focussedFrame.setShowMinimized(true);
        }
        this.focussedFrame = focussedFrame;
        if (this.focussedFrame != null) {
            this.focussedFrame.isFocussed(true);
            this.focussedFrame.setShowMinimized(false);
        }
        panelFilterview.repaint();
    }

    /**
     * A frame other than the focussed one that loses hover is collapsed; asking to hover the
     * focussed frame changes nothing, so the focussed frame is never collapsed by hovering.
     */
    public void setMouseOverFrame(ViewFrame mouseOverFrame) {
        if (this.mouseOverFrame != null && this.mouseOverFrame != focussedFrame) {
            this.mouseOverFrame.setShowMinimized(true);
        }
        if (mouseOverFrame != focussedFrame) {
            this.mouseOverFrame = mouseOverFrame;
            if (mouseOverFrame != null) {
                this.mouseOverFrame.setShowMinimized(false);
            }
        }
        panelFilterview.repaint();
    }

    /**
     * Puts the map's layers in the saved order, from the first painted upward. A shape node's layer
     * that is not painted yet is created empty with the node's colours, so the next Run fills it in
     * place. Keys that are neither a map layer nor a node's key are skipped.
     */
    public void setLayer(String[] layerOrder) {
        if (layerOrder == null) {
            return;
        }
        for (String key : layerOrder) {
            for (ViewFrame vf : viewFrames) {
                // The layer lookup sits inside the loop, so once one node has created the layer
                // for a key, further nodes with the same key add nothing.
                if (mapViewer.getLayer(key) == null && vf.view instanceof ShapeView && ((ShapeView) vf.view).getLayerKey().equals(key)) {
                    mapViewer.getLayers().add(new Layer(key, ((ShapeView) vf.view).getColorholder()));
                }
            }
            // Each key is moved above all keys placed before it, so the order ["roads", "labels"]
            // leaves labels on top.
            if (mapViewer.getLayer(key) != null) {
                mapViewer.setLayerToTop(key);
            }
        }
    }
}
