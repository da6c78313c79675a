/*
 * Exercises OSM_Doc_IO, the reader and writer of OSM XML, on a bundled sample and on small files
 * written into a temporary folder. The checks cover nodes with coordinates and tags, ways that
 * become a LineString or a Polygon depending on whether they close, and relations whose members
 * resolve to the Way objects that were read. A write-then-read round trip uses characters that
 * need XML escaping, and the tag list is checked after merging. Reading must drop a ring of two
 * distinct points and must reject a malformed id. The static resource helper is also used by the
 * KML and shapefile tests.
 */
package control.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;

import model.Node;
import model.OSMContainer;
import model.OSMRelation;
import model.Tags;
import model.Way;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSM_Doc_IOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a name under the classpath root to a File; new File(URI) only accepts file: URIs,
     * so this works only while the resources lie in a directory and not inside a jar.
     */
    static File resource(String name) throws Exception {
        return new File(OSM_Doc_IOTest.class.getResource("/" + name).toURI());
    }

    @Test
    public void readsNodesWaysRelationsAndTags() throws Exception {
        OSMContainer osm = OSM_Doc_IO.readFile(resource("sample.osm"));

        assertEquals(4, osm.getNodes().size());
        // Nodes are keyed by Long ids, hence 3L; latitude and longitude come from the lat and lon
        // attributes.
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
        // The member must equal the way already read under id 11, so the reader resolves the
        // relation's reference to that Way.
        assertEquals(closed, rel.getMemberWithRole(0).object);
    }

    @Test
    public void writtenFileReadsBackTheSame() throws Exception {
        OSMContainer osm = OSM_Doc_IO.readFile(resource("sample.osm"));
        Tags name = new Tags();
        // Apostrophe, ampersand, double quotes, angle brackets and a non-ASCII letter: for the
        // name to come back unchanged, the writer has to escape them for XML and keep the letter
        // through the file's encoding.
        name.put("name", "Tom's & Jerry's \"Bänk\" <1>");
        osm.getNodes().get(1L).putTags(name);
        File out = tmp.newFile("out.osm");
        OSM_Doc_IO.write(out, osm);
        OSMContainer back = OSM_Doc_IO.readFile(out);

        // Node positions are compared to 1e-6 degrees, about 0.1 m or less here, so writing may
        // round them that far.
        assertEquals(osm.getNodes().keySet(), back.getNodes().keySet());
        for (Node n : osm.getNodes().values()) {
            assertEquals(n.getLatitude(), back.getNodes().get(n.getID()).getLatitude(), 1e-6);
            assertEquals(n.getLongitude(), back.getNodes().get(n.getID()).getLongitude(), 1e-6);
        }
        assertEquals("bench", back.getNodes().get(3L).getTags().get("amenity"));
        assertEquals("Tom's & Jerry's \"Bänk\" <1>", back.getNodes().get(1L).getTags().get("name"));
        assertEquals(osm.getWays().keySet(), back.getWays().keySet());
        for (Way w : osm.getWays().values()) {
            Way b = back.getWays().get(w.getID());
            assertEquals(w.isClosed(), b.isClosed());
            assertEquals(w.getTags(), b.getTags());
            // Way coordinates, unlike node positions, are compared exactly, so the test requires
            // the rebuilt ways to carry the very same doubles.
            assertArrayEquals(w.getGeometry().getCoordinates(), b.getGeometry().getCoordinates());
        }
        OSMRelation rel = back.getRelations().get(20L);
        assertEquals("multipolygon", rel.getTags().get("type"));
        assertEquals(2, rel.getNumberOfMembers());
        assertEquals("outer", rel.getMemberWithRole(0).role);
        // The relation is taken from the reread container, so its outer member has to be the way
        // that was read back under id 11.
        assertEquals(back.getWays().get(11L), rel.getMemberWithRole(0).object);
    }

    @Test
    public void textWrittenLineByLineReadsBackAndTagListFollowsMergedTags() throws Exception {
        File out = tmp.newFile("text.osm");
        // write(File, String) stores the given text as the file's content, here a minimal document
        // with one tagged node.
        OSM_Doc_IO.write(out, "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
                + "  <node id='1' lat='52.37' lon='9.73'>\n    <tag k='amenity' v='bench'/>\n  </node>\n</osm>");
        Node bench = OSM_Doc_IO.readFile(out).getNodes().get(1L);
        // Each entry has the form key=value, and the id of the node is expected as an entry beside
        // its own amenity tag.
        assertArrayEquals(new String[]{"amenity=bench", "id=1"}, bench.getTags().tagList());

        Tags name = new Tags();
        name.put("name", "Bank");
        bench.putTags(name);
        // After putTags the list also shows the added name, so it follows the merged tags rather
        // than the state at read time.
        assertArrayEquals(new String[]{"amenity=bench", "id=1", "name=Bank"}, bench.getTags().tagList());
    }

    @Test
    public void aRingOfTwoPointsIsSkippedAndAMalformedIdFailsTheRead() throws Exception {
        File out = tmp.newFile("ring.osm");
        String head = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
                + "  <node id='1' lat='52.37' lon='9.73'/>\n  <node id='2' lat='52.38' lon='9.74'/>\n";
        OSM_Doc_IO.write(out, head + "  <way id='10'>\n    <nd ref='1'/>\n    <nd ref='2'/>\n    <nd ref='1'/>\n  </way>\n"
                + "  <way id='11'>\n    <nd ref='1'/>\n    <nd ref='2'/>\n  </way>\n</osm>");
        OSMContainer osm = OSM_Doc_IO.readFile(out);
        assertEquals(Collections.singleton(11L), osm.getWays().keySet());

        // Overwrites the file with a node whose id x3 is not a number; readFile must throw instead
        // of returning the nodes parsed before it.
        OSM_Doc_IO.write(out, head + "  <node id='x3' lat='52.39' lon='9.75'/>\n  <node id='4' lat='52.39' lon='9.75'/>\n</osm>");
        try {
            OSM_Doc_IO.readFile(out);
            fail("a part of the file was taken for all of it");
        } catch (Exception e) {
            // The message is passed as the assertion text, so a mismatch shows what the reader
            // actually reported.
            assertTrue(e.getMessage(), e.getMessage().contains("Zeile 4"));
        }
    }
}
