/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws through the
 * MIDP Graphics it is bound to: 16-bit pixels in the 444 (0RGB) and 4444 (ARGB) formats by
 * Graphics.drawRGB, and images by Graphics.drawImage. Manipulations are not applied.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws width by height pixels from pixels[offset], scanlength apart a row, at (x, y). In
	 * format 4444 with transparency the top nibble is the alpha; otherwise every pixel is opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		boolean alpha = transparency && format == 4444;
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int a = alpha ? (p >> 12) & 15 : 15;
				argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8
						| (p & 15) * 17;
			}
		}
		g.drawRGB(argb, 0, width, x, y, width, height, alpha);
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
