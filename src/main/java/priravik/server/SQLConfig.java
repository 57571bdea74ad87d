package priravik.server;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One SQL export target, kept by SQLConfigs in sqlconfigs.db: a MySQL (type 1) or Microsoft SQL
 * Server (type 2) database and the SQL statements to run there for each saved test.
 * <p>
 * The statements are the admin's own text. A statement ends at a line ending in ";" or at a blank
 * line; one that starts with "[plugin]" runs only for tests of that plugin. Before it runs, each
 * %NAME% in it is replaced with the test's value: %TIME%, %DETAILLINK%, %TESTID%, %RECORDID% and
 * %PLUGIN.FIELD% for each database field of a plugin. Text values are escaped for the SQL string
 * they stand in.
 * <p>
 * On disk: one line of comma-separated key=value pairs, text values encoded with Util.enc and
 * null written as "-".
 */
public class SQLConfig
{
	public static final int TYPE_MYSQL = 1;
	public static final int TYPE_MSSQL = 2;

	private String m_id;
	private String m_friendlyName;
	private String m_description;
	private int m_nType = TYPE_MYSQL;
	private String m_server = "";
	private int m_nPort = 3306;
	private String m_databaseName = "";
	private String m_username = "";
	private String m_password = "";
	private boolean m_bTrusted;
	private boolean m_bSSL;
	private boolean m_bAutoRun;
	private String m_commands;

	public SQLConfig(String id)
	{
		m_id = id;
	}

	public String getSQLConfigId() { return m_id; }
	public String getFriendlyName() { return m_friendlyName; }
	public void setFriendlyName(String s) { m_friendlyName = s; }
	public String getDescription() { return m_description; }
	public void setDescription(String s) { m_description = s; }
	/** @return 1 MySQL, 2 Microsoft SQL Server */
	public int getType() { return m_nType; }
	public void setType(int n) { m_nType = n; }
	public String getServer() { return m_server; }
	public void setServer(String s) { m_server = s; }
	public int getPort() { return m_nPort; }
	public void setPort(int n) { m_nPort = n; }
	public String getDatabaseName() { return m_databaseName; }
	public void setDatabaseName(String s) { m_databaseName = s; }
	public String getUsername() { return m_username; }
	public void setUsername(String s) { m_username = s; }
	public String getPassword() { return m_password; }
	public void setPassword(String s) { m_password = s; }
	/** Microsoft SQL Server only: log in with the Windows account instead of user and password */
	public boolean isTrustedConnection() { return m_bTrusted; }
	public void setTrustedConnection(boolean b) { m_bTrusted = b; }
	/** MySQL only */
	public boolean isSSL() { return m_bSSL; }
	public void setSSL(boolean b) { m_bSSL = b; }
	/** run after every saved test (SQLConfigs.runAuto) */
	public boolean isAutoRun() { return m_bAutoRun; }
	public void setAutoRun(boolean b) { m_bAutoRun = b; }
	public String getCommands() { return m_commands; }
	public void setCommands(String s) { m_commands = s; }

	/**
	 * @return true when a statement runs for tests of this plugin: one marked "[plugin]" or one
	 *         with no mark
	 */
	public boolean appliesToPlugin(String pluginName)
	{
		String[][] st = getStatements();
		for (int i = 0; i < st.length; i++)
			if (st[i][0] == null || st[i][0].equalsIgnoreCase(pluginName))
				return true;
		return false;
	}

	/**
	 * @return the statements of the commands, each as { plugin mark or null, SQL without the mark
	 *         and the closing ";" }
	 */
	private String[][] getStatements()
	{
		if (m_commands == null)
			return new String[0][];
		Vector v = new Vector();
		String[] lines = m_commands.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		StringBuffer cur = new StringBuffer();
		for (int i = 0; i <= lines.length; i++)
		{
			String line = i < lines.length ? lines[i] : "";
			String t = line.trim();
			if (t.length() > 0)
			{
				if (cur.length() > 0)
					cur.append("\n");
				cur.append(line);
			}
			if ((t.length() == 0 || t.endsWith(";")) && cur.length() > 0)
			{
				v.addElement(splitStatement(cur.toString().trim()));
				cur.setLength(0);
			}
		}
		return (String[][])Util.renderVector(v, String[].class);
	}

	private static String[] splitStatement(String s)
	{
		String mark = null;
		if (s.startsWith("["))
		{
			int end = s.indexOf(']');
			if (end > 0)
			{
				mark = s.substring(1, end).trim();
				s = s.substring(end + 1).trim();
			}
		}
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		return new String[] { mark, s };
	}

	/**
	 * Runs the statements that apply to the test's plugin against this database, each with the
	 * test's values in place of its variables. Errors are logged, not thrown.
	 */
	public void run(Database db, MasterFileRecord mfr, PluginTest test)
	{
		IPlugin plugin = test.getPlugin();
		String pluginName = plugin == null ? null : plugin.getName();

		Vector statements = new Vector();
		String[][] st = getStatements();
		for (int i = 0; i < st.length; i++)
		{
			if (st[i][1].length() > 0 && (st[i][0] == null || st[i][0].equalsIgnoreCase(pluginName)))
				statements.addElement(substituteVariables(st[i][1], mfr, test, null, m_nType));
		}
		if (statements.size() == 0)
			return;

		DatabaseConnection conn = new DatabaseConnection(this);
		try
		{
			if (!conn.open())
			{
				Boot.appLog("SQL: could not connect for '" + m_friendlyName + "'");
				return;
			}
			for (int i = 0; i < statements.size(); i++)
				conn.runInsertQuery((String)statements.elementAt(i));
		}
		catch (SQLException e)
		{
			Boot.appLog("SQL: error for '" + m_friendlyName + "': " + e.getMessage());
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * Replaces each %NAME% of text with the test's value: TIME (yyyy-MM-dd HH:mm:ss, this server's
	 * time zone), DETAILLINK (the test's report page on this server), TESTID, RECORDID,
	 * PLUGIN.FIELD (a plugin database field, names ignoring case), and the names of extra (upper
	 * case keys). Unknown names are left as they are.
	 * @param sqlType 0 for plain text; 1 or 2 escape text values for MySQL or SQL Server strings
	 */
	static String substituteVariables(String text, MasterFileRecord mfr, PluginTest test, Hashtable extra, int sqlType)
	{
		StringBuffer out = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int a = text.indexOf('%', pos);
			int b = a < 0 ? -1 : text.indexOf('%', a + 1);
			if (b < 0)
			{
				out.append(text.substring(pos));
				break;
			}
			String name = text.substring(a + 1, b);
			String value = getVariable(name.toUpperCase(), mfr, test, extra);
			if (value == null)
			{
				// not a variable: keep the first "%" and look again from the second
				out.append(text.substring(pos, b));
				pos = b;
				continue;
			}
			out.append(text.substring(pos, a)).append(escape(value, sqlType));
			pos = b + 1;
		}
		return out.toString();
	}

	private static String getVariable(String name, MasterFileRecord mfr, PluginTest test, Hashtable extra)
	{
		if (name.length() == 0 || name.indexOf(' ') >= 0)
			return null;
		if (extra != null && extra.get(name) != null)
			return (String)extra.get(name);
		if (name.equals("TIME"))
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mfr.lTime));
		if (name.equals("TESTID"))
			return "" + mfr.lTestId;
		if (name.equals("RECORDID"))
			return "" + mfr.lRecordId;
		if (name.equals("DETAILLINK"))
			return getDetailLink(mfr);
		int dot = name.indexOf('.');
		if (dot <= 0)
			return null;
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			if (!plugins[i].getName().equalsIgnoreCase(name.substring(0, dot)))
				continue;
			DatabaseField[] fields = plugins[i].getAllDatabaseFields();
			for (int j = 0; fields != null && j < fields.length; j++)
			{
				if (fields[j].iname != null && fields[j].iname.equalsIgnoreCase(name.substring(dot + 1)))
				{
					Object v = plugins[i].getDatabaseValueForField(fields[j], test);
					return v == null ? "" : v.toString();
				}
			}
		}
		return null;
	}

	/**
	 * @return the address of the test's report page on this server
	 */
	private static String getDetailLink(MasterFileRecord mfr)
	{
		PriraVik server = Boot.getServer();
		String host = server == null ? null : server.getBindAddress();
		if (host == null || "any/all".equals(host))
			host = Util.getLocalMachineName();
		int port = server == null ? 80 : server.getBindPort();
		return "http://" + host + (port == 80 ? "" : ":" + port) + "/myspeed/db/report?id=" + mfr.lRecordId + "&serverid=" + mfr.nServerId;
	}

	private static String escape(String value, int sqlType)
	{
		if (sqlType == TYPE_MYSQL)
			return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
		if (sqlType == TYPE_MSSQL)
			return value.replace("'", "''");
		return value;
	}

	/**
	 * @return the config of a line written by toString, or null when the line has no id
	 */
	public static SQLConfig fromString(String line)
	{
		Hashtable h = Util.stringToHashTable(line, ",", "=");
		String id = (String)h.get("id");
		if (id == null || id.length() == 0)
			return null;
		SQLConfig c = new SQLConfig(id);
		try
		{
			c.m_friendlyName = text(h, "fname");
			c.m_description = text(h, "desc");
			c.m_nType = Integer.parseInt((String)h.get("type"));
			c.m_server = text(h, "server");
			c.m_nPort = Integer.parseInt((String)h.get("port"));
			c.m_databaseName = text(h, "db");
			c.m_username = text(h, "user");
			c.m_password = text(h, "pass");
			c.m_bTrusted = "y".equals(h.get("trusted"));
			c.m_bSSL = "y".equals(h.get("ssl"));
			c.m_bAutoRun = "y".equals(h.get("autorun"));
			c.m_commands = text(h, "commands");
		}
		catch (Exception e)
		{
			return null;
		}
		return c;
	}

	private static String text(Hashtable h, String key)
	{
		String v = (String)h.get(key);
		return (v == null || "-".equals(v)) ? null : Util.dec(v);
	}

	private static String enc(String s)
	{
		return s == null ? "-" : Util.enc(s);
	}

	public String toString()
	{
		return "id=" + m_id + ",fname=" + enc(m_friendlyName) + ",desc=" + enc(m_description) + ",type=" + m_nType
			+ ",server=" + enc(m_server) + ",port=" + m_nPort + ",db=" + enc(m_databaseName) + ",user=" + enc(m_username)
			+ ",pass=" + enc(m_password) + ",trusted=" + (m_bTrusted ? "y" : "n") + ",ssl=" + (m_bSSL ? "y" : "n")
			+ ",autorun=" + (m_bAutoRun ? "y" : "n") + ",commands=" + enc(m_commands);
	}
}
