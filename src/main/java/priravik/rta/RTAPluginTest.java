package priravik.rta;

/**
 * One running test of a plugin, polled by AgentTest until it is 100% complete, fails or times out.
 */
public interface RTAPluginTest {
	/** Seconds the test may take before the agent stops it. */
	public int getTestTimeout();

	/** 0 to 100; 100 when the test has ended, with results or an error. */
	public int getPercentComplete();

	/** True when results are ready before the end that the agent should post at once. */
	public boolean isFlagEarlyResults();

	/** True when the agent may post the results so far as interim results (web applet tests). */
	public boolean isFlagIntermediateResults();

	/** The results so far as a form fragment "&plugin.field=value...", or null when none yet. */
	public String getResults();

	/** Further results for the detail record ("&detail.key=value..."), or null. */
	public String getDetailResults();

	/** The test's own log; never null. */
	public String getLog();

	/** The host the test ran against. */
	public String getTargetHost();

	/** The error that ended the test, or null. */
	public ErrorCode getErrorCode();

	/** Stops the test. */
	public void stop();
}
