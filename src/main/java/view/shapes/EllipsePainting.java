/*
 * Draws an ellipse outline around a geographic center, with the radii given as latitude and
 * longitude offsets and converted to pixels on each update. updateShape projects the center and
 * the center-plus-offset point through mapViewer.getMapPosition. It takes their absolute pixel
 * differences as the radii and builds the outline around the caller's reference point. paint draws
 * nothing until updateShape has built the outline. needPainting only tests whether the center lies
 * inside a latitude/longitude box.
 */
package view.shapes;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import model.GeoPosition2D;

import view.ColorHolder;
import view.MapViewer;

public class EllipsePainting extends PaintInfo {
	GeoPosition2D center;
	float rLatitude;
	float rLongitude;
	int radiusX;
	int radiusY;
	

	public EllipsePainting(GeoPosition2D center, float rLatitude, float rLongitude, int radiusX, int radiusY, long id, ColorHolder color, BasicStroke stroke) {
		super(id, color, stroke);
		this.center = center;
		this.rLatitude = rLatitude;
		this.rLongitude = rLongitude;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}
	
	/**
	 * The pixel radii start at zero, and updateShape overwrites them anyway.
	 */
	public EllipsePainting(GeoPosition2D center, float rLatitude, float rLongitude, long id, ColorHolder color, BasicStroke stroke) {
		this(center, rLatitude, rLongitude,0,0, id, color, stroke);
	}
	
	/**
	 * rLatitude and rLongitude stay 0 here, so updateShape yields zero radii and a 1×1 pixel
	 * ellipse.
	 */
	public EllipsePainting(long id, ColorHolder color, BasicStroke stroke, GeoPosition2D center) {
		super(id, color, stroke);
		this.center = center;
	}

	public float getrLatitude() {
		return rLatitude;
	}

	public void setrLatitude(float rLatitude) {
		this.rLatitude = rLatitude;
	}

	public float getrLongitude() {
		return rLongitude;
	}

	public void setrLongitude(float rLongitude) {
		this.rLongitude = rLongitude;
	}
	
	public int getRadiusX() {
		return radiusX;
	}

	public void setRadiusX(int radiusX) {
		this.radiusX = radiusX;
	}

	public int getRadiusY() {
		return radiusY;
	}

	public void setRadiusY(int radiusY) {
		this.radiusY = radiusY;
	}

	public GeoPosition2D getCenter() {
		return center;
	}
	

	@Override
	public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
		this.refPointX = refX;
		this.refPointY = refY;
		
		Point2D.Double centerP = mapViewer.getMapPosition(this.getCenter().getLatitude(), this.getCenter().getLongitude());
		Point2D.Double pXY = mapViewer.getMapPosition(this.getCenter().getLatitude()+this.getrLatitude(),this.getCenter().getLongitude()+this.getrLongitude());
		// For example, if the center projects to (100,200) and the offset point to (130,170), both
		// radii become 30; the int copies stored below are truncated.
		double radiusX = Math.abs(centerP.x-pXY.x); 
		double radiusY = Math.abs(centerP.y-pXY.y);
		this.setRadiusX((int)radiusX);
		this.setRadiusY((int)radiusY);
		
		// The ellipse is centred on refX/refY, not on centerP; with refX 50 and radius 30 the box
		// starts at x 20 with width 61.
		this.outlineShape = new Ellipse2D.Double(refX-radiusX, refY-radiusY, 2*radiusX+1, 2*radiusY+1);
	}

	@Override
	public boolean paint(Graphics2D g2) {
		// outlineShape stays null until updateShape has run once; false tells the caller nothing
		// was drawn.
		if(outlineShape == null) return false;
		g2.draw(this.outlineShape);
		return true;
	}
	
	@Override
	public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {//minLat < center(lat) << max
        // The bounds are inclusive, so a center exactly on an edge still counts as visible.
        if (minLat > center.getLatitude()) return false;
        if (maxLat < center.getLatitude()) return false;
        if (minLong > center.getLongitude()) return false;
        if (maxLong < center.getLongitude()) return false;
        return true;
    }
}
