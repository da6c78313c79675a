/*
 * Fills map tiles with a single colour instead of loading them. The constructor paints a 256-pixel
 * image in the given colour, or in blue when none is given. Each job made for a tile looks the
 * tile up in the listener's cache, puts a freshly painted image of that colour on it, marks it
 * loaded and notifies the listener. The shown cache, file-age and ETag overrides return fixed
 * values or do nothing, so they read and write no files.
 */
package org.openstreetmap.gui.jmapviewer.unused;

import control.StartParameter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.openstreetmap.gui.jmapviewer.LocalTileLoader;
import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileLoaderListener;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.source.RTile;

import view.MapViewer;

public class ColoredTileLoader extends LocalTileLoader {
	/**
	 * Shared by the loader and all of its jobs. Each run assigns a new image here, so
	 * loadOrUpdateTile and loadTileFromFile use whichever image was painted last.
	 */
	BufferedImage image;
	/**
	 * After construction this is never null, because initImage replaces null with blue.
	 */
	Color c;
    public ColoredTileLoader(TileLoaderListener map, Color c) {
        // Hands the superclass the cache location from the start parameters and the fixed name
        // "color", then stores the map as the listener that jobs notify.
        super(map,StartParameter.TILE_CACHE,"color");
        this.c=c;
        initImage(c);
        this.listener = map;
    }
    
    public ColoredTileLoader(MapViewer map, String TILE_CACHE, Color c) {
        super(map,TILE_CACHE,"color");
        this.c=c;
        initImage(c);
        this.listener = map;
    }
    
    
    /**
     * Creates the image only if none exists, then fills it with the colour and draws a line from
     * the top-left corner to (200,200). Images painted later by run carry no such line.
     */
    private void initImage(Color c) {
    	
    	if(image == null) {
    	image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
    	}
    	// The parameter is reassigned and then stored, so a null colour argument ends up as blue
    	// in the field.
    	if(c==null) {
    		c=Color.BLUE;
    	}
    	this.c=c;
		Graphics g = image.getGraphics();
		
		g.setColor(c);
		g.fillRect(0, 0, 256, 256);
		g.drawLine(0,0,200,200);
		g.dispose();
    }
    @Override   
    public FileLoadJob createTileLoaderJob(final TileSource source, final int tilex, final int tiley, final int zoom) {
        return new FileLoadJob(source, tilex, tiley, zoom);
    }
	
    /** Job, der die Kachel einfarbig füllt. Das Ergebnis wird dann über den Callback in der Map dargestellt.
     */
    protected class FileLoadJob implements Runnable {
    	InputStream input = null;
        int tilex;
        int tiley;
    	int zoom;

    	RTile tile;
    	TileSource source;
		File tileCacheDir;
    	File tileFile=null;
    	boolean fileTilePainted=false;

		public FileLoadJob(final TileSource source, final int tilex, final int tiley, final int zoom) {
            this.source = source;
    		this.tilex = tilex;
    		this.tiley = tiley;
    		this.zoom = zoom;
    	}
    	
        public void run() {
        	TileCache cache = listener.getTileCache();
        	// Holding the cache lock for the lookup, the update and the listener call keeps other
        	// code that locks the same cache from seeing a half-updated tile. If no tile is cached
        	// for these coordinates, the job ends without notifying the listener.
        	synchronized (cache) {
        		tile = cache.getTile(source, tilex, tiley, zoom);
        		if (tile == null) return;
        		
                image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
                Graphics g = image.getGraphics();            
                g.setColor(c);
                g.fillRect(0, 0, 256, 256);                
                g.dispose();
                tile.setImage(image);
                // Clears loading before setting loaded, then reports success while still inside
                // the lock.
                tile.loading = false;           
                tile.loaded = true;
                listener.tileLoadingFinished(tile, true);
        	}
        }
    	
        /**
         * Works on the tile field, which stays null until run has found a tile.
         */
        protected void loadOrUpdateTile() {
        	tile.setImage(image);
        	tile.setLoaded(true);
        	listener.tileLoadingFinished(tile, true);
        }
    	   

        /**
         * Reports success without reading any file.
         */
        protected boolean loadTileFromFile() {
        	tile.setImage(image);
        	
        	return true;
        }

        /**
         * Soll abfragen ob auf dem Server eine neuere Kachel existiert
         * Hier "nur" zum Überladen
		 * @throws IOException 
         */
        protected boolean isOsmTileNewer(long fileAge) throws IOException {		
			// Always reports the cached tile as current, so no server is asked.
			return false;
		}

        /**
         * Im Header der Online-Ressource sollte ein Etag vorhanden sein, mit der man
         * eine Änderung eruieren kann
		 * @throws IOException 
         */
        protected boolean hasOsmTileETag (String eTag) throws IOException {		
        	return false;
        }

    	/**
    	 * Builds the path from the cache directory, the name "color" and the source's tile type;
    	 * for a type of "png" the file name is "color.png".
    	 */
    	public File getTileFile() {
    		return new File(tileCacheDir+"/"+"color"+"."+source.getTileType());
    	}

    	/**
    	 * Saving the tile data and the ETag does nothing, and no stored ETag is ever returned.
    	 */
    	protected void saveTileToFile(byte[] rawData) {}
    	protected void saveETagToFile(String eTag) {}
    	protected String loadETagfromFile()  {return null;}
    }

	@Override
	public long getMaxFileAge() {
		// A fixed age of 1000; the setter below ignores whatever value it is given.
		return 1000;
	}

	@Override
	public void setCacheMaxFileAge(long maxFileAge) {}
	@Override
	public String getCacheDirBase() {
		// Returns no cache directory, and setting one has no effect.
		return null;
	}

	@Override
	public void setTileCacheDir(String tileCacheDir) {}

	
	public Color getColor() {
		return c;
	}
}
