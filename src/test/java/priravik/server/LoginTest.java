/*
 * Tests login, logoff and access rules through HTTP clients of the shared server, each Client
 * holding its own session. Tests create throwaway users with admin.newUser, named with part of
 * System.nanoTime. They change security settings (ACL, auto users, XSRF protection) through
 * serversecurity and reset them in finally, so later tests run without them. rawGet sends a
 * request as if from a chosen loopback address, with an optional uid, so address rules can be
 * checked from one machine. Two tests read and change Users in this JVM through Boot to set up
 * state the pages can't.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;
import static priravik.server.TestServer.rawGet;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

/** Log in and log off, and the rules of MySpeedClient.doPermission. */
class LoginTest
{
	@Test
	void logsInAndOff() throws Exception
	{
		TestServer.Client c = new TestServer.Client();
		// With no login, an admin page redirects to the login page.
		assertEquals("/myspeed/login", c.get("/myspeed/admin").location);
		TestServer.Reply r = c.login("admin", "wrong");
		// A wrong password redirects with error=1, whose page says the login was incorrect.
		assertEquals("/myspeed/login?error=1", r.location);
		assertTrue(c.get(r.location).body.contains("incorrect"));

		// back to the page that asked for the login (with its empty query)
		r = c.login("admin", "admin");
		assertEquals("/myspeed/admin?", r.location);
		assertTrue(c.get(r.location).body.contains("Logged in as <b>admin</b>"));

		// Logging off redirects to /myspeed/admin, which then sends the client back to the login
		// page, showing the session is gone.
		assertEquals("/myspeed/admin", c.get("/myspeed/logoff").location);
		assertEquals("/myspeed/login", c.get("/myspeed/admin").location);
	}

	/** A request refused for want of a login is replayed after it: a GET by redirect, a POST by login_success.html. */
	@Test
	void replaysTheRequestSavedAtTheLogin() throws Exception
	{
		TestServer.Client c = new TestServer.Client();
		assertEquals("/myspeed/login", c.get("/myspeed/admin/user?user=admin").location);
		// The refused GET is replayed by redirecting to it, query included.
		assertEquals("/myspeed/admin/user?user=admin", c.login("admin", "admin").location);

		// The modulo keeps the name to at most five digits after the prefix.
		String name = "replay" + System.nanoTime() % 100000;
		new TestServer.Client().admin().newUser(name, "pw1", "mainmenu");
		c = new TestServer.Client();
		String post = form("action", "changesettings", "user", name, "lockout", "yes", "locktime", "7", "maxfails", "3");
		// The POST is refused for want of a login, and its form is kept for replay.
		assertEquals("/myspeed/login", c.post("/myspeed/admin/user?from=x", post).location);
		TestServer.Reply r = c.login("admin", "admin");
		// Status 200 rather than a redirect, because a POST can't be replayed by redirect. The
		// page re-posts the saved form, with its fields hidden, to the original action.
		assertEquals(200, r.status);
		assertTrue(r.body.contains("action=\"/myspeed/admin/user?from=x\""), r.body);
		assertTrue(r.body.contains("<input type=\"hidden\" name=\"locktime\" value=\"7\" />"), r.body);
		// Sending the form again while logged in applies it and redirects to userselect.
		assertEquals("/myspeed/admin/userselect", c.post("/myspeed/admin/user?from=x", post).location);
		assertTrue(c.get("/myspeed/admin/user?user=" + name).body.contains("name=\"locktime\" size=\"4\" value=\"7\""));
	}

	@Test
	void locksOutAfterFailedLoginsAndGoesToTheUsersLogonPage() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String name = "lock" + System.nanoTime() % 100000;
		admin.newUser(name, "right", "database");
		// The user is locked out after 2 failures, with a lock time of 5, and lands on
		// db/selecttemplate after logging in.
		admin.post("/myspeed/admin/user", form("action", "changesettings", "user", name, "lockout", "yes",
			"locktime", "5", "maxfails", "2", "logonpage", "db/selecttemplate"));

		TestServer.Client c = new TestServer.Client();
		// A correct login goes to the user's own logon page.
		assertEquals("/myspeed/db/selecttemplate", c.login(name, "right").location);
		c.get("/myspeed/logoff");
		c.login(name, "bad1");
		// One failure is below maxfails, so the user is not yet locked out.
		assertFalse(admin.get("/myspeed/admin/user?user=" + name).body.contains("<!-- --> <p><font color=\"red\">The user is locked out"));
		c.login(name, "bad2");
		// After the second failure even the right password is refused.
		assertEquals("/myspeed/login?error=1", c.login(name, "right").location);
		assertTrue(admin.get("/myspeed/admin/user?user=" + name).body.contains("<!-- --> <p><font color=\"red\">The user is locked out"));

		// once the lock-out is over, a single mistake doesn't lock the user out again
		Users users = Boot.getUsers(true);
		// Locking with a lock time of 0 leaves a lock-out that is already over. The time is then
		// set back to 5 and saved, so the next failure starts a fresh count.
		users.getUser(name).setLockoutTime(0);
		users.getUser(name).lockOut();
		users.getUser(name).setLockoutTime(5);
		users.save(null, null, null);
		c.login(name, "bad3");
		assertEquals("/myspeed/db/selecttemplate", c.login(name, "right").location);
	}

	/** ACL codes by client address: 4 denies, 3 asks for an admin, 6 for any login, 5 logs in as a user; the login page stays open. */
	@Test
	void aclCodesDecideByAddress() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String name = "acl" + System.nanoTime() % 100000;
		admin.newUser(name, "pw", "mainmenu");
		TestServer.Client user = new TestServer.Client();
		user.login(name, "pw");
		// Each CRLF-separated ACL line is code, address or address range, path or *, and a last
		// field.
		String acl = "4,127.0.0.21-127.0.0.21,/myspeed/hatest,-\r\n3,127.0.0.22,*,-\r\n6,127.0.0.23,*,-";
		try
		{
			admin.post("/myspeed/admin/serversecurity", form("acl", acl, "autousers", "5,127.0.0.24,*," + name));
			answers("HTTP/1.0 403", rawGet("127.0.0.21", "/myspeed/hatest", null));
			// An address no line names gets 404 for /myspeed/hatest, just as after the ACL is
			// cleared.
			answers("HTTP/1.0 404", rawGet("127.0.0.20", "/myspeed/hatest", null));

			// For code 3, no login or an ordinary user's uid is sent to the login page; the login
			// page itself and an admin's uid get 200.
			answers("Location: /myspeed/login\r\n", rawGet("127.0.0.22", "/myspeed/down.gif", null));
			answers("HTTP/1.0 200", rawGet("127.0.0.22", "/myspeed/login", null));
			answers("Location: /myspeed/login\r\n", rawGet("127.0.0.22", "/myspeed/down.gif", user.uid()));
			answers("HTTP/1.0 200", rawGet("127.0.0.22", "/myspeed/down.gif", admin.uid()));

			// For code 6, any logged-in user's uid is let through.
			answers("Location: /myspeed/login\r\n", rawGet("127.0.0.23", "/myspeed/down.gif", null));
			answers("HTTP/1.0 200", rawGet("127.0.0.23", "/myspeed/down.gif", user.uid()));

			// The address is logged in as the user with no uid, but userselect still sends it to
			// the login page.
			answers("Logged in as <b>" + name + "</b>", rawGet("127.0.0.24", "/myspeed/admin", null));
			answers("Location: /myspeed/login\r\n", rawGet("127.0.0.24", "/myspeed/admin/userselect", null));
		}
		finally
		{
			// Both settings are cleared, so later requests from these addresses are judged without
			// them.
			admin.post("/myspeed/admin/serversecurity", form("acl", "", "autousers", ""));
		}
		answers("HTTP/1.0 404", rawGet("127.0.0.21", "/myspeed/hatest", null));
	}

	private static void answers(String part, String response)
	{
		assertTrue(response.contains(part), response);
	}

	/** With XSRF protection on, an admin page opened from no page or another site's is refused. */
	@Test
	void xsrfProtectionChecksTheReferer() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		// The server's own origin, used as a Referer that counts as the same site.
		String host = "http://127.0.0.1:" + admin.m_port;
		admin.post("/myspeed/admin/serversecurity", form("xsrfprotect", "yes"));
		try
		{
			// With no Referer, the admin page is refused.
			assertTrue(admin.get("/myspeed/admin/userselect").body.contains("Request refused"));
			assertTrue(fromPage(admin, "/myspeed/admin/userselect", "http://other.example/x").contains("Request refused"));
			assertTrue(fromPage(admin, "/myspeed/admin/userselect", host + "/myspeed/admin").contains("New user"));
			// /myspeed/admin itself still opens without a Referer.
			assertTrue(admin.get("/myspeed/admin").body.contains("Logged in as"));
		}
		finally
		{
			// Turning protection off needs a same-site Referer, since the POST would otherwise be
			// refused. The body has no xsrfprotect field, and the check after finally shows that
			// this turns protection off.
			admin.send(HttpRequest.newBuilder(URI.create(host + "/myspeed/admin/serversecurity")).header("Referer", host + "/myspeed/admin/serversecurity")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("dbaccess=always")));
		}
		assertTrue(admin.get("/myspeed/admin/userselect").body.contains("New user"));
	}

	/** A page opened from the page at referer. */
	private static String fromPage(TestServer.Client c, String path, String referer) throws Exception
	{
		// Sends a GET for path on the client's port with the given Referer, using the client's own
		// session.
		return c.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + c.m_port + path)).header("Referer", referer)).body;
	}
}
