package priravik.server;

/**
 * The times of the test requests from one client address, so that PriraVik can count the tests
 * in a period.
 */
public class HitLog
{
	private long[] m_hits = new long[4];
	private int m_nHits;

	public HitLog()
	{
		synchronized (stats.class)
		{
			stats.hitLogs++;
		}
	}

	/** Records a request now. */
	public synchronized void hit()
	{
		if (m_nHits == m_hits.length)
		{
			long[] a = new long[m_hits.length * 2];
			System.arraycopy(m_hits, 0, a, 0, m_nHits);
			m_hits = a;
		}
		m_hits[m_nHits++] = System.currentTimeMillis();
	}

	/** The number of requests at or after the time t (ms). */
	public synchronized int getHitsSince(long t)
	{
		int n = 0;
		for (int i = m_nHits - 1; i >= 0 && m_hits[i] >= t; i--)
			n++;
		return n;
	}
}
