/*
 * Reads three small shapefiles in UTM coordinates through SHP_IO.readSHP and checks the OSM
 * objects it builds. Points become nodes, lines become open ways and polygons become closed ways
 * with multipolygon geometry, all reprojected to WGS 84 longitude and latitude. Attribute columns
 * turn into tags after renaming and value filtering, and features with a null shape are left out.
 * Ids come from an osm_id column when the file has one, otherwise from the feature's running
 * number.
 */
package control.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import model.Node;
import model.OSMContainer;
import model.Way;

import org.junit.Test;

/**
 * Shapefiles in ETRS89 / UTM zone 32N; the expected WGS 84 positions are those of cs2cs (PROJ).
 */
public class SHP_IOTest {

    /**
     * Compares x as longitude and y as latitude to 1e-7 degrees, about a centimetre on the ground.
     */
    static void assertPosition(double lon, double lat, Coordinate c) {
        assertEquals(lon, c.x, 1e-7);
        assertEquals(lat, c.y, 1e-7);
    }

    @Test
    public void pointsBecomeNodesWithTagsByTheRules() throws Exception {
        OSMContainer osm = SHP_IO.readSHP(OSM_Doc_IOTest.resource("shp/points.shp"), null);

        assertEquals(2, osm.getNodes().size());
        Node bench = osm.getNodes().get(101L);
        // The bench lies at UTM easting 500000, on the zone 32 central meridian of 9 E, which is
        // why its longitude is exactly 9.0.
        assertEquals(52.35029335, bench.getLatitude(), 1e-7);
        assertEquals(9.0, bench.getLongitude(), 1e-7);
        // "type" renamed by the file name, empty/"0"/"F" values dropped, UTF-8 text
        assertEquals("bench", bench.getTags().get("amenity"));
        assertEquals("Bänk", bench.getTags().get("name"));
        assertNull(bench.getTags().get("type"));
        assertFalse(bench.getTags().containsKey("flag"));
        assertFalse(bench.getTags().containsKey("count"));
        Node atm = osm.getNodes().get(102L);
        assertEquals("atm", atm.getTags().get("amenity"));
        // T survives while F is dropped, so the filter goes by the value and not by the column.
        assertEquals("T", atm.getTags().get("flag"));
        assertFalse(atm.getTags().containsKey("name"));
    }

    @Test
    public void linesBecomeOpenWaysAndNullShapesAreSkipped() throws Exception {
        OSMContainer osm = SHP_IO.readSHP(OSM_Doc_IOTest.resource("shp/roads.shp"), null);

        // roads.shp holds a feature with a null shape next to the road, and only the road remains.
        assertEquals(1, osm.getWays().size());
        Way road = osm.getWays().get(201L);
        assertFalse(road.isClosed());
        assertEquals("residential", road.getTags().get("highway"));
        // The first vertex is the same UTM point as the bench in points.shp, so both files go
        // through the same reprojection.
        assertPosition(9.0, 52.35029335, road.getGeometry().getCoordinates()[0]);
        assertPosition(9.73478264, 52.39296176, road.getGeometry().getCoordinates()[1]);
    }

    @Test
    public void polygonsWithHolesBecomeClosedWays() throws Exception {
        OSMContainer osm = SHP_IO.readSHP(OSM_Doc_IOTest.resource("shp/landuse.shp"), null);

        // no osm_id: the running number of the feature
        Way forest = osm.getWays().get(1L);
        assertTrue(forest.isClosed());
        assertEquals("forest", forest.getTags().get("landuse"));
        // The geometry is a MultiPolygon even when it holds one polygon, and that first member
        // carries the hole.
        Polygon p = (Polygon) ((MultiPolygon) forest.getGeometry()).getGeometryN(0);
        assertEquals(1, p.getNumInteriorRing());
        assertPosition(9.73478264, 52.39296176, p.getExteriorRing().getCoordinateN(0));
        assertPosition(9.74962926, 52.40185909, p.getInteriorRingN(0).getCoordinateN(0));
        // isValid also requires the hole to lie inside the shell without crossing it.
        assertTrue(p.isValid());
    }

    @Test
    public void swapCoordinatesSwapsXAndYBeforeReprojecting() throws Exception {
        // The third argument swaps x and y of each point before the UTM to WGS 84 step.
        OSMContainer osm = SHP_IO.readSHP(OSM_Doc_IOTest.resource("shp/points.shp"), null, true);

        // (5800000, 500000) in zone 32 lies far from (500000, 5800000)
        assertTrue(Math.abs(osm.getNodes().get(101L).getLatitude() - 52.35) > 1);
    }
}
