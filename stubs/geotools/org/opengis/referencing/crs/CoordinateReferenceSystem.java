/*
 * Stand-in for the GeoTools/GeoAPI type of this name (no registry here serves GeoTools): a
 * coordinate reference system, held as a proj4j CRS (x = easting or longitude), and whether its
 * axes are latitude first instead.
 */
package org.opengis.referencing.crs;

public class CoordinateReferenceSystem {

    private final org.locationtech.proj4j.CoordinateReferenceSystem crs;
    private final boolean latitudeFirst;

    public CoordinateReferenceSystem(org.locationtech.proj4j.CoordinateReferenceSystem crs, boolean latitudeFirst) {
        this.crs = crs;
        this.latitudeFirst = latitudeFirst;
    }

    public boolean isLatitudeFirst() {
        return latitudeFirst;
    }

    public org.locationtech.proj4j.CoordinateReferenceSystem getProj4jCRS() {
        return crs;
    }

    /**
     * Proj4 parameters here; GeoTools gives WKT.
     */
    @Override
    public String toString() {
        return crs.getName() + " " + crs.getParameterString();
    }
}
