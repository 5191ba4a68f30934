// Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
// a DirectGraphics that draws through a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Only a manipulation exactly equal to FLIP_HORIZONTAL is mirrored here;
				// FLIP_VERTICAL, the ROTATE values and any combination of flags draw the image
				// untransformed, whereas Nokia's DirectGraphics applies each of them.
				int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
					int argbColor) {
				int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE,
						bottom = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; ++i) {
					left = Math.min(left, xPoints[xOffset + i]);
					right = Math.max(right, xPoints[xOffset + i]);
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}
				int width = right - left, height = bottom - top;
				if (width <= 0 || height <= 0)
					return;
				// Pixels whose centre lies inside the polygon (even-odd rule) get the colour, alpha included
				int[] rgb = new int[width * height];
				for (int y = 0; y < height; ++y) {
					double py = top + y + 0.5;
					for (int x = 0; x < width; ++x) {
						double px = left + x + 0.5;
						boolean inside = false;
						for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
							int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
							int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
							if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi))
								inside = !inside;
						}
						if (inside)
							rgb[y * width + x] = argbColor;
					}
				}
				g.drawImage(Image.createRGBImage(rgb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
