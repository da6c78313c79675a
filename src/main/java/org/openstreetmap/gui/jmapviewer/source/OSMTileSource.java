package org.openstreetmap.gui.jmapviewer.source;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.openstreetmap.gui.jmapviewer.OsmMercator1;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

/**
 * <p>
 * <b>Slippy Map</b> Tile source for openstreetmap.org
 * </p>
 * <p>
 * Tile coordinate system for a Map of the world at different zoom levels:
 * <ul>
 * <li>
 * Zoom level 0: 1 Tile (1x1):</li>
 * 
 * <pre>
 *  +--+
 *  |  |
 *  +--+
 * </pre>
 * 
 * <li>Zoom level 1: 4 Tiles (2x2): Latitude 0°-90° Longitude °-180° is Tile x=0;y=0</li>
 * 
 * <pre>
 * +-----+-----+
 * |0:0  |1:0  |
 * |     |     |
 * +-----+-----+
 * |0:1  |1:1  |
 * |     |     |
 * +-----+-----+
 * </pre>
 * 
 * <li>Zoom level 2: 16 Tiles (4x4)</li>
 * 
 * <pre>
 * +-----+-----+-----+-----+
 * |0:0  |1:0  |2:0  |3:0  |
 * |     |     |     |     |
 * +-----+-----+-----+-----+
 * |0:1  |1:1  |2:1  |3:1  |
 * |     |     |     |     |
 * +-----+-----+-----+-----+
 * |0:2  |1:2  |2:2  |3:2  |
 * |     |     |     |     |
 * +-----+-----+-----+-----+
 * |0:3  |1:3  |2:3  |3:3  |
 * |     |     |     |     |
 * +-----+-----+-----+-----+
 * </pre>
 * 
 * <li>Zoom level 3: 64 Tiles (8x8)</li>
 * 
 * <pre>
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |0:0  |1:0  |     |     |     |     |     |7:0  |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |0:1  |1:1  |     |     |     |     |     |7:1  |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |     |     |     |     |     |     |     |     |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |     |     |     |     |     |     |     |     |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |     |     |     |     |     |     |     |     |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |     |     |     |     |     |     |     |     |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |0:6  |1:6  |     |     |     |     |     |7:6  |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * |0:7  |1:7  |     |     |     |     |     |7:7  |
 * |     |     |     |     |     |     |     |     |
 * +-----+-----+-----+-----+-----+-----+-----+-----+
 * </pre>
 * 
 * </ul>
 *
 */

public class OSMTileSource implements BackgroundSource
{
	/* ---------------------------------------------------------------------------- */
	/* Members																		*/
	/* ---------------------------------------------------------------------------- */
	/**
	 * The name of the tile source
	 */
	protected String name;
	

	/**
	 * The base url for the tile source
	 */
	protected String url;

	/**
	 * The maximum source (map) zoom level
	 */
	protected int maxSourceZoom = 22;
	
	/**
	 * The minimum zoom level, typical value is 0
	 */
	protected int minZoom = 0;

	  /**
	   * The copyright notice that is to be displayed
	   */
	protected String copyright = "© OpenStreetMap contributors (CC BY-SA)";
	/**
	 * Both tiles are built once per instance at construction and shared by every caller of the
	 * image getters.
	 */
	public final BufferedImage Grau256=createPlaceholdertile();
	public final BufferedImage White256 = createWhiteTile();
	
	/* ------------------------------------------------------------------------ */
	/* Constructors and their helper methods																	*/
	/* ------------------------------------------------------------------------ */
	
	/**
	 * Instantiates a new OSM tile source with given name and the base url
	 * 
	 * @param name
	 *            the name
	 * @param urlPath
	 *            the base url
	 */
	public OSMTileSource(String name, String urlPath)
	{
		super();
		this.name = name;
		url = urlPath;
	}

	   /**
     * Returns the maximal zoom value natively available for
     * displaying at normal scale.
     * 
     * @return Maximal zoom value
     */
	@Override
    public int getMaxZoom() {
        // This always returns 22, whatever maxSourceZoom is set to.
        return 22;
    }

	/**
	 * Returns maximal source (map) zoom level allowed.
	 * 
	 * @return Maximal source (map) zoom value
	 */
	public int getMaxSourceZoom() {
		return maxSourceZoom;
	}

	/**
	 * Returns minimal zoom level allowed.
	 * 
	 * @return Minimal zoom value
	 */
	@Override
	public int getMinZoom() {
		// This returns 0 even when a subclass sets minZoom, so that field has no effect through
		// this getter.
		return 0;
	}

	/**
	 * Returns the name of tile source
	 * 
	 * @return Tile source name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the tile type, for OSM tiles it is "png"
	 * 
	 * @return Tile type
	 */
	@Override
	public String getTileType()
	{
		return "png";
	}

	/**
	 * Returns the update policy for tiles.
	 * 
	 * @return Tile update mode
	 */
	 @Override
	public TileSource.TileUpdate getTileUpdate()
	{
		return TileSource.TileUpdate.IfNoneMatch;
	}

	/**
	 * Returns the tile URL
	 * 
	 * @param zoom
	 *            Tile zoom level
	 * @param x
	 *            Tile X (easting)
	 * @param y
	 *            Tile Y (northing)
	 * @return Tile URL
	 */
	@Override
	public String getTileUrl(int zoom, int x, int y)
	{
		// The URL takes the form base/zoom/x/y.png. For example, base "t", zoom 3, x 2, y 5 gives
		// "t/3/2/5.png", so url must not end in "/".
		return url + '/' + zoom + '/' + x + '/' + y + ".png";
	}
	
	/**
	 * Returns tile size in pixels for one side. OSM typically used 256x256
	 * 
	 * @return Tile size in pixels
	 */
	@Override
	public int getTileSize()
	{
		return 256;
	}
	  /**
     * Returns the number of overlapping pixels.
     * 
     * @return Number of overlapping pixels around a tile
     */
    public
    int getOverlappingPixels() {
        return 0;
    }
    
    /**
     * The copyright notice of the tiles from this source. Can be null
     * 
     * @return Copyright notice
     */
    public
    String getCopyright() {
        return copyright;
    }
    
    /**
     * Sets copyright string for this tile source
     * 
     * @param string Copyright string to display
     */
    @Override
    public 
    void setCopyright(String string) {
    	copyright = string;
    }
       
    /**
	 * Calculates the geographic distance between the two points in meter
	 * 
	 * @param originCoord source coordinate
	 * @param secondCoord destination coordinate
	 * @param longitudeFirst whether x of the coordinates holds the longitude
	 * @return distance in meter
	 */
	@Override
	public double getDistanceMeter(Point2D.Double originCoord, Point2D.Double secondCoord, boolean longitudeFirst)
	{
		if(longitudeFirst) {
		// getDistance takes latitude first. When x holds the longitude, the coordinates are
		// swapped, so lat=y and lon=x.
		return OsmMercator1.MERCATOR_256.getDistance(originCoord.getY(), originCoord.getX(), secondCoord.getY(), secondCoord.getX());
		
		}
		// Here x already holds the latitude and is passed unchanged.
		return OsmMercator1.MERCATOR_256.getDistance(originCoord.getX(), originCoord.getY(), secondCoord.getX(), secondCoord.getY());

	}
	
	/**
	 * Creates a light gray placeholder tile
	 */
	private static  BufferedImage createPlaceholdertile()
	{
		// ARGB with a full fill gives an opaque 256x256 tile that matches getTileSize.
		BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		return bi;
	}
	private static  BufferedImage createWhiteTile()
	{
		BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		return bi;
	}

	@Override
    public  BufferedImage getImageHighZoom() {
    	// High zoom shows white, while loading, low zoom and error all share the gray tile.
    	return White256;
    }



	@Override
    public  BufferedImage getImageLoading() {
    	return Grau256;
    }

	@Override	
	 public  BufferedImage getImageLowZoom() {
	    	return Grau256;
	 }

	
	   @Override	
		 public  BufferedImage getImageError() {
		    	return Grau256;
		 }


}
