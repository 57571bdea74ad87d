package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.util.vsign;
import java.io.File;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MySpeedClient implements java.lang.Runnable {
  private static Hashtable g_actDirLastModTimes = new Hashtable();
  private static long g_lLastModCacheAge = 0L;

  private PriraVik m_server;
  private Socket m_socket;
  private ServerSession m_session;

  private static final long DIR_LASTMOD_EXPIRE_MILLIS = 300000L; // 5 minutes

  private int doRTAGetInstanceId(Vector hs, KeyValueLine req) {
    String instanceName = req.get("instancename");
    Agent remoteAgent = null;
    Agents agents = Boot.getAgents(false);
    String rtaId = req.get("rtaid");
    if (rtaId == null) {
      String pass = req.get("pass");
      String correctPass = Boot.getGlobalSettings(false).getNOCRTAPass();
      if (correctPass == null || "".equals(correctPass)
          || pass == null || !pass.equals(SHA.compute(correctPass))) {
        return sendForbidden(hs);
      }
      String agentName = req.get("agentname");
      Agent[] allAgents = agents.getAgents();
      for (int i = 0; allAgents != null && i < allAgents.length; i++) {
        if (allAgents[i].getFriendlyName().equals(agentName)) {
          remoteAgent = allAgents[i];
          break;
        }
      }
    } else {
      remoteAgent = agents.getAgent(rtaId);
    }

    if (remoteAgent == null || instanceName == null) {
      return sendNotFound(hs);
    }
    AgentInstances instances = Boot.getAgentInstances(false);
    AgentInstance instance = null;
    AgentInstance[] allInstances = instances.getInstancesOf(remoteAgent.getAgentId());
    for (int i = 0; allInstances != null && i < allInstances.length; i++) {
      if (allInstances[i].getFriendlyName().equals(instanceName)) {
        instance = allInstances[i];
        break;
      }
    }
    if (instance == null) {
      instances = Boot.getAgentInstances(true);
      instance = instances.createInstance(remoteAgent, instanceName, (short) 1);
      instances.save(null, null, null, 0L);
    }

    boolean base64Encoded = req.get("addhost", "no").equals("yes");
    String content = (base64Encoded ? (getHostHeader(true) + "/myspeed/rta/getsig/") : "") + instance.getInstanceId();
    if (base64Encoded) content = Util.encToHex(content);
    return sendHeaderBody(200, hs, "text/plain", content);
  }

  private int doRTALogOut(Vector hs, KeyValueLine req) {
    String instanceId = req.get("instanceid");
    boolean result;
    AgentInstance instance;
    AgentInstances instances = Boot.getAgentInstances(true);
    instance = instanceId == null ? null : instances.getInstance(instanceId);
    result = instance.disconnected(false)
        && instances.save(null, null, null, 0L).status == 2;
    return sendHeaderBody(200, hs, "text/plain", result ? "error" : "OK");
  }

  private int doRTADownload(Vector hs, String uri,
                            KeyValueLine defParms, KeyValueLine parms) {
    if (!Boot.isLicenseRemoteAgents()) {
      return sendRedirect(hs, webDir() + "/admin/notlicensed?feature=anyrta");
    }

    int downloadGuid
        = uri.indexOf("/rta.exe");
    int instidxIndex
        = uri.lastIndexOf("/instid.");
    int nextIdSeperator = instidxIndex < 0 ? -1 : uri.indexOf("/", instidxIndex + 1);
    String instanceId = (instidxIndex > 0 && nextIdSeperator > instidxIndex)
        ? uri.substring(instidxIndex + 8, nextIdSeperator) : null;
    AgentInstance instance = instanceId == null
        ? null : Boot.getAgentInstances(false).getInstance(instanceId);

    if (instance == null) {
      if (defParms == null) return sendNotFound(hs);
      AgentInstances instances = Boot.getAgentInstances(true);
      String rtaId = defParms.get("rtaid");
      Agent remoteAgent = rtaId == null
          ? null : Boot.getAgents(false).getAgent(rtaId);
      if (remoteAgent == null) return sendNotFound(hs);
      String instanceName = defParms.get("friendlyname");
      if ("fixed".equals(defParms.get("nametype")))
        instanceName = "**machinename";
      instance = instances.createInstance(remoteAgent,
          instanceName == null ? "-" : instanceName,
          (short) 0);
      String referringPage = getHeaderValue("referer");
      uri = uri.substring(0, downloadGuid) +
          "/instid." + instance.getInstanceId() +
          uri.substring(downloadGuid);
      return sendRedirect(hs, instances.save(this.m_session, referringPage == null ? "/" : referringPage, uri).redirect);
    } else { // existing instance: send its signed executable
      return sendHeaderBody(200, hs, "application/octet-stream", instance.getSignedExe(getHostHeader()));
    }
  }

  private int doRTASignature(Vector hs, String uri, KeyValueLine req) {
    String result = null;
    AgentInstances instances = Boot.getAgentInstances(false);
    int slashIdx = uri.indexOf("rta/getsig/");
    String instanceId = slashIdx > 0 ? uri.substring(slashIdx + 11) : null;
    AgentInstance instance = instances == null ? null : instances.getInstance(instanceId);
    if (instance == null) return sendNotFound(hs);
    result = instance.getExeSignature(getHostHeader());
    if (result == null) return sendNotFound(hs);
    return sendHeaderBody(200, hs, "text/plain", result);
  }

  private int doRTAUpgradeDownload(Vector h, KeyValueLine req) {
    if (!Boot.isLicenseRemoteAgents()) {
      return sendRedirect(h, webDir() + "/admin/notlicensed?feature=anyrta");
    }
    AgentInstance instance = Boot.getAgentInstances(false).getInstance(req.get("instanceid"));
    if (instance == null) return sendNotFound(h);
    return sendHeaderBody(200, h, "application/octet-stream", instance.getSignedExe(getHostHeader()));
  }

  private int doGetDeployRLA(Vector hs, KeyValueLine req) {
    return sendHeaderBody(200, hs, "text/html", HTML.getTemplate(this, "admin_deployrla.html"));
  }

  private int doPostDownloadRLA(Vector hs, KeyValueLine req) {
    String friendlyName = req.get("friendlyname");
    if (friendlyName == null || friendlyName.trim().length() == 0)
      friendlyName = "RemoteListeningAgent";
    String server = getHostHeader();
    String[] iniFile = {
        "friendlyname=" + friendlyName + "\r\n",
        "server=" + server + "\r\n"
    };
    StringBuffer initxt = new StringBuffer();
    for (int i = 0; i < iniFile.length; i++) initxt.append(iniFile[i]);
    hs.addElement("Content-Disposition: attachment; filename=rla.ini");
    return sendHeaderBody(200, hs, "application/octet-stream", initxt.toString());
  }

  private int doGetRLAExe(Vector hs, KeyValueLine req) {
    return doFile(hs, new File(Boot.dataDir(), "rla.bin"), 0L);
  }

  private int doSatelliteHBSSList(Vector hs, KeyValueLine req) {
    boolean cache = false;
    String actUid = req.get("boarduid", req.get("actid"));
    ACTs acts = Boot.getACTs(cache);
    ACT act = (acts == null || actUid == null) ? null : acts.getACT(actUid);
    String actConfig = act == null ? null : act.getHBSSConfigName();
    // the request's config parameter overrides the ACT's config
    boolean nqcPlugin = "nqc".equals(req.get("type"));
    String config = req.get("config",
              (actConfig == null || "-".equals(actConfig))
              ? "default" : actConfig
            ).toLowerCase();

    File rootDir = new java.io.File(
        (nqcPlugin ? Boot.nqcWWWDir() : Boot.hbssWWWDir()), ".");
    File baseDir = new java.io.File(
        (nqcPlugin ? Boot.nqcWWWDir() : Boot.hbssWWWDir()), config);
    if (!isWithinDir(rootDir, baseDir)) return sendNotFound(hs);
    String content = getHBSSFileList(
        webDir() + "/" + (nqcPlugin ? "nqc" : "hbss") + "/" + config,
        "", baseDir, req.get("plugins"));
    return sendHeaderBody(200, hs, "text/plain", content);
  }

  private static boolean isWithinDir(File dir, File f) {
    try {
      String root = dir.getCanonicalPath();
      String path = f.getCanonicalPath();
      String prefix = root.endsWith(File.separator) ? root : root + File.separator;
      return path.equals(root) || path.startsWith(prefix);
    } catch (java.io.IOException e) {
      return false;
    }
  }

  private static String getHBSSFileList(String getfrom, String currentDir,
                                        File startPoint, String plugins) {
    StringBuffer result = new StringBuffer();
    result.append(
        "file=/hbss.jar" +
        ",getfrom=/myspeed/customapplet.jar?plugins=" + (plugins == null ? "speed" : plugins) +
        "\n");
    result.append(getHBSSFileList(getfrom, currentDir, startPoint));
    return result.toString();
  }

  private static String getHBSSFileList(String getfrom, String currentDir, File startPoint) {
    StringBuffer result = new StringBuffer();
    boolean isRootCall = (currentDir == null || currentDir.length() == 0);
    String[] firstLevelContents
          = (startPoint.exists() && startPoint.isDirectory())
          ? startPoint.list() : null;
    for (int i = 0; firstLevelContents != null && i < firstLevelContents.length; i++) {
      if (firstLevelContents[i] == null || firstLevelContents[i].startsWith(".")) continue;
      File back = new File(startPoint, firstLevelContents[i]);
      if (back.isDirectory()) {
        result.append(
            getHBSSFileList(getfrom,
                            currentDir + "/" + firstLevelContents[i],
                            back ));
      } else {
        if (!isRootCall
            || !firstLevelContents[i].toLowerCase().equals("hbss.jar"))
          result.append(
              "file=" + currentDir + "/" + firstLevelContents[i]
              + ",size=" + back.length()
              + ",getfrom=" + getfrom + currentDir + "/" + firstLevelContents[i]
              + "\n");
      }
    }
    return result.toString();
  }

  private static synchronized long getHBSSDirLastMod(boolean nqcPlugin, String configName) {
    long now = System.currentTimeMillis();
    if (now - g_lLastModCacheAge > DIR_LASTMOD_EXPIRE_MILLIS) {
      g_actDirLastModTimes = new Hashtable();
      g_lLastModCacheAge = now;
    }
    long result = 0L;
    try { result = ((Long) g_actDirLastModTimes.get(configName)).longValue(); } catch (Exception ignore) {}
    if (result == 0L) {
      long pluginsLastModTime = Boot.getPlugins().getLastModTime();
      result = Math.max(pluginsLastModTime, getHBSSDirLastMod(nqcPlugin, configName, null));
      g_actDirLastModTimes.put(configName, new Long(result));
    }
    return result;
  }

  private static synchronized long getHBSSDirLastMod(boolean nqcPlugin,
                                                     String currentDir, File startPoint) {
    long result = 0L;
    File configDirSave = new File(nqcPlugin ? Boot.nqcWWWDir() : Boot.hbssWWWDir() , currentDir);
    startPoint = startPoint == null ? configDirSave : startPoint;
    String[] firstLevelContents
          = (startPoint.exists() && startPoint.isDirectory())
          ? startPoint.list() : null;
    if (startPoint.equals(configDirSave)) {
      result = Math.max(result, new java.io.File(Boot.wwwDir(), "myspeed.jar").lastModified());
    }
    for (int i = 0; firstLevelContents != null && i < firstLevelContents.length; i++) {
      if (firstLevelContents[i] == null || firstLevelContents[i].startsWith(".")) continue;
      File back = new File(startPoint, firstLevelContents[i]);
      if (back.isDirectory()) {
        result = Math.max(result, getHBSSDirLastMod(nqcPlugin, currentDir + "/" + firstLevelContents[i], back));
      } else {
        result = Math.max(result, new File(startPoint, firstLevelContents[i]).lastModified());
      }
    }
    return result;
  }

  private int doSatelliteCheckIn(Vector hs, KeyValueLine req) {
    String ssId = req.get("ssid");
    SatelliteServer ss = ssId == null
        ? null : Boot.getSatelliteServers(false).getSatelliteServer(ssId);
    if (ss == null || ss.isDeleted()) {
      Boot.appLog("doSatelliteCheckIn ssid=" + (ssId == null ? "null" : ssId)
          + " ss=" + (ss == null ? "null" : ss.toString()));
      return sendHeaderBody(200, hs, "text/plain", "uninstall");
    }
    SatelliteServers sss = Boot.getSatelliteServers(true);
    ss = ssId == null ? null : sss.getSatelliteServer(ssId);
    ss.checkIn();
    Enumeration parms = req.keys();
    while (parms.hasMoreElements()) {
      String key = (String) parms.nextElement();
      String val = req.get(key);
      val = val.startsWith("\\") ? Util.dec(val.substring(1).replace(' ', '+')) : val;
      if ("ssid".equals((key))) continue;
      if ("serverurl".equals(key)) {
        ss.setServerURL(val);
      } else {
        ss.setProperty(key, val);
      }
    }
    StringBuffer plugins = new StringBuffer();
    IPlugin[] plg = Boot.getPlugins().getPlugins();
    for (int i = 0; i < plg.length; i++) {
      if (plg[i].isEnabled() && !(plg[i] instanceof IMonitorPlugin)) {
        String plugin = plg[i].getName();
        String pluginHash = getSatellitePluginHash(plugin);
        if (pluginHash != null) {
          plugins.append(plugin + "=" + pluginHash + ",");
        }
      }
    }
    sss.save(null, null, null);
    return sendHeaderBody(200, hs, "text/plain",
        "plugins=" + plugins.toString()
        + "\noptions=" + Util.enc(Util.hashTableToString(ss.getOptions(true), "\n", "=")));
  }

  private int doSatellitePlugin(Vector hs, KeyValueLine req) {
    String satellitePlugin = req.get("plugin");
    IPlugin plg = satellitePlugin == null ? null : Boot.getPlugins().getPlugin(satellitePlugin);
    File loc = plg == null || !plg.isEnabled() ? null : getSatellitePluginFile(plg);
    return loc == null ? sendNotFound(hs) : doFile(hs, loc, 0L);
  }

  private static java.io.File getSatellitePluginFile(IPlugin plg) {
    return new File(Boot.pluginsDir(), plg.getName() + ".mcsplugin");
  }

  private static String getSatellitePluginHash(String satellitePlugin) {
    IPlugin plg = Boot.getPlugins().getPlugin(satellitePlugin);
    return plg == null ? null : plg.getHash();
  }

  private int doGetDeploySatelliteServer(Vector h, KeyValueLine req) {
    String ssid = req.get("ssid");
    SatelliteServers sss = Boot.getSatelliteServers(false);
    SatelliteServer ss = sss == null || ssid == null ? null : sss.getSatelliteServer(ssid);
    String deployText = "To deploy a new satellite server";
    if (ss != null) deployText = "To re-deploy the satellite server \""
        + ss.getFriendlyName() + "\"";
    return sendHeaderBody(200, h, "text/html",
        HTML.getTemplate(this, "admin_deploysatellite.html",
            new String[] { "SSID", "SERVERURL", "DEPLOYTXT",
                           "FNAMECOMMENTSTART", "FNAMECOMMENTEND" },
            new String[] { ssid, getHostHeader(), deployText,
                           ss == null ? "" : "<!--", ss == null ? "" : "-->" } ) );
  }

  private int doGetSatelliteServersStatus(Vector h, KeyValueLine req) {
    StringBuffer servers = new StringBuffer();
    boolean hasInstalls = false;
    SatelliteServers sss = Boot.getSatelliteServers(false);
    SatelliteServer[] ss = sss.getSatelliteServers();
    for (int i = 0; ss != null && i < ss.length; i++) {
      if (ss[i].hasEverConnected() && !ss[i].isDeleted()) {
        hasInstalls = true;
        String ssId = ss[i].getId();
        servers.append(ss[i].getFriendlyName());
        servers.append(" [<a href=\"/myspeed/admin/serversetup?ssid=" + ssId + "\">View status / edit settings</a>]");
        servers.append(" [<a href=\"/myspeed/admin/deploysatellite?ssid=" + ssId + "\">Re-deploy</a>]");
        servers.append(" [<a href=\"/myspeed/admin/deletesatellite?ssid=" + ssId + "\">Delete</a>]");
        servers.append("<br/>");
      }
    }
    if (!hasInstalls) servers.append("<i>No satellite servers have been installed</i>");

    return sendHeaderBody(200, h, "text/html",
        HTML.getTemplate(this, "admin_satellitestatus.html",
            new String[] { "SATELLITESERVERSLIST" },
            new String[] { servers.toString() } ) );
  }

  private int doDeleteSatelliteServer(Vector hs, KeyValueLine req) {
    String ssId = req.get("ssid");
    if (ssId != null) {
      SatelliteServers sss = Boot.getSatelliteServers(true);
      boolean result = sss.deleteSatelliteServer(ssId);
      Boot.appLog("doDeleteSatelliteServer ssid=" + ssId + " result="
          + (result ? "success" : "failure"));

      if (result) {
        return sendRedirect(hs,
            sss.save(this.m_session,
                webDir() + "/admin/satellitestatus",
                webDir() + "/admin/satellitestatus").redirect
            );
      }
    }

    return sendRedirect(hs, "/myspeed/admin/satellitestatus");
  }

  private int doSatelliteServerDownload(Vector hs, KeyValueLine defs, KeyValueLine req, String uri) {
    int slashIdx = uri.lastIndexOf('/');
    String ssid = null;
    if (slashIdx > 0) {
      ssid = uri.substring(0, slashIdx);
      while (ssid.startsWith("/")) ssid = ssid.substring(1);
      uri = uri.substring(slashIdx);
    }
    if ("/satellite.tar".equals(uri)) {
      return doFile(hs, SatelliteServers.SS_LINUX_BINARY, 0L);
    }
    if (defs == null) defs = new KeyValueLine();
    if (req == null) req = new KeyValueLine();
    String host = req.get("host", defs.get("host"));
    host = host == null || host.trim().length() == 0 ? getHostHeader() : host;
    ssid = ssid == null ? req.get("ssid", defs.get("ssid")) : ssid;
    SatelliteServer ss = ssid == null
        ? null : Boot.getSatelliteServers(false).getSatelliteServer(ssid);
    if (ss == null) {
      ssid = Util.makeNewId();
      String friendlyName = req.get("friendlyname",
          defs.get("friendlyname", "SatelliteServer #" + ssid));
      ss = new SatelliteServer(ssid, friendlyName);
      SatelliteServers sss = Boot.getSatelliteServers(true);
      sss.addSatelliteServer(ss);
      return sendRedirect(hs,
          sss.save(this.m_session,
              webDir() + "/admin/deploysatellite",
              webDir() + "/admin/downloadsatellite/" + ssid + uri + "?host=" + host).redirect
          );
    } else {
      String[] iniFile = {
          "ssid=" + ssid + "\r\n",
          "friendlyname=" + ss.getFriendlyName() + "\r\n",
          "host=" + host + "\r\n"
      };
      byte[] result = null;
      if ("/satellite.exe".equals(uri)) {
        result = vsign.set(SatelliteServers.SS_WINDOWS_BINARY.toString(), iniFile);
        if (result != null) {
          addHeaderValue(hs, "Content-Disposition", "attachment; filename=\"satellite.exe\"");
          return sendHeaderBody(200, hs, "application/octet-stream", result);
        }
      } else if ("/satellite.ini".equals(uri)) {
        StringBuffer initxt = new StringBuffer();
        for (int i = 0; i < iniFile.length; i++) initxt.append(iniFile[i]);
        addHeaderValue(hs, "Content-Disposition", "attachment; filename=\"satellite.ini\"");
        return sendHeaderBody(200, hs, "text/plain", initxt.toString());
      }
      return sendNotFound(hs);
    }
  }

  private String getHostHeader() {
    return getHostHeader(false);
  }

  private String getHostHeader(boolean prependProtocol) {
    String result = getHeaderValue("Host");
    if (result == null) result = this.m_server.getBindAddress() + ":" + this.m_server.getBindPort();
    int dslashes = result.indexOf("://");
    if (!prependProtocol && dslashes >= 0) result = result.substring(dslashes + 3);
    else if (prependProtocol && dslashes < 0) result = "http://" + result;
    return result.trim().toLowerCase();
  }

  private String getRefererHost() {
    String result = null;
    String referringPage = getHeaderValue("referer");

    if (referringPage != null) {
      int dslashes = referringPage.indexOf("://");
      result = dslashes < 0 ? referringPage : referringPage.substring(dslashes + 3);
      int firstSlash = result.indexOf("/");
      result = firstSlash > 0 ? result.substring(0, firstSlash) : result;
      result = result.trim().toLowerCase();
    }

    return result;
  }

  private int doTicket(Vector h, String uri, KeyValueLine req) {
    boolean rtaRequest = uri.endsWith("/ra");
    this.m_server.hitSpeedTest();
    String client = this.m_socket.getInetAddress().getHostAddress();
    int maxTests = (int) req.get("mver", 0L);
    int per = (int) req.get("per", 0L);
    if (this.m_server.isPermitted(client, maxTests, per) || rtaRequest) {
      return sendHeaderBody(200, h, "text/plain"
          , this.m_server.nextTicket(client, rtaRequest));
    } else
      return sendHeaderBody(200, h, "text/plain"
          , "MAX,Sorry, you have reached your maximum number of tests for this period. Please try later.");
  }

  private int doAppletLicense(Vector h) {
    boolean isEval = Boot.isTrial();
    int validDays = Boot.isTrial() ? Boot.getTrialDays() : Boot.getValidDays();
    String[] mon = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                     "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    StringBuffer result = new StringBuffer();
    UTCDate ed = new UTCDate(System.currentTimeMillis() + validDays * 86400000L);
    result.append("a=" + "MSS" + Boot.appMajorVer() + "\n");
    result.append("p=Y\n");
    if (!isEval) result.append("s=*\n");
    result.append("e=" + (ed.getDate()) + '-' + (mon[ed.getMonth()]) + '-' + (ed.getYear() + 1900) + "\n");
    result.append("###");
    return sendHeaderBody(200, h, "text/plain", result.toString());
  }

  private int doRTAPass(Vector hs) {
    return sendHeaderBody(200, hs, "text/plain",
        Boot.isSatellite() ? "" : SHA.compute(Boot.getGlobalSettings(false).getNOCRTAPass()));
  }

}
