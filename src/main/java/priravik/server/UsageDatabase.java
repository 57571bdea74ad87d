package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * The server's usage, month by month, read from the monthly web logs that PriraVik.logHit writes
 * (logsDir/www&lt;YYYYMM&gt;.log.txt, one tab-separated line a request: address, user, date,
 * host, request line, status, bytes). Exported as tab-separated text with one header line.
 */
public class UsageDatabase
{
	private static final String TEST_PATH = "/myspeed/PriraVik/ticket";
	private static final String RESULT_PATH = "/myspeed/PriraVik/report";

	/**
	 * Appends the usage table: for each month, the requests served, the bytes sent, the client
	 * addresses seen, the tests started (test tickets served) and the test results posted.
	 */
	public void doExport(StringBuffer sb)
	{
		sb.append("Month\tRequests\tBytes sent\tClient addresses\tTests started\tResults posted\r\n");
		String[] names = Boot.logsDir().list();
		if (names == null)
			return;
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
		{
			String n = names[i];
			if (n.matches("www[0-9]{6}\\.log\\.txt"))
				exportMonth(sb, new File(Boot.logsDir(), n), n.substring(3, 7) + "-" + n.substring(7, 9));
		}
	}

	private void exportMonth(StringBuffer sb, File log, String month)
	{
		long requests = 0, bytes = 0, tests = 0, results = 0;
		HashSet clients = new HashSet();
		BufferedReader r = null;
		try
		{
			r = new BufferedReader(new FileReader(log));
			String line;
			while ((line = r.readLine()) != null)
			{
				String[] f = line.split("\t", -1);
				if (f.length < 7)
					continue;
				requests++;
				clients.add(f[0]);
				bytes += Math.max(0, Util.parseLong(f[6], 0));
				if (!"200".equals(f[5]))
					continue;
				// the request line: verb, path with its query, protocol
				StringTokenizer st = new StringTokenizer(f[4], " ");
				String verb = st.hasMoreTokens() ? st.nextToken() : "";
				String path = st.hasMoreTokens() ? st.nextToken() : "";
				int q = path.indexOf('?');
				if (q > 0)
					path = path.substring(0, q);
				if (path.startsWith(TEST_PATH))
					tests++;
				else if ("POST".equalsIgnoreCase(verb) && path.startsWith(RESULT_PATH) && !path.endsWith("/reportintermediate"))
					results++;
			}
		}
		catch (Exception e)
		{
			Boot.appLog("Usage export: error reading " + log + ": " + e);
		}
		finally
		{
			try { r.close(); } catch (Exception e) { }
		}
		sb.append(month).append('\t').append(requests).append('\t').append(bytes).append('\t')
			.append(clients.size()).append('\t').append(tests).append('\t').append(results).append("\r\n");
	}
}
