package view.shapes;

import com.vividsolutions.jts.geom.Coordinate;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import model.GeoPosition;
import model.GeoPosition2D;

import view.ColorHolder;
import view.MapViewer;

/**
 * This class implements a shape that represents a punctual location
 *  in the map. It can be a round or square shape
 *  but is centered at their map/GPS location. 
 * 
 */
public class NodePainting extends PaintInfo {
	/** The shape's GPS position */
	GeoPosition2D positionWGS84;
	/**
	 * False by default, so a node is square until setShapeRound is called.
	 */
	private boolean roundShape = false;
	public float radius = 3;
	
	/**
	 * @param id The shape's id
	 * @param position The shape's position in GPS coordinates
	 * @param color The shape's color and stroke
	 */
	public NodePainting(long id,GeoPosition2D position, ColorHolder color){
		// The reference point is never computed here, so no outline exists until updateShape or
		// setShapeRound is called.
		super(id, color);
		this.positionWGS84=position;
		// A null position throws NullPointerException here.
		this.refLatitude=(float) this.positionWGS84.getLatitude();
		this.refLongitude=(float) this.positionWGS84.getLongitude();

	}
	
	/**
	 * @param id The shape's id
	 * @param position A coordinate that represents the shape's   position in GPS coordinates
	 * @param color The shape's color and stroke
	 */	
	public NodePainting(long id, Coordinate position, ColorHolder color){
		super(id, color);
		this.positionWGS84=new GeoPosition(position);
		this.refLatitude=(float) this.positionWGS84.getLatitude();
		this.refLongitude=(float) this.positionWGS84.getLongitude();
	}
	
	/**
	 * @param id The shape's id
	 * @param position The shapes position in GPS coordinates
	 * @param color The shape's color as a ColorHolder
	 * @param stroke The shape's stroke
	 */
	public NodePainting(long id,GeoPosition2D position, ColorHolder color, BasicStroke stroke){
		super(id, color,stroke);
		this.positionWGS84=position;
		this.refLatitude=(float) this.positionWGS84.getLatitude();
		this.refLongitude=(float) this.positionWGS84.getLongitude();

	}

	/**
	 * @param id The shape's id
	 * @param position a coordinate that represents the shape's position in GPS coordinates
	 * @param color The shape's color as a ColorHolder
	 * @param stroke The shape's stroke
	 */
	public NodePainting(long id,Coordinate position, ColorHolder color, BasicStroke stroke){
		super(id, color, stroke);
		this.positionWGS84=new GeoPosition(position);
		this.refLatitude=(float) this.positionWGS84.getLatitude();
		this.refLongitude=(float) this.positionWGS84.getLongitude();

	}

	/**
	 * @see view.shapes.PaintInfo#getRefLatitude()
	 */
	@Override
	public double getRefLatitude() {
		// The reference is read live from the position, not from the float copy the constructors
		// store.
		return positionWGS84.getLatitude();
	}

	/**
	 * @see view.shapes.PaintInfo#getRefLongitude()
	 */
	@Override
	public double getRefLongitude() {
		return positionWGS84.getLongitude();
	}
	
	/**
	 * The GPS position of the center of the shape
	 * @return The position of the center of the shape
	 */
	public GeoPosition2D getPosition(){
		return this.positionWGS84;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id is hashed, matching equals, which compares nothing but the id and the exact
		// class.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NodePainting other = (NodePainting) obj;
		if (id != other.id)
			return false;
		return true;
	}


	/**Sets whether the shape is round or square and rebuilds it around the reference point
	 * @param isRound true for a round shape, false for a square one
	 */
	public void setShapeRound(boolean isRound){
		this.roundShape=isRound;
		if(isRound){
			// The box starts radius pixels up and left of the reference point and is 2*radius+1
			// wide, so with radius 3 it covers 7 pixels centred on that point.
			this.outlineShape=new Ellipse2D.Double(this.refPointX-radius,this.refPointY-radius,(radius*2)+1,(radius*2)+1);
		}else{
			this.outlineShape=new Rectangle2D.Double(this.refPointX-radius,this.refPointY-radius,(radius*2)+1,(radius*2)+1);
		}
	}

	/**Sets the radius of the shape and rebuilds it
	 * @param radius the new radius
	 */
	public void setRadius(int radius){
		// The outline is rebuilt at once around the current reference point.
		this.radius=radius;
		this.setShapeRound(this.roundShape);
	}

	@Override
	public void updateShape(double pixelX, double pixelY, int zoom, MapViewer mapViewer) {
		// The arguments are taken as the node's pixel position; zoom and mapViewer are not used.
		this.refPointX=pixelX;
		this.refPointY=pixelY;
		this.setShapeRound(this.roundShape);
	}

	/**
	 * @see view.shapes.PaintInfo#paint(java.awt.Graphics2D)
	 */
	@Override
	public boolean paint(Graphics2D g2) {
		if (this.outlineShape == null) {
			return false;
		}
	    g2.draw(this.outlineShape);
		return true;
	}

	/**
	 * @see view.shapes.PaintInfo#needPainting(float, float, float, float)
	 */
	@Override
	public boolean needPainting(float minLatitude, float minLongitude, float maxLatitude, float maxLongitude) {
		// The bounds are inclusive, so a node lying exactly on the window edge is painted.
		if((minLatitude>positionWGS84.getLatitude())||(maxLatitude<positionWGS84.getLatitude())||(minLongitude>positionWGS84.getLongitude())||(maxLongitude<positionWGS84.getLongitude())){
			isPainted = false;
			return false;
		}
		isPainted=true;
		return true;
	}
}
