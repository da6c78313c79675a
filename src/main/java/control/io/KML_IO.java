/*
 * Converts between KML files and the program's Way model. readKML scans the file line by line with
 * a three-state loop: it looks for a Placemark, then reads its name, description and geometry
 * type, then reads its coordinates. At each </Placemark> it turns the collected values into a Way,
 * numbered from the static counter, and adds it to the container. Both writeKML overloads emit the
 * same one-Placemark document around a single polygon outer ring; they differ only in where the
 * coordinates come from and in which order each pair is written. The parser expects each tag on
 * its own line and does not build an XML tree.
 */
package control.io;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import model.GeoPosition2D;
import model.OSMContainer;
import model.Tags;
import model.Way;

/**
 * IO-class for KML-file support
 *
 */
public class KML_IO {

    /**
     * unique ID for read Ways
     */
    private static long counter = 1000;

    /**
     * reads a KML-file and returns an OSMContainer with the read objects. LineStrings
     * will be treated as open Ways, Polygons as closed Ways. The TAG-Elements will be set to name and description.
     * @param file File
     * @return OSMContainer
     * @throws IOException e.g. File not found
     */
    public static OSMContainer readKML(File file) throws IOException {
        // Every Placemark that ends with a geometry type and at least one coordinate becomes one
        // Way in this container; other Placemarks are reported on System.err and skipped.
        OSMContainer container = new OSMContainer();

        // coordinate system: WGS-84
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), 4326);

        // The reader is closed only when the loop ends normally; an exception thrown while parsing
        // leaves readKML without reaching the close call.
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line = "";
        int linecount = 0;
        // current geometry-type
        Class geotype = null;
        Coordinate[] coords = null;
        String name = "";
        String description = "";


        // The state moves 0 -> 1 at <Placemark>, 1 -> 2 at <LineString> or <Polygon>, 2 -> 1 after
        // the coordinates are parsed, and 1 -> 0 at </Placemark>.
        int readstatus = 0; //0=searching placemark, 1=reading properties, 2=coordinates
        // parse
        while (br.ready()) {
            linecount++;
            line = br.readLine();

            // Lines outside a Placemark, such as Style or Document headers, are ignored in this
            // state.
            if (readstatus == 0) {
                //searching begin of placemark
                if (line.toLowerCase().contains("<placemark>")) {
                    // reset all
                    geotype = null;
                    coords = null;
                    name = null;
                    description = null;
                    readstatus = 1;
                }
            } else if (readstatus == 1) {
                //search properties

                //init name and description
                if (line.contains("<name>")) {
                    // Takes the text between "<name>" (6 characters) and the first "</" on the
                    // same line, so "<name>Park</name>" gives "Park"; if the closing tag is on a
                    // later line, indexOf returns -1 and substring throws, which ends readKML with
                    // that exception.
                    name = line.substring(line.indexOf("<name>") + 6, line.indexOf("</"));
                } else if (line.contains("description")) {
                    // The offset 13 is the length of "<description>"; the value must also close on
                    // the same line, as for the name.
                    description = line.substring(line.indexOf("<description>") + 13, line.indexOf("</"));
                } //set geometry-type to LineString
                else if (line.toLowerCase().contains("<linestring>")) {
                    geotype = LineString.class;
                    readstatus = 2;
                } //set geometry-type to Polygon
                else if (line.contains("<Polygon>")) {
                    geotype = Polygon.class;
                    readstatus = 2;
                } //end of placemark
                else if (line.toLowerCase().contains("</placemark>")) {

                    // A Placemark that held no LineString or Polygon, for example only a Point, is
                    // reported and produces no Way.
                    if (geotype == null) {
                        System.err.println("placemark end without type definition for name:" + name + " in line " + linecount);
                    } else {
                        // create Way
                        Tags tags = new Tags(2);
                        tags.put("name", name);
                        // The name tag is put even when no <name> line was seen, in which case the
                        // value is null; an empty or missing description adds no tag.
                        if (description != null && !description.isEmpty()) {
                            tags.put("description", description);
                        }

                        // coords stays null when the geometry had no <coordinates> element before
                        // </Placemark>.
                        if (coords == null || coords.length < 1) {
                            System.err.println("Coordinates for geometry " + name + " not defined");
                        } else {
                            // Each created Way takes the current counter value and increments it;
                            // the counter is static and never reset, so IDs keep rising across
                            // calls, starting at 1000.
                            if (geotype == LineString.class) {
                                LineString ls = gf.createLineString(coords);
                                Way way = new Way(counter++, tags, ls, false);
                                container.put(way);
                            } else if (geotype == Polygon.class) {
                                // A Polygon's outer coordinates are stored as a LineString as
                                // well; only the last Way argument, true here, marks it as closed.
                                LineString ls = gf.createLineString(coords);
                                Way way = new Way(counter++, tags, ls, true);
                                container.put(way);
                            }
                        }
                    }

                    // reset all
                    geotype = null;
                    // coords is not cleared here; it is reset at the next <Placemark> before it
                    // can be reused.
                    name = null;
                    description = null;
                    readstatus = 0;

                }
            } else // search coordinates of geometry
            if (readstatus == 2) {
                // Coordinates may start on the tag line itself and continue over further lines.
                if (line.toLowerCase().contains("<coordinates>")) {
                    // The coordinate values are taken from the tag line on, up to the closing tag.
                    String coordString = line.substring(line.toLowerCase().indexOf("<coordinates>") + 13);
                    // Appends following lines, joined by spaces, until the closing tag appears or
                    // the input is no longer ready.
                    while (!coordString.toLowerCase().contains("</coordinates>") && br.ready()) {
                        coordString += " " + br.readLine();
                    }
                    // When the input ends without a closing tag, all text collected so far is
                    // parsed as coordinates.
                    if (coordString.toLowerCase().contains("</coordinates>")) {
                        coordString = coordString.substring(0, coordString.toLowerCase().indexOf("</coordinates>"));
                    }
                    // Tuples are separated by any white space.
                    String[] splits = coordString.trim().split("\\s+");
                    // read coordinates
                    coords = new Coordinate[splits.length];
                    // A tuple with fewer than two comma-separated values, or an empty element that
                    // splits into one empty string, throws from parseDouble or the array access
                    // and ends readKML with that exception.
                    for (int i = 0; i < coords.length; i++) {
                        String[] cstr = splits[i].split(",");
                        // Each tuple is x,y or x,y,z; "8.5,47.3,0" gives Coordinate(8.5, 47.3, 0.0),
                        // a missing altitude is 0.
                        coords[i] = new Coordinate(
                                Double.parseDouble(cstr[0]),
                                Double.parseDouble(cstr[1]),
                                cstr.length > 2 ? Double.parseDouble(cstr[2]) : 0);
                    }
                    // Returning to state 1 lets the </Placemark> line be found; any further
                    // <coordinates> element in the same Placemark, such as an inner ring, is not
                    // read because only state 2 parses coordinates.
                    readstatus = 1;
                }
            }
        }

        // The container holds the Ways of all complete Placemarks; an empty file gives an empty
        // container.
        br.close();
        return container;
    }

    /**
     * Exports a Way to the KML-format
     *
     * @param file the file will be replaced
     * @param way way to export
     * @param name of the placemark
     * @throws IOException on write errors
     */
    public static void writeKML(File file, Way way, String name) throws IOException {
        // FileWriter truncates an existing file, so the output always holds exactly one Placemark.
        try (FileWriter fw = new FileWriter(file)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {

                // The name is inserted as is, both into <name> and as "<name>.jpg" image source in
                // the description; characters with XML meaning are not escaped.
                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n"
                        + "<Document>\n"
                        + "<Style id=\"Poly1\">\n"
                        + "<LineStyle>\n"
                        + "<color>7f00ff00</color>\n"
                        + "<width>2</width>\n"
                        + "</LineStyle>\n"
                        + "<PolyStyle>\n"
                        + "<color>7f00ff00</color>\n"
                        + "</PolyStyle>\n"
                        + "</Style>\n"
                        + "<Placemark>\n"
                        + "<name>" + name + "</name>\n"
                        + "<description><img src='" + name + ".jpg' width = '400' /></description>\n"
                        + "<styleUrl>#Poly1</styleUrl>\n"
                        + "<Polygon>\n"
                        + "<altitudeMode>clampToGround</altitudeMode>\n"
                        + "<extrude>1</extrude>\n"
                        + "<tessellate>1</tessellate>\n"
                        + "<outerBoundaryIs>\n"
                        + "<LinearRing>\n"
                        + "<coordinates>\n");
                //coordinates

                for (Coordinate coordinate : way.getGeometryWGS84().getCoordinates()) {
                    // Writes coordinate.y first and coordinate.x second, each point with altitude
                    // 0, in the order the WGS84 geometry returns them; no closing point is added.
                    bw.write(coordinate.y + "," + coordinate.x + ",0\n");
                }
                // The flush here only pushes the header and coordinates out before the closing
                // tags; the try blocks close both writers afterwards.
                bw.flush();
                bw.write("</coordinates>\n"
                        + "</LinearRing>\n"
                        + "</outerBoundaryIs>\n"
                        + "</Polygon>\n"
                        + "</Placemark>\n"
                        + "</Document>\n"
                        + "</kml>");
                bw.flush();
            }
        }


    }

    /**
     * Exports a Polygon to the KML-format.
     *
     * @param file the file will be replaced
     * @param polygon  list of positions of the polygon
     * @param name of the placemark
     * @throws IOException on write errors
     */
    public static void writeKML(File file, List<GeoPosition2D> polygon, String name) throws IOException {
        // Uses the same document template as the Way overload; only the coordinate source differs.
        try (FileWriter fw = new FileWriter(file)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {

                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n"
                        + "<Document>\n"
                        + "<Style id=\"Poly1\">\n"
                        + "<LineStyle>\n"
                        + "<color>7f00ff00</color>\n"
                        + "<width>2</width>\n"
                        + "</LineStyle>\n"
                        + "<PolyStyle>\n"
                        + "<color>7f00ff00</color>\n"
                        + "</PolyStyle>\n"
                        + "</Style>\n"
                        + "<Placemark>\n"
                        + "<name>" + name + "</name>\n"
                        + "<description><img src='" + name + ".jpg' width = '400' /></description>\n"
                        + "<styleUrl>#Poly1</styleUrl>\n"
                        + "<Polygon>\n"
                        + "<altitudeMode>clampToGround</altitudeMode>\n"
                        + "<extrude>1</extrude>\n"
                        + "<tessellate>1</tessellate>\n"
                        + "<outerBoundaryIs>\n"
                        + "<LinearRing>\n"
                        + "<coordinates>\n");
                //coordinates

                for (GeoPosition2D coordinate : polygon) {
                    // Writes longitude then latitude, the order KML expects, in list order;
                    // nothing here repeats the first position, so a closed ring depends on the
                    // caller's list already ending with it.
                    bw.write(coordinate.getLongitude() + "," + coordinate.getLatitude() + ",0\n");
                }
                bw.flush();
                bw.write("</coordinates>\n"
                        + "</LinearRing>\n"
                        + "</outerBoundaryIs>\n"
                        + "</Polygon>\n"
                        + "</Placemark>\n"
                        + "</Document>\n"
                        + "</kml>");
                bw.flush();
            }
        }

    }
}
