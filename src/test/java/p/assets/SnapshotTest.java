/*
 * Checks that Snapshot saves its values in cp1251 as a table with CRLF lines and tab-separated
 * cells. There is one row per note, and a single space stands where a note has no value.
 */
package p.assets;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SnapshotTest {

	@Test
	public void savesATabTableInCp1251() throws Exception {
		File file = new File("snapshots", "snaptest_snapshot.txt");
		file.delete();
		Snapshot snapshot = new Snapshot("snaptest");
		// Polls at most 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50); // the saver thread's first save
		}
		snapshot.stopProcessing();
		snapshot.updateSnapshot("Bid", "ГАЗП", "119.8");
		snapshot.updateSnapshot("Ask", "SIBN", "120.8");
		snapshot.saveSnapshot();

		String[] lines = new String(Files.readAllBytes(file.toPath()), "cp1251").split("\r\n");
		List<String> columns = Arrays.asList(lines[5].split("\t"));
		for (int i = 6; i < lines.length; i++) {
			String[] cells = lines[i].split("\t");
			boolean gazp = cells[0].equals("ГАЗП");
			assertEquals(gazp ? "119.8" : " ", cells[columns.indexOf("Bid")]);
			assertEquals(gazp ? " " : "120.8", cells[columns.indexOf("Ask")]);
		}
		// Six lines come before the rows, with the column names on the sixth, followed by one row
		// for ГАЗП and one for SIBN.
		assertEquals(8, lines.length);
	}
}
