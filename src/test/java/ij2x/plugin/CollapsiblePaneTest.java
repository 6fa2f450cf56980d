/*
 * Starts one ImageJ window for the whole class, with toFront overridden to count calls, and runs
 * the CollapsiblePane plug-in inside it. Every test shares the static ij, plugin and fronts
 * fields, so results can depend on what earlier tests left behind. Tests find Swing components by
 * their visible text through the recursive find helper. They drive clicks and mouse events on the
 * AWT event thread with invokeAndWait.
 */
package ij2x.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs the plug-in in an ImageJ window (needs a display, e.g. xvfb-run)

public class CollapsiblePaneTest {

	static int fronts;
	static ImageJ ij;
	static CollapsiblePane plugin;

	@BeforeClass
	public static void startImageJ() throws Exception {
		// an ImageJ that counts the calls that bring its window to the front
		ij = new ImageJ() {
			public void toFront() {
				fronts++;
				super.toFront();
			}
		};
		// The cast assumes runPlugIn returns the plug-in instance it created; the right-click test
		// later reads its actions.
		plugin = (CollapsiblePane) IJ.runPlugIn("ij2x.plugin.CollapsiblePane", "");
	}

	// the component under c whose text is text, or null
	static Component find(Component c, String text) {
		// The component itself is checked before its children, so the first match in depth-first
		// component order wins.
		if ((c instanceof JLabel && text.equals(((JLabel) c).getText()))
				|| (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))
			return c;
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				Component found = find(children[i], text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void runPutsThePaneAboveImageJsToolBar() {
		Component north = ((BorderLayout) ij.getLayout()).getLayoutComponent(BorderLayout.NORTH);
		assertNotNull(find(north, "Command Bar"));
		assertNotNull(find(north, "Crop"));
		// toolboxButton is a static field, so this checks that it shares the north container with
		// the pane.
		assertSame(north, CollapsiblePane.toolboxButton.getParent());
	}

	@Test
	public void cropButtonCropsTheCurrentImageToItsSelection() throws Exception {
		ImagePlus img = IJ.createImage("crop", "8-bit black", 100, 80, 1);
		img.show();
		img.setRoi(10, 10, 40, 30);
		AbstractButton crop = (AbstractButton) find(ij, "Crop");
		EventQueue.invokeAndWait(() -> crop.doClick());
		// doClick returns before the crop is done, so this polls up to 50 times at 100 ms, about
		// five seconds, for the width to change.
		for (int i = 0; i < 50 && img.getWidth() != 40; i++)
			Thread.sleep(100);
		assertEquals(40, img.getWidth());
		assertEquals(30, img.getHeight());
		// Clearing the flag keeps close from asking whether to save the cropped image.
		img.changes = false;
		img.close();
	}

	@Test
	public void toolBoxButtonBringsImageJsWindowToTheFront() throws Exception {
		// fronts keeps counting across tests, so the check compares against a snapshot taken here.
		int before = fronts;
		EventQueue.invokeAndWait(() -> CollapsiblePane.toolboxButton.doClick());
		assertEquals(before + 1, fronts);
	}

	@Test
	public void rightClickOnTheLabelOffersTheBarsAndAnnouncesTheChosenOne() throws Exception {
		JLabel label = (JLabel) find(ij, "Command Bar");
		List<Object> announced = new ArrayList<Object>();
		plugin.getActions()[1].addPropertyChangeListener(e -> {
			if (e.getPropertyName().equals("incrementId"))
				announced.add(e.getNewValue());
		});
		// A synthetic right-button press at (5, 5), marked as a popup trigger.
		EventQueue.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label,
				MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK | InputEvent.META_DOWN_MASK,
				5, 5, 1, true, MouseEvent.BUTTON3)));
		JPopupMenu pm = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		String[] labels = { "Command Bar", "LUT Bar", "Stack Bar", "Math Bar", "Image Type Bar",
				"Transform Bar", "Adjust Bar", "Movie Bar" };
		assertEquals(labels.length, pm.getComponentCount());
		for (int i = 0; i < labels.length; i++) {
			JMenuItem item = (JMenuItem) pm.getComponent(i);
			assertEquals(labels[i], item.getText());
			// Only the first item, the bar already shown, is disabled.
			assertEquals(i > 0, item.isEnabled());
		}
		JMenuItem lut = (JMenuItem) pm.getComponent(1);
		EventQueue.invokeAndWait(() -> {
			lut.doClick();
			// Closing the menu keeps the popup from staying open into later tests.
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		assertEquals(1, announced.size());
		// The announced value 1 is the index of the chosen LUT Bar item.
		assertEquals(1, announced.get(0));
	}

	@Test
	public void stopEndsTheIdleThread() throws Exception {
		CollapsiblePane pane = new CollapsiblePane();
		// The private timer field holds the idle thread, read by reflection.
		Field timer = CollapsiblePane.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Thread thread = (Thread) timer.get(pane);
		assertTrue(thread.isAlive());
		pane.stop();
		// join waits at most four seconds, so a thread that never ends fails the test instead of
		// hanging it.
		thread.join(4000);
		assertFalse(thread.isAlive());
	}
}
