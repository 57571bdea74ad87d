/*
 * Exercises the endpoints the agent program and the web applet call on the running test server. In
 * each test an admin client creates a test definition and an agent with newAgent, and a second
 * client plays the agent or the applet: it registers an instance, reads the signature, polls
 * tasks, and reports completions and results. Names carry System.nanoTime() so that repeated runs
 * do not clash. Every test deletes its agent in a finally block. Shared server state, such as the
 * global settings and the agent instance registry, is read through Boot to check what the requests
 * changed.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import com.visualware.crypt.SHA;
import com.visualware.util.U;

import priravik.server.TestServer.Client;
import priravik.server.TestServer.Reply;

/** The requests of the agent program and of the web applet to the server (J14). */
class AgentProtocolTest
{
	/** The number of tests in the work order of a tasks reply. */
	static int items(String tasks)
	{
		// The first line of a tasks reply is a comma list. Its first four entries are header
		// fields and the rest are one per test, so a line of six comma-separated parts gives 2.
		return tasks.split("\r\n")[0].split(",").length - 4;
	}

	@Test
	void agentGetsItsIdentityAndSignature() throws Exception
	{
		Client admin = new Client().admin();
		Client agent = new Client();
		String name = "id" + System.nanoTime();
		String rtaid = admin.newAgent(name, admin.newTest(name), 1);
		try
		{
			// Asking again for the same agent and instance name returns the same id; it does not
			// register a second instance.
			String id = agent.instance(rtaid, "box1");
			assertEquals(id, agent.instance(rtaid, "box1"));
			// With addhost=yes the reply is hex-encoded text of the signature URL on this server,
			// not the bare id.
			String text = agent.get("/myspeed/rta/getinstanceid?rtaid=" + rtaid + "&instancename=box1&addhost=yes").body;
			assertEquals("http://127.0.0.1:" + TestServer.port + "/myspeed/rta/getsig/" + id, U.decFromHex(text));
			// The signature is a set of CRLF-separated key=value lines, parsed into a table.
			Hashtable sig = U.stringToHash(agent.get("/myspeed/rta/getsig/" + id).body, "\r\n");
			assertEquals(id, sig.get("instanceid"));
			assertEquals("127.0.0.1:" + TestServer.port, sig.get("serveraddress"));
			assertEquals("box1", sig.get("friendlyname"));
			assertEquals("2", sig.get("connectinterval"));
			// An unknown instance id and an unknown agent id each give 404.
			assertEquals(404, agent.get("/myspeed/rta/getsig/1").status);
			assertEquals(404, agent.get("/myspeed/rta/getinstanceid?rtaid=1&instancename=box1").status);

			// by the NOC password and the agent's name instead of its id
			String byName = "/myspeed/rta/getinstanceid?agentname=" + name + "&instancename=box1&pass=" + SHA.compute("noc1");
			// While the NOC password is empty, the lookup by name is refused with 403. It succeeds
			// only once the password is set and the request carries its SHA hash.
			assertEquals(403, agent.get(byName).status);
			// The setting is put back to empty in finally because the global settings are shared
			// with the other tests on the same server.
			GlobalSettings gs = Boot.getGlobalSettings(false);
			gs.setNOCRTAPass("noc1");
			try
			{
				assertEquals(id, agent.get(byName).body);
				// The rtapass endpoint hands out the same hash that the agent sends as pass.
				assertEquals(SHA.compute("noc1"), agent.get("/myspeed/PriraVik/rtapass").body);
			}
			finally
			{
				gs.setNOCRTAPass("");
			}
		}
		finally
		{
			// confirm=yes carries out the deletion. It runs even when an assertion fails, so the
			// agent and its instances do not linger into other tests.
			admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
		}
	}

	@Test
	void tasksReplyCarriesWorkOrderPluginsAndHash() throws Exception
	{
		Client admin = new Client().admin();
		Client agent = new Client();
		String name = "wo" + System.nanoTime();
		String rtaid = admin.newAgent(name, admin.newTest(name), 2);
		try
		{
			String id = agent.instance(rtaid, "box2");
			// The reply has three lines: the work order, the plugin hashes, and a hash over the
			// work order that lets the agent check it arrived whole.
			String[] lines = agent.tasks(id).split("\r\n");
			assertEquals(3, lines.length);
			String order = lines[0].substring("tasks=".length());
			assertEquals("taskshash=" + SHA.compute(order), lines[2]);
			String[] wo = order.split(",");
			// Entries of the work order are encoded with Util.enc. The second entry is the agent's
			// name, and the fifth holds the single test after a colon.
			assertEquals(name, Util.dec(wo[1]));
			assertEquals(5, wo.length);
			String test = Util.dec(wo[4].substring(wo[4].indexOf(':') + 1));
			// The decoded test is pipe-separated. The pattern pins the format marker, the target
			// **thisserver and the speed plugin, and leaves the ids and free fields open.
			assertTrue(test.matches("v2\\|12\\|\\d+\\|2\\|-\\|.*\\|2\\|\\*\\*thisserver\\|.*\\|speed\\|y\\|.*"), test);
			// the plugin the agent loads, by its hash
			Reply jar = agent.get("/myspeed/rta/plugin?plugin=speed");
			// The plugin line pairs each plugin name with the SHA of the bytes the plugin endpoint
			// serves, so the agent can tell whether its copy is current.
			assertTrue(lines[1].contains("speed=" + SHA.compute(jar.bytes) + ","), lines[1]);
			assertEquals(404, agent.get("/myspeed/rta/plugin?plugin=nope").status);
			// the older protocol: the work order alone; another binary: upgrade; unknown: uninstall
			assertEquals(order, agent.get("/myspeed/rta/tasks?instanceid=" + id + "&local=n").body);
			// A version other than the server's own binary makes the server ask for an upgrade,
			// and an unknown instance id is told to uninstall.
			assertEquals("upgrade", agent.get("/myspeed/rta/tasks?instanceid=" + id + "&pver=2&version=9999").body);
			assertEquals("uninstall", agent.tasks("1"));
			// The upgrade reply ends with the signature lines plus the service, gui and
			// local-server flags.
			assertTrue(agent.get("/myspeed/rta/upgrade?instanceid=" + id).body.endsWith("instanceid=" + id + "\r\n" + "serveraddress=127.0.0.1:" + TestServer.port + "\r\nfriendlyname=box2\r\nservice=n\r\ngui=n\r\nonlocalserver=n\r\nconnectinterval=2\r\n"));

			// renamed and logged out by the agent
			assertEquals("status=ok", agent.get("/myspeed/rta/setfriendlyname?instanceid=" + id + "&fname=box2b").body);
			assertTrue(agent.get("/myspeed/rta/getsig/" + id).body.contains("friendlyname=box2b\r\n"));
			assertEquals(404, agent.get("/myspeed/rta/setfriendlyname?instanceid=1&fname=x").status);
			// The earlier requests from this instance have recorded a connection time, and logout
			// resets it to 0.
			assertTrue(Boot.getAgentInstances(false).getInstance(id).getLastConnectionTime() > 0);
			assertEquals("OK", agent.get("/myspeed/rta/logout?instanceid=" + id).body);
			assertEquals(0, Boot.getAgentInstances(false).getInstance(id).getLastConnectionTime());
			assertEquals(404, agent.get("/myspeed/rta/logout").status);
		}
		finally
		{
			admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
		}
	}

	@Test
	void onDemandTestLeavesTheWorkOrderAfterItsRuns() throws Exception
	{
		Client admin = new Client().admin();
		Client agent = new Client();
		String name = "od" + System.nanoTime(), spec = admin.newTest(name);
		String rtaid = admin.newAgent(name, spec, 1);
		try
		{
			String id = agent.instance(rtaid, "box3");
			// Posting with control=yes queues an on-demand test of two runs with no delay, beside
			// the agent's scheduled test.
			admin.post("/myspeed/admin/rtatestmodify", form("control", "yes", "instid", id, "rtaid", rtaid,
				"testspecid", spec, "testto", "**thisserver", "numtests", "2", "delay", "0", "sendresultto", "thisserver"));
			AgentTest t = (AgentTest) Boot.getAgentInstances(false).getInstance(id).getOnDemandTests().elementAt(0);
			String done = "/myspeed/rta/testcompleted?instanceid=" + id + "&testid=" + t.getTestId();
			// The on-demand test adds one item to the work order. It stays after its first
			// reported run, and only after the second completion does the count fall back to the
			// scheduled test alone (2, 2, then 1).
			assertEquals(2, items(agent.tasks(id)));
			assertEquals("OK", agent.get(done).body);
			assertEquals(2, items(agent.tasks(id)));
			assertEquals("OK", agent.get(done).body);
			assertEquals(1, items(agent.tasks(id)));
		}
		finally
		{
			admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
		}
	}

	@Test
	void appletTestGoesToTheAgentAndItsResultBackToTheApplet() throws Exception
	{
		Client admin = new Client().admin();
		Client applet = new Client();
		String name = "ap" + System.nanoTime(), spec = admin.newTest(name);
		String rtaid = admin.newAgent(name, spec, 1);
		try
		{
			// Without an rtaid, the new-instance request fails with an error status and creates no
			// instance.
			assertTrue(applet.get("/myspeed/rta/getnewrtainstance").body.startsWith("status=error"));
			String id = applet.instance(rtaid, "box4");
			// The applet refers to the instance by its encoded id, not the plain id the agent
			// uses. An id the server does not know gives error=instanceunknown.
			String enc = Boot.getAgentInstances(false).getInstance(id).getEncodedInstanceId();
			assertEquals("error=instanceunknown\r\n", applet.get("/myspeed/rta/addapplettest?instanceid=x&pluginname=speed&tspec=" + spec).body);
			// The returned ticket also serves as the test id in the work order and as the key of
			// the applet's result.
			String ticket = applet.get("/myspeed/rta/addapplettest?instanceid=" + enc + "&pluginname=speed&tspec=" + spec).body.trim();
			assertTrue(ticket.startsWith("ticket="), ticket);
			ticket = ticket.substring(7);
			String order = applet.tasks(id).split("\r\n")[0];
			String test = Util.dec(order.substring(order.lastIndexOf(':') + 1));
			// The ticket is carried in the test's settings as appletticket, so the agent's reports
			// can be routed back to it.
			assertTrue(test.startsWith("v2|12|" + ticket + "|2|") && test.endsWith("#appletticket=" + ticket + "|"), test);
			// Until results arrive, the applet is told to wait.
			assertEquals("status=wait\r\n", applet.get("/myspeed/rta/getappletresults?ticket=" + ticket).body);

			// the agent reports as it does for an applet ticket: the results wait there until the applet collects them
			assertEquals("OK\r\nmssid=0\r\n", applet.post("/myspeed/PriraVik/reportintermediate",
				"speed.latency=4&plugin=speed&src=ra&percent=50&appletticket=" + ticket).body);
			// An intermediate report stores its percent on the ticket, and the applet still gets
			// wait, now with the partial result attached.
			assertEquals(50, Boot.getAppletResultTickets().getTicket(ticket).percent);
			assertTrue(applet.get("/myspeed/rta/getappletresults?ticket=" + ticket).body.startsWith("status=wait\r\nresult="));
			// The final report and the test completion together make the result ready. The first
			// fetch returns ok with the encoded result. After that the ticket answers 404, and the
			// applet test has left the work order.
			applet.post("/myspeed/PriraVik/report", "speed.latency=5&plugin=speed&src=ra&appletticket=" + ticket);
			applet.get("/myspeed/rta/testcompleted?instanceid=" + id + "&testid=" + ticket);
			String res = applet.get("/myspeed/rta/getappletresults?ticket=" + ticket).body;
			assertTrue(res.startsWith("status=ok\r\nresult="), res);
			assertTrue(Util.dec(res.split("\r\n")[1].substring(7)).contains("speed.latency=5"));
			assertEquals(404, applet.get("/myspeed/rta/getappletresults?ticket=" + ticket).status);
			assertEquals(1, items(applet.tasks(id)));
		}
		finally
		{
			admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
		}
	}

	/** The settings an applet gives its test go to that test alone, not to the test definition it is made from. */
	@Test
	void appletTestSettingsLeaveTheTestDefinitionAsItWas() throws Exception
	{
		Client admin = new Client().admin();
		Client applet = new Client();
		String name = "as" + System.nanoTime(), spec = admin.newTest(name);
		String rtaid = admin.newAgent(name, spec, 1);
		try
		{
			String id = applet.instance(rtaid, "box5");
			String enc = Boot.getAgentInstances(false).getInstance(id).getEncodedInstanceId();
			// The applet's own settings are sent in args as URL-encoded Util.enc text.
			String args = java.net.URLEncoder.encode(Util.enc("duration=7"), "UTF-8");
			assertTrue(applet.get("/myspeed/rta/addapplettest?instanceid=" + enc + "&pluginname=speed&tspec=" + spec + "&args=" + args).body.startsWith("ticket="));
			String order = applet.tasks(id).split("\r\n")[0];
			assertTrue(Util.dec(order.substring(order.lastIndexOf(':') + 1)).contains("duration=7"), order);
			// Afterwards the test definition has no duration option for the speed plugin, so the
			// applet's value stayed with its own test.
			assertEquals(null, Boot.getTestSpecs(false).getTestSpec(Integer.parseInt(spec)).getOption("speed", "duration", null));
		}
		finally
		{
			admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
		}
	}
}
