/*
 * Adds UTM-based distance measurement to the WMS overlay base and provides factories for two
 * concrete sources. NIBIS returns a class object rather than an instance, so the caller has to
 * create that source. HILLSHADE builds a new source on each call.
 */
package org.openstreetmap.gui.jmapviewer.source;

import com.vividsolutions.jts.geom.Coordinate;

import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.GeoTools;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

public abstract class MyWMSTileSource extends AbstractWMSTileSource {

    public MyWMSTileSource(String name, String url) {
        super(name, url);
    }

    public static Class<NIBISTileSource> NIBIS() {
        return NIBISTileSource.class;
    }

    public static MyWMSTileSource HILLSHADE() {
        // baseUrl is null and getTileUrl is replaced by a zoom/x/y path, so the WMS request
        // template is never used; update checks are None instead of IfNoneMatch.
        return new MyWMSTileSource("Hillshade", null) {
            @Override
            public String getTileUrl(int zoom, int tilex, int tiley) {
                return "http://c.tiles.wmflabs.org/hillshading/"
                        + zoom + "/" + tilex + "/" + tiley + ".png";
            }

            @Override
            public TileSource.TileUpdate getTileUpdate() {
                return TileSource.TileUpdate.None;
            }

            @Override
            public String getTileType() {
                return "png";
            }

        };
    }

    /**
     * Same steps as in MyBaseTileSource: GeoTools gets the longitude first, and -1 signals a
     * failure that has been logged under the MyBaseTileSource logger name.
     */
    @Override
    public double getDistanceMeter(Point2D.Double originCoord, Point2D.Double secondCoord, boolean longitudeFirst) {
        GeoTools gt;
        if (longitudeFirst) {
            gt = new GeoTools(originCoord.x, originCoord.y);
        } else {
            gt = new GeoTools(originCoord.y, originCoord.x);
        }
        try {
            Coordinate start = gt.toUTM(originCoord, longitudeFirst);
            Coordinate ziel = gt.toUTM(secondCoord, longitudeFirst);
            return start.distance(ziel);
        } catch (Exception ex) {
            Logger.getLogger(MyBaseTileSource.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }
}
