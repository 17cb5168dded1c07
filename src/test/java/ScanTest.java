/*
 * Jobs 5 to 8: findAll over a folder, as CTCP_Search.main and UI.query run it, then the rules the
 * checks rest on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CTCP_Search is called directly in this JVM, so single rule methods and findAll can be checked
 * without a child process or a window.
 */
public class ScanTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	File out;
	File root;

	@Before
	public void setUp() throws Exception {
		out = temp.newFolder("out");
		// The tmp folder exists before every scan, and the mailbox tests expect it to be empty
		// again afterwards.
		new File(out, "tmp").mkdirs();
		root = temp.newFolder("root");
	}

	/**
	 * Each call builds a fresh search for the same output folder, sets the PST flag directly and
	 * scans root. It returns only the main report; the PST report is read with pstReport.
	 */
	String scan(String date, boolean pst) throws Exception {
		CTCP_Search search = new CTCP_Search(out, date);
		search.isPST = pst;
		search.findAll(root);
		return TestData.read(new File(out, "檔案內疑似有個資.XLS"));
	}

	String pstReport() throws Exception {
		return TestData.read(new File(out, "檔案內疑似有個資_PST.XLS"));
	}

	/**
	 * Every row gets a fixed label in column A and the given value in column B. A value at index r
	 * is therefore reported at row r+1, column 2 of sheet S.
	 */
	static void sheet(Workbook book, String... cells) {
		Sheet sheet = book.createSheet("S");
		for (int r = 0; r < cells.length; r++) {
			Row row = sheet.createRow(r);
			row.createCell(0).setCellValue("名單");
			row.createCell(1).setCellValue(cells[r]);
		}
	}

	static File save(Workbook book, File f) throws Exception {
		// The parent folders are made so that nested targets such as the Temporary Internet Files
		// path can be written.
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			book.write(os);
		}
		return f;
	}

	static File docx(File f, String text) throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText(text);
		try (OutputStream os = new FileOutputStream(f)) {
			doc.write(os);
		}
		return f;
	}

	@Test
	public void textFilesReportTheFirstKindOfFinding() throws Exception {
		File id = TestData.write(root, "id.txt", "name A123456789\r\n");
		File card = TestData.write(root, "card.csv", "a,b\r\nx,4518731234567890\r\n");
		File second = TestData.write(root, "second.sql", "-- list\r\nselect '台北市中山路1號';\r\n");
		File kaohsiung = TestData.write(root, "k.rtf", "高雄市中正路1號\r\n");
		// This line holds both an ID and a card number, but the expected line names only the ID.
		File both = TestData.write(root, "both.txt", "B123456789 4518731234567890\r\n");
		// Place names without a road or street must not count as an address.
		TestData.write(root, "hall.txt", "台北市政府\r\n高雄市\r\n");
		// The .log extension, the hidden folder and the Cookies folder are not scanned. The log
		// check and the five-line count below prove this.
		TestData.write(root, "note.log", "A123456789\r\n");
		TestData.write(root, ".hidden/id.txt", "A123456789\r\n");
		TestData.write(root, "Cookies/card.txt", "4518731234567890\r\n");
		File old = TestData.write(root, "old.txt", "A123456789\r\n");
		// The timestamp is one day before the 2015/01/01 cutoff, so the file is skipped.
		old.setLastModified(java.sql.Timestamp.valueOf("2014-12-31 12:00:00").getTime());

		String report = scan("2015/01/01", true);

		assertTrue(report, report.contains(id.getAbsolutePath() + "\t發現ID"));
		assertTrue(report, report.contains(card.getAbsolutePath() + "\t發現卡號或帳號"));
		assertTrue(report, report.contains(second.getAbsolutePath() + "\t發現地址"));
		assertTrue(report, report.contains(kaohsiung.getAbsolutePath() + "\t發現地址"));
		assertTrue(report, report.contains(both.getAbsolutePath() + "\t發現ID"));
		// findAll alone writes no start or end line here. Five lines therefore means exactly the
		// five files asserted above, and any extra hit raises the count.
		assertEquals(report, 5, report.split("\r\n").length);
		String log = TestData.read(new File(out, "search.log"));
		assertTrue(log, log.contains(id.getAbsolutePath()));
		assertFalse(log, log.contains("note.log") || log.contains(".hidden") || log.contains("old.txt"));
	}

	@Test
	public void excelReportsTheFirstCellAndPasswords() throws Exception {
		HSSFWorkbook xls = new HSSFWorkbook();
		// The ID sits in the second row, so the expected position is row 2, column 2.
		sheet(xls, "王大明", "A123456789");
		File ids = save(xls, new File(root, "ids.xls"));
		XSSFWorkbook xlsx = new XSSFWorkbook();
		// The card number in row 2 is the position reported for this workbook. The address in row
		// 3 comes after it.
		sheet(xlsx, "12.5", "4518731234567890", "台北市中山路1號");
		File cards = save(xlsx, new File(root, "cards.xlsx"));
		XSSFWorkbook later = new XSSFWorkbook();
		// There are 101 rows and only the last, row 101, holds an ID. The report must not name
		// this file, so rows past the first hundred are not checked.
		String[] rows = new String[101];
		java.util.Arrays.fill(rows, "無");
		rows[100] = "A123456789";
		sheet(later, rows);
		save(later, new File(root, "row101.xlsm"));
		XSSFWorkbook secret = new XSSFWorkbook();
		sheet(secret, "A123456789");
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		secret.write(plain);
		POIFSFileSystem fs = new POIFSFileSystem();
		// The workbook is encrypted with a password inside an OLE2 container. The scan cannot open
		// it and must report that it has a password.
		Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
		enc.confirmPassword("secret");
		try (OutputStream os = enc.getDataStream(fs)) {
			os.write(plain.toByteArray());
		}
		File locked = new File(root, "locked.xlsx");
		try (OutputStream os = new FileOutputStream(locked)) {
			fs.writeFilesystem(os);
		}
		// A copy inside a Temporary Internet Files folder is reported by its folder match and
		// deleted. deleteFile then returns false for the file that is already gone.
		File cached = save(xls, new File(root, "Temporary Internet Files/cached.xls"));

		String report = scan("2015/01/01", true);

		assertTrue(report, report.contains(ids.getAbsolutePath() + "\t發現ID(S:列2欄:2)"));
		assertTrue(report, report.contains(cards.getAbsolutePath() + "\t發現卡號或帳號(S:列2欄:2)"));
		assertTrue(report, report.contains(locked.getAbsolutePath() + "\t有密碼無法查詢資料"));
		assertTrue(report, report.contains(cached.getAbsolutePath() + "\t符合 Temporary Internet Files"));
		assertFalse(report, report.contains("row101"));
		assertFalse(cached.exists());
		assertFalse(new CTCP_Search(out, "2015/01/01").deleteFile(cached));
	}

	@Test
	public void wordReportsIdOnlyForTheWholeText() throws Exception {
		// The ID is surrounded by spaces and is still the whole text once trimmed, so it is
		// reported as an ID.
		File id = docx(new File(root, "id.docx"), " A123456789 ");
		// The ID here is not the whole text, so the card number is reported instead.
		File card = docx(new File(root, "card.docx"), "帳號 A123456789 4518731234567890");
		// A place name with no road gives no finding, so plain.docx must not appear.
		docx(new File(root, "plain.docx"), "會議紀錄 台北市政府");
		File doc = new File(root, "address.doc");
		// A .doc file cannot be built with XWPF, so a stored resource holding an address is copied
		// in.
		Files.copy(getClass().getResourceAsStream("address.doc"), doc.toPath(), StandardCopyOption.REPLACE_EXISTING);

		String report = scan("2015/01/01", true);

		assertTrue(report, report.contains(id.getAbsolutePath() + "\t發現ID"));
		assertTrue(report, report.contains(card.getAbsolutePath() + "\t發現卡號或帳號"));
		assertTrue(report, report.contains(doc.getAbsolutePath() + "\t發現地址"));
		assertFalse(report, report.contains("plain.docx"));
	}

	@Test
	public void mailboxAttachmentsAfterTheDateGoToThePstReport() throws Exception {
		TestData.mailbox(root);

		// With this cutoff the patched attachments count as after the date. The next test uses
		// 2021/08/14, which puts them before it, so both sides of the cutoff are covered.
		scan("2021/08/01", true);

		String report = pstReport();
		assertEquals(report, 3, TestData.count(report, "\t發現ID"));
		// Each PST line records the mail folder, then the subject and the attachment name
		// separated by a tab.
		assertTrue(report, report.contains("資料夾:Inbox"));
		assertTrue(report, report.contains("資料夾:Sent Items"));
		assertTrue(report, report.contains("主旨:text file attachment\ttext.txt"));
		// Attachments extracted into tmp must be removed by the end of the scan.
		assertEquals(0, new File(out, "tmp").list().length);
	}

	@Test
	public void mailboxIsSkippedWithoutThePstOptionOrAfterTheDate() throws Exception {
		TestData.mailbox(root);
		scan("2015/01/01", false);
		// The report file is read, so it must exist even when no mailbox content was scanned, and
		// it is empty.
		assertEquals("", pstReport());
		scan("2021/08/14", true);
		assertEquals("", pstReport());
	}

	@Test
	public void lineChecksCloseTheFile() throws Exception {
		CTCP_Search search = new CTCP_Search(out, "2015/01/01");
		File plain = TestData.write(root, "plain.txt", "無\r\n");
		// On Linux, /proc/self/fd lists this JVM's open descriptors. An equal count before and
		// after shows that both line checks released the file they opened.
		int open = new File("/proc/self/fd").list().length;
		search.checkBin(plain, null);
		search.checkAddr(plain, null);
		assertEquals(open, new File("/proc/self/fd").list().length);
	}

	@Test
	public void idRuleWantsOneIdWithSexDigit() throws Exception {
		CTCP_Search search = new CTCP_Search(out, "2015/01/01");
		// A lowercase letter with spaces around it passes, and so does a digit before the letter.
		// A 3 after the letter fails, and so does an eleven-digit run.
		assertTrue(search.checkId(" a223456789 "));
		assertTrue(search.checkId("9A123456789"));
		assertFalse(search.checkId("A323456789"));
		assertFalse(search.checkId("A1234567890"));
	}

	@Test
	public void idInBytesRestartsAtTheLetterThatBrokeTheRun() throws Exception {
		CheckIDByFileStream stream = new CheckIDByFileStream();
		// In xAB123456789 the run starting at A breaks at B. The scan must restart at B rather
		// than after it to find B123456789. A missing file gives false rather than an exception.
		assertTrue(stream.isID(TestData.write(root, "a.txt", "xAB123456789")));
		assertFalse(stream.isID(TestData.write(root, "b.txt", "A12345678 B1234 C12")));
		assertFalse(stream.isID(new File(root, "missing.txt")));
	}

	@Test
	public void cardRuleWantsSixteenDigitsFromThePrefix() throws Exception {
		CTCP_Search search = new CTCP_Search(out, "2015/01/01");
		// The 547785 prefix followed by sixteen digits in all passes. Fifteen digits, a dot, or a
		// letter inside the digits each fail.
		assertTrue(search.checkBin("x5477851234567890", true));
		assertFalse(search.checkBin("547785123456789", true));
		assertFalse(search.checkBin("54778512345678.0", true));
		assertFalse(search.checkBin("5477851234a67890", false));
	}

	@Test
	public void addressRuleWantsRegionAndRoadOrStreet() throws Exception {
		CTCP_Search search = new CTCP_Search(out, "2015/01/01");
		// A city with a district and road, or a county with a town and street, passes. A
		// government name, or a road with no region, fails.
		assertTrue(search.checkAddr("新北市板橋區文化路1號"));
		assertTrue(search.checkAddr("金門縣金城鎮民生街"));
		assertFalse(search.checkAddr("台北市政府"));
		assertFalse(search.checkAddr("中山路1號"));
	}
}
