package org.openstreetmap.gui.jmapviewer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.source.RTile;

/**
 * {@link TileCache} holding the most recently used tiles in memory. All methods are synchronized,
 * because loader threads read it while the map paints.
 */
public class MemoryTileCache implements TileCache {

	private int cacheSize = 200;
	private boolean checkTileAge = false;

	/** access order, so the eldest entry is the least recently used one */
	private final LinkedHashMap<String, RTile> tiles = new LinkedHashMap<String, RTile>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, RTile> eldest) {
			// Eviction happens only on put, so a lowered cacheSize shrinks the map one addTile at
			// a time.
			return size() > cacheSize;
		}
	};

	private static String key(TileSource source, int zoom, int tilex, int tiley) {
		// Tiles are keyed by source name, so two sources with the same name share entries.
		return source.getName() + "/" + zoom + "/" + tilex + "/" + tiley;
	}

	@Override
	public synchronized RTile getTile(TileSource source, int zoom, int tilex, int tiley) {
		// A lookup counts as a use and protects the tile from eviction.
		return tiles.get(key(source, zoom, tilex, tiley));
	}

	@Override
	public synchronized void addTile(RTile tile) {
		tiles.put(key(tile.getSource(), tile.getZoom(), tile.getXtile(), tile.getYtile()), tile);
	}

	@Override
	public synchronized int getTileCount() {
		return tiles.size();
	}

	@Override
	public synchronized boolean checkTileAge() {
		return checkTileAge;
	}

	@Override
	public synchronized void setcheckTileAge(boolean useTileAge) {
		checkTileAge = useTileAge;
	}

	@Override
	public synchronized void clear() {
		tiles.clear();
	}

	/**
	 * @param cacheSize the number of tiles kept; the least recently used go first
	 */
	public synchronized void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
}
