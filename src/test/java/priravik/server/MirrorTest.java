/*
 * Tests mirroring between two servers: the shared server in this JVM, which becomes the master,
 * and server B, installed and spawned once for the class. createAndJoin creates the network on the
 * master and joins B through the admin pages. After each test both servers leave, so every test
 * starts with no network. Changes on B go through the master, and results on the master reach B's
 * database files later, so those checks poll. Other tests post raw bodies to the /myspeed/mirror
 * endpoints, or work with a VersionFile in a temporary directory.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;
import static priravik.server.TestServer.poll;

import com.visualware.crypt.SHA;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mirror network: the shared server is the master, a second server in its own process
 * (B) joins it as a mirror.
 */
class MirrorTest
{
	/**
	 * The network password. Peers send it as an SHA.compute hash, never in plain text.
	 */
	static final String PASS = "mirror-pw";
	/**
	 * s talks to the shared server, b to server B.
	 */
	static TestServer.Client s, b;
	static int portB;
	static File dirB;
	static Process procB;

	@BeforeAll
	static void start() throws Exception
	{
		s = new TestServer.Client().admin();
		dirB = TestServer.install();
		portB = TestServer.freePort();
		procB = TestServer.spawn(dirB, portB);
		b = new TestServer.Client(portB).admin();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// procB is null if start failed before spawning.
		if (procB != null)
		{
			procB.destroy();
			// Waits up to 10 seconds for B to exit, then kills it forcibly.
			if (!procB.waitFor(10, TimeUnit.SECONDS))
				procB.destroyForcibly().waitFor();
		}
	}

	/** Both servers leave the network, whatever a test left behind. */
	@AfterEach
	void leave() throws Exception
	{
		// b is null if start failed before logging in to B.
		if (b != null)
			b.get("/myspeed/admin/mirrorleave?confirm=yes");
		s.get("/myspeed/admin/mirrorleave?confirm=yes");
	}

	/** The shared server creates the network, B joins it by the admin pages as a mirror of nType. */
	static void createAndJoin(int nType) throws Exception
	{
		// With no network, mirrorconfig redirects to mirrornone.
		assertTrue(s.get("/myspeed/admin/mirrorconfig").location.endsWith("/admin/mirrornone"));
		assertEquals(200, s.get("/myspeed/admin/mirrorcreate").status);
		assertTrue(s.post("/myspeed/admin/mirrorcreate", form("password", PASS)).location.endsWith("/admin/mirrorconfig"));

		String master = "127.0.0.1:" + s.m_port;
		// A wrong password redirects back to mirrorjoin with an error whose page says it is
		// incorrect.
		TestServer.Reply r = b.post("/myspeed/admin/mirrorjoin", form("masterserver", master, "password", "wrong"));
		assertTrue(r.location.contains("/admin/mirrorjoin?error="), r.location);
		page(b, r.location, "incorrect");
		r = b.post("/myspeed/admin/mirrorjoin", form("masterserver", "http://" + master + "/", "password", PASS));
		assertTrue(r.location.endsWith("/admin/mirrorjoin2"), r.location);
		page(b, r.location, "mirrortype");
		r = b.post("/myspeed/admin/mirrorjoin2", form("mirrortype", "" + nType));
		assertTrue(r.location.endsWith("/admin/mirrorjoinwait"), r.location);
		// mirrorjoinwait starts redirecting once B's first update is done.
		poll(() -> b.get("/myspeed/admin/mirrorjoinwait").status == 302, "the first update of the mirror");
		page(b, "/myspeed/admin/mirrorjoincomplete", "joined");
	}

	@Test
	void mirrorSharesSettingsAndResultsUntilItLeaves() throws Exception
	{
		String own = "ownsid" + System.nanoTime();
		// This result is posted on B before it joins; after joining it must be gone from B's
		// database.
		TestServer.recordId(b.post("/myspeed/PriraVik/report", form("plugin", "speed", "testto", "x", "speed.download", "1", "sid", own)));
		// Type 3 is listed on the master as "Mirror (settings + database)".
		createAndJoin(3);
		String list = page(s, "/myspeed/admin/mirrorconfig", "Master");
		assertTrue(list.contains("127.0.0.1:" + portB) && list.contains("Mirror (settings + database)"), list);
		page(b, "/myspeed/admin/mirrorconfig", "127.0.0.1:" + s.m_port);

		// a user created on the master logs in on the mirror
		String user = "mirroruser" + System.nanoTime();
		assertEquals(302, s.post("/myspeed/admin/user", form("action", "createuser", "user", user, "newpass1", "Passw0rd!x", "newpass2", "Passw0rd!x")).status);
		// A fresh client logs in each time until B has received the new user.
		poll(() -> {
			TestServer.Reply login = new TestServer.Client(portB).login(user, "Passw0rd!x");
			return login.status == 302 && !login.location.contains("error");
		}, "the new user on the mirror");

		// a test saved on the mirror goes through the master and comes back
		String spec = "mirrorspec" + System.nanoTime();
		TestServer.Reply r = b.post("/myspeed/admin/testmodify", form("friendlyname", spec));
		assertTrue(r.location.contains("/admin/testmodify?testid="), r.location);
		// The spec saved on B is found in the master's test specs in this JVM, showing the save
		// went through the master.
		assertNotNull(Boot.getTestSpecs(false).getTestSpec(spec, false));
		page(b, r.location, spec);

		// a result posted to the master reaches the mirror's database
		String sid = "mirrorsid" + System.nanoTime();
		TestServer.report("plugin", "speed", "testto", "x", "speed.download", "1234", "sid", sid);
		// databaseHolds scans the .txt files under B's db/master for the sid, polling until it
		// arrives.
		poll(() -> databaseHolds(dirB, "sid=" + sid + "&"), "the result in the mirror's database");
		assertFalse(databaseHolds(dirB, "sid=" + own + "&"), "the mirror's own result is gone");

		// leaving resets both sides
		assertTrue(b.get("/myspeed/admin/mirrorleave?confirm=yes").location.endsWith("/admin/mirrorconfig"));
		assertTrue(b.get("/myspeed/admin/mirrorconfig").location.endsWith("/admin/mirrornone"));
		assertFalse(page(s, "/myspeed/admin/mirrorconfig", "Master").contains("127.0.0.1:" + portB));
		// Without confirm, the master's leave page only shows a prompt.
		page(s, "/myspeed/admin/mirrorleave", "Leave the network now");
		assertTrue(s.get("/myspeed/admin/mirrorleave?confirm=yes").location.endsWith("/admin/mirrorconfig"));
		assertTrue(s.get("/myspeed/admin/mirrorconfig").location.endsWith("/admin/mirrornone"));
	}

	@Test
	void mirrorSaveWaitsForTheMasterAndShowsItsRefusal() throws Exception
	{
		createAndJoin(1);

		// the master is slow (holds its settings): the user waits on the mirror, then goes on
		String spec = "waitspec" + System.nanoTime();
		TestServer.Reply r;
		// The master runs in this JVM, so holding SharedConfig.SETTINGS_LOCK here keeps it from
		// finishing B's save. B answers with a mirrorwait ticket instead of the result.
		synchronized (SharedConfig.SETTINGS_LOCK)
		{
			r = b.post("/myspeed/admin/testmodify", form("friendlyname", spec));
			assertTrue(r.location.contains("/myspeed/mirrorwait?ticket=savestatus-"), r.location);
			// The wait page shows the ticket it was given.
			page(b, r.location, r.location.substring(r.location.indexOf("ticket=")));
		}
		String wait = r.location;
		// Once the lock is released the save finishes, and the wait page redirects to the saved
		// test.
		poll(() -> b.get(wait).status == 302, "the end of the save");
		assertTrue(b.get(wait).location.contains("/admin/testmodify?testid="));
		assertNotNull(Boot.getTestSpecs(false).getTestSpec(spec, false));

		// the master no longer takes changes: the user is told so and nothing is saved
		INI.setMirrorThisServerMaster(false);
		try
		{
			r = b.post("/myspeed/admin/testmodify", form("friendlyname", spec + "x"));
		}
		finally
		{
			INI.setMirrorThisServerMaster(true);
		}
		assertTrue(r.location.contains("/myspeed/mirrorproblem?sourcepage="), r.location);
		page(b, r.location, "no longer the master");
		assertNull(Boot.getTestSpecs(false).getTestSpec(spec + "x", false));

		// a change based on an old version is not applied: the master answers with its versions
		SharedConfig sc = Boot.getSharedConfig();
		FileChangeSpec stale = new FileChangeSpec();
		stale.mirrorFilename = "storage/testspecs.db";
		stale.changes = "stale";
		// The change claims a version one below the master's current one, with a CRC computed over
		// its text.
		stale.nNewVer = sc.getFileVersion(stale.mirrorFilename) - 1;
		stale.nNewCRC = FileSynchroniser.calculateChecksum(stale.changes.toCharArray());
		stale.bComplete = true;
		// The master is sent the raw bytes of the change spec, as a mirror would send them.
		r = s.post("/myspeed/mirror/postchanges", FileChangeSpec.toBytes(stale));
		assertTrue(r.body.startsWith("status=update\r\n"), r.body);
		// The change specs are parsed from the bytes that follow the status line.
		FileChangeSpec[] specs = FileSynchroniser.toFileChangeSpecs(r.bytes, "status=update\r\n".length());
		FileChangeSpec latest = specs[specs.length - 1];
		// The last change the master returns brings the file to its current version, one above the
		// stale claim, and holds the spec saved earlier.
		assertEquals(stale.nNewVer + 1, latest.nNewVer);
		assertTrue(latest.changes.contains(spec));
		assertEquals(latest.nNewVer, sc.getFileVersion(stale.mirrorFilename));
	}

	/** The problem page's links lead back to the page of the change, its query as it was. */
	@Test
	void problemPageLinksBackToTheSourcePage() throws Exception
	{
		// The sourcepage is URL-encoded. Both links give it back with & escaped as &amp;.
		String page = s.page("/myspeed/mirrorproblem?sourcepage=" + java.net.URLEncoder.encode("/myspeed/admin/rtatestmodify?testid=1&rtaid=2", "UTF-8"));
		assertTrue(page.contains("<a href=\"/myspeed/admin/rtatestmodify?testid=1&amp;rtaid=2\">go back</a>")
			&& page.contains("<a href=\"/myspeed/admin/rtatestmodify?testid=1&amp;rtaid=2\">Back</a>"), page);
	}

	@Test
	void peersWithoutTheMirrorPasswordAreRefused() throws Exception
	{
		TestServer.Client peer = new TestServer.Client(s.m_port);
		// The hash of a password that doesn't match the network's.
		String wrong = SHA.compute("wrong");
		// not a master yet
		assertTrue(peer.get("/myspeed/mirror/checkconnect?requiremaster=yes&password=" + SHA.compute(PASS)).body.contains("error=E_NOTMASTER"));
		assertTrue(peer.get("/myspeed/mirror/join?port=1&serverid=77&name=x&pass=" + wrong).body.contains("error=E_NOTMASTER"));

		assertTrue(s.post("/myspeed/admin/mirrorcreate", form("password", PASS)).location.endsWith("/admin/mirrorconfig"));
		// Once the network exists, a wrong password gives E_BADPASSWORD from checkconnect but
		// E_WRONGPASS from join.
		assertTrue(peer.get("/myspeed/mirror/checkconnect?requiremaster=yes&password=" + wrong).body.contains("error=E_BADPASSWORD"));
		assertTrue(peer.get("/myspeed/mirror/join?port=1&serverid=77&name=x&pass=" + wrong).body.contains("error=E_WRONGPASS"));
		// The refused join added no machine with serverid 77.
		assertNull(Boot.getMachines().getMachine(77));
		// A leave with the wrong hash is refused, and the server stays the master.
		assertTrue(peer.get("/myspeed/mirror/leave?serverid=" + INI.getServerSerialNumber() + "&passhash=" + wrong).body.contains("error=wrongpass"));
		assertEquals(Machine.MIRROR_MASTER, Boot.getMachines().getMachine(INI.getServerSerialNumber()).getMirrorType());
		// a body that is no change of a file
		assertEquals("status=error;error=badrequest", peer.post("/myspeed/mirror/pushfile", new byte[] { 1, 2, 3 }).body);
		assertEquals("status=error;error=badrequest", peer.post("/myspeed/mirror/postchanges", new byte[0]).body);
	}

	@Test
	void databaseHistoryGivesOnlyTheChangesItHolds(@TempDir File dir)
	{
		VersionFile vf = new VersionFile(new File(dir, "versions.db"));
		// Given 0 as the first argument, addRecord hands out the next number: 1, then 2.
		assertEquals(1, vf.addRecord(0, 100, 7, 0));
		assertEquals(2, vf.addRecord(0, 200, 8, 0));
		// a mirror takes the master's numbers, and none twice
		assertEquals(5, vf.addRecord(5, 300, 9, 1));
		assertEquals(5, vf.addRecord(5, 300, 9, 1));
		// Changes after version 1 are versions 2 and 5.
		VersionFileRecord[] since = vf.getVersionChangesSince(1);
		assertEquals(2, since.length);
		assertEquals(2, since[0].lVersion);
		assertEquals(9, since[1].lRecordId);
		assertEquals(1, since[1].nServerId);
		// Nothing comes after the latest version, 5, so the result is an empty array, not null.
		assertEquals(0, vf.getVersionChangesSince(5).length);
		// a mirror ahead of this history has to take everything again
		assertNull(vf.getVersionChangesSince(6));
		// Looking up the second record's values gives back its version, 2.
		assertEquals(2, vf.getVersionOf(200, 8, 0));
		vf.clearAll();
		// After clearAll the latest version is 0, so version 1 counts as ahead and gives null.
		assertEquals(0, vf.getLatestVersion());
		assertNull(vf.getVersionChangesSince(1));
	}

	/** Opens a page (see TestServer.Client.page) holding the text; returns its body. */
	static String page(TestServer.Client c, String path, String text) throws Exception
	{
		String body = c.page(path);
		assertTrue(body.contains(text), body);
		return body;
	}

	static boolean databaseHolds(File install, String text) throws Exception
	{
		// try-with-resources closes the directory stream that Files.list opens.
		try (Stream<java.nio.file.Path> files = Files.list(new File(install, "db/master").toPath()))
		{
			return files.filter(p -> p.toString().endsWith(".txt")).anyMatch(p -> {
				try
				{
					return Files.readString(p).contains(text);
				}
				catch (Exception e)
				{
					// A file that can't be read counts as not holding the text, so polling simply
					// tries again.
					return false;
				}
			});
		}
	}
}
