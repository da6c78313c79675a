/*
 * Stand-in for the GeoTools class of this name (no registry here serves GeoTools): makes
 * coordinate reference systems and the transforms between them with proj4j, x being the easting
 * or longitude, except in a geographic CRS decoded by its code without longitudeFirst, which like
 * the EPSG definition has latitude first. A .prj text is understood when its root names an EPSG code, or when it is a
 * geographic CRS or a Transverse Mercator projection (UTM zones among them).
 */
package org.geotools.referencing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class CRS {

    private static final CRSFactory FACTORY = new CRSFactory();
    private static final Pattern AUTHORITY = Pattern.compile("^AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)");
    private static final Pattern SPHEROID = Pattern.compile("SPHEROID\\[\"[^\"]*\"\\s*,\\s*([-\\d.eE+]+)\\s*,\\s*([-\\d.eE+]+)");
    private static final Pattern TOWGS84 = Pattern.compile("TOWGS84\\[([-\\d.eE+,\\s]+)\\]");

    /**
     * @param code an authority code such as "EPSG:4326"
     */
    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        return decode(code, false);
    }

    /**
     * @param longitudeFirst whether x of a geographic CRS is the longitude
     */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) throws FactoryException {
        try {
            org.locationtech.proj4j.CoordinateReferenceSystem crs = FACTORY.createFromName(code);
            return new CoordinateReferenceSystem(crs, !longitudeFirst && crs.isGeographic());
        } catch (RuntimeException e) {
            throw new FactoryException("Unknown coordinate reference system " + code, e);
        }
    }

    /**
     * lenient is ignored here; in GeoTools, false makes a datum shift without Bursa-Wolf
     * parameters fail.
     */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
            boolean lenient) throws FactoryException {
        if (source == null || target == null) {
            throw new FactoryException("No coordinate reference system given");
        }
        return new MathTransform(new CoordinateTransformFactory().createTransform(source.getProj4jCRS(), target.getProj4jCRS()),
                source.isLatitudeFirst(), target.isLatitudeFirst());
    }

    /**
     * @param wkt the well-known text of a .prj file
     */
    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        String code = rootAuthority(wkt);
        if (code != null) {
            return decode("EPSG:" + code, true);
        }
        Matcher spheroid = SPHEROID.matcher(wkt);
        String datum = " +ellps=WGS84";
        if (spheroid.find()) {
            // proj4j reads +rf wrongly, so the semi-minor axis is given
            double a = Double.parseDouble(spheroid.group(1));
            double rf = Double.parseDouble(spheroid.group(2));
            datum = " +a=" + a + " +b=" + (rf == 0 ? a : a * (1 - 1 / rf));
        }
        Matcher towgs84 = TOWGS84.matcher(wkt);
        if (towgs84.find()) {
            datum += " +towgs84=" + towgs84.group(1).replaceAll("\\s", "");
        }
        // UNIT and PRIMEM are not read, so degrees or metres and Greenwich are always assumed,
        // where GeoTools applies the ones given.
        String type = wkt.trim().toUpperCase();
        String params;
        if (type.startsWith("GEOGCS")) {
            params = "+proj=longlat" + datum;
        } else if (type.startsWith("PROJCS") && type.contains("TRANSVERSE_MERCATOR")) {
            params = "+proj=tmerc +lat_0=" + parameter(wkt, "latitude_of_origin", "0") + " +lon_0="
                    + parameter(wkt, "central_meridian", "0") + " +k=" + parameter(wkt, "scale_factor", "1")
                    + " +x_0=" + parameter(wkt, "false_easting", "0") + " +y_0=" + parameter(wkt, "false_northing", "0")
                    + datum + " +units=m";
        } else {
            throw new FactoryException("Coordinate reference system not supported: " + wkt);
        }
        try {
            return new CoordinateReferenceSystem(FACTORY.createFromParameters("prj", params + " +no_defs"), false);
        } catch (RuntimeException e) {
            throw new FactoryException("Cannot make " + params, e);
        }
    }

    /** The EPSG code of the outermost element, which is the one at bracket depth 1. */
    private static String rootAuthority(String wkt) {
        int depth = 0;
        for (int i = 0; i < wkt.length(); i++) {
            char c = wkt.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (depth == 1 && wkt.startsWith("AUTHORITY", i)) {
                Matcher m = AUTHORITY.matcher(wkt.substring(i));
                if (m.find()) {
                    return m.group(1);
                }
            }
        }
        return null;
    }

    private static String parameter(String wkt, String name, String fallback) {
        Matcher m = Pattern.compile("PARAMETER\\[\"" + name + "\"\\s*,\\s*([-\\d.eE+]+)", Pattern.CASE_INSENSITIVE).matcher(wkt);
        return m.find() ? m.group(1) : fallback;
    }
}
