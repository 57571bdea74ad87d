package priravik.rta;

import java.util.Hashtable;

/**
 * A test plugin of the agent, loaded by RTAPlugins from the jar the server serves at
 * /myspeed/rta/plugin?plugin=name (class rtaplugins.name.name, with a no-argument constructor).
 */
public interface RTAPlugin {
	/** The plugin's name, as the server names it ("speed"); reported as plugin=name. */
	public String getName();

	/** What the test is called in the agent's status ("speed test"). */
	public String getTestName();

	/**
	 * Starts one test of the AgentTest (its target server, getTargetHost():getTargetHTTPPort(),
	 * and that server's options, getServerOption) with the plugin's options from the work order,
	 * and returns it running.
	 */
	public RTAPluginTest startTest(AgentTest test, Hashtable options) throws Exception;

	/** The agent stops. */
	public void shutdown();
}
