package priravik.server;
import com.visualware.util.U;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable
{
	private PriraVik m_server;
	
	////////////////////////////////
	
	private long parseDate(String line, long lDefault) {
		if (line == null)
			return lDefault;

		try {
			return Long.parseLong(line);
		}
		catch (Exception e) { }

		try {
			return new Date(line).getTime();
		}
		catch (Exception e) { }

		try {
			Date date = new Date();
			StringTokenizer t = new StringTokenizer(line, "/ :-");
			date.setYear(Integer.parseInt(t.nextToken()) - 1900);
			date.setMonth(Integer.parseInt(t.nextToken()) - 1);
			date.setDate(Integer.parseInt(t.nextToken()));
			date.setHours(Integer.parseInt(t.nextToken()));
			date.setMinutes(Integer.parseInt(t.nextToken()));
			date.setSeconds(t.hasMoreTokens() ? Integer.parseInt(t.nextToken()) : 0);
			return date.getTime();
		}
		catch (Exception e) { }

		// Support parsing of dates with non-US formats: 01 Mar 2016 20:44:30 PST

		try {
            return new SimpleDateFormat("dd MMM yyyy H:mm:ss z").parse(line).getTime();
		}
		catch (Exception e) { }

		return lDefault;
	}

	private int doAlertSummaryLog(Vector vOut, KeyValueLine urlProps) {
		long lNow = System.currentTimeMillis();

		long lLast = Util.parseLong(urlProps.get("last"), 0);
		long lFrom = parseDate(urlProps.get("mindate"), lNow - lLast * 1000);
		long lTo = parseDate(urlProps.get("maxdate"), lNow + 1000);
		long lSummary = Util.parseLong(urlProps.get("summary"), 0);

		// Support summary logs in tab-separated format

		String sFormat = urlProps.get("format");
		boolean fTSV = "tsv".equals(sFormat) || "xls".equals(sFormat);

		// Do summaries either per minute, hour or day
	
		GlobalSettings gs = Boot.getGlobalSettings(false);
		String sTZ = gs.getDBTimeZone(); 
		
		if (lFrom <= 0 || lTo <= 0 || lSummary <= 0 || lSummary % (1000 * 60) != 0)
			return sendNotFound(vOut);
		
		// Get summary info
		
		AlertLog log = Boot.getAlerts(false).getLog();		
		lFrom = lFrom - lFrom % lSummary;
		lTo = lTo - lTo % lSummary;		
		int[][] results = log.getSummaryInfo(lFrom, lTo, lSummary);

		// Prepare HTML page or tab-separated text, based on query parameters

		if (fTSV) {
			StringBuffer sb = new StringBuffer();
			sb.append("Date / Time" + "\t" + "# Informational" + "\t" + "# Warning" + "\t" + "# Critical" + "\r\n");
			for (int i = 0; results[0] != null && i < results[0].length; i++) {
				sb.append(Util.longToDBTime(lFrom + i * lSummary, sTZ));
				for (int j = 0; j < results.length; j++) {
					sb.append("\t" + results[j][i]);
				}
				sb.append("\r\n");
			}
			return sendHeaderBody(200, vOut, "xls".equals(sFormat) ? "application/vnd.ms-excel" : "text/plain", sb.toString());
		}

		else {
	        StringBuffer sb = new StringBuffer();

			sb.append("<table cellspacing=0 class=\"resultstable\">" + "\r\n");

			sb.append("<tr class=\"resultsheadrow\">");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 30em;\">Date / Time</td>");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 15em;\"># Informational</td>");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 15em;\"># Warning</td>");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 15em;\"># Critical</td>");
			sb.append("</tr>");

			for (int i = 0; results[0] != null && i < results[0].length; i++) {
				long lCellFrom = lFrom + i * lSummary;
				sb.append("<tr><td class=\"resultscell\">" +
					"<a href=\"" + "/myspeed/db/alertlog?mindate=" + lCellFrom + "&maxdate=" + (lCellFrom + lSummary) + "\">" +
					Util.longToDBTime(lFrom + i * lSummary, sTZ) + "</a>" +
					"</td>");
				for (int j = 0; j < results.length; j++) {
					sb.append("<td class=\"resultscell\">" + results[j][i] + "</td>");
				}
				sb.append("</tr>" + "\r\n");
			}

			sb.append("</table>");

	        return sendHeaderBody(200, vOut, "text/html", HTML.getTemplate(this, "db_alertsummarylog.html",
	        		new String[] { "RESULTSTABLE", "DFROM", "DTO", "SUMMARY" },
	        		new String[] { sb.toString(), Util.longToDBTime(lFrom, sTZ), Util.longToDBTime(lTo, sTZ), "" + lSummary } ));
		}
	}
	
	////////////////////////////////
	
	// Level filter bit flags: 8 = critical, 4 = warning, 2 = informational
	private byte parseLogLevel(String sFilter) {
		try {
			byte loglevel = 0;

			if (sFilter.startsWith("#")) {
				StringTokenizer st = new StringTokenizer(sFilter.substring(1), "|");
				for (; st.hasMoreTokens(); ) {
					String sToks = st.nextToken();
					if (sToks.equals("crit")) {
						loglevel = (byte) (loglevel | 8);
						continue;
					}
					if (sToks.equals("warn")) {
						loglevel = (byte) (loglevel | 4);
						continue;
					}				
					if (sToks.equals("inf")) {
						loglevel = (byte) (loglevel | 2);
						continue;
					}								
				}
			}
			else
				throw new Exception();

			return loglevel;
		}
		catch (Throwable t) {
			throw rethrow$(t);
		}
	}
	
	private int doAlertSummaryGraph(Vector vOut, KeyValueLine urlProps) {
		// Generate graph image
		
		int w = 800;
		int h = 600;

		Color [] colors = new Color[] {
				new Color(0x7777ff), new Color(0xff9f00), new Color(0xff4c50),
		};
		
		long lNow = System.currentTimeMillis();

		long lLast = Util.parseLong(urlProps.get("last"), 0);
		long lFrom = parseDate(urlProps.get("mindate"), lNow - lLast * 1000);
		long lTo = parseDate(urlProps.get("maxdate"), lNow + 1000);
		long lSummary = Util.parseLong(urlProps.get("summary"), 0);		
		
		try {
			w = Integer.parseInt(urlProps.get("w"));
		}
		catch (Exception e) { }
	
		try {
			h = Integer.parseInt(urlProps.get("h"));
		}
		catch (Exception e) { }
		
		// Do summaries either per minute, hour or day
	
		byte [] bxOut = null;		
		if (lFrom > 0 && lTo > 0 && lSummary > 0 && lSummary % (1000 * 60) == 0) {
			int [][] results = null;
						
			// Get summary info
			
			AlertLog log = Boot.getAlerts(false).getLog();		
			lFrom = lFrom - lFrom % lSummary;
			lTo = lTo - lTo % lSummary;		
			
			results = log.getSummaryInfo(lFrom, lTo, lSummary);		
			
			String[] labels = getGraphLabels(lFrom, lSummary, results.length > 0 ? results[0].length : 0);
			
			// Draw graph
			
			BarGraph graph = new BarGraph(results, labels, colors);
			bxOut = graph.drawGraphGif(w, h);			
		}
		
        return bxOut == null ? sendNotFound(vOut) : sendHeaderBody(200, vOut, "image/gif", bxOut);	
	}

	private static String[] getGraphLabels(long lFrom, long lSummary, int cnt) 
	{
		final String [] mnts = new String [] {
				"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
		};

		// Map to nearest date/time segment -- NOTE: assumes that summary period is one minute minimum granularity
		
		boolean fMonthDays = (lSummary >= 24 * 3600 * 1000);		

		String [] labels = new String [cnt];
		for (int i = 0; i < labels.length; i++) {
			Date date = new Date(lFrom + i * lSummary);
			labels[i] = fMonthDays ? 
					(date.getDate() + "-" + mnts[date.getMonth()]) : (U.zfill(date.getHours(), 2) + ":" + U.zfill(date.getMinutes(), 2));
		}
		return labels;
	}
	
	private int doAlertLog(Vector vOut, KeyValueLine urlProps) {
		long lNow = System.currentTimeMillis();

		long lLast = Util.parseLong(urlProps.get("last"), 3600);
		long lFrom = parseDate(urlProps.get("mindate"), lNow - lLast * 1000);
		long lTo = parseDate(urlProps.get("maxdate"), lNow + 1000);
		String sMssid = urlProps.get("mssid");
		String sMssidFilter = "".equals(sMssid) ? null : sMssid;
		String sAlertFilter = urlProps.get("alertid");
		int nAlertFilter = -1;
		try { nAlertFilter = Integer.parseInt(sAlertFilter); } catch (Exception e) {}		
		byte nLevelFilter = 0;
		try { nLevelFilter = parseLogLevel(sAlertFilter); } catch (Exception e) {}

		// Support alert log in tab-separated format

		String sFormat = urlProps.get("format");
		boolean fTSV = "tsv".equals(sFormat) || "xls".equals(sFormat);
		
		Alerts alerts = Boot.getAlerts(false);			
		
		if (lTo < lFrom) {
			long lTmp = lFrom; lFrom = lTo; lTo = lTmp;
		}
		
		AlertLog log = alerts.getLog();		
		AlertLogLine[] results = log == null ? new AlertLogLine[0] : log.searchLines(
				log.readLines(lFrom, lTo), sMssidFilter, nAlertFilter, nLevelFilter);
		
		String sTZ = Boot.getGlobalSettings(false).getDBTimeZone();

		// Prepare HTML page or tab-separated text, based on query parameters

		if (fTSV) {
			StringBuffer sb = new StringBuffer();
			sb.append("Date / Time" + "\t" + "Alert" + "\t" + "Alert Level" + "\t" + "Test ID" + "\r\n");
			for (int i = 0; results != null && i < results.length; i++) {
				
				Alert alert = alerts.getAlertById(results[i].alertid);
				
				String sAlertLevel = "Informational";
				switch (results[i].type) {
					case 2: sAlertLevel = "Warning"; break;					
					case 3: sAlertLevel = "Critical"; break;
				}				
				
				sb.append(Util.longToDBTime(results[i].lTime, sTZ) + "\t");
				sb.append((alert == null ? "[Unknown]" : alert.getName()) + "\t");
				sb.append(sAlertLevel + "\t");
				sb.append("" + (results[i].lRecordId > 0 ? "" + results[i].lRecordId : "-") );
				sb.append("\r\n");
			}
			return sendHeaderBody(200, vOut, "xls".equals(sFormat) ? "application/vnd.ms-excel" : "text/plain", sb.toString());
		}

		else {
	        StringBuffer sb = new StringBuffer();

			sb.append("<table cellspacing=0 class=\"resultstable\">" + "\r\n");

			sb.append("<tr class=\"resultsheadrow\">");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 30em;\">Date / Time</td>");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 30em;\">Alert</td>");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 15em;\">Alert Level</td>");
			sb.append("<td class=\"resultsheadrow\" style=\"width: 15em;\">Test ID</td>");
			sb.append("</tr>");

			for (int i = 0; results != null && i < results.length; i++) {
				Alert alert = alerts.getAlertById(results[i].alertid);

				String sAlertLevel = "Informational";
				String sColor = "aaaaff";
				switch (results[i].type) {
					case 2: sAlertLevel = "Warning"; sColor = "f9b459"; break;					
					case 3: sAlertLevel = "Critical"; sColor = "fa5e5e"; break;
				}
				
				boolean fXLink = results[i].lRecordId > 0 && Boot.getDatabase().isDetailAvailable(results[i].lRecordId, results[i].nServerId);
				String sTestId = "-";
				
				if (results[i].lRecordId > 0) {
					sTestId = HTML.xsssafe(results[i].lRecordId + (results[i].nServerId > 0 ? ("/" + results[i].nServerId) : ""), "txt");
					if (fXLink)
						sTestId = "<a href=\"" + webDir() + "/db/report" + "?id=" + results[i].lRecordId + "&serverid=" + results[i].nServerId + "\">" + 
							sTestId + "</a>";
				}
	
				sb.append("<tr><td class=\"resultscell\">" + Util.longToDBTime(results[i].lTime, sTZ) + "</td>");
				sb.append("<td class=\"resultscell\">" + HTML.xsssafe(alert == null ? "[Unknown]" : alert.getName(), "txt") + "</td>");
				sb.append("<td class=\"resultscell\" style=\"background-color: #" + sColor + "\">" + sAlertLevel + "</td>");
				sb.append("<td class=\"resultscell\">" + sTestId + "</td>");
				sb.append("</tr>" + "\r\n");
			}
	
			sb.append("</table>");
	
			// Create alerts selection option list
	
			StringBuffer sbAlertsSel = new StringBuffer();

			sbAlertsSel.append("<select name=\"alertid\">");
			sbAlertsSel.append("<option value=\"\">[Any alert]</option>");
			sbAlertsSel.append("<option value=\"" + "#crit" + "\" " + ("#crit".equals(sAlertFilter) ? "selected" : "") + ">" + "[Any critical alert]" + "</option>");			
			sbAlertsSel.append("<option value=\"" + "#warn" + "\" " + ("#warn".equals(sAlertFilter) ? "selected" : "") + ">" + "[Any warning alert]" + "</option>");			
			sbAlertsSel.append("<option value=\"" + "#inf" + "\" " + ("#inf".equals(sAlertFilter) ? "selected" : "") + ">" + "[Any informational alert]" + "</option>");			
			sbAlertsSel.append("<option value=\"" + "#crit|warn" + "\" " + ("#crit|warn".equals(sAlertFilter) ? "selected" : "") + ">" + "[Any critical or warning alert]" + "</option>");			
						
			Alert[] rgAlerts = alerts.getAlerts();			
			for (int i = 0; rgAlerts != null && i < rgAlerts.length; i++) {
				String sId = "" + rgAlerts[i].getId();
				sbAlertsSel.append("<option value=\"" + sId + "\" " + (sId.equals(sAlertFilter) ? "selected" : "") + ">" + HTML.xsssafe(rgAlerts[i].getName(), "txt") + "</option>");
			}
			
			sbAlertsSel.append("</select>");
			
			// Prepare resulting web page
			
	        return sendHeaderBody(200, vOut, "text/html", HTML.getTemplate(this, "db_alertlog.html",
	        		new String[] { "RESULTSTABLE", "DFROM", "DTO", "MSSID", "ALERTSSELECT" },
	        		new String[] { sb.toString(), Util.longToDBTime(lFrom, sTZ), Util.longToDBTime(lTo, sTZ), sMssidFilter == null ? "" : HTML.xsssafe(sMssidFilter, "txt"), sbAlertsSel.toString() } ));
		}

	}
	
	////////////////////////////////
	
	private int doSystemStatus(Vector vOut, KeyValueLine urlProps) {
		long lNow = System.currentTimeMillis();
		long lHour = lNow - (1000 * 60 * 60);
		long lDay = lNow - (1000 * 60 * 60 * 24);
		long l30Days = lNow - (1000L * 60 * 60 * 24 * 30);		
		long lInterval = 1000 * 60 * 5;	// 5 min interval		
		long lInterval2 = 178200000L;	// 49.5 hour interval
		long lInterval3 = 1000 * 60 * 60 * 2;	// 2 hour interval
		
		AlertLog log = Boot.getAlerts(false).getLog();		
		int[][] ra = log.getSummaryInfo(lHour, lNow, lInterval);
		int[][] ra2 = log.getSummaryInfo(lDay, lNow, lInterval3);
		int[][] ra3 = log.getSummaryInfo(l30Days, lNow, lInterval2);				

		long lFree = Runtime.getRuntime().freeMemory();
		long lUsed = Runtime.getRuntime().totalMemory() - lFree;		
		long lUpTime = m_server.getUptime();
		long lTestsSinceBoot = m_server.getNumSpeedTests();
		
		int validDays = Boot.getValidDays();
		String sValidDays = validDays < 999999 ? (validDays >= 0 ? ("" + validDays + " days") : "LICENSE EXPIRED") : "[Perpetual]";

		// Report CAT number of tests used, limited by soft limit on remote agent tests (that is, nodes), in case more CAT tests may be used than there are nodes
						
		CATLicenses cats = Boot.getCatLicenses();		
		int numCatTests = Boot.getLicenseNumRATests();		
		int numCatUsed = cats == null ? 0 : (Math.min(cats.getLicensesUsed(), numCatTests));
		
		final String [] rgVars1 = new String [] { "LASTHOURINF", "LASTHOURWARN", "LASTHOURCRIT", "LASTDAYINF", "LASTDAYWARN", "LASTDAYCRIT", 
				"LAST30DAYSINF", "LAST30DAYSWARN", "LAST30DAYSCRIT", "REMOTEAGENTSCONNECTED", "CONNECTIONS", "UPTIME", "USEDMEMORY",
				"FREEMEMORY", "TESTSSINCEBOOT", "PAGESSINCEBOOT", "TESTSPERINTERVAL", "LASTTESTSPERINTERVAL", "PEAKTESTSPERINTERVAL", 
				"PEAKCONNECTIONS", "INTERVALMINS", "OS", "JAVAVER", "MYSPEEDVER", "LICENSE", "LICENSEEXPIRY", "CATLICENSES" };

		final String [] rgVars2 = new String [] { "" + sum(ra[0]), "" + sum(ra[1]), "" + sum(ra[2]), "" + sum(ra2[0]),
				"" + sum(ra2[1]), "" + sum(ra2[2]), "" + sum(ra3[0]), "" + sum(ra3[1]), "" + sum(ra3[2]),
				"" + Boot.getAgentInstances(false).getNumConnectedInstances(), "" + m_server.getNumClients(), "" + toUptime(lUpTime), "" + (lUsed / 1024), 		
				"" + (lFree / 1024), "" + lTestsSinceBoot, "" + (m_server.getNumPages() + 1),
				"" + m_server.getNumSpeedTestsInterval(), "" + m_server.getNumSpeedTestsLastInterval(), "" + m_server.getNumPeakSpeedTestsInterval(), 
				"" + m_server.getPeakNumClients(), "" + (Boot.getGlobalSettings(false).getStatusReportInterval() / 60000), 
				System.getProperty("os.name") + " " + System.getProperty("os.version"), System.getProperty("java.vendor") + " " + System.getProperty("java.version"),
				Boot.appVer() + " (build " + Boot.build() + ")", Boot.editionText(), 
				sValidDays, numCatUsed + " used out of " + numCatTests };
				
        return sendHeaderBody(200, vOut, "text/html", HTML.getTemplate(this, "db_systemstatus.html", rgVars1, rgVars2));
	}

	private static int sum(int[] ra) {
		int nTotal = 0;
		for (int i = 0; ra != null && i < ra.length; i++)
			nTotal += ra[i];
		return nTotal;
	}
	
	private static String toUptime(long lMillis) {
		int tDays, tHours, tMins;

		tMins = (int) (lMillis / (60 * 1000));
		
		tDays = tMins / (60 * 24);
		tMins = tMins - (60 * 24 * tDays);
		tHours = tMins / 60;
		tMins = tMins - (60 * tHours);		

		String s = "";
		if (tDays > 0)
			s += " " + tDays + " day" + s(tDays);
		if (tHours > 0)
			s += " " + tHours + " hour" + s(tHours);
		if (tMins > 0)
			s += " " + tMins + " min" + s(tMins);
		if (tDays <= 0 && tHours <= 0 && tMins <= 0)
			s += "<1 min";
		return s;
	}

	// Plural suffix for a count
	private static String s(int nDigit) {
		return nDigit == 1 ? "" : "s"; 
	}
	
	private static String makeHtmlSafe(String sTxt) {
		sTxt = U.replace(sTxt, "<", "&lt;");
		sTxt = U.replace(sTxt, ">", "&gt;");
		return sTxt;
	}
}
