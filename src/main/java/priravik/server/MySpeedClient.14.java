package priravik.server;
import com.visualware.util.U;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MySpeedClient implements Runnable
{
	private String			m_requestAddress;
	private ServerSession	m_session;
	


	/** Shows the form for leaving the mirror network, or leaves it once confirmed. */
	private int doGetMirrorLeave( Vector logItems, KeyValueLine requestHeader )
	{
		if ( !"yes".equals( requestHeader.get( "confirm" ) ) )
		{
			// No confirmation to leave network. Show form
			
			boolean			isMaster		= false;
			Machines		machines		= null;
			Machine[]		servers			= null;
			int				nOtherServers	= 0;
			int				nType			= 0;
			
			if ( INI.isMirrorActive() )
				isMaster = INI.isMirrorThisServerMaster();
			
			machines = Boot.getMachines();
			servers = machines.getMachines();
			
			// Mirror types 16 and 0 are not counted as other servers
			for ( int n = 0; ( servers != null ) && ( n < servers.length ); n++ )
			{
				if ( ( nType = servers[ n ].getMirrorType() ) != 16 &&
					 nType != 0 )
				{
					nOtherServers++;
				}
			}
			
			return sendHeaderBody( 200, logItems, "text/html", HTML.getTemplate( this, "admin_mirrorleave.html", 
				new String[] { "NUMOTHERSERVERS", "MASTERCOMMENTSTART", "MASTERCOMMENTEND" }, // get template
				new String[] { 
					String.valueOf( nOtherServers ),
					( isMaster & ( nOtherServers > 0 ) ) ? "<!--" : "",
					( isMaster & ( nOtherServers > 0 ) ) ? "-->" : "" } ) ); // fill template
		}
		else
		{
			// User has confirmed leaving mirror network. Leave the network
			
			SharedConfig	sharedConfig	= null;
			Machines		machines		= null;
			
			sharedConfig	= Boot.getSharedConfig();
			machines		= Boot.getMachines();
			
			if ( !INI.isMirrorThisServerMaster() )
				// If slave, then send leave network request to master
				machines.leaveMirrorNetwork();

			machines.reset();
			
			INI.setMirrorActive( false );
			INI.setMirrorThisServerMaster( false );

			sharedConfig.stopUpdateThread();
			sharedConfig.reset();

			FileVersionDatabase.deleteAll();

			// Redirect to /admin/mirrorconfig
			
			return sendRedirect( logItems, webDir() + "/admin/mirrorconfig" );
		}
	}



	/** Shows the general AccessCT settings. */
	private int doGetAccessCTGeneral( Vector logItems, KeyValueLine requestHeader )
	{
		GlobalSettings		set		= null;
		String				rand	= null;
		boolean				applyAuto	= false;
		StringBuffer		opts	= null;
		Agent[]				agent	= null;
		
		set		= Boot.getGlobalSettings( false );
		rand	= set.getACTAutoPermitDeny();
		
		applyAuto = "permit".equals( rand ) || "deny".equals( rand );
		
		agent	= Boot.getAgents( false ).getAgents();
		
		Util.sortMCSObject( agent );
		opts = new StringBuffer();

		for ( int n = 0; ( agent != null ) && ( n < agent.length ); n++ )
		{
			String		id			= null;
			String		selectedStr	= "";
			
			id = agent[ n ].getAgentId();
			
			if ( ( id != null ) && ( id.equals( set.getACTAutoPermitAgent() ) ) )
				selectedStr = " selected";				
			
			opts.append( "<option value=\""+ id +"\""+ selectedStr +">"+ agent[ n ].getFriendlyName() +"</option>" );
		}

		return sendHeaderBody( 200, logItems, "text/html", HTML.getTemplate( this, "admin_actgeneral.html", 
				new String[] { "APPLYAUTOSETTINGSCHECKED", "RAOPTIONS", "AUTOPERMITDENY", "DENYMINS" }, // get template
				new String[] { 
					applyAuto ? " checked" : "",
					opts.toString(),
					rand,
					String.valueOf( set.getACTDenyMinutes() ) } ) ); // fill template
	}



	/** Saves the general AccessCT settings. */
	private int doPostAccessCTGeneral( Vector logItems, KeyValueLine requestHeader )
	{
		GlobalSettings			set				= null;
		String					redirect		= null;
		
		set		= Boot.getGlobalSettings( true );

		set.setACTAutoPermitDeny( "yes".equals( requestHeader.get( "applyautosettings", "no" ) ) ?  
									requestHeader.get( "autopermitdeny", "deny" ) : "-" );

		set.setACTAutoPermitAgent( requestHeader.get( "ratasks", "" ) );
		set.setACTDenyMinutes( (int)requestHeader.get( "denymins", set.getACTDenyMinutes() ) );
		
		redirect = webDir() +"/admin";

		return sendRedirect( logItems, set.save( m_session, redirect, redirect ).redirect );
	}



	/** Shows the status of all AccessCT devices. */
	private int doGetAccessCTStatus( Vector logItems, KeyValueLine requestHeader )
	{
		Agents				agents				= null;
		Agent[]				agent				= null;
		Agent 				ra					= null;
		StringBuffer		raOptions			= null;
		String				id					= null;
		String				name				= null;
		String				ip					= null;
		int					status				= 0;
		long				lastConnect			= 0;
		int					currentFW			= 0;
		StringBuffer		ids					= new StringBuffer( "Array(" );
		StringBuffer		names				= new StringBuffer( "Array(" );
		StringBuffer		groups				= new StringBuffer( "Array(" );
		StringBuffer		ras					= new StringBuffer( "Array(" );
		StringBuffer		ips					= new StringBuffer( "Array(" );
		StringBuffer		statuses			= new StringBuffer( "Array(" );
		StringBuffer		statusColours		= new StringBuffer( "Array(" );
		ACT[]				acts				= null;
		ACTs				syncACTs			= null;
		String[]			asyncGroups			= null;
		StringBuffer		asyncGroupsArray	= new StringBuffer( "Array(" );
		StringBuffer		firmwares			= new StringBuffer( "Array(" );
		String				statusString		= null;
		String				statusColour		= null;
		String				internalName		= null;
		StringBuffer		ints				= new StringBuffer( "Array(" );
		StringBuffer		srvEnabled			= new StringBuffer( "Array(" );
		
		syncACTs = Boot.getACTs( false );
		acts = syncACTs == null ? null : syncACTs.getACTs();
		Util.sortMCSObject( acts ); 

		agents = Boot.getAgents( false );
		agent = agents == null ? null : agents.getAgents();
		ra = agents == null ? null : agents.getLocalAgent( false );
	
		Util.sortMCSObject( agent );
		raOptions = new StringBuffer();

		for ( int n = 0; ( agent != null ) && ( n < agent.length ); n++ )
		{
			id = agent[ n ].getAgentId();

			if ( ( ra == null ) || ( !id.equals( ra.getAgentId() ) ) )
			{		
				raOptions.append( "<option value=\""+ id +"\">"+ agent[ n ].getFriendlyName() +"</option>" );
			}
		}
		
		asyncGroups = syncACTs == null ? null : syncACTs.getGroups();
		
		for ( int n = 0; ( asyncGroups != null ) && ( n < asyncGroups.length ); n++ )
		{
			asyncGroupsArray.append( ( ( asyncGroupsArray.length() > 6 ) ? "," : "" )
				+ "\"" + asyncGroups[ n ] + "\"" );
		}
		
		asyncGroupsArray.append( ")" );

		for ( int n = 0; ( acts != null ) && ( n < acts.length ); n++ )
		{
			status = acts[ n ].getStatus();

			// Status 1 is permitted, 0 not permitted; status 2 is not listed
			if ( status != 2 )
			{
				id = acts[ n ].getId();
				name = acts[ n ].getName();
				name = name == null ? id : name;
				internalName = acts[ n ].getInternalName();
				internalName = internalName == null ? "-" : internalName;
				ip = acts[ n ].getIP();
				String actGroup = acts[ n ].getGroup();
				
				try
				{
					ra = agents.getAgent( acts[ n ].getAgentId() );
				}
				catch ( Exception e )
				{
					ra = null;
				}
				
				currentFW = acts[ n ].getCurrentFirmwareRelease();
				statusString = "Awaiting permission";
				statusColour = "#5555FF";
				
				if ( status == 1 )
				{
					lastConnect = acts[ n ].getLastConnect();
					
					if ( lastConnect == 0 )
					{
						statusString = "Permitted, not connected";
						statusColour = "#ff5555";
					}
					else
					{
						statusString = "Permitted, last connected " 
							+ new Date( lastConnect ).toLocaleString();
						
						if ( ( System.currentTimeMillis() - lastConnect ) > ( 5 * 60 * 1000 ) )
						{
							statusColour = "#f6d357";
						}
						else
						{
							statusColour = "#55ff55";
						}
					}
				}
				else if ( status == 0 )
				{
					lastConnect = acts[ n ].getLastConnect();
					
					if ( lastConnect == 0 )
					{
						statusString = "Not permitted, not connected";
					}
					else
					{
						statusString = "Not permitted, last connection attempt " 
							+ new Date( lastConnect ).toLocaleString();
					}
					
					statusColour = "#555555";
				}
				
				ids.append( ( ( ids.length() > 6 ) ? "," : "" )
					+ "'" + id + "'" );
				names.append( ( ( names.length() > 6 ) ? "," : "" )
					+ "'" + U.replace( htmlEscape( String.valueOf( name ) ), "'", "\\'" ) + "'" );
				ints.append( ( ( ints.length() > 6 ) ? "," : "" )
					+ "'" + U.replace( htmlEscape( internalName ), "'", "\\'" ) + "'" );
				groups.append( ( ( groups.length() > 6 ) ? "," : "" )
						+ "'" + ( actGroup == null ? "-" : U.replace( htmlEscape( actGroup ), "'", "\\'" ) ) + "'" );
				ras.append( ( ( ras.length() > 6 ) ? "," : "" )
					+ "'" + ( ra == null ? "[Not assigned]" 
							 : "<a href=\"/myspeed/admin/rtachangeworkload?rtaid=" + ra.getAgentId() + "\">" + ra.getFriendlyName() + "</a>" ) 
							 + "'" );
				ips.append( ( ( ips.length() > 6 ) ? "," : "" )
					+ "'" + ( ip == null ? "-" : ip ) + "'" );
				statuses.append( ( ( statuses.length() > 6 ) ? "," : "" )
					+ "'" + statusString + "'" );
				statusColours.append( ( ( statusColours.length() > 6 ) ? "," : "" )
					+ "'" + statusColour + "'" );
				firmwares.append( ( ( firmwares.length() > 6 ) ? "," : "" )
					+ "'" + ( currentFW > 0 ? ACTs.firmwareIntToString( currentFW ) : "-" ) + "'" );
				srvEnabled.append( ( ( srvEnabled.length() > 6 ) ? "," : "" )
					+ ( acts[ n ].isServerCapable() ? 
						( acts[ n ].isServerEnabled() && acts[ n ].haveServerLicense() ? "'enabled'" : "'disabled'" ) 
						: "'<span style=\\\"color: #777;\\\">-</span>'" ) );
			}

		}

		ids.append( ")" );
		names.append( ")" );
		ints.append( ")" );
		groups.append( ")" );
		ras.append( ")" );
		ips.append( ")" );
		statuses.append( ")" );
		statusColours.append( ")" );
		firmwares.append( ")" );
		srvEnabled.append( ")" );
		
		return sendHeaderBody( 200, logItems, "text/html", HTML.getTemplate( this, "admin_actstatus.html", 
				new String[] { "ALLGROUPSARRAY", "RAOPTIONS", "ACTIDSARRAY", "ACTNAMESARRAY", "ACTGROUPSARRAY", "ACTRASARRAY", "ACTIPSARRAY", "ACTSTATUSARRAY", "ACTSTATUSCOLOURSARRAY", "ACTFIRMWAREARRAY", "ACTINAMESARRAY", "ACTSERVERARRAY" }, // get template
				new String[] { asyncGroupsArray.toString(), raOptions.toString(), ids.toString(), names.toString(), groups.toString(), ras.toString(), ips.toString(), statuses.toString(), statusColours.toString(), firmwares.toString(), ints.toString(), srvEnabled.toString() } ) ); // fill template
	}



	/** Returns the status of all AccessCT devices as CSV. */
	private int doGetAccessCTStatusCSV( Vector logItems, KeyValueLine requestHeader )
	{
		Agents				agents				= null;
		Agent[]				agent				= null;
		Agent 				ra					= null;
		String				id					= null;
		String				name				= null;
		String				ip					= null;
		int					status				= 0;
		long				lastConnect			= 0;
		int					currentFW			= 0;
		ACT[]				acts				= null;
		ACTs				syncACTs			= null;
		String				statusString		= null;
		String				internalName		= null;
		
		syncACTs = Boot.getACTs( false );
		acts = syncACTs == null ? null : syncACTs.getACTs();
		Util.sortMCSObject( acts ); 

		agents = Boot.getAgents( false );
		agent = agents == null ? null : agents.getAgents();
	
		Util.sortMCSObject( agent );
		StringBuffer out = new StringBuffer();
		
		out.append( "ID,Name,Internal Name,Group,Agent Name,IP,Status,Firmware\r\n" );
		
		for ( int n = 0; ( acts != null ) && ( n < acts.length ); n++ )
		{
			status = acts[ n ].getStatus();

			// Status 1 is permitted, 0 not permitted; status 2 is not listed
			if ( status != 2 )
			{
				id = acts[ n ].getId();
				name = acts[ n ].getName();
				name = name == null ? id : name;
				internalName = acts[ n ].getInternalName();
				internalName = internalName == null ? "-" : internalName;
				ip = acts[ n ].getIP();
				String actGroup = acts[ n ].getGroup();
				actGroup = actGroup == null ? "New Access Series Devices" : actGroup;
				
				try
				{
					ra = agents.getAgent( acts[ n ].getAgentId() );
				}
				catch ( Exception e )
				{
					ra = null;
				}
				
				currentFW = acts[ n ].getCurrentFirmwareRelease();
				statusString = "Awaiting permission";
				
				if ( status == 1 )
				{
					lastConnect = acts[ n ].getLastConnect();
					
					if ( lastConnect == 0 )
					{
						statusString = "Permitted, not connected";
					}
					else
					{
						statusString = "Permitted, last connected " 
							+ new Date( lastConnect ).toLocaleString();
					}
				}
				else if ( status == 0 )
				{
					lastConnect = acts[ n ].getLastConnect();
					
					if ( lastConnect == 0 )
					{
						statusString = "Not permitted, not connected";
					}
					else
					{
						statusString = "Not permitted, last connection attempt " 
							+ new Date( lastConnect ).toLocaleString();
					}
				}
				
				out.append( csvline( new String[] { id, name, internalName, actGroup, 
					ra == null ? "[Not Assigned]" : ra.getFriendlyName(),
					ip, statusString, currentFW > 0 ? ACTs.firmwareIntToString( currentFW ) : "-" } ) );
			}

		}
		
		return sendHeaderBody( 200, logItems, "text/csv", out.toString() );
	}



	private static String htmlEscape( String s )
	{
		StringBuffer out = new StringBuffer( s.length() );
		
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			
			switch ( c )
			{
				case '&':	out.append( "&amp;" );	break;
				case '<':	out.append( "&lt;" );	break;
				case '>':	out.append( "&gt;" );	break;
				case '"':	out.append( "&quot;" );	break;
				case '\'':	out.append( "&#39;" );	break;
				case '\\':	out.append( "&#92;" );	break;
				default:	out.append( c );
			}
		}
		
		return out.toString();
	}



	private static String csvline( String[] items )
	{
		StringBuffer		out				= null;
		
		out = new StringBuffer();
		
		for ( int n = 0; ( items != null ) && ( n < items.length ); n++ )
		{
			if ( n > 0 )
				out.append( "," );
			
			out.append( items[ n ] == null ? "-" : items[ n ].replace( ',', ' ' ) );
		}
		
		out.append( "\r\n" );
		
		return out.toString();
	}



	/** Renames an AccessCT device. */
	private int doPostAccessCTRename( Vector logItems, KeyValueLine requestHeader )
	{
		String				actID			= null;
		String				fname			= null;
		ACTs				syncACTs		= null;
		ACT					act				= null;	
		
		actID	= requestHeader.get( "actid" );
		fname	= requestHeader.get( "fname" );
		
		if ( ( actID != null ) && ( fname != null ) )
		{
			syncACTs = Boot.getACTs( true );
			
			act = syncACTs == null ? null : syncACTs.getACT( actID );
			
			if ( act != null )
			{
				act.setName( fname );
				return sendRedirect( logItems,
						syncACTs.save( m_session, m_requestAddress, webDir() + "/admin/actstatus" ).redirect );
			}
		}
		
		return sendRedirect( logItems, webDir() + "/admin/actstatus" );
	}



	private int doPostAccessCTAdvanced( Vector logItems, KeyValueLine requestHeader )
	{
		String					key				= null;
		StringBuffer			actsInputs 		= new StringBuffer();
		ACTs					acts			= null;
		ACT						act				= null;
		int						nActs			= 0;
		int						nServerCap		= 0;
		int						nNetQ			= 0;
		int						nNetQLicensed	= 0;
		int						nNetQExtraMsg	= 0;
		StringBuffer			tableHtml		= null;
		Hashtable				srvOpts			= null;
		Vector					firmwares		= new Vector();
		
		acts = Boot.getACTs( false );

		for ( Enumeration it = requestHeader.keys(); it.hasMoreElements(); )
		{
			key = (String)it.nextElement();
			
			if ( key.startsWith( "act_" ) && "yes".equals( requestHeader.get( key ) ) )
			{
				act = acts.getACT( key.substring( 4 ) );
				
				if ( act != null )
				{
					nActs++;
					nServerCap += act.isServerCapable() ? 1 : 0;
					nNetQ += act.isNetQCheck() ? 1 : 0;
					
					if ( act.isNetQCheck() && act.haveServerLicense() )
						nNetQLicensed++;
				}
			}
		}
		
		if ( nActs == 0 )
			// No ACTs selected, redirect to accessct status page again
			return sendRedirect( logItems, webDir() + "/admin/actstatus" );

		tableHtml = new StringBuffer( "<table class=\"acttable\" cellspacing=\"0\">" +
			"<td class=\"colhead\">Name</td>" +
			"<td class=\"colhead\">IP</td>" +
			"<td class=\"colhead\">Firmware</td>" +
			"<td class=\"colhead\">MTU</td>" +
			"<td class=\"colhead\">Test Delay</td>" +
			"<td class=\"colhead\">RX Window</td>" +
			"<td class=\"colhead\">TX Window</td>" +
			"<td class=\"colhead\">Net Monitor</td>" +
			"" );

		if ( nServerCap > 0 )
			tableHtml.append( "<td class=\"colhead\">Server Status</td>" );

		if ( nServerCap > 0 )
			tableHtml.append( "<td class=\"colhead\">AccessCM Config</td>" );
		
		tableHtml.append( "</tr>" );
		
		for ( Enumeration keys = requestHeader.keys(); keys.hasMoreElements(); )
		{
			key = (String)keys.nextElement();
			
			if ( key.startsWith( "act_" ) && "yes".equals( requestHeader.get( key ) ) )
			{
				act = acts.getACT( key.substring( 4 ) );
				
				if ( act != null )
				{
					String	id			= act.getId();
					String	name		= act.getName();
					String	ip			= act.getIP();
					int		fw			= act.getCurrentFirmwareRelease();
					String	mtuString	= null;
					int		mtu			= act.getMTU();
					int		rx			= act.getRXWindow();
					int		tx			= act.getTXWindow();
					String	mtuExtra	= act.isNegotiateMTU() ? "" : " [Fixed]";
					String	nmsStatus	= null;
					String	cfg			= act.getHBSSConfigName();
					String	cfgName		= cfg == null ? "default" : cfg;
					
					mtuString = mtu > 0 ? ( mtu + mtuExtra ) : "[Unknown]";
					
					if ( srvOpts == null || ( act.isServerCapable() && act.isServerEnabled() && act.haveServerLicense() ) )
						srvOpts = act.getServerOptions( true );
					
					int fwTarget = acts.getLatestFirmwareRelease( fw > 0 ? ( fw >> 16 & 0xFFFF ) : 1 );
					
					if ( fwTarget > 0 )
					{
						if ( !firmwares.contains( new Integer( fwTarget ) ) )
							firmwares.addElement( new Integer( fwTarget ) );
					}
					
					tableHtml.append( "<tr>" );
					tableHtml.append( "<td class=\"coldata\">"+ htmlEscape( String.valueOf( name == null ? id : name ) ) +"</td>" );
					tableHtml.append( "<td class=\"coldata\">"+ ( ip == null ? "-" : ip ) +"</td>" );
					tableHtml.append( "<td class=\"coldata\">"+ ( fw > 0 ? ACTs.firmwareIntToString( fw ) : "[Unknown]" ) +"</td>" );
					tableHtml.append( "<td class=\"coldata\">"+ mtuString +"</td>" );
					tableHtml.append( "<td class=\"coldata\"><nobr>" + act.getTestDelay() + " sec (max " + act.getMaxTestDelay() + ")</nobr></td>" );
					tableHtml.append( "<td class=\"coldata\">"+ ( rx > 0 ? rx + "" : "[Unknown]" ) +"</td>" );
					tableHtml.append( "<td class=\"coldata\">"+ ( tx > 0 ? tx + "" : "[Unknown]" ) +"</td>" );
					tableHtml.append( "<td class=\"coldata\">" + (act.isMonitorNet() ? "enabled" : "disabled") + "</td>" );
					
					if ( nServerCap > 0 )
					{
						if ( act.isNetQCheck() && act.haveServerLicense() && !act.isServerEnabled() )
						{
							nmsStatus = "disabled*";
							nNetQExtraMsg = 1;
						}
						else
						{
							nmsStatus = "disabled";
						}
					}

					if ( nServerCap > 0 )
						tableHtml.append( "<td class=\"coldata\">" + (act.isServerCapable() ? (act.isServerEnabled() && act.haveServerLicense() ? "enabled" : nmsStatus) : "<span style=\"color: #777;\">-</span>") + "</td>" );
					
					if ( nServerCap > 0 )
						tableHtml.append( "<td class=\"coldata\">" + cfgName + "</td>" );
					
					tableHtml.append( "</tr>" );
					actsInputs.append( "<input type=\"hidden\" name=\"act_"+ id +"\" value=\"yes\"/>" );
				}
			}
		}
		
		tableHtml.append( "</table>" );
		
		StringBuffer	updateFirmwareMessage = new StringBuffer();
		
		if ( Boot.isLicenseAllowACTAutoUpdate() )
		{
			updateFirmwareMessage.append( "Check the box to update firmware" );
			
			int[] intFirmwares = Util.toIntArray( firmwares );
			Util.sort(intFirmwares);

			for ( int n = 0; n < intFirmwares.length; n++ )
			{
				updateFirmwareMessage.append( n == 0 ? " to version " : " / " );
				updateFirmwareMessage.append( ACTs.firmwareIntToString( intFirmwares[ n ] ) );
			}
		}
		else
		{
			updateFirmwareMessage.append( "Your license does not allow auto-updating of firmware" );
		}
		
		String netQMessage = "";
		
		int nNetQUnlicensed = nNetQ - nNetQLicensed;
		
		if ( nNetQUnlicensed > 0 )
		{
			int nAvailable = Boot.getNetQCheckLicenses().getNumLicensesAvailable( true );
			
			if ( nNetQUnlicensed > nAvailable )
			{
				netQMessage = "You do not currently have sufficient NetQCheck server licenses to enable this feature. Licenses required: " + nNetQUnlicensed + ", licenses available: " + nAvailable;
			}
			else
			{
				netQMessage = "Note: enabling will consume " + nNetQUnlicensed + " of your " + nAvailable + " remaining NetQCheck server licenses";
			}
		}
		
		String[] names = { "ACTSTABLE", "ACTSINPUTS", "UPDATEFIRMWAREMESSAGE", "UPDATEFIRMWAREDISABLED",
			"ENABLESERVERWARN", "DISPLAYSTARINFO", "HBSSCONFIGNAMESLIST", "NQCCONFIGNAMESLIST", "NOACMCOMMENTSTART", "NOACMCOMMENTEND", "DISPLAYACMCONFIGS", "DISPLAYNQCCONFIGS" };
		String[] values = new String[] { tableHtml.toString(), actsInputs.toString(), updateFirmwareMessage.toString(),
							Boot.isLicenseAllowACTAutoUpdate() ? "" : " disabled", netQMessage, 
							nNetQExtraMsg != 0 ? "block" : "none", buildConfigNamesList( false ), buildConfigNamesList( true ), nServerCap > 0 ? "" : "<!--", nServerCap > 0 ? "" : "-->",  
							( nServerCap - nNetQ ) > 0 ? "block" : "none", nNetQ > 0 ? "block" : "none" };
		
		if ( srvOpts != null )
		{
			String[]	srvOptsNames	= new String[ srvOpts.size() ];
			String[]	srvOptsValues	= new String[ srvOpts.size() ];
			int			optsIdx			= 0;
			
			for ( Enumeration names2 = srvOpts.keys(); names2.hasMoreElements(); )
			{
				key = (String)names2.nextElement();
				
				String	val		= srvOpts.get( key ).toString();			
				
				srvOptsNames[ optsIdx ] = "SERVEROPT."+ key.toUpperCase();
				srvOptsValues[ optsIdx ] = val == null ? "" : val;
				optsIdx++;
			}
			
			names = U.addToArray( names, srvOptsNames );
			values = U.addToArray( values, srvOptsValues );
		}
		
		return sendHeaderBody( 200, logItems, "text/html", 
				HTML.getTemplate( 	this, 
									"admin_actadvanced.html", 
									names, // get template
									values ) ); // fill template
	}



	private String buildConfigNamesList( boolean isNQC )
	{
		String[] nqcs = Boot.getACTs( false ).getHBSSConfigNames( isNQC );
		StringBuffer cfgsSelect = new StringBuffer( "<select name=\"" + ( isNQC ? "nqc" : "hbss" ) + "cfg" + "\">" );
		
		cfgsSelect.append( "<option value=\"-\">default</option>" );
		
		for ( int n = 0; ( nqcs != null ) && ( n < nqcs.length ); n++ )
			if ( nqcs[ n ] != null && !nqcs[ n ].toLowerCase().equals( "default" ) )
				cfgsSelect.append( "<option value=\"" + nqcs[ n ] + "\">" + nqcs[ n ] + "</option>" );
		
		cfgsSelect.append( "</select>" );
		
		return cfgsSelect.toString();
	}



	
}
