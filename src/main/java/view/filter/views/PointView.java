/*
 * Draws every node of a chosen input container as a point marker on a map layer, and offers
 * controls for line width, radius and color. The constructor builds these controls and a preview,
 * then wires them: the width and radius fields rebuild the layer through updateView, and the color
 * button opens a chooser that writes straight to the shared color holder. updateView makes sure
 * the source is filled, clears the layer and adds one NodePainting per node with the current
 * radius. It then asks the map to recalculate and repaint. Ways and relations in the container are
 * not drawn.
 */
package view.filter.views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.Node;

import view.ColorHolder;
import view.MapViewer;
import view.filter.LoopException;
import view.filter.ViewFrame;
import view.shapes.NodePainting;

public class PointView extends ShapeView {

    /**
     * Marker radius in pixels, used by the preview and copied into each NodePainting when the
     * layer is rebuilt, so a new value reaches the map only after updateView runs.
     */
    private float radius = 4;
    JButton buttonFarbe;
    JFormattedTextField textLineWidth;
    JFormattedTextField textRadiusPx;
    
    /**
     * Outline used by the preview painter: a square unless set to CIRCLE; both shapes span twice
     * the radius.
     */
    enum FORM {
        QUADRAT, CIRCLE
    }
    private FORM form = FORM.QUADRAT;
    
    public PointView(MapViewer mapviewer, ViewFrame vframe) {
        // Three grid rows hold the six components added below; with a fixed row count GridLayout
        // derives two columns, so each label sits beside its control.
        super(vframe, 3);
        // The map is set before the layer key is replaced by the next lines, so any layer held
        // under the key the superclass assigned is removed from the map.
        this.mapViewer = mapviewer;
        
        // add Color Holder with DEFAULT values
        setLayerKey("PI" + id);
        colorholder = new ColorHolder(Color.magenta);
        // Registers for color changes so changedColor keeps the button and preview in step with
        // the holder.
        colorholder.addColorListener(this);
        
        // add Panel witch Settings of the ShapeView
        panelCustomization.add(new JLabel("LineWidth:"));
        // Starting from a Float value, so the width listener's cast can unbox what the field
        // holds.
        textLineWidth = new JFormattedTextField(2.0f);
        panelCustomization.add(textLineWidth);
        
        panelCustomization.add(new JLabel("Radius"));
        textRadiusPx = new JFormattedTextField(this.radius);
        textRadiusPx.setToolTipText("Radius for points on the map in pixel-units.");
        panelCustomization.add(textRadiusPx);
        
        panelCustomization.add(new JLabel("Color"));
        buttonFarbe = new JButton("...");
        buttonFarbe.setOpaque(true);
        // The button shows the holder's tiling color rather than its plain color.
        buttonFarbe.setBackground(colorholder.getTilingColor());
        panelCustomization.add(buttonFarbe);
        
        setPanelPreview(new JPanel() {
            // Draws only the outline of one marker centered in the panel; with radius 4 on a 50 by
            // 25 panel the box spans x 21 to 29 and y 8.5 to 16.5.
            @Override
            protected void paintComponent(Graphics grphcs) {
                super.paintComponent(grphcs);
                Graphics2D g2 = (Graphics2D) grphcs;
                Shape shape;
                if (colorholder == null) {
                    return;
                }
                g2.setColor(colorholder.getColor());
                if (form == FORM.CIRCLE) {
                    shape = new Ellipse2D.Double(
                            getWidth()/2.0 - radius, getHeight()/2.0 - radius, 
                            radius*2, 2*radius);
                } else {
                    shape = new Rectangle2D.Double(
                            getWidth()/2.0 - radius, getHeight()/2.0 - radius, 
                            radius*2, 2*radius);
                }
                g2.draw(shape);

                g2.setColor(Color.black);
            }
        });
 
        // Enter in the width field builds a round-capped, round-joined stroke of that width,
        // stores it in the holder, and redraws both the preview and the layer.
        textLineWidth.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
            float linewidth = (float) textLineWidth.getValue();

                colorholder.setStroke(new BasicStroke(linewidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                panelPreview.repaint();
                updateView();
            }
        });
        // Enter in the radius field stores the value and rebuilds the layer, so the new radius is
        // copied into every marker.
        textRadiusPx.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                radius = (float) textRadiusPx.getValue();
               
                panelPreview.repaint();
                updateView();
            }
        });
        buttonFarbe.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Set up the dialog that the button brings up.
                Color originalColor = colorholder.getColor();
                // The chooser starts at the current color, and the color held before opening is
                // kept so Cancel can restore it.
                final JColorChooser colorChooser = new JColorChooser(colorholder.getColor());

                final ColorSelectionModel model = colorChooser.getSelectionModel();
                // Register a listener for changes in the color.
                ChangeListener changeListener = new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent evt) {
                        ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
                        colorholder.setColor(model.getSelectedColor());
                        if (mapViewer != null) {
                            mapViewer.repaint();
                        }
                    }
                };
                // Every selection in the chooser is pushed to the holder at once and the map
                // repainted, so the map previews the color while the dialog is still open.
                model.addChangeListener(changeListener);
                colorChooser.setVisible(true);
                // Modal dialog: setVisible below blocks until OK or Cancel is pressed, and the
                // matching listener runs.
                JDialog dialog = JColorChooser.createDialog(PointView.this,
                        "Choose a Color",
                        true, //modal
                        colorChooser,
                        new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                colorholder.setColor(colorChooser.getColor());
                                mapViewer.repaint();
                                // After OK the button takes the holder's tiling color and picks a
                                // readable text color from its brightness.
                                Color c= colorholder.getTilingColor();
                                buttonFarbe.setBackground(c);

                                // Perceived brightness from 0 to 255: pure blue gives
                                // sqrt(0.114*255*255), about 86, so white text; yellow (255,255,0)
                                // gives about 240, so black text.
                                double brightness = Math.sqrt(0.3 * c.getRed()*c.getRed() +
                                                          0.587 *c.getGreen()*c.getGreen()+
                                                          0.114 *c.getBlue()*c.getBlue());
                                if (brightness < 130) {
                                    buttonFarbe.setForeground(Color.WHITE);

                                } else {
                                    buttonFarbe.setForeground(Color.BLACK);
                                }
                                mapViewer.repaint();
                            }
                        },  // OK button listener
                        new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {//CANCEL button listener
                                // Cancel undoes the live previews by restoring the color held
                                // before the dialog opened.
                                colorholder.setColor(originalColor);
                                mapViewer.repaint();
                            }
                        }
                );
                dialog.setVisible(true);
            }
        });
    }
    
    /**
     * Needs both a map and a source. An unfilled source is asked to prepare itself once. If it is
     * still unfilled, for example after a LoopException that is only logged, the layer is left as
     * it was.
     */
    @Override
    public void updateView() {
        if (mapViewer == null) {
            return;
        }
        if (sourceView == null || sourceContainer == null) {
            return;
        }
        if (!sourceView.outputContainerFilled()) {
            try {
                sourceView.prepareOutputContainer();
            } catch (LoopException ex) {
                Logger.getLogger(LineShapeView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (!sourceView.outputContainerFilled()) {
            return;
        }
        // The layer is cleared and refilled from scratch, with one marker per node keyed by the
        // node's ID.
        mapViewer.clearLayer(layerKey);
        for (Node node : sourceContainer.getNodes().values()) {
            NodePainting np = new NodePainting(node.getID(), node, colorholder);
            np.radius = this.radius;
            mapViewer.addPaintInfoToLayer(layerKey, np);
        }
        mapViewer.recalculateShapes();
        mapViewer.repaint();
        // Registers this view for location selection each time the layer is rebuilt.
        mapViewer.addListener(this);
    }

    @Override
    public String getComponentName() {
        return "Point Shapes " + getID();
    }

    @Override
    public void resetCalculation() {
    }

    @Override
    public void setLineColor(Color color) {
        // The superclass sets the holder's color and refreshes the legend, and the button
        // background then follows the new tiling color.
        super.setLineColor(color);
        buttonFarbe.setBackground(colorholder.getTilingColor());
    }

    @Override
    public void setFillColor(Color color) {
    
        // No function, because there is no Fill for point shapes.
        
    }
    
    /**
     * Sets the radius from code and mirrors it in the field; setValue fires no action event, so
     * markers already on the map keep their radius until the next updateView.
     */
    public void setRadiusPixel(double radiusPx) {
        radius = (float) radiusPx;
        textRadiusPx.setValue(radius);
        if (mapViewer != null) {
            mapViewer.repaint();
        }
        panelPreview.repaint();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        // Mirrors the width in the field without triggering its listener, then applies the same
        // round stroke the field listener builds.
        textLineWidth.setValue(strokeWidth);
        colorholder.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (mapViewer != null) {
            mapViewer.repaint();
        }
        panelPreview.repaint();
    }

    @Override
    public void changedColor() {
        buttonFarbe.setBackground(colorholder.getTilingColor());
        panelPreview.repaint();
    }
    
}
