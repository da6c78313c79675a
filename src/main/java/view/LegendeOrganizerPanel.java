/*
 * Rebuilds a scrollable list of the viewer's legend items in list order, with index 0 as the top
 * row. Each row pairs a legend-visibility checkbox and a color label that opens a modal color
 * chooser with UP and DOWN buttons. Those buttons move the item one index through the viewer's
 * shared legend list, wrapping at either end. Handlers change that list or the item's color holder
 * in place and repaint. A reorder ends by rebuilding every row through refreshLayerList.
 */
package view;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import view.shapes.Layer;

/**
 * Visual organizer for the legend entries of a map: the entries are listed
 * to allow modifying their attributes and their ordering.
 * Each entry is represented by a checkbox for show/hide functionality and a 
 * description label whose background is the layer's color.
 * Beside each entry are two buttons: one to move the entry up and one to move
 * it down in the list.
 */
public class LegendeOrganizerPanel extends JPanel 
{

    /**
     * Owns the legend list: every rebuild reads it, and the buttons reorder it in place.
     */
    MapViewer viewer;
    JPanel listPanel;
    
    public LegendeOrganizerPanel(MapViewer viewer) 
    {       
      setLayout(new BorderLayout());     
      
      add(new JLabel("TOP"),BorderLayout.NORTH);
      add(new JLabel("BOTTOM "),BorderLayout.SOUTH);

      this.viewer = viewer;
      
      listPanel = new JPanel();
      JScrollPane scroller = new JScrollPane(listPanel);
      add(scroller, BorderLayout.CENTER);
      
      // viewer and listPanel must be set before this call, which reads both.
      refreshLayerList();      
    }
    
    /**
     * Throws away and recreates all rows; final, so the constructor's call cannot reach a subclass
     * override.
     */
    final public void refreshLayerList() 
    {
      final int nb_elements=viewer.getLegendItems().size();
      
      listPanel.removeAll();      
      // One grid row per entry; GridLayout(0,1) for an empty legend is valid because the column
      // count is not zero.
      listPanel.setLayout(new GridLayout(nb_elements,1));   
      
      // The copy is not reversed, so the order on screen equals the list order.
      ArrayList<Layer> layers=new ArrayList<>(viewer.getLegendItems());
      
      int position=0;
                   
      for(final Layer layer:layers)
      {
          JPanel panel = new JPanel(new BorderLayout());
          JPanel panelLeft=new JPanel(new BorderLayout());          
          
          // Only the legend flag changes here, so the legend is recomputed and repainted without
          // recalculating map shapes.
          final JCheckBox checkVisibleLegende=new JCheckBox("Show", layer.isVisibleInLegende());
          checkVisibleLegende.addActionListener(new ActionListener()
          { 
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  layer.setVisibleInLegende(checkVisibleLegende.isSelected());              
                  viewer.recomputeLegend();              
                  viewer.repaint();
              }
          });
          
          final JLabel label = new JLabel(layer.getColorHolder().getDescription()+" ("+layer.getName()+")");
          label.setOpaque(true);          
          
          Color c=layer.getColorHolder().getTilingColor();
          label.setBackground(c);      
          // perceived brightness decides whether the text is drawn white or black
          double brightness=Math.sqrt(0.3 * (c.getRed() * c.getRed()) +  0.587 * (c.getGreen() * c.getGreen()) +  0.114 * (c.getBlue() * c.getBlue()));            
          if (brightness<130) label.setForeground(Color.WHITE); else label.setForeground(Color.BLACK);    
          
          label.addMouseListener(new MouseAdapter() 
          {              
              @Override
              public void mouseClicked(MouseEvent me)
              {           
                  // Kept so Cancel can undo the live previews applied below.
                  final Color originalColor = layer.getColorHolder().getColor();     
                  final JColorChooser colorChooser = new JColorChooser(layer.getColorHolder().getColor());
                  
                  ColorSelectionModel model = colorChooser.getSelectionModel();                  
                  // Each chooser change is applied to the holder at once and the viewer repainted,
                  // without flagging a map update.
                  model.addChangeListener(new ChangeListener() {
                      @Override
                        public void stateChanged(ChangeEvent evt) {
                            ColorSelectionModel model = (ColorSelectionModel)evt.getSource();
                            layer.getColorHolder().setColor(model.getSelectedColor());
                            viewer.repaint();                            
                        }
                    });
                  colorChooser.setVisible(true);
                  // Modal, so this returns only once OK or Cancel is pressed. OK stores the color
                  // and recolors the label, picking white text when brightness falls under 130;
                  // Cancel restores originalColor.
                  JDialog dialog = JColorChooser.createDialog(LegendeOrganizerPanel.this, "Choose a Color", true, colorChooser, 
                                                                                 new ActionListener() {
                                                                                     @Override
                        public void actionPerformed(ActionEvent ae) {
                            layer.getColorHolder().setColor(colorChooser.getColor());              
                            viewer.repaint();
                            Color c=layer.getColorHolder().getTilingColor();
                            label.setBackground(c);      
                            double brightness=Math.sqrt(0.3 * (c.getRed() * c.getRed()) +  0.587 * (c.getGreen() * c.getGreen()) +  0.114 * (c.getBlue() * c.getBlue()));            
                            if (brightness<130) label.setForeground(Color.WHITE); else label.setForeground(Color.BLACK);
                            viewer.repaint();
                        }
                    },
                                                                                 new ActionListener() {
                                                                                     @Override
                      public void actionPerformed(ActionEvent ae)  {
                          layer.getColorHolder().setColor(originalColor);          
                          viewer.repaint();
                      }
                  });
                  dialog.setVisible(true);
              }              
          }
          );      
          
          JPanel panelOrder=new JPanel(new GridLayout(2,1));
          JButton buttonUP=new JButton("UP");
          JButton buttonDown=new JButton("DOWN");
          
          // Row 0 is list index 0, so UP there wraps the entry to the end, shown at the bottom.
          // DOWN on the last row wraps it to index 0, shown at the top.
          if (position==0) buttonUP.setText("BOTTOM");
          if (position==viewer.getLegendItems().size()-1) buttonDown.setText("TOP");
          
          // GridLayout ignores these BorderLayout constraints; UP sits above DOWN only because it
          // is added first.
          panelOrder.add(buttonUP,BorderLayout.NORTH);
          panelOrder.add(buttonDown,BorderLayout.SOUTH);
          
          panel.add(panelOrder, BorderLayout.EAST);
          
        buttonUP.addActionListener(new ActionListener() 
              { 
                @Override
                public void actionPerformed(ActionEvent ae) 
                { 
                    try {
                        Layer thislayer=layer;                        
                        
                        int position=-1;
                        // Identity search for the entry's current index, since earlier moves may
                        // have shifted it.
                        for(int i=0;i<viewer.getLegendItems().size();i++) if (viewer.getLegendItems().get(i)==thislayer) { position=i; break; }
                        
                        // First entry: append it to the end and move the pointer down size-1 rows
                        // of two button heights each. Example: 3 entries with 25 px buttons move
                        // it (25*2)*2 = 100 px.
                        if (position==0)
                        {
                          viewer.getLegendItems().remove(position);  
                          viewer.getLegendItems().add(thislayer);                                                           

                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation(); 
                        
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() + (buttonDown.getHeight() * 2) * (viewer.getLegendItems().size()-1)));                                                    
                        }
                        else
                        {
                          // Otherwise the entry moves one index earlier, one row higher, and the
                          // pointer rises by one row.
                          viewer.getLegendItems().remove(position);  
                          viewer.getLegendItems().add(position-1,thislayer);                                              

                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation(); 
                        
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() - (buttonDown.getHeight() * 2)));                          
                        }
                        
                    } catch (AWTException ex) {
                        Logger.getLogger(LegendeOrganizerPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // Reached even when the Robot cannot be created, so the order already
                        // changed is shown; no shape recalculation happens here.
                        viewer.repaint();
                        refreshLayerList();                     
                        listPanel.repaint();                        
                    }
                }
              }
              ); 
          
          buttonDown.addActionListener(new ActionListener() 
              { 
                @Override
                public void actionPerformed(ActionEvent ae) 
                { 
                    try {
                        Layer thislayer=layer;                        
                        int position=-1;
                        for(int i=0;i<viewer.getLegendItems().size();i++) if (viewer.getLegendItems().get(i)==thislayer) { position=i; break; }
                        
                        // Last entry: move it to index 0 and raise the pointer by size-1 rows.
                        if (position==viewer.getLegendItems().size()-1)
                        {
                          viewer.getLegendItems().remove(position);  
                          viewer.getLegendItems().add(0,thislayer);                                                           

                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation(); 
                        
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() - (buttonDown.getHeight() * 2) * (viewer.getLegendItems().size()-1)));
                        }
                        else
                        {
                          // Otherwise the entry moves one index later, one row lower, and the
                          // pointer drops one row.
                          viewer.getLegendItems().remove(position);  
                          viewer.getLegendItems().add(position+1,thislayer);                                              

                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation();                         
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() + (buttonDown.getHeight() * 2)));                                                                              
                        }
                        
                    } catch (AWTException ex) {
                        Logger.getLogger(LegendeOrganizerPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        viewer.repaint();
                        refreshLayerList();                     
                        listPanel.repaint();
                    }
                }
              }
              );
          
          // The checkbox fills panelLeft, which sits west of the color label in the row.
          panelLeft.add(checkVisibleLegende,BorderLayout.CENTER);
          
          panel.add(panelLeft,BorderLayout.WEST);         
          panel.add(label,BorderLayout.CENTER);
            
          listPanel.add(panel);
          
          position++;
      }
      // Rows were added after removeAll, so revalidate lays them out before the repaint.
      listPanel.revalidate();      
      listPanel.repaint();
    }
}
