/*
 * Splits nodes and ways like Filter but keeps the rejected ones in a second container instead of
 * dropping them. Both containers are cleared at the start of each run, so results never
 * accumulate.
 */
package view.filter;

import model.Node;
import model.OSMContainer;
import model.Way;

public class Switch extends Filter{

	/**
	 * Receives every examined node or way that fails pass; getOutsorted exposes it.
	 */
	OSMContainer sortedOut;
	
	public Switch() {
		super();
		sortedOut=new OSMContainer();
	}
	
	@Override
	public void filter() {
		
		sortedOut.clear();
		outputContainer.clear();
		
		checkInclude=(included!=null && included.length>0);
		checkExclude=(excluded!=null && excluded.length>0);
		
		if (affectNodes) {
			for (Node node : inputContainer.getNodes().values()) {

				if (pass(node.getTags()))
					outputContainer.put(node);
				else
					sortedOut.put(node);
			}
		}
		
		
		if (affectWays) {
			for (Way way : inputContainer.getWays().values()) {

				if (pass(way.getTags()))
					outputContainer.put(way);
				else
					sortedOut.put(way);
			}
		}
	}
	
	public OSMContainer getMatches(){
		return outputContainer;
	}
	
	public OSMContainer getOutsorted(){
		return sortedOut;
	}
}
