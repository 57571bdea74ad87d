package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The server-wide settings that the servers of a mirror network share: limits, sessions and
 * password policy, alert mail server, result forwarding, codebase domains, proxy headers,
 * enabled plugins, thresholds, ATK analysis defaults and more. Kept in
 * storageDir/globalsettings.db as plain "key=value" lines (in a value, '\' is written "\\", CR
 * "\r" and LF "\n"). A setting that is not in the file has its default.
 */
public class GlobalSettings extends ISharedConfig
{
	private static final File SETTINGS_FILE = new File(Boot.storageDir(), "globalsettings.db");

	private Hashtable m_values = new Hashtable();

	public GlobalSettings()
	{
		load();
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(SETTINGS_FILE, this, Machine.MIRROR_FILES);
	}

	private void load()
	{
		Hashtable values = new Hashtable();
		synchronized (SharedConfig.SETTINGS_LOCK)
		{
			String[] lines = IO.readFileLines(SETTINGS_FILE.toString());
			for (int i = 0; lines != null && i < lines.length; i++)
			{
				int eq = lines[i].indexOf('=');
				if (eq <= 0)
					continue;
				values.put(lines[i].substring(0, eq).trim(), unescape(lines[i].substring(eq + 1)));
			}
		}
		m_values = values;
	}

	public boolean updateConfig()
	{
		load();
		return true;
	}

	protected String doSave()
	{
		StringBuffer sb = new StringBuffer();
		Object[] keys = m_values.keySet().toArray();
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++)
			sb.append(keys[i]).append('=').append(escape((String)m_values.get(keys[i]))).append("\r\n");
		String content = sb.toString();
		// the write waits for the mirror master (if any), but does not hold the settings lock meanwhile
		String err = Boot.getSharedConfig().postUpdate(SETTINGS_FILE, content, FileChangeSpec.TYPE_ASCII);
		if (err != null)
			return err;
		synchronized (SharedConfig.SETTINGS_LOCK)
		{
			if (!IO.writeFile(SETTINGS_FILE.toString(), content.getBytes()))
				return "error:Could not write " + SETTINGS_FILE;
		}
		return null;
	}

	private static String escape(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\') sb.append("\\\\");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\n') sb.append("\\n");
			else sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				sb.append(c == 'r' ? '\r' : c == 'n' ? '\n' : c);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	// typed access; a value that is missing or does not parse gives the default

	private String get(String key, String def)
	{
		String v = (String)m_values.get(key);
		return v == null ? def : v;
	}

	/** An unset or empty setting gives null. */
	private String getOptional(String key)
	{
		String v = (String)m_values.get(key);
		return v == null || v.length() == 0 ? null : v;
	}

	private int getInt(String key, int def)
	{
		return Util.parseInt(get(key, null), def);
	}

	private long getLong(String key, long def)
	{
		return Util.parseLong(get(key, null), def);
	}

	private double getDouble(String key, double def)
	{
		return Util.parseDouble(get(key, null), def);
	}

	private boolean getBoolean(String key, boolean def)
	{
		String v = get(key, null);
		return v == null ? def : "true".equals(v);
	}

	/** Null removes the setting, so that it has its default again. */
	private void set(String key, String value)
	{
		if (value == null)
			m_values.remove(key);
		else
			m_values.put(key, value);
	}

	// AccessCT devices

	/** "permit" or "deny" for devices that register, "-" when they wait for an administrator. */
	public String getACTAutoPermitDeny() { return get("ACTAutoPermitDeny", "-"); }
	public void setACTAutoPermitDeny(String s) { set("ACTAutoPermitDeny", s); }
	/** The id of the agent that permitted devices are given, or null. */
	public String getACTAutoPermitAgent() { return getOptional("ACTAutoPermitAgent"); }
	public void setACTAutoPermitAgent(String s) { set("ACTAutoPermitAgent", s); }
	/** Minutes a denied device waits before it asks again. */
	public int getACTDenyMinutes() { return getInt("ACTDenyMinutes", 60); }
	public void setACTDenyMinutes(int n) { set("ACTDenyMinutes", "" + n); }
	/** Comma-separated device groups, used while acts.db holds none; null when unset. */
	public String getACTGroups() { return getOptional("ACTGroups"); }

	// ATK analysis applet (times in milliseconds)

	public long getATKDefaultTime() { return getLong("ATKDefaultTime", 24 * 3600000L); }
	public void setATKDefaultTime(long n) { set("ATKDefaultTime", "" + n); }
	public long getATKWarnTime() { return getLong("ATKWarnTime", 7 * 24 * 3600000L); }
	public void setATKWarnTime(long n) { set("ATKWarnTime", "" + n); }
	/** "graph", "table" or "threshold". */
	public String getATKDefaultView() { return get("ATKDefaultView", "graph"); }
	public void setATKDefaultView(String s) { set("ATKDefaultView", s); }
	public int getATKMaxDataEntries() { return getInt("ATKMaxDataEntries", 10000); }
	public void setATKMaxDataEntries(int n) { set("ATKMaxDataEntries", "" + n); }
	/** Comma-separated "id|name" of the saved queries, or null. */
	public String getATKSavedQueryNames() { return getOptional("ATKSavedQueryNames"); }
	public void setATKSavedQueryNames(String s) { set("ATKSavedQueryNames", s); }
	public String getATKSavedQuery(String id) { return get("ATKSavedQuery." + id, null); }
	public void setATKSavedQuery(String id, String query) { set("ATKSavedQuery." + id, query); }
	public void removeATKSavedQuery(String id) { set("ATKSavedQuery." + id, null); }

	// security

	/** Null until an admin password is set in the file. */
	public String getAdminPassword() { return getOptional("AdminPassword"); }
	public boolean isServerUseXSRFProtection() { return getBoolean("ServerUseXSRFProtection", false); }
	public void setServerUseXSRFProtection(boolean b) { set("ServerUseXSRFProtection", "" + b); }
	/** "always", "account", "admin" or "never". */
	public String getDatabasePermissions() { return get("DatabasePermissions", "always"); }
	public void setDatabasePermissions(String s) { set("DatabasePermissions", s); }
	public String getIPViewPermissions() { return get("IPViewPermissions", "always"); }
	public void setIPViewPermissions(String s) { set("IPViewPermissions", s); }
	public String getReportingUsername() { return get("ReportingUsername", ""); }
	public void setReportingUsername(String s) { set("ReportingUsername", s); }
	public String getReportingPassword() { return get("ReportingPassword", ""); }
	public void setReportingPassword(String s) { set("ReportingPassword", s); }
	/** The password that remote agents register with; empty: none may register by password. */
	public String getNOCRTAPass() { return get("NOCRTAPass", ""); }
	public void setNOCRTAPass(String s) { set("NOCRTAPass", s); }
	public String getNQCPass() { return get("NQCPass", ""); }
	public void setNQCPass(String s) { set("NQCPass", s); }
	/** The password that results posted to this server must carry; empty: none. */
	public String getDatabasePostPass() { return get("DatabasePostPass", ""); }
	public void setDatabasePostPass(String s) { set("DatabasePostPass", s); }

	// password policy: the least number of each kind of character a new password has

	public int getPasswordNumChars() { return getInt("PasswordNumChars", 0); }
	public void setPasswordNumChars(int n) { set("PasswordNumChars", "" + n); }
	public int getPasswordNumUppercaseChars() { return getInt("PasswordNumUppercaseChars", 0); }
	public void setPasswordNumUppercaseChars(int n) { set("PasswordNumUppercaseChars", "" + n); }
	public int getPasswordNumLowercaseChars() { return getInt("PasswordNumLowercaseChars", 0); }
	public void setPasswordNumLowercaseChars(int n) { set("PasswordNumLowercaseChars", "" + n); }
	public int getPasswordNumDigits() { return getInt("PasswordNumDigits", 0); }
	public void setPasswordNumDigits(int n) { set("PasswordNumDigits", "" + n); }
	public int getPasswordNumSymbols() { return getInt("PasswordNumSymbols", 0); }
	public void setPasswordNumSymbols(int n) { set("PasswordNumSymbols", "" + n); }

	// alert e-mail

	public String getAlertMailServer() { return get("AlertMailServer", ""); }
	public void setAlertMailServer(String s) { set("AlertMailServer", s); }
	public boolean isAlertMailServerSecure() { return getBoolean("AlertMailServerSecure", false); }
	public void setAlertMailServerSecure(boolean b) { set("AlertMailServerSecure", "" + b); }
	public String getAlertMailUser() { return get("AlertMailUser", ""); }
	public void setAlertMailUser(String s) { set("AlertMailUser", s); }
	public String getAlertMailPassword() { return get("AlertMailPassword", ""); }
	public void setAlertMailPassword(String s) { set("AlertMailPassword", s); }
	public String getAlertMailFrom() { return get("AlertMailFrom", ""); }
	public void setAlertMailFrom(String s) { set("AlertMailFrom", s); }

	// web server

	/** Where "/" redirects to, or null. */
	public String getRootPageRedirect() { return getOptional("RootPageRedirect"); }
	public void setRootPageRedirect(String s) { set("RootPageRedirect", s); }
	/** Domains the applet may run from, separated by '+'. */
	public String getCodebaseDomains() { return get("CodebaseDomains", ""); }
	public void setCodebaseDomains(String s) { set("CodebaseDomains", s); }
	/** Request headers that carry the client's address behind a proxy, separated by '+'. */
	public String getProxyHeaders() { return get("ProxyHeaders", ""); }
	public void setProxyHeaders(String s) { set("ProxyHeaders", s); }
	public boolean isServerDelayEnabled() { return getBoolean("ServerDelayEnabled", false); }
	public void setServerDelayEnabled(boolean b) { set("ServerDelayEnabled", "" + b); }
	public int getServerDelay() { return getInt("ServerDelay", 500); }
	public void setServerDelay(int n) { set("ServerDelay", "" + n); }
	public boolean isServerRADelayEnabled() { return getBoolean("ServerRADelayEnabled", false); }
	public void setServerRADelayEnabled(boolean b) { set("ServerRADelayEnabled", "" + b); }
	public int getServerRADelay() { return getInt("ServerRADelay", 500); }
	public void setServerRADelay(int n) { set("ServerRADelay", "" + n); }
	/** Tests one address may run per test limit period; 0: no limit. */
	public int getTestLimitNumber() { return getInt("TestLimitNumber", 0); }
	public void setTestLimitNumber(int n) { set("TestLimitNumber", "" + n); }
	/** Minutes. */
	public int getTestLimitPeriod() { return getInt("TestLimitPeriod", 24 * 60); }
	public void setTestLimitPeriod(int n) { set("TestLimitPeriod", "" + n); }
	/** Milliseconds a session without a user may stay idle; 0: no limit. */
	public long getServerSessionIdleTime() { return getLong("ServerSessionIdleTime", 30 * 60000L); }
	/** Milliseconds of one interval of the status counters. */
	public long getStatusReportInterval() { return getLong("StatusReportInterval", 60000L); }
	/** Minutes between two memory log entries. */
	public int getMemoryLoggerInterval() { return getInt("MemoryLoggerInterval", 60); }
	public boolean isWebShowWelcomeScreen() { return getBoolean("WebShowWelcomeScreen", true); }
	/** Where a result search in the old format goes; %SID% stands for the searched SID. */
	public String getOldSearchFormatRedirect() { return get("OldSearchFormatRedirect", "/myspeed/db/runonflytemplate?ofr_sid=%SID%"); }

	// database

	/** Time zone of the database pages: an offset in ms, or "LOCAL_SERVER_TIME". */
	public String getDBTimeZone() { return get("DBTimeZone", "LOCAL_SERVER_TIME"); }
	public void setDBTimeZone(String s) { set("DBTimeZone", s); }
	public int getDatabaseDays() { return getInt("DatabaseDays", 365); }
	public void setDatabaseDays(int n) { set("DatabaseDays", "" + n); }
	public int getDatabaseDetailDays() { return getInt("DatabaseDetailDays", 90); }
	public void setDatabaseDetailDays(int n) { set("DatabaseDetailDays", "" + n); }
	public int getDatabaseConsolidationDays() { return getInt("DatabaseConsolidationDays", 1825); }
	public void setDatabaseConsolidationDays(int n) { set("DatabaseConsolidationDays", "" + n); }
	public boolean isDatabaseShowAnalyserLink() { return getBoolean("DatabaseShowAnalyserLink", false); }
	public void setDatabaseShowAnalyserLink(boolean b) { set("DatabaseShowAnalyserLink", "" + b); }
	/** The server ("host:port", or a URL) that results are forwarded to, or null. */
	public String getDatabaseForwardServer() { return getOptional("DatabaseForwardServer"); }
	public void setDatabaseForwardServer(String s) { set("DatabaseForwardServer", s); }
	public String getDatabaseForwardServerPass() { return get("DatabaseForwardServerPass", ""); }
	public void setDatabaseForwardServerPass(String s) { set("DatabaseForwardServerPass", s); }
	/** Size limit of the cache of results not yet forwarded. */
	public int getDatabaseForwardCacheMaxMB() { return getInt("DatabaseForwardCacheMaxMB", 10); }

	/** Thresholds of a database field ("plugin.field"); 0 when not set. */
	public double getDatabaseThresholdWarningD(String field) { return getDouble("ThresholdWarning." + field, 0); }
	public void setDatabaseThresholdWarningD(String field, double d) { set("ThresholdWarning." + field, "" + d); }
	public double getDatabaseThresholdCriticalD(String field) { return getDouble("ThresholdCritical." + field, 0); }
	public void setDatabaseThresholdCriticalD(String field, double d) { set("ThresholdCritical." + field, "" + d); }
	public long getDatabaseThresholdWarningL(String field) { return getLong("ThresholdWarning." + field, 0); }
	public void setDatabaseThresholdWarningL(String field, long l) { set("ThresholdWarning." + field, "" + l); }
	public long getDatabaseThresholdCriticalL(String field) { return getLong("ThresholdCritical." + field, 0); }
	public void setDatabaseThresholdCriticalL(String field, long l) { set("ThresholdCritical." + field, "" + l); }

	// remote agents

	/** The id of the "Local Tasks" agent, or null. */
	public String getLocalAgentRTAId() { return getOptional("LocalAgentRTAId"); }
	public void setLocalAgentRTAId(String s) { set("LocalAgentRTAId", s); }
	public boolean isRTAPermitAppletCreateInstance() { return getBoolean("RTAPermitAppletCreateInstance", false); }
	public boolean isRTAPermitAppletTesting() { return getBoolean("RTAPermitAppletTesting", false); }
	public boolean isRTAUseWizard() { return getBoolean("RTAUseWizard", true); }

	// plugins

	/** The database masks of the plugins chosen to run. */
	public int[] getEnabledPlugins() { return Util.toIntArray(get("EnabledPlugins", ""), ","); }
	public void setEnabledPlugins(int[] masks) { set("EnabledPlugins", Util.intArrayToString(masks, ",")); }
}
