/*
 * A window with tabs for layer order, legend and overlays, all built on the shared MapViewer. Each
 * tab's list is refreshed when that tab becomes selected. Closing only hides the frame, so it can
 * be shown again.
 */
package view;

import java.awt.BorderLayout;
import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LayerFrame extends JFrame {

	

	private final JTabbedPane tabs  = new JTabbedPane();
	private final LayerOrganizerPanel layers;
	private final LegendeOrganizerPanel legend;
	private final WMSLayerOrganizer overlays;
	
	public LayerFrame(final MapViewer mapviewer) throws HeadlessException {
		super("Layer Ordering");
		layers = new LayerOrganizerPanel(mapviewer);
		tabs.add("Layer", layers);
		legend = new LegendeOrganizerPanel(mapviewer);
		tabs.add("Legend", legend);
		overlays = new WMSLayerOrganizer(mapviewer);
		tabs.add("Overlay", overlays);
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		// The indices follow the order in which the tabs were added: 0 is layers, 1 is legend and
		// 2 is overlays.
		tabs.addChangeListener( new ChangeListener(){

			public void stateChanged(ChangeEvent ce) {
				if (LayerFrame.this.tabs.getSelectedIndex()==0) {
					layers.refreshLayerList();
				}else if (LayerFrame.this.tabs.getSelectedIndex()==1) {
					legend.refreshLayerList();		
				}else if (LayerFrame.this.tabs.getSelectedIndex()==2) {
					overlays.refreshLayerList();		
				}

				
			}});
	}

	public LayerOrganizerPanel getLayers() {
		return layers;
	}
	
	public LegendeOrganizerPanel getLegend() {
		return legend;
	}
	
	/**
	 * setSelectedIndex fires the listener only when the selection changes, so this explicit
	 * refresh covers a tab that is already selected.
	 */
	public void showLayers(){
		tabs.setSelectedIndex(0);
		layers.refreshLayerList();
	}

	public void showLegend(){
		tabs.setSelectedIndex(1);
		legend.refreshLayerList();		
	}

	public void showOverlays(){
		tabs.setSelectedIndex(2);
		overlays.refreshLayerList();		
	}
	
	
	

}
