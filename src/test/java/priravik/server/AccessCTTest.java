/*
 * Tests the AccessCT and NetQCheck device endpoints with two HTTP clients sharing one test server:
 * an admin who is logged in, and a plain client that plays the device. The setup runs once and
 * writes a firmware file and a saved agent that later tests rely on. Each test makes its device
 * ids from System.nanoTime(), so devices from different tests never collide. Tests that change
 * global settings put the old values back in finally blocks, so later tests see the server as it
 * was.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import com.visualware.crypt.SHA;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AccessCT / NetQCheck devices: the admin pages and the device protocol, spoken as a device. */
class AccessCTTest
{
	/**
	 * Both clients are static and shared by every test; only the admin is logged in.
	 */
	static TestServer.Client admin, device;
	/**
	 * The agent that devices are assigned to when the admin permits them.
	 */
	static Agent agent;

	@BeforeAll
	static void start() throws Exception
	{
		admin = new TestServer.Client().admin();
		device = new TestServer.Client();
		// before any device asks, so that the scan of the firmware folder finds it
		Boot.actFirmwareDir().mkdirs();
		// The firmware test expects this exact version and contents back from
		// /myspeed/rta/actfirmware.
		Files.writeString(new File(Boot.actFirmwareDir(), "1ff0003.bfx").toPath(), "FW-1ff0003");
		Agents agents = Boot.getAgents(true);
		agent = agents.createAgent("act-agent-" + System.nanoTime(), null, false, false, 180, true);
		// The agents list is saved with the new agent, so the admin pages can refer to it by id.
		agents.save(null, null, null, 5000L);
	}

	/**
	 * The text in more is appended to the query as it is, so it must be empty or start with &.
	 */
	static String config(String uid, String more) throws Exception
	{
		return device.get("/myspeed/rta/accessctconfig?boarduid=" + uid + more).body;
	}

	/**
	 * Adds act_<uid>=yes after the given pairs to select the one device, so update("X", "a", "b")
	 * posts a=b&act_X=yes. The assert on the redirect fails the test if the server rejects the
	 * update.
	 */
	static void update(String uid, String... kv) throws Exception
	{
		String[] f = java.util.Arrays.copyOf(kv, kv.length + 2);
		f[kv.length] = "act_" + uid;
		f[kv.length + 1] = "yes";
		assertTrue(admin.post("/myspeed/admin/actupdate", form(f)).location.endsWith("/myspeed/admin/actstatus"));
	}

	@Test
	void deviceWaitsUntilTheAdminPermitsItThenGetsItsSettingsAgentAndGroup() throws Exception
	{
		String uid = "ACT" + System.nanoTime();
		// An unknown board that calls in for the first time is told to wait and try again in 60
		// seconds.
		assertTrue(config(uid, "&localid=lab&firmware=10002").startsWith("status=authwait\r\nwaitfor=60\r\n"));
		String status = admin.get("/myspeed/admin/actstatus").body;
		assertTrue(status.contains("'" + uid + "'") && status.contains("'Awaiting permission'"), status);

		// The advanced settings page keeps the chosen device selected in a hidden field.
		assertTrue(admin.post("/myspeed/admin/actadvanced", form("act_" + uid, "yes")).body.contains("name=\"act_" + uid + "\" value=\"yes\""));
		update(uid, "changepermission", "yes", "permission", "permit", "changera", "yes", "agentid", agent.getAgentId(),
			"changetestdelay", "yes", "testdelay", "10", "maxtestdelay", "200", "changename", "yes", "friendlyname", "Lab Board");
		// Once permitted, the same request returns the name, agent and test delays that were just
		// set.
		String reply = config(uid, "&localid=lab&firmware=10002");
		assertTrue(reply.startsWith("status=authgranted\r\n") && reply.contains("\r\nuniquename=Lab Board\r\n")
			&& reply.contains("\r\nrtaid=" + agent.getAgentId() + "\r\n") && reply.contains("\r\ntestdelay=10\r\nmaxtestdelay=200\r\n"), reply);
		// Takes the instanceid value up to the next \r, which must name an instance of the chosen
		// agent.
		String inst = reply.replaceAll("(?s).*\r\ninstanceid=([^\r]*).*", "$1");
		assertEquals(agent.getAgentId(), Boot.getAgentInstances(false).getInstance(inst).getRTAId());
		String group = "grp" + System.nanoTime();
		admin.post("/myspeed/admin/actcreategroup", form("group", group));
		update(uid, "movegroup", "yes", "group", group);
		admin.post("/myspeed/admin/actrename", form("actid", uid, "fname", "Renamed"));
		assertTrue(admin.get("/myspeed/admin/actstatus/actstatus.csv").body.contains("\n" + uid + ",Renamed,lab," + group + "," + agent.getFriendlyName() + ",127.0.0.1,Permitted"));
		assertTrue(admin.get("/myspeed/admin/actstatus").body.contains("\"" + group + "\""));
		admin.get("/myspeed/admin/actdeletegroup?group=" + group);
		assertFalse(admin.get("/myspeed/admin/actstatus").body.contains("\"" + group + "\""));

		// A rejected device is told to wait the configured deny minutes, given in seconds.
		update(uid, "changepermission", "yes", "permission", "reject");
		int mins = Boot.getGlobalSettings(false).getACTDenyMinutes();
		assertTrue(config(uid, "").startsWith("status=authdenied\r\nwaitfor=" + mins * 60 + "\r\n"));
		update(uid, "changepermission", "yes", "permission", "rejectforever");
		// Rejected forever means a wait of a full day (86400 s), and the device is gone from the
		// status page.
		assertTrue(config(uid, "").startsWith("status=authdenied\r\nwaitfor=86400\r\n"));
		assertFalse(admin.get("/myspeed/admin/actstatus").body.contains("'" + uid + "'"));

		// A malformed board id gets 404 rather than a status reply.
		assertEquals(404, device.get("/myspeed/rta/accessctconfig?boarduid=bad-id").status);
		assertTrue(config("NQC" + System.nanoTime(), "&type=nqc").startsWith("status=authdenied\r\n"), "developer NetQChecks need a licence");
	}

	@Test
	void statusPageShowsAnAgentNameWithAnApostrophe() throws Exception
	{
		Agents agents = Boot.getAgents(true);
		Agent bob = agents.createAgent("Bob's agent " + System.nanoTime(), null, false, false, 180, true);
		agents.save(null, null, null, 5000L);
		String uid = "AN" + System.nanoTime();
		config(uid, "");
		update(uid, "changepermission", "yes", "permission", "permit", "changera", "yes", "agentid", bob.getAgentId());
		// The page must escape the apostrophe as &#39; both in the device's link and in the agent
		// menu.
		String page = admin.get("/myspeed/admin/actstatus").body, name = bob.getFriendlyName().replace("'", "&#39;");
		assertTrue(page.contains("\">" + name + "</a>'") && page.contains("\">" + name + "</option>"), page);
		admin.get("/myspeed/admin/rtadelete?rtaid=" + bob.getAgentId() + "&confirm=yes");
	}

	@Test
	void newDevicesAreAnsweredByTheAutomaticSetting() throws Exception
	{
		GlobalSettings gs = Boot.getGlobalSettings(false);
		// The old settings are saved so the finally block can restore them.
		String oldAuto = gs.getACTAutoPermitDeny(), oldAgent = gs.getACTAutoPermitAgent();
		int oldMins = gs.getACTDenyMinutes();
		try
		{
			admin.post("/myspeed/admin/actgeneral", form("applyautosettings", "yes", "autopermitdeny", "deny", "denymins", "7"));
			// denymins 7 gives waitfor 420, that is 7 × 60 seconds.
			assertTrue(config("AD" + System.nanoTime(), "").startsWith("status=authdenied\r\nwaitfor=420\r\n"));
			admin.post("/myspeed/admin/actgeneral", form("applyautosettings", "yes", "autopermitdeny", "permit", "ratasks", agent.getAgentId(), "denymins", "7"));
			String page = admin.get("/myspeed/admin/actgeneral").body;
			assertTrue(page.contains("now: permit") && page.contains(agent.getAgentId() + "\" selected>"), page);
			String reply = config("AP" + System.nanoTime(), "");
			assertTrue(reply.startsWith("status=authgranted\r\n") && reply.contains("\r\nrtaid=" + agent.getAgentId() + "\r\n"), reply);
		}
		finally
		{
			// An automatic setting of "-" means none was on, so it is restored with
			// applyautosettings=no; a missing agent is sent as empty.
			admin.post("/myspeed/admin/actgeneral", form("applyautosettings", oldAuto.equals("-") ? "no" : "yes",
				"autopermitdeny", oldAuto, "ratasks", oldAgent == null ? "" : oldAgent, "denymins", "" + oldMins));
		}
		assertEquals(oldAuto, Boot.getGlobalSettings(false).getACTAutoPermitDeny());
	}

	@Test
	void firmwareUpdateIsOfferedUntilTheDeviceRunsIt() throws Exception
	{
		String uid = "FW" + System.nanoTime();
		config(uid, "&firmware=1ff0002");
		update(uid, "changepermission", "yes", "permission", "permit", "updatefirmware", "yes");
		String reply = config(uid, "&firmware=1ff0002");
		// A device that reports 1ff0002 is offered the stored 1ff0003 as both the minimum and the
		// latest.
		assertTrue(reply.contains("\r\nminfirmware=1ff0003\r\nlatestfirmware=1ff0003\r\n"), reply);
		assertEquals("FW-1ff0003", device.get("/myspeed/rta/actfirmware?ver=1ff0003").body);
		// An unknown version of the same group returns the latest file of that group; another
		// group gets 404.
		assertEquals("FW-1ff0003", device.get("/myspeed/rta/actfirmware?ver=1ff0000").body, "the latest of its group");
		assertEquals(404, device.get("/myspeed/rta/actfirmware?ver=1ff0009").status);
		// When the device reports the offered version, no minimum is required any more (0).
		assertTrue(config(uid, "&firmware=1ff0003").contains("\r\nminfirmware=0\r\n"));
	}

	@Test
	void serverOptionsOfAServerCapableDeviceReachItsSatelliteConfig() throws Exception
	{
		String uid = "SRV" + System.nanoTime();
		config(uid, "&firmware=3000001");
		update(uid, "changepermission", "yes", "permission", "permit");
		// The satellite hash is kept so the test can show that it changes once the server options
		// change.
		String before = config(uid, "&firmware=3000001").replaceAll("(?s).*satellitehash=([^\r]*).*", "$1");
		// The advanced page offers the default of 5 pings for a device with this firmware.
		assertTrue(admin.post("/myspeed/admin/actadvanced", form("act_" + uid, "yes")).body.contains("name=\"serveropt.speed.pings\" size=\"3\" value=\"5\""));
		update(uid, "changehbssenabled", "yes", "server", "yes", "serveropt.speed.pings", "7");
		assertTrue(device.get("/myspeed/rta/satelliteconfig?satelliteid=" + uid).body.contains("speed.pings=7"));
		assertNotEquals(before, config(uid, "&firmware=3000001").replaceAll("(?s).*satellitehash=([^\r]*).*", "$1"));
		assertEquals(404, device.get("/myspeed/rta/satelliteconfig?satelliteid=nosuch").status);
	}

	@Test
	void netQCheckLicenceChecksThePasswordAndFindsNoLicenceInTheTrial() throws Exception
	{
		// A fresh uid2 on every run, so a licence granted in an earlier run cannot affect this
		// one.
		String q = "/myspeed/rta/nqclicense?uid2=N" + System.nanoTime();
		String old = Boot.getGlobalSettings(false).getNQCPass();
		try
		{
			setNQCPass("");
			assertEquals("status=authdenied\r\nreason=wrongpass", device.get(q + "&pass=").body, "no password set: none is right");
			setNQCPass("nq-pw");
			// Without uid2 the request is malformed, even when the password is right.
			assertEquals("status=authdenied\r\nreason=badrequest", device.get("/myspeed/rta/nqclicense?pass=nq-pw").body);
			assertEquals("status=authdenied\r\nreason=wrongpass", device.get(q + "&pass=nope").body);
			// the trial grants no NetQCheck licences (Boot.getLicenseNumNQCs() is 0)
			assertEquals("status=authdenied\r\nreason=licenseexpired", device.get(q + "&pass=nq-pw").body);
			assertEquals("status=authgranted", device.get(q + "&pass=nq-pw&dec=no").body);
			// The upper-case SHA hash of the password is accepted in place of the password itself.
			assertEquals("status=authgranted", device.get(q + "&passhash=" + SHA.compute("nq-pw").toUpperCase() + "&dec=no").body);
		}
		finally
		{
			setNQCPass(old);
		}
	}

	static void setNQCPass(String pass)
	{
		// The settings are written and then saved, as in the setup, so that the device endpoints
		// see the new password.
		GlobalSettings gs = Boot.getGlobalSettings(true);
		gs.setNQCPass(pass);
		gs.save(null, null, null, 5000L);
	}

	@Test
	void devicesListTheFilesOfTheirConfiguration() throws Exception
	{
		File f = new File(Boot.hbssWWWDir(), "default/acttest/page.txt");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "hello");
		try
		{
			String list = device.get("/myspeed/satellite/hbsslist?plugins=speed").body;
			assertTrue(list.startsWith("file=/hbss.jar,getfrom=/myspeed/customapplet.jar?plugins=speed\n"), list);
			// size=5 is the byte length of "hello"; the list gives each file's path under default
			// and the URL it is fetched from.
			assertTrue(list.contains("file=/acttest/page.txt,size=5,getfrom=/myspeed/hbss/default/acttest/page.txt\n"), list);
			assertEquals("hello", device.get("/myspeed/hbss/default/acttest/page.txt").body);
			// The nqc file list leaves out this file.
			assertFalse(device.get("/myspeed/satellite/hbsslist?type=nqc").body.contains("page.txt"));
		}
		finally
		{
			// The file is deleted first, because File.delete removes only an empty folder.
			f.delete();
			f.getParentFile().delete();
		}
	}
}
