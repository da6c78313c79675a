package org.openstreetmap.gui.jmapviewer.source;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

/**
 * Abstraction of a Tile-Quelle für eine Karte
 */
public interface TileSourceX extends TileSource {
    /**
     * The size of the tiles in pixels.
     */
    public int getTileSize();

    /**
     * Overlapping Pixels
     * @return Overlaping Pixels
     */
    public int getOverlappingPixels();

    /**
     * Copyright Statement für die aktuelle Karte
     * @return Copyright Statement
     */
    public String getCopyright();

    /**
     * Copyright Statement für die aktuelle Karte
     * @param copyright Copyright Statement
     */
    public void setCopyright(String copyright);

    /** Distanz in Metern zwischen den Punkten
     *
     * @param originCoord Ausgangspunkt
     * @param secondCoord Zielpunkt
     * @param longitudeFirst ob x die Länge enthält
     * @return Distanz in Metern
     */
    public double getDistanceMeter(Point2D.Double originCoord, Point2D.Double secondCoord, boolean longitudeFirst);

    /**
     * @return Name der Karte
     */
    public String getName();

    /** Image für den Normalen Mode
     */
    public BufferedImage	getImageHighZoom();

    /** Image das anzuzeigen ist, bis das "echte" Image nachgeladen worden ist
     */
    public BufferedImage	getImageLoading();

    /** Image wird dargestellt bei fehlerhafter Nachladehandlung
     */
    public BufferedImage	getImageError();

    /** Image für die Level-of-Detail Darstellung bei gewähltem "high / low" Zoom
     */
    public BufferedImage	getImageLowZoom();
}
