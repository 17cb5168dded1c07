/*
 * Scans directory trees and Outlook PST mailboxes for files that look like they hold personal
 * data: ID-shaped strings, 16-digit numbers that start with a listed six-digit prefix, and region
 * names paired with a road or street character. main builds one CTCP_Search and calls findAll on
 * each root. findAll passes matching files to check, which sends Excel and Word files to POI-based
 * extractors, PST files to SearchPST, and other files to stream and line checks. PST attachments
 * are copied into outputdir/tmp, run through checkPstInFile, then deleted. All findings go through
 * writeLog, which writes tab-separated text lines to two .XLS reports and search.log and also
 * sends them to the UI when isUIstart is set.
 */
import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * One instance carries the cutoff date, the keyword lists and the open report streams for a whole
 * run.
 */
public class CTCP_Search {
	boolean isUIstart = false;//是否由介面開啟
	boolean isPST = true;
	/**
	 * The constructor uses this to parse afterDate and processPSTFolder uses it to format delivery
	 * times; SimpleDateFormat is not thread-safe, so keep its calls on one thread.
	 */
	SimpleDateFormat d_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	boolean debug = false;
	/**
	 * Holds lower-case extensions without the dot. findAll scans only files whose last
	 * dot-separated name part is listed here (PST files aside), and processPSTFolder uses the same
	 * list to pick attachments.
	 */
	ArrayList<String> list = new ArrayList<String>();
	/**
	 * Region names for checkAddr; a text counts as an address only when it also contains 路 or 街
	 * somewhere.
	 */
	ArrayList<String> list_addr = new ArrayList<String>();
	/**
	 * Six-digit prefixes for checkBin; a hit needs the 16 characters starting at the prefix to be
	 * all digits.
	 */
	ArrayList<String> list_bin = new ArrayList<String>();
	/**
	 * Main report stream, written by writeLog tag "log"; tag "log_pst" goes to out_ctcp_pst and
	 * tag "log_out" goes to out_log (search.log).
	 */
	FileOutputStream out;
	FileOutputStream out_ctcp_pst;
	//Search.log
	FileOutputStream out_log;
	FileOutputStream out_ctcp_log;
	public static final int CTCPOK = 0;
	public static final int NOTCTCPRULE = 1;
	public static final int CTCPDATEOVER = 2;
	File outputdir = null;
	/**
	 * Start of the given day; files must be modified after it and PST messages delivered after it
	 * to be examined.
	 */
	Date afterDate = null;
	/**
	 * Static, so all instances share it; the constructor replaces it, and each UI log call appends
	 * to it and passes the whole text so far to UI.writeLog.
	 */
	private static StringBuilder logbuf;
	public CTCP_Search(File _outputdir,String _afterDate) {
		logbuf = new StringBuilder();
		try {
			// Appending the time lets a day-only argument in yyyy/MM/dd form fit d_format, so the
			// cutoff becomes midnight of that day.
			afterDate = d_format.parse(_afterDate + " 00:00:00");
		} catch (ParseException e1) {
			System.out.println("指定日期錯誤,程式即將關閉");
			// stop blocks until Enter and then exits the JVM, so a bad date never reaches the
			// scan.
			stop();
		}
		outputdir = _outputdir;
		File outFile = new File(outputdir.getPath() + "/檔案內疑似有個資.XLS");
		File outFilePST = new File(outputdir.getPath() + "/檔案內疑似有個資_PST.XLS");
		File outLog = new File(outputdir.getPath() + "/search.log");
		// FileOutputStream truncates existing files, so each run starts with empty reports; an
		// open failure is swallowed and leaves that stream null.
		try {
			out = new FileOutputStream(outFile);
			out_ctcp_pst = new FileOutputStream(outFilePST);
			//Search.log
			out_log = new FileOutputStream(outLog);
		} catch (Exception e) {
			if(debug){
				this.writeLog("log_out", e.getMessage());
				System.out.println(e);
			}
			
		}
		
		list.add("txt");
		list.add("csv");
		list.add("rtf");
		list.add("sql");
		list.add("sas");
		list.add("xls");
		list.add("xlsx");
		list.add("xlsm");
		list.add("doc");
		list.add("docx");
		list.add("mdb");
		
		list_addr.add("台北市");
		list_addr.add("基隆市");
		list_addr.add("台北縣");
		list_addr.add("連江縣");
		list_addr.add("宜蘭縣");
		list_addr.add("釣魚台");
		list_addr.add("新竹市");
		list_addr.add("新竹縣");
		list_addr.add("桃園縣");
		list_addr.add("苗栗縣");
		list_addr.add("彰化縣");
		list_addr.add("台中市");
		list_addr.add("南投縣");
		list_addr.add("嘉義市");
		list_addr.add("台中縣");
		list_addr.add("嘉義縣");
		list_addr.add("雲林縣");
		list_addr.add("台南市");
		list_addr.add("台南縣");
		list_addr.add("高雄市");
		list_addr.add("高雄縣");
		list_addr.add("南海諸");
		list_addr.add("澎湖縣");
		list_addr.add("金門縣");
		list_addr.add("屏東縣");
		list_addr.add("台東縣");
		list_addr.add("花蓮縣");
		list_addr.add("新北市");
		
		list_bin.add("123409");
		list_bin.add("451873");
		list_bin.add("037768");
		list_bin.add("547785");
		list_bin.add("558888");
		list_bin.add("400361");
		list_bin.add("546697");
		list_bin.add("123407");
		list_bin.add("037766");
		list_bin.add("123408");
		list_bin.add("356351");
		list_bin.add("123405");
		list_bin.add("123404");
		list_bin.add("356051");
		list_bin.add("356551");
		list_bin.add("123406");
		list_bin.add("523953");
		list_bin.add("418230");
		list_bin.add("552049");
		list_bin.add("540829");
		list_bin.add("543372");
		list_bin.add("400001");
		list_bin.add("456319");
		list_bin.add("456301");
		list_bin.add("431195");
		list_bin.add("000000");
	}
	/**
	 * Routes a message by tag. For "log" and "log_pst", the text plus a line separator is added to
	 * logbuf and the whole buffer goes to UI.writeLog; for "log_out", the text is set on
	 * UI.currentFile. The text plus CRLF is then written to out, out_ctcp_pst or out_log. Any
	 * other tag matches no branch and writes nothing, and write errors are swallowed.
	 */
	public void writeLog(String what,String s) {
		if(isUIstart&&what.equals("log")){
			logbuf.append(s+System.lineSeparator());			
			UI.writeLog(logbuf.toString());
		}
		if(isUIstart&&what.equals("log_pst")){
			logbuf.append(s+System.lineSeparator());			
			UI.writeLog(logbuf.toString());
		}
		if(isUIstart&&what.equals("log_out")){
			try
			{
				// invokeAndWait blocks the scanning thread until the event thread has run the
				// update; calling it from the event thread itself throws.
				SwingUtilities.invokeAndWait(new Runnable() {
				    public void run() {
				    	UI.currentFile.setText(s);
				    }
				});
			} catch (Exception e) {
			}
		}
		try {
			if (what.equals("log")) {
				// getBytes uses the platform default charset, so the Chinese text in the reports
				// is encoded however the host is configured.
				out.write((s + "\r\n").getBytes());
			} 
			if (what.equals("log_pst")) {
				out_ctcp_pst.write((s + "\r\n").getBytes());
			} 		
			if (what.equals("log_out")) {
				out_log.write((s + "\r\n").getBytes());
			}

		} catch (Exception e) {
			if(debug){
				this.writeLog("log_out", e.getMessage());
			}			
		}
	}
	/**
	 * Same dispatch as check, but for an attachment copied out of a PST. Extractors run with ispst
	 * true, so their results carry no path and msg (PST, folder, time, subject, attachment name)
	 * is prefixed instead. Findings go to the PST report, with no temporary-folder deletion and no
	 * nested PST handling.
	 */
	public void checkPstInFile(File checkfile,String msg) {
		// The tests use the last five or four upper-cased characters, and .XLSX/.XLSM come before
		// .XLS. For "a.docx" the four-character test sees "DOCX", misses ".DOC" and falls to the
		// .DOCX branch. A name shorter than five characters makes substring throw.
		int f_length = checkfile.getName().toUpperCase().length();
		if (checkfile.getName().toUpperCase().substring(f_length - 5).indexOf(".XLSX") > -1
				|| checkfile.getName().toUpperCase().substring(f_length - 5).indexOf(".XLSM") > -1) {
			
			String result = null;
			if ((result = excel2010(checkfile, true)) != null) {
				System.out.println(msg + result);
				this.writeLog("log_pst", msg + result);
			}
		} else if (checkfile.getName().toUpperCase().substring(f_length - 4).indexOf(".XLS") > -1) {
			
			String result = null;
			if ((result = excel(checkfile, true)) != null) {
				System.out.println(msg + result);
				this.writeLog("log_pst", msg + result);
			}
		} else if (checkfile.getName().toUpperCase().substring(f_length - 4).indexOf(".DOC") > -1) {
			
			String result = null;
			if ((result = word(checkfile, true)) != null) {
				System.out.println(msg + result);
				this.writeLog("log_pst", msg + result);
			}
		} else if (checkfile.getName().toUpperCase().substring(f_length - 5).indexOf(".DOCX") > -1) {
			
			String result = null;
			if ((result = word2010(checkfile, true)) != null) {
				System.out.println(msg + result);
				this.writeLog("log_pst", msg + result);
			}
		} else if (checkfile.getAbsolutePath().indexOf("Cookies") > -1) {
				
		} else if (checkId(checkfile,msg)) {
			
		} else if (checkBin(checkfile,msg)) {
			
		}  else if (checkAddr(checkfile,msg)) {
			
		} 
		this.writeLog("log_ctcp_log", msg);
	}
	/**
	 * Handles one file from findAll: the path is first shown and recorded in search.log, then a
	 * checker is picked by extension.
	 */
	public void check(File checkfile){
		
		this.writeLog("log_out", checkfile.getAbsolutePath());
		int f_length = checkfile.getName().toUpperCase().length();
		if (checkfile.getName().toUpperCase().substring(f_length - 5).indexOf(".XLSX") > -1 
				|| checkfile.getName().toUpperCase().substring(f_length - 5).indexOf(".XLSM") > -1) {
			
			String result = null;
			if ((result = excel2010(checkfile, false)) != null) {
				System.out.println(result);
				// A finding inside a browser cache or Office unsaved-files location causes the
				// file to be deleted and the deletion outcome logged; elsewhere the extractor's
				// labelled result is logged as is.
				if (checkfile.getAbsolutePath().indexOf("Temporary Internet Files") > -1
						|| checkfile.getAbsolutePath().indexOf("Microsoft\\Office\\UnsavedFiles") > -1) {
						if (deleteFile(checkfile)) {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯已自動刪除");
						} else {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯但未自動刪除,請手動刪除");
						}
				} else {
					this.writeLog("log", result);
				}
			}
		} else if (checkfile.getName().toUpperCase().substring(f_length - 4).indexOf(".XLS") > -1) {
			
			String result = null;
			if ((result = excel(checkfile, false)) != null) {
				System.out.println(result);
				if (checkfile.getAbsolutePath().indexOf("Temporary Internet Files") > -1
						|| checkfile.getAbsolutePath().indexOf("Microsoft\\Office\\UnsavedFiles") > -1) {
						if (deleteFile(checkfile)) {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯已自動刪除");
						} else {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯但未自動刪除,請手動刪除");
						}
				} else {
					this.writeLog("log", result);
				}				
			}
		} else if (checkfile.getName().toUpperCase().substring(f_length - 4).indexOf(".DOC") > -1) {
			
			String result = null;
			if ((result = word(checkfile, false)) != null) {
				System.out.println(result);
				if (checkfile.getAbsolutePath().indexOf("Temporary Internet Files") > -1
						|| checkfile.getAbsolutePath().indexOf("Microsoft\\Office\\UnsavedFiles") > -1) {
						if (deleteFile(checkfile)) {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯已自動刪除");
						} else {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯但未自動刪除,請手動刪除");
						}
				} else {
					this.writeLog("log", result);
				}				
			}
		} else if (checkfile.getName().toUpperCase().substring(f_length - 5).indexOf(".DOCX") > -1) {
			
			String result = null;
			if ((result = word2010(checkfile, false)) != null) {
				System.out.println(result);
				if (checkfile.getAbsolutePath().indexOf("Temporary Internet Files") > -1
						|| checkfile.getAbsolutePath().indexOf("Microsoft\\Office\\UnsavedFiles") > -1) {
						if (deleteFile(checkfile)) {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯已自動刪除");
						} else {
							this.writeLog("log", checkfile.getAbsolutePath() + "	符合 Temporary Internet Files(Microsoft\\Office\\UnsavedFiles)暫存邏輯但未自動刪除,請手動刪除");
						}
				} else {
					this.writeLog("log", result);
				}				
			}
		} else if (checkfile.getName().toUpperCase().substring(f_length - 4).indexOf(".PST") > -1) {
			System.out.println("PST:" + checkfile.getAbsolutePath());
			this.SearchPST(checkfile);
		} else if (checkfile.getAbsolutePath().indexOf("Cookies") > -1) {
			
		} else if (checkId(checkfile,null)) {
			
		} else if (checkBin(checkfile,null)) {
			
		}  else if (checkAddr(checkfile,null)) {
			
		} 
		
		this.writeLog("log_ctcp_log", checkfile.getAbsolutePath());
	}
	/**
	 * Walks f recursively and skips hidden directories. Files with a listed extension are checked
	 * only if modified after afterDate, and .pst files whenever isPST is set. f.list() is null for
	 * a plain file or unreadable directory, so such input does nothing. An exception ends the walk
	 * of the current directory only, because each recursive call has its own catch.
	 */
	public void findAll(File f) {
		try {
			if (f.list() == null) {
				return;
			}
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				// The extension is the text after the last dot; a name without a dot yields the
				// whole name, e.g. "README" gives "readme", which is not listed.
				String[] strs = files[i].getName().split("\\.");
				String last = strs[strs.length - 1].toLowerCase();
				if (files[i].isDirectory()) {
					if (files[i].isHidden()) {
						
					} else {
						findAll(files[i]);
					}

				} else if (list.indexOf(last) > -1) {
					if (files[i].lastModified() > afterDate.getTime()) {
						this.check(files[i]);
					}
				} else if (last.toLowerCase().equals("pst") && isPST) {
					
					this.check(files[i]);	
				}
			}
		} catch (Exception ex) {

		}
	}
	/**
	 * Removes every file under f at any depth but leaves the directories; main uses it to empty
	 * outputdir/tmp.
	 */
	public void deleteDirAllFile(File f) {
		if (f.list() == null) {
			return;
		}
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteDirAllFile(files[i]);
			} else {
				this.deleteFile(files[i]);
			}
		}
	}

	/**
	 * Returns the result of File.delete; false also when it throws, e.g. a SecurityException.
	 */
	public boolean deleteFile(File f) {
		try {
			return f.delete();
		} catch (Exception ex) {
			if(debug){
				this.writeLog("log_out", ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * The ID test on the file's bytes is handed to CheckIDByFileStream. A non-null msg marks a PST
	 * attachment, so the finding goes to the PST report under msg rather than the file path.
	 */
	public boolean checkId(File f,String msg) {
		//by檔案串流判別id
		CheckIDByFileStream checkIDstream = new CheckIDByFileStream();
		if(checkIDstream.isID(f)){
			if (msg != null) {
				System.out.println(msg + "	發現ID");
				this.writeLog("log_pst", msg + "	發現ID");
			} else {
				System.out.println(f.getAbsolutePath() + "	發現ID");
				this.writeLog("log", f.getAbsolutePath() + "	發現ID");
			}
			return true;
		}
		return false;
	}

	public boolean checkAddr(File f,String msg) {
		try {
			boolean check = false;
			BufferedReader buf = new BufferedReader(new FileReader(f));
			String read = null;
			while ((read = buf.readLine()) != null) {
				for (int i = 0; i < list_addr.size(); i++) {
					if (read.indexOf(list_addr.get(i)) > -1) {
						if (read.indexOf("路") > -1 || read.indexOf("街") > -1) {
							if (msg != null) {
								System.out.println(msg + "	發現地址");
								this.writeLog("log_pst", msg + "	發現地址");
							} else {
								System.out.println(f.getAbsolutePath() + "	發現地址");
								this.writeLog("log", f.getAbsolutePath() + "	發現地址");
							}
							check = true;
							break;
						}
					}
				}
				if(check){
					break;
				}
			}
			buf.close();
			return check;
		} catch (Exception ex) {
			
						if(debug){
				this.writeLog("log_out", ex.getMessage());
								System.out.println(ex);
			}
			
		}
		return false;
	}

	/**
	 * Line-by-line form of checkBin(String, boolean) without the dot and percent filter; it stops
	 * at the first line that holds a hit and routes the finding by msg as checkId does.
	 */
	public boolean checkBin(File f,String msg) {
		boolean check = false;
		try {
			BufferedReader buf = new BufferedReader(new FileReader(f));
			String read = null;
			while ((read = buf.readLine()) != null) {
				//判別是否有信用卡號or銀行帳號 業務邏輯：銀行代號必為6位併接下來必為數字可以簡單判別
				for (int i = 0; i < list_bin.size(); i++) {
					int p = read.indexOf(list_bin.get(i));
					if (p > -1) {
						int line_size = read.length();
						// If fewer than 16 characters remain from a prefix's first occurrence, the
						// next prefix is tried; e.g. a 20-character line with the prefix at index 6
						// leaves only 14.
						if ((line_size - p) < 16) {
							continue;
						}
						String next_read = read.substring(p, p + 16);
						// Example: "4518731234567890" has prefix 451873 at index 0, 16 characters
						// remain and all are digits, so it is reported.
						if (next_read.matches("[0-9]{16}")) {
							if (msg != null) {
								System.out.println(msg + "	發現卡號或帳號");
								this.writeLog("log_pst", msg + "	發現卡號或帳號");
							} else {
								System.out.println(f.getAbsolutePath() + "	發現卡號或帳號");
								this.writeLog("log", f.getAbsolutePath() + "	發現卡號或帳號");
							}
							check = true;
							break;
						}
					}
				}
				if(check){
					break;
				}
			}
			buf.close();
		} catch (Exception ex) {
			if(debug){
				this.writeLog("log_out", ex.getMessage());
			}
		}
		return check;
	}
	/**
	 * Extracts the whole text of a .doc through HWPF and tests for an ID, then a card or account
	 * number, then an address. It returns the first finding's label, path-prefixed unless ispst,
	 * or null. A failure whose message mentions "password" is reported as protected; other
	 * failures give null.
	 */
	public String word(File f,boolean ispst) {
		String path = f.getAbsolutePath();
		WordExtractor word = null;
		try {
			word = new WordExtractor(new HWPFDocument(new POIFSFileSystem(new FileInputStream(f))));
			String text = word.getText();
			path = f.getAbsolutePath();
			if (ispst) {
				path = "";
			}
			// checkId matches only when the entire trimmed document text is one ID.
			if (checkId(text)) {
				return path + "	發現ID";
			} else if (checkBin(text, false)) {
				return path + "	發現卡號或帳號";
			} else if (checkAddr(text)) {
				return path + "	發現地址";
			} else {
				return null;
			}
		} catch (Exception ex) {
			if(debug){
				this.writeLog("log_out", ex.getMessage());
				System.out.println(ex.getMessage());
			}
			if (ex.getMessage() != null && ex.getMessage().indexOf("password") > -1) {
				if (ispst) {
					path = "";
				}
				return path + "	有密碼無法查詢資料";
			}
		}
		return null;
	}
	/**
	 * Same tests as word, for .docx through XWPF; paragraph texts are joined with no separator, so
	 * digits ending one paragraph and starting the next form one run.
	 */
	public String word2010(File f,boolean ispst) {
		String path = "";
		FileInputStream fis = null;
		XWPFDocument word = null;
		try {
			fis = new FileInputStream(f.getAbsolutePath());
			word = new XWPFDocument(fis);
			StringBuilder buf = new StringBuilder();
			List<XWPFParagraph> paragraphs = word.getParagraphs();
			for (XWPFParagraph para : paragraphs) {
				buf.append(para.getText());
			}
			String text = buf.toString();
			path = f.getAbsolutePath();
			if (ispst) {
				path = "";
			}
			if (checkId(text)) {
				return path + "	發現ID";
			}
			if (checkBin(text, false)) {
				return path + "	發現卡號或帳號";
			}
			if (checkAddr(text)) {
				return path + "	發現地址";
			} else {
				return null;
			}
		} catch (Exception ex) {
			if(debug){
				this.writeLog("log_out", ex.getMessage());
			}
			if (ex.getMessage() != null && ex.getMessage().indexOf("password") > -1) {
				if (ispst) {
					path = "";
				}
				return path + "	有密碼無法查詢資料";
			}
		}
		return null;
	}
	/**
	 * Scans each sheet of an .xlsx/.xlsm through XSSF. It returns the first cell that looks like
	 * an ID, card or account number, or address, labelled with the sheet name and 1-based row and
	 * column (row index 4, column index 2 reads 列5欄:3). It returns null when nothing matches.
	 */
	public String excel2010(File f,boolean ispst) {
		Workbook book = null;
		String path = f.getAbsolutePath();
		try {
			book = new XSSFWorkbook(new FileInputStream(f));
			int sheets = book.getNumberOfSheets();
			int rows = 0;
			int cells = 0;
			for (int i = 0; i < sheets; i++) {
				Sheet sheet = book.getSheetAt(i);
				rows = sheet.getPhysicalNumberOfRows();
				//取前100行
				if (rows > 100) {
					rows = 100;
				}
				for (int j = 0; j < rows; j++) {
					Row row = sheet.getRow(j);
					if (row == null) {
						continue;
					}
					cells = row.getPhysicalNumberOfCells();
					// Cells follow the same rule: a row holding cells only in columns C and E has
					// two physical cells, so only indices 0 and 1 are read, and both are null.
					for (int k = 0; k < cells; k++) {
						Cell cell = row.getCell(k);
						if (cell == null) {
							continue;
						}
						// With path blanked, a PST result starts at the tab and the caller's msg
						// gives the context.
						if (ispst) {
							path = "";
						}
						if (checkId(cell.toString())) {
							return path + "	發現ID(" + sheet.getSheetName() + ":列" + (row.getRowNum() + 1) + "欄:"
									+ (cell.getColumnIndex() + 1) + ")";
						}
						if (checkBin(cell.toString(), true)) {
							return path + "	發現卡號或帳號(" + sheet.getSheetName() + ":列" + (row.getRowNum() + 1) + "欄:"
									+ (cell.getColumnIndex() + 1) + ")";
						}
						if (checkAddr(cell.toString())) {
							return path + "	發現地址(" + sheet.getSheetName() + ":列" + (row.getRowNum() + 1) + "欄:"
									+ (cell.getColumnIndex() + 1) + ")";
						}
					}
				}
			}
		} catch (Exception ex) {
			if(debug){
				this.writeLog("log_out", ex.getMessage());
				System.out.println(ex.getMessage());
			}
			
			// In this method this message text is what marks a password-protected workbook, unlike
			// the "password" test used by excel and the Word readers.
			if (ex.getMessage() != null && ex.getMessage().indexOf("Package should contain a content type part") > -1) {
				if (ispst) {
					path = "";
				}
				return path + "	有密碼無法查詢資料";
			}
		} catch (OutOfMemoryError ex) {
			if (ispst) {
				path = "";
			}
			return path + "	此檔案查詢中記憶體不足請人工查詢";
		}
		return null;
	}
	/**
	 * The same capped cell scan as excel2010, for .xls through HSSF; a failure whose message
	 * contains "password" is reported as protected.
	 */
	public String excel(File f,boolean ispst) {
		HSSFWorkbook book = null;
		String path = f.getAbsolutePath();
		try {
			book = new HSSFWorkbook(new POIFSFileSystem(new FileInputStream(f)));
			int sheets = book.getNumberOfSheets();
			int rows = 0;
			int cells = 0;
			for (int i = 0; i < sheets; i++) {
				HSSFSheet sheet = book.getSheetAt(i);
				rows = sheet.getPhysicalNumberOfRows();
				//取前100行
				if (rows > 100) {
					rows = 100;
				}
				for (int j = 0; j < rows; j++) {
					HSSFRow row = sheet.getRow(j);
					if (row == null) {
						continue;
					}
					cells = row.getPhysicalNumberOfCells();
					for (int k = 0; k < cells; k++) {
						HSSFCell cell = row.getCell(k);
						if (cell == null) {
							continue;
						}
						if (ispst) {
							path = "";
						}
						if (checkId(cell.toString())) {
							return path + "	發現ID(" + sheet.getSheetName() + ":列" + (row.getRowNum() + 1) + "欄:"
									+ (cell.getColumnIndex() + 1) + ")";
						}
						if (checkBin(cell.toString(), true)) {
							return path + "	發現卡號或帳號(" + sheet.getSheetName() + ":列" + (row.getRowNum() + 1) + "欄:"
									+ (cell.getColumnIndex() + 1) + ")";
						}
						if (checkAddr(cell.toString())) {
							return path + "	發現地址(" + sheet.getSheetName() + ":列" + (row.getRowNum() + 1) + "欄:"
									+ (cell.getColumnIndex() + 1) + ")";
						}
					}
				}
			}
		} catch (Exception ex) {
			if (this.debug) {
				this.writeLog("log_out", ex.getMessage());
				System.out.println(ex.getMessage());
			}			
			if (ex.getMessage() != null && ex.getMessage().indexOf("password") > -1) {
				if (ispst) {
					path = "";
				}
				return path + "	有密碼無法查詢資料";
			}
		}
		return null;
	}

	
	/**
	 * Matches only when the whole trimmed string is one letter, a 1 or 2, then eight digits,
	 * optionally after a leading 9. For example, "A123456789" and "9A123456789" match and
	 * "A323456789" does not. In debug mode the hit is logged.
	 */
	public boolean checkId(String line) {
		if (line.trim().matches("[a-zA-Z]{1}[1-2]{1}[0-9]{8}")
				|| line.trim().matches("[9]{1}[a-zA-Z]{1}[1-2]{1}[0-9]{8}")) {
			if (line.length() > 100) {
				if (debug) {
					this.writeLog("log", "word:字數太多不 show出");
				}
			} else if (debug) {
				this.writeLog("log", "word:" + line);
			}
			return true;
		}
		return false;
	}

	/**
	 * For a hit, the 16 characters from a prefix's first occurrence must all be digits. A found
	 * prefix with fewer than 16 characters left is passed over and later prefixes are tried.
	 * For example, "x5477851234567890" has 547785 at index 1, leaves 16 characters, all digits, so
	 * it matches.
	 */
	public boolean checkBin(String bin,boolean isExcel) {
		//檢查是否有日期,只檢查excel,word內有日期會消耗系統資源先不檢查
		if(isExcel){			
			// Text with '.' or '%' is never reported for Excel cells, which keeps decimal and
			// percentage values out; Word text skips this filter.
			if (bin.indexOf(".")!=-1||bin.indexOf("%")!=-1) {
				return false;
			}
		}
		//判別是否有信用卡號or銀行帳號 業務邏輯：銀行代號必為6位併接下來必為數字可以簡單判別
		for (int i = 0; i < list_bin.size(); i++) {
			int p = bin.indexOf(list_bin.get(i));
			if (p > -1) {
				int line_size = bin.length();
				if ((line_size - p) < 16) {
					continue;
				}
				String next_read = bin.substring(p, p + 16);
				if (next_read.matches("[0-9]{16}")) {
					if (bin.length() > 100) {
						if (debug){
							this.writeLog("log", "word:字數太多不 show出");
						}
					} else if (debug) {
						this.writeLog("log", "word:" + bin);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the text contains any listed region and also 路 or 街 anywhere, not necessarily
	 * after the region; e.g. "台北市中山路1號" matches and "台北市政府" does not.
	 */
	public boolean checkAddr(String addr) {
		for (int i = 0; i < list_addr.size(); i++) {
			int p = addr.indexOf(list_addr.get(i));
			if (p > -1) {
				if (addr.indexOf("路") > -1 || addr.indexOf("街") > -1) {
					if (addr.length() > 100) {
						if (debug) {
							this.writeLog("log", "word:字數太多不 show出");
						}
					} else if (debug) {
						this.writeLog("log", "word:" + addr);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Opens the PST with java-libpst and walks it from the root folder, passing the PST path along
	 * for the report text. Any failure abandons the rest of that PST and is shown only in debug
	 * mode.
	 */
	public void SearchPST(File f){
		try {
			PSTFile pst = new PSTFile(f);
			this.processPSTFolder(pst.getRootFolder(),f.getAbsolutePath());
			pst.close();
		} catch (Exception e) {
			if(debug){
				this.writeLog("log_out", e.getMessage());
				System.out.println(e.getMessage());
			}
		}
	}
	/**
	 * Works depth-first, handling subfolders before this folder's own messages, and reads messages
	 * through getNextChild until it returns null. Only messages with attachments delivered after
	 * afterDate are examined, and only attachments whose extension is in list. Each such
	 * attachment is written to outputdir/tmp, checked with checkPstInFile under a
	 * PST/folder/time/subject description, then deleted.
	 */
	public void processPSTFolder(PSTFolder folder,String fileName) throws PSTException, java.io.IOException
	{
		// go through the folders...
		if (folder.hasSubfolders()) //判断该文件夹下面是否有子目录
		{
			Vector<PSTFolder> childFolders = folder.getSubFolders();
			for (PSTFolder childFolder : childFolders) //递归
			{
				processPSTFolder(childFolder,fileName);
			}
		}

		// and now the emails for this folder
		if (folder.getContentCount() > 0)
		{
			PSTMessage email = (PSTMessage)folder.getNextChild();
			while (email != null)
			{
				//邮件有附件 且收件日期在指定日期之後
				if(email.hasAttachments()&&email.getMessageDeliveryTime()!=null&&email.getMessageDeliveryTime().getTime()>this.afterDate.getTime()){
					int numberOfAttachments = email.getNumberOfAttachments();
					for(int x=0;x<numberOfAttachments;x++){
						PSTAttachment attach = email.getAttachment(x);
						String filename = attach.getLongFilename();
						String[] strs = filename.split("\\.");
						String last = strs[strs.length - 1].toLowerCase();
						//判别附件文件 若list不存在则代表不处理
						if (list.indexOf(last) > -1) {
							final String fileinfo = "PST檔案:"+fileName+" 資料夾:"+folder.getDisplayName()+" 日期時間:"+
									d_format.format(email.getMessageDeliveryTime())+" 主旨:"+email.getSubject()+"\t"+filename;
				            // invokeLater does not wait, so the shown text can lag the scan;
				            // fileinfo is final so the Runnable can capture it.
				            if(isUIstart)
				            SwingUtilities.invokeLater(new Runnable(){
				                public void run() {
				                    UI.currentFile.setText(fileinfo);
				                }
				            });
							//取得附件內容(附件檔案流)並存到/tmp
							File tmpDir = new File(outputdir, "tmp").getCanonicalFile();
							File attachFile = new File(tmpDir, new File(filename).getName()).getCanonicalFile();
							if (!tmpDir.equals(attachFile.getParentFile())) {
								continue;
							}
							InputStream attachmentStream = attach.getFileInputStream();
							// This local out hides the report field out, which this code leaves
							// untouched.
							FileOutputStream out = new FileOutputStream(attachFile);
							int bufferSize = 8176;
							byte[] buffer = new byte[bufferSize];
							int count = attachmentStream.read(buffer);
							while (count > 0)
							{
								out.write(buffer, 0, count);
								count = attachmentStream.read(buffer);
							}
							out.close();
							attachmentStream.close();
							//判别
							checkPstInFile(attachFile,fileinfo);
							//刪除
							this.deleteFile(attachFile);
						}
					}
				}
				email = (PSTMessage)folder.getNextChild();
			}
		}
	}
	/**
	 * Prints a prompt and blocks on standard input; the JVM exits once a byte is read or reading
	 * throws.
	 */
	public static void stop() {
		System.out.println("請按 Enter 鍵結束....");
		boolean run = true;
		InputStream in = null;
		while (run) {
			in = System.in;
			try {
				if (in.read() != -1) {
					System.exit(0);
				}
			} catch (IOException e) {
				System.exit(0);
			}
		}
	}
	/**
	 * Takes the output directory, the cutoff day in yyyy/MM/dd form, then zero or more roots to
	 * scan. Earlier output is cleared, tmp is created for PST attachments, and start and end
	 * markers bracket the scan. At the end, tmp's files are removed and stop waits for Enter.
	 */
	public static void main(String[] args) {
		System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		System.out.println("個資控管程式  3.0(指定檔案異動日或收件日後查詢) 範例公司資訊部王小明 2015/11" );
		System.out.println("注意事項:正常執行完畢會請您按 Enter 結束,非正常結束請查閱 search.log");
		System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		String output = args[0];
		File output_dir = new File(output);
		File output_dir_outlooktemp = new File(args[0] + "/tmp");
		if (!output_dir.exists()) {
			output_dir.mkdirs();
		}
		//清空檔案
		for(File f:output_dir.listFiles()){
			f.delete();
		}		
		String afterDate= args[1];
		// With exactly two arguments the root list is empty and nothing is scanned; with fewer,
		// args[0] or args[1] throws earlier.
		File[] files = new File[args.length - 2];
		for (int j = 0; j < files.length; j++) {
			files[j] = new File(args[j + 2]);
		}		
		if (!output_dir_outlooktemp.exists()) {
			output_dir_outlooktemp.mkdirs();
		}	
		CTCP_Search search = new CTCP_Search(output_dir,afterDate);
		search.writeLog("log", "開始時間:" + new Date());
		// writeLog acts only on log, log_pst and log_out, so the log_ctcp and log_ctcp_log markers
		// produce no output.
		search.writeLog("log_ctcp", "開始時間:" + new Date());
		search.writeLog("log_pst", "開始時間:" + new Date());
		search.writeLog("log_ctcp_log", "開始時間:" + new Date());
		for (File f : files) {
			search.findAll(f);
		}
		search.writeLog("log", "結束時間:" + new Date());
		search.writeLog("log_ctcp", "結束時間:" + new Date());
		search.writeLog("log_pst", "結束時間:" + new Date());		
		search.writeLog("log_ctcp_log", "結束時間:" + new Date());
		System.out.println("驗證結束,驗證結果置於如下檔案:");
		System.out.println(output_dir.getPath() + "/檔案內疑似有個資.XLS");
		System.out.println(output_dir.getPath() + "/檔案內疑似有個資_PST.XLS");
		search.deleteDirAllFile(output_dir_outlooktemp);
		stop();
	}

}
