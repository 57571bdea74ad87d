/*
 * Tests the text endpoints under /myspeed/db against the shared test server. Results are posted
 * with TestServer.report and read back in three forms: the parameter list, tab-separated data
 * rows, and the raw key=value test data. Queries are saved and deleted through the same endpoints.
 * A second test feeds results straight into a test spec's hourly consolidator file and checks the
 * summarised rows the data endpoint returns. A third checks that a monitor made for an agent
 * instance is listed with it. Names carry System.nanoTime so repeated runs on the one server don't
 * pick up each other's records.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;
import static priravik.server.TestServer.report;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J20: the text API of the analysis applet: params, data (raw and summarised), test data, queries, monitors. */
class AnalysisDataTest
{
	/**
	 * client is never logged in; admin is logged in through admin(). Both are built once and
	 * shared by every test in the class.
	 */
	static TestServer.Client client, admin;

	@BeforeAll
	static void start() throws Exception
	{
		client = new TestServer.Client();
		admin = new TestServer.Client().admin();
	}

	@Test
	void theAppletReadsFieldsRowsTestDataAndSavesQueries() throws Exception
	{
		// A sid unique to this run lets the adv filter sid=<sid> match exactly the two results
		// posted next.
		String sid = "ad-" + System.nanoTime();
		// report returns the stored record's id, which is later matched against the recid column.
		long a = report("plugin", "speed", "speed.download", "800", "speed.latency", "9", "sid", sid, "detail.latency", "8,10");
		// This result has no latency, so its row must show an empty cell between download and
		// recid.
		long b = report("plugin", "speed", "speed.download", "900", "sid", sid);

		String params = admin.get("/myspeed/db/params").body;
		assertTrue(params.contains("plugins=speed|desc=Speed|mon=true\n"), params);
		assertTrue(params.contains(";speed.latency|desc=Latency|units=ms|div=1|type=i|"), params);
		assertTrue(params.contains("\nsummaries=1;5;15;60;360;1440\n"), params);

		// adv is the URL-encoded filter sid=<sid>. The reply is CRLF-separated: a fields= header,
		// then one row per matching record.
		String data = admin.post("/myspeed/db/data", "last=60&plugins=speed&fields=speed.download|speed.latency|recid|sid&adv=sid%3D" + sid).body;
		String[] rows = data.split("\r\n");
		assertEquals("fields=speed.download|speed.latency|recid|sid", rows[0]);
		assertEquals(3, rows.length, data);
		// Rows start with columns not asked for, so only their tails are compared: 800, 9, a, sid,
		// then 900, empty, b, sid.
		assertTrue(rows[1].endsWith("\t800\t9\t" + a + "\t" + sid) && rows[2].endsWith("\t900\t\t" + b + "\t" + sid), data);

		String td = admin.get("/myspeed/db/testdata?recordid=" + a).body;
		assertTrue(td.startsWith("plugin=speed\r\nspeed.download=800\r\n") && td.contains("detail.latency=8,10\r\n"), td);
		// An id with no stored record answers with status 404, not an empty body.
		assertEquals(404, admin.get("/myspeed/db/testdata?recordid=999999999").status);

		String q = "ad-query-" + System.nanoTime();
		// adv is sent as the URL-encoded entity text download&gt;5, while the params list shows it
		// as download>5, so the entity is turned back into > before it is listed.
		assertEquals("OK", admin.get("/myspeed/db/savedelquery?action=save&name=" + q + "&adv=download%26gt%3B5").body);
		// (?s) lets .* run across lines. \d+ is used because the number after savedquery- is
		// chosen by the server.
		assertTrue(admin.get("/myspeed/db/params").body.matches("(?s).*\nsavedquery-\\d+=name=" + q + "&adv=download>5.*"));
		assertEquals("OK", admin.get("/myspeed/db/savedelquery?action=del&name=" + q).body);
		assertFalse(admin.get("/myspeed/db/params").body.contains(q));
		// A save with no name is refused with BAD_FORMAT.
		assertEquals("BAD_FORMAT", admin.get("/myspeed/db/savedelquery?action=save").body);
	}

	@Test
	void rowsAndSummarisedIntervalsOfATestSpec() throws Exception
	{
		String name = "ad-spec-" + System.nanoTime();
		String spec = admin.newTest(name);
		long a = report("plugin", "speed", "speed.download", "1", "testspecid", spec);
		report("plugin", "speed", "speed.download", "2");
		String data = admin.post("/myspeed/db/data", "last=60&testspecid=" + spec + "&fields=recid|ts").body;
		// The header lists the spec's own fields before the requested recid|ts, even though only
		// recid|ts was asked for.
		assertEquals("fields=speed.download|speed.upload|speed.latency|recid|ts\r\n", data.substring(0, data.indexOf('\n') + 1));
		// Exactly one row is expected, since the second result has no testspecid. Its last column
		// holds the spec's name.
		assertTrue(data.endsWith("\t1\t\t\t" + a + "\t" + name + "\r\n") && data.split("\r\n").length == 2, data);

		// the spec's consolidated results of three days ago, per hour, asked for from ten minutes in:
		// each row is labelled with its hour's start
		long hour = 3600000L, t0 = (System.currentTimeMillis() / hour - 72) * hour;
		// The first two results fall in t0's hour and the third two hours later. The fourth has
		// spec -1 and is written to another file below.
		PluginTest[] tests = { test(t0 + 1000, "100", spec), test(t0 + 2000, "200", spec), test(t0 + 2 * hour, "700", spec), test(t0, "5", "-1") };
		// Only the three results tagged with spec are expected to count in this 60-minute file, as
		// the 150 and 700 rows below show.
		Boot.getDatabase().getConsolidatorFileFor(Integer.parseInt(spec), 60).doAutoUpdate(tests, t0, t0 + 3 * hour);
		String sum = admin.post("/myspeed/db/data", "testspecid=" + spec + "&from=" + (t0 + 600000) + "&to=" + (t0 + 3 * hour) + "&sum=60").body;
		// The first hour averages 100 and 200 into 150. The empty middle hour gives no row. Upload
		// and latency stay empty.
		assertEquals("fields=speed.download|speed.upload|speed.latency\r\n" + t0 + "\t150\t\t\t\r\n" + (t0 + 2 * hour) + "\t700\t\t\t\r\n", sum);
		// a plugin filter takes in the plugin's own test, where results without a test spec are filed
		Boot.getDatabase().getConsolidatorFileFor(-1, 60).doAutoUpdate(new PluginTest[] { tests[3] }, t0, t0 + 3 * hour);
		sum = admin.post("/myspeed/db/data", "plugins=speed&fields=speed.download&from=" + t0 + "&to=" + (t0 + hour) + "&sum=60").body;
		assertTrue(sum.contains("\n" + t0 + "\t5\t"), sum);
		// The spec is deleted so it doesn't linger in the shared server's test list.
		admin.get("/myspeed/admin/testdelete?testid=" + spec);
	}

	static PluginTest test(long time, String download, String spec)
	{
		KeyValueLine kv = new KeyValueLine();
		kv.set("plugin", "speed");
		kv.set("speed.download", download);
		kv.set("testspecid", spec);
		return PluginTest.fromNetString(time, "127.0.0.1", "x", kv, null, false);
	}

	@Test
	void aMonitorCreatedForAnAgentInstanceIsListedWithIt() throws Exception
	{
		String agent = "ad-agent-" + System.nanoTime();
		// rtacreate redirects, and the new rtaid is read from the query of that redirect's
		// location.
		String rtaid = TestServer.param(admin.post("/myspeed/admin/rtacreate", form("friendlyname", agent, "connectinterval", "60")).location, "rtaid");
		String inst = client.instance(rtaid, "box1");
		// An aginst naming no instance gives 404 and creates no monitor.
		assertEquals(404, admin.get("/myspeed/admin/atkmonitorcreate?host=h&interval=60&duration=10&plugin=speed&aginst=nosuch").status);
		// The agent is not yet listed, because its instance has not polled for tasks.
		assertFalse(admin.get("/myspeed/admin/getagentlist").body.contains(agent));

		// The instance's task poll is what puts it in getagentlist, as a line of rtaid, name,
		// instance id and box1.
		client.get("/myspeed/rta/tasks?instanceid=" + inst + "&pver=2");
		assertTrue(admin.get("/myspeed/admin/getagentlist").body.contains(rtaid + "," + agent + "," + inst + ",box1\r\n"));
		// The body of a successful atkmonitorcreate is the new test spec's id.
		String id = admin.get("/myspeed/admin/atkmonitorcreate?host=h9:80&interval=60&duration=10&plugin=speed&aginst=" + inst).body;
		TestSpec spec = Boot.getTestSpecs(false).getTestSpec(Integer.parseInt(id));
		// The host is stored as the speed plugin's host option.
		assertEquals("h9:80", spec.getOption("speed", "host", null));
		assertTrue(admin.get("/myspeed/db/monitorparams").body.contains(
			"ainm=box1|aiid=" + inst + "|rtaid=" + rtaid + "|rtanm=" + agent + "|hn=h9:80|p=speed|tid=" + id + "\r\n"));
		// Both the agent and the monitor's spec are deleted so they don't show up in other tests'
		// lists.
		admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
		admin.get("/myspeed/admin/testdelete?testid=" + id);
	}
}
