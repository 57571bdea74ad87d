package priravik.server;
import com.visualware.util.U;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serves admin and database pages as templates or plain text, writing each response into the
 * output vector through sendHeaderBody.
 */
public class MySpeedClient implements Runnable {

	private ServerSession	m_session;
	private User			m_user;

	
	private int doAdminMenu( java.util.Vector output, KeyValueLine req) {

		StringBuffer	plugListBuf = new StringBuffer("<div style=\"overflow: auto\">"), 
						plugListBufMon = new StringBuffer("<div style=\"overflow: auto\">");

		IPlugin										plugs[] = Boot.getPlugins().getPlugins();
		String										sname, imgsrc, enabledKeys[], enabledValues[];
		StringBuffer								sb;

		Util.sortMCSObject(Boot.getPlugins().getPlugins());
		// These arrays are sized to the plugin array, so a plugin with a null name leaves a null
		// key and value at its index.
		enabledKeys = new String[plugs == null ? 0 : plugs.length];
		enabledValues = new String[plugs == null ? 0 : plugs.length];
		
		for (int i = 0; plugs != null && i < plugs.length; i++) {
			sname = plugs[i] == null ? null : plugs[i].getName();
			if (sname != null) {
				// per-plugin enabled flags for the template

				enabledKeys[i] = plugs[i].getName().toUpperCase() + "ENABLED";
				enabledValues[i] = plugs[i].isEnabled() ? "true" : "false";

				// A plugin named "error" still gets its ENABLED flag but no tile.
				if (plugs[i].isEnabled() && !"error".equals(sname)) {
					
					
					// Monitor plugins get their own tile list and a large PNG icon. Other plugins
					// use a GIF.
					sb = plugs[i] instanceof IMonitorPlugin ? plugListBufMon : plugListBuf;
					
					// ***********************************      Add monitor icons if applicable --------------------------------
					imgsrc = plugs[i] instanceof IMonitorPlugin ? "/myspeed/test" + sname + "lg.png" : "/myspeed/test" + sname + ".gif";
					
					sb.append( "<div class=\"testingitem\" style=\"margin-top: 1.0em; float: left; width: 200px;\">" ); 
					sb.append( 
							"<img class=\"textingitemimg\" src=\"" + 
							imgsrc + 
							"\" style=\"padding-left: 1.0em; padding-top: 4px;\"/>");
					sb.append( "<div class=\"textingitemtxt\" style=\"margin-left: 64px;\">" );
					sb.append("<h3>" + plugs[i].getShortDisplayName() + "</h3>");
					
					// ***********************************      Add Graph, Web and Grid links -----------------------------
							
					sb.append("<p><a href=\"/myspeed/db/historyitem?plugin=" + sname + "&view=graph\">Graph</a> | ");
					// The template id is the negated database mask. For example, mask 4 gives
					// templateid=-4.
					sb.append("<a href=\"/myspeed/db/runtemplate?templateid=-"+ plugs[i].getDatabaseMask() +"&rtype=norm&last=60&allvar=" + plugs[i].getName() + "\">Web</a>" +
							(INI.isGRV() ? " | <a href=\"/myspeed/db/runtemplate?templateid=-"+ plugs[i].getDatabaseMask() +"&rtype=grv&respp=-1&last=60&allvar=" + plugs[i].getName() + "\">Grid</a>" : "") + 
							"</p>");

					sb.append("</div>");
					sb.append("</div>");
				}
			}
		}

		// This closes the scrolling div that each buffer was created with.
		plugListBuf.append("</div>");
		plugListBufMon.append("</div>");
		
		// ***********************************      Add Table rows -----------------------------
		
		boolean 	bRAEnabled = false;
		StringBuffer plugsReportingTableRows = new StringBuffer();
		
		String 		lgImg;
		short 		dbmask;
		
		for ( int i = 0 ; plugs != null && i < plugs.length ; i++ )
		{
			if ( plugs[i] instanceof IMonitorPlugin )
			{
				dbmask = plugs[i].getDatabaseMask();
				lgImg = "/myspeed/test" + plugs[i].getName() + "lg.png";
				
				plugsReportingTableRows.append( "<div class=\"testingitem\" style=\"margin-top: 1.0em;\">" );
				
				plugsReportingTableRows.append( 
						"<img class=\"textingitemimg\" src=\"" + 
						lgImg + 
						"\" style=\"padding-left: 1.0em; padding-top: 4px;\"/>");
				
				plugsReportingTableRows.append( "<div class=\"textingitemtxt\" style=\"margin-left: 64px;\">" );
				
				plugsReportingTableRows.append("<h3>" + plugs[i].getShortDisplayName() + "</h3>");
				
				// *******************************  Generate plugin task / results links ------------------------
				
				if ( plugs[i].isEnabled() )
				{
					// One enabled monitor plugin is enough to switch the publish link below away
					// from the not-licensed page.
					bRAEnabled = true;
				}
				
				plugsReportingTableRows.append( 
						"<p><a href=\"/myspeed/admin/monitoraddlocaltest?pluginid=" + dbmask + "\">Add Task</a>" + 
						" | " + 								
						"<a href=\"/myspeed/db/historyitem?plugin=" + plugs[i].getName() + "\">View Results</a></p>" );
								
				plugsReportingTableRows.append("</div>");
				
				plugsReportingTableRows.append("</div>");
			}
		}
		

		String loginInfo = "";
		if ( m_user != null && ! m_user.isPublic() )
		{
		 loginInfo = "Logged in as " +
				"<b>" +
				m_user.getUsername() + "</b>" +
				" | <a href=\"" + webDir() + "/logoff\">Log off</a>";
		}
		
		
		// do the monitor counters work now
		
		int				nCountersArray[] = Boot.getMonitorManager().getMonitorCountersArray();
		
		String pubLink = "/myspeed/admin/publishwizard?type=ra&step=2&show=monitor";
		
		pubLink = bRAEnabled ? pubLink : "/myspeed/admin/notlicensed";
		
		String monitorTab = "";
		String monitorTabEnd = "";
		// A hidden monitor tab is wrapped in HTML comment markers, so its markup is still sent but
		// not shown.
		if ( ! INI.isAdminMonitorTabShowing() )
		{
			monitorTab = "<!-- ";
			monitorTabEnd = " -->";
		}
		
		// IP ALias section
		
		String ipalias = INI.isIPAlias() ? "| <a href=\"/myspeed/admin/ipaliaslist\">IP alias list</a>" : "";
		String grvreport = INI.isGRV() ? " | <a href=\"/myspeed/db/selectgrvtemplate\">GRV report</a>" : "";
		
		// The key and value arrays are paired by position, so a new key must be added at the same
		// index in both lists. Each plugin's ENABLED pair comes first, from enabledKeys and
		// enabledValues.
		return this.sendHeaderBody( 200, output, "text/html", 
				HTML.getTemplate(this, "admin.html", 
						
						U.addToArray(enabledKeys, new String[] { 
								"LICENSEMESSAGE",
								"LICENSEINFO",
								"MONITORTAB",
								"PLUGSREPORTINGTABLEROWS",
								"MONITORREPORTINGTABLEROWS",
								"SERVERVERSION",
								"DONTSHOWCHECKED",
								"LOGININFO",
								"COOKIEUID",
								"NUMBEROFTESTS",
								"DOWNGIF",
								"DOWNCOUNT",
								"CRITICALGIF",
								"CRITICALCOUNT",
								"WARNINGGIF",
								"WARNINGCOUNT",
								"NORMALCOUNT_INT",
								"WARNINGCOUNT_INT",
								"CRITICALCOUNT_INT",
								"DOWNCOUNT_INT",
								"MONITOR_PUBLISH_RA_URL",
								"HIDE_MONITOR_START",
								"HIDE_MONITOR_END",
								"IPALIAS",
								"GRVREPORT"
						}),
						
						U.addToArray(enabledValues, new String[] { 
								getLicenseMessage(),
								getLicenseInfo(),
								plugsReportingTableRows.toString(),
										
								plugListBuf.toString(),
								plugListBufMon.toString(),
										
								Boot.appVer(),
								Boot.getGlobalSettings(false).isWebShowWelcomeScreen() ? "" : "checked",
										
								loginInfo,
										
								Long.toString(this.m_session == null ? 0 : this.m_session.lUID, 16),
										
								nCountersArray[ 0 ] + nCountersArray[ 1 ] + nCountersArray[ 2 ] + nCountersArray[ 3 ] + "",
										
								nCountersArray[ 3 ] > 0 ? "allred_a.gif" : "down.gif",
								nCountersArray[ 3 ] > 0 ? "<font size=\"+1\" color=\"red\"><b>[" + nCountersArray[ 3 ] + "]</b></font>" : "[0]",

								nCountersArray[ 2 ] > 0 ? "Red_A.gif" : "critical.gif",
								nCountersArray[ 2 ] > 0 ? "<font size=\"+1\" color=\"red\"><b>[" + nCountersArray[ 2 ] + "]</b></font>" : "[0]",
										
								nCountersArray[ 1 ] > 0 ? "yellow_A.gif": "warning.gif",
								nCountersArray[ 1 ] > 0 ? "<font size=\"+1\" color=\"red\"><b>[" + nCountersArray[ 1 ] + "]</b></font>" : "[0]",
										
								nCountersArray[ 0 ] + "",
								nCountersArray[ 1 ] + "",
								nCountersArray[ 2 ] + "",
								nCountersArray[ 3 ] + "",
										
								pubLink,
										
								monitorTab, 
								monitorTabEnd,
										
								ipalias,
										
								grvreport
						}), 
						
						new String[] {  "PLUGINSTESTING",  
										"PLUGINSINIT"}, plugs));
	}

	
	
	/**
	 * An action of "del" removes the named query. Any other action saves it. The reply is
	 * BAD_FORMAT, OK or SAVE_FAILED, always with status 200.
	 */
	private int doDBSaveDeleteQuery( java.util.Vector output, KeyValueLine kv) {

		String			sAction, sName, sQuery;
		StringBuffer	sb;
		GlobalSettings	gs;
		
		if ( ( sAction = kv.get( "action" ) ) == null || ( sName = kv.get( "name" ) ) == null )
			return this.sendHeaderBody( 200, output, "text/plain", "BAD_FORMAT" );

		// do the save
		
		gs = Boot.getGlobalSettings( true );
		
		if ( ! "del".equals( sAction ) ) {
		
			sb = new StringBuffer();
			// Every parameter except action and name becomes part of the stored query, with &gt;
			// and &lt; turned back into > and <. The order follows the key enumeration.
			for ( Enumeration e = kv.keys() ; e.hasMoreElements() ; ) {
				
				sAction = (String)e.nextElement();
				
				if ( ! "action".equals( sAction ) && ! "name".equals( sAction ) ) {
					
					sQuery = U.replace( kv.get( sAction ), "&gt;", ">" );
					sQuery = U.replace( sQuery, "&lt;", "<" );
					
					sb.append( sAction +"="+ sQuery );
					if ( e.hasMoreElements() )
						sb.append( "&" );
				}
			}
			
			sAction = null;
			// An existing name reuses its id, so saving under that name again overwrites the
			// query.
			if ( ( sAction = this.getATKSavedQueryId( sName ) ) == null ) {
				
				// need a new unique ID
				
				sAction = System.currentTimeMillis() +"";
				sQuery = sAction +"|"+ sName;
				
				sName = gs.getATKSavedQueryNames();
				gs.setATKSavedQueryNames( (sName == null ? "" : sName +",") + sQuery );
			}

			gs.setATKSavedQuery( sAction, sb.toString() );
		} else {
			
			// drop the named query and its id from the list
			
			String sNames = gs.getATKSavedQueryNames();
			if ( sNames == null )
				return this.sendHeaderBody( 200, output, "text/plain", "OK" ); // no queries stored
			else {
				
				String sID, sEntry;
				int n;
				StringTokenizer st;
				
				if ( sNames != null ) {
					
					st = new StringTokenizer( sNames, "," );
					sb = new StringBuffer();
					
					// Every entry with the given name is removed. Entries without a '|' are
					// dropped from the rebuilt list.
					for ( ; st.hasMoreTokens(); ) {
						
						sEntry = st.nextToken();
						if ( ( n = sEntry.indexOf( '|' ) ) != -1 ) {
							
							sID = sEntry.substring( 0, n );
							if ( sEntry.substring( n + 1 ).equals( sName ) )
								gs.removeATKSavedQuery( sID );
							else {
								if ( sb.length() > 0 )
									sb.append( "," );
								sb.append( sEntry );
							}
						}
					}
					
					gs.setATKSavedQueryNames( sb.toString() );
				}
			}
		}
		sName = "OK";
		// Only a save status of 1 counts as success.
		if ( 1 != gs.save( m_session, null, null ).status )
			sName = "SAVE_FAILED";
		
		return this.sendHeaderBody( 200, output, "text/plain", sName );
	}



	/**
	 * Returns the id of the first entry whose name matches, or null when no list is stored or
	 * nothing matches.
	 */
	private String getATKSavedQueryId( String sName ) {

		String			sNames, sEntry, sID;
		int				n;
		StringTokenizer	st;

		if ( ( sNames = Boot.getGlobalSettings( false ).getATKSavedQueryNames() ) == null )
			return null;

		// entries are stored as "id|name"
		for ( st = new StringTokenizer( sNames, "," ); st.hasMoreTokens(); ) {

			sEntry = st.nextToken();
			if ( ( n = sEntry.indexOf( '|' ) ) != -1 ) {

				sID = sEntry.substring( 0, n );
				if ( sEntry.substring( n + 1 ).equals( sName ) )
					return sID;
			}
		}
		return null;
	}

	
	
	/**
	 * Builds "key=value" lines. Within a value, records are separated by ';' and a record's
	 * attributes by '|'.
	 */
	private int doDBParams( java.util.Vector output, KeyValueLine kv ) {

		GlobalSettings 			gs = Boot.getGlobalSettings( false ); 
		StringBuffer			sb = new StringBuffer(), sb2;
		DatabaseField			df[];
		String					sPlugName, sField;

		
		// PLUGINS
		StringBuffer			plugs = new StringBuffer(), fields = new StringBuffer();
		
		// base fields
		fields.append( "sid|desc=SID|units=|div=0|type=s;tto|desc=Test To|units=|div=0|type=s;ts|desc=Test Spec|units=|div=0|type=s;recid|desc=Record ID|units=|div=0|type=s;ip|desc=IP Address|units=|div=0|type=s;isp|desc=ISP|units=|div=0|type=s;host|desc=Host Name|units=|div=0|type=s;cc|desc=Country Code|units=|div=0|type=s" );
		IPlugin plugs2[] = Boot.getPlugins().getPlugins();
		// Only enabled plugins are listed, and each contributes fields named "plugin.iname".
		for ( int a = 0 ; a < plugs2.length ; a++ )
			if ( plugs2[ a ].isEnabled() ) {
				sb2 = new StringBuffer();
				
				sb2.append( sPlugName = plugs2[ a ].getName() ).append( "|desc=" ).append( plugs2[ a ].getShortDisplayName() ).append( "|mon=" ).append( plugs2[ a ] instanceof IMonitorPlugin ? "true" : "false" );
					
				if ( plugs.length() > 0 )
					plugs.append( ";" );
				plugs.append( sb2.toString() );
				
				// check the fields
				df = plugs2[ a ].getAllDatabaseFields();
				for ( int b = 0; b < df.length ; b++ ) {
					
					sField = sPlugName + "." + df[ b ].iname;
					
					// data types 4 and 5 hold decimal thresholds, the rest whole numbers
					String sFieldCrit = df[ b ].datatype == 4 || df[ b ].datatype == 5 ?
							"" + gs.getDatabaseThresholdCriticalD( sField ) :
							"" + gs.getDatabaseThresholdCriticalL( sField );
					String sFieldWarn = df[ b ].datatype == 4 || df[ b ].datatype == 5 ?
							"" + gs.getDatabaseThresholdWarningD( sField ) :
							"" + gs.getDatabaseThresholdWarningL( sField );

					fields.append( ";" ).append( sField + "|desc=" + df[b].displayName + "|units=" + df[b].units + "|div=" + df[b].nDivisor + "|type=" + mapDataType( df[b].datatype ) + "|dbcrit="+ sFieldCrit + "|dbwarn="+ sFieldWarn + "|high=" + df[b].bHigherIsBetter + "|dp=" + df[b].nDecimalPlaces   );
				}
			}

		
		// SUMMARY
		
		String summaries = "";
		for ( int a = 0 ; a < DatabaseConsolidator.CONSOLIDATION_INTERVALS.length ; a++ )
			summaries += ( (summaries.length() > 0) ? ";" : "") + DatabaseConsolidator.CONSOLIDATION_INTERVALS[ a ];
		
		
		// TEST SPECS
		
		sb2 = new StringBuffer();
		TestSpec ts[] = Boot.getTestSpecs(false).getTestSpecs(false, false);
		for ( int a = 0 ; a < ts.length ; a++ ) {
			
			if ( sb2.length() > 0 )
				sb2.append( ";" );
			// The separators ';' and '|' are replaced by '_' so the friendly name cannot split the
			// record.
			sb2.append( ts[a].getTestSpecId() +"|desc="+ ts[a].getFriendlyName().replace( ';', '_' ).replace( '|', '_' ) );
			
			// do the plugs
			String sPlugs = "";
			String plugNames[] = ts[ a ].getPluginNames();
			for ( int b = 0 ; b < plugNames.length ; b++ ) {
				
				if ( sPlugs.length() > 0 )
					sPlugs += "+";
				// A test spec's plugin names are joined with '+'.
				sPlugs += plugNames[ b ];
			}
			sb2.append( "|plugins=" +sPlugs );
		}

		
		sb = new StringBuffer( "plugins=" + plugs.toString() + "\nfields=" + fields.toString() + 
				"\nsummaries=" + summaries + 
				"\ntestspecs=" + sb2 + "\n" );
		
		
		// append the ATK params
		
		sb.append( "ATKWarnTime=" + gs.getATKWarnTime() );
		sb.append( "\n" );
		sb.append( "ATKDefaultTime=" + gs.getATKDefaultTime() );
		sb.append( "\n" );
		sb.append( "ATKDefaultView=" + gs.getATKDefaultView() );
		sb.append( "\n" );
		sb.append( "ATKMaxDataEntries=" + gs.getATKMaxDataEntries() );
		sb.append( "\n" );
		
		// saved queries
		if ( ( summaries = gs.getATKSavedQueryNames() ) != null ) {
			
			StringTokenizer st;
			String sID, sName, sQuery;
			int n;
			for ( st = new StringTokenizer( summaries, "," ); st.hasMoreTokens(); ) {
				
				summaries = st.nextToken();
				if ( ( n = summaries.indexOf( '|' ) ) != -1 ) {
					
					sID = summaries.substring( 0, n );
					sName = summaries.substring( n + 1 );
				
					// A listed id with no stored query is left out. Each saved query is sent as
					// "savedquery-<id>=name=<name>&<query>".
					if ( ( sQuery = gs.getATKSavedQuery( sID ) ) != null )
						sb.append( "savedquery-" + sID +"=" + "name=" + sName + "&" + sQuery + "\n" );
				}
			}
		}

		return this.sendHeaderBody( 200, output, "text/plain", sb.toString() );
	}



	/**
	 * All of host, interval, duration, plugin and aginst are required, and the plugin must be a
	 * monitor plugin. Otherwise the reply is not found.
	 */
	private int doDBMonitorCreate( java.util.Vector output, KeyValueLine kv ) {

		String			host, interval, duration, plugin, atk;
		IMonitorPlugin	imp;
		IPlugin			plug;
		
		
		if ( ( host = kv.get( "host" ) ) == null || ( interval = kv.get( "interval" ) ) == null || ( duration = kv.get( "duration" ) ) == null || ( plugin = kv.get( "plugin" ) ) == null || ( atk = kv.get( "aginst" ) ) == null )
			return this.sendNotFound( output );
		
		if ( ! ((plug = Boot.getPlugins().getPlugin( plugin )) instanceof IMonitorPlugin) ) 
			imp = null;
		else
			imp = (IMonitorPlugin)plug;
		
		if ( imp == null )
			return this.sendNotFound( output );
		
		String ts_name = "ATK-" + host + "-" + plugin + "-" + atk + "-" + duration;
		TestSpec ts = new TestSpec(ts_name, false, false);
		TestSpecs testspecs = null;
		AgentInstance instance = null;
		AgentInstances instances = null;
		int n;
		
		TestSpecConfigField []	tscf;
		String					str;
		
		tscf = plug.getTestSpecConfigFields();
		
		String hostTestConfigName = imp.getHostTestConfigName();
		String intervalTestConfigName = imp.getIntervalTestConfigName();
		String durationTestConfigName = imp.getDurationTestConfigName();
   	  
		ts.setPluginNames(new String[] { plugin });

		// Only the host, interval and duration config fields are set. The others keep whatever the
		// new test spec holds.
		for ( n = 0 ; n < tscf.length ; n++ )
			if ( hostTestConfigName.equals((str = tscf[ n ].getName() ))) {
				tscf[ n ].setValue( ts, host );
			} else if ( intervalTestConfigName.equals( str )) {
				tscf[ n ].setValue( ts, interval );
			} else if ( durationTestConfigName.equals( str ))  {
				tscf[ n ].setValue( ts, duration );
			}

		testspecs = Boot.getTestSpecs(true);
		testspecs.addEntry(ts);
		AgentTest test = new AgentTest(Util.makeNewId(), 2, 1, ts.getTestSpecId());
		instances = Boot.getAgentInstances(true);
		instance = instances.getInstance(atk);
		// At this point the test spec has already been added to testspecs, but nothing has been
		// saved yet.
		if ( instance == null )
			return this.sendNotFound( output );
		instance.addOnDemandTest(test);
		// up to three attempts to save
		n = 0;
		// The instances and test specs are saved together, up to three times, stopping at the
		// first status of 1. The test spec id is returned whatever the save result.
		for (int n1 = 0; (n1 < 3) && (n == 0); n1++)
		if (ISharedConfig.save(new ISharedConfig[] {
			  instances, testspecs
			}, null, null, null).status == 1)
			n = 1;
		
		return this.sendHeaderBody( 200, output, "text/plain", ts.getTestSpecId() +"" );
	}



	private int doATKAgentList( Vector output, KeyValueLine kv ) {
		
		StringBuffer sb = new StringBuffer();
		AgentInstances instances = Boot.getAgentInstances(false);
		AgentInstance[] instance = null;
		Agent[] agents = Boot.getAgents(false).getAgents();
		
		// 60 * 1000 * 5 = 300000 ms, which is five minutes.
		long timeEnough = 60 * 1000 * 5;
		int count;
		
		for ( Agent a : agents ) {
			instance = instances.getInstancesOf(a.getAgentId());
			count = instance.length;
			// This counts down the instances whose last connection is five minutes old or more. An
			// agent is listed only if at least one instance is still recent.
			for(int i = 0; count > 0 && i < instance.length; i++) {
				if (System.currentTimeMillis() - instance[i].getLastConnectionTime() >= timeEnough) {
					count--;
				}
			}
			if (count > 0) {
				// Each line has the form agentId,name followed by an id,name pair for every recent
				// instance, and ends in CRLF.
				sb.append(a.getAgentId() + "," + a.getFriendlyName());
				
				for(int i = 0; i < instance.length; i++) {
					if (System.currentTimeMillis() - instance[i].getLastConnectionTime() < timeEnough) {
						sb.append(",").append(instance[i].getInstanceId()).append(",").append(instance[i].getFriendlyName());
					}
				}
				sb.append("\r\n");
			}
		}
		return sendHeaderBody(200, output, "text/plain", sb.toString());
	}



	private int doDBMonitorParams( java.util.Vector output, KeyValueLine kv ) {
		
		StringBuffer	sb = new StringBuffer();
		AgentInstances 	ins = Boot.getAgentInstances(false);
		AgentInstance	instances[];
		Agent 			agents[] = Boot.getAgents(false).getAgents();
		
		for ( Agent a : agents ) {
			// Unlike the agent list, every instance is included regardless of when it last
			// connected.
			instances = ins.getInstancesOf( a.getAgentId() );
			
			for( AgentInstance ai : instances )
				sb.append(makeATKMonitorParam(ai, a, "|",  "\r\n"));
		}
		
		return this.sendHeaderBody( 200, output, "text/plain", sb.toString());
	}

	
	
}
