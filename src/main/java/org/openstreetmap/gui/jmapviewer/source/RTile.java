package org.openstreetmap.gui.jmapviewer.source;

import java.awt.image.BufferedImage;

/**
 * A tile of a source at zoom/x/y. Loader threads set the image first, then loaded, so a painter
 * that sees loaded also sees the image.
 */
public class RTile {

	private final TileSourceX source;
	private final int xtile;
	private final int ytile;
	private final int zoom;
	private volatile BufferedImage image;
	/**
	 * Loaders and TilePanel write these fields directly. The image must be written first and
	 * loaded afterwards.
	 */
	public volatile boolean loaded = false;
	/**
	 * Set before the loader job is queued and cleared when it finishes.
	 */
	public volatile boolean loading = false;

	public RTile(TileSourceX source, int xtile, int ytile, int zoom) {
		this.source = source;
		this.xtile = xtile;
		this.ytile = ytile;
		this.zoom = zoom;
	}

	public TileSourceX getSource() {
		return source;
	}

	public int getXtile() {
		return xtile;
	}

	public int getYtile() {
		return ytile;
	}

	public int getZoom() {
		return zoom;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	@Override
	public String toString() {
		// Requires a source; a null source throws here.
		return "RTile(" + source.getName() + " " + zoom + "/" + xtile + "/" + ytile + ")";
	}
}
