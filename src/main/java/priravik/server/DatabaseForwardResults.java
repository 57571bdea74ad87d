package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DatabaseForwardResults is used both as a methods container and as a runnable
 * to forward results to a back-end server.  Results are held in a queue and read by
 * a thread.  If the thread is down, it is started.  Results that cannot be sent
 * are cached in a file and sent once the server can be reached again.
 */
public class DatabaseForwardResults
	implements Runnable
{
	private final static File CACHE_FILE = new File(Boot.storageDir(), "forward.cache");
	private static Thread g_thread;
	private static Vector g_forward = new Vector();
	private static boolean g_bRun;

	private static long g_lLastError;
	private static String g_lastServer;
	private static Object g_cacheLock = new Object();

	public static void addResults(String reportType, String reportParams)
	{
		g_forward.addElement(new String[] { reportType, reportParams });
		poke();
	}
	
	private synchronized static void poke()
	{
		if (g_thread == null) {
			g_thread = new Thread(new DatabaseForwardResults(), "MSS-ForwardDB");
			g_bRun = true;
			g_thread.start();
		} else {
			synchronized (g_thread) {
				g_thread.notifyAll();
			}
		}
	}
	
	public void shutdown()
	{
		g_bRun = false;
		try { g_thread.interrupt(); } catch (Exception e) {}
		try { g_thread.join(1000 * 8); } catch (Exception e) {}
	}
	
	public void run()
	{
		try {
			while (g_bRun)
			{
				while (g_forward.size() > 0)
				{
					try {
						String[] entry = (String[])g_forward.elementAt(0);
						g_forward.removeElementAt(0);
						if (doForward(entry[0], entry[1]))
							sendCache();
					} catch (Exception e) {
						System.out.println("Error running forwarding thread: " + e);
						e.printStackTrace();
					}
				}

				// Only wait if we are still running. Otherwise, g_thread is null.
				// A result queued since the loop above ended is sent without waiting for the next one.
				if (g_bRun) {
					synchronized(g_thread) {
						try { if (g_forward.size() == 0) g_thread.wait(); } catch (InterruptedException e) {}
					}
				}
			}
		} finally {
			g_thread = null;
		}
	}

	private static boolean doForward(String reportType, String reportParams)
	{
		/**
		 * Posts the results to be forwarded to back-end database.
		 * @param reportType type of report
		 * @param reportParams parameters from the specific report
		 */
		GlobalSettings settings = Boot.getGlobalSettings(false);
		String url = settings.getDatabaseForwardServer();
		if (url == null) return false;
		String serverAndPort = extractServerAndPort(url);
		if (!serverAndPort.equals(g_lastServer)) {
			g_lastServer = serverAndPort;
			g_lLastError = 0;
		}
		try {
			KeyValueLine data = doForwardResult(url, reportType, reportParams + "&accesskey=" + SHA.compute(settings.getDatabaseForwardServerPass()));
			if (data != null && "wrongpass".equals(data.get("error")))
				Boot.appLog("Unable to post result to back-end database " + serverAndPort + ": wron password supplied");
			if (g_lLastError > 0) {
				g_lLastError = 0;
				System.out.println("Connection to " + serverAndPort + " is back up");
			}
			return true;
		} catch (IOException e) {
			cacheResult(reportType, reportParams);
			// Errors get logged at most every 5 minutes until connection is re-established
			long now = System.currentTimeMillis();
			if (now - g_lLastError > (1000 * 60 * 5)) {
				g_lLastError = now;
				System.out.println("Server " + serverAndPort + " appears to be down: " + e);
				e.printStackTrace();
			}
			return false;
		} catch (Exception e) {
			System.out.println("Error reporting results: " + e + ", URL=" + serverAndPort);
			return false;
		}
	}
	
	private static String extractServerAndPort(String url) {
		int start = url.indexOf("://");
		String server = start > 0 ? url.substring(start + 3) : url;
		int end = server.indexOf("/");
		return end > 0 ? server.substring(0, end) : server;
	}

	public static KeyValueLine doForwardResult(String server, String reportType, String reportParams)
		throws IOException
	{
		String destURL = (server.toLowerCase().startsWith("https://") ? "https://" : "http://") + extractServerAndPort(server) + "/myspeed/PriraVik/report" + reportType;
		DataInputStream reader = null;
		OutputStream out = null;
		try {
			StringBuffer result = new StringBuffer();
			URL url = new URL(destURL);
			URLConnection urlConn = url.openConnection();
			// Inform the Connection that we will send output and accept input
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);

			out = urlConn.getOutputStream();
			out.write(reportParams.getBytes());

			// Read Response
			reader = new DataInputStream(urlConn.getInputStream());
			String line;
			while ((line = reader.readLine()) != null)
				result.append(line + "\r\n");
			return new KeyValueLine(result.toString(), "\r\n");
		} finally {
			try { reader.close(); } catch (Exception e) {}
			try { out.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Cache an entry by appending it, compressed and Base64 encoded, as a line to the
	 * cache file.  The entry is dropped if the cache file would grow beyond the configured
	 * maximum size.
	 * @param reportType the report type
	 * @param params the parameters for the report
	 */
	private static void cacheResult(String reportType, String params)
	{
		synchronized(g_cacheLock) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(CACHE_FILE, "rw");
				long len = raf.length();
				raf.seek(len);
				byte[] data = (reportType + "\t" + params).getBytes();
				if (len + data.length > Boot.getGlobalSettings(false).getDatabaseForwardCacheMaxMB() * 1024 * 1024) {
					System.out.println("Not caching result as existing cache file is too large");
					return;
				}
				if (len > 0) raf.writeBytes("\n");
				raf.writeBytes(Base64.encode(Util.compress(data, 0, data.length)));
			} catch (Exception e) {
			} finally {
				try { raf.close(); } catch (Exception e) {}
			}
		}
	}
	
	private static void sendCache()
	{
		String[][] items;
		while ((items = readAndRemoveNextCacheItem()) != null) {
			for (int i = 0; i < items.length; i++) {
				// Skip malformed items
				if (items[i].length < 2) {
					continue;
				}
				// If it cannot be sent, the connection is lost again; keep the rest of the batch and stop processing the cache.
				if (!DatabaseForwardResults.doForward(items[i][0], items[i][1])) {
					for (int j = i + 1; j < items.length; j++)
						cacheResult(items[j][0], items[j][1]);
					return;
				}
			}
		}
	}
	
	private static String[][] readAndRemoveNextCacheItem()
	{
		// If cache file does not exist, return null to indicate nothing to do
		if (!CACHE_FILE.exists() || CACHE_FILE.length() == 0)
			return null;
		
		// Read the last entry of the cache file and truncate it off the file.
		String output = "";
		synchronized (g_cacheLock) {
			RandomAccessFile raf = null;
			try {
				final int CHUNKLEN = 16 * 1024;
				raf = new RandomAccessFile(CACHE_FILE, "rw");
				long len = raf.length();
				while (len > 0) {
					long start = len > CHUNKLEN ? len - CHUNKLEN : 0;
					raf.seek(start);
					start = raf.getFilePointer();
					String chunk = Util.readStringFully(raf, (int)Math.min(CHUNKLEN, len - start));
					int index = chunk.indexOf('\n');
					if (index < 0 && start != 0) {
						output = chunk + output;
						len = start;
					} else {
						output = chunk.substring(index + 1) + output;
						raf.setLength(index >= 0 ? start + index : 0);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { raf.close(); } catch (Exception e) {}
			}
		}
		StringTokenizer st = new StringTokenizer(output, "\n");
		Vector items = new Vector();
		while (st.hasMoreTokens()) {
			byte[] src = Base64.decode(st.nextToken());
			byte[] dest = src == null ? null : Util.decompress(src, 0, src.length);
			String str = dest == null ? null : new String(dest);
			int index = str == null ? -1 : str.indexOf('\t');
			if (str != null) {
				String reportType = index <= 0 ? "" : str.substring(0, index);
				String reportParams = index < 0 ? str : str.substring(index + 1);
				items.addElement(new String[] { reportType, reportParams });
			}
		}
		return (String[][])Util.renderVector(items, String[].class);
	}
}
