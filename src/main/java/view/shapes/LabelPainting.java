/*
 * Draws one or more text lines anchored at a geographic point, either on a filled background box
 * or with a one-pixel halo around each line. The constructor records the reference coordinates and
 * remembers the longest line. updateShape stores the screen reference point. needPainting both
 * answers the box test and sets the paint flag that paint reads, so a change in visibility takes
 * effect only once needPainting runs before paint. The color holder supplies the text color
 * through getColor and the background or halo color through getFillColor.
 */
package view.shapes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import model.GeoPosition2D;

import view.DoubleColorHolder;
import view.MapViewer;

public class LabelPainting extends PaintInfo<DoubleColorHolder> {
    GeoPosition2D positionWGS84;
    String[]     texts;
    int          maxLength = 1;
    short        minZoom   = 12;
    /**
     * Pixel offsets that paint adds to the screen reference point.
     */
    short        versatzX  = 0;
    short        versatzY  = 0;
    /**
     * The longest line by character count; its pixel width sets the background box width.
     */
    private String maxLengthString   = "";
    private Font   font              = MapViewer.standardFont11pt;
    /**
     * coronaBackground selects halo drawing instead of a filled box; mittelpunkt centres the text
     * block on the anchor.
     */
    protected boolean coronaBackground = false;
    protected boolean mittelpunkt     = false;
    
    /**
     * Starts true, so a label is drawn even if needPainting has never been called.
     */
    boolean paint = true;

    public LabelPainting(long id, DoubleColorHolder color, GeoPosition2D position, String... lines) {
        super(id, color, null);
        this.texts = lines;
        // A null position zeroes the reference point, which needPainting then checks.
        if (position != null){
        	this.refLatitude = (float)position.getLatitude();
        	this.refLongitude = (float)position.getLongitude();
        } else { 
        	this.refLatitude = 0;
        	this.refLongitude = 0;
        	this.refPointX = 0;
        	this.refPointY = 0;
        }
        this.positionWGS84 = position;
        // Null lines are skipped, and the strict comparison keeps the first of equally long lines:
        // for "ab","cd","x" the result is "ab".
        if (lines != null && lines.length > 0) {
            int length = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null && lines[i].length() > length) {
                    length = lines[i].length();
                    maxLengthString = lines[i];
                }
            }
        }
    }

    /**
     * The int arguments are narrowed to short, so values outside the short range wrap around.
     */
    public LabelPainting(long id, DoubleColorHolder color, GeoPosition2D position, int minZoom, int versatzX, int versatzY, String... lines) {
        this(id, color, position, lines);
        this.minZoom = (short)minZoom;
        this.versatzX = (short)versatzX;
        this.versatzY = (short)versatzY;
    }

    public GeoPosition2D getPosition() {
        return positionWGS84;
    }

    public String[] getTextLines() {
        return texts;
    }

    public Color getBackgroundColor() {
        return color.getFillColor();
    }

    public int getMaxStringLength() {
        return maxLength;
    }

    public short getMinZoom() {
        return minZoom;
    }
    
    public void setCoronaBackground(boolean coronaBackground) {
		this.coronaBackground = coronaBackground;
	}
    
    public boolean isCoronaBackground() {
		return coronaBackground;
	}
    
    public int getVersatzX() {
		return versatzX;
	}
	public int getVersatzY() {
		return versatzY;
	}

    public String[] getTexts() {
		return texts;
	}

    
    public String getLengthString() {
		return maxLengthString;
	}
    
	@Override
    public void updateShape(double refX, double refY, int zoom, MapViewer mapViewer) {
        this.refPointX = refX;
        this.refPointY = refY;
    }


    @Override
    public boolean paint(Graphics2D g2) {
    	if(!paint) return false;
    	// The anchor is the reference point shifted by versatzX/versatzY.
    	Point2D.Double position = new Point2D.Double(this.refPointX + versatzX, this.refPointY + versatzY);
         
        // With no lines, this returns true and draws nothing.
        if(this.getTextLines() == null) return true;
        g2.setFont(font);
        
        float tversatzX = 0;
        float tversatzY = 0;
        // For centring, the width is the widest non-empty line and the height is lines × (font
        // size + 2); for example, a widest line of 60 px and 3 lines at 11 pt give offsets of 30
        // and 19.5.
        if(mittelpunkt) {
        	//zentrum bestimmen:
        	int xlength = 0;
        	int ylength = 0;
        	for(String text : texts) {
        		if(text != null && !text.isEmpty()){
        			xlength = Math.max(xlength,g2.getFontMetrics().stringWidth(text));
        		}
        	}
        	ylength = texts.length*(g2.getFont().getSize()+2);
        	tversatzX = xlength/2f;
        	tversatzY = ylength/2f;
        }
        
        
        if(isCoronaBackground()) {
            for(int i = 0; i < this.getTextLines().length ; i++) {
            	
                float x = (float) position.getX()-tversatzX; //offset zw Messpunkt und Text
                // The baseline of line i lies (i+1)·(size+1) below the anchor, so for an 11 pt
                // font the first line sits 12 px down.
                float y = (float)(position.getY()+(i + 1)*(font.getSize2D()+1))-tversatzY; //Offset für die richtigen Zeilen

                String line = this.getTexts()[i];
                if(line == null) continue;
                // Six copies shifted by one pixel are drawn in the fill color to form the halo,
                // then the line itself is drawn on top in the text color.
                g2.setColor(color.getFillColor());
                g2.drawString(line, x - 1f, y - 1f);
                g2.drawString(line, x - 1f, y + 1f);
                g2.drawString(line, x - 1f, y);

                g2.drawString(line, x, y + 1f);
                g2.drawString(line, x + 1f, y + 1f);
                g2.drawString(line, x + 1f, y - 1f);
                g2.setColor(color.getColor());

                g2.drawString(line, x, y);
            }

        }else {
            // Unlike the halo branch, an empty line array returns false here.
            if(getTexts() == null || getTexts().length == 0) return false;//LabelPainting verworfen

            g2.setColor(color.getFillColor());//nur bis x*y  aufgrund von Maxlength... kann kleiner, selten größer sein
            FontMetrics fm = g2.getFontMetrics();
            int width = fm.stringWidth(this.getLengthString());
            // The box starts 1 px left of the text and one font descent below the anchor. Its
            // height is lines × (size+1) + 1, matching the line spacing used below.
            Rectangle2D.Double rect = new Rectangle2D.Double(position.x - 1-tversatzX, (float)(position.y + fm.getDescent())-tversatzY, width + 2,
                    this.getTextLines().length * (font.getSize2D()+1) + 1);
            g2.fill(rect);

            g2.setColor(color.getColor());

            // Uses the same baselines as the halo branch, drawn over the filled box.
            for(int i = 0; i < this.getTextLines().length ; i++) {
                if(getTextLines()[i] == null) continue;
                g2.drawString(getTextLines()[i], (float) (position.x-tversatzX), (float) (position.y + (font.getSize2D() + 1) * (i + 1)-tversatzY));
            }
        }
        return true;
    }

    @Override
    public boolean needPainting(float minLat, float minLong, float maxLat, float maxLong) {//minLat < center(lat) << max
    	// paint is cleared first, so any early return leaves the label unpainted until a later
    	// check succeeds; the bounds are inclusive.
    	this.paint = false;
        if (minLat > refLatitude) return false;
        if (maxLat < refLatitude) return false;
        if (minLong > refLongitude) return false;
        if (maxLong < refLongitude) return false;
        
        this.paint = true;
        return true;
    }

	/**
	 * The font's size also sets the line spacing and the box height in paint.
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	public void setMittelpunkt(boolean mittelpunkt) {
		this.mittelpunkt = mittelpunkt;
	}

	public boolean isMittelpunkt() {
		return mittelpunkt;
	}
}
