package priravik.server;

/**
 * A test plugin that monitors a host: its tests run again and again from an agent (the server's
 * own "Local Tasks" agent or a remote one) against the host that one of its test-spec config
 * fields names. The server lists such plugins on the monitoring parts of the admin pages, and
 * finds the host, interval and duration of a monitoring test by the names of those config fields
 * (see IPlugin.getTestSpecConfigFields).
 */
public abstract class IMonitorPlugin extends IPlugin
{
	/** name of the test-spec config field that holds the host to monitor */
	public abstract String getHostTestConfigName();

	/** name of the test-spec config field that holds the interval between tests */
	public abstract String getIntervalTestConfigName();

	/** name of the test-spec config field that holds the duration of one test */
	public abstract String getDurationTestConfigName();
}
