package priravik.server;

/**
 * One entry of the access control list: a range of client addresses, the pages it covers and
 * what it does to them. Permission codes (as MySpeedClient.doPermission reads them):
 * 1 permit, 2 ask for a reporting or admin login, 3 ask for an admin login, 4 deny,
 * 5 log the address in as the user named, 6 ask for any login.
 *
 * Web string (the option values of the security page, and the lines of acl.db):
 * "&lt;code&gt;,&lt;start ip&gt;-&lt;end ip&gt;,&lt;url&gt;,&lt;username&gt;", where the code is
 * the digit of the permission, the range may be one address, and "-" stands for no url (every
 * page) or no username.
 */
public class ACLItem
{
	public long lStartIP;
	public long lEndIP;
	public int nPermission;
	/** Pages whose path starts with this; null or "*" for every page. */
	public String url;
	/** The user of an auto-login entry (permission 5). */
	public String username;

	public static char permissionToChar(int permission)
	{
		return (char) ('0' + permission);
	}

	/**
	 * True when the address number lies in the range.
	 */
	boolean containsIP(long ip)
	{
		return ip >= lStartIP && ip <= lEndIP;
	}

	/**
	 * True when the entry covers the page.
	 */
	boolean coversFile(String file)
	{
		return url == null || url.equals("*") || (file != null && file.startsWith(url));
	}

	String toWebString()
	{
		return permissionToChar(nPermission) + "," +
			IPToRIR.numToIP(lStartIP, true) + "-" + IPToRIR.numToIP(lEndIP, true) + "," +
			(url == null ? "-" : url) + "," +
			(username == null ? "-" : username);
	}

	/**
	 * Reads a web string; null when it is malformed. The url is everything between the range and
	 * the last comma, so it may hold commas itself.
	 */
	public static ACLItem fromWebString(String s)
	{
		s = s.trim();
		int c1 = s.indexOf(',');
		int c2 = c1 < 0 ? -1 : s.indexOf(',', c1 + 1);
		int c3 = s.lastIndexOf(',');
		if (c1 != 1 || c2 < 0 || c3 <= c2)
			return null;

		ACLItem a = new ACLItem();
		a.nPermission = s.charAt(0) - '0';
		if (a.nPermission < 1 || a.nPermission > 6)
			return null;

		String range = s.substring(c1 + 1, c2).trim();
		int dash = range.indexOf('-');
		String start = dash < 0 ? range : range.substring(0, dash).trim();
		String end = dash < 0 ? range : range.substring(dash + 1).trim();
		a.lStartIP = IPToRIR.ipToNum(start);
		a.lEndIP = IPToRIR.ipToNum(end);
		if (a.lStartIP < 0 || a.lEndIP < a.lStartIP)
			return null;

		String u = s.substring(c2 + 1, c3).trim();
		a.url = u.length() == 0 || u.equals("-") ? null : u;
		String n = s.substring(c3 + 1).trim();
		a.username = n.length() == 0 || n.equals("-") ? null : n;
		if (a.nPermission == 5 && a.username == null)
			return null;
		return a;
	}
}
