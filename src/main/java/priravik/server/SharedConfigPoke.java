package priravik.server;

import java.io.IOException;
import java.util.Vector;

/**
 * Tells the mirrors of this master server about changes, on its own thread
 * ("MSS-MirrorPoke") so that the request that made the change does not wait for them: a new
 * version of a shared file goes to each mirror of its type as /myspeed/mirror/pushfile, a change
 * to the database as /myspeed/mirror/pushdatabase?version=N. A mirror that misses a push catches
 * up through its own update thread.
 */
public class SharedConfigPoke implements Runnable
{
	private static final Object DATABASE = "database";

	private static Vector g_queue = new Vector();
	private static Thread g_thread;

	/** After a result was saved: tells the database mirrors to fetch the change. */
	public static void addDatabase()
	{
		if (!INI.isMirrorActive() || !INI.isMirrorThisServerMaster())
			return;
		synchronized (g_queue)
		{
			if (!g_queue.contains(DATABASE))
				g_queue.addElement(DATABASE);
		}
		poke();
	}

	/** On the master: sends this new version of a shared file of the given mirror type to the mirrors. */
	static void addFile(FileChangeSpec spec, byte nType)
	{
		synchronized (g_queue)
		{
			g_queue.addElement(new Object[] { spec, new Byte(nType) });
		}
		poke();
	}

	private static synchronized void poke()
	{
		if (g_thread == null)
		{
			g_thread = new Thread(new SharedConfigPoke(), "MSS-MirrorPoke");
			g_thread.setDaemon(true);
			g_thread.start();
		}
		synchronized (g_queue)
		{
			g_queue.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			Object job;
			synchronized (g_queue)
			{
				while (g_queue.isEmpty())
				{
					try { g_queue.wait(); }
					catch (InterruptedException e) { }
				}
				job = g_queue.elementAt(0);
				g_queue.removeElementAt(0);
			}
			try
			{
				if (job == DATABASE)
					pushDatabase();
				else
				{
					Object[] o = (Object[])job;
					pushFile((FileChangeSpec)o[0], ((Byte)o[1]).byteValue());
				}
			}
			catch (Exception e)
			{
				Boot.appLog("Mirror: error telling the mirrors of a change: " + e);
			}
		}
	}

	private static void pushFile(FileChangeSpec spec, byte nType)
	{
		byte[] body = FileChangeSpec.toBytes(spec);
		Machine[] mirrors = getMirrors(nType);
		for (int i = 0; body != null && i < mirrors.length; i++)
		{
			// a mirror without settings takes no pushed files; its update thread fetches them
			if ((mirrors[i].getMirrorType() & Machine.MIRROR_FILES) == 0)
				continue;
			try
			{
				String reply = new String(Machines.request(mirrors[i].getAddress(), "/myspeed/mirror/pushfile", body));
				if (!reply.startsWith("status=ok"))
					Boot.appLog("Mirror: " + mirrors[i].getAddress() + " answered " + reply.trim() + " to version " + spec.nNewVer + " of " + spec.mirrorFilename);
			}
			catch (IOException e)
			{
				Boot.appLog("Mirror: could not send version " + spec.nNewVer + " of " + spec.mirrorFilename + " to " + mirrors[i].getAddress() + ": " + e);
			}
		}
	}

	private static void pushDatabase()
	{
		long lVersion = Boot.getDatabase().getVersionFile().getLatestVersion();
		if (lVersion <= 0)
			return;
		Machine[] mirrors = getMirrors(Machine.MIRROR_DATABASE);
		for (int i = 0; i < mirrors.length; i++)
		{
			try
			{
				String reply = new String(Machines.request(mirrors[i].getAddress(), "/myspeed/mirror/pushdatabase?version=" + lVersion, null));
				if (!reply.startsWith("status=ok"))
					Boot.appLog("Mirror: " + mirrors[i].getAddress() + " answered " + reply.trim() + " to database version " + lVersion);
			}
			catch (IOException e)
			{
				Boot.appLog("Mirror: could not tell " + mirrors[i].getAddress() + " of database version " + lVersion + ": " + e);
			}
		}
	}

	/** The mirrors (not the master) whose mirror type shares a bit with nType. */
	private static Machine[] getMirrors(byte nType)
	{
		Machine[] all = Boot.getMachines().getMachines();
		Vector v = new Vector();
		for (int i = 0; i < all.length; i++)
		{
			byte t = all[i].getMirrorType();
			if ((t & Machine.MIRROR_MASTER) == 0 && (t & nType) != 0 && all[i].getAddress() != null &&
				all[i].getId() != INI.getServerSerialNumber())
				v.addElement(all[i]);
		}
		Machine[] a = new Machine[v.size()];
		v.copyInto(a);
		return a;
	}
}
