package priravik.server;
import com.visualware.util.U;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MySpeedClient implements Runnable {

	private InputStream			m_in;

	
	private String setOptionTrue(KeyValueLine params, String parmname, String parmvalue,
			String optiontrue, String optionfalse) 
	{
		if (params==null) 
			return optionfalse;
		else if (parmvalue.equals(params.get(parmname)))
			return optiontrue;
		else 
			return optionfalse;
			
	}
	
	private int doDBRunOnFlyTemplate(String pagebase, Vector httpheader, KeyValueLine params)
		throws IOException 
	{
		
		Boot.appLog("doDBRunOnFlyTemplate begin database query, pagebase=" + pagebase + 
				", params=" + ((params==null) ? "null" : Util.hashTableToString(params.table(), " / ", "=")));
		
		if (params==null || params.size()==0) {
			String intro = getRunOnFlyTemplateSection(null, false);
			
			String[] sinprocs = new String[] {"CUSTOM_JAVASCRIPT", "INTRO"};
			String[] soutprocs = new String[] {getRunOnFlyTemplateJavascript(true), intro };
			String[] shtml = getHTMLForDBRunTemplate(sinprocs, soutprocs);
			StringBuffer sb = new StringBuffer();
			sb.append(shtml[0]); sb.append(shtml[1]);
			return sendHeaderBody(200, httpheader, "text/html", sb.toString());
		}
		if (params.get("arguments")!=null) {
			String arguments = Util.replace(params.get("arguments"), "&amp;", "&");
			params = httpDecode(new KeyValueLine(arguments, "&"));
		}
		
		int templateid = -1;
		boolean istemplate = false;
		String pluginvars = null;
		boolean bgrv = "grv".equals(params.get("rtype", "norm")) && INI.isGRV();
		int tmpid = (int) params.get("ofr_passthrough_templateid", 0L);
		ReportTemplate tpl = null;
		if (params.get("ofr_passthrough_templateid") != null) {
			tpl = Boot.getReportTemplates(false).getTemplate(tmpid);
			istemplate = true;
		}
		// passthrough template missing or not given: build one from the form fields
		if (tpl==null) {
			tpl = createOnFlyReportTemplate(params);
			if (tpl!=null)
				Boot.getReportTemplates(false).addTemplate(tpl);
		}
		if (tpl==null)
			return sendNotFound(httpheader);
		pluginvars = (bgrv) ? tpl.getPluginVariables() : null;
		templateid = tpl.getTemplateId();
		
		
		// set form parameters
		long now = System.currentTimeMillis();
		long from = parseDate(params.get("ofr_timeinterval_spec_from"), now - 24 * 60 * 60000);
		long to = parseDate(params.get("ofr_timeinterval_spec_to"), now);
		int summ = alignToSummaryInterval(
					Util.parseInt(params.get("ofr_summarize"), 0));
		int last =
			Util.parseInt(params.get("ofr_timeinterval_last"), 60) * 
			Util.parseInt(params.get("ofr_timeinterval_last_units"), 1);
		boolean blast = 
			("last".equals(params.get("ofr_timeintervaltype", "last")));
		int nPerPage = 
			Util.parseInt(params.get("ofr_respp"), (summ>0) ? 60 : 20);
		boolean bcontrols = (!"no".equals(params.get("controls")));
		int page = Util.parseInt(params.get("page"), 1);
		String form = params.get("form", null);

		String overrideargs = "";
		String sparam = params.get("ofr_sid", "");
		if (sparam.length()>0)
			overrideargs += "sid=" + sparam;
		String fromrecordid = params.get("ofr_fromrecordid", "");
		if (fromrecordid.length()>0) 
			overrideargs += (overrideargs.length()>0 ? " " : "") + "lrecordid>=" + fromrecordid;
		sparam = params.get("ofr_opop");
		if (sparam!=null&&sparam.length()>0)
			overrideargs += (overrideargs.length()>0 ? " or " : "") + 
					tpl.barToOr(sparam, "opop");
		sparam = params.get("ofr_tpop");
		if (sparam!=null&&sparam.length()>0)
			overrideargs += (overrideargs.length()>0 ? " or " : "") + 
					tpl.barToOr(sparam, "tpop");
		sparam = params.get("ofr_adv");
		if (sparam!=null&&sparam.length()>0)
			overrideargs += (overrideargs.length()>0 ? " and " : "") + sparam;
		
		Boot.appLog("doDBRunOnFlyTemplate query parsed, from=" + from + ", to=" + to + ", summ=" + summ +
				", last=" + last + ", bLast=" + blast + ", nPerPage=" + nPerPage + 
				", fromrecordid=" + fromrecordid + ", overrideargs=" + overrideargs);

		// prepare run boxes
		String intro = getRunOnFlyTemplateSection(params, bgrv);
		String[] sinprocs = new String[] {"CUSTOM_JAVASCRIPT", "INTRO"};
		String[] soutprocs = new String[] {	getRunOnFlyTemplateJavascript(bgrv), 
										(bcontrols) ? intro : ""};
		String[] shtml = getHTMLForDBRunTemplate(sinprocs, soutprocs);
		
			if (blast) {
				from = now - 60000L * last;
				to = now; 
			}
			if (from > to) { long tmp = from; from = to; to = tmp; }
			if (!istemplate) {
				params.set("respp", (bgrv) ? "-1" : nPerPage + "");
				params.set("ofr_passthrough_timefrom", from+"");
				params.set("ofr_passthrough_timeto", to+"");
				params.set("ofr_passthrough_templateid", templateid+"");
			}
			else {
				from = params.get("ofr_passthrough_timefrom", 0L);
				to = params.get("ofr_passthrough_timeto", 0L);
				nPerPage = (int) params.get("respp", 10L);
				params.set("ofr_passthrough_templateid", templateid+"");
			}
			
			boolean bTxt = "txt".equals(form);
			if (summ>0) {
				boolean bhtml = (form==null || "html".equals(form));
				if (bhtml) {
					sendHeader(200, httpheader, -1, "text/html");
				}
				else {
					sendHeader(200, httpheader, -1, 
						(bTxt ? "text/plain" : "application/vnd.ms-excel"));
				}
				if (bhtml) print(shtml[0]);
				RunReportTemplate.ConsolidatedRecord rarray = 
					RunReportTemplate.runTemplate(templateid, 
						from, to, summ);
				int nrec = 0;
				if (rarray != null)
					nrec = rarray.getMaxRecordCount();
				
				if (form==null) {
					String varray = getOnFlyIntroText(params, pagebase, from, to, summ, 
							nrec, nPerPage, page, pluginvars);
					print(varray);
				}
				
				String navig = null;
				if (bhtml) {
					navig = getRunPageNavigation("javascript:doPostFormLink('" + pagebase + "','", 
							"','ofr_prependarg')", "", "respp", "page", nPerPage, page, nrec);
					print(navig);
				}
				String historyitem = "historyitem?respp=" + nPerPage + "&page=" + page + 
					"&interval=" + summ + "&bt=" + from + "&et=" + to + "&tempid=" + templateid;
				if (bhtml) {
					String hid = reconstructArgURL(null, params, 
							new String[] { "respp", "page" });
					print("<form><input type=\"hidden\" id=\"ofr_prependarg\" value=\"" + 
							HTML.xsssafe(hid, "fv") + "\" /></form>");
				}
				printDBTable(summ, page, nPerPage, form, historyitem, null, rarray, tpl);
				if (bhtml) {
					print(navig);
				}
				if (form==null) print(shtml[1]);
				
				flushOutput();
				while (m_in.available()>0) m_in.read();
				closeSocket();
				return 200;	// exited here, socket closed
			}
			else {
				boolean bhtml = (form==null || "html".equals(form));
				if (bhtml || "simple".equals(form)) {
					sendHeader(200, httpheader, -1, "text/html");
				}
				else {
					sendHeader(200, httpheader, -1, 
							(bTxt ? "text/plain" : "application/vnd.ms-excel"));
				}
				if (bhtml) {
					String refr = params.get("ofr_refr");
					Boot.appLog("doDBRunOnFlyTemplate refr=" + ((refr==null) ? "null" : refr) + 
							" bgrv=" + (bgrv ? "true" : "false"));
					if (bgrv) {
						int ih = shtml[0].indexOf("<head>");
						int refr10 = Util.parseInt(refr, 0);
						if (ih>0 && refr10 > 0) {
							int refr1 = Math.min(15, Util.parseInt(refr, 5)) * 60;
							String crefr = "<meta http-equiv=\"Refresh\" content=\"" + refr1 + "\">";
							shtml[0] = new String(shtml[0].substring(0, ih) + crefr + 
									shtml[0].substring(ih + "<head>".length()));
						}
					}
					print(shtml[0]);
				}
				Boot.appLog("doDBRunOnFlyTemplate db query starting, from=" + from + 
						", to=" + to + ", templateid=" + templateid + ", overrideargs=" + overrideargs);
				MasterFileRecord[] rarray = RunReportTemplate.runTemplate(templateid, 
						(overrideargs==null || overrideargs.length()==0) ? null : overrideargs, from, to);
				Boot.appLog("doDBRunOnFlyTemplate db query returned, records=" + 
						((rarray==null) ? -1 : rarray.length));
				String hid;
				String navig = null;
				if (bhtml) {
					hid = reconstructArgURL(null, params, 
							new String[] { "respp", "page" });
					print("<form><input type=\"hidden\" id=\"ofr_prependarg\" value=\"" + 
							HTML.xsssafe(hid, "fv") + "\" /></form>");
					String varray = getOnFlyIntroText(params, pagebase, from, to, summ, 
							(bgrv) ? 0 : rarray.length, nPerPage, page, pluginvars);
					print(varray);
					navig = getRunPageNavigation("javascript:doPostFormLink('" + pagebase + "','", 
							"','ofr_prependarg')", "", "respp", "page", (bgrv) ? -1 : nPerPage, page, 
								rarray.length);
					
					print(navig);
				}
				if (bgrv)
					printDBGrvTable(0, page, nPerPage, form, rarray, params, tpl, from, to, bhtml);
				else {
					String historyitem = "historyitem?respp=" + nPerPage + "&page=" + page + 
							"&interval=" + 0 + "&bt=" + from + "&et=" + to + "&tempid=" + templateid;
					printDBTable(0, page, nPerPage, form, historyitem, rarray, null, tpl);
				}
				if (navig!=null) {
					print(navig);
				}
				if (bhtml) print(shtml[1]);
				
				flushOutput();
				while (m_in.available()>0) m_in.read();
				closeSocket();
				return 200;
			}
	}

	private ReportTemplate createOnFlyReportTemplate(KeyValueLine params) {
		
		Boot.appLog("createOnFlyReportTemplate params=" + 
				(((params==null) ? "null" : Util.hashTableToString(params.table(), " / ", "="))));
		
		ReportTemplate template = null;
		try {
			template = new ReportTemplate(ReportTemplates.getNextTempId());
			template.setTest(0);
	
			String ip = params.get("ofr_ip");
			String sid = params.get("ofr_sid");
			String dns = params.get("ofr_dns");
			String adv = params.get("ofr_adv");
			String opop = params.get("ofr_opop");
			String tpop = params.get("ofr_tpop");
			String refr = params.get("ofr_refr");
			String bgrv = params.get("rtype");

			if (ip!=null)		template.addParam("ip", ip);
			if (sid!=null)		template.addParam("sid", sid);
			if (dns!=null)		template.addParam("dns", dns);
			if (adv!=null)		template.addParam("adv", adv);
			if (opop!=null)		template.addParam("opop", opop);
			if (tpop!=null)	template.addParam("tpop", tpop);
			if (refr!=null)	template.addParam("refr", refr);
			if (bgrv!=null)		template.addParam("rtype", bgrv);
			IPlugin [] plugins = Boot.getPlugins().getPlugins();
			for (int i=0; i<plugins.length; i++) {
				String ival = params.get("ofr_check_plugin_" + plugins[i].getName());
				if ("yes".equals(ival)) {
					String val = ":";
					DatabaseField[] vars = plugins[i].getAllDatabaseFields();
					for (int j=0, j0=vars.length; j<j0; j++) {
						String jval = params.get("ofr_check_plugin_" + plugins[i].getName() + "_" + 
								vars[j].iname);
						if ("yes".equals(jval)) {
							val += vars[j].iname + ":";
						}
					}
					Boot.appLog("createOnFlyReportTemplate add fields " + val);
					template.addParam(plugins[i].getName(), val);
				}
			}
		}
		catch (Exception e) {
			template = null;
		}
		return (template);
	}

	private String getRunTemplateTableRow(
						IPlugin plugin,
						int i,
						String name,
						String hint,
						boolean isuser,
						boolean bgrv
						) {
		GlobalSettings gs = Boot.getGlobalSettings(false);
		StringBuffer sb = new StringBuffer();
		
		long now = System.currentTimeMillis();
		sb.append("<tr>\r\n");
		sb.append("<td style=\"vertical-align: top; padding-right: 10px; padding-bottom: 1.2em;\">\r\n");
		sb.append("<span style=\"font-weight: bolder; font-size: 1.2em;\">" + name + "</span><br/>\r\n");
		if (isuser) {
			sb.append("<a href=\"/myspeed/admin/modifyreporttemplate?templateid=" + 
				i + ((bgrv) ? ("&rtype=grv"):"") + "\">Modify</a> | ");
			sb.append("<a href=\"/myspeed/admin/deletereporttemplate?templateid=" + 
				i + ((bgrv) ? ("&rtype=grv"):"") + "\">Delete</a><br/>");
		}
		sb.append("</td>\r\n");

		sb.append("<td style=\"padding-bottom: 1.2em;\">");
		String s0;
		if (hint!=null && (s0=hint.trim()).length()>0) {
			sb.append("<i>" + s0.trim() + "</i><br/>");
		}
		sb.append("Run: ");
		sb.append("<a href=\"/myspeed/db/runtemplate?templateid=" + i + "&last=60&rtype=" + 
				((bgrv) ? "grv" : "norm") + 
				((plugin==null) ? "" : ("&allvar=" + plugin.getName())) + 
				"\">" + "all last hour" + "</a>&nbsp;|&nbsp;");
		sb.append("<a href=\"/myspeed/db/runtemplate?templateid=" + i + "&last=1440&rtype=" + 
				((bgrv) ? "grv" : "norm") + 
				((plugin==null) ? "" : ("&allvar=" + plugin.getName())) + 
				"\">" + "all last day" + "</a>&nbsp;|&nbsp;");
		sb.append((bgrv) ? "" : ("<a href=\"/myspeed/db/runtemplate?templateid=" + i + "&last=1440&summarize=60&rtype=norm" + 
				"\">" + "last day by hour" + "</a>&nbsp;|&nbsp;"));
		sb.append((bgrv) ? "" : ("<a href=\"/myspeed/db/runtemplate?templateid=" + i + "&last=43200&summarize=1440&rtype=norm" + 
				"\">" + "last 30 days by day" + "</a>&nbsp;|&nbsp;"));

		sb.append("<a href=\"javascript:toggleCustom(" + i + ");\" " +
			"id=\"customtext_" + i + "\" style=\"font-weight: bolder;\">custom...</a>");
		sb.append("<br/>");
		sb.append("<div id=\"custom_" + i + "\" " + 
			"style=\"display: none; padding: 5px; border: 1px solid #cccccc; margin-top: 2px;\">\r\n");
		sb.append("<form method=\"get\" action=\"/myspeed/db/runtemplate\">\r\n");
		sb.append("<input type=\"hidden\" id=\"templateid\" name=\"templateid\" value=\"" + i + "\"/>\r\n");
		sb.append("<input type=\"hidden\" id=\"rtype\" name=\"rtype\" value=\"" + 
				((bgrv) ? "grv" : "norm") + "\">\n");
		sb.append(
				"<table cellspacing=\"0\" style=\"font-size: 1.0em; margin: 0px; margin-top: 2px;\">\r\n" +
				"\t<tr>\r\n" +
				"\t\t<td style=\"padding-right: 0.7em; padding-top: 1px; vertical-align: top;\">Custom time interval:</td>\r\n" +
				"\t\t<td>\r\n" +
				"\t\t\t<input id=\"custom_" + i + "_last\" type=\"radio\" " +
				"name=\"timeintervaltype\" value=\"last\" checked/> Last <input type=\"text\" name=\"last\" value=\"24\" size=\"5\" " +
				"onFocus=\"selectLast(true, " + i + ")\"/> <select name=\"lastunits\" onFocus=\"selectLast(true, " + i + ")\">" + 
				"<option value=\"1\">minutes</option>" + 
				"<option value=\"60\" selected>hours</option>" + 
				"<option value=\"1440\">days</option></select><br/>\r\n" + 
				"\t\t\t<input id=\"custom_" + i + "_spec\" type=\"radio\" " + 
				"name=\"timeintervaltype\" value=\"spec\"/> From <input type=\"text\" name=\"from\" size=\"20\" value=\"" + 
				Util.longToDBTime(now - 24 * 60 * 60000, gs.getDBTimeZone()) +
				"\" onFocus=\"selectLast(false, " + i + ")\"/> to <input type=\"text\" name=\"to\" " +
				"size=\"20\" value=\"" + Util.longToDBTime(now, gs.getDBTimeZone()) +
				"\" onFocus=\"selectLast(false, " + i + ")\"/><br/>\r\n" +
				"\t\t\t<br/>\r\n");
		if (!bgrv) {
			sb.append(
					"\t\t\tSummarization:\r\n" +
					"\t\t\t<select name=\"summarize\">\r\n" + 
					"\t\t\t\t<option value=\"0\">Do not summarize data</option>\r\n");
					int[] tinyt = DatabaseConsolidator.CONSOLIDATION_INTERVALS;
					for (int j=0, j0=tinyt.length; j<j0; j++) {
						final int ival = tinyt[j];
						sb.append("\t\t\t\t<option value=\"" + ival + "\">" + 
								(((ival%60)==0) ? ((ival/60)+" hour") : (ival + " minute")) + 
								" summarization</option>\r\n");
					}
			sb.append(
					"\t\t\t</select><br/>\r\n" + 
					"\t\t\t<br/>\r\n" + 
					"\t\t\tResults Per Page:\r\n" + 
					"\t\t\t<select id=\"respp\" name=\"respp\">\r\n" + 
					"\t\t\t\t<option value=\"10\">10</option>\r\n" + 
					"\t\t\t\t<option value=\"25\">25</option>\r\n" + 
					"\t\t\t\t<option value=\"50\" selected>50</option>\r\n" + 
					"\t\t\t\t<option value=\"100\">100</option>\r\n" + 
					"\t\t\t\t<option value=\"250\">250</option>\r\n" + 
					"\t\t\t\t<option value=\"500\">500</option>\r\n" + 
					"\t\t\t\t<option value=\"1000\">1000</option>\r\n" + 
					"\t\t\t\t<option value=\"-1\">[Show all]</option>\r\n" + 
					"\t\t\t</select><br/>\r\n" + 
					"\t\t\t<br/>\r\n" 
					);
		}
		sb.append(
				"\t\t\t<input type=\"submit\" value=\"Run Template\"/>\r\n" +
				"\t\t</td>\r\n" +
				"\t</tr>\r\n" +
				"</table>\r\n" 
				);

		sb.append("</form>\r\n");
		sb.append("</div>\r\n");
		sb.append("<br/>");

		sb.append("</td>\r\n");
		sb.append("</tr>\r\n");

		return sb.toString();
	}

	private String[] sortVector(Vector vector) {
		String[] ret = new String[vector.size()];
		for (int i=0, i0=ret.length; vector!=null&&i<i0; i++) {
			ret[i] = (String) vector.elementAt(i);
		}
		return U.sort(ret);
	}
	
	private String sDecideField(String sfield, String ip) {
		if (sfield.equals("ip"))
			return ip;
		else if (sfield.equals("field1"))
			return Boot.getIPALIASes(false).getIpAliasField1(ip);
		else if (sfield.equals("field2"))
			return Boot.getIPALIASes(false).getIpAliasField2(ip);
		else if (sfield.equals("field3"))
			return Boot.getIPALIASes(false).getIpAliasField3(ip);
		else if (sfield.equals("field4"))
			return Boot.getIPALIASes(false).getIpAliasField4(ip);
		else 
			return Boot.getIPALIASes(false).getIpAliasField5(ip);
	}

}
