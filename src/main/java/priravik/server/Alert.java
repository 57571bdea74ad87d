package priravik.server;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * One alert: which tests it watches (a plugin, a test spec, some fields), at which levels it is
 * raised, and whom it tells (e-mail, SNMP trap). Kept by Alerts.
 * <p>
 * A watched test is rated against the thresholds the server already has for each numeric field
 * (the test spec's option "plugin.field.warning|critical" unless -1, else the global database
 * threshold unless 0; otherwise none): level 3 (critical) when a field reaches its critical threshold, else 2
 * (warning) when one reaches its warning threshold, else 1 (informational). "Reaches" follows the
 * field's direction: at or below the threshold when higher is better, at or above it otherwise.
 * <p>
 * The alert page (admin_alert.html) gets these keys from getWebSettings and posts these fields
 * to setWebSettings (checkboxes post "yes"):
 * <pre>
 *  ALERTID              id (hidden)
 *  ALERTNAME            name
 *  ENABLEDCHECKED       enabled
 *  PLUGINSELECT         (a whole select named plugin; "" for any plugin)
 *  TESTSPECSELECT       (a whole select named testspecid; 0 for any test)
 *  FIELDS               fields (comma-separated "plugin.field" names; empty for every numeric field)
 *  ONCRITICALCHECKED    oncritical
 *  ONWARNINGCHECKED     onwarning
 *  ONINFOCHECKED        oninfo
 *  EMAILCHECKED         email
 *  EMAILTO              emailto (addresses separated by commas)
 *  EMAILTEMPLATESELECT  (a whole select named emailtemplate)
 *  SNMPCHECKED          snmp
 *  SNMPTARGET           snmptarget (host[:port], port 162 when none)
 *  SNMPCOMMUNITY        snmpcommunity
 *  SNMPVERSIONSELECT    (a whole select named snmpversion: 1 or 2 for v2c)
 *  SNMPTEMPLATESELECT   (a whole select named snmptemplate)
 * </pre>
 */
public class Alert
{
	public static final String[] LEVEL_NAMES = { "", "Informational", "Warning", "Critical" };

	private int m_nId;
	private String m_name;
	private boolean m_bEnabled = true;
	private String m_plugin;
	private int m_nTestSpecId;
	private String m_fields;
	private boolean m_bOnCritical = true;
	private boolean m_bOnWarning = true;
	private boolean m_bOnInfo;
	private boolean m_bEmail;
	private String m_emailTo;
	private String m_emailTemplate = "default";
	private boolean m_bSNMP;
	private String m_snmpTarget;
	private String m_snmpCommunity = "public";
	private int m_nSnmpVersion = 2;
	private String m_snmpTemplate = "default";

	public Alert(int id, String name)
	{
		m_nId = id;
		m_name = name;
	}

	public int getId() { return m_nId; }
	public String getName() { return m_name; }

	/**
	 * @return { keys, values } for the alert page
	 */
	public String[][] getWebSettings()
	{
		StringBuffer plugins = new StringBuffer("<select name=\"plugin\">");
		plugins.append(option("", "[Any plugin]", m_plugin == null));
		IPlugin[] p = Boot.getPlugins().getPlugins();
		for (int i = 0; p != null && i < p.length; i++)
			plugins.append(option(p[i].getName(), p[i].getDisplayName(), p[i].getName().equalsIgnoreCase(m_plugin)));
		plugins.append("</select>");

		StringBuffer specs = new StringBuffer("<select name=\"testspecid\">");
		specs.append(option("0", "[Any test]", m_nTestSpecId == 0));
		TestSpec[] ts = Boot.getTestSpecs(false).getTestSpecs(false, false);
		for (int i = 0; i < ts.length; i++)
			specs.append(option("" + ts[i].getTestSpecId(), ts[i].getFriendlyName(), ts[i].getTestSpecId() == m_nTestSpecId));
		specs.append("</select>");

		StringBuffer versions = new StringBuffer("<select name=\"snmpversion\">");
		versions.append(option("1", "SNMP v1", m_nSnmpVersion == 1));
		versions.append(option("2", "SNMP v2c", m_nSnmpVersion != 1));
		versions.append("</select>");

		String[] keys = { "ALERTID", "ALERTNAME", "ENABLEDCHECKED", "PLUGINSELECT", "TESTSPECSELECT", "FIELDS",
			"ONCRITICALCHECKED", "ONWARNINGCHECKED", "ONINFOCHECKED", "EMAILCHECKED", "EMAILTO", "EMAILTEMPLATESELECT",
			"SNMPCHECKED", "SNMPTARGET", "SNMPCOMMUNITY", "SNMPVERSIONSELECT", "SNMPTEMPLATESELECT" };
		String[] values = { "" + m_nId, fv(m_name), checked(m_bEnabled), plugins.toString(), specs.toString(), fv(m_fields),
			checked(m_bOnCritical), checked(m_bOnWarning), checked(m_bOnInfo), checked(m_bEmail), fv(m_emailTo),
			templateSelect("emailtemplate", Email.getTemplateNames(), m_emailTemplate),
			checked(m_bSNMP), fv(m_snmpTarget), fv(m_snmpCommunity), versions.toString(),
			templateSelect("snmptemplate", SNMPTrap.getTemplateNames(), m_snmpTemplate) };
		return new String[][] { keys, values };
	}

	/**
	 * Takes the fields posted by the alert page (see the class comment).
	 */
	public void setWebSettings(KeyValueLine kvl)
	{
		String name = kvl.get("name");
		if (name != null && name.trim().length() > 0)
			m_name = name.trim();
		m_bEnabled = "yes".equals(kvl.get("enabled"));
		m_plugin = blankToNull(kvl.get("plugin"));
		m_nTestSpecId = Util.parseInt(kvl.get("testspecid"), 0);
		m_fields = blankToNull(kvl.get("fields"));
		m_bOnCritical = "yes".equals(kvl.get("oncritical"));
		m_bOnWarning = "yes".equals(kvl.get("onwarning"));
		m_bOnInfo = "yes".equals(kvl.get("oninfo"));
		m_bEmail = "yes".equals(kvl.get("email"));
		m_emailTo = blankToNull(kvl.get("emailto"));
		String t = Email.toTemplateName(kvl.get("emailtemplate"));
		m_emailTemplate = t == null ? "default" : t;
		m_bSNMP = "yes".equals(kvl.get("snmp"));
		m_snmpTarget = blankToNull(kvl.get("snmptarget"));
		m_snmpCommunity = blankToNull(kvl.get("snmpcommunity"));
		m_nSnmpVersion = Util.parseInt(kvl.get("snmpversion"), 2) == 1 ? 1 : 2;
		t = SNMPTrap.toTemplateName(kvl.get("snmptemplate"));
		m_snmpTemplate = t == null ? "default" : t;
	}

	/**
	 * Rates a saved test for this alert.
	 * @param crossed gets one "plugin.field=value (Level)" entry per field over a threshold
	 * @return the level at which the alert is raised for the test (1 informational, 2 warning,
	 *         3 critical), or 0 when it is not raised
	 */
	public int check(MasterFileRecord mfr, PluginTest test, StringBuffer crossed)
	{
		if (!m_bEnabled)
			return 0;
		IPlugin plugin = test.getPlugin();
		if (plugin == null || (m_plugin != null && !m_plugin.equalsIgnoreCase(plugin.getName())))
			return 0;
		if (m_nTestSpecId != 0 && m_nTestSpecId != mfr.nTestSpecId)
			return 0;

		TestSpec spec = Boot.getTestSpecs(false).getTestSpec(mfr.nTestSpecId);
		GlobalSettings gs = Boot.getGlobalSettings(false);
		int level = 1;
		DatabaseField[] fields = plugin.getAllDatabaseFields();
		for (int i = 0; fields != null && i < fields.length; i++)
		{
			if (isWatched(plugin, fields[i]))
				level = Math.max(level, rate(plugin, fields[i], test, spec, gs, crossed));
		}
		if ((level == 3 && m_bOnCritical) || (level == 2 && m_bOnWarning) || (level == 1 && m_bOnInfo))
			return level;
		return 0;
	}

	private boolean isWatched(IPlugin plugin, DatabaseField f)
	{
		if (f.datatype != 1 && f.datatype != 2 && f.datatype != 4 && f.datatype != 5)
			return false;
		if (m_fields == null)
			return true;
		StringTokenizer st = new StringTokenizer(m_fields, ", ");
		while (st.hasMoreTokens())
			if (st.nextToken().equalsIgnoreCase(plugin.getName() + "." + f.iname))
				return true;
		return false;
	}

	/**
	 * @return 3, 2 or 1 as the field's value reaches its critical or warning threshold or neither;
	 *         1 when the test has no valid value for it
	 */
	private static int rate(IPlugin plugin, DatabaseField f, PluginTest test, TestSpec spec, GlobalSettings gs, StringBuffer crossed)
	{
		Object value = plugin.getDatabaseValueForField(f, test);
		if (!(value instanceof Number))
			return 1;
		String key = plugin.getName() + "." + f.iname;
		String specCrit = spec == null ? "-1" : spec.getOption(plugin.getName(), key + ".critical", "-1");
		String specWarn = spec == null ? "-1" : spec.getOption(plugin.getName(), key + ".warning", "-1");
		int level = 1;
		if (f.datatype == 4 || f.datatype == 5)
		{
			double v = ((Number)value).doubleValue();
			if (v == -1)
				return 1;
			double crit = Double.parseDouble(specCrit);
			if (crit == -1)
				crit = orNone(gs.getDatabaseThresholdCriticalD(key));
			double warn = Double.parseDouble(specWarn);
			if (warn == -1)
				warn = orNone(gs.getDatabaseThresholdWarningD(key));
			if (crit != -1 && (f.bHigherIsBetter ? v <= crit : v >= crit))
				level = 3;
			else if (warn != -1 && (f.bHigherIsBetter ? v <= warn : v >= warn))
				level = 2;
		}
		else
		{
			long v = ((Number)value).longValue();
			if ((f.datatype == 2 && v == -1) || (f.datatype == 1 && v == 0))
				return 1;
			long crit = Long.parseLong(specCrit);
			if (crit == -1)
				crit = (long)orNone(gs.getDatabaseThresholdCriticalL(key));
			long warn = Long.parseLong(specWarn);
			if (warn == -1)
				warn = (long)orNone(gs.getDatabaseThresholdWarningL(key));
			if (crit != -1 && (f.bHigherIsBetter ? v <= crit : v >= crit))
				level = 3;
			else if (warn != -1 && (f.bHigherIsBetter ? v <= warn : v >= warn))
				level = 2;
		}
		if (level > 1)
			crossed.append(crossed.length() > 0 ? ", " : "").append(key + "=" + value + " (" + LEVEL_NAMES[level] + ")");
		return level;
	}

	/**
	 * Tells the alert's recipients that it was raised for a test: an e-mail and/or an SNMP trap,
	 * each made from its template with the test's variables and ALERTNAME, ALERTID, ALERTLEVEL
	 * and ALERTFIELDS (the fields over a threshold).
	 */
	public void notify(int level, String crossed, MasterFileRecord mfr, PluginTest test)
	{
		Hashtable extra = new Hashtable();
		extra.put("ALERTNAME", m_name == null ? "" : m_name);
		extra.put("ALERTID", "" + m_nId);
		extra.put("ALERTLEVEL", LEVEL_NAMES[level]);
		extra.put("ALERTFIELDS", crossed == null ? "" : crossed);
		if (m_bEmail && m_emailTo != null)
		{
			String text = SQLConfig.substituteVariables(Email.getTemplate(m_emailTemplate), mfr, test, extra, 0);
			Email.send(m_emailTo, text, Boot.appName() + " alert: " + m_name + " (" + LEVEL_NAMES[level] + ")");
		}
		if (m_bSNMP && m_snmpTarget != null)
		{
			String text = SQLConfig.substituteVariables(SNMPTrap.getTemplate(m_snmpTemplate), mfr, test, extra, 0);
			String err = SNMPTrap.send(m_snmpTarget, m_snmpCommunity == null ? "public" : m_snmpCommunity, m_nSnmpVersion, text);
			if (err != null)
				Boot.appLog("Alert '" + m_name + "': SNMP trap not sent: " + err);
		}
	}

	/** a global threshold of 0 is one not set: -1, like an unset test spec option */
	private static double orNone(double globalThreshold)
	{
		return globalThreshold == 0 ? -1 : globalThreshold;
	}

	private static String option(String value, String text, boolean selected)
	{
		return "<option value=\"" + HTML.xsssafe(value, "fv") + "\"" + (selected ? " selected" : "") + ">" + HTML.xsssafe(text, "txt") + "</option>";
	}

	private static String templateSelect(String name, String[] names, String current)
	{
		StringBuffer sb = new StringBuffer("<select name=\"" + name + "\">");
		for (int i = 0; names != null && i < names.length; i++)
			sb.append(option(names[i], names[i], names[i].equals(current)));
		sb.append("</select>");
		return sb.toString();
	}

	private static String checked(boolean b) { return b ? " checked" : ""; }

	private static String fv(String s) { return s == null ? "" : HTML.xsssafe(s, "fv"); }

	private static String blankToNull(String s) { return (s == null || s.trim().length() == 0) ? null : s.trim(); }

	private static String enc(String s) { return s == null ? "-" : Util.enc(s); }

	private static String dec(String s) { return (s == null || "-".equals(s)) ? null : Util.dec(s); }

	/**
	 * @return the alert of a line written by toString, or null when the line does not parse
	 */
	public static Alert fromString(String line)
	{
		Hashtable h = Util.stringToHashTable(line, ",", "=");
		try
		{
			Alert a = new Alert(Integer.parseInt((String)h.get("id")), dec((String)h.get("name")));
			a.m_bEnabled = "y".equals(h.get("enabled"));
			a.m_plugin = dec((String)h.get("plugin"));
			a.m_nTestSpecId = Integer.parseInt((String)h.get("testspecid"));
			a.m_fields = dec((String)h.get("fields"));
			a.m_bOnCritical = "y".equals(h.get("oncritical"));
			a.m_bOnWarning = "y".equals(h.get("onwarning"));
			a.m_bOnInfo = "y".equals(h.get("oninfo"));
			a.m_bEmail = "y".equals(h.get("email"));
			a.m_emailTo = dec((String)h.get("emailto"));
			a.m_emailTemplate = dec((String)h.get("emailtemplate"));
			a.m_bSNMP = "y".equals(h.get("snmp"));
			a.m_snmpTarget = dec((String)h.get("snmptarget"));
			a.m_snmpCommunity = dec((String)h.get("snmpcommunity"));
			a.m_nSnmpVersion = Integer.parseInt((String)h.get("snmpversion"));
			a.m_snmpTemplate = dec((String)h.get("snmptemplate"));
			return a;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * One line of comma-separated key=value pairs, text encoded with Util.enc, null as "-".
	 */
	public String toString()
	{
		return "id=" + m_nId + ",name=" + enc(m_name) + ",enabled=" + yn(m_bEnabled) + ",plugin=" + enc(m_plugin)
			+ ",testspecid=" + m_nTestSpecId + ",fields=" + enc(m_fields) + ",oncritical=" + yn(m_bOnCritical)
			+ ",onwarning=" + yn(m_bOnWarning) + ",oninfo=" + yn(m_bOnInfo) + ",email=" + yn(m_bEmail)
			+ ",emailto=" + enc(m_emailTo) + ",emailtemplate=" + enc(m_emailTemplate) + ",snmp=" + yn(m_bSNMP)
			+ ",snmptarget=" + enc(m_snmpTarget) + ",snmpcommunity=" + enc(m_snmpCommunity)
			+ ",snmpversion=" + m_nSnmpVersion + ",snmptemplate=" + enc(m_snmpTemplate);
	}

	private static String yn(boolean b) { return b ? "y" : "n"; }
}
