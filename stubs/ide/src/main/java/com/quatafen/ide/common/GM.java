// Stand-in for the desktop IDE host (the IDE can't be had here): only the members the splash dialog calls.
package com.quatafen.ide.common;

public class GM {

	/**
	 * 是否苹果系统
	 */
	public static boolean isMacOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
