package priravik.server;
import com.visualware.util.U;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable
{
    private ServerSession m_session;

  private User m_user = null;

	private int doGetResult(Vector vHeaders, KeyValueLine kvp)
	{
		long lTime = Util.parseLong(kvp.get("id"), 0L);
		int nTestSpecId = Util.parseInt(kvp.get("serverid"), 0);
		boolean bShowIPs = isShowIPs();
        GlobalSettings globalSettings = Boot.getGlobalSettings(false);

		Database db = Boot.getDatabase();
		DetailFile df =  lTime > 0L ? db.getDetailFile(lTime, nTestSpecId) : null;
		MasterFileRecord mfr = df != null ? db.getMasterFile().getRecord(df.getDate(), lTime, nTestSpecId) : null;
		PluginTest pluginTest = mfr != null ? PluginTest.fromMasterFileRecord(mfr, db) : null;
		IPlugin plugin = mfr != null ? Boot.getPlugins().getPlugin(mfr.nPluginId) : null;

		if (lTime > 0 && df != null && pluginTest != null && plugin != null)
		{
			String sHttpHeaders = df.getKey("hdrs");
			StringBuffer sbHTML = new StringBuffer();
			if (bShowIPs && sHttpHeaders != null)
			{
				StringTokenizer st = new StringTokenizer(sHttpHeaders, "\r\n");
				while(st.hasMoreTokens())
				{
					if (sbHTML.length() > 0) sbHTML.append("<br/>");
					sbHTML.append(htmlEncode(st.nextToken()));
				}
			}
			else if (sHttpHeaders == null)
				sbHTML.append("No HTTP headers were recorded for this transaction");
			else
				sbHTML.append("Your security settings prevent you from viewing the client headers");

			StringBuffer sbEnv = null;
			Hashtable environment = df.getKeyAsHashtable("env");
			if (environment != null)
			{
				sbEnv = new StringBuffer();
				for(Enumeration keys=environment.keys(); keys.hasMoreElements();)
				{
					String sKey = (String)keys.nextElement();
					sbEnv.append("<b>"+htmlEncode(sKey)+"</b>: "+htmlEncode(String.valueOf(environment.get(sKey)))+"<br/>");
				}
			}

			String[] dataNames = new String[10];
			String[] dataValues = new String[10];
			int nDataCount = 0;

			String[][] result = plugin.getDatabaseResultSubstitutions(df, bShowIPs);
			if (result != null)
			{
				if (nDataCount + result[0].length > dataNames.length)
				{
					dataNames = (String[])U.resize(dataNames, nDataCount + result[0].length);
					dataValues = (String[])U.resize(dataValues, nDataCount + result[0].length);
				}
				System.arraycopy(result[0], 0, dataNames, nDataCount, result[0].length);
				System.arraycopy(result[1], 0, dataValues, nDataCount, result[1].length);
				nDataCount += result[0].length;
			}

			String sPluginName = plugin.getName();
            String sAnalyserLink = "http://analyzer.example/index.php?testtype="+ sPluginName;
			StringBuffer sbAnalyserLink = new StringBuffer("<a href=\"" + sAnalyserLink);
                Vector vMonitorDataTitles = new Vector();
                Vector vMonitorData = new Vector();
                StringBuffer buf = new StringBuffer();

                DatabaseField[] defs = plugin.getAllDatabaseFields();
                for(int i=0;defs != null && i<defs.length;i++)
                {
                    if (nDataCount+1 >= dataNames.length)
                    {
                        dataNames = (String[])U.resize(dataNames, dataNames.length + 10);
                        dataValues = (String[])U.resize(dataValues, dataValues.length + 10);
                    }

                    Object o = defs[i].parse(pluginTest.getField(defs[i].plugin.getName() + "." + defs[i].iname));
                    String sFormatted = defs[i].format(o);
                    dataNames[nDataCount] = defs[i].iname.toUpperCase();
                    dataValues[nDataCount] = sFormatted;

                    // Warning colour checks
                    String sLightColourSuffix = "white";

                    if (o != null && !defs[i].isNullValue(o))
                    {
                        String sSettingKey = plugin.getName() + "." + defs[i].iname;

                        // Use the appropriate function for the data type
                        if (o instanceof Double || o instanceof Float)
                        {
                            sLightColourSuffix = colourFor(((Number)o).doubleValue(), globalSettings.getDatabaseThresholdWarningD(sSettingKey), globalSettings.getDatabaseThresholdCriticalD(sSettingKey), defs[i]);
                        }
                        else if (o instanceof Long || o instanceof Integer)
                        {
                            sLightColourSuffix = colourFor(((Number)o).longValue(), globalSettings.getDatabaseThresholdWarningL(sSettingKey), globalSettings.getDatabaseThresholdCriticalL(sSettingKey), defs[i]);
                        }
                    }

                    dataNames[nDataCount + 1] = defs[i].iname.toUpperCase() + "CLR";
                    dataValues[nDataCount + 1] = sLightColourSuffix;

                    nDataCount += 2;

                    //USA&ping_min=77&ping_max=80&ping_avg=78.437500&ping_stddev=1.186667&ping_tcontact=82
                    sbAnalyserLink.append("&" + sPluginName + "_" + defs[i].iname + "=" + o);

                    buf.append("<tr>\r\n");
                    buf.append("<td>");
                    buf.append(defs[i].displayName);
                    buf.append("</td>\r\n");
                    buf.append("<td style=\"padding-left: 5px;\">");
                    buf.append("<img style=\"vertical-align: center;\" src=\"/myspeed/light" + sLightColourSuffix + ".gif\">&nbsp;");
                    buf.append(defs[i].format(o));
                    if (defs[i].units != null) buf.append(" " + defs[i].units);
                    buf.append("</td>\r\n");
                    buf.append("</tr>\r\n");

                    if (plugin instanceof IMonitorPlugin)
                    {
                        String sCS = df.getKey(defs[i].iname);
                        String[] vals = sCS == null ? null : Util.stringToStringArray(sCS, ",");

                        if (vals != null)
                        {
                            // Format vals
                            for(int j=0;j<vals.length;j++)
                            {
                                String s = vals[j];
                                if (s != null)
                                {
                                    o = defs[i].parse(s);
                                    if (o != null) s = defs[i].format(o);
                                }
                                vals[j] = s;
                            }
                            vMonitorDataTitles.addElement(defs[i]);
                            vMonitorData.addElement(vals);
                        }
                    }
                }
				sbAnalyserLink.append("\">Analyze this test</a>");
                StringBuffer sbMonitorTableHTML = new StringBuffer();
                if (plugin instanceof IMonitorPlugin && vMonitorData != null && vMonitorData.size() > 0)
                {
                    // Make 2 dimensional array of data
                    String[][] sData = new String[vMonitorData.size()][((String[])vMonitorData.elementAt(0)).length];
                    for(int i=0;i<sData.length;i++)
                    {
                        sData[i] = (String[])vMonitorData.elementAt(i);
                    }

                    sbMonitorTableHTML.append("<table class=\"monitortable\"><tr><td class=\"monitortablehead\">Test #</td>");
                    for(int i=0;i<vMonitorDataTitles.size();i++)
                    {
                        DatabaseField def = (DatabaseField)vMonitorDataTitles.elementAt(i);
                        sbMonitorTableHTML.append("<td class=\"monitortablehead\">" + def.displayName + "</td>");
                    }
                    sbMonitorTableHTML.append("</tr>");

                    // Find max number of data values
                    int nMax = 0;
                    for(int i=0;sData != null && i<sData.length;i++)
                    {
                        if (sData[i] != null)
                            nMax = Math.max(nMax, sData[i].length);
                    }

                    for(int i=0;i<nMax;i++)
                    {
                        sbMonitorTableHTML.append("<tr><td>" + (i+1) + "</td>");
                        for(int j=0;j<sData.length;j++)
                        {
                            DatabaseField def = (DatabaseField)vMonitorDataTitles.elementAt(j);
                            if (sData[j].length == 1)
                                sbMonitorTableHTML.append("<td>" + sData[j][0] + " " + def.units + "</td>");
                            else
                            {
                                if (i < sData[j].length)
                                    sbMonitorTableHTML.append("<td>" + sData[j][i] + " " + def.units + "</td>");
                                else
                                    sbMonitorTableHTML.append("<td></td>");
                            }
                        }
                        sbMonitorTableHTML.append("</tr>");
                    }

                    sbMonitorTableHTML.append("</table><hr/>");
                }

				String[] templateNames = (String[])U.resize(dataNames, nDataCount);
				String[] templateValues = (String[])U.resize(dataValues, nDataCount);
                String sNoSourceTablePluginInfo = "The environment test provides information on the computer that ran this test, including information on its network environment. This data is only provided by MyConnection Remote Agents.";
				String[] myspeedNames = {
                    "ID",
                    "SERVERID",
					"ANALYSISPORTALLINKTEXT",
					"TESTSPECID",
                    "TESTSPECNAME",
					"SUMMARY",
                    "MONITORTABLES",
					"SOURCE",
					"IP",
					"DATE",
					"CLIENTHEADERS",
					"ENVIRONMENT",
					"NOSOURCECOMMENTSTART",
					"NOSOURCECOMMENTEND"};
				String[] myspeedValues = {
					""+lTime,
                    ""+nTestSpecId,
					globalSettings.isDatabaseShowAnalyserLink() ? sbAnalyserLink.toString() : "",
					""+mfr.nTestSpecId,
                    getTestSpecName(mfr.nTestSpecId),
					buf.toString(),
                    (plugin instanceof IMonitorPlugin && sbMonitorTableHTML != null) ? sbMonitorTableHTML.toString() : "",
					"",	// source
					bShowIPs ? IPToRIR.numToIP(mfr.lLowIP, false) : "[hidden]",
					Util.longToDBTime(mfr.lTime, globalSettings.getDBTimeZone()),
					sbHTML.toString(),
					(sbEnv != null ? sbEnv.toString() : sNoSourceTablePluginInfo),
					"","" // comment data
				};

				return sendHeaderBody(200, vHeaders, "text/html", HTML.getTemplate(this, "db_result.html", (String[])U.addToArray(myspeedNames, templateNames), (String[])U.addToArray(myspeedValues, templateValues), new String[] {"PLUGINSRESULTSMAINSECTION", "PLUGINSJAVASCRIPT", "PLUGINSINIT"}, new IPlugin[] {plugin}));
		}

		String sRedirect = globalSettings.getOldSearchFormatRedirect();
		String sSID = kvp.get("sid");
		sRedirect = U.replace(sRedirect, "%SID%", sSID == null ? "-" : sSID);
		addHeaderValue(vHeaders, "Location", sRedirect);
		return sendHeaderBody(302, vHeaders, "text/plain", ehtml(302));
	}

	private int doGetAuditLog(Vector vHeaders, KeyValueLine kvp)
	{
		long lTime = Util.parseLong(kvp.get("id"), 0L);
		int nTestSpecId = Util.parseInt(kvp.get("serverid"), 0);

		Database db = Boot.getDatabase();
		DetailFile df =  lTime > 0L ? db.getDetailFile(lTime, nTestSpecId) : null;

		String s = df == null ? null : df.getKey("console");
		if (s == null) s = "Audit data for this test is not available";
		if (s.trim().length() == 0) s = "No audit data was logged for this test";

        return sendHeaderBody(200, vHeaders, "text/plain", s);
    }

    private static String htmlEncode(String s)
    {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for(int i=0;i<s.length();i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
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

    private static String getTestSpecName(int nTestSpecId)
    {
        // Negative ids refer to plugins
        if (nTestSpecId < 0)
        {
            short nPluginId = (short)-nTestSpecId;
            IPlugin plugin = Boot.getPlugins().getPlugin(nPluginId);
            return plugin == null ? nTestSpecId + " [Unknown]" : plugin.getDisplayName();
        }

        TestSpec t = Boot.getTestSpecs(false).getTestSpec(nTestSpecId);
        return t == null ? nTestSpecId + " [Unknown]" : t.getFriendlyName();
    }

    private static String colourFor(long lReading, long lWarning, long lCritical, DatabaseField def)
    {
        String sLightSuffix = "green";

        boolean bOkThresholdFlag = (def.bHigherIsBetter && lReading <= lCritical) || (!def.bHigherIsBetter && lReading >= lCritical);
        boolean bWarningThresholdFlag = (def.bHigherIsBetter && lReading <= lWarning) || (!def.bHigherIsBetter && lReading >= lWarning);

        if (bOkThresholdFlag)
        {
            sLightSuffix = "red";
        }
        else if (bWarningThresholdFlag)
        {
            sLightSuffix = "orange";
        }

        return sLightSuffix;
    }

    private static String colourFor(double dReading, double dWarning, double dCritical, DatabaseField def)
    {
        // Convert 1.345 to 1345 etc
        long lReading = (long)(dReading * Math.pow(10, def.nDecimalPlaces));
        long lWarning = (long)(dWarning * Math.pow(10, def.nDecimalPlaces));
        long lCritical = (long)(dCritical * Math.pow(10, def.nDecimalPlaces));

        String sLightSuffix = "green";

        boolean bOkThresholdFlag = (def.bHigherIsBetter && lReading <= lCritical) || (!def.bHigherIsBetter && lReading >= lCritical);
        boolean bWarningThresholdFlag = (def.bHigherIsBetter && lReading <= lWarning) || (!def.bHigherIsBetter && lReading >= lWarning);

        if (bOkThresholdFlag)
        {
            sLightSuffix = "red";
        }
        else if (bWarningThresholdFlag)
        {
            sLightSuffix = "orange";
        }

        return sLightSuffix;
    }

  public boolean isShowIPs()
  {
    if (m_user != null && m_user.canShowFullDBResuls())
      return (true);
    return (false);
  }
    
    private int doPostModifyReportTemplate(Vector vHeaders, KeyValueLine kvp)
    {
        ReportTemplates t = Boot.getReportTemplates(true);

        String friendlyname = kvp.get("templatename");
        String descr = kvp.get("description");
        String templateid = kvp.get("templateid");

        String adv = kvp.get("advanced");
        String ip = kvp.get("ip");
        String dns = kvp.get("dns");
        String sid = kvp.get("sid");
        String testid = kvp.get("testid");
        String opop = kvp.get("opop");
        String tpop = kvp.get("tpop");
        String refr = kvp.get("refr");
        String rtype = kvp.get("rtype");

        int testno = 0;
        int templ = 0;
        try {
            templ = Integer.parseInt(templateid);
        } catch (Exception pe) {
            Boot.appLog(" doPostModifyReportTemplate parseInt1 exception:"+pe.getMessage());
        }
        boolean binsert = false;
        ReportTemplate template = t.getTemplate(templ);
        if (template==null) {
            binsert = true;
            template = new ReportTemplate(ReportTemplates.getNextId());
        }
        template.resetParams();

        try {
            StringTokenizer st = new StringTokenizer(testid,":");
            String testidstr = st.nextToken(); //before 1st ":"
            testno = Integer.parseInt(testidstr);
        } catch (Exception pe) {
           Boot.appLog(" doPostModifyReportTemplate parseInt2 exception:"+pe.getMessage());
        }

        //  grab the testparams past 1st ":"
        Vector vtestparams = new Vector();
        String testparamstr = "";
        try {
            testparamstr = testid.substring(testid.indexOf(":")+1);
            StringTokenizer st = new StringTokenizer(testparamstr,":");
            while (st.hasMoreElements()) {
                String singleparam = st.nextToken();
                if (singleparam.length()>0)
                   vtestparams.add(singleparam);
            }
        } catch (Exception pe) {
           Boot.appLog(" doPostModifyReportTemplate testparams exception:"+pe.getMessage());
        }
        Boot.appLog(" doPostModifyReportTemplate testparams="+vtestparams);

        template.addParam("tconf",testparamstr);

        template.setTest(testno);
        if (friendlyname!=null)
            template.setFriendlyName(friendlyname);
        if (descr!=null)
           template.setDescription(descr);

        if (ip!=null && ip.length()>0)
           template.addParam("ip",ip);
        if (dns!=null && dns.length()>0)
           template.addParam("dns",dns);
        if (sid!=null && sid.length()>0)
           template.addParam("sid",sid);

        if (adv!=null && adv.length()>0)
            template.addParam("adv",adv);

        if (opop!=null && opop.length()>0) {
           opop = template.commaToBar(opop);
           template.addParam("opop",opop);
        }
        if (tpop!=null && tpop.length()>0) {
           tpop = template.commaToBar(tpop);
           template.addParam("tpop",tpop);
        }
        if (refr!=null && refr.length()>0) {
            int ri = Util.parseInt(refr,0);
            if (ri>0)
               template.addParam("refr",refr);
        }
        if (rtype!=null && rtype.length()>0) {
           template.addParam("rtype",rtype);
        }
        // find all selected plugins
        Vector vselectedplugins = new Vector();

        for (Enumeration e = kvp.keys(); e.hasMoreElements(); ) {
            String skey = (String)e.nextElement();
            if (skey.startsWith("plugins.")) {
               String pluginname = skey.substring("plugins.".length());
               if ("yes".equals(kvp.get(skey))) {
                  // see if in test selection
                  if (testno==0 || vtestparams.contains(pluginname)) {
                     vselectedplugins.add(pluginname);
                  }
               }
            }
        }

        // grab params for each plugin
        for (Enumeration e = kvp.keys(); e.hasMoreElements(); ) {
            String skey = (String)e.nextElement();
            if (skey.startsWith("check.")) {
                    String pluginname = skey.substring("check.".length());
                    if (vselectedplugins.contains(pluginname)) {
                        IPlugin plugin = null;
                        String val = kvp.get(skey);
                        if (val!=null) {
                          template.addParam(pluginname, val);
                       }
               }
            }
        }
        if (binsert)
           t.addTemplate(template);
        // save templates and redirect
        return (sendRedirect(vHeaders,t.save(m_session,webDir()+"/db/select" + (rtype!=null && rtype.equals("grv") ? "grv" : "") + "template",webDir()+"/db/select" + (rtype!=null && rtype.equals("grv") ? "grv" : "") + "template").redirect));
    }

}
