package priravik.server;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;

public class MySpeedClient implements Runnable {
	private ServerSession m_session;

	private int doGetRTAChangeLocalWorkload(Vector sock, KeyValueLine keylineOptions) {
		if (!Boot.isLicenseMonitoring())
			return sendRedirect(sock, webDir()+"/admin/notlicensed");
		Plugins plugins=Boot.getPlugins();
		Agents list=Boot.getAgents(false);
		Agent local=list.getLocalAgent(false);
		AgentTest tests[]=local==null?null:local.getTests();
		TestSpecs testSpecs=Boot.getTestSpecs(false);
		StringBuffer sb=new StringBuffer();
		for (int lp=0; tests!=null&&lp<tests.length; lp++) {
			TestSpec ts=(tests[lp]!=null&&testSpecs!=null?testSpecs.getTestSpec(tests[lp].getTestSpecId()):null);
			String pds[]=(ts==null?null:ts.getPluginNames());
			for (int lpp=0; pds!=null&&lpp<pds.length; lpp++) {
				IPlugin p=(plugins==null?null:plugins.getPlugin(pds[lpp]));
				if (p==null)
					continue;
				String hostopname=(p instanceof IMonitorPlugin?((IMonitorPlugin)p).getHostTestConfigName():null);
				String host=(hostopname==null?null:ts.getOption(pds[lpp], hostopname, null));
				String to=(host!=null?(" to "+host):"");
				String intervalopname=(p instanceof IMonitorPlugin?((IMonitorPlugin)p).getIntervalTestConfigName():null);
				long interval=(intervalopname==null?tests[lp].getDelay():Util.parseLong(ts.getOption(pds[lpp], intervalopname, null), tests[lp].getDelay()));
				sb.append("<li>");
				sb.append(p.getShortDisplayName()+" test"+to+" every "+Util.toInterval(interval));
				sb.append("<span style=\"font-size: 0.8em; margin-left: 1.0em;\">");
				sb.append("[<a href=\""+webDir()+"/admin/monitoraddlocaltest?pluginid="+p.getDatabaseMask()+"&testspecid="+tests[lp].getTestSpecId()+"\">modify</a>] ");
				sb.append("[<a href=\""+webDir()+"/admin/rtatestdelete?testid="+tests[lp].getTestId()+"&plugin="+pds[lpp]+"\">delete</a>]");
				sb.append("</span>");
				sb.append("</li>");
			}
		}
		if (sb.length()==0)
			sb.append("<i>No monitoring tasks have been configured. To add a task, click a test in the box to the right.</i>");
		StringBuffer addmore=new StringBuffer();
		IPlugin pis[] = (plugins == null ? null : plugins.getPlugins());
		for (int lp = 0; pis != null && lp < pis.length; lp++) {
			if (!(pis[lp] instanceof IMonitorPlugin))
				continue;
			short mask=pis[lp].getDatabaseMask();
			addmore.append("<div class=\"testingitem\">");
			addmore.append("<img class=\"textingitemimg\" src=\"/myspeed/test"+pis[lp].getName()+".png\"/>");
			addmore.append("<div class=\"textingitemtxt\" style=\"\">");
			addmore.append("<h3><a href=\""+webDir()+"/admin/monitoraddlocaltest?pluginid="+mask+"\">Add "+pis[lp].getShortDisplayName()+" test</a></h3>");
			addmore.append("</div>");
			addmore.append("</div>");
		}
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtachangelocalworkload.html", new String[] { "MONITORTESTS", "NEWTESTS" }, new String[] { sb.toString(), addmore.toString() }));
	}

	private int doGetRTAChangeWorkload(Vector sock, KeyValueLine keylineOptions) {
		String rtaid = keylineOptions.get("rtaid");
		Agents list = Boot.getAgents(false);
		Agent local = list.getLocalAgent(false);
		if ("local".equals(rtaid) || (local != null && local.getAgentId().equals(rtaid)))
			return sendRedirect(sock, webDir()+"/admin/rtachangelocalworkload");
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=remoteagent");
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		if (a == null)
			return sendNotFound(sock);
		String rtaidparam = URLEncoder.encode(rtaid);
		AgentInstances instances = Boot.getAgentInstances(false);
		instances.updateConnectedInstances();
		AgentTest tasks[] = a.getTests();
		// Gather the tasks
		StringBuffer sbcontinuous = new StringBuffer();
		StringBuffer sbfinite = new StringBuffer();
		String ondemandtestid = null;
		for (int lp = 0; tasks != null && lp < tasks.length; lp++) {
			int tp = tasks[lp].getTestType();
			if (tp == 3)
				ondemandtestid = tasks[lp].getTestId();
			else if (tp == 2) {
				sbcontinuous.append("<li style=\"margin-bottom: 1.0em;\">");
				String links = "<span style=\"font-size: 0.8em; margin-left: 1.0em;\"> [<a href=\"/myspeed/admin/rtatestmodify?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">modify</a>]" + " [<a href=\"/myspeed/admin/rtatestdelete?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">delete</a>]" + "</span>";
				sbcontinuous.append(toOnDemandTestDescription(tasks[lp], links));
				sbcontinuous.append("</li>");
			} else if (tp == 1 || tp == 5) {
				String url = getRtaUrlDisplayName(tasks[lp].getURL());
				TestSpec testspec = tasks[lp].getTestSpec();
				String testspecname = (testspec == null ? "[unknown]" : testspec.getFriendlyName());
				String testdetails = (testspec == null ? "" : ("<br/><span class=\"inlineexplanation\">" + getTestDescriptionLine(testspec) + "</span>"));
				String tj = (tp == 1 ? ("Perform a <b>" + testspecname + "</b> test to <b>" + url + "</b> every <b>" + (tasks[lp].getDelay() / 60000) + "</b> minutes") : (tp == 5 ? ("Perform continuous <b>" + testspecname + "</b> tests to <b>" + url + "</b> without pausing") : ""));
				sbfinite.append("<li style=\"margin-bottom: 1.0em;\">");
				sbfinite.append(tj + " <span style=\"font-size: 0.8em; margin-left: 1.0em;\">[<a href=\"/myspeed/admin/rtatestmodify?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">modify</a>] ");
				sbfinite.append("[<a href=\"/myspeed/admin/rtatestdelete?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">delete</a>]</span>" + testdetails);
				sbfinite.append("</li>");
			}
		}
		// Add the add-new-task button
		sbcontinuous.append("<li style=\"margin-bottom: 1.0em;\"><a href=\"/myspeed/admin/rtatestmodify?rtaid=" + rtaidparam + "&testtype=finite\" style=\"font-weight: bolder;\">Add new task here</a></li>");
		if (ondemandtestid != null)
			sbcontinuous.append("<li>Disconnect and shut down (<a href=\"/myspeed/admin/rtatestdelete?rtaid=" + rtaidparam + "&testid=" + ondemandtestid + "\">switch to <i>\"stay running for further testing\"</i></a>)</li>");
		else
			sbcontinuous.append("<li>Stay running for further testing (<a href=\"/myspeed/admin/rtatestcreate?rtaid=" + rtaidparam + "&testtype=disconnect\">switch to <i>\"disconnect and shut down\"</i></a>)</li>");
		// Now generate the page
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtachangeworkload.html",
				new String[] { "NAME", "RTAID", "RTATASKS", "CTSTESTS", "BCONTINUOUS", "RETURNTO" },
				new String[] { a.getFriendlyName(), a.getAgentId(), sbcontinuous.toString(), sbfinite.toString(),
						(a.isContinuous() ? "true" : "false"),
						URLEncoder.encode(webDir()+"/admin/rtachangeworkload?rtaid=" + rtaid) }));
	}

	private int doGetRTAConnectedClients(Vector sock, KeyValueLine keylineOptions) {
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=remoteagent");
		String rtaid = keylineOptions.get("rtaid");
		Agents list = Boot.getAgents(false);
		AgentInstances instances = Boot.getAgentInstances(false);
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		instances.updateConnectedInstances();
		Agent tasks[] = (a == null ? list.getAgents() : new Agent[] { a });
		Util.sortMCSObject(tasks);
		StringBuffer status = new StringBuffer();
		for (int lp = 0; tasks != null && lp < tasks.length; lp++) {
			AgentInstance rtas[] = instances.getInstancesOf(tasks[lp].getAgentId());
			int interested = 0;
			if (a == null)
				status.append("<h3>" + tasks[lp].getFriendlyName() + "</h3>");
			for (int lpp = 0; rtas != null && lpp < rtas.length; lpp++)
				if (rtas[lpp].getLastConnectionTime() > 0) {
					if (interested == 0)
						status.append("<table cellspacing=\"5\"><tr><td>Name</td><td>Last connection</td><td>Remote address</td><td/></tr>");
					String intid = rtas[lpp].getInstanceId();
					String actuallyactc = (rtas[lpp].getType() == 1 ? (" <span style=\"font-size: 0.8em;\">(<a href=\"" + webDir()+"/admin/actstatus\">Access Series</a>)</span>") : "");
					status.append("<tr>");
					status.append("<td><b>" + rtas[lpp].getFriendlyName() + "</b>" + actuallyactc + "</td>");
					status.append("<td>" + new Date(rtas[lpp].getLastConnectionTime()).toLocaleString() + "</td>");
					String sad = rtas[lpp].getConnectionAddress();
					status.append("<td>" + (sad == null ? "[Unknown]" : sad) + "</td>");
					status.append("<td>(<a href=\"/myspeed/admin/rtacontrolondemand?instid=" + intid + "\">control</a>)");
					// uninstall stuff
					if (rtas[lpp].isUninstall())
						status.append(" (will uninstall on next contact - <a href=\"" + webDir()+"/admin/rtainstuninstall?instanceid=" + intid + "&uninstall=n\">cancel this</a>)");
					else
						status.append(" (<a href=\"" + webDir()+"/admin/rtainstuninstall?instanceid=" + intid + "&uninstall=y\">uninstall</a>)");
					// remove
					status.append(" (<a href=\"" + webDir()+"/admin/rtainstremove?instanceid=" + intid + "\">remove</a>)</td>");
					status.append("</tr>");
					interested++;
				}
			if (interested > 0)
				status.append("</table>");
			else
				status.append("This RA is not running on any user's system");
		}
		// Now generate the page
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtaconnectedclients.html",
				new String[] { "PAGETITLE", "RTASTATUS", "RETURNTO" },
				new String[] { (a == null ? "Remote Agent Clients" : ("Remote Agent Clients: <span style=\"font-weight: normal;\">" + a.getFriendlyName() + "</span>")),
						status.toString(),
						URLEncoder.encode(webDir()+"/admin/rtaconnectedclients?rtaid=" + rtaid) }));
	}

	private int doGetRTAModify(Vector sock, KeyValueLine keylineOptions) {
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=remoteagent");
		String rtaid = keylineOptions.get("rtaid");
		Agents list = Boot.getAgents(false);
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		if (a == null || a.isAppletAgent())
			return sendNotFound(sock);
		// Now generate the page
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtamodify.html",
				new String[] { "NAME", "RTAID", "APPLETVISCHECKED", "INSTALLSERVICECHECKED", "NOINSTALLSERVICECHECKED",
						"TESTSTYPETASKLISTCHECKED", "TESTSTYPECONTINUOUSCHECKED", "ONEOFFCHECKED", "RETURNTO" },
				new String[] { a.getFriendlyName(), a.getAgentId(),
						(a.isVisibleToApplet() ? " checked" : ""),
						(a.isInstallService() ? " checked" : ""),
						(a.isInstallService() ? "" : " checked"),
						(a.isContinuous() ? "" : " checked"),
						(a.isContinuous() ? " checked" : ""),
						(a.getConnectInterval() <= 30 ? " checked" : ""),
						URLEncoder.encode(webDir()+"/admin/rtamodify?rtaid=" + rtaid) }));
	}

	private int doPostRTAModify(Vector sock, KeyValueLine keylineOptions, KeyValueLine hdrs) {
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=anyrta");
		// Ensure the agent exists
		String rtaid = hdrs.get("rtaid");
		Agents list = Boot.getAgents(true);
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		if (a == null || a.isAppletAgent())
			return sendNotFound(sock);
		// Get the stuff
		String newname = hdrs.get("friendlyname");
		boolean newvis = "yes".equals(hdrs.get("appletvis"));
		boolean issvc = "yes".equals(hdrs.get("installservice"));
		boolean continuous = "continuous".equals(hdrs.get("teststype"));
		boolean oneoff = "yes".equals(hdrs.get("oneoff"));
		// Now save the result
		int connectfreq = (oneoff ? 15 : 180);
		// Nothing was changed
		if ((newname == null || "".equals(newname)) && newvis == a.isVisibleToApplet() && issvc == a.isInstallService() && connectfreq == a.getConnectInterval() && continuous == a.isContinuous())
			return sendRedirect(sock, webDir()+"/admin/rtaconfig");
		a.setFriendlyName(newname);
		a.setVisibleToApplet(newvis);
		a.setInstallService(issvc);
		a.setConnectInterval(connectfreq);
		// Switching between continuous and task-list mode drops the tests of the other mode
		if (continuous != a.isContinuous()) {
			AgentTest tests[] = a.getTests();
			for (int lp = 0; tests != null && lp < tests.length; lp++) {
				int type = tests[lp].getTestType();
				if ((continuous && (type == 1 || type == 5)) || (!continuous && (type == 2 || type == 4 || type == 3)))
					a.deleteTest(tests[lp].getTestId());
			}
		}
		a.setContinuous(continuous);
		return sendRedirect(sock, list.save(m_session, webDir()+"/admin/rtamodify?rtaid=" + rtaid, webDir()+"/admin/rtaconfig").redirect);
	}

	private static String getRtaUrlDisplayName(String urlorss_x) {
		if (urlorss_x != null && urlorss_x.startsWith("ss:")) {
			String ssid = urlorss_x.substring(3);
			SatelliteServer s = Boot.getSatelliteServers(false).getSatelliteServer(ssid);
			return (s == null ? "[unknown Satellite Server]" : s.getFriendlyName());
		}
		return (urlorss_x == null ? "this server" : urlorss_x);
	}

	public static String getTestDescriptionLine(TestSpec testspec) {
		String stuffinthis[] = (testspec == null ? null : testspec.getPluginNames());
		int testspecid = (testspec == null ? 0 : testspec.getTestSpecId());
		String test = "";
		if (testspecid > 0)
			test = "<a href=\"/myspeed/admin/testmodify?testid="+ testspecid+"&returnto=$RETURNTO$\">Configure test</a>.";
		if (testspec != null && testspecid == 0)
			return "Test <b>"+ testspec.getFriendlyName() + "</b> automatically performs a test using all available plugins. If new plugins are added, they will be included too.";
		else if (stuffinthis == null || stuffinthis.length == 0)
			return "<span style=\"color: #ff3333\">Warning: No test items have been set for test <b>"+ testspec.getFriendlyName() + "</b>.</span> " + test;
		else if (stuffinthis.length == 1) {
			IPlugin plugin = Boot.getPlugins().getPlugin(stuffinthis[0]);
			return "Test <b>" + testspec.getFriendlyName() + "</b> consists of a " + (plugin == null ? "" : plugin.getAgentTestFriendlyName()) + " test. " + test;
		} else {
			StringBuffer w = new StringBuffer("Test <b>" + testspec.getFriendlyName() + "</b> consists of ");
			for (int lp = 0; stuffinthis != null && lp < stuffinthis.length; lp++) {
				if (lp > 0 && lp < stuffinthis.length - 1)
					w.append(", ");
				else if (lp > 0 && lp == stuffinthis.length - 1)
					w.append(" and ");
				IPlugin plugin = Boot.getPlugins().getPlugin(stuffinthis[lp]);
				w.append(plugin == null ? "[unknown]" : plugin.getAgentTestFriendlyName());
			}
			w.append(" tests. " + test);
			return w.toString();
		}
	}
}
