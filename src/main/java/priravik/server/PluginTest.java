package priravik.server;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * One test result of one plugin: its time, where it came from and went to, and the values of
 * the plugin's database fields (IPlugin.getAllDatabaseFields), each kept under
 * "<plugin name>.<iname>".
 *
 * Its file line (getFileLine, kept beside the master file and sent between mirrors) is
 * "&"-joined URL-encoded key=value pairs: t (time), p (plugin name), ts (test spec id), tid
 * (test id), ip, tto (test target), sid, host, isp, cc, then the field values under their keys.
 */
public class PluginTest
{
	private IPlugin m_plugin;
	private long m_lTime;
	private int m_nTestSpecId;
	private long m_lTestId;
	private long m_lRecordId;
	private String m_ip;
	private String m_testTo;
	private String m_sid;
	private String m_host;
	private String m_isp;
	private String m_cc = "  ";
	private Hashtable m_fields = new Hashtable();

	// the posted form, for forwarding to a back-end database
	private String m_postStr;

	private PluginTest() { }

	/**
	 * A test from a posted result: the plugin named by "plugin", the field values posted under
	 * "<plugin>.<iname>" (or the bare iname), "testspecid" (else the plugin's own test, its
	 * negated mask), "testid" and "sid" (an agent's "rta.<instance id>" mapped to its name with
	 * bMapSID). Null when the plugin is unknown or not enabled by the licence.
	 */
	public static PluginTest fromNetString(long lTime, String ip, String testTo, KeyValueLine post, String postStr, boolean bMapSID)
	{
		String pluginName = post.get("plugin");
		IPlugin plugin = pluginName == null ? null : Boot.getPlugins().getPlugin(pluginName);
		if (plugin == null || !plugin.isEnabled())
			return null;

		PluginTest test = new PluginTest();
		test.m_plugin = plugin;
		test.m_lTime = lTime;
		test.m_ip = ip;
		test.m_testTo = testTo;
		test.m_postStr = postStr;
		test.m_nTestSpecId = (int)Util.parseLong(post.get("testspecid"), -plugin.getDatabaseMask());
		test.m_lTestId = Util.parseLong(post.get("testid"), 0L);

		String sid = post.get("sid");
		if (bMapSID && sid != null && sid.startsWith("rta."))
			sid = mapSID(sid);
		test.m_sid = sid == null || sid.trim().length() == 0 ? "-" : sid;

		DatabaseField[] fields = plugin.getAllDatabaseFields();
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i].iname == null)
				continue;
			String key = plugin.getName() + "." + fields[i].iname;
			String value = post.get(key);
			if (value == null)
				value = post.get(fields[i].iname);
			if (value == null)
				value = fields[i].getDefault();
			if (value != null)
				test.m_fields.put(key, value);
		}

		test.m_host = lookupHost(ip);
		test.m_isp = ispOf(test.m_host);
		return test;
	}

	/** The host name of an address, or "-". */
	private static String lookupHost(String ip)
	{
		try
		{
			if (ip != null && ip.length() > 0)
				return InetAddress.getByName(ip).getCanonicalHostName();
		}
		catch (Exception e) { }
		return "-";
	}

	/**
	 * The provider's domain from a host name: its last two labels, or three under a two-letter
	 * country code with a short second level ("isp.co.uk"). "-" for an address without a name.
	 */
	private static String ispOf(String host)
	{
		if (host == null || host.indexOf('.') < 0 || host.indexOf(':') >= 0 || Character.isDigit(host.charAt(host.length() - 1)))
			return "-";
		StringTokenizer st = new StringTokenizer(host.toLowerCase(), ".");
		String[] labels = new String[st.countTokens()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = st.nextToken();
		int n = labels.length;
		if (n < 2)
			return "-";
		int take = (n >= 3 && labels[n - 1].length() == 2 && labels[n - 2].length() <= 3) ? 3 : 2;
		StringBuffer sb = new StringBuffer();
		for (int i = n - take; i < n; i++)
			sb.append(i > n - take ? "." : "").append(labels[i]);
		return sb.toString();
	}

	/**
	 * Maps an agent's "rta.<instance id>" to "<agent name> / <instance name>", as the agent
	 * itself names its results when they go to another database. Unknown ids stay as they are.
	 */
	public static String mapSID(String sid)
	{
		String id = sid.substring(4);
		AgentInstance[] all = Boot.getAgentInstances(false).getAgentInstances();
		for (int i = 0; all != null && i < all.length; i++)
		{
			if (id.equals(all[i].getInstanceId()) || id.equals(all[i].getEncodedInstanceId()))
			{
				Agent agent = Boot.getAgents(false).getAgent(all[i].getRTAId());
				return (agent == null ? "-" : agent.getFriendlyName()) + " / " + all[i].getFriendlyName();
			}
		}
		return sid;
	}

	/** The test that a master file record holds, or null when its plugin is not installed. */
	public static PluginTest fromMasterFileRecord(MasterFileRecord rec, Database db)
	{
		PluginTest test = fromFileLine(db.getMasterFile().readFileLine(rec));
		if (test == null)
			return null;
		// the record is authoritative for what it holds
		test.m_lTime = rec.lTime;
		test.m_nTestSpecId = rec.nTestSpecId;
		test.m_lTestId = rec.lTestId;
		test.m_lRecordId = rec.lRecordId;
		return test;
	}

	/** The test of a file line, or null when the line is bad or its plugin is not installed. */
	static PluginTest fromFileLine(String line)
	{
		if (line == null)
			return null;
		Hashtable kv = MasterFile.decodePairs(line);
		String pluginName = (String)kv.remove("p");
		IPlugin plugin = pluginName == null ? null : Boot.getPlugins().getPlugin(pluginName);
		if (plugin == null)
			return null;

		PluginTest test = new PluginTest();
		test.m_plugin = plugin;
		test.m_lTime = Util.parseLong((String)kv.remove("t"), 0L);
		test.m_nTestSpecId = (int)Util.parseLong((String)kv.remove("ts"), 0L);
		test.m_lTestId = Util.parseLong((String)kv.remove("tid"), 0L);
		test.m_ip = (String)kv.remove("ip");
		test.m_testTo = (String)kv.remove("tto");
		test.m_sid = (String)kv.remove("sid");
		test.m_host = (String)kv.remove("host");
		test.m_isp = (String)kv.remove("isp");
		String cc = (String)kv.remove("cc");
		if (cc != null && cc.length() == 2)
			test.m_cc = cc;
		test.m_fields = kv;
		return test;
	}

	public String getFileLine()
	{
		StringBuffer sb = new StringBuffer();
		MasterFile.appendPair(sb, "t", m_lTime + "");
		MasterFile.appendPair(sb, "p", m_plugin.getName());
		MasterFile.appendPair(sb, "ts", m_nTestSpecId + "");
		MasterFile.appendPair(sb, "tid", m_lTestId + "");
		MasterFile.appendPair(sb, "ip", m_ip);
		MasterFile.appendPair(sb, "tto", m_testTo);
		MasterFile.appendPair(sb, "sid", m_sid);
		MasterFile.appendPair(sb, "host", m_host);
		MasterFile.appendPair(sb, "isp", m_isp);
		MasterFile.appendPair(sb, "cc", m_cc);
		for (Enumeration e = m_fields.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			MasterFile.appendPair(sb, key, (String)m_fields.get(key));
		}
		return sb.toString();
	}

	/**
	 * Stores the test in the database under the given record id, or a new one when it is 0, and
	 * under the server id (0 = this server). Then forwards it to the back-end database when one
	 * is set and runs the SQL exports set to run automatically. Returns { record id, test id },
	 * or null when it could not be stored.
	 */
	public long[] save(Database db, long lRecordId, int nServerId)
	{
		MasterFileRecord rec = db.addRecord(this, lRecordId, nServerId);
		if (rec == null)
			return null;

		String forward = Boot.getGlobalSettings(false).getDatabaseForwardServer();
		if (forward != null && forward.trim().length() > 0 && m_postStr != null)
		{
			// the back-end keeps the record under this server's id and record id
			DatabaseForwardResults.addResults("", m_postStr
				+ "&recordid=" + rec.lRecordId
				+ "&serverserial=" + INI.getServerSerialNumber()
				+ (m_postStr.indexOf("testto=") < 0 && m_testTo != null ? "&testto=" + MasterFile.encode(m_testTo) : "")
				+ (m_postStr.indexOf("ip=") < 0 && m_ip != null ? "&ip=" + MasterFile.encode(m_ip) : ""));
		}

		if (Boot.isLicenseSQL())
		{
			try { Boot.getSQLConfigs(false).runAuto(db, rec, this); }
			catch (Exception e) { Boot.appLog("SQL export of test " + rec.lRecordId + " failed: " + e); }
		}

		if (Boot.isLicenseAlerting())
		{
			try { Boot.getAlerts(false).checkAlerts(rec, this); }
			catch (Exception e) { Boot.appLog("Alert check of test " + rec.lRecordId + " failed: " + e); }
		}

		return new long[] { rec.lRecordId, rec.lTestId };
	}

	public long getTime() { return m_lTime; }
	public IPlugin getPlugin() { return m_plugin; }
	int getTestSpecId() { return m_nTestSpecId; }
	long getTestId() { return m_lTestId; }
	/** The record id of a test read from the database (0 for a new test). */
	long getRecordId() { return m_lRecordId; }
	void setTestId(long lTestId) { m_lTestId = lTestId; }
	String getIP() { return m_ip; }
	String getTestTo() { return m_testTo; }
	String getSid() { return m_sid; }
	String getHost() { return m_host; }
	String getIsp() { return m_isp; }
	String getCountryCode() { return m_cc; }

	/**
	 * A stored value by its key "<plugin name>.<iname>"; a bare iname is looked up under this
	 * test's plugin. Null when the test has no such value.
	 */
	public String getField(String key)
	{
		if (key == null)
			return null;
		String value = (String)m_fields.get(key);
		if (value == null && key.indexOf('.') < 0 && m_plugin != null)
			value = (String)m_fields.get(m_plugin.getName() + "." + key);
		return value;
	}
}
