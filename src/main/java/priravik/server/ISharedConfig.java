package priravik.server;

import java.net.URLEncoder;
import java.util.Random;

public abstract class ISharedConfig implements Runnable
{
	/**
	 * Stops at the first config whose status is not 1. Returns null when there are no configs.
	 */
	public static SaveStatus save(ISharedConfig[] configs, ServerSession session, String sourcePage, String successRedir)
	{
		// loop and do all configuration
		// if any fail, return the status of that save
		SaveStatus status		= null;
		int count = configs == null ? 0 : configs.length;
		for (int i=0; i<count; i++)
		 {
			status = configs[i].save(session, sourcePage, successRedir);
			if (status.status != 1)
				return status;
		}

		return status;
	}

	private ISharedConfig m_system;
	private volatile Thread m_save; // thread doing mirror saving
	private SaveStatus m_saveStatus;
	private Object m_saveLock = new Object();

	protected ISharedConfig() { }

	private void setSystemConfig(ISharedConfig c)
	{
		m_system = c;
	}
	public ISharedConfig doClone()
	{
		try
		{
			// Subclasses need a public no-argument constructor. The copy is linked back to this
			// instance as its system config.
			ISharedConfig c = (ISharedConfig)getClass().newInstance();
			c.setSystemConfig(this);
			return c;
		}
		catch (Exception e)
		{
			System.out.println("ERROR cloning class " + getClass().getName() + ": " + e.toString());
			e.printStackTrace();
		}
		return null;
	}
	public abstract boolean updateConfig();
	protected abstract String doSave();
	protected final boolean isWritable()
	{
		// Only clones, linked to another instance, are writable. The system config itself is not.
		if (m_system != null && m_system != this)
			return true;
		return false;
	}


	protected void doRun() { }
	public final SaveStatus save(ServerSession session, String sourcePage, String successRedir) {
		return save(session, sourcePage, successRedir, 5000);
	}
	/**
	 * A timeout of 0 waits until the background save finishes.
	 */
	public final SaveStatus save(ServerSession session, String sourcePage, String successRedir, long timeout)
	{
		// are we using mirroring?
		if (INI.isMirrorActive() == false || INI.isMirrorThisServerMaster()) {
			String err = doSave();

			// update the other configuration files in the system if necessary:
			SharedConfig c = Boot.getSharedConfig();
			// Configuration CRCs are checked even when doSave reported an error.
			if (c != null) c.doVerifyCRCsAndUpdate();

			if (err != null) {
				SaveStatus ss		= new SaveStatus();
				ss.config			= this;
				ss.sourcePage		= sourcePage;
				ss.successRedir		= successRedir;
				ss.redirect			= ss.successRedir;
				ss.status			= 2;
				return ss;
			}
			makeActive();
			SaveStatus ss = new SaveStatus();
			ss.config = this;
			ss.sourcePage = sourcePage;
			ss.successRedir = successRedir;
			ss.redirect = ss.successRedir;
			ss.status = 1;
			return ss;
		}
		// mirroring is active and this server is not the master: save on a separate thread
		SaveStatus	ss = new SaveStatus();
		ss.config = this;
		ss.sourcePage = sourcePage;
		ss.successRedir = successRedir;

		synchronized (m_saveLock) {
			// Only one mirror save per instance may be in flight. A concurrent one is rejected.
			if (m_save != null) {
				ss.status		= 2;
				ss.redirect = "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(sourcePage) + "&error=" + URLEncoder.encode("A different change has been applied to the mirror server network since your change has been made. Please <a href=\"" + sourcePage + "\">go back</a> to refresh your configuration, and try applying the change again.");
				return ss;
			}
			m_saveStatus		= ss;
			m_save = new Thread(this, "MSS-MirrorSaveConfig-" + getClass().getName());
			m_save.start();
		}

		long until = System.currentTimeMillis() + timeout;
		// Polls every 200 ms. The worker fills in ss itself, so it is read again afterwards.
		while (m_save != null && (timeout == 0 || System.currentTimeMillis() < until)) {
			try { Thread.sleep(200); }
			catch (Exception ignore) { }
		}
		synchronized (m_saveLock) {
			// If the save has not finished, the status is parked in the session under a random
			// ticket. The user is sent to a waiting page that can pick it up later.
			if (m_save != null || ss.redirect == null) {
				String ticket = "savestatus-" + new Random().nextLong();
				if (session != null)
					session.data.put(ticket, ss);
				ss.redirect		= "/myspeed/mirrorwait?ticket=" + ticket;
			}
		}
		return ss;
	}
	private void makeActive()
	{
		// make the system configuration's contents equal to our contents
		if (m_system != null)
			m_system.updateConfig();
	}
	/**
	 * Only the thread started by save performs the mirror save. Any other caller runs doRun.
	 */
	public final void run()
	{
		// for m_save==null, this is not async invocation
		if (Thread.currentThread() == m_save) {
			try {
				// Copied before doSave so this thread keeps its status object.
				SaveStatus	ss = m_saveStatus;
				String err = doSave();
				String sourcepage = ss.sourcePage == null ? "" : ss.sourcePage;

				if (err == null)
				{
					makeActive();
					ss.redirect		= ss.successRedir;
					ss.status		= 1;
				}
				else if (err.equals("update"))
				{
					ss.redirect =
										"/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(sourcepage);
					ss.status = 2;
				}
				else if (err.startsWith("error:"))
				{
					// Text after the six-character "error:" prefix is shown to the user.
					ss.redirect = "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(sourcepage) + "&error=" + URLEncoder.encode(err.substring(6));
					ss.status = 2;
				}
				else
				{
					ss.redirect =
										"/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(sourcepage);
					ss.status = 2;
				}
			}
			catch (Exception e)
			{
				System.out.println("Mirror: Error saving (" + e + ")");
				e.printStackTrace();
				// the waiting page still gets an outcome
				m_saveStatus.redirect = "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(m_saveStatus.sourcePage == null ? "" : m_saveStatus.sourcePage);
				m_saveStatus.status = 2;
			}
			finally {
				// Always cleared, even after an exception, so the next save can start.
				synchronized (m_saveLock) {
					m_saveStatus = null;
					m_save = null;
				}
			}
		}
		else
		{
			// not the mirror save thread: run the subclass task
			doRun();
		}
	}

	/**
	 * The outcome of a save: status 0 while a mirror save is still running, 1 done, 2 failed;
	 * redirect is the page to send the user to (successRedir on success, the mirror wait or
	 * problem page otherwise).
	 */
	public static class SaveStatus
	{
		public ISharedConfig config;
		public String sourcePage;
		public String successRedir;
		public String redirect;
		public int status;
	}
}
