package org.openstreetmap.gui.jmapviewer;

/**
 * Spherical Mercator projection of the OSM tiles: world pixels at a zoom level to latitude and
 * longitude in degrees and back, and distances on the earth.
 */
public class OsmMercator1 {

	/** tiles of 256 pixels */
	public static final OsmMercator1 MERCATOR_256 = new OsmMercator1(256);

	/** radius of the earth in metres (WGS 84 equator) */
	public static final double EARTH_RADIUS = 6378137;

	private final int tileSize;

	private OsmMercator1(int tileSize) {
		this.tileSize = tileSize;
	}

	/** width and height of the world in pixels at this zoom */
	public double getMaxPixels(int zoom) {
		// For example, 256 at zoom 0 and 1024 at zoom 2.
		return tileSize * Math.pow(2, zoom);
	}

	public double lonToX(double lon, int zoom) {
		return getMaxPixels(zoom) * (lon + 180) / 360;
	}

	public double latToY(double lat, int zoom) {
		double sin = Math.sin(Math.toRadians(lat));
		// y grows southward, and lat 0 gives half the world height. At lat ±90 the log diverges.
		return getMaxPixels(zoom) * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
	}

	/**
	 * x is a whole world pixel, so positions are resolved to one pixel.
	 */
	public double xToLon(int x, int zoom) {
		return 360.0 * x / getMaxPixels(zoom) - 180;
	}

	public double yToLat(int y, int zoom) {
		// This inverts latToY: y 0 is about 85.05 degrees north.
		double n = Math.PI * (1 - 2.0 * y / getMaxPixels(zoom));
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * Great-circle distance between the two points in metres.
	 */
	public double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine on a sphere of EARTH_RADIUS; 1 degree of longitude at the equator gives about
		// 111319 m.
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
