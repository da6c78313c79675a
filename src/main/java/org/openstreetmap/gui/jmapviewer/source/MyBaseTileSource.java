package org.openstreetmap.gui.jmapviewer.source;

import com.vividsolutions.jts.geom.Coordinate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.GeoTools;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

public abstract class MyBaseTileSource implements BackgroundSource {

    private final String name;
    /* Used when tilesource can't provide a tile */
    public final BufferedImage WHITE256 = createWhiteTile();
    /**
     * Computed once when the class loads, so a process that keeps running into a new year still
     * shows the earlier year.
     */
    public static final String thisYear = new SimpleDateFormat("yyyy").format(new Date());

    public MyBaseTileSource(String name) {
        this.name = name;
    }

    @Override
    public int getTileSize() {
        return 256;
    }

    @Override
    public int getOverlappingPixels() {
        return 0;
    }

    @Override
    public abstract String getCopyright();

    @Override
    public void setCopyright(String copyright) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMaxZoom() {
        return 22;
    }

    @Override
    public int getMinZoom() {
        return 0;
    }

    @Override
    public TileSource.TileUpdate getTileUpdate() {
        return TileSource.TileUpdate.None;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public abstract String getTileUrl(int zoom, int tilex, int tiley);

    @Override
    public String getTileType() {
        return "png";
    }

    /**
     * GeoTools always receives longitude first: when longitudeFirst is set, the point's x is taken
     * as the longitude, and otherwise its y. Both points are converted with that one instance, and
     * the planar distance between them is returned. Any exception is logged and -1 is returned, so
     * a negative result means the measurement failed.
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

    public static MyBaseTileSource GOOGLE() {
        return new MyBaseTileSource("Googlemaps") {
            private final String copyright = " \u00A9 " + new GregorianCalendar().get(GregorianCalendar.YEAR)
                    + " Google Services";

            @Override
            public String getTileUrl(int zoom, int tilex, int tiley) {
                return "http://mt0.google.com/vt/lyrs=m@169000000&hl=de&x=" + tilex + "&y="
                        + tiley + "&z=" + zoom + "&s=Ga";
            }

            @Override
            public String getCopyright() {
                return copyright;
            }
        };
    }

    public static MyBaseTileSource BING() {
        return new MyBaseTileSource("Bingmaps") {
            public static final String jpeg = "jpeg";
            private final String copyright = " \u00A9 " + new GregorianCalendar().get(GregorianCalendar.YEAR)
                    + " Microsoft Corporation";

            @Override
            public String getTileUrl(int zoom, int tilex, int tiley) {
                String qkey = qKey(zoom, tilex, tiley);
                return "http://t0.tiles.virtualearth.net/tiles/a" + qkey + ".jpeg?g=854&mkt=en-US&token="
                        + "YOUR_BING_MAPS_KEY";
            }

            // Adds one digit per zoom level, from the highest bit down; each digit is 0, plus 1 if
            // the x bit is set, plus 2 if the y bit is set. For zoom 3, x 3 and y 5 the digits are
            // 2, 1 and 3, so the key is 213; the key always has as many digits as the zoom level.
            public String qKey(int zoom, int tilex, int tiley) {
                StringBuilder quadKey = new StringBuilder();
                for (int i = zoom; i > 0; i--) {
                    char digit = '0';
                    int mask = 1 << (i - 1);
                    if ((tilex & mask) != 0) {
                        digit++;
                    }
                    if ((tiley & mask) != 0) {
                        digit++;
                        digit++;
                    }
                    quadKey.append(digit);
                }
                return quadKey.toString();
            }

            @Override
            public String getTileType() {
                return jpeg;
            }

            @Override
            public String getCopyright() {
                return copyright;
            }
        };
    }

    public static MyBaseTileSource BLUEMARBLE() {
        return new MyBaseTileSource("BlueMarble") {
            @Override
            public String getTileUrl(int zoom, int tilex, int tiley) {
                // Row comes before column in this path: zoom 4, x 5 and y 6 give 4-r6-c5.jpg.
                return "http://s3.amazonaws.com/com.modestmaps.bluemarble/"
                        + zoom + "-r" + tiley + "-c" + tilex + ".jpg";
            }

            @Override
            public String getTileType() {
                return "jpg";
            }

            @Override
            public String getCopyright() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    public static MyBaseTileSource TopPlus() {
        return new MyBaseTileSource("TopPlus") {
            // The path puts y before x, and getMaxZoom lowers this source's limit from 22 to 18.
            @Override
            public String getTileUrl(int zoom, int x, int y) {
                return "https://sg.geodatenzentrum.de/wmts_topplus_web_open/tile/1.0.0/web/default/WEBMERCATOR/" + zoom + "/" + y + "/" + x + ".png";
            }

            @Override
            public String getCopyright() {
                return " \u00A9 Bundesamt f\u00fcr Kartographie und Geod\u00e4sie " + thisYear;
            }

            @Override
            public int getMaxZoom() {
                return 18;
            }
        };
    }

    /**
     * An opaque white fill at the 256-pixel size that getTileSize reports.
     */
    private static BufferedImage createWhiteTile() {
        BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        return bi;
    }

    @Override
    public BufferedImage getImageHighZoom() {
        return WHITE256;
    }

    @Override
    public BufferedImage getImageLoading() {
        return WHITE256;
    }

    @Override
    public BufferedImage getImageError() {
        return WHITE256;
    }

    @Override
    public BufferedImage getImageLowZoom() {
        return WHITE256;
    }
}
