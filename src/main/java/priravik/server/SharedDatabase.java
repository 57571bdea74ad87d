package priravik.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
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
		try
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
		finally
		{
			synchronized (this) { m_thread = null; }
		}
	}

	private void pull() throws Exception
	{
		if (!INI.isMirrorActive() || INI.isMirrorThisServerMaster() || (INI.getMirrorType() & 2) == 0)
			return;
		Machines machines = Boot.getMachines();
		Machine master = machines == null ? null : machines.getMasterMachine();
		String address = master == null ? null : master.getAddress();
		Database db = Boot.getDatabase();
		if (address == null || db == null)
			return;
		String base = "http://" + address + "/myspeed/mirror/";

		long version = db.getVersionFile().getLatestVersion();
		if (version > 0 && pullChanges(base, db, version))
			return;
		pullAll(base, db);
	}

	/** Returns false when the master wants a full update. */
	private boolean pullChanges(String base, Database db, long version) throws Exception
	{
		String reply = new String(get(base + "getdbchanges?sincever=" + version));
		BufferedReader r = new BufferedReader(new java.io.StringReader(reply));
		String line = r.readLine();
		if (line == null || !line.trim().equals("status=ok"))
			return false;

		int n = 0;
		while ((line = r.readLine()) != null)
		{
			StringTokenizer st = new StringTokenizer(line, " ");
			if (st.countTokens() < 4)
				continue;
			long ver = Long.parseLong(st.nextToken());
			long recordId = Long.parseLong(st.nextToken());
			int serverId = Integer.parseInt(st.nextToken());
			long time = Long.parseLong(st.nextToken());

			if (db.getMasterFile().getRecord(time, recordId, serverId) == null)
			{
				byte[] frame = null;
				try { frame = get(base + "getdbrecord?recordid=" + recordId + "&serverid=" + serverId + "&time=" + time); }
				catch (Exception e) { /* gone from the master meanwhile */ }
				if (frame != null && importFrame(new DataInputStream(new java.io.ByteArrayInputStream(frame)), db) != null)
					n++;
			}
			// the version is taken whether or not the record could be had, so it is not asked again
			db.getVersionFile().addRecord(ver, time, recordId, serverId);
		}
		if (n > 0)
			Boot.appLog("Mirror: " + n + " new database records from the master");
		return true;
	}

	private void pullAll(String base, Database db) throws Exception
	{
		HttpURLConnection uc = open(base + "getdbrecords?timefrom=0&timeto=" + System.currentTimeMillis());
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
			byte[] v = get(base + "getdbversion?recordid=" + last.lRecordId + "&serverid=" + last.nServerId + "&time=" + last.lTime);
			long version = v != null && v.length >= 8 ? new DataInputStream(new java.io.ByteArrayInputStream(v)).readLong() : 0;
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
		int master = 0, plugin = 0, detail = 0;
		StringTokenizer st = new StringTokenizer(header, ",");
		while (st.hasMoreTokens())
		{
			String kv = st.nextToken();
			int eq = kv.indexOf('=');
			if (eq < 0)
				continue;
			int n = Integer.parseInt(kv.substring(eq + 1).trim());
			String k = kv.substring(0, eq).trim();
			if ("master".equals(k)) master = n;
			else if ("plugin".equals(k)) plugin = n;
			else if ("detail".equals(k)) detail = n;
		}
		byte[] ms = new byte[master];
		byte[] pl = new byte[plugin];
		byte[] dt = new byte[detail];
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

	private static HttpURLConnection open(String url) throws Exception
	{
		HttpURLConnection uc = (HttpURLConnection)new URL(url).openConnection();
		uc.setConnectTimeout(15000);
		uc.setReadTimeout(120000);
		uc.setUseCaches(false);
		if (uc.getResponseCode() != 200)
			throw new java.io.IOException("HTTP " + uc.getResponseCode() + " from " + url);
		return uc;
	}

	private static byte[] get(String url) throws Exception
	{
		HttpURLConnection uc = open(url);
		InputStream in = uc.getInputStream();
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				b.write(buf, 0, n);
			return b.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
