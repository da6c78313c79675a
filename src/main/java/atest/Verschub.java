/*
 * Lays out six equal squares on a map viewer as a grid of three columns and two rows, then reports
 * click positions. A base square comes from GeoTools. Each other square is a copy of five ring
 * coordinates shifted by breite in x, in y or in both. Every square is converted with toGlobal and
 * added to layer "Q". The view is then fitted and zoomed, and a mouse listener prints positions on
 * release.
 */
package atest;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import model.GeoPosition;
import model.GeoTools;

import org.opengis.referencing.operation.TransformException;

import view.DoubleColorHolder;
import view.SimpleMapViewerFrame;
import view.shapes.AreaPainting;

public class Verschub {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws TransformException {
        final SimpleMapViewerFrame smvf = new SimpleMapViewerFrame();
        GeoTools gt = new GeoTools(new GeoPosition(52, 9));

        // Side length and shift step; with 300 the grid spans 900 by 600 in the planar coordinates
        // of start.
        double breite = 300;
        // initial Polygon
        Polygon start = gt.getQuadratUTM(52.3967, 9.672, breite);
        // Five entries hold a closed square ring whose last point repeats the first; shifting all
        // five by the same amount keeps the ring closed, as createPolygon needs.
        Coordinate[] rechts = new Coordinate[5];
        for (int i = 0; i < rechts.length; i++) {
            // Cloning keeps the shift off the coordinates of start, which the second row copies
            // again.
            rechts[i] = (Coordinate) start.getCoordinates()[i].clone();
            rechts[i].x += breite;
        }

        Coordinate[] rechts2 = new Coordinate[5];
        for (int i = 0; i < rechts.length; i++) {
            rechts2[i] = (Coordinate) rechts[i].clone();
            rechts2[i].x += breite;
        }

        DoubleColorHolder dch = new DoubleColorHolder(Color.red, new Color(255, 255, 0, 100), "Quadrate");
        smvf.mapViewer.addPaintInfoToLayer("Q", new AreaPainting(0L, dch, gt.toGlobal(start)));

        smvf.mapViewer.addPaintInfoToLayer("Q", new AreaPainting(1L, dch, gt.toGlobal(gt.gf.createPolygon(rechts))));
        smvf.mapViewer.addPaintInfoToLayer("Q", new AreaPainting(2L, dch, gt.toGlobal(gt.gf.createPolygon(rechts2))));

        Coordinate[] unten0 = new Coordinate[5];
        Coordinate[] unten1 = new Coordinate[5];
        Coordinate[] unten2 = new Coordinate[5];

        for (int i = 0; i < unten0.length; i++) {
            unten0[i] = (Coordinate) start.getCoordinates()[i].clone();
            unten0[i].y += breite;
            unten1[i] = (Coordinate) rechts[i].clone();
            unten1[i].y += breite;
            unten2[i] = (Coordinate) rechts2[i].clone();
            unten2[i].y += breite;
        }
        smvf.mapViewer.addPaintInfoToLayer("Q", new AreaPainting(3L, dch, gt.toGlobal(gt.gf.createPolygon(unten0))));
        smvf.mapViewer.addPaintInfoToLayer("Q", new AreaPainting(4L, dch, gt.toGlobal(gt.gf.createPolygon(unten1))));
        smvf.mapViewer.addPaintInfoToLayer("Q", new AreaPainting(5L, dch, gt.toGlobal(gt.gf.createPolygon(unten2))));

        // setZoom runs after the fit, so the final zoom level is 18 whatever the fit chose.
        smvf.mapViewer.zoomToFitLayer();
        smvf.mapViewer.setZoom(18);

        smvf.mapViewer.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent me) {
                super.mouseReleased(me);
                System.out.println("clickpoint= " + smvf.mapViewer.clickPoint);
                System.out.println("position:" + smvf.mapViewer.getPosition(me.getPoint()));
            }
        });

    }
}
