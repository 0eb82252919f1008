// Stand-in for the desktop IDE host (the IDE can't be had here): the IDE's common messages, read from
// ideCommon.properties beside this class.
package com.quatafen.ide.common.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class IdeCommonMessage {
	private static final IdeCommonMessage INSTANCE = new IdeCommonMessage();

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.quatafen.ide.common.resources.ideCommon");

	public static IdeCommonMessage get() {
		return INSTANCE;
	}

	/**
	 * 取消息，{0} 等位置由 args 依次填入
	 */
	public String getMessage(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
