/*
 * Logs in as the administrator and checks the system information page, the two thread lists, the
 * usage export built from a web log written for the test, and the header dump. Expected values
 * come from Boot, so the checks follow the running build rather than fixed text.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** System information, thread monitor, usage export and header dump. */
class SystemInfoTest
{
	@Test
	void showsSystemInformationAndThreads() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		String menu = c.get("/myspeed/PriraVik/admin/mainmenu").body;
		assertTrue(menu.contains("/PriraVik/admin/info\"") && menu.contains("/PriraVik/admin/threads/mss\"") && menu.contains("/PriraVik/admin/exportusage\""), menu);
		String info = c.get("/myspeed/PriraVik/admin/info").body;
		assertTrue(info.contains("<tr><td>mss.version</td><td>" + Boot.appNameVerBuild() + "</td></tr>"), info);
		assertTrue(info.contains("<tr><td>mss.trial.expiry</td><td>" + Boot.getTrialDays() + " days remaining</td></tr>"), info);
		assertTrue(info.matches("(?s).*<tr><td>stats.templatesLoaded</td><td>[1-9]\\d*</td></tr>.*"), info);

		// Each thread row has two numeric cells and then the thread name, which group 1 captures.
		Pattern name = Pattern.compile("<td align=left>\\d+</td> <td align=center>\\d+</td> <td align=left>([^<]*)</td>");
		Matcher m = name.matcher(c.get("/myspeed/PriraVik/admin/threads/mss").body);
		int mss = 0;
		// The ++mss > 0 in the condition only counts matches. The mss list must show at least one
		// thread, and every name there must start with MSS-, MVSS- or MCS-.
		while (m.find() && ++mss > 0)
			assertTrue(m.group(1).matches("(MSS|MVSS|MCS)-.*"), m.group(1));
		assertTrue(mss > 0);
		// The all list must add at least one thread whose name has none of those prefixes.
		m = name.matcher(c.get("/myspeed/PriraVik/admin/threads/all").body);
		boolean other = false;
		while (m.find())
			other |= !m.group(1).matches("(MSS|MVSS|MCS)-.*");
		assertTrue(other);
		// A client with no session is sent to the login page instead.
		assertEquals("/myspeed/login", new TestServer.Client().get("/myspeed/PriraVik/admin/info").location);
	}

	/** Usage by month from the web logs: requests, bytes, addresses, tests started (tickets served) and results posted. */
	@Test
	void exportsTheUsageOfEachMonth() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		assertTrue(c.get("/myspeed/PriraVik/admin/exportusage").body.contains("action=\"/myspeed/PriraVik/admin/exportusage/data\""));
		// A month no real traffic reaches gives a row that only these lines fill.
		File log = new File(Boot.logsDir(), "www209901.log.txt");
		Files.writeString(log.toPath(), String.join("\n",
			"10.0.0.1\tpublic\tdate\th\tGET /myspeed/PriraVik/ticket?mver=1 HTTP/1.1\t200\t30",
			"10.0.0.1\tpublic\tdate\th\tGET /myspeed/PriraVik/ticket HTTP/1.1\t403\t10",
			"10.0.0.2\tpublic\tdate\th\tPOST /myspeed/PriraVik/report HTTP/1.1\t200\t5",
			"10.0.0.2\tpublic\tdate\th\tPOST /myspeed/PriraVik/reportintermediate HTTP/1.1\t200\t5",
			"10.0.0.3\tpublic\tdate\th\tGET /myspeed/PriraVik/report HTTP/1.1\t200\t-1",
			"short line"));
		try
		{
			String tsv = c.get("/myspeed/PriraVik/admin/exportusage/data?type=tsv").body;
			assertTrue(tsv.startsWith("Month\tRequests\tBytes sent\tClient addresses\tTests started\tResults posted\r\n"), tsv);
			// Worked row for 2099-01. The five well-formed lines give 5 requests and bytes of
			// 30+10+5+5 = 50, with the -1 left out. They come from 3 addresses. There is 1 test
			// started, from the one ticket with status 200. There is 1 result posted, from the
			// POST to report; the reportintermediate post and the GET do not count. The short line
			// counts in none of these.
			assertTrue(tsv.contains("\r\n2099-01\t5\t50\t3\t1\t1\r\n"), tsv);
			assertTrue(tsv.matches("(?s).*\r\n\\d{4}-\\d\\d\t[1-9]\\d*\t.*"), tsv);
			// The excel export is fetched raw, with the session cookie, so that its Content-Type
			// header can be read.
			String xls = TestServer.rawGet("127.0.0.1", "/myspeed/PriraVik/admin/exportusage/data?type=excel", c.uid());
			assertTrue(xls.contains("Content-Type: application/vnd.ms-excel\r\n") && xls.contains("2099-01\t5\t"), xls);
		}
		finally
		{
			Files.delete(log.toPath());
		}
	}

	@Test
	void dumpsTheRequestHeaders() throws Exception
	{
		TestServer.start();
		String r = TestServer.raw("127.0.0.1", "GET /myspeed/admin/headers HTTP/1.0\r\nX-Probe: ha-1\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.0 200") && r.contains(" ip=127.0.0.1 header 0 value X-Probe: ha-1\r\n"), r);
	}
}
