package org.openstreetmap.gui.jmapviewer.interfaces;

import org.openstreetmap.gui.jmapviewer.source.RTile;

/**
 * Provides an interface for memory caches to be used in {@link TileLoader}s and JMapViewer. If you want to use your own
 * caching method, you need to implement this interface.
 * 
 */
public interface TileCache {

    /**
     * Method to get a tile from the cache.
     * 
     * @param source The {@link TileSource}
     * @param zoom The zoom level
     * @param tilex The x value
     * @param tiley The y value
     * @return The tile if found in cache
     */
    RTile getTile(TileSource source, int zoom, int tilex, int tiley);

    /**
     * Method to put a tile into the cache.
     * 
     * @param tile the tile to be added
     */
    void addTile(RTile tile);

    /**
     * Returns the number of tiles in this cache.
     * 
     * @return number of tiles in cache
     */
    int getTileCount();

    /**
     * Checks, whether the age of the tiles is checked.
     * 
     * @return <code>true</code> if age ot he tiles is checked, false if not
     */
    boolean checkTileAge();

    /**
     * Enables or disables the checking of the age of the tiles.
     * 
     * @param useTileAge <code>true</code> if age ot he tiles shall be checked, false if not
     */
    void setcheckTileAge(boolean useTileAge);

    /**
     * Removes all tiles from the cache.
     */
    void clear();
}
