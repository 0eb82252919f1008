// Stand-in for the desktop IDE host (the IDE can't be had here): the IDE's globals the splash dialog reads.
package com.quatafen.ide.common;

import javax.swing.JFrame;

public class GV {
	/** The IDE's main window; null while the splash shows, before the IDE has opened it. */
	public static JFrame appFrame;

	/** The IDE's settings. */
	public static IdeConfig config = new IdeConfig();
}
