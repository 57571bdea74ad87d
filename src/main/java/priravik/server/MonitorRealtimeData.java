package priravik.server;

import java.util.Vector;

/**
 * The recent realtime samples of one monitoring test on one agent instance, named
 * "&lt;instance&gt;-&lt;testspec&gt;". Agents post the samples to /myspeed/monitor/gotresponse;
 * viewers of /myspeed/monitor/getdataitem get them as text lines.
 *
 * A sample is one line "&lt;time&gt;\t&lt;name&gt;\t&lt;ttype&gt;\t&lt;v1&gt;\t&lt;v2&gt;...\r\n": the
 * time in ms since 1970 (13 digits, so that lines sort by time), the name, the test type and its
 * values in the order of the feed (for ttype 0: ms, loss). The last MAX_SAMPLES samples are kept.
 */
public class MonitorRealtimeData
{
	private static final int MAX_SAMPLES = 100;

	private String m_name;
	/** of Object[] { Long time, String line }, oldest first */
	private Vector m_samples = new Vector();

	public MonitorRealtimeData(String instance, String testspec)
	{
		m_name = instance + "-" + testspec;
	}

	public String getName()
	{
		return m_name;
	}

	public synchronized void add(long time, int ttype, String name, float[] data)
	{
		StringBuffer line = new StringBuffer();
		line.append(time).append('\t').append(name).append('\t').append(ttype);
		for (int i = 0; i < data.length; i++)
			line.append('\t').append(data[i]);
		line.append("\r\n");
		m_samples.addElement(new Object[] { Long.valueOf(time), line.toString() });
		while (m_samples.size() > MAX_SAMPLES)
			m_samples.removeElementAt(0);
	}

	/** The lines of the samples taken after the time since (ms), oldest first. */
	public synchronized String[] getDataSince(long since)
	{
		Vector v = new Vector();
		for (int i = 0; i < m_samples.size(); i++)
		{
			Object[] s = (Object[]) m_samples.elementAt(i);
			if (((Long) s[0]).longValue() > since)
				v.addElement(s[1]);
		}
		String[] ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}
}
