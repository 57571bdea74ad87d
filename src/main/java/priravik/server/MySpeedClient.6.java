package priravik.server;
import com.visualware.io.IO;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a single http connection. It's responsible for 
 * interpreting the http request and producing an appropriate HTTP response,
 * mostly from HTML templates.
 */
public class MySpeedClient implements Runnable {

    /** The server instance */
    private PriraVik m_server;

    private ServerSession m_session;

    private int doGetMonitorAmendGlobalThresholds(Vector outchain, KeyValueLine kv, 
                                                  String errmsg) {   
        GlobalSettings plugins = Boot.getGlobalSettings(false);
        //the password comment markers are only removed once an admin password is set
        boolean redir = plugins.getAdminPassword() != null;

        //build the warning/critical threshold inputs for every enabled plugin
        StringBuffer inputfields = new StringBuffer();
        IPlugin[] cpi = Boot.getPlugins().getPlugins();
        Util.sortMCSObject(cpi);
        for(int i=0;cpi != null && i < cpi.length;i++) {
            if(!cpi[i].isEnabled()) continue;
            DatabaseField[] cdfs = cpi[i].getAllDatabaseFields();
            String vid = "test"+i;
            //each plugin gets a collapsible section, initially hidden
            inputfields.append("<a href=\"javascript:toggle('"+vid+"select')\""+"><img id=\""+vid+"selecticon\" src=\"/myspeed/plus.gif\"></a>&nbsp;");
            inputfields.append("<a href=\"javascript:toggle('"+vid+"select')\""+"><b>"+cpi[i].getShortDisplayName()+" Thresholds</b></a>");   
            inputfields.append("<div id=\""+vid+"select\" style=\"display: none; margin-left: 20px;\"><br>");
            inputfields.append("<table cellspacing=\"0\" class=\"thresholdtable\">");
            inputfields.append("<tr><td></td><td class=\"warncell headcell\">Warning Threshold</td><td class=\"critcell headcell\">Critical Threshold</td></td>");
            for(int j=0;cdfs != null && j < cdfs.length;j++) {
                DatabaseField field = cdfs[j];
                //the threshold key is the plugin name and the field's internal name
                String priname = cpi[i].getName()+"."+field.iname;

                //now get the current values of the warning and critical thresholds from the globals
                //(datatypes 4 and 5 use double thresholds, 1 and 2 long ones)
                String cval=null;
                String wval=null;
                if(field.datatype == 4 ||
                   field.datatype == 5) {
                    cval = ""+(plugins.getDatabaseThresholdCriticalD(priname)/field.nDivisor);
                    wval = ""+(plugins.getDatabaseThresholdWarningD(priname)/field.nDivisor);
                }else if(field.datatype == 2 ||
                         field.datatype == 1) {
                    cval = ""+(plugins.getDatabaseThresholdCriticalL(priname)/field.nDivisor);
                    wval = ""+(plugins.getDatabaseThresholdWarningL(priname)/field.nDivisor);
                }
                
                if(cval == null || wval == null) continue;
                
                inputfields.append("<tr>");
                //here we have a warning and critical pair of fields
                String ip="."+field.iname;
                String displayname=cpi[i].getName()+ip;
                String nwarn=displayname+".warning";
                String ncrit=displayname+".critical";
                
                String units = "";
                if(field.units != null && field.units.length() > 0) units = " ("+field.units+")";
                
                String hilb = "&nbsp;<img src=\"/myspeed/"+(field.bHigherIsBetter ? "hib" : "lib")+".gif\" border=0 width=16 height=16 alt=\"IsBetter\">";
                inputfields.append("<td class=\"headcell\">"+field.displayName+units+hilb+"</td>");
                inputfields.append("<td class=\"warncell\"><input type=\"text\" size=\"6\" name=\""+nwarn+"\" id=\""+nwarn+"\" value=\""+wval+"\"/></td>");
                inputfields.append("<td class=\"critcell\"><input type=\"text\" size=\"6\" name=\""+ncrit+"\" id=\""+ncrit+"\" value=\""+cval+"\"/></td>");
                inputfields.append("</tr>");
            }
            inputfields.append("</table>");
            inputfields.append("</div><br><br>");
        }
        
        String str = 
            HTML.getTemplate(this, "admin_monitor_global_thresholds.html",
                                new String[] {"FIELDS", "PASSCOMMENTSTART", 
                                    "PASSCOMMENTEND","ERROR" },
                                new String[] {inputfields.toString(), 
                                    redir ? "" : "<!--", 
                                    redir ? "" : "-->", 
                                    errmsg==null?"":errmsg});
        int ret=sendHeaderBody(200, outchain, "text/html", str);
        return ret;
    }
    
    private int doGetMonitorAddLocalTest(Vector outchain, KeyValueLine kv) {
        if(!Boot.isLicenseMonitoring()) {
            return sendRedirect(outchain, webDir()+"/admin/notlicensed");
        }
        
        Plugins plugins = Boot.getPlugins();
        short pgid = (short)(int)kv.get("pluginid", -1L);
        int tsid = (int)kv.get("testspecid", -1L);
       
        TestSpecs specs = Boot.getTestSpecs(false);
        TestSpec ts = tsid == -1 ? null : specs.getTestSpec(tsid);
        IPlugin cp = plugins == null ? null : plugins.getPlugin(pgid);
        if(cp == null) return sendNotFound(outchain);
        StringBuffer buffer = new StringBuffer();
        GlobalSettings gs = Boot.getGlobalSettings(false);
        DatabaseField[] cdfs = cp.getAllDatabaseFields();
        
        buffer.append("<table cellspacing=\"0\" class=\"thresholdtable\">");
        buffer.append("Add thresholds for this test, leave blank for globals (globals in brackets).<br><br>");
        buffer.append("<tr><td></td><td class=\"warncell headcell\">Warning</td><td class=\"critcell headcell\">Critical</td></td>");
        
        //the *o values are the test's own settings, the others fall back to the globals
        String cval = null;
        String cvalo = null;
        String wval = null;
        String wvalo = null;
        
        for(int j=0;cdfs != null && j < cdfs.length;j++) {
            //only numeric fields get threshold inputs
            boolean hasoutput=false;

            String priname = cp.getName()+"."+cdfs[j].iname;
            String ip="."+cdfs[j].iname;
            String displayname=cp.getName()+ip;
            String nwarn=displayname+".warning";
            String ncrit=displayname+".critical";
            if(cdfs[j].datatype == 4 ||
               cdfs[j].datatype == 5) {
                hasoutput=true;
                cvalo= ts == null ? null : 
                            ts.getOption(cp.getName(), ncrit, null);
                cval = cvalo == null ? gs.getDatabaseThresholdCriticalD(priname)+"" : cvalo;
                wvalo= ts == null ? null : 
                            ts.getOption(cp.getName(), nwarn, null);
                wval = wvalo == null ? gs.getDatabaseThresholdWarningD(priname)+"" : wvalo;
            }else if(cdfs[j].datatype == 2 ||
                     cdfs[j].datatype == 1) {
                hasoutput=true;
                cvalo= ts == null ? null : 
                            ts.getOption(cp.getName(), ncrit, null);
                cval = cvalo == null ? gs.getDatabaseThresholdCriticalL(priname)+"" : cvalo;
                wvalo= ts == null ? null : 
                            ts.getOption(cp.getName(), nwarn, null);
                wval = wvalo == null ? gs.getDatabaseThresholdWarningL(priname)+"" : wvalo;
            }
            
            if(!hasoutput) continue;
            
            buffer.append("<tr>");

            String units = "";
            if(cdfs[j].units != null && cdfs[j].units.length() > 0) units = " ("+cdfs[j].units+")";
            buffer.append("<td class=\"headcell\">"+cdfs[j].displayName+units+"</td>");
            buffer.append("<td class=\"warncell\"><input type=\"text\" size=\"6\" name=\""+nwarn+"\" id=\""+nwarn+"\" value=\""+
                          (wvalo!=null?wvalo:"")+"\"/>" +
                          (wval!=null ? " ("+wval+")" : "") + "</td>");
            buffer.append("<td class=\"critcell\"><input type=\"text\" size=\"6\" name=\""+ncrit+"\" id=\""+ncrit+"\" value=\""+
                          (cvalo!=null?cvalo:"")+"\"/>" +
                          (cval!=null ? " ("+cval+")" : "" )+"</td>");
            buffer.append("</tr>");
        }
        
        
        buffer.append("</table><br><br>");
        
        //template variables for the plugin's own test configuration fields
        String uppername=cp.getName().toUpperCase();
        Vector vname=new Vector();
        Vector vvalue=new Vector();
        TestSpecConfigField[] tcfs = cp.getTestSpecConfigFields();
        for(int i=0;i < tcfs.length;i++) {
            String v=tcfs[i].getValue(ts, true);
            if(tcfs[i].getType() == 3) {
                //checkbox field
                vname.addElement("PLUGIN_"+uppername+"_"+tcfs[i].getName().toUpperCase()+"CHECKED");
                vvalue.addElement(("yes".equals(v))?"checked":v);
            }else {
                vname.addElement("PLUGIN_"+uppername+"_"+tcfs[i].getName().toUpperCase());
                vvalue.addElement(v==null?"":v);
            }
        }
        
        //mark this plugin as selected
        String monitorpage="PLUGINS."+uppername+"CHECKED";
        vname.addElement(monitorpage);
        vvalue.addElement("checked");
       
        //list the tests the local agent already performs
        Agent a = Boot.getAgents(false).getLocalAgent(false);
        AgentTest[] at = a == null ? null : a.getTests();
        StringBuffer tperformed = new StringBuffer();
        for(int i=0;at != null && i < at.length;i++) {
            TestSpec gts = at[i] == null || specs == null ? null :
                            specs.getTestSpec(at[i].getTestSpecId());
            String[] pis = gts == null ? null : gts.getPluginNames();
            for(int j=0;pis != null && j < pis.length;j++) {
                IPlugin pij = plugins == null ? null : plugins.getPlugin(pis[j]);
                if(pij == null) continue;
                
                String pijs = pij instanceof IMonitorPlugin ? 
                                ((IMonitorPlugin)pij).getHostTestConfigName() : null;
                String fto = pijs == null ? null : gts.getOption(pis[j], pijs, null);
                if(fto != null) fto = " to "+fto;
                else fto = "";
                tperformed.append("<li>"+pij.getShortDisplayName()+" test"+fto+"</li>");
            }
        }
        if(tperformed.length() == 0) tperformed.append("<i>No tasks have been configured</i>");
       
        vname.addElement("THRESHOLDS");
        vvalue.addElement(buffer.toString());
        vname.addElement("TESTSPECID");
        vvalue.addElement(""+tsid);
        vname.addElement("TESTSPERFORMED");
        vvalue.addElement(tperformed.toString());
        vname.addElement("PLUGINID");
        vvalue.addElement(""+pgid);
        vname.addElement("PLUGINDISPLAYNAME");
        vvalue.addElement(cp.getShortDisplayName());
        vname.addElement("PLUGININAME");
        vvalue.addElement(cp.getName());
        
        String[] fi= new String[] {
                "MONITORPLUGINSPERFORMTESTS(template=admin_testmodify.html)",
                "PLUGINSINIT(template=admin_testmodify.html)",
                "PLUGINSJAVASCRIPT(template=admin_testmodify.html)",
                "PLUGINSVALIDATEINPUTS(template=admin_testmodify.html)"
        };
                
        String str = 
            HTML.getTemplate(this, "admin_monitoraddlocaltest.html", 
                (String[])Util.renderVector(vname, String.class),
                (String[])Util.renderVector(vvalue, String.class),
                fi, new IPlugin[] {cp});

        int ret=sendHeaderBody(200, outchain, "text/html", str);
        return ret;
    }
    
    private int doPostMonitorAddLocalTest(Vector outchain, KeyValueLine kv) {
        Plugins plugins = Boot.getPlugins();
        short pgid = (short)(int)kv.get("pluginid", -1L);
        int tsid = (int)kv.get("testspecid", -1L);
        String pi = null;
        IPlugin cp = plugins == null ? null : plugins.getPlugin(pgid);
        pi = cp == null ? null : cp.getName();
        if(pi == null) return sendNotFound(outchain);
        
        
        TestSpecConfigField[] tcfs = cp.getTestSpecConfigFields();
        
        Hashtable table = new Hashtable();//name value pairs
        for(int i=0;tcfs != null && i < tcfs.length;i++) {
            String nv = kv.get("plugin_"+pi+"_"+tcfs[i].getName());
            //unchecked checkboxes are not submitted and are stored as "no"
            if(nv == null && tcfs[i].getType() != 3) {
                continue;
            }
            table.put(tcfs[i].getName(), nv==null?"no":nv);
        }
        
        /**************** These are the thresholds for this plugin ********/
        DatabaseField[] cdfs = cp.getAllDatabaseFields();        
        String cval = null;
        String wval = null;
        for(int j=0;cdfs != null && j < cdfs.length;j++) {
            //only non-empty thresholds are stored
            String nwarn=cp.getName()+"."+cdfs[j].iname+".warning";
            wval = kv.get(nwarn);
            if(wval != null && wval.length() > 0) {
                table.put(nwarn, wval);
            }
            String ncrit=cp.getName()+"."+cdfs[j].iname+".critical";
            cval = kv.get(ncrit);
            if(cval != null && cval.length() > 0) {
                table.put(ncrit, cval);
            }
        }
        
        /**************** End the thresholds for this plugin ********/
        
        TestSpecs ts = Boot.getTestSpecs(true);
        TestSpec tc = tsid < 0 ? null : ts.getTestSpec(tsid);
        boolean add=false;
        if(tc == null) {
            String hostcname = cp instanceof IMonitorPlugin ?
                                ((IMonitorPlugin)cp).getHostTestConfigName() :
                                null;
            String hosttarget = hostcname == null ? null : (String)table.get(hostcname);
            if(hosttarget == null) hosttarget=" (Local Task)";
            else hosttarget=" " +hosttarget;
            tc = new TestSpec(cp.getShortDisplayName()+hosttarget, false, false);
            tc.setPluginNames(new String[] { pi });
            add=true;
        } else if(tc.getOptionsFor(pi) == null) {
            //the existing test spec does not run this plugin yet, append it
            String[] cpi = tc.getPluginNames();
            String[] tcpi = new String[cpi == null ? 1 : cpi.length+1];
            if(cpi != null) System.arraycopy(cpi, 0, tcpi, 0, cpi.length);
            tcpi[tcpi.length-1] = pi;
            tc.setPluginNames(tcpi);
        }
        tc.setOptions(pi, table);
        if(add) ts.addEntry(tc);//wasn't yet there
        
        //make sure the local agent runs this test spec
        Agents a = Boot.getAgents(true);
        Agent oLocalAgent = a.getLocalAgent(true);
        boolean bInstalled=false;
        AgentTest[] ata = oLocalAgent.getTests();
        for(int i=0;!bInstalled && ata != null && i<ata.length;i++) {
            if(ata[i] != null && ata[i].getTestSpecId() == tc.getTestSpecId()) bInstalled=true;
        }
        if(!bInstalled) {
            AgentTest at=oLocalAgent.createTest(5, tc.getTestSpecId());
            at.setDelay(300000L);
        }
        String s1 = webDir()+"/admin/rtachangeworkload?rtaid="+oLocalAgent.getAgentId();
        String s2 = webDir()+"/admin/monitorlocaltest?pluginid="+pgid;
        return sendRedirect(outchain, ISharedConfig.save(new ISharedConfig[] { a, ts }, 
                m_session, s2, s1).redirect);
    }

    private static String matchesPasswordSpec(String password) {
        int nupchars = 0;
        int nlowchars = 0;
        int nnumerics = 0;
        int nsymbols = 0;
        
        int nnpchars = password == null ? 0 : password.length();
        char[] chars = password == null ? new char[0] : password.toCharArray();
        for(int i=0;i < chars.length;i++) {
            //any character that is not a letter or digit counts as a symbol
            if(Character.isUpperCase(chars[i])) nupchars++;
            if(Character.isLowerCase(chars[i])) nlowchars++;
            if(Character.isDigit(chars[i])) nnumerics++;
            if(!Character.isLetterOrDigit(chars[i])) nsymbols++;
        }
        
        GlobalSettings gs = Boot.getGlobalSettings(false);
        int npchars = gs.getPasswordNumChars();
        int npupchars = gs.getPasswordNumUppercaseChars();
        int nplowchars = gs.getPasswordNumLowercaseChars();
        int npnumerics = gs.getPasswordNumDigits();
        int npsymbols = gs.getPasswordNumSymbols();
        
        if(nnpchars >= npchars  && 
           nupchars >= npupchars &&
           nlowchars >= nplowchars && 
           nnumerics >= npnumerics &&
           nsymbols >= npsymbols) {
            return null;
        }
        
        String s = "Your password must be at least "+npchars+" characters in length";
        
        Vector v = new Vector();
        if(npupchars > 0) {
            v.addElement(npupchars+" uppercase letter"+s(npupchars));
        }
        if(nplowchars > 0) {
            v.addElement(nplowchars+" lowercase letter"+s(nplowchars));
        }
        if(npnumerics > 0) {
            v.addElement(npnumerics+" number"+s(npnumerics));
        }
        if(npsymbols > 0) {
            v.addElement(npsymbols+" symbol"+s(npsymbols)+" (eg: #, @, !, %, etc.)");
        }
        int nv=v.size();
        if(nv > 0) {
            s+=" with at least ";
        }
        for(int i=0;i < nv;i++) {
            if(i == nv-1 && nv > 1) {
                s += " and ";
            }else if(i >= 1) {
                s+=", ";
            }
            s+=v.elementAt(i);
        }       
        return s;
    }
    
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath();
        if(!base.endsWith(File.separator)) base += File.separator;
        return f.getCanonicalPath().startsWith(base);
    }
    
    private int doGetCustPageWizard(Vector outchain, KeyValueLine kv, 
                                    String usersession) throws IOException {
        return doPostCustPageWizard(outchain, kv, usersession);
    }
    
    private int doPostCustPageWizard(Vector outchain, KeyValueLine kv, 
                                     String usersession) throws IOException {
        String logourl = kv.get("logourl");
        String title = kv.get("title");
        String appletconfig = kv.get("appletconfig");
        String pagename = kv.get("pagename");
        
        String gooderror = null;
        
        String step = kv.get("nextstep");
        int istep = 0;
        try {
            istep = Integer.parseInt(step);
        }catch(Exception e) {}
        
        step = kv.get("thisstep");
        int itstep = 0;
        try {
            itstep = Integer.parseInt(step);
        }catch(Exception e) {}
        
        String s = kv.get("overwrite");
        boolean bOverwrite = "yes".equals(s);
        
        if(pagename != null && pagename.indexOf("..") >= 0) {
            throwHackException("DirectoryTraversalAttempt", usersession);
            return -1;
        }
       
        //write the custom page, replacing an existing one only when overwrite is requested
        if(pagename != null) {
            File f = new File(Boot.wwwDir(), pagename);
            if(!isInsideDir(new File(Boot.wwwDir(), "."), f)) {
                throwHackException("DirectoryTraversalAttempt", usersession);
                return -1;
            }
            boolean bWritten = false;
            if(!f.exists() || bOverwrite) {
                if(f.exists()) f.delete();
                byte[] data=getCustomPage(title, logourl, appletconfig, null).getBytes();
                bWritten = IO.writeFile(f.toString(), data);
            }
            if(!bWritten) gooderror="-err";
        }
        
        StringBuffer sb = new StringBuffer("<select name=\"appletconfig\" id=\"appletconfig\">");
        String[] acs = AppletConfig.getConfigs();
        if(acs != null) Util.sortMCSObject(acs);
        for(int i=0;acs != null && i < acs.length;i++) {
            String s1 = "default".equals(acs[i]) ? " selected" : "";
            sb.append("<option value=\""+acs[i]+"\""+s1+">"+acs[i]+"</option>");
        }
        sb.append("</select>");
        String chn = getHeaderValue("Host");
        if(chn == null) chn = m_server.getBindAddress();
        if(chn == null || "any/all".equals(chn)) chn = "127.0.0.1";
        String custpagestr="?title="+(title==null?"":URLEncoder.encode(title))+
                           "&logourl="+(logourl==null?"":URLEncoder.encode(logourl))+
                           "&appletconfig="+(appletconfig==null?"default":URLEncoder.encode(appletconfig));
        String[] keys = new String[] {
            "LOGOURL", 
            "TITLE",
            "APPLETCONFIGSELECT",
            "APPLETCONFIG",
            "PAGENAME",
            "CODEBASE",
            "CUSTOMPAGEPARAMS"
        };
        String[] val = new String[] {
            logourl == null ? "" : logourl,
            title == null ? "" : title,
            sb.toString(),
            appletconfig == null ? "" : appletconfig,
            pagename==null ? "" : pagename, 
            chn,
            custpagestr
        };
        //a failed write shows the error page of the current step
        if(gooderror != null) {
            step = itstep+gooderror;
        }else step = istep+"";
        return sendHeaderBody(200, outchain, "text/html",
                        HTML.getTemplate(this, "admin_custpagewizard_"+step+".html", keys, val));
    }
}
