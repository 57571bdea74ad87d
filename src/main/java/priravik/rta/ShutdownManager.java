package priravik.rta;

import java.io.File;

/**
 * Stops the agent on Unix when its shutdown file (filename()) appears: the file is removed and the
 * agent stopped as Boot.stop does it.
 */
public class ShutdownManager implements Runnable {
	/**
	 * The shutdown file: rta.shutdown in the agent's installation folder.
	 */
	public static String filename() {
		return new File(Boot.installDir(), "rta.shutdown").getPath();
	}

	public void init() {
		Thread t = new Thread(this, "MCSRA-ShutdownManager");
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		while (true) {
			try { Thread.sleep(2000L); } catch (InterruptedException e) { }
			if (Boot.exists(filename())) {
				Boot.appLog("RTA shutdown file found, stopping");
				Boot.delete(filename());
				Boot.stop();
				return;
			}
		}
	}
}
