package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Hashtable;

/**
 * The results database, kept in files under Boot.dbDir():
 * <ul>
 * <li>master/: the MasterFile (one record per stored test, plus each test's line and the
 * dictionaries of names the records point at);</li>
 * <li>detail/: one DetailFile per test (client headers, console, environment, plugin
 * details);</li>
 * <li>consolidated/: the ConsolidatorFiles ("c<test spec id>_<minutes>.txt") that the
 * DatabaseConsolidator, started here, keeps up to date;</li>
 * <li>recordid.txt: the next record id; versions.db: the VersionFile (the version of each record
 * added, for the database mirror).</li>
 * </ul>
 * Retention follows the GlobalSettings days (0 keeps for ever): records and their details after
 * getDatabaseDays(), details alone after getDatabaseDetailDays(), consolidated intervals after
 * getDatabaseConsolidationDays(). The clean-up runs a few minutes after start, then daily, and on
 * cleanupNow().
 */
public class Database
{
	private static final long DAY = MasterFile.DAY;

	private File m_detailDir;
	private File m_consolidatedDir;
	private File m_recordIdFile;
	private MasterFile m_masterFile;
	private VersionFile m_versionFile;
	private DatabaseConsolidator m_consolidator;
	private Hashtable m_consolidatorFiles = new Hashtable();
	private long m_lNextRecordId;
	private Object m_recordIdLock = new Object();
	private Thread m_cleanup;

	public Database()
	{
		File dir = Boot.dbDir();
		m_detailDir = new File(dir, "detail");
		m_consolidatedDir = new File(dir, "consolidated");
		m_recordIdFile = new File(dir, "recordid.txt");
		m_detailDir.mkdirs();
		m_consolidatedDir.mkdirs();

		byte[] id = IO.readFile(m_recordIdFile.toString());
		m_lNextRecordId = id == null ? 1L : Util.parseLong(new String(id), 1L);

		m_masterFile = new MasterFile(new File(dir, "master"));
		m_versionFile = new VersionFile(new File(dir, "versions.db"))
		{
			/** Drops this database's results too: a server that becomes a database mirror takes its master's. */
			public synchronized void clearAll()
			{
				super.clearAll();
				long[] days = m_masterFile.getDays();
				for (int i = 0; i < days.length; i++)
				{
					DetailFile.deleteFiles(m_detailDir, m_masterFile.readDay(days[i]));
					m_masterFile.deleteDay(days[i]);
				}
				ConsolidatorFile[] files = m_consolidator.getAllConsolidatorFiles();
				for (int i = 0; i < files.length; i++)
					files[i].removeBefore(Long.MAX_VALUE);
			}
		};

		Thread daily = new Thread("MSS-DatabaseCleanup")
		{
			public void run()
			{
				long wait = 5 * 60000L;
				while (true)
				{
					try { Thread.sleep(wait); }
					catch (InterruptedException e) { }
					cleanupNow();
					wait = DAY;
				}
			}
		};
		daily.setDaemon(true);
		daily.start();

		m_consolidator = new DatabaseConsolidator(this);
		m_consolidator.start();
	}

	public MasterFile getMasterFile() { return m_masterFile; }
	public VersionFile getVersionFile() { return m_versionFile; }

	public DetailFile getDetailFile(long lRecordId, int nServerId)
	{
		return DetailFile.fromDatabase(m_detailDir, lRecordId, nServerId);
	}

	public boolean isDetailAvailable(long lRecordId, int nServerId)
	{
		return getDetailFile(lRecordId, nServerId).exists();
	}

	/**
	 * The id the next new record gets. With bAllocate that id is taken (and the next one
	 * stored); without, it is only looked at.
	 */
	public long getNextRecordId(boolean bAllocate)
	{
		synchronized (m_recordIdLock)
		{
			long id = m_lNextRecordId;
			if (bAllocate)
			{
				m_lNextRecordId++;
				saveNextRecordId();
			}
			return id;
		}
	}

	/** Keeps new ids of this server above an id that came from elsewhere. */
	private void recordIdUsed(long lRecordId)
	{
		synchronized (m_recordIdLock)
		{
			if (lRecordId >= m_lNextRecordId)
			{
				m_lNextRecordId = lRecordId + 1;
				saveNextRecordId();
			}
		}
	}

	private void saveNextRecordId()
	{
		if (!IO.writeFileLine(m_recordIdFile.toString(), m_lNextRecordId + ""))
			Boot.appLog("Unable to write " + m_recordIdFile);
	}

	/** The master file record of a test, with the names it holds turned into dictionary ids. */
	private MasterFileRecord makeRecord(PluginTest test, long lRecordId, int nServerId)
	{
		MasterFileRecord rec = new MasterFileRecord();
		rec.lTime = test.getTime();
		rec.lRecordId = lRecordId;
		rec.nServerId = nServerId;
		rec.lTestId = test.getTestId();
		String ip = test.getIP();
		long lIP = ip == null ? 0 : IPToRIR.ipToNum(ip);
		rec.lLowIP = Math.max(0, lIP);
		rec.lHighIP = 0;
		rec.nHostName = m_masterFile.getNodeNameId(test.getHost());
		rec.nIsp = m_masterFile.getIspNameId(test.getIsp());
		rec.nSid = m_masterFile.getSidId(test.getSid());
		rec.nTestSpecId = test.getTestSpecId();
		rec.nTestTo = m_masterFile.getTestToId(test.getTestTo());
		rec.nPluginId = test.getPlugin().getDatabaseMask();
		String cc = test.getCountryCode();
		rec.cc = (cc == null || cc.length() != 2 ? "  " : cc).getBytes();
		return rec;
	}

	/**
	 * Stores a new test (PluginTest.save): under a new record id when lRecordId is 0, else under
	 * the given ids (a result forwarded by another server). A test without a test id takes its
	 * record id as test id. Returns the stored record, or null.
	 */
	synchronized MasterFileRecord addRecord(PluginTest test, long lRecordId, int nServerId)
	{
		if (lRecordId <= 0)
			lRecordId = getNextRecordId(true);
		else if (nServerId == 0)
			recordIdUsed(lRecordId);
		if (test.getTestId() <= 0)
			test.setTestId(lRecordId);

		MasterFileRecord rec = makeRecord(test, lRecordId, nServerId);
		if (!m_masterFile.addRecord(rec, test.getFileLine()))
			return null;
		m_versionFile.addRecord(0, rec.lTime, rec.lRecordId, rec.nServerId);
		cacheIfLate(test);
		return rec;
	}

	/**
	 * Stores a record pulled from the mirror master, with its test line and the raw bytes of
	 * its detail file, under the master's ids (SharedDatabase records the master's version of
	 * it). Returns false when the record is already here or cannot be read.
	 */
	synchronized boolean importRecord(MasterFileRecord master, String line, byte[] detail)
	{
		PluginTest test = PluginTest.fromFileLine(line);
		if (test == null || m_masterFile.getRecord(master.lTime, master.lRecordId, master.nServerId) != null)
			return false;

		MasterFileRecord rec = makeRecord(test, master.lRecordId, master.nServerId);
		rec.lTime = master.lTime;
		rec.lTestId = master.lTestId;
		rec.nTestSpecId = master.nTestSpecId;
		rec.lLowIP = master.lLowIP;
		rec.lHighIP = master.lHighIP;
		if (master.cc != null && master.cc.length == 2)
			rec.cc = master.cc;
		if (!m_masterFile.addRecord(rec, line))
			return false;
		if (rec.nServerId == 0)
			recordIdUsed(rec.lRecordId);
		if (detail != null && detail.length > 0)
			getDetailFile(rec.lRecordId, rec.nServerId).setBytes(detail);
		cacheIfLate(test);
		return true;
	}

	/**
	 * A test older than the consolidator's reach is handed to its cache, for each consolidator
	 * file it belongs to: its test spec id, its plugin (the negated mask) and all (0).
	 */
	private void cacheIfLate(PluginTest test)
	{
		if (test.getTime() >= System.currentTimeMillis() - 30000L)
			return;
		int spec = test.getTestSpecId();
		int plugin = -test.getPlugin().getDatabaseMask();
		if (spec != 0)
			m_consolidator.addCachedRecord(spec, test);
		if (plugin != spec)
			m_consolidator.addCachedRecord(plugin, test);
		m_consolidator.addCachedRecord(0, test);
	}

	public synchronized ConsolidatorFile getConsolidatorFileFor(int nTestSpecId, int nIntervalMins)
	{
		String key = nTestSpecId + "_" + nIntervalMins;
		ConsolidatorFile file = (ConsolidatorFile)m_consolidatorFiles.get(key);
		if (file == null)
		{
			file = new ConsolidatorFile(new File(m_consolidatedDir, "c" + key + ".txt"), nTestSpecId, nIntervalMins);
			m_consolidatorFiles.put(key, file);
		}
		return file;
	}

	/**
	 * The consolidator files of some test spec ids (null or none: every result, id 0) at the
	 * longest consolidation interval that is not longer than the given minutes.
	 */
	public ConsolidatorFile[] getConsolidatorFilesFor(int[] testSpecIds, int nIntervalMins)
	{
		int[] intervals = DatabaseConsolidator.CONSOLIDATION_INTERVALS;
		int interval = intervals[0];
		for (int i = 0; i < intervals.length; i++)
			if (intervals[i] <= nIntervalMins)
				interval = intervals[i];
		if (testSpecIds == null || testSpecIds.length == 0)
			testSpecIds = new int[] { 0 };
		ConsolidatorFile[] files = new ConsolidatorFile[testSpecIds.length];
		for (int i = 0; i < files.length; i++)
			files[i] = getConsolidatorFileFor(testSpecIds[i], interval);
		return files;
	}

	public synchronized boolean isCleaningUp()
	{
		return m_cleanup != null;
	}

	/** Starts a clean-up of old data, unless one is running. */
	public synchronized void cleanupNow()
	{
		if (m_cleanup != null)
			return;
		m_cleanup = new Thread("MSS-DatabaseCleanupNow")
		{
			public void run()
			{
				try { cleanup(); }
				catch (Exception e)
				{
					Boot.appLog("Database clean-up failed: " + e);
					e.printStackTrace();
				}
				finally
				{
					synchronized (Database.this) { m_cleanup = null; }
				}
			}
		};
		m_cleanup.start();
	}

	private void cleanup()
	{
		GlobalSettings settings = Boot.getGlobalSettings(false);
		long now = System.currentTimeMillis();
		Boot.appLog("Database clean-up started");

		long days = settings.getDatabaseDays();
		if (days > 0)
		{
			long cutoff = now - days * DAY;
			long[] all = m_masterFile.getDays();
			for (int i = 0; i < all.length; i++)
			{
				if ((all[i] + 1) * DAY > cutoff)
					continue;
				MasterFileRecord[] recs = m_masterFile.readDay(all[i]);
				DetailFile.deleteFiles(m_detailDir, recs);
				m_masterFile.deleteDay(all[i]);
				Boot.appLog("Database clean-up: removed " + recs.length + " records of day " + all[i]);
			}
		}

		long detailDays = settings.getDatabaseDetailDays();
		if (detailDays > 0)
			DetailFile.deleteFilesByDirList(m_detailDir, (int)detailDays);

		long consolidationDays = settings.getDatabaseConsolidationDays();
		if (consolidationDays > 0)
		{
			long cutoff = now - consolidationDays * DAY;
			String[] names = m_consolidatedDir.list();
			for (int i = 0; names != null && i < names.length; i++)
			{
				String name = names[i];
				int us = name.indexOf('_');
				if (!name.startsWith("c") || !name.endsWith(".txt") || us < 0)
					continue;
				try
				{
					int id = Integer.parseInt(name.substring(1, us));
					int mins = Integer.parseInt(name.substring(us + 1, name.length() - 4));
					getConsolidatorFileFor(id, mins).removeBefore(cutoff);
				}
				catch (NumberFormatException e) { }
			}
		}
		Boot.appLog("Database clean-up complete");
	}
}
