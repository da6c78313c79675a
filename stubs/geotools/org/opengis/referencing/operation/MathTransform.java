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
    private final boolean swapSource;
    private final boolean swapTarget;

    /**
     * @param swapSource whether the source axes are latitude first, as proj4j's are not
     * @param swapTarget the same for the target
     */
    public MathTransform(CoordinateTransform transform, boolean swapSource, boolean swapTarget) {
        this.transform = transform;
        this.swapSource = swapSource;
        this.swapTarget = swapTarget;
    }

    /**
     * Transforms x and y of the coordinate in place.
     */
    public void transform(Coordinate c) throws TransformException {
        try {
            ProjCoordinate result = transform.transform(swapSource ? new ProjCoordinate(c.y, c.x) : new ProjCoordinate(c.x, c.y), new ProjCoordinate());
            c.x = swapTarget ? result.y : result.x;
            c.y = swapTarget ? result.x : result.y;
        } catch (RuntimeException e) {
            throw new TransformException("cannot transform " + c, e);
        }
    }
}
