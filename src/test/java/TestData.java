/*
 * Test helpers: input files made at run time, the patched sample mailbox and report reading.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TestData {
	/**
	 * This relative path resolves against the working directory, so the tests must run from the
	 * project root.
	 */
	static final String SAMPLE = ".ci/npm/package/example/testdata/pstextractortest@outlook.com.ost";

	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		// Both write and read use the JVM default charset, so text round-trips unchanged within
		// one run.
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** The sample .ost as a .pst whose text.txt attachments hold an ID. */
	static File mailbox(File dir) throws IOException {
		File ost = new File(SAMPLE);
		if (!ost.exists()) {
			throw new IOException(SAMPLE + " is missing: fetch it as README says");
		}
		byte[] data = Files.readAllBytes(ost.toPath());
		// Both byte strings are 18 long, so each match is overwritten in place and no other offset
		// in the mailbox shifts.
		byte[] from = "this is a text doc".getBytes("US-ASCII");
		byte[] to = "ID A123456789 xxxx".getBytes("US-ASCII");
		// The bound keeps i plus the pattern length inside the array, so a match near the end
		// cannot overrun.
		for (int i = 0; i + from.length <= data.length; i++) {
			int k = 0;
			while (k < from.length && data[i + k] == from[k]) {
				k++;
			}
			if (k == from.length) {
				System.arraycopy(to, 0, data, i, to.length);
			}
		}
		File pst = new File(dir, "mailbox.pst");
		dir.mkdirs();
		Files.write(pst.toPath(), data);
		return pst;
	}

	static int count(String text, String part) {
		int n = 0;
		// The search resumes one character after each match start, so overlapping matches count:
		// "aa" in "aaa" gives 2.
		for (int i = text.indexOf(part); i > -1; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
