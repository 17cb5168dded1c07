/*
 * Jobs 1 to 3: the window as UI.main builds it, a scan started by its button, and its input checks.
 * Needs a display (xvfb-run).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.ImageIcon;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowTest {
	static UI ui;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void open() throws Exception {
		// invokeAndWait runs the constructor on the event thread and returns only when it has
		// finished.
		SwingUtilities.invokeAndWait(() -> ui = new UI());
	}

	@AfterClass
	public static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> ui.dispose());
	}

	@Before
	public void reset() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// These are the defaults that windowOpensWithItsDefaults asserts.
			ui.jc1.setSelected(true);
			ui.userDir.setText("");
			ui.dateField.setText("1911/01/01");
		});
	}

	static void press() throws Exception {
		// doClick fires the button's action on the event thread, the same as a real press.
		SwingUtilities.invokeAndWait(() -> UI.click.doClick());
	}

	static void awaitEnd() throws Exception {
		// This polls every 100 ms, up to 1200 times (about 120 s), until the button is enabled
		// again and 查核結果/tmp is gone. The empty invokeAndWait then lets queued UI updates land
		// before the assertions.
		for (int i = 0; i < 1200 && !(UI.click.isEnabled() && !new File("查核結果/tmp").exists()); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	public void windowOpensWithItsDefaults() {
		assertTrue(ui.isShowing());
		assertTrue(ui.getTitle().startsWith("疑似個資查核程式 V3.1"));
		assertTrue(ui.jc1.isSelected() && !ui.jc2.isSelected() && !ui.jc3.isSelected() && ui.jc4.isSelected());
		assertEquals("1911/01/01", ui.dateField.getText());
		assertNotNull(((ImageIcon) UI.click.getIcon()).getImage());
		assertTrue(UI.time.getText().startsWith("Run Time"));
	}

	@Test
	public void buttonScansTheTypedRootsIntoTheReports() throws Exception {
		File one = temp.newFolder("one");
		File two = temp.newFolder("two");
		File id = TestData.write(one, "id.txt", "A123456789");
		TestData.mailbox(two);
		// Stale content in the fixed results folder, relative to the working directory, shows that
		// a run clears it.
		new File("查核結果/tmp").mkdirs();
		TestData.write(new File("查核結果"), "old.txt", "old");
		SwingUtilities.invokeAndWait(() -> {
			// Two roots are given in one field, separated by a semicolon.
			ui.userDir.setText(one.getPath() + ";" + two.getPath());
			ui.dateField.setText("2015/01/01");
			// The time label is cleared, so the later pattern match proves the run wrote a new
			// time.
			UI.time.setText("");
		});

		press();
		awaitEnd();

		assertEquals("結束", UI.currentFile.getText());
		assertTrue(UI.time.getText(), UI.time.getText().matches("Run Time \\d\\d:\\d\\d:\\d\\d"));
		assertFalse(new File("查核結果/tmp").exists());
		assertFalse(new File("查核結果/old.txt").exists());
		String report = TestData.read(new File("查核結果/檔案內疑似有個資.XLS"));
		// The main report holds exactly one line with no start or end lines, because the mailbox
		// findings go only to the PST report.
		assertEquals(id.getAbsolutePath() + "\t發現ID\r\n", report);
		String pst = TestData.read(new File("查核結果/檔案內疑似有個資_PST.XLS"));
		assertEquals(pst, 3, TestData.count(pst, "\t發現ID"));
		assertTrue(TestData.read(new File("查核結果/search.log")).contains(id.getAbsolutePath()));
		// output is a private static field, so it is read through reflection.
		Field output = UI.class.getDeclaredField("output");
		output.setAccessible(true);
		String shown = ((JTextArea) output.get(null)).getText();
		assertTrue(shown, shown.contains(id.getAbsolutePath() + "\t發現ID"));
		// Four findings are shown: one from the text file and three from the mailbox.
		assertEquals(4, TestData.count(shown, "發現ID"));
	}

	@Test
	public void inputChecksMarkFieldsRedAndRunNothing() throws Exception {
		// With no option checked and an empty folder field, both are marked red and the button
		// stays enabled, so no scan starts.
		SwingUtilities.invokeAndWait(() -> ui.jc1.setSelected(false));
		press();
		assertEquals(Color.RED, ui.jc1.getBackground());
		assertEquals(Color.RED, ui.userDir.getBackground());
		assertTrue(UI.click.isEnabled());

		SwingUtilities.invokeAndWait(() -> {
			ui.userDir.setText(temp.getRoot().getPath());
			// Once a folder is given, the dashed date is flagged and jc1 loses its red mark, but
			// still no scan starts.
			ui.dateField.setText("2015-01-01");
		});
		press();
		assertEquals(Color.RED, ui.dateField.getBackground());
		assertFalse(Color.RED.equals(ui.jc1.getBackground()));
		assertTrue(UI.click.isEnabled());

		// A blank date falls back to 1911/01/01 and the field turns white, so a scan does start.
		// awaitEnd lets it finish before the next test.
		SwingUtilities.invokeAndWait(() -> ui.dateField.setText(" "));
		press();
		assertEquals("1911/01/01", ui.dateField.getText());
		assertEquals(Color.WHITE, ui.dateField.getBackground());
		awaitEnd();
	}
}
