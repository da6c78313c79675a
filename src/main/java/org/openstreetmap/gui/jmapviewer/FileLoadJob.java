package org.openstreetmap.gui.jmapviewer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileLoaderListener;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.source.RTile;
import org.openstreetmap.gui.jmapviewer.source.TileSourceX;

/**
 * Loads one tile: from the cache directory of the loader if the file is there (and, with the age
 * check of the cache on, not older than the loader's maximum file age), else from the source's
 * URL, saving the bytes in the cache directory. The overlapping pixels of the source are cut from
 * each side. The listener is told when the tile is finished.
 */
public class FileLoadJob implements Runnable {

	final TileSourceX source;
	final TileCache cache;
	final int tilex;
	final int tiley;
	final int zoom;
	final LocalTileLoader loader;
	final TileLoaderListener listener;

	public FileLoadJob(TileSourceX source, TileCache cache, int tilex, int tiley, int zoom, LocalTileLoader loader,
			TileLoaderListener listener) {
		this.source = source;
		this.cache = cache;
		this.tilex = tilex;
		this.tiley = tiley;
		this.zoom = zoom;
		this.loader = loader;
		this.listener = listener;
	}

	@Override
	public void run() {
		RTile tile = cache.getTile(source, zoom, tilex, tiley);
		// A tile that left the cache before its turn is not loaded; the map asks for it again.
		if (tile == null)
			return;
		File file = getTileFile();
		BufferedImage image = null;
		try {
			// The file's age in milliseconds is compared with getMaxFileAge. Without the cache's
			// age check, any existing file counts as fresh.
			boolean tooOld = cache.checkTileAge() && file.exists()
					&& System.currentTimeMillis() - file.lastModified() > loader.getMaxFileAge();
			if (file.exists() && !tooOld)
				image = decode(Files.readAllBytes(file.toPath()));
			// Reached when the file is missing, too old or not an image.
			if (image == null)
				image = loadFromServer(file);
		} catch (Exception e) {
			// Any failure, from disk or server, ends here, and the tile is still finished with the
			// error image.
			System.err.println("Tile " + tile + " not loaded: " + e);
		}
		boolean success = image != null;
		// The image is set before loaded, so a painter that sees loaded also sees this image.
		tile.setImage(success ? image : source.getImageError());
		tile.loading = false;
		tile.loaded = true;
		// The listener is called on failure too, so the map repaints either way.
		listener.tileLoadingFinished(tile, success);
	}

	public File getTileFile() {
		// For example "12_2150_1350.png" in the loader's cache directory.
		return new File(loader.getCacheDirBase(), zoom + "_" + tilex + "_" + tiley + "." + source.getTileType());
	}

	/**
	 * Downloads the tile; an existing file is revalidated as the source's update mode asks, and
	 * kept when the server has nothing newer or cannot be reached.
	 */
	private BufferedImage loadFromServer(File file) throws IOException {
		// The ETag is kept beside the tile as "<tile file>.etag".
		File etagFile = new File(file.getPath() + ".etag");
		HttpURLConnection urlConn = (HttpURLConnection) new URL(source.getTileUrl(zoom, tilex, tiley)).openConnection();
		loader.prepareHttpUrlConnection(urlConn);
		if (file.exists()) {
			TileSource.TileUpdate update = source.getTileUpdate();
			if ((update == TileSource.TileUpdate.IfNoneMatch || update == TileSource.TileUpdate.ETag) && etagFile.exists())
				urlConn.setRequestProperty("If-None-Match", new String(Files.readAllBytes(etagFile.toPath()), LocalTileLoader.ETAG_CHARSET));
			if (update == TileSource.TileUpdate.IfModifiedSince || update == TileSource.TileUpdate.LastModified)
				urlConn.setIfModifiedSince(file.lastModified());
		}
		try {
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// Touching the file restarts its age, so the age check does not ask again at once.
				file.setLastModified(System.currentTimeMillis());
				return decode(Files.readAllBytes(file.toPath()));
			}
			byte[] data;
			try (InputStream in = urlConn.getInputStream()) {
				data = in.readAllBytes();
			}
			BufferedImage image = decode(data);
			// A response that is not an image is never written; the catch below falls back to an
			// existing file.
			if (image == null)
				throw new IOException("no image at " + urlConn.getURL());
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			String etag = urlConn.getHeaderField("ETag");
			if (etag != null)
				Files.write(etagFile.toPath(), etag.getBytes(LocalTileLoader.ETAG_CHARSET));
			return image;
		} catch (IOException e) {
			// On any I/O failure, an existing file is used even when it is too old.
			if (file.exists())
				return decode(Files.readAllBytes(file.toPath()));
			throw e;
		}
	}

	/**
	 * Decodes the image and cuts the overlapping pixels from each side, e.g. 262 px with 3
	 * overlapping pixels give 256 px.
	 */
	private BufferedImage decode(byte[] data) throws IOException {
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(data));
		// Bytes that no reader can decode give null rather than an exception.
		if (read == null)
			return null;
		int o = loader.getOverlappingPixels();
		// An overlap of half the size or more gives a width of zero or less, and BufferedImage
		// throws; run catches this as a failed load.
		BufferedImage image = new BufferedImage(read.getWidth() - 2 * o, read.getHeight() - 2 * o, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Drawing at (-o, -o) drops the left and top overlap; the right and bottom overlap fall
		// outside the image.
		g.drawImage(read, -o, -o, null);
		g.dispose();
		return image;
	}
}
