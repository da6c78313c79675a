/*
 * Stand-in for the GeoTools class of this name (no registry here serves GeoTools): reads a
 * shapefile, the .shp records by hand (points, polylines, polygons with holes, null shapes), the
 * .dbf attributes with javadbf and the coordinate reference system from the .prj beside it.
 */
package org.geotools.data.shapefile;

import com.linuxense.javadbf.DBFReader;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileDataStore {

    private final File shp;
    private Charset charset = StandardCharsets.ISO_8859_1;
    private final GeometryFactory gf = new GeometryFactory();

    public ShapefileDataStore(URL url) throws IOException {
        try {
            shp = new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * @param charset the charset of the .dbf texts
     */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public ContentFeatureSource getFeatureSource() throws IOException {
        return new ContentFeatureSource(this);
    }

    /**
     * The features are read at once, so there is nothing left open to close.
     */
    public Closeable getFeatureReader() {
        return () -> {
        };
    }

    /**
     * This does nothing in this stub, since readFeatures keeps no file open; GeoTools' dispose
     * releases the resources that the store holds.
     */
    public void dispose() {
    }

    private File sibling(String extension) {
        String name = shp.getName().substring(0, shp.getName().lastIndexOf('.') + 1);
        File lower = new File(shp.getParentFile(), name + extension);
        return lower.exists() ? lower : new File(shp.getParentFile(), name + extension.toUpperCase());
    }

    /**
     * @return the CRS named by the .prj file, null without one
     */
    public CoordinateReferenceSystem readCRS() throws IOException {
        File prj = sibling("prj");
        if (!prj.exists()) {
            return null;
        }
        try {
            return CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1));
        } catch (FactoryException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return every record: the geometry as "the_geom" (null for a null shape), then the .dbf fields
     */
    public List<SimpleFeatureImpl> readFeatures() throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
        List<SimpleFeatureImpl> features = new ArrayList<>();
        File dbf = sibling("dbf");
        try (FileInputStream in = dbf.exists() ? new FileInputStream(dbf) : null) {
            DBFReader reader = in == null ? null : new DBFReader(in, charset);
            int position = 100;
            while (position + 8 <= buffer.limit()) {
                buffer.order(ByteOrder.BIG_ENDIAN);
                int length = buffer.getInt(position + 4) * 2;
                buffer.position(position + 8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                Map<String, Object> attributes = new LinkedHashMap<>();
                attributes.put("the_geom", readGeometry(buffer));
                Object[] row = reader == null ? null : reader.nextRecord();
                for (int i = 0; row != null && i < row.length; i++) {
                    attributes.put(reader.getField(i).getName(), row[i]);
                }
                features.add(new SimpleFeatureImpl(attributes));
                position += 8 + length;
            }
            if (reader != null) {
                reader.close();
            }
        }
        return features;
    }

    private Geometry readGeometry(ByteBuffer b) throws IOException {
        int type = b.getInt();
        // the Z and M variants (11, 13, 15, 21, ...) start like the plain types
        type = type > 30 ? type : type % 10;
        if (type == 0) {
            return null;
        }
        if (type == 1) {
            return gf.createPoint(new Coordinate(b.getDouble(), b.getDouble()));
        }
        if (type != 3 && type != 5) {
            // Multipoint records (type 8, and types 18 and 28 after the reduction above) end here
            // with an IOException in this stub, whereas GeoTools reads multipoint shapefiles.
            throw new IOException("Shape type " + type + " not supported");
        }
        b.position(b.position() + 32);
        int numParts = b.getInt();
        int numPoints = b.getInt();
        int[] starts = new int[numParts + 1];
        for (int i = 0; i < numParts; i++) {
            starts[i] = b.getInt();
        }
        starts[numParts] = numPoints;
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < numParts; i++) {
            Coordinate[] part = new Coordinate[starts[i + 1] - starts[i]];
            for (int j = 0; j < part.length; j++) {
                part[j] = new Coordinate(b.getDouble(), b.getDouble());
            }
            parts.add(part);
        }
        if (type == 3) {
            LineString[] lines = new LineString[numParts];
            for (int i = 0; i < numParts; i++) {
                lines[i] = gf.createLineString(parts.get(i));
            }
            return gf.createMultiLineString(lines);
        }
        return polygons(parts);
    }

    /**
     * Clockwise rings are shells, counter-clockwise ones holes of the shell that holds them.
     */
    private Geometry polygons(List<Coordinate[]> rings) {
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        List<LinearRing> orphans = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            if (CGAlgorithms.isCCW(ring)) {
                orphans.add(gf.createLinearRing(ring));
            } else {
                shells.add(gf.createLinearRing(ring));
                holes.add(new ArrayList<LinearRing>());
            }
        }
        for (LinearRing hole : orphans) {
            int shell = -1;
            for (int i = 0; i < shells.size() && shell < 0; i++) {
                if (gf.createPolygon(shells.get(i), null).covers(hole)) {
                    shell = i;
                }
            }
            if (shell < 0) {
                // a counter-clockwise ring in no shell is taken as a shell drawn the other way round
                shells.add(gf.createLinearRing(hole.reverse().getCoordinates()));
                holes.add(new ArrayList<LinearRing>());
            } else {
                holes.get(shell).add(hole);
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = gf.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
        }
        return gf.createMultiPolygon(polygons);
    }
}
