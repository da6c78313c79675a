/*
 * Base class for pipeline view panels: each instance takes the next id from a static counter
 * shared by all subclasses and keeps the frame it belongs to.
 */
package view.filter;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class ViewPanel extends JPanel {
	
	private static int idcounter = 0;
	protected int id = idcounter++;
	
	protected final ViewFrame frame;
	
	public ViewPanel(ViewFrame frame, LayoutManager lm) {
		super(lm);
		this.frame =frame;
	}

	public ViewPanel(ViewFrame frame) {
		this.frame =frame;
	}
	
	public int getID() {
		return id;
	}
	
	public abstract String getComponentName();
	
	@Override
	public String toString() {
		// Converting the panel to a string yields its component name.
		return getComponentName();
	}
	
	public abstract void resetCalculation();
	
	public ViewFrame getViewFrame() {
		return frame;
	}
}
