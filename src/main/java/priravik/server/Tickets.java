package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A ticket queue that spaces out the starts of speed tests: when the server setup enables a
 * delay (GlobalSettings server delay, or the remote-access delay for the remote-agent queue),
 * each ticket's start slot is at least that many ms after the previous one. A ticket is the
 * text "<number>,<wait in ms>"; the client waits that long before it starts its test.
 */
public class Tickets
{
	private boolean m_bRemoteAccess;
	private int m_nLastTicket;
	private long m_lNextSlot;			// earliest start of the next ticket, in ms
	private Hashtable m_reserved = new Hashtable();	// client -> long[] { ticket, slot }

	/** bRemoteAccess: the queue of remote agents, which uses the remote-access delay. */
	public Tickets(boolean bRemoteAccess)
	{
		m_bRemoteAccess = bRemoteAccess;
	}

	private int getDelay()
	{
		GlobalSettings gs = Boot.getGlobalSettings(false);
		if (m_bRemoteAccess)
			return gs.isServerRADelayEnabled() ? gs.getServerRADelay() : 0;
		return gs.isServerDelayEnabled() ? gs.getServerDelay() : 0;
	}

	/**
	 * The next ticket, reserved for the client sReserve: while the client's slot has not come,
	 * asking again gives the same ticket with the time left, rather than a later slot.
	 */
	public synchronized String getNextTicket(String sReserve)
	{
		long now = System.currentTimeMillis();

		// forget the slots that have passed
		for (Enumeration e = m_reserved.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			if (((long[]) m_reserved.get(key))[1] <= now)
				m_reserved.remove(key);
		}

		long[] t = sReserve == null ? null : (long[]) m_reserved.get(sReserve);
		if (t == null)
		{
			long slot = Math.max(now, m_lNextSlot);
			m_lNextSlot = slot + getDelay();
			t = new long[] { ++m_nLastTicket, slot };
			if (sReserve != null && slot > now)
				m_reserved.put(sReserve, t);
			synchronized (stats.class)
			{
				stats.ticketsIssued++;
			}
		}
		return t[0] + "," + (t[1] - now);
	}

	/** The wait in ms that a ticket asked for now would get. */
	public synchronized int getWait()
	{
		return (int) Math.max(0, m_lNextSlot - System.currentTimeMillis());
	}
}
