package priravik.server;

/**
 * Counters since start, listed by the system information page, which reads every field of this
 * class by reflection while holding the class lock; change them under synchronized (stats.class).
 */
public class stats
{
	/** Pages built from a template. */
	public static int templatesLoaded;
	/** Templates asked for but not found. */
	public static int templatesMissing;
	/** Test tickets handed out to the applet and to remote agents. */
	public static int ticketsIssued;
	/** Client addresses whose test requests are being counted. */
	public static int hitLogs;
}
