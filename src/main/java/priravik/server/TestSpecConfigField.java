package priravik.server;

/**
 * A setting that a plugin adds to the test definition page (IPlugin.getTestSpecConfigFields).
 * Its value is the TestSpec option of the same name under the plugin; the form posts it as
 * "plugin_<plugin>_<name>". Type 3 is a check box whose value is "yes" or "no"; any other type
 * is a text value.
 */
public class TestSpecConfigField
{
	private static final int TYPE_CHECKBOX = 3;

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
	 * The value in a spec (the default when the spec is null or lacks it), for a page: a check
	 * box gives "checked" or "", text comes made safe for an attribute value. (Every caller
	 * passes bHtml true.)
	 */
	public String getValue(TestSpec spec, boolean bHtml)
	{
		String value = spec == null ? null : spec.getOption(m_plugin, m_name, null);
		if (value == null)
			value = m_default;
		if (m_nType == TYPE_CHECKBOX)
			return "yes".equals(value) ? "checked" : "";
		return HTML.xsssafe(value, "fv");
	}

	public void setValue(TestSpec spec, String value)
	{
		spec.setOption(m_plugin, m_name, value);
	}
}
