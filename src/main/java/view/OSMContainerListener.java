/*
 * Turns a map selection into an on-map tag label. Given an id from the viewer, it looks for a way,
 * then a node, with that id in the container. It draws that element's tags at the viewer's last
 * click point, replacing the earlier label. Equality and hashing depend on the container alone.
 */
package view;

import control.LocationIDListener;

import java.awt.geom.Point2D;
import java.util.Objects;

import model.GeoPosition;
import model.Node;
import model.OSMContainer;
import model.Way;

/**
 * Listener receiving selections from the MapViewer: the key-value pairs of a
 * selected way or node are shown as a label at the clicked point.
 */
public class OSMContainerListener implements LocationIDListener
{
    MapViewer mapViewer;
    OSMContainer container;
    
    public OSMContainerListener(MapViewer mapViewer, OSMContainer container) 
    {     
        this.mapViewer=mapViewer;
        this.container=container;
    }

    @Override
    public void selectLocationID(Object source, String layer, long id) 
    {
        // Ignores selections this listener raised itself.
        if (source==this) return;
        
        // Only MapViewer sources are handled, because clickPoint and the label layer are read from
        // the source.
        if (source instanceof MapViewer)
        {
            // Ways are checked first; if a way has this id, nodes are never searched, even when
            // that way has no tags.
            Way w=container.getWays().get(id);                        
            if (w!=null)
            {                
                if (w.getTags()!=null)
                {
                  MapViewer mv=(MapViewer)source;
                  Point2D.Double ll=mv.clickPoint;
                 
                  // Clearing the label layer first removes the previous selection's label before
                  // the new one is added.
                  mv.clearLayer(mv.LAYER_KEY_LABEL);
                  mv.addLabelPainting(mv.LAYER_KEY_LABEL, id, MapViewer.COLORHOLDER_LABEL, new GeoPosition(ll), w.getTags().tagList());    

                  mv.repaint();       
                }
            }
            else
            {
                Node n=container.getNodes().get(id);                
                if (n!=null)
                {                   
                  MapViewer mv=(MapViewer)source;
                  Point2D.Double ll=mv.clickPoint;

                  mv.clearLayer(mv.LAYER_KEY_LABEL);
                  mv.addLabelPainting(mv.LAYER_KEY_LABEL, id, MapViewer.COLORHOLDER_LABEL, new GeoPosition(ll), n.getTags().tagList());  
                  mv.repaint();                                       
                }                
            }
        }
    }
    
    @Override
    public int hashCode() 
    {
        // Example: with a null container Objects.hashCode gives 0, so the result is 53*7 = 371.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.container);
        return hash;
    }
    
    @Override
    public boolean equals(Object obj) 
    {
      // Two listeners are equal whenever their containers are equal, whatever their map viewers.
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      
      final OSMContainerListener other = (OSMContainerListener) obj;
      if (!Objects.equals(this.container, other.container)) return false;
      
      return true;
    }
}
