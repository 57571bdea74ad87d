package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.io.IO;
import com.visualware.lm.LiveUpdate;
import com.visualware.util.U;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Starts the server: sets up the folders of one install, creates the server's parts and joins
 * them. Every member is static; the manager getters hand out the shared instance (false) or a
 * writable copy of it (true).
 *
 * An install is one folder, named by the first argument (the current folder when none is given);
 * a second argument sets the HTTP port.
 */
public class Boot
{
	public static final String wLicenseUpgrade = "/myspeed/admin/serverlicensing";
	public static final String wSupplierHome = "/myspeed/admin";

	/** Days that the trial runs from the install's first start. */
	private static final int TRIAL_DAYS = 30;

	private static File g_root = new File(".");
	private static boolean g_bSatellite;

	private static SharedConfig g_sharedConfig;
	private static GlobalSettings g_globalSettings;
	private static Users g_users;
	private static ACL g_acl;
	private static IPAliases g_ipAliases;
	private static TestSpecs g_testSpecs;
	private static ACTs g_acts;
	private static Agents g_agents;
	private static AgentInstances g_agentInstances;
	private static Alerts g_alerts;
	private static ReportTemplates g_reportTemplates;
	private static SQLConfigs g_sqlConfigs;
	private static SatelliteServers g_satelliteServers;
	private static Publications g_publications;
	private static PublishedConfigs g_publishedConfigs;
	private static PublishTemplates g_publishTemplates;
	private static AppletResultTickets g_appletResultTickets;
	private static Machines g_machines;
	private static Database g_database;
	private static SharedDatabase g_sharedDatabase;
	private static UsageDatabase g_udb;
	private static MonitorManager g_monitorManager;
	private static CATLicenses g_catLicenses;
	private static NetQCheckLicenses g_nqcLicenses;
	private static Plugins g_plugins = new Plugins();
	private static PriraVik g_server;
	private static LiveUpdate g_liveUpdate = new LiveUpdate();
	private static LicenseKey g_lh = new LicenseKey();
	private static LicenseKey g_lh2 = new LicenseKey();

	// folders of the install
	public static File storageDir() { return new File(g_root, "storage"); }
	public static File wwwDir() { return new File(g_root, "www"); }
	public static File templatesDir() { return new File(g_root, "templates"); }
	public static File exampleTemplatesDir() { return new File(g_root, "exampletemplates"); }
	public static File pluginsDir() { return new File(g_root, "plugins"); }
	public static File dataDir() { return new File(g_root, "data"); }
	public static File dbDir() { return new File(g_root, "db"); }
	public static File logsDir() { return new File(g_root, "logs"); }
	public static File extDir() { return new File(g_root, "ext"); }
	public static File versionDir() { return new File(storageDir(), "versions"); }
	public static File publishDir() { return new File(g_root, "publish"); }
	public static File publishTemplatesDir() { return new File(g_root, "publishtemplates"); }
	public static File imagesDir() { return new File(g_root, "images"); }
	public static File actFirmwareDir() { return new File(g_root, "actfirmware"); }
	/** Served by the static-file route as /myspeed/hbss/... */
	public static File hbssWWWDir() { return new File(wwwDir(), "myspeed/hbss"); }
	/** Served by the static-file route as /myspeed/nqc/... */
	public static File nqcWWWDir() { return new File(wwwDir(), "myspeed/nqc"); }

	// identity
	public static String appFamily() { return "Priravik"; }
	public static String appName() { return "Priravik Server"; }
	public static String appSupplier() { return "Priravik"; }
	public static int appMajorVer() { return 11; }
	public static String appVer() { return "11.0"; }
	public static int build() { return 1; }
	public static String editionText() { return isTrial() ? "Trial Edition" : "Edition"; }
	public static String appNameEdition() { return appName() + " " + editionText(); }
	public static String appNameVer() { return appName() + "/" + appVer(); }
	public static String appNameVerBuild() { return appNameVer() + " (build " + build() + ")"; }
	public static String appletNameVer() { return "Priravik Test Client " + appVer(); }
	public static String copyrightText() { return "Copyright " + appSupplier(); }
	public static String editionImageName() { return "edition.gif"; }

	// logging and status
	public static void appLog(String msg)
	{
		System.out.println(new Date() + ": " + msg);
	}

	public static void appLog(String msg, boolean important)
	{
		appLog(important ? "*** " + msg : msg);
	}

	/** Appends msg to the log logsDir/<logName>.log.txt. */
	public static synchronized void appLog(String msg, String logName)
	{
		logsDir().mkdirs();
		try (FileWriter fw = new FileWriter(new File(logsDir(), logName + ".log.txt"), true))
		{
			fw.write(new Date() + ": " + msg + "\r\n");
		}
		catch (Exception e)
		{
			appLog(msg);
		}
	}

	public static void updateServerStatus()
	{
		PriraVik s = g_server;
		if (s != null && s.getStatusMessage() != null)
			appLog(s.getStatusMessage());
	}

	public static void networkActivity() { }

	public static void updatedPlugins()
	{
		appLog("Plugins updated");
	}

	// run mode
	public static boolean isService() { return false; }
	public static boolean isHeadless() { return true; }
	public static boolean isSatellite() { return g_bSatellite; }

	// licence: no key is held, so the server runs as the trial counted from its first start
	private static long g_trialStart;

	/**
	 * Reads the trial's start from the storage folder, or records it at an install's first start.
	 * A record that is missing once the install has run (it holds the settings or results that an
	 * earlier start wrote), or that lies in the future, counts as a trial that is over.
	 */
	private static void readTrialStart()
	{
		File f = new File(storageDir(), "trial.dat");
		long now = System.currentTimeMillis();
		try
		{
			g_trialStart = Long.parseLong(new String(IO.readFile(f.toString())).trim());
		}
		catch (Exception e)
		{
			// an earlier start wrote its settings, or results were stored
			String[] db = dbDir().list();
			boolean ran = new File(storageDir(), "server.ini").exists() || new File(storageDir(), "globalsettings.db").exists() || (db != null && db.length > 0);
			g_trialStart = ran ? 0 : now;
			IO.writeFileLine(f.toString(), "" + g_trialStart);
		}
		if (g_trialStart > now)
			g_trialStart = 0;
	}

	public static boolean isTrial() { return true; }
	/** Whole or part days left (30 at the first start); below 0 from TRIAL_DAYS after the start on. */
	public static int getTrialDays()
	{
		long left = g_trialStart + TRIAL_DAYS * 86400000L - System.currentTimeMillis();
		return (int) (left > 0 ? (left + 86399999L) / 86400000L : left / 86400000L - 1);
	}

	public static boolean isExpired() { return getTrialDays() < 0; }
	public static int getValidDays() { return getTrialDays(); }
	public static int getValidDays2() { return -1; }
	public static boolean hasLicense2() { return false; }

	/** No licence server can be had: every key is refused. */
	public static String activateLicense1(String key) { return "The license key could not be verified."; }
	public static String activateLicense2(String key) { return "The license key could not be verified."; }
	public static LicenseKey getLH() { return g_lh; }
	public static LicenseKey getLH2() { return g_lh2; }
	public static LiveUpdate getLiveUpdate() { return g_liveUpdate; }
	public static boolean isApplicable(LiveUpdate lu) { return lu != null && lu.get("webtext", null) != null; }

	/**
	 * The masks of every plugin installed, and Plugins.MONITOR_PLUGINS when a monitoring plugin
	 * is: the trial licenses them all. (Every caller passes false; the trial's list doesn't
	 * depend on the flag.)
	 */
	public static int[] getAllLicensablePlugins(boolean b)
	{
		IPlugin[] p = g_plugins.getPlugins();
		IntVector v = new IntVector(5, 10);
		for (int i = 0; p != null && i < p.length; i++)
		{
			v.add(p[i].getDatabaseMask());
			if (p[i] instanceof IMonitorPlugin && !v.contains(Plugins.MONITOR_PLUGINS))
				v.add(Plugins.MONITOR_PLUGINS);
		}
		return v.getIntArray();
	}

	public static int[] getAllLicensablePlugins() { return getAllLicensablePlugins(false); }

	/**
	 * The licensable plugins chosen in the settings while the trial lasts; none once it is over.
	 * (The callers pass false; the trial's list doesn't depend on the flag.)
	 */
	public static int[] getLicenseEnabledPlugins(boolean b)
	{
		int[] chosen = isExpired() || g_globalSettings == null ? null : g_globalSettings.getEnabledPlugins();
		return chosen == null ? new int[0] : chosen;
	}

	public static int[] getLicenseEnabledPlugins() { return getLicenseEnabledPlugins(false); }
	public static int getLicenseFixedPlugin() { return 0; }
	public static int getLicenseNumFreeChoicePlugins() { return 0; }
	public static int getLicenseNumPlugins() { return isExpired() ? 0 : 9999; }
	public static int getLicenseNumRATests() { return isExpired() ? 0 : 5; }
	public static int getLicenseNumSites() { return isExpired() ? 0 : 1000; }
	public static int getLicenseNumServers() { return isExpired() ? 0 : 1; }
	public static int getLicenseNumNQCs() { return 0; }
	public static int getLicenseNumNQCServers() { return 0; }
	public static boolean isLicenseAlerting() { return !isExpired(); }
	public static boolean isLicenseAllowACTAutoUpdate() { return !isExpired(); }
	public static boolean isLicenseAllowDeveloperNQCs() { return false; }
	public static boolean isLicenseDatabase() { return !isExpired(); }
	public static boolean isLicenseMonitoring() { return !isExpired(); }
	public static boolean isLicenseProfessionalApplet() { return !isExpired(); }
	public static boolean isLicenseRemoteAgents() { return !isExpired(); }
	public static boolean isLicenseSQL() { return !isExpired(); }
	public static CATLicenses getCatLicenses() { return g_catLicenses; }
	public static NetQCheckLicenses getNetQCheckLicenses() { return g_nqcLicenses; }

	// managers: false gives the shared instance, true a writable copy of it
	public static SharedConfig getSharedConfig() { return g_sharedConfig; }
	public static GlobalSettings getGlobalSettings(boolean w) { return w ? (GlobalSettings) g_globalSettings.doClone() : g_globalSettings; }
	public static Users getUsers(boolean w) { return w ? (Users) g_users.doClone() : g_users; }
	public static ACL getACL(boolean w) { return w ? (ACL) g_acl.doClone() : g_acl; }
	public static IPAliases getIPALIASes(boolean w) { return w ? (IPAliases) g_ipAliases.doClone() : g_ipAliases; }
	public static TestSpecs getTestSpecs(boolean w) { return w ? (TestSpecs) g_testSpecs.doClone() : g_testSpecs; }
	public static ACTs getACTs(boolean w) { return w ? (ACTs) g_acts.doClone() : g_acts; }
	public static Agents getAgents(boolean w) { return w ? (Agents) g_agents.doClone() : g_agents; }
	public static AgentInstances getAgentInstances(boolean w) { return w ? (AgentInstances) g_agentInstances.doClone() : g_agentInstances; }
	public static Alerts getAlerts(boolean w) { return w ? (Alerts) g_alerts.doClone() : g_alerts; }
	public static ReportTemplates getReportTemplates(boolean w) { return w ? (ReportTemplates) g_reportTemplates.doClone() : g_reportTemplates; }
	public static SQLConfigs getSQLConfigs(boolean w) { return w ? (SQLConfigs) g_sqlConfigs.doClone() : g_sqlConfigs; }
	public static SatelliteServers getSatelliteServers(boolean w) { return w ? (SatelliteServers) g_satelliteServers.doClone() : g_satelliteServers; }
	public static Publications getPublications(boolean w) { return w ? (Publications) g_publications.doClone() : g_publications; }
	public static PublishedConfigs getPublishedConfigs(boolean w) { return w ? (PublishedConfigs) g_publishedConfigs.doClone() : g_publishedConfigs; }
	public static PublishTemplates getPublishTemplates() { return g_publishTemplates; }
	public static AppletResultTickets getAppletResultTickets() { return g_appletResultTickets; }
	public static Machines getMachines() { return g_machines; }
	public static Database getDatabase() { return g_database; }
	public static SharedDatabase getSharedDatabase() { return g_sharedDatabase; }
	public static UsageDatabase getUDB() { return g_udb; }
	public static MonitorManager getMonitorManager() { return g_monitorManager; }
	public static Plugins getPlugins() { return g_plugins; }
	public static PriraVik getServer() { return g_server; }

	/**
	 * Starts the server on the install folder args[0] (the current folder when none is given);
	 * args[1], when given, sets the HTTP port.
	 */
	public static void main(String[] args)
	{
		g_root = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
		File[] dirs = { storageDir(), wwwDir(), templatesDir(), pluginsDir(), dataDir(), dbDir(), logsDir(), extDir(), versionDir(), publishDir(), publishTemplatesDir() };
		for (int i = 0; i < dirs.length; i++)
			dirs[i].mkdirs();
		readTrialStart();
		if (args.length > 1)
			INI.setServerPort(Integer.parseInt(args[1]));

		// a satellite runs from the satellite download, whose settings lie beside it
		Hashtable satellite = readSatelliteSettings();
		g_bSatellite = satellite != null;

		g_sharedConfig = new SharedConfig();
		g_globalSettings = new GlobalSettings();
		g_globalSettings.init();
		g_users = new Users();
		g_users.init();
		g_acl = new ACL();
		g_acl.init();
		g_ipAliases = new IPAliases();
		g_ipAliases.init();
		g_testSpecs = new TestSpecs();
		g_testSpecs.init();
		g_acts = new ACTs();
		g_acts.init();
		g_agents = new Agents();
		g_agents.init();
		g_agentInstances = new AgentInstances();
		g_agentInstances.init();
		g_alerts = new Alerts();
		g_alerts.init();
		g_reportTemplates = new ReportTemplates();
		g_reportTemplates.init();
		g_sqlConfigs = new SQLConfigs();
		g_sqlConfigs.init();
		g_satelliteServers = new SatelliteServers();
		g_satelliteServers.init();
		g_publishTemplates = new PublishTemplates();
		g_publications = new Publications();
		g_publications.init();
		g_publishedConfigs = new PublishedConfigs();
		g_publishedConfigs.init();
		g_appletResultTickets = new AppletResultTickets();
		g_machines = new Machines();
		g_catLicenses = new CATLicenses();
		g_nqcLicenses = new NetQCheckLicenses();
		g_monitorManager = new MonitorManager();
		g_udb = new UsageDatabase();

		g_plugins.init();
		// the consolidator reads the stored tests through their plugins, so these come after them
		g_database = new Database();
		g_sharedDatabase = new SharedDatabase();
		g_server = new PriraVik();
		String error = g_server.start();
		if (error != null)
			appLog("ERROR: " + error, true);

		new MemoryLogger().start();
		DomWhois.reboot();
		g_sharedConfig.startUpdateThread();
		if (g_bSatellite)
			startSatelliteCheckIn(satellite);
	}

	/** The settings of satellite.ini in the install folder, or null when there is none. */
	private static Hashtable readSatelliteSettings()
	{
		byte[] ini = IO.readFile(new File(g_root, "satellite.ini").toString());
		return ini == null ? null : U.stringToHash(new String(ini), "\r\n");
	}

	/**
	 * Checks this satellite in with its server every minute: fetches the plugins whose hash
	 * changed and hands the options to the plugins. An "uninstall" answer stops the server.
	 */
	private static void startSatelliteCheckIn(final Hashtable ini)
	{
		Thread t = new Thread("MSS-SatelliteCheckIn")
		{
			public void run()
			{
				String base = "http://" + ini.get("host") + "/myspeed/satellite/";
				while (true)
				{
					try
					{
						// this server as its server reaches it: when bound to every address, the address on the way
						String ip = g_server.getBindAddress();
						if (ip == null || "any/all".equals(ip))
						{
							URL u = new URL(base);
							DatagramSocket ds = new DatagramSocket();
							ds.connect(InetAddress.getByName(u.getHost()), u.getPort() < 0 ? 80 : u.getPort());
							ip = ds.getLocalAddress().getHostAddress();
							ds.close();
						}
						String self = ip + ":" + g_server.getBindPort();
						// with the plugin settings this satellite runs with, as its settings page reads them
						StringBuffer post = new StringBuffer("ssid=" + URLEncoder.encode("" + ini.get("ssid"), "UTF-8") + "&serverurl=" + URLEncoder.encode(self, "UTF-8"));
						IPlugin[] running = g_plugins.getPlugins();
						for (int i = 0; running != null && i < running.length; i++)
						{
							String[][] config = running[i].isEnabled() ? running[i].getServerConfig() : null;
							for (int j = 0; config != null && j < config[0].length; j++)
								post.append("&" + URLEncoder.encode(config[0][j], "UTF-8") + "=" + URLEncoder.encode(config[1][j], "UTF-8"));
						}
						URLConnection uc = new URL(base + "checkin").openConnection();
						uc.setDoOutput(true);
						uc.getOutputStream().write(post.toString().getBytes());
						String reply = new String(uc.getInputStream().readAllBytes());
						if (reply.trim().equals("uninstall"))
						{
							appLog("Satellite: removed by its server", true);
							System.exit(0);
						}
						KeyValueLine kv = new KeyValueLine(reply, "\r\n");
						StringTokenizer st = new StringTokenizer(kv.get("plugins", ""), ",");
						while (st.hasMoreTokens())
						{
							String p = st.nextToken();
							int i = p.indexOf('=');
							File f = new File(pluginsDir(), p.substring(0, Math.max(i, 0)) + ".mcsplugin");
							if (i > 0 && !p.substring(i + 1).equals(SHA.compute(IO.readFile(f.toString()))))
								IO.writeFile(f.toString(), U.readUrl(new URL(base + "plugin?plugin=" + p.substring(0, i))));
						}
						String options = Util.dec(kv.get("options", ""));
						IPlugin[] plugins = g_plugins.getPlugins();
						for (int i = 0; plugins != null && i < plugins.length; i++)
							if (plugins[i].isEnabled())
								plugins[i].setServerConfig(new KeyValueLine(options, "\n"));
					}
					catch (Exception e)
					{
						appLog("Satellite: check-in failed: " + e);
					}
					U.sleep(60000);
				}
			}
		};
		t.start();
	}
}
