/*
 * Builds a scrollable Swing list of the viewer's layers, one row per layer. The rows are shown in
 * reverse of the viewer's list, so the layer painted last sits at the top. Each row holds a
 * checkbox for map visibility, one or two color labels that open a modal color chooser, and
 * UP/DOWN buttons that move the layer one step through the viewer's list, wrapping at either end.
 * Every handler changes the viewer's shared layer list or the layer's color holder in place, then
 * asks the viewer to recompute and repaint. A reorder also rebuilds all rows through
 * refreshLayerList, so no row outlives a reorder.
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
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import view.shapes.Layer;

public class LayerOrganizerPanel extends JPanel 
{

    /**
     * Shared with the viewer: its layer list alone decides the order. Each rebuild reads it, and
     * the UP and DOWN handlers change it in place.
     */
    MapViewer viewer;
    /**
     * Holds one row per layer; every refreshLayerList call empties and refills it.
     */
    JPanel listPanel;
    /**
     * Created hidden; HIDE_ON_CLOSE means closing it keeps the frame for reuse rather than
     * disposing it.
     */
    JFrame framePaintInfoView;
    
    
    public LayerOrganizerPanel(MapViewer viewer) 
    {       
      setLayout(new BorderLayout());      
      add(new JLabel("TOP -- last painted"),BorderLayout.NORTH);
      add(new JLabel("BOTTOM -- first painted"),BorderLayout.SOUTH);

      this.viewer = viewer;      
      
      listPanel = new JPanel();
      JScrollPane scroller = new JScrollPane(listPanel);
      add(scroller, BorderLayout.CENTER);
      
      // viewer and listPanel must already be assigned here, because refreshLayerList reads both.
      refreshLayerList();
      
      framePaintInfoView=new JFrame("PaintInfo");
      framePaintInfoView.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      
      
    }
    
    /**
     * Rebuilds every row from the viewer's current layer list and throws away the previous rows
     * along with their listeners. Being final it cannot be overridden, which matters because the
     * constructor calls it.
     */
    public final void refreshLayerList() 
    {
      final int nb_elements=viewer.getLayers().size();
      
      listPanel.removeAll();      
      // One grid row per layer; with no layers this is GridLayout(0,1), which is allowed because
      // the column count is not zero.
      listPanel.setLayout(new GridLayout(nb_elements,1));      
      
      // A copy is reversed so the viewer's own list, which is its paint order, is left untouched;
      // the first row shown is the last layer painted.
      ArrayList<Layer> layers=new ArrayList<>(viewer.getLayers());
      Collections.reverse(layers);
      
      // Counts displayed rows, not list indices: display row 0 is list index size-1.
      int position=0;
                  
      for(final Layer layer:layers)
      {
          JPanel panel = new JPanel(new BorderLayout());
          JPanel panelLeft=new JPanel(new BorderLayout());          
          
          final JCheckBox checkVisible=new JCheckBox("   ",layer.isVisibleInMap());
          // Visibility is set before the legend and shapes are recomputed so both see the new
          // state; only then is the map flagged for update and repainted.
          checkVisible.addActionListener(new ActionListener()
          { 
            @Override
            public void actionPerformed(ActionEvent ae)
            {   
                layer.setVisibleInMap(checkVisible.isSelected());              
                viewer.recomputeLegend();              
                viewer.recalculateShapes();
                viewer.needMapUpdate();
                viewer.repaint();
            }
          }); 
                                          
          // Shows the holder description with the layer name; for a DoubleColorHolder the text is
          // replaced below by the description alone.
          final JLabel labelOuterColor = new JLabel(layer.getColorHolder().getDescription()+" ("+layer.getName()+")");          
          labelOuterColor.setOpaque(true);          
          
          Color c=layer.getColorHolder().getTilingColor();
          labelOuterColor.setBackground(c);  
          // perceived brightness decides whether the text is drawn white or black
          double brightness=Math.sqrt(0.3 * (c.getRed() * c.getRed()) +  0.587 * (c.getGreen() * c.getGreen()) +  0.114 * (c.getBlue() * c.getBlue()));            
          // Example: pure blue (0,0,255) gives sqrt(0.114*65025), about 86, so the text is white;
          // yellow (255,255,0) gives about 240, so the text is black.
          if (brightness<130) labelOuterColor.setForeground(Color.WHITE); else labelOuterColor.setForeground(Color.BLACK);    
          
          labelOuterColor.addMouseListener(new MouseAdapter() 
          {
            
              @Override
              public void mouseClicked(MouseEvent me)
              {    
                  // Captured before the chooser opens so Cancel can restore it after live previews
                  // have already changed the layer.
                  final Color originalColor = layer.getColorHolder().getColor();     
                  final JColorChooser colorChooser = new JColorChooser(layer.getColorHolder().getColor());                  
                  ColorSelectionModel model = colorChooser.getSelectionModel();
                  // Live preview: each change in the chooser is written to the layer at once and
                  // the map is redrawn, before the user confirms.
                  model.addChangeListener(new ChangeListener() {
                      @Override
                        public void stateChanged(ChangeEvent evt) {
                            ColorSelectionModel model = (ColorSelectionModel)evt.getSource();
                            layer.getColorHolder().setColor(model.getSelectedColor());
                            viewer.needMapUpdate();
                            viewer.repaint();
                        }
                    });
                  colorChooser.setVisible(true);
                  // Modal dialog, so setVisible below blocks until OK or Cancel. OK stores the
                  // chosen color and recolors the label with the same brightness rule; Cancel
                  // writes originalColor back.
                  JDialog dialog = JColorChooser.createDialog(LayerOrganizerPanel.this, "Choose a Color", true, colorChooser, 
                                                                                 new ActionListener() {
                                                                                     @Override
                        public void actionPerformed(ActionEvent ae) {
                            layer.getColorHolder().setColor(colorChooser.getColor());    
                            // The label shows the tiling color read back from the holder after the
                            // new color is set, not the raw chooser color.
                            Color c=layer.getColorHolder().getTilingColor();
                            labelOuterColor.setBackground(c);      
                            double brightness=Math.sqrt(0.3 * (c.getRed() * c.getRed()) +  0.587 * (c.getGreen() * c.getGreen()) +  0.114 * (c.getBlue() * c.getBlue()));            
                            if (brightness<130) labelOuterColor.setForeground(Color.WHITE); else labelOuterColor.setForeground(Color.BLACK);
                            viewer.needMapUpdate();
                            viewer.repaint();
                        }
                    },
                                                                                 new ActionListener() {
                                                                                     @Override
                      public void actionPerformed(ActionEvent ae)  {

                          layer.getColorHolder().setColor(originalColor);        
                          viewer.needMapUpdate();
                          viewer.repaint();
                      }
                  });
                  dialog.setVisible(true);
              }
              
          }
          ); 
          
          JPanel panelColor=new JPanel();
          
          // A double color holder gets two labels side by side. The outer one edits the main
          // color; the inner one, captioned with the layer key, edits the fill color.
          if (layer.getColorHolder() instanceof DoubleColorHolder)
          {
              panelColor.setLayout(new GridLayout(1,2));
              panelColor.add(labelOuterColor);
              labelOuterColor.setText(layer.getColorHolder().getDescription());
              final JLabel labelInnerColor=new JLabel("("+layer.getKey()+")");              
              labelInnerColor.setOpaque(true);
              final DoubleColorHolder dch=(DoubleColorHolder)layer.getColorHolder();
              c=dch.getFillColorTiling();
              labelInnerColor.setBackground(c);
              brightness=Math.sqrt(0.3 * (c.getRed() * c.getRed()) +  0.587 * (c.getGreen() * c.getGreen()) +  0.114 * (c.getBlue() * c.getBlue()));            
              if (brightness<130) labelInnerColor.setForeground(Color.WHITE); else labelInnerColor.setForeground(Color.BLACK);    
              labelInnerColor.addMouseListener(new MouseAdapter() 
              {            
                  @Override
                  public void mouseClicked(MouseEvent me)
                  {              
                      // Same preview, OK and Cancel pattern as the outer label, applied to the
                      // fill color of dch.
                      final Color originalColor = dch.getFillColor();     
                      final JColorChooser colorChooser = new JColorChooser(originalColor);
                      ColorSelectionModel model = colorChooser.getSelectionModel();
                      model.addChangeListener(new ChangeListener() {
                          @Override
                            public void stateChanged(ChangeEvent evt) {
                                ColorSelectionModel model = (ColorSelectionModel)evt.getSource();
                                dch.setFillColor(model.getSelectedColor());
                                viewer.needMapUpdate();
                                viewer.repaint();
                            }
                        });
                      colorChooser.setVisible(true);
                      JDialog dialog = JColorChooser.createDialog(LayerOrganizerPanel.this, "Choose Inner Color", true, colorChooser, 
                                                                                     new ActionListener() {
                                                                                         @Override
                          public void actionPerformed(ActionEvent ae) {
                              dch.setFillColor(colorChooser.getColor());    
                              Color c=dch.getFillColorTiling();
                              labelInnerColor.setBackground(c);      
                              double brightness=Math.sqrt(0.3 * (c.getRed() * c.getRed()) +  0.587 * (c.getGreen() * c.getGreen()) +  0.114 * (c.getBlue() * c.getBlue()));            
                              if (brightness<130) labelInnerColor.setForeground(Color.WHITE); else labelInnerColor.setForeground(Color.BLACK);
                              viewer.needMapUpdate();
                              viewer.repaint();
                          }
                      },
                                                                                     new ActionListener() {
                                                                                         @Override
                          public void actionPerformed(ActionEvent ae)  { 
                                                                                             dch.setFillColor(originalColor);        
                                                                                             viewer.needMapUpdate();
                                                                                             viewer.repaint();
                          }
                      });
                      dialog.setVisible(true);
                  }
              }
              ); 
              panelColor.add(labelInnerColor);
          }
          else
          {
              panelColor.setLayout(new BorderLayout());
              panelColor.add(labelOuterColor,BorderLayout.CENTER);
          }
          
          // GridLayout ignores the BorderLayout constraints given below; UP lands above DOWN
          // purely by the order of the add calls.
          JPanel panelOrder=new JPanel(new GridLayout(2,1));
          JButton buttonUP=new JButton("UP");
          JButton buttonDown=new JButton("DOWN");
          
          // UP on the first row (list index size-1) wraps the layer to index 0, so its caption
          // names where it will go. Likewise, DOWN on the last row wraps the layer to the end of
          // the list.
          if (position==0) buttonUP.setText("BOTTOM");
          if (position==viewer.getLayers().size()-1) buttonDown.setText("TOP");
          
          panelOrder.add(buttonUP,BorderLayout.NORTH);
          panelOrder.add(buttonDown,BorderLayout.SOUTH);
          
          panel.add(panelOrder, BorderLayout.EAST);
          
        buttonUP.addActionListener(new ActionListener() 
              { 
                @Override
                public void actionPerformed(ActionEvent ae) 
                { 
                    try {
                        // The current index is looked up by identity on each click, because
                        // earlier reorders may have moved the layer since this row was built.
                        Layer thislayer=layer;                        
                        
                        int position=-1;
                        for(int i=0;i<viewer.getLayers().size();i++) if (viewer.getLayers().get(i)==thislayer) { position=i; break; }
                        
                        // Already painted last: wrap it to index 0, painted first, which shows as
                        // the bottom row.
                        if (position==viewer.getLayers().size()-1)
                        {
                          viewer.getLayers().remove(position);  
                          viewer.getLayers().add(0,thislayer);  
                          
                          // Robot moves the pointer to follow the moved row, taking a row as two
                          // button heights. Example: with 20 px buttons and 5 layers the pointer
                          // drops 40*4 = 160 px to the bottom row.
                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation(); 
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() + (buttonDown.getHeight() * 2) * (viewer.getLayers().size()-1)));                                                    
                        }
                        else
                        {
                          // Otherwise the layer moves one index later. It is painted one step
                          // later and shows one row higher, so the pointer rises one row.
                          viewer.getLayers().remove(position);  
                          viewer.getLayers().add(position+1,thislayer);                                              
                          
                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation(); 
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() - (buttonDown.getHeight() * 2)));                          
                        }
                        
                    } catch (AWTException ex) {
                        Logger.getLogger(LayerOrganizerPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // Runs even if the Robot cannot be created, so the reorder already applied
                        // still reaches shapes, map and list.
                        viewer.recalculateShapes();
                        viewer.needMapUpdate();
                        viewer.repaint();
                        // All rows are rebuilt because captions and positions depend on the new
                        // order.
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
                        for(int i=0;i<viewer.getLayers().size();i++) if (viewer.getLayers().get(i)==thislayer) { position=i; break; }
                        
                        // Painted first, shown as the bottom row: wrap it to the end of the list,
                        // the top row, and raise the pointer by size-1 rows.
                        if (position==0)
                        {
                          viewer.getLayers().remove(position);  
                          viewer.getLayers().add(thislayer);                                                           

                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation(); 
                        
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() - (buttonDown.getHeight() * 2) * (viewer.getLayers().size()-1)));
                        }
                        else
                        {
                          // Otherwise the layer moves one index earlier, one row lower on screen,
                          // and the pointer follows down one row.
                          viewer.getLayers().remove(position);  
                          viewer.getLayers().add(position-1,thislayer);                                              

                          java.awt.Point p = MouseInfo.getPointerInfo().getLocation();                         
                          Robot r = new Robot();                          
                          r.mouseMove((int) p.getX(), (int)(p.getY() + (buttonDown.getHeight() * 2)));                                                                              
                        }
                        
                    } catch (AWTException ex) {
                        Logger.getLogger(LayerOrganizerPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        viewer.recalculateShapes();
                        viewer.needMapUpdate();
                        viewer.repaint();
                        refreshLayerList();                     
                        listPanel.repaint();
                    }
                  
                }
              }
              ); 
          
          panelLeft.add(checkVisible,BorderLayout.WEST);

          panel.add(panelLeft,BorderLayout.WEST);          
          panel.add(panelColor,BorderLayout.CENTER);
          
          listPanel.add(panel);
           
          position++;
      }
      // Rows were added after removeAll, so revalidate is needed to lay them out again; repaint
      // alone would not.
      listPanel.revalidate();      
      listPanel.repaint();
    }
}
