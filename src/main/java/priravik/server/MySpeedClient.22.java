package priravik.server;

import java.util.Vector;

// This file shows part of the class MySpeedClient. This part builds the report template and
// template selection pages, and the scripts and markup they use.
// Members used here but declared in other parts:
//   private static final String webDir()
//   private String getRunOnFlyTemplateSection(KeyValueLine line, boolean z)
//   private String getRunTemplateTableRow(IPlugin plugin, int i, String s, String s1, boolean z, boolean z1)
//   private int sendRedirect(Vector vector, String s)
//   private int sendHeaderBody(int i, Vector vector, String s, byte[] bs)
//   private int sendHeaderBody(int i, Vector vector, String s, String s1)
//   private int sendNotFound(Vector vector)
public class MySpeedClient implements Runnable {

		private int doGetModifyReportTemplate(Vector noticeHeaders, KeyValueLine kvl) {
		String lines[] = new String[] {
				"PLUGIN_ARRAY",
				"PLUG_FIELDS",
				"TESTSPECS",
				"INIT",
				"ADV",
				"IP",
				"DNS",
				"SID",
				"HIDDEN",
				"TEMP_ID",
				"NAME",
				"DESCRIPTION",
				"WARNING_TEXT",
				"OPOP",
				"TPOP",
				"REFR",
				"RTYPE",
				"HIDESTD",
				"HIDEGRV",
				"RTYPEARG",
				"GRVCAP",
				"GRVVALIDATE",
				"CUSTOM_JAVASCRIPT",
				"GRVSHORT",
				"HIDEIP",
				"HIDEDNS",
				"HIDESID",
				"HIDEOPOP",
				"HIDETPOP",
				"HIDEREFR"
		};
		String values[] = new String[lines.length];
		// id of an existing template, not given when creating one
		String templateId = kvl.get("templateid");
		// what kind of report, normal or grid view?
		String requestedGrv = kvl.get("rtype");
		ReportTemplate template = null;
		String name = kvl.get("name");
		if (name != null) {
			name = name.trim();
		}
		if ((templateId == null) && ((name == null) || (name.equals("")))) {
			// neither given
			// abort back to select
			return sendRedirect(noticeHeaders, webDir() + "/db/select" + ((requestedGrv != null) && (requestedGrv.equals("grv"))?"grv":"")+"template");
		}

		if (templateId != null) {
			int templateIdInt = Util.parseInt(templateId, 0);
			ReportTemplates templates = Boot.getReportTemplates(false);
			template = templates.getTemplate(templateIdInt);
		} else if (name != null) {
			// new
			int newTemplateId = ReportTemplates.getNextId();
			template = new ReportTemplate(newTemplateId);
			template.setFriendlyName(name);
		}
		if (template == null) {
			return sendNotFound(noticeHeaders);
		}
		String advText = "";
		String dnsText = "";
		String sidText = "";
		String ipText = "";
		String templateIdText = "0";
		String description = "";
		String opopText = "";
		String tpopText = "";
		String refrText = "";
		String rtype = "";

		if (template != null) {
			String adv = template.getParam("adv");
			advText = (adv == null)?"":adv;
			String dns = template.getParam("dns");
			dnsText = (dns == null)?"":dns;
			String sid = template.getParam("sid");
			sidText = (sid == null)?"":sid;
			String ip = template.getParam("ip");
			ipText = (ip == null)?"":ip;
			String opop = template.getParam("opop");
			opopText = (opop == null)? "":template.barToComma(opop);

			String tpop = template.getParam("tpop");
			tpopText = (tpop == null)? "":template.barToComma(tpop);

			String refr = template.getParam("refr");
			refrText = (refr == null)? "":refr;
			String xrty = template.getParam("rtype");
			rtype = (xrty == null)? "":xrty;

			name = template.getFriendlyName();
			description = template.getDescription();
			templateIdText = "" + template.getTemplateId();
		}
		IPlugin plugins[] = Boot.getPlugins().getPlugins();

		String pluginHmtl = "";
		String jsVarString = "";
		String statusJavascript = "";
		String javascript = "";
		String hiddenPluginFields = "";
		
		boolean forceToggle = (rtype != null)?(!rtype.equals("norm"))?((template != null)?true:false):false:false;
		boolean forceCheckAll = (rtype != null)?(!rtype.equals("norm"))?((template == null)?true:false):false:false;
		
		for (int i = 0; i < plugins.length;i++) {
			try {
				pluginHmtl = pluginHmtl + getReportTemplatePluginPart(plugins[i], template, (rtype == null)?true:(rtype.equals("norm"))?true:false);
				jsVarString = jsVarString + "G_PLUGINS[" + i + "]=\"" + plugins[i].getName() + "\";\r\n";
				statusJavascript = statusJavascript + "monitorCheckedStatus(\'"+plugins[i].getName() + "\');\r\n";
				javascript = javascript + "updatePlugin(\'"+plugins[i].getName() + "\');\r\n";

				javascript = javascript + ((forceCheckAll)?"setChecked('"+ template.getPlugin() +"');\r\n":"");
				hiddenPluginFields = hiddenPluginFields + "<input type=\"hidden\" name=\"check." + plugins[i].getName() + "\" id=\"check" + plugins[i].getName() + "\" />";
			} catch (Throwable ex) {}
		}
		// status monitoring for all plugins runs before the plugin updates
		javascript = statusJavascript + javascript;
		javascript = javascript + ((template != null)?"setSelectedTest(\'id_tests\');\r\n":"");
		javascript = javascript + ((forceToggle)?"toggle(\'sec_"+ template.getPlugin() +"\');\r\n":"");

		
		String warningText = getReportTemplateWarningText(template);
		boolean grvCapable = (rtype == null)?false:(rtype.equals("norm"))?false:INI.isGRV();
		values[0] = jsVarString;
		values[1] = pluginHmtl;
		values[2] = getReportTemplateTestSpecPart(template);
		values[3] = javascript;
		values[4] = advText;
		values[5] = ipText;
		values[6] = dnsText;
		values[7] = sidText;
		values[8] = hiddenPluginFields;
		values[9] = templateIdText;
		values[10] = escapeHtml(name);
		values[11] = escapeHtml(description);
		values[12] = warningText;
		values[13] = opopText;
		values[14] = tpopText;
		values[15] = refrText;
		values[16] = rtype;
		values[17] = (grvCapable)?"hidden":"text";
		values[18] = (grvCapable)?"text":"hidden";
		values[19] = (grvCapable)?"<input type=\"hidden\" id=\"rtype\" name=\"rtype\" value=\"grv\"/>":"";
		values[20] = (grvCapable)?"Grid Report View":"Report";
		values[21] = (grvCapable)?" validateGrv();":"";
		values[22] = getRunOnFlyTemplateJavascript(grvCapable);
		values[23] = (grvCapable)?"grv":"";
		values[24] = (grvCapable)?"":" IP";
		values[25] = (grvCapable)?"":" DNS";
		values[26] = (grvCapable)?"":" SID";
		values[27] = (grvCapable)?" OPOP (up to 10 comma delimited)":"";
		values[28] = (grvCapable)?" TPOP (up to 10 comma delimited)":"";
		values[29] = (grvCapable)?" Refresh time minutes":"";

		String content = HTML.getTemplate(this, "admin_modifyreporttemplate.html", lines, values);
		return sendHeaderBody(200,noticeHeaders, "text/html", content);
	}

	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getReportTemplateWarningText(ReportTemplate template) {
		String retString = "";
		if (template == null) {
			return retString;
		}
		if (!template.isOldTestSpecConfig()) {
			return retString;
		}
		retString += "<font color=\"#FF0000\" >";
		retString += "WARNING: The configuration of the test for this template has changed, plugins may have been added or removed.";
		retString += "</font><br/>";
		return retString;
	}

	private String getReportTemplateTestSpecPart(ReportTemplate template) {
		TestSpec selSpecs[] = Boot.getTestSpecs(false).getTestSpecs(false, false);
		int currentSelection = 0;
		if (template == null){
			currentSelection = 0;
		} else {
			currentSelection = template.getTestSpecId();
		}
		boolean specChanged = (template == null)?false:template.isOldTestSpecConfig();
		StringBuffer retSb = new StringBuffer();
		retSb.append("<select id=\"id_tests\" name=\"testid\" onChange=\"setSelectedTest(\'id_tests\')\">");
		retSb.append("<option value=\"NONE\"" + ((currentSelection == 0)?" selected":"") + ">Not based on specific test</option>");
		for (int i = 0; i < selSpecs.length; i++) {
			TestSpec spec = selSpecs[i];
			
			String pluginNames = "";
			if ((spec.getPluginNames() != null) && (spec.getPluginNames().length > 0)) {
				for (int ip = 0; ip < spec.getPluginNames().length; ip++) {
					pluginNames = pluginNames + ":" + spec.getPluginNames()[ip];
				}
			}
			retSb.append("<option value=\"" + spec.getTestSpecId() + pluginNames + "\"" + ((specChanged)?"":(currentSelection == spec.getTestSpecId())?" selected":"") + ">");
			retSb.append(escapeHtml(spec.getFriendlyName()));
			retSb.append("</option>");
			
			if (specChanged && (spec.getTestSpecId() == currentSelection)) {
				String tconf = template.getParam("tconf");
				tconf = (tconf == null)?"":tconf;
				retSb.append("<option value=\"" + spec.getTestSpecId() + ":" + tconf + "\" selected>");
				retSb.append(escapeHtml(spec.getFriendlyName()) + "(Old)");
				retSb.append("</option>");
			}
		
		}
		retSb.append("</select>");
		return retSb.toString();
	}

	private String getReportTemplatePluginPart(IPlugin plugin, ReportTemplate template, boolean check) {
		DatabaseField dfs[] = plugin.getAllDatabaseFields();
		StringBuffer retSb = new StringBuffer();
		boolean setSel = true;
		if (template != null) {
			setSel = (template.getPluginParams(plugin.getName()) != null);
		}
		retSb.append(getReportTemplateIntro(plugin.getName(), plugin.getDisplayName(), plugin.getDescription(), setSel));
		retSb.append("<table width=\"100%\" >");
		if (dfs != null) {
			retSb.append("<tr><td align=\"left\" colspan=\"4\">");
			if (check) {
				retSb.append("(<a href=\"javascript:setChecked(\'"+ plugin.getName() +"\')\" id=\"ofr_check_plugin_"+ plugin.getName() +"\">Check All</a>)");
			}
			retSb.append("</td></tr>");
			for (int f = 0; ((dfs != null) && (f < dfs.length));) {
				retSb.append("<tr>");
				// four fields per row
				for (int f2 = 0; ((f2 < 4) && (f < dfs.length)); f2++,f++) {
					DatabaseField df = dfs[f];
					// numeric field types (2, 1, 4, 5) are always shown
					boolean includeField = (!check &&
							(df.datatype != 2) &&
							(df.datatype != 1) &&
							(df.datatype != 4) &&
							(df.datatype != 5)
					)?false:true;
					String sel = "checked";
					if (template != null) {
						sel = (((!setSel && check) || template.usesPluginField(plugin.getName(), df.iname))?"checked=\"checked\"":"");
					} else if (template == null && !check) {
						sel = "";
					}
					retSb.append("<td>");
					retSb.append("<input type=\"" + ((includeField)?"checkbox":"hidden") + "\" name=\"checkbox_"+ plugin.getName() + "\"" + " id=\"ofr_check_plugin_"+ plugin.getName() + "_" + df.iname + "\" value=\""+ df.iname + "\"" + " onClick=\"monitorCheckedStatus(\'" + plugin.getName() + "\')\" " + sel + " />" + ((includeField)?df.displayName:""));
					retSb.append("</td>\r\n");
				}
				retSb.append("</tr>\r\n");
			}
		} else {
			retSb.append("<tr><td>");
			retSb.append("<b>This plugin does not write any plugin specific database entries.</b> Data will still have been gathered by the server (default fields e.g. source IP) and other detailed data may exist written by the plugin.");
			retSb.append("</td></tr>");
		}
		retSb.append("</table>");
		retSb.append("</div></div>");
		return retSb.toString();
	}

	private String getReportTemplateIntro(String name, String displayName, String description, boolean setChecked) {
		StringBuffer retSb = new StringBuffer();
		retSb.append("<div id=\"id_all_" + name + "\" class=\"pluginsection\" style=\"display: block;\">");
		retSb.append("<span style=\"font-size: 1.0em; font-weight: bolder;\">");
		retSb.append("<input type=\"checkbox\" name=\"plugins." + name + "\"" + " id=\"plugins_" + name + "\"" + " value=\"yes\"  onClick=\"updatePlugin(\'" + name + "\')\" " + ((setChecked)?"checked=\"checked\"":"") + " />");
		retSb.append("Use data from the " + displayName + " plugin");
		retSb.append("</span>");
		retSb.append("<span style=\"font-size: 0.8em;\">");
		retSb.append("<span id=\"plugins_" + name + "_showhide\">");
		retSb.append("(<a href=\"javascript:toggle(\'sec_" + name + "\')\" id=\"ofr_check_plugin_"+ name + "\">show options</a>)");
		retSb.append("</span>");
		retSb.append("<br/>");
		retSb.append(description);
		retSb.append("</span>");
		retSb.append("<div id=\"sec_" + name + "\" class=\"pluginoptionssection\" style=\"display: none;\">");
		return retSb.toString();
	}

	private int doGetSelectGRVTemplate(Vector noticeHeaders, KeyValueLine kvl) {
		ReportTemplates templates = Boot.getReportTemplates(false);
		ReportTemplate selTemplates[] = templates.getTemplates();
		StringBuffer retSb = new StringBuffer();
		int count = 0;
		for (int i = 0; ((selTemplates != null) && (i < selTemplates.length)); i++) {
			if (!selTemplates[i].isTemplateGrv()) {
				continue;
			}
			if (count == 0) {
				retSb.append("<table>\r\n");
			}
			count++;
			retSb.append(getRunTemplateTableRow(null, selTemplates[i].getTemplateId(), selTemplates[i].getFriendlyName(), selTemplates[i].getDescription(), true, true));
		}
		if (count == 0) {
			retSb.append("<i>No Grid Report View templates have been defined</i><br/>");
		} else {
			retSb.append("</table>");
		}
		String lines[] = new String[] {"CUSTOM_JAVASCRIPT", "ONFLYREPORTING", "TEMPLATESTABLE" };
		String values[] = new String[] {getRunOnFlyTemplateJavascript(true), getRunOnFlyTemplateSection(null, true), retSb.toString()};
		String content = HTML.getTemplate(this, "db_selectgrvtemplate.html", lines, values);
		return sendHeaderBody(200,noticeHeaders, "text/html", content);
	}

	private int doGetSelectTemplate(Vector noticeHeaders, KeyValueLine kvl) {
		ReportTemplates templates = Boot.getReportTemplates(false);
		ReportTemplate selTemplates[] = templates.getTemplates();
		StringBuffer retSb = new StringBuffer();
		int count = 0;
		for (int i = 0; ((selTemplates != null) && (i < selTemplates.length)); i++) {
			if (selTemplates[i].isTemplateGrv()) {
				// grid view templates are listed elsewhere
				continue;
			}
			if (count == 0) {
				retSb.append("<table>\r\n");
			}
			retSb.append(getRunTemplateTableRow(null, selTemplates[i].getTemplateId(), selTemplates[i].getFriendlyName(), selTemplates[i].getDescription(), true, false));
			count++;
		}
		if (count == 0) {
			retSb.append("<i>No report templates have been defined</i><br/>");
		} else {
			retSb.append("</table>");
		}
		// table of plugins
		StringBuffer pluginSb = new StringBuffer();
		pluginSb.append("<table>\r\n");
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		for (int i =0; ((plugins != null) && (i < plugins.length)); i++) {
			pluginSb.append(getRunTemplateTableRow(plugins[i], plugins[i].getDatabaseMask(), plugins[i].getShortDisplayName(), null, false, false));
		}
		pluginSb.append("</table>");
		String lines[] = new String[] {"CUSTOM_JAVASCRIPT", "ONFLYREPORTING", "TEMPLATESTABLE", "PLUGINSTABLE" };
		String values[] = new String[] {getRunOnFlyTemplateJavascript(false), getRunOnFlyTemplateSection(null, false), retSb.toString(), pluginSb.toString()};
		String content = HTML.getTemplate(this, "db_selecttemplate.html", lines, values);
		return sendHeaderBody(200,noticeHeaders, "text/html", content);
	}

	private String getRunOnFlyTemplateJavascript(boolean grvLimits) {
		StringBuffer retSb = new StringBuffer();
		
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		String selectAll = "";
		String uncheck = "";
		String selectNone = "";
		String validate1 = "";
		validate1 = validate1 + "\tvar tc = 0;\r\n";
		validate1 = validate1 + "\tvar tpc = 0\r\n";

		for (int i = 0; i < plugins.length; i++) {
			
			String pluginName = plugins[i].getName();
			String oneJs = "";
			/*
			 * plugin level checking
			 */
			validate1 =  validate1 + "\tif (((document.getElementById(\"ofr_check_plugin_" + pluginName + "\")) && document.getElementById(\"ofr_check_plugin_" + pluginName + "\").checked) ||\r\n ";
			validate1 =  validate1 + "\t\t\t((document.getElementById(\"plugins_" + pluginName + "\")) && document.getElementById(\"plugins_" + pluginName + "\").checked)) {tc=tc+1;}\r\n";
			
			DatabaseField dfs[] = plugins[i].getAllDatabaseFields();
			for (int f3 = 0; f3 < dfs.length; f3++ ){
				// only numeric field types (2, 1, 4, 5) are counted
				if (
					(dfs[f3].datatype != 2) &&
					(dfs[f3].datatype != 1) &&
					(dfs[f3].datatype != 4) &&
					(dfs[f3].datatype != 5)
				) {
					continue;
				}
				oneJs = "\t\tif (document.getElementById(\"ofr_check_plugin_" + pluginName + "_" + dfs[f3].iname + "\").checked) {tpc=tpc+1;}\r\n";
				
				validate1 = validate1 + oneJs;
			}
			
			oneJs = "";
			uncheck = uncheck + "  setCheckboxesInSection(\'ofr_sec_df_"+pluginName+"\',false);\r\n";

			oneJs = "";

			oneJs = oneJs + "$('ofr_check_plugin_"+pluginName+"').checked=true;\r\n";
			oneJs = oneJs + "setCustomSection('ofr_check_all_text_plugin_"+pluginName+"','');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_pl_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_df_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\r\n";
			selectAll = selectAll + oneJs;

			oneJs = "";

			oneJs = oneJs + "$('ofr_check_plugin_"+pluginName+"').checked=false;\r\n";
			oneJs = oneJs + "setCustomSection('ofr_check_all_text_plugin_"+pluginName+"','none');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_pl_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_df_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\r\n";
			selectNone = selectNone + oneJs;
			
		}
		validate1 = validate1 + "\tif (tc == 0) {\r\n\t\talert (\" Please select at least one plugin\");\r\n\t\treturn false;\r\n\t}\r\n"; 
		validate1 = validate1 + "\tif (tc > 1) {\r\n\t\talert (\" Please select only one plugin, counted \"+tc+\" plugins\");\r\n\t\treturn false;\r\n\t}\r\n";
		validate1 = validate1 + "\tif (tc == 1 && tpc == 0) {\r\n\t\talert (\" Please select at least one field for the plugin\");\r\n\t\treturn false;\r\n\t}\r\n";
		validate1 = validate1 + "\tif (tc == 1 && tpc > 1) {\r\n\t\talert (\" Please select only one field for the plugin, counted \"+tpc+\" fields\");\r\n\t\treturn false;\r\n\t}\r\n";

		retSb.append("function selectAll(){\r\n");
		retSb.append(selectAll);
		retSb.append("}\r\n");
		retSb.append("\r\n");
		retSb.append("function validateGrv(){\r\n");
		retSb.append(validate1);
		retSb.append("}\r\n");
		retSb.append("\r\n");
		retSb.append("function selectNone(){\r\n");
		retSb.append(selectNone);
		retSb.append("}\r\n");
		if (grvLimits) {
			retSb.append("function init(){\r\n");
			retSb.append("  selectNone();\r\n");
			retSb.append(uncheck);
			retSb.append("}\r\n");
		} else {
			retSb.append("function init() {}\r\n");
		}
		return retSb.toString();
	}

}
