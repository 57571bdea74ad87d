package priravik.server;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * The change history of the results database, which database mirrors follow
 * (/myspeed/mirror/getdbchanges, /getdbversion): each result added gets the next version
 * number; a mirror records the master's numbers instead. Kept in one binary file: a long
 * holding the version the history starts after, then one 28-byte record per version (long
 * version, long record id, int server id, long time), in rising order of version.
 */
public class VersionFile
{
	private static final int HEADER = 8;
	private static final int RECORD = 28;

	private File m_file;

	public VersionFile(File file)
	{
		m_file = file;
	}

	/**
	 * Records that the result (lRecordId, nServerId) taken at lTime changed with version
	 * lVersion, or with the next version when lVersion is 0. A version not above the latest is
	 * not recorded again. Returns the version, 0 when it could not be recorded.
	 */
	public synchronized long addRecord(long lVersion, long lTime, long lRecordId, int nServerId)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = open("rw");
			long lLatest = getLatestVersion(raf);
			if (lVersion == 0)
				lVersion = lLatest + 1;
			else if (lVersion <= lLatest)
				return lVersion;
			raf.seek(raf.length());
			raf.writeLong(lVersion);
			raf.writeLong(lRecordId);
			raf.writeInt(nServerId);
			raf.writeLong(lTime);
			return lVersion;
		}
		catch (Exception e)
		{
			Boot.appLog("VersionFile: could not add a version to " + m_file + ": " + e);
			return 0;
		}
		finally
		{
			try { raf.close(); } catch (Exception e) { }
		}
	}

	/** The latest version recorded, 0 when there is none. */
	public synchronized long getLatestVersion()
	{
		RandomAccessFile raf = null;
		try
		{
			raf = open("r");
			return getLatestVersion(raf);
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			try { raf.close(); } catch (Exception e) { }
		}
	}

	/** The latest version that changed the result (lRecordId, nServerId), 0 when none did. */
	public synchronized long getVersionOf(long lTime, long lRecordId, int nServerId)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = open("r");
			// the latest first
			for (long l = getCount(raf) - 1; l >= 0; l--)
			{
				raf.seek(HEADER + l * RECORD + 8);
				if (raf.readLong() == lRecordId && raf.readInt() == nServerId)
				{
					raf.seek(HEADER + l * RECORD);
					return raf.readLong();
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try { raf.close(); } catch (Exception e) { }
		}
		return 0;
	}

	/**
	 * The changes after version lSince, oldest first (none when lSince is the latest). Null when
	 * the history does not reach back to lSince, or lSince is later than the latest version.
	 */
	public synchronized VersionFileRecord[] getVersionChangesSince(long lSince)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = open("r");
			if (lSince < getBaseVersion(raf) || lSince > getLatestVersion(raf))
				return null;
			// the first record after lSince, by binary search
			long lLow = 0, lHigh = getCount(raf);
			while (lLow < lHigh)
			{
				long lMid = (lLow + lHigh) / 2;
				raf.seek(HEADER + lMid * RECORD);
				if (raf.readLong() <= lSince)
					lLow = lMid + 1;
				else
					lHigh = lMid;
			}
			Vector v = new Vector();
			raf.seek(HEADER + lLow * RECORD);
			for (long l = lLow, lCount = getCount(raf); l < lCount; l++)
			{
				long lVersion = raf.readLong();
				long lRecordId = raf.readLong();
				int nServerId = raf.readInt();
				long lTime = raf.readLong();
				v.addElement(new VersionFileRecord(lVersion, lRecordId, nServerId, lTime));
			}
			VersionFileRecord[] a = new VersionFileRecord[v.size()];
			v.copyInto(a);
			return a;
		}
		catch (Exception e)
		{
			Boot.appLog("VersionFile: could not read " + m_file + ": " + e);
			return null;
		}
		finally
		{
			try { raf.close(); } catch (Exception e) { }
		}
	}

	/** Drops the whole history (a server that becomes a database mirror takes its master's numbers). */
	public synchronized void clearAll()
	{
		RandomAccessFile raf = null;
		try
		{
			raf = open("rw");
			raf.setLength(0);
			raf.writeLong(0);
		}
		catch (Exception e)
		{
			Boot.appLog("VersionFile: could not clear " + m_file + ": " + e);
		}
		finally
		{
			try { raf.close(); } catch (Exception e) { }
		}
	}

	/** Opens the file, writing the header of an empty history when it is new. */
	private RandomAccessFile open(String mode) throws Exception
	{
		if (m_file.length() < HEADER)
		{
			RandomAccessFile raf = new RandomAccessFile(m_file, "rw");
			raf.setLength(0);
			raf.writeLong(0);
			raf.close();
		}
		return new RandomAccessFile(m_file, mode);
	}

	/** The version the history starts after. */
	private static long getBaseVersion(RandomAccessFile raf) throws Exception
	{
		raf.seek(0);
		return raf.readLong();
	}

	private static long getCount(RandomAccessFile raf) throws Exception
	{
		return (raf.length() - HEADER) / RECORD;
	}

	private static long getLatestVersion(RandomAccessFile raf) throws Exception
	{
		long lCount = getCount(raf);
		if (lCount == 0)
			return getBaseVersion(raf);
		raf.seek(HEADER + (lCount - 1) * RECORD);
		return raf.readLong();
	}
}
