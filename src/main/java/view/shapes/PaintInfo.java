package view.shapes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Objects;

import view.ColorHolder;
import view.DoubleColorHolder;
import view.MapViewer;

/** This abstract class encapsulates what all the shapes have in common for drawing : an id, a color and a stroke
 * and some methods and functionality related to that.
 * This class and the graphical coordinates that these shapes manipulate are not thread safe! 
 * So if they are to be used in different execution paths something should be put in place.
 * @param <C> The kind of ColorHolder for this painter
 */
public abstract class PaintInfo<C extends ColorHolder> {
    /** Default color, in magenta, used when no color holder is given */
	public static ColorHolder chDefault = new DoubleColorHolder(Color.magenta,Color.magenta, "Default");
	
	/**This is the id of the object, be it of the Node, the way, the geometry or what comes to mind*/
	protected long id;

	/** The color of the objetc, if present */
	C color;
	
	/** Whether the last visibility check found the shape inside the painted window */
	protected boolean isPainted = true;
	
	/** The reference latitude */
	protected double refLatitude;
	/** The reference longitude */
	protected double refLongitude;
	
	/** The coordinate of the reference point in canvas pixels */
	protected double refPointX;
	/** The coordinate of the reference point in canvas pixels  */
	protected double refPointY;
	
    /** The internal outline shape to be printed, computed for the previous state (zoom level, alpha, color, etc) */
	protected Shape outlineShape;
	
    /** A hack to paint different objects with different colors in linear gradients */
	protected int gradientColorIndex=0;
	
	/**Construct a new paint information architecture to be used by the objects.
	 * @param id The id of the object, it must be unique in the set of all prompted objects of the same category
	 * @param color The color to hold with its transparency
	 * @param stroke The stroke to make the object appear
	 */
	public PaintInfo(long id, C color,BasicStroke stroke){
		// The id is the only field used by equals, so it must be unique within a category for
		// shapes to be told apart.
		this.id=id;
		//If the user does not provide a valid color, the map defaults to the previously defined default color
		this.color= color;
		if(this.color==null){
			// A null color becomes a holder like the default of its own, so the stroke below is
			// this shape's alone.
			this.color= (C) new DoubleColorHolder(Color.magenta,Color.magenta, "Default");
		}

		this.color.setStroke(stroke);
	}
	
	/**Construct a new paint information architecture to be used by the objects.
	 * @param id The id of the object, it must be unique in the set of all prompted objects of the same category
	 * @param color The color to hold with its transparency
	 */
	public PaintInfo(long id,  C color){
		this.id=id;
		//If the user does not provide a valid color, the map defaults to the previously defined default color
		this.color= color;
		if(this.color==null){
			this.color= (C) chDefault;
		}
	}

	/**Get the id of the object in the current drawing category
	 * @return the id of the object
	 */
	public long getId() {
		return id;
	}

	/**Get the current colourHolder
	 * @return The current color boolder
	 */
	public C getColor() {
		return color;
	}

	/**Set a new color for the objects
	 * @param color the new colourholder
	 */
	public void setColor(C color) {
		// Unlike the constructors, null is stored as given here, not replaced by the default.
		this.color = color;
	}
	
	/**Find out if this shape should be painted or not
	 * @param minLatitude	The lower coordinate of the canvas window to be painted
	 * @param minLongitude	The left coordinate of the canvas window to be painted
	 * @param maxLatitude	The upper coordinate of the canvas window to be painted
	 * @param maxLongitude	The right coordinate of the canvas window to be painted
	 * @return	True if this shape should be painted, that is, if it will make it into the canvas, false otherwise
	 */
	public abstract boolean needPainting(float minLatitude, float minLongitude, float maxLatitude, float maxLongitude);
		

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 43 * hash + (int) (this.id ^ (this.id >>> 32));
		// Like equals, the hash takes the class and the id, not the color.
		hash = 43 * hash + Objects.hashCode(getClass());
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class match is required, so shapes of different subclasses with the same id are
		// never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PaintInfo other = (PaintInfo) obj;
		if (this.id != other.id) {
			return false;
		}
		return true;
	}
	
	/**Updates the shapes to the new reference coordinates.
	 * @param refX The new x translation in screen pixels
	 * @param refY The new y translation in screen pixels
	 * @param zoom The new zoom level
	 * @param mapViewer The viewer whose format is applied to the shapes
	 */
	public abstract void updateShape(double refX, double refY, int zoom, MapViewer mapViewer);
	
	/**Paints the shape into the provided Graphics g2 in the current state (positions, colors in g2, etc)
	 * @param g2 The graphics object in which to draw 
	 * @return True if the Graphics g2 actually contains the painted shape, false otherwise
	 */
	public abstract boolean paint(Graphics2D g2);
	
	/**Getter for the reference latitude
	 * @return The reference latitude in the WGS84 map
	 */
    public double getRefLatitude(){
		return this.refLatitude;
	}

	/**Getter for the longitude
	 * @return The reference longitude in the WGS84 map
	 */
    public double getRefLongitude(){
		return this.refLongitude;
	}
    
    /**Getter for the shape
     * @return The outline shape to paint. Null if none has been computed
     */
    public Shape getOutlineShape() {
		return outlineShape;
	}
    
    /**Find out if the last visibility check found the shape inside the painted window
     * @return true if the shape is to be painted, false otherwise
     */
	public boolean isPainted(){
		return this.isPainted;
	}
	
	/**Setter for the reference x coordinate (in canvas pixels)
	 * @param refPointX the new reference coordinate
	 */
	public void setRefPointX(int refPointX){
		// The reference is set in whole pixels here, though the field holds fractional positions.
		this.refPointX=refPointX;
	}

	
	/**Setter for the reference y coordinate (in canvas pixels)
	 * @param refPointY the new reference coordinate
	 */
	public void setRefPointY(int refPointY){
		this.refPointY=refPointY;
	}
	
	/**Getter for the index of the color in the boule version of linear gradients 
	 * (The objects each get a different color between an array of colors according to their position in the array of objects)
	 * @return	The index for the gradient
	 */
	public int getGradientColorIndex(){
		return this.gradientColorIndex;
	}
	
	/**Setter for the index of the color in the boule version of linear gradients 
	* (The objects each get a different color between an array of colors according to their position in the array of objects)
	* @param gradientColorIndex The index of the gradient
	*/
	public void setGradientColorIndex(int gradientColorIndex){
		this.gradientColorIndex=gradientColorIndex;
	}
}
