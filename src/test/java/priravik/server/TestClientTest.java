/*
 * Plays the part of a test client against the shared server. It takes tickets, reads options,
 * downloads files and posts results. An administrator session then reads the stored records back.
 * Tests that change global settings put the values they read back in finally blocks, so later
 * tests see them unchanged.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;
import static priravik.server.TestServer.recordId;
import static priravik.server.TestServer.report;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J2: the test client protocol: ticket, options, licence key file, downloads, and the results a
 * client posts (plain or compressed, with the database post password).
 */
class TestClientTest
{
	/**
	 * Made once for the class: client has no session and acts as a test client, while admin is
	 * logged in to read records.
	 */
	static TestServer.Client client, admin;

	@BeforeAll
	static void start() throws Exception
	{
		client = new TestServer.Client();
		admin = new TestServer.Client().admin();
	}

	@Test
	void clientTakesTicketAndOptionsPostsItsResultAndTheResultPageShowsIt() throws Exception
	{
		assertTrue(client.get("/myspeed/PriraVik/ticket").body.matches("\\d+,\\d+"));
		String mss = client.get("/myspeed/PriraVik/mss").body;
		assertTrue(mss.contains("mss.plugins=speed\r\n") && mss.contains("speed.downloadbytes=4000000\r\n"), mss);
		assertTrue(client.get("/myspeed/PriraVik/mss/js").body.contains("var speed_pings=5;"));
		// The download payload must be exactly 8 MiB.
		assertEquals(8 * 1024 * 1024, client.get("/data.bin").bytes.length);
		assertTrue(client.get("/myspeed/customapplet.jar?plugins=speed").body.startsWith("PK"));

		// report posts the form through a new Client and returns the mssid of the accepted record.
		long id = report("plugin", "speed", "speed.download", "31337", "speed.upload", "2048", "speed.latency", "17",
			"sid", "tc-e2e", "detail.downloadbytes", "4000000");
		assertTrue(id > 0);
		String page = admin.get("/myspeed/db/report?id=" + id).body;
		assertTrue(page.contains("31337 kbps") && page.contains("17 ms") && page.contains("4000000 bytes down"), page);
	}

	@Test
	void compressedResultIsStoredLikeAPlainOne() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The marker goes in front of the gzip stream uncompressed. Closing the GZIPOutputStream
		// at the end of the try writes its trailer before the bytes are posted.
		body.write("!!cprs".getBytes());
		try (GZIPOutputStream gz = new GZIPOutputStream(body))
		{
			gz.write(form("plugin", "speed", "speed.download", "4711", "sid", "tc-cprs").getBytes());
		}
		long id = recordId(client.post("/myspeed/PriraVik/report", body.toByteArray()));
		assertTrue(id > 0);
		assertTrue(admin.get("/myspeed/db/testdata?recordid=" + id).body.contains("speed.download=4711\r\n"));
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
		// With one test allowed per 60 minutes, the ordinary ticket is refused, but the /ra path
		// still gets one.
		gs.save(null, null, null);
		try
		{
			assertTrue(client.get("/myspeed/PriraVik/ticket").body.startsWith("MAX,"));
			assertTrue(client.get("/myspeed/PriraVik/ticket/ra").body.matches("\\d+,\\d+"));
			gs = Boot.getGlobalSettings(true);
			// The period is in minutes: 30 * 24 * 60 = 43200, which is 30 days.
			gs.setTestLimitPeriod(30 * 24 * 60);
			gs.save(null, null, null);
			assertTrue(client.get("/myspeed/PriraVik/ticket").body.startsWith("MAX,"), "one test in 30 days");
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
		// With a post password set, a result is stored only when accesskey is the upper-case SHA
		// digest of that password.
		gs.setDatabasePostPass("postpw");
		gs.save(null, null, null);
		try
		{
			TestServer.Reply r = client.post("/myspeed/PriraVik/report", form("plugin", "speed", "speed.download", "1", "accesskey", "nothash"));
			assertEquals("ERROR\r\nerror=wrongpass", r.body);
			assertTrue(report("plugin", "speed", "speed.download", "1", "accesskey", com.visualware.crypt.SHA.compute("postpw").toUpperCase()) > 0);
		}
		finally
		{
			gs = Boot.getGlobalSettings(true);
			gs.setDatabasePostPass("");
			gs.save(null, null, null);
		}
		// A result for an unknown plugin gets question marks in place of the ids instead of OK.
		assertEquals("mssid=???\r\ntestid=???\r\n", client.post("/myspeed/PriraVik/report", form("plugin", "nosuch", "x", "1")).body);
		assertEquals(404, client.post("/myspeed/PriraVik/reportintermediate", form("plugin", "speed")).status);
	}

	@Test
	void trialKeyFileAndTestPages() throws Exception
	{
		String key = client.get("/myspeed/speedkey.bin").body;
		// The key file has three lines: a numbered MSS name, p=Y and an expiry in day-Mon-year
		// form. A ### line ends it.
		assertTrue(key.matches("a=MSS\\d+\np=Y\ne=\\d+-[A-Z][a-z]{2}-\\d{4}\n###"), key);
		assertTrue(client.get("/myspeed/test/notlicensed?plugin=1").body.contains("Speed test not licensed"));
		// codebase.html has all its template values filled, so no $ is left in it.
		assertFalse(client.get("/myspeed/codebase.html").body.contains("$"));
	}
}
