package priravik.server;
import com.visualware.lm.LiveUpdate;
import com.visualware.util.U;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class MySpeedClient
	implements Runnable
{

    private PriraVik m_server;
    private Socket m_socket;
    private InputStream m_in;
    private OutputStream m_out;
    private int m_nOutput;
    private String m_requestFile;
    private Vector m_header;
    private ServerSession m_session;
    private User m_user;

	private int doMirrorGetDatabaseRecords(Vector header, KeyValueLine kvl)
		throws IOException
	{
		long from = Util.parseLong( kvl.get( "timefrom" ), 0L );
		long until = Util.parseLong( kvl.get( "timeto" ), 0L );
		
		Database db = Boot.getDatabase();
		
		// Never asks for records older than the first one the master file holds.
		from = Math.max( from, db.getMasterFile().getFirstRecordTime() );
				
		String headers;
		byte []out;
		byte []ms;
		byte []pl;
		byte []dt;

		// Length -1 sends the header without a length; records are then streamed one frame at a
		// time.
		sendHeader( 200, header, -1, "application/octet-stream" );
		
		for ( MasterFileRecord rec : db.getMasterFile().readLines( from, until ) )
		{
			long recordId = rec.lRecordId;
			int serverId = rec.nServerId;
			PluginTest plugin = rec == null ? null : PluginTest.fromMasterFileRecord( rec, db );
			DetailFile detail = db.getDetailFile( recordId, serverId );
			
			ms = rec == null ? null : MasterFileRecord.toBytes( rec ); 
			pl = plugin == null ? null : U.toByteArray( plugin.getFileLine() );
			dt = detail == null ? null : detail.getFileBytes();
			
			// Records that give no plugin line are left out of the stream.
			if ( rec != null && plugin != null )
			{
				// Each frame is a text line of byte counts, then the master, plugin and detail
				// bytes in that order. A record with no detail file gets detail=0 and no detail
				// bytes.
				headers = "master=" + ( ms.length ) + ",plugin=" + ( pl.length ) + ",detail=" + ( dt == null ? 0 : dt.length ) + "\n";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write( headers.getBytes() );
				baos.write( ms );
				baos.write( pl );
				if ( dt != null )
				{
					baos.write( dt );
				}
				out = baos.toByteArray();
				baos.close();
				write( out );
			}
		}
		
		flushOutput();
		
		// The response has no length, so the end is marked by closing. Unread request bytes are
		// drained first so the close is not turned into a connection reset.
		while ( m_in.available() > 0 )
		{
			m_in.read();
		}
		
		closeSocket();
		return 200;
	}

	private int doMirrorGetDatabaseRecord(Vector header, KeyValueLine kvl)
		throws IOException
	{
		long recordId = Util.parseLong( kvl.get( "recordid" ), 0L );
		int serverId = Util.parseInt( kvl.get( "serverid" ), 0 );
		long when = Util.parseLong( kvl.get( "time" ), 0L );
		
		Database db = Boot.getDatabase();
		
		MasterFileRecord rec = db.getMasterFile().getRecord( when, recordId, serverId );
		PluginTest plugin = rec == null ? null : PluginTest.fromMasterFileRecord( rec, db );
		DetailFile detail = db.getDetailFile( recordId, serverId );
		
		byte []ms = rec == null ? null : MasterFileRecord.toBytes( rec ); 
		byte []pl = plugin == null ? null : U.toByteArray( plugin.getFileLine() );
		byte []dt = detail == null ? null : detail.getFileBytes();
		
		// A record needs both a master entry and a plugin line; the detail file is optional.
		if ( rec == null || plugin == null )
		{
			return sendNotFound( header );
		}
		
		String headers = "master=" + ( ms.length ) + ",plugin=" + ( pl.length ) + ",detail=" + ( dt == null ? 0 : dt.length ) + "\n";
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write( headers.getBytes() );
		baos.write( ms );
		baos.write( pl );
		if ( dt != null )
		{
			baos.write( dt );
		}
		byte []out = baos.toByteArray();
		baos.close();
		return sendHeaderBody( 200, header, "application/octet-stream", out );
	}

	private int doMirrorGetChanges(Vector reqHeader, String request, KeyValueLine kvl)
		throws IOException
	{
		String file = kvl.get( "file" );
		// A missing sinceversion or crc reads as -1. The long is cast to int, so only its low 32
		// bits count.
		int sinceversion = ( int ) kvl.get( "sinceversion", -1L );
		int crc = ( int ) kvl.get( "crc", -1L );
		
		SharedConfig sharedConfig = Boot.getSharedConfig();
		byte []out = null;
		
		if ( file == null )
		{
			return sendNotFound( reqHeader );
		}

		// Rejects absolute paths, parent-directory steps and drive-letter prefixes so the
		// requested name stays relative to the shared files.
		if ( file.startsWith( "/" ) || file.startsWith( "\\" ) || file.indexOf( ".." ) >= 0 || file.indexOf( ":\\" ) >= 0 || file.indexOf( ":/" ) >= 0 )
		{
			throwHackException( "MirrorFilenameOutOfSandbox", request );
			return -1;
		}
		
		if ( sharedConfig == null || !INI.isMirrorThisServerMaster() )
		{
			out = "status=notmaster".getBytes();
		}
		else
		{
			int version = sharedConfig.getFileVersion( file );
			int mycrc = sharedConfig.getFileCRC( file );
			boolean acceptable = mycrc == crc;
			boolean versionsMatchExactly = version == sinceversion;
			
			// A client that claims a newer version than the master's is sent the full history, as
			// -1 asks for.
			if ( version < sinceversion )
			{
				sinceversion = -1;
			}
			
			if ( version > 0 && versionsMatchExactly && acceptable )
			{
				//resource file is exactly the same as master; no action needs to be taken
				out = "status=ok".getBytes();
			}
			else if ( version <= 1 && sinceversion == 0 && ( mycrc == -1 || mycrc == 0 ) )
			{
				//master node has a file which was only touched so far
				out = "status=touch".getBytes();
			}
			else
			{
				if ( versionsMatchExactly && !acceptable )
				{
					//client disagrees with the master about the latest CRC; send the full file
					sinceversion = -1;
				}
				
				byte []changes = FileVersionDatabase.getChanges( file, sinceversion );
				if ( changes != null )
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write( "status=update\r\n".getBytes() );
					baos.write( changes );
					out = baos.toByteArray();
					baos.close();
				}
				else
				{
					out = "status=notfound".getBytes();
				}
			}
		}
		
		return sendHeaderBody( 200, reqHeader, "text/plain", out );
	}

	private int doMirrorFileList(Vector header, KeyValueLine kvl)
	{
		SharedConfig sharedConfig = Boot.getSharedConfig();
		// The type parameter is cut to a byte. With no shared config the list is empty.
		byte which = (byte ) kvl.get( "type", 0L );
		String list = sharedConfig == null ? "" : sharedConfig.getFileList( which );
		return sendHeaderBody( 200, header, "text/plain", list );
	}

	private int doSatelliteMainMenu(Vector header)
	{
		String s = "<html><head><title>" + Boot.appName() + "</title></head><body>" +
			"<h1>" + Boot.appName() + "</h1><a href=\""+ Boot.wSupplierHome + "\">" + Boot.copyrightText() + "</a></body></html>";
		return sendHeaderBody( 200,header,"text/html",s );
	}

	private int doLowLevelPluginResponse(String request, KeyValueLine kvl)
	{
		int i = request.indexOf( "/llplugin/" );
		// 10 is the length of "/llplugin/". For "/x/llplugin/speed/run?a" the name is "speed" and
		// params is "/run?a".
		String rest = i < 0 ? null : request.substring( i + 10 );
		int j = rest == null ? -1 : rest.indexOf( '/' );
		// j > 0 needs a non-empty plugin name followed by a slash.
		String pluginName = j > 0 ? rest.substring( 0, j ) : null;
		String params = j > 0 ? rest.substring( j ) : null;
		IPlugin plugin = pluginName == null ? null : Boot.getPlugins().getPlugin( pluginName );
		if ( plugin != null )
		{
			// The plugin writes straight to the socket streams; only its byte count and status are
			// kept.
			HttpResponse resp = plugin.getLowLevelHttpResponse( this, params, kvl, m_header, m_socket, m_in, m_out );
			if ( resp != null )
			{
				m_nOutput = resp.bytesWritten;
				return resp.responseCode;
			}
		}
		
		// -1 means no plugin handled the request.
		return -1;
	}

	private int doMainMenu(Vector header, long userID)
	{
		return sendRedirect( header, webDir() + "/admin" );
	}

	private String getLicenseMessage()
	{
		LiveUpdate liveUpdate = Boot.getLiveUpdate();
		String message = null;
		if ( Boot.isApplicable( liveUpdate ) )
		{
			message = liveUpdate.get( "webtext", "A new update is available!" );
		}
		
		// Checked in order: trial expiry, primary license, then the secondary license only while
		// the primary has more than 15 days left. Any update notice is appended to whichever
		// message wins.
		boolean trial = Boot.isTrial();
		if ( trial && Boot.isExpired() )
		{
			return Boot.appName() + " Trial has now expired - <a href=\"" +  Boot.wLicenseUpgrade + "\">purchase</a> | <a href=\"/myspeed/admin/serverlicensing\">apply license</a>." +
				( message == null ? "" : "<br/>" + message );
		}
		
		int days = Boot.getValidDays();
		if ( !trial && days <= 0 )
		{
			return "Your license has now expired - <a href=\"" + Boot.wLicenseUpgrade + "\">renew</a> | <a href=\"/myspeed/admin/serverlicensing\">apply new license</a>." +
			( message == null ? "" : "<br/>" + message );			
		}
		else if ( !trial && days <= 15 )
		{
			return "Your license will expire in " + ( days ) + " day" + s( days ) + " - <a href=\"" + Boot.wLicenseUpgrade + "\">renew</a> | <a href=\"/myspeed/admin/serverlicensing\">apply new license</a>." +
			( message == null ? "" : "<br/>" + message );			
		}
		
		if ( !trial && Boot.hasLicense2() )
		{
			days = Boot.getValidDays2();
			if ( days <= 0 )
			{
				return "Secondary license has expired, features restricted - <a href=\"" + Boot.wLicenseUpgrade + "\">renew</a> | <a href=\"/myspeed/admin/serverlicensing\">apply new license</a>." +
					( message == null ? "" : "<br/>" + message );			
			}
			else if ( days <= 15 )
			{
				return "Secondary license will expire in " + ( days ) + " day" + s( days ) + " - <a href=\"" + Boot.wLicenseUpgrade + "\">renew</a> | <a href=\"/myspeed/admin/serverlicensing\">apply new license</a>." +
					( message == null ? "" : "<br/>" + message );			
			}
		}
		
		return message != null ? message : "";
	}

	private String getLicenseInfo()
	{
		if ( Boot.isTrial() )
		{
			if ( Boot.isExpired() )
			{
				return Boot.appNameEdition() + " Trial <b>EXPIRED</b> - <a href=\"" +  Boot.wLicenseUpgrade + "\">purchase</a>";
			}
			int days = Boot.getTrialDays();
			return Boot.appNameEdition() + " Trial - " + days + " day" + s( days ) + " remaining";
		}

		int days = Boot.getValidDays();

		if ( days <= 0 )
		{
			return Boot.appNameEdition() + " license <b>EXPIRED</b> - <a href=\"" + Boot.wLicenseUpgrade + "\">renew</a>";
		}
		else if ( days < 9999 )
		{
			return Boot.appNameEdition() + " license - expires in " + days + " day" + s( days );
		}
		
		return Boot.appNameEdition() + " perpetual license";
	}

	private int doPluginsJar(Vector header, long userID)
	{
		Plugins plugins = Boot.getPlugins();
		
		plugins.doRebuildPluginsJar();
		
		return doFile( header, "plugins.jar", userID );
	}

	private int doCustomApplet(Vector header, KeyValueLine kvl, long userID)
		throws IOException
	{
		ZipOutputStream zos = null;
		
		try
		{
			String pluginNames = kvl.get( "plugins", "speed" );
			Plugins plugins =  Boot.getPlugins();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			zos = new ZipOutputStream( baos );
			
			// The base applet jar goes in first, then each named plugin's jar. Unknown plugins and
			// plugins with no applet jar are skipped.
			Util.addZipContents( zos, new File( Boot.wwwDir(), "myspeed.jar" ) );
		
			StringTokenizer st = new StringTokenizer( pluginNames, "|,; ./\\+" );
			for ( ; st.hasMoreTokens(); )
			{
				String name = st.nextToken().toLowerCase();
				IPlugin plugin = plugins == null ? null : plugins.getPlugin( name );
				if ( plugin != null )
				{
					File appletDir = new File( Plugins.getPluginStorageDir( name ), "applet" );
					File jarFile = new File( appletDir, name + ".jar" );
					if ( jarFile.exists() )
					{
						Util.addZipContents( zos, jarFile );
					}
				}
			}
			
			// finish() writes the zip's central directory; without it the bytes taken below would
			// not form a readable archive.
			zos.finish();
			baos.flush();
		
			byte []all = baos.toByteArray();

			return sendHeaderBody( 200, header, "application/octet-stream", all );
		}
		finally 
		{
			if ( zos != null )
			{
				try
				{
					zos.close();
				} catch ( Exception ex ) {}
			}
		}
	}

	private int doCodebasePage(Vector header)
	{
		// The Host header is preferred so the page names the address the client used. A bind
		// address of "any/all" cannot be used, so loopback is used instead.
		String host = getHeaderValue( "Host" );
		if ( host == null )
		{
			host = m_server.getBindAddress();
		}
		if ( host == null || "any/all".equals( host ) )
		{
			host = "127.0.0.1";
		}
		String page = HTML.getTemplate( this, "codebase.html", new String[] {
			"CODEBASE" }, new String[] {
				host });
		return sendHeaderBody( 200,header,"text/html",page );
	}
	
	private static String getTestSpecSelector( int testSpecId )
	{
		TestSpec testSpecs[] = Boot.getTestSpecs( false ).getTestSpecs( false, false );
		IPlugin allPlugins[] = Boot.getPlugins().getPlugins();
		if ( allPlugins != null )
		{
			Util.sortMCSObject( allPlugins );
		}
		StringBuffer sb = new StringBuffer();
		sb.append( "<select name=\"testspecid\">\r\n" );
		for ( int i = 0; testSpecs != null && i < testSpecs.length; ++i )
		{
			int tsid = testSpecs[ i ].getTestSpecId();
			sb.append( "<option value=\"" + ( tsid ) + "\"" + ( tsid == testSpecId ? " selected" : "" ) + ">" + testSpecs[ i ].getFriendlyName() + "</option>\r\n" );
		}
		
		for ( int i = 0; allPlugins != null && i < allPlugins.length; ++i )
		{
			if ( allPlugins[ i ] instanceof IMonitorPlugin )
			{
				continue;
			}
			// Default plugin tests are listed under the negated database mask. Monitor plugins get
			// no entry.
			int defid = -allPlugins[ i ].getDatabaseMask();
			sb.append( "<option value=\"" + ( defid ) + "\"" + ( defid == testSpecId ? " selected" : "" ) + ">[Default " + allPlugins[ i ].getShortDisplayName() + " Test]</option>\r\n" );
		}
		
		sb.append( "</select>" );
		return sb.toString();
	}

	private int doGetServerSetup(Vector header, KeyValueLine kvl)
	{
		SatelliteServers serverList;
		String id1 = kvl.get( "ssid" );
		serverList = Boot.getSatelliteServers( false );
		
		SatelliteServer server = ( serverList == null || id1 == null ) ? null : serverList.getSatelliteServer( id1 );
		
		// With no ssid the page edits the server's own configuration. An ssid that matches no
		// satellite gives 404.
		if ( server == null && id1 != null )
		{
			return sendNotFound( header );
		}
						
		Hashtable config = m_server.getConfigSubstitutions();
		String override = server == null ? null : server.getOverrideURL();
		String overrideip = "";
		String overrideport = "";
		int colon = override == null ? -1 : override.lastIndexOf( ':' );
		if ( colon >= 0 )
		{
			overrideip = override.substring( 0, colon );
			overrideport = override.substring( colon + 1 );
		}
		else if ( override != null )
		{
			overrideip = override;
		}
		config.put( "SATELLITESERVERID", server == null ? "" : server.getId() );
		config.put( "SATELLITESERVERNAME", server == null ? "" : server.getFriendlyName() );
		config.put( "OVERRIDEIP", overrideip );
		config.put( "OVERRIDEPORT", overrideport );
		// For a satellite these wrap part of the template in an HTML comment so it is hidden.
		config.put( "SATELLITESERVERCOMMENTSTART", server == null ? "" : "<!--" );
		config.put( "SATELLITESERVERCOMMENTEND", server == null ? "" : "-->" );
		config.put( "PAGETITLE", server == null ? "Server Configuration" : "Modify Satellite Server <span style=\"font-weight: normal\">" + server.getFriendlyName() + "</span>" );
		config.put( "PAGETITLENAV", server == null ? "<span class=\"navend\">Server Configuration</span>" : "<a href=\"/myspeed/admin/satellitestatus\">Satellite Servers</a> &#187; <span class=\"navend\">Satellite Server '" + server.getFriendlyName() +  "'</span>" );
		
		if ( server != null )
		{
			Hashtable props = server.getProperties();
			Enumeration en = props == null ? null : props.keys();
			// Satellite properties overwrite any configuration key of the same name.
			for ( ; en != null && en.hasMoreElements(); )
			{
				String key = (String) en.nextElement();
				String value = (String) props.get( key );
				config.put( key, value );
			}
		}
		
		String keys[] = new String[ config.size() ];
		String values[] = new String[ config.size() ];
		Enumeration en = config.keys();
		for ( int i = 0; en.hasMoreElements() && i < keys.length; ++i )
		{
			keys[ i ] = (String) en.nextElement();
			values[ i ] = (String) config.get( keys[ i ] );
		}

		String response = HTML.getTemplate( this, "admin_serversetup.html", keys, values,
			new String[]{ "PLUGINSCONFIGJAVASCRIPT", "PLUGINSCONFIGINIT", "PLUGINSCONFIGTEXT" } );
		
		return sendHeaderBody( 200, header, "text/html", response );
	}

	private int doPostServerSetup(Vector header, KeyValueLine kvl)
	{
		SatelliteServers serverList;
		String id1 = kvl.get( "ssid" );
		if ( id1 == null || id1.length() <= 0 )
		{
			// Own-server settings need right 16392; satellite settings need 8200.
			if ( !m_user.isAuthorised( 16392 ) )
			{
				return doPermission( header, m_requestFile, "POST", kvl, 16392, true );
			}
			m_server.setConfig( kvl );

			String redir = kvl.get( "redir", "" ).trim();
			// Only a local path is accepted as the redirect target; anything else goes back to the
			// admin page.
			if ( redir == null || "".equals( redir ) || !isLocalPath( redir ) )
			{
				redir = webDir() + "/admin";
			}
			
			return sendRedirect( header, redir );
		}
		
		if ( !m_user.isAuthorised( 8200 ) )
		{
			return doPermission( header, m_requestFile, "POST", kvl, 8200, true );
		}
		serverList = Boot.getSatelliteServers( true );

		SatelliteServer server = serverList == null ? null : serverList.getSatelliteServer( id1 );
		if ( server == null )
		{
			return sendNotFound( header );
		}

		String overrideip = kvl.get( "overrideip", "" ).trim();
		String overrideport = kvl.get( "overrideport", "" ).trim();
		String override = overrideip + ":" + overrideport;
		// Empty only when both parts are blank. One blank part still gives "host:" or ":port".
		if ( overrideip.length() <= 0 && overrideport.length() <= 0 )
		{
			override = "";
		}
		server.setOverrideURL( override );
		server.setOptions( kvl );
		String admin = webDir() + "/admin/satellitestatus";
		return sendRedirect( header, serverList.save( m_session, admin, admin ).redirect );
	}

	private static boolean isLocalPath(String url)
	{
		for ( int i = 0; i < url.length(); ++i )
		{
			// Control characters such as CR or LF make the path unusable.
			if ( url.charAt( i ) < 0x20 )
			{
				return false;
			}
		}
		// "//", "/\" and "\" starts can be read by a browser as another host.
		if ( url.startsWith( "//" ) || url.startsWith( "/\\" ) || url.startsWith( "\\" ) )
		{
			return false;
		}
		int colon = url.indexOf( ':' );
		int slash = url.indexOf( '/' );
		return colon < 0 || ( slash >= 0 && slash < colon );
	}

	private int doGetServerDBConfig(Vector header, KeyValueLine kvl)
	{
		Database db = Boot.getDatabase();
		GlobalSettings settings = Boot.getGlobalSettings( false );
		
		// Cleanup runs and then redirects to the plain page, so reloading it does not start
		// another cleanup.
		if ( "yes".equals( kvl.get( "cleanupnow" ) ) )
		{
			if ( db != null )
			{
				db.cleanupNow();
			}
			return sendRedirect( header, webDir() + "/admin/serverdbconfig" );
		}
		
		String forward = settings.getDatabaseForwardServer();
		String forwardPass = settings.getDatabaseForwardServerPass();
		
		// The button is hidden while a cleanup is running.
		String cleanupNowButton = db != null && db.isCleaningUp() ? "" : "Click here to clean up database now - <input type=\"button\" onClick=\"cleanup()\" value=\"Cleanup Now\"/><br/><br/>";
		
		// Milliseconds become minutes, then whole days from 1440 minutes or whole hours from 60.
		// 7,200,000 ms gives 120 minutes, shown as 2 hours with type 1. 90 minutes truncates to 1
		// hour.
		long data = settings.getATKDefaultTime() / 60000L;
		int dataType = 0;
		if ( ( data / ( 24 * 60 ) ) >= 1 ){  data /= ( 24 * 60 ); dataType = 2; }
		else if ( ( data / 60 ) >= 1 ) { data /= 60; dataType = 1; }
		
		long warn = settings.getATKWarnTime() / 60000L;
		int warnType = 0;
		if ( ( warn / ( 24 * 60 ) ) >= 1 ){  warn /= ( 24 * 60 ); warnType = 2; }
		else if ( ( warn / 60 ) >= 1 ) { warn /= 60; warnType = 1; }
		
		String []templateCodes = new String[] {
			"SHOWANALYSERLINKCHECKED",
			"ATKDATASIZE", "ATKWARNTIME", "WARN_M_SELECTED", "WARN_H_SELECTED", "WARN_D_SELECTED",
			"ATKOPENLAST", "M_SELECTED", "H_SELECTED", "D_SELECTED",
			"G_SELECTED", "T_SELECTED", "THRESH_SELECTED",
			"DBDAYS", "DBDETAILDAYS", "DBCONSOLIDATEDDAYS",
			"BACKENDSERVER", "BACKENDSERVERPASS", "CLEANUPNOWBUTTON" };
		// Values must stay in the same order as templateCodes, since they are paired by index.
		String []templateVals = new String[] {
			( settings.isDatabaseShowAnalyserLink() ? " checked" : ""),
			settings.getATKMaxDataEntries() + "", warn + "", warnType == 0 ? "selected" : "", warnType == 1 ? "selected" : "", warnType == 2 ? "selected" : "",
			data + "", dataType == 0 ? "selected" : "", dataType == 1 ? "selected" : "", dataType == 2 ? "selected" : "",
			"graph".equals( settings.getATKDefaultView() ) ? "selected" : "",
			"table".equals( settings.getATKDefaultView() ) ? "selected" : "",
			"threshold".equals( settings.getATKDefaultView() ) ? "selected" : "",
			settings.getDatabaseDays() + "", settings.getDatabaseDetailDays() + "", settings.getDatabaseConsolidationDays() + "",
			forward == null ? "" : forward,
			forwardPass == null ? "" : forwardPass,
			cleanupNowButton };
		
		String template = HTML.getTemplate( this, "admin_serverdbconfig.html", templateCodes, templateVals );
		
		return sendHeaderBody( 200, header, "text/html", template );
	}

}
