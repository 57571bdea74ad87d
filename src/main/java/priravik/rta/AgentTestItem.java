package priravik.rta;

import java.util.Hashtable;

import priravik.server.Util;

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
	private Hashtable m_htOptions;
	private AgentTest m_test;
	private RTAPluginTest m_pluginTest;

	public AgentTestItem(String pluginId, boolean bEnabled, String options, AgentTest test) {
		m_pluginId = pluginId;
		m_bEnabled = bEnabled;
		m_options = options;
		m_htOptions = Util.stringToHashTable(options, "#", "=");
		m_test = test;
	}

	public boolean equals(AgentTestItem item) {
		return m_pluginId.equals(item.m_pluginId) && m_bEnabled == item.m_bEnabled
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
	 * null when it could not start. Called once getPlugin has the plugin.
	 */
	public void doTest() {
		m_pluginTest = null;
		try {
			m_pluginTest = getPlugin().startTest(m_test, m_htOptions);
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		}
	}

	public RTAPluginTest getPluginTest() {
		return m_pluginTest;
	}

	/**
	 * The error the running test ended with, or null.
	 */
	public ErrorCode getError() {
		return m_pluginTest.getErrorCode();
	}

	public void stopTest() {
		m_pluginTest.stop();
	}
}
