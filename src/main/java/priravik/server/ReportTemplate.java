package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A report template: what a database report shows and which records it takes. Kept by
 * ReportTemplates; on-the-fly reports make temporary ones (negative ids) that are never saved.
 * <p>
 * Its parameters are of two kinds:
 * <ul>
 * <li>filters and options, by name: "ip", "dns", "sid", "adv" (search expressions), "opop",
 * "tpop" (values separated by "|"), "refr" (refresh minutes), "rtype" ("norm" or "grv"), and
 * "tconf" (the plugins of the template's test when it was saved, separated by ":");</li>
 * <li>one per plugin used, named by the plugin: its fields, by internal name separated by ":"
 * (for example ":dspeed:uspeed:"); no field named means every field of the plugin.</li>
 * </ul>
 * On disk: one line of comma-separated key=value pairs, "p.name" for each parameter (names are
 * plain words), text values encoded with Util.enc.
 */
public class ReportTemplate
{
	private static final String[] OPTION_PARAMS = { "ip", "dns", "sid", "adv", "opop", "tpop", "refr", "rtype", "tconf" };

	private int m_nTemplateId;
	private String m_friendlyName = "";
	private String m_description = "";
	private int m_nTestSpecId;
	private Hashtable m_params = new Hashtable();
	/** names of the plugins used, in the order they were added */
	private Vector m_plugins = new Vector();

	public ReportTemplate(int id)
	{
		m_nTemplateId = id;
	}

	public int getTemplateId() { return m_nTemplateId; }
	public String getFriendlyName() { return m_friendlyName; }
	public void setFriendlyName(String s) { m_friendlyName = s == null ? "" : s; }
	public String getDescription() { return m_description; }
	public void setDescription(String s) { m_description = s == null ? "" : s; }

	/** @param testSpecId the test spec the template is based on, 0 for none */
	public void setTest(int testSpecId) { m_nTestSpecId = testSpecId; }
	public int getTestSpecId() { return m_nTestSpecId; }

	public void resetParams()
	{
		m_params = new Hashtable();
		m_plugins = new Vector();
	}

	/** Sets a parameter: an option by its name, or the fields of the plugin of that name. */
	public void addParam(String name, String value)
	{
		if (name == null || value == null)
			return;
		if (!isOptionParam(name) && !m_plugins.contains(name))
			m_plugins.addElement(name);
		m_params.put(name, value);
	}

	private static boolean isOptionParam(String name)
	{
		for (int i = 0; i < OPTION_PARAMS.length; i++)
			if (OPTION_PARAMS[i].equals(name))
				return true;
		return false;
	}

	/** @return the value of a parameter, or null */
	public String getParam(String name)
	{
		return name == null ? null : (String)m_params.get(name);
	}

	/** @return the value of a parameter, or def */
	public String getParam(String name, String def)
	{
		String v = getParam(name);
		return v == null ? def : v;
	}

	/** @return the field list of a plugin the template uses, or null when it does not use it */
	public String getPluginParams(String pluginName)
	{
		return m_plugins.contains(pluginName) ? getParam(pluginName) : null;
	}

	/** @return the name of the first plugin used, or null */
	public String getPlugin()
	{
		return m_plugins.size() == 0 ? null : (String)m_plugins.elementAt(0);
	}

	/** @return the database masks of the installed plugins used */
	public int[] getUsedPluginIds()
	{
		Vector v = new Vector();
		for (int i = 0; i < m_plugins.size(); i++)
		{
			IPlugin p = Boot.getPlugins().getPlugin((String)m_plugins.elementAt(i));
			if (p != null)
				v.addElement(new Integer(p.getDatabaseMask()));
		}
		return Util.toIntArray(v);
	}

	/** @return true when the template uses the plugin and that field of it */
	public boolean usesPluginField(String pluginName, String iname)
	{
		String list = getPluginParams(pluginName);
		if (list == null)
			return false;
		Vector names = fieldNames(list);
		return names.size() == 0 || names.contains(iname);
	}

	private static Vector fieldNames(String list)
	{
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(list, ":,| ");
		while (st.hasMoreTokens())
			v.addElement(st.nextToken());
		return v;
	}

	/** @return "plugin.field" for each field used, plugin by plugin in the plugins' field order */
	public Vector getUsedFields()
	{
		Vector v = new Vector();
		for (int i = 0; i < m_plugins.size(); i++)
		{
			String name = (String)m_plugins.elementAt(i);
			IPlugin p = Boot.getPlugins().getPlugin(name);
			DatabaseField[] fields = p == null ? null : p.getAllDatabaseFields();
			for (int j = 0; fields != null && j < fields.length; j++)
				if (usesPluginField(name, fields[j].iname))
					v.addElement(p.getName() + "." + fields[j].iname);
		}
		return v;
	}

	/**
	 * @return what a grid report shows: each plugin used with the display names of its fields,
	 *         e.g. "Speed: Download speed"; null when no plugin is used
	 */
	public String getPluginVariables()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_plugins.size(); i++)
		{
			String name = (String)m_plugins.elementAt(i);
			IPlugin p = Boot.getPlugins().getPlugin(name);
			if (p == null)
				continue;
			StringBuffer f = new StringBuffer();
			DatabaseField[] fields = p.getAllDatabaseFields();
			for (int j = 0; fields != null && j < fields.length; j++)
				if (usesPluginField(name, fields[j].iname))
					f.append(f.length() > 0 ? ", " : "").append(fields[j].displayName);
			sb.append(sb.length() > 0 ? "; " : "").append(p.getDisplayName() + ": " + f);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * @return true when the template is based on a test spec whose plugins are no longer those it
	 *         had when the template was saved (or which no longer exists)
	 */
	public boolean isOldTestSpecConfig()
	{
		if (m_nTestSpecId <= 0)
			return false;
		TestSpec spec = Boot.getTestSpecs(false).getTestSpec(m_nTestSpecId);
		if (spec == null)
			return true;
		Vector saved = fieldNames(getParam("tconf", ""));
		String[] now = spec.getPluginNames();
		if (now.length != saved.size())
			return true;
		for (int i = 0; i < now.length; i++)
			if (!saved.contains(now[i]))
				return true;
		return false;
	}

	/** @return true for a grid report view (GRV) template */
	public boolean isTemplateGrv()
	{
		return "grv".equals(getParam("rtype"));
	}

	/** "a, b,c" becomes "a|b|c" */
	public String commaToBar(String s)
	{
		return join(s, ",|", "|");
	}

	/** "a|b|c" becomes "a,b,c" */
	public String barToComma(String s)
	{
		return join(s, ",|", ",");
	}

	/** "a|b" (or "a,b") becomes the search expression "name=a or name=b" */
	public String barToOr(String s, String name)
	{
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(s == null ? "" : s, ",|");
		while (st.hasMoreTokens())
		{
			String t = st.nextToken().trim();
			if (t.length() > 0)
				sb.append(sb.length() > 0 ? " or " : "").append(name + "=" + t);
		}
		return sb.toString();
	}

	private static String join(String s, String seps, String sep)
	{
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(s == null ? "" : s, seps);
		while (st.hasMoreTokens())
		{
			String t = st.nextToken().trim();
			if (t.length() > 0)
				sb.append(sb.length() > 0 ? sep : "").append(t);
		}
		return sb.toString();
	}

	/**
	 * @return the template of a line written by toString, or null when the line does not parse
	 */
	public static ReportTemplate fromString(String line)
	{
		try
		{
			ReportTemplate t = null;
			StringTokenizer st = new StringTokenizer(line, ",");
			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				int eq = token.indexOf('=');
				if (eq <= 0)
					continue;
				String key = token.substring(0, eq);
				String val = token.substring(eq + 1);
				if (key.equals("id"))
					t = new ReportTemplate(Integer.parseInt(val));
				else if (key.equals("name"))
					t.m_friendlyName = Util.dec(val);
				else if (key.equals("desc"))
					t.m_description = Util.dec(val);
				else if (key.equals("test"))
					t.m_nTestSpecId = Integer.parseInt(val);
				else if (key.startsWith("p."))
					t.addParam(key.substring(2), Util.dec(val));
			}
			return t;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("id=" + m_nTemplateId + ",name=" + Util.enc(m_friendlyName) + ",desc=" + Util.enc(m_description) + ",test=" + m_nTestSpecId);
		for (Enumeration e = m_params.keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			if (!m_plugins.contains(key))
				sb.append(",p." + key + "=" + Util.enc((String)m_params.get(key)));
		}
		for (int i = 0; i < m_plugins.size(); i++)
		{
			String key = (String)m_plugins.elementAt(i);
			sb.append(",p." + key + "=" + Util.enc((String)m_params.get(key)));
		}
		return sb.toString();
	}
}
