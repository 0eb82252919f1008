// Stand-in for the desktop IDE host (the IDE can't be had here): where FreeLayout puts a component.
package com.quatafen.ide.common.swing;

public class FreeConstraints {
	final int x, y, width, height;

	/**
	 * @param width  宽度，小于 0 时取控件的首选宽度
	 * @param height 高度，小于 0 时取控件的首选高度
	 */
	public FreeConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
