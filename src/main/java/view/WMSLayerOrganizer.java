/*
 * Builds a side panel that controls the WMS overlay layers held by the MapViewer. At the top is a
 * slider for the background overlay alpha, in the middle one tab per layer shows its legend image,
 * and at the bottom a scrolling list has one row per layer with visibility, alpha and reorder
 * controls. The viewer's layer list is the shared state: row controls change layer properties or
 * reorder that list directly, then ask the viewer to adjust its overlay and repaint.
 * refreshLayerList rebuilds every row and tab from the current list, and the reorder buttons call
 * it again so the rows follow the new order.
 */
package view;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import view.shapes.layer.wms.OverlayLayer;

public class WMSLayerOrganizer extends JPanel  {

	/**
	 * The viewer whose layer list and overlay alpha this panel reads and writes; it is assigned
	 * before refreshLayerList first runs in the constructor.
	 */
	MapViewer viewer;
	/**
	 * Holds one row per layer and is emptied and refilled on every refresh.
	 */
	JPanel listPanel;
	JTabbedPane tabs =new JTabbedPane();
	JPanel panelOrder;
	JPanel panelSlider;
	TitledBorder borderSlider;
	JSlider sliderAlpha;

	public WMSLayerOrganizer(final MapViewer viewer) {

		tabs.setBorder(new TitledBorder("Legende"));
		
		panelOrder= new JPanel(new BorderLayout());
		panelOrder.setBorder(new TitledBorder("Ordering"));
		
		setLayout(new BorderLayout());
		panelOrder.add(new JLabel("TOP -- last painted"), BorderLayout.NORTH);
		panelOrder.add(new JLabel("BOTTOM -- first painted"), BorderLayout.SOUTH);
		
		this.viewer =viewer;
		
		listPanel = new JPanel();
		
		panelOrder.add(new JScrollPane(listPanel),BorderLayout.CENTER);
		
		add(panelOrder, BorderLayout.SOUTH);
		
		add(tabs, BorderLayout.CENTER);
		
		panelSlider = new JPanel(new BorderLayout());
		// Alpha is a float fraction shown as a truncated percentage, e.g. 0.357 becomes 35%.
		borderSlider= new TitledBorder("Overlay alpha = " + (int)(viewer.getBackGroundOverlayAlpha()*100f)+ "%");
		panelSlider.setBorder(borderSlider);
		
		sliderAlpha = new  JSlider(JSlider.HORIZONTAL);
		sliderAlpha.setMaximum(100);
		// The slider range 0..100 maps onto alpha 0..1.
		sliderAlpha.setValue((int)(viewer.getBackGroundOverlayAlpha()*100f));
				
		panelSlider.add(sliderAlpha, BorderLayout.NORTH);
		
		add(panelSlider, BorderLayout.NORTH);
		
		sliderAlpha.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent ce) {
				// Converts the slider value back to a fraction, e.g. 42 becomes 0.42; the title is
				// then rebuilt from the viewer's stored value, and the viewer is flagged for a map
				// update before the repaint is requested.
				viewer.setBackGroundOverlayAlpha((float) sliderAlpha.getValue()/100f);
				borderSlider.setTitle("Overlay alpha = " + (int)(viewer.getBackGroundOverlayAlpha()*100f)+ "%");
				panelSlider.repaint();
				viewer.needMapUpdate();
				viewer.repaint();
			}
		});
		
		
		
		// Rows are built once here; later changes to the layer list need another refreshLayerList
		// call.
		refreshLayerList();
	}
	
	public final void refreshLayerList() {
		
		// With no layers this is 0, which GridLayout accepts because the column count is 1.
		int nb_elements =viewer.getWMSLayers().size();
		listPanel.removeAll();
		listPanel.setLayout(new GridLayout(nb_elements, 1));
		
		// Each tab's component name is its layer name (set below), so remembering it lets the same
		// layer's legend tab be reselected after the tabs are rebuilt.
		String selectedName = "";
		if(tabs.getSelectedComponent()!=null)
			selectedName =tabs.getSelectedComponent().getName();
		tabs.removeAll();
		
		// A reversed copy puts the last painted layer in the first row, matching the "TOP -- last
		// painted" label, while the viewer's own list stays in painting order.
		final ArrayList<OverlayLayer> layers = new ArrayList<OverlayLayer>(viewer.getWMSLayers());
		Collections.reverse(layers);
		
			
		// Row index in display order; row 0 holds the viewer's last layer.
		int position=0;
		for (final OverlayLayer layer : layers) {
			
			JPanel panel = new JPanel(new BorderLayout());
			
			
			JPanel panelLeft = new JPanel(new BorderLayout());
			
			final JCheckBox checkVisible = new JCheckBox("Show", layer.isVisible());
			checkVisible.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent ae) {
					// Visibility changes also recompute the legend, which alpha changes do not.
					layer.setVisible(checkVisible.isSelected());
					viewer.needToAdjustBackgroundOverlay();
					viewer.recomputeLegend();
					viewer.repaint();
					
				}
			});
			
			final JLabel label=new JLabel(layer.getName() +" ("+(int)(layer.getAlpha()*100f)+"%)");
			
			final JSlider bar = new  JSlider(JSlider.HORIZONTAL);
			bar.setMaximum(100);
			bar.setValue((int) (100f* layer.getAlpha()));
			
			bar.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent ce) {
					// Same 0..100 to 0..1 mapping as the overlay slider, and the label is
					// refreshed from the stored alpha.
					layer.setAlpha((float)bar.getValue()/100f);
					viewer.needToAdjustBackgroundOverlay();
					viewer.repaint();
					label.setText(layer.getName() +" ("+(int)(layer.getAlpha()*100f)+"%)");
				}
			});
			
			
			JPanel panelOrder = new JPanel(new GridLayout(2, 1));
			
			final JButton buttonUP = new JButton("UP");
			final JButton buttonDown = new JButton("DOWN");
			
			// UP on the top row and DOWN on the bottom row wrap to the other end, so their
			// captions name the destination. With three layers the top row is viewer index 2, and
			// UP moves it to index 0, the first painted.
			if(position==0)
				buttonUP.setText("BOTTOM");
			if(position==viewer.getWMSLayers().size()-1)
				buttonDown.setText("TOP");
			
			panelOrder.add(buttonUP,BorderLayout.NORTH);
			panelOrder.add(buttonDown,BorderLayout.SOUTH);
			
			panel.add(panelOrder, BorderLayout.EAST);
			
			buttonUP.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					try {
						// Uses the snapshot taken at refresh time, so a lone layer cannot move;
						// the return is inside try, so the finally block still refreshes.
						if(layers.size()<2)
							return;
						
						OverlayLayer thislayer = layer;
						

						// Searches the viewer's live list by identity rather than equals, since
						// the list may have changed since this row was built.
						int position = -1;
						for (int i = 0; i < viewer.getWMSLayers().size(); i++) {
							if(viewer.getWMSLayers().get(i)== thislayer ){
								position = i;
								break;
							}
						}

						// Last in painting order is the top row, so it wraps to the bottom of the
						// stack.
						if(position == viewer.getWMSLayers().size()-1 ){
							//drawing order
							viewer.getWMSLayers().remove( position );
							viewer.getWMSLayers().add(0, thislayer);
							
							// The Robot moves the pointer after the moved row so repeated clicks
							// keep acting on the same layer. A row is taken as two button heights;
							// wrapping moves down size-1 rows, e.g. three layers with 20-pixel
							// buttons moves 80 pixels.
							Point p =MouseInfo.getPointerInfo().getLocation();
							
							Robot r = new Robot();
							r.mouseMove((int)p.getX(),(int) (p.getY()+buttonDown.getHeight()*2*(viewer.getWMSLayers().size()-1 )));
						}else{
						
						// One row up in the display is one step later in painting order, index
						// position+1.
						viewer.getWMSLayers().remove( position );
						viewer.getWMSLayers().add(position+1, thislayer);
						
						Point p =MouseInfo.getPointerInfo().getLocation();
						
						Robot r = new Robot();
						r.mouseMove((int)p.getX(),(int) (p.getY()-buttonDown.getHeight()*2));
						}
						
					} catch (AWTException ex) {
						Logger.getLogger(WMSLayerOrganizer.class.getName()).log(Level.SEVERE, null, ex);
					} finally {
						viewer.needToAdjustBackgroundOverlay();
						viewer.repaint();
						refreshLayerList();
						listPanel.repaint();
					}
				}
			});
			buttonDown.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					// This check sits before try, so with a lone layer the click returns without a
					// refresh.
					if(layers.size()<2)
						return;
					
					try {
						OverlayLayer thislayer = layer;
						

						int position = -1;
						for (int i = 0; i < viewer.getWMSLayers().size(); i++) {
							if(viewer.getWMSLayers().get(i)== thislayer ){
								position = i;
								break;
							}
						}

						// Index 0 is painted first and shown in the bottom row, so it wraps to the
						// end of the list, the top.
						if(position == 0 ){
							//drawing order
							viewer.getWMSLayers().remove( position );
							viewer.getWMSLayers().add(thislayer);
							
							Point p =MouseInfo.getPointerInfo().getLocation();
							
							Robot r = new Robot();
							r.mouseMove((int)p.getX(),(int) (p.getY()-buttonDown.getHeight()*2*(viewer.getWMSLayers().size()-1 )));
						}else{
						
						viewer.getWMSLayers().remove( position );
						// One step earlier in painting order shows one row lower, so the pointer
						// moves down by one row.
						viewer.getWMSLayers().add(position-1, thislayer);
						
						Point p =MouseInfo.getPointerInfo().getLocation();
						
						Robot r = new Robot();
						r.mouseMove((int)p.getX(),(int) (p.getY()+buttonDown.getHeight()*2));
						}
					} catch (AWTException ex) {
						Logger.getLogger(WMSLayerOrganizer.class.getName()).log(Level.SEVERE, null, ex);
					} finally {
						viewer.needToAdjustBackgroundOverlay();
						viewer.repaint();
						refreshLayerList();
						listPanel.repaint();
					}
				}
			});
			
			panelLeft.add(checkVisible, BorderLayout.WEST);
						
			JPanel panelWest = new JPanel(new BorderLayout());
			
			label.setVerticalAlignment(JLabel.BOTTOM);
			
			panelWest.add(label, BorderLayout.NORTH);
			panelWest.add(bar, BorderLayout.CENTER);
			panelWest.add(panelLeft, BorderLayout.WEST);
			
			panel.add(panelWest, BorderLayout.WEST);
			
			panel.setBorder(new LineBorder(Color.white));
			listPanel.add(panel);
			position++;
			
			JLabel ilabel;
			// A layer without a legend image gets an "N/A" tab instead.
			if(layer.getLegende()!=null)
				ilabel = new JLabel(new ImageIcon(layer.getLegende()));
			else
				ilabel =new JLabel("N/A");
			JScrollPane imagePanel= new JScrollPane(ilabel);
			imagePanel.setName(layer.getName());
			tabs.add(imagePanel);
			
			// Reselects the tab chosen before the rebuild; if several layers share that name, the
			// last one wins.
			if(layer.getName().equals(selectedName))
				tabs.setSelectedIndex(tabs.getComponentCount()-1);
		}
		// Components were removed and added, so revalidation is needed for the layout to take up
		// the new rows and tabs.
		listPanel.revalidate();
		tabs.revalidate();
		listPanel.repaint();
	}
}
