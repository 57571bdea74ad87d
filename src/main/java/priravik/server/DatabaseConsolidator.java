/*
 * Runs a worker thread that reads results from the master file in slices of at most one day and
 * feeds them to one consolidator file for each pairing of an id (test spec ids, negated plugin
 * masks and 0) with each interval in CONSOLIDATION_INTERVALS. Records passed to addCachedRecord
 * are held per test spec id and handed to the matching files after their master-file slices are
 * applied. A pass runs on the next five-minute boundary, or sooner when poke sets m_bRunNow and
 * interrupts the sleeping thread, so poke only has an effect once start has created m_thread.
 */
package priravik.server;

import java.util.Date;
import java.util.Hashtable;

/**
 * The DatabaseConsolidator class consolidates results from the master file into
 * consolidator files for each of the consolidation intervals, on a background thread.
 */
public class DatabaseConsolidator
	implements Runnable
{
	/**
	 * Consolidation intervals in minutes.
	 */
	public final static int[] CONSOLIDATION_INTERVALS = { 1, 5, 15, 60, 360, 1440 };
	/**
	 * Cleared by run's finally block when the worker exits, which is what stop polls for.
	 */
	private Thread m_thread;
	private boolean m_bRun;
	private Database m_database;
	/**
	 * True only while doConsolidation runs, so poke does not request another pass during one that
	 * is underway.
	 */
	private boolean m_bRunningConsolidation;
	private boolean m_bRunNow;
	private Hashtable m_cache; // ConsolidatorCache keyed by testspecid
	/**
	 * Records added since the last pass; reset at the end of each doConsolidation.
	 */
	private int m_nCachedRecords;

	public DatabaseConsolidator(Database database)
	{
		m_database = database;
		m_cache = new Hashtable();
	}

	public void start()
	{
		// Stops any earlier worker first so only one thread runs this object at a time.
		stop();
		m_bRunningConsolidation = false;
		m_bRun = true;
		m_thread = new Thread(this, "mss-databaseconsolidator");
		m_thread.start();
	}

	public void stop()
	{
		m_bRun = false;
		try { m_thread.interrupt(); } catch (Exception e) {}
		// Waits up to three minutes (180000 ms), polling every 100 ms, for run to clear m_thread
		// before forcing the thread to stop.
		long end = System.currentTimeMillis() + (1000 * 60 * 3);
		while (m_thread != null && System.currentTimeMillis() < end) {
			try { Thread.sleep(100); } catch (Exception e) {}
		}
		if (m_thread != null) {
			try { m_thread.stop(); } catch (Exception e) {}
			m_thread = null; // Set to null whether stop issued or not.
		}
	}

	private void poke()
	{
		if (!m_bRunningConsolidation) {
			m_bRunNow = true;
			try { m_thread.interrupt(); } catch (Exception e) {}
		}
	}

	/**
	 * Add a record to the cache,
	 * @param nTestSpecId the test spec id the record belongs to
	 * @param record the record to cache
	 */
	public synchronized void addCachedRecord(int nTestSpecId, PluginTest record)
	{
		if (m_cache == null)
			m_cache = new Hashtable();
		ConsolidatorCache cache = (ConsolidatorCache)m_cache.get(new Integer(nTestSpecId));
		if (cache == null) {
			cache = new ConsolidatorCache(nTestSpecId);
			m_cache.put(new Integer(nTestSpecId), cache);
		}
		cache.addRecord(nTestSpecId, record);
		m_nCachedRecords++;
		// The 76th record since the last pass calls poke, so a pass starts at once instead of on
		// the next boundary.
		if (m_nCachedRecords > 75)
			poke();
	}

	private void doConsolidation()
	{
		long consolidationEnd = System.currentTimeMillis() - (1000 * 30); // Only consolidate up to 30 sec ago
		if (INI.isConsolidatorDebug()) {
			Boot.appLog("Beginning consolidating results to " + new Date(consolidationEnd).toGMTString());
		}

		ConsolidatorFile[] files = getAllConsolidatorFiles();
		PluginTest[] tests = null;
		long tLastDate = 0;
		int nConsolidated = 0;
		long consolidateStart = System.currentTimeMillis();
		for (int i = 0; m_bRun && files != null && i < files.length; i++)
		{
			ConsolidatorFile file = files[i];
			tLastDate = file.getLastDate();
			int nTestSpecId = file.getTestSpecId();
			int nIntervalMins = file.getIntervalMins();
			// A file with no last date starts from the master file's first record; if that lookup
			// throws, tLastDate stays 0 and the slice loop is skipped for this file.
			if (tLastDate == 0) {
				try {
					tLastDate = m_database.getMasterFile().getFirstRecordTime();
				} catch (Exception e) {
					Boot.appLog("Consolidated: doConsolidation getFirstRecordTime exception:" + e.getMessage());
					e.printStackTrace();
				}
			}
			long from = tLastDate;
			// Consolidate at most one day per pass
			while (from > 0 && from < consolidationEnd)
			{
				long startTime = from;
				// Each slice ends one day (86400000 ms) after its start or at consolidationEnd,
				// whichever is earlier; a file 2.5 days behind takes three slices: one day, one
				// day, then half a day.
				from = Math.min(from + (1000 * 60 * 60 * 24), consolidationEnd);
				tests = getResults(startTime, from);
				int nUpdated = 0;
				// m_bRun is checked again so a stop request skips writing the remaining slices.
				if (tests != null && m_bRun) {
					try {
						nUpdated = file.doAutoUpdate(tests, startTime, from);
					} catch (Exception e) {
						Boot.appLog("Consolidated: doConsolidation doAutoUpdate exception:" + e.getMessage());
						e.printStackTrace();
					}
					nConsolidated += nUpdated;
				}
				if (tests != null && tests.length > 0 && INI.isConsolidatorDebug())
					Boot.appLog("Consolidated: For file (interval=" + file.getIntervalMins() + ", testspecid=" + file.getTestSpecId() + "), range=" + new Date(startTime).toGMTString() + " --> " + new Date(from).toGMTString() + " (=" + startTime + " --> " + from + "), results=" + nUpdated + "/" + (tests == null ? -1 : tests.length));
				if (tests == null) {
					Boot.appLog("Consolidated: doConsolidation getResults tests is null range=" + new Date(startTime).toGMTString() + " --> " + new Date(from).toGMTString() + " ");
				}
			}
			if (m_cache == null) {
				Boot.appLog("Consolidated: doConsolidation cache is null");
			}
			if (m_cache != null) {
				ConsolidatorCache cache = m_cache == null ? null : (ConsolidatorCache)m_cache.get(new Integer(nTestSpecId));
				// The cache is found by test spec id and cleared for this file's interval; its
				// items are added after the master-file slices for this file have been applied.
				ConsolidatorCacheFile cacheFile = cache == null ? null : cache.clearCacheFile(nTestSpecId, nIntervalMins);
				ConsolidatorCacheFile.CacheItem[] cacheItems = cacheFile == null ? null : cacheFile.getData();
				if (cacheItems != null && cacheItems.length > 0)
				{
					if (INI.isConsolidatorDebug())
						Boot.appLog("Consolidating " + cacheItems.length + " cached records");
					files[i].addCacheFile(cacheFile);
				}
			}
		}
		// Reset only after every file is processed, so records added during a pass also count
		// toward the next poke.
		m_nCachedRecords = 0;
		if (nConsolidated > 0 || INI.isConsolidatorDebug())
			Boot.appLog("Consolidation complete: consolidated " + nConsolidated + " results to " + (files == null ? 0 : files.length) + " files in " + (System.currentTimeMillis() - consolidateStart) + " ms (to=" + Long.toHexString(consolidationEnd) + ")");
	}

	/**
	 * Gets the list of all test spec ids as well as all plugin masks
	 * @return array of TestSpec ids, negated plugin masks and a final 0
	 */
	private int[] getAllTestSpecIds()
	{
		TestSpec[] testspecs = Boot.getTestSpecs(false).getTestSpecs(false, false);
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		// Room for every test spec id, every plugin mask and the trailing 0; three test specs and
		// two plugins give six entries.
		int[] testspecids = new int[(testspecs == null ? 0 : testspecs.length) + (plugins == null ? 0 : plugins.length) + 1];
		int n = 0;
		for (int i = 0; (testspecs != null) && (i < testspecs.length); i++)
			testspecids[n++] = testspecs[i].getTestSpecId();
		for (int i = 0; (plugins != null) && (i < plugins.length); i++)
			testspecids[n++] = -plugins[i].getDatabaseMask();
		testspecids[n] = 0; // Add 0 to mean all
		return testspecids;
	}

	/**
	 * Returns an array of all consolidator files managed by this object.
	 */
	public ConsolidatorFile[] getAllConsolidatorFiles()
	{
		int[] testspecids = getAllTestSpecIds();
		int nCountIntervals = DatabaseConsolidator.CONSOLIDATION_INTERVALS.length;
		// Laid out id-major at index i*6+j; with six ids that is 36 files, and the file for id
		// index 1 at 15 minutes sits at 1*6+2 = 8.
		ConsolidatorFile[] files = new ConsolidatorFile[testspecids.length * nCountIntervals];
		for (int i = 0; (testspecids != null) && (i < testspecids.length); i++) {
			for (int j = 0; j < nCountIntervals; j++) {
				files[(i * nCountIntervals) + j] = m_database.getConsolidatorFileFor(testspecids[i], DatabaseConsolidator.CONSOLIDATION_INTERVALS[j]);
			}
		}
		return files;
	}

	private PluginTest[] getResults(long from, long to)
	{
		MasterFile masterFile = m_database.getMasterFile();
		MasterFileRecord[] results = masterFile == null ? null : masterFile.readLines(from, to);

		// Allocated at full size but filled only with records that convert; the copy below trims
		// it, so 10 records with 2 failures give 8 tests.
		PluginTest[] tests = results == null ? null : new PluginTest[results.length];
		int numberOfTests = 0;
		for (int i = 0; results != null && i < results.length; i++)
		{
			PluginTest test = PluginTest.fromMasterFileRecord(results[i], m_database);
			if (test != null) {
				tests[numberOfTests] = test;
				numberOfTests++;
			}
		}
		if (tests != null && numberOfTests != tests.length) {
			PluginTest[] newTests = new PluginTest[numberOfTests];
			System.arraycopy(tests, 0, newTests, 0, numberOfTests);
			tests = newTests;
		}
		return tests;
	}

	public void run()
	{
		try
		{
			final long millis5min = 1000 * 60 * 5; // consolidate every 5 minutes
			// Starting at 0 makes the first pass run as soon as the thread starts.
			long nextConsolidate = 0;

			while (m_bRun)
			{
				while (System.currentTimeMillis() < nextConsolidate && !m_bRunNow)
				{
					long w = nextConsolidate - System.currentTimeMillis();
					// Sleeps half the remaining wait, clamped to 500 ms to 60 s; an interrupt
					// exits only when m_bRun is false, otherwise the loop rechecks m_bRunNow.
					try { Thread.sleep(Math.min(1000 * 60, Math.max(w / 2, 500))); } catch (Exception e) { if (!m_bRun) return; }
				}
				m_bRunNow = false;
				m_bRunningConsolidation = true;
				try {
					doConsolidation();
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					m_bRunningConsolidation = false;
				}
				
				long inFiveMinutes = System.currentTimeMillis() + millis5min;
				// Floors now plus five minutes to a multiple of 300000 ms, giving the next
				// five-minute boundary after now; at 12:03:20 the next pass is 12:05:00.
				nextConsolidate = (inFiveMinutes - (inFiveMinutes % millis5min));
			}
		}
		catch (Exception e)
		{
			Boot.appLog("ERROR consolidating data: " + e);
			e.printStackTrace();
		}
		finally { m_thread = null; }
	}
}
