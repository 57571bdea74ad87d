package priravik.server;
import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable 
{
	// Member Data
	//------------
	private ServerSession m_session;
	private PriraVik m_server;

	private int doDownloadCustomPage(Vector results, KeyValueLine postParams)
	{
		String hostHeader = getHeaderValue("Host");
		if (hostHeader == null) hostHeader = m_server.getBindAddress();
		if (hostHeader == null || "any/all".equals(hostHeader)) hostHeader = "127.0.0.1";
		String codeBase = "http://" + hostHeader;
		
		String logoUrl = postParams.get("logourl"); 

		return sendHeaderBody(200, results, "text/html", 
			getCustomPage(postParams.get("title"), logoUrl, postParams.get("appletconfig"), codeBase));
	}
	
	private String getCustomPage(String title, String logoUrl, String appletConfig, 
														String codeBase)
	{	
		if ("default".equals(appletConfig) || null == appletConfig)
		{
			appletConfig = "";
		}
		else
		{
			appletConfig = "<param name=\"config\" value=\"" + HTML.xsssafe(appletConfig, "fv") + "\"/>";
		}
		
		if (null == codeBase || "".equals(codeBase.trim()))
		{
			codeBase = "";
		}
		else
		{
			codeBase = " codebase=\"" + HTML.xsssafe(codeBase, "fv") + "\"";
		}
		
		if (null == logoUrl || "".equals(logoUrl.trim()))
		{
			logoUrl = "";
		}
		else
		{
			logoUrl = "<img src=\"" + HTML.xsssafe(logoUrl, "fv") + "\" alt=\"Company Logo\"/>";
		}
		
		if (title != null)
		{
			title = HTML.xsssafe(title, "fv");
		}
		
		String pageTitle = title;
		if (null == pageTitle || "".equals(pageTitle.trim()))
		{
			pageTitle = Boot.appFamily() + " Connection Test"; 
		}
		
		return HTML.getTemplate(this, "custompage.html",
								new String[] { "LOGO", "TITLE", "PAGETITLE", "APPLETCONFIG", "CODEBASE" },
								new String[] { logoUrl, title, pageTitle + "", appletConfig, codeBase } );
	}
	
	private int doPublishWizard(Vector results, KeyValueLine postParams, KeyValueLine resultRow)
	{
		// Pre-fill in any values from existing database records
		// -----------------------------------------------------
		Enumeration enumx = (resultRow == null ? null : resultRow.keys());
		while (enumx != null && enumx.hasMoreElements())
		{
			String next = (String) enumx.nextElement();
			postParams.set(next, resultRow.get(next));
		}
		
		// Pre-fill in any pass-through values
		//------------------------------------
		String passthrough = postParams.get("passthrough");
		StringTokenizer stok = (passthrough == null ? null : new StringTokenizer(passthrough, "&?"));
		while (stok != null && stok.hasMoreTokens())
		{
			String next = stok.nextToken();
			
			int equalsPos = next.indexOf('=');
			if (equalsPos > 0)
			{
				String ptKey = httpDecode(next.substring(0, equalsPos));
				if (postParams.get(ptKey) == null) postParams.set(ptKey, httpDecode(next.substring(equalsPos + 1)));
			}
		}
		
		// Work out which step to go to
		//-----------------------------
		int step = (int) postParams.get("step", 1L);
		String type = postParams.get("type", "-").toLowerCase();
		
		if (step == 1) return doPublishWizardStep1(results, postParams);
		else if (step == 2) return doPublishWizardStep2(results, postParams);
		else if (step == 3 && "ra".equals(type)) return doPublishWizardStep3RA(results, postParams);
		else if (step == 3) return doPublishWizardStep3Applet(results, postParams);
		else if (step == 4 && "ra".equals(type)) return doPublishWizardStep4RA(results, postParams);
		else if (step == 4) return doPublishWizardStep4Applet(results, postParams);
		else if (step == 5) return doPublishWizardStep5(results, postParams);
		else return sendNotFound(results);
	}
	
	private int doPublishWizardStep1(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", 0L);
		
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_1.html",
				new String[] { "NEXTSTEP", "FIXEDTESTID" },
				new String[] 
				{
					(testSpecId != 0 ? "3" : "2"),
					(testSpecId != 0 ? "&testspecid=" + testSpecId : "")
				}));
	}
	
	private int doPublishWizardStep2(Vector results, KeyValueLine postParams)
	{
		String type = HTML.xsssafe(postParams.get("type", "-").toLowerCase(), "fv");

		Plugins plugins = Boot.getPlugins();
		
		// Custom tests
		//-------------
		TestSpec[] customTests = Boot.getTestSpecs(false).getTestSpecs(false, false);
		
		StringBuffer customTestHTML = new StringBuffer();
		customTestHTML.append("<table>");
		
		// HTML tables are printed a row at a time, so the tests are laid out
		// column-first over a padded grid of a fixed number of columns.
		int ciCols = 3; 
		int cienofrecordsmultiple = (customTests.length % ciCols == 0 ? customTests.length : 
							customTests.length + (ciCols - customTests.length % ciCols));
		for (int pos=0; customTests != null && pos<cienofrecordsmultiple; pos++)
		{
			int list = (pos + (cienofrecordsmultiple * (pos%ciCols))) / ciCols;
			TestSpec customTest = (list >= customTests.length ? null : customTests[list]);

			if (pos % ciCols == 0) customTestHTML.append("<tr>");
			if (customTest != null)
			{
				String[] pluginNames = customTest.getPluginNames();
				String pluginList = "";
				for (int j=0; j<pluginNames.length; j++)
				{
					IPlugin plugin = plugins.getPlugin(pluginNames[j]);
					if (plugin != null)
					{
						pluginList = (pluginList.length() == 0 ? "" : pluginList + " / ") + 
																			plugin.getShortDisplayName();
					}
				}
				if (pluginList.length() > 0) pluginList = " (" + pluginList + ")";
				
				customTestHTML.append("<td style=\"min-width: 23em;\">");
				customTestHTML.append("<p class=\"customhead\">&middot; <a href=\"" + 
					"/myspeed/admin/publishwizard?step=3&type=" + type + "&testspecid=" + customTest.getTestSpecId() +
					"\">" + customTest.getFriendlyName() + "</a></p>");
				customTestHTML.append("<p class=\"customdetail\">" + pluginList + "</p>");
				customTestHTML.append("</td>");
			}
			else
			{
				customTestHTML.append("<td>&nbsp;</td>");
			}
			if (pos % ciCols == ciCols-1) customTestHTML.append("</tr>");
		}
		customTestHTML.append("</table>");

		
		// Predefined tests
		//-----------------
		IPlugin map[] = plugins.getPlugins();
		
		StringBuffer sb2 = new StringBuffer();
		for (int i=0; map != null && i<map.length; i++)
		{
			if (map[i].isEnabled() && map[i].isAppletTestable())
			{
				String href = "/myspeed/admin/publishwizard?step=3&type=" + type + "&testspecid=-"+map[i].getDatabaseMask();
				
				sb2.append("\t<div class=\"choosetest\" style=\"float: left;\" onClick=\"window.location='" + href + "'\">");
				sb2.append("\t<div class=\"choosetestimg\"><a href=\""+href+"\"><img src=\"/myspeed/test"+map[i].getName()+".gif\"/></a></div>");
				sb2.append("\t<span class=\"choosetesttext\">"+map[i].getShortDisplayName()+"</span>");
				sb2.append("\t</div>");
			}
		}
		
		// Print it all out
		//-----------------
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_2.html",
				new String[] { "PASSTHROUGH", "TYPE", "APPLETRA", "PREDEFINEDTESTS", "CUSTOMTESTS" },
				new String[] { getPassThrough(postParams, new String[] { "step" }), type, 
					("ra".equals(type) ? "RA" : "applet"), sb2.toString(), customTestHTML.toString() }));
	}
	
	private int doPublishWizardStep3RA(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		
		return sendHeaderBody(200, results, "text/html",
			HTML.getTemplate(this, "admin_publishwizard_3ra.html",
				new String[] { "TESTSPECID" },
				new String[] { "" + testSpecId }));
	}
	
	private int doPublishWizardStep3Applet(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		String appletConfig = postParams.get("appletconfig", null);
		
		String template0 = postParams.get("template0");
		template0 = ("-".equals(template0) ? null : template0);
		short topTemplate = -1;
		
		// Collect the templates already chosen so the page can show them
		StringBuffer chosenTemplates = new StringBuffer();
		
		// Find out the default template (where a page test)
		// -------------------------------------------------
		addChosen(chosenTemplates, postParams, null, (template0==null ? true : false));
		if (template0 == null) topTemplate = 0;
		
		// Get the plugin templates chosen
		// -------------------------------
		if (appletConfig == null) // only fill in the plugin templates when no applet config is given
		{
			// Get the details of the current test config
			TestSpec testSpec = Boot.getTestSpecs(false).getTestSpec(testSpecId);
			String[] aPluginNames = testSpec.getPluginNames();
			
			for (int i=0; aPluginNames != null && i<aPluginNames.length; i++)
			{
				IPlugin plugin = Boot.getPlugins().getPlugin(aPluginNames[i]);
				
				short dbMask = plugin.getDatabaseMask();
				String thisTemplate = postParams.get("template"+dbMask);
				thisTemplate = ("-".equals(thisTemplate) ? null : thisTemplate);
				if (thisTemplate == null && topTemplate < 0) topTemplate = dbMask;
				
				if (thisTemplate != null || topTemplate == dbMask)
				{
					addChosen(chosenTemplates, postParams, plugin, (thisTemplate==null ? true : false));
				}
			}
		}
		
		if (topTemplate < 0) 
		{
			// If we have all our templates chosen, skip to the next step
			return sendRedirect(results, webDir() + "/admin/publishwizard?step=4&" +
									getPassThrough(postParams, new String[] { "step" }));
		}
		
		short pluginMask = topTemplate;
		IPlugin currentPlugin = (pluginMask <= 0 ? null : Boot.getPlugins().getPlugin((short) pluginMask));
		PublishTemplate[] templates = Boot.getPublishTemplates().getPublishTemplates(pluginMask);
		
		// Register each available template with the page script
		StringBuffer initTemplateJS = new StringBuffer();
		for (int i=0; templates != null && i<templates.length; i++)
		{
			initTemplateJS.append("addTemplate('" + templates[i].getPublishTemplateId() + "', '" + 
				templates[i].getOption("thumbnail", "testspeed.gif") +
			"', '" +  templates[i].getOption("bigthumbnail", "") + "', '" +
				templates[i].getPublishTemplateId() + "', '" + templates[i].getName() + "', '" + 
				templates[i].getDescription() + "');" + "\r\n");
		}
		
		// Applet config options
		// ---------------------
		String[] appletConfigs = AppletConfig.getConfigs();
		StringBuffer appletConfigsOptions = new StringBuffer();
		for (int i=0; appletConfigs != null && i<appletConfigs.length; i++)
		{
			appletConfigsOptions.append("<option value=\"" + appletConfigs[i] + "\">" + appletConfigs[i] + 
																			"</option>");
		}
		
		String applyString = (currentPlugin == null ? "Web page templates" :
							"Templates for " + currentPlugin.getDisplayName() + " test");
		
		return sendHeaderBody(200, results, "text/html",
			HTML.getTemplate(this, "admin_publishwizard_3applet.html",
				new String[] { "PASSTHROUGH", "PAGENAME", "TEMPLATEAPPLIESTO", "TEMPLATESINIT", 
											"CHOSENINIT", "APPLETCONFIGOPTIONS", "APPLETCONFIGCOMMENTSTART", "APPLETCONFIGCOMMENTEND" },
				new String[] 
				{
					getPassThrough(postParams, new String[] { "step" }),
					applyString,
					(pluginMask > 0 ? pluginMask + "" : "0"),
					initTemplateJS.toString(),
					chosenTemplates.toString(),
					appletConfigsOptions.toString(),
					(currentPlugin == null ? "<!--" : ""),
					(currentPlugin == null ? "-->" : "")
				}));
	}
	
	private static void addChosen(StringBuffer sb, KeyValueLine equalityCheck, IPlugin plugin, 
								boolean clear)
	{
		String pluginName = (plugin == null ? "Page" : plugin.getShortDisplayName());
		short pluginMask = (plugin == null ? 0 : plugin.getDatabaseMask());
		String chosen = (clear ? null : equalityCheck.get("template" + pluginMask));
		
		PublishTemplate template = (chosen == null ? null : Boot.getPublishTemplates().getPublishTemplate(chosen));
		if (template != null)
		{
			sb.append("addChosen('" + pluginName + "', '" + template.getName() + "', " + 
					"'/testspeed.gif', " + pluginMask + ", true);");
		}
		else
		{
			sb.append("addChosen('" + pluginName + "', '[Not yet chosen]', " + 
					"'/testspeed.gif', " + pluginMask + ", false);");
		}
	}
	
	private int doPublishWizardStep4RA(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		Agent chosenAgent = null;
		try { chosenAgent = Boot.getAgents(false).getAgent(postParams.get("agentid")); }
		catch (Exception e) {}
		
		String serverUrl = getHostHeader();
		
		boolean hideAppletCommentOut = (chosenAgent == null);
		
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_4ra.html",
				new String[] { "PASSTHROUGH", "TESTSPECID", "SERVERURL", 
								"PAGENAMECOMMENTSTART", "PAGENAMECOMMENTEND" },
				new String[] 
				{
					getPassThrough(postParams, new String[] { "step" }),
					"" + testSpecId,
					serverUrl,
					(hideAppletCommentOut ? "" : "<!--"),
					(hideAppletCommentOut ? "" : "-->")
				}));
	}
	
	private int doPublishWizardStep4Applet(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		String serverUrl = getHostHeader();

		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_4applet.html",
				new String[] { "PASSTHROUGH", "TESTSPECID", "SERVERURL" },
				new String[] 
				{
					getPassThrough(postParams, new String[] { "step" }),
					"" + testSpecId,
					serverUrl
				}));
	}
	
	private int doPublishWizardStep5(Vector results, KeyValueLine postParams)
	{
		Publications publications = Boot.getPublications(true);
		
		// Look up if a publication exists with this name
		//-----------------------------------------------
		boolean servelocal = !("no".equals(postParams.get("servelocal", "").toLowerCase()));
		String url = postParams.get("url", "").toLowerCase().replace(' ', '_');
		String error = null;
		
		if (servelocal && publications.getPublicationAtURL(url) != null)
		{
			if (!"yes".equals(postParams.get("confirmoverwrite")))
			{
				return sendHeaderBody(200, results, "text/html", 
					HTML.getTemplate(this, "admin_publishwizard_5overwrite.html",
						new String[] { "URL", "PASSTHROUGH" },
						new String[] { url, getPassThrough(postParams, new String[] { "step" }) }));
			}
		}
		
		// Actually create the publication
		//--------------------------------
		String id = new Random().nextLong() + "";
		
		if (!publications.createPublicationFromWeb(postParams, url, 
			"yes".equals(postParams.get("rootredir"))))
		{
			error = "Another user is currently creating the same publication";
		}
		else
		{
			m_session.data.put("publish-"+id, publications);
		}
		
		if (error != null)
		{
			return sendHeaderBody(200, results, "text/html", 
				HTML.getTemplate(this, "admin_publishwizard_5error.html",
					new String[] { "URL", "PASSTHROUGH", "ERROR" },
					new String[] { url, getPassThrough(postParams, new String[] { "step" }), error }));
		}
		
		// Otherwise, send the user to the 'wait' page while we build the publication
		//----------------------------------------------------------------------------
		boolean ra = "ra".equals(postParams.get("type", "-").toLowerCase());
		
		return sendRedirect(results, webDir()+"/admin/publishcomplete?id="+id+
									"&url="+URLEncoder.encode(url)+
									"&servelocal="+(servelocal ? "yes" : "no")+
									"&ra=" + (ra ? "yes" : "no"));
	}
	
	private int doPublishWizardComplete(Vector results, KeyValueLine postParams)
	{
		String id = postParams.get("id");
		boolean servelocal = !("no".equals(postParams.get("servelocal", "").toLowerCase()));
		boolean ra = !("no".equals(postParams.get("ra", "").toLowerCase()));
		String url = postParams.get("url", "").toLowerCase().replace(' ', '_');
		
		Publications publications = (Publications) m_session.data.get("publish-"+id);
		if (publications == null) return sendNotFound(results);
		
		if (!publications.isCreateComplete())
		{
			return sendHeaderBody(200, results, "text/html", 
				HTML.getTemplate(this, "admin_publishwizardcomplete_wait.html"));
		}
		
		//-----------------------------
		// Creation has finished
		
		String error = publications.getCreateError();
		String hostHeader = getHostHeader();
		
		if (error != null)
		{
			// We got an error
			//----------------
			return sendHeaderBody(200, results, "text/html",
				HTML.getTemplate(this, "admin_publishwizardcomplete_error.html",
					new String[] { "URL", "PASSTHROUGH", "ERROR" },
					new String[] { url, getPassThrough(postParams, new String[] { "step" }), error }));
		}
		else
		{
			// Successful, so generate what we need
			//-------------------------------------
			File pageFile = publications.getCreatePageFile();
			return sendHeaderBody(200, results, "text/html",
				HTML.getTemplate(this, "admin_publishwizard_5.html",
					new String[] 
					{	
						"PAGEURL", "PAGETYPE", "PAGEURLCOMMENTSTART", "PAGEURLCOMMENTEND",
						"PUBLICATIONID", "NOPAGEFILECOMMENTSTART", 
							"NOPAGEFILECOMMENTEND", "PAGEFILE" 
					},
					new String[] 
					{
						"http://" + hostHeader + "/" + url,
						(ra ? "Remote Agent Download Page" : "Connection Test Page"),
						(servelocal ? "" : "<!--"),
						(servelocal ? "" : "-->"),
						"" + publications.getCreatePubId(),
						(pageFile == null ? "<!--" : ""),
						(pageFile == null ? "-->" : ""),
						pageFile + ""
					}));
		}
	}
	
	private static String getPassThrough(KeyValueLine were, String[] dontInclude)
	{
		Enumeration enumx = (were == null ? null : were.keys());
		StringBuffer sb = new StringBuffer();
		while (enumx != null && enumx.hasMoreElements())
		{
			String key = enumx.nextElement().toString();
			
			boolean okToAdd = true;
			for (int i=0; okToAdd && dontInclude != null && i<dontInclude.length; i++)
			{
				if (key.equalsIgnoreCase(dontInclude[i])) okToAdd = false;
			}
			
			if (okToAdd) 
			{
				sb.append((sb.length() > 0 ? "&" : "") + 
								URLEncoder.encode(key) + "=" + 
								URLEncoder.encode(were.get(key)));
			}
		}
		
		return sb.toString();
	}
	
	private int doPublishToExisting(Vector results, KeyValueLine getParams)
	{
		StringBuffer selConfigBuff = new StringBuffer("<select name=\"appletconfig\" id=\"appletconfig\">");
		
		String[] appletConfigs = AppletConfig.getConfigs();
		for (int i=0; appletConfigs != null && i<appletConfigs.length; i++)
		{
			String sSel = ("default".equals(appletConfigs[i]) ? " selected" : "");
			selConfigBuff.append("<option value=\""+appletConfigs[i]+"\""+sSel+">"+appletConfigs[i]+"</option>");
		}
		selConfigBuff.append("</select>");
		
		// ------------
		
		StringBuffer selTestBuff = new StringBuffer("<select name=\"testconfig\" id=\"testconfig\">");
		TestSpec[] testSpecs = Boot.getTestSpecs(false).getTestSpecs(false, false);
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		
		boolean defaultSelected = true;
		for (int i=0; plugins != null && i<plugins.length; i++)
		{
			String sSel = (defaultSelected ? " selected" : "");
			if (plugins[i].isAppletTestable())
			{
				selTestBuff.append("<option value=\"-"+plugins[i].getDatabaseMask()+"\""+sSel+">"
					+plugins[i].getShortDisplayName()+"</option>");
				defaultSelected = false;
			}
		}
		for (int i=0; testSpecs != null && i<testSpecs.length; i++)
		{
			selTestBuff.append("<option value=\""+testSpecs[i].getTestSpecId()+"\">"
				+testSpecs[i].getFriendlyName()+"</option>");
		}
		selTestBuff.append("</select>");
		
		// ------------
		
		
		String hostHeader = getHeaderValue("Host");
		if (hostHeader == null)
		{
			hostHeader = m_server.getBindAddress();
		}
		if (hostHeader == null || "any/all".equals(hostHeader))
		{
			hostHeader = "127.0.0.1"; // fallback
		}
		
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishtoexisting.html",
				new String[] { "APPLETCONFIGSELECT", "TESTSELECT", "CODEBASE" },
				new String[] { selConfigBuff.toString(), selTestBuff.toString(), hostHeader } ));
	}

	private int doPublishZipDownload(Vector results, String path, KeyValueLine getParams)
	{
		int startPos = (webDir() + "/admin/publishdownload/").length(); 
		String relPath = path.substring(startPos);
		
		int slashPos = relPath.indexOf('/');
		String pubId = (slashPos <= 0 ? null : relPath.substring(0, slashPos));
		
		Publication pub = (pubId == null ? null : Boot.getPublications(false).getPublication(pubId));
		byte[] data = (pub == null ? null : pub.getZipData(getHostHeader(true)));
		
		if (data == null) return sendNotFound(results);
		
		return sendHeaderBody(200, results, "application/zip", data);
	}
}
