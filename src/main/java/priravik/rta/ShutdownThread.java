package priravik.rta;

/**
 * Stops the agent on a thread of its own: started by its constructor, it calls Boot.stop, which
 * does the stopping when called on this thread.
 */
public class ShutdownThread extends Thread {
	public ShutdownThread() {
		super("MCSRA-Shutdown");
		setDaemon(false);
		start();
	}

	public void run() {
		// Boot.stop recognises this thread once its constructor has returned and Boot has kept it
		try { sleep(1000L); } catch (InterruptedException e) { }
		Boot.appLog("Shutting down");
		Boot.stop();
	}
}
