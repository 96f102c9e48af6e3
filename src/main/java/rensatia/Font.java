package rensatia;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * One glyph of images/font.png, drawn like a Sprite. The image holds 20x22 cells left to right in
 * code order from code 32, so code c is the cell at x = (c - 32) * 20.
 */
public class Font extends Sprite {
	public Font(Image fontImage, char c) {
		super(glyph(fontImage, c));
	}

	private static BufferedImage glyph(Image fontImage, char c) {
		BufferedImage glyph = new BufferedImage(20, 22, BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = glyph.getGraphics();
		graphics.drawImage(fontImage, -(c - 32) * 20, 0, null);
		graphics.dispose();
		return glyph;
	}
}
