// Stand-in for the desktop IDE host (the IDE can't be had here): only the members the splash dialog calls.
package com.quatafen.ide.spl;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class GMSpl {

	/**
	 * 取窗口的图标作为标志图片
	 * @param owner 窗口或窗口中的控件
	 * @param large true取最大的图标，false取最小的
	 * @return 标志图片，窗口没有图标时为null
	 */
	public static ImageIcon getLogoImage(Component owner, boolean large) {
		Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		List<Image> icons = w == null ? List.of() : w.getIconImages();
		Comparator<Image> byWidth = Comparator.comparingInt(i -> i.getWidth(null));
		return icons.stream().max(large ? byWidth : byWidth.reversed()).map(ImageIcon::new).orElse(null);
	}
}
