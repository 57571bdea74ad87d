package priravik.server;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MySpeedClient implements Runnable {
	
	private InputStream m_in;
	
	private ServerSession m_session;
	
	
	
	private int doNewAlert(final Vector inHeaders, final KeyValueLine body) {
		if (!Boot.isLicenseAlerting())
			return sendRedirect(inHeaders, webDir() + "/admin/notlicensed?feature=alerting");
		String alertName = body.get("name");
		
		Alerts t = Boot.getAlerts(true);
		Alert result = t.createAlert(alertName==null? "New Alert" : alertName);
		if (result==null)
			return sendRedirect(inHeaders, webDir()+ "/admin/alertselect");
		
		return sendRedirect(inHeaders, t.save(m_session, webDir()+ "/admin/alertselect", webDir()+ "/admin/alert?id=" + result.getId()).redirect);
	}
	
	private int doGetTestEmail(final Vector inHeaders, final KeyValueLine parseMap) {
		GlobalSettings settings = Boot.getGlobalSettings(false);
		String smtpServer = settings.getAlertMailServer();
		String smtpUser = settings.getAlertMailUser();
		return sendHeaderBody(200, inHeaders, "text/html",
				HTML.getTemplate(this, "admin_testemail.html", 
						new String[]{"SMTPSERVER", "SMTPUSER"},
						new String[]{(smtpServer==null? "<not configured>" : smtpServer), (smtpUser==null? "<not configured>" : smtpUser) }));
	}
	private int doPostTestEmail(final Vector inHeaders, final KeyValueLine args) throws IOException {
		String emailTo = args.get("emailto");
		if (emailTo==null || emailTo.trim().equals(""))
			return sendHeaderBody(200, inHeaders, "text/plain", "ERR/Please enter an email address");
		
		GlobalSettings settings = Boot.getGlobalSettings(false);
		sendHeader(200, inHeaders, -1, "text/plain");
		String rslt = new SendEmail(settings.getAlertMailServer(), settings.isAlertMailServerSecure(), settings.getAlertMailUser(), settings.getAlertMailPassword(), 
                                     new String[]{ emailTo }, null, settings.getAlertMailFrom(), Boot.appName()+" Test Email",
                                     "This email confirms that "+Boot.appName()+" is correctly configured for sending email alerts."+
                                     "\nServer:  " + Boot.appNameEdition() +
                                     "\nVersion: " + Boot.appVer() + " (build " + Boot.build() + ")", 30000).
          doSendEmail();
        Boot.appLog("doPostTestEmail to " + settings.getAlertMailServer() + " rslt=" + (rslt==null ? "OK" : "ERR:" + rslt));

        println(rslt==null ? "OK" : "ERR/" + rslt);
        flushOutput();
		
        // Drain any remaining input, then close the connection
        while (m_in.available() > 0)
        	m_in.read();
        closeSocket();
		
		return 200;
	}
	
	private int doEmailTemplateSelect(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
		
        StringBuffer html = new StringBuffer();
		String[] names = Email.getTemplateNames();
		html.append("<table>");
		for (int i=0; i<names.length; ++i) {
			html.append("<tr><td>"+names[i] + "</td><td>"+ 
                        "(<a href=\""+webDir()+"/admin/emailtemplate?name="+names[i]+"\">modify</a>)");
			if (!"default".equals(names[i]))
				html.append(" (<a href=\""+webDir()+"/admin/deleteemailtemplate?name="+names[i]+"\">delete</a>)</td></tr>\r\n");
		}
		html.append("</table>");
		
		return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_emailtemplateselect.html", 
                                               new String[]{"EMAILSTABLE"}, 
                                               new String[]{html.toString()}));
	}
	private int doDeleteEmailTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(body.get("name"));
        if (name==null)
            return sendNotFound(inHeaders);
        
        String confirm = body.get("confirm");
        if ("yes".equals(confirm) && !"default".equals(name)) {
            Email.deleteTemplate(name);
            
			return sendRedirect(inHeaders, webDir()+ "/admin/emailtemplateselect");
        } else {
            return sendHeaderBody(200, inHeaders, "text/html",
                                  HTML.getTemplate(this, "admin_deleteemailtemplate.html",
                                                   new String[]{"EMAILNAME"}, 
                                                   new String[]{name}));
        }
    }
	private int doGetEmailTemplate(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(parseMap.get("name"));
        return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_emailtemplate.html", 
                                               new String[]{"EMAILNAME", "EMAILTEXT"},
                                               new String[]{name, Email.getTemplate(name)}));
    }
	private int doPostEmailTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        Email.modifyTemplate(Email.toTemplateName(body.get("name")), body.get("text"));
                               
        return sendRedirect(inHeaders, webDir()+ "/admin/emailtemplateselect");
    }
    private int doNewEmailTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String result = Email.toTemplateName(body.get("name"));
        Email.modifyTemplate(result, "");
        
		return sendRedirect(inHeaders, webDir()+ "/admin/emailtemplate?name=" + result);
	}

	private int doSnmpTemplateSelect(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
		
        StringBuffer html = new StringBuffer();
		String[] names = SNMPTrap.getTemplateNames();
		html.append("<table>");
		for (int i=0; i<names.length; ++i) {
			html.append("<tr><td>"+names[i] + "</td><td>"+ 
                        "(<a href=\""+webDir()+"/admin/snmptemplate?name="+names[i]+"\">modify</a>)");
			if (!"default".equals(names[i]))
				html.append(" (<a href=\""+webDir()+"/admin/deletesnmptemplate?name="+names[i]+"\">delete</a>)</td></tr>\r\n");
		}
		html.append("</table>");
		
		return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_snmptemplateselect.html", 
                                               new String[]{"SNMPTABLE"}, 
                                               new String[]{html.toString()}));
	}
	private int doDeleteSnmpTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(body.get("name"));
        if (name==null)
            return sendNotFound(inHeaders);
        
        String confirm = body.get("confirm");
        if ("yes".equals(confirm) && !"default".equals(name)) {
			SNMPTrap.deleteTemplate(name);
            
			return sendRedirect(inHeaders, webDir()+ "/admin/snmptemplateselect");
        } else {
            return sendHeaderBody(200, inHeaders, "text/html",
                                  HTML.getTemplate(this, "admin_deletesnmptemplate.html",
                                                   new String[]{"SNMPNAME"}, 
                                                   new String[]{name}));
        }
    }
	private int doGetSnmpTemplate(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(parseMap.get("name"));
        return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_snmptemplate.html", 
                                               new String[]{"SNMPNAME", "SNMPTEXT"},
                                               new String[]{name, SNMPTrap.getTemplate(name)}));
    }
	private int doPostSnmpTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        SNMPTrap.modifyTemplate(SNMPTrap.toTemplateName(body.get("name")), body.get("text"));
                               
        return sendRedirect(inHeaders, webDir()+ "/admin/snmptemplateselect");
    }
    private int doNewSnmpTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String result = SNMPTrap.toTemplateName(body.get("name"));
        SNMPTrap.modifyTemplate(result, "");
        
		return sendRedirect(inHeaders, webDir()+ "/admin/snmptemplate?name=" + result);
	}

    private int doGetRTAConfig(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=anyrta");
        
        Boot.getAgentInstances(false).updateConnectedInstances();
        Agents agents = Boot.getAgents(false);
        Agent[] raAgents = agents==null ? null : agents.getAgents();
        final Agent localRAA = agents==null ? null : agents.getLocalAgent(false);
        Util.sortMCSObject(raAgents);
        
        // RANAMESARRAY, RAPUBLISHURLSARRAY, RANUMCLIENTSARRAY, RAIDSARRAY
        StringBuffer ids = new StringBuffer("Array(");
        StringBuffer publishURLs = new StringBuffer("Array(");
        StringBuffer numClients = new StringBuffer("Array(");
        StringBuffer names = new StringBuffer("Array(");
        StringBuffer cats = new StringBuffer("Array(");
        StringBuffer catsUsed = new StringBuffer("Array(");
        
        StringBuffer serverList = new StringBuffer("<option value=\"-\">[None]</option>");
        
        Publications ps = Boot.getPublications(false);
        GlobalSettings settings = Boot.getGlobalSettings(false);
        String serverRTAId = settings.getLocalAgentRTAId();
        
        int j=0;
        for (int i=0; raAgents!=null && i<raAgents.length; ++i) {
			String id = raAgents[i].getAgentId();
			// The local agent is not listed
			if (localRAA!=null && id.equals(localRAA.getAgentId()))
				continue;
            serverList.append("<option value=\""+escapeHtml(id)+"\" "+ (serverRTAId!=null && serverRTAId.equals(id) ? "selected" : "") +">" + escapeHtml(raAgents[i].getFriendlyName()) + "</option>");
            
            Publication[] psWithRA = ps.getPublicationsForRA(id);
            String url = "-";
            if (psWithRA!=null && psWithRA.length > 0) {
                url = psWithRA[0].getUrl();
                if (url!=null && !url.startsWith("/")) url = "/" + url;
            }
            final AgentInstances instances = Boot.getAgentInstances(false);
            int h = instances.getNumConnectedInstancesOf(id);
            
			String sep = (j++==0 ? "" : ",");
            ids.append(sep + "'"+raAgents[i].getAgentId()+"'");
            String friendlyName = raAgents[i].getFriendlyName();
            names.append(sep + "'"+ (friendlyName==null ? "-" : friendlyName.replace('\'','"')) +"'");
            publishURLs.append(sep + "'"+ (url==null ? "-" : url.replace('\'', '"')) +"'");
            int requiredCatsPerInstance = CATLicenses.getNumLicensesRequired(raAgents[i]);
            numClients.append(sep + h);
            cats.append(sep + requiredCatsPerInstance);
            catsUsed.append(sep + (h * requiredCatsPerInstance));
        }
        
        ids.append(")");
        names.append(")");
        publishURLs.append(")");
        numClients.append((numClients.length()<=6 ? "" : ",") + "0)");
        cats.append((cats.length()<=6 ? "" : ",") + "0)");
        catsUsed.append((catsUsed.length()<=6 ? "" : ",") + "0)");
            
        // CatUsage
        int catTotal = Boot.getLicenseNumRATests();
        int catsInUse = Boot.getCatLicenses().getLicensesUsed();
        int catsInUseEff = Math.min(catTotal, catsInUse);
        String catUsage;
        if (catsInUseEff > catTotal*0.9 || (catsInUseEff > 1 && catTotal-catsInUseEff<=1) )
            catUsage = "<span style=\"font-weight: bolder; color: #a00\">Warning: You are using " + catsInUseEff 
            + " of your " + catTotal  + " CAT license" + s(catTotal) + "</span>";
        else
            catUsage = "You are using " + catsInUseEff + " of your " + catTotal  + " CAT license" + s(catTotal);
        
		return sendHeaderBody(200, inHeaders, "text/html",
                HTML.getTemplate(this, "admin_rtaconfig.html", 
                new String[]{"CATLICENSEUSAGE", "RANAMESARRAY", "RAPUBLISHURLSARRAY", "RANUMCLIENTSARRAY", "RALICENSESPERCLIENTARRAY", "RAIDSARRAY", "RANUMLICENSESARRAY", "RASERVERLIST"}, 
                 new String[]{catUsage, names.toString(), publishURLs.toString(), numClients.toString(), cats.toString(), ids.toString(), catsUsed.toString(), serverList.toString()}));
	}
    
	private int doGetRTACats(final Vector inHeaders, final KeyValueLine parseMap) {
        final String tableHead = "<td class=\"cattablehead\">";
        final String cellStart = "<td class=\"cattablecell\">";
        final String catStart = "<td class=\"cattablecell catnum";
        final String catEnd = "</td>";
        StringBuffer items = new StringBuffer("<table cellspacing=\"0\" class=\"cattable\"><tr>"+tableHead+"Agent Instance</td>"+
        tableHead+"CATs Required</td>"+tableHead+"CATs Granted</td></tr>");
        int grandTotal = 0;
        int totalCatLicsUsed = 0;
        
        // Re-compute CAT status info before reporting it
        final CATLicenses catLicenses = Boot.getCatLicenses();
        if (catLicenses!=null)
            catLicenses.refreshLicenses();
        
        final Agents agents = Boot.getAgents(false);
        final AgentInstances instances = Boot.getAgentInstances(false);
        final Agent[] agentList = (agents==null||instances==null ? null:agents.getAgents());
        for (int i=0; agentList!=null&&i<agentList.length; ++i) {
            final AgentInstance[] clients = instances.getInstancesOf(agentList[i].getAgentId());
            for (int j=0; clients!=null&&j<clients.length; ++j) {
                if (clients[j].getLastConnectionTime() > 0) {

                    // Print instance/service name of agent
                    final int numCATsGranted = catLicenses==null ? 0 : catLicenses.getGrantedLicensesFor(clients[j]);
                    final int numCATsRequired = CATLicenses.getNumLicensesRequired(clients[j]);

                    items.append("<tr>");
                    items.append(cellStart + escapeHtml(agentList[i].getFriendlyName()) + " / " + escapeHtml(clients[j].getFriendlyName()) + catEnd);
                    items.append(catStart + "\">" + numCATsRequired + catEnd);
                    items.append(catStart + (numCATsRequired > numCATsGranted ? " catunavail" : " catavail") + "\">" + numCATsGranted + catEnd);
                    items.append("</tr>");

                    // Maintain Totals
                    grandTotal += numCATsGranted;
                    totalCatLicsUsed += numCATsRequired;
                }
            }
        }
        
        items.append("<tr>");
        items.append("<td class=\"cattablecell cattotal \"><b>TOTAL</b>" + catEnd);
        items.append("<td class=\"cattablecell cattotal catnum\">" + totalCatLicsUsed + catEnd);
        items.append("<td class=\"cattablecell cattotal catnum" + (totalCatLicsUsed > grandTotal ? " catunavail" : " catavail") + "\">" + grandTotal + catEnd);
        items.append("</tr></table>");
        
        int licenseCats = Boot.getLicenseNumRATests();
        int catsLeft = Math.max(0, licenseCats - grandTotal);
        return sendHeaderBody(200, inHeaders, "text/html",
                HTML.getTemplate(this, "admin_rtacats.html", 
                new String[]{"CATSTABLE", "LICENSECATS", "CATSAVAILABLE"}, 
                new String[]{items.toString(), ""+licenseCats, ""+catsLeft}));
	}
    
	private int doRTADelete(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=anyrta");

        final String agentImplId = parseMap.get("rtaid");
        
        final Agents agents = Boot.getAgents(true);
        final AgentInstances instances = Boot.getAgentInstances(false);
		final Agent raa = (agentImplId==null ? null : agents.getAgent(agentImplId));

        if (raa==null) 
            return sendNotFound(inHeaders);

		final String confirm = parseMap.get("confirm");
        if (!"yes".equals(confirm)) {
            return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_rtadelete.html",
                                               new String[]{"RTAID", "FRIENDLYNAME", "NUMTESTS", "NUMINSTANCES"}, 
                                               new String[]{escapeHtml(agentImplId), escapeHtml(raa.getFriendlyName()),
                                                            raa.getTests().length+"", instances.getInstancesOf(agentImplId).length+""}));
            
        } else {
            agents.deleteAgent(agentImplId);
            
			return sendRedirect(inHeaders, agents.save(m_session, webDir()+"/admin/rtaconfig", webDir()+"/admin/rtaconfig").redirect);
		}
    }
	private static String escapeHtml(final String s) {
		if (s==null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i<s.length(); ++i) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	private int doGetRTACreate(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=remoteagent");
        
		if (Boot.getGlobalSettings(false).isRTAUseWizard())
			return sendRedirect(inHeaders, webDir()+ "/admin/rtacreatewizard");

		return sendHeaderBody(200, inHeaders, "text/html", HTML.getTemplate(this, "admin_rtacreate.html"));
	}
	private int doGetRTACreateWizard(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=remoteagent");
        
		return sendHeaderBody(200, inHeaders, "text/html", HTML.getTemplate(this, "admin_rtacreatewizard.html"));
	}
	private int doPostRTACreate(final Vector inHeaders, final KeyValueLine parseMap, final KeyValueLine body) {
		final String friendlyName = body.get("friendlyname");
		final boolean asService = "yes".equals(body.get("installservice"));
		final boolean visibleWindow = "yes".equals(body.get("appletvis"));
        final boolean runNow = "yes".equals(body.get("createtest"));
		final boolean continuous = "yes".equals(body.get("continuous"));
		final int connectOffset = Util.parseInt(body.get("connectinterval"), 180);
        
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=remoteagent");
		
        final Agents agents = Boot.getAgents(true);
        final Agent result = (friendlyName!=null && !"".equals(friendlyName) ? agents.createAgent(friendlyName, null, visibleWindow, asService, connectOffset, continuous) : null);
        if (result==null) {
            return sendRedirect(inHeaders, webDir()+ "/admin/rtaconfig");
            
        } else {
            final String url = webDir() + (runNow ? "/admin/rtatestmodify?nopause=yes&rtaid="+result.getAgentId()+"&testtype="+(continuous ? "continuous" : "finite") : "/admin/rtamodify?rtaid="+result.getAgentId());
            
			return sendRedirect(inHeaders, agents.save(m_session, webDir()+ "/admin/rtaconfig", url).redirect);
        }
    }
	
}
