/*
 * Stand-in for the GeoTools/GeoAPI type of this name (no registry here serves GeoTools): a
 * coordinate reference system, held as a proj4j CRS (x = easting or longitude).
 */
package org.opengis.referencing.crs;

public class CoordinateReferenceSystem {

    private final org.locationtech.proj4j.CoordinateReferenceSystem crs;

    public CoordinateReferenceSystem(org.locationtech.proj4j.CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public org.locationtech.proj4j.CoordinateReferenceSystem getProj4jCRS() {
        return crs;
    }

    @Override
    public String toString() {
        return crs.getName() + " " + crs.getParameterString();
    }
}
