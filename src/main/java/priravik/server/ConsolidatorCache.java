package priravik.server;

import java.util.Hashtable;

/**
 * Late results of one test spec id (see ConsolidatorCacheFile), kept by the DatabaseConsolidator
 * until its next pass: one ConsolidatorCacheFile per consolidation interval. A result is cached
 * for an interval only when the consolidator file of that interval has already passed the
 * result's time; otherwise the normal pass over the master file picks it up, so no result is
 * counted twice.
 */
public class ConsolidatorCache
{
	private int m_nTestSpecId;
	private Hashtable m_files = new Hashtable(); // Integer interval minutes -> ConsolidatorCacheFile

	public ConsolidatorCache(int nTestSpecId)
	{
		m_nTestSpecId = nTestSpecId;
	}

	public synchronized void addRecord(int nTestSpecId, PluginTest test)
	{
		Database db = Boot.getDatabase();
		if (db == null || test == null)
			return;
		ConsolidatorCacheFile.CacheItem[] items = null;
		int[] intervals = DatabaseConsolidator.CONSOLIDATION_INTERVALS;
		for (int i = 0; i < intervals.length; i++)
		{
			ConsolidatorFile cf = db.getConsolidatorFileFor(nTestSpecId, intervals[i]);
			if (cf == null || cf.getLastDate() <= test.getTime())
				continue;
			if (items == null)
				items = ConsolidatorCacheFile.itemsFor(test);
			Integer key = new Integer(intervals[i]);
			ConsolidatorCacheFile file = (ConsolidatorCacheFile)m_files.get(key);
			if (file == null)
			{
				file = new ConsolidatorCacheFile(nTestSpecId, intervals[i]);
				m_files.put(key, file);
			}
			file.addItems(items);
		}
	}

	/**
	 * Takes the cached values of one interval out of the cache and returns them, or null when
	 * there are none.
	 */
	public synchronized ConsolidatorCacheFile clearCacheFile(int nTestSpecId, int nIntervalMins)
	{
		if (nTestSpecId != m_nTestSpecId)
			return null;
		return (ConsolidatorCacheFile)m_files.remove(new Integer(nIntervalMins));
	}
}
