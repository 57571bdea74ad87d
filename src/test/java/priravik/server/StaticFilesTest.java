/*
 * Drives the shared server through its static file handling, its request-line checks and its
 * plugin paths. It checks both the parsed replies of TestServer.Client and the raw text that raw
 * returns.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The framework: static files, the index page, `..`, HEAD and other verbs, plugin pass-through. */
class StaticFilesTest
{
	/**
	 * Starts the shared server before sending, since TestServer.raw needs its port and may be the
	 * first call of a test.
	 */
	static String raw(String request) throws Exception
	{
		TestServer.start();
		return TestServer.raw("127.0.0.1", request);
	}

	@Test
	void servesFilesFromEachFolder() throws Exception
	{
		TestServer.Client c = new TestServer.Client();
		byte[] gif = Files.readAllBytes(Path.of("dist/www/down.gif"));
		// The same gif answers under /myspeed/ and at the root, and both must match the dist copy
		// byte for byte.
		assertArrayEquals(gif, c.get("/myspeed/down.gif").bytes);
		assertArrayEquals(gif, c.get("/down.gif").bytes);
		assertTrue(raw("GET /myspeed/down.gif HTTP/1.0\r\n\r\n").contains("Content-Type: image/gif\r\n"));
		// A file from the speed plugin's www folder is served under /myspeed/ as well.
		assertArrayEquals(Files.readAllBytes(new File(Boot.pluginsDir(), "speed/www/testspeedlg.png").toPath()), c.get("/myspeed/testspeedlg.png").bytes);
		// login.html is served as it stands on disk, so its template key is still in the body.
		assertTrue(c.get("/myspeed/login.html").body.contains("$WARNINGMESSAGE$"));
		assertEquals(404, c.get("/myspeed/nosuchfile.gif").status);

		// a published page is found without its .html
		File page = new File(Boot.publishDir(), "hapage.html");
		Files.writeString(page.toPath(), "<p>published</p>");
		try
		{
			assertEquals("<p>published</p>", c.get("/myspeed/hapage").body);
		}
		finally
		{
			page.delete();
		}

		// The If-Modified-Since date is the file's own modification time, formatted by
		// MySpeedClient.toGMT, so the server must answer 304.
		String r = raw("GET /myspeed/down.gif HTTP/1.0\r\nIf-Modified-Since: " + MySpeedClient.toGMT(new java.util.Date(new File(Boot.wwwDir(), "down.gif").lastModified())) + "\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.0 304"), r);

		assertTrue(c.get("/").body.contains("Connection test server"));
		assertTrue(c.get("/myspeed/index.html").body.contains("Connection test server"));
	}

	/** A request line with ".." is dropped unanswered; HEAD gets an empty 200; other verbs 403. */
	@Test
	void refusesParentPathsAndOtherVerbs() throws Exception
	{
		assertEquals("", raw("GET /myspeed/x/../../storage/users.db HTTP/1.0\r\n\r\n"));
		assertEquals("", raw("GET /myspeed\\..\\storage\\users.db HTTP/1.0\r\n\r\n"));

		String r = raw("HEAD /myspeed/admin/userselect HTTP/1.0\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.0 200") && r.contains("Content-Type: text/html") && r.endsWith("\r\n\r\n"), r);
		r = raw("PUT /myspeed/down.gif HTTP/1.1\r\nConnection: Keep-Alive\r\n\r\n");
		// The 403 does not echo the Keep-Alive that the request asked for.
		assertTrue(r.startsWith("HTTP/1.0 403") && !r.contains("Keep-Alive"), r);
	}

	/** /myspeed/llplugin/<name>/ hands the socket to the plugin; /myspeed/plugin/<id>/ asks it for a page. */
	@Test
	void passesPluginPathsToThePlugin() throws Exception
	{
		TestServer.Client c = new TestServer.Client();
		assertEquals("pong", c.get("/myspeed/llplugin/speed/ping").body);
		assertEquals(404, c.get("/myspeed/llplugin/nosuch/ping").status);
		assertEquals(404, c.get("/myspeed/plugin/speed/nosuchpage").status);
		assertEquals(404, c.get("/myspeed/plugin/nosuch/x").status);
	}
}
