/*
 * Reads and writes OpenStreetMap XML by scanning lines for element names instead of using an XML
 * parser. readFile walks the file once, keeping the element under construction (a node, the node
 * list of a way, a relation) and one Tags object in local variables; each <tag> line is put into
 * that object until the element's end line stores the element and resets the state. Way nodes and
 * relation members are resolved only against nodes and ways already stored in the container, so
 * the input must list nodes before ways and ways before relations, the order write(File,
 * OSMContainer) produces. That writer quotes attributes with single quotes and escapes text with
 * escape, which readFile's quote detection and unescape undo.
 */
package control.io;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;

import control.StartParameter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.Node;
import model.OSMContainer;
import model.OSMRelation;
import model.Tags;
import model.Way;

/**
 * IO-Class for .osm Files. Following OSM-file Elemente are implemented:
 * Nodes, Ways and Relations. Complete Nodes and Ways will be stored in the return-value.
 *
 */
public class OSM_Doc_IO {

    // keep source Tags when reading a .osm-file
    public static boolean storeSourceInfoTag = true;
    // keep created_by Tags when reading a .osm-file
    public static boolean storeCreatedByInfoTag = true;
    // Path to the OSM Files
    public static String PATH_TO_OSMFILES = StartParameter.getProgrammLocation()+File.separator+"osm";

    private static boolean NO_STORE = false;
    

    /**
     * Reads a .osm file and returns a new Map-Element
     *
     * @param file .osm file to read
     * @return container with the read objects
     * @throws IOException when a line cannot be read, so that no part of the file is taken for all
     */
    public static OSMContainer readFile(File file) throws IOException {

        // Kept outside the try so the finally block can close it whatever happens while parsing.
        FileReader fr = null;
        int linenumber = 0;
        OSMContainer osm = new OSMContainer();
        // Collects the resolved nodes of the way being read; it is cleared after each </way>.
        LinkedList<Node> wayNodes = new LinkedList();
        // Holds the ID of the last node, way or relation start line; it is used in the message for
        // an unresolved nd reference.
        long id = -1;
        Tags tags = null;

        Node node = null;
        Way way = null;
        OSMRelation relation = null;

        try {
            // Quote-Sign definition
            char anzeichen;
            fr = new FileReader(file, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(fr);
            // The first line is read separately and only used to find the quote character; it is
            // not counted by linenumber.
            String line = br.readLine();
            try {
                // The character right after "version=" is taken as the attribute quote, so "<?xml
                // version='1.0' ..." gives a single quote, and every later attribute value is read
                // up to the next occurrence of it.
                anzeichen = line.charAt(line.indexOf("version=") + 8);
            } catch (Exception e) {
                // Any exception, for example a null line from an empty file, falls back to the
                // double quote.
                anzeichen = '"';
            }

            while (br.ready()) {
                linenumber++;
                line = br.readLine();

                // Start of Node
                if (line.contains("<node")) {

                    // Start of ID
                    int idstart = line.indexOf("id=") + 4;
                    // read ID
                    id = Long.parseLong(line.substring(idstart, line.indexOf(anzeichen, idstart + 1)));

                    // write to TAGs
                    if (tags == null) {
                        tags = new Tags();
                    }
                    // The ID is also stored as an "id" tag in the element's Tags.
                    tags.put("id", id + "");

                    // read position
                    int startLat = line.indexOf("lat=") + 5;
                    int startLon = line.indexOf("lon=") + 5;

                    // skip node without lat/lon definition
                    if (startLat < 5) {
                        // indexOf returns -1 when "lat=" is absent, giving 4, so any value below 5
                        // means the node has no position and no Node is created.
                        continue;
                    }

                    // If either number cannot be parsed, the error is printed and the node keeps 0
                    // for that value, so it is still stored.
                    float latitude = 0, longitude = 0;
                    try {
                        latitude = Float.parseFloat(line.substring(startLat, line.indexOf(anzeichen, startLat)));
                        longitude = Float.parseFloat(line.substring(startLon, line.indexOf(anzeichen, startLon)));

                    } catch (NumberFormatException numberFormatException) {
                        System.err.println("Fehler in Zeile " + linenumber + ". " + line);
                        numberFormatException.printStackTrace();
                    }

                    // create Node with ID and coordinates
                    node = new Node(id, latitude, longitude);

                    // Node is closed without 'detail'-Tag
                    if (line.contains("/>")) {
                        // A self-closing node line has no tag children; the Tags holding only its
                        // id are dropped instead of attached.
                        osm.put(node.getID(), node);
                        node = null;
                        tags = null;
                    }
                    continue;

                } //Ende des Nodes
                else if (line.contains("</node>")) {
                    // A </node> with no open node, for example after a node line without position,
                    // only prints a message.
                    if (node == null) {
                        System.err.println("null-Node geschlossen in Zeile " + linenumber);
                    } else {
                        if (tags != null) {
                            // Tags from all <tag> lines since the node start are attached at once
                            // when the node closes.
                            node.putTags(tags);
                        }
                        osm.put(node.getID(), node);
                        node = null;
                        tags = null;

                    }
                    continue;
                } //Tags
                else if (line.contains("<tag")) {

                    // The search for "k=" starts at index 4, after "<tag"; adding 3 skips k= and
                    // the opening quote.
                    int startKey = line.indexOf("k=", 4) + 3;
                    int startValue = line.indexOf("v=", startKey) + 3;

                    // create tags-model
                    if (tags == null) {
                        tags = new Tags();
                    }

                    // Entities written by escape are turned back into characters.
                    String key = unescape(line.substring(startKey, line.indexOf(anzeichen, startKey)));

                    // write source tag only on parameter
                    if (storeSourceInfoTag==false && key.equals("source")) {
                        // Skipping with continue drops the whole tag, so a filtered key never
                        // enters the Tags object.
                        continue;
                    }

                    // write created_by tag only on parameter
                    if (storeCreatedByInfoTag==false && key.equals("created_by")) {
                        continue;
                    }

                    String value = unescape(line.substring(startValue, line.indexOf(anzeichen, startValue)));

                    tags.put(key, value);
                    continue;
                } //way
                else if (line.contains("<way")) {

                    int idstart = line.indexOf("id=") + 4;
                    // As for nodes, 4 skips id= and the quote; searching the closing quote from
                    // idstart + 1 requires at least one digit.
                    id = Long.parseLong(line.substring(idstart, line.indexOf(anzeichen, idstart + 1)));

                    // Tags haben immer eine ID
                    if (tags == null) {
                        tags = new Tags();
                    }
                    tags.put("id", id + "");
                    continue;
                } // nd-Element im Way
                else if (line.contains("<nd")) {
                    // indexOf("ref") + 5 skips ref=" or ref='.
                    int startRef = line.indexOf("ref") + 5;
                    long nodeId = Long.parseLong(line.substring(startRef, line.indexOf(anzeichen, startRef + 1)));

                    // Only nodes read earlier in the file can be found; a missing one is reported
                    // and left out, so the way may end up with fewer nodes than it lists.
                    Node refNode = osm.getNodes().get(nodeId);
                    if (refNode == null) {
                        System.err.println("Node mit Nr " + nodeId + " für Way " + id + " nicht gefunden. Zeile " + linenumber);
                    } else {
                        wayNodes.add(refNode);
                    }

                } //Ende des Ways
                // This is a separate if rather than else-if; the nd branch has no continue and
                // falls through to it.
                if (line.contains("</way>")) {
                    // Fewer than two resolved nodes cannot form a line, so the way is dropped and
                    // all way state is reset.
                    if (wayNodes.size() < 2) {
                        way = null;
                        tags = null;
                        wayNodes.clear();
                        id = -1;
                        continue;
                    }
                    Coordinate[] c = new Coordinate[wayNodes.size()];
                    int i = 0;
                    for (Node pos : wayNodes) {
                        // JTS coordinates take x = longitude and y = latitude.
                        c[i] = new Coordinate(pos.getLongitude(), pos.getLatitude());
                        i++;
                    }

                    Geometry geom84 = null;
                    GeometryFactory gf = new GeometryFactory();
                    boolean closed = false;

                    // geschlossener Weg bzw. Polygon
                    if (wayNodes.getFirst().equals(wayNodes.getLast())) {
                        // A JTS LinearRing needs at least four points, so a closed way needs three
                        // distinct nodes plus the repeated first; for example A,B,A has three
                        // nodes and is dropped.
                        if (wayNodes.size() < 4) {
                            // Way mit weniger als 3 verschiedenen Punkten ergibt keinen Ring
                            way = null;
                            tags = null;
                            wayNodes.clear();
                            id = -1;
                            continue;
                        }
                        // The ring becomes the polygon's outer shell with no holes.
                        geom84 = gf.createPolygon(gf.createLinearRing(c), new LinearRing[]{});
                        closed = true;
                    } else {
                        // nicht geschl. Weg
                        geom84 = gf.createLineString(c);
                    }

                    // The way receives the Tags collected since <way>, including its id tag.
                    way = new Way(id, tags, geom84, closed);

                    // The list is copied because wayNodes is cleared and reused for the next way.
                    way.setNodes(new ArrayList(wayNodes));

                    osm.put(way.getID(), way);
                    way = null;
                    tags = null;
                    wayNodes.clear();
                    continue;
                } else if (line.contains("<relation")) {

                    int idstart = line.indexOf("id=") + 4;
                    id = Long.parseLong(line.substring(idstart, line.indexOf(anzeichen, idstart + 1)));

                    // Tags haben immer eine ID
                    tags = new Tags();
                    // Relation tags always start fresh, replacing anything left over, and the
                    // following tag lines are put into this Tags instance.
                    tags.put("id", id + "");

                    // The relation is stored at its start line, so it is kept even if no member or
                    // end line follows.
                    relation = new OSMRelation(id, tags);
                    osm.put(relation);
                    continue;
                } else if (line.contains("<member")) {
                    try {

                        // The offsets skip type=, ref= and role= plus the quote (6, 5 and 6
                        // characters); each search starts after the previous value, so the
                        // attributes must appear in this order.
                        int typestart = line.indexOf("type=") + 6;
                        int typeEnd = line.indexOf(anzeichen, typestart);
                        String type = line.substring(typestart, typeEnd).toLowerCase();

                        int refStart = line.indexOf("ref=", typeEnd) + 5;
                        int refEnd = line.indexOf(anzeichen, refStart);
                        long refid = Long.parseLong(line.substring(refStart, refEnd));

                        int roleStart = line.indexOf("role=", refEnd) + 6;
                        int roleEnd = line.indexOf(anzeichen, roleStart);

                        String role = unescape(line.substring(roleStart, roleEnd));

                        if (type.equals("way")) {
                            // Only ways and nodes already in the container are added; unknown IDs
                            // and other member types such as relations are skipped silently.
                            Way refWay = osm.getWays().get(refid);
                            if (refWay != null) {
                                relation.addMember(refWay, role);
                            }
                            
                        } else if (type.equals("node")) {

                            Node refNode = osm.getNodes().get(refid);
                            

                            if (refNode != null) {
                                relation.addMember(refNode, role);
                            }
                        }

                    } catch (Exception exception) {
                        // Any failure on a member line, including one outside a relation where
                        // relation is null, is printed and parsing continues with the next line.
                        exception.printStackTrace();
                    }
                }
                // A separate if, so a line that both adds a member and closes the relation is
                // still handled.
                if (line.contains("</relation")) {
                    tags = null;
                    relation = null;
                }
            }
        } catch (Exception ex) {
            // Any exception from parsing, including NumberFormatException from an ID, is rethrown
            // as IOException with the line counter and file, so the caller gets no partial
            // container.
            throw new IOException("Fehler in Zeile " + linenumber + " von " + file, ex);
        } finally {
            // The reader is closed on both success and failure; an error while closing is only
            // logged.
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(OSM_Doc_IO.class.getName()).log(Level.SEVERE, null, ex);
            }
        }


        return osm;
    }

    /**
     * Writes the String as xml-file to the storage-place.
     *
     * @param file the generated file. (*.osm)
     * @param osmInhalt OSM-file Content
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void write(File file, String osmInhalt) throws FileNotFoundException, IOException {
        // FileWriter replaces any existing file and writes it as UTF-8.
        try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
            BufferedWriter bw = new BufferedWriter(fw);

            // each line is written with a line break, as readFile reads line by line
            String[] input = osmInhalt.split("\n");
            // split drops trailing empty strings, so content ending in "\n" gives no extra empty
            // line; newLine writes the platform line separator.
            for (String i : input) {
                bw.write(i);
                bw.newLine();
                bw.flush();
            }

            // Closing the BufferedWriter closes fw as well; the try block then closes fw again.
            bw.close();

        }

    }

    /**
     * Writes the InputStrem as File to the storage-place.
     *
     * @param file the generated file. (*.osm)
     * @param is InputStream
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void write(File file, InputStream is) throws FileNotFoundException, IOException {
        // The existing file is replaced with the stream's raw bytes, without any character
        // conversion.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];

            int length;
            // read from is to buffer
            while ((length = is.read(buffer)) > 0) {
                // read returns -1 at the end of the stream, which stops the loop; the stream
                // itself is left open for the caller to close.
                fos.write(buffer, 0, length);
            }
        }
    }

    /**
     * saves all objects to the *.osm - file
     *
     * @param file target file
     * @param osm objects to save
     * @throws IOException
     */
    public static void write(File file, OSMContainer osm) throws FileNotFoundException, IOException {

        try (FileWriter fos = new FileWriter(file, StandardCharsets.UTF_8)) {
            BufferedWriter bw = new BufferedWriter(fos);

            // The version attribute is written in single quotes, so readFile detects the single
            // quote as the quote character for all later attributes.
            bw.write("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6' upload='false' generator='GISViewer'>\n");
            // write nodes

            for (Node node : osm.getNodes().values()) {
                // Latitude and longitude go into lat and lon, the attributes readFile parses back.
                bw.write("  <node id='" + node.getID() + "' visible='true' lat='" + node.getLatitude() + "' lon='" + node.getLongitude() + "'");
                // A node without tags is self-closed; readFile stores such a node directly.
                if (node.getTags() == null || node.getTags().isEmpty()) {
                    bw.write("/>\n");
                } else {
                    // open
                    bw.write(">\n");
                    // write TAGs
                    for (Map.Entry<String, String> tag : node.getTags().entrySet()) {
                        // Keys and values are escaped for XML, readFile unescapes them.
                        bw.write("    <tag k='" + escape(tag.getKey()) + "' v='" + escape(tag.getValue()) + "' />\n");
                    }
            bw.write("  </node>\n");
                }
            }
            bw.flush();

            // write ways
            for (Way way : osm.getWays().values()) {
                // Ways are written after all nodes so readFile can resolve each nd reference to a
                // node it has already read.
                bw.write("  <way id='" + way.getID() + "' visible='true' >\n");

                // write nd-refs
                for (Node node : way.getNodes()) {
                    bw.write("    <nd ref='" + node.getID() + "' />\n");
                }

                // write tags
                if (way.getTags() != null && !way.getTags().isEmpty()) {
                    for (Map.Entry<String, String> tag : way.getTags().entrySet()) {
                        bw.write("    <tag k='" + escape(tag.getKey()) + "' v='" + escape(tag.getValue()) + "' />\n");
                    }
                }
                bw.write("  </way>\n");

            }

            // write relations with their members, after the ways and nodes they refer to
            for (OSMRelation rel : osm.getRelations().values()) {
                bw.write("  <relation id='" + rel.getID() + "' visible='true' >\n");
                for (int i = 0; i < rel.getNumberOfMembers(); i++) {
                    OSMRelation.RelationMember member = rel.getMemberWithRole(i);
                    // Members that are not a Way are written as type node; these are the only two
                    // types readFile resolves.
                    bw.write("    <member type='" + (member.object instanceof Way ? "way" : "node") + "' ref='" + member.object.getID() + "' role='" + escape(member.role) + "' />\n");
                }
                // A relation with null tags writes none; an empty map writes nothing either.
                if (rel.getTags() != null) {
                    for (Map.Entry<String, String> tag : rel.getTags().entrySet()) {
                        bw.write("    <tag k='" + escape(tag.getKey()) + "' v='" + escape(tag.getValue()) + "' />\n");
                    }
                }
                bw.write("  </relation>\n");
            }

            bw.write("</osm>");
            bw.flush();
            bw.close();
            fos.close();
        }
    }

    /**
     * The ampersand is replaced first so the entities produced afterwards are not escaped again:
     * "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The ampersand entity is replaced last, the reverse of escape, so text "&amp;lt;" becomes
     * "&lt;" rather than "<".
     */
    private static String unescape(String text) {
        return text.replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
