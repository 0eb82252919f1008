// Stand-in for the desktop IDE host (the IDE can't be had here): the IDE's splash window, which
// DialogSplashSE extends. It shows the splash image on panelImage, whose layout places the added
// controls by FreeConstraints.
package com.quatafen.ide.spl.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.quatafen.ide.common.swing.FreeLayout;

public class DialogSplash extends JDialog {
	private static final long serialVersionUID = 1L;

	/** 无图片时的大小 */
	private static final Dimension BLANK_SIZE = new Dimension(420, 360);

	protected JPanel panelImage;

	/**
	 * @param splashImage 图片，类路径上的资源或文件；找不到时显示空白
	 */
	public DialogSplash(String splashImage) {
		setUndecorated(true);
		URL url = DialogSplash.class.getResource(splashImage);
		ImageIcon icon = url != null ? new ImageIcon(url) : new ImageIcon(splashImage);
		boolean found = icon.getIconWidth() > 0;
		panelImage = new JPanel(new FreeLayout()) {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (found)
					g.drawImage(icon.getImage(), 0, 0, this);
			}
		};
		panelImage.setBackground(Color.WHITE);
		panelImage.setPreferredSize(found ? new Dimension(icon.getIconWidth(), icon.getIconHeight()) : BLANK_SIZE);
		setContentPane(panelImage);
		pack();
		setLocationRelativeTo(null);
	}
}
