// Stand-in for the desktop IDE host (the IDE can't be had here): the serial-number members the splash
// dialog calls. Serial numbers are the product's licence check: here every one is refused.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.resources.IdeCommonMessage;

public class GMSplSE {

	/**
	 * 校验并保存序列号。序列号只有厂商能验证，这里一律拒绝。
	 */
	public static void updateSerialNo(String serialNo) throws Exception {
		throw new Exception(IdeCommonMessage.get().getMessage("dialogserialno.refused", serialNo));
	}

	/**
	 * 取得序列号的网址。厂商的网站不在这台机器上，这里没有网址。
	 */
	public static String getDownloadUrl() {
		return null;
	}
}
