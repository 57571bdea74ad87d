package priravik.rta;

import com.visualware.util.U;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;

/**
 * The agent's contact with its server: every connect interval it asks /myspeed/rta/tasks for its
 * work order and acts on the reply: "uninstall", "upgrade", "unlicensed", "retry", or the
 * tasks=, plugins= and taskshash= lines, whose plugins it loads and whose work order it hands to
 * the Agent when the hash changed. Its thread is not a daemon: it keeps the agent running.
 */
public class ServerStatusThread implements Runnable {
	private static final long RETRY_MS = 10000L;

	private String m_serverAddress;
	private long m_lInterval;
	private Thread m_thread;
	private volatile boolean m_bRun;
	private String m_lastHash;
	private String m_lastError;
	private boolean m_bNamed;

	public ServerStatusThread(String serverAddress, int seconds) {
		m_serverAddress = serverAddress;
		m_lInterval = Math.max(1, seconds) * 1000L;
	}

	public void start() {
		m_bRun = true;
		m_thread = new Thread(this, "MCSRA-ServerStatus");
		m_thread.setDaemon(false);
		m_thread.start();
	}

	/**
	 * Ends the polling, stops the tests and logs the instance out of the server.
	 */
	public void stop() {
		boolean bWasRunning = m_bRun;
		m_bRun = false;
		m_thread.interrupt();
		Boot.getAgent().stopAll();
		if (bWasRunning) {
			try {
				U.readUrl(new URL("http://" + m_serverAddress + Boot.webDir() + "/rta/logout?instanceid="
					+ URLEncoder.encode(Boot.getInstanceId(), "UTF-8")));
			} catch (Exception e) {
			}
		}
	}

	public boolean isRunning() {
		return m_bRun && m_thread.isAlive();
	}

	/**
	 * Keeps the last error of a test for the status window.
	 */
	public void setError(String error) {
		m_lastError = new Date().toString() + ": " + error;
		Boot.updateDialog();
	}

	public String getLastError() {
		return m_lastError;
	}

	public void run() {
		while (m_bRun) {
			long lWait = m_lInterval;
			try {
				lWait = poll();
			} catch (Throwable e) {
				Boot.appLog("Error contacting the server " + m_serverAddress + ": " + e);
			}
			if (!m_bRun)
				break;
			try {
				Thread.sleep(lWait);
			} catch (InterruptedException e) {
			}
		}
		Boot.appLog("Server contact stopped");
	}

	/**
	 * One request for the work order; returns the ms to wait until the next.
	 */
	private long poll() throws Exception {
		String machine = Boot.getMachineName();
		URL url = new URL("http://" + m_serverAddress + Boot.webDir() + "/rta/tasks?instanceid="
			+ URLEncoder.encode(Boot.getInstanceId(), "UTF-8")
			+ "&pver=2"
			+ "&machinename=" + URLEncoder.encode(machine == null ? "" : machine, "UTF-8")
			+ "&local=" + (Boot.isOnLocalServer() ? "y" : "n")
			+ (Boot.getVersion() > 0 ? "&version=" + Boot.getVersion() : ""));
		String reply;
		try {
			reply = new String(U.readUrl(url), "UTF-8").trim();
		} catch (Exception e) {
			setError("Cannot contact the server " + m_serverAddress + ": " + e);
			return m_lInterval;
		}

		if (reply.equals("uninstall")) {
			Boot.appLog("The server has removed this agent: uninstalling");
			m_bRun = false;
			Boot.uninstall();
			return 0;
		}
		if (reply.equals("upgrade")) {
			Boot.appLog("The server offers an upgrade");
			Boot.upgrade();
			return m_lInterval;
		}
		if (reply.equals("unlicensed")) {
			Boot.appLog("The server is not licensed to run tests");
			Boot.setUnlicensed(true);
			// the next work order is applied again, whatever its hash
			m_lastHash = null;
			return m_lInterval;
		}
		if (reply.equals("retry"))
			return Math.min(RETRY_MS, m_lInterval);

		Hashtable h = U.stringToHash(reply, "\r\n");
		String tasks = (String) h.get("tasks");
		if (tasks == null) {
			setError("Unexpected reply from the server: " + (reply.length() > 80 ? reply.substring(0, 80) : reply));
			return m_lInterval;
		}
		Boot.getPlugins().update((String) h.get("plugins"));
		String hash = (String) h.get("taskshash");
		Agent agent = Boot.getAgent();
		if (!hash.equals(m_lastHash)) {
			Boot.appLog("New work order from the server");
			if (agent.setWorkOrder(tasks))
				m_lastHash = hash;
		}
		agent.bDoneInit = true;

		if (!m_bNamed)
			m_bNamed = nameInstance(machine);
		Boot.updateDialog();
		return m_lInterval;
	}

	/**
	 * An instance downloaded to take its machine's name ("**machinename") tells the server that
	 * name. True when nothing (more) is to be done.
	 */
	private boolean nameInstance(String machine) {
		if (!"**machinename".equals(Boot.getFriendlyName()) || machine == null)
			return true;
		try {
			String reply = new String(U.readUrl(new URL("http://" + m_serverAddress + Boot.webDir()
				+ "/rta/setfriendlyname?instanceid=" + URLEncoder.encode(Boot.getInstanceId(), "UTF-8")
				+ "&fname=" + URLEncoder.encode(machine, "UTF-8"))));
			return reply.trim().equals("status=ok");
		} catch (Exception e) {
			return false;
		}
	}
}
