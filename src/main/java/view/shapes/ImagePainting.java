/*
 * Places a bitmap at a geographic position on the map. The constructor stores the position and
 * copies it into the reference latitude/longitude. updateShape only records the screen reference
 * point supplied by the caller. paint draws the first original image there, shifted by the pixel
 * offsets. needPainting tests the stored position against an inclusive latitude/longitude box.
 * Color and stroke are passed to the superclass as null.
 */
package view.shapes;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import model.GeoPosition2D;

import view.ColorHolder;
import view.MapViewer;

public class ImagePainting extends PaintInfo {
	GeoPosition2D positionWGS84;
    private BufferedImage[] imagesOriginal;
    private BufferedImage[] images;
    private int         xoffset;
    private int         yoffset;

    /**
     * The varargs array itself becomes imagesOriginal; position must be non-null because its
     * coordinates are read here.
     */
    public ImagePainting(long id, GeoPosition2D position, BufferedImage...images) {
        super(id, null, null);
        positionWGS84 = position;
        refLatitude = position.getLatitude();
        refLongitude = position.getLongitude();
        imagesOriginal = images;
    }
    /**
     * The offsets shift the image in pixels from the reference point; with refPointX 100 and
     * xoffset -8, the image's left edge is at x 92.
     */
    public ImagePainting(long id, GeoPosition2D position, BufferedImage[] images, int xoffset, int yoffset){
        this(id, position, images);
        this.xoffset = xoffset;
        this.yoffset = yoffset;
    }

    public BufferedImage[] getImage() {
        return this.images;
    }

    public GeoPosition2D getPosition() {
        return this.positionWGS84;
    }

    public int getXoffset() {
        return xoffset;
    }

    public int getYoffset() {
        return yoffset;
    }

    public void setXoffset(int xoffset) {
        this.xoffset = xoffset;
    }

    public void setYoffset(int yoffset) {
        this.yoffset = yoffset;
    }
    /**
     * These images are only stored and returned by getImage.
     */
    public void setImages(BufferedImage[] images) {
        this.images = images;
    }

    public BufferedImage[] getImagesOriginal() {
        return imagesOriginal;
    }

    /**
     * paint never reads color, so setting it has no visible effect on the drawing.
     */
    @Override
    public void setColor(ColorHolder color) {
        this.color = color;
    }

    @Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
        this.refPointX = refX;
        this.refPointY = refY;
    }

    @Override
    public boolean paint(Graphics2D g2) {
        // A null or empty image array returns false, so the caller learns that nothing was drawn.
        if(imagesOriginal == null || imagesOriginal.length == 0) return false;

        // Only the first original image is drawn, at the reference point plus the offsets; the
        // images array is not applied here.
        g2.drawImage(imagesOriginal[0], AffineTransform.getTranslateInstance(refPointX + xoffset, refPointY + yoffset), null);
        return true;
    }
    
    @Override
    public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {//minLat < center(lat) << max
        // The bounds are inclusive: a position on the box edge is painted.
        if (minLat > positionWGS84.getLatitude()) return false;
        if (maxLat < positionWGS84.getLatitude()) return false;
        if (minLong > positionWGS84.getLongitude()) return false;
        if (maxLong < positionWGS84.getLongitude()) return false;
        return true;
    }
}
