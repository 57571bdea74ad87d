package priravik.rta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import priravik.server.TestServer;

/**
 * The agent program run as its users run it: in its own process and folder, holding the sig.ini
 * of an instance of an agent made on the shared test server's admin pages. Then the rules of its
 * work order that the runs rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentRunTest
{
	static TestServer.Client admin;
	static String rtaid, agentName, instName;
	static File dir;
	static Process agent;

	@BeforeAll
	static void startAgent() throws Exception
	{
		admin = new TestServer.Client().admin();
		// a speed test 10 s apart, and an agent that polls every 2 s and runs it twice
		agentName = "run" + System.nanoTime();
		String spec = admin.newTest(agentName);
		admin.post("/myspeed/admin/testmodify", TestServer.form("testid", spec, "plugins.speed", "yes", "order", "aspeed", "plugin_speed_interval", "10000"));
		rtaid = admin.newAgent(agentName, spec, 2, "doenv", "yes");

		// the README's way: its identity as sig.ini in the agent's folder, then the agent started there
		instName = "box" + System.nanoTime();
		TestServer.Client plain = new TestServer.Client();
		dir = Files.createTempDirectory("rta").toFile();
		Files.write(new File(dir, "sig.ini").toPath(), plain.get("/myspeed/rta/getsig/" + plain.instance(rtaid, instName)).bytes);
		agent = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + dir, "-cp",
			new File("target/classes").getAbsolutePath(), "priravik.rta.Boot")
			.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	}

	@AfterAll
	static void stopAgent() throws Exception
	{
		if (agent != null && agent.isAlive())
			agent.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		if (rtaid != null)
			admin.get("/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
	}

	/** Waits for the admin page to contain the text. */
	static void pageShows(String path, String text, String what) throws Exception
	{
		TestServer.poll(() -> admin.get(path).body.contains(text), what);
	}

	@Test
	@Order(1)
	void agentRegisters() throws Exception
	{
		pageShows("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid, "<b>" + instName + "</b>", "the agent to call in");
	}

	@Test
	@Order(2)
	void agentRunsItsWorkOrderAndReports() throws Exception
	{
		String sid = agentName + " / " + instName;
		pageShows("/myspeed/db/runtemplate?last=60&sid=" + URLEncoder.encode("\"" + sid + "\"", "UTF-8"), "<b>" + sid + "</b>", "its result in the history");
		// the agent logs the test as completed once it has posted the result
		TestServer.poll(() -> new String(Files.readAllBytes(new File(dir, "rta.log").toPath())).contains("Test completed"), "the agent's log");
		Thread.sleep(3000);
		// the second test waits for the test's interval
		assertEquals(1, new String(Files.readAllBytes(new File(dir, "rta.log").toPath())).split("Test completed", -1).length - 1);
	}

	@Test
	@Order(3)
	void agentStopsOnItsShutdownFile() throws Exception
	{
		pageShows("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid, "<b>" + instName + "</b>", "the agent to call in");
		new File(dir, "rta.shutdown").createNewFile();
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS), "the agent did not stop");
		assertEquals(0, agent.exitValue());
		// it logged out
		pageShows("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid, "not running", "the agent to log out");
	}

	static String b64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	/** A continuous test of the given priority (lower: more urgent). */
	static AgentTest test(Agent ag, int prio)
	{
		return AgentTest.fromString(ag, "v2|12|" + prio + "|1|127.0.0.1:1|" + b64("-") + "|60000|1|**thisserver|n|" + b64(",speed")
			+ "|0|" + prio + "|" + b64("-") + "|speed|y|a=b|");
	}

	/** A continuous test of the given target (host[:port], or - for the home server) and target id. */
	static AgentTest target(Agent ag, String target, String id)
	{
		return AgentTest.fromString(ag, "v2|12|7|1|" + target + "|" + b64("-") + "|60000|1|**thisserver|n|" + b64(",speed")
			+ "|0|5|" + b64(id) + "|speed|y|a=b|");
	}

	@Test
	void targetWithASecureSchemeIsRead()
	{
		AgentTest t = target(new Agent(), "https://127.0.0.1:8443", "-");
		assertEquals("127.0.0.1", t.getTargetHost());
		assertEquals(8443, t.getTargetHTTPPort());
		assertEquals(443, target(new Agent(), "https://127.0.0.1", "-").getTargetHTTPPort());
	}

	@Test
	void serverChangingTheTargetUpdatesTheTest()
	{
		Boot.setSignedInfo("serveraddress=127.0.0.1:1");
		Agent ag = new Agent();
		AgentTest t = target(ag, "-", "-"), u = target(ag, "127.0.0.1:2", "127.0.0.1:2");
		// another port, or the home server named as another server, is a change
		assertFalse(t.equals(target(ag, "127.0.0.1:2", "-")));
		assertFalse(t.equals(target(ag, "127.0.0.1:1", "127.0.0.1:1")));
		t.setTest(u);
		assertEquals(2, t.getTargetHTTPPort());
		assertFalse(t.toString().contains("target=Home"));
		assertTrue(t.equals(u));
	}

	@Test
	void syncLockGoesToTheMostUrgentWaitingTest() throws Exception
	{
		Agent ag = new Agent();
		AgentTest holder = test(ag, 5), low = test(ag, 7), high = test(ag, 1);
		List<Integer> order = Collections.synchronizedList(new Vector<>());
		ag.getSyncLock(holder);
		Vector<Thread> waiting = new Vector<>();
		for (AgentTest t : new AgentTest[] { low, high })
		{
			Thread th = new Thread(() -> {
				try
				{
					ag.getSyncLock(t);
					order.add(t.getPrio());
					ag.releaseSyncLock(t);
				}
				catch (InterruptedException e)
				{
				}
			});
			th.start();
			while (th.getState() != Thread.State.WAITING)
				Thread.sleep(10);
			waiting.add(th);
		}
		ag.releaseSyncLock(low); // not its lock: nothing happens
		Thread.sleep(100);
		assertTrue(order.isEmpty());
		ag.releaseSyncLock(holder);
		for (Thread th : waiting)
			th.join(5000);
		assertEquals(List.of(1, 7), order);
	}

	@Test
	void workOrderGrantingTooFewLicencesMakesTheAgentUnlicensed()
	{
		Agent ag = new Agent();
		assertTrue(ag.setWorkOrder("wo1," + b64("lab agent") + ",0,2"));
		assertEquals("lab agent", ag.friendlyName);
		assertTrue(Boot.isUnlicensed());
		assertTrue(ag.setWorkOrder("wo1," + b64("lab agent") + ",2,2"));
		assertFalse(Boot.isUnlicensed());
		assertFalse(ag.setWorkOrder("v2|12|1"));
	}
}
