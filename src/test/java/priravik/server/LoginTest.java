package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Log in and log off, and the rules of MySpeedClient.doPermission. */
class LoginTest
{
	/**
	 * A request sent from the local address src (127.x.y.z, so that ACL entries of a test touch
	 * no other client); the whole answer, or "" when the server closed without one.
	 */
	static String raw(String src, int port, String request) throws Exception
	{
		try (Socket s = new Socket())
		{
			s.bind(new InetSocketAddress(InetAddress.getByName(src), 0));
			s.connect(new InetSocketAddress("127.0.0.1", port), 10000);
			s.setSoTimeout(30000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = s.getInputStream();
			byte[] buf = new byte[8192];
			try
			{
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
			catch (java.net.SocketException e)
			{
			}
			return out.toString(StandardCharsets.ISO_8859_1);
		}
	}

	static String get(String src, String path, String uid) throws Exception
	{
		return raw(src, TestServer.port, "GET " + path + " HTTP/1.0\r\n" + (uid == null ? "" : "Cookie: uid=" + uid + "\r\n") + "\r\n");
	}

	/** The session id of a client (its uid cookie). */
	static String uid(TestServer.Client c)
	{
		return c.cookies.getCookieStore().get(URI.create("http://127.0.0.1:" + c.m_port + "/")).stream()
			.filter(k -> k.getName().equals("uid")).findFirst().get().getValue();
	}

	/** A user made on the Users page, with the given rights fields set to yes. */
	static void createUser(TestServer.Client admin, String name, String pass, String... rights) throws Exception
	{
		StringBuilder f = new StringBuilder(form("action", "createuser,changeprivs", "user", name, "newpass1", pass));
		for (String r : rights)
			f.append('&').append(r).append("=yes");
		TestServer.Reply r = admin.post("/myspeed/admin/user", f.toString());
		assertEquals("/myspeed/admin/userselect", r.location);
	}

	@Test
	void logsInAndOff() throws Exception
	{
		TestServer.Client c = new TestServer.Client();
		assertEquals("/myspeed/login", c.get("/myspeed/admin").location);
		TestServer.Reply r = c.post("/myspeed/login", form("user", "admin", "pass", "wrong"));
		assertEquals("/myspeed/login?error=1", r.location);
		assertTrue(c.get(r.location).body.contains("incorrect"));

		// back to the page that asked for the login (with its empty query)
		r = c.post("/myspeed/login", form("user", "admin", "pass", "admin"));
		assertEquals("/myspeed/admin?", r.location);
		assertTrue(c.get(r.location).body.contains("Logged in as <b>admin</b>"));

		assertEquals("/myspeed/admin", c.get("/myspeed/logoff").location);
		assertEquals("/myspeed/login", c.get("/myspeed/admin").location);
	}

	/** A request refused for want of a login is replayed after it: a GET by redirect, a POST by login_success.html. */
	@Test
	void replaysTheRequestSavedAtTheLogin() throws Exception
	{
		TestServer.Client c = new TestServer.Client();
		assertEquals("/myspeed/login", c.get("/myspeed/admin/user?user=admin").location);
		assertEquals("/myspeed/admin/user?user=admin", c.post("/myspeed/login", form("user", "admin", "pass", "admin")).location);

		String name = "replay" + System.nanoTime() % 100000;
		createUser(new TestServer.Client().admin(), name, "pw1", "mainmenu");
		c = new TestServer.Client();
		String post = form("action", "changesettings", "user", name, "lockout", "yes", "locktime", "7", "maxfails", "3");
		assertEquals("/myspeed/login", c.post("/myspeed/admin/user?from=x", post).location);
		TestServer.Reply r = c.post("/myspeed/login", form("user", "admin", "pass", "admin"));
		assertEquals(200, r.status);
		assertTrue(r.body.contains("action=\"/myspeed/admin/user?from=x\""), r.body);
		assertTrue(r.body.contains("<input type=\"hidden\" name=\"locktime\" value=\"7\" />"), r.body);
		assertEquals("/myspeed/admin/userselect", c.post("/myspeed/admin/user?from=x", post).location);
		assertTrue(c.get("/myspeed/admin/user?user=" + name).body.contains("name=\"locktime\" size=\"4\" value=\"7\""));
	}

	@Test
	void locksOutAfterFailedLoginsAndGoesToTheUsersLogonPage() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String name = "lock" + System.nanoTime() % 100000;
		createUser(admin, name, "right", "database");
		admin.post("/myspeed/admin/user", form("action", "changesettings", "user", name, "lockout", "yes",
			"locktime", "5", "maxfails", "2", "logonpage", "db/selecttemplate"));

		TestServer.Client c = new TestServer.Client();
		assertEquals("/myspeed/db/selecttemplate", c.post("/myspeed/login", form("user", name, "pass", "right")).location);
		c.get("/myspeed/logoff");
		c.post("/myspeed/login", form("user", name, "pass", "bad1"));
		assertFalse(admin.get("/myspeed/admin/user?user=" + name).body.contains("<!-- --> <p><font color=\"red\">The user is locked out"));
		c.post("/myspeed/login", form("user", name, "pass", "bad2"));
		assertEquals("/myspeed/login?error=1", c.post("/myspeed/login", form("user", name, "pass", "right")).location);
		assertTrue(admin.get("/myspeed/admin/user?user=" + name).body.contains("<!-- --> <p><font color=\"red\">The user is locked out"));
	}

	/** ACL codes by client address: 4 denies, 3 asks for an admin, 6 for any login, 5 logs in as a user; the login page stays open. */
	@Test
	void aclCodesDecideByAddress() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String name = "acl" + System.nanoTime() % 100000;
		createUser(admin, name, "pw", "mainmenu");
		TestServer.Client user = new TestServer.Client();
		user.post("/myspeed/login", form("user", name, "pass", "pw"));
		String acl = "4,127.0.0.21-127.0.0.21,/myspeed/hatest,-\r\n3,127.0.0.22,*,-\r\n6,127.0.0.23,*,-";
		try
		{
			admin.post("/myspeed/admin/serversecurity", form("acl", acl, "autousers", "5,127.0.0.24,*," + name));
			answers("HTTP/1.0 403", get("127.0.0.21", "/myspeed/hatest", null));
			answers("HTTP/1.0 404", get("127.0.0.20", "/myspeed/hatest", null));

			answers("Location: /myspeed/login\r\n", get("127.0.0.22", "/myspeed/down.gif", null));
			answers("HTTP/1.0 200", get("127.0.0.22", "/myspeed/login", null));
			answers("Location: /myspeed/login\r\n", get("127.0.0.22", "/myspeed/down.gif", uid(user)));
			answers("HTTP/1.0 200", get("127.0.0.22", "/myspeed/down.gif", uid(admin)));

			answers("Location: /myspeed/login\r\n", get("127.0.0.23", "/myspeed/down.gif", null));
			answers("HTTP/1.0 200", get("127.0.0.23", "/myspeed/down.gif", uid(user)));

			answers("Logged in as <b>" + name + "</b>", get("127.0.0.24", "/myspeed/admin", null));
			answers("Location: /myspeed/login\r\n", get("127.0.0.24", "/myspeed/admin/userselect", null));
		}
		finally
		{
			admin.post("/myspeed/admin/serversecurity", form("acl", "", "autousers", ""));
		}
		answers("HTTP/1.0 404", get("127.0.0.21", "/myspeed/hatest", null));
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
		String host = "http://127.0.0.1:" + admin.m_port;
		admin.post("/myspeed/admin/serversecurity", form("xsrfprotect", "yes"));
		try
		{
			assertTrue(admin.get("/myspeed/admin/userselect").body.contains("Request refused"));
			assertTrue(send(admin, "/myspeed/admin/userselect", "http://other.example/x").contains("Request refused"));
			assertTrue(send(admin, "/myspeed/admin/userselect", host + "/myspeed/admin").contains("New user"));
			assertTrue(admin.get("/myspeed/admin").body.contains("Logged in as"));
		}
		finally
		{
			admin.send(HttpRequest.newBuilder(URI.create(host + "/myspeed/admin/serversecurity")).header("Referer", host + "/myspeed/admin/serversecurity")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("dbaccess=always")));
		}
		assertTrue(admin.get("/myspeed/admin/userselect").body.contains("New user"));
	}

	private static String send(TestServer.Client c, String path, String referer) throws Exception
	{
		return c.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + c.m_port + path)).header("Referer", referer)).body;
	}
}
