/*
 * Marks pipeline steps that publish output containers, each with a label at the same index.
 */
package view.filter;

import model.OSMContainer;

public interface HasOutput {
	
	public OSMContainer[] getOutputContainer();
	public String[] getOutputContainerLabel();
	
	public boolean outputContainerFilled();
	public void resetOutputContainer();
	public void prepareOutputContainer() throws LoopException;
}
