package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.util.U;
import java.io.File;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class MySpeedClient implements Runnable {
    private Socket m_socket;
    private String m_getArgs;
    private Vector m_header;
    private String m_setCookie;
    private ServerSession m_session;
    private User m_user;
// ACL permission checking
 
 
    public int doPermission(Vector outHeader, String file, int accessLevel)
    {
        return doPermission(outHeader, file, "get", null, accessLevel, true);
    }
 
    public int doPermission(Vector outHeader, String file, int accessLevel, boolean bRealm)
    {
        return doPermission(outHeader, file, "get", null, accessLevel, bRealm);
    }
 
    public int doPermission(Vector outHeader, String file, String method, KeyValueLine postArgs, int accessLevel, boolean bRealm)
    {
        ACL acl = Boot.getACL(false);
        GlobalSettings settings = Boot.getGlobalSettings(false);
        // ACL permission code for this address and file (1 when no ACL is configured)
        int permission = (acl==null ? 1 : acl.getPermission(m_socket.getInetAddress().getHostAddress(), file));
        boolean isLoggedIn = (m_user!=null && m_user.isAuthorised(16));
        boolean isAnonymous = (m_user!=null && m_user.isAuthorised(8));
        boolean isPermitted = (permission == 1 ||
                               (permission == 6 && m_user != null && !m_user.isPublic()) ||
                               (permission == 2 && (isLoggedIn || isAnonymous)) ||
                               (permission == 3 && isAnonymous));
 
        // check login
        boolean isManager = User.isAnyAdmin(accessLevel);
        String host = getHostHeader(false);
 
        // disable web access if we're a satellite server
        if (Boot.isSatellite()) return sendNotFound(outHeader);
 
        // check request was made by a valid http header, and not a crafted url or embedded html tags
        if (m_user==null || permission==4) return sendForbidden(outHeader);
        else if (isManager && settings != null && settings.isServerUseXSRFProtection() && !host.toLowerCase().equals(getRefererHost()))
        {
            return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "requestbanned.html"));
        }
 
        // prompt login if not authorised
        if (!m_user.isAuthorised(accessLevel) || !isPermitted)
        {
            if (bRealm)
            {
                if ((webDir() + "/login").equals(file))
                    return sendForbidden(outHeader);
                else if (m_session != null)
                {
                    m_session.data.remove("login.get");
                    m_session.data.remove("login.post");
                    m_session.data.put("login.redirect", file);
                    m_session.data.put("login.method", method == null ? "get" : method.toLowerCase());
                    if (m_getArgs!=null) m_session.data.put("login.get", m_getArgs);
                    if (postArgs != null) m_session.data.put("login.post", postArgs);
                }
                if (m_user.isAuthorised(1))
                    return sendRedirect(outHeader, webDir() + "/login");
                else
                    return sendForbidden(outHeader);
            }
            return sendForbidden(outHeader);
        }
 
        return 0;
    }
 
    private void setCookie(Vector outHeader, String user, String pass, String path, int expiresSeconds)
    {
        m_setCookie = user + "=" + pass +
                      ((path!=null) ? "; path=" + path : "") +
                      ((expiresSeconds>0) ? "; expires=" + U.toGMT(new Date((new Date()).getTime() + (expiresSeconds*1000L))) : "") +
                      "; HttpOnly";
    }
 
    private String getCookie(String name)
    {
        String allCookies = getHeaderValue("Cookie");
        if (allCookies != null)
        {
            name += "=";
            int offset = allCookies.indexOf(name);
            if (offset >= 0)
            {
                allCookies = allCookies.substring(offset + name.length());
                offset = allCookies.indexOf(';');
                return (offset <= 0 ? allCookies : allCookies.substring(0, offset));
            }
        }
        return null;
    }
 
    private static final String webDir() { return "/myspeed"; }
 
 
    private static KeyValueLine httpDecode(KeyValueLine args)
    {
        for (Enumeration e = (args==null ? null : args.keys()) ; e!=null ? e.hasMoreElements() : false ; )
        {
            String key = (String)e.nextElement();
            args.set(key, httpDecode(args.get(key)));
        }
        return args;
    }
 
    private static KeyValueLine makeSafe(KeyValueLine args)
    {
        for (Enumeration e = (args==null ? null : args.keys()) ; e!=null ? e.hasMoreElements() : false ; )
        {
            String key = (String)e.nextElement();
            args.set(key, U.replace(U.replace(args.get(key), "<", "&lt;"), ">", "&gt;"));
        }
        return args;
    }
 
    private void addAppletParam(String key, String value, StringBuffer buf)
    {
        buf.append("<param name=\"" + key + "\" value=\"" + value + "\">\r\n");
    }
 
 
    private int doHistoryItem(Vector outHeader, String file, KeyValueLine getArgs)
    {
        ReportTemplate template = null;
        Object summary = null;
        int tempId;
 
        if (getArgs == null) getArgs = new KeyValueLine();
 
        if (getArgs.get("arguments") != null)
        {
            String strArgs = Util.replace(getArgs.get("arguments"), "&amp;", "&");
            getArgs = httpDecode(new KeyValueLine(strArgs, "&"));
        }
 
        tempId = U.parseInt(getArgs.get("ofr_passthrough_templateid", getArgs.get("tempid")), 0);
        if (tempId == 0) template = createOnFlyReportTemplate(getArgs);
        else
        {
            template = Boot.getReportTemplates(false).getTemplate(tempId);
            if (template==null && tempId<=-32767) template = createOnFlyReportTemplate(getArgs);
        }
        if (template==null) return sendNotFound(outHeader);
 
        // build the template parameters
        StringBuffer buf = new StringBuffer();
        String buf1;
        String pluginList = "";
        String fieldList = "";
        String strTimeFrom, strTimeTo;
        int nSummarizeEvery;
        Vector fields;
 
        // build the plugins parameter
        int apids[] = template.getUsedPluginIds();
        for (int pluginCounter=0;pluginCounter<apids.length;pluginCounter++)
        {
            IPlugin thisPlugin = Boot.getPlugins().getPlugin((short)apids[pluginCounter]);
            if (pluginList.length() > 0) pluginList += ",";
            pluginList += thisPlugin.getName();
        }
 
        // build the fields parameter
        fields = template.getUsedFields();
        for (int loop=0, nFields=fields.size() ; loop<nFields ; loop++)
        {
            String field = (String)fields.get(loop);
            fieldList += ((fieldList.length()>0 ? "," : "") + field);
        }
 
        // build the time parameters
        strTimeFrom = getArgs.get("ofr_passthrough_timefrom", getArgs.get("bt"));
        strTimeTo = getArgs.get("ofr_passthrough_timeto", getArgs.get("et"));
 
        // build the summary parameter
        nSummarizeEvery = (int)getArgs.get("ofr_summarize", 0L);
        nSummarizeEvery = alignToSummaryInterval(nSummarizeEvery);
 
        // build the advanced parameter
        buf1 = template.getParam("adv", null);
        String ipParam = template.getParam("ip", null);
        String sidParam = template.getParam("sid", null);
        String dnsParam = template.getParam("dns", null);
        if ("".equals(buf1)) buf1 = null;
        if ("".equals(ipParam)) ipParam = null;
        if ("".equals(sidParam)) sidParam = null;
        if ("".equals(dnsParam)) dnsParam = null;
        if ((ipParam != null || sidParam != null || dnsParam != null) && buf1 == null) buf1 = "";
        if (ipParam != null) buf1 += ((buf1.length() > 0 ? " and " : "") + "ip=" + ipParam);
        if (sidParam != null) buf1 += ((buf1.length() > 0 ? " and " : "") + "sid=" + sidParam);
        if (dnsParam != null) buf1 += ((buf1.length() > 0 ? " and " : "") + "dns=" + dnsParam);
 
        // add the parameters
        if (buf1 != null) addAppletParam("advanced", buf1, buf);
        if (nSummarizeEvery != 0) addAppletParam("summary", nSummarizeEvery + "", buf);
        if (fieldList.length() > 0) addAppletParam("fields", fieldList, buf);
        if (pluginList.length() > 0) addAppletParam("plugin", pluginList, buf);
        if (strTimeFrom != null && strTimeTo != null)
        {
            addAppletParam("timespec", strTimeFrom + "-" + strTimeTo, buf);
            addAppletParam("view", "graph", buf);
        }
 
        return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "db_atk.html",
                                                                            new String[]{"APPLET_PARAMS"},
                                                                            new String[]{buf.toString()}));
    }
 
    private int doIndex(Vector outHeader, long ifModifiedSince)
    {
        String rootRedirect = Boot.getGlobalSettings(false).getRootPageRedirect();
        if (rootRedirect != null && !"/".equals(rootRedirect) && !"/index.html".equals(rootRedirect))
        {
            return sendRedirect(outHeader, rootRedirect.replace('\r', '-').replace('\n', '-'));
        }
        if ((new File(Boot.publishDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.wwwDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.pluginsDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.templatesDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.exampleTemplatesDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else
        {
            return sendRedirect(outHeader, webDir() + "/mainmenu");
        }
    }
 
 
    private int doPluginResponse(String file, Vector outHeader, KeyValueLine getArgs)
    {
        int match = file.indexOf("/plugin/");
        String query = (match<0 ? null : file.substring(match + 8));
        int offset = (query==null ? -1 : query.indexOf('/'));
        String pluginId = (offset>0 ? query.substring(0, offset) : null);
        String pathInfo = (offset>0 ? query.substring(offset) : null);
        IPlugin plugin = (pluginId!=null ? Boot.getPlugins().getPlugin(pluginId) : null);
 
        if (plugin == null) return sendNotFound(outHeader);
        HttpResponse response = plugin.getHttpResponse(this, pathInfo, getArgs, m_header, outHeader);
        if (response==null || response.responseCode==404) return sendNotFound(outHeader);
 
        if (response.responseData==null && response.bytesWritten>0)
        {
            return response.bytesWritten;
        }
        else if (response.responseData != null)
        {
            return sendHeaderBody(response.responseCode, outHeader, response.responseContentType, response.responseData);
        }
        else
        {
            return sendHeaderBody(response.responseCode, outHeader, "text/plain", ehtml(response.responseCode));
        }
    }
 
  private int doMirrorCheckConnect(Vector outHeader, KeyValueLine args)
  {
    String pass = INI.getMirrorPassword(), passhash = (pass == null ? null : SHA.compute(pass));
    String error = null, errordesc = null;
 
    // is this a master server?
    if (error == null && "yes".equals(args.get("requiremaster")) && !INI.isMirrorThisServerMaster())
    {
      error = "E_NOTMASTER"; errordesc = "The server you specified is not a master server";
    }
 
    // check passhash
    if (error == null && (passhash == null || !passhash.equals(args.get("password"))))
    {
      error = "E_BADPASSWORD";
      errordesc = "The password you specified was incorrect. Please try again.";
    }
 
    // connect back to this server
    if (error == null && "yes".equals(args.get("connectback")))
    {
      // the requested port
      int nPort = Util.parseInt(args.get("port"), 80);
 
      // address to connect back to
      String address = m_socket.getInetAddress().getHostAddress() + ":" + nPort;
 
      // try to connect
      KeyValueLine thisStatus = Machines.checkMachineConnect(address, "X", false);
 
      // check status
      if ("E_CONNECTFAIL".equalsIgnoreCase(thisStatus.get("error")))
      {
        error = "E_CONNECTBACK";
        errordesc = "Could not connect back to this server. The master server was unable to connect back to this server (http://" + address + "). The master server must be able to connect to all the mirror servers for the mirror network to operate.";
      }
    }
 
    // send response
    return sendHeaderBody(200, outHeader, "text/plain", "status=" + (error == null ? "ok" : "error") + "\r\n" +
                                                        "error=" + (error == null ? "S_OK" : error) + "\r\n" +
                                                        "errordesc=" + (errordesc == null ? "" : errordesc) + "\r\n" +
                                                        "name=" + Util.getLocalMachineName() + "\r\n" +
                                                        "id=" + INI.getServerSerialNumber() + "\r\n");
  }
 
  private int doMirrorJoin(Vector outHeader, KeyValueLine args)
  {
    int nPort = Util.parseInt(args.get("port"), 80);
    long nServerId = Util.parseLong(args.get("serverid"), 0);
    String name = args.get("name");
    byte nMirrorType = (byte)Util.parseInt(args.get("mirrortype"), 3);
    String mirrorPass = args.get("pass");
    String error = null;
    String pass = INI.getMirrorPassword(), passhash = (pass == null ? null : SHA.compute(pass));
 
    // check for required params
    if (error == null && (name == null || nServerId == 0))
    {
      // bad params
      error = "E_BADREQUEST";
    }
 
    // check this is a master
    if (error == null && (!INI.isMirrorActive() || !INI.isMirrorThisServerMaster() || passhash == null))
    {
      // not a master
      error = "E_NOTMASTER";
    }
 
    // check password
    if (error == null && !passhash.equals(mirrorPass))
    {
      error = "E_WRONGPASS";
    }
 
    // add this machine
    if (error==null)
    {
      Machines machines = Boot.getMachines();
      Machine machine = machines.createMachine(nServerId);
      machine.setAddress(m_socket.getInetAddress().getHostAddress() + ":" + nPort);
      machine.setMirrorType(nMirrorType);
      machine.setName(name);
      machines.save();
    }
 
    // send response
    return sendHeaderBody(200, outHeader, "text/plain", "status=" + (error == null ? "ok" : "error") + "\r\n" +
                                                        "error=" + (error == null ? "" : error));
  }
 
  private int doMirrorLeave(Vector outHeader, KeyValueLine args)
  {
    String passhash = args.get("passhash", null);
    long nServerId = Util.parseLong(args.get("serverid"), -1);
    String myPass = INI.getMirrorPassword();
    String error = null;
    if (nServerId <= 0 || passhash == null) error = "badparams"; // bad params
    else if (myPass == null || !passhash.equals(SHA.compute(myPass))) error = "wrongpass"; // wrong password
 
    if (error == null)
    {
      // remove this machine from the list
      Machines machines = Boot.getMachines();
      if (machines != null)
      {
        machines.deleteMachine(nServerId);
        machines.save();
      }
    }
 
    return sendHeaderBody(200, outHeader, "text/plain", error == null ? "status=ok" : "status=error\r\nerror=" + error);
  }
 
  private int doMirrorWait(Vector outHeader, KeyValueLine args)
  {
    // look up the save status for this ticket
    String ticket = args.get("ticket");
    ISharedConfig.SaveStatus status = (ISharedConfig.SaveStatus)m_session.data.get(ticket);
    if (status == null)
    {
      return sendRedirect(outHeader, webDir() + "/admin");
    }
    else if (status.status != 0)
    {
      return sendRedirect(outHeader, status.redirect);
    }
 
    return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "mirrorwait.html",
                                                                        new String[]{"ticket"},
                                                                        new String[]{ticket}));
  }
 
  private int doMirrorProblem(Vector outHeader, KeyValueLine args)
  {
    // page to go back to and the error to show
    String sourcePage = args.get("sourcepage", webDir() + "/admin");
    String error = args.get("error", 
            "An error occurred whilst applying the change to the rest of the mirror network. " +
            "Please <a href=\"" + sourcePage + "\">go back</a> to refresh your " +
            "configuration, and try applying the change again.");
    return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "mirrorproblem.html",
                                                                        new String[]{"SOURCEPAGE", "ERROR"},
                                                                        new String[]{sourcePage, error}));
  }
 
  private int doMirrorPushFile(Vector outHeader, byte[] postData)
  {
    FileChangeSpec spec = FileChangeSpec.toFileChangeSpec(postData);
    String filename = spec.mirrorFilename;
    SharedConfig sharedConfig = Boot.getSharedConfig();
 
    // check this server is valid
    if (sharedConfig == null || spec == null || filename == null)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=error;error=badrequest");
    }
 
    if (INI.isMirrorThisServerMaster())
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=master");
    }
    else if ((INI.getMirrorType() & 1) == 0)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=nofiles");
    }
 
    // save the file
    if (sharedConfig.applyUpdateSpec(spec, true) == 0)
    {
      sharedConfig.pokeUpdateThread();
      return sendHeaderBody(200, outHeader, "text/plain", "status=error");
    }
 
    return sendHeaderBody(200, outHeader, "text/plain", "status=ok");
  }
 
  private int doMirrorPushDatabase(Vector outHeader, KeyValueLine getArgs)
  {
    // version of the pushed database
    long lRemoteVersion = Util.parseLong(getArgs.get("version"), 0);
 
    // check this server isn't the master
    if (INI.isMirrorThisServerMaster())
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=master");
    }
    else if ((INI.getMirrorType() & 2) == 0)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=nodatabase");
    }
 
    // check version is valid
    if (lRemoteVersion <= 0)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=badversion");
    }
 
    // pull database
    Boot.getSharedDatabase().updateDatabase();
 
    // send response
    return sendHeaderBody(200, outHeader, "text/plain", "status=ok");
  }
 
  private int doMirrorPostChanges(Vector outHeader, byte[] postData)
  {
    FileChangeSpec spec;
    SharedConfig sharedConfig;
 
    // check we're the master and that changes are valid
    spec = FileChangeSpec.toFileChangeSpec(postData);
    sharedConfig = Boot.getSharedConfig();
    Boot.appLog("Post mirror changes: file=" + spec.mirrorFilename +
        ", remotever=" + spec.nNewVer +
        ", remotecrc=" + spec.nNewCRC);
    if (sharedConfig == null || spec.mirrorFilename == null || !INI.isMirrorThisServerMaster())
    {
        return sendHeaderBody(200, outHeader, "text/plain", "status=notmaster");
    }
 
    // check whether we need to send any changes
    int nComputedCRC, nFileVersion = sharedConfig.getFileVersion(spec.mirrorFilename);
    nComputedCRC = sharedConfig.getFileCRC(spec.mirrorFilename);
    Boot.appLog("Post mirror changes: file=" + spec.mirrorFilename +
        ", remotever=" + spec.nNewVer +
        ", remotecrc=" + spec.nNewCRC +
        ", currentver=" + nFileVersion);
    if (nComputedCRC != 0 && nComputedCRC != -1 && (nFileVersion >= 1 || spec.nNewVer >= 1) && nFileVersion != spec.nNewVer)
    {
        // get changes to this file
        byte[] changeSpec = FileVersionDatabase.getChanges(spec.mirrorFilename, spec.nNewVer);
        
        // write headers (status), followed by byte representation of changespec
        byte[] headers = "status=update\r\n".getBytes();
        byte[] tmp = new byte[headers.length + (changeSpec==null ? 0 : changeSpec.length)];
        System.arraycopy(headers, 0, tmp, 0, headers.length);
        if (changeSpec != null) System.arraycopy(changeSpec, 0, tmp, headers.length, changeSpec.length);
        return sendHeaderBody(200, outHeader, "text/plain", tmp);
    }
 
    // no differences, just apply this change
    FileChangeSpec back = sharedConfig.checkAndApplyFileChange(spec);
    return sendHeaderBody(200, outHeader, "text/plain", back != null
                                                            ? "status=ok;newver=" + back.nNewVer + ";newcrc=" + back.nNewCRC
                                                            : "status=error"
    );
  }
 
  private int doMirrorGetDatabaseVersionFromRecord(Vector outHeader, KeyValueLine getArgs)
  {
    long recordId = Util.parseLong(getArgs.get("recordid"), 0);
    int serverId = Util.parseInt(getArgs.get("serverid"), 0);
    long time = Util.parseLong(getArgs.get("time"), 0);
    long recordVersion = Boot.getDatabase().getVersionFile().getVersionOf(time, recordId, serverId);
 
    // send response
    return sendHeaderBody(200, outHeader, "application/octet-stream", Util.longToByteArray(recordVersion));
  }
 
  private int doMirrorGetDatabaseChanges(Vector outHeader, KeyValueLine getArgs)
  {
    // get changes since version number
    long nSinceVer = getArgs.get("sincever", 0L);
    VersionFileRecord versionSpec[] = null;
    VersionFile versionFile = Boot.getDatabase().getVersionFile();
 
    // get the changes since that version
    if (nSinceVer > 0) { versionSpec = versionFile.getVersionChangesSince(nSinceVer); }
    if (versionSpec == null)
    {
      // cannot update the database, because we don't have the history
      return sendHeaderBody(200, outHeader, "text/plain", "status=fullupdate");
    }
 
    // return as text
    StringBuffer result = new StringBuffer();
    for (int loop=0 ; loop<versionSpec.length ; loop++)
    {
      result.append("" + versionSpec[loop].lVersion + " " +
                    versionSpec[loop].lRecordId + " " +
                    versionSpec[loop].nServerId + " " +
                    versionSpec[loop].lTime + "\n");
    }
 
    return sendHeaderBody(200, outHeader, "text/plain", "status=ok\n" + result.toString());
  }
}
