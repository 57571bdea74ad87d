/*
 * STAND-IN for the maker's speed test plugin, a separate product of the maker that can't be had.
 * It is small and does real work: the server half of a connection speed test, as a monitoring
 * plugin ("speed", database mask 1).
 *
 * Test endpoints, served on the server's own port through the low-level plugin route (the
 * connection closes after each answer; none while the licence doesn't enable the plugin):
 *   GET  /myspeed/llplugin/speed/ping             -> 200 text/plain "pong"
 *   GET  /myspeed/llplugin/speed/download?bytes=N -> 200 application/octet-stream, N bytes
 *                                                    (N defaults to speed.downloadbytes)
 * (an upload is timed by posting to /upload.bin, whose route reads the whole body).
 * A test client times these and posts its result to /myspeed/PriraVik/report with plugin=speed
 * and the database fields speed.download and speed.upload (kbit/s) and speed.latency (ms);
 * detail.downloadbytes / detail.uploadbytes (bytes moved) and, per field, detail.<field> = the
 * single readings comma-separated (e.g. detail.latency=12,14,11) go to the detail file.
 *
 * Server options (sent to test clients in /myspeed/PriraVik/mss, set on the server setup page
 * with the same field names, kept in storage/speed.ini): speed.downloadbytes,
 * speed.uploadbytes, speed.pings (number of pings for the latency).
 *
 * As a monitoring test (test spec options): host (the host[:port] of the server to test, none:
 * the agent's target), interval (ms between tests), duration (seconds at most per test).
 *
 * Files beside this class in the plugin: www/testspeedlg.png (admin home icon) and the page
 * sections templates/<page>/<KEY>.html that HTML puts into the pages (server setup, applet
 * config, test definition and monitoring task, test result).
 */
package mssplugins.speed;

import com.visualware.io.IO;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.Vector;

import priravik.server.AppletConfigField;
import priravik.server.Boot;
import priravik.server.DatabaseField;
import priravik.server.DetailFile;
import priravik.server.HttpResponse;
import priravik.server.IMonitorPlugin;
import priravik.server.KeyValueLine;
import priravik.server.MySpeedClient;
import priravik.server.TestSpecConfigField;

public class speed extends IMonitorPlugin
{
	private static final String[] OPTIONS = { "speed.downloadbytes", "speed.uploadbytes", "speed.pings" };
	private static final int[] OPTION_DEFAULTS = { 4000000, 1000000, 5 };

	/** what the download sends, over and over: random, so that nothing on the way compresses it */
	private static final byte[] g_data = new byte[65536];
	static
	{
		new Random(1).nextBytes(g_data);
	}

	private int[] m_options = OPTION_DEFAULTS.clone();

	public String getName() { return "speed"; }
	public short getDatabaseMask() { return 1; }
	public String getDescription() { return "Measures the download and upload speed and the latency of a connection to a server."; }
	public String getDisplayName() { return "Speed Test"; }
	public String getShortDisplayName() { return "Speed"; }
	public int getBuildNumber() { return 1; }
	public int getMinRequiredServerVersion() { return 1; }
	public String getAgentTestFriendlyName() { return "speed"; }

	public String getHostTestConfigName() { return "host"; }
	public String getIntervalTestConfigName() { return "interval"; }
	public String getDurationTestConfigName() { return "duration"; }

	protected boolean startup()
	{
		loadOptions();
		return true;
	}

	protected boolean shutdown()
	{
		return true;
	}

	/** The test endpoints ride on the server's own port, so there is no server of its own. */
	public boolean startServer() { return true; }
	public boolean stopServer() { return true; }
	public void reconfigureServer() { }

	/** The substitutions of the server setup page: SPEEDDOWNLOADBYTES, SPEEDUPLOADBYTES, SPEEDPINGS. */
	public String[][] getServerConfig()
	{
		String[] keys = new String[OPTIONS.length];
		String[] values = new String[OPTIONS.length];
		for (int i = 0; i < OPTIONS.length; i++)
		{
			keys[i] = OPTIONS[i].replace(".", "").toUpperCase();
			values[i] = "" + m_options[i];
		}
		return new String[][] { keys, values };
	}

	/** Takes the options named as in getMSSOptions (the setup page's fields, a satellite's options). */
	public void setServerConfig(KeyValueLine config)
	{
		boolean bChanged = false;
		for (int i = 0; i < OPTIONS.length; i++)
		{
			String v = config.get(OPTIONS[i]);
			int n = -1;
			try { n = Integer.parseInt(v.trim()); } catch (Exception e) { }
			if (n > 0 && n != m_options[i])
			{
				m_options[i] = n;
				bChanged = true;
			}
		}
		if (bChanged)
			saveOptions();
	}

	public Object[][] getMSSOptions()
	{
		Object[] values = new Object[OPTIONS.length];
		for (int i = 0; i < OPTIONS.length; i++)
			values[i] = Integer.valueOf(m_options[i]);
		return new Object[][] { OPTIONS.clone(), values };
	}

	/** No pages of its own: the test endpoints are on the low-level route. */
	public HttpResponse getHttpResponse(MySpeedClient client, String path, KeyValueLine headers, Vector parameters, Vector cookies)
	{
		return null;
	}

	/**
	 * @param path the rest of the path after /llplugin/speed
	 * @param args the query arguments
	 * @param header the request's header lines
	 * @return null (not answered) while the licence doesn't enable this plugin
	 */
	public HttpResponse getLowLevelHttpResponse(MySpeedClient client, String path, KeyValueLine args,
			Vector header, Socket socket, InputStream in, OutputStream out)
	{
		if (!isEnabled())
			return null;
		try
		{
			if ("/ping".equals(path))
			{
				byte[] pong = "pong".getBytes();
				return answer(out, "text/plain", pong.length, pong);
			}
			if ("/download".equals(path))
			{
				long n = m_options[0];
				try { n = Long.parseLong(args.get("bytes").trim()); } catch (Exception e) { }
				if (n < 0) n = 0;
				HttpResponse r = answer(out, "application/octet-stream", n, null);
				for (long left = n; left > 0; left -= g_data.length)
					out.write(g_data, 0, (int) Math.min(left, g_data.length));
				out.flush();
				r.bytesWritten += (int) n;
				return r;
			}
		}
		catch (Exception e)
		{
			Boot.appLog("speed: " + path + ": " + e);
			HttpResponse r = new HttpResponse();
			r.responseCode = 500;
			return r;
		}
		return null;
	}

	/** Writes the status line and headers (and the body, if given). */
	private static HttpResponse answer(OutputStream out, String type, long length, byte[] body) throws java.io.IOException
	{
		byte[] head = ("HTTP/1.0 200 OK\r\nServer: " + Boot.appNameVer() + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes();
		out.write(head);
		if (body != null)
			out.write(body);
		out.flush();
		HttpResponse r = new HttpResponse();
		r.responseCode = 200;
		r.bytesWritten = head.length + (body == null ? 0 : body.length);
		return r;
	}

	public TestSpecConfigField[] getTestSpecConfigFields()
	{
		return new TestSpecConfigField[] {
			new TestSpecConfigField(getName(), "host", 1, ""),
			new TestSpecConfigField(getName(), "interval", 1, "300000"),
			new TestSpecConfigField(getName(), "duration", 1, "120"),
		};
	}

	protected DatabaseField[] getDatabaseFields()
	{
		return new DatabaseField[] {
			field("download", "Download speed", "kbps", true),
			field("upload", "Upload speed", "kbps", true),
			field("latency", "Latency", "ms", false),
		};
	}

	/** A whole-number field. */
	private DatabaseField field(String iname, String name, String units, boolean bHigherIsBetter)
	{
		DatabaseField f = new DatabaseField(this, iname, name, name, "", (short) 2, 0, 0, true, 0);
		f.units = units;
		f.bHigherIsBetter = bHigherIsBetter;
		f.nDivisor = 1;
		return f;
	}

	/** SPEEDDOWNLOADBYTES and SPEEDUPLOADBYTES: the bytes that the test moved. */
	public String[][] getDatabaseResultSubstitutions(DetailFile values, boolean forExport)
	{
		return new String[][] {
			{ "SPEEDDOWNLOADBYTES", "SPEEDUPLOADBYTES" },
			{ values == null ? "" : values.getKey("downloadbytes", ""), values == null ? "" : values.getKey("uploadbytes", "") },
		};
	}

	public String[] getAppletTabs() { return new String[] { "Speed" }; }
	public String[] getAppletTests() { return new String[] { "download", "upload", "latency" }; }

	public AppletConfigField[] getAppletConfigFields()
	{
		return new AppletConfigField[] {
			new AppletConfigField("speed.title", AppletConfigField.TYPE_TEXT, "Speed Test"),
			new AppletConfigField("speed.autostart", AppletConfigField.TYPE_YESNO, "no"),
		};
	}

	private File getOptionsFile()
	{
		return new File(Boot.storageDir(), "speed.ini");
	}

	private void loadOptions()
	{
		String[] lines = IO.readFileLines(getOptionsFile().toString());
		for (int l = 0; lines != null && l < lines.length; l++)
		{
			int eq = lines[l].indexOf('=');
			for (int i = 0; eq > 0 && i < OPTIONS.length; i++)
				if (OPTIONS[i].equals(lines[l].substring(0, eq)))
					try { m_options[i] = Integer.parseInt(lines[l].substring(eq + 1).trim()); } catch (Exception e) { }
		}
	}

	private void saveOptions()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < OPTIONS.length; i++)
			sb.append(OPTIONS[i]).append('=').append(m_options[i]).append("\r\n");
		IO.writeFileLine(getOptionsFile().toString(), sb.toString());
	}
}
