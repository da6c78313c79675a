package control.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import model.OSMContainer;
import model.Way;

import org.junit.Test;

public class KML_IOTest {

    @Test
    public void placemarksBecomeWaysWithNameAndDescription() throws Exception {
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
        assertEquals(9.74, path.getGeometry().getCoordinates()[1].x, 1e-9);
        assertEquals(52.38, path.getGeometry().getCoordinates()[1].y, 1e-9);

        Way field = byName.get("Field");
        assertTrue(field.isClosed());
        assertNull(field.getTags().get("description"));
        assertEquals(4, field.getGeometry().getNumPoints());
    }
}
