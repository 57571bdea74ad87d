package priravik.server;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * The server of the tests: started once per test JVM as Boot.main starts it, on a free port with
 * a fresh install folder that holds dist/ and the built stand-in plugin and JDBC driver.
 */
public class TestServer
{
	static File root;
	static int port;

	static synchronized void start() throws Exception
	{
		if (root != null)
			return;
		root = install();
		port = freePort();
		Boot.main(new String[] { root.toString(), "" + port });
		waitFor(port);
	}

	/** A fresh install folder: dist/ with the built stand-in plugin and JDBC driver. */
	static File install() throws Exception
	{
		File dir = Files.createTempDirectory("priravik").toFile();
		copy(Path.of("dist"), dir.toPath());
		copy(Path.of("target/ext"), dir.toPath().resolve("ext"));
		Files.createDirectories(dir.toPath().resolve("plugins"));
		Files.copy(Path.of("target/speed.mcsplugin"), dir.toPath().resolve("plugins/speed.mcsplugin"));
		return dir;
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Another server in its own process, on the install dir and port; destroy it when done. */
	static Process spawn(File dir, int port) throws Exception
	{
		Process p = new ProcessBuilder("java", "-cp", "target/classes", "priravik.server.Boot", dir.toString(), "" + port)
			.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		waitFor(port);
		return p;
	}

	static void waitFor(int port) throws Exception
	{
		long until = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < until)
		{
			try
			{
				if (new Client(port).get("/myspeed/login").status == 200)
					return;
			}
			catch (Exception e)
			{
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("the server on port " + port + " did not start");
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

	static String form(String... kv) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(sb.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return sb.toString();
	}

	/** One answer: status, body, and the Location header of a redirect. */
	static class Reply
	{
		int status;
		byte[] bytes;
		String body;
		String location;
	}

	/** A browser of the tests: keeps its cookies, follows no redirects. */
	static class Client
	{
		final int m_port;
		final CookieManager cookies = new CookieManager();

		/** A browser of the shared server. */
		Client() throws Exception
		{
			start();
			m_port = port;
		}

		Client(int port)
		{
			m_port = port;
		}

		Reply get(String path) throws Exception
		{
			return send(HttpRequest.newBuilder(uri(path)).GET());
		}

		Reply post(String path, String body) throws Exception
		{
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		Reply post(String path, byte[] body) throws Exception
		{
			return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
		}

		/** Logs in as the shipped administrator. */
		Client admin() throws Exception
		{
			get("/myspeed/login");
			Reply r = post("/myspeed/login", form("user", "admin", "pass", "admin"));
			if (r.status != 302)
				throw new IllegalStateException("admin login failed: " + r.status);
			return this;
		}

		private URI uri(String path)
		{
			return URI.create("http://127.0.0.1:" + m_port + path);
		}

		Reply send(HttpRequest.Builder b) throws Exception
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
