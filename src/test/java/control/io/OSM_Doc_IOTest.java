package control.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import model.Node;
import model.OSMContainer;
import model.OSMRelation;
import model.Way;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSM_Doc_IOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File resource(String name) throws Exception {
        return new File(OSM_Doc_IOTest.class.getResource("/" + name).toURI());
    }

    @Test
    public void readsNodesWaysRelationsAndTags() throws Exception {
        OSMContainer osm = OSM_Doc_IO.readFile(resource("sample.osm"));

        assertEquals(4, osm.getNodes().size());
        assertEquals(52.372, osm.getNodes().get(3L).getLatitude(), 1e-5);
        assertEquals(9.73, osm.getNodes().get(3L).getLongitude(), 1e-5);
        assertEquals("bench", osm.getNodes().get(3L).getTags().get("amenity"));

        Way open = osm.getWays().get(10L);
        assertFalse(open.isClosed());
        assertEquals("LineString", open.getGeometry().getGeometryType());
        assertEquals("footway", open.getTags().get("highway"));
        Way closed = osm.getWays().get(11L);
        assertTrue(closed.isClosed());
        assertEquals("Polygon", closed.getGeometry().getGeometryType());
        // x is the longitude
        assertEquals(9.73, closed.getGeometry().getCoordinates()[0].x, 1e-5);

        OSMRelation rel = osm.getRelations().get(20L);
        assertEquals("multipolygon", rel.getTags().get("type"));
        assertEquals(2, rel.getNumberOfMembers());
        assertEquals("outer", rel.getMemberWithRole(0).role);
        assertEquals(closed, rel.getMemberWithRole(0).object);
    }

    @Test
    public void writtenFileReadsBackTheSame() throws Exception {
        OSMContainer osm = OSM_Doc_IO.readFile(resource("sample.osm"));
        File out = tmp.newFile("out.osm");
        OSM_Doc_IO.write(out, osm);
        OSMContainer back = OSM_Doc_IO.readFile(out);

        assertEquals(osm.getNodes().keySet(), back.getNodes().keySet());
        for (Node n : osm.getNodes().values()) {
            assertEquals(n.getLatitude(), back.getNodes().get(n.getID()).getLatitude(), 1e-6);
            assertEquals(n.getLongitude(), back.getNodes().get(n.getID()).getLongitude(), 1e-6);
        }
        assertEquals("bench", back.getNodes().get(3L).getTags().get("amenity"));
        assertEquals(osm.getWays().keySet(), back.getWays().keySet());
        for (Way w : osm.getWays().values()) {
            Way b = back.getWays().get(w.getID());
            assertEquals(w.isClosed(), b.isClosed());
            assertEquals(w.getTags(), b.getTags());
            assertArrayEquals(w.getGeometry().getCoordinates(), b.getGeometry().getCoordinates());
        }
    }
}
