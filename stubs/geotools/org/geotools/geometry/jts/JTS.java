/*
 * Stand-in for the GeoTools class of this name (no registry here serves GeoTools): transforms a
 * JTS geometry with a MathTransform.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public class JTS {

    /**
     * @return a transformed copy; the geometry given stays as it is
     */
    public static Geometry transform(Geometry geom, MathTransform transform) throws TransformException {
        Geometry result = (Geometry) geom.clone();
        for (Coordinate c : result.getCoordinates()) {
            transform.transform(c);
        }
        result.geometryChanged();
        return result;
    }
}
