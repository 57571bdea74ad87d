/*
 * Walks a satellite server through its life using the admin pages and the satellite endpoints:
 * made by a settings download, given options, started as its own process from a fresh install,
 * then deleted so that it stops. The check-in is also posted by hand to see what is stored and
 * returned. Each test makes its own satellite by name and deletes it afterwards, and the running
 * process is destroyed in finally blocks so a failing assertion cannot leave it behind.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Satellite servers: deployment downloads, the check-in, and a satellite in its own process. */
class SatelliteTest
{
	/**
	 * admin holds an administrator login; anon is a client with no login, as a satellite is when
	 * it checks in.
	 */
	static TestServer.Client admin, anon;

	@BeforeAll
	static void start() throws Exception
	{
		admin = new TestServer.Client().admin();
		anon = new TestServer.Client();
	}

	/** A new satellite, made by its settings download: { id, satellite.ini }. */
	static String[] newSatellite(String name) throws Exception
	{
		// An empty ssid asks for a new satellite; the reply redirects to the same download under
		// the id it was given.
		TestServer.Reply r = admin.get("/myspeed/admin/downloadsatellite/satellite.ini?ssid=&friendlyname=" + URLEncoder.encode(name, "UTF-8")
			+ "&host=127.0.0.1:" + admin.m_port);
		assertTrue(r.location.matches(".*/myspeed/admin/downloadsatellite/\\d+/satellite.ini\\?host=127.0.0.1:\\d+"), r.location);
		// Pulls the numeric id out of the redirect path, e.g.
		// ".../downloadsatellite/17/satellite.ini?..." gives "17".
		String id = r.location.replaceAll(".*/downloadsatellite/(\\d+)/.*", "$1");
		String ini = admin.get(r.location).body;
		// The ini holds exactly three CRLF-ended lines: id, name and the host to report to.
		assertEquals("ssid=" + id + "\r\nfriendlyname=" + name + "\r\nhost=127.0.0.1:" + admin.m_port + "\r\n", ini);
		return new String[] { id, ini };
	}

	/** This server started as a satellite: an install holding the ini, on a free port. */
	static Process startSatellite(File dir, String ini, int port) throws Exception
	{
		// The ini is written before the process starts, so it starts as a satellite of this
		// server.
		Files.writeString(new File(dir, "satellite.ini").toPath(), ini);
		return TestServer.exec(dir, port);
	}

	@Test
	void satelliteChecksInTakesItsOptionsAndStopsOnceDeleted() throws Exception
	{
		assertTrue(admin.get("/myspeed/admin/deploysatellite").body.contains("To deploy a new satellite server"));
		String[] sat = newSatellite("sat-e2e");
		assertTrue(admin.get("/myspeed/admin/deploysatellite?ssid=" + sat[0]).body.contains("To re-deploy the satellite server \"sat-e2e\""));
		// Empty overrides keep the address the satellite reports; speed.pings=3 is the option it
		// should receive.
		TestServer.Reply r = admin.post("/myspeed/admin/doserversetup", form("ssid", sat[0], "overrideip", "", "overrideport", "", "speed.pings", "3"));
		assertTrue(r.location.endsWith("/myspeed/admin/satellitestatus"), r.location);

		File dir = TestServer.install();
		// An upload size set only in the install's own settings, so the value shown later can only
		// have come from the satellite.
		Files.writeString(new File(dir, "storage/speed.ini").toPath(), "speed.uploadbytes=777\r\n");
		int port = TestServer.freePort();
		Process p = startSatellite(dir, sat[1], port);
		try
		{
			TestServer.Client satellite = new TestServer.Client(port);
			// its first check-in hands it the options set for it
			TestServer.poll(() -> satellite.get("/myspeed/PriraVik/mss").body.contains("speed.pings=3\r\n"), "the satellite's options");
			// and reports the settings it runs with (its own upload size too), which its settings page shows
			TestServer.poll(() -> admin.get("/myspeed/admin/serversetup?ssid=" + sat[0]).body.contains("name=\"speed.uploadbytes\" value=\"777\""), "the satellite's own settings");
			String mss = satellite.get("/myspeed/PriraVik/mss").body;
			assertTrue(mss.contains("mss.plugins=speed\r\n"), mss);
			// Admin pages are absent on a satellite.
			assertEquals(404, satellite.get("/myspeed/admin").status, "a satellite has no admin pages");
			TestServer.poll(() -> admin.get("/myspeed/admin/satellitestatus").body.contains("sat-e2e ["), "the satellite's check-in");
			// The stored address is the one the satellite reported, with the port it was started
			// on.
			assertEquals("127.0.0.1:" + port, Boot.getSatelliteServers(false).getSatelliteServer(sat[0]).getServerURL());
			// a plugin taken out of its folder is unloaded
			Files.delete(new File(dir, "plugins/speed.mcsplugin").toPath());
			TestServer.poll(() -> !satellite.get("/myspeed/PriraVik/mss").body.contains("mss.plugins=speed"), "the plugin unloaded");
		}
		finally
		{
			// The process is waited on so it has exited before the same install and port are
			// reused below.
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}

		assertEquals(302, admin.get("/myspeed/admin/deletesatellite?ssid=" + sat[0]).status);
		assertFalse(admin.get("/myspeed/admin/satellitestatus").body.contains("sat-e2e"));
		// Restarted with the same ini, it checks in with an id its server has deleted.
		p = startSatellite(dir, sat[1], port);
		try
		{
			// It must exit on its own within a minute; destroyForcibly only cleans up if it did
			// not.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "a satellite that its server no longer knows stops");
			assertTrue(Files.readString(new File(dir, "server.log").toPath()).contains("Satellite: removed by its server"));
		}
		finally
		{
			p.destroyForcibly();
		}
	}

	@Test
	void checkInKeepsWhatTheSatelliteSaysAndOffersNoMonitorPlugins() throws Exception
	{
		String id = newSatellite("sat-ci")[0];
		try
		{
			// An option set for this satellite so the check-in reply can be told from defaults.
			admin.post("/myspeed/admin/doserversetup", form("ssid", id, "overrideip", "", "overrideport", "", "speed.uploadport", "30001"));
			// The note is sent as a backslash followed by Util.enc of "a b" and must be stored
			// decoded.
			String reply = anon.post("/myspeed/satellite/checkin", form("ssid", id, "serverurl", "10.0.0.9:81", "os", "Linux",
				"note", "\\" + Util.enc("a b"))).body;
			// the only plugin, the stand-in speed plugin, is a monitor plugin: a satellite gets it from no check-in
			assertTrue(reply.startsWith("plugins=\noptions="), reply);
			// The reply starts with "plugins=\n" (9 characters) and "options=" (8), so the encoded
			// options begin at index 17.
			assertTrue(Util.dec(reply.substring(17).trim()).contains("speed.uploadport=30001\n"), "the option as set, not its default");
			SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(id);
			assertEquals("10.0.0.9:81", ss.getServerURL());
			assertEquals("Linux", ss.getProperty("os"));
			assertEquals("a b", ss.getProperty("note"));
			assertTrue(admin.get("/myspeed/admin/satellitestatus").body.contains("serversetup?ssid=" + id));

			// The plugin download is the plugin file byte for byte; an unknown plugin name gives
			// 404.
			assertArrayEquals(Files.readAllBytes(new File(Boot.pluginsDir(), "speed.mcsplugin").toPath()),
				anon.get("/myspeed/satellite/plugin?plugin=speed").bytes);
			assertEquals(404, anon.get("/myspeed/satellite/plugin?plugin=nosuch").status);
		}
		finally
		{
			admin.get("/myspeed/admin/deletesatellite?ssid=" + id);
		}
		// After deletion, a check-in for that id gets "uninstall" as its whole reply.
		assertEquals("uninstall", anon.post("/myspeed/satellite/checkin", form("ssid", id)).body);
	}

	@Test
	void programDownloadsAreTheShippedBinariesTheWindowsOneStampedWithTheSettings() throws Exception
	{
		String id = newSatellite("sat-dl")[0];
		File win = new File(Boot.dataDir(), "satellite-win.bin"), linux = new File(Boot.dataDir(), "satellite-linux.bin");
		String exe = "/myspeed/admin/downloadsatellite/" + id + "/satellite.exe";
		try
		{
			// With no Windows program in the data folder, the download is not found.
			assertEquals(404, admin.get(exe).status);
			// Program files with known contents, so each reply can be compared exactly.
			Files.writeString(win.toPath(), "WINPROG");
			Files.writeString(linux.toPath(), "LINUXPROG");
			// The Windows program is sent as stored, then CRLF, a marker line and the settings
			// lines, with the host taken from the query.
			assertEquals("WINPROG\r\n#vsign-settings\r\nssid=" + id + "\r\nfriendlyname=sat-dl\r\nhost=10.1.1.1:8080\r\n",
				admin.get(exe + "?host=10.1.1.1:8080").body);
			// The Linux download is the file as stored, with nothing appended.
			assertEquals("LINUXPROG", admin.get("/myspeed/admin/downloadsatellite/satellite.tar").body);
		}
		finally
		{
			// Removes the program files so later tests see the data folder as before.
			win.delete();
			linux.delete();
			admin.get("/myspeed/admin/deletesatellite?ssid=" + id);
		}
	}
}
