package org.openstreetmap.gui.jmapviewer.source;

/**
 * Marker interface for tile sources used as background (base) layer.
 *
 */
public interface BackgroundSource extends TileSourceX {

}
