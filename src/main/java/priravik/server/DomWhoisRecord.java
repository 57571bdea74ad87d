package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The whois servers that DomWhois asks, read from the data file whoisservers.txt in
 * Boot.dataDir(). Each line of the file is "suffix|server|command|referral":
 * <ul>
 * <li>suffix: the end of the names the server answers for (".com"), or "*" for any name; the
 * longest matching suffix wins;</li>
 * <li>server: host name or address of the whois server;</li>
 * <li>command: the query sent, %s standing for the name ("%s" when empty);</li>
 * <li>referral: the text that starts a line of the answer naming the next server to ask
 * ("refer:"), empty or "-" for none.</li>
 * </ul>
 * Lines starting with "#" and blank lines are skipped.
 */
public class DomWhoisRecord
{
	public static final String SERVERS_FILE = "whoisservers.txt";

	private static DomWhoisRecord[] g_records = new DomWhoisRecord[0];

	private String m_suffix;
	private String m_server;
	private String m_command;
	private String m_redirect;

	private DomWhoisRecord(String suffix, String server, String command, String redirect)
	{
		m_suffix = suffix;
		m_server = server;
		m_command = command;
		m_redirect = redirect;
	}

	/**
	 * (Re)reads the servers file. A missing file leaves no server, so no lookup is made.
	 */
	public static synchronized void reboot()
	{
		File f = new File(Boot.dataDir(), SERVERS_FILE);
		String[] lines = IO.readFileLines(f.toString());
		Vector v = new Vector();
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			DomWhoisRecord r = fromString(lines[i]);
			if (r != null)
				v.addElement(r);
		}
		if (lines == null)
			Boot.appLog("Whois: no server list " + f);
		g_records = (DomWhoisRecord[])Util.renderVector(v, DomWhoisRecord.class);
	}

	private static DomWhoisRecord fromString(String line)
	{
		if (line.trim().startsWith("#"))
			return null;
		// padded, so that the command and referral parts are there when the line leaves them out
		String[] parts = (line + "|||").split("\\|", -1);
		for (int i = 0; i < 4; i++)
			parts[i] = parts[i].trim();
		if (parts[0].length() == 0 || parts[1].length() == 0)
			return null;
		String command = parts[2].length() == 0 ? "%s" : parts[2];
		String redirect = (parts[3].length() == 0 || "-".equals(parts[3])) ? null : parts[3];
		return new DomWhoisRecord(parts[0].toLowerCase(), parts[1], command, redirect);
	}

	/**
	 * @return the server for a domain name: the record with the longest suffix that ends the
	 *         name, or the "*" record; null when none fits
	 */
	public static DomWhoisRecord findByDomain(String domain)
	{
		if (domain == null)
			return null;
		String name = domain.trim().toLowerCase();
		DomWhoisRecord[] records = g_records;
		DomWhoisRecord best = null;
		int bestLen = -1;
		for (int i = 0; i < records.length; i++)
		{
			String suffix = records[i].m_suffix;
			int len;
			if ("*".equals(suffix))
				len = 0;
			else if (name.endsWith(suffix) && (suffix.startsWith(".") || name.length() == suffix.length() || name.charAt(name.length() - suffix.length() - 1) == '.'))
				len = suffix.length();
			else
				continue;
			if (len > bestLen)
			{
				best = records[i];
				bestLen = len;
			}
		}
		return best;
	}

	/**
	 * @return the record of the given server: the one with that host name, else the one whose host
	 *         shares the most trailing labels (at least two) with it; null when none does
	 */
	public static DomWhoisRecord findClosestMatchingServerTo(String server)
	{
		if (server == null)
			return null;
		String host = server.trim().toLowerCase();
		DomWhoisRecord[] records = g_records;
		DomWhoisRecord best = null;
		int bestLabels = 1;
		for (int i = 0; i < records.length; i++)
		{
			String h = records[i].m_server.toLowerCase();
			if (h.equals(host))
				return records[i];
			int labels = commonTrailingLabels(h, host);
			if (labels > bestLabels)
			{
				best = records[i];
				bestLabels = labels;
			}
		}
		return best;
	}

	private static int commonTrailingLabels(String a, String b)
	{
		String[] la = a.split("\\.");
		String[] lb = b.split("\\.");
		int n = 0;
		while (n < la.length && n < lb.length && la[la.length - 1 - n].equals(lb[lb.length - 1 - n]))
			n++;
		return n;
	}

	/**
	 * @return the value that follows key on the first line that starts with it (ignoring case and
	 *         leading blanks): its first word, without any "scheme://" in front or ":port" after;
	 *         null when no line has it
	 */
	public static String getLine(String[] lines, String key)
	{
		if (lines == null || key == null)
			return null;
		String k = key.toLowerCase();
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i] == null ? "" : lines[i].trim();
			if (!line.toLowerCase().startsWith(k))
				continue;
			StringTokenizer st = new StringTokenizer(line.substring(key.length()));
			if (!st.hasMoreTokens())
				continue;
			String value = st.nextToken();
			int scheme = value.indexOf("://");
			if (scheme >= 0)
				value = value.substring(scheme + 3);
			int port = value.indexOf(':');
			if (port > 0)
				value = value.substring(0, port);
			return value;
		}
		return null;
	}

	public String getServer()
	{
		return m_server;
	}

	/**
	 * @return the query to send for domain: the command with %s replaced by the name
	 */
	public String getDomainCommand(String domain)
	{
		return m_command.replace("%s", domain);
	}

	/**
	 * @return the referral key, or null when this server's answers are final
	 */
	public String getRedirect()
	{
		return m_redirect;
	}
}
