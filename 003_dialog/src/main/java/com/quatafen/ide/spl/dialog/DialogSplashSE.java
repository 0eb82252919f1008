/*
 * Checks for a network connection while the splash screen shows, using a message field and a
 * button laid over the splash image. connectWebsite asks the subclass whether to check and whether
 * the check is forced, shows a status message through setMessage, then probes the connection with
 * isOnline. If the check is forced and fails, a serial-number dialog appears: OK retries the whole
 * check and anything else exits the process. The cancelled flag, set by the skip button through
 * cancelConnect, makes later probes report offline.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.FreeConstraints;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.resources.ManageMsg;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public abstract class DialogSplashSE extends DialogSplash {
	private static final long serialVersionUID = 1L;

	public DialogSplashSE(String splashImage) {
		super(splashImage);
	}

	/**
	 * 链接官网
	 */
	public void connectWebsite(String productType, String productName) {
		if (!needConnectWebsite())
			return;
		// The first call fixes the button, because initMessageControls runs once: Skip when the
		// check is optional, Exit when it is forced.
		boolean canStop = !forceConnectWebsite();
		setMessage(ManageMsg.get().getMessage("update.connect"), canStop);
		// If the probe fails and the check is optional, nothing else happens and the connecting
		// message stays on screen.
		if (isOnline(productType)) {
			messageField.setVisible(false);
			skipButton.setVisible(false);
			refreshPanel();
		} else {
			if (!canStop) {
				ImageIcon ii = GMSpl.getLogoImage( this, true);
				DialogSerialNo dsn = new DialogSerialNo(
						GV.appFrame, GV.config.getEsprocSerialNo(), IdeCommonMessage.get().getMessage("dialogsplash.nointernet", productName),
						ii == null ? null : ii.getImage()) {
							public void updateSerialNo(String serialNo)
									throws Exception {
								GMSplSE.updateSerialNo(serialNo);
							}

							public String getDownloadUrl() {
								return GMSplSE.getDownloadUrl();
							}

						};
				if (GM.isMacOS())
					dsn.setAlwaysOnTop(true);
				dsn.setVisible(true);
				if (dsn.getOption() == JOptionPane.OK_OPTION) {
					// OK re-enters this method, so the dialog shows again after each failed retry
					// until a probe succeeds or the user declines.
					connectWebsite(productType, productName);
				} else {
					System.exit(0);
				}
			}
		}
	}

	/**
	 * 是否需要连接官网
	 * @return true需要，false不需要
	 */
	public abstract boolean needConnectWebsite();
	
	/**
	 * 是否需要强制连接官网
	 * @return true强制，false不强制
	 */
	public abstract boolean forceConnectWebsite();

	/**
	 * Never reset, so after a skip every later isOnline call returns false without probing.
	 */
	private boolean cancelled = false;

	/**
	 * 能否联网（先访问官网，失败再尝试公共网站）
	 * 
	 * @return true能访问，false不能访问
	 */
	private boolean isOnline(String productType) {
		if (cancelled)
			return false;
		try {
			ServiceUtil.count(productType);
			return true;
		} catch (Throwable t) {
			// Checked between attempts so that a skip pressed during a slow attempt stops the
			// remaining fallbacks.
			if (cancelled)
				return false;
			try {
				// Fallback: if the product service call throws, reading the first line of a public
				// site still counts as online; false only comes back when both sites also fail.
				readUrl("http://www.baidu.com", true);
			} catch (Throwable t1) {
				if (cancelled)
					return false;
				try {
					readUrl("http://www.google.com", true);
				} catch (Throwable tt) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 读取网址内容，oneline为true时只返回第一行
	 */
	private String readUrl(String urlAddress, boolean oneline) throws Exception {
		BufferedReader br = null;
		String tmp;
		try {
			URL url = new URL(urlAddress);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer content = new StringBuffer();
			while ((tmp = br.readLine()) != null) {
				// In one-line mode the first line comes back at once, and the finally block still
				// closes the reader; an empty response gives "" in either mode.
				if (oneline)
					return tmp;
				if (content.length() > 0)
					content.append("\n");
				content.append(tmp);
			}
			return content.toString();
		} finally {
			try {
				// br is still null if the URL or openStream throws; the resulting exception is
				// swallowed here, so the original exception reaches the caller.
				br.close();
			} catch (Exception x) {
			}
		}
	}

	/**
	 * 取消链接。
	 */
	public void cancelConnect() {
		cancelled = true;
		messageField.setVisible(false);
		skipButton.setVisible(false);
		refreshPanel();
	}

	/**
	 * 设置消息。
	 * @param message 消息
	 * @param canStop 是否允许停止。
	 */
	public void setMessage(String message, boolean canStop) {
		// The controls are built lazily on the first message, so canStop only matters on that
		// first call.
		if(messageField == null) {
			initMessageControls(canStop);
		}
		messageField.setText(message);
		refreshPanel();
	}

	/**
	 * 刷新面板
	 */
	private void refreshPanel() {
        panelImage.updateUI();
        panelImage.revalidate();
        panelImage.repaint();
    }

	private JButton skipButton = new JButton();
	private JTextField messageField;
	/**
	 * 初始化位于自动更新和联网的消息控件
	 * @param canStop 是否允许停止。
	 */
	private void initMessageControls(boolean canStop) {
		int HEIGHT = 25;
		int TEXT_WIDTH = 250;
		int BUTTON_WIDTH = 60;
		messageField = new JTextField();
		messageField.setEditable(false);

		messageField.setPreferredSize(new Dimension(TEXT_WIDTH, 27));
		skipButton.setPreferredSize(new Dimension(BUTTON_WIDTH, HEIGHT));
		skipButton.setBorder(null);
		skipButton.setOpaque(true);
		if (canStop) {
			skipButton.setText(IdeCommonMessage.get().getMessage("public.skip"));
			skipButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelConnect();
				}
			});
		} else {
			skipButton.setText(IdeCommonMessage.get().getMessage("public.exit"));
			skipButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
		}
		int x1 = 30;
		int y = 325;
		panelImage.add(messageField, new FreeConstraints(x1, y - 1, TEXT_WIDTH, -1));
		// Fixed pixel layout: the button sits 5 px to the right of the 250 px text field, on the
		// same row.
		panelImage.add(skipButton, new FreeConstraints(x1 + TEXT_WIDTH + 5, y, BUTTON_WIDTH, -1));
	}
}
