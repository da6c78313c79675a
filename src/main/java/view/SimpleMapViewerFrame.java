/*
 * Builds the main window around a MapViewer and wires a menu bar whose items drive that viewer. A
 * Background menu picks a base tile source or a plain colour. An Overlay menu adds or removes tile
 * layers. A View menu toggles on-screen decorations and opens a shared layer window, and a
 * Snapshot menu exports the current map as PDF, SVG or PNG. The constructor sets up the frame and
 * disables tile-age checking on the viewer's cache before calling initMenu, so each checkbox reads
 * its initial state from the viewer as it stands then. Besides the viewer, the listeners share two
 * pieces of frame state: the lazily built layer window and the folder of the last snapshot.
 */
package view;

import control.StartParameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.filechooser.FileFilter;

import model.OSMContainer;

import org.openstreetmap.gui.jmapviewer.source.AbstractWMSTileSource;
import org.openstreetmap.gui.jmapviewer.source.MyBaseTileSource;
import org.openstreetmap.gui.jmapviewer.source.MyOSMTileSource;
import org.openstreetmap.gui.jmapviewer.source.NIBISTileSource;

public class SimpleMapViewerFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Each listener in initMenu reads this field, so it must be assigned before initMenu runs, as
     * the constructor does.
     */
    public final MapViewer mapViewer;
    JMenuBar menuBar;

    JMenu menu_tileStyle;
    JMenu menu_overlays;
    ButtonGroup group_tileStyle;
    JMenu menu_cache_update;
    /**
     * One radio item per MyOSMTileSource.BaseLayer constant in enum order, so index i holds the
     * item for values()[i].
     */
    JRadioButtonMenuItem[] radio_tileStylesArray;
    JMenu menuSnapshot;
    JMenuItem item_snapshot_pdf;
    JMenuItem item_snapshot_svg;
    JMenuItem item_snapshot_png;

    JCheckBoxMenuItem check_snapshot_zoom;
    JCheckBoxMenuItem check_snapshot_legend;
    JCheckBoxMenuItem check_snapshot_mapscale;
    private JCheckBoxMenuItem check_snapshot_copyright;
    private JCheckBoxMenuItem check_view_copyright;
    private JCheckBoxMenuItem check_view_mapscale;
    JCheckBoxMenuItem check_view_zoomslider;
    JCheckBoxMenuItem check_view_legende;
    public OSMContainer container;
    File importFile;
    /**
     * Static and shared by every instance; at 250 by 250 pixels the window cannot be dragged
     * smaller, while the constructor opens it at 700 by 700.
     */
    static final Dimension minimumSize = new Dimension(250, 250);
    /**
     * Stays null until the first of the Ordering, Layers, Legende or Overlay items creates it, and
     * is reused after that; this is why the overlay toggles test it for null before refreshing it.
     */
    LayerFrame frameLayerOrganization;
    JMenuItem menu_about;
    /**
     * Starting folder for the snapshot dialogs, relative to the working directory. After each
     * approved dialog it becomes the parent folder of the chosen file, so the PDF, SVG and PNG
     * dialogs all reopen where the last save of any format went.
     */
    private String fileDirectory = "./snapshot";
    /**
     * Day.month.year pattern used only to stamp the build time into the title.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Field initializers run in textual order, so sdf must stay declared above this line; placed
     * below, it would still be null here and the format call would throw a NullPointerException.
     */
    public final String titleVersion = "RGIS v0.5.4 (" + sdf.format(StartParameter.getClassBuildTime()) + ")";
    private JMenu menu_view;

    /**
     * Convenience constructor that builds the frame around a freshly created MapViewer.
     */
    public SimpleMapViewerFrame() {
        this(new MapViewer());
    }

    /**
     * Order matters here: the viewer is stored before initMenu, whose listeners and initial
     * checkbox states read it.
     */
    public SimpleMapViewerFrame(MapViewer mapViewer) {
        super();
        this.setTitle(titleVersion);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setLayout(new BorderLayout());
        this.setMinimumSize(minimumSize);

        this.mapViewer = mapViewer;

        // Switched off before the menu is built, so the Update Tiles checkbox created in initMenu
        // always starts unchecked whatever the cache held before.
        mapViewer.getTileCache().setcheckTileAge(false);
        // Opens the window at screen position (200, 70) at 700 by 700; the minimum size set above
        // still limits later resizing.
        this.setBounds(200, 70, 700, 700);
        initMenu();

        this.setVisible(true);
        // On each resize the viewer is asked to adjust its map to the new component size.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ce) {
                mapViewer.adjustMap();
            }
        });

    }

    private void initMenu() {
        // The viewer fills the centre region, so it takes all the space the menu bar leaves.
        add(mapViewer, BorderLayout.CENTER);

        // _____ B A S E L A Y E R _____
        menuBar = new JMenuBar();
        this.setJMenuBar(menuBar);
        menu_tileStyle = new JMenu("Background");
        menuBar.add(menu_tileStyle);

        // One group spans every background choice below: enum layers, the three fixed sources and
        // all colour items. Selecting any one of them deselects the previous choice.
        group_tileStyle = new ButtonGroup();
        radio_tileStylesArray = new JRadioButtonMenuItem[MyOSMTileSource.BaseLayer.values().length];
        for (int i = 0; i < MyOSMTileSource.BaseLayer.values().length; i++) {
            final JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem(MyOSMTileSource.BaseLayer.values()[i] + "");
            group_tileStyle.add(rbmi);
            radio_tileStylesArray[i] = rbmi;
            rbmi.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent arg0) {
                    if (rbmi.isSelected()) {
                        // The label is mapped back to a constant with valueOf, which works only
                        // while each constant's string form equals its name; otherwise valueOf
                        // throws IllegalArgumentException on click.
                        mapViewer.setBaseLayer(MyOSMTileSource.BaseLayer.valueOf(rbmi.getText()).getSource());

                    }
                }
            });
            menu_tileStyle.add(rbmi);
            // Preselects the item whose source is the very object the viewer already uses. The
            // comparison is by reference, so an equal but distinct object leaves the item
            // unselected; if nothing matches, no background item starts selected.
            if (MyOSMTileSource.BaseLayer.values()[i].getSource() == mapViewer.getTileSource())
                rbmi.setSelected(true);

        }
        menu_tileStyle.add(new JSeparator());
        JRadioButtonMenuItem rbmitopplus = new JRadioButtonMenuItem("Top Plus");
        group_tileStyle.add(rbmitopplus);
        rbmitopplus.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (rbmitopplus.isSelected()) {
                    mapViewer.setBaseLayer(MyBaseTileSource.TopPlus());
                }
            }
        });
        menu_tileStyle.add(rbmitopplus);
        // Same identity check as for the enum layers; the item is marked only if TopPlus() returns
        // the viewer's current source object.
        if (MyBaseTileSource.TopPlus() == mapViewer.getTileSource())
            rbmitopplus.setSelected(true);

        JRadioButtonMenuItem rbmig = new JRadioButtonMenuItem("Google Maps");
        group_tileStyle.add(rbmig);
        rbmig.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (rbmig.isSelected()) {
                    mapViewer.setBaseLayer(MyBaseTileSource.GOOGLE());
                }
            }
        });
        menu_tileStyle.add(rbmig);
        // The two remaining fixed sources follow the same pattern: switch the base layer on
        // selection, preselect on identity.
        if (MyBaseTileSource.GOOGLE() == mapViewer.getTileSource())
            rbmig.setSelected(true);

        JRadioButtonMenuItem rbmib = new JRadioButtonMenuItem("Bing Maps");
        group_tileStyle.add(rbmib);
        rbmib.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (rbmib.isSelected()) {
                    mapViewer.setBaseLayer(MyBaseTileSource.BING());
                }
            }
        });
        menu_tileStyle.add(rbmib);
        if (MyBaseTileSource.BING() == mapViewer.getTileSource())
            rbmib.setSelected(true);

        // Colour backgrounds sit in a submenu but belong to the same radio group as the tile
        // sources.
        JMenu colorMenu = new JMenu("Color");
        String[] names = { "White", "light Gray", "Gray", "Black" };
        // Parallel arrays: names[i] labels colors[i], so both must keep the same length and order.
        // The second entry is the RGB value 240, 240, 240.
        Color[] colors = { Color.white, new Color(240, 240, 240), Color.lightGray, Color.BLACK };
        for (int i = 0; i < colors.length; i++) {
            final Color color = colors[i];
            String name = names[i];
            final JRadioButtonMenuItem rbmic = new JRadioButtonMenuItem(name);
            // The item's own background shows a swatch of the colour it selects.
            rbmic.setBackground(color);
            group_tileStyle.add(rbmic);
            rbmic.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    if (rbmic.isSelected()) {
                        mapViewer.setTileLoader(null);
                        mapViewer.setBackgroundPainting(color);
                        mapViewer.recomputeCopyright();
                        mapViewer.needMapUpdate();
                        mapViewer.repaint();
                    }
                }
            });
            colorMenu.add(rbmic);
        }
        // _____ custom color _____
        final JRadioButtonMenuItem rbmic = new JRadioButtonMenuItem("...");
        group_tileStyle.add(rbmic);
        rbmic.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (rbmic.isSelected()) {
                    // The chooser opens on the viewer's current background colour.
                    final JColorChooser cc = new JColorChooser(mapViewer.getBackGroundColor());
                    // The dialog is modal, so this listener blocks until it closes. The OK
                    // listener applies the chosen colour; the cancel listener is null, so
                    // cancelling leaves the map's colour as it was.
                    JDialog diag = JColorChooser.createDialog(SimpleMapViewerFrame.this, "BackgroundMapcolor", true,
                            cc, new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    mapViewer.setTileLoader(null);
                                    mapViewer.setBackgroundPainting(cc.getColor());
                                    mapViewer.recomputeCopyright();
                                    mapViewer.repaint();
                                }

                            }, null);
                    diag.setVisible(true);
                }
            }
        });
        colorMenu.add(rbmic);
        menu_tileStyle.add(colorMenu);

        menu_tileStyle.add(new JSeparator());
        // Its initial state is the cache's age flag, which the constructor has just set to false.
        final JCheckBoxMenuItem itemCheck_cache_update = new JCheckBoxMenuItem("Update Tiles 30d",
                mapViewer.getTileCache().checkTileAge());
        menu_tileStyle.add(itemCheck_cache_update);
        itemCheck_cache_update.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Unchecking only turns the age check off. Checking also empties the tile cache
                // before recalculating shapes and repainting.
                mapViewer.getTileCache().setcheckTileAge(itemCheck_cache_update.isSelected());

                if (itemCheck_cache_update.isSelected()) {
                    mapViewer.getTileCache().clear();
                    mapViewer.recalculateShapes();
                    mapViewer.repaint();
                }
            }
        });
        // _____ O V E R L A Y _____
        menu_overlays = new JMenu("Overlay");
        menuBar.add(menu_overlays);

        // One checkbox per NIBISTileSource.Data constant. Each listener captures the source object
        // fetched once here, so adding and removing pass the same object.
        for (int i = 0; i < NIBISTileSource.Data.values().length; i++) {
            final NIBISTileSource source = NIBISTileSource.Data.values()[i].getSource();
            final JCheckBoxMenuItem item_overlay_nibis = new JCheckBoxMenuItem(source.getName());
            // The tooltip shows the source's zoom range; a source with min zoom 10 and max zoom 18
            // reads "Zoomable 10 - 18".
            item_overlay_nibis.setToolTipText("Zoomable " + source.getMinZoom() + " - " + source.getMaxZoom());

            item_overlay_nibis.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    if (item_overlay_nibis.isSelected())
                        mapViewer.addOverlayLayer(source);
                    else
                        mapViewer.removeOverlayLayer(source);
                    // When the layer window already exists, its overlay view is refreshed so it
                    // lists the change.
                    if (frameLayerOrganization != null) {
                        frameLayerOrganization.showOverlays();
                    }
                }
            });
            menu_overlays.add(item_overlay_nibis);
        }

        // The three fixed overlays are built here but placed in the menu further down, after a
        // separator below the enum-driven entries.
        final JCheckBoxMenuItem item_overlay_toner = new JCheckBoxMenuItem("TONER");
        item_overlay_toner.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The source is constructed inside the listener, on each toggle in either
                // direction.
                MyOSMTileSource source = new MyOSMTileSource("toner", "http://a.tile.stamen.com/toner-lite") {
                    @Override
                    public BufferedImage getImageError() {
                        // Tiles that fail to load fall back to the shared
                        // AbstractWMSTileSource.transparent256 image rather than the source's own
                        // error image.
                        return AbstractWMSTileSource.transparent256;
                    }
                };
                if (item_overlay_toner.isSelected())
                    mapViewer.addOverlayLayer(source);
                else
                    mapViewer.removeOverlayLayer(source);

                if (frameLayerOrganization != null) {
                    frameLayerOrganization.showOverlays();
                }
            }
        });
        final JCheckBoxMenuItem item_overlay_oepnv = new JCheckBoxMenuItem("ÖPNV");
        item_overlay_oepnv.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Unlike the toner source, this one also reports a transparent background and caps
                // its source zoom at 17.
                MyOSMTileSource source = new MyOSMTileSource("ÖPNV", "http://www.openptmap.org/tiles") {
                    @Override
                    public BufferedImage getImageError() {
                        return AbstractWMSTileSource.transparent256;
                    }

                    @Override
                    public boolean hasTransparentBackground() {
                        return true;
                    }

                    @Override
                    public int getMaxSourceZoom() {
                        return 17;
                    }
                };
                if (item_overlay_oepnv.isSelected())
                    mapViewer.addOverlayLayer(source);
                else
                    mapViewer.removeOverlayLayer(source);

                if (frameLayerOrganization != null) {
                    frameLayerOrganization.showOverlays();
                }
            }
        });
        final JCheckBoxMenuItem item_overlay_hiking = new JCheckBoxMenuItem("Hiking");
        item_overlay_hiking.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Same overrides as the ÖPNV source: the shared fallback image, a transparent
                // background and source zoom capped at 17.
                MyOSMTileSource source = new MyOSMTileSource("HIKING", "https://tile.waymarkedtrails.org/hiking/") {
                    @Override
                    public BufferedImage getImageError() {
                        return AbstractWMSTileSource.transparent256;
                    }

                    @Override
                    public boolean hasTransparentBackground() {
                        return true;
                    }

                    @Override
                    public int getMaxSourceZoom() {
                        return 17;
                    }
                };
                if (item_overlay_hiking.isSelected())
                    mapViewer.addOverlayLayer(source);
                else
                    mapViewer.removeOverlayLayer(source);

                if (frameLayerOrganization != null) {
                    frameLayerOrganization.showOverlays();
                }
            }
        });
        menu_overlays.add(new JSeparator());
        menu_overlays.add(item_overlay_toner);
        menu_overlays.add(item_overlay_oepnv);
        menu_overlays.add(item_overlay_hiking);

        menu_overlays.add(new JSeparator());
        JMenuItem item_overlay_organizer = new JMenuItem("Ordering...");
        menu_overlays.add(item_overlay_organizer);
        item_overlay_organizer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Created on first use with hide-on-close, so closing only hides it and later
                // items reuse the same window and its state. Its position is fixed relative to
                // this frame at creation; a frame at (200, 70) places it at (450, 90), 350 by 450
                // pixels.
                if (frameLayerOrganization == null) {
                    frameLayerOrganization = new LayerFrame(mapViewer);
                    frameLayerOrganization.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                    frameLayerOrganization.setBounds(getX() + 250, getY() + 20, 350, 450);
                }
                frameLayerOrganization.setVisible(true);
                // Ordering and the View menu's Overlay item both open the shared window on its
                // overlay view.
                frameLayerOrganization.showOverlays();

            }
        });

        // _____ V I E W _____
        menu_view = new JMenu("View");
        menu_view.add(new JSeparator());

        // This menu is the one placed on the bar. Its first three items open the shared layer
        // window on different views; the checkboxes after the separator toggle viewer decorations.
        JMenu menuView = new JMenu("View");
        menuBar.add(menuView);

        JMenuItem itemLayer = new JMenuItem("Layers...");
        itemLayer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Same lazy creation as the Ordering item; whichever of the four items runs first
                // fixes the window's position.
                if (frameLayerOrganization == null) {
                    frameLayerOrganization = new LayerFrame(mapViewer);
                    frameLayerOrganization.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                    frameLayerOrganization.setBounds(getX() + 250, getY() + 20, 350, 450);
                }
                frameLayerOrganization.setVisible(true);
                frameLayerOrganization.showLayers();

            }
        });
        menuView.add(itemLayer);

        JMenuItem itemLegende = new JMenuItem("Legende...");
        itemLegende.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (frameLayerOrganization == null) {
                    frameLayerOrganization = new LayerFrame(mapViewer);
                    frameLayerOrganization.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                    frameLayerOrganization.setBounds(getX() + 250, getY() + 20, 350, 450);
                }
                frameLayerOrganization.setVisible(true);
                frameLayerOrganization.showLegend();

            }
        });
        menuView.add(itemLegende);

        JMenuItem itemWMSLegende = new JMenuItem("Overlay...");
        itemWMSLegende.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (frameLayerOrganization == null) {
                    frameLayerOrganization = new LayerFrame(mapViewer);
                    frameLayerOrganization.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                    frameLayerOrganization.setBounds(getX() + 250, getY() + 20, 350, 450);
                }
                frameLayerOrganization.setVisible(true);
                frameLayerOrganization.showOverlays();

            }
        });
        menuView.add(itemWMSLegende);

        menuView.add(new JSeparator());
        this.check_view_legende = new JCheckBoxMenuItem("Legende", mapViewer.showLegend);
        this.check_view_legende.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                mapViewer.showLegend = check_view_legende.isSelected();
                mapViewer.needMapUpdate();
                mapViewer.repaint();
            }
        });
        menuView.add(check_view_legende);

        this.check_view_zoomslider = new JCheckBoxMenuItem("Zoomslider", mapViewer.getZoomContolsVisible());
        this.check_view_zoomslider.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                mapViewer.setZoomContolsVisible(check_view_zoomslider.isSelected());
                mapViewer.repaint();
            }
        });
        menuView.add(check_view_zoomslider);

        this.check_view_copyright = new JCheckBoxMenuItem("Copyright", mapViewer.showCopyright);
        this.check_view_copyright.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                mapViewer.showCopyright = check_view_copyright.isSelected();
                mapViewer.needMapUpdate();
                mapViewer.repaint();
            }
        });
        menuView.add(check_view_copyright);

        this.check_view_mapscale = new JCheckBoxMenuItem("Map scale", mapViewer.showMapScale);
        this.check_view_mapscale.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                mapViewer.showMapScale = check_view_mapscale.isSelected();
                mapViewer.needMapUpdate();
                mapViewer.repaint();
            }
        });
        menuView.add(check_view_mapscale);

        // _____ S N A P S H O T _____
        menuSnapshot = new JMenu("Snapshot");
        menuBar.add(menuSnapshot);
        item_snapshot_pdf = new JMenuItem("PDF...");
        menuSnapshot.add(item_snapshot_pdf);
        item_snapshot_pdf.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The proposed file name is the current local time in
                // year-month-day_hour-minute-second form plus the extension, inside the remembered
                // folder.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                JFileChooser fc = new JFileChooser(fileDirectory);
                // The filter keeps folders browsable and shows files whose names end in "pdf". The
                // test is case-sensitive and includes no dot, so "report.PDF" is hidden and a file
                // named "mypdf" is shown.
                fc.setFileFilter(new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "*.pdf";
                    }

                    @Override
                    public boolean accept(File arg0) {
                        if (arg0.isDirectory())
                            return true;
                        if (arg0.getName().endsWith("pdf"))
                            return true;
                        return false;
                    }
                });
                fc.setSelectedFile(new File(fileDirectory + "/" + format.format(new Date()) + ".pdf"));
                // Parented on the viewer, so the dialog is placed over the map. Its return value
                // decides whether anything is written.
                int n = fc.showSaveDialog(mapViewer);

                // Cancel or an error leaves fileDirectory and the disk untouched.
                if (n == JFileChooser.APPROVE_OPTION) {
                    // The folder is remembered before the overwrite question, so it sticks even if
                    // the user then declines.
                    fileDirectory = fc.getSelectedFile().getParent();
                    String filePath = fc.getSelectedFile().getAbsolutePath();
                    // The extension check is case-sensitive: "map" becomes "map.pdf", and
                    // "map.PDF" becomes "map.PDF.pdf".
                    if (!filePath.endsWith(".pdf")) {
                        filePath += ".pdf";
                    }
                    File pdfOutput = new File(filePath);
                    // Missing parent folders are created first, so a path typed into a folder that
                    // does not yet exist can still be written.
                    if (!pdfOutput.getParentFile().exists()) {
                        pdfOutput.getParentFile().mkdirs();
                    }
                    if (pdfOutput.exists()) {
                        // Any answer other than Yes, including closing the dialog, returns without
                        // writing.
                        int b = JOptionPane.showConfirmDialog(SimpleMapViewerFrame.this, "Override existing file?",
                                "File already exists", JOptionPane.YES_NO_OPTION);
                        if (b != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }

                    // Writing is left to the viewer; unlike the PNG item, no exception is caught
                    // here.
                    mapViewer.createPDFSnapshot(pdfOutput);
                }

            }

        });
        item_snapshot_svg = new JMenuItem("SVG...");
        menuSnapshot.add(item_snapshot_svg);
        item_snapshot_svg.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Same flow as the PDF item with the svg extension: timestamped default name,
                // folder remembered, extension appended if missing, parent folders created,
                // overwrite confirmed.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                JFileChooser fc = new JFileChooser(fileDirectory);
                fc.setFileFilter(new FileFilter() {

                    @Override
                    public String getDescription() {
                        return "*.svg";
                    }

                    @Override
                    public boolean accept(File arg0) {
                        if (arg0.isDirectory())
                            return true;
                        if (arg0.getName().endsWith("svg"))
                            return true;
                        return false;

                    }
                });
                fc.setSelectedFile(new File(fileDirectory + "/" + format.format(new Date()) + ".svg"));
                int n = fc.showSaveDialog(mapViewer);
                if (n == JFileChooser.APPROVE_OPTION) {
                    fileDirectory = fc.getSelectedFile().getParent();

                    String filePath = fc.getSelectedFile().getAbsolutePath();
                    if (!filePath.endsWith(".svg")) {
                        filePath += ".svg";
                    }
                    File svgOutput = new File(filePath);
                    if (!svgOutput.getParentFile().exists()) {
                        svgOutput.getParentFile().mkdirs();
                    }
                    if (svgOutput.exists()) {
                        int b = JOptionPane.showConfirmDialog(SimpleMapViewerFrame.this, "Override existing file?",
                                "File already exists", JOptionPane.YES_NO_OPTION);
                        if (b != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }

                    mapViewer.createSVGSnapshot(svgOutput);

                }

            }

        });

        item_snapshot_png = new JMenuItem("PNG...");
        menuSnapshot.add(item_snapshot_png);
        item_snapshot_png.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Same flow again for PNG, except that a write failure is caught and reported to
                // the user.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                JFileChooser fc = new JFileChooser(fileDirectory);
                fc.setFileFilter(new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "*.png";
                    }

                    @Override
                    public boolean accept(File arg0) {
                        if (arg0.isDirectory())
                            return true;
                        if (arg0.getName().endsWith("png"))
                            return true;
                        return false;
                    }
                });
                fc.setSelectedFile(new File(fileDirectory + "/" + format.format(new Date()) + ".png"));
                int n = fc.showSaveDialog(mapViewer);
                if (n == JFileChooser.APPROVE_OPTION) {
                    fileDirectory = fc.getSelectedFile().getParent();
                    String filePath = fc.getSelectedFile().getAbsolutePath();
                    if (!filePath.endsWith(".png")) {
                        filePath += ".png";
                    }
                    File pngOutput = new File(filePath);
                    if (!pngOutput.getParentFile().exists()) {
                        pngOutput.getParentFile().mkdirs();
                    }
                    if (pngOutput.exists()) {
                        int b = JOptionPane.showConfirmDialog(SimpleMapViewerFrame.this, "Override existing file?",
                                "File already exists", JOptionPane.YES_NO_OPTION);
                        if (b != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    try {
                        // If createPNGSnapshot throws an IOException, the exception's message is
                        // shown in a dialog over the root pane and the steps after it are skipped.
                        mapViewer.createPNGSnapshot(pngOutput);

                        Point2D.Double nw = mapViewer.getPosition(0, 0);
                        Point2D.Double sw = mapViewer.getPosition(0, mapViewer.getHeight() - 1);
                        Point2D.Double so = mapViewer.getPosition(mapViewer.getWidth() - 1, mapViewer.getHeight() - 1);
                        mapViewer.getTileSource().getDistanceMeter(sw, so, false);
                        mapViewer.getTileSource().getDistanceMeter(nw, sw, false);

                    } catch (IOException e) {
                        JOptionPane.showMessageDialog(rootPane, e.getMessage());
                    }

                }

            }

        });

        menuSnapshot.add(new JSeparator());

        // Export options start from the viewer's current settings. Their listeners only change
        // what goes into later snapshot files, so none of them repaints the map.
        this.check_snapshot_legend = new JCheckBoxMenuItem("Show legend in file", mapViewer.isShowLegendInExportFile());

        this.check_snapshot_zoom = new JCheckBoxMenuItem("Show Zoomslider in file",
                mapViewer.isShowZoomslidersinExportFile());
        this.check_snapshot_copyright = new JCheckBoxMenuItem("Copyright", mapViewer.isShowCopyrightsinExportFile());
        // Map scale is the only export option read and written through a public field rather than
        // a getter and setter.
        this.check_snapshot_mapscale = new JCheckBoxMenuItem("Show mapscale in file", mapViewer.showMapscalesinExportFile);

        menuSnapshot.add(check_snapshot_legend);
        menuSnapshot.add(check_snapshot_zoom);
        menuSnapshot.add(check_snapshot_copyright);
        menuSnapshot.add(check_snapshot_mapscale);

        this.check_snapshot_zoom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each listener passes the checkbox state straight through, so the item and the
                // viewer's export flag match after every click.
                mapViewer.setShowZoomslidersinExportFile(check_snapshot_zoom.isSelected());
            }

        });
        this.check_snapshot_legend.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mapViewer.setShowLegendInExportFile(check_snapshot_legend.isSelected());
            }

        });
        this.check_snapshot_copyright.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                mapViewer.setShowCopyrightsinExportFile(check_snapshot_copyright.isSelected());
            }
        });
        this.check_snapshot_mapscale.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                mapViewer.showMapscalesinExportFile = check_snapshot_mapscale.isSelected();
            }

        });

    }

    public MapViewer getMapViewer() {
        return mapViewer;
    }

    public JMenuItem getMenu_View() {
        return menu_view;
    }
}
