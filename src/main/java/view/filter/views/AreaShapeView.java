/*
 * Configures and renders area shapes on the map. A settings panel holds a line-width field,
 * outline and fill color buttons and a preview rectangle, and all of them edit one
 * DoubleColorHolder. updateView turns the source container's ways and its relations with outer and
 * inner members into AreaPainting objects on this view's own map layer, and each painting gets a
 * reference to that same holder. The holder calls back through changedColor, which keeps the
 * buttons and the preview in step. The inherited mapViewer and sourceContainer must be set before
 * updateView does anything.
 */
package view.filter.views;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.OSMRelation;
import model.Way;

import view.DoubleColorHolder;
import view.MapViewer;
import view.filter.ViewFrame;
import view.shapes.AreaPainting;

public class AreaShapeView extends ShapeView<DoubleColorHolder>
{

    /**
     * Fill color button: its background shows the holder's fill tiling color, and a click opens a
     * modal chooser for the fill color.
     */
    JButton buttonFillColor;
    /**
     * Outline color button: its background follows the holder's tiling color, and a click opens a
     * modal chooser for the line color.
     */
    JButton buttonFarbe;
    /**
     * Holds a Float value; pressing Enter commits it and rebuilds the stroke with round caps and
     * joins.
     */
    JFormattedTextField textLineWidth;

    public AreaShapeView(MapViewer mapviewer, ViewFrame frame)
    {
        super(frame, 3);
        // The key "AS" plus the view id gives this view's paintings their own map layer, so
        // updateView can clear exactly them with clearLayer.
        setLayerKey("AS" + id);

        colorholder = new DoubleColorHolder();
        // Registers this view so that changedColor refreshes the buttons and preview whenever the
        // holder's colors change.
        colorholder.addColorListener(this);

        panelCustomization.add(new JLabel("Width:"));

        // The Float initial value makes the field's formatter produce Float values, which the
        // width listener below casts from getValue.
        textLineWidth = new JFormattedTextField(new Float(1));
        textLineWidth.setText("1");
        panelCustomization.add(textLineWidth);

        panelCustomization.add(new JLabel("Outline"));

        buttonFarbe = new JButton("...");
        buttonFarbe.setOpaque(true);
        buttonFarbe.setBackground(colorholder.getTilingColor());

        panelCustomization.add(buttonFarbe);


        buttonFillColor = new JButton("...");
        buttonFillColor.setOpaque(true);
        buttonFillColor.setBackground(colorholder.getFillColorTiling());

        panelCustomization.add(new JLabel("Filling"));

        panelCustomization.add(buttonFillColor);

        buttonFarbe.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent ae)
            {
                // The current color is saved so the Cancel handler can restore it after the live
                // preview has already changed the holder.
                final Color originalColor = colorholder.getColor();
                final JColorChooser colorChooser = new JColorChooser(colorholder.getColor());
                ColorSelectionModel model = colorChooser.getSelectionModel();
                // Live preview: each change in the chooser is written to the holder at once and
                // the map repainted, before OK or Cancel is pressed.
                model.addChangeListener(new ChangeListener()
                {

                    public void stateChanged(ChangeEvent evt)
                    {
                        ColorSelectionModel model =
                                (ColorSelectionModel) evt.getSource();
                        colorholder.setColor(model.getSelectedColor());
                        if (mapViewer != null)
                        {
                            mapViewer.repaint();
                        }
                    }
                });

                colorChooser.setVisible(true);
                // The dialog is modal, so setVisible below blocks until OK (first listener) or
                // Cancel (second listener) runs.
                JDialog dialog = JColorChooser.createDialog(AreaShapeView.this, "Choose a Color", true, colorChooser,
                        new ActionListener()
                        {

                            public void actionPerformed(ActionEvent ae)
                            {
                                colorholder.setColor(colorChooser.getColor());
                                mapViewer.repaint();

                                // The button shows the holder's tiling color, not the raw color
                                // picked in the chooser.
                                Color c = colorholder.getTilingColor();

                                buttonFarbe.setBackground(c);

                                // Pick a readable text color depending on the perceived brightness
                                double brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() +
                                        0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
                                // Pure white gives sqrt((0.3 + 0.587 + 0.114) * 255 * 255) ≈
                                // 255.1, so black text; pure blue gives sqrt(0.114 * 65025) ≈
                                // 86.1, below 130, so white text.
                                if (brightness < 130)
                                {
                                    buttonFarbe.setForeground(Color.WHITE);
                                } else
                                {
                                    buttonFarbe.setForeground(Color.BLACK);
                                }

                                mapViewer.repaint();
                            }
                        },
                        new ActionListener()
                        {

                            public void actionPerformed(ActionEvent ae)
                            {
                                // Cancel undoes the live preview by restoring the color saved
                                // before the dialog opened.
                                colorholder.setColor(originalColor);
                                mapViewer.repaint();
                            }
                        });
                dialog.setVisible(true);
            }
        });

        buttonFillColor.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent ae)
            {
                // Same flow as the outline chooser, applied to the fill color; fill changes also
                // call needMapUpdate and repaint the preview panel, which shows the fill.
                final Color originalColor = colorholder.getFillColor();
                final JColorChooser colorChooser = new JColorChooser(colorholder.getFillColor());
                ColorSelectionModel model = colorChooser.getSelectionModel();
                model.addChangeListener(new ChangeListener()
                {

                    public void stateChanged(ChangeEvent evt)
                    {
                        ColorSelectionModel model =
                                (ColorSelectionModel) evt.getSource();
                        colorholder.setFillColor(model.getSelectedColor());
                        if (mapViewer != null)
                        {
                            mapViewer.needMapUpdate();
                            mapViewer.repaint();
                        }
                        panelPreview.repaint();
                    }
                });

                colorChooser.setVisible(true);
                JDialog dialog = JColorChooser.createDialog(AreaShapeView.this, "Choose a Color", true, colorChooser,
                        new ActionListener()
                        {

                            public void actionPerformed(ActionEvent ae)
                            {
                                colorholder.setFillColor(colorChooser.getColor());
                                mapViewer.repaint();

                                Color c = colorholder.getFillColorTiling();

                                buttonFillColor.setBackground(c);

                                // Pick a readable text color depending on the perceived brightness
                                double brightness = Math.sqrt(0.3 * c.getRed() * c.getRed() +
                                        0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue());
                                // Pure red gives sqrt(0.3 * 65025) ≈ 139.7, which is not below
                                // 130, so the button text turns black.
                                if (brightness < 130)
                                {
                                    buttonFillColor.setForeground(Color.WHITE);
                                } else
                                {
                                    buttonFillColor.setForeground(Color.BLACK);
                                }
                                mapViewer.needMapUpdate();
                                mapViewer.repaint();
                                panelPreview.repaint();
                            }
                        },
                        new ActionListener()
                        {

                            public void actionPerformed(ActionEvent ae)
                            {
                                // Cancel restores the saved fill color and refreshes the map and
                                // preview the same way the live path does.
                                colorholder.setFillColor(originalColor);
                                mapViewer.needMapUpdate();
                                mapViewer.repaint();
                                panelPreview.repaint();
                            }
                        });
                dialog.setVisible(true);
            }
        });



        setPanelPreview(new JPanel(new BorderLayout())
        {

            // Draws a sample area: the rectangle starts a quarter of the width in from the left
            // and is half as wide as the panel. Its top sits at half the line width and its height
            // is the panel height minus 2. It is filled with the fill color, then outlined with
            // the line color and stroke. Example: a 200x60 panel with line width 4 gives
            // Rectangle(50, 2, 100, 58).
            protected void paintComponent(Graphics graphics)
            {
                super.paintComponent(graphics);
                Graphics2D g2d = (Graphics2D) graphics;
                Stroke oldStroke = g2d.getStroke();
                // This check runs after super.paintComponent, so a null holder leaves only the
                // background painted.
                if (colorholder == null)
                {
                    return;
                }
                g2d.setColor(colorholder.getFillColor());
                Rectangle rect = new Rectangle(panelPreview.getWidth() / 4, (int) (colorholder.getStroke().getLineWidth() / 2), panelPreview.getWidth() / 2, panelPreview.getHeight() - 2);

                g2d.fill(rect);
                g2d.setColor(colorholder.getColor());
                g2d.setStroke(colorholder.getStroke());
                g2d.draw(rect);
                // The stroke is restored and the color reset so that later painting with the same
                // Graphics is not affected.
                g2d.setStroke(oldStroke);
                g2d.setColor(Color.black);
            }
        });
        panelPreview.repaint();

        textLineWidth.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent ae)
            {

                // getValue holds the last committed value; the cast relies on the Float formatter
                // set up when the field was created.
                float lineWidth = (Float) textLineWidth.getValue();
                colorholder.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                panelPreview.repaint();
                // Rebuilds the map layer after the stroke change.
                updateView();
            }
        });

    }

    @Override
    public void updateView()
    {
        // Without a map or a source there is nothing to paint into or from, so the layer is left
        // as it was.
        if (mapViewer == null || sourceContainer == null)
        {
            return;
        }

        // The old paintings are cleared first, so ways no longer in the source leave the map.
        mapViewer.clearLayer(layerKey);
        AreaPainting ap;
        // Ways: a MultiPolygon gives one painting per part; any other geometry gives one painting
        // for the whole WGS84 geometry.
        for (Way way : sourceContainer.getWays().values())
        {
            if (way.getGeometry() instanceof MultiPolygon)
            {
                // Part 0 keeps the way's own id. The type and part count come from getGeometry
                // while the shapes come from getGeometryWGS84, so both geometries must have the
                // same parts.
                ap = new AreaPainting(way.getID(), colorholder, way.getGeometryWGS84().getGeometryN(0));
                mapViewer.addPaintInfoToLayer(layerKey, ap);
                if (way.getGeometry().getNumGeometries() > 1)
                {
                    // Example: way 42 with three parts gives the ids 42, 100042 and 200042.
                    for (int i = 1; i < way.getGeometry().getNumGeometries(); i++)
                    {
                        // Further parts get an id derived from the way's id
                        ap = new AreaPainting(way.getID() + 100000L * i, colorholder, way.getGeometryWGS84().getGeometryN(i));
                        mapViewer.addPaintInfoToLayer(layerKey, ap);
                    }
                }
            } else
            {
                ap = new AreaPainting(way.getID(), colorholder, way.getGeometryWGS84());
                mapViewer.addPaintInfoToLayer(layerKey, ap);
            }
        }

        // Relations: closed member ways with the roles "outer" and "inner" are gathered into one
        // area per relation, painted under the relation's id.
        for (OSMRelation relation : sourceContainer.getRelations().values())
        {
            try
            {
                Geometry outer = null;
                LinkedList<Geometry> inner = new LinkedList<Geometry>();
                for (int i = 0; i < relation.getNumberOfMembers(); i++)
                {
                    // Members whose object is not a Way, or whose way is not closed, are ignored.
                    OSMRelation.RelationMember rm = relation.getMemberWithRole(i);

                    if (rm.role.equals("outer"))
                    {
                        if (rm.object instanceof Way)
                        {
                            Way w = ((Way) rm.object);

                            if (w.isClosed())
                            {
                                // Each closed outer way overwrites the one before, so with several
                                // outer ways only the last one listed is used.
                                outer = w.getGeometryWGS84();
                            }
                        }
                    } else if (rm.role.equals("inner") && rm.object instanceof Way)
                    {
                        Way w = ((Way) rm.object);

                        if (w.isClosed())
                        {
                            inner.add(w.getGeometryWGS84());
                        }
                    }
                }
                // A relation without a closed outer way is not painted.
                if (outer != null)
                {
                    Geometry polygon = outer;
                    // Without inner rings the outer way's geometry is painted as it is.
                    if (!inner.isEmpty())
                    {
                        // Build a polygon from the outer ring with the inner rings as holes
                        GeometryFactory gf = new GeometryFactory();
                        LinearRing[] ringA = new LinearRing[inner.size()];

                        for (int i = 0; i < inner.size(); i++)
                        {
                            // The rings are rebuilt from coordinates; if JTS rejects a sequence as
                            // a ring, the exception lands in the catch below and this relation is
                            // skipped.
                            ringA[i] = gf.createLinearRing(inner.get(i).getCoordinates());
                        }
                        LinearRing ring = gf.createLinearRing(outer.getCoordinates());
                        polygon = gf.createPolygon(ring, ringA);
                    }
                    ap = new AreaPainting(relation.getID(), colorholder, polygon);
                    mapViewer.addPaintInfoToLayer(layerKey, ap);
                }
            } catch (Exception e)
            {
                // A failure only skips this relation; the loop goes on with the next one.
                e.printStackTrace();
            }
        }



        // Shapes are recalculated once, after all paintings have been added, and then the map is
        // repainted.
        mapViewer.recalculateShapes();
        mapViewer.repaint();

        mapViewer.addListener(this);
    }

    public String toString()
    {
        return super.toString();
    }

    @Override
    public String getComponentName()
    {
        return "Area Shapes " + getID();
    }

    /**
     * Nothing is cached here; updateView rebuilds the layer from the source each time.
     */
    @Override
    public void resetCalculation()
    {
    }

    @Override
    public void setLineColor(Color color)
    {
        // After the superclass handles the color, the button is synced to the holder's tiling
        // color.
        super.setLineColor(color);
        buttonFarbe.setBackground(colorholder.getTilingColor());
    }

    @Override
    public void setFillColor(Color color)
    {
        // Writes straight to the holder, bypassing the superclass, and syncs the fill button; the
        // map and preview are not repainted here.
        colorholder.setFillColor(color);
        buttonFillColor.setBackground(colorholder.getFillColorTiling());
    }

    /**
     * ColorListener callback registered in the constructor; it resyncs both button backgrounds and
     * the preview, and leaves the button text colors as they are.
     */
    public void changedColor()
    {
        buttonFarbe.setBackground(colorholder.getTilingColor());
        buttonFillColor.setBackground(colorholder.getFillColorTiling());
        panelPreview.repaint();
    }

    /**
     * Programmatic counterpart of the width field: it sets the field value and the stroke and
     * repaints the map, but unlike the field's Enter handler it calls neither updateView nor a
     * preview repaint.
     */
    public void setStrokeWidth(float strokeWidth)
    {
        textLineWidth.setValue(new Float(strokeWidth));
        colorholder.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        mapViewer.repaint();

    }
}
