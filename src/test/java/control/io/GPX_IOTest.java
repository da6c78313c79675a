/*
 * Reads a sample GPX file and checks that each track becomes a way named by its name tag, whose
 * geometry holds the track's points with x as longitude and y as latitude; the 5 nodes match the 3
 * and 2 points of the two tracks.
 */
package control.io;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import model.OSMContainer;
import model.Way;

import org.junit.Test;

public class GPX_IOTest {

    @Test
    public void eachTrackIsAWayOverItsPointsWithItsName() throws Exception {
        OSMContainer gpx = GPX_IO.readGPX(OSM_Doc_IOTest.resource("sample.gpx"));

        assertEquals(5, gpx.getNodes().size());
        assertEquals(2, gpx.getWays().size());
        // Ways are keyed by name, so tracks sharing a name would leave only the last one here.
        HashMap<String, Way> byName = new HashMap<>();
        for (Way w : gpx.getWays().values()) {
            byName.put(w.getTags().get("name"), w);
        }
        Way morning = byName.get("Morning");
        assertEquals(3, morning.getGeometry().getNumPoints());
        assertEquals(9.73, morning.getGeometry().getCoordinates()[0].x, 1e-5);
        assertEquals(52.37, morning.getGeometry().getCoordinates()[0].y, 1e-5);
        assertEquals(2, byName.get("Evening").getGeometry().getNumPoints());
        assertEquals(52.38, byName.get("Evening").getGeometry().getCoordinates()[0].y, 1e-5);
    }
}
