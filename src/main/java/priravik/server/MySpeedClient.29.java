package priravik.server;
import com.visualware.util.U;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient
    implements Runnable
{
    private PriraVik m_server;

    private int doMSSOptions(Vector headers, String dir, KeyValueLine prop)
    {
		// Use ACT override ability only if specific ACT was identified
		String satelliteid = prop.get("satelliteid");
		ACT act = null;
		if ( satelliteid != null && satelliteid.trim().length() > 0 )
		{
			act = Boot.getACTs(false).getACT(satelliteid);
			if ( act == null )
			return sendNotFound(headers);
		}

		// Figure out if from JS or applet
		boolean js = dir.endsWith("/js");

		// Send javascript or applet response
		String comment = js ? "var " : "";
		String eoln = js ? ";\r\n" : "\r\n";

		// Get list of plugins
		String plugins = "";
		IPlugin[] pis = Boot.getPlugins().getPlugins();
		for ( int i=0; pis!=null && i<pis.length; i++ )
		{
			if ( pis[i].isEnabled() )
			plugins += (plugins.equals("") ? "" : ",") + pis[i].getName();
		}

		// Get TestSpec to send (from testid if specified)
		int testid = Util.parseInt(prop.get("testid"), 0);
        TestSpecs testspecs = Boot.getTestSpecs(false);
        TestSpec nextTest = testspecs == null ? null : testspecs.getTestSpec(testid);
		if ( nextTest == null && testspecs != null )
			nextTest = testspecs.getTestSpec(0);

		// Do dynamic fields
		StringBuffer rtas = new StringBuffer();
		Agents agents = Boot.getAgents(false);
		AgentInstances agentinstances = Boot.getAgentInstances(false);
		Agent[] agentlist = agents == null ? null : agents.getAgents();
		for ( int a=0; agentlist!=null && a<agentlist.length; a++ )
		{
			if ( agentlist[a].isVisibleToApplet() && !agentlist[a].isAppletAgent() )
			{
				AgentInstance[] insts = agentinstances == null ? null : agentinstances.getInstancesOf(agentlist[a].getAgentId());
				for ( int i=0; insts!=null && i<insts.length; i++ )
				{
					if ( insts[i].getLastConnectionTime() > 0 && !insts[i].isUninstall() )
					{
						if ( rtas.length() > 0 ) rtas.append(",");
						rtas.append(insts[i].getEncodedInstanceId())
							.append(";")
							.append(Util.enc(agentlist[a].getFriendlyName() + " / " + insts[i].getFriendlyName()));
					}
				}
			}
		}
		Database db = Boot.getDatabase();
		long nextRecordId = db == null ? -1 : db.getNextRecordId(false);
		GlobalSettings gs = Boot.getGlobalSettings(false);

		// Create response
		StringBuffer respbody = new StringBuffer();
		respbody.append(comment + mapVarName("mss.plugins", js) + "=" + mapString(plugins, js) + eoln);
		respbody.append(comment + mapVarName("mss.version", js) + "=" + mapString(Boot.appVer(), js) + eoln);
		respbody.append(comment + mapVarName("mss.appletversion", js) + "=" + mapString(Boot.appletNameVer(), js) + eoln);
		respbody.append(comment + mapVarName("mss.testcount", js) + "=" + mapInt(nextRecordId, js) + eoln);
		respbody.append(comment + mapVarName("license.mss.pro", js) + "=" + mapString(Boot.isLicenseProfessionalApplet() ? "yes" : "no", js) + eoln);
		respbody.append(comment + mapVarName("mss.allowcreaterta", js) + "=" + mapString(gs.isRTAPermitAppletCreateInstance() ? "yes" : "no", js) + eoln);
		respbody.append(comment + mapVarName("mss.allowrtatest", js) + "=" + mapString(gs.isRTAPermitAppletTesting() ? "yes" : "no", js) + eoln);
		respbody.append(comment + mapVarName("mss.clientip", js) + "=" + mapString(getReportClientAddress(prop), js) + eoln);
		respbody.append(comment + mapVarName("mss.rtas", js) + "=" + mapString(rtas.toString(), js) + eoln);

		// Do user set options
		for ( int i=0; pis!=null && i<pis.length; i++ )
		{
			if ( pis[i].isEnabled() )
			{
				String pin = pis[i].getName();
				Object[][] objs = pis[i].getMSSOptions();
				for ( int o=0; objs!=null && objs.length>=1 && o<objs[0].length; o++ )
				{
					// Get from ACT setting
					String override = null;
					if ( act != null )
						override = act.getServerOption(((String)objs[0][o]).startsWith(pin+".") ? (String)objs[0][o] : pin + "." + objs[0][o]);

					// Use type to decide how to output
					if ( objs[1][o] instanceof Integer )
					{
						// Integer value
						int val = override == null ? ((Integer)objs[1][o]).intValue()
							: Util.parseInt(override, ((Integer)objs[1][o]).intValue());
						respbody.append(comment + mapVarName((String)objs[0][o], js) + "=" + mapInt(val, js) + eoln);
					}
					else if ( objs[1][o] instanceof Boolean )
					{
						boolean val = override == null ? ((Boolean)objs[1][o]).booleanValue()
							: "yes".equals(override);
						respbody.append(comment + mapVarName((String)objs[0][o], js) + "=" + mapString(val ? "yes" : "no", js) + eoln);
					}
					else
					{
						// String value
						String val = override == null ? objs[1][o]+"" : override;
						respbody.append(comment +
							mapVarName((String)objs[0][o], js) + "=" + mapString(val, js) + eoln);
					}
				}
			}
		}

		// Do specified test
		if ( nextTest != null )
			respbody.append(comment + mapVarName("mss.testspec", js) + "=" + mapString(nextTest.toWebString(), js) + eoln);

		return sendHeaderBody(200, headers, js ? "application/x-javascript" : "text/plain", respbody.toString());
    }

	// Add a monitor agent data.
    public int getMonitorAgentDataFeed( Vector headers, String dir, KeyValueLine prop )
    {
        long currentTime = System.currentTimeMillis();
		int ttype = Integer.parseInt(prop.get("ttype", "-1"));
        float ms = Float.parseFloat(prop.get("ms", "-1"));
        float loss = Float.parseFloat(prop.get("loss", "-1"));
		String instance =  prop.get("instance");
		String testspec = prop.get("testspec");
		String name = prop.get("instance") + "-" + prop.get("testspec");
		
		// Get a RealtimeData object
		if ( MonitorManager.getMonitorRealtimeDataList().findByName(name) == null )
			MonitorManager.getMonitorRealtimeDataList().addEntity(new MonitorRealtimeData(instance, testspec));
		
        if ( ttype == 0 ) 
        {		
			float[] data0 = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 0, name, data0);
        }
        else if ( ttype == 1 ) 
        {		
			float[] data0 = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 1, name, data0);
        }	
        else if ( ttype == 2 ) 
        {	
            float byt = Float.parseFloat(prop.get("byt"));
            float connect = Float.parseFloat(prop.get("connect"));
            float find = Float.parseFloat(prop.get("find"));
            float read = Float.parseFloat(prop.get("read"));
            float kbsec = Float.parseFloat(prop.get("kbsec"));	
			float[] data0 = {ms, loss, connect, find, read, byt, kbsec};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 2, name, data0);
        }
        else if ( ttype == 3 ) 
        {		
			float[] data0 = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 3, name, data0);
        }		
		else if ( ttype == 4 ) 
        {		
			float[] data0 = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 4, name, data0);
        }
		else if ( ttype == 5 ) 
        {		
            float rip = Float.parseFloat(prop.get("rip"));
            float ricmp = Float.parseFloat(prop.get("ricmp"));
            float rtcp = Float.parseFloat(prop.get("rtcp"));
            float rudp = Float.parseFloat(prop.get("rudp"));
            float rsnmp = Float.parseFloat(prop.get("rsnmp"));
            float rtotal = Float.parseFloat(prop.get("rtotal"));
            float rgui = Float.parseFloat(prop.get("rgui"));
            float rgoi = Float.parseFloat(prop.get("rgoi"));
            float rguo = Float.parseFloat(prop.get("rguo"));
            float rgoo = Float.parseFloat(prop.get("rgoo"));
            float rpui = Float.parseFloat(prop.get("rpui"));
            float rpoi = Float.parseFloat(prop.get("rpoi"));
            float rpuo = Float.parseFloat(prop.get("rpuo"));
            float rpoo = Float.parseFloat(prop.get("rpoo"));	
			float[] data0 = {ms, loss, rip, ricmp, rtcp, rudp, rsnmp, rtotal, rgui, rgoi, rguo, rgoo,
				rpui, rpoi, rpuo, rpoo};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 5, name, data0);
		}
		else if ( ttype == 6 ) 
        {		
            float KbRead = Float.parseFloat(prop.get("kbread", "-1"));
            float KbWrite = Float.parseFloat(prop.get("kbwrite", "-1"));
            float KbsecRead = Float.parseFloat(prop.get("kbsecread", "-1"));
            float KbsecWrite = Float.parseFloat(prop.get("kbsecwrite", "-1"));
			float[] data0 = {ms, loss, KbRead, KbWrite, KbsecRead, KbsecWrite};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 6, name, data0);
        }	
		else if ( ttype == 7 ) 
        {		
            float rlatency = Float.parseFloat(prop.get("rlatency"));
            float olatency = Float.parseFloat(prop.get("olatency"));
            float ilatency = Float.parseFloat(prop.get("ilatency"));
            float clatency = Float.parseFloat(prop.get("clatency"));
			float[] data0 = {rlatency, olatency, ilatency, clatency, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 7, name, data0);
        }
		else if ( ttype == 8 ) 
        {	
            float oplatency = Float.parseFloat(prop.get("polatency"));
            float lolatency = Float.parseFloat(prop.get("lolatency"));
            float kbytes = Float.parseFloat(prop.get("kBytes"));
            float mlatency = Float.parseFloat(prop.get("melatency"));
            float messages = Float.parseFloat(prop.get("messages"));
            float kbps = Float.parseFloat(prop.get("kBps"));	
			float[] data0 = {ms, loss, oplatency, lolatency, kbytes, mlatency, messages, kbps};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 8, name, data0);
        }
		else if ( ttype == 9 ) 
        {	
            float oplatency = Float.parseFloat(prop.get("polatency"));
            float helatency = Float.parseFloat(prop.get("helatency"));
            float aulatency = Float.parseFloat(prop.get("aulatency"));
            float mlatency = Float.parseFloat(prop.get("melatency"));
            float kbps = Float.parseFloat(prop.get("kBps"));	
			float[] data0 = {ms, loss, oplatency, helatency, aulatency, mlatency, kbps};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 9, name, data0);
        }
		else if ( ttype == 10 ) 
        {	
            float oplatency = Float.parseFloat(prop.get("polatency"));
            float gplatency = Float.parseFloat(prop.get("gplatency"));
            float gmlatency = Float.parseFloat(prop.get("gmlatency"));
            float groups = Float.parseFloat(prop.get("groups"));
            float articles = Float.parseFloat(prop.get("articles"));
            float spolatency = Float.parseFloat(prop.get("spolatency"));
            float smlatency = Float.parseFloat(prop.get("smlatency"));	
			float[] data0 = {ms, loss, oplatency, gplatency, gmlatency, groups, articles, spolatency, smlatency};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 10, name, data0);
        }
		else if ( ttype == 11 ) 
        {	
            float discover = Float.parseFloat(prop.get("discover"));
            float request = Float.parseFloat(prop.get("request"));
			float[] data0 = {request, discover, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 11, name, data0);
        }
        return sendHeaderBody(200, headers, "text/plain", "ok");
    }	
 
	// Stream monitor data items, polling every 30 seconds.
    public int getMonitorAgentDataItem(Vector headers, String dir, KeyValueLine prop)
    {
        int arrayLength = prop.size() / 2;
        MonitorRealtimeData[] monitorrealtimedata = new MonitorRealtimeData[arrayLength];
        boolean names = false;
        String[] data = null;
        for (int i=0; i<arrayLength; i++)
        {	
            String name = prop.get("instance" + (i+1)) + "-" + prop.get("testspec" + (i+1));
            monitorrealtimedata[i] = MonitorManager.getMonitorRealtimeDataList().findByName(name);
            names = names ? true : monitorrealtimedata[i] != null;
        }   
        long lastTime = 0;
        if (names)
		{
			while(true)
			{
				String[] rtdata = new String[0];
				for (int i=0; i<arrayLength; i++)
				{
					if ( monitorrealtimedata[i] != null )
					{
						data = monitorrealtimedata[i].getDataSince(lastTime);
						if ( data != null )
						{
							int findex = rtdata.length;
							rtdata = U.resize(rtdata, rtdata.length + data.length);
							for ( int f=0; f<data.length; f++, findex++ )
								rtdata[findex] = data[f];
						}
					}
				}
				lastTime = System.currentTimeMillis();
				rtdata = U.sort(rtdata);
				for ( int d=0; d<rtdata.length; d++ )
					write(rtdata[d]);
				flushOutput();
				U.sleep(30000L);
			}
        }
        return sendHeaderBody(200, headers, "text/plain", "done");
    }
	
	// List the names of the monitor realtime data.
    public int getMonitorAgentDataNames(Vector headers, String dir, KeyValueLine prop)
    {
		String[] names = MonitorManager.getMonitorRealtimeDataList().getAllNames();
        StringBuffer buf = new StringBuffer();
		for ( int i=0; names!=null && i<names.length; i++ )
		{
			int dashIndex = names[i].indexOf("-");
			if ( dashIndex > 0 )
			{
                String instancename = names[i].substring(0, dashIndex);
                AgentInstances agentinstances = Boot.getAgentInstances(false);
				AgentInstance instance = agentinstances == null ? null : agentinstances.getInstance(instancename);
				if ( instance != null )
					buf.append( "machinename=" + instance.getMachineName() + " last connect time " + new Date(instance.getLastConnectionTime()) );
			}
			buf.append(" name=" + names[i] + "\n" );
		}
        return sendHeaderBody(200, headers, "text/plain", buf.toString());
    }		
     
    // Output int in applet or js format
    private String mapInt(long i, boolean js)
    {
        return Long.toString(i);
    }
    // Output string in applet or js format
    private String mapString(String s, boolean js)
    {
        return js ? ('\"' + s + '\"') : s;
    }
    // Output var name in applet or js format
    private String mapVarName(String name, boolean js)
    {
        return js ? name.replace('.', '_') : name;
    }

    private int doMaySite(Vector headers, KeyValueLine prop)
    {
    	// Trial version
        if ( Boot.isTrial() )
			return sendHeaderBody(200, headers, "text/plain", "-\r\n");
		
        String domainHost = prop.get("dh");
        boolean ok = Boot.getLicenseNumSites() >= 1000;
        if ( domainHost != null && !ok )
        {
            String codebaseDomains = Boot.getGlobalSettings(false).getCodebaseDomains();
            StringTokenizer tokens = new StringTokenizer(codebaseDomains, "+");
            for ( int i=0; i<Boot.getLicenseNumSites() && tokens.hasMoreTokens(); i++ )
            {
                String domain = tokens.nextToken();
                while ( domain.startsWith(".") )
                    domain = domain.substring(1);
                if ( domainHost.equals(domain) || isValidDomain(domain) && domainHost.endsWith("." + domain) )
                {
                    ok = true;
                    break;
                }
            }
        }
        return sendHeaderBody(200, headers, "text/plain", (ok ? "*" : "X") + "\r\n");
    }

	private static boolean isValidDomain(String dom)
	{
		return (dom.endsWith(".uk") || dom.endsWith(".jp"))
			? (dom.length() > 6 && dom.indexOf(".") < dom.length() - 3)
			: (dom.length() >= 4 && dom.indexOf(".") > 0);
	}

    private int doFile(Vector headers, String fname, long ims)
    {
        File f = Boot.wwwDir();
        File base = f;
        File fullPath = new File(f, fname);
        String www = webDir().substring(1) + "/";
        if ( !fullPath.exists() && fname.startsWith(www) )
            fullPath = new File(f, fname.substring(www.length()));
        if ( !fullPath.exists() )
        {
            base = Boot.publishDir();
            fullPath = new File(base,
                fname.lastIndexOf('.') > fname.lastIndexOf('/') ? fname
                : fname + ".html");
        }
        if ( !fullPath.exists() )
        {
            base = Boot.templatesDir();
            fullPath = new File(base, fname);
        }
        if ( !fullPath.exists() )
        {
            base = Boot.exampleTemplatesDir();
            fullPath = new File(base, fname);
        }

		String pageFileName = fname.startsWith(www) ? fname.substring(www.length()) : null;
        if ( !fullPath.exists() && pageFileName != null )
        {
            base = Boot.publishDir();
            fullPath = new File(base,
                pageFileName.lastIndexOf('.') > pageFileName.lastIndexOf('/') ? pageFileName
                : pageFileName + ".html");
        }
        if ( !fullPath.exists() && pageFileName != null )
        {
            base = Boot.templatesDir();
            fullPath = new File(base, pageFileName);
        }
        if ( !fullPath.exists() && pageFileName != null )
        {
            base = Boot.exampleTemplatesDir();
            fullPath = new File(base, pageFileName);
        }

		// Try plugins
		IPlugin[] pis = Boot.getPlugins().getPlugins();
		for ( int i=0; pis!=null && i<pis.length && !fullPath.exists(); i++ )
		{
			File pluginwww = new File(pis[i].getDirectory(), "www");
			base = pluginwww;
			fullPath = new File(pluginwww, fname);
			if ( !fullPath.exists() && fname.startsWith(www) )
				fullPath = new File(pluginwww, fname.substring(www.length()));
		}

        if ( !isWithin(base, fullPath) )
            return sendNotFound(headers);

        return doFile(headers, fullPath, ims);
    }

    private static boolean isWithin(File base, File file)
    {
        try
        {
            String b = new File(base, "").getCanonicalPath();
            if ( !b.endsWith(File.separator) )
                b += File.separator;
            return (file.getCanonicalPath() + File.separator).startsWith(b);
        }
        catch ( IOException e )
        {
            return false;
        }
    }
    
    private int doFile(Vector headers, File fullpath, long ims)
    {
        RandomAccessFile file = null;
        try { file = new RandomAccessFile(fullpath, "r"); } catch ( Exception e ) { }
        if ( file == null )
            return sendNotFound(headers);
        try
        {
            m_server.hitPage();
            long lastModified = fullpath.lastModified();
            if ( lastModified/1000 == ims/1000 )
                return sendHeader(304, headers, -1, "text/html");
            if ( lastModified > 0 )
                addHeaderValue(headers, "Last-Modified", toGMT(new Date(lastModified)));
            sendHeader(200, headers, (int)file.length(),
                PriraVik.mimeType(fullpath));
            byte[] buf = new byte[8192];
            int n;
            while ( (n = file.read(buf)) > 0 )
                write(buf, n);
            return 200;
        }
        catch ( Exception e1 )
        {
            return 0;
        }
        finally
        {
            try { file.close(); } catch ( Exception e3 ) { }
        }
    }
    private int sendRedirect(Vector headers, String where)
    {
        addHeaderValue(headers, "Location", where);
        return sendHeaderBody(302, headers, "text/html",
            "<html><body>Redirecting to " + where + "</body></html>");
    }


}
