/*
 * Stand-in for the GeoTools/GeoAPI type of this name (no registry here serves GeoTools): the
 * schema of a shapefile, of which only the coordinate reference system is asked for.
 */
package org.opengis.feature.simple;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureType {

    private final CoordinateReferenceSystem crs;

    public SimpleFeatureType(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    /**
     * @return the CRS of the .prj file, null without one
     */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
