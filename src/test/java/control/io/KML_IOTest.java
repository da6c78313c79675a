/*
 * Reads KML through KML_IO.readKML and checks that each Placemark becomes a Way tagged with its
 * name and, when present, its description. A LineString gives an open way and a Polygon ring gives
 * a closed one. Ways are looked up by their name tag, so the tests do not depend on the ids the
 * reader assigns. The second test writes its own file into a temporary folder to cover both
 * layouts of a coordinates element.
 */
package control.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import model.OSMContainer;
import model.Way;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KML_IOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void placemarksBecomeWaysWithNameAndDescription() throws Exception {
        // The resource is resolved through OSM_Doc_IOTest.resource, so sample.kml has to lie in a
        // classpath directory.
        OSMContainer kml = KML_IO.readKML(OSM_Doc_IOTest.resource("sample.kml"));

        assertEquals(2, kml.getWays().size());
        HashMap<String, Way> byName = new HashMap<>();
        for (Way w : kml.getWays().values()) {
            byName.put(w.getTags().get("name"), w);
        }
        Way path = byName.get("Path");
        assertFalse(path.isClosed());
        assertEquals("along the river", path.getTags().get("description"));
        assertEquals(3, path.getGeometry().getNumPoints());
        // x is the longitude and y the latitude, so the second vertex of Path sits at 9.74 E,
        // 52.38 N; the 1e-9 tolerance leaves room only for parse rounding.
        assertEquals(9.74, path.getGeometry().getCoordinates()[1].x, 1e-9);
        assertEquals(52.38, path.getGeometry().getCoordinates()[1].y, 1e-9);

        Way field = byName.get("Field");
        assertTrue(field.isClosed());
        // Field has no description element, so get must return null rather than an empty value.
        assertNull(field.getTags().get("description"));
        assertEquals(4, field.getGeometry().getNumPoints());
    }

    @Test
    public void coordinatesOnTheTagLineOrIndentedWithSpaces() throws Exception {
        File file = tmp.newFile("indented.kml");
        // Line has both tuples on the tag line, split by two spaces; Ring has each tuple on its
        // own indented line, with the tags on lines of their own, so the reader must split on any
        // run of whitespace and skip the blank parts.
        Files.write(file.toPath(), ("<kml><Document>\n  <Placemark>\n    <name>Line</name>\n    <LineString>\n"
                + "      <coordinates>9.73,52.37,0  9.74,52.38,0</coordinates>\n    </LineString>\n  </Placemark>\n"
                + "  <Placemark>\n    <name>Ring</name>\n    <Polygon><outerBoundaryIs><LinearRing>\n      <coordinates>\n"
                + "        9.70,52.30,0\n        9.71,52.30,0\n        9.71,52.31,0\n        9.70,52.30,0\n"
                + "      </coordinates>\n    </LinearRing></outerBoundaryIs></Polygon>\n  </Placemark>\n</Document></kml>\n").getBytes());
        HashMap<String, Way> byName = new HashMap<>();
        for (Way w : KML_IO.readKML(file).getWays().values()) {
            byName.put(w.getTags().get("name"), w);
        }
        assertEquals(2, byName.get("Line").getGeometry().getNumPoints());
        assertEquals(52.38, byName.get("Line").getGeometry().getCoordinates()[1].y, 1e-9);
        // The ring's four tuples repeat the first point at the end, and all four are kept as
        // points.
        assertEquals(4, byName.get("Ring").getGeometry().getNumPoints());
    }
}
