/*
 * Shows a picture read from a file path as the icon of a label, turning any failure to load it
 * into an unchecked exception.
 */
package gui.outputs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImagePanel extends JLabel {
	private static final long serialVersionUID = 1L;
	private BufferedImage image;

	public void displayImage(String filename) {
		System.out.println("Image  " + filename);

		try {
			image = ImageIO.read(new File(filename));
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Could not open file: " + filename);
		}

		// ImageIO.read returns null rather than throwing when no installed reader recognises the
		// format, so a read error and an unknown format both end in a RuntimeException.
		if (image == null) {
			throw new RuntimeException("Invalid image file: " + filename);
		}

		setIcon(new ImageIcon(image));
	}
}
