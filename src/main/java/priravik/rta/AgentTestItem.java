package priravik.rta;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * One plugin step of an AgentTest: the plugin's name, whether it is enabled, and its options as
 * the work order gives them: "key=value" items joined by '#' (the server's
 * Util.hashTableToString(ht, "#", "=", "+"), which puts '+' for a '#' in a key or value), possibly
 * with "appletticket=N" for a web applet test.
 */
public class AgentTestItem {
	private String m_pluginId;
	private boolean m_bEnabled;
	private String m_options;
	private Hashtable m_htOptions = new Hashtable();
	private AgentTest m_test;
	private RTAPluginTest m_pluginTest;
	private ErrorCode m_error;

	public AgentTestItem(String pluginId, boolean bEnabled, String options, AgentTest test) {
		m_pluginId = pluginId;
		m_bEnabled = bEnabled;
		m_options = options == null ? "" : options;
		m_test = test;

		StringTokenizer st = new StringTokenizer(m_options, "#");
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			int i = item.indexOf('=');
			if (i > 0)
				m_htOptions.put(item.substring(0, i), item.substring(i + 1));
		}
	}

	public boolean equals(AgentTestItem item) {
		return item != null && m_pluginId.equals(item.m_pluginId) && m_bEnabled == item.m_bEnabled
			&& m_options.equals(item.m_options);
	}

	public String getPluginName() {
		return m_pluginId;
	}

	public void setAgentTest(AgentTest test) {
		m_test = test;
	}

	/**
	 * The loaded plugin, or null when it is not enabled or could not be downloaded.
	 */
	public RTAPlugin getPlugin() {
		return m_bEnabled ? Boot.getPlugins().getPlugin(m_pluginId) : null;
	}

	/**
	 * The web applet ticket the results go to, or null.
	 */
	public String getAppletTicket() {
		return (String) m_htOptions.get("appletticket");
	}

	/**
	 * Starts the plugin's test against the AgentTest's target; getPluginTest then returns it, or
	 * null with getError set when it could not start.
	 */
	public void doTest() {
		m_pluginTest = null;
		m_error = null;
		RTAPlugin p = getPlugin();
		if (p == null)
			return;
		try {
			m_pluginTest = p.startTest(m_test, m_htOptions);
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			m_error = new ErrorCode(16777219, "The test failed to start: " + e);
		}
	}

	public RTAPluginTest getPluginTest() {
		return m_pluginTest;
	}

	/**
	 * The error of the last doTest: its start failure, or the error the running test ended with.
	 */
	public ErrorCode getError() {
		if (m_error != null)
			return m_error;
		return m_pluginTest == null ? null : m_pluginTest.getErrorCode();
	}

	public void stopTest() {
		if (m_pluginTest != null)
			m_pluginTest.stop();
	}
}
