package org.openstreetmap.gui.jmapviewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.openstreetmap.gui.jmapviewer.interfaces.TileLoaderListener;
import org.openstreetmap.gui.jmapviewer.source.OverlaySource;

/**
 * {@link LocalTileLoader} for an {@link OverlaySource}, which can also load and
 * cache the legend image of the source.
 */
public class LocalWMSTileLoader extends LocalTileLoader {
	OverlaySource source;

	public LocalWMSTileLoader(TileLoaderListener map, String cachetilesPath, String tilesName,OverlaySource source) {
		super(map, cachetilesPath, tilesName);
		this.source=source;
	}


	/**
	 * The cached legend file is used first; the network is only contacted when it is missing or
	 * unreadable.
	 */
	public BufferedImage getLegendeImage() {
		BufferedImage bi;
		bi=loadLegendeImageFromFile();
		if (bi!=null)
			return bi;
		//no cached load from Web
		bi=loadLegendeImageFromInternet();
		return bi;

	}

	public File getLegendeFile()
	{
		File tileCacheDir = new File(cacheDirBase);
		if (!tileCacheDir.exists())
			tileCacheDir.mkdirs();
		// The file extension follows the source tile type, while loadLegendeImageFromInternet
		// always writes PNG data into this file.
		return new File(tileCacheDir+"/legende."+source.getTileType());


	}

	/**
	 * Loads the image from the given file if it exists.
	 *
	 */
	protected BufferedImage loadLegendeImageFromFile(File file) {
		try {
			if (!file.exists())
				return null;
			return ImageIO.read(file);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inspects the cache dir if there is already a legend image. If
	 * found, it gets loaded and returned.
	 *
	 */
	protected BufferedImage loadLegendeImageFromFile() {
		try {
			File tileFile = getLegendeFile();
			if (!tileFile.exists())
				return null;
			return ImageIO.read(tileFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	private BufferedImage loadLegendeImageFromInternet() {
		try {
			String[] urls=source.getLegendeUrl();
			if (urls==null)
				return null;
			// Slots for failed downloads stay null and are skipped when stacking.
			BufferedImage[] images=new BufferedImage[urls.length];
			int maxwidth=0;
			int height=0;
			for (int i = 0; i < urls.length; i++) {
				try {
					URL url = new URL(urls[i]);
					System.out.println("LoadLegend: "+url);

					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
					byte[] buffer = loadImageInBuffer(urlConn);
					if (buffer!=null)
					{//Save image
						File file=getLegendeFile();
						// Each part is written next to the legend file as part<i>.<type> using a
						// backslash separator, then read back to decode it.
						file=new File(file.getParent()+"\\part"+i+"."+source.getTileType());
						saveImageToFile(buffer, file);
						images[i]=loadLegendeImageFromFile(file);

						if (images[i]!=null)
						{
							// The combined legend is as wide as the widest part and as tall as all
							// parts together, e.g. parts 100x20 and 80x30 give 100x50.
							maxwidth=Math.max(maxwidth, images[i].getWidth());
							height+=images[i].getHeight();
						}
					}

				} catch (MalformedURLException ex) {
					// A failure on one URL is logged and the loop moves on to the remaining parts.
					Logger.getLogger(LocalWMSTileLoader.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IOException ex) {
					Logger.getLogger(LocalWMSTileLoader.class.getName()).log(Level.SEVERE, null, ex);
				} catch (Exception ex) {
					Logger.getLogger(LocalWMSTileLoader.class.getName()).log(Level.SEVERE, null, ex);
				}

			}
			// Returns null when no part could be loaded, so no empty image is written to the
			// cache.
			if (maxwidth<1 || height<1)
				return null;
			BufferedImage returnImage=new BufferedImage(maxwidth, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2=returnImage.createGraphics();
			g2.setBackground(Color.WHITE);
			// Narrower parts leave white space on the right instead of black.
			g2.fillRect(0, 0, maxwidth, height);
			int ypos=0;
			for (int i = 0; i < images.length; i++) {
				if (images[i]!=null)
				{
					// Parts are stacked top to bottom in URL order.
					g2.drawImage(images[i], 0, ypos, null);
					ypos+=images[i].getHeight();
				}
			}
			g2.dispose();

			// The stacked image is cached and then reloaded from disk, so the caller gets the same
			// result as a later cache hit.
			ImageIO.write(returnImage, "png", getLegendeFile());
			return loadLegendeImageFromFile();

		} catch (IOException ex) {
			Logger.getLogger(LocalWMSTileLoader.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;

	}


	/**
	 * Reads all data from the {@link java.net.URLConnection} into a byte array.
	 *
	 * @param urlConn {@link java.net.URLConnection} of the image
	 * @return the data read, or null if there was none
	 * @throws IOException in case of any I/O-error
	 */
	protected byte[] loadImageInBuffer(URLConnection urlConn) throws IOException {
		try (InputStream input = urlConn.getInputStream()) {
			// available() is only a size hint for the buffer; the loop reads until end of stream.
			ByteArrayOutputStream bout = new ByteArrayOutputStream(input.available());
			boolean finished = false;
			byte[] buffer = new byte[2048];
			do {
				int read = input.read(buffer);
				if (read < 0) {
					finished = true;
				} else {
					bout.write(buffer, 0, read);
				}
			} while (!finished);

			// An empty response gives null rather than an empty array, which makes the caller skip
			// that part.
			if (bout.size() == 0)
				return null;
			return bout.toByteArray();
		}
	}

	/**
	 * Saves the byte array to the given file, creating its parent directory if needed.
	 *
	 * @param rawData the raw image data (compressed)
	 * @param file the target file
	 * @throws Exception if the data could not be saved
	 */
	protected void saveImageToFile(byte[] rawData, File file) throws Exception {
		try {

			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
		  }
			// The stream is closed also if write throws; the error is rethrown with only its
			// message kept.
			try (FileOutputStream f = new FileOutputStream(file)) {
				f.write(rawData);
			}
		} catch (Exception e) {
			throw new Exception("Failed to save image content: " + e.getLocalizedMessage()); // $NON-NLS-1$
		}
	}


	@Override
	public int getOverlappingPixels() {
		return source.getOverlappingPixels();
	}

}
