/*
 * Mirrors a point inside a box by subtracting one coordinate from the box size, and returns a new
 * Point each time.
 */
package com.ralvenex.pdmgui.presentation.balloontip.utils;

import java.awt.Point;

public class FlipUtils {
	
	private FlipUtils() {
		//nop
	}
	
	/**
	 * Keeps x and maps y to totalHeight - y, so (3, 10) with height 50 gives (3, 40).
	 */
	public static Point flipHorizontally(int x, int y, int totalHeight) {
		Point p = new Point(x, y);
		p.move(p.x, totalHeight-p.y);
		return p;
	}
	
	public static Point flipVertically(int x, int y, int totalWidth) {
		Point p = new Point(x, y);
		p.move(totalWidth-p.x, p.y);
		return p;
	}

}
