package priravik.server;
import com.visualware.util.U;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable
//----------------------------------------------------
{
	private PriraVik	m_server;
	private ServerSession 	m_session;




  private int doGetTestSelect(Vector responseHeaders, KeyValueLine settings) {
    TestSpec[] specs = Boot.getTestSpecs(false).getTestSpecs(false, false);

    // Sort through all plugins that are enabled, and better yet are testable
    IPlugin[] plugins = Boot.getPlugins().getPlugins();
    Vector testablePluginsVec = new Vector();
    IPlugin[] testablePlugins =null;
    for(int count=0; (plugins!=null) && (count<plugins.length); count++) {
      if(plugins[count].isEnabled() && plugins[count].isAppletTestable())
        testablePluginsVec.addElement(plugins[count]);
    } // for
    testablePlugins = (IPlugin[])Util.renderVector(testablePluginsVec, IPlugin.class);
    Util.sortMCSObject(testablePlugins);

    // Build the table of the tests
    StringBuffer sTable = new StringBuffer();
    if(specs!=null && specs.length>0) {
      sTable.append("<table cellspacing=\"0\">");

      // Output the plugin list
      sTable.append("<tr><td/><td/>");
      for(int pluginCount=0; (testablePlugins!=null)&&(pluginCount<testablePlugins.length); pluginCount++) {
        sTable.append(
          "<td style=\"padding-left: 3px; padding-right: 3px; border-left: 1px solid #cccccc; font-weight: bolder;\">"+
          testablePlugins[pluginCount].getShortDisplayName()+
          "</td>");
      } //for
      sTable.append("<td/></tr>");

      // Header for the custom tests
      sTable.append("<tr><td class=\"ctsectionrow\" colspan=\""+(testablePlugins.length+3)+"\">Custom Tests</td></tr>");

      // Iterate through all specs and put them in the table
      for(int count=0; specs!=null && count<specs.length; count++) {
        if(specs[count].isTemporary() || specs[count].isTransient())
          continue;

        int specId = specs[count].getTestSpecId();
        String friendlyName = specs[count].getFriendlyName();
        String jsFriendlyName = escapeHtml(friendlyName.replace("\\","\\\\").replace('"','\'').replace('\'','`').replace("%","%25"));
        friendlyName = escapeHtml(friendlyName);
        String color = (count % 2 == 0) ? "#ffffff" : "#f5f5f5";

        // Friendly Name | Run Test [link] | Plugins 1,2,3,.... | [modify] [delete]
        sTable.append("<tr>\r\n");
        sTable.append("<td style=\"padding-right: 0.8em; background-color: "+color+"; font-weight: bolder;\">"+friendlyName+"</td>\r\n");
        sTable.append("<td style=\"background-color: "+color+"; padding-right: 0.8em;\">[<a href=\"/myspeed/test/setplugins?testspecid="+specId+"\">Run Test</a>]</td>\r\n");

        // Plugins
        for(int pluginCount=0; (testablePlugins!=null)&&(pluginCount<testablePlugins.length); pluginCount++) {
          String pluginName = testablePlugins[pluginCount].getName(); // Use internal name
          sTable.append(
            "<td style=\"padding-left: 3px; padding-right: 3px; border-left: 1px solid #cccccc; background-color: "+color+"; text-align: center;\">"+
            ((specs[count].getOptionsFor(pluginName)!=null)?"<img src=\"/myspeed/checkmark.gif\"/>":"-")+
            "</td>");
        } //for

        // modify + delete
        sTable.append(
          "<td style=\"font-size: 0.8em; border-left: 1px solid #cccccc; background-color: "+color+"; padding-left: 0.8em;\">"+
          "[<a href=\"/myspeed/admin/testmodify?testid="+specId+"\">modify</a>]&nbsp;"+
          "[<a href=\"javascript:deleteTest("+specId+", '"+jsFriendlyName+"')\">delete</a>]"+
          "</td>\r\n");

        sTable.append("</tr>\r\n");
      } // for

      sTable.append("</table>");
    } // if specs->length>0
    else
      sTable.append("<i>No tests have been defined yet. To define one, use the controls below.</i><br/><br/>");

    {
      int responseCode=200;
      String responseType="text/html";
      byte[] responseBody=null;

      responseBody = HTML.getTemplate(this, "test_select.html", new String[]{"TESTSTABLE"}, new String[]{sTable.toString()});

      // Output the response code followed by the headers and body
      return sendHeaderBody(responseCode, responseHeaders, responseType, responseBody);
    } // block
  } // doGetTestSelect()


  private static String escapeHtml(String s) {
    if(s==null)
      return null;
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
  } // escapeHtml()




  private int doGetTestNotLicensed(Vector responseHeaders, KeyValueLine settings) {
    IPlugin plugin = Boot.getPlugins().getPlugin((short)settings.get("plugin", -1L));
    if(plugin==null)
      return sendNotFound(responseHeaders);
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "test_notlicensed.html",
      new String[]{"PLUGINNAME"}, new String[]{plugin.getShortDisplayName()},
      new String[]{"PLUGINSDETAILS"}, new IPlugin[]{plugin}
      ));

  }


  private int doGetTestsOverview(Vector responseHeaders, KeyValueLine settings) {
    return sendRedirect(responseHeaders, webDir()+"/test/select");
  }


  private int doGetTestDelete(Vector responseHeaders, KeyValueLine settings) {
    int testId = Util.parseInt(settings.get("testid"), -1);
    if(testId<=0)
      return sendRedirect(responseHeaders, webDir()+"/admin/testsoverview");

    TestSpecs specs = Boot.getTestSpecs(true);
    specs.removeTestSpec(testId);

    String overviewPath = webDir()+"/admin/testsoverview";
    return sendRedirect(responseHeaders, specs.save(m_session, overviewPath, overviewPath).redirect);
  }




  private int doGetTestModify(Vector responseHeaders, KeyValueLine settings) {
    int testId = Util.parseInt(settings.get("testid"), -1);
    TestSpec spec = (testId==-1)?null:Boot.getTestSpecs(false).getTestSpec(testId);
    if(spec==null)
      return sendNotFound(responseHeaders);

    String[] pluginNames = spec.getPluginNames();

    // Find out all threaded plugins
    String threadedPlugins = "";
    for(int count=0; count<pluginNames.length; count++) {
      boolean threaded = "yes".equalsIgnoreCase(spec.getOption(pluginNames[count], "threaded", "no"));
      threadedPlugins+=(threadedPlugins.length()==0?"":",")+(threaded?"w":"a")+pluginNames[count];
    } // for




    // Search and see whether an applet plugin and a monitoring plugin is installed
    boolean hasAppletPlugin = false;
    boolean hasMonitoringPlugin = false;
    int[] licenseEnabledPlugins = Boot.getLicenseEnabledPlugins(false);
    for(int pluginCount=0; pluginCount<licenseEnabledPlugins.length; pluginCount++) {
      if(licenseEnabledPlugins[pluginCount]==-99)
        hasMonitoringPlugin = true;

      IPlugin plugin = Boot.getPlugins().getPlugin((short)licenseEnabledPlugins[pluginCount]);
      if(plugin!=null && plugin.isAppletTestable())
        hasAppletPlugin = true;
    } // for


    // General fields
    String[] generalFieldNames = new String[]{"TESTID","TESTNAME","RETURNTO","ORDER","TEST_SHOW","MONITOR_SHOW","TAB_INIT"};
    String[] generalFieldValues= new String[]{
      String.valueOf(testId),
      escapeHtml(spec.getFriendlyName()),
      U.replace(settings.get("returnto", "/myspeed/admin/testsoverview"), "$NEWTESTSPECID$", String.valueOf(testId)),
      threadedPlugins,
      hasAppletPlugin?"":"style=\"display: none;\"",
      hasMonitoringPlugin?"":"style=\"display: none;\"",
      hasAppletPlugin?"testing":"monitoring"
    };

    // Enabled plugins
    IPlugin[] plugins = Boot.getPlugins().getPlugins();
    String[] pluginFieldNames = new String[plugins==null?0:plugins.length];
    String[] pluginFieldValues= new String[plugins==null?0:plugins.length];
    for(int count=0; (plugins!=null)&&(count<plugins.length); count++) {
      if(!plugins[count].isEnabled())
        continue;
      String pluginName = plugins[count].getName();
      pluginFieldNames[count] = "PLUGINS."+pluginName.toUpperCase()+"CHECKED";

      boolean found=false;
      for(int wc=0; (pluginNames!=null)&&(wc<pluginNames.length); wc++)
        if(pluginName.equals(pluginNames[wc])) {
          found=true;
          break;
        }
      pluginFieldValues[count]=(plugins[count].isEnabled()&&found)?"checked":"";
    } // for



    // Output
    String[] originalKeys = U.addToArray(generalFieldNames, pluginFieldNames);
    String[] originalValues = U.addToArray(generalFieldValues, pluginFieldValues);
    String[][] keyValues=getPluginTestSubstitutions(spec);

    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_testmodify.html",
      U.addToArray(originalKeys,keyValues[0]),
      U.addToArray(originalValues,keyValues[1]),
      new String[]{"TESTINGPLUGINSPERFORMTESTS","MONITORPLUGINSPERFORMTESTS","PLUGINSINIT","PLUGINSJAVASCRIPT","PLUGINSVALIDATEINPUTS"}
      ));
  } // doGetTestModify()





  private int doPostTestModify(Vector responseHeaders, KeyValueLine settings, KeyValueLine postVariables) {
    int testId = Util.parseInt(postVariables.get("testid"), -1);
    String friendlyName = postVariables.get("friendlyname");

    String defaultReturn = "/myspeed/admin/testsoverview";
    String returnTo = settings.get("returnto", postVariables==null?defaultReturn:postVariables.get("returnto",defaultReturn));

    friendlyName = (friendlyName==null)?null:friendlyName.trim();
    if("".equals(friendlyName))
      friendlyName="[Unnamed]";

    TestSpecs specs = Boot.getTestSpecs(true);
    TestSpec spec = (testId==-1)?null:specs.getTestSpec(testId);

    // If the spec is non-existant, and we don't have anything in the post vars, then error!
    if(spec==null && friendlyName==null)
      return sendNotFound(responseHeaders);

    // If the spec is non existant, but we have a friendly name then create one
    else if(spec==null && friendlyName!=null) {
      // Find a unique name
        int count;
        for (count = 1; specs.getTestSpec( friendlyName + ((count > 1) ? (" [" + count + "]") : ""), false) != null; count++) ;
        friendlyName += (count > 1) ? (" [" + count + "]") : "";

        // Create the spec add it to the collection, then direct the client to /admin/testmodify with
        // this new ID
        spec = new TestSpec(friendlyName, false, false);
        specs.addEntry(spec);

        // Get the new spec and commit the changes
        String newUrl = "/myspeed/admin/testmodify?testid="+spec.getTestSpecId()+"&returnto="+URLEncoder.encode(returnTo);
        return sendRedirect(responseHeaders, specs.save(m_session, newUrl, newUrl).redirect);


      } // if





    // Go through the posted items and add them to the HashMap for settings
    IPlugin[] plugins = Boot.getPlugins().getPlugins();

    // Fetch enabled plugin names
    Vector enabledPluginNamesVec = new Vector();
    for(int count=0; (plugins!=null)&&(count<plugins.length); count++) {
      String pluginName = plugins[count].getName();
      String attribName = "plugins."+pluginName;
      if(plugins[count].isEnabled() && "yes".equals(postVariables.get(attribName)))
        enabledPluginNamesVec.addElement(pluginName);
    } // for
    String[] enabledPluginNames = (String[])Util.renderVector(enabledPluginNamesVec, String.class);
    StringTokenizer st = new StringTokenizer(postVariables.get("order",""),",");
    boolean[] threaded = (enabledPluginNames==null)?null:new boolean[enabledPluginNames.length];

    // Set the plugin names, in order that they are selected
    for(int count=0; (enabledPluginNames!=null)&&(count<enabledPluginNames.length)&&st.hasMoreElements(); count++) {
      String plgName = st.nextToken();
      threaded[count]=false;
      if(plgName.length()>=2) {
        threaded[count] = plgName.substring(0,1).equals("w");
        plgName = plgName.substring(1);
      }
      for(int wc=count+1; wc<enabledPluginNames.length; wc++)
        if(plgName.equals(enabledPluginNames[wc])) {
          enabledPluginNames[wc]=enabledPluginNames[count];
          enabledPluginNames[count]=plgName;
          break;
        }
    } // for
    spec.setPluginNames(enabledPluginNames);
    for(int count=0;(threaded!=null)&&(count<threaded.length); count++)
      spec.setOption(enabledPluginNames[count], "threaded", threaded[count]?"yes":"no");

    for(int pluginCount=0; pluginCount<enabledPluginNames.length; pluginCount++) {
      IPlugin plugin = Boot.getPlugins().getPlugin(enabledPluginNames[pluginCount]);
      String pluginName = (plugin==null)?null:plugin.getName();
      TestSpecConfigField[] configFields = (plugin==null)?null:plugin.getTestSpecConfigFields();
      for(int count=0; (configFields!=null)&&(count<configFields.length); count++) {
        String r = postVariables.get("plugin_"+pluginName+"_"+configFields[count].getName());

        // Fields of type 3 that were not posted default to "no"
        if(r==null && (configFields[count].getType()==3))
          r = "no";

        if(r!=null)
          configFields[count].setValue(spec, r);
      } // for
    } // for




    if(friendlyName!=null)
      spec.setFriendlyName(friendlyName);
    return sendRedirect(responseHeaders, specs.save(m_session, returnTo, returnTo).redirect);
  } // doPostTestModify()








  private int doNotLicensed(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_notlicensed.html"));
  }

  private int doErrorPage(Vector responseHeaders, String errorDesc, String backLink) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "error.html",
      new String[]{"ERRORMESSAGE","BACKLINK"},
      new String[]{errorDesc, backLink}));
  } // doErrorPage()






  private int doGetMirrorConfig(Vector responseHeaders, KeyValueLine settings) {
    // If mirroring _isn't_ set up, then redirect to the 'none' page
    if(!(INI.isMirrorActive())) {
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrornone");
    }

    // Get a list of all machines
    StringBuffer rows = new StringBuffer();
    Machines machines = Boot.getMachines();
    Machine[] allMachines = (machines==null)?null:machines.getMachines();
    if(allMachines!=null)
      Util.sortMCSObject(allMachines);

    // Go through every machine and add it to the table if it has defined it's mirror status as something
    // other than 'none'
    for(int count=0; (allMachines!=null) && (count<allMachines.length); count++) {
      if(allMachines[count].getMirrorType()!=0) {
        byte mirrorType = allMachines[count].getMirrorType();
        boolean isMaster = mirrorType==16;
        String sMirrorType = "Mirror";
        if(isMaster) sMirrorType = "Master";
        else if(((mirrorType&1)!=0) && ((mirrorType&2)!=0)) sMirrorType = "Mirror (settings + database)";
        else if((mirrorType&1)!=0) sMirrorType = "Mirror (settings only)";
        else if((mirrorType&2)!=0) sMirrorType = "Mirror (database only)";

        sMirrorType = isMaster?"Master":sMirrorType;

        String mAddress = allMachines[count].getAddress();
        String classAppend = isMaster?" master":"";
        rows.append("<tr>");
        rows.append("<td class=\"mirrortablecell"+classAppend+"\" title=\""+allMachines[count].getId()+"\">"+allMachines[count].getName()+"</td>");
        rows.append("<td class=\"mirrortablecell"+classAppend+"\"><a href=\"http://"+mAddress+"\">"+mAddress+"</a></td>");
        rows.append("<td class=\"mirrortablecell"+classAppend+"\">"+sMirrorType+"</td>");
        rows.append("</tr>");
      }
    } // for

    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorconfig.html",
      new String[]{"MIRRORSTABLEROWS"}, new String[]{rows.toString()}));

  }




  private int doGetMirrorNone(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrornone.html"));
  }


  private int doGetMirrorCreate(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorcreate.html"));
  }



  private int doPostMirrorCreate(Vector responseHeaders, KeyValueLine settings) {
    // Set all the appropriate string options indicating mirror settings, and set up machines as well
    String password = settings.get("password");
    if(password!=null) {
      INI.setMirrorActive(true);
      INI.setMirrorThisServerMaster(true);
      INI.setMirrorPassword(password);

      // Clear out the database
      String bindAddress = m_server.getBindAddress()+":"+m_server.getBindPort();
      FileVersionDatabase.deleteAll();
      Boot.getSharedConfig().updateSettingsFromHooks(); // Force update for this server

      Boot.getMachines().setMirrorMaster(INI.getServerSerialNumber(), bindAddress, Util.getLocalMachineName());
    } // if
    return sendRedirect(responseHeaders, webDir()+"/admin/mirrorconfig");
  } // doPostMirrorCreate()



  private int doGetMirrorLeaveToJoin(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorleavetojoin.html"));
  } // doGetMirrorLeaveToJoin()



  private int doGetMirrorJoin(Vector responseHeaders, KeyValueLine settings) {
    if(INI.isMirrorActive())
      return sendRedirect(responseHeaders, "/myspeed/admin/mirrorleavetojoin");
    String error = settings.get("error");
    if(error!=null) // Escape the reflected message for HTML
      error = error.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoin.html",
    	new String[]{"ERROR","ERRORCOMMENTEND","ERRORCOMMENTSTART"}, new String[]{error==null?"":error, error==null?"":"-->", error==null?"":"<!--"}));
  }




  private int doPostMirrorJoin(Vector responseHeaders, KeyValueLine settings) {
    // Verify the master node provided exists
    String masterServer = settings.get("masterserver");
    String password = settings.get("password");
    String errorMessage = null;


    long machineId =0;
    String masterName = null;
    String displayMessage = null;
    if(masterServer == null)
      errorMessage="Please enter the address of a master server";
    else if (password ==null || password.length()==0)
      errorMessage="Please enter the password for the master server";
    else {
      KeyValueLine connectInfo = Machines.checkMachineConnect(masterServer, password, true);
      displayMessage = connectInfo.get("errordesc");
      if(displayMessage!=null && displayMessage.trim().length()>0)
        errorMessage=displayMessage;
      else {
        errorMessage=null;
        try {
          machineId = Long.parseLong(connectInfo.get("id"));
        } catch (Exception e) {}
        masterName =connectInfo.get("name");
        if(machineId==0 || masterName==null) {
          errorMessage="The server you entered does not appear to be a "+
            Boot.appName()+" (version "+Boot.appMajorVer()+" or greater)";
        }
      } // else

    } // else

    if(errorMessage!=null)
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin?error="+URLEncoder.encode(errorMessage));
    else {
      m_session.data.put("mirrormachineid", new Long(machineId));
      m_session.data.put("mirrormastername", masterName);
      m_session.data.put("mirrorjoinserver", masterServer);
      m_session.data.put("mirrorpassword", password);
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin2");
    }
  }





  private int doGetMirrorJoin2(Vector responseHeaders, KeyValueLine settings)  {
    String error = settings.get("error");
    if(error!=null) // Escape the reflected message for HTML
      error = error.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoin2.html",
    	new String[]{"ERROR","ERRORCOMMENTEND","ERRORCOMMENTSTART"}, new String[]{error==null?"":error, error==null?"":"-->", error==null?"":"<!--"}));
  }


  private int doPostMirrorJoin2(Vector responseHeaders, KeyValueLine settings)  {
    String masterServer = (String)m_session.data.get("mirrorjoinserver");
    String password = (String)m_session.data.get("mirrorpassword");
    Long machineId = (Long)m_session.data.get("mirrormachineid");
    String masterName = (String)m_session.data.get("mirrormastername");

    byte mirrorType = (byte)Util.parseInt(settings.get("mirrortype"), 3);
    if((mirrorType&3)==0)
      mirrorType=3;

    SharedConfig sharedConfig = Boot.getSharedConfig();
    if(masterServer!=null && password !=null && machineId!=null && masterName!=null && sharedConfig!=null) {
      if(masterServer.indexOf("://")>=0)
        masterServer = masterServer.substring(masterServer.indexOf("://")+3);
      if(masterServer.indexOf('/')>0)
        masterServer = masterServer.substring(0, masterServer.indexOf('/'));

      Machines machines = Boot.getMachines();
      String joinResult = Machines.joinMirrorNetwork(masterServer, password, mirrorType);
      if(joinResult==null) {
        // Clear the database and settings file
        sharedConfig.setUpdateThreadBannedUntil(System.currentTimeMillis()+120000);
        sharedConfig.stopUpdateThread();
        FileVersionDatabase.deleteAll();
        sharedConfig.reset();
        if((mirrorType&2)!=0) // If the database type is mirrored, then clear out our own database
          Boot.getDatabase().getVersionFile().clearAll();

        machines.setMirrorMaster(machineId, masterServer, masterName);
        INI.setMirrorThisServerMaster(false);
        INI.setMirrorType(mirrorType);
        INI.setMirrorActive(true);
        INI.setMirrorPassword(password);

        sharedConfig.setUpdateThreadBannedUntil(0); // Let the updater thread on again
        sharedConfig.startUpdateThread();
      } // if
      else {
        String ub = joinResult.toUpperCase();
        String errorMessage = ub.equals("E_CONNECTFAIL")?"Connection to the master server failed":
          ub.equals("E_NOTMASTER")?"The master server you selected is no longer a master server":
            ub.equals("E_WRONGPASS")?"The password you entered is incorrect":"An unknown error occurred in joining the mirror network: "+ub;
        return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin?error="+URLEncoder.encode(errorMessage));
      } // else
    } // if
    else // Restart from the beginning
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin");
    return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoinwait");
  } // doPostMirrorJoin2()



  private int doGetMirrorJoinWait(Vector responseHeaders, KeyValueLine settings) {
    // Wait for this server to finish the initial update thread, then redirect to a 'complete' page
    SharedConfig sharedConfig = Boot.getSharedConfig();
    if((sharedConfig!=null) && (sharedConfig.isUpdateThreadFirstRunComplete()))
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoincomplete");
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoinwait.html"));
  } // doGetMirrorJoinWait()


  private int doGetMirrorJoinComplete(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoincomplete.html"));
  } // doGetMirrorJoinComplete()


} // MySpeedClient
