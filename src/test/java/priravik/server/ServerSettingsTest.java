/*
 * Round-trips the admin settings pages: each form is read as a browser would post it, some fields
 * are changed, it is posted, then the page and the live GlobalSettings are checked and the form as
 * first shown is posted back. formOf and encode make that round trip, so a page that shows a saved
 * value differently from how it was posted makes the before/after comparison fail. Moving the bind
 * address runs in a separate install and process, and the back-end forwarding tests stand up a
 * loopback ServerSocket in the place of the back-end server.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Server settings: server setup, database configuration and security. */
class ServerSettingsTest
{
	/** The fields a browser would post from the first form of a page, as shown. */
	static Map<String, String> formOf(String page)
	{
		Map<String, String> f = new LinkedHashMap<>();
		// Only the first form counts; a page without one makes substring throw, since indexOf
		// returns -1.
		int from = page.indexOf("<form"), to = page.indexOf("</form>", from);
		String html = page.substring(from, to);
		// Matches input, textarea and select tags; the back-reference \1 takes the body up to the
		// matching close tag, and for input there is none, so group 3 is null.
		Matcher m = Pattern.compile("<(input|textarea|select)\\b([^>]*)>(?:(.*?)</\\1>)?", Pattern.DOTALL).matcher(html);
		while (m.find())
		{
			String name = attr(m.group(2), "name"), body = m.group(3);
			// Fields without a name are not posted.
			if (name == null)
				continue;
			if (m.group(1).equals("input"))
			{
				// Checkboxes and radios count only when checked, as a browser sends; a missing
				// value attribute posts "".
				if (!m.group(2).matches("(?s).*type=\"(checkbox|radio)\".*") || m.group(2).contains("checked"))
					f.put(name, attr(m.group(2), "value") == null ? "" : attr(m.group(2), "value"));
			}
			else if (m.group(1).equals("textarea"))
				f.put(name, body);
			else
			{
				Matcher o = Pattern.compile("<option([^>]*)>([^<]*)").matcher(body);
				while (o.find())
					if (!f.containsKey(name) || o.group(1).contains("selected"))
						f.put(name, attr(o.group(1), "value") == null ? o.group(2) : attr(o.group(1), "value"));
			}
		}
		// A LinkedHashMap keeps page order, so encode posts fields in the order shown and equal
		// maps compare field by field.
		return f;
	}

	private static String attr(String tag, String name)
	{
		// \b keeps a search for name from matching inside a longer attribute such as classname.
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	static String encode(Map<String, String> f) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet())
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		return sb.toString();
	}

	@Test
	void serverSetupIsSavedAndShownAgain() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		String page = c.page("/myspeed/admin/serversetup");
		// Two copies: before stays as shown for the restore, f is changed.
		Map<String, String> before = formOf(page), f = formOf(page);
		// The page shows the port the shared test server listens on.
		assertEquals("" + TestServer.port, f.get("httpport"));
		f.put("emailserver", "127.0.0.1:2525");
		f.put("emailfrom", "ha@example.org");
		f.put("proxyheaders", "X-Forwarded-For\r\nX-Real-IP");
		f.put("domains", "example.org\r\nexample.net");
		// The time zone is given in milliseconds; 3,600,000 is one hour.
		f.put("timezone", "3600000");
		f.put("limitusers", "yes");
		f.put("limitnumtests", "3");
		f.put("limitnumtime", "2");
		f.put("limitnumperiod", "hours");
		f.put("rootredirect", "/myspeed/hatarget");
		try
		{
			// A successful save redirects to the admin home.
			assertEquals("/myspeed/admin", c.post("/myspeed/admin/doserversetup", encode(f)).location);
			Map<String, String> shown = formOf(c.get("/myspeed/admin/serversetup").body);
			for (String k : new String[] { "emailserver", "emailfrom", "proxyheaders", "domains", "timezone", "limitusers", "limitnumtests", "limitnumtime", "limitnumperiod", "rootredirect" })
				assertEquals(f.get(k), shown.get(k), k);
			GlobalSettings gs = Boot.getGlobalSettings(false);
			// Header names entered on separate lines are kept joined with '+'.
			assertEquals("X-Forwarded-For+X-Real-IP", gs.getProxyHeaders());
			// Two hours comes back as 120, i.e. 2 × 60 minutes.
			assertEquals(120, gs.getTestLimitPeriod());
			// With rootredirect set, a client with no login is sent from / to that path.
			assertEquals("/myspeed/hatarget", new TestServer.Client().get("/").location);
		}
		finally
		{
			// limitusers=yes with the number shown sets the period back too
			Map<String, String> r = new LinkedHashMap<>(before);
			r.put("limitusers", "yes");
			// Posting the original form restores every field, so the root URL serves a page again.
			c.post("/myspeed/admin/doserversetup", encode(r));
		}
		assertEquals(before, formOf(c.get("/myspeed/admin/serversetup").body));
		assertEquals(200, new TestServer.Client().get("/").status);
	}

	/** The bind address and port take effect at once and are kept in server.ini. */
	@Test
	void serverSetupMovesTheServerToItsNewAddressAndPort() throws Exception
	{
		// A separate install and process, since moving the bind would cut off the shared server
		// the other tests use.
		File dir = TestServer.install();
		int port = TestServer.freePort(), port2 = TestServer.freePort();
		Process p = TestServer.spawn(dir, port);
		try
		{
			TestServer.Client c = new TestServer.Client(port).admin();
			Map<String, String> f = formOf(c.get("/myspeed/admin/serversetup").body);
			f.put("httpaddress", "127.0.0.1");
			f.put("httpport", "" + port2);
			c.post("/myspeed/admin/doserversetup", encode(f));
			// Waits until the server listens on the new port.
			TestServer.waitFor(port2);
			// The old port is no longer served.
			assertThrows(ConnectException.class, () -> c.get("/myspeed/login"));
			assertThrows(ConnectException.class, () -> new java.net.Socket("127.0.0.2", port2).close());
			String ini = Files.readString(new File(dir, "storage/server.ini").toPath());
			// The new address and port are written to server.ini, so a restart keeps them.
			assertTrue(ini.contains("server.port=" + port2) && ini.contains("server.address=127.0.0.1"), ini);
		}
		finally
		{
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void databaseConfigIsSavedAndCleanupRuns() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		String page = c.page("/myspeed/admin/serverdbconfig");
		Map<String, String> before = formOf(page), f = formOf(page);
		f.put("dbdays", "100");
		f.put("dbdetaildays", "30");
		f.put("atkopenlast", "2");
		f.put("atkopenlastunits", "h");
		f.put("atkwarntime", "30");
		f.put("atkwarntimeunits", "d");
		f.put("atkview", "table");
		f.put("showanalyserlink", "yes");
		f.put("backendserver", "127.0.0.1:9");
		f.put("backendserverpass", "fwd");
		try
		{
			assertEquals("/myspeed/admin", c.post("/myspeed/admin/serverdbconfig", encode(f)).location);
			// Every field reads back as posted.
			assertEquals(f, formOf(c.get("/myspeed/admin/serverdbconfig").body));
			GlobalSettings gs = Boot.getGlobalSettings(false);
			// 2 hours = 2 × 3,600,000 = 7,200,000 ms; 30 days = 30 × 86,400,000 ms.
			assertEquals(7200000, gs.getATKDefaultTime());
			assertEquals(30 * 86400000L, gs.getATKWarnTime());
			assertEquals("127.0.0.1:9", gs.getDatabaseForwardServer());
			// times are kept whole: a month in days, an hour and a half in minutes
			f.put("atkopenlast", "30");
			f.put("atkopenlastunits", "d");
			f.put("atkwarntime", "90");
			f.put("atkwarntimeunits", "m");
			c.post("/myspeed/admin/serverdbconfig", encode(f));
			assertEquals(f, formOf(c.get("/myspeed/admin/serverdbconfig").body));
			// Only the default open time is checked in milliseconds after the second save: 30
			// days.
			assertEquals(30 * 86400000L, Boot.getGlobalSettings(false).getATKDefaultTime());
		}
		finally
		{
			c.post("/myspeed/admin/serverdbconfig", encode(before));
		}
		assertEquals(before, formOf(c.get("/myspeed/admin/serverdbconfig").body));
		// Asking for cleanup now redirects back to the database page.
		assertEquals("/myspeed/admin/serverdbconfig", c.get("/myspeed/admin/serverdbconfig?cleanupnow=yes").location);
	}

	static void forwardTo(String server) throws Exception
	{
		// The settings are changed directly in this JVM, so the server must be started here first.
		TestServer.start();
		GlobalSettings gs = Boot.getGlobalSettings(true);
		gs.setDatabaseForwardServer(server);
		// Saved so the new forwarding address takes effect; an empty address is what the finally
		// blocks restore.
		gs.save(null, null, null);
	}

	/** A result goes on to the back-end server of the database page; an https address is reached over TLS. */
	@Test
	void resultsGoToAnHttpsBackEndOverTls() throws Exception
	{
		// Bound to the loopback address on a free port chosen by the system.
		try (ServerSocket back = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// accept() gives up after 30 s, failing the test instead of hanging if nothing is
			// forwarded.
			back.setSoTimeout(30000);
			forwardTo("https://127.0.0.1:" + back.getLocalPort() + "/");
			TestServer.report("plugin", "speed", "download", "900");
			try (Socket s = back.accept())
			{
				// A TLS connection opens with a handshake record, whose first byte is 0x16; a
				// plain HTTP request would open with a letter.
				assertEquals(0x16, s.getInputStream().read(), "a TLS handshake");
			}
		}
		finally
		{
			forwardTo("");
		}
	}

	/** Results kept while the back-end is down are all kept again when it goes down while they are being sent. */
	@Test
	void keptResultsSurviveTheBackEndGoingDownAgain() throws Exception
	{
		// Nothing listens on this port yet, so forwarding fails and results are kept in the cache.
		int port = TestServer.freePort();
		forwardTo("127.0.0.1:" + port);
		File cache = new File(Boot.storageDir(), "forward.cache");
		// Starts from an empty cache so the line counts below are exact.
		cache.delete();
		try
		{
			for (int i = 0; i < 3; i++)
				TestServer.report("plugin", "speed", "download", "90" + i);
			// One line per kept result: three reports, three lines.
			TestServer.poll(() -> cache.exists() && Files.readAllLines(cache.toPath()).size() == 3, "three results kept");
			// the back-end takes one new result and goes down before the kept ones follow it
			try (ServerSocket back = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
			{
				TestServer.report("plugin", "speed", "download", "903");
				try (Socket s = back.accept())
				{
					// ISO-8859-1 maps each byte to one char, so skipping Content-Length chars
					// skips the body exactly.
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					int length = 0;
					// Reads the request headers up to the blank line that ends them, picking out
					// Content-Length.
					for (String l; !(l = in.readLine()).isEmpty();)
						if (l.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(l.substring(15).trim());
					in.skip(length);
					// The listening socket is closed before replying, so the kept results that
					// would follow find no server.
					back.close();
					// The reply accepts this one result, so only the three older ones stay kept.
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nmssid=1\r\n".getBytes());
				}
			}
			// a later result is kept behind all three
			TestServer.report("plugin", "speed", "download", "904");
			// The three kept results stay and the next one is kept after them: four lines.
			TestServer.poll(() -> Files.readAllLines(cache.toPath()).size() == 4, "four results kept");
		}
		finally
		{
			forwardTo("");
			cache.delete();
		}
	}

	@Test
	void securitySettingsAreSavedAndShownAgain() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		String page = c.page("/myspeed/admin/serversecurity");
		Map<String, String> before = formOf(page), f = formOf(page);
		// One valid ACL line with a quote in its path, then a line that is not an entry.
		f.put("acl", "4,127.0.0.30-127.0.0.31,/myspeed/x\"y,-\r\nbad line");
		f.put("autousers", "5,127.0.0.32,*,admin");
		f.put("showip", "admin");
		f.put("reportingusername", "rep");
		f.put("rtapassword", "rtapw");
		f.put("pwdigits", "2");
		try
		{
			assertEquals("/myspeed/admin", c.post("/myspeed/admin/serversecurity", encode(f)).location);
			page = c.get("/myspeed/admin/serversecurity").body;
			// The quote is shown escaped, in both the option value and its text.
			assertTrue(page.contains("<option value=\"4,127.0.0.30-127.0.0.31,/myspeed/x&quot;y,-\">Deny access to /myspeed/x&quot;y from 127.0.0.30-127.0.0.31</option>"), page);
			// A single address is shown as a range from that address to itself.
			assertTrue(page.contains("<option value=\"5,127.0.0.32-127.0.0.32,*,admin\">127.0.0.32: admin</option>"), page);
			Map<String, String> shown = formOf(page);
			for (String k : new String[] { "showip", "reportingusername", "rtapassword", "pwdigits" })
				assertEquals(f.get(k), shown.get(k), k);
			// Two entries are in force after the save.
			assertEquals(2, Boot.getACL(false).getList().size());
			assertEquals("rtapw", Boot.getGlobalSettings(false).getNOCRTAPass());
			// IP addresses in results: "admin" shows them to administrators with the IP right only
			assertTrue(new User("a", "-", 8 | 32).canShowFullDBResults());
			assertFalse(new User("r", "-", 16 | 32).canShowFullDBResults());
		}
		finally
		{
			c.post("/myspeed/admin/serversecurity", encode(before));
		}
		// Posting the form as first shown leaves no entries.
		assertEquals(0, Boot.getACL(false).getList().size());
		assertEquals(before, formOf(c.get("/myspeed/admin/serversecurity").body));
	}
}
