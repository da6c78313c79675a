/*
 * Adds a fill color, with its own opaque tiling copy, to the outline color of ColorHolder. Changes
 * made through setFillColor notify the inherited listeners, just as setColor does.
 */
package view;

import java.awt.Color;

import view.filter.views.ColorListener;

public class DoubleColorHolder extends ColorHolder {

	protected Color fillColor;
	protected Color fillColorTiling;

	public DoubleColorHolder() {
		super(Color.MAGENTA);
		setFillColor(Color.magenta);

	}

	public DoubleColorHolder(Color colorOuter, Color colorInner, String description) {
		super(colorOuter, description);
		fillColor = colorInner;
		if (colorInner.getAlpha() < 255) {
			fillColorTiling = new Color(colorInner.getRed(), colorInner.getGreen(), colorInner.getBlue());
		} else
			fillColorTiling = colorInner;
	}

	/**
	 * Copies the outline color and the description, but always starts with a white fill.
	 */
	public DoubleColorHolder(ColorHolder colorHolder) {
		this(colorHolder.getColor(), Color.WHITE, colorHolder.getDescription());
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Color getFillColorTiling() {
		return fillColorTiling;
	}


	public void setFillColor(Color colorInner) {
		fillColor = colorInner;
		if (colorInner.getAlpha() < 255) {
			fillColorTiling = new Color(colorInner.getRed(), colorInner.getGreen(), colorInner.getBlue());
		} else
			fillColorTiling = colorInner;
		if (listener != null)
			for (ColorListener l : listener) {
				l.changedColor();

			}

	}
	


}
