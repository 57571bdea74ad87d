package priravik.server;

/**
 * A setting that a plugin adds to the test definition page (IPlugin.getTestSpecConfigFields).
 * Its value is the TestSpec option of the same name under the plugin; the form posts it as
 * "plugin_<plugin>_<name>". Type 3 is a check box whose value is "yes" or "no"; any other type
 * is a text value.
 */
public class TestSpecConfigField
{
	public static final int TYPE_CHECKBOX = 3;

	private String m_plugin;
	private String m_name;
	private int m_nType;
	private String m_default;

	public TestSpecConfigField(String plugin, String name, int type, String defaultValue)
	{
		m_plugin = plugin;
		m_name = name;
		m_nType = type;
		m_default = defaultValue;
	}

	public String getName() { return m_name; }
	public int getType() { return m_nType; }

	/**
	 * The value in a spec (the default when the spec is null or lacks it). For a page (bHtml)
	 * a check box gives "checked" or "", and text comes HTML-escaped.
	 */
	public String getValue(TestSpec spec, boolean bHtml)
	{
		String value = spec == null ? null : spec.getOption(m_plugin, m_name, null);
		if (value == null)
			value = m_default;
		if (!bHtml)
			return value;
		if (m_nType == TYPE_CHECKBOX)
			return "yes".equals(value) ? "checked" : "";
		if (value == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void setValue(TestSpec spec, String value)
	{
		if (spec != null)
			spec.setOption(m_plugin, m_name, value);
	}
}
