/*
 * Parses a pipe-delimited "v2" test description into a schedulable test, runs it on its own
 * thread, and posts outcomes over HTTP. fromString builds the instance and its AgentTestItem list,
 * and setTest later swaps new settings into a live instance. start spawns a thread whose run
 * method waits for the agent's init flag, then loops by test type through doTicketWait and
 * runTest. runTest loads server options, checks the password against the target's rtapass page,
 * and drives each item's plugin test. Results and errors both go through doReportMSS. m_bRun is
 * the stop flag shared between the caller and the test thread.
 */
package priravik.rta;

import com.visualware.util.U;
import priravik.server.Util;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentTest implements Runnable {
	/**
	 * run acts only on types 1, 2 and 5; for any other type the thread ends right after the agent
	 * init wait.
	 */
	public static final int TEST_TYPE_CONTINUOUS_TEST = 1, TEST_TYPE_FINITE_TEST = 2,
	TEST_TYPE_DISCONNECT = 3, TEST_TYPE_DELAY = 4, TEST_TYPE_INFINITE_TEST = 5;

	/**
	 * Sentinels for m_dburl in doReportMSS: THISSERVER posts to Boot.getServerAddress(),
	 * TESTSERVER posts to the target address and port, and any other value is used as the host
	 * itself.
	 */
	public static final String DB_SEND_THISSERVER = "**thisserver";
	public static final String DB_SEND_TESTSERVER = "**testserver";

	private String m_id, m_serverAddress, m_targetId;
	private boolean m_bTestHome;
	private int m_serverPort;
	private String m_dburl = DB_SEND_THISSERVER, m_pass;
	private long m_lDelay;
	private int m_nTests, m_nTestType, m_nPrio = 5;
	private boolean m_bTestEnvironment;
	private Agent m_ag;
	/**
	 * Cleared by run's finally block; stop polls it to see the thread finish.
	 */
	private volatile Thread m_thread;
	/**
	 * m_bRun is the stop request that the loops poll, while m_bRunning only reports state through
	 * isRunning.
	 */
	private boolean m_bRun, m_bRunning;
	/**
	 * Key=value pairs from the target's /PriraVik/mss page, filled by updateServerOptions.
	 */
	private Hashtable m_serverOptions;
	private int m_nTestSpecId;
	private String m_serverName;

	/**
	 * Header layout after "v2" and a field count: id, type, server, base64 password, delay, test
	 * count, db url, env flag, one base64 field that is read and dropped, spec id, optional prio
	 * and optional base64 target id. Items follow as id, enabled and options triples. Returns null
	 * on a bad version, on any parse error, or when no items are found.
	 */
	public static AgentTest fromString(Agent ag, String s) {
		Boot.appLog("Adding test: " + s + ", agent=" + ag);

		try {
			AgentTest ret = new AgentTest(ag);
			StringTokenizer st =
					new StringTokenizer(s + "|", "|", true);
			String sTok;
			int nToks;
			sTok = nextToken(st);
			if (!"v2".equals(sTok))
				return null;
			// nToks counts the header fields still unread; each read below decrements it, so a
			// count of 12 covers every field up to the target id.
			nToks = Integer.parseInt(nextToken(st));

			ret.m_id = nextToken(st);
			nToks--;
			sTok = nextToken(st);
			ret.m_nTestType = Integer.parseInt(sTok);
			nToks--;

			// "-" selects the home server, whose address comes from Boot.
			sTok = nextToken(st);
			if (sTok == null || "-".equals(sTok))
				ret.m_bTestHome = true;
			String sServerAddr = "-".equals(sTok) ? Boot.getServerAddress() : sTok;
			int port;
			// See if address includes port (after a scheme such as https://, which is dropped)
			port = sServerAddr.toLowerCase().startsWith("https://") ? 443 : 80;
			sServerAddr = sServerAddr.replaceFirst("^[A-Za-z]+://", "");
			int idx = sServerAddr.indexOf(":");
			if (idx > 0) {
				port = Integer.parseInt(
						sServerAddr.substring(idx + 1));
				sServerAddr = sServerAddr.substring(0, idx);
			}
			ret.m_serverAddress = sServerAddr;
			ret.m_serverPort = port;
			nToks--;

			sTok = U.base64Decode(nextToken(st));
			// The "-" check is made on the decoded text; that value means no password.
			ret.m_pass = "-".equals(sTok) ? null : sTok;
			nToks--;

			ret.m_lDelay = Long.parseLong(nextToken(st));
			nToks--;

			ret.m_nTests = Integer.parseInt(nextToken(st));
			nToks--;

			sTok = nextToken(st);
			// "-" routes reports to the test server itself.
			ret.m_dburl = "-".equals(sTok) ? DB_SEND_TESTSERVER : sTok;
			nToks--;

			ret.m_bTestEnvironment = "y".equals(nextToken(st));
			nToks--;

			U.base64Decode(nextToken(st));
			nToks--;

			ret.m_nTestSpecId = Integer.parseInt(nextToken(st));
			nToks--;

			// Prio is optional; if it fails to parse, the default of 5 is kept and nToks is not
			// decremented.
			try {
				ret.m_nPrio = Integer.parseInt(nextToken(st));
				nToks--;
			} catch (Exception e) {
				// keep the default m_nPrio
			}

			// The target id is read only when the count says more header fields remain.
			if (nToks > 0) {
				sTok = U.base64Decode(nextToken(st));
				ret.m_targetId = "-".equals(sTok) ? null : sTok;
				nToks--;
			}

			// Skips any further header fields, so longer headers still parse.
			for (int i = 0; i < nToks; i++)
				nextToken(st);

			Vector vec = new Vector();
			// Five tokens is the fewest an item can use (three fields and their delimiters, with
			// one field empty), so a partial tail is not read.
			while (st.countTokens() >= 5) {
				String id = nextToken(st);
				boolean bEnabled = "y".equals(nextToken(st));
				String options = nextToken(st);

				Boot.appLog("Added test item: " + id + ", enabled=" + bEnabled
						+ ", options=" + options + ", ret=" + ret + ", line=" + s);

				vec.addElement(new AgentTestItem(id,
						bEnabled, options, ret));
			}

			ret.m_tests = (AgentTestItem[]) U.renderVector(vec, AgentTestItem.class);

			// A test with no items is rejected, so callers never hold an empty test.
			if (ret.m_tests == null || ret.m_tests.length == 0) {
				Boot.appLog("Test " + ret.m_id + ": nothing to do (testspec=" + ret.m_nTestSpecId + ")");
				return null;
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A lone "|" means the field was empty and returns "", consuming only that delimiter.
	 * Otherwise the field is returned and its trailing delimiter is consumed. A missing token
	 * throws, which fromString turns into a null result.
	 */
	private static String nextToken(StringTokenizer st) {
		String s = st.nextToken();
		if (s.equals("|"))
			return "";
		if (st.hasMoreTokens())
			st.nextToken();
		return s;
	}

	private AgentTest(Agent ag) {
		m_ag = ag;
	}

	public String getId() { return m_id; }
	public String getInstanceId() { return Boot.getInstanceId(); }
	public int getTestSpecId() { return m_nTestSpecId; }

	public String getDBURL() {
		// A null db url reads as THISSERVER, which matches doReportMSS.
		return m_dburl == null ? DB_SEND_THISSERVER : m_dburl;
	}

	public int getTestType() { return m_nTestType; }
	public int getPrio() { return m_nPrio; }
	public long getDelay() { return m_lDelay; }

	/**
	 * Returns null until updateServerOptions has succeeded at least once.
	 */
	public String getServerOption(String key) {
		return m_serverOptions == null ? null : (String) m_serverOptions.get(key);
	}

	public String getServerSoftwareName() { return m_serverName; }

	public String getTargetHost() { return m_serverAddress; }
	public int getTargetHTTPPort() { return m_serverPort; }

	/**
	 * Copies a freshly parsed test's settings into this running instance and rebinds its items to
	 * it. A change of delay or type interrupts the thread. In the continuous wait, that drops the
	 * pending round, and the next time is recomputed from the new delay.
	 */
	public void setTest(AgentTest at) {
		m_serverAddress = at.m_serverAddress;
		m_serverPort = at.m_serverPort;
		m_bTestHome = at.m_bTestHome;
		m_targetId = at.m_targetId;
		m_pass = at.m_pass;
		m_id = at.m_id;
		m_dburl = at.m_dburl;
		m_bTestEnvironment = at.m_bTestEnvironment;
		m_nTests = at.m_nTests;
		m_nTestSpecId = at.m_nTestSpecId;
		m_tests = at.m_tests;

		for (int i = 0; i < m_tests.length; i++)
			m_tests[i].setAgentTest(this);

		boolean bUpdated = false;
		if (at.m_lDelay != m_lDelay || m_nTestType != at.m_nTestType) {
			bUpdated = true;
			m_lDelay = at.m_lDelay;
			m_nTestType = at.m_nTestType;
			if (m_thread != null) {
				// Trigger re-evaluation
				m_thread.interrupt();
			}
		}

		Boot.appLog("Server requested test update: " + toString()
				+ (bUpdated ? " (updated delay)" : ""));
	}

	/**
	 * Overloads rather than overrides equals(Object), so it applies only where the static type is
	 * AgentTest. m_nPrio is not compared.
	 */
	public boolean equals(AgentTest test) {
		if (eq(m_tests, test.m_tests) && eq(m_serverAddress, test.m_serverAddress)
			&& m_serverPort == test.m_serverPort && m_bTestHome == test.m_bTestHome && eq(m_targetId, test.m_targetId)
			&& eq(m_pass, test.m_pass) && eq(m_dburl, test.m_dburl) && eq(m_id, test.m_id)
			&& m_lDelay == test.m_lDelay && m_bTestEnvironment == test.m_bTestEnvironment
			&& m_nTests == test.m_nTests && m_nTestSpecId == test.m_nTestSpecId
			&& m_nTestType == test.m_nTestType)
				return true;
		return false;
	}

	private static boolean eq(String a, String b) {
		if (a == null)
			return b == null;
		return a.equals(b);
	}

	/**
	 * Order-sensitive: the same items in another order count as different.
	 */
	private static boolean eq(AgentTestItem[] a, AgentTestItem[] b) {
		if (a == null || b == null) {
			if (a == b)
				return true;
			return false;
		}
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++) {
			if (!a[i].equals(b[i]))
				return false;
		}
		return true;
	}

	/**
	 * Plugin names are joined with "+". The delay shows in whole minutes, so 90000 ms prints as 1.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (m_tests == null)
			sb.append("null");
		else {
			for (int i = 0; m_tests != null && i < m_tests.length; i++) {
				if (sb.length() > 0)
					sb.append("+");
				sb.append(m_tests[i].getPluginName());
			}
		}
		return m_id + " (specid=" + m_nTestSpecId
			+ ", type=" + m_nTestType
			+ ", prio=" + m_nPrio
			+ ", tests=" + m_nTests
			+ ", target=" + (m_bTestHome ? "Home" : m_serverAddress)
			+ ", delay=" + m_lDelay / (60 * 1000) + " mins"
			+", plugins=" + sb.toString() + ")";
	}

	private AgentTestItem[] m_tests;

	public void start() {
		// A second start while a thread exists does nothing; m_bRun is set before the thread
		// starts so run's loops see it.
		if (m_thread == null) {
			m_bRun = true;
			m_thread = new Thread(this, "MSSRTA-AgentTestThread(spec=" + m_nTestSpecId + ",type=" + m_nTestType + ")");
			m_thread.start();
			m_bRunning = true;
		}
	}

	public void stop() {
		if (m_thread != null) {
			m_bRun = false;
			m_thread.interrupt();
			// Waits up to 8 seconds for run's finally block to clear m_thread before forcing the
			// thread to end.
			long lFinish = System.currentTimeMillis() + 8000L;
			while (System.currentTimeMillis() < lFinish
					&& m_thread != null);
			if (m_thread != null) {
				try { m_thread.stop(); }
				catch (Exception e) { }
				m_thread = null;
			}
			m_bRunning = false;
		}
	}

	public boolean isRunning() {
		return m_bRunning;
	}

	private void runTest() {
		String sEnvDesc;
		AgentTestItem ati;
		// Reset so that the first report sent with the console records the test id from the reply,
		// and later reports carry it.
		m_lTestId = 0L;
		Console con = Boot.getConsoleListener();
		// With a console listener, a fresh buffer is registered and removed again in finally. With
		// none, an existing buffer is refreshed, and a null one stays null.
		if (m_console == null || con != null) {
			if (con != null) {
				resetConsole();
				con.addLog(m_console);
			}
		} else
			resetConsole();

		try {
			if (Boot.isUnlicensed()) {
				Boot.appLog("Not performing test: " + toString()
						+ " (server not licensed)");
				setError(new ErrorCode(
						16777223,
						"Test could not be run - server is not licensed (are your CAT licenses used up?)"), null);
				return;
			}
			Boot.appLog("Performing test: " + toString());

			updateServerOptions();

			// Check password (unless testing against the home server)
			boolean bTestHome = m_bTestHome;
			boolean bCantConnect = false;
			if (!m_bTestHome) {
				// Java turns a null password into the string "null" before hashing.
				String sPass = U.sha(m_pass + "");
				String sCheckPass = null;

				try {
					sCheckPass = new String(U.readUrl(
							new URL("http://" + m_serverAddress + ":" + m_serverPort + Boot.webDir()
									+ "/PriraVik/rtapass")));
					// Only the first whitespace-separated token of the page is compared.
					StringTokenizer st = new StringTokenizer(sCheckPass, "\r\n ");
					if (st.countTokens() >= 1)
						sCheckPass = st.nextToken();
					else
						sCheckPass = "";
				} catch (Exception e) {
					bCantConnect = true;
				}
				// Accepted when the hash matches or the page is blank; a failed fetch leaves
				// sCheckPass null, so it is refused and bCantConnect picks which error is sent.
				bTestHome = sPass.equals(sCheckPass) || sCheckPass != null && sCheckPass.trim().equals("");
			}

			if (!bTestHome) {
				// Stop the show
				if (!bCantConnect) {
					setError(new ErrorCode(
							16777221,
							"The password was rejected by the server"), null);
					return;
				}
				setError(new ErrorCode(
						16777225,
						"Cannot connect to '" + m_serverAddress + ":" + m_serverPort + "' for testing"), null);
				return;
			}

			// When enabled, the encoded environment text is appended to the detail of every result
			// report in this run.
			sEnvDesc = m_bTestEnvironment ? "&detail.env=" + URLEncoder.encode(getEnvironmentDescription()) :  "";

			// Do plugin tests
			for (int i = 0; i < m_tests.length; i++) {
				RTAPlugin p = (ati = m_tests[i]).getPlugin();
				String sAppletTicket = ati.getAppletTicket();
				if (p != null) {
					Boot.setCurrentTask("Performing " + p.getTestName() + "...");
					ati.doTest();
					// Wait for results
					RTAPluginTest t = ati.getPluginTest();
					if (t != null) {
						long lWaitStart = System.currentTimeMillis();
						// The timeout is given in seconds, so a test timeout of 60 gives a
						// deadline 60000 ms after the start.
						long lWaitFinish = lWaitStart + (t.getTestTimeout()*1000L);
						long lIntermediate = 0;

						while (m_bRun
							&& t.getPercentComplete() < 100
							&& System.currentTimeMillis() < lWaitFinish
							&& ati.getError() == null) {

							try { Thread.sleep(50L); } catch (Exception e) { }

							boolean bEarly = t.isFlagEarlyResults();
							// Early results are posted on every 50 ms poll while flagged.
							// Intermediate ones need an applet ticket and are posted at most every
							// 2 s with the percent done. Because lIntermediate starts at 0, the
							// first one goes out at once.
							boolean bIntermediate = !bEarly && System.currentTimeMillis() > lIntermediate + 2000L
								&& sAppletTicket != null && t.isFlagIntermediateResults();
							if (bEarly || bIntermediate) {
								String sRes = t.getResults();
								String sAdditional = t.getDetailResults();
								if (sRes != null) {
									// There are early results
									doReportMSS(sRes, (sAdditional == null ? "" : sAdditional) + sEnvDesc,
										t.getLog(), p.getName(), t.getTargetHost(), bEarly,
										sAppletTicket,
										bIntermediate ? t.getPercentComplete() : -1);
								}
								if (bIntermediate)
									lIntermediate = System.currentTimeMillis();
							}
						}

						// After the wait, the outcome is chosen in order: an item error, then an
						// unfinished test, which is stopped and reported as a timeout, then a stop
						// request, which sends nothing, and last the final results.
						ErrorCode ec;
						if ((ec = ati.getError()) != null) {
							setError(ec, sAppletTicket);
						} else {
							if (t.getPercentComplete() < 100) {
								ati.stopTest();
								setError(new ErrorCode(
										16777218,
										"The test took too long to complete and was stopped"), sAppletTicket);
							} else if (!m_bRun)
								;
							else {
								String sRes = t.getResults();
								String sAdditional = t.getDetailResults();
								if (sAdditional == null)
									sAdditional = "";
								// The final report also carries the plugin's console log.
								sAdditional += "&detail.console=" + URLEncoder.encode(t.getLog());
								ec = t.getErrorCode();
								if (ec != null)
									setError(ec, sAppletTicket);
								else if (sRes == null)
									setError(new ErrorCode(16777217,
											"The test ran but produced no results"), sAppletTicket);
								else {
									doReportMSS(sRes, (sAdditional == null ? "" : sAdditional) + sEnvDesc,
										t.getLog(), p.getName(), t.getTargetHost(), true, sAppletTicket,
										-1);
								}
							}
						}
					} else
						setError(new ErrorCode(
								16777219,
								"The test failed to start"), sAppletTicket);

					// A stop request skips the remaining items.
					if (!m_bRun)
						return;
				} else
					setError(new ErrorCode(
							16777222,
							"Could not download the " + ati.getPluginName() + " plugin"), sAppletTicket);
			}

			Boot.appLog("Test completed: " + toString());
			Boot.setCurrentTask("Completed test.");
			Boot.performedTest();
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			// Any throwable, errors included, becomes a reported failure rather than ending the
			// thread.
			setError(new ErrorCode(16777224,
				"Error " + e + " occurred whilst attempting to perform test"), null);
		} finally {
			if (con != null)
				con.removeLog(m_console);
		}
	}

	/**
	 * Builds CRLF-separated "key = value" lines. Host and IP lookups fall back to blank or
	 * "(unknown)" when they fail, and the server version and client IP come from m_serverOptions
	 * when those have been loaded.
	 */
	public String getEnvironmentDescription() {
		String sLocalHost = "", sLocalIP = "", sRemoteIP = null;

		InetAddress[] addresses = null;
		try {
			sLocalHost = InetAddress.getLocalHost().getHostName();
			addresses = InetAddress.getAllByName(sLocalHost);
		} catch (Exception e) { }

		// Several local addresses are joined with " / ".
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			if (i > 0)
				sLocalIP += " / ";
			sLocalIP += addresses[i].getHostAddress();
		}

		if (addresses == null || addresses.length == 0)
			sLocalIP = "(unknown)";

		String sPlugins = null, sVer = null;
		if (m_serverOptions != null) {
			sPlugins = (String) m_serverOptions.get("mss.plugins");
			sVer = (String) m_serverOptions.get("mss.appletversion");

			if (sVer == null)
				sVer = (String) m_serverOptions.get("mss.appletversion");

			if (sVer != null && sPlugins != null)
				sVer += " (plugins available: " + sPlugins + ")";

			sRemoteIP = (String) m_serverOptions.get("mss.clientip");
		}
		if (sVer == null)
			sVer = "(unknown)";

		if (sRemoteIP == null)
			sRemoteIP = "(unknown)";

		StringBuffer sb = new StringBuffer();
		sb.append("Server Version = " + sVer).append("\r\n");
		sb.append("OS Name = " + envSafe(System.getProperty("os.name"))).append("\r\n");
		sb.append("OS Version = " + envSafe(System.getProperty("os.version"))).append("\r\n");
		sb.append("Java VM = "
			+ envSafe(System.getProperty("java.vendor") + " " + System.getProperty("java.version"))).append("\r\n");
		sb.append("Tick Resolution = " + Util.getTickResolution() + " ms").append("\r\n");
		sb.append("User Name = " + envSafe(System.getProperty("user.name"))).append("\r\n");
		sb.append("User Home Directory = " + envSafe(System.getProperty("user.home"))).append("\r\n");
		sb.append("Local Host Name = " + sLocalHost).append("\r\n");
		sb.append("Local IP Address(es) = " + envSafe(sLocalIP)).append("\r\n");
		sb.append("Remote IP Address = " + sRemoteIP).append("\r\n");

		return sb.toString();
	}

	/**
	 * Replaces CR, LF and "|" with "/" and "=" with "-", so a value cannot break the line and key
	 * format of the description.
	 */
	private static String envSafe(String src) {
		return src.replace('\r', '/').replace('\n', '/').replace('=', '-').replace('|', '/');
	}

	/**
	 * The code is logged in hex, so 16777217 prints as "1000001", and is passed to the server
	 * status thread before being reported.
	 */
	public void setError(ErrorCode e, String sAppletTicket) {
		Boot.appLog("Error (running test " + toString() + ") "
			+ Integer.toString(e.nCode, 16) + ": " + e.desc);
		Boot.getServerStatusThread().setError(
				Integer.toString(e.nCode, 16) + " - " + e.desc);
		reportError(e, sAppletTicket);
	}

	/**
	 * Uses "error" as the plugin name, which doReportMSS checks to avoid reporting its own failure
	 * again.
	 */
	private void reportError(ErrorCode ec, String sAppletTicket) {
		doReportMSS("&error.source=" + ErrorCode.getSource(ec.nCode)
				+ "&error.code=" + ec.nCode + "&error.desc=" + ec.desc,
				ec.detail, m_console == null ? null : m_console.toString(), "error",
				null, true, sAppletTicket, -1);
	}

	private StringBuffer m_console;

	private void resetConsole() {
		m_console = new StringBuffer();
		m_console.append(getEnvironmentDescription());
	}

	private long m_lTestId;

	private void doReportMSS(String sWhat, String sDetail, String sConsole, String sTestName,
			String sToAddress /* usually null */, boolean bSendConsole,
			String sAppletTicket, int nPercent /* -1 = final */) {
		try {
			try {
				URLConnection uc;
				OutputStream os;

				String sDB = m_dburl;
				// Picks the report host from m_dburl; see the DB_SEND_* constants.
				String sMSSRedirectAddress = sDB == null || sDB.equals(DB_SEND_TESTSERVER)
					? m_serverAddress + ":" + m_serverPort
					: sDB.equals(DB_SEND_THISSERVER) ? Boot.getServerAddress() : sDB;

				// A non-negative percent selects the "reportintermediate" endpoint instead of
				// "report".
				URL url = new URL("http://" + sMSSRedirectAddress
						+ Boot.webDir() + "/PriraVik/report"
						+ (nPercent >= 0 ? "intermediate" : ""));

				uc = U.setNoCaching(url.openConnection());

				uc.setDoOutput(true);
				uc.setUseCaches(false);
				os = uc.getOutputStream();

				long id = 0;

				// ID for environment display
				String sId = DB_SEND_THISSERVER.equals(m_dburl) ? "rta." + Boot.getInstanceId()
						: m_ag.friendlyName + " / " + Boot.getFriendlyName();
				if (sConsole == null && m_console != null)
					sConsole = m_console.toString();
				String sConsoleText = sConsole == null ? ""
						: "&detail.console=" + URLEncoder.encode(sConsole);
				// When no address is given and the target is not home, the target address becomes
				// the testto parameter.
				if (sToAddress == null && !m_bTestHome)
					sToAddress = m_serverAddress;
				if (sToAddress != null)
					sToAddress = "&testto=" + sToAddress;
				String sFinal = (sToAddress == null ? "" : sToAddress)
						+ sWhat
						+ (sDetail == null ? "" : sDetail)
						+ sConsoleText
						+ (sId == null ? "" : ("&sid=" + URLEncoder.encode(sId)))
						+ (m_lTestId > 0L ? ("&testid=" + m_lTestId) : "")
						+ (m_nTestSpecId != 0 ? ("&testspecid=" + m_nTestSpecId) : "")
						+ "&src=ra"
						+ (sWhat != null && sWhat.toLowerCase().indexOf("&plugin=") >= 0 ? ""
								: ("&plugin=" + sTestName))
						+ (m_targetId == null ? "" : ("&testto=" + URLEncoder.encode(m_targetId)))
						+ (sAppletTicket == null ? "" : ("&appletticket=" + sAppletTicket))
						+ (nPercent >= 0 ? ("&percent=" + nPercent) : "");

				Boot.appLog("Reporting results to " + url + " (" + sFinal.length() + " bytes)");
				byte[] cprsHdr = new String("!!cprs").getBytes();
				byte[] ba = sFinal.getBytes();
				// When U.compress returns data, the body is that data behind a "!!cprs" header;
				// when it returns null, the plain text is sent.
				byte[] gz = U.compress(ba, 0, ba.length);
				if (gz == null)
					os.write(sFinal.getBytes());
				else {
					// prepend compressed data with header
					byte[] out = new byte[cprsHdr.length + gz.length];
					System.arraycopy(cprsHdr, 0, out, 0, cprsHdr.length);
					System.arraycopy(gz, 0, out, cprsHdr.length, gz.length);
					os.write(out);
				}

				// Get reply
				DataInputStream dis = new DataInputStream(uc.getInputStream());
				String sLine;
				// Reply lines are key=value, and only "testid" is used; a value that does not
				// parse leaves the id at 0.
				while ( (sLine= dis.readLine()) != null) {
					int nEquals = sLine.indexOf('=');
					if (nEquals > 0) {
						String sKey = sLine.substring(0, nEquals);
						String sValue = sLine.substring(nEquals + 1);
						if ("testid".equals(sKey)) {
							try { id = Long.parseLong(sValue); }
							catch (Exception e) { }
						}
					}
				}

				// Only the first console-bearing report of a run sets the test id.
				if (bSendConsole && m_lTestId == 0L)
					m_lTestId = id;
			} catch (Exception e) {
				// A failed error report is only printed, since calling setError again would loop
				// back here.
				if ("error".equals(sTestName)) {
					e.printStackTrace();
				} else {
					try {
						setError(new ErrorCode(16777220,
							"Could not post results to server: " + e), sAppletTicket);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		} finally {
			// Runs after every report call, intermediate and error ones included, telling the home
			// server the test with m_id finished, unless a stop was requested.
			if (m_bRun) {
				try {
					U.readUrl(
						new URL("http://" + Boot.getServerAddress() + Boot.webDir()
							+ "/rta/testcompleted?instanceid=" + Boot.getInstanceId()
							+ "&testid=" + m_id));
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Asks the target for a turn: a reply starting with "MAX" means no wait. Otherwise the number
	 * after the first comma (or the whole line if there is none) is a wait in ms, so "x,1500"
	 * waits 1.5 s. Failures are logged and the caller goes on.
	 */
	private void doTicketWait() {
		int nWait = 0;
		String sTicket;
		DataInputStream in = null;

		try {
			URL url = null;
			String sTicketURL = "http://" + m_serverAddress + ":" + m_serverPort
				+ Boot.webDir() + "/PriraVik/ticket/ra";
			Boot.appLog("Getting ticket from: " + sTicketURL);

			try {
				url = new URL(sTicketURL);
			} catch (Exception e) { e.printStackTrace(); }

			URLConnection uc = url.openConnection();
			uc.setDoInput(true);
			in = new DataInputStream(uc.getInputStream());
			sTicket = in.readLine();
			Boot.appLog("Obtained ticket " + (sTicket == null ? "null" : sTicket));
			boolean bMax = sTicket != null && sTicket.startsWith("MAX");
			int nPos = sTicket.indexOf(',');
			nWait = bMax ? -1 : Integer.parseInt(sTicket.substring(nPos + 1));

			if (nWait > 0) {
				Boot.appLog("Server busy, wait=" + nWait + " ms");
				Boot.setCurrentTask("Server busy, waiting to perform test...");

				// Wait
				long lWaitStart = System.currentTimeMillis();
				long lWaitFinish = lWaitStart + nWait;
				while (System.currentTimeMillis() < lWaitFinish) {
					// Interrupts are swallowed here, so the wait runs to its end.
					try { Thread.sleep(50); } catch (Exception e) { }
				}
			}
		} catch (Exception e) {
			Boot.appLog("Error getting ticket:");
			e.printStackTrace();
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Splits each non-"#" line at its first "=" into a new table, and records the HTTP Server
	 * header. The table replaces m_serverOptions only on success, so a failed fetch keeps the old
	 * options and returns false.
	 */
	private boolean updateServerOptions() {
		URL url = null;
		try {
			url = new URL("http://" + m_serverAddress + ":" + m_serverPort
					+ Boot.webDir() + "/PriraVik/mss");
		} catch (Exception e) { }

		Hashtable h = new Hashtable();
		if (url != null) {
			HttpURLConnection http = null;
			DataInputStream in = null;
			try {
				String sLine;
				int idx;
				http = (HttpURLConnection) url.openConnection();
				m_serverName = http.getHeaderField("Server");
				in = new DataInputStream(url.openStream());
				while ((sLine = in.readLine()) != null) {
					if (!sLine.trim().startsWith("#")) {
						idx = sLine.indexOf("=");
						if (idx > 0)
							h.put(sLine.substring(0, idx),
								sLine.substring(idx + 1));
					}
				}
				m_serverOptions = h;
				return true;
			} catch (Exception e) {
			} finally {
				try { in.close(); } catch (Exception e) { }
				try { http.disconnect(); } catch (Exception e) { }
			}
		}
		return false;
	}

	public void run() {
		m_bRunning = true;

		// Polls every 500 ms until the agent finishes initializing, or until a stop is requested.
		while (m_bRun && !m_ag.bDoneInit) {
			try { Thread.sleep(500L); } catch (Exception e) { }
		}

		try {
			if (m_nTestType == TEST_TYPE_CONTINUOUS_TEST
				|| m_nTestType == TEST_TYPE_INFINITE_TEST) {
				// Starting at 0 makes the first continuous run go at once.
				long lTime = 0L;
				while (m_bRun) {
					try {
						Boot.appLog(toString() + ": next test scheduled for "
							+ new Date(lTime).toLocaleString());

						// Wait
						long lWaitStart;
						boolean bOK = true;
						// Infinite tests skip this interval wait, and later also the agent sync
						// lock, so they repeat right after each ticket wait.
						if (m_nTestType == TEST_TYPE_CONTINUOUS_TEST) {
							Boot.setCurrentTask("Waiting for next test interval...");

							// We wait until the time specified is reached.  If
							// we detect that we've already passed it, we'll start
							// the test
							while ((lWaitStart = System.currentTimeMillis()) < lTime) {
								try {
									// Sleeps half the remaining time but at least 1 s, so a clock
									// change is noticed before the target time.
									Thread.sleep(
										Math.max(1000L, (lTime - lWaitStart) / 2L));
								} catch (InterruptedException e) {
									// An interrupt, as sent by setTest, drops this round so the
									// schedule is recomputed.
									bOK = false;
									break;
								}
							}
						}

						if (bOK && m_bRun)
							try {
								// Wait for turn
								doTicketWait();

								if (m_nTestType != TEST_TYPE_INFINITE_TEST)
									m_ag.getSyncLock(this);
								runTest();
							} catch (Exception e) {
								System.err.println("ERROR running test: " + e);
								e.printStackTrace();
							} finally {
								m_ag.releaseSyncLock(this);
							}
					} catch (Exception e) {
						Boot.appLog("Error performing test " + toString() + ": " + e
								+ ". Test will now abort.");
					}

					// Aligns the next run to the next multiple of the delay since the epoch: with
					// a 600000 ms delay, a round ending at 12:07:30 schedules 12:10:00.
					lTime = System.currentTimeMillis();
					if (m_lDelay > 0L) {
						lTime -= (lTime % m_lDelay);
						lTime += m_lDelay;
					}
				}
				if (!m_bRun)
					Boot.appLog("Test " + toString() + " stopped");
			} else if (m_nTestType == TEST_TYPE_FINITE_TEST) {
				// Run
				for (int i = 0; i < m_nTests && m_bRun; i++) {
					try {
						Boot.setCurrentTask("Waiting for next test...");
						// Wait
						long lWaitStart = System.currentTimeMillis();
						// Waits m_lDelay between runs but not before the first; an interrupt ends
						// the wait only when a stop was requested.
						while (i > 0 && m_lDelay > 0L
							&& System.currentTimeMillis() < lWaitStart + m_lDelay) {
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								if (!m_bRun)
									break;
							}
						}

						if (m_bRun) {
							Boot.setCurrentTask("Beginning tests...");
							doTicketWait();
							runTest();
						}
					} catch (Exception e) {
						Boot.setCurrentTask("Tests aborted due to error.");
						Boot.appLog("Error performing test " + toString() + ": " + e
							+ ". Test will now abort.");
					}
				}
			}
		} finally {
			// Clearing m_thread lets stop finish waiting and lets start launch a new thread.
			m_bRunning = false;
			m_thread = null;
		}
	}

	/**
	 * A thin wrapper around Class.forName; it throws ClassNotFoundException when the name cannot
	 * be loaded.
	 */
	public static Class classForName(String sName) throws ClassNotFoundException {
		return Class.forName(sName);
	}
}
