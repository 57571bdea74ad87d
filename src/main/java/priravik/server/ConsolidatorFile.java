package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The results of one test spec id (a TestSpec id: the results of that test; the negated mask of
 * a plugin: every result of that plugin; 0: every result) summed per interval of a fixed number
 * of minutes. Intervals are aligned to multiples of their length since the epoch (UTC). Only
 * intervals holding results are kept.
 *
 * File (text): "v=1", "last=<ms>" (the time up to which the master file has been consolidated),
 * then one line per interval and field: start ms TAB field TAB d|l TAB count TAB sum.
 */
public class ConsolidatorFile
{
	/** Count and sum of one field in one interval. */
	private static class Sum
	{
		boolean bDecimal;
		int nNum;
		long lSum;
		double dSum;
	}

	private File m_file;
	private int m_nTestSpecId;
	private int m_nIntervalMins;
	private long m_lLastDate;
	private TreeMap m_intervals = new TreeMap(); // Long start -> Hashtable field -> Sum

	ConsolidatorFile(File file, int nTestSpecId, int nIntervalMins)
	{
		m_file = file;
		m_nTestSpecId = nTestSpecId;
		m_nIntervalMins = nIntervalMins;
		load();
	}

	public int getTestSpecId() { return m_nTestSpecId; }
	public int getIntervalMins() { return m_nIntervalMins; }
	public synchronized long getLastDate() { return m_lLastDate; }

	private long getIntervalMillis() { return m_nIntervalMins * 60000L; }

	private long intervalStart(long t)
	{
		long ms = getIntervalMillis();
		return t - (((t % ms) + ms) % ms);
	}

	private boolean isForThisFile(PluginTest test)
	{
		if (m_nTestSpecId < 0)
			return test.getPlugin().getDatabaseMask() == -m_nTestSpecId;
		return m_nTestSpecId == 0 || test.getTestSpecId() == m_nTestSpecId;
	}

	/** The sums of the interval that starts at start (field -> Sum), made when there are none. */
	private Hashtable getFields(Long start)
	{
		Hashtable fields = (Hashtable)m_intervals.get(start);
		if (fields == null)
		{
			fields = new Hashtable();
			m_intervals.put(start, fields);
		}
		return fields;
	}

	private void add(ConsolidatorCacheFile.CacheItem item)
	{
		Hashtable fields = getFields(new Long(intervalStart(item.lTime)));
		Sum sum = (Sum)fields.get(item.field);
		if (sum == null)
		{
			sum = new Sum();
			sum.bDecimal = item.bDecimal;
			fields.put(item.field, sum);
		}
		sum.nNum++;
		sum.lSum += item.lValue;
		sum.dSum += item.dValue;
	}

	/**
	 * Adds the results of this file's test spec id whose time lies in [from, to) and marks the
	 * file consolidated up to 'to'. Returns the number of results added.
	 */
	public synchronized int doAutoUpdate(PluginTest[] tests, long from, long to)
	{
		int added = 0;
		for (int i = 0; i < tests.length; i++)
		{
			PluginTest test = tests[i];
			if (test.getTime() < from || test.getTime() >= to || !isForThisFile(test))
				continue;
			ConsolidatorCacheFile.CacheItem[] items = ConsolidatorCacheFile.itemsFor(test);
			for (int j = 0; j < items.length; j++)
				add(items[j]);
			added++;
		}
		m_lLastDate = Math.max(m_lLastDate, to);
		save();
		return added;
	}

	/** Adds the values of late results held in a cache file. */
	public synchronized void addCacheFile(ConsolidatorCacheFile cacheFile)
	{
		ConsolidatorCacheFile.CacheItem[] items = cacheFile.getData();
		for (int i = 0; i < items.length; i++)
			add(items[i]);
		save();
	}

	/**
	 * The sums of every field in the intervals from the one holding 'from' to the one holding
	 * to - 1; index 0 of each array is the interval holding 'from'.
	 */
	public synchronized ConsolidatedResults[] getConsolidatedResults(long from, long to)
	{
		if (to <= from)
			return new ConsolidatedResults[0];
		long ms = getIntervalMillis();
		long first = intervalStart(from);
		long last = intervalStart(to - 1);
		int n = (int)((last - first) / ms) + 1;

		Hashtable results = new Hashtable();
		Vector order = new Vector();
		SortedMap range = m_intervals.subMap(new Long(first), new Long(last + 1));
		for (Iterator it = range.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)it.next();
			int index = (int)((((Long)entry.getKey()).longValue() - first) / ms);
			Hashtable fields = (Hashtable)entry.getValue();
			for (Enumeration e = fields.keys(); e.hasMoreElements(); )
			{
				String field = (String)e.nextElement();
				Sum sum = (Sum)fields.get(field);
				ConsolidatedResults cr = (ConsolidatedResults)results.get(field);
				if (cr == null)
				{
					cr = new ConsolidatedResults(field, sum.bDecimal, n);
					results.put(field, cr);
					order.addElement(cr);
				}
				cr.nNum[index] += sum.nNum;
				cr.lSum[index] += sum.lSum;
				cr.dSum[index] += sum.dSum;
			}
		}
		ConsolidatedResults[] a = new ConsolidatedResults[order.size()];
		order.copyInto(a);
		return a;
	}

	/** Drops the intervals that start before the given time. */
	synchronized void removeBefore(long t)
	{
		int before = m_intervals.size();
		m_intervals.headMap(new Long(t)).clear();
		if (m_intervals.size() != before)
			save();
	}

	private void load()
	{
		String[] lines = IO.readFileLines(m_file.toString());
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			String line = lines[i];
			if (line.startsWith("last="))
			{
				m_lLastDate = Util.parseLong(line.substring(5), 0L);
				continue;
			}
			StringTokenizer st = new StringTokenizer(line, "\t");
			if (st.countTokens() != 5)
				continue;
			try
			{
				Long start = new Long(Long.parseLong(st.nextToken()));
				String field = st.nextToken();
				Sum sum = new Sum();
				sum.bDecimal = "d".equals(st.nextToken());
				sum.nNum = Integer.parseInt(st.nextToken());
				if (sum.bDecimal)
					sum.dSum = Double.parseDouble(st.nextToken());
				else
					sum.lSum = Long.parseLong(st.nextToken());
				getFields(start).put(field, sum);
			}
			catch (Exception e) { }
		}
	}

	private void save()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("v=1\n");
		sb.append("last=").append(m_lLastDate).append('\n');
		for (Iterator it = m_intervals.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)it.next();
			Hashtable fields = (Hashtable)entry.getValue();
			for (Enumeration e = fields.keys(); e.hasMoreElements(); )
			{
				String field = (String)e.nextElement();
				Sum sum = (Sum)fields.get(field);
				sb.append(entry.getKey()).append('\t').append(field).append('\t')
					.append(sum.bDecimal ? "d" : "l").append('\t').append(sum.nNum).append('\t')
					.append(sum.bDecimal ? Double.toString(sum.dSum) : Long.toString(sum.lSum)).append('\n');
			}
		}

		// written aside and renamed, so a crash never leaves half a file
		File tmp = new File(m_file.getParentFile(), m_file.getName() + ".tmp");
		if (!IO.writeFile(tmp.toString(), sb.toString().getBytes()))
			Boot.appLog("Unable to write consolidator file " + tmp);
		else if (!tmp.renameTo(m_file))
		{
			m_file.delete();
			tmp.renameTo(m_file);
		}
	}
}
