/*
 * Holds a fixed table of colours blended linearly from one colour to another, and maps an integer
 * index to one of them, with fixed colours for indices below or past the table.
 */
package gui.outputs;

import java.awt.Color;

public class ColorGradiant {
	int nbColors;
	int x, y;
	int hauteur;
	int red1;
	int red2;
	int green1;
	int green2;
	int blue1;
	int blue2;
	Color[] colors;

	public ColorGradiant(int nbColors) {
		super();
		this.nbColors = nbColors;
		colors = new Color[nbColors];
		red1 = 0;
		green1 = 0;
		blue1 = 0;
		red2 = 255;
		green2 = 255;
		blue2 = 255;

	}

	public ColorGradiant(Color c1, Color c2, int nbColors) {
		super();
		this.nbColors = nbColors;
		colors = new Color[nbColors];
		red1 = c1.getRed();
		green1 = c1.getGreen();
		blue1 = c1.getBlue();
		red2 = c2.getRed();
		green2 = c2.getGreen();
		blue2 = c2.getBlue();
		for (int i = 0; i < nbColors; i++) {
			// Each channel is a weighted mean of the two ends: with 4 colours and red going from 0
			// to 255, entry 2 gets (0*2+255*2)/4 = 127 and entry 3 gets 191, so the last entry
			// stops one step short of c2.
			colors[i] = new Color((red1 * (nbColors - i) + red2 * i) / nbColors,
					(green1 * (nbColors - i) + green2 * i) / nbColors,
					(blue1 * (nbColors - i) + blue2 * i) / nbColors);
		}

	}

	/**
	 * Negative indices give white and indices at or past nbColors give light gray, so counts
	 * outside the table still get a colour.
	 */
	public Color getColor(int i) {
		if (i < 0)
			return Color.WHITE;
		if (i >= nbColors)
			return Color.LIGHT_GRAY;
		return colors[i];
	}

}
