/*
 * Precomputes colors that step linearly from an inner to an outer color, then maps values in a
 * range onto those steps. Values at or beyond the range's ends return the fill or outline color
 * itself.
 */
package view;

import java.awt.Color;

public class GradientColorHolder extends DoubleColorHolder {

	protected Color[] colorsGradient;
	protected double minValue, maxValue;

	public GradientColorHolder(double minValue, double maxValue, Color colorInner, Color colorOuter, int maxNumberOfColors, String description) {
		super(colorOuter, colorInner, description);
		this.minValue = minValue;
		this.maxValue = maxValue;
		int dr = colorOuter.getRed() - colorInner.getRed();
		int dg = colorOuter.getGreen() - colorInner.getGreen();
		int db = colorOuter.getBlue() - colorInner.getBlue();
		int da = colorOuter.getAlpha() - colorInner.getAlpha();
		int colordifferences = Math.max(Math.max(Math.max(Math.abs(da), Math.abs(dr)), Math.abs(dg)), Math.abs(db));
		// The step count is the largest channel difference, capped by maxNumberOfColors and at
		// least one. Black to red (difference 255) with a cap of 10 gives red values 0, 25, 51, up
		// to 229.
		colorsGradient = new Color[Math.max(1, Math.min(colordifferences, maxNumberOfColors))];
		double f;
		for (int i = 0; i < colorsGradient.length; i++) {
			f = ((double) i) / colorsGradient.length;
			colorsGradient[i] = new Color((int) (colorInner.getRed() + (f * dr)), (int) (colorInner.getGreen() + (f * dg)),
					(int) (colorInner.getBlue() + (f * db)), (int) (colorInner.getAlpha() + (f * da)));
		}
	}
	
	public Color getGradientColor(int index){
		return colorsGradient[index];
	}

	public Color getGradientColor(double value) {
		if (value <= minValue)
			return fillColor;
		if (value >= maxValue)
			return color;
		// With a range of 0 to 100 and 10 colors, the value 55 gives index 5. When the bounds are
		// equal, every value returns earlier.
		return colorsGradient[(int) (((value - minValue) * colorsGradient.length) / ((maxValue - minValue)))];
	}

}
