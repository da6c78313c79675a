/*
 * Draws every way of the source container as an arrow on its own map layer, reusing the line-shape
 * settings from LineShapeView. updateView clears the layer and makes sure the source view has
 * filled its output. It then copies the legend text and line width from the panel into the shared
 * color holder and adds one ArrowPainting per way.
 */
package view.filter.views;

import java.awt.BasicStroke;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.Way;

import view.filter.LoopException;
import view.filter.ViewFrame;
import view.shapes.ArrowPainting;

public class ArrowShapeView extends LineShapeView
{

    public ArrowShapeView(ViewFrame frame)
    {
        super(frame);
        // This is set after the superclass constructor, so this key is the one in effect.
        setLayerKey("PS" + id);
    }

    /** Updates layer with information from all ways */
    public void updateView()
    {
        if (mapViewer == null)
        {
            return;
        }

        // Clear the layer before it is filled again
        mapViewer.clearLayer(layerKey);


        // Clearing comes before this check, so a disconnected view leaves an empty layer.
        if (sourceView == null || sourceContainer == null)
        {
            return;
        }
        if (!sourceView.outputContainerFilled())
        {
            try
            {
                sourceView.prepareOutputContainer();
            } catch (LoopException ex)
            {
                // The exception is logged, and the filled check below then stops the update.
                Logger.getLogger(LineShapeView.class.getName()).
                        log(Level.SEVERE, null, ex);
            }
        }

        if (!sourceView.outputContainerFilled())
        {
            return;
        }

        //Update Descriptions
        colorholder.setDescription(textLegendeName.getText());
        float lineWidth = (Float) textLineWidth.getValue();
        colorholder.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // Add an arrow painting for every way's geometry of the source container
        for (Way way : sourceContainer.getWays().values())
        {
            ArrowPainting lp = new ArrowPainting(way.getID(), way.getGeometryWGS84(), colorholder);
            mapViewer.addPaintInfoToLayer(layerKey, lp);
        }

        mapViewer.recalculateShapes();
        mapViewer.repaint();
        mapViewer.addListener(this);
    }

    @Override
    public String getComponentName()
    {
        return "Arrow Shapes " + getID();
    }
}
