/*
 * Holds one latitude/longitude pair, built from plain numbers, an AWT or JTS point, or another
 * position. Every constructor reads y as latitude and x as longitude, except the Point constructor
 * when it is told to swap.
 */
package model;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.awt.geom.Point2D;

public class GeoPosition implements GeoPosition2D {

    double lat, lon;

    public GeoPosition(double latitude, double longitude) {
        this.lat = latitude;
        this.lon = longitude;
    }

    public GeoPosition(Point2D point) {
        this.lat = point.getY();
        this.lon = point.getX();
    }

    public GeoPosition(GeoPosition2D geoPosition2D) {
        this.lat = geoPosition2D.getLatitude();
        this.lon = geoPosition2D.getLongitude();
    }

    public GeoPosition(Coordinate coordinate) {
        this.lat = coordinate.y;
        this.lon = coordinate.x;
    }

    /**
     * With switchcoordinates true, x becomes latitude and y longitude; readSHP always passes
     * false.
     */
    public GeoPosition(Point point, boolean switchcoordinates) {
        if (!switchcoordinates) {
            this.lat = point.getY();
            this.lon = point.getX();
        } else {
            this.lat = point.getX();
            this.lon = point.getY();
        }
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    @Override
    public String toString() {
        return "GeoPosition(lat:" + lat + ",lon:" + lon + ")";
    }

}
