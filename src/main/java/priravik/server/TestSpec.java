package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A test definition: a name, the plugins it runs in order and each plugin's options (name to
 * value). Kept by TestSpecs. A temporary spec (the one-off test an applet asks an agent to run)
 * and a transient one are left out of the lists that pages show.
 *
 * Disk line (TestSpecs file): "&"-joined URL-encoded pairs: id, name, temp (y/n), trans (y/n),
 * ticket, plugins (comma-joined), and "opt.<plugin>.<option>" for each option.
 */
public class TestSpec
{
	private static int g_nLastId;

	private int m_nTestSpecId;
	private String m_friendlyName;
	private boolean m_bTemporary;
	private boolean m_bTransient;
	private String m_appletTicket;
	private String[] m_pluginNames = new String[0];
	private Hashtable m_options = new Hashtable(); // plugin name -> Hashtable option -> value

	/** A new spec with an id one above every id in use. */
	public TestSpec(String friendlyName, boolean bTemporary, boolean bTransient)
	{
		m_friendlyName = friendlyName;
		m_bTemporary = bTemporary;
		m_bTransient = bTransient;
		m_nTestSpecId = newId();
	}

	private TestSpec() { }

	private static synchronized int newId()
	{
		TestSpec[] all = Boot.getTestSpecs(false).getTestSpecs(true, true, false);
		for (int i = 0; i < all.length; i++)
			g_nLastId = Math.max(g_nLastId, all[i].getTestSpecId());
		return ++g_nLastId;
	}

	public int getTestSpecId() { return m_nTestSpecId; }
	public String getFriendlyName() { return m_friendlyName; }
	public void setFriendlyName(String name) { m_friendlyName = name; }
	public boolean isTemporary() { return m_bTemporary; }
	public boolean isTransient() { return m_bTransient; }
	public String getAppletTicket() { return m_appletTicket; }
	public void setAppletTicket(String ticket) { m_appletTicket = ticket; }

	/** The plugins in the order they run; never null. */
	public String[] getPluginNames() { return m_pluginNames; }

	/**
	 * Sets the plugins. A plugin that stays keeps its options, a new one starts with none, and
	 * the options of a plugin left out are dropped.
	 */
	public void setPluginNames(String[] names)
	{
		m_pluginNames = names == null ? new String[0] : names;
		Hashtable options = new Hashtable();
		for (int i = 0; i < m_pluginNames.length; i++)
		{
			Hashtable o = (Hashtable)m_options.get(m_pluginNames[i]);
			options.put(m_pluginNames[i], o == null ? new Hashtable() : o);
		}
		m_options = options;
	}

	/** The options of a plugin of this spec, or null when the spec does not run it. */
	public Hashtable getOptionsFor(String plugin)
	{
		return plugin == null ? null : (Hashtable)m_options.get(plugin);
	}

	public void setOptions(String plugin, Hashtable options)
	{
		if (plugin != null)
			m_options.put(plugin, options == null ? new Hashtable() : options);
	}

	public String getOption(String plugin, String option, String defaultValue)
	{
		Hashtable o = getOptionsFor(plugin);
		String value = o == null || option == null ? null : (String)o.get(option);
		return value == null ? defaultValue : value;
	}

	public void setOption(String plugin, String option, String value)
	{
		if (plugin == null || option == null)
			return;
		Hashtable o = getOptionsFor(plugin);
		if (o == null)
		{
			o = new Hashtable();
			m_options.put(plugin, o);
		}
		if (value == null)
			o.remove(option);
		else
			o.put(option, value);
	}

	/**
	 * The spec for a test client (mss.testspec), framed like the plugins part of an agent's
	 * work order: "v2|<id>|enc(name)|enc(,plugin1,plugin2)|" then "<plugin>|y|<options>|" for
	 * each plugin, options as "k=v#k=v" (Util.hashTableToString(ht, "#", "=", "+")).
	 */
	public String toWebString()
	{
		StringBuffer names = new StringBuffer();
		StringBuffer options = new StringBuffer();
		for (int i = 0; i < m_pluginNames.length; i++)
		{
			names.append(',').append(m_pluginNames[i]);
			Hashtable ht = getOptionsFor(m_pluginNames[i]);
			options.append(m_pluginNames[i]).append("|y|")
				.append(ht == null ? "" : Util.hashTableToString(ht, "#", "=", "+")).append('|');
		}
		return "v2|" + m_nTestSpecId + "|" + Util.enc(m_friendlyName == null ? "-" : m_friendlyName)
			+ "|" + Util.enc(names.toString()) + "|" + options.toString();
	}

	/** The disk line (see the class comment). */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < m_pluginNames.length; i++)
			names.append(i > 0 ? "," : "").append(m_pluginNames[i]);
		MasterFile.appendPair(sb, "id", m_nTestSpecId + "");
		MasterFile.appendPair(sb, "name", m_friendlyName);
		MasterFile.appendPair(sb, "temp", m_bTemporary ? "y" : "n");
		MasterFile.appendPair(sb, "trans", m_bTransient ? "y" : "n");
		MasterFile.appendPair(sb, "ticket", m_appletTicket);
		MasterFile.appendPair(sb, "plugins", names.toString());
		for (Enumeration p = m_options.keys(); p.hasMoreElements(); )
		{
			String plugin = (String)p.nextElement();
			Hashtable o = (Hashtable)m_options.get(plugin);
			for (Enumeration e = o.keys(); e.hasMoreElements(); )
			{
				String option = (String)e.nextElement();
				MasterFile.appendPair(sb, "opt." + plugin + "." + option, String.valueOf(o.get(option)));
			}
		}
		return sb.toString();
	}

	/** A spec from its disk line, or null when the line has no id. */
	static TestSpec fromString(String line)
	{
		Hashtable kv = MasterFile.decodePairs(line);
		TestSpec spec = new TestSpec();
		spec.m_nTestSpecId = Util.parseInt((String)kv.get("id"), 0);
		if (spec.m_nTestSpecId == 0)
			return null;
		spec.m_friendlyName = (String)kv.get("name");
		spec.m_bTemporary = "y".equals(kv.get("temp"));
		spec.m_bTransient = "y".equals(kv.get("trans"));
		spec.m_appletTicket = (String)kv.get("ticket");
		for (Enumeration e = kv.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			int dot = key.indexOf('.', 4);
			if (key.startsWith("opt.") && dot > 4)
				spec.setOption(key.substring(4, dot), key.substring(dot + 1), (String)kv.get(key));
		}
		String plugins = (String)kv.get("plugins");
		spec.setPluginNames(Util.stringToStringArray(plugins == null ? "" : plugins, ","));
		return spec;
	}
}
