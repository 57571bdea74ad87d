/*
 * Drives the remote agent admin pages on the running server as a logged-in admin. It creates,
 * changes and deletes agents and their tasks, lists and controls the running copies that poll in,
 * checks CAT licence grants, and checks the agent and listening-agent downloads. Each test makes
 * its own agent and spec from a name built with System.nanoTime and deletes the agent at the end,
 * several of them in finally blocks. Running copies are made and polled through the client's
 * instance and tasks helpers, and their replies are checked as text.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;
import static priravik.server.TestServer.param;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import priravik.server.TestServer.Client;
import priravik.server.TestServer.Reply;

/** The remote agents admin pages (J12): agents, their tasks, running copies, CAT licences, downloads. */
class RemoteAgentAdminTest
{
	@Test
	void agentIsCreatedGivenATaskModifiedAndDeleted() throws Exception
	{
		Client admin = new Client().admin();
		// A plain GET of rtacreate redirects to the wizard, whose form posts back to rtacreate.
		assertEquals("/myspeed/admin/rtacreatewizard", admin.get("/myspeed/admin/rtacreate").location);
		assertTrue(admin.page("/myspeed/admin/rtacreatewizard").contains("action=\"/myspeed/admin/rtacreate\""));
		String name = "adm" + System.nanoTime();
		// The agent starts with one task of 3 tests for a new spec of the same name.
		String rtaid = admin.newAgent(name, admin.newTest(name), 3);

		String work = admin.page("/myspeed/admin/rtachangeworkload?rtaid=" + rtaid);
		// The task id is read from the first rtatestmodify link, up to its closing quote.
		String testid = param(work.substring(work.indexOf("rtatestmodify?rtaid=")).split("\"")[0], "testid");
		assertTrue(work.contains("Perform <b>3 "), work);
		String task = admin.page("/myspeed/admin/rtatestmodify?rtaid=" + rtaid + "&testid=" + testid);
		assertTrue(task.contains("value=\"3\""));
		// Disabled inputs are stripped first, so only an enabled tasktype field would fail this
		// check.
		assertFalse(task.replaceAll("<input[^>]* disabled>", "").contains("name=\"tasktype\""), "a task kind to choose that the save never reads");
		assertTrue(admin.page("/myspeed/admin/rtaconfig").contains("'" + name + "'"));
		assertTrue(admin.page("/myspeed/admin/rtamodify?rtaid=" + rtaid).contains("value=\"" + name + "\""));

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

		// A delete without confirm=yes only shows the question page; after the confirmed delete,
		// the agent's pages give 404.
		assertTrue(admin.page("/myspeed/admin/rtadelete?rtaid=" + rtaid).contains("confirm=yes"));
		assertEquals("/myspeed/admin/rtaconfig", admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes").location);
		assertEquals(404, admin.get("/myspeed/admin/rtamodify?rtaid=" + rtaid).status);
	}

	@Test
	void taskToAnotherServerKeepsAPasswordWithAQuote() throws Exception
	{
		Client admin = new Client().admin();
		String name = "pw" + System.nanoTime(), spec = admin.newTest(name);
		String rtaid = admin.newAgent(name, spec, 1);
		// The one task made with the agent is the one changed.
		String testid = Boot.getAgents(false).getAgent(rtaid).getTests()[0].getTestId();
		// With **otherserver the test goes to the url given, and the password holds a double
		// quote.
		admin.post("/myspeed/admin/rtatestmodify", form("rtaid", rtaid, "testid", testid, "continuoustype", "single", "testspecid", spec,
			"testto", "**otherserver", "url", "10.0.0.9", "password", "pa\"ss", "numtests", "1", "delay", "0", "sendresultto", "thisserver"));
		String task = admin.page("/myspeed/admin/rtatestmodify?rtaid=" + rtaid + "&testid=" + testid);
		// The quote is written as &quot;, so the field keeps the whole password.
		assertTrue(task.contains("name=\"password\" value=\"pa&quot;ss\""), task);
		admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
	}

	@Test
	void runningCopiesAreListedControlledUninstalledAndRemoved() throws Exception
	{
		Client admin = new Client().admin();
		String name = "cc" + System.nanoTime(), spec = admin.newTest(name);
		String rtaid = admin.newAgent(name, spec, 1);
		// Two copies of one agent, each polled once below before the connected list is read.
		String inst = admin.instance(rtaid, "copy1");
		String other = admin.instance(rtaid, "copy2");
		admin.tasks(inst);
		admin.tasks(other);
		String clients = admin.page("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid);
		assertTrue(clients.contains("<b>copy1</b>") && clients.contains("<b>copy2</b>"), clients);

		// a task on demand (AgentProtocolTest follows it through the work order)
		admin.page("/myspeed/admin/rtacontrolondemand?instid=" + inst);
		// control=yes gives this one copy a task on demand and returns to its control page.
		Reply r = admin.post("/myspeed/admin/rtatestmodify", form("control", "yes", "instid", inst, "rtaid", rtaid,
			"testspecid", spec, "testto", "**thisserver", "numtests", "1", "delay", "0", "sendresultto", "thisserver"));
		assertEquals("/myspeed/admin/rtacontrolondemand?instid=" + inst, r.location);
		assertFalse(admin.page("/myspeed/admin/rtacontrolondemand?instid=" + inst).contains("No unscheduled tasks"));

		// uninstall: the next poll is told so and the copy is gone; remove: gone at once
		admin.get("/myspeed/admin/rtainstuninstall?instanceid=" + inst + "&uninstall=y");
		assertTrue(admin.page("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid).contains("will uninstall on next contact"));
		// The copy's next poll gets "uninstall" as its whole reply, and after that its signature
		// gives 404.
		assertEquals("uninstall", admin.tasks(inst));
		assertEquals(404, admin.get("/myspeed/rta/getsig/" + inst).status);
		// Remove drops the other copy without waiting for a poll.
		admin.get("/myspeed/admin/rtainstremove?instanceid=" + other);
		assertEquals(404, admin.get("/myspeed/rta/getsig/" + other).status);
		assertTrue(admin.page("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid).contains("not running"));
		admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
	}

	@Test
	void catLicencesAreGrantedWholeOrNotAtAll() throws Exception
	{
		Client admin = new Client().admin();
		String name = "cat" + System.nanoTime(), spec = admin.newTest(name);
		String small = admin.newAgent(name + "-1", spec, 1), big = admin.newAgent(name + "-6", spec, 1);
		// Five more continuous tasks give the big agent six in all, which is more than the licence
		// count asserted next.
		for (int i = 0; i < 5; i++)
			admin.get("/myspeed/admin/rtatestcreate?rtaid=" + big + "&testtype=continuous");
		assertTrue(Boot.getLicenseNumRATests() < 6);
		String a = admin.instance(small, "one"), b = admin.instance(big, "six");
		try
		{
			// Each reply starts with the work order. Its fourth field is the task count, 1 and 6,
			// and its third field is 1 for the small agent and 0 for the big one.
			String ta = admin.tasks(a), tb = admin.tasks(b);
			assertTrue(ta.matches("(?s)tasks=wo1,[^,]+,1,1,.*"), ta);
			assertTrue(tb.matches("(?s)tasks=wo1,[^,]+,0,6,.*"), tb);
			String cats = admin.page("/myspeed/admin/rtacats");
			assertTrue(cats.contains("catnum catunavail\">0<"), cats);
			assertTrue(admin.page("/myspeed/admin/rtaconfig").contains("You are using"));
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
		String name = "dl" + System.nanoTime();
		String rtaid = admin.newAgent(name, admin.newTest(name), 1);
		// rta.bin must be absent at the start, because the test writes its own and deletes it
		// afterwards.
		File bin = new File(Boot.dataDir(), "rta.bin");
		assertFalse(bin.exists());
		// The download is this file's bytes followed by the signature.
		Files.write(bin.toPath(), "AGENTPROGRAM".getBytes());
		try
		{
			Reply r = admin.get("/myspeed/admin/rta.exe?rtaid=" + rtaid + "&friendlyname=dl1");
			// The download redirects to a path carrying a new instance id, found at index 4 when
			// the path is split on dots and slashes.
			assertTrue(r.location.matches("/myspeed/admin/instid\\.\\d+/rta\\.exe"), r.location);
			String exe = admin.get(r.location).body;
			String id = r.location.split("[./]")[4];
			assertTrue(exe.startsWith("AGENTPROGRAM"));
			// what the agent reads back after the last marker
			String sig = exe.substring(exe.lastIndexOf("@LAc") + 4);
			// The signature starts with the instance id, this server's address and the friendly
			// name, each on a line ending in CRLF, and getsig returns the same text.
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

		admin.page("/myspeed/admin/deployrla");
		// The listening agent's ini is built from the form and this server's address, with no file
		// needed.
		Reply ini = admin.post("/myspeed/admin/downloadrla/rla.ini", form("friendlyname", "lab"));
		assertEquals("friendlyname=lab\r\nserver=127.0.0.1:" + TestServer.port + "\r\n", ini.body);
		File rla = new File(Boot.dataDir(), "rla.bin");
		// Without rla.bin in the data dir the exe download gives 404; once the file is written, it
		// is served as it is.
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
