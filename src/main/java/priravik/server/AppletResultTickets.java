package priravik.server;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * The open applet result tickets (Boot.getAppletResultTickets()), in memory, by ticket id.
 */
public class AppletResultTickets
{
	private final Hashtable m_tickets = new Hashtable();
	private final SecureRandom m_random = new SecureRandom();

	/**
	 * Opens a ticket with a new id of 16 hex digits.
	 */
	public synchronized AppletResultTicket createNewTicket(int testSpecId)
	{
		String id;
		do
		{
			id = String.format("%016x", m_random.nextLong());
		}
		while (m_tickets.containsKey(id));
		AppletResultTicket t = new AppletResultTicket(id, testSpecId);
		m_tickets.put(id, t);
		return t;
	}

	public AppletResultTicket getTicket(String ticketId)
	{
		return ticketId == null ? null : (AppletResultTicket) m_tickets.get(ticketId);
	}

	public void removeTicket(String ticketId)
	{
		m_tickets.remove(ticketId);
	}
}
