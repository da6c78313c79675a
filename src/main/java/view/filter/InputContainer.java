/*
 * Marks pipeline steps that read one output container, chosen by index, from a HasOutput source.
 */
package view.filter;

import model.OSMContainer;

public interface InputContainer {

	public boolean hasInputContainer();
	
	public void setInputContainer(HasOutput source, int index);
	public HasOutput getSource();
	public OSMContainer getSourceContainer();
	public void calculateAsLeaves();
}
