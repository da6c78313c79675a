/*
 * Selects nodes, ways and relations from an input container by matching their tag strings against
 * include and exclude lists, and copies the elements that pass into an output container. filter()
 * first records whether each list is non-empty, then runs pass on every element of each enabled
 * kind. Callers set the input, the lists and the kinds before calling filter.
 */
package view.filter;

import model.Node;
import model.OSMContainer;
import model.OSMRelation;
import model.Tags;
import model.Way;

public class Filter {

	protected String[] included;
	protected String[] excluded;
	/**
	 * These choose which element kinds filter() examines; all default to false, so nothing is
	 * copied until one is enabled.
	 */
	protected boolean affectNodes, affectWays ,affectRelations;
	protected OSMContainer inputContainer;
	protected OSMContainer outputContainer;
	/**
	 * Set only by filter(); a pass call made before any filter() sees both false and accepts
	 * everything.
	 */
	protected boolean checkInclude,checkExclude;

	public Filter() {
		this.outputContainer =new OSMContainer();
	}
	
	/**
	 * Adds passing elements to the existing output container without clearing it, so a second call
	 * adds to the earlier results.
	 */
	public void filter() {
		
		checkInclude=(included!=null && included.length>0);
		checkExclude=(excluded!=null && excluded.length>0);
		
		if (affectNodes) {
			for (Node node : inputContainer.getNodes().values()) {

				if (pass(node.getTags()))
					outputContainer.put(node);
			}
		}
		
		
		if (affectWays) {
			for (Way way : inputContainer.getWays().values()) {

				if (pass(way.getTags()))
					outputContainer.put(way);
			}
		}
		
		if (affectRelations) {
			for (OSMRelation relation : inputContainer.getRelations().values()) {

				if (pass(relation.getTags()))
					outputContainer.put(relation);
			}
		}
	}
	
	public boolean isAffectNodes() {
		return affectNodes;
	}
	public boolean isAffectWays() {
		return affectWays;
	}
	public boolean isAffectRelations() {
		return affectRelations;
	}
	
	public void setAffectNodes(boolean affectNodes) {
		this.affectNodes = affectNodes;
	}
	
	public void setAffectWays(boolean affectWays) {
		this.affectWays = affectWays;
	}
	public void setAffectRelations(boolean affectRelations) {
		this.affectRelations = affectRelations;
	}
	public String[] getExcludedTags() {
		return excluded;
	}

	public String[] getIncludedTags() {
		return included;
	}

	public void setIncluded(String[] included) {
		this.included =included;
	}
	public void setExcluded(String[] excluded) {
		this.excluded =excluded;
	}
	
	public void setInputContainer(OSMContainer inputContainer) {
		this.inputContainer = inputContainer;
	}
	
	/**
	 * Returns a one-element array around the single output container.
	 */
	public OSMContainer[] getOutputContainer() {
		return new OSMContainer[]{outputContainer};
	}
	
	public OSMContainer getInputContainer() {
		return inputContainer;
	}
	
	/**
	 * Exclusion is checked first and matching is by substring. With excluded {"building"} and
	 * included {"highway"}, a tag "highway=primary" passes, but an element that also has
	 * "building=yes" fails. Without an include list every element that is not excluded passes, and
	 * untagged elements pass only when no include list is set. Any exception during matching
	 * prints the tags and rejects the element.
	 */
	public boolean pass(Tags tags) {
		
		if (tags == null) {
			if (checkInclude)
				return false;
			else
				return true;
		}
		
		try {
			if(checkExclude)	
				for (String tag : tags.tagList()) {
					for (String excludedTag : excluded) {
						if (tag.contains(excludedTag)) {
							return false;
						}
					}
				}
			if(checkInclude)
				for (String tag : tags.tagList()) {
					for (String includedTag : included) {
						if (tag.contains(includedTag)) {
							return true;
						}
					}
				}
			else
				return true;
			
			return false;
		} catch (Exception e) {
			System.err.println("tags: " + tags);
			return false;
		}
	}
}
