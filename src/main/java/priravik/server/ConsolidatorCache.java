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
	private Hashtable m_files = new Hashtable(); // Integer interval minutes -> ConsolidatorCacheFile

	/** Each call names the test spec id again, so the cache keeps none of its own. */
	public ConsolidatorCache(int nTestSpecId)
	{
	}

	public synchronized void addRecord(int nTestSpecId, PluginTest test)
	{
		Database db = Boot.getDatabase();
		ConsolidatorCacheFile.CacheItem[] items = null;
		int[] intervals = DatabaseConsolidator.CONSOLIDATION_INTERVALS;
		for (int i = 0; i < intervals.length; i++)
		{
			if (db.getConsolidatorFileFor(nTestSpecId, intervals[i]).getLastDate() <= test.getTime())
				continue;
			if (items == null)
				items = ConsolidatorCacheFile.itemsFor(test);
			Integer key = new Integer(intervals[i]);
			ConsolidatorCacheFile file = (ConsolidatorCacheFile)m_files.get(key);
			if (file == null)
			{
				file = new ConsolidatorCacheFile();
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
		return (ConsolidatorCacheFile)m_files.remove(new Integer(nIntervalMins));
	}
}
