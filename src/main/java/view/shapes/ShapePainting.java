package view.shapes;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import model.GeoPosition2D;

import view.ColorHolder;
import view.MapViewer;

/**This class deals with painting arbitrary shapes at an arbitrary position for a category. 
 * The shapes have an X and a Y offset in pixels, which are the distances from the reference point.
 */
public class ShapePainting extends PaintInfo{
    
    GeoPosition2D positionWGS84;
    
    /**
     * The shape is drawn moved to the reference point plus the offsets.
     */
    Shape shape;
    
    int xOffset;
    
    int yOffset;
    
    /**This class deals with painting arbitrary shapes at an arbitrary position for a category. 
      * @param position the reference position in WGS84 for calculating the reference point to translate the shapes to
      * @param shape the arbitrary shape to draw at the specifies pixel translated from the GPS position
      * @param xOffset The X pixel offset for the shape, with positive values going to the right
      * @param yOffset The Y pixel offset for the shape, with positive values going to the bottom
      * @param id The id of the shape. Must be unique in the drawing category where the shape is added
      * @param color The color and the transparency of the image
      * @param stroke The stroke to use to draw the shape's outline
      */
    public ShapePainting(GeoPosition2D position, Shape shape, int xOffset, int yOffset, long id, ColorHolder color, BasicStroke stroke){
        // A null color is replaced by a default holder of its own in the superclass, and the
        // stroke is then set on that holder.
        super(id, color,stroke);
        this.positionWGS84=position;
        this.refLatitude=position.getLatitude();
        this.refLongitude=position.getLongitude();
        this.shape=shape;
        this.xOffset=xOffset;
        this.yOffset=yOffset;
    }
    
    /**Getter for the position in WGS84 of the center of the shape
     * @return The position of the center of the shape in WGS84
     */
    public GeoPosition2D getPosition(){
        return this.positionWGS84;
    }
    
    /**Getter for the shape
     * @return The shape to be painted
     */
    public Shape getShape(){
        return this.shape;
    }

    /**Getter for the X offset/offset of the X position in pixels from the shape's center
     * @return the X offset/offset of the X position in pixels from the shape's center
     */
    public int getxOffset() {
        return xOffset;
    }

    /**Getter for the Y offset/offset of the Y position in pixels from the shape's center
     * @return the Y offset/offset of the Y position in pixels from the shape's center
     */
    public int getyOffset() {
        return yOffset;
    }

    /**Keeps the reference point, the screen pixel of the position
     * @see view.shapes.PaintInfo#updateShape(double, double, int, view.MapViewer)
     */
    @Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
        this.refPointX = refX;
        this.refPointY = refY;
    }

    /**Draws the shape translated to the reference point plus the offsets
     * @see view.shapes.PaintInfo#paint(java.awt.Graphics2D)
     */
    @Override
    public boolean paint(Graphics2D g2) {
        if(this.shape==null){return false;}
        g2.draw(AffineTransform.getTranslateInstance(refPointX + xOffset, refPointY + yOffset).createTransformedShape(shape));
        return true;
    }

    /**Find out if this shape should be painted or not (The GPS reference point is inside the canvas window)
     * Note that this implementation does not take into account whether the offsets causes the shape to fall outside the canvas window
	 * @see view.shapes.PaintInfo#needPainting(float, float, float, float)
	 */
	@Override
	public boolean needPainting(float minLatitude, float minLongitude, float maxLatitude, float maxLongitude) {
		// The bounds are inclusive, so a position exactly on the window edge is painted; a null
		// position throws NullPointerException.
		isPainted = false;
		if(minLatitude>positionWGS84.getLatitude()){
			return false;
		}
		if(maxLatitude<positionWGS84.getLatitude()){
			return false;
		}
		if(minLongitude>positionWGS84.getLongitude()){
			return false;
		}
		if(maxLongitude<positionWGS84.getLongitude()){
			return false;
		}
		isPainted = true;
		return true;
	}
}
