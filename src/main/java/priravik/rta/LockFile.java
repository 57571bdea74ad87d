package priravik.rta;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Keeps one agent per instance running: a lock on rta.lock in the instance's cache folder, held
 * until releaseLock or the end of the process.
 */
public class LockFile {
	private static FileChannel g_channel;

	/**
	 * True when this process holds the lock now; false when another process holds it.
	 */
	public static synchronized boolean getLock() {
		try {
			g_channel = new RandomAccessFile(new File(Boot.cacheDir(), "rta.lock"), "rw").getChannel();
			if (g_channel.tryLock() != null)
				return true;
		} catch (Exception e) {
			Boot.appLog("Lock failed: " + e);
		}
		releaseLock();
		return false;
	}

	/** Closing the channel releases its lock. */
	public static synchronized void releaseLock() {
		try {
			if (g_channel != null)
				g_channel.close();
		} catch (Exception e) {
		}
		g_channel = null;
	}
}
