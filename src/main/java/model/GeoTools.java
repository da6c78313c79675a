package model;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * UTM helper: converts between WGS 84 (x = longitude, y = latitude) and the UTM zone (WGS 84) of
 * the point given to the constructor, in metres.
 */
public class GeoTools {

    public GeometryFactory gf = new GeometryFactory();
    private final MathTransform toUTM;
    private final MathTransform toWGS84;

    public GeoTools(GeoPosition position) {
        this(position.getLongitude(), position.getLatitude());
    }

    /**
     * Longitude first: fixes the UTM zone of this point.
     */
    public GeoTools(double lon, double lat) {
        // Zones are 6 degrees wide from -180, e.g. lon 9.73 gives floor(189.73 / 6) + 1 = 32. The
        // clamp keeps lon 180 in zone 60 instead of 61.
        int zone = Math.max(1, Math.min(60, (int) Math.floor((lon + 180) / 6) + 1));
        // North uses 326xx and south uses 327xx, with the zone padded to two digits: zone 32 north
        // is "EPSG:32632", and zone 5 south is "EPSG:32705".
        String code = (lat < 0 ? "EPSG:327" : "EPSG:326") + (zone < 10 ? "0" : "") + zone;
        try {
            // The true flag forces longitude-first axis order, so x is the longitude, as
            // everywhere else in this class.
            CoordinateReferenceSystem wgs84 = CRS.decode("EPSG:4326", true);
            CoordinateReferenceSystem utm = CRS.decode(code);
            // Lenient lets the transform be found even when datum shift information is lacking.
            toUTM = CRS.findMathTransform(wgs84, utm, true);
            toWGS84 = CRS.findMathTransform(utm, wgs84, true);
        } catch (FactoryException e) {
            throw new IllegalArgumentException("No UTM zone " + code, e);
        }
    }

    /**
     * @param p the position in degrees
     * @param longitudeFirst whether x of p holds the longitude
     * @return easting (x) and northing (y) in the UTM zone
     */
    public Coordinate toUTM(Point2D p, boolean longitudeFirst) throws TransformException {
        // JTS coordinates here are always (longitude, latitude), so a latitude-first point is
        // swapped.
        Coordinate c = longitudeFirst ? new Coordinate(p.getX(), p.getY()) : new Coordinate(p.getY(), p.getX());
        return JTS.transform(gf.createPoint(c), toUTM).getCoordinate();
    }

    /**
     * @return a square with the given side in UTM metres, centred on the position
     */
    public Polygon getQuadratUTM(double lat, double lon, double side) throws TransformException {
        Coordinate c = toUTM(new Point2D.Double(lon, lat), true);
        double h = side / 2;
        // The ring is closed by repeating the first corner. The square is exact in UTM metres, not
        // in degrees.
        return gf.createPolygon(new Coordinate[]{new Coordinate(c.x - h, c.y - h), new Coordinate(c.x + h, c.y - h),
            new Coordinate(c.x + h, c.y + h), new Coordinate(c.x - h, c.y + h), new Coordinate(c.x - h, c.y - h)});
    }

    /**
     * @return the UTM geometry in WGS 84, x = longitude
     */
    public Geometry toGlobal(Geometry geometry) throws TransformException {
        return JTS.transform(geometry, toWGS84);
    }

    /**
     * Makes an invalid polygon valid: its rings are cut where they cross, and the pieces lying in
     * an odd number of rings are united (even-odd rule), so a self-crossing ring keeps both lobes.
     */
    public static Geometry validate(Geometry geometry) {
        // A valid geometry is returned as the same instance.
        if (geometry.isValid()) {
            return geometry;
        }
        List<Coordinate[]> rings = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            // Parts that are not polygons are dropped; a geometry without polygons gives an empty
            // result.
            if (part instanceof Polygon) {
                Polygon p = (Polygon) part;
                rings.add(p.getExteriorRing().getCoordinates());
                for (int j = 0; j < p.getNumInteriorRing(); j++) {
                    rings.add(p.getInteriorRingN(j).getCoordinates());
                }
            }
        }
        GeometryFactory factory = geometry.getFactory();
        LineString[] lines = new LineString[rings.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = factory.createLineString(rings.get(i));
        }
        Polygonizer polygonizer = new Polygonizer();
        // the union cuts the lines where they cross
        polygonizer.add(factory.createMultiLineString(lines).union());
        List<Geometry> kept = new ArrayList<>();
        for (Object face : polygonizer.getPolygons()) {
            // The interior point lies strictly inside the face, so the number of rings around it
            // fixes the face's parity.
            Coordinate inside = ((Polygon) face).getInteriorPoint().getCoordinate();
            int count = 0;
            for (Coordinate[] ring : rings) {
                if (CGAlgorithms.isPointInRing(inside, ring)) {
                    count++;
                }
            }
            // Even-odd rule: a face inside the exterior and one hole counts 2 and is dropped.
            if (count % 2 == 1) {
                kept.add((Geometry) face);
            }
        }
        // The union merges neighbouring kept faces into one polygon.
        return factory.buildGeometry(kept).union();
    }
}
