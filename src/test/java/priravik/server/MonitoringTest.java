/*
 * Drives the running test server through an admin and an anonymous client to check local
 * monitoring end to end. It adds a local speed task and watches the monitor counters move as
 * results arrive, saves global thresholds, and feeds realtime samples that are listed and then
 * streamed back. The two clients are made once before all tests and shared. Each test builds its
 * own host or instance name from System.nanoTime, so it does not meet data left by other tests.
 * The last test works on MonitorRealtimeData directly, without the server.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local monitoring: thresholds, the local agent's monitoring tasks and their state, the realtime feed. */
class MonitoringTest
{
	/**
	 * Shared by every test: admin is logged in through admin(), while anon sends no login.
	 */
	static TestServer.Client admin, anon;

	@BeforeAll
	static void start() throws Exception
	{
		admin = new TestServer.Client().admin();
		anon = new TestServer.Client();
	}

	@Test
	void localTaskIsAddedListedAndJudgedByItsOwnThresholds() throws Exception
	{
		// The clock-derived port makes the host differ between runs, so the regex below finds only
		// this task's list item.
		String host = "127.0.0.1:" + (System.nanoTime() % 60000 + 1000);
		// The add form for plugin 1 offers the speed fields with a default interval of 300000 ms;
		// an unknown plugin id gets 404 on both GET and POST.
		String page = admin.get("/myspeed/admin/monitoraddlocaltest?pluginid=1").body;
		assertTrue(page.contains("name=\"plugin_speed_interval\" value=\"300000\"") && page.contains("name=\"speed.latency.critical\""), page);
		assertEquals(404, admin.get("/myspeed/admin/monitoraddlocaltest?pluginid=99").status);
		assertEquals(404, admin.post("/myspeed/admin/monitoraddlocaltest", form("pluginid", "99")).status);

		// Counters are read first so the checks below compare differences, not totals, since other
		// tests may leave monitors behind.
		int[] before = Boot.getMonitorManager().getMonitorCountersArray();
		// With testspecid -1 the post makes a new spec, which the workload page later links to;
		// the 60000 ms interval is shown there as every 1 minute.
		TestServer.Reply r = admin.post("/myspeed/admin/monitoraddlocaltest", form("pluginid", "1", "testspecid", "-1",
			"plugins.speed", "yes", "plugin_speed_host", host, "plugin_speed_interval", "60000", "plugin_speed_duration", "30",
			"speed.download.warning", "1000", "speed.download.critical", "100", "speed.upload.warning", "1000", "speed.upload.critical", "100",
			"speed.latency.warning", "50", "speed.latency.critical", "200"));
		// The save redirects to the local agent's workload page, which in turn redirects to
		// rtachangelocalworkload.
		assertTrue(r.location.contains("/myspeed/admin/rtachangeworkload?rtaid=" + Boot.getAgents(false).getLocalAgent(false).getAgentId()), r.location);
		assertTrue(admin.get(r.location).location.endsWith("/admin/rtachangelocalworkload"));
		page = admin.get("/myspeed/admin/rtachangelocalworkload").body;
		// Cuts out the one list item for this host; the spec id and the task id are then pulled
		// from its links.
		String item = page.replaceAll("(?s).*(<li>Speed test to " + host + ".*?</li>).*", "$1");
		assertTrue(item.contains("every 1 minute<"), page);
		int spec = Integer.parseInt(item.replaceAll("(?s).*testspecid=(\\d+).*", "$1"));
		String task = item.replaceAll("(?s).*rtatestdelete\\?testid=(\\d+).*", "$1");
		// The new spec is named from the plugin and the host: "Speed " followed by the host
		// string.
		assertEquals("Speed " + host, Boot.getTestSpecs(false).getTestSpec(spec).getFriendlyName());
		// Reopening the form with the spec id fills it from the stored spec, including this task's
		// own critical download threshold of 100.
		page = admin.get("/myspeed/admin/monitoraddlocaltest?pluginid=1&testspecid=" + spec).body;
		assertTrue(page.contains("name=\"plugin_speed_host\" value=\"" + host + "\"") && page.contains("id=\"speed.download.critical\" value=\"100\""), page);

		// no result yet: down; a result below its own critical threshold: critical
		int[] added = Boot.getMonitorManager().getMonitorCountersArray();
		// A new task with no result yet counts as down.
		assertEquals(before[MonitorManager.DOWN] + 1, added[MonitorManager.DOWN]);
		// A download of 50 is under this task's critical 100, so the one monitor leaves down and
		// counts as critical.
		TestServer.report("plugin", "speed", "testspecid", "" + spec, "speed.download", "50", "speed.upload", "5000", "speed.latency", "10");
		int[] judged = Boot.getMonitorManager().getMonitorCountersArray();
		assertEquals(added[MonitorManager.DOWN] - 1, judged[MonitorManager.DOWN]);
		assertEquals(added[MonitorManager.CRITICAL] + 1, judged[MonitorManager.CRITICAL]);

		// Deleting the task also removes its spec, and the host leaves the workload page.
		admin.get("/myspeed/admin/rtatestdelete?testid=" + task + "&plugin=speed");
		assertNull(Boot.getTestSpecs(false).getTestSpec(spec));
		assertFalse(admin.get("/myspeed/admin/rtachangelocalworkload").body.contains(host));
	}

	@Test
	void globalThresholdsAreSavedAndShownAndAnIncompletePairChangesNothing() throws Exception
	{
		// The current pair is kept so that the finally block can put it back, since these settings
		// are shared with other tests.
		GlobalSettings gs = Boot.getGlobalSettings(false);
		long w = gs.getDatabaseThresholdWarningL("speed.upload"), c = gs.getDatabaseThresholdCriticalL("speed.upload");
		try
		{
			TestServer.Reply r = admin.post("/myspeed/admin/monitorglobalthresholds", form("speed.upload.warning", "700", "speed.upload.critical", "70"));
			assertTrue(r.location.endsWith("/myspeed/admin"), r.location);
			String page = admin.get("/myspeed/admin/monitorglobalthresholds").body;
			assertTrue(page.contains("id=\"speed.upload.warning\" value=\"700\"") && page.contains("id=\"speed.upload.critical\" value=\"70\""), page);
			// A pair whose critical value is not a number is refused whole: the warning stays 700,
			// not 800.
			admin.post("/myspeed/admin/monitorglobalthresholds", form("speed.upload.warning", "800", "speed.upload.critical", "x"));
			assertEquals(700, Boot.getGlobalSettings(false).getDatabaseThresholdWarningL("speed.upload"));
		}
		finally
		{
			admin.post("/myspeed/admin/monitorglobalthresholds", form("speed.upload.warning", "" + w, "speed.upload.critical", "" + c));
		}
	}

	@Test
	void agentSamplesAreNamedListedAndStreamedToViewers() throws Exception
	{
		// A fresh instance name keeps this feed apart from any other samples on the server.
		String inst = "rt" + System.nanoTime();
		String feed = "/myspeed/monitor/gotresponse?instance=" + inst + "&testspec=7&ttype=";
		// ttype 0 sends only ms and loss; ttype 2 adds bytes, connect, find, read and kbsec.
		assertEquals("ok", anon.get(feed + "0&ms=12.5&loss=0").body);
		assertEquals("ok", anon.get(feed + "2&ms=10&loss=1&byt=1000&connect=1&find=2&read=3&kbsec=500").body);
		// The data name is the instance and the testspec joined by a dash.
		assertTrue(anon.get("/myspeed/monitor/getdatanames").body.contains(" name=" + inst + "-7\n"));

		// the stream has no HTTP head: sample lines, then more every 30 s
		try (Socket s = new Socket("127.0.0.1", anon.m_port))
		{
			// The 10 s read timeout is shorter than the 30 s between later lines, so the test
			// reads only the two lines already stored.
			s.setSoTimeout(10000);
			// Written by hand on a raw socket so the reply lines can be read one by one as they
			// are sent.
			s.getOutputStream().write(("GET /myspeed/monitor/getdataitem?instance1=" + inst + "&testspec1=7 HTTP/1.0\r\n\r\n").getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Each line holds a 13-digit millisecond time, the data name, the type and the values
			// as floats, separated by tabs.
			assertTrue(in.readLine().matches("\\d{13}\t" + inst + "-7\t0\t12.5\t0.0"));
			// Type 2 values come back as loss, connect, find, read, bytes and kbsec, all as
			// floats, so 1 becomes 1.0.
			assertTrue(in.readLine().matches("\\d{13}\t" + inst + "-7\t2\t10.0\t1.0\t1.0\t2.0\t3.0\t1000.0\t500.0"));
		}
		// For an instance with no data, the item request ends at once with "done" instead of a
		// stream.
		assertEquals("done", anon.get("/myspeed/monitor/getdataitem?instance1=nobody&testspec1=7").body);
	}

	@Test
	void realtimeDataKeepsTheLatestSamplesAfterTheTimeAsked()
	{
		// Fed 105 samples at times 1000 to 1104, it keeps only the last 100.
		MonitorRealtimeData d = new MonitorRealtimeData("i", "1");
		for (int i = 0; i < 105; i++)
			d.add(1000 + i, 0, "i-1", new float[] { i, 0 });
		String[] all = d.getDataSince(0);
		assertEquals(100, all.length);
		// The oldest kept is sample 5 at time 1005, since samples 0 to 4 were dropped; each line
		// ends with CRLF.
		assertEquals("1005\ti-1\t0\t5.0\t0.0\r\n", all[0]);
		// Asking since 1100 yields 4 lines, for times 1101 to 1104, so a sample at exactly the
		// time asked is left out.
		assertEquals(4, d.getDataSince(1100).length);
	}
}
