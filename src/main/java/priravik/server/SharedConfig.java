package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The settings files that the servers of a mirror network share. Each ISharedConfig registers
 * its file here (addHook) with the mirror type it belongs to (Machine.MIRROR_FILES for the
 * settings, MIRROR_DATABASE for the database field dictionaries), and saves through
 * postUpdate.
 *
 * A file is known to the network by its path relative to the install folder
 * ("storage/acts.db"). On the master each new content of a file is a new version: its version
 * number and CRC are kept here (storageDir/mirrorfiles.db), its content goes into the
 * FileVersionDatabase history and, by SharedConfigPoke, to the mirrors. Every version carries
 * the whole file (FileChangeSpec.bComplete). A mirror sends its changes to the master
 * (/myspeed/mirror/postchanges) and takes the master's versions: pushed to it
 * (/myspeed/mirror/pushfile) or fetched by its update thread (/myspeed/mirror/filelist and
 * /getchanges), which also has a database mirror pull the results it lacks (SharedDatabase).
 */
public class SharedConfig implements Runnable
{
	/** Held while a settings file is read or written, so that the two never overlap. */
	public static final Object SETTINGS_LOCK = new Object();

	private static final File VERSIONS_FILE = new File(Boot.storageDir(), "mirrorfiles.db");

	/** Milliseconds between two passes of the update thread, unless it is poked. */
	private static final long UPDATE_INTERVAL = 30000;

	private static class Hook
	{
		File file;
		String name;
		ISharedConfig config;
		byte type;
	}

	private Vector m_hooks = new Vector();
	/** mirror file name -> int[] { version, crc } */
	private Hashtable m_versions = new Hashtable();

	private volatile Thread m_updateThread;
	private volatile boolean m_bFirstRunComplete;
	private volatile long m_lBannedUntil;
	private boolean m_bPoked;
	private boolean m_bLastPassFailed;
	private Object m_wake = new Object();

	public SharedConfig()
	{
		loadVersions();
	}

	/** The local file of a shared file name. */
	public static File toLocalFile(String mirrorFilename)
	{
		return new File(installDir(), mirrorFilename.replace('/', File.separatorChar));
	}

	private static File installDir()
	{
		return Boot.storageDir().getAbsoluteFile().getParentFile();
	}

	/** The shared name of a local file: its path below the install folder, or null. */
	private static String toMirrorFilename(File file)
	{
		String root = installDir().getPath() + File.separator;
		String path = file.getAbsolutePath();
		if (!path.startsWith(root))
			return null;
		return path.substring(root.length()).replace(File.separatorChar, '/');
	}

	/**
	 * Registers a shared file and the config that loads it (reloaded when another server
	 * changes the file). nType is the mirror type the file belongs to.
	 */
	public void addHook(File file, ISharedConfig config, byte nType)
	{
		Hook h = new Hook();
		h.file = file;
		h.name = toMirrorFilename(file);
		h.config = config;
		h.type = nType;
		if (h.name == null)
			return;
		synchronized (m_hooks)
		{
			Hook old = getHook(h.name);
			if (old != null)
				m_hooks.removeElement(old);
			m_hooks.addElement(h);
		}
		// a master gives every shared file a version as soon as it knows the file
		if (INI.isMirrorActive() && INI.isMirrorThisServerMaster() && getFileVersion(h.name) <= 0)
		{
			Object[] o = readLocalFile(h.file);
			if (o != null)
				newVersion(h, (String)o[0], ((Short)o[1]).shortValue(), false);
		}
	}

	/** Forgets the file of this config (a plugin that is unloaded). */
	void removeHook(ISharedConfig config)
	{
		synchronized (m_hooks)
		{
			for (int i = m_hooks.size() - 1; i >= 0; i--)
				if (((Hook)m_hooks.elementAt(i)).config == config)
					m_hooks.removeElementAt(i);
		}
	}

	private Hook getHook(String name)
	{
		synchronized (m_hooks)
		{
			for (int i = 0; name != null && i < m_hooks.size(); i++)
			{
				Hook h = (Hook)m_hooks.elementAt(i);
				if (h.name.equals(name))
					return h;
			}
		}
		return null;
	}

	private Hook[] getHooks()
	{
		synchronized (m_hooks)
		{
			Hook[] a = new Hook[m_hooks.size()];
			m_hooks.copyInto(a);
			return a;
		}
	}

	/**
	 * Saves content as the text file f of a config: posts it (see postUpdate) and writes it when
	 * that leaves the write to this server. Returns what doSave returns: null, or the error.
	 */
	public String saveFile(File f, String content)
	{
		String error = postUpdate(f, content, FileChangeSpec.TYPE_ASCII);
		synchronized (f)
		{
			if (error == null && !IO.writeFile(f.toString(), content.getBytes()))
				return "error:Could not write " + f;
		}
		return error;
	}

	/**
	 * Called by a config's doSave with the new content of its file. Returns null when the caller
	 * is to write its local file: always without a mirror network or for a file that is not
	 * shared; on the master once the new version is recorded (and sent to the mirrors); on a
	 * mirror once the master took the change. Otherwise the caller does not write: "update" when
	 * the master had a newer version (taken here, the user has to apply the change again), or
	 * "error:" and a message for the user.
	 */
	public String postUpdate(File file, String content, short nType)
	{
		Hook h = getHook(toMirrorFilename(file));
		if (h == null || content == null || !INI.isMirrorActive())
			return null;
		int nCRC = FileSynchroniser.calculateChecksum(content.toCharArray());
		// nothing changed
		if (getFileVersion(h.name) > 0 && nCRC == getFileCRC(h.name))
			return null;

		if (INI.isMirrorThisServerMaster())
		{
			newVersion(h, content, nType, true);
			return null;
		}
		if ((INI.getMirrorType() & h.type) == 0)
			return null;

		// a mirror: the master has to take the change first
		Machine master = Boot.getMachines().getMasterMachine();
		if (master == null || master.getAddress() == null)
			return "error:This server is a mirror, but it does not know the master server of its mirror network.";
		FileChangeSpec spec = new FileChangeSpec();
		spec.mirrorFilename = h.name;
		spec.changes = content;
		spec.nType = nType;
		// the version this change is based on
		spec.nNewVer = getFileVersion(h.name);
		spec.nNewCRC = nCRC;
		spec.bComplete = true;
		byte[] reply;
		try
		{
			reply = Machines.request(master.getAddress(), "/myspeed/mirror/postchanges", FileChangeSpec.toBytes(spec));
		}
		catch (IOException e)
		{
			Boot.appLog("Mirror: could not send the change of " + h.name + " to the master " + master.getAddress() + ": " + e);
			return "error:The change could not be sent to the master server of the mirror network (" + master.getAddress() + "). Please try again later.";
		}
		int nHead = indexOfLineEnd(reply);
		String head = new String(reply, 0, nHead).trim();
		if (head.startsWith("status=ok"))
		{
			KeyValueLine kvl = new KeyValueLine(head, ";");
			setVersion(h.name, (int)kvl.get("newver", 0L), (int)kvl.get("newcrc", 0L));
			return null;
		}
		if (head.startsWith("status=update"))
		{
			// the master has versions this server has not seen: take them
			if (applyUpdateSpecs(h, FileSynchroniser.toFileChangeSpecs(reply, Math.min(reply.length, nHead + 2))) == 0)
				pokeUpdateThread();
			return "update";
		}
		if (head.startsWith("status=notmaster"))
			return "error:The server " + master.getAddress() + " is no longer the master of the mirror network.";
		return "error:The master server of the mirror network could not apply the change.";
	}

	/**
	 * On the master: takes a change that a mirror sent (based on the master's current version),
	 * writes it, records the new version and sends it on. Returns the new version and CRC, or
	 * null when the change is not for a shared file or did not arrive whole.
	 */
	public FileChangeSpec checkAndApplyFileChange(FileChangeSpec spec)
	{
		Hook h = spec == null ? null : getHook(spec.mirrorFilename);
		if (h == null || spec.changes == null)
			return null;
		int nCRC = FileSynchroniser.calculateChecksum(spec.changes.toCharArray());
		if (nCRC != spec.nNewCRC)
		{
			Boot.appLog("Mirror: change of " + spec.mirrorFilename + " refused, its CRC " + spec.nNewCRC + " does not match its content (" + nCRC + ")");
			return null;
		}
		FileChangeSpec back;
		if (getFileVersion(h.name) > 0 && nCRC == getFileCRC(h.name))
		{
			back = new FileChangeSpec();
			back.mirrorFilename = h.name;
			back.nNewVer = getFileVersion(h.name);
			back.nNewCRC = nCRC;
			return back;
		}
		synchronized (SETTINGS_LOCK)
		{
			if (!writeLocalFile(h.file, spec.changes, spec.nType))
				return null;
			back = newVersion(h, spec.changes, spec.nType, true);
		}
		reload(h);
		return back;
	}

	/**
	 * On a mirror: writes a version of a shared file that came from the master and takes its
	 * version number and CRC; with bReload the config of the file is reloaded. Returns the
	 * version the file now has, 0 when the spec could not be applied.
	 */
	public int applyUpdateSpec(FileChangeSpec spec, boolean bReload)
	{
		Hook h = spec == null ? null : getHook(spec.mirrorFilename);
		if (h == null || spec.changes == null || spec.nNewVer <= 0)
			return 0;
		if (spec.nNewVer == getFileVersion(h.name) && spec.nNewCRC == getFileCRC(h.name))
			return spec.nNewVer;
		synchronized (SETTINGS_LOCK)
		{
			if (!writeLocalFile(h.file, spec.changes, spec.nType))
				return 0;
			setVersion(h.name, spec.nNewVer, spec.nNewCRC);
		}
		Boot.appLog("Mirror: took version " + spec.nNewVer + " of " + h.name);
		if (bReload)
			reload(h);
		return spec.nNewVer;
	}

	/** Applies the specs in order, then reloads the config once. Returns how many were applied. */
	private int applyUpdateSpecs(Hook h, FileChangeSpec[] specs)
	{
		int n = 0;
		for (int i = 0; i < specs.length; i++)
			if (specs[i].mirrorFilename != null && specs[i].mirrorFilename.equals(h.name) && applyUpdateSpec(specs[i], false) > 0)
				n++;
		if (n > 0)
			reload(h);
		return n;
	}

	/**
	 * After a save on the master: any shared file whose content no longer matches its last
	 * version (changed without postUpdate) becomes a new version, and its config is reloaded.
	 */
	public void doVerifyCRCsAndUpdate()
	{
		if (!INI.isMirrorActive() || !INI.isMirrorThisServerMaster())
			return;
		Hook[] hooks = getHooks();
		for (int i = 0; i < hooks.length; i++)
		{
			Object[] o = readLocalFile(hooks[i].file);
			if (o == null)
				continue;
			String content = (String)o[0];
			int nCRC = FileSynchroniser.calculateChecksum(content.toCharArray());
			if (getFileVersion(hooks[i].name) > 0 && nCRC == getFileCRC(hooks[i].name))
				continue;
			newVersion(hooks[i], content, ((Short)o[1]).shortValue(), true);
			reload(hooks[i]);
		}
	}

	/**
	 * On a server that has just become master (its history cleared): every shared file that
	 * exists becomes version 1 of a new history.
	 */
	public void updateSettingsFromHooks()
	{
		reset();
		Hook[] hooks = getHooks();
		for (int i = 0; i < hooks.length; i++)
		{
			Object[] o = readLocalFile(hooks[i].file);
			if (o != null)
				newVersion(hooks[i], (String)o[0], ((Short)o[1]).shortValue(), false);
		}
	}

	/** Forgets the versions and CRCs of all shared files (leaving or joining a network). */
	public void reset()
	{
		synchronized (m_versions)
		{
			m_versions.clear();
			saveVersions();
		}
	}

	/** The names of the shared files of the mirror types in nWhich (all for 0), one a line. */
	public String getFileList(byte nWhich)
	{
		StringBuffer sb = new StringBuffer();
		Hook[] hooks = getHooks();
		for (int i = 0; i < hooks.length; i++)
			if (nWhich == 0 || (hooks[i].type & nWhich) != 0)
				sb.append(hooks[i].name).append("\r\n");
		return sb.toString();
	}

	/** The version this server has of a shared file, 0 when it has none. */
	public int getFileVersion(String mirrorFilename)
	{
		synchronized (m_versions)
		{
			int[] v = (int[])m_versions.get(mirrorFilename);
			return v == null ? 0 : v[0];
		}
	}

	/** The CRC of the version this server has of a shared file, -1 when it has none. */
	public int getFileCRC(String mirrorFilename)
	{
		synchronized (m_versions)
		{
			int[] v = (int[])m_versions.get(mirrorFilename);
			return v == null ? -1 : v[1];
		}
	}

	/** Records content as the next version of the file and, with bPush, sends it to the mirrors. */
	private FileChangeSpec newVersion(Hook h, String content, short nType, boolean bPush)
	{
		FileChangeSpec spec = new FileChangeSpec();
		spec.mirrorFilename = h.name;
		spec.changes = content;
		spec.nType = nType;
		spec.nNewCRC = FileSynchroniser.calculateChecksum(content.toCharArray());
		spec.bComplete = true;
		synchronized (m_versions)
		{
			spec.nNewVer = getFileVersion(h.name) + 1;
			File ver = new File(Boot.versionDir(), h.name + ".ver");
			ver.getParentFile().mkdirs();
			if (FileVersionDatabase.addToDatabase(spec) < 0)
			{
				// the history does not lead to this version: start it again from here, so that a
				// mirror further behind is sent the whole file
				ver.delete();
				if (FileVersionDatabase.addToDatabase(spec) < 0)
					Boot.appLog("SharedConfig: could not add version " + spec.nNewVer + " of " + h.name + " to its history");
			}
			setVersion(h.name, spec.nNewVer, spec.nNewCRC);
		}
		if (bPush)
			SharedConfigPoke.addFile(spec, h.type);
		return spec;
	}

	private void setVersion(String name, int nVersion, int nCRC)
	{
		synchronized (m_versions)
		{
			m_versions.put(name, new int[] { nVersion, nCRC });
			saveVersions();
		}
	}

	private void loadVersions()
	{
		String[] lines = IO.readFileLines(VERSIONS_FILE.toString());
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			// name=version,crc
			int eq = lines[i].lastIndexOf('=');
			int comma = lines[i].lastIndexOf(',');
			if (eq <= 0 || comma < eq)
				continue;
			int nVersion = Util.parseInt(lines[i].substring(eq + 1, comma), 0);
			int nCRC = Util.parseInt(lines[i].substring(comma + 1), -1);
			m_versions.put(lines[i].substring(0, eq), new int[] { nVersion, nCRC });
		}
	}

	private void saveVersions()
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = m_versions.keys(); e.hasMoreElements(); )
		{
			String name = (String)e.nextElement();
			int[] v = (int[])m_versions.get(name);
			sb.append(name).append('=').append(v[0]).append(',').append(v[1]).append("\r\n");
		}
		if (!IO.writeFile(VERSIONS_FILE.toString(), sb.toString().getBytes()))
			Boot.appLog("SharedConfig: could not write " + VERSIONS_FILE);
	}

	/** The content of a local file and its type (Short), or null when it does not exist. */
	private static Object[] readLocalFile(File file)
	{
		Object[] o = Util.readFullUTFFile(file);
		if (o == null)
			return null;
		boolean bUnicode = ((Boolean)o[1]).booleanValue();
		return new Object[] { o[0], new Short(bUnicode ? FileChangeSpec.TYPE_UNICODE : FileChangeSpec.TYPE_ASCII) };
	}

	/** Writes a shared file as Util.readFullUTFFile reads it back: UTF-8, or UTF-16 for Unicode. */
	private static boolean writeLocalFile(File file, String content, short nType)
	{
		byte[] b = content.getBytes(nType == FileChangeSpec.TYPE_UNICODE ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
		if (IO.writeFile(file.toString(), b))
			return true;
		Boot.appLog("SharedConfig: could not write " + file);
		return false;
	}

	private static void reload(Hook h)
	{
		try
		{
			h.config.updateConfig();
		}
		catch (Exception e)
		{
			Boot.appLog("SharedConfig: reloading " + h.name + " failed: " + e);
			e.printStackTrace();
		}
	}

	private static int indexOfLineEnd(byte[] b)
	{
		for (int i = 0; i + 1 < b.length; i++)
			if (b[i] == '\r' && b[i+1] == '\n')
				return i;
		return b.length;
	}

	// the update thread

	/** Starts the thread that keeps this mirror's shared files in step with the master. */
	public synchronized void startUpdateThread()
	{
		if (m_updateThread != null && m_updateThread.isAlive())
			return;
		m_bFirstRunComplete = false;
		m_updateThread = new Thread(this, "MSS-MirrorUpdate");
		m_updateThread.setDaemon(true);
		m_updateThread.start();
	}

	/** Stops the update thread, waiting (up to 10 s) for a pass that is under way. */
	public void stopUpdateThread()
	{
		Thread t;
		synchronized (this)
		{
			t = m_updateThread;
			m_updateThread = null;
		}
		if (t == null)
			return;
		pokeUpdateThread();
		try { t.join(10000); }
		catch (InterruptedException e) { }
	}

	/** No pass of the update thread starts before this time (ms). */
	public void setUpdateThreadBannedUntil(long lTime)
	{
		m_lBannedUntil = lTime;
	}

	/** Makes the update thread start its next pass now. */
	public void pokeUpdateThread()
	{
		synchronized (m_wake)
		{
			m_bPoked = true;
			m_wake.notifyAll();
		}
	}

	/** Whether a full pass has been made since the update thread was started. */
	public boolean isUpdateThreadFirstRunComplete()
	{
		return m_bFirstRunComplete;
	}

	public void run()
	{
		while (Thread.currentThread() == m_updateThread)
		{
			try
			{
				if (INI.isMirrorActive() && !INI.isMirrorThisServerMaster() && System.currentTimeMillis() >= m_lBannedUntil && doUpdatePass())
					m_bFirstRunComplete = true;
			}
			catch (Exception e)
			{
				Boot.appLog("Mirror: update failed: " + e);
				e.printStackTrace();
			}
			synchronized (m_wake)
			{
				if (!m_bPoked)
				{
					try { m_wake.wait(UPDATE_INTERVAL); }
					catch (InterruptedException e) { }
				}
				m_bPoked = false;
			}
		}
	}

	/** Fetches from the master what changed in the shared files of this mirror's types. */
	private boolean doUpdatePass()
	{
		Machine master = Boot.getMachines().getMasterMachine();
		if (master == null || master.getAddress() == null)
			return false;
		String address = master.getAddress();
		byte nTypes = (byte)(INI.getMirrorType() & (Machine.MIRROR_FILES | Machine.MIRROR_DATABASE));
		boolean bOK = true;
		try
		{
			String list = new String(Machines.request(address, "/myspeed/mirror/filelist?type=" + nTypes, null));
			StringTokenizer st = new StringTokenizer(list, "\r\n");
			while (st.hasMoreTokens() && Thread.currentThread() == m_updateThread)
			{
				Hook h = getHook(st.nextToken().trim());
				if (h == null || (h.type & nTypes) == 0)
					continue;
				byte[] reply = Machines.request(address, "/myspeed/mirror/getchanges?file=" + URLEncoder.encode(h.name, "UTF-8") +
					"&sinceversion=" + getFileVersion(h.name) + "&crc=" + getFileCRC(h.name), null);
				int nHead = indexOfLineEnd(reply);
				String head = new String(reply, 0, nHead).trim();
				if (head.startsWith("status=update"))
					applyUpdateSpecs(h, FileSynchroniser.toFileChangeSpecs(reply, Math.min(reply.length, nHead + 2)));
				else if (head.startsWith("status=notmaster"))
				{
					Boot.appLog("Mirror: " + address + " is no longer the master of the mirror network");
					bOK = false;
					break;
				}
			}
			// a database mirror also takes the results it lacks (all of them after joining)
			if (bOK && (nTypes & Machine.MIRROR_DATABASE) != 0)
				Boot.getSharedDatabase().updateDatabase();
		}
		catch (IOException e)
		{
			if (!m_bLastPassFailed)
				Boot.appLog("Mirror: could not update the shared files from the master " + address + ": " + e);
			bOK = false;
		}
		if (bOK && m_bLastPassFailed)
			Boot.appLog("Mirror: the shared files are in step with the master " + address + " again");
		m_bLastPassFailed = !bOK;
		return bOK;
	}
}
