package priravik.server;

/**
 * A test that the browser applet handed to a remote agent (/rta/addapplettest): the result posted
 * for it (doPostResult with appletticket=<ticketId>) waits here until the applet collects it
 * (/rta/getappletresults). The results are the posted key=value lines.
 */
public class AppletResultTicket
{
	public String ticketId;
	/** The test spec made for this test; removed once the result is collected. */
	public int testSpecId;
	/** The final result, or null while the test runs. */
	public String results;
	/** The latest interim result, or null. */
	public String interimResults;
	/** The error result, or null. */
	public String error;
	/** The progress of the test in percent, -1 until one is posted. */
	public int percent = -1;

	AppletResultTicket(String ticketId, int testSpecId)
	{
		this.ticketId = ticketId;
		this.testSpecId = testSpecId;
	}
}
