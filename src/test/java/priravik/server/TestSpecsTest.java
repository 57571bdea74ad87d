/*
 * Creates, changes and deletes test definitions through the admin forms. It checks them on the
 * edit page, on the test list and in the options a client reads from /myspeed/PriraVik/mss. Two
 * further tests build TestSpec and TestSpecs objects directly to check the disk-line round trip
 * and which specs the lists leave out. Names carry System.nanoTime so that tests sharing one
 * server do not collide.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3: test definitions made on the admin pages, as the test list and the test clients see them. */
class TestSpecsTest
{
	static TestServer.Client admin;

	@BeforeAll
	static void start() throws Exception
	{
		admin = new TestServer.Client().admin();
	}

	/** Creates a test by the list page's form; returns its id. */
	static int create(String name) throws Exception
	{
		// Only the name is sent. The server redirects to the edit page, and the testid parameter
		// of that redirect is the new id.
		TestServer.Reply r = admin.post("/myspeed/admin/testmodify", form("friendlyname", name, "returnto", "/myspeed/test/select"));
		assertEquals(302, r.status);
		assertTrue(r.location.startsWith("/myspeed/admin/testmodify?testid="), r.location);
		return Integer.parseInt(TestServer.param(r.location, "testid"));
	}

	@Test
	void adminCreatesModifiesAndDeletesATestThatClientsThenRun() throws Exception
	{
		String name = "ts-e2e-" + System.nanoTime();
		int id = create(name);
		// This post edits the test made above, and returnto decides where the redirect goes.
		TestServer.Reply r = admin.post("/myspeed/admin/testmodify", form("testid", "" + id, "returnto", "/myspeed/test/select",
			"friendlyname", name, "order", "", "plugins.speed", "yes", "plugin_speed_host", "h1:81", "plugin_speed_interval", "60",
			"plugin_speed_duration", "30"));
		assertEquals("/myspeed/test/select", r.location);

		String page = admin.get("/myspeed/admin/testmodify?testid=" + id).body;
		assertTrue(page.contains("name=\"plugins.speed\" value=\"yes\" checked") && page.contains("value=\"h1:81\""), page);
		String list = admin.get("/myspeed/test/select").body;
		assertTrue(list.contains(name) && list.contains("setplugins?testspecid=" + id), list);
		// A client with no session reads the spec as a v2 mss.testspec line with the id, the speed
		// plugin marked y and its host option.
		String mss = new TestServer.Client().get("/myspeed/PriraVik/mss?testid=" + id).body;
		assertTrue(mss.contains("mss.testspec=v2|" + id + "|"), mss);
		assertTrue(mss.contains("speed|y|") && mss.contains("host=h1:81"), mss);

		assertEquals("/myspeed/admin/testsoverview", admin.get("/myspeed/admin/testdelete?testid=" + id).location);
		assertFalse(admin.get("/myspeed/test/select").body.contains(name));
		assertEquals(404, admin.get("/myspeed/admin/testmodify?testid=" + id).status);
	}

	@Test
	void aSecondTestOfTheSameNameGetsANumberAndEachItsOwnId() throws Exception
	{
		String name = "ts-dup-" + System.nanoTime();
		int a = create(name), b = create(name);
		assertTrue(b > a);
		// Both are sent with the same name, but the second is stored with a [2] suffix.
		assertEquals(name + " [2]", Boot.getTestSpecs(false).getTestSpec(b).getFriendlyName());
		admin.get("/myspeed/admin/testdelete?testid=" + a);
		admin.get("/myspeed/admin/testdelete?testid=" + b);
	}

	@Test
	void aSpecKeepsItsOptionsThroughItsDiskLineAndDropsThoseOfRemovedPlugins() throws Exception
	{
		TestServer.start();
		// The name and the host option carry &, = and commas, which the round trip through
		// toString and fromString must keep unchanged. The two flags must read back as transient
		// and not temporary.
		TestSpec spec = new TestSpec("a&b=c, d", false, true);
		spec.setPluginNames(new String[] { "speed", "other" });
		spec.setOption("speed", "host", "x&y=z,1");
		spec.setOption("other", "k", "v");
		TestSpec back = TestSpec.fromString(spec.toString());
		assertEquals(spec.getTestSpecId(), back.getTestSpecId());
		assertEquals("a&b=c, d", back.getFriendlyName());
		assertTrue(back.isTransient() && !back.isTemporary());
		assertEquals("x&y=z,1", back.getOption("speed", "host", null));
		assertEquals(2, back.getPluginNames().length);

		// Narrowing the plugins to speed drops the options of other and keeps those of speed.
		back.setPluginNames(new String[] { "speed" });
		assertNull(back.getOptionsFor("other"));
		assertEquals("x&y=z,1", back.getOption("speed", "host", null));
		// A line with only a name gives no spec.
		assertNull(TestSpec.fromString("name=x"));
	}

	@Test
	void listsLeaveOutTemporaryAndTransientSpecsAndNegatedMasksNameAPluginsOwnTest() throws Exception
	{
		TestServer.start();
		TestSpecs specs = new TestSpecs();
		TestSpec temp = new TestSpec("zz temp", true, false), trans = new TestSpec("zz trans", false, true), plain = new TestSpec("ZZ plain", false, false);
		specs.addEntry(temp);
		specs.addEntry(trans);
		specs.addEntry(plain);
		assertFalse(java.util.Arrays.asList(specs.getTestSpecs(false, false)).contains(temp));
		assertFalse(java.util.Arrays.asList(specs.getTestSpecs(false, false)).contains(trans));
		assertTrue(java.util.Arrays.asList(specs.getTestSpecs(false, false)).contains(plain));
		// With both flags true, the new set lists its three specs plus as many as the shared set
		// lists.
		assertEquals(3 + Boot.getTestSpecs(false).getTestSpecs(true, true).length, specs.getTestSpecs(true, true).length);
		assertNull(specs.getTestSpec("zz temp", false));
		assertEquals(temp, specs.getTestSpec("zz temp", true));
		// -1 is a valid id while -2 is not, and spec -1 runs the speed plugin.
		assertTrue(specs.isValidTestSpecId(-1) && !specs.isValidTestSpecId(-2) && specs.isValidTestSpecId(plain.getTestSpecId()));
		assertEquals("speed", specs.getTestSpec(-1).getPluginNames()[0]);
	}
}
