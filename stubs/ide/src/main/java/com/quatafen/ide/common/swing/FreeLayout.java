// Stand-in for the desktop IDE host (the IDE can't be had here): a layout that puts each component
// where its FreeConstraints say.
package com.quatafen.ide.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class FreeLayout implements LayoutManager2 {
	private final Map<Component, FreeConstraints> constraints = new HashMap<>();

	public void addLayoutComponent(Component comp, Object c) {
		constraints.put(comp, (FreeConstraints) c);
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public void layoutContainer(Container parent) {
		for (Component comp : parent.getComponents()) {
			Rectangle r = bounds(comp);
			if (r != null)
				comp.setBounds(r);
		}
	}

	/** The box that holds every placed component. */
	public Dimension preferredLayoutSize(Container parent) {
		Rectangle all = new Rectangle();
		for (Component comp : parent.getComponents()) {
			Rectangle r = bounds(comp);
			if (r != null)
				all.add(r);
		}
		return all.getSize();
	}

	private Rectangle bounds(Component comp) {
		FreeConstraints c = constraints.get(comp);
		if (c == null)
			return null;
		Dimension size = comp.getPreferredSize();
		return new Rectangle(c.x, c.y, c.width < 0 ? size.width : c.width, c.height < 0 ? size.height : c.height);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
