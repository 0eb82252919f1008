/*
 * Drives DialogSplashSE through its three website-check modes on a real display: each test builds
 * the splash with open, calls connectWebsite, then locates widgets by type and predicate with
 * find. Painting and clicks go through SwingUtilities.invokeAndWait, so they finish on the event
 * dispatch thread before the assertions read the result.
 */
package com.quatafen.ide.spl.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display (CI runs the build under xvfb-run); the website probes go to a closed local port (see pom.xml). */
class DialogSplashSETest {

	@BeforeAll
	static void display() {
		// An assumption in @BeforeAll marks every test in the class as skipped, not failed, when
		// the JVM is headless.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	@Test
	void splashWithoutCheckShowsItsImage() throws Exception {
		DialogSplashSE splash = open(false, false);
		splash.connectWebsite("spl", "Example IDE");
		BufferedImage image = ImageIO.read(getClass().getResource("/splash.png"));
		BufferedImage shown = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting into a buffer of the image's own size lets the two getRGB checks below compare
		// what the panel drew with the file at the same coordinates.
		SwingUtilities.invokeAndWait(() -> splash.panelImage.paint(shown.createGraphics()));
		assertTrue(splash.isShowing());
		assertEquals(0, splash.panelImage.getComponentCount());
		assertEquals(image.getRGB(200, 120), shown.getRGB(200, 120));
		assertEquals(image.getRGB(10, 350), shown.getRGB(10, 350));
		splash.dispose();
	}

	@Test
	void softCheckOfflineKeepsItsMessageUntilSkip() throws Exception {
		DialogSplashSE splash = open(true, false);
		splash.connectWebsite("spl", "Example IDE");
		// Any JTextField matches, so this takes the first one met in find's depth-first order.
		JTextField message = find(splash, JTextField.class, c -> true);
		JButton skip = find(splash, JButton.class, b -> b.getText().equals("Skip"));
		assertTrue(message.isShowing() && skip.isShowing());
		assertEquals("Connecting to the website...", message.getText());
		SwingUtilities.invokeAndWait(skip::doClick);
		assertFalse(message.isVisible() || skip.isVisible());
		splash.dispose();
	}

	/** Cancel would end the JVM, so the serial-number dialog stays open until the test run ends. */
	@Test
	void forcedCheckOfflineAsksForASerialNumberAndRefusesIt() throws Exception {
		DialogSplashSE splash = open(true, true);
		// The test expects connectWebsite to still be running while the modal dialog is open
		// (checked with isAlive below), so it runs off the test thread. As a daemon, that blocked
		// thread does not stop the JVM from exiting.
		Thread startup = new Thread(() -> splash.connectWebsite("spl", "Example IDE"));
		startup.setDaemon(true);
		startup.start();
		DialogSerialNo dialog = null;
		// Polls at most 100 times with 100 ms sleeps, giving the dialog about 10 seconds to appear
		// before dialog stays null and the assertion fails.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = (DialogSerialNo) Arrays.stream(Window.getWindows())
					.filter(w -> w instanceof DialogSerialNo && w.isShowing()).findFirst().orElse(null);
		}
		assertTrue(dialog != null && dialog.isModal());
		assertTrue(find(splash, JButton.class, b -> b.getText().equals("Exit")).isShowing());
		assertTrue(find(dialog, JTextArea.class, c -> true).getText().contains("Example IDE"));
		JTextField serialNo = find(dialog, JTextField.class, c -> c.isEditable());
		JButton ok = find(dialog, JButton.class, b -> b.getText().equals("OK"));
		// Typing and clicking in one event-thread task makes OK read the new text.
		SwingUtilities.invokeAndWait(() -> {
			serialNo.setText("1234-5678");
			ok.doClick();
		});
		assertTrue(dialog.isShowing() && startup.isAlive());
		// find throws AssertionError when nothing matches, so this call itself asserts that the
		// refusal text is shown.
		find(dialog, JLabel.class, l -> l.getText().contains("\"1234-5678\" is not valid"));
	}

	/**
	 * The anonymous subclass fixes needConnectWebsite and forceConnectWebsite to the arguments, so
	 * each test picks its check mode. The splash is already visible when it is returned.
	 */
	private static DialogSplashSE open(boolean need, boolean force) {
		DialogSplashSE splash = new DialogSplashSE("/splash.png") {
			private static final long serialVersionUID = 1L;

			public boolean needConnectWebsite() {
				return need;
			}

			public boolean forceConnectWebsite() {
				return force;
			}
		};
		splash.setVisible(true);
		return splash;
	}

	private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
		T found = search(in, type, test);
		if (found == null)
			throw new AssertionError("no such " + type.getSimpleName());
		return found;
	}

	/**
	 * Depth-first: each child is tested before its own children and before later siblings, and the
	 * first match is returned, so the search never looks inside a matching container.
	 */
	private static <T extends Component> T search(Container in, Class<T> type, Predicate<T> test) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			T found = c instanceof Container ? search((Container) c, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
