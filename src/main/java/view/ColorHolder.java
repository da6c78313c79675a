/*
 * Stores a drawing color together with a fully opaque tiling copy of it, a description, and a line
 * stroke with a butt-capped twin for legends. The description alone decides equality and hashing.
 * Color changes made through setColor notify the registered ColorListener objects, which views use
 * to refresh their swatches.
 */
package view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;

import view.filter.views.ColorListener;

public class ColorHolder {
	/* holds a color together with its description and stroke */

	protected static BasicStroke BASICSTROKE = new BasicStroke(1);
	protected static Color BASIC_COLOR = Color.magenta;
	protected Color color = BASIC_COLOR;
	protected Color tilingColor = BASIC_COLOR;
	protected String description = "N/A";
	protected BasicStroke stroke = new BasicStroke(1);
	protected BasicStroke legendeStroke = stroke;

	protected ArrayList<ColorListener> listener;

	private ColorHolder(int red, int green, int blue, int alpha) {
		color = new Color(red, green, blue, alpha);
		// Translucent input is rebuilt from red, green and blue alone, which gives alpha 255, so
		// (10, 20, 30, 128) tiles as (10, 20, 30, 255).
		if (alpha < 255) {
			tilingColor = new Color(red, green, blue);
		} else
			tilingColor = color;
	}

	public ColorHolder(int red, int green, int blue, int alpha, String description) {
		this(red, green, blue, alpha);
		this.description = description;
	}

	public ColorHolder(int red, int green, int blue) {
		color = new Color(red, green, blue);
		tilingColor = color;
	}

	public ColorHolder(Color color) {
		this.color = color;
		if (color.getAlpha() == 255) {
			tilingColor = color;
		} else {
			tilingColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
		}
	}

	public ColorHolder(Color color, String description) {
		this(color);
		this.description = description;
	} 
	
	public ColorHolder(Color color, String description, boolean showInLegende) {
		this(color,description);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		if (color.getAlpha() == 255) {
			tilingColor = color;
		} else {
			tilingColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
		}
		if (listener != null)
			for (ColorListener l : listener) {
				l.changedColor();
			}
	}

	/**
	 * Returns a color for tiling. Is always completely opaque.
	 */
	public Color getTilingColor() {
		return tilingColor;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Only the description counts, matching equals, so holders with the same description but
	 * different colors are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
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
		ColorHolder other = (ColorHolder) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	public BasicStroke getLegendeStroke() {
		return legendeStroke;
	}

	
	/**
	 * A null stroke falls back to the shared one-pixel default and leaves the legend stroke as it
	 * was. Any other stroke also gets a butt-capped legend copy.
	 */
	public void setStroke(BasicStroke stroke) {
		if (stroke == null)
			this.stroke = BASICSTROKE;
		else {
			this.stroke = stroke;
			this.legendeStroke = buildButtBasicStroke(stroke);
		}
	}

	/**
	 * Keeps the width, miter limit and dash pattern, but forces butt caps and miter joins.
	 */
	public BasicStroke buildButtBasicStroke(BasicStroke stroke) {
		return new BasicStroke(stroke.getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, stroke.getMiterLimit(),
				stroke.getDashArray(), stroke.getDashPhase());
	}

	/**
	 * The list is created on first use, and a listener already in it is not added again, so each
	 * change reaches it once.
	 */
	public void addColorListener(ColorListener listener) {
		if (this.listener == null)
			this.listener = new ArrayList<ColorListener>(2);
		if (!this.listener.contains(listener))
			this.listener.add(listener);
		
	}

}
