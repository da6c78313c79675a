/*
 * Stand-in for the GeoTools/GeoAPI type of this name (no registry here serves GeoTools): the
 * transform between two coordinate reference systems, done by proj4j.
 */
package org.opengis.referencing.operation;

import com.vividsolutions.jts.geom.Coordinate;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

public class MathTransform {

    private final CoordinateTransform transform;

    public MathTransform(CoordinateTransform transform) {
        this.transform = transform;
    }

    /**
     * Transforms x and y of the coordinate in place.
     */
    public void transform(Coordinate c) throws TransformException {
        try {
            ProjCoordinate result = transform.transform(new ProjCoordinate(c.x, c.y), new ProjCoordinate());
            c.x = result.x;
            c.y = result.y;
        } catch (RuntimeException e) {
            throw new TransformException("cannot transform " + c, e);
        }
    }
}
