// Stand-in for the desktop IDE host (the IDE can't be had here): the IDE's modal dialog that asks for a
// serial number. OK hands the number to updateSerialNo and closes only when it is taken; a refusal is
// shown in the dialog, which stays open. getOption() is Cancel unless OK succeeded.
package com.quatafen.ide.spl.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.quatafen.ide.common.resources.IdeCommonMessage;

public abstract class DialogSerialNo extends JDialog {
	private static final long serialVersionUID = 1L;

	private int option = JOptionPane.CANCEL_OPTION;

	/**
	 * @param owner    父窗口，可为null
	 * @param serialNo 当前的序列号
	 * @param message  提示信息
	 * @param logo     标志图片，可为null
	 */
	public DialogSerialNo(Frame owner, String serialNo, String message, Image logo) {
		super(owner, IdeCommonMessage.get().getMessage("dialogserialno.title"), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		IdeCommonMessage mm = IdeCommonMessage.get();

		JTextArea textMessage = new JTextArea(message, 3, 30);
		textMessage.setEditable(false);
		textMessage.setLineWrap(true);
		textMessage.setWrapStyleWord(true);
		textMessage.setOpaque(false);
		textMessage.setFocusable(false);
		JTextField textSerialNo = new JTextField(serialNo, 30);
		JLabel labelError = new JLabel(" ");
		labelError.setForeground(Color.RED);

		JPanel center = new JPanel();
		center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
		center.add(textMessage);
		center.add(new JLabel(mm.getMessage("dialogserialno.serialno")));
		center.add(textSerialNo);
		String url = getDownloadUrl();
		if (url != null)
			center.add(new JLabel(mm.getMessage("dialogserialno.download", url)));
		center.add(Box.createVerticalStrut(5));
		center.add(labelError);
		for (Component c : center.getComponents())
			((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);

		JButton ok = new JButton(mm.getMessage("public.ok"));
		ok.addActionListener(e -> {
			try {
				updateSerialNo(textSerialNo.getText().trim());
				option = JOptionPane.OK_OPTION;
				dispose();
			} catch (Exception x) {
				labelError.setText(x.getMessage());
				pack();
			}
		});
		JButton cancel = new JButton(mm.getMessage("public.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (logo != null)
			content.add(new JLabel(new ImageIcon(logo)), BorderLayout.WEST);
		content.add(center, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * 校验并保存序列号，不能接受时抛出异常（其信息显示在对话框中）
	 */
	public abstract void updateSerialNo(String serialNo) throws Exception;

	/**
	 * 取得序列号的网址，没有时为null
	 */
	public abstract String getDownloadUrl();

	/**
	 * @return 确定成功时为JOptionPane.OK_OPTION，否则为JOptionPane.CANCEL_OPTION
	 */
	public int getOption() {
		return option;
	}
}
