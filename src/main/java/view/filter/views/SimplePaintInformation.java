/*
 * Declares what a map-painting view must offer: attaching the MapViewer that shows its paintings,
 * setting its layer key, legend text and line color, and editing its fill color and stroke width.
 */
package view.filter.views;

import java.awt.Color;

import view.MapViewer;

public interface SimplePaintInformation {
    
    /**
     * Sets the MapViewer, where all paintings are shown
     * @param mapViewer 
     */
    public void setMapViewer(MapViewer mapViewer);

    // ************************* LAYERPROPERTIES ***********************************
    public void setLayerKey(String key);
    public void setLegendeText(String description);
    public void setLineColor(Color color);
    
   
    // ************************* COLOR-EDIT ****************************************
    public void setFillColor(Color color);
    public void setStrokeWidth(float strokeWidth);
    public float getStrokeWidth();
}
