// Stand-in for the desktop IDE host (the IDE can't be had here): the update manager's messages, read
// from manage.properties beside this class.
package com.quatafen.resources;

import java.util.ResourceBundle;

public class ManageMsg {
	private static final ManageMsg INSTANCE = new ManageMsg();

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.quatafen.resources.manage");

	public static ManageMsg get() {
		return INSTANCE;
	}

	public String getMessage(String key) {
		return bundle.getString(key);
	}
}
