package priravik.rta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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

/**
 * The agent program run as its users run it: in its own process and folder, holding the sig.ini
 * of an instance of an agent made on the shared test server's admin pages. Then the rules of its
 * work order that the runs rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentRunTest
{
	static int port;
	static CookieManager admin;
	static String rtaid, agentName, instName;
	static File dir;
	static Process agent;

	/** The shared test server (priravik.server.TestServer, which is not public): started, its port. */
	static int sharedServer() throws Exception
	{
		Class<?> ts = Class.forName("priravik.server.TestServer");
		Method start = ts.getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(null);
		Field f = ts.getDeclaredField("port");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** A client for one request (the server closes each connection, which a pooled one would not see). */
	static HttpClient client(CookieManager cookies)
	{
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies)
			.followRedirects(HttpClient.Redirect.NEVER).build();
	}

	static HttpResponse<String> get(CookieManager c, String path) throws Exception
	{
		return client(c).send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String post(String path, String... kv) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpResponse<String> r = client(admin).send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
			.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build(),
			HttpResponse.BodyHandlers.ofString());
		return r.headers().firstValue("Location").orElse("");
	}

	/** Waits up to seconds for the page to contain the text. */
	static boolean pageShows(String path, String text, int seconds) throws Exception
	{
		long until = System.currentTimeMillis() + seconds * 1000L;
		do
		{
			if (get(admin, path).body().contains(text))
				return true;
			Thread.sleep(500);
		}
		while (System.currentTimeMillis() < until);
		return false;
	}

	@BeforeAll
	static void startAgent() throws Exception
	{
		port = sharedServer();
		admin = new CookieManager();
		get(admin, "/myspeed/login");
		post("/myspeed/login", "user", "admin", "pass", "admin");
		// a speed test, and an agent that polls every 2 s and runs it once
		String spec = post("/myspeed/admin/testmodify", "friendlyname", "run" + System.nanoTime()).replaceAll(".*testid=(\\d+).*", "$1");
		post("/myspeed/admin/testmodify", "testid", spec, "plugins.speed", "yes", "order", "aspeed");
		agentName = "run" + System.nanoTime();
		rtaid = post("/myspeed/admin/rtacreate", "friendlyname", agentName, "connectinterval", "2", "createtest", "yes").replaceAll(".*rtaid=(\\d+).*", "$1");
		post("/myspeed/admin/rtatestmodify", "rtaid", rtaid, "testid", "new", "continuoustype", "single", "testspecid", spec,
			"testto", "**thisserver", "startdelay", "0", "numtests", "1", "delay", "0", "sendresultto", "thisserver", "doenv", "yes");

		// the README's way: its identity as sig.ini in the agent's folder, then the agent started there
		instName = "box" + System.nanoTime();
		CookieManager plain = new CookieManager();
		String inst = get(plain, "/myspeed/rta/getinstanceid?rtaid=" + rtaid + "&instancename=" + instName).body();
		dir = Files.createTempDirectory("rta").toFile();
		Files.writeString(new File(dir, "sig.ini").toPath(), get(plain, "/myspeed/rta/getsig/" + inst).body());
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
			get(admin, "/myspeed/admin/rtadelete?rtaid=" + rtaid + "&confirm=yes");
	}

	@Test
	@Order(1)
	void agentRegisters() throws Exception
	{
		assertTrue(pageShows("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid, "<b>" + instName + "</b>", 30),
			"the agent did not call in");
	}

	@Test
	@Order(2)
	void agentRunsItsWorkOrderAndReports() throws Exception
	{
		String sid = agentName + " / " + instName;
		assertTrue(pageShows("/myspeed/db/runtemplate?last=60&sid=" + URLEncoder.encode("\"" + sid + "\"", "UTF-8"), "<b>" + sid + "</b>", 60),
			"no result in the history");
		assertTrue(new String(Files.readAllBytes(new File(dir, "rta.log").toPath())).contains("Test completed"));
	}

	@Test
	@Order(3)
	void agentStopsOnItsShutdownFile() throws Exception
	{
		assertTrue(pageShows("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid, "<b>" + instName + "</b>", 30));
		new File(dir, "rta.shutdown").createNewFile();
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS), "the agent did not stop");
		assertEquals(0, agent.exitValue());
		// it logged out
		assertTrue(pageShows("/myspeed/admin/rtaconnectedclients?rtaid=" + rtaid, "not running", 5));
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
