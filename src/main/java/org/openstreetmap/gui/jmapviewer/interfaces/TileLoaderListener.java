package org.openstreetmap.gui.jmapviewer.interfaces;

import org.openstreetmap.gui.jmapviewer.source.RTile;

/**
 * Listener class if somebody wants to get notified if a tile finished loading
 * or the {@link TileCache} which shall be used
 * 
 */
public interface TileLoaderListener {

    /**
     * Informs the {@link TileLoaderListener}, that the {@link RTile} given is
     * loaded and painted to the screen
     * 
     * @param tile that has been loaded
     * @param success loading process is true when success or false
     */
    void tileLoadingFinished(RTile tile, boolean success);

    /**
     * @return the {@link TileCache} that is used by this Loader
     */
    TileCache getTileCache();

}
