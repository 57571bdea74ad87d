package priravik.server;

import com.visualware.io.IO;
import com.visualware.util.OS;
import com.visualware.util.U;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import priravik.install.Install;

/**
 * Main web service: Handles sessions, statistics and main accept loop
 */
public class PriraVik implements Runnable
{
	// Run Level
	public final static int RL_STOPPED = 0;
	public final static int RL_STARTING = 1;
	public final static int RL_STARTED = 2;

	/**
	 * A single static lock, so appends from every instance and thread to any log file are
	 * serialized.
	 */
	static private Object g_lock = new Object();

	private Thread m_thread;

	// server socket
	private ServerSocket m_socket;

	private int m_nRunLevel;			// run level
	private String m_statusMessage;		// status message, if any
	private String m_bindip;			// binding address
	private int m_bindport;				// binding port
	private String m_error;				// error encountered while attempting to start, if any
	private int m_nPages;				// number of pages hit since startup
	private int m_nTests;				// number of speed tests performed since startup
	private int m_nTestsInterval;		// number of speed tests performed in this status reporting interval
	private int m_nLastTestsInterval;	// number of speed tests performed in the last status reporting interval
	private long m_lInterval,			// current reporting interval
		m_lStart;						// start time
	private int m_nPeakTestsInterval;	// peak number of speed tests performed in a single interval
	private Tickets m_tickets,			// ticketing system for normal users
		m_raTickets;					// ticketing system for remote-access users
	private int m_nClients = 0,			// count of connected clients
		m_nPeakClients = 0;				// peak number of clients connected at once

	// session list
	private Hashtable m_sessions;
	private long m_lLastClean;	// last time session list was cleaned

	private boolean m_bServerUp;		// false until ServerSocket is actually instantiated

	/**
	 * Maps username to an int array of failure times in seconds, newest first. start() replaces
	 * it, which clears all histories.
	 */
	private Hashtable m_failedLogins;

	// hash of IP addresses to HitLog objects
	private Hashtable m_ipToHits = new Hashtable();

	// constructor
	public PriraVik()
	{
		// create tickets
		m_tickets = new Tickets(false);
		// A separate ticket queue for remote-access users, so they do not share the wait of normal
		// users.
		m_raTickets = new Tickets(true);

		// create list of sessions
		m_sessions = new Hashtable();

		// create list of failed logins
		m_failedLogins = new Hashtable();

		// update last-clean time
		m_lLastClean = System.currentTimeMillis();
	}

	// start server
	// Returns NULL if no errors, returns a detailed error message otherwise
	public String start()
	{
		String sErrorMessage = null;
		m_bServerUp = false;

		synchronized (this)
		{
			// make sure first that the server isn't already running
			// if it is, stop it first
			stop();

			// set run level to starting
			setRunLevel(RL_STARTING);

			// clear error
			m_error = null;

			// reset counters
			m_nPages = 0;
			// Peak tests per interval and the interval counters are not reset here, so they carry
			// across restarts.
			m_nTests = 0;
			m_nClients = 0;
			m_nPeakClients = 0;
			m_failedLogins = new Hashtable();
			m_lStart = System.currentTimeMillis();
			m_bindip = INI.getServerAddress();

			// check to see if there is an IP we are supposed to be waiting for
			if ((Boot.isService() || Boot.isHeadless()) && m_bindip != null && !"any/all".equals(m_bindip) && !haveAddress(m_bindip))
			{
				// it wasn't available yet, so wait for it
				Boot.appLog("Waiting for IP address " + m_bindip + " to become available...");
				// Only service or headless runs wait, for up to the configured time, polling every
				// 2 seconds. After the deadline the address is dropped and another is chosen.
				long lWaitTime = System.currentTimeMillis() + INI.getServerNetworkWait();
				while (!haveAddress(m_bindip) && System.currentTimeMillis() < lWaitTime)
				{
					try { Thread.sleep(2000); } catch (Exception e) { }
				}

				// make sure we have the address at this point
				if (!haveAddress(m_bindip))
				{
					Boot.appLog("IP address " + m_bindip + " is still not available after " + (INI.getServerNetworkWait() / 1000) + " seconds. Will select a different address to bind to...");
					m_bindip = null;
				}
				else
				{
					// and that it became available after a wait
					Boot.appLog("IP address " + m_bindip + " is now available.");
				}
			}

			// if no bind address is given, or if the IP we DO have doesn't exist on
			// this machine now, try to find a suitable address
			if (m_bindip == null)
			{
				// prefer a public address on this machine, then a private LAN
				// address, then any other address, then an APIPA address,
				// and finally the loopback address
				m_bindip = selectSensibleAddress();
				Boot.appLog("Chosen bind address: " + m_bindip);
			}

			// get the local port
			m_bindport = INI.getServerPort();

			// try up to 100 times (at most)
			int numTries = 0;
			// The post-increment caps the loop at 100 attempts: numTries is 1 during the first
			// attempt and 100 during the last.
			while ((numTries++) < 100)
			{
				try
				{
					// Null means no usable address, so bind to every interface.
					if (m_bindip == null)
					{
						m_bindip = "any/all";
					}

					// create ServerSocket for this address and start listening
					Boot.appLog("Attempting to start web server (ip=" + m_bindip + ", port " + m_bindport + ")...");
					if ("any/all".equals(m_bindip))
					{
						// Backlog of 50 pending connections, with no address, which listens on all
						// interfaces.
						m_socket = new ServerSocket(m_bindport, 50);
					}
					else
					{
						m_socket = new ServerSocket(m_bindport, 50, InetAddress.getByName(m_bindip));
					}

					// we successfully bound: remember the address and
					// create a Thread for this server
					INI.setServerAddress(m_bindip);
					// The working address is stored in the INI before this so a later start reuses
					// it. run() waits until m_bServerUp is set further down before it touches
					// m_socket.
					m_thread = new Thread(this, "MSS-WebServer(" + m_bindip + "/" + m_bindport + ")");
					m_thread.start();

					// start any plugin servers
					IPlugin[] plugins = Boot.getPlugins().getPlugins();
					// A plugin that fails to start is logged and skipped. It does not stop the web
					// server from being marked up.
					for (int i = 0; plugins != null && i < plugins.length; i++)
					{
						try
						{
							Boot.appLog("Starting server " + plugins[i].getShortDisplayName());
							plugins[i].startServer();
						}
						catch (Exception e)
						{
							Boot.appLog("Error starting plugin server for plugin: " + plugins[i].getName() + ": " + e.toString());
							e.printStackTrace();
						}
					}

					// signal that the server is up
					m_bServerUp = true;

					// break out of loop
					break;
				}
				catch (Exception e)
				{
					// get the error
					String sError = e.toString();

					// if this is a bind error, and the "try another port if the requested port is busy"
					// setting is enabled, try another port
					boolean bBindError =
						(e instanceof BindException) ||
						(sError != null && sError.toLowerCase().indexOf("jvm_bind") >= 0);
					// The numTries check stops a port step after the final attempt. Without
					// auto-port, or on a non-bind error or at port 65535, the failure is reported
					// instead. A bind error is also recognised by its message text, for exceptions
					// that are not a BindException.
					if (INI.isServerAutoPort() && numTries < 100 && bBindError && m_bindport < 65535)
					{
						// and try again (for another iteration)
						++m_bindport;
						continue;
					}

					// otherwise, make sure the server is stopped
					stop();

					// get the error message
					sError = "Could not start server on IP "+m_bindip+", port " + m_bindport + ". (Error " + e.toString() + ")";
					if (bBindError)
					{
						sError = "Cannot start server on IP "+m_bindip+", port " + m_bindport + ". Please ensure that the address is not in use.";
					}

					// set run level and error message
					setRunLevel(RL_STOPPED);
					setError(sError);
					Boot.appLog(sError, true);

					// break out of loop
					sErrorMessage = sError;
					break;
				}
			}
		}

		// return the error message, or null if none
		return sErrorMessage;
	}


	// determine whether or not we have the given IP on this machine
	public boolean haveAddress(String ip)
	{
		// get the list of IP addresses from the system
		InetAddress[] ips = Util.getInetAddressList();

		// for each address obtained
		for (int i = 0; ips != null && i < ips.length; i++)
		{
			// get the next IP address in the list
			String sNextIP = (ips[i] == null) ? null : ips[i].getHostAddress();

			// if this address matches the given address
			// return true
			if (sNextIP != null && sNextIP.toLowerCase().equals(ip.toLowerCase()))
				return true;
		}

		// if we have not discovered the local IP address,
		// return false now
		return false;
	}


	// Select a bind address that makes sense
	// Returns an IP address on which to bind, falling back to the loopback address
	public String selectSensibleAddress()
	{
		InetAddress[] ips = Util.getInetAddressList();

		// for each address obtained
		String sAddress = null, sPrivateAddress = null, sApipaAddress = null;
		for (int i = 0; ips != null && i < ips.length; i++)
		{
			// get the next IP address in the list
			String sNextIP = ips[i].getHostAddress();

			// if this is a null IP for some reason, skip it
			if (sNextIP == null)
				continue;

			// if the address is a loopback or an unspecified address, skip it
			if (sNextIP.startsWith("127.") || sNextIP.startsWith("0."))
			{
				// Loopback and 0.x addresses are never chosen here. The loopback is used only as
				// the final default below.
				continue;
			}

			// we must have some kind of non-null, bindable address, at least
			// return it if it is a public address (but otherwise save it)
			long lIPNum = IPToRIR.ipToNum(sNextIP);
			// Only addresses that IPToRIR.ipToNum maps to a positive number are classified. Any
			// other address is kept as a plain fallback.
			if (lIPNum > 0)
			{
				// if this IP is not a private LAN-only network address,
				// return it now; otherwise remember it as either an APIPA
				// address or another private address
				if (!isPrivateAddress(sNextIP))
				{
					// The first public address wins at once. Ranking: public, then private
					// non-APIPA, then unclassified, then 169.254 APIPA, then 127.0.0.1. Within
					// each saved category the last address seen wins.
					return sNextIP;
				}
				else if (sNextIP.startsWith("169.254."))
				{
					sApipaAddress = sNextIP;
					continue;
				}
				else
				{
					sPrivateAddress = sNextIP;
					continue;
				}
			}

			// if this is just non-localhost, non-null, save the address,
			// but don't return it (in case we come across a true RIR address later
			sAddress = sNextIP;
		}

		// if we have found a private non-APIPA address, return it now
		if (sPrivateAddress != null) { return sPrivateAddress; }

		// try to return whatever we've found, and if all else fails,
		// return the loopback address
		return
			sAddress != null ?
				sAddress :
				(sApipaAddress != null ? sApipaAddress : "127.0.0.1" // we have at least an apipa address
			);
	}


	// return TRUE if the given IP is a LAN/non-public address of some kind
	private static boolean isPrivateAddress(String ip)
	{
		// -1 (registry unknown) falls back to the 192.168, 10 and 169.254 prefixes. Registry 0
		// counts as private, and any other registry as public.
		int nSrc = IPToRIR.getRIR(ip);
		return
			nSrc == -1 ?
				// if the registry is unknown, check for LAN-use style address ranges
				(ip.startsWith("192.168.") || ip.startsWith("10.") || ip.startsWith("169.254.")) :
				// registry 0 is treated as private
				(nSrc == 0) ? true : false;
	}


	// stop server
	public synchronized void stop()
	{
		// stop all the plugin servers
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		// Plugins are stopped before the socket is closed. This runs on every start(), even when
		// nothing is running yet.
		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			Boot.appLog(" Stopping server " + plugins[i].getShortDisplayName());
			plugins[i].stopServer();
		}

		// get the server socket reference
		ServerSocket oSocket = m_socket;
		Boot.appLog("MCS: Stopping server");

		// if we have a socket, try to close it and null the internal reference
		if (oSocket != null)
		{
			// Closing the socket makes the blocked accept() in run() throw, which ends the accept
			// loop. The wait below then returns once that thread finishes.
			try { oSocket.close(); } catch (Exception e) { }
			m_socket = null;
		}
		Boot.appLog("MCS: Server stopped");

		// wait for thread to finish
		U.wait(m_thread);
	}


	// accessors
	public String getBindAddress() { return m_bindip; }
	public int getNumSpeedTests() { return m_nTests; }
	public int getNumSpeedTestsInterval()
	{
		moveOnInterval();
		return m_nTestsInterval;
	}
	public int getNumSpeedTestsLastInterval()
	{
		moveOnInterval();
		return m_nLastTestsInterval;
	}
	private synchronized void moveOnInterval()
	{
		long lThisInterval = getThisInterval();
		if (lThisInterval != m_lInterval)
		{
			// One interval elapsed means the count just closed is the last interval's total. If
			// two or more have passed, no tests were recorded in the interval just before this
			// one, so it is zero.
			m_nLastTestsInterval = lThisInterval == m_lInterval + 1 ? m_nTestsInterval : 0;
			m_nTestsInterval = 0;
			m_lInterval = lThisInterval;
		}
	}
	public int getNumPeakSpeedTestsInterval() { return m_nPeakTestsInterval; }
	private long getThisInterval()
	{
		// Interval index is the wall-clock time divided by the report interval. With a 60000 ms
		// interval, 125000 ms gives index 2, so every caller in that minute shares the same
		// bucket.
		return System.currentTimeMillis() / Boot.getGlobalSettings(false).getStatusReportInterval();
	}
	public int getNumPages() { return m_nPages; }
	public int getBindPort() { return m_bindport; }
	public String getError() { return m_error; }
	public long getUptime() { return System.currentTimeMillis() - m_lStart; }
	public long getBootTime() { return m_lStart; }
	public int getTicketWait() { return m_tickets.getWait(); }
	private void setError(String sError) { m_error = sError; }

	// set the current run level
	private void setRunLevel(int nRunLevel)
	{
		// set the run level
		m_nRunLevel = nRunLevel;
		m_statusMessage = null;

		// update server status
		Boot.updateServerStatus();
	}
	public int getRunLevel() { return m_nRunLevel; }
	private void setStatusMessage(String sStatusMessage)
	{
		m_statusMessage = sStatusMessage;
		Boot.updateServerStatus();
	}
	public String getStatusMessage() { return m_statusMessage; }
	public void addClient(MySpeedClient mc)
	{
		++m_nClients;
		m_nPeakClients = Math.max(m_nPeakClients, m_nClients);
	}
	/**
	 * Clamped so an unmatched remove never drives the count negative.
	 */
	public void removeClient(MySpeedClient mc) { m_nClients = Math.max(0, m_nClients - 1); }
	public int getNumClients() { return m_nClients; }
	public int getPeakNumClients() { return m_nPeakClients; }

	// reconfigure this server: restart it if it is running and the
	// bind address/port have changed, then reconfigure the plugins
	public void reconfigure()
	{
		// get the bind address and port parameters
		String sAddress = INI.getServerAddress();
		// A null address is compared as "any/all", the same value start() binds with.
		if (sAddress == null) { sAddress = "any/all"; }
		int nPort = INI.getServerPort();

		// only restart if the server is running and the params have changed
		boolean bChanged = getRunLevel() == RL_STARTED && (!sAddress.equals(m_bindip) || nPort != m_bindport);
		// A restart happens only while fully started and only if the address or port differ.
		// Plugins are reconfigured in every case.
		if (bChanged)
		{
			// set bind address and port
			stop();

			// restart the server using the new settings
			start();
		}

		// reconfigure the plugins
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			plugins[i].reconfigureServer();
		}
	}

	// thread runner
	public void run()
	{
		// set run level to starting (in case the startup thread in
		// start() did not automatically do so)
		setRunLevel(RL_STARTING);

		// if the data.bin file does not exist, generate it now
		File fData = new File(Boot.wwwDir(), "data.bin");
		// data.bin is generated before the server is announced as started, with a status message
		// shown while it is built.
		if (!fData.exists())
		{
			setStatusMessage("Creating data.bin compressed download file...");
			Boot.appLog("DATA: Creating data.bin compressed download file");
			MakeDataBin.makeDataBin();
			Boot.appLog("DATA: ...done");
			setStatusMessage(null);
		}

		// wait until the server is up
		while (!m_bServerUp)
		{
			// Polls every 500 ms until start() has bound the socket and started the plugins.
			try { Thread.sleep(500); } catch (Exception e) { }
		}

		// get the port and bind address finally selected
		int nPort = m_socket.getLocalPort();
		String sIP = m_socket.getInetAddress().getHostAddress();

		// update longhand address/port
		String sFullAddress = sIP + ":" + nPort;

		// log the start and record the service address
		Boot.appLog(Boot.appFamily()+" Web Server started (ip="+sIP+", port="+nPort+")");
		IO.writeFileLine(Install.SERVICEADDR_FILE.toString(), sFullAddress);

		// write message to log indicating the address(es) users should browse to
		if ("0.0.0.0".equals(sIP))
		{
			Boot.appLog("You can now browse to any IP address on this system, port "+nPort+" to begin performing connection tests", true);
		}
		else
		{
			Boot.appLog("You can now browse to http://"+sFullAddress+" to begin performing connection tests", true);
		}
		setRunLevel(RL_STARTED);

		// The accept loop never exits normally. It ends only when accept() throws, for example
		// after stop() closes the socket.
		try
		{
			// wait for incoming connection requests, and hand each one
			// to a new client object
			while (true) { new MySpeedClient(this, m_socket.accept()); }
		}
		catch (Throwable e)
		{
			Boot.appLog(Boot.appFamily()+" WebServer Exception: " + e.getMessage(), false);
			e.printStackTrace();
		}
		finally
		{
			// allow this instance to be garbage collected now
			m_thread = null;
			setRunLevel(RL_STOPPED);
			Boot.appLog(Boot.appFamily()+" Web Server stopped", true);
		}
	}


	// log to the given file
	public static void logToFile(File fOutput, String sLine)
	{
		synchronized (g_lock)
		{
			FileOutputStream fos = null;
			try
			{
				// open a file output stream in append mode
				fos = new FileOutputStream(fOutput.toString(), true);

				// write the message line to the log, and add CRLF
				fos.write(U.stob(sLine + "\r\n"));

				// close the file stream
				fos.close();
			}
			catch (Exception e)
			{
				try { fos.close(); } catch (Exception e2) { }
			}
			finally
			{
				try { fos.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * Return the mime type of the given file based upon its extension
	 */
	public static String mimeType(File fFile)
	{
		String sFilename = fFile.toString();
		// Extension is the text after the last dot, compared case-insensitively. "Index.HTML"
		// gives "html". A name with no dot uses the whole lowercased name as its extension.
		String sExt = sFilename.substring(sFilename.lastIndexOf('.') + 1).toLowerCase();
		if (sExt.equals("html")) { return "text/html"; }
		if (sExt.equals("htm")) { return "text/html"; }
		if (sExt.equals("css")) { return "text/css"; }
		if (sExt.equals("js")) { return "text/javascript"; }
		if (sExt.equals("txt")) { return "text/plain"; }
		if (sExt.equals("gif")) { return "image/gif"; }
		if (sExt.equals("jpg")) { return "image/jpeg"; }
		if (sExt.equals("class")) { return "application/octet-stream"; }
		if (sExt.equals("exe")) { return "application/octet-stream"; }
		if (sExt.equals("bff")) { return "application/octet-stream"; }
		return "content/unknown";
	}

	// hit page
	public void hitPage()
	{
		Boot.networkActivity();
		++m_nPages;
	}

	// get next ticket
	public String nextTicket(String sReserve, boolean bRemoteAccess)
	{
		// forward to the appropriate ticketing system (register this hit)
		return (bRemoteAccess ? m_raTickets : m_tickets).getNextTicket(sReserve);
	}


	// return TRUE if the given IP is still permitted
	// to request a speed test
	public synchronized boolean isPermitted(String sIP, int numTests, int numTestsDays)
	{
		// get the hit log for this address
		HitLog hl = (HitLog)m_ipToHits.get(sIP);
		if (hl == null)
		{
			// The hit is recorded before either limit is checked, so a refused request still
			// counts toward later checks for the same address.
			hl = new HitLog();
			m_ipToHits.put(sIP, hl);
		}

		// add a hit for the current request
		hl.hit();

		// if a number of max hits and days have been given for this user,
		if (numTests > 0 && numTestsDays > 0)
		{
			// get the time right now, subtract off the number of days we've
			// been asked to consider
			long now = System.currentTimeMillis();
			// The long literal keeps the multiplication out of int range. 30 days is 2,592,000,000
			// ms, which is more than Integer.MAX_VALUE.
			now -= numTestsDays * 86400000L;

			// since this is a local tally of hits for this host, simply returning
			// whether or not there have been more than numTests hits
			// will work
			if (hl.getHitsSince(now) > numTests) { return false; }
		}

		// don't let more than nt tests be performed in
		// tp for any one host, if the global settings define such a limit
		GlobalSettings gs = Boot.getGlobalSettings(false);
		// The period is stored in minutes. A period of 1440 (one day) becomes 86,400,000 ms.
		long tp = gs.getTestLimitPeriod() * 60 * 1000L;
		int nt = gs.getTestLimitNumber();
		if (tp > 0 && nt > 0)
		{
			// if the number of speed tests performed from this IP in the last tp
			// exceeds nt, refuse
			if (hl.getHitsSince(System.currentTimeMillis() - tp) > nt) { return false; }
		}

		return true;
	}


	// hit speed test
	public synchronized void hitSpeedTest()
	{
		// The interval is rolled over first, so this test is counted in the current interval and
		// not in a stale one.
		moveOnInterval();
		++m_nTests;
		++m_nTestsInterval;
		m_nPeakTestsInterval = Math.max(m_nPeakTestsInterval, m_nTestsInterval);
	}


	/**
	 * log a web hit
	 */
	public void logHit(
		String sIP,
		String sFilePath,
		String sReferrer,
		String sAgent,
		int nResponseCode,
		int nBytes)
	{
		// get the date right now, in GMT time
		String sDate = new Date().toGMTString();

		// create the log line:
		// "<IP>\t<filepath>\t<date> GMT\t<referrer>\t<useragent>\t<returncode>\t<size>"
		String sLine =
			sIP + "\t" +
			sFilePath + "\t" +
			sDate + "\t" +
			sReferrer + "\t" +
			sAgent + "\t" +
			nResponseCode + "\t" +
			nBytes;

		// log the line to the monthly www log file
		logToFile(getLogFile("www"), sLine);
	}


	/**
	 * log a hack attempt
	 */
	public void logHack(String sIP, String sHackType, String sHackData)
	{
		// get the date right now
		String sDate = new Date().toGMTString();

		// create the log line:
		// "<IP>\t<date> GMT\t<hacktype>\t<hackdata>"
		String sLine =
			sIP + "\t" +
			sDate + "\t" +
			sHackType + "\t" +
			sHackData;

		// log the line to the monthly hack log file
		logToFile(getLogFile("hack"), sLine);
	}


	// get log file (of the given type)
	private File getLogFile(String sType)
	{
		// get the UTCDate
		UTCDate d = new UTCDate();

		// create path
		String sFile =
			sType +
			Integer.toString(d.getYear() + 1900) +
			U.zfill(Integer.toString(d.getMonth() + 1), 2) +
			".log.txt";

		// return file
		return new File(Boot.logsDir(), sFile);
	}


	/**
	 * Remove old session entries from the session list and server memory
	 */
	private void cleanSessions()
	{
		// get the current time
		long lTime = System.currentTimeMillis();

		// if it is not yet time to clean the session list, don't
		if (m_lLastClean + (10 * 60 * 1000) >= lTime) { return; }

		// update last-clean time
		m_lLastClean = lTime;

		// for each entry in the session list,
		Enumeration oEnum = m_sessions.keys();
		// This clean runs at most once every 10 minutes (600,000 ms) and exits early otherwise.
		// Callers may trigger it often.
		while (oEnum.hasMoreElements())
		{
			// get the session UID,
			Long oUID = (Long)oEnum.nextElement();

			// get the session,
			ServerSession oSession = (ServerSession)m_sessions.get(oUID);

			// and the user record of the user who is assigned to the session
			Users oUsers = Boot.getUsers(false);
			// The user's own idle limit applies when the session has a known user, otherwise the
			// global one. 0 means the session never expires.
			User oUser =
				(oSession == null || oSession.username == null || oUsers == null) ?
					null :
					oUsers.getUser(oSession.username);

			// get the maximum idle time of the user, or the global one
			// if the session has no user
			long lMaxIdle =
				(oUser == null) ?
					Boot.getGlobalSettings(false).getServerSessionIdleTime() :
					oUser.getSessionIdleTime();

			// if the maximum idle time is greater than 0 (0 means unlimited)
			if (lMaxIdle > 0)
			{
				// if the time since the last activity in this session is greater
				// than the maximum session idle time, remove the session from
				// the list now
				if (oSession.lLastActivity + lMaxIdle < System.currentTimeMillis())
				{
					// The enumeration is over keys taken from the Hashtable, and removal happens
					// as each expired session is found.
					m_sessions.remove(oUID);
				}
			}
		}
	}

	/**
	 * Get session data from the server object. Returns NULL if no such session exists.
	 */
	public ServerSession getSession(long lSessionID)
	{
		// clean old sessions first
		cleanSessions();

		// create a long object for this hash table
		Long oSessionID = new Long(lSessionID);

		// attempt to get this session
		return (ServerSession)m_sessions.get(oSessionID);
	}

	/**
	 * Get the name of the user who is acting under the given session ID.
	 * Returns NULL if no session with this session ID exists on the server.
	 */
	public String getSessionUsername(long lSessionID)
	{
		// attempt to find the session matching the given session ID
		ServerSession oSession = getSession(lSessionID);

		// return NULL if the session cannot be found, or
		// return the session's assigned username
		return (oSession == null) ? null : oSession.username;
	}


	/**
	 * Create a new server session configured to not be logged on
	 */
	public ServerSession createSession()
	{
		// clean old sessions first
		cleanSessions();

		// session IDs must not be guessable
		return addSession(new SecureRandom().nextLong());
	}

	/**
	 * Add an active session object with the given session ID.
	 */
	private ServerSession addSession(long lUID)
	{
		// create the session
		ServerSession oSession = new ServerSession();
		// A new session starts with its activity time set to now, so it is not removed by the next
		// clean.
		oSession.lUID = lUID;
		oSession.lLastActivity = System.currentTimeMillis();

		// add the session object to the list
		m_sessions.put(new Long(lUID), oSession);

		// return the session
		return oSession;
	}

	/**
	 * Log on to the given session ID. If a session object does not already
	 * exist for this session ID, one is created with that ID.
	 */
	public void logon(long lSessionID, String sHost, String sUsername)
	{
		// get the session
		ServerSession oSession = getSession(lSessionID);

		// if the session object does not yet exist, create it
		// based on the ID given
		if (oSession == null) { oSession = addSession(lSessionID); }

		// indicate logged on and remember username and host
		oSession.lLogonTime = System.currentTimeMillis();
		oSession.username = sUsername;
		// The host is stored only when known, and earlier session data is kept.
		if (sHost != null) { oSession.data.put("host", sHost); }

		// since the user has logged in successfully, reset her failed logon list
		m_failedLogins.remove(sUsername);
	}

	/**
	 * Log off of the given session. The session object is removed from the session list.
	 */
	public void logoff(long lSessionID)
	{
		// The session is removed before cleaning, so it is gone even when the clean is skipped by
		// its 10-minute gate.
		m_sessions.remove(new Long(lSessionID));

		// remove old sessions from the session list
		cleanSessions();
	}


	/**
	 * Inform the server that the given user has failed to login correctly
	 * one more time. Checks the maximum number of login attempts
	 * of the user record and locks the user out of his account if
	 * this number has been reached.
	 */
	public synchronized void addFailedLogon(User oUser)
	{
		// get the username
		String sUsername = (oUser == null) ? null : oUser.getUsername();

		// if the username cannot be found, or if the user is already locked out,
		// don't do anything else
		if (sUsername == null || oUser.isLockedOut()) { return; }

		// don't let someone set a really long failed-login
		// array to waste our memory

		// get the maximum login attempts and lockout time for this user
		int nMaxLoginAttempts = Math.min(oUser.getMaxLoginAttempts(), 100),
			nLockoutTime = oUser.getLockoutTime();

		// if the max login attempts or lockout time is <= 0,
		// don't do anything
		if (nMaxLoginAttempts <= 0 || nLockoutTime <= 0) { return; }

		// get the int array of failed login times for this user
		int[] nFailed = (int[])m_failedLogins.get(sUsername);

		// if the array's null or of wrong length, create it and store it in the hash
		if (nFailed == null || nFailed.length != nMaxLoginAttempts)
		{
			// The array length always equals the capped attempt limit. If that limit changes, the
			// old history is dropped and counting starts over.
			nFailed = new int[nMaxLoginAttempts];
			m_failedLogins.put(sUsername, nFailed);
		}

		// move each entry into the next spot
		for (int i = nFailed.length - 1; i > 0; --i)
		{
			// Slots are kept newest first. Shifting right discards the oldest entry once the array
			// is full.
			nFailed[i] = nFailed[i - 1];
		}
		// Stored as seconds since the epoch, and zero marks an unused slot. The last slot becomes
		// nonzero exactly on the nMaxLoginAttempts-th recorded failure, and that triggers the
		// lockout below.
		nFailed[0] = (int)(System.currentTimeMillis() / 1000);

		// if we've now stored the maximum number of failed logins in the
		// array, lock the user out
		if (nFailed[nFailed.length - 1] > 0)
		{
			// get users list
			Users oUsers = Boot.getUsers(true);

			// lock this user out
			User ouser = oUsers.getUser(sUsername);
			// The user is fetched from a freshly loaded list before locking out and saving, so the
			// saved table holds the lockout.
			if (ouser != null) { ouser.lockOut(); }

			// update users table
			oUsers.save(null,null,null);

			// counting starts over once the lock-out is over
			m_failedLogins.remove(sUsername);
		}
	}

	public Hashtable getConfigSubstitutions()
	{
		int nMaxDomainsAllowed = Boot.getLicenseNumSites();
		GlobalSettings oSettings = Boot.getGlobalSettings(false);
		int nTestLimitPeriod = oSettings.getTestLimitPeriod();
		// the period is either minutes, multiples of 60 minutes or mutiples of 24 hours
		int nTestLimitPeriodFactorHours = 1;
		// The period is shown in the largest unit that divides it exactly. 2880 minutes shows as 2
		// days, 120 as 2 hours, 90 as 90 minutes. A zero period divides evenly by 1440, so it
		// shows as 0 days.
		if ((nTestLimitPeriod % (24 * 60)) == 0) { nTestLimitPeriodFactorHours = 24 * 60; }
		else if ((nTestLimitPeriod % 60) == 0) { nTestLimitPeriodFactorHours = 60; }

		String sRootPageRedirect = oSettings.getRootPageRedirect();

		// server config
		Hashtable subst = new Hashtable();
		subst.put("TZONESELECTION", getTimezoneSelector());
		subst.put("IPSELECT", getIPSelector());
		subst.put("BINDPORT", ""+getBindPort());
		subst.put("SEARCHPORTSCHECKED", INI.isServerAutoPort() ? "checked" : "");
		subst.put("ROOTREDIRECT",
			(sRootPageRedirect == null ? "" : sRootPageRedirect.trim()));
		subst.put("ENFORCEDELAYCHECKED", (oSettings.isServerDelayEnabled()) ? "checked" : "");
		subst.put("THROTTLEDELAY", ""+oSettings.getServerDelay());
		subst.put("ENFORCERADELAYCHECKED", (oSettings.isServerRADelayEnabled()) ? "checked" : "");
		subst.put("THROTTLERADELAY", ""+oSettings.getServerRADelay());
		subst.put("LIMITUSERSCHECKED",
			(oSettings.getTestLimitNumber() > 0 && oSettings.getTestLimitPeriod() > 0) ? "checked" : "");
		subst.put("LIMITNUMTESTS", ""+oSettings.getTestLimitNumber());
		subst.put("LIMITNUMTIME", ""+nTestLimitPeriod/nTestLimitPeriodFactorHours);
		subst.put("MINUTESSELECTED", (nTestLimitPeriodFactorHours == 1) ? "selected" : "");
		subst.put("HOURSSELECTED", (nTestLimitPeriodFactorHours == 60) ? "selected" : "");
		subst.put("DAYSSELECTED", (nTestLimitPeriodFactorHours == 24 * 60) ? "selected" : "");
		subst.put("PERMITTEDDOMAINSNUM", "" + nMaxDomainsAllowed);
		subst.put("PERMITTEDDOMAINS",
			"" + U.replace(oSettings.getCodebaseDomains(), "+", "\r\n"));
		subst.put("PROXYHEADERS",
			"" + U.replace(oSettings.getProxyHeaders(), "+", "\r\n"));
		subst.put("EMAILSERVER", oSettings.getAlertMailServer());
		subst.put("EMAILSECURECHECKED", (oSettings.isAlertMailServerSecure()) ? "checked" : "");
		subst.put("EMAILUSERNAME", oSettings.getAlertMailUser());
		subst.put("EMAILPASSWORD", oSettings.getAlertMailPassword());
		subst.put("EMAILFROM", oSettings.getAlertMailFrom());

		// comment out part of the page on windows
		subst.put("WINDOWSCOMMENTSTART", (OS.isWindows()) ? "<!--" : "");
		// On Windows this wraps part of the page in an HTML comment, which hides it.
		subst.put("WINDOWSCOMMENTEND", (OS.isWindows()) ? "-->" : "");

		// add plugin substitutions
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for (int i = 0; (plugins != null && i < plugins.length); i++)
		{
			// get plugin substitutions
			String sPluginSubsts[][] = plugins[i].isEnabled() ? plugins[i].getServerConfig() : null;
			// Plugins return two parallel rows, keys then values. If the lengths differ, the whole
			// set is rejected. Disabled plugins add nothing.
			if (sPluginSubsts != null && sPluginSubsts.length == 2)
			{
				// verify that keys and values match up
				if (sPluginSubsts[0].length != sPluginSubsts[1].length)
				{
					System.out.println("Plugin error: '"+plugins[i].getName()+"' returned invalid substitutions for Server Config page");
				}
				else
				{
					// add all the substitutions to the table
					for (int j = 0; j < sPluginSubsts[0].length; j++)
					{
						// Plugin keys are added last, so they can replace a built-in key of the
						// same name.
						subst.put(sPluginSubsts[0][j], sPluginSubsts[1][j]);
					}
				}
			}
		}

		// done
		return subst;
	}

	private String getTimezoneSelector()
	{
		String tz = "<select name=\"timezone\">\r\n";
		String db_tz = Boot.getGlobalSettings(false).getDBTimeZone();

		// dh stays -1 when the stored zone is not a number. In that case, or when it is
		// "LOCAL_SERVER_TIME", the local option is selected.
		int dh=-1;	// dh is the stored offset in milliseconds, if numeric
		try { dh = Integer.parseInt(db_tz); } catch (Exception e) { }
		String[] sIDs = TimeZone.getAvailableIDs();
		tz += "\t<option value=\"LOCAL_SERVER_TIME\" "+(((!db_tz.equals("LOCAL_SERVER_TIME") && dh != -1) ? "" : "selected"))+">Local server time</option>\r\n";
		int dmin = 60 * 1000, dhr = 60 * dmin;		// milliseconds/min, milliseconds/hour
		Vector vecDone = new Vector();		// vector of already done GMT time strings
		// Zones are grouped by raw offset only, and the first zone for each offset supplies the
		// option value. -18000000 ms gives 5 h 0 m, "GMT-05:00". 19800000 ms gives 5 h 30 m,
		// "GMT+05:30".
		for (int i = 0; i < sIDs.length; i++)
		{
			// get the timezone for this index
			TimeZone tz_i = TimeZone.getTimeZone(sIDs[i]);

			// get the time zone offset for this time zone
			int d = tz_i.getRawOffset();

			// get a string representation of its offset, relative to GMT
			String sAheadBehind = (d < 0) ? "-" : "+";

			// get the number of whole hours, subtract it off,
			// and get the remainder in minutes
			int d_h = Math.abs(d) / dhr, d_m = (Math.abs(d) - (d_h * dhr)) / dmin;

			// require two digits for hours and minutes
			String sHours = (d_h < 10) ? "0" : "", sMinutes = (d_m < 10) ? "0" : "";

			// string representation is "GMT{+|-}UU:VV", where
			// U = UTC Hours and V = UTC Minutes
			String sGMT = "GMT" + sAheadBehind + sHours + d_h + ":" + sMinutes + d_m;

			// skip offsets that are already listed
			if (!vecDone.contains(sGMT))
			{
				// prevent the same value from occurring twice
				vecDone.add(sGMT);

				// output this list item
				tz += "\t<option value=\""+d+"\" "+((dh==d) ? "selected" : "")+">"+sGMT+"</option>\r\n";
			}
		}
		tz += "</select>\r\n";
		return tz;
	}


	private String getIPSelector()
	{
		String sIPs = "<select name=\"httpaddress\" size=\"1\">";
		// Any failure while listing addresses still returns a closed select, holding whatever
		// options were built so far.
		try
		{
			String sSelected = INI.getServerAddress();
			if (sSelected == null) { sSelected = "any/all"; }

			// add any/all option
			sIPs += "<option"+("any/all".equals(sSelected) ? " selected" : "")+">any/all</option>";

			// get a list of all IP addresses on this system
			InetAddress[] ips = Util.getInetAddressList();

			// each address in the list,
			for (int i = 0; ips != null && i < ips.length; i++)
			{
				// get the IP address
				String sIP = ips[i].getHostAddress();

				// if this IP is known
				if (sIP != null)
				{
					// then add the IP to the list of options (select it if it is the current one)
					sIPs += "<option"+(sIP.equals(sSelected)?" selected":"")+">"+sIP+"</option>";
				}
			}
		}
		catch (Exception e)
		{
		}
		sIPs += "</select>";
		return sIPs;
	}


	public void setConfig(KeyValueLine kvl)
	{
		// get the global settings object, forcing a reread
		GlobalSettings oSettings = Boot.getGlobalSettings(true);

		// first save the key INI values
		String sTmpIPAddress = kvl.get("httpaddress");
		if (sTmpIPAddress != null) { INI.setServerAddress(sTmpIPAddress); }
		// The port is clamped to 1..65535, with 80 if the field is absent.
		INI.setServerPort(Math.max(1, Math.min(65535, (int)kvl.get("httpport", 80L))));
		INI.setServerAutoPort("yes".equals(kvl.get("searchports")));

		String sRootRedirect = kvl.get("rootredirect");
		oSettings.setRootPageRedirect((sRootRedirect == null || sRootRedirect.trim().length() == 0) ? null : sRootRedirect);
		// The delay values are only overwritten when their feature is enabled. Otherwise the
		// previous delay is kept.
		boolean bEnforceDelay = "yes".equals(kvl.get("enforcedelay"));
		oSettings.setServerDelayEnabled(bEnforceDelay);
		if (bEnforceDelay)
		{
			oSettings.setServerDelay((int)kvl.get("throttledelay", 500L));
		}
		boolean bEnforceRaDelay = "yes".equals(kvl.get("enforceradelay"));
		oSettings.setServerRADelayEnabled(bEnforceRaDelay);
		if (bEnforceRaDelay)
		{
			oSettings.setServerRADelay((int)kvl.get("throttleradelay", 500L));
		}
		String sLimitUsers = kvl.get("limitusers");
		if ("yes".equals(sLimitUsers))
		{
			// get the number of minutes per unit specified by the user
			String sLimitPeriodUnits = kvl.get("limitnumperiod");
			int nLimitMinutesFactor = 1;
			if ("hours".equals(sLimitPeriodUnits)) { nLimitMinutesFactor = 60; }
			if ("days".equals(sLimitPeriodUnits)) { nLimitMinutesFactor = 24 * 60; }

			// set the user access restrictions
			oSettings.setTestLimitNumber((int)kvl.get("limitnumtests", 10L));
			// This is the inverse of the display factor. "2" with "days" is stored as 2880
			// minutes, and an unknown unit is treated as minutes.
			oSettings.setTestLimitPeriod(nLimitMinutesFactor * (int)kvl.get("limitnumtime", 7L));
		}
		else
		{
			// zero means no limits
			oSettings.setTestLimitNumber(0);
		}

		// then save the global settings values
		oSettings.setCodebaseDomains(lineSepToPlus(kvl.get("domains", "")));
		oSettings.setProxyHeaders(lineSepToPlus(kvl.get("proxyheaders", "")));
		oSettings.setAlertMailFrom(kvl.get("emailfrom", ""));
		oSettings.setAlertMailServer(kvl.get("emailserver", ""));
		oSettings.setAlertMailServerSecure(("yes".equals(kvl.get("emailsecure", "no"))) ? true : false);
		oSettings.setAlertMailUser(kvl.get("emailusername", ""));
		oSettings.setAlertMailPassword(kvl.get("emailpassword", ""));

		// as for the timezone, just save the value in the settings
		oSettings.setDBTimeZone(kvl.get("timezone", ""));

		// set server config for plugins
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for (int i = 0; (plugins != null && i < plugins.length); i++)
		{
			// pass the config on, if the plugin is enabled
			if (plugins[i].isEnabled())
			{
				plugins[i].setServerConfig(kvl);
			}
		}

		// save the global settings
		oSettings.save(null,null,null);

		// reconfigure the server based upon the changes
		// made to the INI settings
		reconfigure();
	}

	// convert multi-line strings
	private static String lineSepToPlus(String s)
	{
		// CRLF is replaced first so it becomes one "+" rather than two. "a\r\nb\nc" becomes
		// "a+b+c". The config page reverses this by turning "+" back into CRLF.
		String sResult = (s == null) ? null : U.replace(s, "\r\n", "+");
		sResult = (sResult == null) ? null : U.replace(sResult, "\r", "+");
		sResult = (sResult == null) ? null : U.replace(sResult, "\n", "+");
		return sResult;
	}

}
