/*
 * Checks licensing on two servers. The shared server is still in its trial; a second server is
 * installed into its own directory and spawned on a free port with its trial record written before
 * it starts. Admin pages, agent task polls, the llplugin path and result posts are sent to the
 * expired server over HTTP. That process is then stopped, its trial.dat and server.ini deleted,
 * and a new process started on the same directory and port.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Licensing: the trial, key activation, plugin choice, and what a server refuses once the trial is over. */
class LicensingTest
{
	/**
	 * The heading every refused key activation page begins with.
	 */
	static final String REFUSED = "<h1>License Key Activation Failed</h1>";

	@Test
	void showsTheTrialAndRefusesEveryKey() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		String page = c.page("/myspeed/admin/serverlicensing");
		assertTrue(page.contains("TRIAL LICENSE"), page);
		// The days shown are compared with Boot.getTrialDays, so the check follows whatever trial
		// length the server uses.
		assertTrue(page.contains("License expires in " + Boot.getTrialDays() + " days"), page);
		assertTrue(page.contains("<td>SQL:</td><td>Permitted</td>"), page);

		// A made-up key is refused for both key numbers, and the server stays in its trial.
		for (String knum : new String[] { "1", "2" })
			assertTrue(c.get("/myspeed/admin/activatenewlicensekey?knum=" + knum + "&key=ABCD-EFGH-1234").body.startsWith(REFUSED));
		assertTrue(Boot.isTrial());
		// During the trial, chooseplugins answers 404.
		assertEquals(404, c.get("/myspeed/admin/chooseplugins").status);
		assertTrue(c.get("/myspeed/admin/notlicensed?feature=sql").body.contains("does not include this feature"));
	}

	/**
	 * A server whose trial started 30 days and an hour ago refuses the licensed features as each
	 * page's code says, serves no test and takes no result; deleting its trial record and
	 * server.ini starts no new trial.
	 */
	@Test
	void refusesTheLicensedFeaturesOnceTheTrialIsOver() throws Exception
	{
		File dir = TestServer.install();
		// The storage directory is created first, because Files.writeString fails if the parent
		// directory is missing.
		Files.createDirectories(dir.toPath().resolve("storage"));
		// trial.dat holds a millisecond start time: now minus 30 days (30 × 86400000) and one hour
		// (3600000), so the trial is just past its end.
		Files.writeString(dir.toPath().resolve("storage/trial.dat"), "" + (System.currentTimeMillis() - 30 * 86400000L - 3600000L));
		int port = TestServer.freePort();
		// The process runs until finally destroys it; a failing assertion still stops it.
		Process p = TestServer.spawn(dir, port);
		try
		{
			TestServer.Client c = new TestServer.Client(port).admin();
			assertTrue(c.get("/myspeed/admin").body.contains("Trial has now expired"));
			String page = c.get("/myspeed/admin/serverlicensing").body;
			assertTrue(page.contains("LICENSE EXPIRED") && page.contains("<td>SQL:</td><td>Not permitted</td>"), page);
			assertTrue(c.get("/myspeed/admin/activatenewlicensekey?knum=1&key=ABCD-EFGH-1234").body.startsWith(REFUSED));

			// Each licensed page redirects to notlicensed with its own feature name;
			// monitoraddlocaltest redirects there with none.
			assertEquals("/myspeed/admin/notlicensed?feature=sql", c.get("/myspeed/admin/sqlselect").location);
			assertEquals("/myspeed/admin/notlicensed?feature=alerting", c.get("/myspeed/admin/alertselect").location);
			assertEquals("/myspeed/admin/notlicensed?feature=anyrta", c.get("/myspeed/admin/rtaconfig").location);
			assertEquals("/myspeed/admin/notlicensed?feature=remoteagent", c.get("/myspeed/admin/rtacreate").location);
			assertEquals("/myspeed/admin/notlicensed", c.get("/myspeed/admin/monitoraddlocaltest").location);

			// an agent's task poll: a remote agent is told to uninstall, the local agent that it is unlicensed
			String local = c.post("/myspeed/admin/monitoraddlocaltest", form("pluginid", "1", "testspecid", "-1")).location;
			String inst = c.instance(TestServer.param(local, "rtaid"), "loc1");
			// The same instance gets "unlicensed" when polling with local=y and "uninstall"
			// without it.
			assertEquals("unlicensed", c.get("/myspeed/rta/tasks?local=y&instanceid=" + inst).body.trim());
			assertEquals("uninstall", c.get("/myspeed/rta/tasks?instanceid=" + inst).body.trim());

			assertEquals(404, c.get("/myspeed/llplugin/speed/download?bytes=10").status);
			String r = c.post("/myspeed/PriraVik/report", form("plugin", "speed", "speed.download", "900")).body;
			// A refused report does not start with OK and carries mssid=???.
			assertTrue(r.contains("mssid=???") && !r.startsWith("OK"), r);
		}
		finally
		{
			p.destroy();
			// waitFor makes sure the process has exited before its files are deleted and its port
			// reused.
			p.waitFor();
		}
		Files.delete(dir.toPath().resolve("storage/trial.dat"));
		Files.delete(dir.toPath().resolve("storage/server.ini"));
		// The server is restarted without trial.dat or server.ini, and the next check expects the
		// trial to still count as expired.
		p = TestServer.spawn(dir, port);
		try
		{
			assertTrue(new TestServer.Client(port).admin().get("/myspeed/admin").body.contains("Trial has now expired"));
		}
		finally
		{
			p.destroy();
			p.waitFor();
		}
	}
}
