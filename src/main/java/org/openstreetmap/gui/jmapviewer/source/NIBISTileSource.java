/*
 * Builds preconfigured tile sources for one map service. Each source is fixed to a base URL, an
 * optional package id, an optional node id and a comma-separated layer list. Static factory
 * methods create an instance and set its zoom limits. The nested Data enum calls nine of these
 * factories once, when Data is first used, and keeps the resulting instances, so every caller that
 * goes through Data shares them.
 */
package org.openstreetmap.gui.jmapviewer.source;

import java.util.GregorianCalendar;

public class NIBISTileSource extends MyWMSTileSource
{
    /**
     * Holds the package id exactly as passed, including null; null means no PKGID parameter was
     * appended to the requests.
     */
    protected String PKGID;
    /**
     * Each constant wraps the instance its factory returned, so a change to that instance, such as
     * a zoom limit, is seen by every holder of the constant.
     */
    public enum Data
	{
		GRUNDWASSER_OBERFLAECHE(NIBISTileSource.GRUNDWASSER_OBERFLAECHE()),
		GRUNDWASSER_DURCHLASS_OF(NIBISTileSource.GRUNDWASSER_DURCHLASS_OF()),
		GRUNDWASSER_POTLIN_50k(NIBISTileSource.GRUNDWASSER_POTLIN_50K()),
	    GRUNDWASSERLEITER(NIBISTileSource.GRUNDWASSER_LEITEROF()),
	    VERSIEGELUNG2005(NIBISTileSource.VERSIEGELUNG2005()),
		NEIGUNG(NIBISTileSource.NEIGUNG()),
		DGM(NIBISTileSource.DGM12()),
		DGM500(NIBISTileSource.DGM500()),
	    DGM2000(NIBISTileSource.DGM2000());
		
		private final NIBISTileSource source;
		
		private Data(NIBISTileSource tileSource) {
			this.source = tileSource;
		}
		
		public NIBISTileSource getSource() {
			return source;
		}
	}
    
    /**
     * Reports an opaque background for every source built here, whatever its layer list.
     */
    @Override
	public boolean hasTransparentBackground() {
		return false;
	}
    
    public NIBISTileSource(String name, String url, String pkgID, String layer)
    {	
    	super(name, url );
    	
    	PKGID = pkgID;
    	if (pkgID != null) {
	    	requestTile += "&PKGID="+pkgID;
	    	requestLegende += "&PKGID="+pkgID;
    	}
    	layers = layer;
    	GregorianCalendar cal = new GregorianCalendar();
    	copyright = "© "+cal.get(GregorianCalendar.YEAR)+" NIBIS/LBEG";	
    	randPixel=3;
    }
    
    /**
     * Runs the four-argument constructor first, so a PKGID parameter comes before NODEID. For
     * VERSIEGELUNG2005, pkgID is null and nodeID is "496", so only "&NODEID=496" is appended.
     */
    public NIBISTileSource(String name, String url, String pkgID, String nodeID, String layer)
    {
    	this(name, url, pkgID, layer);
    	
    	if (nodeID != null) {
    		requestTile += "&NODEID="+nodeID;
    		requestLegende += "&NODEID="+nodeID;
    	}
    }
    
    
   
    /**
	 * @return a human-readable description for the current object, includes also 
	 * information from super-class
	 */
	public String toString()
	{
		return "NIBIS("+super.toString()+")";
	}
	
	public static NIBISTileSource GRUNDWASSER_OBERFLAECHE()
	{
		// Here the node id is part of the base URL, and only "&PKGID=23" is appended; the layer
		// string requests three layers in one call.
		return new NIBISTileSource("Grundwasser_oberflaeche" , "http://nibis.lbeg.de/net3/public/ogc.ashx?NODEID=55&", "23", "L323,L164,L14");
	}
	
	public static NIBISTileSource GRUNDWASSER_DURCHLASS_OF()
	{
		NIBISTileSource s = new NIBISTileSource("Grundwasser_durchlass_of" , "http://nibis.lbeg.de/net3/public/ogc.ashx?NODEID=53&", "23", "L12");
		// Assigns the inherited field after construction, so the limit applies only to this
		// instance.
		s.minZoom = 4;
		return s;
	}
	
	public static NIBISTileSource GRUNDWASSER_NEUBILDUNG()
	{
		return new NIBISTileSource("Grundwasser_neubildung" , "http://nibis.lbeg.de/net3/public/ogc.ashx?NODEID=55&", "23", "L280");
	}
	
	public static NIBISTileSource GRUNDWASSER_LEITEROF()
	{
		return new NIBISTileSource("Grundwasser_leiter_of" , "http://nibis.lbeg.de/net3/public/ogc.ashx?NODEID=60&", "23", "L19");
	}
	
	public static NIBISTileSource GRUNDWASSER_POTLIN_50K()
	{
		NIBISTileSource source = new NIBISTileSource("Grundwasser_PotLin50k" , "http://nibis.lbeg.de/net3/public/ogc.ashx?NodeId=330&", "23", "L123,L323,L254,L255");
		source.minZoom = 12;
		return source;
	}
	
	public static NIBISTileSource VERSIEGELUNG2005()
	{
		// Passes a null package id and gives the node id separately, so the base URL carries no
		// node id of its own.
		NIBISTileSource s = new NIBISTileSource("Versiegelung 2005" , "http://nibis.lbeg.de/net3/public/ogc.ashx?", null, "496", "L403");
		s.minZoom = 11;
		return s;
	}
	
	public static NIBISTileSource NEIGUNG()
	{
		NIBISTileSource s = new NIBISTileSource("Neigung" , "http://nibis.lbeg.de/net3/public/ogc.ashx?", null, "651", "L543");
		// Uses the setter rather than the field, unlike the other factories.
		s.setMinZoom(11);
		return s;
	}
	
	public static NIBISTileSource DGM12()
	{
		NIBISTileSource s = new NIBISTileSource("Hoehenmodell12m" , "http://nibis.lbeg.de/net3/public/ogc.ashx?", null, "893", "L731");
		s.minZoom = 12;
		return s;
	}
	
	public static NIBISTileSource DGM500()
	{
		NIBISTileSource s = new NIBISTileSource("Hoehenraster500" , "http://nibis.lbeg.de/net3/public/ogc.ashx?", null, "895", "L733");
		// Narrows the inherited zoom bounds to 11 through 12.
		s.maxZoom = 12;
		s.minZoom = 11;
		return s;
	}
	
	public static NIBISTileSource DGM2000()
	{
		NIBISTileSource s = new NIBISTileSource("Hoehenraster2000" , "http://nibis.lbeg.de/net3/public/ogc.ashx?", null, "894", "L732");
		// Caps the source zoom at 10 while the minimum zoom is 4.
		s.maxSourceZoom = 10;
		s.minZoom = 4;
		return s;
	}
    
}
