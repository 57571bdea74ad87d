/*
 * Checks the alert log from two sides. Through the running server's admin pages, entries written
 * straight into the shared log are listed, filtered, summarised per interval and graphed, and
 * counted on the status page. AlertLog objects are also used on their own: one on a temporary file
 * for summaries and reads, and one that only searches an array. The server test places its entries
 * in a fixed past window so alerts from other tests do not mix in, and it creates and deletes its
 * own alert.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Alert log and system status (J21): the log that raised alerts are written to, read back by
 * time, alert, level and test, summarised per interval as a table and a GIF graph, and counted
 * on the system status page.
 */
class AlertLogTest
{
	@Test
	void logPagesShowTheRaisedAlerts() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String name = "Logged" + System.nanoTime();
		String loc = admin.get("/myspeed/admin/newalert?name=" + name).location;
		// The new alert's id is read from the redirect that leads to its edit page.
		int id = Integer.parseInt(TestServer.param(loc, "id"));
		// entries in an hour of 2001 that nothing else writes to
		long t0 = 978307200000L, hour = 3600000;
		String range = "mindate=" + t0 + "&maxdate=" + (t0 + 2 * hour - 1);
		try
		{
			AlertLog log = Boot.getAlerts(false).getLog();
			// AlertLogLine arguments, as the checks below read them: time, alert id, level (3
			// critical, 2 warning, 1 informational), and two numbers shown as a pair such as 42/7.
			log.addLine(new AlertLogLine(t0 + 60000, id, 3, 41, 0));
			log.addLine(new AlertLogLine(t0 + 120000, id, 2, 42, 7));
			log.addLine(new AlertLogLine(t0 + hour + 60000, id, 1, 43, 0));

			TestServer.Reply r = admin.get("/myspeed/db/alertlog?format=tsv&alertid=" + id + "&" + range);
			String[] lines = r.body.split("\r\n");
			// A header line followed by the three entries, oldest first.
			assertEquals(4, lines.length, r.body);
			assertTrue(lines[1].endsWith("\t" + name + "\tCritical\t41") && lines[2].endsWith("\tWarning\t42")
				&& lines[3].endsWith("\tInformational\t43"), r.body);
			// %23crit is '#crit', a level filter, so only the critical entry remains besides the
			// header.
			assertEquals(2, admin.get("/myspeed/db/alertlog?format=tsv&alertid=%23crit&" + range).body.split("\r\n").length);
			String page = admin.page("/myspeed/db/alertlog?mssid=42/7&" + range);
			// The mssid filter keeps just the 42/7 entry, while the alert still appears among the
			// selectable alerts.
			assertTrue(page.contains(">42/7<") && !page.contains(">41<") && page.contains(">" + name + "</option>"), page);

			r = admin.get("/myspeed/db/alertsummarylog?format=tsv&summary=" + hour + "&" + range);
			lines = r.body.split("\r\n");
			assertEquals(3, lines.length, r.body);
			// Per-hour rows end with the informational, warning and critical counts. The first
			// hour holds one warning and one critical entry, and the second holds one
			// informational entry.
			assertTrue(lines[1].endsWith("\t0\t1\t1") && lines[2].endsWith("\t1\t0\t0"), r.body);
			admin.page("/myspeed/db/alertsummarylog?summary=" + hour + "&" + range);
			// An interval of 1000 ms is not a whole number of minutes, so it is refused.
			assertEquals(404, admin.get("/myspeed/db/alertsummarylog?summary=1000&" + range).status, "summaries are whole minutes");

			r = admin.get("/myspeed/db/alertsummarygraph.gif?w=300&h=200&summary=" + hour + "&" + range);
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.bytes));
			assertEquals("300x200", img.getWidth() + "x" + img.getHeight());

			// An entry stamped now must raise the critical count in the status page's last-hour
			// row by one.
			int before = lastHourCritical(admin);
			log.addLine(new AlertLogLine(System.currentTimeMillis(), id, 3, 0, 0));
			assertEquals(before + 1, lastHourCritical(admin));
		}
		finally
		{
			admin.get("/myspeed/admin/deletealert?id=" + id + "&confirm=yes");
		}
		// a new alert does not take the deleted one's id, and so its log entries
		loc = admin.get("/myspeed/admin/newalert?name=Next" + name).location;
		String log = admin.get("/myspeed/db/alertlog?format=tsv&alertid=" + id + "&" + range).body;
		admin.get("/myspeed/admin/deletealert?id=" + TestServer.param(loc, "id") + "&confirm=yes");
		assertTrue(log.contains("\t[Unknown]\tCritical\t41"), log);
	}

	static int lastHourCritical(TestServer.Client admin) throws Exception
	{
		String page = admin.page("/myspeed/db/systemstatus");
		// The third number in the Last hour row is read as the critical count.
		Matcher m = Pattern.compile("Last hour</td><td>\\d+</td><td>\\d+</td><td>(\\d+)<").matcher(page);
		assertTrue(m.find(), page);
		return Integer.parseInt(m.group(1));
	}

	@Test
	void summaryCountsEachEntryInTheIntervalThatHoldsIt() throws Exception
	{
		File f = File.createTempFile("alertlog", ".db");
		f.deleteOnExit();
		AlertLog log = new AlertLog(f);
		// The entries sit at the edges of the minute intervals starting at from, so the test shows
		// which interval each boundary time falls into.
		long from = 6000000, minute = 60000;
		log.addLine(new AlertLogLine(from - 1, 1, 3, 0, 0));
		log.addLine(new AlertLogLine(from, 1, 1, 0, 0));
		log.addLine(new AlertLogLine(from + minute - 1, 1, 2, 0, 0));
		log.addLine(new AlertLogLine(from + minute, 1, 3, 0, 0));
		log.addLine(new AlertLogLine(from + 2 * minute, 1, 3, 0, 0));
		Files.writeString(f.toPath(), "not a line\r\n", java.nio.file.StandardOpenOption.APPEND);
		int[][] counts = log.getSummaryInfo(from, from + minute + 5, minute);
		// Rows are levels (informational, warning, critical) and columns are intervals. The range
		// from to from+minute+5 spans two intervals. The first holds the level 1 and level 2
		// entries, and the second holds only the level 3 entry at from+minute. The entry before
		// from, the one after the end, and the appended unparseable line are all left out.
		assertArrayEquals(new int[][] { { 1, 0 }, { 1, 0 }, { 0, 1 } }, counts);
		// An end before the start gives rows with no intervals.
		assertEquals(0, log.getSummaryInfo(from, from - 1, minute)[0].length);
		// readLines includes both ends: from, from+minute-1, from+minute and from+2*minute give
		// four, and the garbage line is skipped.
		assertEquals(4, log.readLines(from, from + 2 * minute).length);
	}

	@Test
	void searchFiltersByTestAlertAndLevel()
	{
		// Fields are time, alert, level and the two-number pair. Times 1 to 4 let each result read
		// as a digit string.
		AlertLogLine[] lines = { new AlertLogLine(1, 1, 1, 5, 0), new AlertLogLine(2, 1, 2, 5, 2), new AlertLogLine(3, 2, 3, 6, 2),
			new AlertLogLine(4, 2, 2, 15, 0) };
		AlertLog log = new AlertLog(new File("unused"));
		// '5/2' matches both numbers of the pair. ' 5', with its leading space, matches 5 but not
		// 15. The level byte is a mask of 1 << level, so 8|4 asks for critical and warning, and 2
		// for informational. Combined with alert 1, that leaves only time 1.
		assertEquals("2", times(log.searchLines(lines, "5/2", -1, (byte) 0)));
		assertEquals("12", times(log.searchLines(lines, " 5", -1, (byte) 0)));
		assertEquals("34", times(log.searchLines(lines, null, 2, (byte) 0)));
		assertEquals("234", times(log.searchLines(lines, null, -1, (byte) (8 | 4))));
		assertEquals("1", times(log.searchLines(lines, null, 1, (byte) 2)));
	}

	static String times(AlertLogLine[] lines)
	{
		StringBuilder sb = new StringBuilder();
		for (AlertLogLine l : lines)
			sb.append(l.lTime);
		return sb.toString();
	}
}
