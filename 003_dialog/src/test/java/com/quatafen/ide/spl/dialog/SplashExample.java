package com.quatafen.ide.spl.dialog;

import javax.swing.ImageIcon;

/**
 * Example: opens the splash as the IDE does at its start and runs the website check.
 * Argument: plain (no check), soft (a check that Skip stops) or forced (a check that must pass).
 * The splash closes after 20 seconds; in a forced check offline, Cancel in the serial-number
 * dialog (or Exit on the splash) ends the process.
 */
public class SplashExample {
	public static void main(String[] args) throws Exception {
		String check = args.length > 0 ? args[0] : "plain";
		DialogSplashSE splash = new DialogSplashSE("/splash.png") {
			private static final long serialVersionUID = 1L;

			public boolean needConnectWebsite() {
				return !"plain".equals(check);
			}

			public boolean forceConnectWebsite() {
				return "forced".equals(check);
			}
		};
		splash.setIconImage(new ImageIcon(SplashExample.class.getResource("/logo.png")).getImage());
		splash.setVisible(true);
		splash.connectWebsite("spl", "Script Engine IDE");
		Thread.sleep(20000);
		splash.dispose();
	}
}
