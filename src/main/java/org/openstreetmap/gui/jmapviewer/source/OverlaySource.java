/*
 * Adds legend URLs and a transparency flag to a background source.
 */
package org.openstreetmap.gui.jmapviewer.source;

public interface OverlaySource extends BackgroundSource {
	public String[] getLegendeUrl();
	boolean hasTransparentBackground();
}
