package priravik.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * The database half of a mirror server: pulls the records of the mirror master's database into
 * this one, on a thread of its own, whenever updateDatabase() is called (the master pokes its
 * mirrors through /myspeed/mirror/pushdatabase).
 *
 * With a known version (the latest in this database's VersionFile) it asks the master for the
 * changes since (/myspeed/mirror/getdbchanges) and fetches each new record
 * (/myspeed/mirror/getdbrecord). Without one, or when the master lacks that history, it takes
 * every record (/myspeed/mirror/getdbrecords) and then the master's version of the newest one
 * (/myspeed/mirror/getdbversion).
 */
public class SharedDatabase implements Runnable
{
	private Thread m_thread;
	private boolean m_bAgain;

	/** Starts a pull from the master; if one is running, another follows it. */
	public synchronized void updateDatabase()
	{
		if (m_thread != null)
		{
			m_bAgain = true;
			return;
		}
		m_bAgain = false;
		m_thread = new Thread(this, "MSS-DatabaseMirror");
		m_thread.start();
	}

	public void run()
	{
		boolean again = true;
		while (again)
		{
			try { pull(); }
			catch (Exception e) { Boot.appLog("Mirror: unable to update the database from the master: " + e); }
			synchronized (this)
			{
				again = m_bAgain;
				m_bAgain = false;
				if (!again)
					m_thread = null;
			}
		}
	}

	private void pull() throws Exception
	{
		if (!INI.isMirrorActive() || INI.isMirrorThisServerMaster() || (INI.getMirrorType() & Machine.MIRROR_DATABASE) == 0)
			return;
		Machine master = Boot.getMachines().getMasterMachine();
		String address = master == null ? null : master.getAddress();
		if (address == null)
			return;
		Database db = Boot.getDatabase();
		long version = db.getVersionFile().getLatestVersion();
		if (version > 0 && pullChanges(address, db, version))
			return;
		pullAll(address, db);
	}

	/** Returns false when the master wants a full update. */
	private boolean pullChanges(String address, Database db, long version) throws Exception
	{
		String reply = new String(Machines.request(address, "/myspeed/mirror/getdbchanges?sincever=" + version, null));
		StringTokenizer lines = new StringTokenizer(reply, "\r\n");
		if (!lines.hasMoreTokens() || !lines.nextToken().trim().equals("status=ok"))
			return false;

		int n = 0;
		while (lines.hasMoreTokens())
		{
			StringTokenizer st = new StringTokenizer(lines.nextToken(), " ");
			if (st.countTokens() < 4)
				continue;
			long ver = Long.parseLong(st.nextToken());
			long recordId = Long.parseLong(st.nextToken());
			int serverId = Integer.parseInt(st.nextToken());
			long time = Long.parseLong(st.nextToken());

			if (db.getMasterFile().getRecord(time, recordId, serverId) == null)
			{
				byte[] frame = null;
				try { frame = Machines.request(address, "/myspeed/mirror/getdbrecord?recordid=" + recordId + "&serverid=" + serverId + "&time=" + time, null); }
				catch (IOException e) { /* gone from the master meanwhile */ }
				if (frame != null && importFrame(new DataInputStream(new ByteArrayInputStream(frame)), db) != null)
					n++;
			}
			// the version is taken whether or not the record could be had, so it is not asked again
			db.getVersionFile().addRecord(ver, time, recordId, serverId);
		}
		if (n > 0)
			Boot.appLog("Mirror: " + n + " new database records from the master");
		return true;
	}

	private void pullAll(String address, Database db) throws Exception
	{
		// the whole database: read as it streams in
		String url = "http://" + address + "/myspeed/mirror/getdbrecords?timefrom=0&timeto=" + System.currentTimeMillis();
		HttpURLConnection uc = (HttpURLConnection)new URL(url).openConnection();
		uc.setConnectTimeout(15000);
		uc.setReadTimeout(120000);
		uc.setUseCaches(false);
		if (uc.getResponseCode() != 200)
			throw new IOException("HTTP " + uc.getResponseCode() + " from " + url);
		MasterFileRecord last = null;
		int n = 0;
		DataInputStream in = new DataInputStream(uc.getInputStream());
		try
		{
			MasterFileRecord rec;
			while ((rec = importFrame(in, db)) != null)
			{
				if (rec.lRecordId != 0 || rec.lTime != 0)
				{
					n++;
					if (last == null || rec.lTime >= last.lTime)
						last = rec;
				}
			}
		}
		finally
		{
			in.close();
		}

		if (last != null)
		{
			byte[] v = Machines.request(address, "/myspeed/mirror/getdbversion?recordid=" + last.lRecordId + "&serverid=" + last.nServerId + "&time=" + last.lTime, null);
			long version = v.length >= 8 ? new DataInputStream(new ByteArrayInputStream(v)).readLong() : 0;
			if (version > 0)
				db.getVersionFile().addRecord(version, last.lTime, last.lRecordId, last.nServerId);
		}
		Boot.appLog("Mirror: full database update from the master, " + n + " records");
	}

	/**
	 * Reads one record frame ("master=<n>,plugin=<n>,detail=<n>\n", then the master record, the
	 * test line and the detail file bytes) and stores it. Returns the master record (already
	 * present ones too), or null at the end of the stream.
	 */
	private MasterFileRecord importFrame(DataInputStream in, Database db) throws Exception
	{
		String header = readLine(in);
		if (header == null || header.length() == 0)
			return null;
		KeyValueLine sizes = new KeyValueLine(header, ",");
		byte[] ms = new byte[(int)sizes.get("master", 0L)];
		byte[] pl = new byte[(int)sizes.get("plugin", 0L)];
		byte[] dt = new byte[(int)sizes.get("detail", 0L)];
		in.readFully(ms);
		in.readFully(pl);
		in.readFully(dt);

		MasterFileRecord rec = MasterFileRecord.fromBytes(ms, 0, 2);
		if (rec == null)
			return new MasterFileRecord();
		db.importRecord(rec, new String(pl, "UTF-8"), dt);
		return rec;
	}

	private static String readLine(InputStream in) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		return b.toString().trim();
	}
}
