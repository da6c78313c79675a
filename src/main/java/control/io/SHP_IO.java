/*
 * Reads every feature of a shapefile, reprojects its geometry to WGS84 with longitude first, and
 * stores it in an OSMContainer keyed by the feature's osm_id: a Node for a point, a Way for a line
 * or polygon. The feature's other attributes become Tags: empty, "0" and "F" values are dropped,
 * and a "type" attribute gets a key chosen by guessKey from the file name. Each call to readSHP
 * opens the data store, reads it with one feature iterator and disposes it. Nothing outlives the
 * call except the container passed in or created.
 */
package control.io;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.GeoPosition;
import model.Node;
import model.OSMContainer;
import model.Tags;
import model.Way;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.store.ContentFeatureCollection;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.opengis.feature.Property;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class SHP_IO {

    /**
     * Reads without swapping x and y, adding to c, or to a new container when c is null.
     */
    public static OSMContainer readSHP(File file, OSMContainer c) throws MalformedURLException, IOException, FactoryException {
        return readSHP(file, c, false);
    }

    /**
     * Returns c filled with the file's features, or a new container when c is null. Any failure
     * while reading features reaches the caller as an IOException that wraps the cause.
     */
    public static OSMContainer readSHP(File file, OSMContainer c, boolean switchCoordinates) throws MalformedURLException, IOException, FactoryException {
        ShapefileDataStore s = new ShapefileDataStore(file.toURL());
        // Decodes the attribute table as UTF-8, so non-ASCII tag values keep their characters.
        s.setCharset(Charset.forName("UTF-8"));
        ContentFeatureSource fs = s.getFeatureSource();

        CoordinateReferenceSystem shpRef = fs.getSchema().getCoordinateReferenceSystem();
        // longitude first, as the Nodes below are built
        CoordinateReferenceSystem wgs84 = CRS.decode("EPSG:4326", true);
        MathTransform transform;
        try {
            // The third argument asks GeoTools for a lenient transform, so a missing datum shift
            // gives an approximate transform instead of a FactoryException.
            transform = CRS.findMathTransform(shpRef, wgs84, true);
        } catch (FactoryException ex) {
            // The store is disposed here because the finally block below has not been entered yet.
            s.dispose();
            throw ex;
        }

        ContentFeatureCollection fc = fs.getFeatures();

        if (c == null) {
            c = new OSMContainer();
        }

        SimpleFeatureIterator iterator = fc.features();
        SimpleFeatureImpl f;
        // Only the file's name, without its directory, is handed to guessKey.
        String filename = file.getName();

        try {
            // Counts features from 1, including the ones later skipped for having no geometry;
            // this count is the fallback id.
            int count = 0;
            while (iterator.hasNext()) {
                count++;
                f = (SimpleFeatureImpl) iterator.next();
                
                Collection<Property> props = f.getProperties();
                Geometry geom = null;

                // fall back to the running feature number if there is no usable osm_id
                long id;
                try {
                    // A missing attribute makes toString throw and non-numeric text makes
                    // parseLong throw, and both land in the catch. Because c is keyed by id, a
                    // feature whose fallback number equals another feature's osm_id replaces that
                    // feature in c.
                    id = Long.parseLong(f.getAttribute("osm_id").toString());
                } catch (Exception ex) {
                    id = count;
                }
                // The capacity is only a sizing hint, and Tags raises a negative result, as for a
                // feature with one property, to zero.
                Tags tags = new Tags(props.size() - 2);

                for (Property prop : props) {
                    if (prop == null) {
                        continue;
                    }
                    // The geometry value is kept apart and never becomes a tag; if a feature has
                    // several geometry values, the last one seen wins.
                    if (prop.getValue() instanceof Geometry) {
                        geom = (Geometry) prop.getValue();
                        continue;
                    }
                    if (prop.getName() == null) {
                        continue;
                    }
                    String key = prop.getName().toString();
                    // Skips every attribute whose name contains "geom" anywhere, and the attribute
                    // named exactly "timestamp".
                    if (prop.getName().toString().contains("geom")
                            || key.equals("timestamp")) {
                        continue;
                    }
                    if (prop.getValue() == null) {
                        continue;
                    }
                    String value = prop.getValue().toString();
                    // "0" and "F" are dropped like empty text, so no tag is ever stored with
                    // either value.
                    if (value == null || value.isEmpty() || value.equals("0") || value.equals("F")) {
                        continue;
                    }

                    if (key.equals("type")) {
                        // Example: in roads.shp a type of "residential" becomes the tag
                        // highway=residential. When guessKey finds no match it returns "type", so
                        // the key stays as it was.
                        key = guessKey(filename, value);
                    }
                    tags.put(key, value);
                }
                
                // A feature with no geometry is printed to standard output with all its properties
                // and is not stored.
                if (geom == null) {
                    System.out.println("Keine Geometrie ");
                    Collection<Property> ps = f.getProperties();
                    for (Property p : ps) {
                        System.out.println("  " + p);
                    }
                    continue;
                } else if (switchCoordinates) {
                    // swap x and y of every coordinate in place
                    Coordinate[] o = geom.getCoordinates();
                    for (Coordinate o1 : o) {
                        double x = o1.x;
                        o1.x = o1.y;
                        o1.y = x;
                    }
                    geom.geometryChanged();
                }
                
                // After the transform x is longitude and y latitude, which GeoPosition(p, false)
                // stores as lon and lat.
                geom = JTS.transform(geom, transform);
                if (geom instanceof Point) {
                    Point p = (Point) geom;
                    Node n = new Node(id, tags, new GeoPosition(p, false));
                    c.put(n);
                } else if (geom instanceof MultiPolygon) {
                    Way w = new Way(id, tags, geom, true);
                    c.put(w);
                } else if (geom instanceof Polygon) {
                    Way w = new Way(id, tags, geom, true);
                    c.put(w);
                } else if (geom instanceof MultiLineString) {
                    Way w = new Way(id, tags, geom, false);
                    c.put(w);
                } else if (geom instanceof LineString) {
                    Way w = new Way(id, tags, geom, false);
                    c.put(w);
                } else {
                    System.err.println(SHP_IO.class.getSimpleName() + "::readSHP() : Geometrie des Typs "
                            + geom.getClass() + " nicht bekannt um verarbeitet zu werden.");
                }
            }
            // On an exception the loop stops and it is handed on, so the caller does not take the
            // features already stored in c for the whole file.
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            // Closes the iterator, the store's feature reader and the store itself, whether the
            // loop succeeded or failed.
            iterator.close();
            s.getFeatureReader().close();
            s.dispose();
        }
        return c;
    }


    /**
     * Reads one fixed landuse shapefile into a new container and logs IO or CRS failures; the
     * filled container is not used afterwards.
     */
    public static void main1(String[] args) {
        File f = new File("F:\\Downloads\\bremen-latest\\landuse.shp");
        try {
            readSHP(f, null, false);
        } catch (IOException ex) {
            Logger.getLogger(SHP_IO.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FactoryException ex) {
            Logger.getLogger(SHP_IO.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Picks an OSM key for a shapefile "type" value. For most layers the file-name prefix decides;
     * for natural and point files the value decides. Returns "type" when the name is null, empty
     * or has no known prefix. Because matching is by prefix, "roads_2.shp" still counts as roads.
     */
    public static String guessKey(String filename, String tagValue) {
        if (filename != null && !filename.isEmpty()) {
            if (filename.startsWith("building")) {
                return "building";
            } else if (filename.startsWith("landuse")) {
                return "landuse";
            } else if (filename.startsWith("roads")) {
                return "highway";
            } else if (filename.startsWith("railway")) {
                return "railway";
            } else if (filename.startsWith("place")) {
                return "place";
            } else if (filename.startsWith("natural")) {
                // Example: natural.shp with type=park gives leisure=park, while any other value
                // keeps the key natural.
                if (tagValue.equals("park")) {
                    return "leisure";
                } else {
                    return "natural";
                }
            } else if (filename.startsWith("point")) {
                // Values are compared exactly and case-sensitively; a point value that is not in
                // this chain gets the key "point".
                if (tagValue.equals("artwork")) {
                    return "tourism";
                } else if (tagValue.equals("atm")) {
                    return "amenity";
                } else if (tagValue.equals("bakery")) {
                    return "shop";
                } else if (tagValue.equals("bank")) {
                    return "amenity";
                } else if (tagValue.equals("bench")) {
                    return "amenity";
                } else if (tagValue.equals("bicycle_parking")) {
                    return "amenity";
                } else if (tagValue.equals("buffer_stop")) {
                    return "railway";
                } else if (tagValue.equals("bus_stop")) {
                    return "highway";
                } else if (tagValue.equals("cafe")) {
                    return "amenity";
                } else if (tagValue.equals("clothes")) {
                    return "shop";
                } else if (tagValue.equals("doctors")) {
                    return "amenity";
                } else if (tagValue.equals("crossing")) {
                    return "highway";
                } else if (tagValue.equals("fast_food")) {
                    return "amenity";
                } else if (tagValue.equals("flag_pole")) {
                    return "man_made";
                } else if (tagValue.equals("hairdresser")) {
                    return "shop";
                } else if (tagValue.equals("information")) {
                    return "tourism";
                } else if (tagValue.equals("kiosk")) {
                    return "shop";
                } else if (tagValue.equals("level_crossing")) {
                    return "highway";
                } else if (tagValue.equals("memorial")) {
                    return "historic";
                } else if (tagValue.equals("motorway_junctio")) {
                    return "highway";
                } else if (tagValue.equals("parking")) {
                    return "amenity";
                } else if (tagValue.equals("pharmacy")) {
                    return "amenity";
                } else if (tagValue.equals("picnic_site")) {
                    return "tourism";
                } else if (tagValue.equals("platform")) {
                    return "highway";
                } else if (tagValue.equals("post_box")) {
                    return "amenity";
                } else if (tagValue.equals("pub")) {
                    return "amenity";
                } else if (tagValue.equals("railway_crossing")) {
                    return "railway";
                } else if (tagValue.equals("recycling")) {
                    return "amenity";
                } else if (tagValue.equals("restaurant")) {
                    return "amenity";
                } else if (tagValue.equals("street_lamp")) {
                    return "highway";
                } else if (tagValue.equals("supermarket")) {
                    return "shop";
                } else if (tagValue.equals("surveillance")) {
                    return "man_made";
                } else if (tagValue.equals("switch")) {
                    return "railway";
                } else if (tagValue.equals("telephone")) {
                    return "amenity";
                } else if (tagValue.equals("toilets")) {
                    return "amenity";
                } else if (tagValue.equals("tower")) {
                    return "man_made";
                } else if (tagValue.equals("turning_circle")) {
                    return "highway";
                } else if (tagValue.equals("traffic_signals")) {
                    return "highway";
                } else if (tagValue.equals("tram_stop")) {
                    return "railway";
                } else if (tagValue.equals("vending_machine")) {
                    return "amenity";
                } else if (tagValue.equals("waste_basket")) {
                    return "amenity";
                } else {
                    return "point";
                }
            }
        }
        // no better key could be guessed
        return "type";
    }

}
