package org.openstreetmap.gui.jmapviewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileLoader;
import org.openstreetmap.gui.jmapviewer.interfaces.TileLoaderListener;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.source.TileSourceX;

/**
 * Implementation of {@link org.openstreetmap.gui.jmapviewer.interfaces.TileLoader}
 * that creates {@link FileLoadJob}s working on a local tile cache directory.
 */
public class LocalTileLoader implements TileLoader {

	private static final Logger log = Logger.getLogger(LocalTileLoader.class.getName());

	/** charset used for saving the ETag in a file */
	public static final Charset ETAG_CHARSET = Charset.forName("UTF-8");

	/** one day time in milliseconds */
	public static final long FILE_AGE_ONE_DAY = 1000L * 60 * 60 * 24;
	/** one week time in milliseconds */
	public static final long FILE_AGE_ONE_WEEK = FILE_AGE_ONE_DAY * 7;
	/** The user agent string used by the HTTP connection */
	public static String USER_AGENT = null;


	/** The Accept header to send to tile servers */
	public static String ACCEPT = "text/html, image/png, image/jpeg, image/gif, */*";

	/** Path to the directory used to make the tile cache persistent */
	protected String cacheDirBase;

	/** maximum allowed age in milliseconds for a cached image before it is retrieved again */
	public long maxCacheFileAge = FILE_AGE_ONE_DAY * 30;

	/** minimum time in milliseconds after which a cached tile should be revalidated */
	public long recheckAfter = FILE_AGE_ONE_DAY * 30;

	/** Default white tile */

	public final BufferedImage WHITE256 = createWhiteTile();

	/**
	 * Fully transparent 256x256 tile shared by all instances; WHITE256 by contrast is built per
	 * instance.
	 */
	public static final BufferedImage TRANSPARENT256 = createTransparent();

	protected TileLoaderListener listener;

	/**
	 * Creates the loader and its cache directory (cachetilesPath/tilesName).
	 *
	 * @param map the TileController.
	 */
	public LocalTileLoader(TileLoaderListener map,String cachetilesPath,String tilesName){
            listener=map;
            String path=cachetilesPath;
            // Appends the separator only when missing, so "cache" and "cache/" both give
            // "cache/name".
            if (!path.endsWith(File.separator))
                path=path+File.separator;
            path=path+tilesName;

            // If the directory cannot be created, the failure is printed and the relative path
            // "tiles" is used instead, so construction never throws for this reason.
            try {
			File cacheDir = new File(path);
			if (!cacheDir.exists()) {
				if (!cacheDir.mkdirs()) {
					throw new IOException("Can not create directory for storing map tiles at " + cacheDir.getAbsolutePath());
				}
				System.out.println("Created new directory for map tiles at " + cacheDir.getAbsolutePath());
			}

			// Stored as an absolute path so later file lookups do not depend on the working
			// directory.
			cacheDirBase = cacheDir.getAbsolutePath();
		} catch (Exception e) {
			cacheDirBase = "tiles"; // $NON-NLS-1$
			e.printStackTrace();
		}
	}

	public FileLoadJob createTileLoaderJob(TileSourceX source, TileCache cache, int tilex, int tiley, int zoom) {
		return new FileLoadJob(source, cache, tilex, tiley, zoom, this, listener);
	}


	/**
	 * Returns the time until which the image files should be cached on disk,
	 * specified as the maximum file age.
	 *
	 * @return the maximum file age in milliseconds
	 */
	public long getMaxFileAge() {
		return maxCacheFileAge;
	}

	/**
	 * Does nothing; the maximum file age is not changed.
	 *
	 * @param maxFileAge in milliseconds
	 */
	public void setCacheMaxFileAge(long maxFileAge) {
	}

	/**
	 * Get tile cache directory as <code>String</code>
	 * 
	 * @return the tile cache directory
	 */
	public String getCacheDirBase() {
		return this.cacheDirBase;
	}

	/**
	 * Set the tile cache directory
	 *
	 * @param tileCacheDir tile cache directory
	 */
	public void setTileCacheDir(String tileCacheDir) {
		// The result of mkdirs is not checked; the path is stored even if the directory could not
		// be created.
		File dir = new File(tileCacheDir);
		dir.mkdirs();
		this.cacheDirBase = dir.getAbsolutePath();
	}

	public int getOverlappingPixels() {		
		return 0;
	}

	/**
	 * Prepares the HTTP Connection.
	 *
	 * @param urlConn the HttpURLConnection
	 */
	protected void prepareHttpUrlConnection(HttpURLConnection urlConn) {
		// The User-agent header is sent only once USER_AGENT has been set.
		if (USER_AGENT != null) {
			urlConn.setRequestProperty("User-agent",USER_AGENT);
		}

		urlConn.setRequestProperty("Accept", ACCEPT);

	}

	/**
	 * Only the overload taking a TileSourceX and a TileCache builds jobs; this one always throws.
	 */
	@Override
	public Runnable createTileLoaderJob(TileSource tileSource, int tilex, int tiley, int zoom) {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	private static BufferedImage createWhiteTile() {
		BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		return bi;
		
	}

	private static BufferedImage createTransparent() {
		BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		//White with alpha
		g.setColor(new Color(255,255,255,0));
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		return bi;
	}

}
