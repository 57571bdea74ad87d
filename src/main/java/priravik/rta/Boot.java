/*
 * Bootstraps the agent process from static state shared by every accessor below. main applies a
 * settings block taken from sig.ini in the install directory or from the tail of rta.exe. If
 * neither is found, main shows the modal identity dialog and then re-reads. With settings present,
 * main either hands off to a service run and exits, or calls start(false). setSignedInfo fills the
 * instance id, server address and flags that start, cacheDir, svcName and upgrade read, so it has
 * to run before them. stop behaves differently depending on whether it runs on the stored shutdown
 * thread.
 */
package priravik.rta;

import com.visualware.util.OS;
import com.visualware.util.U;
import comx.visualware.win32.Win32;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import priravik.nt.NT;

public class Boot {
		/**
		 * Stays -1 unless readSignedInfo finds a parseable version marker in the packed
		 * executable.
		 */
		private static int g_nVersion = -1;
		private static ConsoleLogger g_consoleLogger = null;
		private static Console g_consoleListener = null;
		
		private static Agent g_agent = new Agent();
		private static RTAPlugins g_plugins = new RTAPlugins();

		private static String g_computerId = null;
		private static String g_instid;
		private static String g_serverAddress;
		private static String g_friendlyName;
		private static ServerStatusThread g_thread;
		private static boolean g_bService;
		/**
		 * True only on Windows when the settings say service=y; it decides file logging, the
		 * service handoff in main and the uninstall path.
		 */
		private static boolean g_bTryRunAsService;
		private static boolean g_bShowGUI;
		private static boolean g_bUnlicensed;
		private static boolean g_bOnLocalServer;

		private static int g_nTests;
		private static long g_lStart;
		private static String g_currentTask;
		/**
		 * Handed to ServerStatusThread; 180 unless the settings carry a parseable connectinterval.
		 */
		private static int g_nConnectInterval;
		private static AppDialog g_appDialog;
		/**
		 * Set by stop when it is called from any other thread; stop compares the current thread
		 * against it to choose its branch.
		 */
		private static ShutdownThread g_shutdown;
		private static boolean g_bUpgrading;
		private static ShutdownManager g_shutdownmgr;

		public static String[] getCachedLogLines() {
				return g_consoleListener.getLogLines();
		}

		public static void appLog(String msg) {
				System.out.println(new Date().toGMTString() + ":RTA: " + msg);
		}

		public static boolean isWindows() {
				if (System.getProperty("os.name", "Unknown").toLowerCase().indexOf("windows") >= 0) {
						return true;
				}
				return false;
		}

		public static boolean isMacOS() {
				if (System.getProperty("os.name", "Unknown").toLowerCase().indexOf("mac") >= 0) {
						return true;
				}
				return false;
		}

		/**
		 * Returns true only when a settings block was found and passed to setSignedInfo; main
		 * treats false as the need to ask for an identity.
		 */
		private static boolean readSignedInfo() {
				// Version scan: reads the whole executable named by jexepack.exe, searches
				// backwards for "YYYY", and when the eight characters before it start with "XXXX"
				// parses the four between, e.g. "...XXXX0412YYYY" gives 412.
				String sz = System.getProperty("jexepack.exe");
				if (sz != null) {
						byte[] rtaExe = U.readFile(sz);
						String s = rtaExe == null ? null : new String(rtaExe);
						int i = rtaExe == null ? 0 : rtaExe.length;
						// The loop ends when no match is left or a match sits at index 0; a parse
						// failure still breaks and leaves the version at -1.
						while ((i = (s == null ? -1 : s.lastIndexOf("YYYY", i))) > 0) {
								if (i > 8) {
										String sz1 = s.substring(i - 8, i - 4);
										if (sz1.equals("XXXX")) {
												try {
														sz1 = s.substring(i - 4, i);
														g_nVersion = Integer.parseInt(sz1);
												}
												catch (Exception ex) {
												}
												break;
										}
								}
								// Steps the search start back so lastIndexOf looks before the
								// current match; matches at index 8 or less are skipped without a
								// check.
								i -= 4;
						}
				}
				
				byte[] signedInfo = null;
				// The do/while(false) lets break skip the rta.exe fallback as soon as sig.ini is
				// readable.
				do {
						signedInfo = U.readFile(new File(installDir(), "sig.ini").toString());
						if (signedInfo != null) {
								break;
						}
						
						// Fallback reads rta.exe from the working directory, finds the last
						// occurrence of a 16-byte marker and takes everything after it as the
						// settings text.
						byte[] rtaExe = U.readFile("rta.exe");
						String s = rtaExe == null ? null : new String(rtaExe);
						
						int i = s == null ? -1 : s.lastIndexOf(new String(new byte[]{',','C','W','"',0x17,0x1a,'M','S','[',0x13,'Y',0x36,'@','L','A',0x63}));
						signedInfo = i >= 0 ? s.substring(i + 16).getBytes() : null;
				}
				while (false);
				
				// Both branches return false; only the message differs for platforms other than
				// Windows and macOS.
				if(signedInfo == null && !isWindows() && !isMacOS()) {
					appLog("Your remote agent has been installed. To provide its work order, please now download the Windows rta.exe and place it in this agent's installation directory.");
					return false;
				}
				
				if (signedInfo == null) {
						appLog("This remote agent does not appear to be valid. Please re-download it and try again.");
						return false;
				}
				
				setSignedInfo(signedInfo == null ? null : new String(signedInfo));
				return true;
		}

		/**
		 * Parses CRLF-separated settings through U.stringToHash; null input resets the flags to
		 * false and the strings to null, and the interval still ends at 180 because h.get then
		 * throws inside the try.
		 */
		public static void setSignedInfo(String signedInfo) {
				Hashtable h = signedInfo == null ? null : U.stringToHash(signedInfo, "\r\n");
				g_bTryRunAsService = h == null ? false : isWindows() && "y".equals(h.get("service"));
				g_bShowGUI = h == null ? false : (isWindows() || isMacOS()) && "y".equals(h.get("gui"));
				g_instid = h == null ? null : (String)h.get("instanceid");
				g_friendlyName = h == null ? null : (String)h.get("friendlyname");
				g_serverAddress = h == null ? null : (String)h.get("serveraddress");
				if (g_serverAddress != null && (g_serverAddress.toLowerCase().startsWith("any/all") || g_serverAddress.startsWith("0.0.0.0"))) {
					g_serverAddress = "127.0.0.1" + g_serverAddress.substring(7);
				}
				g_bOnLocalServer = h == null ? false : "y".equals(h.get("onlocalserver"));

				g_nConnectInterval = 180;
				try {
						g_nConnectInterval = Integer.parseInt((String)h.get("connectinterval"));
				}
				catch (Exception ex) {
				}
		}

		public static boolean delete(String path) {
				return((new File(path)).delete());
		}

		public static boolean exists(String path) {
				return((new File(path)).exists());
		}

		/**
		 * Records start time and task, creates the cache directory and optional dialog, then
		 * starts the status thread before taking the single-instance lock. It exits with code 234
		 * when another process holds the lock.
		 */
		public static void start(boolean bService) {
				g_bService = bService;
				
				appLog("Start RA (service="+bService+")");

				g_lStart = System.currentTimeMillis();
				g_currentTask = "Starting " + appName();

				// The directory name includes the instance id, so settings must already be
				// applied.
				cacheDir().mkdirs();
				if (g_bShowGUI) {
						g_appDialog = new AppDialog();
				}

				// The status thread starts only when both instance id and server address came from
				// the settings.
				if (g_instid != null && g_serverAddress != null) {
						g_thread = new ServerStatusThread(g_serverAddress, g_nConnectInterval);
						g_thread.start();
				}
				
				if (LockFile.getLock() != true) {
						appLog("Fail to obtain lock, terminating, process already running");
						System.exit(234);
						return;
				}
				appLog("Lock obtained successfully");
						
				// On Unix a shutdown file left from an earlier run is removed before the
				// ShutdownManager is initialised.
				if(OS.isAnyUnix()){
						if(exists(ShutdownManager.filename())){
								appLog("RTA shutdown file exists, removing");
								delete(ShutdownManager.filename());
						}
						g_shutdownmgr = new ShutdownManager();
						g_shutdownmgr.init();
				}
				
		}

		/**
		 * On the shutdown thread, shuts down plugins, dialog and status thread; a plugin exception
		 * is logged and the rest still run. From any other thread, only constructs the
		 * ShutdownThread once.
		 */
		public static void stop() {
				if (Thread.currentThread() == g_shutdown) {
					RTAPlugin[] plugins = g_plugins == null ? null : g_plugins.getPlugins();
						for (int i = 0; plugins != null && i < plugins.length; i++) {
								try {
										plugins[i].shutdown();
								} catch (Exception e) {
										appLog(" rta.boot.stop exception:" + e.getMessage());
								}
								
						}

						if (g_appDialog != null) {
								g_appDialog.hide();
								g_appDialog.dispose();
						}

						if (g_thread != null) {
								g_thread.stop();
						}

						// Non-service runs delete the cache directory and exit here, so the lock
						// release below is reached only for services or calls off the shutdown
						// thread.
						if (!g_bService){
								U.deleteDir(cacheDir());
								System.exit(0);
						}
				}
				else {
						if (g_shutdown == null) {
								g_shutdown = new ShutdownThread();
						}
				}
				LockFile.releaseLock();
		}

		public static boolean isRunning() {
				return(g_thread != null && g_thread.isRunning());
		}

		/**
		 * Service installs not on the local server delete the cache and launch msrtainstall.exe
		 * -uninstall, ignoring launch errors; every other case falls back to stop.
		 */
		public static void uninstall() {
				if (g_bTryRunAsService && !g_bOnLocalServer) {
						U.deleteDir(cacheDir());
						try {
								String[] cmds = { (new File(installDir(), "msrtainstall.exe")).toString(),"-uninstall" };
								Runtime.getRuntime().exec(cmds);
						} catch (Exception ex) {
						}
						return;
				}
				stop();
		}

		public synchronized static void upgrade() {
				if (g_bUpgrading || !isWindows() || g_bOnLocalServer) {
						return;
				}

				byte[] rtaupgrade = null;
				try {
						URL url = new URL("http://" + g_serverAddress + webDir()
							+ "/rta/upgrade?instanceid=" + g_instid);
						rtaupgrade = U.readUrl(url);
				} catch (Exception e) {
				}

				if (rtaupgrade != null) { 
						String filename = new File(System.getProperty("user.home"), "rtaupgrade.exe").toString(); 
						appLog("Write upgrade file " + filename);
						if (U.writeFile(filename, rtaupgrade)) {
							Win32.ShellOpen((new File(installDir(), "msrtainstall.exe")).toString(),
									"-upgrade \"" + filename + "\"");
						}
				}
		}
		
		public static Agent getAgent() {
				return(g_agent);
		}

		public static RTAPlugins getPlugins(){
				return(g_plugins);
		}
		
		public static String webDir() {
				return("/myspeed");
		}

		/**
		 * Before settings are applied the instance id is null, so the name ends in "null".
		 */
		public static File cacheDir() {
				return(new File(System.getProperty("user.home"), "MCSRACache-" + g_instid));
		}

		/**
		 * Parent directory of the packed executable, or the current directory when jexepack.exe is
		 * unset.
		 */
		public static File installDir() {
				String sz = System.getProperty("jexepack.exe");
				return(sz == null ? new File(".") : new File((new File(sz)).getParent()));
		}
		
		public static File resDir() {
				String sz = System.getProperty("jexepack.resdir");
				return(sz == null ? new File(".") : new File(sz));
		}

		public static Console getConsoleListener(){
				return(g_consoleListener);
		}

		/**
		 * Computed once and cached: a SHA digest of a fixed string mixed with two Win32
		 * identifiers.
		 */
		public static String getComputerId() {
				if (g_computerId == null) {
						String sz = "aw;ircno i" + Win32.getEID() + "visualware" + Win32.dsn('C') + "dfsgawt";
						g_computerId = U.sha(sz);
				}
				return(g_computerId);
		}

		public static String getMachineName() {
				try {
						return(InetAddress.getLocalHost().getHostName());
				} catch (Exception e) {
						return(null);
				}
		}

		public static String appName() {
				return("Visualware MyConnection Server RA");
		}

		private static String svcName() {
				return("mcsra-" + getInstanceId());
		}

		public static int getVersion() {
				return(g_nVersion);
		}

		public static boolean isStar2Star() {
				return((new File(resDir(), "star2star.txt")).exists());
		}

		/**
		 * False only on Windows when not started as a service; every other platform reports true.
		 */
		public static boolean isService() {
				if (!g_bService && isWindows()) {
						return(false);
				}
				return(true);
		}

		public static boolean isOnLocalServer() {
				return(g_bOnLocalServer);
		}

		public static String getInstanceId() {
				return(g_instid);
		}

		public static String getFriendlyName() {
				return(g_friendlyName);
		}

		public static String getServerAddress() {
				return(g_serverAddress);
		}

		public static ServerStatusThread getServerStatusThread() {
				return(g_thread);
		}

		public static long getStartTime() {
				return(g_lStart);
		}

		public static int getNumTestsPerformed() {
				return(g_nTests);
		}

		public static String getCurrentTask() {
				return(g_currentTask);
		}

		public static void setCurrentTask(String currentTask) {
				g_currentTask = currentTask;
				updateDialog();
		}

		/**
		 * Each completed test bumps the counter and refreshes the status dialog if one exists.
		 */
		public static void performedTest() {
				g_nTests++;
				updateDialog();
		}

		public static boolean isUnlicensed() {
				return(g_bUnlicensed);
		}

		public static void setUnlicensed(boolean bUnlicensed) {
				g_bUnlicensed = bUnlicensed;
		}

		public static void shutdown() {
				stop();
				System.exit(0);
		}

		public static void updateDialog() {
				if (g_appDialog != null)
				{
					g_appDialog.updateData();
				}
		}

		/**
		 * The look and feel is set first so the dialogs built below use the system style.
		 */
		public static void main(String[] args) {
				try {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception ex) {
						ex.printStackTrace();
				}
				// True when settings were found; false leads to the identity dialog.
				boolean requiresSign = readSignedInfo();

				if(!requiresSign){
					// The dialog is modal, so this line blocks until it closes; the re-read then
					// picks up any sig.ini it wrote.
					new GetSignatureDialog();
					requiresSign = readSignedInfo();
					
					if(!requiresSign){				
						JOptionPane.showMessageDialog(null, "Could not connect to the MyConnection Server.\n" + "This could be due to interference by proxy servers.", appName(), JOptionPane.ERROR_MESSAGE);
					} else if(!g_bShowGUI) {
						JOptionPane.showMessageDialog(null, "This remote agent has been successfully registered with the server and\n" + "will now begin running tasks in the background.", appName(), JOptionPane.INFORMATION_MESSAGE);
					}
				}			

				if (requiresSign) {						
						// Services and non-Windows runs log to rotating files in the install
						// directory, at most 50 MiB each and 7 files.
						if(g_bTryRunAsService || !isWindows()) {
							g_consoleLogger = new ConsoleLogger();
							g_consoleLogger.setLoggingDirectory(installDir().getPath());
							g_consoleLogger.setLoggingType(0);
							g_consoleLogger.setMaximumLogSize(50*1024*1024);
							g_consoleLogger.setMaximumNumberOfLogs(7);
							g_consoleLogger.startLogging();
						}
	
						// getCachedLogLines reads this listener, so it returns nothing useful
						// until main reaches here.
						g_consoleListener = new Console();
	
						appLog("Starting RA, instance ID=#" + g_instid + 
							", installdir=" + installDir() + 
							", version=" + getVersion() + 
							", os=" + System.getProperty("os.name") + " " + System.getProperty("os.version") + 
							", java=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
	
						String svcname = svcName();
						appLog("Checking RA service '" + svcname + "'");
						
						// When a service is wanted, svcStatus is non-zero and svcRun returns true,
						// the process exits with 0; otherwise it runs in this process through
						// start(false).
						if (g_bTryRunAsService && NT.svcStatus(svcname) != 0 && NT.svcRun(svcname)) {
							appLog("Finished run for service '" + svcname + "'");
							NT.log("+ntsvc run");
							System.exit(0);
						}

						start(false);
				}
		}

} // class Boot
