// Stand-in for the desktop IDE host (the IDE can't be had here): the settings the splash dialog reads.
package com.quatafen.ide.common;

public class IdeConfig {
	/**
	 * The serial number saved in the settings. The stand-in saves none: GMSplSE.updateSerialNo
	 * refuses every serial number, so this stays null.
	 */
	private String esprocSerialNo;

	public String getEsprocSerialNo() {
		return esprocSerialNo;
	}
}
