package priravik.server;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable {

	/** The session associated with this MySpeedClient thread. */
	private ServerSession		m_session;

	@SuppressWarnings ("unchecked")
	private int doDBRunTemplate (String method, Vector buffer, KeyValueLine params)
			throws IOException {

		Boot.appLog ("doDBRunTemplate params="
				+ (params == null ? "null" : Util.hashTableToString (params.table (), " / ", "=")));

		String templateidString = params.get ("templateid");
		int templateid = Util.parseInt (templateidString, 0);
		long fromrecordid = Util.parseLong (params.get ("fromrecordid"), 0);
		long timeto = System.currentTimeMillis ();
		long timefrom = timeto - 1000 * 60 * 60 * 24; // 24 hours by default
		long rawtimefrom = parseDate (params.get ("from"), timefrom);
		long rawtimeto = parseDate (params.get ("to"), timeto);
		int summarieinterval = alignToSummaryInterval (Util.parseInt (params
				.get ("summarize"), 0));
		int lasttime = Util.parseInt (params.get ("last"), 60)
				* Util.parseInt (params.get ("lastunits"), 1);
		boolean isusingshortcutlast = "last".equals (params.get ("timeintervaltype", "last"));
		int rawrespp = Util.parseInt (params.get ("respp"), summarieinterval > 0 ? 60 : 20);
		int rawpage = Util.parseInt (params.get ("page"), 1);
		boolean isapprovedgrv = "grv".equals (params.get ("rtype", "norm")) && INI.isGRV ();
		boolean isallfields = params.get ("allvar", null) != null;

		GlobalSettings settings = Boot.getGlobalSettings (false);
		ReportTemplate template = templateid > 0 ? Boot.getReportTemplates (false).getTemplate (templateid) : null;

		// replace timefrom and timeto places with "last x minutes"
		if (isusingshortcutlast) {
			rawtimefrom = timeto - lasttime * 60000L;
			rawtimeto = timeto;
		}
		if (rawtimefrom > rawtimeto) { // ensure time always proceeds forward
			long swap = rawtimefrom;
			rawtimefrom = rawtimeto;
			rawtimeto = swap;
		}
		params.set ("from", rawtimefrom + "");
		params.set ("to", rawtimeto + "");
		params.set ("timeintervaltype", "spec");

		// break up last time into days, hours or minutes for the drop-down 'last' setting
		String displaylast = params.get ("last", "60");
		String displaylastunits = params.get ("lastunits", "1");
		if (params.get ("lastunits") == null) {
			if (lasttime >= 1440) {
				displaylastunits = 1440 + "";
				displaylast = lasttime / 1440 + "";
			}
			else if (lasttime >= 60) {
				displaylastunits = 60 + "";
				displaylast = lasttime / 60 + "";
			}
			else if (displaylast == null)
				displaylast = lasttime + "";
		}

		KeyValueLine formdata = new KeyValueLine ();

		// copy over the popup stuff
		for (Enumeration e = params.keys (); e.hasMoreElements ();) {
			String key = (String) e.nextElement ();

			if (key.startsWith ("displayopop") || key.startsWith ("displaytpop"))
				formdata.set (key, (String) params.get (key));
		}

		// repopulate: no change fields -----------------------------------------

		// timeintervaltype= last | spec
		formdata.set ("ofr_timeintervaltype", isusingshortcutlast ? "last" : "spec");
		formdata.set ("ofr_timeinterval_last", displaylast);
		formdata.set ("ofr_timeinterval_last_units", displaylastunits);
		formdata.set ("ofr_timeinterval_spec_from", Util.longToDBTime (rawtimefrom, settings
				.getDBTimeZone ()));
		formdata.set ("ofr_timeinterval_spec_to", Util
				.longToDBTime (rawtimeto, settings.getDBTimeZone ()));
		formdata.set ("ofr_summarize", summarieinterval + "");
		formdata.set ("ofr_respp", rawrespp + "");
		String ip = null;
		if (params.get ("ofr_ip") != null) ip = (String) params.get ("ofr_ip");
		String oldip = params.get ("ip", null) != null ? params.get ("ip", null)
				: (template == null ? "" : template.getParam ("ip", "") + "");
		formdata.set ("ofr_ip", ((ip == null ? "" : ip) + (ip != null && oldip != null && oldip.length () > 0
				? " && " : "") + oldip));
		formdata.set ("ofr_dns", params.get ("dns", null) != null ? params.get ("dns", null)
				: (template == null ? "" : template.getParam ("dns", "") + ""));
		formdata.set ("ofr_sid", params.get ("sid", null) != null ? params.get ("sid", null)
				: (template == null ? "" : template.getParam ("sid", "") + ""));
		String adv = null;
		if (params.get ("ofr_adv") != null) adv = (String) params.get ("ofr_adv");
		String oldadv = params.get ("adv", null) != null ? params.get ("adv")
				: (template == null ? "" : template.getParam ("adv", "") + "");
		formdata.set ("ofr_adv", (adv == null ? "" : adv) + (adv != null && oldadv != null && oldadv.length () > 0
				? " && " : "") + oldadv);
		formdata.set ("ofr_opop", params.get ("opop", null) != null ? params.get ("opop")
				: (template == null ? "" : template.getParam ("opop", "") + ""));
		formdata.set ("ofr_tpop", params.get ("tpop", null) != null ? params.get ("tpop")
				: (template == null ? "" : template.getParam ("tpop", "") + ""));
		formdata.set ("ofr_refr", params.get ("refr", null) != null ? params.get ("refr")
				: (template == null ? "" : template.getParam ("refr", "") + ""));
		if (fromrecordid > 0) formdata.set ("ofr_fromrecordid", fromrecordid + "");
		String plugins = params.get ("plugins", null);
		if (plugins != null) { // specified plugins on the fly, reselect them
			StringTokenizer tokens = new StringTokenizer (plugins, "+");
			while (tokens.hasMoreTokens ()) {
				String pluginid = tokens.nextToken ();
				try {
					short id = Short.parseShort (pluginid);
					String name = Boot.getPlugins ().getPlugin (id).getName ();

					formdata.set ("ofr_check_plugin_" + name, "yes");
				}
				catch (Exception e) {}
			}
			IPlugin[] instances = Boot.getPlugins ().getPlugins ();

			// mark all fields of all plug-ins
			for (int i = 0; i < instances.length; i++) {
				DatabaseField fields[] = instances[i].getAllDatabaseFields ();
				for (int j = 0; j < fields.length; j++) {
					formdata.set ("ofr_check_plugin_" + instances[i].getName () + "_"
							+ fields[j].iname, "yes");
				}
			}
		}
		else if (template == null) { // no template, and no plugins selected
			if (isallfields) {
				String pluginname = params.get ("allvar");
				IPlugin[] instances = Boot.getPlugins ().getPlugins ();
				for (int i = 0; i < instances.length; i++) {
					if (pluginname.equals (instances[i].getName ())) {
						formdata.set ("ofr_check_plugin_" + instances[i].getName (), "yes");

						// mark all fields for selected plug-in, or only the first matching one for grv
						boolean instancegrv = true;

						DatabaseField fields[] = instances[i].getAllDatabaseFields ();
						for (int j = 0; j < fields.length; j++) {
							if (!isapprovedgrv
									|| instancegrv
									&& (fields[j].datatype == 4
											|| fields[j].datatype == 5
											|| fields[j].datatype == 2 || fields[j].datatype == 1)) {
								formdata.set ("ofr_check_plugin_" + instances[i].getName ()
										+ "_" + fields[j].iname, "yes");
								instancegrv = false;
							}
						}
					}
				}
			}
			else {
				// mark all plug-ins and all their fields
				IPlugin[] instances = Boot.getPlugins ().getPlugins ();
				for (int i = 0; i < instances.length; i++) {
					formdata.set ("ofr_check_plugin_" + instances[i].getName (), "yes");
					DatabaseField fields[] = instances[i].getAllDatabaseFields ();
					for (int j = 0; j < fields.length; j++) {
						formdata.set ("ofr_check_plugin_" + instances[i].getName () + "_"
								+ fields[j].iname, "yes");
					}
				}
			}
		}
		else {
			for (int i = 0; i < template.getUsedPluginIds ().length; i++) {
				try {
					int id = template.getUsedPluginIds ()[i];
					String name = Boot.getPlugins ().getPlugin ((short) id).getName ();

					formdata.set ("ofr_check_plugin_" + name, "yes");
				}
				catch (Exception e) {}
			}
			IPlugin[] instances = Boot.getPlugins ().getPlugins ();

			// take only the selected fields from the template
			for (int i = 0; i < instances.length; i++) {
				DatabaseField fields[] = instances[i].getAllDatabaseFields ();
				boolean ispluginmarked = formdata.get ("ofr_check_plugin_"
						+ instances[i].getName ()) != null;
				for (int j = 0; j < fields.length; j++) {
					if (ispluginmarked
							&& template.usesPluginField (instances[i].getName (),
									fields[j].iname)) {
						formdata.set ("ofr_check_plugin_" + instances[i].getName () + "_"
								+ fields[j].iname, "yes");
					}
				}
			}
		}
		if (plugins == null) {
			if (template != null) {
				formdata.set ("ofr_passthrough_templateid", templateid + "");
			}
		}
		formdata.set ("ofr_passthrough_timeto", rawtimeto + "");
		formdata.set ("ofr_passthrough_timefrom", rawtimefrom + "");
		if (template != null) {
			formdata.set ("ofr_passthroughtitle", template.getFriendlyName ());
		}
		formdata.set ("respp", rawrespp + "");
		formdata.set ("page", rawpage + "");
		formdata.set ("controls", params.get ("controls", "yes"));
		formdata.set ("form", params.get ("form", "html"));
		formdata.set ("rtype", isapprovedgrv ? "grv" : "norm");
		if (templateid > 0) {
			formdata.set ("templateid", templateid + "");
			formdata.set ("ofr_passthrough_templateid", templateid + "");
		}
		return doDBRunOnFlyTemplate ("runonflytemplate", buffer, formdata);
	}

	private String getOnFlyIntroText (KeyValueLine params, String pluginname, long timefrom,
			long timefromr, int summarieinterval, int totalrecordcount, int respp, int page,
			String templatetitle) {
		if (page == 0) page = 1;
		boolean fullexport = respp >= 0 && totalrecordcount / (float) respp > 1.0f;
		String out = "Quick report "
				+ (templatetitle == null ? "" : "<b>" + templatetitle + "</b> ");

		if (params.get ("ofr_passthroughtitle") != null) {
			out = "Report " + (templatetitle == null ? "" : "of <b>" + templatetitle + "</b>")
					+ " for template <b>'" + encodeHtmlText (params.get ("ofr_passthroughtitle")) + "'</b> ";
		}
		if (summarieinterval > 0) {
			out += "with <b>" + Util.minutesToCondensedUnits (summarieinterval) + "</b> summary ";
		}
		GlobalSettings settings = Boot.getGlobalSettings (false);

		out += "from <b>" + Util.longToDBTime (timefrom, settings.getDBTimeZone ())
				+ "</b> to <b>" + Util.longToDBTime (timefromr, settings.getDBTimeZone ())
				+ "</b>";
		if (totalrecordcount > 0) {
			out += " &nbsp;|&nbsp; <b>Export:</b> ";
			out += "<a href=\"javascript:doPostFormLink('historyitem', '', 'ofr_prependarg')\" >Graph</a>";

			out += " | ";
			out += "<a href=\"javascript:doPostFormLink('runonflytemplate', '&form=txt&respp=" + respp
					+ "&page=" + page + "', 'ofr_prependarg')\" >Text</a>";
			out += " | ";
			out += "<a href=\"javascript:doPostFormLink('runonflytemplate', '&form=xls&respp=" + respp
					+ "&page=" + page + "', 'ofr_prependarg')\" >Excel</a>";

			if (fullexport) {
				out += " | ";
				out += "<a href=\"javascript:doPostFormLink('runonflytemplate', '&form=txt&respp=-1', 'ofr_prependarg')\" >All to text</a>";
				out += " | ";
				out += "<a href=\"javascript:doPostFormLink('runonflytemplate', '&form=xls&respp=-1', 'ofr_prependarg')\" >All to Excel</a>";
			}
			out += "<br/><br/>\r\n";
		}
		return out;
	}

	private static String encodeHtmlText (String text) {
		if (text == null) return "";
		StringBuffer sb = new StringBuffer (text.length ());
		for (int i = 0; i < text.length (); i++) {
			char c = text.charAt (i);
			switch (c) {
				case '&': sb.append ("&amp;"); break;
				case '<': sb.append ("&lt;"); break;
				case '>': sb.append ("&gt;"); break;
				case '"': sb.append ("&quot;"); break;
				case '\'': sb.append ("&#39;"); break;
				default: sb.append (c);
			}
		}
		return sb.toString ();
	}

	private int[] getDBOutputBounds (RunReportTemplate.ConsolidatedRecord records, int currentpage,
			int respp) {
		int totalrecordcount = records.getMaxRecordCount ();

		return getDBOutputBounds (totalrecordcount, currentpage, respp);
	}

	private int[] getDBOutputBounds (MasterFileRecord[] records, int currentpage, int respp) {
		int totalrecordcount = records.length;

		return getDBOutputBounds (totalrecordcount, currentpage, respp);
	}

	private int[] getDBOutputBounds (int totalrecordcount, int currentpage, int respp) {
		int lowerbound = 0;
		int upperbound = totalrecordcount;
		// paging controls
		if (currentpage <= 0) currentpage = 1;
		if (respp > 0) {
			lowerbound = (currentpage - 1) * respp;
			upperbound = respp * currentpage;
		}
		if (upperbound > totalrecordcount) upperbound = totalrecordcount;
		if (lowerbound > totalrecordcount) {
			// too big a page. default to biggest page
			lowerbound = respp * (totalrecordcount / respp);
			upperbound = totalrecordcount;
		}
		return new int[] { lowerbound, upperbound };
	}

	private String reconstructArgURL (String current, KeyValueLine params, String[] exclude) {
		boolean isnew = current == null;
		boolean addedarg = false;
		current = current == null ? "" : current;
		for (Enumeration e = params.keys (); e.hasMoreElements ();) {
			String key = (String) e.nextElement ();
			boolean found = false;
			for (int i = 0; !found && exclude != null && i < exclude.length; i++) {
				found = key.equals (exclude[i]);
			}
			if (!found) {
				if (isnew) {
					isnew = false;
					current += "?";
				}
				if (!addedarg) addedarg = true;
				else current += "&";
				current += key + "=" + URLEncoder.encode (((String) params.get (key)).trim ());
			}
		}
		return current;
	}

	private String getRunPageNavigation (String futureuri1, String futureuri2, String futureuri3,
			String pagesizearg, String pagearg, int pagesize, int currentpage, int totalrecordcount) {
		if (pagesize <= 0) return "";
		int first = 1;
		int last = (int) (Math.ceil (totalrecordcount / (double) pagesize));
		if (last == 0 || last == 1) return "";

		StringBuffer res = new StringBuffer ();

		res.append ("<table>");
		res.append ("<tr>");

		res.append ("<td>");
		res.append ("<b>Page:</b> ");
		res.append ("</td>");

		int pagechainsize = 25;

		int minpagenum = ((currentpage - 1) / pagechainsize) * pagechainsize + first;

		if (minpagenum != first) {
			// we are past the first chain of pages
			res.append ("<br/>");
			res.append ("<td>");
			res.append ("<a href=\"" + futureuri1 + futureuri3 + "&" + pagesizearg + "=" + pagesize
					+ "&" + pagearg + "=" + (minpagenum - 1) + futureuri2 + "\">Last "
					+ pagechainsize + "</a>");
			res.append ("</td>");
		}
		int i;
		for (i = minpagenum; i - minpagenum < pagechainsize && i <= last; i++) {
			res.append ("<td>");

			if (i == currentpage) {
				res.append (i + "");
			}
			else {
				res.append ("<a href=\"" + futureuri1 + futureuri3 + "&" + pagesizearg + "="
						+ pagesize + "&" + pagearg + "=" + i + futureuri2 + "\">" + i + "</a>");
			}
			res.append ("</td>");
		}
		if (i - 1 != last) {
			// more pages follow after this chain
			res.append ("<td>");
			res.append ("<a href=\"" + futureuri1 + futureuri3 + "&" + pagearg + "=" + i
					+ futureuri2 + "\">Next " + pagechainsize + "...</a>");
			res.append ("</td>");
		}
		res.append ("<td>");
		res.append ("<a href=\"" + futureuri1 + futureuri3 + "&" + pagesizearg + "=-1"
				+ futureuri2 + "\">View All</a>");
		res.append ("</td>");

		res.append ("</tr>");
		res.append ("</table>");
		return res.toString ();
	}

	private void appendTableColumnHeadings (StringBuffer buff, String[] pluginfieldfriendlyname,
			Vector variablefieldinames, Vector variablefieldfriendlynames, boolean ishtml,
			String colSeparator, String newLine) {
		for (int i = 0; i < pluginfieldfriendlyname.length; i++) {
			if (ishtml) buff.append ("<td align=center>");
			if (ishtml) buff.append ("<b>" + pluginfieldfriendlyname[i] + "</b>");
			else {
				if (i != 0) buff.append (colSeparator);
				buff.append (pluginfieldfriendlyname[i] + "");
			}
			if (ishtml) buff.append ("</td>");
		}
		for (Enumeration e = variablefieldinames.elements (); e.hasMoreElements ();) {
			String iname = ((String) e.nextElement ());
			if (ishtml) {
				String friendlyname = (String) variablefieldfriendlynames.elementAt (variablefieldinames
						.indexOf (iname));
				DatabaseField df = Boot.getPlugins ().getPluginField (friendlyname);

				buff.append ("<td align=center title=\"" + df.description + "\"><b>" + iname
						+ "</b></td>");
			}
			else { // is text
				buff.append (colSeparator + iname);
			}
		}
	}

	private String[] getHTMLForDBRunTemplate (String[] keys, String[] values) {
		String OUT_VAR_TABLE_MARKER = "$TABLE$";

		String out = HTML.getTemplate (this, "db_runtemplate.html", keys, values);

		String before = out.substring (0, out.indexOf (OUT_VAR_TABLE_MARKER));
		String after = out.substring (out.indexOf (OUT_VAR_TABLE_MARKER)
				+ OUT_VAR_TABLE_MARKER.length ());
		return new String[] { before, after };
	}

	private Vector convertFieldNameToDatabaseField (Vector userfieldnames) {
		Vector dbfields = new Vector ();
		for (Enumeration e = userfieldnames.elements (); e.hasMoreElements ();) {
			String name = (String) e.nextElement ();
			dbfields.add (Boot.getPlugins ().getPluginField (name));
		}
		return dbfields;
	}

	private Vector convertFieldINameToFriendlyName (Vector internalfieldnames) {
		Vector friendlyfields = new Vector ();
		for (Enumeration e = internalfieldnames.elements (); e.hasMoreElements ();) {
			String name = (String) e.nextElement ();
			DatabaseField pdf = Boot.getPlugins ().getPluginField (name);

			if (pdf != null) friendlyfields.add (pdf.displayName);
			else friendlyfields.add ("?" + name + "?");
		}
		return friendlyfields;
	}

	private ConsolidatedResults getDBField (String plugindbname, ConsolidatedResults[] results) {
		int count = results == null ? 0 : results.length;
		for (int i = 0; i < count; i++) {
			if (plugindbname.equals (results[i].field)) return results[i];
		}
		return null;
	}

	private DatabaseField getDBField (Vector dbfields, String dbfieldname) {
		DatabaseField df = null;
		for (Enumeration ee = dbfields.elements (); ee.hasMoreElements ();) {
			df = (DatabaseField) ee.nextElement ();
			String dbname = df.plugin.getName () + "." + df.iname;

			if (dbname.equals (dbfieldname)) return df;
		}
		return null;
	}

	private int getNextSmallestInterval (int minutes) {
		int intervals[] = { 5, // 5 minutes
				60, // 1 hour
				24 * 60, // 24 hours;
		};
		for (int i = 0; i < intervals.length; i++) {
			if (minutes <= intervals[i]) { return i == 0 ? 0 : intervals[i - 1]; }
		}
		return intervals[intervals.length - 1];
	}

	/**
	 * Aligns the given number of minutes to a nearby consolidation interval.
	 * 
	 * @param minutes
	 *            - number of minutes to align to
	 * @return the chosen consolidation interval, or 0 if minutes is not positive
	 */
	private int alignToSummaryInterval (int minutes) {
		if (minutes <= 0) return 0;

		int intervals[] = DatabaseConsolidator.CONSOLIDATION_INTERVALS;

		for (int i = 0; i < intervals.length - 1; i++) {
			if (Math.abs (intervals[i] - minutes) < Math.abs (intervals[i + 1] - minutes))
				return intervals[i];
		}
		return intervals.length > 0 ? intervals[intervals.length - 1] : 0;
	}

	private int doGetDeleteReportTemplate (Vector buffer, KeyValueLine params) {
		ReportTemplates templates = Boot.getReportTemplates (true);

		String templateid = params.get ("templateid");
		templates.deleteTemplate (Util.parseInt (templateid, -1));

		return sendRedirect (buffer, templates.save (m_session, webDir () + "/db/selecttemplate",
				webDir () + "/db/selecttemplate").redirect);
	}

	@SuppressWarnings ("unchecked")
	private static boolean isFieldANumber (String dbfieldname) {
		int dot = dbfieldname.indexOf ('.');
		if (dot > 0) {
			String pluginname = dbfieldname.substring (0, dot);
			String fieldname = dbfieldname.substring (dot + 1);
			IPlugin plugin = Boot.getPlugins ().getPlugin (pluginname);
			DatabaseField[] fields = plugin == null ? null : plugin.getAllDatabaseFields ();

			for (int z = 0; fields != null && z < fields.length; z++) {
				DatabaseField field = fields[z];
				if (field.iname.equals (fieldname)) {
					if (field.datatype != 3) return true;
					else return false;
				}
			}
		}
		return false;
	}
}
