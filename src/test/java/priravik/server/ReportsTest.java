/*
 * Drives posted speed results through the history pages over HTTP and checks which records each
 * view lists, and calls the search-expression and consolidation classes directly. Results are
 * posted with a unique sid, target or test spec per test, so one test's rows cannot match
 * another's filters. Report bodies are read either as HTML fragments or, with form=txt, as
 * tab-separated rows whose record ids ids() collects. Templates and tests made on admin pages are
 * deleted at the end of the test that makes them. The consolidation test writes one interval file
 * under a temporary directory and reads it back through a fresh instance.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;
import static priravik.server.TestServer.report;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J19: posted results in the history (quick reports, report templates, grid view, result page),
 * the search expressions behind their filters and the consolidated (summarised) results.
 */
class ReportsTest
{
	/**
	 * Query-string tail shared by the report requests: a "last" time window counted back from now,
	 * plus the speed plugin's download check, so results posted moments earlier fall inside it.
	 */
	static final String LAST_DAY = "ofr_timeintervaltype=last&ofr_timeinterval_last=24&ofr_timeinterval_last_units=60"
		+ "&ofr_check_plugin_speed=yes&ofr_check_plugin_speed_download=yes";
	static TestServer.Client admin;

	@BeforeAll
	static void start() throws Exception
	{
		admin = new TestServer.Client().admin();
	}

	/** The record ids that a text report lists, in ascending order. */
	static String ids(String path) throws Exception
	{
		// A TreeSet sorts and drops duplicates, so toString() gives "[a, b]" in ascending order
		// whatever order the report lists them in.
		java.util.TreeSet<Long> ids = new java.util.TreeSet<>();
		for (String line : admin.get(path).body.split("\r?\n"))
		{
			String[] cols = line.split("\t");
			// Only rows with more than nine columns whose ninth column is all digits count, which
			// skips headers and blank lines; for example "...\t42\t..." with 42 at index 8 adds
			// 42.
			if (cols.length > 9 && cols[8].matches("\\d+"))
				ids.add(Long.parseLong(cols[8]));
		}
		return ids.toString();
	}

	@Test
	void resultsShowInTheHistoryAndThroughASavedTemplate() throws Exception
	{
		// nanoTime keeps the sid unique across runs; the spaces and slash check that a multi-word
		// value is matched whole.
		String sid = "rp e2e " + System.nanoTime() + " / box";
		long a = report("plugin", "speed", "speed.download", "1500", "speed.latency", "20", "sid", sid);
		long b = report("plugin", "speed", "speed.download", "2500", "speed.latency", "30", "sid", sid);
		// Same download range but another sid, so it must be left out by every sid filter below.
		report("plugin", "speed", "speed.download", "3500", "sid", "rp-other");

		// Spaces become '+', the form encoding of a space in a query string.
		String quick = admin.get("/myspeed/db/runonflytemplate?rtype=norm&" + LAST_DAY + "&ofr_sid=" + sid.replace(' ', '+')).body;
		assertTrue(quick.contains("/myspeed/db/report?id=" + a + "\"") && quick.contains("/myspeed/db/report?id=" + b + "\""), quick);
		assertFalse(quick.contains("rp-other"));

		String name = "rp-template-" + System.nanoTime();
		// A template not yet saved starts as a normal report and offers no grid view.
		String fresh = admin.get("/myspeed/admin/modifyreporttemplate?name=" + name).body;
		assertTrue(fresh.contains("name=\"rtype\" value=\"norm\"") && !fresh.contains("Grid Report View"), fresh);
		// templateid 0 asks for a new template; check.speed picks the fields it reports.
		TestServer.Reply r = admin.post("/myspeed/admin/modifyreporttemplate", form("templateid", "0", "rtype", "norm", "templatename", name,
			"description", "d", "testid", "NONE", "sid", sid, "plugins.speed", "yes", "check.speed", "download,latency"));
		assertEquals("/myspeed/db/selecttemplate", r.location);
		String list = admin.get("/myspeed/db/selecttemplate").body;
		int at = list.indexOf(name);
		assertTrue(at > 0, list);
		// Takes the first templateid link that follows the template's name in the list, which
		// belongs to that template's row.
		String id = list.substring(at).replaceAll("(?s).*?modifyreporttemplate\\?templateid=(\\d+).*", "$1");
		assertEquals("[" + a + ", " + b + "]", ids("/myspeed/db/runtemplate?templateid=" + id + "&last=60&rtype=norm&form=txt"));
		// fromrecordid keeps records from b on, so a drops out and b itself stays.
		assertEquals("[" + b + "]", ids("/myspeed/db/runtemplate?templateid=" + id + "&last=60&rtype=norm&form=txt&fromrecordid=" + b));
		assertTrue(admin.get("/myspeed/admin/modifyreporttemplate?templateid=" + id).body.contains("name=\"sid\" value=\"" + sid + "\""));

		assertEquals("/myspeed/db/selecttemplate", admin.get("/myspeed/admin/deletereporttemplate?templateid=" + id).location);
		// Once deleted, the template's edit page is not found.
		assertEquals(404, admin.get("/myspeed/admin/modifyreporttemplate?templateid=" + id).status);
	}

	@Test
	void graphPageHandsTheAppletAFilterWithAQuotedValueWhole() throws Exception
	{
		// ofr_adv decodes to sid="lab 1", a value with a space inside quotes.
		String page = admin.page("/myspeed/db/historyitem?ofr_check_plugin_speed=yes&ofr_check_plugin_speed_download=yes&ofr_adv=sid%3D%22lab+1%22");
		// The whole expression reaches the applet parameter, its quotes escaped as &quot;.
		assertTrue(page.contains("<param name=\"advanced\" value=\"sid=&quot;lab 1&quot;\">"), page);
	}

	@Test
	void theGridViewCountsPerAddressAndItsClickThroughFilterFindsTheRows() throws Exception
	{
		// A unique target host keeps other results out of the grid cell.
		String to = "grid" + System.nanoTime() + ".example";
		long a = report("plugin", "speed", "speed.download", "100", "testto", to);
		long b = report("plugin", "speed", "speed.download", "300", "testto", to);
		String grid = admin.get("/myspeed/db/runonflytemplate?rtype=grv&" + LAST_DAY + "&ofr_adv=testto%3D" + to).body;
		// The cell's tooltip sums both results: count 2, min 100, max 300, total 100 + 300 = 400.
		assertTrue(grid.contains("title=\"count=2 min=100 max=300 total=400\""), grid);

		// what clickForStandardReport posts: the sid and dns filters blanked, the target in adv
		String click = "/myspeed/db/runonflytemplate?rtype=norm&form=txt&ofr_respp=-1&" + LAST_DAY
			+ "&ofr_ip=127.0.0.1&ofr_sid=+&ofr_dns=+&ofr_adv=testto+%3D+" + to;
		assertEquals("[" + a + ", " + b + "]", ids(click));
	}

	@Test
	void theGridWritesATestTargetWithAnApostropheIntoItsScriptsAsText() throws Exception
	{
		// The apostrophe in the target tests escaping inside single-quoted script strings.
		String sid = "grid-quote-" + System.nanoTime(), to = "O'Hare office";
		report("plugin", "speed", "speed.download", "100", "testto", to, "sid", sid);
		String grid = admin.get("/myspeed/db/runonflytemplate?rtype=grv&" + LAST_DAY + "&ofr_sid=" + sid).body;
		// Inside script literals the apostrophe is backslash-escaped; as table text it stays as
		// typed.
		assertTrue(grid.contains("innerHTML = 'O\\'Hare office';") && grid.contains(">O'Hare office</td>"), grid);
		assertTrue(grid.contains("clickForStandardReport('127.0.0.1','O\\'Hare office')"), grid);
		// An unescaped apostrophe here would end the script string early.
		assertFalse(grid.contains("'O'Hare"), grid);
	}

	@Test
	void theReportFormsSubmitThePageSizeTheyShowAndBringBackTheAdvancedRow() throws Exception
	{
		assertTrue(admin.get("/myspeed/db/runonflytemplate").body.contains("<option value=\"250\">250</option>"));
		// ofr_respp=250 must come back selected, and with no ofr_adv the advanced row starts
		// hidden.
		String filled = admin.get("/myspeed/db/runonflytemplate?rtype=norm&ofr_summarize=60&ofr_respp=250&" + LAST_DAY).body;
		assertTrue(filled.contains("<option value=\"250\" selected >250</option>"), filled);
		assertTrue(filled.contains("<tr id=\"ofr_advanced\" style=\"display: none;\" >"), filled);
		assertTrue(filled.contains("setCustomSection('ofr_advanced','');}else{"), filled);
	}

	@Test
	void searchExpressionsReadMultiWordValuesJoinsAndBlankFilters() throws Exception
	{
		TestServer.start();
		KeyValueLine kv = new KeyValueLine();
		kv.set("plugin", "speed");
		kv.set("speed.download", "6000");
		kv.set("speed.latency", "35");
		kv.set("sid", "Agent 1 / box");
		kv.set("testto", "a.example");
		PluginTest t = PluginTest.fromNetString(System.currentTimeMillis(), "127.0.0.1", "a.example", kv, null, false);

		// Two conditions side by side are joined as "and"; the sid value runs over spaces up to
		// the next key=.
		assertTrue(SearchExpression.evaluate("sid=Agent 1 / box ip=127.0.0.1", t));
		assertFalse(SearchExpression.evaluate("sid=Agent 1 / box and ip=10.0.0.1", t));
		// Value comparison ignores case.
		assertTrue(SearchExpression.evaluate("sid=agent 1 / BOX", t));
		// 6000 > 5000 holds; 35 <= 30 fails but the target matches, so the bracket is true.
		assertTrue(SearchExpression.evaluate("download > 5000 and (latency <= 30 or testto = 'a.example')", t));
		// An HTML-escaped &gt; is read as >. The result is true only if "and" binds tighter than
		// "or": 900 < 6000 makes the left side true whatever the right gives.
		assertTrue(SearchExpression.evaluate("speed.download &gt; 900 or sid=x and ip=y", t));
		// 6000 >= 6000 is true, so "not" makes it false.
		assertFalse(SearchExpression.evaluate("not download >= 6000", t));
		assertTrue(SearchExpression.evaluate("download > 10000 or latency < 100", t));
		// A key with a blank value filters nothing, leaving the testto condition to decide.
		assertTrue(SearchExpression.evaluate("sid=  and testto = a.example", t));
		// opop and tpop are matched against the address and target the record was built with, the
		// target case-insensitively.
		assertTrue(SearchExpression.evaluate("opop=127.0.0.1 tpop=A.example", t));
		// An unknown operator and an unclosed bracket both fail with IllegalArgumentException
		// rather than evaluating to false.
		assertThrows(IllegalArgumentException.class, () -> SearchExpression.evaluate("sid ~ x", t));
		assertThrows(IllegalArgumentException.class, () -> SearchExpression.evaluate("(sid=x", t));
	}

	@Test
	void aTemplateOfATestWarnsOnceTheTestsPluginsChange() throws Exception
	{
		String name = "rp-spec-" + System.nanoTime();
		// newTest returns the new test spec's id as text.
		String spec = admin.newTest(name);
		String tname = "rp-tpl-" + System.nanoTime();
		// testid joins the spec id and a plugin name; check.speed picks the one field the template
		// reports.
		admin.post("/myspeed/admin/modifyreporttemplate", form("templateid", "0", "rtype", "norm", "templatename", tname,
			"testid", spec + ":speed", "plugins.speed", "yes", "check.speed", "upload"));
		ReportTemplate t = null;
		// The template is found by its unique friendly name, as the post returns no id.
		for (ReportTemplate x : Boot.getReportTemplates(false).getTemplates())
			if (x.getFriendlyName().equals(tname))
				t = x;
		assertEquals(Integer.parseInt(spec), t.getTestSpecId());
		assertEquals("[speed.upload]", t.getUsedFields().toString());
		String page = "/myspeed/admin/modifyreporttemplate?templateid=" + t.getTemplateId();
		// No warning while the test still has the plugin the template was made for.
		assertFalse(admin.get(page).body.contains("WARNING"));

		// Posting the test with only its id and name changes its plugins, after which the template
		// page warns.
		admin.post("/myspeed/admin/testmodify", form("testid", spec, "friendlyname", name));
		assertTrue(admin.get(page).body.contains("WARNING"));
		// The template's text form must read back with its name, spec id and fields intact.
		ReportTemplate back = ReportTemplate.fromString(t.toString());
		assertEquals(tname, back.getFriendlyName());
		assertEquals(t.getTestSpecId(), back.getTestSpecId());
		assertEquals("[speed.upload]", back.getUsedFields().toString());
		admin.get("/myspeed/admin/deletereporttemplate?templateid=" + t.getTemplateId());
		admin.get("/myspeed/admin/testdelete?testid=" + spec);
	}

	@Test
	void consolidatedIntervalsCountEachResultOnceAndTakeLateOnesFromTheCache() throws Exception
	{
		TestServer.start();
		// Times are in milliseconds: hour is 3,600,000 and t0 is 1000 hours, so each hour boundary
		// is also a 60-minute interval boundary.
		long hour = 3600000L, t0 = 1000 * hour;
		// Two results fall in the first hour (at +1 minute and +30 minutes) and one 5 ms into the
		// second.
		PluginTest[] tests = { test(t0 + 60000, "100"), test(t0 + 1800000, "300"), test(t0 + hour + 5, "1000") };
		File dir = Files.createTempDirectory("cons").toFile();
		ConsolidatorFile cf = new ConsolidatorFile(new File(dir, "c0_60.txt"), 0, 60);
		// The first update covers t0 minus 10 minutes up to t0 + 1 hour and takes the two early
		// results; the result at t0 + 1 hour + 5 ms lies past its end.
		assertEquals(2, cf.doAutoUpdate(tests, t0 - 600000, t0 + hour));
		// The second update starts where the first ended and takes only the late result, so
		// nothing is counted twice.
		assertEquals(1, cf.doAutoUpdate(tests, t0 + hour, t0 + 2 * hour));
		assertEquals(t0 + 2 * hour, cf.getLastDate());

		// A fresh instance on the same file reads what was written. Starting at t0 + 10 still
		// yields both hour intervals: 2 results summing 100 + 300 = 400, then 1000.
		ConsolidatedResults dl = download(new ConsolidatorFile(new File(dir, "c0_60.txt"), 0, 60).getConsolidatedResults(t0 + 10, t0 + 2 * hour));
		assertEquals(2, dl.nIntervals);
		assertEquals(2, dl.nNum[0]);
		assertEquals(400, dl.lSum[0]);
		assertEquals(1000, dl.lSum[1]);

		// a result older than what a file has consolidated goes to the cache, then into the file
		int spec = 900000 + (int) (System.nanoTime() % 90000);
		ConsolidatorFile live = Boot.getDatabase().getConsolidatorFileFor(spec, 60);
		// Consolidating to t0 + 2 hours with no results moves the file's last date past the result
		// added next.
		live.doAutoUpdate(new PluginTest[0], t0, t0 + 2 * hour);
		ConsolidatorCache cache = new ConsolidatorCache(spec);
		// The result at t0 + 2 minutes is older than the file's last date, so it goes to the
		// cache.
		cache.addRecord(spec, test(t0 + 120000, "50"));
		// Clearing hands over the cache file and the consolidated file merges it.
		live.addCacheFile(cache.clearCacheFile(spec, 60));
		assertEquals(50, download(live.getConsolidatedResults(t0, t0 + hour)).lSum[0]);
		// After clearing, the cache has nothing left to hand over.
		assertEquals(null, cache.clearCacheFile(spec, 60));
	}

	static PluginTest test(long time, String download)
	{
		KeyValueLine kv = new KeyValueLine();
		kv.set("plugin", "speed");
		kv.set("speed.download", download);
		return PluginTest.fromNetString(time, "127.0.0.1", "x", kv, null, false);
	}

	static ConsolidatedResults download(ConsolidatedResults[] all)
	{
		// Picks the download series from the per-field results; a missing series fails the test
		// with an AssertionError.
		for (ConsolidatedResults r : all)
			if (r.field.equals("speed.download"))
				return r;
		throw new AssertionError("no speed.download");
	}
}
