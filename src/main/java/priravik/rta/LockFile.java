package priravik.rta;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Keeps one agent per instance running: a lock on rta.lock in the instance's cache folder, held
 * until releaseLock or the end of the process.
 */
public class LockFile {
	private static FileChannel g_channel;
	private static FileLock g_lock;

	/**
	 * True when this process holds the lock now; false when another process holds it.
	 */
	public static synchronized boolean getLock() {
		if (g_lock != null)
			return true;
		try {
			File dir = Boot.cacheDir();
			dir.mkdirs();
			g_channel = new RandomAccessFile(new File(dir, "rta.lock"), "rw").getChannel();
			g_lock = g_channel.tryLock();
		} catch (Exception e) {
			Boot.appLog("Lock failed: " + e);
			g_lock = null;
		}
		if (g_lock == null)
			releaseLock();
		return g_lock != null;
	}

	public static synchronized void releaseLock() {
		try {
			if (g_lock != null)
				g_lock.release();
		} catch (Exception e) {
		}
		try {
			if (g_channel != null)
				g_channel.close();
		} catch (Exception e) {
		}
		g_lock = null;
		g_channel = null;
	}
}
