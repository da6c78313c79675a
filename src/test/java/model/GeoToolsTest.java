/*
 * Checks GeoTools against reference values: projection to UTM zone 32N and back, a square built in
 * metres, a known distance, and the repair of a self-crossing polygon into valid parts. The
 * boolean of toUTM picks the axis order of the Point2D: with false x is read as latitude, with
 * true x is read as longitude. The equal results for the two orders in the first test show this.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.Point2D;

import org.junit.Test;

public class GeoToolsTest {

    @Test
    public void utmRoundTripAndKnownDistance() throws Exception {
        GeoTools gt = new GeoTools(9.73, 52.37);
        // ETRS89 / UTM 32N of (9.0, 52.35029335) by cs2cs: 500000, 5800000
        Coordinate c = gt.toUTM(new Point2D.Double(52.35029335, 9.0), false);
        assertEquals(500000, c.x, 0.01);
        assertEquals(5800000, c.y, 0.01);
        assertEquals(c, gt.toUTM(new Point2D.Double(9.0, 52.35029335), true));

        Polygon square = gt.getQuadratUTM(52.37, 9.73, 300);
        // Four corners plus the repeated first point make five points, and 300 m by 300 m gives
        // the 90000 m² area.
        assertEquals(5, square.getNumPoints());
        assertEquals(90000, square.getArea(), 1e-6);
        // Back in WGS 84, x is the longitude, and the centroid falls on the point the square was
        // built around, so the square is centred there.
        Geometry global = gt.toGlobal(square);
        Coordinate centre = global.getCentroid().getCoordinate();
        assertEquals(9.73, centre.x, 1e-6);
        assertEquals(52.37, centre.y, 1e-6);

        // Hannover to Braunschweig in UTM 32N by cs2cs: 55.466 km
        Coordinate hannover = gt.toUTM(new Point2D.Double(9.7320, 52.3759), true);
        Coordinate braunschweig = gt.toUTM(new Point2D.Double(10.5268, 52.2689), true);
        // distance is in metres and is divided by 1000 for kilometres; the 0.01 tolerance allows
        // 10 m.
        assertEquals(55.466, hannover.distance(braunschweig) / 1000, 0.01);
    }

    @Test
    public void validateKeepsBothLobesOfASelfCrossingPolygon() {
        GeometryFactory gf = new GeometryFactory();
        // A bowtie crossing itself at (1, 1); its shoelace terms 0, -4, 4 and 0 cancel, so the raw
        // polygon has area 0.
        Polygon bowtie = gf.createPolygon(new Coordinate[]{new Coordinate(0, 0), new Coordinate(2, 2),
            new Coordinate(2, 0), new Coordinate(0, 2), new Coordinate(0, 0)});
        assertFalse(bowtie.isValid());

        Geometry valid = GeoTools.validate(bowtie);
        assertTrue(valid.isValid());
        assertEquals(2, valid.getNumGeometries());
        // Each lobe is a triangle with base 2 and height 1, of area 1, so a total of 2 shows that
        // both lobes survived.
        assertEquals(2, valid.getArea(), 1e-9);
    }
}
