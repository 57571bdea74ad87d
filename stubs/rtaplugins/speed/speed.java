// STAND-IN for the agent half of the maker's "speed" test plugin, which can't be had: a real
// measurement against the target server, through the test endpoints of the server half
// (stubs/mssplugins/speed):
//   latency:  speed.pings (server option, default 5) GETs of /myspeed/llplugin/speed/ping, mean ms
//   download: GET /myspeed/llplugin/speed/download (speed.downloadbytes, the server's default size)
//   upload:   POST of speed.uploadbytes bytes (server option, default 1 MB) to /upload.bin, the
//             server's route that reads a whole body (its low-level upload endpoint can miss the
//             body bytes that the server has already buffered with the request head)
// Results: speed.latency (ms), speed.download and speed.upload (kbit/s); detail.latency (the single
// readings), detail.downloadbytes, detail.uploadbytes. Test options: host (host[:port] to test
// instead of the agent's target), interval (ms at least between the starts of one task's tests),
// duration (seconds the test may take, default 120).
// Packed alone as speedrtaplugin.jar (class rtaplugins.speed.speed), which the server serves from
// <speed plugin folder>/rta/ and the agent loads (priravik.rta.RTAPlugins).
package rtaplugins.speed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import priravik.rta.AgentTest;
import priravik.rta.ErrorCode;
import priravik.rta.RTAPlugin;
import priravik.rta.RTAPluginTest;

public class speed implements RTAPlugin
{
	/** When the latest test of each task started, by task id. */
	private Hashtable m_starts = new Hashtable();

	public String getName()
	{
		return "speed";
	}

	public String getTestName()
	{
		return "speed test";
	}

	public RTAPluginTest startTest(AgentTest test, Hashtable options)
	{
		Long last = (Long) m_starts.get(test.getId());
		long wait = last == null ? 0 : last.longValue() + SpeedTest.number((String) options.get("interval"), 0) - System.currentTimeMillis();
		try { Thread.sleep(Math.max(0, wait)); } catch (InterruptedException e) { }
		m_starts.put(test.getId(), Long.valueOf(System.currentTimeMillis()));
		SpeedTest t = new SpeedTest(test, options);
		new Thread(t, "MCSRA-SpeedTest").start();
		return t;
	}

	public void shutdown()
	{
	}

	static class SpeedTest implements RTAPluginTest, Runnable
	{
		private static final String BASE = "/myspeed/llplugin/speed";

		private String m_host;
		private int m_port;
		private int m_nPings;
		private int m_nUploadBytes;
		private int m_nTimeout = 120;
		private volatile boolean m_bStop;
		private volatile int m_nPercent;
		private volatile ErrorCode m_error;
		private StringBuffer m_results = new StringBuffer();
		private StringBuffer m_detail = new StringBuffer();
		private StringBuffer m_log = new StringBuffer();

		SpeedTest(AgentTest test, Hashtable options)
		{
			m_host = test.getTargetHost();
			m_port = test.getTargetHTTPPort();
			String host = (String) options.get("host");
			if (host != null && host.trim().length() > 0)
			{
				host = host.trim();
				if (host.indexOf("://") >= 0)
					host = host.substring(host.indexOf("://") + 3);
				if (host.indexOf('/') >= 0)
					host = host.substring(0, host.indexOf('/'));
				int i = host.indexOf(':');
				m_port = i > 0 ? Integer.parseInt(host.substring(i + 1)) : 80;
				m_host = i > 0 ? host.substring(0, i) : host;
			}
			m_nPings = number(test.getServerOption("speed.pings"), 5);
			m_nUploadBytes = number(test.getServerOption("speed.uploadbytes"), 1024 * 1024);
			m_nTimeout = number((String) options.get("duration"), m_nTimeout);
		}

		private static int number(String s, int def)
		{
			try
			{
				int n = Integer.parseInt(s.trim());
				return n > 0 ? n : def;
			}
			catch (Exception e)
			{
				return def;
			}
		}

		public void run()
		{
			try
			{
				log("speed test to " + m_host + ":" + m_port);
				latency();
				m_nPercent = 10;
				if (!m_bStop)
					download();
				m_nPercent = 55;
				if (!m_bStop)
					upload();
			}
			catch (java.net.ConnectException e)
			{
				m_error = new ErrorCode(16777225, "Cannot connect to '" + m_host + ":" + m_port + "' for testing");
			}
			catch (Exception e)
			{
				log("error: " + e);
				m_error = new ErrorCode(16777224, "Error " + e + " occurred whilst performing the speed test");
			}
			m_nPercent = 100;
		}

		/** Mean time of the pings, in ms. */
		private void latency() throws Exception
		{
			long total = 0;
			StringBuffer readings = new StringBuffer();
			byte[] buf = new byte[256];
			for (int i = 0; i < m_nPings && !m_bStop; i++)
			{
				long t0 = System.nanoTime();
				HttpURLConnection uc = open(BASE + "/ping");
				InputStream in = uc.getInputStream();
				while (in.read(buf) > 0)
					;
				in.close();
				long ns = System.nanoTime() - t0;
				total += ns;
				readings.append(i == 0 ? "" : ",").append(Math.round(ns / 1e6));
			}
			long ms = Math.round(total / 1e6 / Math.max(1, m_nPings));
			log("latency: " + ms + " ms (" + readings + ")");
			result("latency", ms);
			detail("latency", readings.toString());
		}

		/** Download speed in kbit/s. */
		private void download() throws Exception
		{
			long bytes = 0;
			byte[] buf = new byte[65536];
			long t0 = System.nanoTime();
			HttpURLConnection uc = open(BASE + "/download");
			InputStream in = uc.getInputStream();
			try
			{
				int n;
				while (!m_bStop && (n = in.read(buf)) > 0)
					bytes += n;
			}
			finally
			{
				in.close();
			}
			long ns = System.nanoTime() - t0;
			if (bytes == 0)
				throw new Exception("the server sent no data");
			long kbps = kbps(bytes, ns);
			log("download: " + bytes + " bytes in " + (ns / 1000000L) + " ms = " + kbps + " kbit/s");
			result("download", kbps);
			detail("downloadbytes", "" + bytes);
		}

		/** Upload speed in kbit/s. */
		private void upload() throws Exception
		{
			byte[] body = new byte[m_nUploadBytes];
			for (int i = 0; i < body.length; i++)
				body[i] = (byte) ('a' + i % 26);
			long t0 = System.nanoTime();
			HttpURLConnection uc = open("/upload.bin");
			uc.setDoOutput(true);
			uc.setRequestMethod("POST");
			uc.setFixedLengthStreamingMode(body.length);
			OutputStream out = uc.getOutputStream();
			for (int off = 0; off < body.length && !m_bStop; off += 65536)
				out.write(body, off, Math.min(65536, body.length - off));
			out.close();
			// the server answers once it has read the whole body (404 when it has no upload.bin)
			uc.getResponseCode();
			InputStream in = uc.getErrorStream() != null ? uc.getErrorStream() : uc.getInputStream();
			byte[] buf = new byte[8192];
			while (in.read(buf) > 0)
				;
			in.close();
			long ns = System.nanoTime() - t0;
			long kbps = kbps(body.length, ns);
			log("upload: " + body.length + " bytes in " + (ns / 1000000L) + " ms = " + kbps + " kbit/s");
			result("upload", kbps);
			detail("uploadbytes", "" + body.length);
		}

		private HttpURLConnection open(String path) throws Exception
		{
			HttpURLConnection uc = (HttpURLConnection) new URL("http", m_host, m_port, path).openConnection();
			uc.setUseCaches(false);
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(m_nTimeout * 1000);
			return uc;
		}

		private static long kbps(long bytes, long nanos)
		{
			return nanos <= 0 ? 0 : Math.round(bytes * 8.0 * 1e6 / nanos);
		}

		private synchronized void result(String field, long value)
		{
			m_results.append("&speed.").append(field).append('=').append(value);
		}

		private synchronized void detail(String key, String value)
		{
			m_detail.append("&detail.").append(key).append('=').append(value);
		}

		private synchronized void log(String s)
		{
			m_log.append(s).append("\r\n");
		}

		public int getTestTimeout()
		{
			return m_nTimeout;
		}

		public int getPercentComplete()
		{
			return m_nPercent;
		}

		public boolean isFlagEarlyResults()
		{
			return false;
		}

		public boolean isFlagIntermediateResults()
		{
			return true;
		}

		public synchronized String getResults()
		{
			return m_results.length() == 0 ? null : m_results.toString();
		}

		public synchronized String getDetailResults()
		{
			return m_detail.length() == 0 ? null : m_detail.toString();
		}

		public synchronized String getLog()
		{
			return m_log.toString();
		}

		public String getTargetHost()
		{
			return m_host;
		}

		public ErrorCode getErrorCode()
		{
			return m_error;
		}

		public void stop()
		{
			m_bStop = true;
		}
	}
}
