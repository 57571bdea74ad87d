package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The server of the tests: started once per test JVM as Boot.main starts it, on a free port with
 * a fresh install folder that holds dist/ and the built stand-in plugin and JDBC driver. Also the
 * browser, the requests and the waits that the tests share.
 */
public class TestServer
{
	/** A template key left unfilled in a page. */
	static final Pattern KEY = Pattern.compile("\\$[A-Za-z0-9_.]+\\$");

	static File root;
	public static int port;

	/** Starts the shared server (once); @return its port. */
	public static synchronized int start() throws Exception
	{
		if (root == null)
		{
			root = install();
			port = freePort();
			Boot.main(new String[] { root.toString(), "" + port });
			waitFor(port);
		}
		return port;
	}

	/** A fresh install folder: dist/ with the built stand-in plugin and JDBC driver. */
	public static File install() throws Exception
	{
		File dir = Files.createTempDirectory("priravik").toFile();
		copy(Path.of("dist"), dir.toPath());
		copy(Path.of("target/ext"), dir.toPath().resolve("ext"));
		Files.createDirectories(dir.toPath().resolve("plugins"));
		Files.copy(Path.of("target/speed.mcsplugin"), dir.toPath().resolve("plugins/speed.mcsplugin"));
		return dir;
	}

	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Another server in its own process, on the install dir and port, not waited for; destroy it when done. */
	public static Process exec(File dir, int port) throws Exception
	{
		return new ProcessBuilder("java", "-cp", "target/classes", "priravik.server.Boot", dir.toString(), "" + port)
			.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
	}

	/** As exec, once it serves its login page. */
	public static Process spawn(File dir, int port) throws Exception
	{
		Process p = exec(dir, port);
		waitFor(port);
		return p;
	}

	public static void waitFor(int port) throws Exception
	{
		poll(() -> new Client(port).get("/myspeed/login").status == 200, "the server on port " + port);
	}

	/** Waits until done (an I/O error counts as not yet), at most 60 s. */
	public static void poll(Callable<Boolean> done, String what) throws Exception
	{
		for (long until = System.currentTimeMillis() + 60000; ; Thread.sleep(100))
		{
			try
			{
				if (done.call())
					return;
			}
			catch (IOException e)
			{
			}
			if (System.currentTimeMillis() > until)
				throw new AssertionError("timed out waiting for " + what);
		}
	}

	static void copy(Path from, Path to) throws Exception
	{
		if (!Files.exists(from))
			return;
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) files::iterator)
			{
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static String form(String... kv) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(sb.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return sb.toString();
	}

	/** A query parameter of a URL, or null. */
	public static String param(String url, String name) throws Exception
	{
		for (String kv : url.substring(url.indexOf('?') + 1).split("&"))
			if (kv.startsWith(name + "="))
				return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
		return null;
	}

	/** A result posted to the shared server as a test client posts it; its record id. */
	public static long report(String... kv) throws Exception
	{
		return recordId(new Client().post("/myspeed/PriraVik/report", form(kv)));
	}

	/** The record id of an accepted result. */
	public static long recordId(Reply r)
	{
		assertTrue(r.status == 200 && r.body.startsWith("OK"), r.body);
		return Long.parseLong(r.body.replaceAll("(?s).*mssid=(\\d+).*", "$1"));
	}

	/**
	 * A request to the shared server sent from the local address src (127.x.y.z, so that ACL
	 * entries of a test touch no other client); the whole answer, or "" when the server closed
	 * without one.
	 */
	public static String raw(String src, String request) throws Exception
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

	/** A raw GET from src, with the session uid (none when null). */
	public static String rawGet(String src, String path, String uid) throws Exception
	{
		return raw(src, "GET " + path + " HTTP/1.0\r\n" + (uid == null ? "" : "Cookie: uid=" + uid + "\r\n") + "\r\n");
	}

	/** One answer: status, body, and the Location header of a redirect. */
	public static class Reply
	{
		public int status;
		public byte[] bytes;
		public String body;
		public String location;
	}

	/** A browser of the tests: keeps its cookies, follows no redirects. */
	public static class Client
	{
		final int m_port;
		final CookieManager cookies = new CookieManager();

		/** A browser of the shared server. */
		public Client() throws Exception
		{
			this(start());
		}

		public Client(int port)
		{
			m_port = port;
		}

		/** A path, or a URL of this server as a Location gives it. */
		public Reply get(String path) throws Exception
		{
			return send(HttpRequest.newBuilder(uri(path)).GET());
		}

		public Reply post(String path, String body) throws Exception
		{
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		public Reply post(String path, byte[] body) throws Exception
		{
			return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
		}

		/** A page that opened with 200 and every value filled; its body. */
		public String page(String path) throws Exception
		{
			Reply r = get(path);
			assertEquals(200, r.status, path);
			assertFalse(KEY.matcher(r.body).find(), path + " left a key: " + r.body);
			return r.body;
		}

		public Reply login(String user, String pass) throws Exception
		{
			return post("/myspeed/login", form("user", user, "pass", pass));
		}

		/** Logs in as the shipped administrator. */
		public Client admin() throws Exception
		{
			Reply r = login("admin", "admin");
			if (r.status != 302)
				throw new IllegalStateException("admin login failed: " + r.status);
			return this;
		}

		/** The session id (the uid cookie). */
		public String uid()
		{
			return cookies.getCookieStore().get(uri("/")).stream().filter(k -> k.getName().equals("uid")).findFirst().get().getValue();
		}

		/** A user made on the Users page, with the given rights fields set to yes. */
		public void newUser(String name, String pass, String... rights) throws Exception
		{
			StringBuilder f = new StringBuilder(form("action", "createuser,changeprivs", "user", name, "newpass1", pass));
			for (String r : rights)
				f.append('&').append(r).append("=yes");
			assertEquals("/myspeed/admin/userselect", post("/myspeed/admin/user", f.toString()).location);
		}

		/** A test definition made on the test pages that runs the speed plugin; its id. */
		public String newTest(String name) throws Exception
		{
			String id = param(post("/myspeed/admin/testmodify", form("friendlyname", name)).location, "testid");
			post("/myspeed/admin/testmodify", form("testid", id, "plugins.speed", "yes", "order", "aspeed"));
			return id;
		}

		/**
		 * A task-list agent made on the admin pages that polls every 2 s and has one task: numTests
		 * tests of the test definition spec against this server (with the more fields); its id.
		 */
		public String newAgent(String name, String spec, int numTests, String... more) throws Exception
		{
			Reply r = post("/myspeed/admin/rtacreate", form("friendlyname", name, "connectinterval", "2", "createtest", "yes"));
			assertEquals(302, r.status);
			String rtaid = param(r.location, "rtaid");
			page(r.location);
			String task = form("rtaid", rtaid, "testid", "new", "continuoustype", "single", "testspecid", spec, "testto", "**thisserver",
				"startdelay", "0", "numtests", "" + numTests, "delay", "0", "sendresultto", "thisserver");
			r = post("/myspeed/admin/rtatestmodify", task + (more.length > 0 ? "&" + form(more) : ""));
			assertEquals("/myspeed/admin/rtachangeworkload?rtaid=" + rtaid, r.location);
			return rtaid;
		}

		/** The id of the named running copy of an agent, as its program asks for it. */
		public String instance(String rtaid, String name) throws Exception
		{
			Reply r = get("/myspeed/rta/getinstanceid?rtaid=" + rtaid + "&instancename=" + name);
			assertEquals(200, r.status);
			return r.body.trim();
		}

		/** The work order of an instance, as it polls for it. */
		public String tasks(String instid) throws Exception
		{
			return get("/myspeed/rta/tasks?instanceid=" + instid + "&pver=2&machinename=m1&local=n").body;
		}

		private URI uri(String path)
		{
			return URI.create("http://127.0.0.1:" + m_port + path.replaceFirst("^http://[^/]*", ""));
		}

		public Reply send(HttpRequest.Builder b) throws Exception
		{
			// a client a request: the server closes each connection, which a pooled one would not see
			HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies)
				.followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();
			HttpResponse<byte[]> res = http.send(b.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofByteArray());
			Reply r = new Reply();
			r.status = res.statusCode();
			r.bytes = res.body();
			r.body = new String(r.bytes, StandardCharsets.ISO_8859_1);
			r.location = res.headers().firstValue("Location").orElse(null);
			return r;
		}
	}
}
