package view.shapes;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Collection;

import model.GeoPosition;
import model.GeoPosition2D;

import view.ColorHolder;
import view.MapViewer;

/**
 * This class is used to draw linestrings in the map viewer. It caches the drawn geometry as a general path.
 *  It internaly uses the PaintInfo basic class to handle information common with the node painters
 *
 */
public class LinePainting extends PaintInfo {
	/** The arrowhead shape to be in the end of the line */
	protected static Shape arrowHead = createArrowHead();
	/** This contains all the points of the linestring as a {@link GeoPosition2D} array */
	protected GeoPosition2D[] linestring;
	/** The zoom level for which the shape was last calculated */
	protected short zoom = -1;
	
	/**Here the built shape is cached so that it doesn't have to be recomputed*/
	protected Shape drawShape;
	/** The minimum latitude of the line's bounding box */
	protected float minLat;
	/** The minimum longitude of the line's bounding box */
	protected float minLon;
	/** The maximum latitude of the line's bounding box */
	protected float maxLat;
	/** The maximum longitude of the line's bounding box */
	protected float maxLon;
	/** The minimum zoom level from which the arrowhead will be drawn */
	public int arrowheadvisibleFromZoom=100;//always off by default

	/**
	 * @param id The unique id of the line for this drawingCathegory
	 * @param linestring a number of points to draw in order to create the 
	 * 					line. This collection is internally transformed into
	 * 					an array of points (it should be in the right order)
	 * @param color The color set for the object
	 * @param stroke The stroke for the object. It is adapted according to the
	 * 					thickness set in the color.
	 */
	@Deprecated
	public LinePainting(long id, Collection<? extends GeoPosition2D> linestring, ColorHolder color, BasicStroke stroke) {
		super(id, color, stroke);
		// The array is sized from the collection so toArray fills it in iteration order; an empty
		// collection gives an empty array and buildBoundingBox then fails on the first point.
		this.linestring =  linestring.toArray(new GeoPosition2D[linestring.size()]);
		buildBoundingBox();
	}

	/**
	 * @param id The unique id of the line for this drawingCathegory
	 * @param linestring a number of points to draw in order to create the 
	 * 					line. This collection is internally transformed into
	 * 					an array of points (it should be in the right order)
	 * @param color The color set for the object
	 */
	public LinePainting(long id, Collection<? extends GeoPosition2D> linestring, ColorHolder color) {
		super(id, color);
		// The points keep the collection's iteration order, so an unordered collection draws its
		// segments in arbitrary order.
		this.linestring = linestring.toArray(new GeoPosition2D[linestring.size()]);
		buildBoundingBox();
	}
	
	/**
	 * @param id The unique id of the line for this drawingCathegory
	 * @param linestring a number of points to draw in order to create the 
	 * 					line. This array should be in the right order. 
	 * @param color The color set for the object
	 */
	public LinePainting(long id, GeoPosition2D[] linestring, ColorHolder color) {
		super(id, color);
		// The array is kept as given, not copied, so later edits by the caller change the line
		// without moving its bounding box or cached shape.
		this.linestring = linestring;
		buildBoundingBox();
	}

	/**Constructor from a list of coordinates. It converts into GeoPositions
	 * @param id The unique id of the line for this drawingCathegory
	 * @param coords a number of points to draw in order to create the 
	 * 					line. They are internally transformed into
	 * 					an array of points (it should be in the right order)
	 * @param color The color set for the object
	 */
	public LinePainting(long id, Coordinate[] coords, ColorHolder color) {
		super(id, color);
		// Each Coordinate is wrapped in a new GeoPosition, so the line does not share the caller's
		// array.
		this.linestring = new GeoPosition2D[coords.length];
		for(int i=0; i<coords.length;i++){
			this.linestring[i]=new GeoPosition(coords[i]);
		}
		buildBoundingBox();
	}

	/**Construct the painting for a jts Geometry. Since all the shapes are linestirngs (even if the lines are not 
       connected) we just use the coordinates and ignore the rest.

	 * @param id The unique id of the line for this drawingCathegory
	 * @param geometry The geometry associated with this drawing. only the coordinates' list are used
	 * @param color The color set for the object
	 * @param stroke The stroke for the object. It is adapted according to the
	 * 					thickness set in the color.
	 */
	public LinePainting(long id, Geometry geometry, ColorHolder color, BasicStroke stroke) {
		super(id, color, stroke);
		// getNumPoints and getCoordinates must agree in count, or the loop below writes past or
		// short of this array.
		this.linestring = new GeoPosition2D[geometry.getNumPoints()];
		int index=0;
		// Every part of a multi-part geometry is flattened into one point list, so separate parts
		// are joined by a segment when drawn.
		for(Coordinate coordinate:geometry.getCoordinates()){
			this.linestring[index]=new GeoPosition(coordinate);
			index++;
		}
		buildBoundingBox();
	}
	//Same for geometry without preset stroke
	/**Construct the painting for a jts Geometry. Since all the shapes are linestirngs (even if the lines are not 
       connected) we just use the coordinates and ignore the rest.
	 * @param id The unique id of the line for this drawingCathegory
	 * @param geometry The geometry associated with this drawing. only the coordinates' list are used
	 * @param color The color set for the object
	 */
	public LinePainting(long id, Geometry geometry, ColorHolder color) {
		super(id, color);
		this.linestring = new GeoPosition2D[geometry.getNumPoints()];
		int index=0;
		for(Coordinate coordinate:geometry.getCoordinates()){
			this.linestring[index]=new GeoPosition(coordinate);
			index++;
		}
		buildBoundingBox();
	}

	
	
	/**Construct the painting for a jts Geometry. Since all the shapes are linestirngs (even if the lines are not 
       connected) we just use the coordinates and ignore the rest.
	 * @param id The unique id of the line for this drawingCathegory
	 * @param geometry The geometry associated with this drawing. only the coordinates' list are used
	 * @param color The color set for the object
	 * @param stroke The stroke for the object. It is adapted according to the
	 * 					thickness set in the color.
	 * @param showObject an unused parameter
	 */
	public LinePainting(long id, Geometry geometry, ColorHolder color, BasicStroke stroke, Object showObject) {
		// showObject is dropped here; only the four-argument constructor's work is done.
		this(id, geometry, color, stroke);
	}


	/**Constructor with an extra unused object parameter.
	 * @param id The unique id of the line for this drawingCathegory
	 * @param linestring a number of points to draw in order to create the 
	 * 					line. This collection is internally transformed into
	 * 					an array of points (it should be in the right order)
	 * @param color The color set for the object
	 * @param stroke The stroke for the object. It is adapted according to the
	 * 					thickness set in the color.
	 * @param showObject an unused parameter
	 */
	public LinePainting(long id, Collection<? extends GeoPosition2D> linestring, ColorHolder color,
			BasicStroke stroke,Object showObject) {
		super(id,color,stroke);
		this.linestring = linestring.toArray(new GeoPosition2D[linestring.size()]);
		buildBoundingBox();
	}

	/**Build the bounding rectangle of the line and take its first point as the reference coordinates
	 */
	private void buildBoundingBox(){
		//setting minimums and maximums
		this.minLat=Float.POSITIVE_INFINITY;
    	// Starting at the infinities makes the first point set both bounds, so a one-point line
    	// gets a zero-size box.
    	this.minLon=Float.POSITIVE_INFINITY;
    	this.maxLat=Float.NEGATIVE_INFINITY;
    	this.maxLon=Float.NEGATIVE_INFINITY;
    	//Loop to determine them
    	for (GeoPosition2D gp:linestring){
    		// Latitudes are narrowed to float, so the box is only as precise as a float, roughly
    		// seven significant digits.
    		if(gp.getLatitude() < this.minLat) {this.minLat=(float) gp.getLatitude();}
    		if(gp.getLatitude() > this.maxLat) {this.maxLat=(float) gp.getLatitude();}
    		
    		if(gp.getLongitude() < this.minLon) {this.minLon=(float) gp.getLongitude();}
    		if(gp.getLongitude() > this.maxLon) {this.maxLon=(float) gp.getLongitude();}
    	}
    	// The first point is the reference; with no points this index throws
    	// ArrayIndexOutOfBoundsException.
    	this.refLatitude=(float) linestring[0].getLatitude();
    	this.refLongitude=(float) linestring[0].getLongitude();
	}

	/**
	 * @return the points that represent the line
	 */
	public GeoPosition2D[] getLinestring() {
		return linestring;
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
		LinePainting other = (LinePainting) obj;
		// Two lines with the same id and class are equal even if their points or colors differ.
		if (id != other.id)
			return false;
		return true;
	}
	
	/**Sets the new draw shape for the object
	 * @param shape the shape to be drawn as a line
	 */
	public void setShape(Shape shape){
		this.drawShape=shape;
	}
	
	/**Sets the new outline shape for the object
	 * @param outline the outline shape that will surround the linestring
	 */
	public void setOutline(Shape outline){
		this.outlineShape=outline;
	}
	
	/**Getter for the unbuffered version of the line
	 * @return The shape that defines the linestring
	 */
	public Shape getShape(){
		return this.drawShape;
	}
	
	/**Getter for the buffered version of the line
	 * @return The buffered shape that defines the line's outline
	 */
	public Shape getOutline(){
		return this.outlineShape;
	}

	/**Updates the shapes. When the zoom level changed the shapes are recomputed, otherwise only their translation is changed
	 * @param refX The new x translation in map units
	 * @param refY The new y translation in map units
	 * @param zoom The new zoom level
	 * @param mapViewer the map to be used in order to check the corresponding coordinates for each geographic location
	 */
	@Override
	public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {

		// The initial zoom of -1 never matches a real level, so the first call always builds the
		// shape.
		if(zoom != this.zoom) {//must rebuild shape. Zoom Changes
			// The zoom is stored before rebuilding, so recomputeShape decides on the arrowhead
			// with the new zoom.
			this.zoom = (short) zoom;
			this.recomputeShape(mapViewer);
		}else{
			//update shape
        	Point2D.Double position = mapViewer.getMapPosition(linestring[0].getLatitude(), linestring[0].getLongitude());
    		AffineTransform tx = new AffineTransform();
    		// The shift is the first point's move since the last call, because refPointX and
    		// refPointY hold its previous pixel position.
    		tx.translate(position.x-this.refPointX, position.y-this.refPointY);

    		// This needs a shape from an earlier rebuild; if recomputeShape returned early,
    		// drawShape is still null here.
    		this.drawShape = tx.createTransformedShape(this.drawShape);
    		this.outlineShape = tx.createTransformedShape(this.outlineShape);
	
    		// The new position becomes the base for the next translation, so later shifts stay
    		// relative.
    		this.refPointX=position.x;
    		this.refPointY=position.y;

		}
	}

	/**Paints the shape into the provided Graphics g2 in the current state (positions, colors in g2, etc)
	 * @param g2 The graphics object in which to draw 
	 * @return True if the Graphics g2 actually contains the painted shape, false otherwise (if no shape has been computed)
	 */
	@Override
	public boolean paint(Graphics2D g2){
		// No shape exists until a successful rebuild, for example with fewer than two points.
		if (this.drawShape==null){
			return false;
		}
    	g2.draw(this.drawShape);
    	return true;
	}
	
	/**Recomputes the shape with the current zoom level (we get the coordinates in the new zoom level, and thus the new shape)
	 * @param mapViewer the map to be used in order to check the corresponding coordinates for each geographic location
	 */
	protected void recomputeShape(MapViewer mapViewer){
		// A new path on each rebuild keeps the shape handed out earlier by getShape unchanged.
		GeneralPath gp = new GeneralPath();
		GeoPosition2D[] loc = this.linestring;

		if (loc == null){
		    return;
		}
		gp.reset();

		// A single point cannot form a segment, so drawShape keeps its previous value.
		if (loc.length < 2){ 
		    return;
		}

		Point2D.Double p0, p1;
		
		p0 = mapViewer.getMapPosition(loc[0].getLatitude(),loc[0].getLongitude());
		// A null projection of the first point aborts the rebuild, leaving the old shape and
		// reference point in place.
		if(p0==null) return;
		gp.moveTo(p0.x, p0.y);

		for (int i=1; i<loc.length; i++){
		    GeoPosition2D ll = loc[i];
		    try {
			p1 = mapViewer.getMapPosition(ll.getLatitude(),ll.getLongitude());
			// A null projection stops the rebuild; the partly built path is dropped and the old
			// shape stays.
			if(p1==null)return;

			gp.lineTo(p1.getX(), p1.getY());
		    } catch (Exception e){
		    	//points that cannot be projected are skipped
		    	continue;
		    }
		}
		// updateShape has already set the new zoom.
		if (this.zoom >= this.arrowheadvisibleFromZoom) {
			//todo: This will only work for lineal areas, polygonal ones will be fraught with errors!
			Point2D.Double position2;
			Point2D.Double position=mapViewer.getMapPosition(loc[loc.length-2].getLatitude(), loc[loc.length-2].getLongitude());
			position2=mapViewer.getMapPosition(loc[loc.length-1].getLatitude(), loc[loc.length-1].getLongitude());
			if (position2 != null && position != null) {
				// With the last two points on the same pixel atan2 would give 0; the first point
				// supplies the direction instead.
				if((position2.y - position.y ==0) && (position2.x - position.x ==0)){//the last two points coincide, so the direction is taken from the first point
					position=mapViewer.getMapPosition(loc[0].getLatitude(),loc[0].getLongitude());
				}
				AffineTransform tx = new AffineTransform();
				// The angle points from the earlier point to the last one, for example 0 for a
				// line running right along the x axis.
				double angle = Math.atan2(position2.y - position.y, position2.x - position.x);
				tx.translate(position2.x, position2.y);
				// The arrowhead tip is at its origin and its arms go toward negative y, so a
				// quarter-turn less aligns it with the line's direction.
				tx.rotate((angle-Math.PI/2d));
				Shape ts = tx.createTransformedShape(arrowHead);
				// Appending without connecting keeps the arrowhead a separate subpath rather than
				// joined to the line's end.
				gp.append(ts, false);
				tx.setToIdentity();
			}
		}
		// The reference point is the first point's pixel position, the same point updateShape
		// later projects for translation.
		this.refPointY=p0.y;
		this.refPointX=p0.x;
		this.drawShape = gp;
		//The outline is built by stroking the drawn shape with the viewer's surrounding stroke
		this.outlineShape=mapViewer.surroundingStroke.createStrokedShape(this.drawShape);
	}
	
	

	/**Find out if this shape should be painted or not
	 * @param minLatitude	The lower coordinate of the canvas window to be painted
	 * @param minLongitude	The left coordinate of the canvas window to be painted
	 * @param maxLatitude	The upper coordinate of the canvas window to be painted
	 * @param maxLongitude	The right coordinate of the canvas window to be painted
	 * @return	True if this line should be painted, that is, if it will make it into the canvas, false otherwise
	 */
	@Override
	public boolean needPainting(float minLatitude, float minLongitude, float maxLatitude, float maxLongitude){
    	//bonding box checks for efficiency reasons
		if((minLatitude>this.maxLat)||(maxLongitude<this.minLon)||(maxLatitude<this.minLat)||(minLongitude>this.maxLon)){
    		// This test only rejects lines whose box lies wholly outside the window; a box that
    		// overlaps still counts as painted even if no segment is visible.
    		isPainted =  false;
    		return false;
    	}
    	isPainted=true;
    	return true;
	}
	
	/**This builds the shape of the arrowhead to be printed at the end of the shape, in direction from the 2ndlast point to the last point
	 * @return the shape to be printed as the arrowhead
	 */
	private static Shape createArrowHead() {
		GeneralPath arrowShape = new GeneralPath();
		
		// The tip sits at the origin with the arms 5 pixels to each side and 11 pixels back, along
		// negative y.
		arrowShape.moveTo(-5, -11);
		arrowShape.lineTo(0, 0);
		arrowShape.lineTo(5, -11);
		return arrowShape;
	}
	
}
