package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J2: the test client protocol: ticket, options, licence key file, downloads, and the results a
 * client posts (plain or compressed, for an applet ticket, with the database post password).
 */
class TestClientTest
{
	static TestServer.Client client, admin;

	@BeforeAll
	static void start() throws Exception
	{
		client = new TestServer.Client();
		admin = admin();
	}

	/**
	 * A post, sent once more when it met a connection that the server had already closed: the
	 * server closes after each answer while the client keeps the connection, and posts are not
	 * retried by the client itself.
	 */
	static TestServer.Reply send(TestServer.Client c, String path, Object body) throws Exception
	{
		for (int i = 0; ; i++)
		{
			try
			{
				return body instanceof byte[] ? c.post(path, (byte[]) body) : c.post(path, (String) body);
			}
			catch (java.io.IOException e)
			{
				if (i > 0 || !String.valueOf(e.getMessage()).contains("no bytes"))
					throw e;
			}
		}
	}

	/** A browser logged in as the shipped administrator (its login posted by send). */
	static TestServer.Client admin() throws Exception
	{
		TestServer.Client c = new TestServer.Client();
		c.get("/myspeed/login");
		assertEquals(302, send(c, "/myspeed/login", form("user", "admin", "pass", "admin")).status);
		return c;
	}

	/** The record id of a posted result, or -1 when the reply is not OK. */
	static long post(String path, byte[] body) throws Exception
	{
		TestServer.Reply r = send(client, path, body);
		assertEquals(200, r.status);
		if (!r.body.startsWith("OK"))
			return -1;
		String id = r.body.replaceAll("(?s).*mssid=([^\r\n]*).*", "$1");
		return id.matches("\\d+") ? Long.parseLong(id) : -1;
	}

	static long post(String form) throws Exception
	{
		return post("/myspeed/PriraVik/report", form.getBytes("UTF-8"));
	}

	/** The stored values and details of a record (db/testdata). */
	static String testData(long id) throws Exception
	{
		return admin.get("/myspeed/db/testdata?recordid=" + id).body;
	}

	@Test
	void clientTakesTicketAndOptionsPostsItsResultAndTheResultPageShowsIt() throws Exception
	{
		assertTrue(client.get("/myspeed/PriraVik/ticket").body.matches("\\d+,\\d+"));
		String mss = client.get("/myspeed/PriraVik/mss").body;
		assertTrue(mss.contains("mss.plugins=speed\r\n") && mss.contains("speed.downloadbytes=4000000\r\n"), mss);
		assertTrue(client.get("/myspeed/PriraVik/mss/js").body.contains("var speed_pings=5;"));
		assertEquals(8 * 1024 * 1024, client.get("/data.bin").bytes.length);

		long id = post(form("plugin", "speed", "speed.download", "31337", "speed.upload", "2048", "speed.latency", "17",
			"sid", "tc-e2e", "detail.latency", "16,18,17", "detail.downloadbytes", "4000000"));
		assertTrue(id > 0);
		String page = admin.get("/myspeed/db/report?id=" + id).body;
		assertTrue(page.contains("31337 kbps") && page.contains("17 ms") && page.contains("4000000 bytes down"), page);
		assertTrue(testData(id).contains("detail.latency=16,18,17\r\n"));
	}

	@Test
	void compressedResultIsStoredLikeAPlainOne() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("!!cprs".getBytes());
		try (GZIPOutputStream gz = new GZIPOutputStream(body))
		{
			gz.write(form("plugin", "speed", "speed.download", "4711", "sid", "tc-cprs").getBytes());
		}
		long id = post("/myspeed/PriraVik/report", body.toByteArray());
		assertTrue(id > 0);
		assertTrue(testData(id).contains("speed.download=4711\r\n"));
	}

	@Test
	void ticketsAreLimitedPerAddressByRequestAndBySettingsButNotForAgents() throws Exception
	{
		client.get("/myspeed/PriraVik/ticket");
		// two hits from this address in the last day are more than one
		assertTrue(client.get("/myspeed/PriraVik/ticket?mver=1&per=1").body.startsWith("MAX,"));
		assertTrue(client.get("/myspeed/PriraVik/ticket?mver=1000&per=1").body.matches("\\d+,\\d+"));

		GlobalSettings gs = Boot.getGlobalSettings(true);
		int number = gs.getTestLimitNumber(), period = gs.getTestLimitPeriod();
		gs.setTestLimitNumber(1);
		gs.setTestLimitPeriod(60);
		gs.save(null, null, null);
		try
		{
			assertTrue(client.get("/myspeed/PriraVik/ticket").body.startsWith("MAX,"));
			assertTrue(client.get("/myspeed/PriraVik/ticket/ra").body.matches("\\d+,\\d+"));
		}
		finally
		{
			gs = Boot.getGlobalSettings(true);
			gs.setTestLimitNumber(number);
			gs.setTestLimitPeriod(period);
			gs.save(null, null, null);
		}
		assertTrue(client.get("/myspeed/PriraVik/ticket").body.matches("\\d+,\\d+"));
	}

	@Test
	void resultsWithAWrongPostPasswordOrAnUnknownPluginAreNotStored() throws Exception
	{
		GlobalSettings gs = Boot.getGlobalSettings(true);
		gs.setDatabasePostPass("postpw");
		gs.save(null, null, null);
		try
		{
			TestServer.Reply r = send(client, "/myspeed/PriraVik/report", form("plugin", "speed", "speed.download", "1", "accesskey", "nothash"));
			assertEquals("ERROR\r\nerror=wrongpass", r.body);
			assertTrue(post(form("plugin", "speed", "speed.download", "1", "accesskey", com.visualware.crypt.SHA.compute("postpw").toUpperCase())) > 0);
		}
		finally
		{
			gs = Boot.getGlobalSettings(true);
			gs.setDatabasePostPass("");
			gs.save(null, null, null);
		}
		assertEquals("mssid=???\r\ntestid=???\r\n", send(client, "/myspeed/PriraVik/report", form("plugin", "nosuch", "x", "1")).body);
		assertEquals(404, send(client, "/myspeed/PriraVik/reportintermediate", form("plugin", "speed")).status);
	}

	@Test
	void resultsForAnAppletTicketWaitThereUntilTheAppletCollectsThem() throws Exception
	{
		AppletResultTicket ticket = Boot.getAppletResultTickets().createNewTicket(-9999);
		String t = ticket.ticketId;
		assertEquals("status=wait\r\n", client.get("/myspeed/rta/getappletresults?ticket=" + t).body);

		TestServer.Reply r = send(client, "/myspeed/PriraVik/reportintermediate", form("plugin", "speed", "speed.download", "10", "percent", "40", "appletticket", t));
		assertEquals("OK\r\nmssid=0\r\n", r.body);
		assertEquals(40, ticket.percent);
		assertTrue(client.get("/myspeed/rta/getappletresults?ticket=" + t).body.startsWith("status=wait\r\nresult="));

		send(client, "/myspeed/PriraVik/report", form("plugin", "speed", "speed.download", "777", "appletticket", t));
		String done = client.get("/myspeed/rta/getappletresults?ticket=" + t).body;
		assertTrue(done.startsWith("status=ok\r\nresult="), done);
		assertTrue(Util.dec(done.substring(done.indexOf("result=") + 7).trim()).contains("speed.download=777\r\n"));
		assertEquals(404, client.get("/myspeed/rta/getappletresults?ticket=" + t).status);
	}

	@Test
	void anAgentsSessionIdIsStoredAsItsAgentAndInstanceNames() throws Exception
	{
		String name = "tc-agent-" + System.nanoTime();
		String loc = send(admin, "/myspeed/admin/rtacreate", form("friendlyname", name, "connectinterval", "60")).location;
		String rtaid = loc.replaceAll(".*rtaid=(\\d+).*", "$1");
		String inst = client.get("/myspeed/rta/getinstanceid?rtaid=" + rtaid + "&instancename=box1").body.trim();
		long id = post(form("plugin", "speed", "speed.download", "5", "sid", "rta." + inst, "src", "ra"));
		String rows = send(admin, "/myspeed/db/data", "last=60&fields=recid|sid").body;
		assertTrue(rows.contains("\t" + id + "\t" + name + " / box1\r\n"), rows);
		admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
	}

	@Test
	void trialKeyFileAndTestPages() throws Exception
	{
		String key = client.get("/myspeed/speedkey.bin").body;
		assertTrue(key.matches("a=MSS\\d+\np=Y\ne=\\d+-[A-Z][a-z]{2}-\\d{4}\n###"), key);

		String url = "tc-page-" + System.nanoTime();
		send(admin, "/myspeed/admin/appletconfigpublish", form("config", "default", "url", url));
		assertTrue(client.get("/myspeed/test/" + url).body.contains("<param name=\"config\" value=\"default\">"));
		assertEquals(404, client.get("/myspeed/test/nosuch-page").status);
		assertTrue(client.get("/myspeed/test/notlicensed?plugin=1").body.contains("Speed test not licensed"));
		assertFalse(client.get("/myspeed/codebase.html").body.contains("$"));
	}
}
