package org.openstreetmap.gui.jmapviewer.interfaces;

/**
 * Creates the jobs that load tiles of a {@link TileSource}.
 */
public interface TileLoader {

    /**
     * @param tileSource the source of the tile
     * @param tilex the x index of the tile
     * @param tiley the y index of the tile
     * @param zoom the zoom level
     * @return a job that loads the tile when it runs
     */
    Runnable createTileLoaderJob(TileSource tileSource, int tilex, int tiley, int zoom);
}
