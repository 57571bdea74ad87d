// Stand-in for the maker's Windows service calls (native), which this machine lacks: no agent runs
// as a Windows service here, so the status says "not installed" and the service run does nothing.
package priravik.nt;

public class NT
{
	/** 0: no service of that name is installed. */
	public static int svcStatus(String name)
	{
		return 0;
	}

	/** Runs as the service dispatcher until the service stops; false: could not run as a service. */
	public static boolean svcRun(String name)
	{
		return false;
	}

	/** Writes to the event log; here to standard output. */
	public static void log(String msg)
	{
		System.out.println("NT: " + msg);
	}
}
