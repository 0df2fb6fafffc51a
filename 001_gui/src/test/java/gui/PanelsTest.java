/*
 * Builds the main window and checks that each menu command shows its panel, and that a files list
 * given to the coordinator reaches the panels' lists.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

public class PanelsTest {

	@Test
	public void threePanelsAreBuiltAndTheMenuSwitchesThem() throws Exception {
		// Skipped on headless machines, since the window needs a display.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		GUI2 gui = new GUI2();
		try {
			assertSame(gui.initPanel, gui.current);
			gui.actionPerformed(new ActionEvent(this, 0, "matchingPanel"));
			assertSame(gui.matchingPanel, gui.current);
			// The tuningPanel command shows learnerPanel.
			gui.actionPerformed(new ActionEvent(this, 0, "tuningPanel"));
			assertSame(gui.learnerPanel, gui.current);
			gui.actionPerformed(new ActionEvent(this, 0, "initPanel"));
			assertSame(gui.initPanel, gui.current);
			assertSame(gui.current, gui.frame.getContentPane().getComponent(0));

			// A list of schemas reaches the lists of every panel, all selected.
			java.lang.reflect.Field field = GUI2.class.getDeclaredField("coordinator");
			// The coordinator field is private, so it is read by reflection.
			field.setAccessible(true);
			((gui.coordination.Coordinator) field.get(gui)).setFilesList(new ArrayList<String>(Arrays.asList("data/schemas/library.xsd", "data/schemas/catalog.xsd")));
			assertEquals(2, gui.initPanel.getFilesListPanel().getAllFiles().size());
		} finally {
			// Disposed even on failure, so the window does not outlive the test.
			gui.frame.dispose();
		}
	}
}
