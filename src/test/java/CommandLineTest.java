/*
 * Job 4: CTCP_Search.main in a child JVM, answered with Enter at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs the command line in a separate JVM. This lets the test check its exit and console
 * text the way a user would see them, without ending the test JVM.
 */
public class CommandLineTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** Runs the command line, presses Enter, and gives back its console output then its errors. */
	String[] run(String... args) throws Exception {
		// The child uses this JVM's own java binary and class path, so it loads the same compiled
		// classes and test libraries.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "CTCP_Search"));
		command.addAll(Arrays.asList(args));
		File console = temp.newFile();
		File errors = temp.newFile();
		Process p = new ProcessBuilder(command).redirectOutput(console).redirectError(errors).start();
		// One newline is written and the stream is closed. This answers the closing "press Enter"
		// prompt the run waits on, and closing also ends its input if it reads further.
		try (OutputStream in = p.getOutputStream()) {
			in.write('\n');
		}
		// After 120 seconds waitFor returns false instead of throwing, so a hung run fails here
		// with a message rather than stalling the build.
		assertTrue("CTCP_Search did not end", p.waitFor(120, TimeUnit.SECONDS));
		return new String[] { TestData.read(console), TestData.read(errors) };
	}

	@Test
	public void scanPrintsFindingsAndWritesTheReports() throws Exception {
		File root = temp.newFolder("root");
		File id = TestData.write(root, "id.txt", "A123456789");
		TestData.mailbox(root);
		File out = new File(temp.getRoot(), "out");
		out.mkdirs();
		// A stale report is placed in the output folder so the later assertFalse can show that a
		// run removes it.
		TestData.write(out, "old.XLS", "old");

		// The arguments are the output folder, the cutoff date with slashes, then the root folder
		// to scan.
		String[] run = run(out.getPath(), "2015/01/01", root.getPath());

		assertTrue(run[0], run[0].startsWith("~~~~"));
		assertTrue(run[0], run[0].contains(id.getAbsolutePath() + "\t發現ID"));
		assertTrue(run[0], run[0].contains(out.getPath() + "/檔案內疑似有個資_PST.XLS"));
		assertTrue(run[0], run[0].trim().endsWith("請按 Enter 鍵結束...."));
		assertEquals("", run[1]);
		// Split on CRLF, the report is a start-time line, the single finding and an end-time line,
		// so there are exactly three parts.
		String[] report = TestData.read(new File(out, "檔案內疑似有個資.XLS")).split("\r\n");
		assertEquals(3, report.length);
		assertTrue(report[0].startsWith("開始時間:") && report[2].startsWith("結束時間:"));
		assertEquals(id.getAbsolutePath() + "\t發現ID", report[1]);
		String pst = TestData.read(new File(out, "檔案內疑似有個資_PST.XLS"));
		// The patched mailbox from TestData.mailbox yields three ID findings in the PST report.
		assertEquals(pst, 3, TestData.count(pst, "\t發現ID"));
		assertTrue(pst.startsWith("開始時間:") && pst.contains("結束時間:"));
		assertTrue(TestData.read(new File(out, "search.log")).contains(id.getAbsolutePath()));
		assertFalse(new File(out, "old.XLS").exists());
		assertEquals(0, new File(out, "tmp").list().length);
	}

	@Test
	public void badDateStopsBeforeTheScan() throws Exception {
		File root = temp.newFolder("root");
		TestData.write(root, "id.txt", "A123456789");

		// The date uses dashes instead of slashes, and the run must reject it before any file is
		// read, so no finding may appear.
		String[] run = run(new File(temp.getRoot(), "out").getPath(), "2015-01-01", root.getPath());

		assertTrue(run[0], run[0].contains("指定日期錯誤,程式即將關閉"));
		assertFalse(run[0], run[0].contains("發現ID"));
	}
}
