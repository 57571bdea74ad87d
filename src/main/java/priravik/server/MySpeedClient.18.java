package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.lm.LiveUpdate;
import com.visualware.util.U;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable
{
	private PriraVik m_server;
	private Socket m_socket;
	private String m_ip;
	private Vector m_header; // request header lines
	private ServerSession m_session;
	private User m_user;


	private int doEditionGIF(Vector buf) { return doFile(buf,new File(Boot.imagesDir(),Boot.editionImageName()),0); }

	private int doPostResult(Vector buf,KeyValueLine post,String postStr,boolean interim)
	{
		String to = post.get("testto");
			if(to == null)
				to = getHostHeader();

		String sid = post.get("sid");
		String mappedSid = null;
			if(sid != null && sid.startsWith("rta."))
				mappedSid = PluginTest.mapSID(sid);

		String accesskey = post.get("accesskey");
		if(accesskey != null)
		{
			String pass = Boot.getGlobalSettings(false).getDatabasePostPass();
			if(pass != null && pass.length() > 0)
			{
				String hash = SHA.compute(pass);
				if(hash != null && !hash.toLowerCase().equals(accesskey.toLowerCase().trim()))
				{
					Boot.appLog("Rejected database post from "+m_ip+" - wrong password supplied");
					return sendHeaderBody(200,buf,"text/plain","ERROR\r\nerror=wrongpass");
				}
			}
		}

		// results for an applet result ticket
		String ticketStr = post.get("appletticket");
		if(ticketStr != null && ticketStr.length() > 1)
		{
			AppletResultTicket ticket = Boot.getAppletResultTickets().getTicket(ticketStr);
			if(ticket != null)
			{
				Enumeration keys = post.keys();
				StringBuffer newpost = new StringBuffer();
				String key; for(;keys.hasMoreElements();) { key=(String)keys.nextElement(); newpost.append(key+"="+post.get(key)+"\r\n"); }
				if("error".equals(post.get("plugin")))
				{
					ticket.error = newpost.toString();
					ticket.results = null;
				}
				else
				{
					if(interim)
					{
						ticket.interimResults = newpost.toString();
						ticket.percent = (int)post.get("percent",0L);
					}
					else
					{
						ticket.error = null;
						ticket.results = newpost.toString();
					}
				}
			}

			return sendHeaderBody(200,buf,"text/plain","OK\r\nmssid=0\r\n");
		}

		// mirror the results
		if(!interim && INI.isMirrorActive() && !INI.isMirrorThisServerMaster() && (INI.getMirrorType()&2)!=0)
		{
			String testto = "";
			if(post.get("testto")==null)
			{
				testto = "&testto="+to;
			}
			if(mappedSid != null)
			{
				postStr = changeVal(postStr,"sid",URLEncoder.encode(mappedSid));
			}

			String ip = "";
			if(post.get("ip")==null)
			{
				ip = "&ip="+m_socket.getInetAddress().getHostAddress();
			}
			
			Machines machines = Boot.getMachines();
			Machine master = machines==null?null:machines.getMasterMachine();
			String host = master==null?null:master.getAddress();
			
			KeyValueLine hdrs = null;
			if(host!=null)
			{
				try
				{ 
					hdrs = DatabaseForwardResults.doForwardResult(host,"",postStr+testto+ip); 
				}
				catch(Exception e) { e.printStackTrace(); }
			}
			long id = hdrs==null?0:Util.parseLong(hdrs.get("mssid"),0);
			long mirroredTestID = hdrs==null?0:Util.parseLong(hdrs.get("testid"),0);
						
			StringBuffer response = new StringBuffer();
			response.append((id>0?"OK":"ERROR")+"\r\n");
			response.append("mssid="+(id>0?""+id:"???")+"\r\n");
			response.append("testid="+(mirroredTestID>0?""+mirroredTestID:"???")+"\r\n");
			return sendHeaderBody(200,buf,"text/plain",response.toString());
		}

		// save the test
		if(!interim)
		{
			Database db = Boot.getDatabase();

			long recordid = Util.parseLong(post.get("recordid"),0L);
			long serialnum = Util.parseLong(post.get("serverserial"),0L);

			// without a serverserial the test is saved under server id 0
			int serverid = 0;
			if(serialnum != 0)
			{
				Machines machines = Boot.getMachines();
				if(machines != null)
				{
					Machine machine = machines.getMachine(serialnum);
					if(machine==null) machine = machines.createMachine(serialnum);
					serverid = machine.getDatabaseId();
				}
			}
			PluginTest test = PluginTest.fromNetString(System.currentTimeMillis(),getReportClientAddress(post),to,post,postStr,true);
			long testid=0;
			StringBuffer info = new StringBuffer();
			if(test != null)
			{
				long[] ids=test.save(db,recordid,serverid);
				if(ids!=null && ids.length>=2)
				{
					recordid=ids[0];
					testid=ids[1];
				}
				DetailFile df = db.getDetailFile(recordid,serverid);
				df.setDate(test.getTime());
				// copy the 'detail.' keys into the detail file
				for(Enumeration e=post.keys(); e.hasMoreElements(); )
				{
					String key = (String)e.nextElement();
					if(key.startsWith("detail.") && key.length() > 7)
						df.setKey(key.substring(7),post.get(key));
				}
				StringBuffer reqhdrs = new StringBuffer();
					for(int i=0;m_header!=null&&i<m_header.size();i++)
						reqhdrs.append(m_header.elementAt(i).toString()+"\r\n");
				df.setKey("hdrs",reqhdrs.toString());
				df.save();
				SharedConfigPoke.addDatabase();
				info.append("OK\r\n");
			}
			else Boot.appLog("MySpeedClient.postResult test is null from "+post.toString());

			info.append("mssid="+(test != null && recordid > 0 ? ""+recordid : "???")+"\r\n");
			info.append("testid="+(test != null && testid > 0 ? ""+testid : "???")+"\r\n");

			return sendHeaderBody(200,buf,"text/plain",info.toString());
		}

		return sendNotFound(buf);
	}

	// replaces the value of the given key in a query string
	private static String changeVal(String v_in,String strToFind,String strReplaceVal)
	{
		int prefixLen=2; // '&' and '='
		int pos;
		if(v_in.startsWith(strToFind+"="))
		{
			pos=0;
			prefixLen=1;
		}
		else pos=v_in.indexOf("&"+strToFind+"=");
		if(pos>=0)
		{
			int p2=v_in.indexOf('&',pos+1);
			return v_in.substring(0,pos+prefixLen+strToFind.length())+strReplaceVal+(p2>0?v_in.substring(p2):"");
		}
		return v_in;
	}// end replace key,val

	// returns the client address from the configured proxy headers, such as "X-Forwarded-For:",
	// else the posted ip or the socket address
	private String getReportClientAddress(KeyValueLine post)
	{
		String proxyHeaders = Boot.getGlobalSettings(false).getProxyHeaders();
		StringTokenizer st = new StringTokenizer(proxyHeaders,"+");
		String host;
		while(st.hasMoreTokens())
		{
			host = getHeaderValue(st.nextToken());
			host = host==null?null:host.trim();
			if(host != null && IPToRIR.ipToNum(host) > 0)
				return host;
		}
		return post.get("ip",m_socket.getInetAddress().getHostAddress());
	}

	private int doSystemInfo(Vector buf)
	{
		StringBuffer sb = new StringBuffer();
		adminHeader(sb);
		sb.append("<font size=\"+2\">"+Boot.appName()+" Administration</font><br>"+"\r\n");
		sb.append(herePrefix()+"Admin Menu<br>"+
			"<br>"+"\r\n"
			);
		sb.append("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>"+"\r\n");
		sb.append("<tr><td>"+"\r\n");
		sb.append("1. <a href=\""+webDir()+"/PriraVik/admin/info\">"+"System Information"+"</a><br>"+"\r\n");
		sb.append("2. <a href=\""+webDir()+"/PriraVik/admin/threads/mss\">"+"Thread Monitor"+"</a><br>"+"\r\n");
		sb.append("3. <a href=\""+webDir()+"/PriraVik/admin/exportusage\">"+"Report Server Usage Information"+"</a><br>"+"\r\n");
		sb.append("</td></tr>"+"\r\n");
		sb.append("</table>"+"\r\n");
		sb.append("<br><br>"+"\r\n");
		LiveUpdate lm = Boot.getLiveUpdate();
		if(Boot.isApplicable(lm)) sb.append("<small>"+lm.get("webtext","A new update is available!")+"</small>"+"\r\n");
		adminFooter(sb);
		return sendHeaderBody(200,buf,"text/html",sb.toString());
	}

	private int doSysInfo(Vector buf)
	{
		StringBuffer sb = new StringBuffer();
		adminHeader(sb);
		int daysleft = Boot.getValidDays();
		Runtime rt = Runtime.getRuntime();
		LiveUpdate lm = Boot.getLiveUpdate();
		String trialdaysleft = "(fully licensed product)";
			if(Boot.isTrial())
			{
				int days = Boot.getTrialDays();
				trialdaysleft = days>=0 ? days+" days remaining" : "TRIAL EXPIRED";
			}
		sb.append("<font size=\"+2\">"+Boot.appName()+" Administration</font><br>"+"\r\n"
			);
		sb.append(herePrefix()+"<a href=\""+webDir()+"/PriraVik/admin/mainmenu\">"+"Admin Menu"+"</a> &#187; "+"System Information"+
			"<br><br>"+"\r\n"
			);
		sb.append("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>"+"\r\n");
		sb.append("<tr><td><b>Name</b></td><td><b>Value</b></td></tr>"+"\r\n");
		sb.append("<tr><td>mss.version</td><td>"+Boot.appNameVerBuild()+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.copyright</td><td>"+Boot.copyrightText()+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.update</td><td>"+(Boot.isApplicable(lm)?lm.get("webtext","A new update is available!"):"None available")+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.license.name</td><td>"+(Boot.isTrial()?"Unlicensed trial":Boot.editionText())+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.license.expiry</td><td>"+(Boot.isTrial()?"(trial)" :(daysleft>=0? (daysleft<9999999?""+daysleft+" days remaining" : "perpetual license") :"<b>LICENSE EXPIRED</b>"))+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.trial.expiry</td><td>"+trialdaysleft+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.boot.time</td><td>"+(new Date(m_server.getBootTime()).toGMTString())+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.uptime</td><td>"+U.toTimeInterval(m_server.getUptime())+"</td></tr>"+"\r\n");
		sb.append("<tr><td>mss.folder</td><td>"+Boot.storageDir()+"</td></tr>"+"\r\n");
		sb.append("<tr><td>java.vendor</td><td>"+makeHtmlSafe(System.getProperty("java.vendor"))+"</td></tr>"+"\r\n");
		sb.append("<tr><td>java.version</td><td>"+makeHtmlSafe(System.getProperty("java.version"))+"</td></tr>"+"\r\n");
		sb.append("<tr><td>java.total.memory</td><td>"+rt.totalMemory()/1024+"</td></tr>"+"\r\n");
		sb.append("<tr><td>java.free.memory</td><td>"+rt.freeMemory()/1024+"</td></tr>"+"\r\n");
		sb.append("<tr><td>os.name</td><td>"+makeHtmlSafe(System.getProperty("os.name"))+"</td></tr>"+"\r\n");
		sb.append("<tr><td>os.arch</td><td>"+makeHtmlSafe(System.getProperty("os.arch"))+"</td></tr>"+"\r\n");
		sb.append("<tr><td>os.version</td><td>"+makeHtmlSafe(System.getProperty("os.version"))+"</td></tr>"+"\r\n");
		sb.append("<tr><td>db.num.records</td><td>"+Boot.getDatabase().getNextRecordId(false)+"</td></tr>"+"\r\n");
		sb.append(getStats()+"\r\n");
		sb.append("</table>"+"\r\n");
		adminFooter(sb);
		return sendHeaderBody(200,buf,"text/html",sb.toString());
	}

	private int doThreadInfo(Vector buf,boolean showAll)
	{
		StringBuffer sb = new StringBuffer();
		adminHeader(sb);
		Thread[] all = new Thread[10000];
		int less = Thread.enumerate(all);

		sb.append("<font size=\"+2\">"+Boot.appName()+" Administration</font><br>"+"\r\n"
			);
		sb.append(herePrefix()+"<a href=\""+webDir()+"/PriraVik/admin/mainmenu\">"+"Admin Menu"+"</a> &#187; "+"Thread Monitor"+
			"<br><br>"+"\r\n"
			);
		sb.append("Show: "+(showAll?"<b>all</b> | <a href=\""+webDir()+"/PriraVik/admin/threads/mss\">mss</a>":"<a href=\""+webDir()+"/PriraVik/admin/threads/all\">all</a> | <b>mss</b>")+"<br>");
		sb.append("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>"
			);
		sb.append("<tr><td><b>#</b></td><td><b>Prio</b></td><td><b>Name</b></td><td><b>Daemon</b></td><td><b>Alive</b></td></tr>"
			);
		for(int i=0; i<less; i++)
		{
			Thread at = all[i];
			String name = at.getName();
			boolean isMSS = name.startsWith("MSS-")||name.startsWith("MVSS-")||name.startsWith("MCS-");
			if(!showAll && !isMSS) continue;
			String tr = isMSS?"F0F0FF":null;
			sb.append("<tr"+(tr==null?"":" bgcolor=\"#"+tr+"\"")+">");
			sb.append(" <td align=left>"+i+"</td>");
			sb.append(" <td align=center>"+at.getPriority()+"</td>");
			sb.append(" <td align=left>"+makeHtmlSafe(at.getName())+"</td>");
			sb.append(" <td align=center>"+(at.isDaemon()?"YES":"no")+"</td>");
			sb.append(" <td align=center>"+(at.isAlive()?"yes":"NO")+"</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		adminFooter(sb);
		return sendHeaderBody(200,buf,"text/html",sb.toString());
	}

	private int doExportUsage(Vector buf)
	{
		StringBuffer sb = new StringBuffer();
		adminHeader(sb);

		sb.append("<font size=\"+2\">"+Boot.appName()+" Administration</font><br>"+"\r\n"
			);
		sb.append(herePrefix()+"<a href=\""+webDir()+"/PriraVik/admin/mainmenu\">"+"Admin Menu"+"</a> &#187; "+"Report Server Usage Information"+
			"<br><br>"+"\r\n"
			);
		sb.append("<form method=\"get\" action=\""+webDir()+"/PriraVik/admin/exportusage/data\">"+"\r\n"
			);
		sb.append("<table bgcolor=\"#FFFFFF\" cellpadding=5 cellspacing=0 border=1><tr><td>"+"\r\n");
			sb.append("<table>"+"\r\n");
				sb.append("<tr><td>Format:</td><td><select name=\"type\"><option>tsv<option>excel</select></td></tr>"+"\r\n");
			sb.append("</table>"+"\r\n");
				sb.append("<center><input type=\"submit\" name=\"Export Now\"/>"+"\r\n");
			sb.append("</td></tr></table><br>"+"\r\n");
		sb.append("</form>"+"\r\n");

		adminFooter(sb);
		return sendHeaderBody(200,buf,"text/html",sb.toString());
	}

	public int doExportUsageData(Vector buf,KeyValueLine request)
	{
		boolean excel = "excel".equals(request.get("type"));
		StringBuffer sb = new StringBuffer();
		Boot.getUDB().doExport(sb);
		return sendHeaderBody(200,buf,excel?"application/vnd.ms-excel":"text/plain",sb.toString());
	}

	private String getStats()
	{
		StringBuffer out = new StringBuffer();

		synchronized(stats.class)
		{
			Field[] fields = stats.class.getDeclaredFields();
			for(int i=0; i<fields.length; i++)
			try {
				out.append("<tr><td>stats."+fields[i].getName()+"</td><td>"+fields[i].get(null)+"</td></tr>");
			} catch(Exception e) { }
		}

		return out.toString();
	}

	private int doGetLogin(Vector buf,KeyValueLine get)
	{
		Users u = Boot.getUsers(false);
		String errmsg = u!=null && u.isAdminDefaultPassword()?"Warning: the admin password has not been changed from the default. You can log in with username 'admin', password '"+u.getDefaultPassword()+"'":"";

		int error = Util.parseInt(get.get("error"),0);
		String errstr = error==1?"The username or password you entered is incorrect. Please try again.":error>0?"An error occurred which prevents you from logging in. Please try again later.":"";
		return sendHeaderBody(200,buf,"text/html",
			HTML.getTemplate(this,"login.html",
				new String[]{"WARNINGMESSAGE","ERRORMESSAGE"},new String[]{errmsg,errstr}));
	}
	private int doPostLogin(Vector buf,KeyValueLine post)
	{
		String user = post.get("user");
		String pass = post.get("pass");
			pass = pass==null?null:SHA.compute(pass);
		Users users = Boot.getUsers(false);
		User tryToLogon = user==null || users==null ? null : users.getUser(user);
		if(tryToLogon!=null && pass!=null && pass.equals(tryToLogon.getPasswordHash()) && !tryToLogon.isLockedOut())
		{
			m_server.logon(m_session.lUID,getHostHeader(),user);
			m_user = tryToLogon;
			String logonpage = tryToLogon.getLogonPage();
			if(logonpage!=null)
				return sendRedirect(buf,(logonpage.startsWith("/")?"":"/")+logonpage);
			String secUri = (String)m_session.data.get("login.redirect");
			String secGet = (String)m_session.data.get("login.get");
			KeyValueLine secPost = (KeyValueLine)m_session.data.get("login.post");
				if(secUri != null && secGet != null) secUri = secUri + "?" + secGet;
			if("post".equals(m_session.data.get("login.method")) && secUri != null)
			{
				StringBuffer sb = new StringBuffer();
				for(Enumeration en=secPost==null?null:secPost.keys(); en!=null && en.hasMoreElements(); )
				{ String key = (String)en.nextElement(); sb.append("<input type=\"hidden\" name=\""+key+"\" value=\""+secPost.get(key)+"\" />" + "\r\n"); }
				return sendHeaderBody(200,buf,"text/html",HTML.getTemplate(this,"login_success.html",
					new String[]{"POSTKEYS","REDIRECT"},new String[]{sb.toString(),secUri}));
			}
			else return sendRedirect(buf,secUri==null?webDir()+"/admin":secUri);
		}
		if(tryToLogon!=null)
		{
			Boot.appLog("Failed logon attempt: "+tryToLogon.getUsername()+" from "+m_socket.getInetAddress().getHostAddress());
			m_server.addFailedLogon(tryToLogon);
		}
		return sendRedirect(buf,"/myspeed/login?error=1");
	}
	private int doLogoff(Vector buf,KeyValueLine get)
	{
		m_server.logoff(m_session.lUID);
		String uri = get.get("redirectto");
		return sendRedirect(buf,uri==null?webDir()+"/admin":uri);
	}

}
