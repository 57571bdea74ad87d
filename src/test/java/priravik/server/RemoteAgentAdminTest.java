package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import priravik.server.TestServer.Client;
import priravik.server.TestServer.Reply;

/** The remote agents admin pages (J12): agents, their tasks, running copies, CAT licences, downloads. */
class RemoteAgentAdminTest
{
	/** A query parameter of a URL. */
	static String param(String url, String name) throws Exception
	{
		for (String kv : url.substring(url.indexOf('?') + 1).split("&"))
			if (kv.startsWith(name + "="))
				return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
		return null;
	}

	/** A page that opened with every value filled. */
	static String page(Client c, String path) throws Exception
	{
		Reply r = c.get(path);
		assertEquals(200, r.status, path);
		assertFalse(r.body.matches("(?s).*\\$[A-Z_]+\\$.*"), path + " left a key: " + r.body);
		return r.body;
	}

	/** A new test definition that runs the speed plugin; returns its id. */
	static String newSpeedTest(Client admin) throws Exception
	{
		Reply r = admin.post("/myspeed/admin/testmodify", form("friendlyname", "ra" + System.nanoTime()));
		String id = param(r.location, "testid");
		admin.post("/myspeed/admin/testmodify", form("testid", id, "plugins.speed", "yes", "order", "aspeed"));
		return id;
	}

	/**
	 * A new task-list agent, created as the admin pages do it, that polls every 2 s and has one
	 * task: numTests speed tests of the test definition specId against this server; returns its id.
	 */
	static String newAgent(Client admin, String name, String specId, int numTests) throws Exception
	{
		Reply r = admin.post("/myspeed/admin/rtacreate", form("friendlyname", name, "connectinterval", "2", "createtest", "yes"));
		assertEquals(302, r.status);
		String rtaid = param(r.location, "rtaid");
		page(admin, r.location);
		r = admin.post("/myspeed/admin/rtatestmodify", form("rtaid", rtaid, "testid", "new", "continuoustype", "single",
			"testspecid", specId, "testto", "**thisserver", "startdelay", "0", "numtests", "" + numTests, "delay", "0",
			"sendresultto", "thisserver"));
		assertEquals("/myspeed/admin/rtachangeworkload?rtaid=" + rtaid, r.location);
		return rtaid;
	}

	/** The work order of an instance, as it polls for it. */
	static String tasks(Client c, String instid) throws Exception
	{
		return c.get("/myspeed/rta/tasks?instanceid=" + instid + "&pver=2&machinename=m1&local=n").body;
	}

	static String instance(Client c, String rtaid, String name) throws Exception
	{
		Reply r = c.get("/myspeed/rta/getinstanceid?rtaid=" + rtaid + "&instancename=" + name);
		assertEquals(200, r.status);
		return r.body.trim();
	}

	@Test
	void agentIsCreatedGivenATaskModifiedAndDeleted() throws Exception
	{
		Client admin = new Client().admin();
		assertEquals("/myspeed/admin/rtacreatewizard", admin.get("/myspeed/admin/rtacreate").location);
		assertTrue(page(admin, "/myspeed/admin/rtacreatewizard").contains("action=\"/myspeed/admin/rtacreate\""));
		String spec = newSpeedTest(admin);
		String name = "adm" + System.nanoTime();
		String rtaid = newAgent(admin, name, spec, 3);

		String work = page(admin, "/myspeed/admin/rtachangeworkload?rtaid=" + rtaid);
		String testid = param(work.substring(work.indexOf("rtatestmodify?rtaid=")).split("\"")[0], "testid");
		assertTrue(work.contains("Perform <b>3 "), work);
		assertTrue(page(admin, "/myspeed/admin/rtatestmodify?rtaid=" + rtaid + "&testid=" + testid).contains("value=\"3\""));
		assertTrue(page(admin, "/myspeed/admin/rtaconfig").contains("'" + name + "'"));
		assertTrue(page(admin, "/myspeed/admin/rtamodify?rtaid=" + rtaid).contains("value=\"" + name + "\""));

		// the agent turns continuous: its task list goes, and it polls every 15 s
		admin.post("/myspeed/admin/rtamodify", form("rtaid", rtaid, "friendlyname", name + "c", "installservice", "no",
			"teststype", "continuous", "oneoff", "yes"));
		Agent a = Boot.getAgents(false).getAgent(rtaid);
		assertEquals(name + "c", a.getFriendlyName());
		assertTrue(a.isContinuous());
		assertEquals(15, a.getConnectInterval());
		assertEquals(0, a.getTests().length);
		// a continuous test, then deleted
		Reply r = admin.get("/myspeed/admin/rtatestcreate?rtaid=" + rtaid + "&testtype=continuous");
		String ctest = param(r.location, "testid");
		assertEquals(AgentTest.TEST_TYPE_CONTINUOUS_TEST, Boot.getAgents(false).getAgent(rtaid).getTest(ctest).getTestType());
		admin.get("/myspeed/admin/rtatestdelete?rtaid=" + rtaid + "&testid=" + ctest);
		assertNull(Boot.getAgents(false).getAgent(rtaid).getTest(ctest));

		assertTrue(page(admin, "/myspeed/admin/rtadelete?rtaid=" + rtaid).contains("confirm=yes"));
		assertEquals("/myspeed/admin/rtaconfig", admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes").location);
		assertEquals(404, admin.get("/myspeed/admin/rtamodify?rtaid=" + rtaid).status);
	}

	@Test
	void runningCopiesAreListedControlledUninstalledAndRemoved() throws Exception
	{
		Client admin = new Client().admin();
		String spec = newSpeedTest(admin);
		String rtaid = newAgent(admin, "cc" + System.nanoTime(), spec, 1);
		String inst = instance(admin, rtaid, "copy1");
		String other = instance(admin, rtaid, "copy2");
		assertEquals(inst, instance(admin, rtaid, "copy1"));
		String order = tasks(admin, inst);
		tasks(admin, other);
		String clients = page(admin, "/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid);
		assertTrue(clients.contains("<b>copy1</b>") && clients.contains("<b>copy2</b>"), clients);

		// a task on demand joins the instance's work order
		page(admin, "/myspeed/admin/rtacontrolondemand?instid=" + inst);
		Reply r = admin.post("/myspeed/admin/rtatestmodify", form("control", "yes", "instid", inst, "rtaid", rtaid,
			"testspecid", spec, "testto", "**thisserver", "numtests", "1", "delay", "0", "sendresultto", "thisserver"));
		assertEquals("/myspeed/admin/rtacontrolondemand?instid=" + inst, r.location);
		String withTask = tasks(admin, inst);
		assertEquals(order.split("\r\n")[0].split(",").length + 1, withTask.split("\r\n")[0].split(",").length, withTask);
		assertFalse(page(admin, "/myspeed/admin/rtacontrolondemand?instid=" + inst).contains("No unscheduled tasks"));

		// uninstall: the next poll is told so and the copy is gone; remove: gone at once
		admin.get("/myspeed/admin/rtainstuninstall?instanceid=" + inst + "&uninstall=y");
		assertTrue(page(admin, "/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid).contains("will uninstall on next contact"));
		assertEquals("uninstall", tasks(admin, inst));
		assertEquals(404, admin.get("/myspeed/rta/getsig/" + inst).status);
		admin.get("/myspeed/admin/rtainstremove?instanceid=" + other);
		assertEquals(404, admin.get("/myspeed/rta/getsig/" + other).status);
		assertTrue(page(admin, "/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid).contains("not running"));
		admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
	}

	@Test
	void catLicencesAreGrantedWholeOrNotAtAll() throws Exception
	{
		Client admin = new Client().admin();
		String small = newAgent(admin, "cat1" + System.nanoTime(), newSpeedTest(admin), 1);
		String big = newAgent(admin, "cat6" + System.nanoTime(), newSpeedTest(admin), 1);
		for (int i = 0; i < 5; i++)
			admin.get("/myspeed/admin/rtatestcreate?rtaid=" + big + "&testtype=continuous");
		assertTrue(Boot.getLicenseNumRATests() < 6);
		String a = instance(admin, small, "one"), b = instance(admin, big, "six");
		try
		{
			String ta = tasks(admin, a), tb = tasks(admin, b);
			assertTrue(ta.matches("(?s)tasks=wo1,[^,]+,1,1,.*"), ta);
			assertTrue(tb.matches("(?s)tasks=wo1,[^,]+,0,6,.*"), tb);
			String cats = page(admin, "/myspeed/admin/rtacats");
			assertTrue(cats.contains("catnum catunavail\">0<"), cats);
			assertTrue(page(admin, "/myspeed/admin/rtaconfig").contains("You are using"));
		}
		finally
		{
			admin.get("/myspeed/admin/rtadelete?rtaid=" + small + "&confirm=yes");
			admin.get("/myspeed/admin/rtadelete?rtaid=" + big + "&confirm=yes");
		}
	}

	@Test
	void signedAgentAndListeningAgentDownloads() throws Exception
	{
		Client admin = new Client().admin();
		String rtaid = newAgent(admin, "dl" + System.nanoTime(), newSpeedTest(admin), 1);
		File bin = new File(Boot.dataDir(), "rta.bin");
		assertFalse(bin.exists());
		Files.write(bin.toPath(), "AGENTPROGRAM".getBytes());
		try
		{
			Reply r = admin.get("/myspeed/admin/rta.exe?rtaid=" + rtaid + "&friendlyname=dl1");
			assertTrue(r.location.matches("/myspeed/admin/instid\\.\\d+/rta\\.exe"), r.location);
			String exe = admin.get(r.location).body;
			String id = r.location.split("[./]")[4];
			assertTrue(exe.startsWith("AGENTPROGRAM"));
			// what the agent reads back after the last marker
			String sig = exe.substring(exe.lastIndexOf("@LAc") + 4);
			assertTrue(sig.startsWith("instanceid=" + id + "\r\nserveraddress=127.0.0.1:" + TestServer.port + "\r\nfriendlyname=dl1\r\n"), sig);
			assertEquals(sig, admin.get("/myspeed/rta/getsig/" + id).body);
			// the same through the public path
			assertNotNull(new Client().get("/myspeed/rta.exe?rtaid=" + rtaid + "&friendlyname=dl2").location);
		}
		finally
		{
			bin.delete();
			admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
		}

		page(admin, "/myspeed/admin/deployrla");
		Reply ini = admin.post("/myspeed/admin/downloadrla/rla.ini", form("friendlyname", "lab"));
		assertEquals("friendlyname=lab\r\nserver=127.0.0.1:" + TestServer.port + "\r\n", ini.body);
		File rla = new File(Boot.dataDir(), "rla.bin");
		assertEquals(404, admin.get("/myspeed/admin/rla.exe").status);
		Files.write(rla.toPath(), "RLA".getBytes(StandardCharsets.ISO_8859_1));
		try
		{
			assertEquals("RLA", admin.get("/myspeed/admin/rla.exe").body);
		}
		finally
		{
			rla.delete();
		}
	}
}
