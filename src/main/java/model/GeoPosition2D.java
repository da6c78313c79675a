/*
 * Read-only access to a position's latitude and longitude.
 */
package model;

public interface GeoPosition2D {

    public double getLatitude();

    public double getLongitude();
}
