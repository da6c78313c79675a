package org.openstreetmap.gui.jmapviewer.interfaces;

import java.io.IOException;

/**
 * Defines an interface for a tile server source.
 * 
 */
public interface TileSource {

    /**
     * Names the header-driven checks a source can ask for before replacing a cached tile; None
     * means no such check is requested.
     */
    public enum TileUpdate {

        /**
         * Constant names must stay as they are, because callers compare the value returned by
         * getTileUpdate against these constants.
         */
        IfNoneMatch, ETag, IfModifiedSince, LastModified, None

    }

    /**
     * @return maximium zoom level for this tile source
     */
    int getMaxZoom();

    /**
     * @return minimum zoom level for this tile source
     */
    int getMinZoom();

    /**
     * @return the type of {@link TileUpdate} check that this tile source
     * requires to see, if a new tile is available (to replace the old one)
     */
    TileUpdate getTileUpdate();

    /**
     * @return source Name of the tile source to display in URL and logging
     */
    String getName();

    /**
     * Returns the URL for a specific tile.
     * 
     * @param zoom Zoom level
     * @param tilex Tile x coordinate
     * @param tiley Tile y coordinate
     * @return URL for the given tile
     * @throws java.io.IOException if any.
     */
    String getTileUrl(int zoom, int tilex, int tiley) throws IOException;

    /**
     * @return Type of the tile in standard suffix _xy.type
     */
    String getTileType();
    
    /**
     * @return preferred tile size of the source - default: 256
     */
    public int getTileSize();
   
}
