package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.io.IO;
import com.visualware.ip.IP;
import com.visualware.lm.LiveUpdate;
import com.visualware.util.MyVector;
import com.visualware.util.U;
import com.visualware.util.vsign;
import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipOutputStream;
import lombok.SneakyThrows;

/**
 * Serves one client socket on its own thread. It reads HTTP requests in a loop and routes each one
 * to a handler after resolving the session and user.
 */
public class MySpeedClient implements Runnable
{
	private static String days[] = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	private static String months[]=
	{
		"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"
	};

	private static Hashtable g_rtaPluginHashes = new Hashtable();
	private static Hashtable g_rtaPluginHashTimes = new Hashtable();
  private static Hashtable g_actDirLastModTimes = new Hashtable();
  private static long g_lLastModCacheAge = 0L;

    /** The server instance */
    private PriraVik m_server;
	private Socket m_socket; // client socket
	private Thread m_thread; // thread owned by this

	// =================================================================
	// Member variables

	private InputStream 		m_in;
	private OutputStream m_out;
	/**
	 * Passed to logHit as the output figure for each hit.
	 */
	private int m_nOutput;

	/**
	 * Address written to the hit log. The address used for the ACL lookup is read from the socket
	 * on each request instead.
	 */
	private String m_ip;
	private long	m_enc[];
	/**
	 * Full request target, query string included.
	 */
	private String m_requestAddress;
	/**
	 * Request path without the query string.
	 */
	private String m_requestFile;
	/**
	 * Raw query string after the first '?', or "" when there is none.
	 */
	private String m_getArgs;
	/**
	 * Headers of the current request, replaced on each pass.
	 */
	private Vector m_header;
	private String	m_setCookie;

	/**
	 * Session of the current request, replaced on each pass.
	 */
	private ServerSession m_session;

	/**
	 * User resolved for the current request. It may be null when no Users list is available.
	 */
	private User m_user;

    // used by header and line reading
    private byte[] m_buffer = new byte[18000]; // header part
    private int m_beg = 0; // begin processing here:
    private int m_pos = 0; // parse positions here:
    private int m_end = 0; // the end of the buffer
    private boolean m_eatNL = false;
	
	/**
	* Convert time to GMT String
	**/
	public static String toGMT(Date d)
	{
		// getTimezoneOffset is in minutes, so adding it lets the local-time getters read UTC
		// fields; at UTC+1 the offset is -60, shifting the time back 3,600,000 ms.
		Date gmt=new Date(d.getTime()+(d.getTimezoneOffset()*60*1000));
		return days[gmt.getDay()]+", "+U.zfill(gmt.getDate(),2)+" "+months[gmt.getMonth()]+" "+(1900+gmt.getYear())+" "+U.zfill(gmt.getHours(),2)+":"+U.zfill(gmt.getMinutes(),2)+":"+U.zfill(gmt.getSeconds(),2)+" GMT";
	}
	
	/**
	* Class Constructor.
	**/
	public MySpeedClient(PriraVik server,Socket socket)
	{
		m_server=server;
		m_socket=socket;
		setBufferSizes();
		m_ip=m_socket.getInetAddress().getHostAddress();
		
		m_thread=new Thread(this,"MSS-WebClient");
		m_thread.setPriority(Thread.MAX_PRIORITY);
		// Fields used by run are all set before the thread starts.
		m_thread.start();
	}
	
	/**
	* Get the login name if any.
	**/
	public String getLoginName()
	{
		// Public users report no login name.
		if(m_user!=null && !m_user.isPublic())
		{
			return m_user.getUsername();
		}
		else
		{
			return null;
		}
	}
	
	/**
	* Set the client socket buffer sizes.
	**/
	private void setBufferSizes()
	{
		try
		{
			// Buffer sizes are set by reflection; any failure leaves the socket's default sizes in
			// place.
			Method m=m_socket.getClass().getMethod("setSendBufferSize",new Class[]{int.class});
			m.invoke(m_socket,new Object[]{new Integer(32*1024)});
			m=m_socket.getClass().getMethod("setReceiveBufferSize",new Class[]{int.class});
			m.invoke(m_socket,new Object[]{new Integer(32*1024)});
		}
		catch(Throwable ignore)
		{
		}
	}
	
	/**
	* Run thread method.
	**/
	public void run()
	{
		try
		{
			m_in=m_socket.getInputStream();
			// A read blocking longer than 30 seconds ends this connection.
			m_socket.setSoTimeout(30000);
			m_out=new BufferedOutputStream(m_socket.getOutputStream());
			m_server.addClient(this);
			processRequests();
		}
		catch(Exception e)
		{
			// Timeouts, end of stream and NoSuchElementException count as a normal end of the
			// connection and are not logged.
			if(!(e instanceof SocketTimeoutException) && !(e instanceof NoSuchElementException) && !(e instanceof EOFException))
			{
				Boot.appLog("MySpeedClient.run:"+e.getMessage());
				e.printStackTrace();
			}
		}
		finally
		{
			// Runs on every exit, so removeClient is called even when an exception came before
			// addClient.
			closeSocket();
			m_server.removeClient(this);
		}
	}

	/**
	* Closes the socket.
	* 
	**/
	public void closeSocket()
	{
		try
		{
			m_socket.close();
		}
		catch(Exception e2){}
	}

	/**
	 * Handles requests on one connection until the stream ends, a request is malformed, a verb is
	 * refused, or keep-alive was not requested. Each pass reads the request line and headers,
	 * resolves the session and user, routes the request, then logs the hit.
	 */
	private void processRequests() throws IOException {
		boolean bContinue = true;
		boolean bKeepAlive;
		do {
			// Reset at the start of every request so that any early continue ends the connection.
			// Only the Connection header check further down can turn keep-alive back on.
			bKeepAlive = false;
			String requestLine = doReadLine();
			// A null request line means the stream has ended. Inside a do-while, continue jumps to
			// the loop test, and bKeepAlive is still false from the reset above, so the connection
			// loop ends without a response or a log entry.
			if (requestLine == null)
				continue;
			validateRequestLine(requestLine);

			int nStatus = 200;
			m_header = readHeader();
			InetAddress ia = m_socket.getInetAddress();
			// Socket.getInetAddress returns null for an unconnected socket. strIP is then null,
			// the ACL lookup is skipped and the thread name shows "[X]".
			String strIP = ia == null ? null : ia.getHostAddress();

			// Cleared per request so a cookie set for an earlier request on this connection is not
			// sent again.
			m_setCookie = null;

			// allocate session
			boolean bNewSession = false;
			long lUid = 0;
			try {
				// A missing or non-numeric uid cookie yields 0. Any exception from parsing is
				// swallowed, so a bad cookie only leads to a fresh session.
				lUid = Util.parseLong(getCookie("uid"), 0);
			} catch (Exception iee) {
			}

			// A uid of 0 means no cookie or an unreadable one, and skips the lookup. Whenever no
			// session results, a new one is created and its id is sent back as a cookie further
			// down.
			ServerSession session = 0 == lUid ? null : m_server
					.getSession(lUid);

			if (null == session) {
				session = m_server.createSession();
				// The new session's id replaces the cookie value, so the uid cookie set further
				// down sends the id that was actually allocated.
				lUid = session.lUID;
				bNewSession = true;
			}// END if null==session

			m_session = session;

			// log in the user of the session
			User user = null;
			Users users = Boot.getUsers(false);
			if (null != session && null != session.username && null != users)
				user = users.getUser(session.username);

			if (user == null && strIP != null) { // see if user has rights for
													// that ip
				ACL acl = Boot.getACL(false);
				if (acl != null)
					user = acl.getUser(strIP);
			}

			// The lockout test runs before the public fallback, so a locked-out session or ACL
			// user is served as the public user. The public user itself is not tested.
			if (null != user && user.isLockedOut())
				user = null;

			// m_user can still end up null when there is no Users list. Logging then records
			// "public".
			if (null == user && null != users)
				user = users.getPublicUser();

			m_user = user;

			// get stuff we need for processing the command
			StringTokenizer st = new StringTokenizer(requestLine);
			// The verb is upper-cased, so "get" routes as GET. The path keeps its case and every
			// path comparison below is case-sensitive.
			String requestVerb = st.hasMoreTokens() ? st.nextToken().toUpperCase()
					: null;
			String strRequestPage = st.hasMoreTokens() ? st.nextToken() : null;
			m_requestAddress = strRequestPage;

			// A request line with fewer than two tokens leaves the method entirely, not just this
			// request. No response is sent and no hit is logged. m_session and m_user have already
			// been replaced by then.
			if (null == requestVerb || null == strRequestPage)
				return;

			// The thread is renamed for every request so thread dumps show the client, verb and
			// target currently being served.
			m_thread.setName("MSS-WebClient(" + (null == strIP ? "[X]" : strIP)
					+ " " + requestVerb + " " + strRequestPage + ")");

			// Host is read here only to be written to the hit log.
			String strHostName = getHeaderValue("Host");

			// break up request
			m_getArgs = "";
			// Testing i > 0 rather than i >= 0 means a '?' as the first character is left in the
			// path and no arguments are split. For example, "/a?x=1" gives file "/a" and args
			// "x=1".
			int i = strRequestPage.indexOf('?');
			if (i > 0) {
				m_getArgs = strRequestPage.substring(i + 1);
				strRequestPage = strRequestPage.substring(0, i);
			}
			m_requestFile = strRequestPage;

			// Query pairs are separated by '&' only.
			KeyValueLine queryArgs = new KeyValueLine(m_getArgs, "&");
			// Decoding runs before makeSafe so that characters hidden by URL encoding still reach
			// makeSafe.
			queryArgs = makeSafe(httpDecode(queryArgs));

			// Low-level plugin paths are tried before the body is read and before any response
			// headers exist. A status of 0 or more means the plugin has answered, and the hit is
			// logged. A negative status falls through to normal routing.
			if (strRequestPage.startsWith(webDir() + "/llplugin/")) {
				int nPluginStatus = doLowLevelPluginResponse(strRequestPage,
						queryArgs);
				if (0 <= nPluginStatus) { // log it
					m_server.logHit(m_ip, user == null ? "public" : user
							.getUsername(), strHostName, requestLine, nPluginStatus, m_nOutput);
					// This continue reaches the loop test while bKeepAlive is still false, so a
					// plugin response always ends the connection. flushOutput is not called on
					// this path.
					continue;
				}
			}

			// get details
			byte[] postBody = getOptionalBody();
			// new String(byte[]) decodes with the platform default charset. The raw bytes stay in
			// postBody for the handlers that take them.
			String postString = postBody == null ? null : new String(postBody);

			// init output
			bKeepAlive = "Keep-Alive".equals(getHeaderValue("Connection"));
			// The If-Modified-Since time is only passed on to the file-serving handlers.
			long lIfModifiedSince = getIfModifiedTime();

			KeyValueLine postArgs = null;
			Vector headerOut = new Vector();
			// Server and Date go on every GET, POST, HEAD and refused response built below.
			addHeaderValue(headerOut, "Server", Boot.appSupplier() + " "
					+ Boot.appNameVer());
			addHeaderValue(headerOut, "Date", toGMT(new Date()));

			if (postString != null) {
				// A POST body is split on '&', CR and LF, so both form-encoded and line-per-pair
				// bodies give the same pairs.
				postArgs = new KeyValueLine(postString, "&\r\n");
				postArgs = makeSafe(httpDecode(postArgs));
			}

			// HEAD always answers 200 text/html with length -1, whatever the path. It runs no
			// permission check, sets no session cookie and adds no Connection header, even when
			// the client asked for keep-alive.
			if (requestVerb.equals("HEAD"))
				nStatus = sendHeader(200, headerOut, -1, "text/html");
			else if (requestVerb.equals("GET") || requestVerb.equals("POST")) {
				boolean bPOST = requestVerb.equals("POST");

				// The keep-alive choice is echoed back only on GET and POST.
				if (bKeepAlive)
					addHeaderValue(headerOut, "Connection", "Keep-Alive");

				// The uid cookie is sent only when this request created the session, and only on
				// GET or POST. A HEAD request that creates one does not send it.
				if (bNewSession)
					setCookie(headerOut, "uid", "" + lUid, "/", 0);

				// In satellite mode, the ticket, mss and rtapass branches skip doPermission (perm
				// forced to 0). "/" goes to the satellite main menu, and data.bin and upload.bin
				// under path are served without a check.
				boolean bMirror = Boot.isSatellite();

				String path = webDir();

				// Routing is a first-match chain, so order matters. An exact path must come before
				// any prefix that also covers it, as with /test/select before /test/, and the
				// generic "/" branch must stay last. doPermission returns a status above 0 when it
				// has already answered, for example with a denial. That status is kept as nStatus
				// and the handler is skipped. The mask argument is a bitwise OR of right bits.
				if (strRequestPage.equals("/report")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128 | 64, false);
					// /report at the root always answers an empty text/plain body once the check
					// passes.
					nStatus = perm > 0 ? perm : sendHeaderBody(200, headerOut,
							"text/plain", "");
				} else if (strRequestPage.equals(path + "/codebase.html")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, true);
					nStatus = perm > 0 ? perm : doCodebasePage(headerOut);
				} else if (strRequestPage
						.startsWith(path + "/PriraVik/ticket")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, postArgs, 128 | 64, false);
					nStatus = perm > 0 ? perm : doTicket(headerOut,
							strRequestPage, queryArgs);
				} else if (bPOST
						&& strRequestPage.startsWith(path
								+ "/PriraVik/report")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128 | 64, false);
					// A path ending in "/reportintermediate" is passed on as an intermediate
					// result. Any other path under the report prefix is treated as final.
					if (perm > 0)
						nStatus = perm;
					else
						nStatus = doPostResult(headerOut, postArgs, postString,
								strRequestPage.endsWith("/reportintermediate"));
				} else if (strRequestPage.equals(path + "/speedkey.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, false);
					nStatus = perm > 0 ? perm : doAppletLicense(headerOut);
				} else if (strRequestPage.equals(path + "/plugins.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128 | 64, false);
					nStatus = perm > 0 ? perm : doPluginsJar(headerOut,
							lIfModifiedSince);
				} else if (strRequestPage.equals(path + "/customapplet.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 512 | 128 | 64, false);
					nStatus = perm > 0 ? perm : doCustomApplet(headerOut,
							queryArgs, lIfModifiedSince);
				} else if (strRequestPage.equals(path + "/test/select")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, true);
					nStatus = perm > 0 ? perm : doGetTestSelect(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/test/notlicensed")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, true);
					nStatus = perm > 0 ? perm : doGetTestNotLicensed(headerOut,
							queryArgs);
				} else if (strRequestPage.startsWith(path + "/test/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, true);
					nStatus = perm > 0 ? perm : doPublishedApplet(headerOut,
							strRequestPage, queryArgs);
				} else if (!bPOST && strRequestPage.equals(path + "/login")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1, true);
					nStatus = perm > 0 ? perm : doGetLogin(headerOut, queryArgs);
				} else if (bPOST && strRequestPage.equals(path + "/login")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1, true);
					nStatus = perm > 0 ? perm : doPostLogin(headerOut, postArgs);
				} else if (strRequestPage.equals(path + "/logoff")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1, true);
					nStatus = perm > 0 ? perm : doLogoff(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/mirrorwait")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2, true);
					nStatus = perm > 0 ? perm : doMirrorWait(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/mirrorproblem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2, true);
					nStatus = perm > 0 ? perm : doMirrorProblem(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/admin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4, true);
					nStatus = perm > 0 ? perm : doAdminMenu(headerOut, postArgs);
				} else if (strRequestPage.equals(path + "/createpie")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4, true);
					nStatus = perm > 0 ? perm : doCreatePieChart(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/checkconnect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorCheckConnect(
							headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/join")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorJoin(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/leave")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorLeave(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/pushfile")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					// pushfile and postchanges receive the raw body bytes rather than decoded
					// pairs, so binary content is not split or altered.
					nStatus = perm > 0 ? perm : doMirrorPushFile(headerOut,
							postBody);
				} else if (strRequestPage.equals(path + "/mirror/pushdatabase")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorPushDatabase(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/postchanges")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorPostChanges(headerOut,
							postBody);
				} else if (strRequestPage.equals(path + "/mirror/getdbchanges")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm
							: doMirrorGetDatabaseChanges(headerOut, queryArgs);
				} else if (strRequestPage
						.equals(path + "/mirror/getdbversion")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm
							: doMirrorGetDatabaseVersionFromRecord(headerOut,
									queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/getdbrecord")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm
							: doMirrorGetDatabaseRecord(headerOut, queryArgs);
				} else if (strRequestPage
						.equals(path + "/mirror/getdbrecords")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorGetDatabaseRecords(
							headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/getchanges")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorGetChanges(headerOut,
							strRequestPage, queryArgs);
				} else if (strRequestPage.equals(path + "/mirror/filelist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorFileList(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/doserversetup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8 | 8192 | 16384, true);
					nStatus = perm > 0 ? perm : doPostServerSetup(headerOut,
							postArgs);
				} else if (strRequestPage.equals(path + "/admin/serversetup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8 | 8192 | 16384, true);
					nStatus = perm > 0 ? perm : doGetServerSetup(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/serverdbconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetServerDBConfig(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/serverdbconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostServerDBConfig(
							headerOut, postArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/serversecurity")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostServerSecurity(
							headerOut, postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/serversecurity")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetServerSecurity(headerOut);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/serverlicensing")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetServerLicensing(headerOut);
				} else if (strRequestPage
						.equals(path + "/admin/activatenewlicensekey")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetActivateNewLicenseKey(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/chooseplugins")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetChoosePlugins(headerOut);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/chooseplugins")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostChoosePlugins(headerOut, postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/monitorglobalthresholds")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetMonitorAmendGlobalThresholds(headerOut,
									postArgs, null);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/monitorglobalthresholds")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostMonitorAmendGlobalThresholds(headerOut,
									postArgs, null);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/monitoraddlocaltest")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8 | 8192 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetMonitorAddLocalTest(headerOut, queryArgs);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/monitoraddlocaltest")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostMonitorAddLocalTest(
							headerOut, postArgs);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/custpagewizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doPostCustPageWizard(headerOut,
							postArgs, strRequestPage);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/custpagewizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetCustPageWizard(headerOut,
							queryArgs, strRequestPage);
				} else if (strRequestPage.equals(path + "/admin/publishwizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doPublishWizard(headerOut,
							queryArgs, postArgs);
				} else if (strRequestPage
						.equals(path + "/admin/publishcomplete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doPublishWizardComplete(headerOut, queryArgs);
				} else if (strRequestPage.equals(path
						+ "/admin/publishtoexisting")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doPublishToExisting(headerOut, queryArgs);
				} else if (strRequestPage.startsWith(path
						+ "/admin/publishdownload/")
						&& strRequestPage.endsWith("publish.zip")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doPublishZipDownload(
							headerOut, strRequestPage, queryArgs);
				} else if (strRequestPage
						.equals(path + "/admin/publishedpages")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetPublishedPages(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path
						+ "/admin/deletepublishedpage")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doDeletePublishedPage(
							headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/admin/custompage.html")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doDownloadCustomPage(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/appletconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doPostAppletConfig(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/appletconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetAppletConfig(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/appletconfigselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doAppletConfigSelect(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/admin/appletnewconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doAppletNewConfig(headerOut,
							postArgs);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/admin/appletconfigpublish")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostAppletConfigPublish(headerOut, queryArgs,
									postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/admin/appletconfigpublish")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetAppletConfigPublish(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/admin/deleteappletconfigpublish")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteAppletConfigPublish(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/deleteconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doAppletDeleteConfig(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/sqlselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSQLSelect(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/newsql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doNewSQL(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/sql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetSQL(headerOut, queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/sql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostSQL(headerOut, postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deletesql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteSQL(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/alertselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doAlertSelect(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deletealert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteAlert(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/newalert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doNewAlert(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/alert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doGetAlert(headerOut, queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/alert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doPostAlert(headerOut, postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/alert/fileconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doAlertFileConfig(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/testemail")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestEmail(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/testemail")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostTestEmail(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/emailtemplateselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doEmailTemplateSelect(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/deleteemailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteEmailTemplate(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/newemailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doNewEmailTemplate(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/emailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doGetEmailTemplate(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/emailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doPostEmailTemplate(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/snmptemplateselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSnmpTemplateSelect(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/deletesnmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteSnmpTemplate(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/newsnmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doNewSnmpTemplate(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/snmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetSnmpTemplate(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/snmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostSnmpTemplate(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/ipaliaslist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasList(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/ipaliasgroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasGroupGet(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/ipaliasgroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasGroupPost(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/ipaliasheadings")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasHeadingsGet(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/ipaliasheadings")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasHeadingsPost(
							headerOut, postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/updateipalias")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasAdmin(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/updateipalias")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasAdminPost(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deleteipalias")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasDelete(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtaconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAConfig(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtacats")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, queryArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTACats(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtadelete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTADelete(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtacreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTACreate(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/admin/rtacreatewizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTACreateWizard(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/rtacreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostRTACreate(headerOut,
							queryArgs, postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtachangeworkload")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAChangeWorkload(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtachangelocalworkload")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAChangeLocalWorkload(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtaconnectedclients")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAConnectedClients(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtamodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAModify(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/rtamodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostRTAModify(headerOut,
							queryArgs, postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtacontrolondemand")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAControlOnDemand(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtainstuninstall")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTAInstanceUninstall(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtainstremove")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTAInstanceRemove(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/admin/rtatestcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTATestCreate(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/admin/rtatestdelete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTATestDelete(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtatestmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTATestModify(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/rtatestmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostRTATestModify(headerOut,
							queryArgs, postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/testsoverview")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestsOverview(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/testdelete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestDelete(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/testmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestModify(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/testmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostTestModify(headerOut,
							queryArgs, postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rla.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRLAExe(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deployrla")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeployRLA(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/admin/downloadrla/rla.ini")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostDownloadRLA(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deploysatellite")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeploySatelliteServer(
							headerOut, queryArgs);
				} else if (strRequestPage
						.equals(path + "/admin/deletesatellite")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteSatelliteServer(
							headerOut, queryArgs);
				} else if (strRequestPage
						.startsWith(path + "/admin/downloadsatellite/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					// 24 is the length of "/admin/downloadsatellite" without its trailing slash,
					// so the name passed on keeps a leading '/'. With path "/x",
					// "/x/admin/downloadsatellite/s.zip" gives "/s.zip".
					nStatus = perm > 0 ? perm : doSatelliteServerDownload(
							headerOut, queryArgs, postArgs,
							strRequestPage.substring(path.length() + 24));
				} else if (strRequestPage.equals(path
						+ "/admin/satellitestatus")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetSatelliteServersStatus(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/modifyreporttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetModifyReportTemplate(
							headerOut, queryArgs);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/modifyreporttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostModifyReportTemplate(headerOut, postArgs);
				} else if (strRequestPage
						.equals(path + "/admin/deletereporttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeleteReportTemplate(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorConfig(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/admin/mirrornone")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorNone(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorCreate(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/mirrorcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostMirrorCreate(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/mirrorleavetojoin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorLeaveToJoin(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorJoin(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostMirrorJoin(headerOut,
							postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin2")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorJoin2(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin2")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostMirrorJoin2(headerOut,
							postArgs);
				} else if (strRequestPage
						.equals(path + "/admin/mirrorjoinwait")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorJoinWait(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path
						+ "/admin/mirrorjoincomplete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetMirrorJoinComplete(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/admin/mirrorleave")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorLeave(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/actgeneral")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTGeneral(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actgeneral")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doPostAccessCTGeneral(
							headerOut, postArgs);
				} else if (strRequestPage.equals(path + "/admin/actstatus")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTStatus(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/admin/actstatus/actstatus.csv")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTStatusCSV(
							headerOut, queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actrename")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doPostAccessCTRename(headerOut,
							postArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actadvanced")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostAccessCTAdvanced(headerOut, postArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actcreategroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostAccessCTCreateGroup(headerOut, postArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/actdeletegroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTDeleteGroup(
							headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/admin/actupdate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doAccessCTUpdate(headerOut,
							queryArgs, postArgs);
				} else if (strRequestPage.equals(path + "/admin/userselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doUserSelect(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/newuser")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doGetNewUser(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deleteuser")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeleteUser(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/user")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doGetUser(headerOut, queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/user")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doPostUser(headerOut, postArgs);
				} else if (strRequestPage.equals(path + "/admin/headers")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2, true);
					nStatus = perm > 0 ? perm : doDumpHeaders(headerOut);
				} else if (strRequestPage.equals(path + "/admin/notlicensed")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2, true);
					nStatus = perm > 0 ? perm : doNotLicensed(headerOut,
							queryArgs);
				} else if (strRequestPage.startsWith(path
						+ "/publishtemplate/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2, true);
					nStatus = perm > 0 ? perm : doPublishTemplateFile(
							headerOut, strRequestPage, queryArgs);
				} else if (strRequestPage.startsWith(path + "/admin/")
						&& strRequestPage.endsWith("/rta.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTADownload(headerOut,
							strRequestPage, queryArgs, postArgs);
				} else if (strRequestPage.startsWith(path + "/")
						&& strRequestPage.endsWith("/rta.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, true);
					nStatus = perm > 0 ? perm : doRTADownload(headerOut,
							strRequestPage, queryArgs, postArgs);
				} else if (strRequestPage.startsWith(path
						+ "/rta/getsig/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTASignature(headerOut,
							strRequestPage, queryArgs);
				} else if (strRequestPage
						.equals(path + "/rta/accessctconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 256, false);
					nStatus = perm > 0 ? perm : doRTAAccessCTConfig(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/rta/nqclicense")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 256 | 64, false);
					nStatus = perm > 0 ? perm : doRTANQCLicense(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path
						+ "/rta/satelliteconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 256, false);
					nStatus = perm > 0 ? perm : doRTASatelliteConfig(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/rta/actfirmware")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 256, false);
					nStatus = perm > 0 ? perm : doRTAAccessCTFirmware(
							headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/rta/tasks")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTAInfo(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/rta/plugin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTAPlugin(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/rta/setfriendlyname")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTASetFriendlyName(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/rta/getinstanceid")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTAGetInstanceId(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/rta/upgrade")
						|| strRequestPage.equals(path + "/rta/upgrade.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTAUpgradeDownload(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/rta/logout")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTALogOut(headerOut, queryArgs);
				} else if (strRequestPage.equals(path + "/rta/testcompleted")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTATestCompleted(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/rta/getnewrtainstance")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTAGetNewInstance(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path + "/rta/addapplettest")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTAAddAppletTest(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/rta/getappletresults")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : doRTAGetAppletResults(
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/monitor/getdataitem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : getMonitorAgentDataItem(
							headerOut, strRequestPage, queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/monitor/getdatanames")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : getMonitorAgentDataNames(
							headerOut, strRequestPage, queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/monitor/gotresponse")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128, false);
					nStatus = perm > 0 ? perm : getMonitorAgentDataFeed(
							headerOut, strRequestPage, queryArgs);
				} else if (strRequestPage
						.equals(path + "/satellite/hbsslist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 512, false);
					nStatus = perm > 0 ? perm : doSatelliteHBSSList(headerOut,
							queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path + "/satellite/checkin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 512, false);
					nStatus = perm > 0 ? perm : doSatelliteCheckIn(headerOut,
							postArgs);
				} else if (strRequestPage
						.equals(path + "/satellite/plugin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 512, false);
					nStatus = perm > 0 ? perm : doSatellitePlugin(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path
						+ "/admin/atkmonitorcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBMonitorCreate(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/admin/getagentlist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doATKAgentList(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/db/monitorparams")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBMonitorParams(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/db/dictionary")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBDataDictionary(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/db/testdata")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBTestData(headerOut, queryArgs);
				} else if (strRequestPage
						.equals(path + "/db/savedelquery")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBSaveDeleteQuery(headerOut,
							queryArgs);
				} else if (strRequestPage
						.equals(path + "/db/params")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBParams(headerOut, queryArgs);
				} else if (strRequestPage
						.equals(path + "/db/data")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBData(headerOut, queryArgs,
							postArgs);
				} else if (bPOST
						&& strRequestPage.startsWith(path
								+ "/db/historyitem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					// POST and GET history items share one handler. POST passes body pairs and GET
					// passes query pairs.
					nStatus = perm > 0 ? perm : doHistoryItem(headerOut,
							strRequestPage, postArgs);
				} else if (!bPOST
						&& strRequestPage.startsWith(path
								+ "/db/historyitem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doHistoryItem(headerOut,
							strRequestPage, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/report")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doGetResult(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/auditlog")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm
							: doGetAuditLog(headerOut, queryArgs);
				} else if (strRequestPage.equals(path
						+ "/db/selecttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doGetSelectTemplate(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/selectgrvtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm
							: doGetSelectGRVTemplate(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/runonflytemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBRunOnFlyTemplate(
							"runonflytemplate", headerOut, queryArgs);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/db/runonflytemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					// With no body, the query arguments are used in its place.
					nStatus = perm > 0 ? perm : doDBRunOnFlyTemplate(
							"runonflytemplate", headerOut,
							postArgs == null ? queryArgs : postArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/runtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doDBRunTemplate("runtemplate",
							headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/db/alertlog")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm
							: doAlertLog(headerOut, queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/db/alertsummarylog")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doAlertSummaryLog(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/db/alertsummarygraph.gif")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doAlertSummaryGraph(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/db/systemstatus")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16, true);
					nStatus = perm > 0 ? perm : doSystemStatus(headerOut,
							queryArgs);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/maysite")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, true);
					nStatus = perm > 0 ? perm : doMaySite(headerOut, queryArgs);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/info")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSysInfo(headerOut);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/mainmenu")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSystemMenu(headerOut);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/exportusage")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doExportUsage(headerOut);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/exportusage/data")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doExportUsageData(headerOut,
							queryArgs);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/threads/mss")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doThreadInfo(headerOut, false);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/threads/all")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doThreadInfo(headerOut, true);
				} else if (strRequestPage.startsWith(path
						+ "/PriraVik/mss")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, postArgs, 128 | 64, false);
					nStatus = perm > 0 ? perm : doMSSOptions(headerOut,
							strRequestPage, queryArgs);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/edition.gif")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2, true);
					nStatus = perm > 0 ? perm : doEditionGIF(headerOut);
				} else if (strRequestPage.startsWith(path + "/plugin/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 2, true);
					nStatus = perm > 0 ? perm : doPluginResponse(strRequestPage,
							headerOut, queryArgs);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/rtapass")
						|| strRequestPage.equals("/PriraVik/rtapass")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, postArgs, 128, true);
					nStatus = perm > 0 ? perm : doRTAPass(headerOut);
				} else if (strRequestPage.equals("/myspeed.jar")
						|| strRequestPage.equals(path + "/myspeed.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, true);
					nStatus = perm > 0 ? perm : doFile(headerOut,
							"myspeed.jar", lIfModifiedSince);
				} else if (strRequestPage.equals("/myspeed.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, false);
					nStatus = perm > 0 ? perm : doFile(headerOut,
							"default.bin", lIfModifiedSince);
				} else if (strRequestPage.equals("/upload.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128 | 64, false);
					nStatus = perm > 0 ? perm : doFile(headerOut, "upload.bin",
							lIfModifiedSince);
				} else if (strRequestPage.equals("/data.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128 | 64, false);
					nStatus = perm > 0 ? perm : doFile(headerOut, "data.bin",
							lIfModifiedSince);
				} else if (strRequestPage.equals("/voip.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 64, true);
					nStatus = perm > 0 ? perm : doFile(headerOut, "myspeed.jar",
							lIfModifiedSince);
				} else if (strRequestPage.equals("/PriraVik/report")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, postArgs, 128 | 64, true);
					nStatus = perm > 0 ? perm : doPostResult(headerOut, postArgs,
							postString, false);
				} else if (strRequestPage
						.equals("/PriraVik/mss")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, postArgs, 128 | 64, false);
					nStatus = perm > 0 ? perm : doMSSOptions(headerOut,
							strRequestPage, queryArgs);
				} else if (bMirror && strRequestPage.equals("/")) {
					nStatus = doSatelliteMainMenu(headerOut);
				} else if (strRequestPage.startsWith("/")) {
					// The default page is appended before the checks below, so "/" becomes
					// "/index.html" and "/docs/" becomes "/docs/index.html".
					if (strRequestPage.endsWith("/"))
						strRequestPage += "index.html";

					// This test comes after "index.html" is appended, so "/x/mainmenu/" no longer
					// matches it.
					if (strRequestPage.equals(path + "/mainmenu")) {
						int perm = doPermission(headerOut, strRequestPage,
								requestVerb, postArgs, 2, true);
						nStatus = perm > 0 ? perm : doMainMenu(headerOut,
								lIfModifiedSince);
					} else if (strRequestPage.equals("/index.html")
							|| strRequestPage
									.equals(path + "/index.html")) {
						int perm = doPermission(headerOut, strRequestPage,
								requestVerb, postArgs, 2, true);
						nStatus = perm > 0 ? perm : doIndex(headerOut,
								lIfModifiedSince);
					} else if (bMirror
							&& (strRequestPage.equals(path + "/data.bin") || strRequestPage
									.equals(path + "/upload.bin"))) {
						// satellite data files are served without permission check
						nStatus = doFile(headerOut, strRequestPage.substring(1),
								lIfModifiedSince);
					} else if (hasParentSegment(strRequestPage)) {
						nStatus = sendForbidden(headerOut);
					} else {
						// try to get the file; pages below /login/ also allow login rights
						int perm = doPermission(
								headerOut,
								strRequestPage,
								requestVerb,
								postArgs,
								2 | (strRequestPage.startsWith(path
										+ "/login/") ? 1 : 0), true);
						// substring(1) drops the leading '/' to form the file name, so
						// "/x/page.html" is looked up as "x/page.html".
						nStatus = perm > 0 ? perm : doFile(headerOut,
								strRequestPage.substring(1), lIfModifiedSince);
					}
				}
			} else {
				// any other verb is refused and ends the connection
				nStatus = sendForbidden(headerOut);
				// Any verb other than GET, POST or HEAD ends the connection even when keep-alive
				// was requested.
				bContinue = false;
			} // END if POST or GET

			// Every response from the routing chain is flushed before the hit is logged.
			flushOutput();

			// Logs the per-request user, or "public" when none was resolved, along with the final
			// status and m_nOutput.
			m_server.logHit(m_ip, m_user == null ? "public" : m_user
					.getUsername(), strHostName, requestLine, nStatus, m_nOutput);
		} while (bContinue != false && bKeepAlive != false);
	}

	/**
	 * Returns true when any segment, split on '/' or '\', is exactly "..". For example "/a/../b"
	 * and "/a\..\b" give true, while "/a..b/c" and "/a/.../b" give false. Empty segments from
	 * doubled slashes are skipped by StringTokenizer.
	 */
	private static boolean hasParentSegment(String path) {
		// Both '/' and '\' count as separators, so either style of path is checked.
		StringTokenizer st = new StringTokenizer(path, "/\\");
		while (st.hasMoreTokens()) {
			if ("..".equals(st.nextToken()))
				return true;
		}
		return false;
	}
// ACL permission checking
 
 
    public int doPermission(Vector outHeader, String file, int accessLevel)
    {
        return doPermission(outHeader, file, "get", null, accessLevel, true);
    }
 
    public int doPermission(Vector outHeader, String file, int accessLevel, boolean bRealm)
    {
        return doPermission(outHeader, file, "get", null, accessLevel, bRealm);
    }
 
    public int doPermission(Vector outHeader, String file, String method, KeyValueLine postArgs, int accessLevel, boolean bRealm)
    {
        ACL acl = Boot.getACL(false);
        GlobalSettings settings = Boot.getGlobalSettings(false);
        // ACL permission code for this address and file (1 when no ACL is configured)
        int permission = (acl==null ? 1 : acl.getPermission(m_socket.getInetAddress().getHostAddress(), file));
        boolean hasDatabaseRight = (m_user!=null && m_user.isAuthorised(16));
        boolean hasAdminRight = (m_user!=null && m_user.isAuthorised(8));
        boolean isPermitted = (permission == 1 ||
                               (permission == 6 && m_user != null && !m_user.isPublic()) ||
                               (permission == 2 && (hasDatabaseRight || hasAdminRight)) ||
                               (permission == 3 && hasAdminRight));
 
        // check login
        boolean isManager = User.isAnyAdmin(accessLevel);
        String host = getHostHeader(false);
 
        // disable web access if we're a satellite server
        if (Boot.isSatellite()) return sendNotFound(outHeader);
 
        // check request was made by a valid http header, and not a crafted url or embedded html tags
        if (m_user==null || permission==4) return sendForbidden(outHeader);
        else if (isManager && settings != null && settings.isServerUseXSRFProtection() && !host.toLowerCase().equals(getRefererHost()))
        {
            return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "requestbanned.html"));
        }
 
        // prompt login if not authorised
        if (!m_user.isAuthorised(accessLevel) || !isPermitted)
        {
            if (bRealm)
            {
                if ((webDir() + "/login").equals(file))
                    return sendForbidden(outHeader);
                else if (m_session != null)
                {
                    m_session.data.remove("login.get");
                    m_session.data.remove("login.post");
                    m_session.data.put("login.redirect", file);
                    m_session.data.put("login.method", method == null ? "get" : method.toLowerCase());
                    if (m_getArgs!=null) m_session.data.put("login.get", m_getArgs);
                    if (postArgs != null) m_session.data.put("login.post", postArgs);
                }
                if (m_user.isAuthorised(1))
                    return sendRedirect(outHeader, webDir() + "/login");
                else
                    return sendForbidden(outHeader);
            }
            return sendForbidden(outHeader);
        }
 
        return 0;
    }
 
    private void setCookie(Vector outHeader, String user, String pass, String path, int expiresSeconds)
    {
        m_setCookie = user + "=" + pass +
                      ((path!=null) ? "; path=" + path : "") +
                      ((expiresSeconds>0) ? "; expires=" + U.toGMT(new Date((new Date()).getTime() + (expiresSeconds*1000L))) : "") +
                      "; HttpOnly";
    }
 
    private String getCookie(String name)
    {
        String allCookies = getHeaderValue("Cookie");
        if (allCookies != null)
        {
            name += "=";
            int offset = allCookies.indexOf(name);
            if (offset >= 0)
            {
                allCookies = allCookies.substring(offset + name.length());
                offset = allCookies.indexOf(';');
                return (offset <= 0 ? allCookies : allCookies.substring(0, offset));
            }
        }
        return null;
    }
 
    private static final String webDir() { return "/myspeed"; }
 
 
    private static KeyValueLine httpDecode(KeyValueLine args)
    {
        for (Enumeration e = (args==null ? null : args.keys()) ; e!=null ? e.hasMoreElements() : false ; )
        {
            String key = (String)e.nextElement();
            args.set(key, httpDecode(args.get(key)));
        }
        return args;
    }
 
    private static KeyValueLine makeSafe(KeyValueLine args)
    {
        for (Enumeration e = (args==null ? null : args.keys()) ; e!=null ? e.hasMoreElements() : false ; )
        {
            String key = (String)e.nextElement();
            args.set(key, U.replace(U.replace(args.get(key), "<", "&lt;"), ">", "&gt;"));
        }
        return args;
    }
 
    private void addAppletParam(String key, String value, StringBuffer buf)
    {
        buf.append("<param name=\"" + key + "\" value=\"" + HTML.xsssafe(value, "fv") + "\">\r\n");
    }
 
 
    private int doHistoryItem(Vector outHeader, String file, KeyValueLine getArgs)
    {
        ReportTemplate template = null;
        Object summary = null;
        int tempId;
 
        if (getArgs == null) getArgs = new KeyValueLine();
 
        if (getArgs.get("arguments") != null)
        {
            String strArgs = Util.replace(getArgs.get("arguments"), "&amp;", "&");
            getArgs = httpDecode(new KeyValueLine(strArgs, "&"));
        }
 
        tempId = U.parseInt(getArgs.get("ofr_passthrough_templateid", getArgs.get("tempid")), 0);
        if (tempId == 0) template = createOnFlyReportTemplate(getArgs);
        else
        {
            template = Boot.getReportTemplates(false).getTemplate(tempId);
            if (template==null && tempId<=-32767) template = createOnFlyReportTemplate(getArgs);
        }
        if (template==null) return sendNotFound(outHeader);
 
        // build the template parameters
        StringBuffer buf = new StringBuffer();
        String advParam;
        String pluginList = "";
        String fieldList = "";
        String strTimeFrom, strTimeTo;
        int nSummarizeEvery;
        Vector fields;
 
        // build the plugins parameter
        int apids[] = template.getUsedPluginIds();
        for (int pluginCounter=0;pluginCounter<apids.length;pluginCounter++)
        {
            IPlugin thisPlugin = Boot.getPlugins().getPlugin((short)apids[pluginCounter]);
            if (pluginList.length() > 0) pluginList += ",";
            pluginList += thisPlugin.getName();
        }
 
        // build the fields parameter
        fields = template.getUsedFields();
        for (int loop=0, nFields=fields.size() ; loop<nFields ; loop++)
        {
            String field = (String)fields.get(loop);
            fieldList += ((fieldList.length()>0 ? "," : "") + field);
        }
 
        // build the time parameters
        strTimeFrom = getArgs.get("ofr_passthrough_timefrom", getArgs.get("bt"));
        strTimeTo = getArgs.get("ofr_passthrough_timeto", getArgs.get("et"));
 
        // build the summary parameter
        nSummarizeEvery = (int)getArgs.get("ofr_summarize", 0L);
        nSummarizeEvery = alignToSummaryInterval(nSummarizeEvery);
 
        // build the advanced parameter
        advParam = template.getParam("adv", null);
        String ipParam = template.getParam("ip", null);
        String sidParam = template.getParam("sid", null);
        String dnsParam = template.getParam("dns", null);
        if ("".equals(advParam)) advParam = null;
        if ("".equals(ipParam)) ipParam = null;
        if ("".equals(sidParam)) sidParam = null;
        if ("".equals(dnsParam)) dnsParam = null;
        if ((ipParam != null || sidParam != null || dnsParam != null) && advParam == null) advParam = "";
        if (ipParam != null) advParam += ((advParam.length() > 0 ? " and " : "") + "ip=" + ipParam);
        if (sidParam != null) advParam += ((advParam.length() > 0 ? " and " : "") + "sid=" + sidParam);
        if (dnsParam != null) advParam += ((advParam.length() > 0 ? " and " : "") + "dns=" + dnsParam);
 
        // add the parameters
        if (advParam != null) addAppletParam("advanced", advParam, buf);
        if (nSummarizeEvery != 0) addAppletParam("summary", nSummarizeEvery + "", buf);
        if (fieldList.length() > 0) addAppletParam("fields", fieldList, buf);
        if (pluginList.length() > 0) addAppletParam("plugin", pluginList, buf);
        if (strTimeFrom != null && strTimeTo != null)
        {
            addAppletParam("timespec", strTimeFrom + "-" + strTimeTo, buf);
            addAppletParam("view", "graph", buf);
        }
 
        return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "db_atk.html",
                                                                            new String[]{"APPLET_PARAMS"},
                                                                            new String[]{buf.toString()}));
    }
 
    private int doIndex(Vector outHeader, long ifModifiedSince)
    {
        String rootRedirect = Boot.getGlobalSettings(false).getRootPageRedirect();
        if (rootRedirect != null && !"/".equals(rootRedirect) && !"/index.html".equals(rootRedirect))
        {
            return sendRedirect(outHeader, rootRedirect.replace('\r', '-').replace('\n', '-'));
        }
        if ((new File(Boot.publishDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.wwwDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.pluginsDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.templatesDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else if ((new File(Boot.exampleTemplatesDir(), "index.html")).exists())
        {
            return doFile(outHeader, "index.html", ifModifiedSince);
        }
        else
        {
            return sendRedirect(outHeader, webDir() + "/mainmenu");
        }
    }
 
 
    private int doPluginResponse(String file, Vector outHeader, KeyValueLine getArgs)
    {
        int match = file.indexOf("/plugin/");
        String query = (match<0 ? null : file.substring(match + 8));
        int offset = (query==null ? -1 : query.indexOf('/'));
        String pluginId = (offset>0 ? query.substring(0, offset) : null);
        String pathInfo = (offset>0 ? query.substring(offset) : null);
        IPlugin plugin = (pluginId!=null ? Boot.getPlugins().getPlugin(pluginId) : null);
 
        if (plugin == null) return sendNotFound(outHeader);
        HttpResponse response = plugin.getHttpResponse(this, pathInfo, getArgs, m_header, outHeader);
        if (response==null || response.responseCode==404) return sendNotFound(outHeader);
 
        if (response.responseData==null && response.bytesWritten>0)
        {
            return response.bytesWritten;
        }
        else if (response.responseData != null)
        {
            return sendHeaderBody(response.responseCode, outHeader, response.responseContentType, response.responseData);
        }
        else
        {
            return sendHeaderBody(response.responseCode, outHeader, "text/plain", ehtml(response.responseCode));
        }
    }
 
  private int doMirrorCheckConnect(Vector outHeader, KeyValueLine args)
  {
    String pass = INI.getMirrorPassword(), passhash = (pass == null ? null : SHA.compute(pass));
    String error = null, errordesc = null;
 
    // is this a master server?
    if (error == null && "yes".equals(args.get("requiremaster")) && !INI.isMirrorThisServerMaster())
    {
      error = "E_NOTMASTER"; errordesc = "The server you specified is not a master server";
    }
 
    // check passhash
    if (error == null && (passhash == null || !passhash.equals(args.get("password"))))
    {
      error = "E_BADPASSWORD";
      errordesc = "The password you specified was incorrect. Please try again.";
    }
 
    // connect back to this server
    if (error == null && "yes".equals(args.get("connectback")))
    {
      // the requested port
      int nPort = Util.parseInt(args.get("port"), 80);
 
      // address to connect back to
      String address = m_socket.getInetAddress().getHostAddress() + ":" + nPort;
 
      // try to connect
      KeyValueLine thisStatus = Machines.checkMachineConnect(address, "X", false);
 
      // check status
      if ("E_CONNECTFAIL".equalsIgnoreCase(thisStatus.get("error")))
      {
        error = "E_CONNECTBACK";
        errordesc = "Could not connect back to this server. The master server was unable to connect back to this server (http://" + address + "). The master server must be able to connect to all the mirror servers for the mirror network to operate.";
      }
    }
 
    // send response
    return sendHeaderBody(200, outHeader, "text/plain", "status=" + (error == null ? "ok" : "error") + "\r\n" +
                                                        "error=" + (error == null ? "S_OK" : error) + "\r\n" +
                                                        "errordesc=" + (errordesc == null ? "" : errordesc) + "\r\n" +
                                                        "name=" + Util.getLocalMachineName() + "\r\n" +
                                                        "id=" + INI.getServerSerialNumber() + "\r\n");
  }
 
  private int doMirrorJoin(Vector outHeader, KeyValueLine args)
  {
    int nPort = Util.parseInt(args.get("port"), 80);
    long nServerId = Util.parseLong(args.get("serverid"), 0);
    String name = args.get("name");
    byte nMirrorType = (byte)Util.parseInt(args.get("mirrortype"), 3);
    String mirrorPass = args.get("pass");
    String error = null;
    String pass = INI.getMirrorPassword(), passhash = (pass == null ? null : SHA.compute(pass));
 
    // check for required params
    if (error == null && (name == null || nServerId == 0))
    {
      // bad params
      error = "E_BADREQUEST";
    }
 
    // check this is a master
    if (error == null && (!INI.isMirrorActive() || !INI.isMirrorThisServerMaster() || passhash == null))
    {
      // not a master
      error = "E_NOTMASTER";
    }
 
    // check password
    if (error == null && !passhash.equals(mirrorPass))
    {
      error = "E_WRONGPASS";
    }
 
    // add this machine
    if (error==null)
    {
      Machines machines = Boot.getMachines();
      Machine machine = machines.createMachine(nServerId);
      machine.setAddress(m_socket.getInetAddress().getHostAddress() + ":" + nPort);
      machine.setMirrorType(nMirrorType);
      machine.setName(name);
      machines.save();
    }
 
    // send response
    return sendHeaderBody(200, outHeader, "text/plain", "status=" + (error == null ? "ok" : "error") + "\r\n" +
                                                        "error=" + (error == null ? "" : error));
  }
 
  private int doMirrorLeave(Vector outHeader, KeyValueLine args)
  {
    String passhash = args.get("passhash", null);
    long nServerId = Util.parseLong(args.get("serverid"), -1);
    String myPass = INI.getMirrorPassword();
    String error = null;
    if (nServerId <= 0 || passhash == null) error = "badparams"; // bad params
    else if (myPass == null || !passhash.equals(SHA.compute(myPass))) error = "wrongpass"; // wrong password
 
    if (error == null)
    {
      // remove this machine from the list
      Machines machines = Boot.getMachines();
      if (machines != null)
      {
        machines.deleteMachine(nServerId);
        machines.save();
      }
    }
 
    return sendHeaderBody(200, outHeader, "text/plain", error == null ? "status=ok" : "status=error\r\nerror=" + error);
  }
 
  private int doMirrorWait(Vector outHeader, KeyValueLine args)
  {
    // look up the save status for this ticket
    String ticket = args.get("ticket");
    ISharedConfig.SaveStatus status = (ISharedConfig.SaveStatus)m_session.data.get(ticket);
    if (status == null)
    {
      return sendRedirect(outHeader, webDir() + "/admin");
    }
    else if (status.status != 0)
    {
      return sendRedirect(outHeader, status.redirect);
    }
 
    return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "mirrorwait.html",
                                                                        new String[]{"ticket"},
                                                                        new String[]{ticket}));
  }
 
  private int doMirrorProblem(Vector outHeader, KeyValueLine args)
  {
    // page to go back to (a path on this server, escaped for the link) and the error to show
    String sourcePage = args.get("sourcepage", webDir() + "/admin");
    sourcePage = escapeHtml(isLocalPath(sourcePage) ? sourcePage : webDir() + "/admin");
    String error = args.get("error", 
            "An error occurred whilst applying the change to the rest of the mirror network. " +
            "Please <a href=\"" + sourcePage + "\">go back</a> to refresh your " +
            "configuration, and try applying the change again.");
    return sendHeaderBody(200, outHeader, "text/html", HTML.getTemplate(this, "mirrorproblem.html",
                                                                        new String[]{"SOURCEPAGE", "ERROR"},
                                                                        new String[]{sourcePage, error}));
  }
 
  private int doMirrorPushFile(Vector outHeader, byte[] postData)
  {
    FileChangeSpec spec = FileChangeSpec.toFileChangeSpec(postData);
    String filename = spec == null ? null : spec.mirrorFilename;
    SharedConfig sharedConfig = Boot.getSharedConfig();
 
    // check this server is valid
    if (sharedConfig == null || spec == null || filename == null)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=error;error=badrequest");
    }
 
    if (INI.isMirrorThisServerMaster())
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=master");
    }
    else if ((INI.getMirrorType() & 1) == 0)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=nofiles");
    }
 
    // save the file
    if (sharedConfig.applyUpdateSpec(spec, true) == 0)
    {
      sharedConfig.pokeUpdateThread();
      return sendHeaderBody(200, outHeader, "text/plain", "status=error");
    }
 
    return sendHeaderBody(200, outHeader, "text/plain", "status=ok");
  }
 
  private int doMirrorPushDatabase(Vector outHeader, KeyValueLine getArgs)
  {
    // version of the pushed database
    long lRemoteVersion = Util.parseLong(getArgs.get("version"), 0);
 
    // check this server isn't the master
    if (INI.isMirrorThisServerMaster())
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=master");
    }
    else if ((INI.getMirrorType() & 2) == 0)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=nodatabase");
    }
 
    // check version is valid
    if (lRemoteVersion <= 0)
    {
      return sendHeaderBody(200, outHeader, "text/plain", "status=badversion");
    }
 
    // pull database
    Boot.getSharedDatabase().updateDatabase();
 
    // send response
    return sendHeaderBody(200, outHeader, "text/plain", "status=ok");
  }
 
  private int doMirrorPostChanges(Vector outHeader, byte[] postData)
  {
    FileChangeSpec spec;
    SharedConfig sharedConfig;
 
    // check we're the master and that changes are valid
    spec = FileChangeSpec.toFileChangeSpec(postData);
    sharedConfig = Boot.getSharedConfig();
    if (spec == null)
    {
        return sendHeaderBody(200, outHeader, "text/plain", "status=error;error=badrequest");
    }
    Boot.appLog("Post mirror changes: file=" + spec.mirrorFilename +
        ", remotever=" + spec.nNewVer +
        ", remotecrc=" + spec.nNewCRC);
    if (sharedConfig == null || spec.mirrorFilename == null || !INI.isMirrorThisServerMaster())
    {
        return sendHeaderBody(200, outHeader, "text/plain", "status=notmaster");
    }
 
    // check whether we need to send any changes
    int nComputedCRC, nFileVersion = sharedConfig.getFileVersion(spec.mirrorFilename);
    nComputedCRC = sharedConfig.getFileCRC(spec.mirrorFilename);
    Boot.appLog("Post mirror changes: file=" + spec.mirrorFilename +
        ", remotever=" + spec.nNewVer +
        ", remotecrc=" + spec.nNewCRC +
        ", currentver=" + nFileVersion);
    if (nComputedCRC != 0 && nComputedCRC != -1 && (nFileVersion >= 1 || spec.nNewVer >= 1) && nFileVersion != spec.nNewVer)
    {
        // get changes to this file
        byte[] changeSpec = FileVersionDatabase.getChanges(spec.mirrorFilename, spec.nNewVer);
        
        // write headers (status), followed by byte representation of changespec
        byte[] headers = "status=update\r\n".getBytes();
        byte[] tmp = new byte[headers.length + (changeSpec==null ? 0 : changeSpec.length)];
        System.arraycopy(headers, 0, tmp, 0, headers.length);
        if (changeSpec != null) System.arraycopy(changeSpec, 0, tmp, headers.length, changeSpec.length);
        return sendHeaderBody(200, outHeader, "text/plain", tmp);
    }
 
    // no differences, just apply this change
    FileChangeSpec back = sharedConfig.checkAndApplyFileChange(spec);
    return sendHeaderBody(200, outHeader, "text/plain", back != null
                                                            ? "status=ok;newver=" + back.nNewVer + ";newcrc=" + back.nNewCRC
                                                            : "status=error"
    );
  }
 
  private int doMirrorGetDatabaseVersionFromRecord(Vector outHeader, KeyValueLine getArgs)
  {
    long recordId = Util.parseLong(getArgs.get("recordid"), 0);
    int serverId = Util.parseInt(getArgs.get("serverid"), 0);
    long time = Util.parseLong(getArgs.get("time"), 0);
    long recordVersion = Boot.getDatabase().getVersionFile().getVersionOf(time, recordId, serverId);
 
    // send response
    return sendHeaderBody(200, outHeader, "application/octet-stream", Util.longToByteArray(recordVersion));
  }
 
  private int doMirrorGetDatabaseChanges(Vector outHeader, KeyValueLine getArgs)
  {
    // get changes since version number
    long nSinceVer = getArgs.get("sincever", 0L);
    VersionFileRecord versionSpec[] = null;
    VersionFile versionFile = Boot.getDatabase().getVersionFile();
 
    // get the changes since that version
    if (nSinceVer > 0) { versionSpec = versionFile.getVersionChangesSince(nSinceVer); }
    if (versionSpec == null)
    {
      // cannot update the database, because we don't have the history
      return sendHeaderBody(200, outHeader, "text/plain", "status=fullupdate");
    }
 
    // return as text
    StringBuffer result = new StringBuffer();
    for (int loop=0 ; loop<versionSpec.length ; loop++)
    {
      result.append("" + versionSpec[loop].lVersion + " " +
                    versionSpec[loop].lRecordId + " " +
                    versionSpec[loop].nServerId + " " +
                    versionSpec[loop].lTime + "\n");
    }
 
    return sendHeaderBody(200, outHeader, "text/plain", "status=ok\n" + result.toString());
  }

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

	private int doMainMenu(Vector header, long ifModifiedSince)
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

	private int doPluginsJar(Vector header, long ifModifiedSince)
	{
		Plugins plugins = Boot.getPlugins();
		
		plugins.doRebuildPluginsJar();
		
		return doFile( header, "plugins.jar", ifModifiedSince );
	}

	private int doCustomApplet(Vector header, KeyValueLine kvl, long ifModifiedSince)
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
		
			return sendHeaderBody( 200, header, "application/octet-stream", baos.toByteArray() );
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
		String ssid = kvl.get( "ssid" );
		serverList = Boot.getSatelliteServers( false );
		
		SatelliteServer server = ( serverList == null || ssid == null ) ? null : serverList.getSatelliteServer( ssid );
		
		// With no ssid the page edits the server's own configuration. An ssid that matches no
		// satellite gives 404.
		if ( server == null && ssid != null )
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
		String ssid = kvl.get( "ssid" );
		if ( ssid == null || ssid.length() <= 0 )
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

		SatelliteServer server = serverList == null ? null : serverList.getSatelliteServer( ssid );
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
		
		// Milliseconds become minutes, then days or hours when the minutes make whole ones.
		// 7,200,000 ms gives 120 minutes, shown as 2 hours with type 1. 90 minutes stay minutes.
		long openlast = settings.getATKDefaultTime() / 60000L;
		int openlastType = 0;
		if ( ( openlast / ( 24 * 60 ) ) >= 1 && openlast % ( 24 * 60 ) == 0 ){  openlast /= ( 24 * 60 ); openlastType = 2; }
		else if ( ( openlast / 60 ) >= 1 && openlast % 60 == 0 ) { openlast /= 60; openlastType = 1; }
		
		long warn = settings.getATKWarnTime() / 60000L;
		int warnType = 0;
		if ( ( warn / ( 24 * 60 ) ) >= 1 && warn % ( 24 * 60 ) == 0 ){  warn /= ( 24 * 60 ); warnType = 2; }
		else if ( ( warn / 60 ) >= 1 && warn % 60 == 0 ) { warn /= 60; warnType = 1; }
		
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
			openlast + "", openlastType == 0 ? "selected" : "", openlastType == 1 ? "selected" : "", openlastType == 2 ? "selected" : "",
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



    // Admin server database config POST
    private int doPostServerDBConfig(Vector vout, KeyValueLine kvl) {
        // Load global settings
        GlobalSettings cfg = Boot.getGlobalSettings(true);

            // Data values
            cfg.setATKMaxDataEntries(Util.parseInt(kvl.get("atkdatasize"), cfg.getATKMaxDataEntries()));
            cfg.setATKDefaultView(kvl.get("atkview", cfg.getATKDefaultView()));
            // Open last
            long openlast = Util.parseInt(kvl.get("atkopenlast"), -1) * 60l*1000l; //convert to milliseconds

            // Got a value?
            if (openlast > 0) {
                // A positive number of minutes has already been turned into milliseconds above, so
                // the hours and days branches only scale it further. For example, 2 with unit "h"
                // stores 2*60000*60 = 7200000. A missing or blank number parses to -1 and fails
                // the check above. A missing or unknown unit leaves the stored default time
                // unchanged.
                String st = kvl.get("atkopenlastunits", null);
                if ("m".equals(st)) {
                    cfg.setATKDefaultTime(openlast);
                }
                else if ("h".equals(st)) {
                    cfg.setATKDefaultTime(openlast * 60);
                }
                else if ("d".equals(st)) {
                    cfg.setATKDefaultTime(openlast * 60 * 24);
                }
            }

            // Send warnings after
            long warnafter = Util.parseInt(kvl.get("atkwarntime"), -1) * 60l*1000l; //convert to milliseconds
            // Got a value?
            if (warnafter > 0) {
                // Same scheme as the open-last time: the value is treated as minutes, already in
                // milliseconds. It is stored only for the units "m", "h" or "d".
                String st = kvl.get("atkwarntimeunits", null);
                if ("m".equals(st)) {
                    cfg.setATKWarnTime(warnafter);
                }
                else if ("h".equals(st)) {
                    cfg.setATKWarnTime(warnafter * 60);
                }
                else if ("d".equals(st)) {
                    cfg.setATKWarnTime(warnafter * 60 * 24);
                }
            }
            // Show analyser link
            cfg.setDatabaseShowAnalyserLink("yes".equals(kvl.get("showanalyserlink")));
            // Days to keep
            cfg.setDatabaseDays(Util.parseInt(kvl.get("dbdays"), cfg.getDatabaseDays()));
            // Detail days
            cfg.setDatabaseDetailDays(Util.parseInt(kvl.get("dbdetaildays"), cfg.getDatabaseDetailDays()));
            // Consolidated days
            cfg.setDatabaseConsolidationDays(Util.parseInt(kvl.get("dbconsolidateddays"), cfg.getDatabaseConsolidationDays()));
            // Backend server
            cfg.setDatabaseForwardServer(kvl.get("backendserver", ""));
            // Backend server password
            cfg.setDatabaseForwardServerPass(kvl.get("backendserverpass", ""));


        // Save
        String beforeurl = webDir() + "/admin";
        String afterurl = beforeurl;

        // Both URLs passed to the save are the admin page. The redirect actually sent is whatever
        // the save result reports.
        return sendRedirect(vout, cfg.save(m_session, beforeurl, afterurl).redirect);
    }

    // Admin server security GET
    private int doGetServerSecurity(Vector vout) {
        // Load global settings
        GlobalSettings cfg = Boot.getGlobalSettings(false);
        // Users may be null. Every auto-login entry then resolves to no user and is left off the
        // page, and the user list below stays empty.
        Users users = Boot.getUsers(false);

        // Common settings
        String dbperms = mapPermission(cfg.getDatabasePermissions());
        // mapPermission folds null or unknown settings to "always". So exactly one radio tag in
        // each of the DB and IP groups gets "checked".
        String ipperms = mapPermission(cfg.getIPViewPermissions());

        // ACL table
        StringBuffer acl = new StringBuffer();
        StringBuffer aclauto = new StringBuffer();
        // Each ACL item lands in one of two lists. Permission 5 goes to the auto-login list, and
        // every other permission goes to the access-rule list.
        Enumeration enm = Boot.getACL(false).getList().elements();
        while (enm.hasMoreElements()) {
            // Common
            ACLItem aci = (ACLItem)enm.nextElement();

            // The display form shows a single address when start equals end. The option value
            // below always writes the full start-end pair, with a null url or username written as
            // "-".
            String ip = IPToRIR.numToIP(aci.lStartIP, true) +
                (aci.lEndIP != aci.lStartIP ? "-" + IPToRIR.numToIP(aci.lEndIP, true) : "");

            // Construct ACL List
            String aclitem =
                ACLItem.permissionToChar(aci.nPermission) + "," +
                IPToRIR.numToIP(aci.lStartIP, true) + "-" +
                IPToRIR.numToIP(aci.lEndIP, true) + "," +
                (aci.url == null ? "-" : aci.url) + "," +
                (aci.username == null ? "-" : aci.username);

            // Auto login entry?
            if (aci.nPermission == 5) {
                // Skip if user doesn't exist
                User u = users == null || aci.username == null ? null : users.getUser(aci.username);
                // Auto-login entries whose username is null or no longer found are omitted from
                // the page.
                if (u == null) continue;

                // Write auto login setting
                aclauto.append(new StringBuilder()
                        .append("<option value=\"")
                        .append(escapeHtml(aclitem))
                        .append("\">")
                        .append(ip)
                        .append(": ")
                        .append(escapeHtml(aci.username))
                        .append("</option>")
                        .toString());
            }
            else {
                // Write acl list
                String whatto = "Deny access";
                // Permissions other than 1, 2, 3, 5 and 6 fall through to the "Deny access"
                // default.
                if (aci.nPermission == 1) whatto = "Permit access";
                if (aci.nPermission == 2) whatto = "Request reporting/admin password for access";
                else if (aci.nPermission == 3) whatto = "Request admin password for access";
                else if (aci.nPermission == 6) whatto = "Request any logon for access";

                // The url and the ACL string are escaped because they go into HTML text and a
                // quoted attribute. The ip text is built from numeric addresses.
                acl.append(new StringBuilder()
                        .append("<option value=\"")
                        .append(escapeHtml(aclitem))
                        .append("\">")
                        .append(whatto)
                        .append(" to ")
                        .append(escapeHtml(aci.url))
                        .append(" from ")
                        .append(ip)
                        .append("</option>")
                        .toString());
            }
        }
        // Add all users to users
        StringBuffer auts = new StringBuffer();
        User[] mu = users == null ? null : users.getUsers();
        for (int i = 0; mu != null && i < mu.length; i++) {
            // Start new option
            String un = mu[i].getUsername();
            auts.append(new StringBuilder()
                    .append("<option value=\"")
                    .append(escapeHtml(un))
                    .append("\">")
                    .append(escapeHtml(un))
                    .append("</option>")
                    .toString());
        }


            // Tags and vals are paired by position. A new entry must go at the same index in both
            // arrays, or every later tag gets the wrong value.
            String[] tags = new String[] {
                    // ACL LIST
                    "ACLITEMS",
                    "AUTOLOGINITEMS",
                    "USERSOPTIONS",
                    // Databases
                    "DBALWAYSSELECTED",
                    "DBACCOUNTSELECTED",
                    "DBADMINSELECTED",
                    "DBNEVERSELECTED",
                    "IPALWAYSSELECTED",
                    "IPACCOUNTSELECTED",
                    "IPADMINSELECTED",
                    "IPNEVERSELECTED",
                    // XSRFPROTECT
                    "XSRFPROTECTSELECTED",
                    // REPORTING USERNAME
                    "REPORTINGUSERNAME",
                    "REPORTINGPASSWORD",
                    "RTAPASSWORD",
                    "NQCPASSWORD",
                    "DBPOSTPASSWORD",
                    // PASSWORD STRENGTH
                    "PWCHARS",
                    "PWUPPERCHARS",
                    "PWLOWERCHARS",
                    "PWDIGITS",
                    "PWSYMBOLS",
            };
            String[] vals = new String[] {
                    // ACL LIST
                    acl.toString(),
                    aclauto.toString(),
                    auts.toString(),
                    // Databases
                    "always".equals(dbperms) ? "checked" : "",
                    "account".equals(dbperms) ? "checked" : "",
                    "admin".equals(dbperms) ? "checked" : "",
                    "never".equals(dbperms) ? "checked" : "",
                    "always".equals(ipperms) ? "checked" : "",
                    "account".equals(ipperms) ? "checked" : "",
                    "admin".equals(ipperms) ? "checked" : "",
                    "never".equals(ipperms) ? "checked" : "",
                    // XSRFPROTECT
                    cfg.isServerUseXSRFProtection() ? "checked" : "",
                    // REPORTING USERNAME
                    cfg.getReportingUsername(),
                    cfg.getReportingPassword(),
                    cfg.getNOCRTAPass(),
                    cfg.getNQCPass(),
                    cfg.getDatabasePostPass(),
                    // PASSWORD STRENGTH
                    "" + cfg.getPasswordNumChars(),
                    "" + cfg.getPasswordNumUppercaseChars(),
                    "" + cfg.getPasswordNumLowercaseChars(),
                    "" + cfg.getPasswordNumDigits(),
                    "" + cfg.getPasswordNumSymbols(),
            };

            // Plugins?
            IPlugin[] plugs = Boot.getPlugins().getPlugins();
            // A plugin contributes only when it is enabled and returns exactly two arrays, tags in
            // plc[0] and values in plc[1]. Appending both arrays keeps the positional pairing
            // intact.
            for (int i = 0; plugs != null && i < plugs.length; i++) {
                // This is enabled and has config?
                String plc[][] = plugs[i].isEnabled() ? plugs[i].getServerSecurityConfig() : null;
                if (plc == null || plc.length != 2) continue;

                // Add tags and values
                tags = U.addToArray(tags, plc[0]);
                vals = U.addToArray(vals, plc[1]);
            }

            // Render page
            return sendHeaderBody(200, vout, "text/html",
                HTML.getTemplate(this, "admin_serversecurity.html",
                tags,
                vals,
                new String[] {
                    "PLUGINSCONFIGJAVASCRIPT",
                    "PLUGINSCONFIGINIT",
                    "PLUGINSCONFIGTEXT",
                }
                ));

    }

    /**
     * Replaces the five characters special in HTML text and quoted attributes, e.g. a"b<c becomes
     * a&quot;b&lt;c. Null passes through as null, and an empty string returns empty.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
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

    /**
     * "account", "admin" and "never" are returned unchanged. Anything else, including null, maps
     * to "always".
     */
    private String mapPermission(String setting) {
        if ("account".equals(setting)) return setting;
        if ("admin".equals(setting)) return setting;
        if ("never".equals(setting)) return setting;
        return "always";
    }

    // Admin server security POST
    private int doPostServerSecurity(Vector vout, KeyValueLine kvl) {
        // General
        String acl = kvl.get("acl");
        // Each of these is null when its field is absent. The setters below skip null, so a
        // missing field keeps the stored setting, while an empty string does overwrite it.
        String autousers = kvl.get("autousers");
        String dbaccess = kvl.get("dbaccess");
        String showip = kvl.get("showip");
        String reportinguser = kvl.get("reportingusername");
        String reportingpass = kvl.get("reportingpassword");
        String rtapass = kvl.get("rtapassword");
        String nqcpass = kvl.get("nqcpassword");
        String postpass = kvl.get("dbpostpassword");
        // Password strength
        GlobalSettings cfg = Boot.getGlobalSettings(true);
        // Each strength value falls back to the currently stored count when its field is absent.
        cfg.setPasswordNumChars((int)kvl.get("pwchars", cfg.getPasswordNumChars()));
        cfg.setPasswordNumUppercaseChars((int)kvl.get("pwupperchars", cfg.getPasswordNumUppercaseChars()));
        cfg.setPasswordNumLowercaseChars((int)kvl.get("pwlowerchars", cfg.getPasswordNumLowercaseChars()));
        cfg.setPasswordNumDigits((int)kvl.get("pwdigits", cfg.getPasswordNumDigits()));
        cfg.setPasswordNumSymbols((int)kvl.get("pwsymbols", cfg.getPasswordNumSymbols()));



            // XSRFProtect
            cfg.setServerUseXSRFProtection("yes".equals(kvl.get("xsrfprotect")));
            // ACL
            Vector vac = new Vector();
            // Both lists are parsed in one pass, joined by CR LF. StringTokenizer treats CR and LF
            // each as separators and skips empty tokens, so a missing list or blank lines add
            // nothing.
            StringTokenizer aclst = new StringTokenizer(
                (acl == null ? "" : acl) + "\r\n" + (autousers == null ? "" : autousers),
                "\r\n");
            while (aclst.hasMoreTokens()) {
                // Get
                ACLItem aci = ACLItem.fromWebString(aclst.nextToken());
                // Lines that fromWebString rejects are dropped without notice.
                if (aci == null) continue;
                // Add
                vac.addElement(aci);
            }
            // Get ACL Manager and set
            ACL aclm = Boot.getACL(true);
            // The new ACL is built only from the posted lists. The XSRF flag above is likewise set
            // false whenever "xsrfprotect" is not exactly "yes".
            aclm.setACL(vac);

            // DB ACL
            if (dbaccess != null) cfg.setDatabasePermissions(dbaccess);
            // IP View
            if (showip != null) cfg.setIPViewPermissions(showip);
            // Pass reporting configuration
            if (reportinguser != null) cfg.setReportingUsername(reportinguser);
            if (reportingpass != null) cfg.setReportingPassword(reportingpass);
            if (rtapass != null) cfg.setNOCRTAPass(rtapass);
            if (nqcpass != null) cfg.setNQCPass(nqcpass);
            if (postpass != null) cfg.setDatabasePostPass(postpass);



            // Plugins?
            IPlugin[] plugs = Boot.getPlugins().getPlugins();
            // Only enabled plugins read their security fields from the posted values.
            for (int i = 0; plugs != null && i < plugs.length; i++) {
                // This is enabled?
                if (!plugs[i].isEnabled()) continue;
                // Save
                plugs[i].setServerSecurityConfig(kvl);
            }

        // Save
        String beforeurl = webDir() + "/admin";
        // The settings and the ACL manager are passed to a single save call, which yields one
        // redirect.
        String afterurl = beforeurl;
        // Save and redirect
        return sendRedirect(vout, ISharedConfig.save(
            new ISharedConfig[] { cfg, aclm },
            m_session,
            beforeurl,
            afterurl).redirect);
    }


    // Admin server licensing GET
    private int doGetServerLicensing(Vector vout) {
        // NetQCheck licenses
        NetQCheckLicenses nqc = Boot.getNetQCheckLicenses();

        // Boot licenses
        boolean trial = Boot.isTrial();
        boolean sat = Boot.isSatellite();
        int days = trial ? Boot.getTrialDays() : Boot.getValidDays();
        // License keys are shown only for a full license, meaning neither trial nor satellite;
        // otherwise the fields are blank.
        String lh1 = !trial && !sat ? Boot.getLH().get() : "";
        String lh2 = !trial && !sat ? Boot.getLH2().get() : "";

        String edition = trial ? (Boot.appName() + " TRIAL LICENSE") : Boot.appNameEdition();
        String lstatus = trial ? "TRIAL LICENSE" : "License key successfully activated";
        // More than 999999 days reads as perpetual. Zero still reads "License expires in 0 days",
        // and only negative values show as expired.
        String expires = days > 999999 ?
                        "Perpetual license" :
                        days >= 0 ?
                            "License expires in " + days + " days" :
                            "LICENSE EXPIRED";

        // Render
        String nummains = "" + Boot.getLicenseNumRATests();
        String numdomains = "" + Boot.getLicenseNumSites();
        String numservers = "" + Boot.getLicenseNumServers();
        // With no NetQCheck licenses object, both used counts show as 0. The false and true
        // arguments feed the NQC and NQC-server counts respectively.
        String numnqc = nqc == null ? "0" : "" + nqc.getNumLicensesUsed(false);
        String numnqca = "" + Boot.getLicenseNumNQCs();
        String numnqcs = nqc == null ? "0" : "" + nqc.getNumLicensesUsed(true);
        String numnqcsa = "" + Boot.getLicenseNumNQCServers();
        // Plugins permitted
        int pnum = Boot.getLicenseNumPlugins();
        int[] plugs = Boot.getLicenseEnabledPlugins();
        String plugstr = "";
        for (int i = 0; plugs != null && i < plugs.length; i++) {
            if (plugstr.length() > 0) plugstr += " + ";
            IPlugin ip = Boot.getPlugins().getPlugin((short)plugs[i]);
            if (ip != null) plugstr += ip.getShortDisplayName();
        }
        // A plugin limit of 9999 or more is shown as unlimited. Otherwise the output is the count
        // followed by the joined names, e.g. "2 &nbsp;&nbsp;&nbsp;(A + B)". The entities are raw
        // HTML, so this text must not be escaped later.
        if (pnum < 9999) plugstr = pnum + " &nbsp;&nbsp;&nbsp;(" + plugstr + ")";
        else plugstr = "All available";

            return sendHeaderBody(200, vout, "text/html",
                HTML.getTemplate(this, "admin_serverlicensing.html",
                new String[] {
                    "LICENSEKEY1", "LICENSEKEY2", "LICENSESTATUS", "LICENSEEDITION", "LICENSEEXPIRY",
                    "LICENSERATESTS", "NQCLICENSESUSED", "NQCLICENSESTOTAL", "NQCSERVERLICENSESUSED", "NQCSERVERLICENSESTOTAL",
                    "LICENSEDDOMAINS", "LICENSEDSERVERS", "LICENSEDPLUGINS",
                    "DBPERMITTED", "SQLPERMITTED", "ALERTSPERMITTED"
                },
                new String[] {
                    lh1, lh2 == null ? "" : lh2, lstatus, edition, expires,
                    nummains,
                    numnqc, numnqca,
                    numnqcs, numnqcsa,
                    numdomains,
                    numservers,
                    plugstr,
                    permitted(Boot.isLicenseDatabase()),
                    permitted(Boot.isLicenseSQL()),
                    permitted(Boot.isLicenseAlerting()),
                }
                ));

    }
    private static String permitted(boolean x) {
        return x ? "Permitted" : "Not permitted";
    }

    // Admin activate new license key
    private int doGetActivateNewLicenseKey(Vector vout, KeyValueLine kvl) {
        // Get value
        String keyval = kvl.get("key");
        // Load fields
        String reply =
            Util.parseInt(kvl.get("knum"), 1) == 1 ?
                Boot.activateLicense1(keyval.trim()) :
                Boot.activateLicense2(keyval.trim());

        // Success
        if (reply == null) {
            // Three outcomes follow. If every licensable plugin is covered, all are enabled at
            // once. If the free choice is between 1 and 9998, a choice form is offered. Otherwise
            // a plain success message is shown.
            int canchoose = Boot.getLicenseNumFreeChoicePlugins();
            // default response 1
            String resp = "<h1>License Key Successfully Activated</h1>";
            int[] licplugs = Boot.getAllLicensablePlugins(false);
            // Licensed for all plugins?
            if (Boot.getLicenseNumPlugins() >= licplugs.length) {
                GlobalSettings rflt = Boot.getGlobalSettings(true);
                rflt.setEnabledPlugins(licplugs);
                // A save status of 1 means the save succeeded. Only then are the running plugins
                // refreshed from the new enabled list.
                if (rflt.save(m_session, null, null).status == 1) {
                    // Updated successfully
                    Boot.getPlugins().updateEnabledPlugins();
                    // Response text
                    resp += "<br/><br/><br/><br/><br/><br/>" +
                            "Thank you for purchasing a Visualware product." +
                            "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                            "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>";
                }
                else {
                    // Couldn't update server
                    resp += "<br/><br/><br/><br/><br/><br/>" +
                            "Thank you for purchasing a Visualware product. " +
                            "Your license has been accepted but there was a " +
                            "problem setting the enabled tests. The mirror " +
                            "server could not be contacted, or a similar change " +
                            "has recently been made to the network. Please try " +
                            "updating your license again." +
                            "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                            "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>";
                }
            }
            // Can choose, and limited number
            else if (canchoose > 0 && canchoose < 9999) {
                // Form
                String frm = "<form method=\"get\" action=\"/myspeed/admin/chooseplugins\"><input type=\"submit\" value=\"Choose Plugins\" /></form>";
                // Response text
                resp += "<br/><br/><br/><br/><br/><br/>" +
                        "Your license key has been activated and permits a choice of " +
                        canchoose + " plugin" + (canchoose == 1 ? "" : "s") +
                        "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                        frm;
            }
            // Nothing else to do, just report successful activation
            else {
                // Response text
                resp += "<br/><br/><br/><br/><br/><br/>" +
                        "Thank you for purchasing a Visualware product." +
                        "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                        "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>";
            }

            return sendHeaderBody(200, vout, "text/plain", resp);
        }
        else {
            return sendHeaderBody(200, vout, "text/plain",
                "<h1>License Key Activation Failed</h1><br/><br/><br/><br/><br/><br/>" + reply +
                "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>");
        }
    }

    // Admin chooseplugins GET
    private int doGetChoosePlugins(Vector vout) {
        // With no free choice allowed, the page answers as not found.
        int canchoose = Boot.getLicenseNumFreeChoicePlugins();
        // Not needed
        if (canchoose <= 0) return sendNotFound(vout);

        // Get
        String[] tags = new String[] { "PLUGINSMAX", "PLUGINSSELECTED", "FIXEDPLUGIN", "MONITORPLUGIN" };
        // Values are paired with the tags above by position.
        String[] vals = new String[] {
            "" + canchoose,
            Util.intArrayToString(Boot.getLicenseEnabledPlugins(false), ","),
            "" + Boot.getLicenseFixedPlugin(),
            "-99"
        };
        // Render
        IPlugin[] ipl = Boot.getPlugins().getPlugins();
        Vector vc = new Vector();
        // Only plugins that need a P number are offered for choice.
        for (int i = 0; i < ipl.length; i++) {
            // Only plugins that need a P number
            if (ipl[i].isPNumberRequired()) vc.add(ipl[i]);
        }

            return sendHeaderBody(200, vout, "text/html",
                HTML.getTemplate(this, "admin_chooseplugins.html",
                    tags, vals,
                    new String[] { "PLUGINSINIT" },
                    (IPlugin[])Util.renderVector(vc, IPlugin.class)
                ));

    }

    // Admin chooseplugins POST
    private int doPostChoosePlugins(Vector vout, KeyValueLine kvl) {
        // Global settings
        GlobalSettings cfg = Boot.getGlobalSettings(true);
        // Selected list
        cfg.setEnabledPlugins(Util.toIntArray(kvl.get("plugins", ""), ","));
        // Make all plugins up to date
        Boot.getPlugins().updateEnabledPlugins();
        // Save
        String before = "/myspeed/admin/serverlicensing";
        String after = "/myspeed/admin/serverlicensing";
        // Save and redirect
        return sendRedirect(vout, cfg.save(m_session, before, after).redirect);
    }

    // Generate options from list
    public static String options(String[] o, String v) {
        // Builds unclosed option elements and marks the entry equal to v as selected. Entries are
        // not escaped, and o and its entries must be non-null.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < o.length; i++) {
            sb.append(new StringBuilder()
                .append("<option")
                .append(o[i].equals(v) ? " selected" : "")
                .append(">")
                .append(o[i])
                .toString());
        }
        return sb.toString();
    }


    // Amend global thresholds POST
    private int doPostMonitorAmendGlobalThresholds(Vector vout, KeyValueLine kvl, String database) {
        // Global thresholds
        GlobalSettings gsc = Boot.getGlobalSettings(true);
        // All plugins
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        // For each plugin
        for (int i = 0; plugins != null && i < plugins.length; i++) {
            // Ignore this if not enabled
            if (!plugins[i].isEnabled()) continue;

            // Get database fields for this plugin
            DatabaseField[] custrows = plugins[i].getAllDatabaseFields();

            // Try to find matching 'thresholds'
            for (int o = 0; custrows != null && o < custrows.length; o++) {
                // Datatypes 1 and 2 hold integer thresholds, and 4 and 5 hold decimal ones; other
                // fields have none. Posted values are multiplied by nDivisor before storage, e.g.
                // 5 with divisor 1000 stores 5000.
                if (custrows[o].datatype == 2 || custrows[o].datatype == 1) {
                    // Integer thresholds
                    String fname = plugins[i].getName() + "." + custrows[o].iname;
                    // Both numbers are parsed before either setter runs. If either is missing or
                    // malformed, the exception is swallowed and neither threshold for this field
                    // changes.
                    try {
                        long w = Long.parseLong(kvl.get(fname + ".warning")) * custrows[o].nDivisor;
                        long c = Long.parseLong(kvl.get(fname + ".critical")) * custrows[o].nDivisor;
                        // Update
                        gsc.setDatabaseThresholdWarningL(fname, w);
                        gsc.setDatabaseThresholdCriticalL(fname, c);
                    }
                    catch (Exception e) {}
                }
                else if (custrows[o].datatype == 4 || custrows[o].datatype == 5) {
                    // Decimal thresholds
                    String fname = plugins[i].getName() + "." + custrows[o].iname;
                    // Same rule as the integer case: both decimals must parse, or neither
                    // threshold is changed.
                    try {
                        double w = Double.valueOf(kvl.get(fname + ".warning")) * custrows[o].nDivisor;
                        double c = Double.valueOf(kvl.get(fname + ".critical")) * custrows[o].nDivisor;
                        // Update
                        gsc.setDatabaseThresholdWarningD(fname, w);
                        gsc.setDatabaseThresholdCriticalD(fname, c);
                    }
                    catch (Exception e) {}
                }
            }
        }

        // Save
        String beforeurl = "/myspeed/admin/monitorglobalthresholds";
        // The two URLs differ here: the save reports the thresholds page as its before URL and the
        // admin page as its after URL.
        String afterurl = "/myspeed/admin";
        // Save and redirect
        return sendRedirect(vout, gsc.save(m_session, beforeurl, afterurl).redirect);
    }

    private int doGetMonitorAmendGlobalThresholds(Vector outchain, KeyValueLine kv, 
                                                  String errmsg) {   
        GlobalSettings gs = Boot.getGlobalSettings(false);
        //the password comment markers are only removed once an admin password is set
        boolean hasAdminPassword = gs.getAdminPassword() != null;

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
                    cval = ""+(gs.getDatabaseThresholdCriticalD(priname)/field.nDivisor);
                    wval = ""+(gs.getDatabaseThresholdWarningD(priname)/field.nDivisor);
                }else if(field.datatype == 2 ||
                         field.datatype == 1) {
                    cval = ""+(gs.getDatabaseThresholdCriticalL(priname)/field.nDivisor);
                    wval = ""+(gs.getDatabaseThresholdWarningL(priname)/field.nDivisor);
                }
                
                if(cval == null || wval == null) continue;
                
                inputfields.append("<tr>");
                //here we have a warning and critical pair of fields
                String displayname=cpi[i].getName()+"."+field.iname;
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
                                    hasAdminPassword ? "" : "<!--", 
                                    hasAdminPassword ? "" : "-->", 
                                    errmsg==null?"":errmsg});
        return sendHeaderBody(200, outchain, "text/html", str);
    }
    
    private int doGetMonitorAddLocalTest(Vector outchain, KeyValueLine kv) {
        if(!Boot.isLicenseMonitoring()) {
            return sendRedirect(outchain, webDir()+"/admin/notlicensed");
        }
        
        Plugins plugins = Boot.getPlugins();
        short pgid = (short)kv.get("pluginid", -1L);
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
            String displayname=cp.getName()+"."+cdfs[j].iname;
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
        vname.addElement("PLUGINS."+uppername+"CHECKED");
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

        return sendHeaderBody(200, outchain, "text/html", str);
    }
    
    private int doPostMonitorAddLocalTest(Vector outchain, KeyValueLine kv) {
        Plugins plugins = Boot.getPlugins();
        short pgid = (short)kv.get("pluginid", -1L);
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
            AgentTest at=oLocalAgent.createTest(AgentTest.TEST_TYPE_INFINITE_TEST, tc.getTestSpecId());
            at.setDelay(300000L);
        }
        String afterurl = webDir()+"/admin/rtachangeworkload?rtaid="+oLocalAgent.getAgentId();
        String beforeurl = webDir()+"/admin/monitorlocaltest?pluginid="+pgid;
        return sendRedirect(outchain, ISharedConfig.save(new ISharedConfig[] { a, ts }, 
                m_session, beforeurl, afterurl).redirect);
    }

    private static String matchesPasswordSpec(String password) {
        int nupchars = 0;
        int nlowchars = 0;
        int nnumerics = 0;
        int nsymbols = 0;
        
        int nchars = password == null ? 0 : password.length();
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
        
        if(nchars >= npchars  && 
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
                                    String request) throws IOException {
        return doPostCustPageWizard(outchain, kv, request);
    }
    
    private int doPostCustPageWizard(Vector outchain, KeyValueLine kv, 
                                     String request) throws IOException {
        String logourl = kv.get("logourl");
        String title = kv.get("title");
        String appletconfig = kv.get("appletconfig");
        String pagename = kv.get("pagename");
        
        String errSuffix = null;
        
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
        
        boolean bOverwrite = "yes".equals(kv.get("overwrite"));
        
        if(pagename != null && pagename.indexOf("..") >= 0) {
            throwHackException("DirectoryTraversalAttempt", request);
            return -1;
        }
       
        //write the custom page, replacing an existing one only when overwrite is requested
        if(pagename != null) {
            File f = new File(Boot.wwwDir(), pagename);
            if(!isInsideDir(new File(Boot.wwwDir(), "."), f)) {
                throwHackException("DirectoryTraversalAttempt", request);
                return -1;
            }
            boolean bWritten = false;
            if(!f.exists() || bOverwrite) {
                if(f.exists()) f.delete();
                byte[] data=getCustomPage(title, logourl, appletconfig, null).getBytes();
                bWritten = IO.writeFile(f.toString(), data);
            }
            if(!bWritten) errSuffix="-err";
        }
        
        StringBuffer sb = new StringBuffer("<select name=\"appletconfig\" id=\"appletconfig\">");
        String[] acs = AppletConfig.getConfigs();
        if(acs != null) Util.sortMCSObject(acs);
        for(int i=0;acs != null && i < acs.length;i++) {
            String selected = "default".equals(acs[i]) ? " selected" : "";
            sb.append("<option value=\""+acs[i]+"\""+selected+">"+acs[i]+"</option>");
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
            HTML.xsssafe(logourl, "fv"),
            HTML.xsssafe(title, "fv"),
            sb.toString(),
            HTML.xsssafe(appletconfig, "fv"),
            HTML.xsssafe(pagename, "fv"),
            HTML.xsssafe(chn, "fv"),
            custpagestr
        };
        //a failed write shows the error page of the current step
        if(errSuffix != null) {
            step = itstep+errSuffix;
        }else step = istep+"";
        return sendHeaderBody(200, outchain, "text/html",
                        HTML.getTemplate(this, "admin_custpagewizard_"+step+".html", keys, val));
    }

	private int doDownloadCustomPage(Vector results, KeyValueLine postParams)
	{
		String hostHeader = getHeaderValue("Host");
		if (hostHeader == null) hostHeader = m_server.getBindAddress();
		if (hostHeader == null || "any/all".equals(hostHeader)) hostHeader = "127.0.0.1";
		String codeBase = "http://" + hostHeader;
		
		return sendHeaderBody(200, results, "text/html", 
			getCustomPage(postParams.get("title"), postParams.get("logourl"), postParams.get("appletconfig"), codeBase));
	}
	
	private String getCustomPage(String title, String logoUrl, String appletConfig, 
														String codeBase)
	{	
		if ("default".equals(appletConfig) || null == appletConfig)
		{
			appletConfig = "";
		}
		else
		{
			appletConfig = "<param name=\"config\" value=\"" + HTML.xsssafe(appletConfig, "fv") + "\"/>";
		}
		
		if (null == codeBase || "".equals(codeBase.trim()))
		{
			codeBase = "";
		}
		else
		{
			codeBase = " codebase=\"" + HTML.xsssafe(codeBase, "fv") + "\"";
		}
		
		if (null == logoUrl || "".equals(logoUrl.trim()))
		{
			logoUrl = "";
		}
		else
		{
			logoUrl = "<img src=\"" + HTML.xsssafe(logoUrl, "fv") + "\" alt=\"Company Logo\"/>";
		}
		
		if (title != null)
		{
			title = HTML.xsssafe(title, "fv");
		}
		
		String pageTitle = title;
		if (null == pageTitle || "".equals(pageTitle.trim()))
		{
			pageTitle = Boot.appFamily() + " Connection Test"; 
		}
		
		return HTML.getTemplate(this, "custompage.html",
								new String[] { "LOGO", "TITLE", "PAGETITLE", "APPLETCONFIG", "CODEBASE" },
								new String[] { logoUrl, title, pageTitle + "", appletConfig, codeBase } );
	}
	
	private int doPublishWizard(Vector results, KeyValueLine postParams, KeyValueLine resultRow)
	{
		// Pre-fill in any values from existing database records
		// -----------------------------------------------------
		Enumeration enumx = (resultRow == null ? null : resultRow.keys());
		while (enumx != null && enumx.hasMoreElements())
		{
			String next = (String) enumx.nextElement();
			postParams.set(next, resultRow.get(next));
		}
		
		// Pre-fill in any pass-through values
		//------------------------------------
		String passthrough = postParams.get("passthrough");
		StringTokenizer stok = (passthrough == null ? null : new StringTokenizer(passthrough, "&?"));
		while (stok != null && stok.hasMoreTokens())
		{
			String next = stok.nextToken();
			
			int equalsPos = next.indexOf('=');
			if (equalsPos > 0)
			{
				String ptKey = httpDecode(next.substring(0, equalsPos));
				if (postParams.get(ptKey) == null) postParams.set(ptKey, httpDecode(next.substring(equalsPos + 1)));
			}
		}
		
		// Work out which step to go to
		//-----------------------------
		int step = (int) postParams.get("step", 1L);
		String type = postParams.get("type", "-").toLowerCase();
		
		if (step == 1) return doPublishWizardStep1(results, postParams);
		else if (step == 2) return doPublishWizardStep2(results, postParams);
		else if (step == 3 && "ra".equals(type)) return doPublishWizardStep3RA(results, postParams);
		else if (step == 3) return doPublishWizardStep3Applet(results, postParams);
		else if (step == 4 && "ra".equals(type)) return doPublishWizardStep4RA(results, postParams);
		else if (step == 4) return doPublishWizardStep4Applet(results, postParams);
		else if (step == 5) return doPublishWizardStep5(results, postParams);
		else return sendNotFound(results);
	}
	
	private int doPublishWizardStep1(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", 0L);
		
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_1.html",
				new String[] { "NEXTSTEP", "FIXEDTESTID" },
				new String[] 
				{
					(testSpecId != 0 ? "3" : "2"),
					(testSpecId != 0 ? "&testspecid=" + testSpecId : "")
				}));
	}
	
	private int doPublishWizardStep2(Vector results, KeyValueLine postParams)
	{
		String type = HTML.xsssafe(postParams.get("type", "-").toLowerCase(), "fv");

		Plugins plugins = Boot.getPlugins();
		
		// Custom tests
		//-------------
		TestSpec[] customTests = Boot.getTestSpecs(false).getTestSpecs(false, false);
		
		StringBuffer customTestHTML = new StringBuffer();
		customTestHTML.append("<table>");
		
		// HTML tables are printed a row at a time, so the tests are laid out
		// column-first over a padded grid of a fixed number of columns.
		int ciCols = 3; 
		int ciCells = (customTests.length % ciCols == 0 ? customTests.length : 
							customTests.length + (ciCols - customTests.length % ciCols));
		for (int pos=0; customTests != null && pos<ciCells; pos++)
		{
			int index = (pos + (ciCells * (pos%ciCols))) / ciCols;
			TestSpec customTest = (index >= customTests.length ? null : customTests[index]);

			if (pos % ciCols == 0) customTestHTML.append("<tr>");
			if (customTest != null)
			{
				String[] pluginNames = customTest.getPluginNames();
				String pluginList = "";
				for (int j=0; j<pluginNames.length; j++)
				{
					IPlugin plugin = plugins.getPlugin(pluginNames[j]);
					if (plugin != null)
					{
						pluginList = (pluginList.length() == 0 ? "" : pluginList + " / ") + 
																			plugin.getShortDisplayName();
					}
				}
				if (pluginList.length() > 0) pluginList = " (" + pluginList + ")";
				
				customTestHTML.append("<td style=\"min-width: 23em;\">");
				customTestHTML.append("<p class=\"customhead\">&middot; <a href=\"" + 
					"/myspeed/admin/publishwizard?step=3&type=" + type + "&testspecid=" + customTest.getTestSpecId() +
					"\">" + customTest.getFriendlyName() + "</a></p>");
				customTestHTML.append("<p class=\"customdetail\">" + pluginList + "</p>");
				customTestHTML.append("</td>");
			}
			else
			{
				customTestHTML.append("<td>&nbsp;</td>");
			}
			if (pos % ciCols == ciCols-1) customTestHTML.append("</tr>");
		}
		customTestHTML.append("</table>");

		
		// Predefined tests
		//-----------------
		IPlugin allPlugins[] = plugins.getPlugins();
		
		StringBuffer sb2 = new StringBuffer();
		for (int i=0; allPlugins != null && i<allPlugins.length; i++)
		{
			if (allPlugins[i].isEnabled() && allPlugins[i].isAppletTestable())
			{
				String href = "/myspeed/admin/publishwizard?step=3&type=" + type + "&testspecid=-"+allPlugins[i].getDatabaseMask();
				
				sb2.append("\t<div class=\"choosetest\" style=\"float: left;\" onClick=\"window.location='" + href + "'\">");
				sb2.append("\t<div class=\"choosetestimg\"><a href=\""+href+"\"><img src=\"/myspeed/test"+allPlugins[i].getName()+".gif\"/></a></div>");
				sb2.append("\t<span class=\"choosetesttext\">"+allPlugins[i].getShortDisplayName()+"</span>");
				sb2.append("\t</div>");
			}
		}
		
		// Print it all out
		//-----------------
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_2.html",
				new String[] { "PASSTHROUGH", "TYPE", "APPLETRA", "PREDEFINEDTESTS", "CUSTOMTESTS" },
				new String[] { getPassThrough(postParams, new String[] { "step" }), type, 
					("ra".equals(type) ? "RA" : "applet"), sb2.toString(), customTestHTML.toString() }));
	}
	
	private int doPublishWizardStep3RA(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		
		return sendHeaderBody(200, results, "text/html",
			HTML.getTemplate(this, "admin_publishwizard_3ra.html",
				new String[] { "TESTSPECID" },
				new String[] { "" + testSpecId }));
	}
	
	private int doPublishWizardStep3Applet(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		String appletConfig = postParams.get("appletconfig", null);
		
		String template0 = postParams.get("template0");
		template0 = ("-".equals(template0) ? null : template0);
		short topTemplate = -1;
		
		// Collect the templates already chosen so the page can show them
		StringBuffer chosenTemplates = new StringBuffer();
		
		// Find out the default template (where a page test)
		// -------------------------------------------------
		addChosen(chosenTemplates, postParams, null, (template0==null ? true : false));
		if (template0 == null) topTemplate = 0;
		
		// Get the plugin templates chosen
		// -------------------------------
		if (appletConfig == null) // only fill in the plugin templates when no applet config is given
		{
			// Get the details of the current test config
			TestSpec testSpec = Boot.getTestSpecs(false).getTestSpec(testSpecId);
			String[] aPluginNames = testSpec.getPluginNames();
			
			for (int i=0; aPluginNames != null && i<aPluginNames.length; i++)
			{
				IPlugin plugin = Boot.getPlugins().getPlugin(aPluginNames[i]);
				
				short dbMask = plugin.getDatabaseMask();
				String thisTemplate = postParams.get("template"+dbMask);
				thisTemplate = ("-".equals(thisTemplate) ? null : thisTemplate);
				if (thisTemplate == null && topTemplate < 0) topTemplate = dbMask;
				
				if (thisTemplate != null || topTemplate == dbMask)
				{
					addChosen(chosenTemplates, postParams, plugin, (thisTemplate==null ? true : false));
				}
			}
		}
		
		if (topTemplate < 0) 
		{
			// If we have all our templates chosen, skip to the next step
			return sendRedirect(results, webDir() + "/admin/publishwizard?step=4&" +
									getPassThrough(postParams, new String[] { "step" }));
		}
		
		short pluginMask = topTemplate;
		IPlugin currentPlugin = (pluginMask <= 0 ? null : Boot.getPlugins().getPlugin(pluginMask));
		PublishTemplate[] templates = Boot.getPublishTemplates().getPublishTemplates(pluginMask);
		
		// Register each available template with the page script
		StringBuffer initTemplateJS = new StringBuffer();
		for (int i=0; templates != null && i<templates.length; i++)
		{
			initTemplateJS.append("addTemplate('" + templates[i].getPublishTemplateId() + "', '" + 
				templates[i].getOption("thumbnail", "testspeed.gif") +
			"', '" +  templates[i].getOption("bigthumbnail", "") + "', '" +
				templates[i].getPublishTemplateId() + "', '" + templates[i].getName() + "', '" + 
				templates[i].getDescription() + "');" + "\r\n");
		}
		
		// Applet config options
		// ---------------------
		String[] appletConfigs = AppletConfig.getConfigs();
		StringBuffer appletConfigsOptions = new StringBuffer();
		for (int i=0; appletConfigs != null && i<appletConfigs.length; i++)
		{
			appletConfigsOptions.append("<option value=\"" + appletConfigs[i] + "\">" + appletConfigs[i] + 
																			"</option>");
		}
		
		String applyString = (currentPlugin == null ? "Web page templates" :
							"Templates for " + currentPlugin.getDisplayName() + " test");
		
		return sendHeaderBody(200, results, "text/html",
			HTML.getTemplate(this, "admin_publishwizard_3applet.html",
				new String[] { "PASSTHROUGH", "PAGENAME", "TEMPLATEAPPLIESTO", "TEMPLATESINIT", 
											"CHOSENINIT", "APPLETCONFIGOPTIONS", "APPLETCONFIGCOMMENTSTART", "APPLETCONFIGCOMMENTEND" },
				new String[] 
				{
					getPassThrough(postParams, new String[] { "step" }),
					applyString,
					(pluginMask > 0 ? pluginMask + "" : "0"),
					initTemplateJS.toString(),
					chosenTemplates.toString(),
					appletConfigsOptions.toString(),
					(currentPlugin == null ? "<!--" : ""),
					(currentPlugin == null ? "-->" : "")
				}));
	}
	
	private static void addChosen(StringBuffer sb, KeyValueLine postParams, IPlugin plugin, 
								boolean clear)
	{
		String pluginName = (plugin == null ? "Page" : plugin.getShortDisplayName());
		short pluginMask = (plugin == null ? 0 : plugin.getDatabaseMask());
		String chosen = (clear ? null : postParams.get("template" + pluginMask));
		
		PublishTemplate template = (chosen == null ? null : Boot.getPublishTemplates().getPublishTemplate(chosen));
		if (template != null)
		{
			sb.append("addChosen('" + pluginName + "', '" + template.getName() + "', " + 
					"'/testspeed.gif', " + pluginMask + ", true);");
		}
		else
		{
			sb.append("addChosen('" + pluginName + "', '[Not yet chosen]', " + 
					"'/testspeed.gif', " + pluginMask + ", false);");
		}
	}
	
	private int doPublishWizardStep4RA(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		Agent chosenAgent = null;
		try { chosenAgent = Boot.getAgents(false).getAgent(postParams.get("agentid")); }
		catch (Exception e) {}
		
		String serverUrl = getHostHeader();
		
		boolean hideAppletCommentOut = (chosenAgent == null);
		
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_4ra.html",
				new String[] { "PASSTHROUGH", "TESTSPECID", "SERVERURL", 
								"PAGENAMECOMMENTSTART", "PAGENAMECOMMENTEND" },
				new String[] 
				{
					getPassThrough(postParams, new String[] { "step" }),
					"" + testSpecId,
					serverUrl,
					(hideAppletCommentOut ? "" : "<!--"),
					(hideAppletCommentOut ? "" : "-->")
				}));
	}
	
	private int doPublishWizardStep4Applet(Vector results, KeyValueLine postParams)
	{
		int testSpecId = (int) postParams.get("testspecid", -2L);
		String serverUrl = getHostHeader();

		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishwizard_4applet.html",
				new String[] { "PASSTHROUGH", "TESTSPECID", "SERVERURL" },
				new String[] 
				{
					getPassThrough(postParams, new String[] { "step" }),
					"" + testSpecId,
					serverUrl
				}));
	}
	
	private int doPublishWizardStep5(Vector results, KeyValueLine postParams)
	{
		Publications publications = Boot.getPublications(true);
		
		// Look up if a publication exists with this name
		//-----------------------------------------------
		boolean servelocal = !("no".equals(postParams.get("servelocal", "").toLowerCase()));
		String url = postParams.get("url", "").toLowerCase().replace(' ', '_');
		String error = null;
		
		if (servelocal && publications.getPublicationAtURL(url) != null)
		{
			if (!"yes".equals(postParams.get("confirmoverwrite")))
			{
				return sendHeaderBody(200, results, "text/html", 
					HTML.getTemplate(this, "admin_publishwizard_5overwrite.html",
						new String[] { "URL", "PASSTHROUGH" },
						new String[] { HTML.xsssafe(url, "txt"), getPassThrough(postParams, new String[] { "step" }) }));
			}
		}
		
		// Actually create the publication
		//--------------------------------
		String id = new Random().nextLong() + "";
		
		if (!publications.createPublicationFromWeb(postParams, url, 
			"yes".equals(postParams.get("rootredir"))))
		{
			error = "Another user is currently creating the same publication";
		}
		else
		{
			m_session.data.put("publish-"+id, publications);
		}
		
		if (error != null)
		{
			return sendHeaderBody(200, results, "text/html", 
				HTML.getTemplate(this, "admin_publishwizard_5error.html",
					new String[] { "URL", "PASSTHROUGH", "ERROR" },
					new String[] { HTML.xsssafe(url, "txt"), getPassThrough(postParams, new String[] { "step" }), error }));
		}
		
		// Otherwise, send the user to the 'wait' page while we build the publication
		//----------------------------------------------------------------------------
		boolean ra = "ra".equals(postParams.get("type", "-").toLowerCase());
		
		return sendRedirect(results, webDir()+"/admin/publishcomplete?id="+id+
									"&url="+URLEncoder.encode(url)+
									"&servelocal="+(servelocal ? "yes" : "no")+
									"&ra=" + (ra ? "yes" : "no"));
	}
	
	private int doPublishWizardComplete(Vector results, KeyValueLine postParams)
	{
		String id = postParams.get("id");
		boolean servelocal = !("no".equals(postParams.get("servelocal", "").toLowerCase()));
		boolean ra = !("no".equals(postParams.get("ra", "").toLowerCase()));
		String url = postParams.get("url", "").toLowerCase().replace(' ', '_');
		
		Publications publications = (Publications) m_session.data.get("publish-"+id);
		if (publications == null) return sendNotFound(results);
		
		if (!publications.isCreateComplete())
		{
			return sendHeaderBody(200, results, "text/html", 
				HTML.getTemplate(this, "admin_publishwizardcomplete_wait.html"));
		}
		
		//-----------------------------
		// Creation has finished
		
		String error = publications.getCreateError();
		String hostHeader = getHostHeader();
		
		if (error != null)
		{
			// We got an error
			//----------------
			return sendHeaderBody(200, results, "text/html",
				HTML.getTemplate(this, "admin_publishwizardcomplete_error.html",
					new String[] { "URL", "PASSTHROUGH", "ERROR" },
					new String[] { HTML.xsssafe(url, "txt"), getPassThrough(postParams, new String[] { "step" }), error }));
		}
		else
		{
			// Successful, so generate what we need
			//-------------------------------------
			File pageFile = publications.getCreatePageFile();
			return sendHeaderBody(200, results, "text/html",
				HTML.getTemplate(this, "admin_publishwizard_5.html",
					new String[] 
					{	
						"PAGEURL", "PAGETYPE", "PAGEURLCOMMENTSTART", "PAGEURLCOMMENTEND",
						"PUBLICATIONID", "NOPAGEFILECOMMENTSTART", 
							"NOPAGEFILECOMMENTEND", "PAGEFILE" 
					},
					new String[] 
					{
						HTML.xsssafe("http://" + hostHeader + "/" + url, "fv"),
						(ra ? "Remote Agent Download Page" : "Connection Test Page"),
						(servelocal ? "" : "<!--"),
						(servelocal ? "" : "-->"),
						"" + publications.getCreatePubId(),
						(pageFile == null ? "<!--" : ""),
						(pageFile == null ? "-->" : ""),
						HTML.xsssafe(pageFile + "", "txt")
					}));
		}
	}
	
	private static String getPassThrough(KeyValueLine params, String[] dontInclude)
	{
		Enumeration enumx = (params == null ? null : params.keys());
		StringBuffer sb = new StringBuffer();
		while (enumx != null && enumx.hasMoreElements())
		{
			String key = enumx.nextElement().toString();
			
			boolean okToAdd = true;
			for (int i=0; okToAdd && dontInclude != null && i<dontInclude.length; i++)
			{
				if (key.equalsIgnoreCase(dontInclude[i])) okToAdd = false;
			}
			
			if (okToAdd) 
			{
				sb.append((sb.length() > 0 ? "&" : "") + 
								URLEncoder.encode(key) + "=" + 
								URLEncoder.encode(params.get(key)));
			}
		}
		
		return sb.toString();
	}
	
	private int doPublishToExisting(Vector results, KeyValueLine getParams)
	{
		StringBuffer selConfigBuff = new StringBuffer("<select name=\"appletconfig\" id=\"appletconfig\">");
		
		String[] appletConfigs = AppletConfig.getConfigs();
		for (int i=0; appletConfigs != null && i<appletConfigs.length; i++)
		{
			String sSel = ("default".equals(appletConfigs[i]) ? " selected" : "");
			selConfigBuff.append("<option value=\""+appletConfigs[i]+"\""+sSel+">"+appletConfigs[i]+"</option>");
		}
		selConfigBuff.append("</select>");
		
		// ------------
		
		StringBuffer selTestBuff = new StringBuffer("<select name=\"testconfig\" id=\"testconfig\">");
		TestSpec[] testSpecs = Boot.getTestSpecs(false).getTestSpecs(false, false);
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		
		boolean defaultSelected = true;
		for (int i=0; plugins != null && i<plugins.length; i++)
		{
			String sSel = (defaultSelected ? " selected" : "");
			if (plugins[i].isAppletTestable())
			{
				selTestBuff.append("<option value=\"-"+plugins[i].getDatabaseMask()+"\""+sSel+">"
					+plugins[i].getShortDisplayName()+"</option>");
				defaultSelected = false;
			}
		}
		for (int i=0; testSpecs != null && i<testSpecs.length; i++)
		{
			selTestBuff.append("<option value=\""+testSpecs[i].getTestSpecId()+"\">"
				+testSpecs[i].getFriendlyName()+"</option>");
		}
		selTestBuff.append("</select>");
		
		// ------------
		
		
		String hostHeader = getHeaderValue("Host");
		if (hostHeader == null)
		{
			hostHeader = m_server.getBindAddress();
		}
		if (hostHeader == null || "any/all".equals(hostHeader))
		{
			hostHeader = "127.0.0.1"; // fallback
		}
		
		return sendHeaderBody(200, results, "text/html", 
			HTML.getTemplate(this, "admin_publishtoexisting.html",
				new String[] { "APPLETCONFIGSELECT", "TESTSELECT", "CODEBASE" },
				new String[] { selConfigBuff.toString(), selTestBuff.toString(), hostHeader } ));
	}

	private int doPublishZipDownload(Vector results, String path, KeyValueLine getParams)
	{
		int startPos = (webDir() + "/admin/publishdownload/").length(); 
		String relPath = path.substring(startPos);
		
		int slashPos = relPath.indexOf('/');
		String pubId = (slashPos <= 0 ? null : relPath.substring(0, slashPos));
		
		Publication pub = (pubId == null ? null : Boot.getPublications(false).getPublication(pubId));
		byte[] data = (pub == null ? null : pub.getZipData(getHostHeader(true)));
		
		if (data == null) return sendNotFound(results);
		
		return sendHeaderBody(200, results, "application/zip", data);
	}

    private int doGetPublishedPages(Vector headers, KeyValueLine args) {
        int type = Util.parseInt(args.get("type"), 0);

        String rtaid = args.get("rtaId");
        if (rtaid != null)
            type = Publication.TYPE_RA;

        StringBuffer htmlText = new StringBuffer();

        Publication[] publications = Boot.getPublications(false).getPublications();
        // Sort them
        Util.sortMCSObject(publications);
        for (int i = 0; i < publications.length; i++) {
            int theType = publications[i].getType();
            String raid = publications[i].getRAAgentId();
            if (type == 0 || type == theType) {
                if (rtaid == null || rtaid.equals(raid)) {
                    if (htmlText.length() == 0) {
                        // This is the first one.
                        htmlText.append("<table cellspacing=\"0\" class=\"pubstable\">\r\n");
                        htmlText.append("<tr><td class=\"tablehead\">Page Link</td><td class=\"tablehead\">Page Name</td><td class=\"tablehead\">Type</td><td class=\"tablehead\">Connection Test</td><td class=\"tablehead\">Configuration</td><td class=\"tablehead\">&nbsp;</td></tr>\r\n");
                    }
                    htmlText.append("<tr>");
                    String url = publications[i].getUrl();
                    if (url != null && !url.startsWith("/"))
                        url = "/" + url;
                    String linkText = null;
                    if (url != null)
                        linkText = "<a href=\"" + (url.startsWith(webDir()) ? "" : webDir()) + url + "\">" + url + "</a>";
                    else
                        linkText = "Third party server <span style=\"font-size: 0.8em;\">[<a href=\"" + webDir() + "/admin/publishdownload/" + publications[i].getPublicationId() + "/publish.zip\">Download</a>]</span>";

                    String testSpecText = "-";
                    int testSpecId = publications[i].getTestSpecId();
                    if (testSpecId > 0) {
                        // This is a single test
                        try {
                            testSpecText = "<a href=\"/myspeed/admin/testmodify?testid=" + testSpecId + "\">" + Boot.getTestSpecs(false).getTestSpec(testSpecId).getFriendlyName() + "</a>";
                        } catch (Exception e) {
                        }
                    } else if (testSpecId == 0) {
                        testSpecText = "All Available Tests";
                    } else {
                        // This is an integrated test.
                        try {
                            testSpecText = Boot.getPlugins().getPlugin((short) (-testSpecId)).getShortDisplayName();
                        } catch (Exception e) {
                        }
                    }

                    String configText = "-";
                    if (theType == Publication.TYPE_APPLET) {
                        // On Page
                        String configName = publications[i].getAppletConfig();
                        if (configName == null)
                            configName = publications[i].getName();
                        if (configName != null) {
                            configText = "<a href=\"/myspeed/admin/appletconfig?config=" + configName + "&returnto=" + webDir() + "/admin/publishedpages\">" + configName + "</a>";
                        }
                    } else {
                        // Remote Agent.
                        String theRAId = publications[i].getRAAgentId();
                        String agentText = "-";
                        try {
                            agentText = Boot.getAgents(false).getAgent(theRAId).getFriendlyName();
                        } catch (Exception e) {
                        }
                        configText = "<a href=\"/myspeed/admin/rtachangeworkload?rtaid=" + theRAId + "\">" + agentText + "</a>";
                    }

                    htmlText.append("<td class=\"tablecell\">" + linkText + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + publications[i].getName() + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + (theType == Publication.TYPE_RA ? "Remote Agent" : "On Web Page") + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + testSpecText + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + configText + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + "[<a href=\"javascript:deletePublishedPage('" + publications[i].getPublicationId() + "');\">delete</a>]" + "</td>");
                    htmlText.append("</tr>");
                }
            }
        }

        if (htmlText.length() > 0) {
            htmlText.append("</table>");
        } else {
            htmlText.append("No web pages have been published");
        }
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_publishedpages.html", new String[] { "PAGESTABLE" }, new String[] { htmlText.toString() }));
    }


    private int doDeletePublishedPage(Vector headers, KeyValueLine args) {
        Publications publications = Boot.getPublications(true);

        String url = args.get("url");
        if (url != null) {
            publications.deletePublicationAtURL(url);
            // Also delete the same URL without its leading "/".
            if (url.startsWith("/")) {
                url = url.substring(1);
                publications.deletePublicationAtURL(url);
            }
        }
        String pubid = args.get("pubid");
        if (pubid != null) {
            publications.deletePublication(pubid);
        }
        return sendRedirect(headers, publications.save(m_session, webDir() + "/admin/publishedpages", webDir() + "/admin/publishedpages").redirect);
    }


    private int doGetAppletConfig(Vector headers, KeyValueLine args) {
        String configName = args.get("config", "default");
        String returnTo = args.get("returnto", "");

        if (!AppletConfig.isValidConfig(configName))
            return sendNotFound(headers);
        // configName is validated from here on.

        AppletConfig ac = new AppletConfig(new File(Boot.wwwDir(), configName + ".bin"));
        ac.load(true); // Also load defaults.

        MyVector[] htmlFields = ac.getHTMLFields();
        int testspecid = 0;
        try {
            testspecid = Integer.parseInt(ac.get("testspecid"));
        } catch (Exception e) {
        }

        htmlFields[0].add("CONFIG");
        htmlFields[1].add(configName);
        htmlFields[0].add("RETURNTO");
        htmlFields[1].add(returnTo);
        htmlFields[0].add("TESTSPECSELECTOR");
        htmlFields[1].add(getTestSpecSelector(testspecid));

        // Do the encode on the values.
        String values[] = htmlFields[1].toStrings();
        for (int i = 0; values != null && i < values.length; i++)
            values[i] = Util.unicodeToWebString(values[i]);
        String names[] = htmlFields[0].toStrings();

        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_appletconfig.html", names, values, new String[] { "PLUGINSJAVASCRIPTDATA", "PLUGINSSETTINGS", "PLUGINSINIT", "PLUGINSJAVASCRIPT" }));
    }


    private int doPostAppletConfig(Vector headers, KeyValueLine args) {
        String configName = args.get("config", "default");

        if (!AppletConfig.isValidConfig(configName))
            return sendNotFound(headers);

        AppletConfig ac = new AppletConfig(new File(Boot.wwwDir(), configName + ".bin"));
        ac.load(true); // Load settings and get the defaults.

        // Make sure we use default values for the switches (because the ones with
        // the checkboxes will not be set because unchecked options are never returned.
        AppletConfigField[] fields = AppletConfig.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].datatype == AppletConfigField.TYPE_YESNO)
                ac.set(fields[i].iname, "no");
        }

        // Set all the fields we are given.
        Enumeration e = args.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (!key.equals("config"))
                ac.set(key, Util.webStringToUnicode(args.get(key)));
        }

        // Save them.
        ac.save();

        // Think about where to go.
        String returnTo = args.get("returnto");
        if (returnTo == null || returnTo.trim().length() == 0)
            returnTo = webDir() + "/admin/appletconfigselect";
        return sendRedirect(headers, returnTo);
    }


    private int doAppletConfigSelect(Vector headers, KeyValueLine args) {
        StringBuffer selectOptions = new StringBuffer();
        StringBuffer configsTable = new StringBuffer();

        String[] configs = AppletConfig.getConfigs();
        configsTable.append("<table>");
        for (int i = 0; i < configs.length; i++) {
            selectOptions.append("<option value=\"" + configs[i] + "\">" + configs[i] + "</option>\r\n");
            configsTable.append("<tr><td>" + configs[i] + "</td><td>(<a href=\"" + webDir() + "/admin/appletconfig?config=" + configs[i] + "\">modify</a>)");
            if (!"default".equals(configs[i])) { // Can never delete default.
                configsTable.append(" (<a href=\"" + webDir() + "/admin/deleteconfig?config=" + configs[i] + "\">delete</a>)");
                String url = Boot.getPublishedConfigs(false).getUrlFromConfig(configs[i]);
                if (url == null) {
                    configsTable.append(" (<a href=\"" + webDir() + "/admin/appletconfigpublish?config=" + configs[i] + "\">create web page</a>)");
                } else {
                    configsTable.append(" (available at <a href=\"" + webDir() + "/test/" + url + "\">/myspeed/test/" + url + "</a> - <a href=\"" + webDir() + "/admin/deleteappletconfigpublish?url=" + URLEncoder.encode(url) + "\">remove page</a>)");
                }
                configsTable.append("</td></tr>\r\n");
            }
        }
        configsTable.append("</table>");

        String hostname = getHeaderValue("Host");
        if (hostname == null)
            hostname = m_server.getBindAddress();
        if (hostname == null || "any/all".equals(hostname))
            hostname = "127.0.0.1";

        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_appletconfigselect.html", new String[] { "CONFIGSOPTIONS", "CONFIGSTABLE", "CODEBASE" }, new String[] { selectOptions.toString(), configsTable.toString(), hostname }));
    }


    /**
     * Renders a pie chart image from the request parameters.
    */
    private int doCreatePieChart(Vector headers, KeyValueLine args) {
        String tempOption = null;
        String widthText = args.get("wd");
        String heightText = args.get("ht");
        String valsText = args.get("vals");
        String colsText = args.get("cols");

        if (widthText == null || heightText == null || valsText == null || colsText == null)
            return sendNotFound(headers);

        int width = -1;
        int height = -1;
        int[] vals = null;
        Color[] cols = null;

        try {
            width = Integer.parseInt(widthText);
        } catch (Exception e) {
        }
        try {
            height = Integer.parseInt(heightText);
        } catch (Exception e) {
        }
        if (width <= 0 || height <= 0)
            return sendNotFound(headers);

        StringTokenizer st = new StringTokenizer(valsText, ",");
        vals = new int[st.countTokens()];
        for (int i = 0; st.hasMoreTokens();) {
            tempOption = st.nextToken();
            int v = -1;
            try {
                v = Integer.parseInt(tempOption);
            } catch (Exception e) {
                return sendNotFound(headers);
            }
            if (v < 0)
                v = 0;
            vals[i++] = v;
        }

        st = new StringTokenizer(colsText, ",");
        cols = new Color[st.countTokens()];
        for (int i = 0; st.hasMoreTokens();) {
            tempOption = st.nextToken();
            Color c = null;
            try {
                c = Color.decode(tempOption);
            } catch (Exception e) {
                return sendNotFound(headers);
            }
            cols[i++] = c;
        }

        if (cols.length < vals.length)
            return sendNotFound(headers);

        byte[] pic = ChartFactory.createPieChart(vals, cols, Color.black, new Dimension(width, height));

        if (pic == null)
            return sendNotFound(headers);
        return sendHeaderBody(200, headers, "image/gif", pic);
    }


    private int doAppletNewConfig(Vector headers, KeyValueLine args) {
        String name = args.get("name");
        String basedOn = args.get("basedon");

        if (name == null || "".equals(name))
            return doErrorPage(headers, "Please specify a name for the new configuration", webDir() + "/admin/appletconfigselect");

        if ("--new".equals(basedOn))
            basedOn = null;

        // Scrape off bad characters.
        char[] nameChars = name.toLowerCase().toCharArray();
        for (int i = 0; i < nameChars.length; i++) {
            if (!Character.isLetterOrDigit(nameChars[i]) && nameChars[i] != '_')
                nameChars[i] = '_';
        }
        name = new String(nameChars, 0, Math.min(20, nameChars.length));

        String errorMessage = AppletConfig.addConfig(name, basedOn);
        if (errorMessage != null)
            return doErrorPage(headers, errorMessage, webDir() + "/admin/appletconfigselect");

        return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
    }


    private int doAppletDeleteConfig(Vector headers, KeyValueLine args) {
        String config = args.get("config");
        if (config == null || "default".equals(config))
            return sendNotFound(headers);
        if ("yes".equals(args.get("confirm"))) {
            // We do the delete.
            AppletConfig.deleteConfig(config);
            return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
        }
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_deleteconfig.html", new String[] { "CONFIGNAME" }, new String[] { config }));
    }


    private int doGetAppletConfigPublish(Vector headers, KeyValueLine args) {
        String configName = args.get("config");
        String serverURL = "http://" + getHostHeader();
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_appletconfigpublish.html", new String[] { "CONFIGNAME", "SERVERURL" }, new String[] { configName, serverURL }));
    }


    private int doPostAppletConfigPublish(Vector headers, KeyValueLine cookies, KeyValueLine args) {
        String configName = args.get("config");
        String url = args.get("url");
        if (configName == null || url == null || configName.length() == 0 || url.length() == 0)
            return sendNotFound(headers);
        PublishedConfigs cfgs = Boot.getPublishedConfigs(true);
        if (cfgs.setUrlForConfig(url, configName)) {
            return sendRedirect(headers, cfgs.save(m_session, webDir() + "/admin/appletconfigpublish?config=" + configName, webDir() + "/admin/appletconfigselect").redirect);
        }
        return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
    }


    private int doDeleteAppletConfigPublish(Vector headers, KeyValueLine args) {
        String url = args.get("url");
        if (url == null || url.length() == 0)
            return sendNotFound(headers);
        PublishedConfigs cfgs = Boot.getPublishedConfigs(true);
        if (cfgs.removeUrlForConfig(url)) {
            return sendRedirect(headers, cfgs.save(m_session, webDir() + "/admin/appletconfigselect", webDir() + "/admin/appletconfigselect").redirect);
        }
        return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
    }


    /**
     * Serves the page of a published config, or the plugin selection page,
     * depending on what the request URL looks like.
    */
    private int doPublishedApplet(Vector headers, String url, KeyValueLine args) {
        // Take the part after "/test/".
        String searchFor = "/test/";
        int x = url.indexOf(searchFor);
        String path = (x < 0 ? null : url.substring(x + searchFor.length()));
        String configName = (path == null ? null : Boot.getPublishedConfigs(false).getConfigFromUrl(path));

        if ("setplugins".equals(path)) {
            String plugins = args.get("plugins");
            return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "test_setplugins.html", new String[] { "PLUGINS" }, new String[] { plugins }));
        } else if (configName == null) {
            return sendNotFound(headers);
        } else {
            return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "applet.html", new String[] { "CONFIGNAME" }, new String[] { configName }));
        }
    }

    // SQL:
    /**
     * Lists all sqlconfigs.
    */
    private int doSQLSelect(Vector headers, KeyValueLine args) {
        if (!Boot.isLicenseSQL()) {
            return sendRedirect(headers, webDir() + "/admin/notlicensed?feature=sql");
        }
        SQLConfigs.tryLoadSQLDrivers();
        StringBuffer configHTMLText = new StringBuffer();

        SQLConfig[] sqlConfigs = Boot.getSQLConfigs(false).getSQLConfigs();
        IPlugin[] plugins = Boot.getPlugins().getPlugins();

        int goodPlugins = 0;
        for (int j = 0; plugins != null && j < plugins.length; j++) {
            if (plugins[j].isEnabled())
                goodPlugins++;
        }

        configHTMLText.append("<table cellspacing=\"0\" style=\"border-collapse: collapse;\">");
        configHTMLText.append("<tr>\r\n");
        configHTMLText.append("<td colspan=\"2\" rowspan=\"2\" style=\"font-weight: bolder; border: 1px solid #666666; padding: 0.5em 1.0em 0.5em 0.5em;\">Profile Name</td>\r\n");
        configHTMLText.append("<td rowspan=\"2\" style=\"font-weight: bolder; border: 1px solid #666666; border-right: 3px solid #666666; padding: 0.5em 1.0em 0.5em 1.0em;\">Auto Run</td>\r\n");
        configHTMLText.append("<td colspan=\"" + goodPlugins + "\" style=\"border: 1px solid #666666; border-bottom: 1px solid #cccccc; border-left: 3px solid #666666; font-size: 0.9em; text-align: center; color: #666666;\">Applies to plugins:</td>");
        configHTMLText.append("</tr>\r\n");
        configHTMLText.append("<tr>\r\n");
        {
            for (int j = 0; plugins != null && j < plugins.length; j++) {
                if (plugins[j].isEnabled())
                    configHTMLText.append("<td style=\"color: #666666; font-weight: bolder; border: 1px solid #666666; border-top: 1px solid #cccccc; text-align: center; padding: 0.5em 1.0em 0.5em 1.0em;\">" + plugins[j].getShortDisplayName() + "</td>");
            }
        }
        configHTMLText.append("</tr>\r\n");
        for (int i = 0; i < sqlConfigs.length; i++) {
            String sqlName = sqlConfigs[i].getSQLConfigId();
            String sqlFriendlyName = sqlConfigs[i].getFriendlyName();
            configHTMLText.append("<tr>\r\n");
            configHTMLText.append("<td style=\"border: 1px solid #666666; border-right: none; padding: 0.5em 1.0em 0.5em 1.0em;\">" + HTML.xsssafe(sqlFriendlyName, "txt") + "</td>\r\n");
            configHTMLText.append("<td style=\"border: 1px solid #666666; border-left: none; padding: 0.5em 1.0em 0.5em 1.0em; font-size: 0.8em;\">" + "[<a href=\"" + webDir() + "/admin/sql?id=" + sqlName + "\">modify</a>] [<a href=\"javascript:deleteSQL('" + sqlName + "','" + HTML.xsssafe(sqlFriendlyName, "jsstr") + "')\">delete</a>]" + "</td>\r\n");
            configHTMLText.append("<td style=\"border: 1px solid #666666; border-right: 3px solid #666666; text-align: center;\">" + (sqlConfigs[i].isAutoRun() ? "<img src=\"/myspeed/checkmark.gif\"/>" : "-") + "</td>\r\n");
            for (int j = 0; plugins != null && j < plugins.length; j++) {
                if (plugins[j].isEnabled()) {
                    boolean hasCommands = (sqlConfigs[i].getCommands() != null && sqlConfigs[i].appliesToPlugin(plugins[j].getName()));
                    configHTMLText.append("<td style=\"border: 1px solid #666666; text-align: center;\">" + (hasCommands ? "<img src=\"/myspeed/checkmark.gif\"/>" : "-") + "</td>");
                }
            }
            configHTMLText.append("</tr>\r\n");
        }
        configHTMLText.append("</table>");
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_sqlselect.html", new String[] { "SQLCONFIGSTABLE", "MYSQLSUPPORTDISPLAY", "MSSQLSUPPORTDISPLAY" }, new String[] { configHTMLText.toString(), (SQLConfigs.isMySQLDriverLoaded() ? "none" : "block"), (SQLConfigs.isMSSQLDriverLoaded() ? "none" : "block") }));
    }


    private int doNewSQL(Vector headers, KeyValueLine args) {
        if (!Boot.isLicenseSQL()) {
            return sendRedirect(headers, webDir() + "/admin/notlicensed?feature=sql");
        }
        String name = args.get("name");

        SQLConfigs configs = Boot.getSQLConfigs(true);

        SQLConfig sqlConfig = configs.createSQLConfig(name == null ? "New SQL Configuration" : name);
        if (sqlConfig != null) {
            return sendRedirect(headers, configs.save(m_session, webDir() + "/admin/sqlselect", webDir() + "/admin/sql?id=" + sqlConfig.getSQLConfigId()).redirect);
        }
        return sendRedirect(headers, webDir() + "/admin/sqlselect");
    }

    private int doGetSQL(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseSQL())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=sql");
        String id = kvl.get("id");
        SQLConfig sqlconfig = id == null ? null : Boot.getSQLConfigs(false).getSQLConfig(id);
        if (sqlconfig == null)
            return sendRedirect(writers, "/myspeed/admin/sqlselect");

        String description = sqlconfig.getDescription();
        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("SQLFIELDS");
        values.addElement(getFieldExpressionVars());
        names.addElement("SQLID");
        values.addElement(sqlconfig.getSQLConfigId());
        names.addElement("SQLDATABASENAME");
        values.addElement(HTML.xsssafe(sqlconfig.getDatabaseName(), "fv"));
        names.addElement("SQLFRIENDLYNAME");
        values.addElement(HTML.xsssafe(sqlconfig.getFriendlyName(), "fv"));
        names.addElement("SQLDESCRIPTION");
        values.addElement((description != null) ? ("<div class=\"sqldesc\">" + description + "</div>") : "");
        names.addElement("SQLSERVER");
        values.addElement(HTML.xsssafe(sqlconfig.getServer(), "fv"));
        names.addElement("SQLPORT");
        values.addElement("" + sqlconfig.getPort());
        names.addElement("SQLUSER");
        values.addElement(HTML.xsssafe(sqlconfig.getUsername(), "fv"));
        names.addElement("SQLPASS");
        values.addElement(escapeHtml(sqlconfig.getPassword()));
        names.addElement("SQLTRUSTEDCHECKED");
        values.addElement(sqlconfig.isTrustedConnection() ? " checked" : "");
        names.addElement("SQLSSLCHECKED");
        values.addElement(sqlconfig.isSSL() ? " checked" : "");
        String cacertks = INI.getSSLCAKeystore();
        String cacertpass = INI.getSSLCAKeystorePass();
        String clientcertks = INI.getSSLClientKeystore();
        String clientcertpass = INI.getSSLClientKeystorePass();
        names.addElement("SQLSSLCACERT");          values.addElement(cacertks == null ? "" : HTML.xsssafe(cacertks, "fv"));
        names.addElement("SQLSSLCACERTPASS");      values.addElement(cacertpass == null ? "" : escapeHtml(cacertpass));
        names.addElement("SQLSSLCLIENTCERT");      values.addElement(clientcertks == null ? "" : HTML.xsssafe(clientcertks, "fv"));
        names.addElement("SQLSSLCLIENTCERTPASS");  values.addElement(clientcertpass == null ? "" : escapeHtml(clientcertpass));
        names.addElement("SQLAUTORUNCHECKED");
        values.addElement(sqlconfig.isAutoRun() ? " checked" : "");

        // type 1 is MySQL, type 2 is Microsoft SQL
        int type = sqlconfig.getType();
        names.addElement("SQLTYPESELECT");
        values.addElement(
                "<select name=\"sqltype\" id=\"sqltype\" onChange=\"changedServerType(true)\">"
                + "<option value=\"1\"" + ((type == SQLConfig.TYPE_MYSQL) ? " selected" : "") + ">MySQL</option>"
                + "<option value=\"2\"" + ((type == SQLConfig.TYPE_MSSQL) ? " selected" : "") + ">Microsoft SQL</option>"
                + "</select>");

        String commands = sqlconfig.getCommands();
        names.addElement("SQLCOMMANDS");
        values.addElement(commands != null ? commands : "");

        String html = HTML.getTemplate(this, "admin_sql.html", (String[]) Util.renderVector(names, String.class), (String[]) Util.renderVector(values, String.class));
        return sendHeaderBody(200, writers, "text/html", html);
    }

    private static String getFieldExpressionVars()
    {
        StringBuffer buf = new StringBuffer();
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        for (int i = 0; (plugins != null) && (i < plugins.length); i++)
        {
            if (!plugins[i].isEnabled())
                continue;
            String pluginupper = plugins[i].getName().toUpperCase();
            buf.append("<i>" + plugins[i].getShortDisplayName() + "</i>");
            buf.append("<ul style=\"margin-bottom: 0.7em;\">");
            DatabaseField[] sdf = plugins[i].getAllDatabaseFields();
            for (int j = 0; (sdf != null) && (j < sdf.length); j++)
            {
                buf.append("<li>");
                buf.append("<b>" + "%" + pluginupper + "." + sdf[j].iname.toUpperCase() + "%" + "</b>" + " - " + sdf[j].description);
                buf.append("</li>");
            }
            buf.append("</ul>");
        }

        return buf.toString();
    }

    private int doPostSQL(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseSQL())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=sql");
        SQLConfigs sqlconfigs = Boot.getSQLConfigs(true);
        String id = kvl.get("id");
        SQLConfig sqlconfig = id == null ? null : sqlconfigs.getSQLConfig(id);
        if (sqlconfig == null)
            return sendNotFound(writers);

        int type = (int)kvl.get("sqltype", sqlconfig.getType());

        sqlconfig.setFriendlyName(kvl.get("sqlfriendlyname", sqlconfig.getFriendlyName()));
        sqlconfig.setDatabaseName(kvl.get("sqldatabasename", sqlconfig.getDatabaseName()));
        sqlconfig.setServer(kvl.get("sqlserver", sqlconfig.getServer()));
        sqlconfig.setPort((int)kvl.get("sqlport", sqlconfig.getPort()));
        sqlconfig.setType(type);
        sqlconfig.setUsername(kvl.get("sqluser", sqlconfig.getUsername()));
        sqlconfig.setPassword(kvl.get("sqlpass", sqlconfig.getPassword()));
        sqlconfig.setAutoRun("yes".equals(kvl.get("sqlautorun", "no")));
        sqlconfig.setTrustedConnection("yes".equals(kvl.get("sqltrusted", "no")));
        sqlconfig.setSSL("yes".equals(kvl.get("sqlssl", "no")));
        sqlconfig.setCommands(kvl.get("sqlcommands", sqlconfig.getCommands()));

        // SSL keystores only apply to MySQL (type 1)
        if (sqlconfig.isSSL() && (type == SQLConfig.TYPE_MYSQL))
        {
            String s = kvl.get("sqlsslcacert", INI.getSSLCAKeystore());
            if (s != null) INI.setSSLCAKeystore(s);
            s = kvl.get("sqlsslcacertpass", INI.getSSLCAKeystorePass());
            if (s != null) INI.setSSLCAKeystorePass(s);
            s = kvl.get("sqlsslclientcert", INI.getSSLClientKeystore());
            if (s != null) INI.setSSLClientKeystore(s);
            s = kvl.get("sqlsslclientcertpass", INI.getSSLClientKeystorePass());
            if (s != null) INI.setSSLClientKeystorePass(s);
        }

        return sendRedirect(writers, sqlconfigs.save(m_session, webDir() + "/admin/sql?id=" + id, webDir() + "/admin/sqlselect").redirect);
    }

    private int doDeleteSQL(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseSQL())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=sql");

        String id = kvl.get("id");
        if (id != null)
        {
            SQLConfigs sqlconfigs = Boot.getSQLConfigs(true);
            if (sqlconfigs.deleteSQLConfig(id))
            {
                return sendRedirect(writers, sqlconfigs.save(m_session, webDir() + "/admin/sqlselect", webDir() + "/admin/sqlselect").redirect);
            }
        }
        return sendRedirect(writers, "/myspeed/admin/sqlselect");
    }



       private int doIpAliasList(Vector writers, KeyValueLine kvl)
        {

            StringBuffer buf = new StringBuffer();

            IPAlias[] aliases = Boot.getIPALIASes(false).getIpAliases();

            buf.append("<table id=\"aliastable\" cellspacing=\"0\" class=\"sortable\" cellpadding=\"5\" border=\"1\">\r\n");
            buf.append("<tr><td><b>IP Address<b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField1Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField2Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField3Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField4Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField5Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField6Name()) +"</b></td></tr>\r\n");

            for (int i=0; i < aliases.length; i++)
            {
                buf.append("<tr>");
                buf.append("<td align=\"right\">"+escapeHtml(aliases[i].getIp())+"&nbsp;&nbsp;");
                buf.append("<a href=\""+webDir()+"/admin/updateipalias?ipalias="+escapeHtml(aliases[i].getIp())+"\">modify</a>/<a href=\""+webDir()+"/admin/deleteipalias?ipalias="+escapeHtml(aliases[i].getIp())+"\">delete</a>");
                buf.append("</td> <td>"+(("blank".equals(aliases[i].getField1()))?"":escapeHtml(aliases[i].getField1()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField2()))?"":escapeHtml(aliases[i].getField2()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField3()))?"":escapeHtml(aliases[i].getField3()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField4()))?"":escapeHtml(aliases[i].getField4()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField5()))?"":escapeHtml(aliases[i].getField5()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField6()))?"":escapeHtml(aliases[i].getField6()))+"</td></tr>\r\n");
            }
            buf.append("</table>");

            String html = HTML.getTemplate(this,"admin_ipaliasselect.html", new String[] { "IPALIASTABLE" }, new String[] { buf.toString() });

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasAdmin(Vector writers, KeyValueLine kvl)
        {
            String ip = kvl.get("ipalias", null);

            if (ip != null && !IP.isNum(ip))
                return sendHeaderBody(200, writers, "text/html", " specified ip is invalid");

            IPAlias ipalias = null;

            if (ip != null)
                ipalias = Boot.getIPALIASes(false).getIpAliasByIp(ip);

            String html = HTML.getTemplate(this, "admin_ipalias.html", new String[]
                    { "IPALIAS","FIELD1","FIELD2","FIELD3","FIELD4","FIELD5","FIELD6","FIELD1NAME","FIELD2NAME","FIELD3NAME","FIELD4NAME","FIELD5NAME","FIELD6NAME","STATUS" },
                    new String[] {
                    escapeHtml((ipalias == null) ? ip : ipalias.getIp()),
                    ((ipalias == null) || "blank".equals(ipalias.getField1()) ? "" : escapeHtml(ipalias.getField1())),
                    ((ipalias == null) || "blank".equals(ipalias.getField2()) ? "" : escapeHtml(ipalias.getField2())),
                    ((ipalias == null) || "blank".equals(ipalias.getField3()) ? "" : escapeHtml(ipalias.getField3())),
                    ((ipalias == null) || "blank".equals(ipalias.getField4()) ? "" : escapeHtml(ipalias.getField4())),
                    ((ipalias == null) || "blank".equals(ipalias.getField5()) ? "" : escapeHtml(ipalias.getField5())),
                    ((ipalias == null) || "blank".equals(ipalias.getField6()) ? "" : escapeHtml(ipalias.getField6())),
                    escapeHtml(INI.getIPAliasField1Name()),
                    escapeHtml(INI.getIPAliasField2Name()),
                    escapeHtml(INI.getIPAliasField3Name()),
                    escapeHtml(INI.getIPAliasField4Name()),
                    escapeHtml(INI.getIPAliasField5Name()),
                    escapeHtml(INI.getIPAliasField6Name()),
                  (ipalias == null) ? "" : "readonly"
            });

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasDelete(Vector writers, KeyValueLine kvl)
        {
            String ip = kvl.get("ipalias", null);

            if (ip == null)
                return sendHeaderBody(200, writers, "text/html", " no ip for delete specified");
                   else
                   {
                       if(Boot.getIPALIASes(false).getIpAliasByIp(ip) != null)
                       {
                           Boot.getIPALIASes(false).deleteIpAlias(ip);
                           Boot.getIPALIASes(false).doSave();
                       }
                       else
                           return sendHeaderBody(200, writers, "text/html", escapeHtml(ip) +" not found");
                   }

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }


        private int doIpAliasAdminPost(Vector writers, KeyValueLine kvl)
        {
            String ip = kvl.get("ipalias", null);

            if (ip == null)
                return sendHeaderBody(200, writers, "text/html", " no ip for alias specified");

            if (!IP.isNum(ip))
                return sendHeaderBody(200, writers, "text/html", " specified ip is invalid");

            IPAlias ia = Boot.getIPALIASes(false).getIpAliasByIp(ip);

            if (ia == null)
            {
                ia = new IPAlias();
                ia.setIp(ip);
            }

            ia.setField1(kvl.get("field1", "blank"));
            ia.setField2(kvl.get("field2", "blank"));
            ia.setField3(kvl.get("field3", "blank"));
            ia.setField4(kvl.get("field4", "blank"));
            ia.setField5(kvl.get("field5", "blank"));
            ia.setField6(kvl.get("field6", "blank"));

            Boot.getIPALIASes(false).updateIpAlias(ia);
            Boot.getIPALIASes(false).doSave();

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }

        private int doIpAliasGroupGet(Vector writers, KeyValueLine kvl)
        {
            StringBuffer buf = new StringBuffer();
            String tmp;

               tmp = "None";
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField1Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField2Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField3Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField4Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField5Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField6Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

            String html = HTML.getTemplate(this, "admin_ipaliasgroup.html", new String[]
            { "SELECTLIST" }, new String[] { buf.toString() });

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasGroupPost(Vector writers, KeyValueLine kvl)
        {
            INI.setIPAliasGroup(kvl.get("ipaliasgroupby", "None"));
            INI.save();

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }

        private int doIpAliasHeadingsGet(Vector writers, KeyValueLine kvl)
        {
             String html = HTML.getTemplate(this, "admin_ipaliasheadings.html", new String[]
            { "FIELD1NAME","FIELD2NAME","FIELD3NAME","FIELD4NAME","FIELD5NAME","FIELD6NAME" },
            new String[] {escapeHtml(INI.getIPAliasField1Name()), escapeHtml(INI.getIPAliasField2Name()), escapeHtml(INI.getIPAliasField3Name()), escapeHtml(INI.getIPAliasField4Name()), escapeHtml(INI.getIPAliasField5Name()), escapeHtml(INI.getIPAliasField6Name())});

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasHeadingsPost(Vector writers, KeyValueLine kvl)
        {
            INI.setIPAliasField1Name(kvl.get("field1", "blank"));
            INI.setIPAliasField2Name(kvl.get("field2", "blank"));
            INI.setIPAliasField3Name(kvl.get("field3", "blank"));
            INI.setIPAliasField4Name(kvl.get("field4", "blank"));
            INI.setIPAliasField5Name(kvl.get("field5", "blank"));
            INI.setIPAliasField6Name(kvl.get("field6", "blank"));
            INI.save();

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }


    private int doAlertSelect(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        StringBuffer buf = new StringBuffer();

        Alert[] alerts = Boot.getAlerts(false).getAlerts();
        buf.append("<table>");
        for (int i=0; i < alerts.length; i++)
        {
            buf.append("<tr>");
            buf.append("<td>" + HTML.xsssafe(alerts[i].getName(), "txt") + "</td>");
            buf.append("<td>" + "(<a href=\""+webDir()+"/admin/alert?id="+alerts[i].getId()+"\">modify</a>)");
            buf.append(" (<a href=\""+webDir()+"/admin/deletealert?id="+alerts[i].getId()+"\">delete</a>)" + "</td>");
            buf.append("</tr>\r\n");
        }
        buf.append("</table>");

        String html = HTML.getTemplate(this, "admin_alertselect.html", new String[]
                { "ALERTSTABLE" }, new String[] { buf.toString() });

        return sendHeaderBody(200, writers, "text/html", html);
    }

    private int doDeleteAlert(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        int id = -1;
        try { id = Integer.parseInt(kvl.get("id")); } catch (Exception e) { }
        if (id == -1)
            return sendNotFound(writers);
        // If we've confirmed just deleting it.
        else if ("yes".equals(kvl.get("confirm")))
        {
            Alerts alerts = Boot.getAlerts(true);
            alerts.deleteAlert(id);
            return sendRedirect(writers, alerts.save(m_session, webDir() + "/admin/alertselect", webDir() + "/admin/alertselect").redirect);
        }
        else
        {
            Alert alert = Boot.getAlerts(false).getAlertById(id);
            if (alert == null)
                return sendNotFound(writers);

            String html = HTML.getTemplate(this, "admin_deletealert.html", new String[]
                    { "ALERTNAME","ALERTID" }, new String[] { HTML.xsssafe(alert.getName(), "txt"), "" + alert.getId() });

            return sendHeaderBody(200, writers, "text/html", html);
        }
    }

    private int doGetAlert(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        int id = -1;
        try { id = Integer.parseInt(kvl.get("id")); } catch (Exception e) { }
        Alert alert = (id == -1) ? null : Boot.getAlerts(false).getAlertById(id);
        if (alert == null)
            return sendNotFound(writers);

        String[][] variables = alert.getWebSettings();
        String html = HTML.getTemplate(this, "admin_alert.html", variables[0], variables[1], new String[] { "PLUGINSALERTCONFIGTEXT" });

        return sendHeaderBody(200, writers, "text/html", html);
    }

    private int doPostAlert(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        int id = -1;
        try { id = Integer.parseInt(kvl.get("id")); } catch (Exception e) { }
        Alerts alerts = Boot.getAlerts(true);
        Alert alert = (id == -1) ? null : alerts.getAlertById(id);
        if (alert == null)
            return sendNotFound(writers);

        alert.setWebSettings(kvl);

        return sendRedirect(writers, alerts.save(m_session, webDir() + "/admin/alert?id=" + id, webDir() + "/admin/alertselect").redirect);
    }

    private int doAlertFileConfig(Vector writers, KeyValueLine kvl)
    {
        String html = HTML.getTemplate(this, "admin_alert_fileconfig.html", new String[] { "VARIABLES" }, new String[] { getFieldExpressionVars() });

        return sendHeaderBody(200, writers, "text/html", html);
    }
	
	
	
	private int doNewAlert(final Vector inHeaders, final KeyValueLine body) {
		if (!Boot.isLicenseAlerting())
			return sendRedirect(inHeaders, webDir() + "/admin/notlicensed?feature=alerting");
		String alertName = body.get("name");
		
		Alerts alerts = Boot.getAlerts(true);
		Alert result = alerts.createAlert(alertName==null? "New Alert" : alertName);
		if (result==null)
			return sendRedirect(inHeaders, webDir()+ "/admin/alertselect");
		
		return sendRedirect(inHeaders, alerts.save(m_session, webDir()+ "/admin/alertselect", webDir()+ "/admin/alert?id=" + result.getId()).redirect);
	}
	
	private int doGetTestEmail(final Vector inHeaders, final KeyValueLine parseMap) {
		GlobalSettings settings = Boot.getGlobalSettings(false);
		String smtpServer = settings.getAlertMailServer();
		String smtpUser = settings.getAlertMailUser();
		return sendHeaderBody(200, inHeaders, "text/html",
				HTML.getTemplate(this, "admin_testemail.html", 
						new String[]{"SMTPSERVER", "SMTPUSER"},
						new String[]{(smtpServer==null? "<not configured>" : smtpServer), (smtpUser==null? "<not configured>" : smtpUser) }));
	}
	private int doPostTestEmail(final Vector inHeaders, final KeyValueLine args) throws IOException {
		String emailTo = args.get("emailto");
		if (emailTo==null || emailTo.trim().equals(""))
			return sendHeaderBody(200, inHeaders, "text/plain", "ERR/Please enter an email address");
		
		GlobalSettings settings = Boot.getGlobalSettings(false);
		sendHeader(200, inHeaders, -1, "text/plain");
		String rslt = new SendEmail(settings.getAlertMailServer(), settings.isAlertMailServerSecure(), settings.getAlertMailUser(), settings.getAlertMailPassword(), 
                                     new String[]{ emailTo }, null, settings.getAlertMailFrom(), Boot.appName()+" Test Email",
                                     "This email confirms that "+Boot.appName()+" is correctly configured for sending email alerts."+
                                     "\nServer:  " + Boot.appNameEdition() +
                                     "\nVersion: " + Boot.appVer() + " (build " + Boot.build() + ")", 30000).
          doSendEmail();
        Boot.appLog("doPostTestEmail to " + settings.getAlertMailServer() + " rslt=" + (rslt==null ? "OK" : "ERR:" + rslt));

        println(rslt==null ? "OK" : "ERR/" + rslt);
        flushOutput();
		
        // Drain any remaining input, then close the connection
        while (m_in.available() > 0)
        	m_in.read();
        closeSocket();
		
		return 200;
	}
	
	private int doEmailTemplateSelect(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
		
        StringBuffer html = new StringBuffer();
		String[] names = Email.getTemplateNames();
		html.append("<table>");
		for (int i=0; i<names.length; ++i) {
			html.append("<tr><td>"+names[i] + "</td><td>"+ 
                        "(<a href=\""+webDir()+"/admin/emailtemplate?name="+names[i]+"\">modify</a>)");
			if (!"default".equals(names[i]))
				html.append(" (<a href=\""+webDir()+"/admin/deleteemailtemplate?name="+names[i]+"\">delete</a>)</td></tr>\r\n");
		}
		html.append("</table>");
		
		return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_emailtemplateselect.html", 
                                               new String[]{"EMAILSTABLE"}, 
                                               new String[]{html.toString()}));
	}
	private int doDeleteEmailTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(body.get("name"));
        if (name==null)
            return sendNotFound(inHeaders);
        
        String confirm = body.get("confirm");
        if ("yes".equals(confirm) && !"default".equals(name)) {
            Email.deleteTemplate(name);
            
			return sendRedirect(inHeaders, webDir()+ "/admin/emailtemplateselect");
        } else {
            return sendHeaderBody(200, inHeaders, "text/html",
                                  HTML.getTemplate(this, "admin_deleteemailtemplate.html",
                                                   new String[]{"EMAILNAME"}, 
                                                   new String[]{name}));
        }
    }
	private int doGetEmailTemplate(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(parseMap.get("name"));
        return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_emailtemplate.html", 
                                               new String[]{"EMAILNAME", "EMAILTEXT"},
                                               new String[]{name, Email.getTemplate(name)}));
    }
	private int doPostEmailTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        Email.modifyTemplate(Email.toTemplateName(body.get("name")), body.get("text"));
                               
        return sendRedirect(inHeaders, webDir()+ "/admin/emailtemplateselect");
    }
    private int doNewEmailTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String result = Email.toTemplateName(body.get("name"));
        Email.modifyTemplate(result, "");
        
		return sendRedirect(inHeaders, webDir()+ (result == null ? "/admin/emailtemplateselect" : "/admin/emailtemplate?name=" + result));
	}

	private int doSnmpTemplateSelect(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
		
        StringBuffer html = new StringBuffer();
		String[] names = SNMPTrap.getTemplateNames();
		html.append("<table>");
		for (int i=0; i<names.length; ++i) {
			html.append("<tr><td>"+names[i] + "</td><td>"+ 
                        "(<a href=\""+webDir()+"/admin/snmptemplate?name="+names[i]+"\">modify</a>)");
			if (!"default".equals(names[i]))
				html.append(" (<a href=\""+webDir()+"/admin/deletesnmptemplate?name="+names[i]+"\">delete</a>)</td></tr>\r\n");
		}
		html.append("</table>");
		
		return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_snmptemplateselect.html", 
                                               new String[]{"SNMPTABLE"}, 
                                               new String[]{html.toString()}));
	}
	private int doDeleteSnmpTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(body.get("name"));
        if (name==null)
            return sendNotFound(inHeaders);
        
        String confirm = body.get("confirm");
        if ("yes".equals(confirm) && !"default".equals(name)) {
			SNMPTrap.deleteTemplate(name);
            
			return sendRedirect(inHeaders, webDir()+ "/admin/snmptemplateselect");
        } else {
            return sendHeaderBody(200, inHeaders, "text/html",
                                  HTML.getTemplate(this, "admin_deletesnmptemplate.html",
                                                   new String[]{"SNMPNAME"}, 
                                                   new String[]{name}));
        }
    }
	private int doGetSnmpTemplate(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String name = Email.toTemplateName(parseMap.get("name"));
        return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_snmptemplate.html", 
                                               new String[]{"SNMPNAME", "SNMPTEXT"},
                                               new String[]{name, SNMPTrap.getTemplate(name)}));
    }
	private int doPostSnmpTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        SNMPTrap.modifyTemplate(SNMPTrap.toTemplateName(body.get("name")), body.get("text"));
                               
        return sendRedirect(inHeaders, webDir()+ "/admin/snmptemplateselect");
    }
    private int doNewSnmpTemplate(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=alerting");
        
        String result = SNMPTrap.toTemplateName(body.get("name"));
        SNMPTrap.modifyTemplate(result, "");
        
		return sendRedirect(inHeaders, webDir()+ (result == null ? "/admin/snmptemplateselect" : "/admin/snmptemplate?name=" + result));
	}

    private int doGetRTAConfig(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=anyrta");
        
        Boot.getAgentInstances(false).updateConnectedInstances();
        Agents agents = Boot.getAgents(false);
        Agent[] raAgents = agents==null ? null : agents.getAgents();
        final Agent localRAA = agents==null ? null : agents.getLocalAgent(false);
        Util.sortMCSObject(raAgents);
        
        // RANAMESARRAY, RAPUBLISHURLSARRAY, RANUMCLIENTSARRAY, RAIDSARRAY
        StringBuffer ids = new StringBuffer("Array(");
        StringBuffer publishURLs = new StringBuffer("Array(");
        StringBuffer numClients = new StringBuffer("Array(");
        StringBuffer names = new StringBuffer("Array(");
        StringBuffer cats = new StringBuffer("Array(");
        StringBuffer catsUsed = new StringBuffer("Array(");
        
        StringBuffer serverList = new StringBuffer("<option value=\"-\">[None]</option>");
        
        Publications ps = Boot.getPublications(false);
        GlobalSettings settings = Boot.getGlobalSettings(false);
        String serverRTAId = settings.getLocalAgentRTAId();
        
        int j=0;
        for (int i=0; raAgents!=null && i<raAgents.length; ++i) {
			String id = raAgents[i].getAgentId();
			// The local agent is not listed
			if (localRAA!=null && id.equals(localRAA.getAgentId()))
				continue;
            serverList.append("<option value=\""+escapeHtml(id)+"\" "+ (serverRTAId!=null && serverRTAId.equals(id) ? "selected" : "") +">" + escapeHtml(raAgents[i].getFriendlyName()) + "</option>");
            
            Publication[] psWithRA = ps.getPublicationsForRA(id);
            String url = "-";
            if (psWithRA!=null && psWithRA.length > 0) {
                url = psWithRA[0].getUrl();
                if (url!=null && !url.startsWith("/")) url = "/" + url;
            }
            final AgentInstances instances = Boot.getAgentInstances(false);
            int numConnected = instances.getNumConnectedInstancesOf(id);
            
			String sep = (j++==0 ? "" : ",");
            ids.append(sep + "'"+raAgents[i].getAgentId()+"'");
            String friendlyName = raAgents[i].getFriendlyName();
            names.append(sep + "'"+ (friendlyName==null ? "-" : friendlyName.replace('\'','"')) +"'");
            publishURLs.append(sep + "'"+ (url==null ? "-" : url.replace('\'', '"')) +"'");
            int requiredCatsPerInstance = CATLicenses.getNumLicensesRequired(raAgents[i]);
            numClients.append(sep + numConnected);
            cats.append(sep + requiredCatsPerInstance);
            catsUsed.append(sep + (numConnected * requiredCatsPerInstance));
        }
        
        ids.append(")");
        names.append(")");
        publishURLs.append(")");
        numClients.append((numClients.length()<=6 ? "" : ",") + "0)");
        cats.append((cats.length()<=6 ? "" : ",") + "0)");
        catsUsed.append((catsUsed.length()<=6 ? "" : ",") + "0)");
            
        // CatUsage
        int catTotal = Boot.getLicenseNumRATests();
        int catsInUse = Boot.getCatLicenses().getLicensesUsed();
        int catsInUseEff = Math.min(catTotal, catsInUse);
        String catUsage;
        if (catsInUseEff > catTotal*0.9 || (catsInUseEff > 1 && catTotal-catsInUseEff<=1) )
            catUsage = "<span style=\"font-weight: bolder; color: #a00\">Warning: You are using " + catsInUseEff 
            + " of your " + catTotal  + " CAT license" + s(catTotal) + "</span>";
        else
            catUsage = "You are using " + catsInUseEff + " of your " + catTotal  + " CAT license" + s(catTotal);
        
		return sendHeaderBody(200, inHeaders, "text/html",
                HTML.getTemplate(this, "admin_rtaconfig.html", 
                new String[]{"CATLICENSEUSAGE", "RANAMESARRAY", "RAPUBLISHURLSARRAY", "RANUMCLIENTSARRAY", "RALICENSESPERCLIENTARRAY", "RAIDSARRAY", "RANUMLICENSESARRAY", "RASERVERLIST"}, 
                 new String[]{catUsage, names.toString(), publishURLs.toString(), numClients.toString(), cats.toString(), ids.toString(), catsUsed.toString(), serverList.toString()}));
	}
    
	private int doGetRTACats(final Vector inHeaders, final KeyValueLine parseMap) {
        final String tableHead = "<td class=\"cattablehead\">";
        final String cellStart = "<td class=\"cattablecell\">";
        final String catStart = "<td class=\"cattablecell catnum";
        final String catEnd = "</td>";
        StringBuffer items = new StringBuffer("<table cellspacing=\"0\" class=\"cattable\"><tr>"+tableHead+"Agent Instance</td>"+
        tableHead+"CATs Required</td>"+tableHead+"CATs Granted</td></tr>");
        int grandTotal = 0;
        int totalCatLicsUsed = 0;
        
        // Re-compute CAT status info before reporting it
        final CATLicenses catLicenses = Boot.getCatLicenses();
        if (catLicenses!=null)
            catLicenses.refreshLicenses();
        
        final Agents agents = Boot.getAgents(false);
        final AgentInstances instances = Boot.getAgentInstances(false);
        final Agent[] agentList = (agents==null||instances==null ? null:agents.getAgents());
        for (int i=0; agentList!=null&&i<agentList.length; ++i) {
            final AgentInstance[] clients = instances.getInstancesOf(agentList[i].getAgentId());
            for (int j=0; clients!=null&&j<clients.length; ++j) {
                if (clients[j].getLastConnectionTime() > 0) {

                    // Print instance/service name of agent
                    final int numCATsGranted = catLicenses==null ? 0 : catLicenses.getGrantedLicensesFor(clients[j]);
                    final int numCATsRequired = CATLicenses.getNumLicensesRequired(clients[j]);

                    items.append("<tr>");
                    items.append(cellStart + escapeHtml(agentList[i].getFriendlyName()) + " / " + escapeHtml(clients[j].getFriendlyName()) + catEnd);
                    items.append(catStart + "\">" + numCATsRequired + catEnd);
                    items.append(catStart + (numCATsRequired > numCATsGranted ? " catunavail" : " catavail") + "\">" + numCATsGranted + catEnd);
                    items.append("</tr>");

                    // Maintain Totals
                    grandTotal += numCATsGranted;
                    totalCatLicsUsed += numCATsRequired;
                }
            }
        }
        
        items.append("<tr>");
        items.append("<td class=\"cattablecell cattotal \"><b>TOTAL</b>" + catEnd);
        items.append("<td class=\"cattablecell cattotal catnum\">" + totalCatLicsUsed + catEnd);
        items.append("<td class=\"cattablecell cattotal catnum" + (totalCatLicsUsed > grandTotal ? " catunavail" : " catavail") + "\">" + grandTotal + catEnd);
        items.append("</tr></table>");
        
        int licenseCats = Boot.getLicenseNumRATests();
        int catsLeft = Math.max(0, licenseCats - grandTotal);
        return sendHeaderBody(200, inHeaders, "text/html",
                HTML.getTemplate(this, "admin_rtacats.html", 
                new String[]{"CATSTABLE", "LICENSECATS", "CATSAVAILABLE"}, 
                new String[]{items.toString(), ""+licenseCats, ""+catsLeft}));
	}
    
	private int doRTADelete(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=anyrta");

        final String agentImplId = parseMap.get("rtaid");
        
        final Agents agents = Boot.getAgents(true);
        final AgentInstances instances = Boot.getAgentInstances(false);
		final Agent raa = (agentImplId==null ? null : agents.getAgent(agentImplId));

        if (raa==null) 
            return sendNotFound(inHeaders);

		final String confirm = parseMap.get("confirm");
        if (!"yes".equals(confirm)) {
            return sendHeaderBody(200, inHeaders, "text/html",
                              HTML.getTemplate(this, "admin_rtadelete.html",
                                               new String[]{"RTAID", "FRIENDLYNAME", "NUMTESTS", "NUMINSTANCES"}, 
                                               new String[]{escapeHtml(agentImplId), escapeHtml(raa.getFriendlyName()),
                                                            raa.getTests().length+"", instances.getInstancesOf(agentImplId).length+""}));
            
        } else {
            agents.deleteAgent(agentImplId);
            
			return sendRedirect(inHeaders, agents.save(m_session, webDir()+"/admin/rtaconfig", webDir()+"/admin/rtaconfig").redirect);
		}
    }
	private int doGetRTACreate(final Vector inHeaders, final KeyValueLine parseMap) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=remoteagent");
        
		if (Boot.getGlobalSettings(false).isRTAUseWizard())
			return sendRedirect(inHeaders, webDir()+ "/admin/rtacreatewizard");

		return sendHeaderBody(200, inHeaders, "text/html", HTML.getTemplate(this, "admin_rtacreate.html"));
	}
	private int doGetRTACreateWizard(final Vector inHeaders, final KeyValueLine body) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=remoteagent");
        
		return sendHeaderBody(200, inHeaders, "text/html", HTML.getTemplate(this, "admin_rtacreatewizard.html"));
	}
	private int doPostRTACreate(final Vector inHeaders, final KeyValueLine parseMap, final KeyValueLine body) {
		final String friendlyName = body.get("friendlyname");
		final boolean asService = "yes".equals(body.get("installservice"));
		final boolean visibleWindow = "yes".equals(body.get("appletvis"));
        final boolean runNow = "yes".equals(body.get("createtest"));
		final boolean continuous = "yes".equals(body.get("continuous"));
		final int connectOffset = Util.parseInt(body.get("connectinterval"), 180);
        
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(inHeaders, webDir()+ "/admin/notlicensed?feature=remoteagent");
		
        final Agents agents = Boot.getAgents(true);
        final Agent result = (friendlyName!=null && !"".equals(friendlyName) ? agents.createAgent(friendlyName, null, visibleWindow, asService, connectOffset, continuous) : null);
        if (result==null) {
            return sendRedirect(inHeaders, webDir()+ "/admin/rtaconfig");
            
        } else {
            final String url = webDir() + (runNow ? "/admin/rtatestmodify?nopause=yes&rtaid="+result.getAgentId()+"&testtype="+(continuous ? "continuous" : "finite") : "/admin/rtamodify?rtaid="+result.getAgentId());
            
			return sendRedirect(inHeaders, agents.save(m_session, webDir()+ "/admin/rtaconfig", url).redirect);
        }
    }

	private int doGetRTAChangeLocalWorkload(Vector sock, KeyValueLine keylineOptions) {
		if (!Boot.isLicenseMonitoring())
			return sendRedirect(sock, webDir()+"/admin/notlicensed");
		Plugins plugins=Boot.getPlugins();
		Agents list=Boot.getAgents(false);
		Agent local=list.getLocalAgent(false);
		AgentTest tests[]=local==null?null:local.getTests();
		TestSpecs testSpecs=Boot.getTestSpecs(false);
		StringBuffer sb=new StringBuffer();
		for (int lp=0; tests!=null&&lp<tests.length; lp++) {
			TestSpec ts=(tests[lp]!=null&&testSpecs!=null?testSpecs.getTestSpec(tests[lp].getTestSpecId()):null);
			String pds[]=(ts==null?null:ts.getPluginNames());
			for (int lpp=0; pds!=null&&lpp<pds.length; lpp++) {
				IPlugin p=(plugins==null?null:plugins.getPlugin(pds[lpp]));
				if (p==null)
					continue;
				String hostopname=(p instanceof IMonitorPlugin?((IMonitorPlugin)p).getHostTestConfigName():null);
				String host=(hostopname==null?null:ts.getOption(pds[lpp], hostopname, null));
				String to=(host!=null?(" to "+host):"");
				String intervalopname=(p instanceof IMonitorPlugin?((IMonitorPlugin)p).getIntervalTestConfigName():null);
				long interval=(intervalopname==null?tests[lp].getDelay():Util.parseLong(ts.getOption(pds[lpp], intervalopname, null), tests[lp].getDelay()));
				sb.append("<li>");
				sb.append(p.getShortDisplayName()+" test"+to+" every "+Util.toInterval(interval));
				sb.append("<span style=\"font-size: 0.8em; margin-left: 1.0em;\">");
				sb.append("[<a href=\""+webDir()+"/admin/monitoraddlocaltest?pluginid="+p.getDatabaseMask()+"&testspecid="+tests[lp].getTestSpecId()+"\">modify</a>] ");
				sb.append("[<a href=\""+webDir()+"/admin/rtatestdelete?testid="+tests[lp].getTestId()+"&plugin="+pds[lpp]+"\">delete</a>]");
				sb.append("</span>");
				sb.append("</li>");
			}
		}
		if (sb.length()==0)
			sb.append("<i>No monitoring tasks have been configured. To add a task, click a test in the box to the right.</i>");
		StringBuffer addmore=new StringBuffer();
		IPlugin pis[] = (plugins == null ? null : plugins.getPlugins());
		for (int lp = 0; pis != null && lp < pis.length; lp++) {
			if (!(pis[lp] instanceof IMonitorPlugin))
				continue;
			short mask=pis[lp].getDatabaseMask();
			addmore.append("<div class=\"testingitem\">");
			addmore.append("<img class=\"textingitemimg\" src=\"/myspeed/test"+pis[lp].getName()+".png\"/>");
			addmore.append("<div class=\"textingitemtxt\" style=\"\">");
			addmore.append("<h3><a href=\""+webDir()+"/admin/monitoraddlocaltest?pluginid="+mask+"\">Add "+pis[lp].getShortDisplayName()+" test</a></h3>");
			addmore.append("</div>");
			addmore.append("</div>");
		}
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtachangelocalworkload.html", new String[] { "MONITORTESTS", "NEWTESTS" }, new String[] { sb.toString(), addmore.toString() }));
	}

	private int doGetRTAChangeWorkload(Vector sock, KeyValueLine keylineOptions) {
		String rtaid = keylineOptions.get("rtaid");
		Agents list = Boot.getAgents(false);
		Agent local = list.getLocalAgent(false);
		if ("local".equals(rtaid) || (local != null && local.getAgentId().equals(rtaid)))
			return sendRedirect(sock, webDir()+"/admin/rtachangelocalworkload");
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=remoteagent");
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		if (a == null)
			return sendNotFound(sock);
		String rtaidparam = URLEncoder.encode(rtaid);
		AgentInstances instances = Boot.getAgentInstances(false);
		instances.updateConnectedInstances();
		AgentTest tasks[] = a.getTests();
		// Gather the tasks
		StringBuffer sbtasklist = new StringBuffer();
		StringBuffer sbcontinuous = new StringBuffer();
		String ondemandtestid = null;
		for (int lp = 0; tasks != null && lp < tasks.length; lp++) {
			int tp = tasks[lp].getTestType();
			if (tp == AgentTest.TEST_TYPE_DISCONNECT)
				ondemandtestid = tasks[lp].getTestId();
			else if (tp == AgentTest.TEST_TYPE_FINITE_TEST) {
				sbtasklist.append("<li style=\"margin-bottom: 1.0em;\">");
				String links = "<span style=\"font-size: 0.8em; margin-left: 1.0em;\"> [<a href=\"/myspeed/admin/rtatestmodify?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">modify</a>]" + " [<a href=\"/myspeed/admin/rtatestdelete?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">delete</a>]" + "</span>";
				sbtasklist.append(toOnDemandTestDescription(tasks[lp], links));
				sbtasklist.append("</li>");
			} else if (tp == AgentTest.TEST_TYPE_CONTINUOUS_TEST || tp == AgentTest.TEST_TYPE_INFINITE_TEST) {
				String url = getRtaUrlDisplayName(tasks[lp].getURL());
				TestSpec testspec = tasks[lp].getTestSpec();
				String testspecname = (testspec == null ? "[unknown]" : testspec.getFriendlyName());
				String testdetails = (testspec == null ? "" : ("<br/><span class=\"inlineexplanation\">" + getTestDescriptionLine(testspec) + "</span>"));
				String taskText = (tp == AgentTest.TEST_TYPE_CONTINUOUS_TEST ? ("Perform a <b>" + testspecname + "</b> test to <b>" + url + "</b> every <b>" + (tasks[lp].getDelay() / 60000) + "</b> minutes") : (tp == AgentTest.TEST_TYPE_INFINITE_TEST ? ("Perform continuous <b>" + testspecname + "</b> tests to <b>" + url + "</b> without pausing") : ""));
				sbcontinuous.append("<li style=\"margin-bottom: 1.0em;\">");
				sbcontinuous.append(taskText + " <span style=\"font-size: 0.8em; margin-left: 1.0em;\">[<a href=\"/myspeed/admin/rtatestmodify?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">modify</a>] ");
				sbcontinuous.append("[<a href=\"/myspeed/admin/rtatestdelete?rtaid=" + rtaidparam + "&testid=" + tasks[lp].getTestId() + "\">delete</a>]</span>" + testdetails);
				sbcontinuous.append("</li>");
			}
		}
		// Add the add-new-task button
		sbtasklist.append("<li style=\"margin-bottom: 1.0em;\"><a href=\"/myspeed/admin/rtatestmodify?rtaid=" + rtaidparam + "&testtype=finite\" style=\"font-weight: bolder;\">Add new task here</a></li>");
		if (ondemandtestid != null)
			sbtasklist.append("<li>Disconnect and shut down (<a href=\"/myspeed/admin/rtatestdelete?rtaid=" + rtaidparam + "&testid=" + ondemandtestid + "\">switch to <i>\"stay running for further testing\"</i></a>)</li>");
		else
			sbtasklist.append("<li>Stay running for further testing (<a href=\"/myspeed/admin/rtatestcreate?rtaid=" + rtaidparam + "&testtype=disconnect\">switch to <i>\"disconnect and shut down\"</i></a>)</li>");
		// Now generate the page
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtachangeworkload.html",
				new String[] { "NAME", "RTAID", "RTATASKS", "CTSTESTS", "BCONTINUOUS", "RETURNTO" },
				new String[] { a.getFriendlyName(), a.getAgentId(), sbtasklist.toString(), sbcontinuous.toString(),
						(a.isContinuous() ? "true" : "false"),
						URLEncoder.encode(webDir()+"/admin/rtachangeworkload?rtaid=" + rtaid) }));
	}

	private int doGetRTAConnectedClients(Vector sock, KeyValueLine keylineOptions) {
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=remoteagent");
		String rtaid = keylineOptions.get("rtaid");
		Agents list = Boot.getAgents(false);
		AgentInstances instances = Boot.getAgentInstances(false);
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		instances.updateConnectedInstances();
		Agent agentList[] = (a == null ? list.getAgents() : new Agent[] { a });
		Util.sortMCSObject(agentList);
		StringBuffer status = new StringBuffer();
		for (int lp = 0; agentList != null && lp < agentList.length; lp++) {
			AgentInstance rtas[] = instances.getInstancesOf(agentList[lp].getAgentId());
			int numShown = 0;
			if (a == null)
				status.append("<h3>" + agentList[lp].getFriendlyName() + "</h3>");
			for (int lpp = 0; rtas != null && lpp < rtas.length; lpp++)
				if (rtas[lpp].getLastConnectionTime() > 0) {
					if (numShown == 0)
						status.append("<table cellspacing=\"5\"><tr><td>Name</td><td>Last connection</td><td>Remote address</td><td/></tr>");
					String intid = rtas[lpp].getInstanceId();
					String actLink = (rtas[lpp].getType() == 1 ? (" <span style=\"font-size: 0.8em;\">(<a href=\"" + webDir()+"/admin/actstatus\">Access Series</a>)</span>") : "");
					status.append("<tr>");
					status.append("<td><b>" + rtas[lpp].getFriendlyName() + "</b>" + actLink + "</td>");
					status.append("<td>" + new Date(rtas[lpp].getLastConnectionTime()).toLocaleString() + "</td>");
					String remoteAddress = rtas[lpp].getConnectionAddress();
					status.append("<td>" + (remoteAddress == null ? "[Unknown]" : remoteAddress) + "</td>");
					status.append("<td>(<a href=\"/myspeed/admin/rtacontrolondemand?instid=" + intid + "\">control</a>)");
					// uninstall stuff
					if (rtas[lpp].isUninstall())
						status.append(" (will uninstall on next contact - <a href=\"" + webDir()+"/admin/rtainstuninstall?instanceid=" + intid + "&uninstall=n\">cancel this</a>)");
					else
						status.append(" (<a href=\"" + webDir()+"/admin/rtainstuninstall?instanceid=" + intid + "&uninstall=y\">uninstall</a>)");
					// remove
					status.append(" (<a href=\"" + webDir()+"/admin/rtainstremove?instanceid=" + intid + "\">remove</a>)</td>");
					status.append("</tr>");
					numShown++;
				}
			if (numShown > 0)
				status.append("</table>");
			else
				status.append("This RA is not running on any user's system");
		}
		// Now generate the page
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtaconnectedclients.html",
				new String[] { "PAGETITLE", "RTASTATUS", "RETURNTO" },
				new String[] { (a == null ? "Remote Agent Clients" : ("Remote Agent Clients: <span style=\"font-weight: normal;\">" + a.getFriendlyName() + "</span>")),
						status.toString(),
						URLEncoder.encode(webDir()+"/admin/rtaconnectedclients?rtaid=" + rtaid) }));
	}

	private int doGetRTAModify(Vector sock, KeyValueLine keylineOptions) {
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=remoteagent");
		String rtaid = keylineOptions.get("rtaid");
		Agents list = Boot.getAgents(false);
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		if (a == null || a.isAppletAgent())
			return sendNotFound(sock);
		// Now generate the page
		return sendHeaderBody(200, sock, "text/html", HTML.getTemplate(this, "admin_rtamodify.html",
				new String[] { "NAME", "RTAID", "APPLETVISCHECKED", "INSTALLSERVICECHECKED", "NOINSTALLSERVICECHECKED",
						"TESTSTYPETASKLISTCHECKED", "TESTSTYPECONTINUOUSCHECKED", "ONEOFFCHECKED", "RETURNTO" },
				new String[] { a.getFriendlyName(), a.getAgentId(),
						(a.isVisibleToApplet() ? " checked" : ""),
						(a.isInstallService() ? " checked" : ""),
						(a.isInstallService() ? "" : " checked"),
						(a.isContinuous() ? "" : " checked"),
						(a.isContinuous() ? " checked" : ""),
						(a.getConnectInterval() <= 30 ? " checked" : ""),
						URLEncoder.encode(webDir()+"/admin/rtamodify?rtaid=" + rtaid) }));
	}

	private int doPostRTAModify(Vector sock, KeyValueLine keylineOptions, KeyValueLine postParams) {
		if (!Boot.isLicenseRemoteAgents())
			return sendRedirect(sock, webDir()+"/admin/notlicensed?feature=anyrta");
		// Ensure the agent exists
		String rtaid = postParams.get("rtaid");
		Agents list = Boot.getAgents(true);
		Agent a = (rtaid == null ? null : list.getAgent(rtaid));
		if (a == null || a.isAppletAgent())
			return sendNotFound(sock);
		// Get the stuff
		String newname = postParams.get("friendlyname");
		boolean newvis = "yes".equals(postParams.get("appletvis"));
		boolean issvc = "yes".equals(postParams.get("installservice"));
		boolean continuous = "continuous".equals(postParams.get("teststype"));
		boolean oneoff = "yes".equals(postParams.get("oneoff"));
		// Now save the result
		int connectfreq = (oneoff ? 15 : 180);
		// Nothing was changed
		if ((newname == null || "".equals(newname)) && newvis == a.isVisibleToApplet() && issvc == a.isInstallService() && connectfreq == a.getConnectInterval() && continuous == a.isContinuous())
			return sendRedirect(sock, webDir()+"/admin/rtaconfig");
		a.setFriendlyName(newname);
		a.setVisibleToApplet(newvis);
		a.setInstallService(issvc);
		a.setConnectInterval(connectfreq);
		// Switching between continuous and task-list mode drops the tests of the other mode
		if (continuous != a.isContinuous()) {
			AgentTest tests[] = a.getTests();
			for (int lp = 0; tests != null && lp < tests.length; lp++) {
				int type = tests[lp].getTestType();
				if ((!continuous && (type == AgentTest.TEST_TYPE_CONTINUOUS_TEST || type == AgentTest.TEST_TYPE_INFINITE_TEST)) || (continuous && (type == AgentTest.TEST_TYPE_FINITE_TEST || type == AgentTest.TEST_TYPE_DELAY || type == AgentTest.TEST_TYPE_DISCONNECT)))
					a.deleteTest(tests[lp].getTestId());
			}
		}
		a.setContinuous(continuous);
		return sendRedirect(sock, list.save(m_session, webDir()+"/admin/rtamodify?rtaid=" + rtaid, webDir()+"/admin/rtaconfig").redirect);
	}

	private static String getRtaUrlDisplayName(String urlOrSs) {
		if (urlOrSs != null && urlOrSs.startsWith("ss:")) {
			String ssid = urlOrSs.substring(3);
			SatelliteServer s = Boot.getSatelliteServers(false).getSatelliteServer(ssid);
			return (s == null ? "[unknown Satellite Server]" : s.getFriendlyName());
		}
		return (urlOrSs == null ? "this server" : urlOrSs);
	}

	public static String getTestDescriptionLine(TestSpec testspec) {
		String pluginNames[] = (testspec == null ? null : testspec.getPluginNames());
		int testspecid = (testspec == null ? 0 : testspec.getTestSpecId());
		String configureLink = "";
		if (testspecid > 0)
			configureLink = "<a href=\"/myspeed/admin/testmodify?testid="+ testspecid+"&returnto=$RETURNTO$\">Configure test</a>.";
		if (testspec != null && testspecid == 0)
			return "Test <b>"+ testspec.getFriendlyName() + "</b> automatically performs a test using all available plugins. If new plugins are added, they will be included too.";
		else if (pluginNames == null || pluginNames.length == 0)
			return "<span style=\"color: #ff3333\">Warning: No test items have been set for test <b>"+ testspec.getFriendlyName() + "</b>.</span> " + configureLink;
		else if (pluginNames.length == 1) {
			IPlugin plugin = Boot.getPlugins().getPlugin(pluginNames[0]);
			return "Test <b>" + testspec.getFriendlyName() + "</b> consists of a " + (plugin == null ? "" : plugin.getAgentTestFriendlyName()) + " test. " + configureLink;
		} else {
			StringBuffer w = new StringBuffer("Test <b>" + testspec.getFriendlyName() + "</b> consists of ");
			for (int lp = 0; pluginNames != null && lp < pluginNames.length; lp++) {
				if (lp > 0 && lp < pluginNames.length - 1)
					w.append(", ");
				else if (lp > 0 && lp == pluginNames.length - 1)
					w.append(" and ");
				IPlugin plugin = Boot.getPlugins().getPlugin(pluginNames[lp]);
				w.append(plugin == null ? "[unknown]" : plugin.getAgentTestFriendlyName());
			}
			w.append(" tests. " + configureLink);
			return w.toString();
		}
	}

    private int doGetRTAControlOnDemand(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=remoteagent");

        String instid = req.get("instid");
        AgentInstances instances = Boot.getAgentInstances(false);
        AgentInstance inst = instid == null ? null : instances.getInstance(instid);
        Agent rta = inst == null ? null : Boot.getAgents(false).getAgent(inst.getRTAId());
        if ((rta == null) || (rta.getConnectInterval() > 60))
            return sendNotFound(v_out);

        AgentTest tests[] = rta.getTests();
        StringBuffer valSelectTestTo = new StringBuffer();
        valSelectTestTo.append("<select name=\"testto\" id=\"testto\" onchange=\"selectTestTo()\">\r\n");
        valSelectTestTo.append("\t<option value=\"**thisserver\" selected>This server</option>\r\n");
        SatelliteServer ss[] = Boot.getSatelliteServers(false).getSatelliteServers();
        for (int loop = 0; ss != null && loop < ss.length; loop++) {
            if (!ss[loop].hasEverConnected() || ss[loop].isDeleted())
                continue;
            String id = ss[loop].getId();
            valSelectTestTo.append("\t<option value=\"ss:" + escapeHtml(id) + "\">Satellite server: " +
                    escapeHtml(ss[loop].getFriendlyName()) + "</option>\r\n");
        }
        valSelectTestTo.append("\t<option value=\"**otherserver\">Another MyConnection Server</option>\r\n");
        valSelectTestTo.append("</select>\r\n");

        StringBuffer valRTATasks = new StringBuffer();
        String disconnectTestId = null;
        for (int loop = 0; tests != null && (loop < tests.length); loop++) {
            int testType = tests[loop].getTestType();
            if (testType == AgentTest.TEST_TYPE_DISCONNECT) { // disconnect task
                disconnectTestId = tests[loop].getTestId();
            } else
                valRTATasks.append("<li>" + toOnDemandTestDescription(tests[loop], "") + "</li>");
        }
        if (disconnectTestId == null)
            valRTATasks.append("<li>Stay running for additional tasks <i>(below)</i></li>");
        else
            valRTATasks.append("<li>Disconnect and shut down</li>");
        
        StringBuffer valOnDemandTasks = new StringBuffer();
        Vector ondemandTests = inst.getOnDemandTests();
        Enumeration eTest = ondemandTests == null ? null : ondemandTests.elements();
        boolean foundTest = false;
        while (eTest != null && eTest.hasMoreElements()) {
            if (!foundTest) {
                foundTest = true;
                valOnDemandTasks.append("<ul>");
            }
            AgentTest test = (AgentTest) eTest.nextElement();
            valOnDemandTasks.append("<li>" + toOnDemandTestDescription(test, "") + "</li>");
        }
        if (foundTest)
            valOnDemandTasks.append("</ul>");
        else
            valOnDemandTasks.append("<i>No unscheduled tasks are currently set up for this RA.</i><br/>");

        long lastContact = inst.getLastConnectionTime();
        String valRTAStatus = lastContact > 0
                ? "Connected from <b>" + escapeHtml(inst.getConnectionAddress()) + "</b>, last contact with server: <b>" +
                        (new Date(lastContact)).toLocaleString() + "</b>."
                : "This RSA is not currently connected.";

        int newTestSpecId = Util.parseInt(req.get("newtestspecid"), 0);

        String valRTAId = URLEncoder.encode(rta.getFriendlyName() + "/" + inst.getFriendlyName());

        return sendHeaderBody(200, v_out, "text/html",
                HTML.getTemplate(this, "admin_rtacontrolondemand.html", //
                        new String[] { "RTAFRIENDLYNAME", "INSTANCEFRIENDLYNAME", //
                                "RTAID", "RTASID", "INSTANCEID", //
                                "RTATASKS", "RTAONDEMANDTASKS", "RTASTATUS", //
                                "SELECTTESTTO", "TESTSPECSELECTOR", //
                                "DATABASEREPORTURL", "RETURNTO" }, //
                        new String[] { escapeHtml(rta.getFriendlyName()), escapeHtml(inst.getFriendlyName()), //
                                rta.getAgentId(), valRTAId, inst.getInstanceId(), //
                                valRTATasks.toString(), valOnDemandTasks.toString(), valRTAStatus, //
                                valSelectTestTo.toString(), getTestSpecSelector(newTestSpecId), //
                                escapeHtml(inst.getDatabaseReportUrl()),
                                URLEncoder.encode(webDir() + "/admin/rtacontrolondemand?instid=" + instid) }));
    }

    private static String toOnDemandTestDescription(AgentTest agentTest, String endWith) {
        String testToName = escapeHtml(getRtaUrlDisplayName(agentTest.getURL()));
        int numberOfTimes = agentTest.getNumTests();
        boolean isWait = agentTest.getTestType() == AgentTest.TEST_TYPE_DELAY; // wait task
        String plural = numberOfTimes == 1 ? "" : "s";
        String delayAfter = numberOfTimes <= 1 ? ""
                : (", pausing for <b>" + (agentTest.getDelay() / 60000) + " minutes</b> between tests");
        String numTests = numberOfTimes == 1 ? "one" : Integer.toString(numberOfTimes);
        if (isWait) {
            int minutes = (int) (agentTest.getDelay() / 60000);
            return "Wait for <b>" + minutes + " minute" + (minutes == 1 ? "" : "s") + "</b>";
        }
        TestSpec testSpec = agentTest.getTestSpec();
        String testSpecName = testSpec == null ? "[unknown]" : escapeHtml(testSpec.getFriendlyName());
        String inlineDescription = testSpec == null ? "" : ("<br/><span class=\"inlineexplanation\">" + MySpeedClient.getTestDescriptionLine(testSpec) + "</span>");
        return "Perform <b>" + numTests + " " + testSpecName + "</b> test" + plural +
                " to <b>" + testToName + "</b>" + delayAfter + endWith + inlineDescription;
    }

    private int doRTAInstanceUninstall(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String instanceId = req.get("instanceid");
        AgentInstances instances = Boot.getAgentInstances(true);
        AgentInstance inst = instanceId == null ? null : instances.getInstance(instanceId);
        Agent a = inst == null ? null : Boot.getAgents(false).getAgent(inst.getRTAId());
        boolean setVal = "y".equals(req.get("uninstall"));

        String destUrl = a == null ? webDir() + "/admin/rtaconfig" : webDir() + "/admin/rtaconnectedclients?rtaid=" + a.getAgentId();
        if (inst != null && inst.isUninstall() != setVal) {
            inst.setUninstall(setVal);
            return sendRedirect(v_out, instances.save(m_session, destUrl, destUrl).redirect);
        }
        return sendRedirect(v_out, destUrl);
    }

    private int doRTAInstanceRemove(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String instanceId = req.get("instanceid");
        AgentInstances instances = Boot.getAgentInstances(true);
        AgentInstance inst = instanceId == null ? null : instances.getInstance(instanceId);
        Agent a = inst == null ? null : Boot.getAgents(false).getAgent(inst.getRTAId());

        String destUrl = a == null ? webDir() + "/admin/rtaconfig" : webDir() + "/admin/rtaconnectedclients?rtaid=" + a.getAgentId();
        if (instances.deleteInstance(instanceId))
            return sendRedirect(v_out, instances.save(m_session, destUrl, destUrl).redirect);
        return sendRedirect(v_out, destUrl);
    }

    private int doRTATestCreate(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String rtaid = req.get("rtaid");

        Agents agents = Boot.getAgents(true);
        Agent agent = rtaid == null ? null : agents.getAgent(rtaid);
        if (agent == null)
            return sendNotFound(v_out);

        int type = AgentTest.TEST_TYPE_FINITE_TEST; // single
        String typeStr = req.get("testtype");
        boolean create = true;
        if ("disconnect".equals(typeStr)) {
            type = AgentTest.TEST_TYPE_DISCONNECT;
            // only one disconnect task per agent
            AgentTest[] tests = agent.getTests();
            for (int loop = 0; tests != null && loop < tests.length; loop++)
                if (tests[loop].getTestType() == AgentTest.TEST_TYPE_DISCONNECT) {
                    create = false;
                    break;
                }
        } else if ("continuous".equals(typeStr))
            type = AgentTest.TEST_TYPE_CONTINUOUS_TEST;
        else if ("infinite".equals(typeStr))
            type = AgentTest.TEST_TYPE_INFINITE_TEST;

        AgentTest test = create ? agent.createTest(type, 0) : null;
        String destUrl;
        if (test == null || type == AgentTest.TEST_TYPE_DISCONNECT)
            destUrl = webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid;
        else {
            String noPause = "yes".equals(req.get("nopause")) ? "&nopause=yes" : "";
            destUrl = webDir() + "/admin/rtatestmodify?testid=" + test.getTestId() + "&rtaid=" + rtaid + noPause;
        }

        return sendRedirect(v_out, agents.save(m_session, destUrl, destUrl).redirect);
    }

    private int doRTATestDelete(Vector v_out, KeyValueLine req) {
        String rtaid = req.get("rtaid");
        if (rtaid != null && !Boot.isLicenseRemoteAgents()) // special case, RTAId could be null in local call to this url
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");
        if (rtaid ==  null && !Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");
        String testid = req.get("testid");
        String pluginName = req.get("plugin");

        Agents agents = Boot.getAgents(true);
        Agent agent = rtaid == null ? agents.getLocalAgent(false) : agents.getAgent(rtaid);
        AgentTest test = agent == null ? null : agent.getTest(testid);
        TestSpecs testSpecs = Boot.getTestSpecs(true);
        if (agent == null)
            return sendNotFound(v_out);
        if (test == null)
            return sendRedirect(v_out, rtaid == null ? webDir() + "/admin/rtachangelocalworkload"
            : webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid);

        if (pluginName != null) {
            TestSpec testSpec = testSpecs.getTestSpec(test.getTestSpecId());
            String[] pluginNames = testSpec.getPluginNames();
            for (int loop = 0; pluginNames != null && loop < pluginNames.length; loop++)
                if (pluginName.equals(pluginNames[loop])) {
                    if (pluginNames.length > 1) { // we have at least 1 plugin left
                        String[] replacement = new String[pluginNames.length - 1];
                        System.arraycopy(pluginNames, 0, replacement, 0, loop);
                        if (pluginNames.length > loop + 1)
                            System.arraycopy(pluginNames, loop + 1, replacement, loop, pluginNames.length - loop - 1);
                        testSpec.setPluginNames(replacement);
                    } else { // this is the only plugin, we're removing the whole TestSpec
                        agent.deleteTest(testid);
                        testSpecs.removeTestSpec(test.getTestSpecId());
                    }
                    break;
                }
        } else
            agent.deleteTest(testid);

        String afterListURL = rtaid == null ? webDir() + "/admin/rtachangelocalworkload"
                : webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid;
        return sendRedirect(v_out,
                ISharedConfig.save(new ISharedConfig[] { agents, testSpecs }, //
                        m_session, afterListURL, afterListURL).redirect);
    }

    private String[][] getPluginTestSubstitutions(TestSpec testSpec) {
        String[] vars = new String[0];
        String[] vals = new String[0];
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        for (int loop = 0; plugins != null && loop < plugins.length; loop++)
            if (plugins[loop].isEnabled()) {
                String[][] pluginVarVals = plugins[loop].getTestSubstitutions(testSpec);
                if (pluginVarVals != null && pluginVarVals.length == 2) {
                    vars = U.addToArray(vars, pluginVarVals[0]);
                    vals = U.addToArray(vals, pluginVarVals[1]);
                }
            }
        return new String[][] { vars, vals };
    }

    private int doGetRTATestModify(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=remoteagent");

        String rtaid = req.get("rtaid");
        if (rtaid == null)
            return sendNotFound(v_out);
        Agent agent = rtaid == null ? null : Boot.getAgents(false).getAgent(rtaid);
        if (agent == null)
            return sendNotFound(v_out);
        String testid = req.get("testid");
        AgentTest test = testid == null ? null : agent.getTest(testid);
        if (test == null) {
            String typeStr = req.get("testtype");
            int type = AgentTest.TEST_TYPE_FINITE_TEST; // single
            if ("continuous".equals(typeStr))
                type = AgentTest.TEST_TYPE_CONTINUOUS_TEST;
            else if ("infinite".equals(typeStr))
                type = AgentTest.TEST_TYPE_INFINITE_TEST;
            testid = "new";
            test = new AgentTest(testid, type, 10, 0);
        }
        String url = test.getURL();
        String testPassword = test.getPassword();
        String dburl = test.getDBURL();

        boolean noPause = "yes".equals(req.get("nopause"));

        StringBuffer values = new StringBuffer();
        values.append("<select name=\"testto\" id=\"testto\" onchange=\"selectTestTo()\">\r\n");
        String testToThisServerSelected = url == null ? " selected" : "";
        values.append("\t<option value=\"**thisserver\"" + testToThisServerSelected + ">This server</option>\r\n");
        SatelliteServer ss[] = Boot.getSatelliteServers(false).getSatelliteServers();
        for (int loop = 0; ss != null && loop < ss.length; loop++) {
            if (!ss[loop].hasEverConnected() || ss[loop].isDeleted())
                continue;
            String ssid = ss[loop].getId();
            String selected = url != null && (url.equals("ss:" + ssid)) ? " selected" : "";
            values.append("\t<option value=\"ss:" + escapeHtml(ssid) + "\"" + selected + ">Satellite server: " +
                    escapeHtml(ss[loop].getFriendlyName()) + "</option>\r\n");
        }
        String testToOtherSelected = url != null && (!url.startsWith("ss:")) ? " selected" : "";
        values.append("\t<option value=\"**otherserver\"" + testToOtherSelected + ">Another MyConnection Server</option>\r\n");
        values.append("\t<option value=\"**otherserver\">AccessCM Appliance</option>\r\n");
        values.append("</select>\r\n");
        boolean dbOtherSelected = !("**thisserver".equals(dburl) || "**testserver".equals(dburl));
        int newTestSpecId = Util.parseInt(req.get("newtestspecid"), test.getTestSpecId());
        int type = test.getTestType();
        String continuousType = type == AgentTest.TEST_TYPE_CONTINUOUS_TEST ? "continuous" : "single";
        if (type == AgentTest.TEST_TYPE_INFINITE_TEST)
            continuousType = "infinite";
        return sendHeaderBody(200, v_out, "text/html",
                HTML.getTemplate(this, "admin_rtatestmodify.html", //
                        new String[] { "TESTID", "RTAID", //
                                "SELECTTESTTO", "URL", "PASSWORD", //
                                "DBTHISSERVERSELECTED", "DBTESTSERVERSELECTED", "DBOTHERSERVERSELECTED", "DBURL", //
                                "STARTDELAY", "NUMTESTS", "DELAY", //
                                "DOENVIRONMENTCHECKED", "DELAYCHECKED", "PERFORMTESTCHECKED", "CONTINUOUSTYPE", "TESTSPECSELECTOR", //
                                "BNOPAUSE" }, new String[] { testid, rtaid, //
                        values.toString(), url != null && !url.startsWith("ss:") ? escapeHtml(url) : "", testPassword == null ? "" : escapeHtml(testPassword), //
                        "**thisserver".equals(dburl) ? "selected" : "", "**testserver".equals(dburl) ? "selected" : "", dbOtherSelected ? "selected" : "", dbOtherSelected ? escapeHtml(dburl) : "", //
                        "" + agent.getDelayBeforeTest(testid) / 60000, "" + test.getNumTests(), type == AgentTest.TEST_TYPE_INFINITE_TEST ? "0" : "" + (test.getDelay() / 60000), //
                        test.isEnvironmentTest() ? "checked" : "", type == AgentTest.TEST_TYPE_DELAY ? "checked" : "", type == AgentTest.TEST_TYPE_DELAY ? "" : "checked",//
                        continuousType, getTestSpecSelector(newTestSpecId), //
                        noPause ? "true" : "false"}));
    }

    private int doPostRTATestModify(Vector v_out, KeyValueLine getParams, KeyValueLine data) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String rtaid = data.get("rtaid");
        String testid = data.get("testid");
        boolean isControlOp = "yes".equals(data.get("control"));
        if (rtaid == null)
            return sendNotFound(v_out);
        Agents agents = Boot.getAgents(false);
        Agent agent = rtaid == null ? null : agents.getAgent(rtaid);
        AgentTest test = agent == null || testid == null ? null : agent.getTest(testid);
        if ("new".equals(testid) && agent != null)
            testid = (test = agent.createTest(0, 0)).getTestId();
        if (test == null && !isControlOp)
            return sendNotFound(v_out);
        if (test == null && isControlOp)
            test = new AgentTest(Util.makeNewId(), AgentTest.TEST_TYPE_FINITE_TEST, 5, 0); // on-demand test, added to the instance below

        long defaultDelay = test.getDelay() / 60000;
        long delay = defaultDelay;
        try {
            delay = Long.parseLong(data.get("delay").trim());
        } catch (Exception ex) {
        };
        String typeStr = data.get("continuoustype");
        // 2 = single, 1 = continuous, 5 = infinite (continuous without delay)
        int type = isControlOp ? AgentTest.TEST_TYPE_FINITE_TEST : //
                !("continuous".equals(typeStr) || "infinite".equals(typeStr)) ? AgentTest.TEST_TYPE_FINITE_TEST : //
                (delay == 0 ? AgentTest.TEST_TYPE_INFINITE_TEST : AgentTest.TEST_TYPE_CONTINUOUS_TEST);
        String testTo = data.get("testto", "**thisserver");
        boolean testToOtherServer = "**otherserver".equals(testTo);
        String url = testToOtherServer ? data.get("url") : "**thisserver".equals(testTo) ? null : testTo;
        String password = testToOtherServer ? data.get("password") : null;

        int defaultNumTests = test.getNumTests();
        int numTests = defaultNumTests;
        try {
            numTests = Integer.parseInt(data.get("numtests"));
        } catch (Exception ex) {
        };

        int defaultTestSpecId = test.getTestSpecId();
        int testSpecId = defaultTestSpecId;
        try {
            testSpecId = Integer.parseInt(data.get("testspecid"));
        } catch (Exception ex) {
        };
        TestSpecs testSpecs = Boot.getTestSpecs(false);
        testSpecId = testSpecs.isValidTestSpecId(testSpecId) ? testSpecId : testSpecs.isValidTestSpecId(defaultTestSpecId) ? defaultTestSpecId : 0;

        String dbservertype = data.get("sendresultto");
        String dburl = "anotherserver".equals(dbservertype) ? data.get("dburl") : ("**" + data.get("sendresultto"));

        test.setURL(url);
        test.setDBURL(dburl);
        test.setPassword(password);
        test.setDelay(delay * 60000);
        test.setEnvironmentTest("yes".equals(data.get("doenv")));
        test.setTestType(type);
        test.setTestSpecId(testSpecId);
        test.setNumTests(numTests);

        if (testid != null) {
            long delayBeforeTest = Util.parseLong(data.get("startdelay"), 0);
            agent.setDelayBeforeTest(testid, delayBeforeTest * 60000);
        }

        if (isControlOp) {
            String instanceid = data.get("instid");
            AgentInstances instances = Boot.getAgentInstances(true);
            AgentInstance inst = instanceid == null ? null : instances.getInstance(instanceid);
            if (inst == null)
                return sendNotFound(v_out);
            inst.addOnDemandTest(test);
            boolean saved = false;
            for (int loop = 0; loop < 3 && !saved; loop++)
                saved = instances.save(null, null, null).status == 1;
            String destUrl = webDir() + "/admin/rtacontrolondemand?instid=" + instanceid;
            return sendRedirect(v_out, instances.save(m_session, destUrl, destUrl).redirect);
        }
        String destUrl = webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid;
        return sendRedirect(v_out, agents.save(m_session, destUrl, destUrl).redirect);
    }

    private int doPublishTemplateFile(Vector v_out, String file, KeyValueLine data) {
        // find the folder inside Boot.publishTemplatesDir()
        int pos = file.indexOf("publishtemplate/");
        int slash = pos < 0 ? -1 : file.indexOf('/', pos + 16);
        String profile = slash <= 0 ? null : file.substring(pos + 16, slash);
        String restOfUrl = profile == null ? null : file.substring(slash + 1);
        if (restOfUrl != null) {
            if ("..".equals(profile))
                return sendNotFound(v_out);
            StringTokenizer st = new StringTokenizer(restOfUrl, "/");
            File templateFile = new File(Boot.publishTemplatesDir(), profile);
            while (st.hasMoreTokens()) {
                String part = st.nextToken();
                // do not allow leaving the publish templates folder
                if ("..".equals(part))
                    return sendNotFound(v_out);
                templateFile = new File(templateFile, part);
            }
            return doFile(v_out, templateFile, 0);
        }
        return sendNotFound(v_out);
    }




  private int doGetTestSelect(Vector responseHeaders, KeyValueLine settings) {
    TestSpec[] specs = Boot.getTestSpecs(false).getTestSpecs(false, false);

    // Sort through all plugins that are enabled, and better yet are testable
    IPlugin[] plugins = Boot.getPlugins().getPlugins();
    Vector testablePluginsVec = new Vector();
    IPlugin[] testablePlugins =null;
    for(int count=0; (plugins!=null) && (count<plugins.length); count++) {
      if(plugins[count].isEnabled() && plugins[count].isAppletTestable())
        testablePluginsVec.addElement(plugins[count]);
    } // for
    testablePlugins = (IPlugin[])Util.renderVector(testablePluginsVec, IPlugin.class);
    Util.sortMCSObject(testablePlugins);

    // Build the table of the tests
    StringBuffer sTable = new StringBuffer();
    if(specs!=null && specs.length>0) {
      sTable.append("<table cellspacing=\"0\">");

      // Output the plugin list
      sTable.append("<tr><td/><td/>");
      for(int pluginCount=0; (testablePlugins!=null)&&(pluginCount<testablePlugins.length); pluginCount++) {
        sTable.append(
          "<td style=\"padding-left: 3px; padding-right: 3px; border-left: 1px solid #cccccc; font-weight: bolder;\">"+
          testablePlugins[pluginCount].getShortDisplayName()+
          "</td>");
      } //for
      sTable.append("<td/></tr>");

      // Header for the custom tests
      sTable.append("<tr><td class=\"ctsectionrow\" colspan=\""+(testablePlugins.length+3)+"\">Custom Tests</td></tr>");

      // Iterate through all specs and put them in the table
      for(int count=0; specs!=null && count<specs.length; count++) {
        if(specs[count].isTemporary() || specs[count].isTransient())
          continue;

        int specId = specs[count].getTestSpecId();
        String friendlyName = specs[count].getFriendlyName();
        String jsFriendlyName = escapeHtml(friendlyName.replace("\\","\\\\").replace('"','\'').replace('\'','`').replace("%","%25"));
        friendlyName = escapeHtml(friendlyName);
        String color = (count % 2 == 0) ? "#ffffff" : "#f5f5f5";

        // Friendly Name | Run Test [link] | Plugins 1,2,3,.... | [modify] [delete]
        sTable.append("<tr>\r\n");
        sTable.append("<td style=\"padding-right: 0.8em; background-color: "+color+"; font-weight: bolder;\">"+friendlyName+"</td>\r\n");
        sTable.append("<td style=\"background-color: "+color+"; padding-right: 0.8em;\">[<a href=\"/myspeed/test/setplugins?testspecid="+specId+"\">Run Test</a>]</td>\r\n");

        // Plugins
        for(int pluginCount=0; (testablePlugins!=null)&&(pluginCount<testablePlugins.length); pluginCount++) {
          String pluginName = testablePlugins[pluginCount].getName(); // Use internal name
          sTable.append(
            "<td style=\"padding-left: 3px; padding-right: 3px; border-left: 1px solid #cccccc; background-color: "+color+"; text-align: center;\">"+
            ((specs[count].getOptionsFor(pluginName)!=null)?"<img src=\"/myspeed/checkmark.gif\"/>":"-")+
            "</td>");
        } //for

        // modify + delete
        sTable.append(
          "<td style=\"font-size: 0.8em; border-left: 1px solid #cccccc; background-color: "+color+"; padding-left: 0.8em;\">"+
          "[<a href=\"/myspeed/admin/testmodify?testid="+specId+"\">modify</a>]&nbsp;"+
          "[<a href=\"javascript:deleteTest("+specId+", '"+jsFriendlyName+"')\">delete</a>]"+
          "</td>\r\n");

        sTable.append("</tr>\r\n");
      } // for

      sTable.append("</table>");
    } // if specs->length>0
    else
      sTable.append("<i>No tests have been defined yet. To define one, use the controls below.</i><br/><br/>");

    {
      int responseCode=200;
      String responseType="text/html";
      String responseBody=null;

      responseBody = HTML.getTemplate(this, "test_select.html", new String[]{"TESTSTABLE"}, new String[]{sTable.toString()});

      // Output the response code followed by the headers and body
      return sendHeaderBody(responseCode, responseHeaders, responseType, responseBody);
    } // block
  } // doGetTestSelect()




  private int doGetTestNotLicensed(Vector responseHeaders, KeyValueLine settings) {
    IPlugin plugin = Boot.getPlugins().getPlugin((short)settings.get("plugin", -1L));
    if(plugin==null)
      return sendNotFound(responseHeaders);
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "test_notlicensed.html",
      new String[]{"PLUGINNAME"}, new String[]{plugin.getShortDisplayName()},
      new String[]{"PLUGINSDETAILS"}, new IPlugin[]{plugin}
      ));

  }


  private int doGetTestsOverview(Vector responseHeaders, KeyValueLine settings) {
    return sendRedirect(responseHeaders, webDir()+"/test/select");
  }


  private int doGetTestDelete(Vector responseHeaders, KeyValueLine settings) {
    int testId = Util.parseInt(settings.get("testid"), -1);
    if(testId<=0)
      return sendRedirect(responseHeaders, webDir()+"/admin/testsoverview");

    TestSpecs specs = Boot.getTestSpecs(true);
    specs.removeTestSpec(testId);

    String overviewPath = webDir()+"/admin/testsoverview";
    return sendRedirect(responseHeaders, specs.save(m_session, overviewPath, overviewPath).redirect);
  }




  private int doGetTestModify(Vector responseHeaders, KeyValueLine settings) {
    int testId = Util.parseInt(settings.get("testid"), -1);
    TestSpec spec = (testId==-1)?null:Boot.getTestSpecs(false).getTestSpec(testId);
    if(spec==null)
      return sendNotFound(responseHeaders);

    String[] pluginNames = spec.getPluginNames();

    // Find out all threaded plugins
    String threadedPlugins = "";
    for(int count=0; count<pluginNames.length; count++) {
      boolean threaded = "yes".equalsIgnoreCase(spec.getOption(pluginNames[count], "threaded", "no"));
      threadedPlugins+=(threadedPlugins.length()==0?"":",")+(threaded?"w":"a")+pluginNames[count];
    } // for




    // Search and see whether an applet plugin and a monitoring plugin is installed
    boolean hasAppletPlugin = false;
    boolean hasMonitoringPlugin = false;
    int[] licenseEnabledPlugins = Boot.getLicenseEnabledPlugins(false);
    for(int pluginCount=0; pluginCount<licenseEnabledPlugins.length; pluginCount++) {
      if(licenseEnabledPlugins[pluginCount]==-99)
        hasMonitoringPlugin = true;

      IPlugin plugin = Boot.getPlugins().getPlugin((short)licenseEnabledPlugins[pluginCount]);
      if(plugin!=null && plugin.isAppletTestable())
        hasAppletPlugin = true;
    } // for


    // General fields
    String[] generalFieldNames = new String[]{"TESTID","TESTNAME","RETURNTO","ORDER","TEST_SHOW","MONITOR_SHOW","TAB_INIT"};
    String[] generalFieldValues= new String[]{
      String.valueOf(testId),
      escapeHtml(spec.getFriendlyName()),
      HTML.xsssafe(U.replace(settings.get("returnto", "/myspeed/admin/testsoverview"), "$NEWTESTSPECID$", String.valueOf(testId)), "fv"),
      threadedPlugins,
      hasAppletPlugin?"":"style=\"display: none;\"",
      hasMonitoringPlugin?"":"style=\"display: none;\"",
      hasAppletPlugin?"testing":"monitoring"
    };

    // Enabled plugins
    IPlugin[] plugins = Boot.getPlugins().getPlugins();
    String[] pluginFieldNames = new String[plugins==null?0:plugins.length];
    String[] pluginFieldValues= new String[plugins==null?0:plugins.length];
    for(int count=0; (plugins!=null)&&(count<plugins.length); count++) {
      if(!plugins[count].isEnabled())
        continue;
      String pluginName = plugins[count].getName();
      pluginFieldNames[count] = "PLUGINS."+pluginName.toUpperCase()+"CHECKED";

      boolean found=false;
      for(int wc=0; (pluginNames!=null)&&(wc<pluginNames.length); wc++)
        if(pluginName.equals(pluginNames[wc])) {
          found=true;
          break;
        }
      pluginFieldValues[count]=(plugins[count].isEnabled()&&found)?"checked":"";
    } // for



    // Output
    String[] originalKeys = U.addToArray(generalFieldNames, pluginFieldNames);
    String[] originalValues = U.addToArray(generalFieldValues, pluginFieldValues);
    String[][] keyValues=getPluginTestSubstitutions(spec);

    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_testmodify.html",
      U.addToArray(originalKeys,keyValues[0]),
      U.addToArray(originalValues,keyValues[1]),
      new String[]{"TESTINGPLUGINSPERFORMTESTS","MONITORPLUGINSPERFORMTESTS","PLUGINSINIT","PLUGINSJAVASCRIPT","PLUGINSVALIDATEINPUTS"}
      ));
  } // doGetTestModify()





  private int doPostTestModify(Vector responseHeaders, KeyValueLine settings, KeyValueLine postVariables) {
    int testId = Util.parseInt(postVariables.get("testid"), -1);
    String friendlyName = postVariables.get("friendlyname");

    String defaultReturn = "/myspeed/admin/testsoverview";
    String returnTo = settings.get("returnto", postVariables==null?defaultReturn:postVariables.get("returnto",defaultReturn));

    friendlyName = (friendlyName==null)?null:friendlyName.trim();
    if("".equals(friendlyName))
      friendlyName="[Unnamed]";

    TestSpecs specs = Boot.getTestSpecs(true);
    TestSpec spec = (testId==-1)?null:specs.getTestSpec(testId);

    // If the spec is non-existant, and we don't have anything in the post vars, then error!
    if(spec==null && friendlyName==null)
      return sendNotFound(responseHeaders);

    // If the spec is non existant, but we have a friendly name then create one
    else if(spec==null && friendlyName!=null) {
      // Find a unique name
        int count;
        for (count = 1; specs.getTestSpec( friendlyName + ((count > 1) ? (" [" + count + "]") : ""), false) != null; count++) ;
        friendlyName += (count > 1) ? (" [" + count + "]") : "";

        // Create the spec add it to the collection, then direct the client to /admin/testmodify with
        // this new ID
        spec = new TestSpec(friendlyName, false, false);
        specs.addEntry(spec);

        // Get the new spec and commit the changes
        String newUrl = "/myspeed/admin/testmodify?testid="+spec.getTestSpecId()+"&returnto="+URLEncoder.encode(returnTo);
        return sendRedirect(responseHeaders, specs.save(m_session, newUrl, newUrl).redirect);


      } // if





    // Go through the posted items and add them to the HashMap for settings
    IPlugin[] plugins = Boot.getPlugins().getPlugins();

    // Fetch enabled plugin names
    Vector enabledPluginNamesVec = new Vector();
    for(int count=0; (plugins!=null)&&(count<plugins.length); count++) {
      String pluginName = plugins[count].getName();
      String attribName = "plugins."+pluginName;
      if(plugins[count].isEnabled() && "yes".equals(postVariables.get(attribName)))
        enabledPluginNamesVec.addElement(pluginName);
    } // for
    String[] enabledPluginNames = (String[])Util.renderVector(enabledPluginNamesVec, String.class);
    StringTokenizer st = new StringTokenizer(postVariables.get("order",""),",");
    boolean[] threaded = (enabledPluginNames==null)?null:new boolean[enabledPluginNames.length];

    // Set the plugin names, in order that they are selected
    for(int count=0; (enabledPluginNames!=null)&&(count<enabledPluginNames.length)&&st.hasMoreElements(); count++) {
      String plgName = st.nextToken();
      threaded[count]=false;
      if(plgName.length()>=2) {
        threaded[count] = plgName.substring(0,1).equals("w");
        plgName = plgName.substring(1);
      }
      for(int wc=count+1; wc<enabledPluginNames.length; wc++)
        if(plgName.equals(enabledPluginNames[wc])) {
          enabledPluginNames[wc]=enabledPluginNames[count];
          enabledPluginNames[count]=plgName;
          break;
        }
    } // for
    spec.setPluginNames(enabledPluginNames);
    for(int count=0;(threaded!=null)&&(count<threaded.length); count++)
      spec.setOption(enabledPluginNames[count], "threaded", threaded[count]?"yes":"no");

    for(int pluginCount=0; pluginCount<enabledPluginNames.length; pluginCount++) {
      IPlugin plugin = Boot.getPlugins().getPlugin(enabledPluginNames[pluginCount]);
      String pluginName = (plugin==null)?null:plugin.getName();
      TestSpecConfigField[] configFields = (plugin==null)?null:plugin.getTestSpecConfigFields();
      for(int count=0; (configFields!=null)&&(count<configFields.length); count++) {
        String r = postVariables.get("plugin_"+pluginName+"_"+configFields[count].getName());

        // Fields of type 3 that were not posted default to "no"
        if(r==null && (configFields[count].getType()==3))
          r = "no";

        if(r!=null)
          configFields[count].setValue(spec, r);
      } // for
    } // for




    if(friendlyName!=null)
      spec.setFriendlyName(friendlyName);
    return sendRedirect(responseHeaders, specs.save(m_session, returnTo, returnTo).redirect);
  } // doPostTestModify()








  private int doNotLicensed(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_notlicensed.html"));
  }

  private int doErrorPage(Vector responseHeaders, String errorDesc, String backLink) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "error.html",
      new String[]{"ERRORMESSAGE","BACKLINK"},
      new String[]{errorDesc, backLink}));
  } // doErrorPage()






  private int doGetMirrorConfig(Vector responseHeaders, KeyValueLine settings) {
    // If mirroring _isn't_ set up, then redirect to the 'none' page
    if(!(INI.isMirrorActive())) {
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrornone");
    }

    // Get a list of all machines
    StringBuffer rows = new StringBuffer();
    Machines machines = Boot.getMachines();
    Machine[] allMachines = (machines==null)?null:machines.getMachines();
    if(allMachines!=null)
      Util.sortMCSObject(allMachines);

    // Go through every machine and add it to the table if it has defined it's mirror status as something
    // other than 'none'
    for(int count=0; (allMachines!=null) && (count<allMachines.length); count++) {
      if(allMachines[count].getMirrorType()!=0) {
        byte mirrorType = allMachines[count].getMirrorType();
        boolean isMaster = mirrorType==16;
        String sMirrorType = "Mirror";
        if(isMaster) sMirrorType = "Master";
        else if(((mirrorType&1)!=0) && ((mirrorType&2)!=0)) sMirrorType = "Mirror (settings + database)";
        else if((mirrorType&1)!=0) sMirrorType = "Mirror (settings only)";
        else if((mirrorType&2)!=0) sMirrorType = "Mirror (database only)";

        sMirrorType = isMaster?"Master":sMirrorType;

        String mAddress = allMachines[count].getAddress();
        String classAppend = isMaster?" master":"";
        rows.append("<tr>");
        rows.append("<td class=\"mirrortablecell"+classAppend+"\" title=\""+allMachines[count].getId()+"\">"+allMachines[count].getName()+"</td>");
        rows.append("<td class=\"mirrortablecell"+classAppend+"\"><a href=\"http://"+mAddress+"\">"+mAddress+"</a></td>");
        rows.append("<td class=\"mirrortablecell"+classAppend+"\">"+sMirrorType+"</td>");
        rows.append("</tr>");
      }
    } // for

    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorconfig.html",
      new String[]{"MIRRORSTABLEROWS"}, new String[]{rows.toString()}));

  }




  private int doGetMirrorNone(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrornone.html"));
  }


  private int doGetMirrorCreate(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorcreate.html"));
  }



  private int doPostMirrorCreate(Vector responseHeaders, KeyValueLine settings) {
    // Set all the appropriate string options indicating mirror settings, and set up machines as well
    String password = settings.get("password");
    if(password!=null) {
      INI.setMirrorActive(true);
      INI.setMirrorThisServerMaster(true);
      INI.setMirrorPassword(password);

      // Clear out the database
      String bindAddress = m_server.getBindAddress()+":"+m_server.getBindPort();
      FileVersionDatabase.deleteAll();
      Boot.getSharedConfig().updateSettingsFromHooks(); // Force update for this server

      Boot.getMachines().setMirrorMaster(INI.getServerSerialNumber(), bindAddress, Util.getLocalMachineName());
    } // if
    return sendRedirect(responseHeaders, webDir()+"/admin/mirrorconfig");
  } // doPostMirrorCreate()



  private int doGetMirrorLeaveToJoin(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorleavetojoin.html"));
  } // doGetMirrorLeaveToJoin()



  private int doGetMirrorJoin(Vector responseHeaders, KeyValueLine settings) {
    if(INI.isMirrorActive())
      return sendRedirect(responseHeaders, "/myspeed/admin/mirrorleavetojoin");
    String error = settings.get("error");
    if(error!=null) // Escape the reflected message for HTML
      error = error.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoin.html",
    	new String[]{"ERROR","ERRORCOMMENTEND","ERRORCOMMENTSTART"}, new String[]{error==null?"":error, error==null?"":"-->", error==null?"":"<!--"}));
  }




  private int doPostMirrorJoin(Vector responseHeaders, KeyValueLine settings) {
    // Verify the master node provided exists
    String masterServer = settings.get("masterserver");
    String password = settings.get("password");
    String errorMessage = null;


    long machineId =0;
    String masterName = null;
    String displayMessage = null;
    if(masterServer == null)
      errorMessage="Please enter the address of a master server";
    else if (password ==null || password.length()==0)
      errorMessage="Please enter the password for the master server";
    else {
      KeyValueLine connectInfo = Machines.checkMachineConnect(masterServer, password, true);
      displayMessage = connectInfo.get("errordesc");
      if(displayMessage!=null && displayMessage.trim().length()>0)
        errorMessage=displayMessage;
      else {
        errorMessage=null;
        try {
          machineId = Long.parseLong(connectInfo.get("id"));
        } catch (Exception e) {}
        masterName =connectInfo.get("name");
        if(machineId==0 || masterName==null) {
          errorMessage="The server you entered does not appear to be a "+
            Boot.appName()+" (version "+Boot.appMajorVer()+" or greater)";
        }
      } // else

    } // else

    if(errorMessage!=null)
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin?error="+URLEncoder.encode(errorMessage));
    else {
      m_session.data.put("mirrormachineid", new Long(machineId));
      m_session.data.put("mirrormastername", masterName);
      m_session.data.put("mirrorjoinserver", masterServer);
      m_session.data.put("mirrorpassword", password);
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin2");
    }
  }





  private int doGetMirrorJoin2(Vector responseHeaders, KeyValueLine settings)  {
    String error = settings.get("error");
    if(error!=null) // Escape the reflected message for HTML
      error = error.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoin2.html",
    	new String[]{"ERROR","ERRORCOMMENTEND","ERRORCOMMENTSTART"}, new String[]{error==null?"":error, error==null?"":"-->", error==null?"":"<!--"}));
  }


  private int doPostMirrorJoin2(Vector responseHeaders, KeyValueLine settings)  {
    String masterServer = (String)m_session.data.get("mirrorjoinserver");
    String password = (String)m_session.data.get("mirrorpassword");
    Long machineId = (Long)m_session.data.get("mirrormachineid");
    String masterName = (String)m_session.data.get("mirrormastername");

    byte mirrorType = (byte)Util.parseInt(settings.get("mirrortype"), 3);
    if((mirrorType&3)==0)
      mirrorType=3;

    SharedConfig sharedConfig = Boot.getSharedConfig();
    if(masterServer!=null && password !=null && machineId!=null && masterName!=null && sharedConfig!=null) {
      if(masterServer.indexOf("://")>=0)
        masterServer = masterServer.substring(masterServer.indexOf("://")+3);
      if(masterServer.indexOf('/')>0)
        masterServer = masterServer.substring(0, masterServer.indexOf('/'));

      Machines machines = Boot.getMachines();
      String joinResult = Machines.joinMirrorNetwork(masterServer, password, mirrorType);
      if(joinResult==null) {
        // Clear the database and settings file
        sharedConfig.setUpdateThreadBannedUntil(System.currentTimeMillis()+120000);
        sharedConfig.stopUpdateThread();
        FileVersionDatabase.deleteAll();
        sharedConfig.reset();
        if((mirrorType&2)!=0) // If the database type is mirrored, then clear out our own database
          Boot.getDatabase().getVersionFile().clearAll();

        machines.setMirrorMaster(machineId, masterServer, masterName);
        INI.setMirrorThisServerMaster(false);
        INI.setMirrorType(mirrorType);
        INI.setMirrorActive(true);
        INI.setMirrorPassword(password);

        sharedConfig.setUpdateThreadBannedUntil(0); // Let the updater thread on again
        sharedConfig.startUpdateThread();
      } // if
      else {
        String ub = joinResult.toUpperCase();
        String errorMessage = ub.equals("E_CONNECTFAIL")?"Connection to the master server failed":
          ub.equals("E_NOTMASTER")?"The master server you selected is no longer a master server":
            ub.equals("E_WRONGPASS")?"The password you entered is incorrect":"An unknown error occurred in joining the mirror network: "+ub;
        return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin?error="+URLEncoder.encode(errorMessage));
      } // else
    } // if
    else // Restart from the beginning
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoin");
    return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoinwait");
  } // doPostMirrorJoin2()



  private int doGetMirrorJoinWait(Vector responseHeaders, KeyValueLine settings) {
    // Wait for this server to finish the initial update thread, then redirect to a 'complete' page
    SharedConfig sharedConfig = Boot.getSharedConfig();
    if((sharedConfig!=null) && (sharedConfig.isUpdateThreadFirstRunComplete()))
      return sendRedirect(responseHeaders, webDir()+"/admin/mirrorjoincomplete");
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoinwait.html"));
  } // doGetMirrorJoinWait()


  private int doGetMirrorJoinComplete(Vector responseHeaders, KeyValueLine settings) {
    return sendHeaderBody(200, responseHeaders, "text/html", HTML.getTemplate(this, "admin_mirrorjoincomplete.html"));
  } // doGetMirrorJoinComplete()
	


	/** Shows the form for leaving the mirror network, or leaves it once confirmed. */
	private int doGetMirrorLeave( Vector headers, KeyValueLine params )
	{
		if ( !"yes".equals( params.get( "confirm" ) ) )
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
			
			return sendHeaderBody( 200, headers, "text/html", HTML.getTemplate( this, "admin_mirrorleave.html", 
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
			
			return sendRedirect( headers, webDir() + "/admin/mirrorconfig" );
		}
	}



	/** Shows the general AccessCT settings. */
	private int doGetAccessCTGeneral( Vector headers, KeyValueLine params )
	{
		GlobalSettings		set		= null;
		String				autoPermitDeny	= null;
		boolean				applyAuto	= false;
		StringBuffer		opts	= null;
		Agent[]				agent	= null;
		
		set		= Boot.getGlobalSettings( false );
		autoPermitDeny	= set.getACTAutoPermitDeny();
		
		applyAuto = "permit".equals( autoPermitDeny ) || "deny".equals( autoPermitDeny );
		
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

		return sendHeaderBody( 200, headers, "text/html", HTML.getTemplate( this, "admin_actgeneral.html", 
				new String[] { "APPLYAUTOSETTINGSCHECKED", "RAOPTIONS", "AUTOPERMITDENY", "DENYMINS" }, // get template
				new String[] { 
					applyAuto ? " checked" : "",
					opts.toString(),
					autoPermitDeny,
					String.valueOf( set.getACTDenyMinutes() ) } ) ); // fill template
	}



	/** Saves the general AccessCT settings. */
	private int doPostAccessCTGeneral( Vector headers, KeyValueLine params )
	{
		GlobalSettings			set				= null;
		String					redirect		= null;
		
		set		= Boot.getGlobalSettings( true );

		set.setACTAutoPermitDeny( "yes".equals( params.get( "applyautosettings", "no" ) ) ?  
									params.get( "autopermitdeny", "deny" ) : "-" );

		set.setACTAutoPermitAgent( params.get( "ratasks", "" ) );
		set.setACTDenyMinutes( (int)params.get( "denymins", set.getACTDenyMinutes() ) );
		
		redirect = webDir() +"/admin";

		return sendRedirect( headers, set.save( m_session, redirect, redirect ).redirect );
	}



	/** Shows the status of all AccessCT devices. */
	private int doGetAccessCTStatus( Vector headers, KeyValueLine params )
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
		String[]			allGroups			= null;
		StringBuffer		allGroupsArray	= new StringBuffer( "Array(" );
		StringBuffer		firmwares			= new StringBuffer( "Array(" );
		String				statusString		= null;
		String				statusColour		= null;
		String				internalName		= null;
		StringBuffer		internalNames				= new StringBuffer( "Array(" );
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
				raOptions.append( "<option value=\""+ id +"\">"+ htmlEscape( String.valueOf( agent[ n ].getFriendlyName() ) ) +"</option>" );
			}
		}
		
		allGroups = syncACTs == null ? null : syncACTs.getGroups();
		
		for ( int n = 0; ( allGroups != null ) && ( n < allGroups.length ); n++ )
		{
			allGroupsArray.append( ( ( allGroupsArray.length() > 6 ) ? "," : "" )
				+ "\"" + allGroups[ n ] + "\"" );
		}
		
		allGroupsArray.append( ")" );

		for ( int n = 0; ( acts != null ) && ( n < acts.length ); n++ )
		{
			status = acts[ n ].getStatus();

			// Status 1 is permitted, 0 not permitted; status 2 is not listed
			if ( status != ACT.STATUS_REJECTEDFOREVER )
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
				
				if ( status == ACT.STATUS_PERMITTED )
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
				else if ( status == ACT.STATUS_REJECTED )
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
				internalNames.append( ( ( internalNames.length() > 6 ) ? "," : "" )
					+ "'" + U.replace( htmlEscape( internalName ), "'", "\\'" ) + "'" );
				groups.append( ( ( groups.length() > 6 ) ? "," : "" )
						+ "'" + ( actGroup == null ? "-" : U.replace( htmlEscape( actGroup ), "'", "\\'" ) ) + "'" );
				ras.append( ( ( ras.length() > 6 ) ? "," : "" )
					+ "'" + ( ra == null ? "[Not assigned]" 
							 : "<a href=\"/myspeed/admin/rtachangeworkload?rtaid=" + ra.getAgentId() + "\">" + U.replace( htmlEscape( String.valueOf( ra.getFriendlyName() ) ), "'", "\\'" ) + "</a>" ) 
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
		internalNames.append( ")" );
		groups.append( ")" );
		ras.append( ")" );
		ips.append( ")" );
		statuses.append( ")" );
		statusColours.append( ")" );
		firmwares.append( ")" );
		srvEnabled.append( ")" );
		
		return sendHeaderBody( 200, headers, "text/html", HTML.getTemplate( this, "admin_actstatus.html", 
				new String[] { "ALLGROUPSARRAY", "RAOPTIONS", "ACTIDSARRAY", "ACTNAMESARRAY", "ACTGROUPSARRAY", "ACTRASARRAY", "ACTIPSARRAY", "ACTSTATUSARRAY", "ACTSTATUSCOLOURSARRAY", "ACTFIRMWAREARRAY", "ACTINAMESARRAY", "ACTSERVERARRAY" }, // get template
				new String[] { allGroupsArray.toString(), raOptions.toString(), ids.toString(), names.toString(), groups.toString(), ras.toString(), ips.toString(), statuses.toString(), statusColours.toString(), firmwares.toString(), internalNames.toString(), srvEnabled.toString() } ) ); // fill template
	}



	/** Returns the status of all AccessCT devices as CSV. */
	private int doGetAccessCTStatusCSV( Vector headers, KeyValueLine params )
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
			if ( status != ACT.STATUS_REJECTEDFOREVER )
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
				
				if ( status == ACT.STATUS_PERMITTED )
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
				else if ( status == ACT.STATUS_REJECTED )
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
		
		return sendHeaderBody( 200, headers, "text/csv", out.toString() );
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
	private int doPostAccessCTRename( Vector headers, KeyValueLine params )
	{
		String				actID			= null;
		String				fname			= null;
		ACTs				syncACTs		= null;
		ACT					act				= null;	
		
		actID	= params.get( "actid" );
		fname	= params.get( "fname" );
		
		if ( ( actID != null ) && ( fname != null ) )
		{
			syncACTs = Boot.getACTs( true );
			
			act = syncACTs == null ? null : syncACTs.getACT( actID );
			
			if ( act != null )
			{
				act.setName( fname );
				return sendRedirect( headers,
						syncACTs.save( m_session, m_requestAddress, webDir() + "/admin/actstatus" ).redirect );
			}
		}
		
		return sendRedirect( headers, webDir() + "/admin/actstatus" );
	}



	private int doPostAccessCTAdvanced( Vector headers, KeyValueLine params )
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

		for ( Enumeration it = params.keys(); it.hasMoreElements(); )
		{
			key = (String)it.nextElement();
			
			if ( key.startsWith( "act_" ) && "yes".equals( params.get( key ) ) )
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
			return sendRedirect( headers, webDir() + "/admin/actstatus" );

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
		
		for ( Enumeration keys = params.keys(); keys.hasMoreElements(); )
		{
			key = (String)keys.nextElement();
			
			if ( key.startsWith( "act_" ) && "yes".equals( params.get( key ) ) )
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
			
			for ( Enumeration optNames = srvOpts.keys(); optNames.hasMoreElements(); )
			{
				key = (String)optNames.nextElement();
				
				String	val		= srvOpts.get( key ).toString();			
				
				srvOptsNames[ optsIdx ] = "SERVEROPT."+ key.toUpperCase();
				srvOptsValues[ optsIdx ] = val == null ? "" : val;
				optsIdx++;
			}
			
			names = U.addToArray( names, srvOptsNames );
			values = U.addToArray( values, srvOptsValues );
		}
		
		return sendHeaderBody( 200, headers, "text/html", 
				HTML.getTemplate( 	this, 
									"admin_actadvanced.html", 
									names, // get template
									values ) ); // fill template
	}



	private String buildConfigNamesList( boolean isNQC )
	{
		String[] configNames = Boot.getACTs( false ).getHBSSConfigNames( isNQC );
		StringBuffer cfgsSelect = new StringBuffer( "<select name=\"" + ( isNQC ? "nqc" : "hbss" ) + "cfg" + "\">" );
		
		cfgsSelect.append( "<option value=\"-\">default</option>" );
		
		for ( int n = 0; ( configNames != null ) && ( n < configNames.length ); n++ )
			if ( configNames[ n ] != null && !configNames[ n ].toLowerCase().equals( "default" ) )
				cfgsSelect.append( "<option value=\"" + configNames[ n ] + "\">" + configNames[ n ] + "</option>" );
		
		cfgsSelect.append( "</select>" );
		
		return cfgsSelect.toString();
	}

    private int doAccessCTUpdate(Vector headers, KeyValueLine kvl,
                                 KeyValueLine auxKVL) {
        if (auxKVL != null) {
            for (Enumeration e = auxKVL.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();

                kvl.set(key, auxKVL.get(key));
            }
        }

        boolean changeName = "yes".equals(kvl.get("changename"));
        boolean changePermission = "yes".equals(kvl.get("changepermission"));
        boolean moveGroup = "yes".equals(kvl.get("movegroup"));
        boolean updateFirmware = "yes".equals(kvl.get("updatefirmware"));
        boolean changeRA = "yes".equals(kvl.get("changera"));
        boolean changeMTU = "yes".equals(kvl.get("changemtu"));
        boolean changeRXWin = "yes".equals(kvl.get("changerxwin"));
        boolean changeTXWin = "yes".equals(kvl.get("changetxwin"));
        boolean changeMonitor = "yes".equals(kvl.get("changemonitor"));
        boolean changeHBSSCFG = "yes".equals(kvl.get("changehbsscfg"));
        boolean changeHBSSEnabled = "yes".equals(kvl.get("changehbssenabled"));
        boolean changeTestDelay = "yes".equals(kvl.get("changetestdelay"));

        Vector selectedACTs = new Vector();
        ACTs acts = Boot.getACTs(true);

        for (Enumeration e = kvl.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();

            if (key.startsWith("act_") && "yes".equals(kvl.get(key))) {
                ACT act = acts.getACT(key.substring(4));

                if (act != null) {
                    selectedACTs.addElement(act);
                }
            }
        }

        for (int i = 0; i < selectedACTs.size(); i++) {
            ACT act = (ACT) selectedACTs.elementAt(i);

            if (changeName) {
                String friendlyName = kvl.get("friendlyname");

                act.setName(friendlyName);

                String instanceID = act.getInstanceId();
                AgentInstances instances = Boot.getAgentInstances(true);
                AgentInstance instance = (instanceID == null ? null
                        : instances.getInstance(instanceID));

                if (instance != null) {
                    instance.setFriendlyName(friendlyName);
                    instances.save(null, null, null, 1L);
                }
            }

            if (changePermission) {
                int status = 0;
                String permission = kvl.get("permission");

                if ("permit".equals(permission)) {
                    status = ACT.STATUS_PERMITTED;
                } else if ("reject".equals(permission)) {
                    status = ACT.STATUS_REJECTED;
                } else if ("rejectforever".equals(permission)) {
                    status = ACT.STATUS_REJECTEDFOREVER;
                }

                act.setStatus(status);
            }

            if (moveGroup) {
                String group = kvl.get("group");

                if (group != null) {
                    act.setGroup(group);
                }
            }

            if (updateFirmware) {
                if (Boot.isLicenseAllowACTAutoUpdate()) {
                    act.setTargetFirmwareRelease(acts.getLatestFirmwareRelease(act.getCurrentFirmwareRelease() >> 16 & 0xffff));
                }
            }

            if (changeRA) {
                String agentID = kvl.get("agentid");
                if ("X".equals(agentID)) {
                    act.setAgentId(null);
                    act.setInstanceId(null);
                } else if (agentID != null) {
                    act.setAgentId(agentID);
                }
            }

            if (changeMTU) {
                int mtu = Util.parseInt(kvl.get("mtu"), -1);

                if (mtu > 0) {
                    act.setMTU(Math.max(500, Math.min(1520, mtu)));
                }

                act.setNegotiateMTU(!"yes".equals(kvl.get("mtufix")));
            }

            if (changeMonitor) {
                act.setMonitorNet("yes".equals(kvl.get("monitor")));
            }

            if (changeRXWin) {
                int rxWin = Util.parseInt(kvl.get("rxwin"), -1);

                if (rxWin > 0) {
                    act.setRXWindow(Math.max(250, Math.min(131072, rxWin)));
                }
            }

            if (changeTXWin) {
                int txWin = Util.parseInt(kvl.get("txwin"), -1);

                if (txWin > 0) {
                    act.setTXWindow(Math.max(250, Math.min(131072, txWin)));
                }
            }

            if (changeTestDelay) {
                int testDelay = Util.parseInt(kvl.get("testdelay"),
                        act.getTestDelay());
                int maxTestDelay = Util.parseInt(kvl.get("maxtestdelay"),
                        act.getMaxTestDelay());

                if (testDelay > 0 && maxTestDelay > 0) {
                    act.setTestDelay(Math.max(0, testDelay));
                    act.setMaxTestDelay(Math.max(0, maxTestDelay));
                }
            }

            if (changeHBSSCFG) {
                String configName = (act.isNetQCheck() ? kvl.get("nqccfg")
                        : kvl.get("hbsscfg"));
                act.setHBSSConfigName("-".equals(configName) ? null : configName);
            }

            if (changeHBSSEnabled) {
                boolean hbssEnabled = act.haveServerLicense() || Boot.getNetQCheckLicenses().permitID(true, act.getId());

                if (hbssEnabled) {
                    act.setServerEnabled("yes".equals(kvl.get("server")));

                    for (Enumeration e = kvl.keys(); e.hasMoreElements();) {
                        String key = (String) e.nextElement();

                        if (key != null && key.startsWith("serveropt.")) {
                            act.setServerOption(key.substring(10), kvl.get(key));
                        }
                    }
                }
            }
        }

        // Save only when at least one ACT was selected.
        String redirectLocation = webDir() + "/admin/actstatus";

        if (selectedACTs.size() > 0) {
            redirectLocation = acts.save(m_session,
                    m_requestAddress,
                    redirectLocation).redirect;
        }

        return sendRedirect(headers, redirectLocation);
    }

    private int doPostAccessCTCreateGroup(Vector headers, KeyValueLine kvl) {
        String group = kvl.get("group");

        if (group != null) {
            ACTs acts = Boot.getACTs(true);

            acts.addGroup(group);

            String redirectLocation = webDir() + "/admin/actstatus";
            return sendRedirect(headers,
                    acts.save(m_session,
                            redirectLocation,
                            redirectLocation).redirect);
        }

        return sendRedirect(headers, webDir() + "/admin/actstatus");
    }

    private int doGetAccessCTDeleteGroup(Vector headers, KeyValueLine kvl) {
        String group = kvl.get("group");

        if (group != null) {
            ACTs acts = Boot.getACTs(true);

            acts.removeGroup(group);

            String redirectLocation = webDir() + "/admin/actstatus";
            return sendRedirect(headers,
                    acts.save(m_session,
                            redirectLocation,
                            redirectLocation).redirect);
        }

        return sendRedirect(headers, webDir() + "/admin/actstatus");
    }

    private int doUserSelect(Vector headers, KeyValueLine kvl) {
        StringBuffer userTable = new StringBuffer();
        Users users = Boot.getUsers(false);
        User[] userArray = (users == null ? null : users.getUsers());
        boolean sectionTwo = false;
        int numAdmins = 0;

        // The first pass lists the administrators, the second pass the remaining users.
        for (int i = 0; i < userArray.length; i++) {
            boolean hasAdmin = userArray[i].isAuthorised(8);

            if (hasAdmin != sectionTwo) {
                if (!sectionTwo) {
                    ++numAdmins;
                }

                boolean hasAnyAdmin = userArray[i].isAnyAdmin();
                String username = userArray[i].getUsername();
                String deleteUser = ((userArray[i].isPublic()
                        || userArray[i].isMasterAdmin())
                                ? ""
                                : " [<a href=\"javascript:deleteUser('"
                                  + HTML.xsssafe(username, "jsstr")
                                  + "',"
                                  + hasAdmin
                                  + ")\">delete</a>]");
                String modifyUser = "[<a href=\"/myspeed/admin/user?user="
                        + URLEncoder.encode(username)
                        + "\">modify</a>]";
                String modifySome = "[<a href=\"/myspeed/admin/user?user="
                        + URLEncoder.encode(username)
                        + "\">some</a>]";

                userTable.append("<tr>");

                userTable.append("<td class=\"usertablecellusername\">" + HTML.xsssafe(username, "txt") + " <span style=\"font-size: 0.8em;\">" + modifyUser + deleteUser + "</span></td>");
                userTable.append("<td class=\"usertablecell\">" + ((hasAnyAdmin && !hasAdmin) ? modifySome : chk(hasAdmin)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(4)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(16)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(32)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(64)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(128)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(256)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(512)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(1024)) + "</td>");

                userTable.append("</tr>");
            }

            if (i == userArray.length - 1 && !sectionTwo) {
                sectionTwo = true;
                i = -1;
            }
        }

        return sendHeaderBody(200,
                headers,
                "text/html",
                HTML.getTemplate(this,
                        "admin_userselect.html",
                        new String[] { "TABLE",
                                       "NUMADMINS" },
                        new String[] { userTable.toString(),
                                       "" + numAdmins }));
    }

    private static String chk(boolean flag) {
        return (flag ? "<img src=\"/myspeed/checkmark.gif\">" : "-");
    }

    private int doGetNewUser(Vector headers, KeyValueLine kvl) {
        String error = kvl.get("error");

        return sendHeaderBody(200,
                headers,
                "text/html",
                HTML.getTemplate(this,
                "admin_newuser.html",
                new String[] { "ERRORCOMMENTSTART",
                               "ERRORCOMMENTEND",
                               "ERROR",
                               "ADMINDISABLED",
                               "ADMINMODIFYACTDISABLED",
                               "ADMINMODIFYALERTSDISABLED",
                               "ADMINMODIFYGENERALDISABLED",
                               "ADMINMODIFYREMOTESDISABLED",
                               "ADMINMODIFYUSERDISABLED",
                               "ADMINPUBLISHDISABLED",
                               "MAINMENUDISABLED",
                               "DATABASEDISABLED",
                               "DATABASEIPSDISABLED",
                               "GENERALDISABLED",
                               "TESTINGDISABLED",
                               "RADISABLED",
                               "ACCESSCTDISABLED",
                               "SATELLITEDISABLED",
                               "MIRRORDISABLED" },
                new String[] { (error == null ? "" : "<!--"),
                               (error == null ? "" : "-->"),
                               escapeHtml(error),
                               (m_user == null || !m_user.isAuthorised(8) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(4104) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(32776) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(16392) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(8200) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(2056) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(65544) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(4) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(16) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(32) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(2) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(64) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(128) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(256) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(512) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(1024) ? " disabled" : " checked") }));
    }

    private int doGetDeleteUser(Vector headers, KeyValueLine kvl) {
        String username = kvl.get("user");

        Users users = Boot.getUsers(true);

        String redirectLocation = webDir() + "/admin/userselect";
        if (users != null && username != null) {
            users.deleteUser(username);
            redirectLocation = users.save(m_session,
                    redirectLocation,
                    redirectLocation).redirect;
        }

        return sendRedirect(headers, redirectLocation);
    }

    private int doGetUser(Vector headers, KeyValueLine kvl) {
        String username = kvl.get("user");

        Users users = Boot.getUsers(false);
        User finduser = (username == null || users == null ? null : users.getUser(username));

        String templateFile = "admin_user.html";
        String error = kvl.get("error");
        String success = kvl.get("success");
        String thisPage = webDir() + "/admin/user?" + getPassThrough(kvl, null);

        if (m_user == null || finduser == null) {
            return sendNotFound(headers);
        }

        int privs = m_user.getAuthMask();
        int userPrivs = finduser.getAuthMask();
        String adminUsername = m_user.getUsername();

        // The target user holds privileges the acting user lacks.
        if ((userPrivs & ~(privs & userPrivs)) != 0) {
            adminUsername = "admin";
        }

        boolean lockedOut = finduser.isLockedOut();
        int lockTime = finduser.getLockoutTime();
        int maxFails = finduser.getMaxLoginAttempts();
        String loadHome = finduser.getLogonPage();

        return sendHeaderBody(200,
                              headers,
                              "text/html",
                              HTML.getTemplate(this,
                templateFile,
                new String[] { "THISUSERNAME",
                               "USERNAME",
                               "LOGONPAGE",
                               "ADMINCHECKED",
                               "ADMINMODIFYACTCHECKED",
                               "ADMINMODIFYALERTSCHECKED",
                               "ADMINMODIFYGENERALCHECKED",
                               "ADMINMODIFYREMOTESCHECKED",
                               "ADMINMODIFYUSERCHECKED",
                               "ADMINPUBLISHCHECKED",
                               "MAINMENUCHECKED",
                               "DATABASECHECKED",
                               "DATABASEIPSCHECKED",
                               "GENERALCHECKED",
                               "TESTINGCHECKED",
                               "RACHECKED",
                               "ACCESSCTCHECKED",
                               "SATELLITECHECKED",
                               "MIRRORCHECKED",
                               "LOCKOUTCHECKED",
                               "LOCKTIME",
                               "MAXFAILS",
                               "THISPAGE",
                               "LOCKEDOUTCOMMENTSTART",
                               "LOCKEDOUTCOMMENTEND",
                               "ERRORCOMMENTSTART",
                               "ERRORCOMMENTEND",
                               "ERROR",
                               "SUCCESSCOMMENTSTART",
                               "SUCCESSCOMMENTEND",
                               "SUCCESS",
                               "ADMIN_HIDE_PRIVILEGES_START",
                               "ADMIN_HIDE_PRIVILEGES_END" },
                new String[] { HTML.xsssafe(username, "fv"),
                               HTML.xsssafe(adminUsername, "fv"),
                               ((loadHome == null || loadHome.trim().length() == 0) ? "" : loadHome),
                               chkdis(finduser, 8),
                               chkdis(finduser, 4104),
                               chkdis(finduser, 32776),
                               chkdis(finduser, 16392),
                               chkdis(finduser, 8200),
                               chkdis(finduser, 2056),
                               chkdis(finduser, 65544),
                               chkdis(finduser, 4),
                               chkdis(finduser, 16),
                               chkdis(finduser, 32),
                               chkdis(finduser, 2),
                               chkdis(finduser, 64),
                               chkdis(finduser, 128),
                               chkdis(finduser, 256),
                               chkdis(finduser, 512),
                               chkdis(finduser, 1024),
                               (lockTime > 0 && maxFails > 0) ? " checked" : "",
                               "" + (lockTime > 0 ? lockTime : 30),
                               "" + (maxFails > 0 ? maxFails : 5),
                               thisPage,
                               (lockedOut ? "<!--" : ""),
                               (lockedOut ? "-->" : ""),
                               (error == null ? "" : "<!--"),
                               (error == null ? "" : "-->"),
                               escapeHtml(error),
                               (success == null ? "" : "<!--"),
                               (success == null ? "" : "-->"),
                               escapeHtml(success),
                               (finduser.isMasterAdmin() ? "<!-- " : ""),
                               (finduser.isMasterAdmin() ? " -->" : "") }));
    }

    private String chkdis(User user, int flag) {
        return (user.isAuthorised(flag)
                ? " checked"
                : (m_user == null || !m_user.isAuthorised(flag)
                   ? " disabled"
                   : ""));
    }

    private int doPostUser(Vector headers, KeyValueLine kvl) {
        StringTokenizer st = new StringTokenizer(kvl.get("action", "createuser"), "|,.;/");
        Users users = Boot.getUsers(true);
        String username = kvl.get("user");
        User finduser = (username == null || users == null ? null : users.getUser(username));
        String error = null;
        String pass1 = kvl.get("newpass1");
        boolean success = true;
        String loadHome = kvl.get("logonpage");
        if (loadHome != null && loadHome.trim().length() == 0) {
            loadHome = null;
        }
        if (loadHome != null && !loadHome.startsWith("/")) {
            loadHome = "/" + loadHome;
        }
        if (loadHome != null && !loadHome.startsWith("/myspeed")) {
            loadHome = "/myspeed" + loadHome;
        }

        while (st.hasMoreTokens() && error == null) {
            String action = st.nextToken();
            if ("createuser".equals(action)) {
                success = false;
                if (finduser != null) {
                    error = "The user " + finduser.getUsername() + " already exists";
                } else if (username == null || username.length() < 2) {
                    error = "Please specify a username of 2 characters or more";
                } else if (pass1 == null) {
                    error = "Please specify a password for the new user";
                } else {
                    error = matchesPasswordSpec(pass1);
                }
                if (error == null && users != null) {
                    finduser = users.addUser(username, SHA.compute(pass1));
                    finduser.setLogonPage(loadHome);
                }
            } else if ("changeprivs".equals(action)) {
                success = false;
                if (finduser == null) {
                    error = "Could not find the user requested";
                } else {
                    int privs = (0 | 1 // Always granted.
                                 | (// Check the admin button
                                    "yes".equals(kvl.get("admin")) ? 8 : 0)
                                 | (// Check the modify user button
                                    "yes".equals(kvl.get("adminmodifyuser")) ? 2048 : 0)
                                 | (// Check the modify act button
                                    "yes".equals(kvl.get("adminmodifyact")) ? 4096 : 0)
                                 | (// Check the modify remotes button
                                    "yes".equals(kvl.get("adminmodifyremotes")) ? 8192 : 0)
                                 | (// Check the modify general button
                                    "yes".equals(kvl.get("adminmodifygeneral")) ? 16384 : 0)
                                 | (// Check the modify alerts button
                                    "yes".equals(kvl.get("adminmodifyalerts")) ? 32768 : 0)
                                 | (// Check the publish button
                                    "yes".equals(kvl.get("adminpublish")) ? 65536 : 0)
                                 | (// Check the main menu button
                                    "yes".equals(kvl.get("mainmenu")) ? 4 : 0)
                                 | (// Check the database button
                                    "yes".equals(kvl.get("database")) ? 16 : 0)
                                 | (// Check the databaseips button
                                    "yes".equals(kvl.get("databaseips")) ? 32 : 0)
                                 | 2 // Always granted.
                                 | (// Check the testing button
                                    "yes".equals(kvl.get("testing")) ? 64 : 0)
                                 | (// Check the RA button
                                    "yes".equals(kvl.get("ra")) ? 128 : 0)
                                 | (// Check the accessct button
                                    "yes".equals(kvl.get("accessct")) ? 256 : 0)
                                 | (// Check the satellite button
                                    "yes".equals(kvl.get("satellite")) ? 512 : 0)
                                 | (// Check the mirror button
                                    "yes".equals(kvl.get("mirror")) ? 1024 : 0))
                                 & (// Keep only privileges held by the acting user or the target user;
                                    // without an acting user nothing is kept.
                                    m_user == null ? 0 : m_user.getAuthMask() | finduser.getAuthMask());

                    // Refuse to remove the last account with administrative privileges.
                    if (finduser.isAuthorised(8)
                        && (privs & 8) == 0) {
                        boolean adminExists = false;
                        User[] usersArray = (users == null ? null : users.getUsers());

                        for (int i = 0; usersArray != null && i < usersArray.length; i++) {
                            if (usersArray[i] != finduser
                                && usersArray[i].isAuthorised(8)) {
                                adminExists = true;
                                break;
                            }
                        }

                        if (!adminExists) {
                            error = "You must have at least one user with administrative "
                                + "privileges, otherwise you will not be able to make any "
                                + "changes to the server's configuration.";
                        }
                    }
                    if (error == null) {
                        finduser.setAuthMask(privs);
                    }
                }
            } else if ("changelockout".equals(action) || "changesettings".equals(action)) {
                success = false;
                if (finduser == null) {
                    error = "Could not find the user requested";
                } else {
                    int lockTime = ("yes".equals(kvl.get("lockout")) ? Util.parseInt(kvl.get("locktime"), 30) : 0);
                    int maxFails = Util.parseInt(kvl.get("maxfails"), 5);
                    finduser.setLockoutTime(Math.min(lockTime, 1440));
                    finduser.setMaxLoginAttempts(Math.min(maxFails, 100));
                    finduser.setLogonPage(loadHome);
                }
            } else if ("changepass".equals(action)) {
                if (finduser == null) {
                    error = "Could not find the user requested";
                } else {
                    String systemUsername = kvl.get("adminuser");
                    User systemUser = users.getUser(systemUsername == null ? "admin" : systemUsername);
                    String systemPassword = kvl.get("adminpass");
                    String pass2 = kvl.get("newpass2");
                    String systemPasshash = (systemUser == null ? null : systemUser.getPasswordHash());
                    int privs = finduser.getAuthMask();
                    int sysprivs = (systemUser == null ? 0 : systemUser.getAuthMask());

                    if (pass1 == null) {
                        error = "Please enter a new password";
                    } else if (!pass1.equals(pass2)) {
                        error = "The new passwords you have entered do not match";
                    } else if (systemUser == null
                               || systemPasshash == null
                               || "-".equals(systemPasshash)
                               || !SHA.compute(systemPassword).equals(systemPasshash)) {
                        error = "The " + (systemUser == null ? "admin" : systemUsername) + " password you entered is not correct";
                    } else if ((privs & ~(sysprivs & privs)) != 0) {
                        error = "You are not permitted to change the password of a user which has greater security permissions than you";
                    } else {
                        error = matchesPasswordSpec(pass1);
                        if (error == null) {
                            finduser.setPasswordHash(SHA.compute(pass1));
                        }
                    }
                }
            }
        }

        if (error == null) {
            String s = (success ? webDir() + "/admin/user?user=" + URLEncoder.encode("" + username) + "&success=" + URLEncoder.encode("Your password has been successfully changed") : webDir() + "/admin/userselect");
            return sendRedirect(headers, users.save(m_session, s, s).redirect);
        }

        String thispage = kvl.get("thispage", webDir() + "/admin/user?user=" + username);
        thispage += (thispage.indexOf('?') > 0 ? "&" : "?");

        return sendRedirect(headers,
                            thispage + "error="
                            + URLEncoder.encode(error));
    }

	private int doRTAAccessCTConfig(Vector out, KeyValueLine kvl) {
		Agents agents = Boot.getAgents(false);
		GlobalSettings settings = Boot.getGlobalSettings(false);
		boolean updatedBoard = false;

		String boardUID = kvl.get("boarduid");
		if (boardUID == null) {
			return sendNotFound(out);
		}
		for (int i = 0; i < boardUID.length(); i++) {
			if (!Character.isLetterOrDigit(boardUID.charAt(i))) {
				Boot.appLog("Rejected request from AccessCT with board UID "
						+ boardUID + " (must be alphanumeric)");
				return sendNotFound(out);
			}
		}

		String internalName = kvl.get("localid");
		if (internalName == null || internalName.length() == 0) {
			internalName = null;
		}

		ACTs boards = Boot.getACTs(true);
		ACT board = boards.getACT(boardUID);
		boolean isBoard = "nqc".equals(kvl.get("type"));
		if (board == null) {
			board = boards.createACT(boardUID, isBoard);
			board.setName(internalName == null ? boardUID : internalName);
			board.setInternalName(internalName);
			String autoAck = settings.getACTAutoPermitDeny();
			if ("permit".equals(autoAck)) {
				board.setStatus(ACT.STATUS_PERMITTED);
				String aid = settings.getACTAutoPermitAgent();
				if (aid != null && agents != null && agents.getAgent(aid) != null) {
					board.setAgentId(aid);
				}
				updatedBoard = true;
			} else if ("deny".equals(autoAck)) {
				board.setStatus(ACT.STATUS_REJECTED);
				updatedBoard = true;
			}
		}
		updatedBoard = board.setIP(m_ip) | updatedBoard;
		updatedBoard = board.setInternalName(internalName) | updatedBoard;

		int firmwareVer = 0;
		try {
			firmwareVer = Integer.parseInt(kvl.get("firmware").toLowerCase(), 16);
		} catch (Exception e) {
		}
		try {
			firmwareVer = (firmwareVer > 0) ? firmwareVer : Integer.parseInt(
					kvl.get("firmwarever").toLowerCase(), 16);
		} catch (Exception e) {
		}
		if (firmwareVer > 0) {
			if (board.getCurrentFirmwareRelease() != firmwareVer) {
				board.setCurrentFirmwareRelease(firmwareVer);
				updatedBoard = true;
			}
		}
		if (firmwareVer >= board.getTargetFirmwareRelease()) {
			board.setTargetFirmwareRelease(0);
			updatedBoard = true;
		}
		if (board.isNetQCheck() != isBoard) {
			board.setNetQCheck(isBoard);
			updatedBoard = true;
		}

		int status = board.getStatus();
		StringBuffer otherSettings = new StringBuffer();

		board.connected();
		updatedBoard = true;

		boolean deny = status == 0 || status == 2
				|| (isBoard && !Boot.isLicenseAllowDeveloperNQCs());

		// status -1 means the board is still waiting to be acknowledged
		if (!deny && status != ACT.STATUS_UNREGISTERED) {
			String boardName = board.getName();
			String agentId = board.getAgentId();
			Agent agent = agentId == null ? null : agents.getAgent(agentId);
			if (agent == null && agentId != null) {
				agentId = null;
				board.setAgentId(null);
			}

			String instanceId = board.getInstanceId();
			AgentInstance instance = null;
			if (instanceId != null) {
				instance = Boot.getAgentInstances(false).getInstance(
						instanceId);
				String aid = instance == null ? null : instance
						.getRTAId();
				if (instance == null
						|| aid == null
						|| !aid.equals(agentId)) {
					instanceId = null;
					board.setInstanceId(null);
					updatedBoard = true;
				}
			}
			if (agentId != null && instanceId == null && agent != null) {
				AgentInstances allInst = Boot
						.getAgentInstances(true);
				instance = allInst.createInstance(agent, boardName == null ? boardUID : boardName, (short) 1);
				ISharedConfig.SaveStatus saveStatus = allInst.save(null, null, null, 5000L);
				if (saveStatus.status != 1) {
					return sendHeaderBody(200, out, "text/plain",
							"status=authwait\r\nwaitfor=1\r\n");
				}
				if (instance != null) {
					instanceId = instance.getInstanceId();
					board.setInstanceId(instanceId);
					updatedBoard = true;
				}
			}

			String taskHash = null;
			if (instance != null && instanceId != null) {
				AgentInstances allInst = Boot.getAgentInstances(true);
				AgentInstance connectedInst = allInst.getInstance(instanceId);
				if (connectedInst != null) {
					connectedInst.connected(m_socket.getInetAddress()
							.getHostAddress(), false);
					allInst.save(null, null, null);
				}
				String tasks = agent == null ? null : agent.toWebString(
						instanceId, 999999999);
				if (tasks != null) {
					taskHash = SHA.compute(tasks);
				}
			}
			String satelliteHash = null;
			if (board != null) {
				String serverOptions = Util.hashTableToString(
						board.getServerOptions(true), "\r\n", "=");
				if (serverOptions != null) {
					satelliteHash = SHA.compute(serverOptions);
				}
			}

			int firmwareMax = board.getTargetFirmwareRelease();
			firmwareMax = firmwareVer >= firmwareMax ? 0 : firmwareMax;
			firmwareMax = firmwareMax <= 0 || Boot.isLicenseAllowACTAutoUpdate() ? firmwareMax
					: 0;
			firmwareMax = firmwareMax <= 0 || boards.getFirmwareReleaseFile(firmwareMax) != null ? firmwareMax
					: 0;

			otherSettings.append("status=authgranted\r\n");
			otherSettings.append("runserver="
					+ (board.isServerEnabled() ? "yes" : "no") + "\r\n");
			otherSettings.append("waitfor=60\r\n");
			otherSettings.append("uniquename="
					+ (boardName == null ? "-" : boardName) + "\r\n");
			otherSettings.append("rtaid=" + (agentId == null ? "-" : agentId)
					+ "\r\n");
			otherSettings.append("rtaname="
					+ (agent == null ? "-" : agent.getFriendlyName()) + "\r\n");
			otherSettings.append("instanceid="
					+ (instanceId == null ? "-" : instanceId) + "\r\n");
			otherSettings.append("taskhash="
					+ (taskHash == null ? "0" : taskHash) + "\r\n");
			otherSettings.append("satellitehash="
					+ (satelliteHash == null ? "0" : satelliteHash) + "\r\n");
			otherSettings.append("tcprxwindow=" + board.getRXWindow() + "\r\n");
			otherSettings.append("tcptxwindow=" + board.getTXWindow() + "\r\n");
			otherSettings.append("netdownmon="
					+ (board.isMonitorNet() ? "yes" : "no") + "\r\n");
			otherSettings.append("tcpmtuneg="
					+ (board.isNegotiateMTU() ? "yes" : "no") + "\r\n");
			otherSettings.append("tcpmtu=" + board.getMTU() + "\r\n");
			otherSettings.append("testdelay=" + board.getTestDelay() + "\r\n");
			otherSettings.append("maxtestdelay=" + board.getMaxTestDelay()
					+ "\r\n");
			otherSettings.append("minfirmware="
					+ Integer.toString(firmwareMax, 16) + "\r\n");
			otherSettings.append("latestfirmware="
					+ Integer.toString(
							boards.getLatestFirmwareRelease((firmwareVer >> 16) & 0xFFFF), 16)
							+ "\r\n");
		} else {
			otherSettings.append("status=" + (deny ? "authdenied" : "authwait") + "\r\n");
			int deninterval = 60;
			if (status == ACT.STATUS_REJECTED) {
				deninterval = settings.getACTDenyMinutes() * 60;
			} else if (status == ACT.STATUS_REJECTEDFOREVER) {
				deninterval = 3600* 24;
			}
			otherSettings.append("waitfor=" + deninterval + "\r\n");
		}
		if (updatedBoard) {
			ISharedConfig.SaveStatus status2 = boards.save(
					m_session, m_requestAddress, "/", 5000L);
			if (status2.status != 1) {
				return sendHeaderBody(200, out, "text/plain",
						"status=authwait\r\nwaitfor=1\r\n");
			}
		}
		String configName = board.getHBSSConfigName();
		configName = configName == null || "-".equals(configName) ? "default"
				: configName;
		StringTokenizer hbssEnabled = new StringTokenizer(
				kvl.get("hbssconf", configName), ",");
		otherSettings.append("hbssconf=" + configName + "\r\n");
		while (hbssEnabled.hasMoreTokens()) {
			String confname = hbssEnabled.nextToken();
			long lastmod = getHBSSDirLastMod(isBoard, confname);
			// seconds since 2010-01-01 00:00:00 UTC
			lastmod = lastmod / 1000L - 1262304000L;
			otherSettings.append("lastmod." + confname + "=" + lastmod + "\r\n");
		}
		return sendHeaderBody(200, out, "text/plain", otherSettings.toString());
	}

	private int doRTASatelliteConfig(Vector out, KeyValueLine kvl) {
		ACT satellite = null;
		try {
			satellite = Boot.getACTs(false).getACT(kvl.get("satelliteid"));
		} catch (Exception e) {
		}
		if (satellite == null) {
			return sendNotFound(out);
		}
		return sendHeaderBody(200, out, "text/plain", Util.hashTableToString(
				satellite.getServerOptions(true), "\r\n", "="));
	}

	private int doRTAAccessCTFirmware(Vector out, KeyValueLine kvl) {
		String ver = kvl.get("ver");
		int firmwareVer = 0;
		try {
			firmwareVer = Integer.parseInt(ver.toLowerCase(), 16);
		} catch (Exception e) {
		}
		ACTs satellites = Boot.getACTs(false);
		File firmwareFile = satellites == null ? null : satellites
				.getFirmwareReleaseFile(firmwareVer);
		if (firmwareFile == null || !firmwareFile.exists()) {
			return sendNotFound(out);
		}
		return doFile(out, firmwareFile, 0L);
	}

	private int doRTANQCLicense(Vector out, KeyValueLine kvl) {
		NetQCheckLicenses licenses = Boot.getNetQCheckLicenses();
		GlobalSettings settings = Boot.getGlobalSettings(false);
		String pass = settings.getNQCPass();
		String isppass = pass == null ? "" : SHA.compute(pass);
		isppass = isppass == null ? "" : isppass.toLowerCase();
		boolean satServer = "satserver".equals(kvl.get("type"));
		String id = kvl.get("uid2");
		boolean validate = "yes".equals(kvl.get("dec", "yes"));
		if (id == null) {
			return sendHeaderBody(200, out, "text/plain",
					"status=authdenied\r\nreason=badrequest");
		}
		if (pass == null || pass.length() == 0
				|| (!pass.equals(kvl.get("pass")))
				&& !isppass.equalsIgnoreCase(kvl.get("passhash"))) {
			return sendHeaderBody(200, out, "text/plain",
					"status=authdenied\r\nreason=wrongpass");
		}
		if (validate && !licenses.permitID(satServer, id)) {
			return sendHeaderBody(200, out, "text/plain",
					"status=authdenied\r\nreason=licenseexpired");
		}
		return sendHeaderBody(200, out, "text/plain", "status=authgranted");
	}

	private int doRTATestCompleted(Vector out, KeyValueLine kvl) {
		String instanceId = kvl.get("instanceid");
		String testEntryId = kvl.get("testid");
		AgentInstances allInst = Boot.getAgentInstances(true);
		AgentInstance instance = instanceId == null ? null : allInst
				.getInstance(instanceId);
		if (instance != null && testEntryId != null) {
			if (instance.setTestCompleted(testEntryId)) {
				ISharedConfig.SaveStatus status = allInst
						.save(null, null, null, 8000L);
				if (status.status != 1) {
					return sendHeaderBody(200, out, "text/plain", "ERR");
				}
			}
		}
		return sendHeaderBody(200, out, "text/plain", "OK");
	}

	private int doRTAInfo(Vector out, KeyValueLine kvl) {		
		String reply;
		String instanceId;
		String machineId;
		synchronized (days) {
			instanceId = kvl.get("instanceid");
			int binaryVersion = 0;
			try {
				binaryVersion = Integer.parseInt(kvl.get("version"));
			} catch (Exception e) {
			}
			int protocolVer = Util.parseInt(kvl.get("pver"), 1);
			boolean local = "y".equals(kvl.get("local"));
			machineId = kvl.get("machinename");
			AgentInstances allInst = Boot.getAgentInstances(true);
			AgentInstance instance = instanceId == null ? null : allInst
					.getInstance(instanceId);
			String aid = instance == null ? null : instance.getRTAId();
			Agents agents = Boot.getAgents(false);
			Agent agent = aid == null ? null : agents.getAgent(aid);
			String failure = null;
			boolean updated = false;
			if (instance != null && machineId != null) {
				String newName = machineId.replace('<', '_').replace('>', '_');
				if (!newName.equals(instance.getMachineName())) {
					instance.setMachineName(newName);
					updated = true;
				}
			}
			boolean expired = Boot.isTrial() ? Boot.isExpired()
					: Boot.getValidDays() < 0;
			if (!local && !Boot.isLicenseRemoteAgents()) {
				failure = "uninstall";
			} else if (agent == null) {
				failure = "uninstall";
			} else if (instance != null && instance.isUninstall()) {
				failure = "uninstall";
				AgentInstances aicfg = Boot.getAgentInstances(true);
				aicfg.deleteInstance(instance.getInstanceId());
				ISharedConfig.SaveStatus status = aicfg.save(null, null, null, 8000L);
				if (status.status != 1) {
					failure = "retry";
				}
			} else if (expired) {
				failure = "unlicensed";
			} else if (binaryVersion != 0
					&& binaryVersion != agents.getBinaryVersion()) {
				failure = "upgrade";
			}
			if (failure == null) {
				instance.connected(m_socket.getInetAddress()
						.getHostAddress(), true);
				updated = true;
			}
			if (updated) {
				allInst.save(null, null, null);
			}
			int licensesGranted = 9999999;
			if (!local) {
				CATLicenses licensesObj = Boot.getCatLicenses();
				if (licensesObj != null) {
					licensesObj.refreshLicenses();
				}
				licensesGranted = licensesObj == null || instance == null ? 0
						: licensesObj.getGrantedLicensesFor(instance);
			}

			reply = failure == null ? agent.toWebString(instanceId,
					licensesGranted) : null;
			if (protocolVer >= 2 && reply != null) {
				StringBuffer hashes = new StringBuffer();
				IPlugin plugins[] = Boot.getPlugins().getPlugins();
				for (int i = 0; i < plugins.length; i++) {
					if (!plugins[i].isEnabled()) {
						continue;
					}
					String id = plugins[i].getName();
					String hash = getRTAPluginHash(id);
					if (hash == null) {
						continue;
					}
					hashes.append(id).append("=").append(hash).append(",");
				}
				reply = "tasks=" + reply + "\r\n" + "plugins="
						+ hashes.toString() + "\r\n" + "taskshash="
						+ (reply == null ? "0" : SHA.compute(reply));
			}
			reply = reply != null ? reply : failure;
		}
		return sendHeaderBody(200, out, "text/plain", reply);
	}

	private int doRTAPlugin(Vector out, KeyValueLine kvl) {
		String pluginName = kvl.get("plugin");
		IPlugin plugin = pluginName == null ? null : Boot.getPlugins()
				.getPlugin(pluginName);
		File zipFile = plugin == null || !plugin.isEnabled() ? null
				: getRTAPluginFile(plugin);
		if (zipFile == null) {
			return sendNotFound(out);
		}
		return doFile(out, zipFile, 0L);
	}

	private static File getRTAPluginFile(IPlugin plugin) {
		File rtaPluginDir = new File(plugin.getDirectory(), "rta");
		File zipFile = new File(rtaPluginDir, plugin.getName() + "rtaplugin"
				+ ".jar");
		return zipFile;
	}

	private static String getRTAPluginHash(String name) {
		IPlugin plugin = name == null ? null : Boot.getPlugins().getPlugin(
				name);
		File file = plugin == null ? null : getRTAPluginFile(plugin);
		if (file == null || !file.exists()) {
			return null;
		}
		String hash = (String) g_rtaPluginHashes.get(name);
		long time = 0;
		try {
			time = ((Long) g_rtaPluginHashTimes.get(name)).longValue();
		} catch (Exception e) {
		}
		if (hash == null || time < (System.currentTimeMillis() - (1000 * 60 * 3))) {
			try {
				hash = SHA.compute(IO.readFile(file.toString()));
			} catch (Exception e) {
			}
			if (hash != null) {
				g_rtaPluginHashes.put(name, hash);
				g_rtaPluginHashTimes
						.put(name, new Long(System.currentTimeMillis()));
			}
		}

		return hash;
	}

	private int doRTASetFriendlyName(Vector out, KeyValueLine kvl) {
		String instanceId = kvl.get("instanceid");
		String friendlyName = kvl.get("fname");
		if (instanceId == null || friendlyName == null) {
			return sendNotFound(out);
		}
		AgentInstances allInst = Boot.getAgentInstances(true);
		AgentInstance instance = allInst.getInstance(instanceId);
		if (instance == null) {
			return sendNotFound(out);
		}
		instance.setFriendlyName(friendlyName);
		ISharedConfig.SaveStatus status = allInst.save(null, null, null, 60000L);
		if (status.status == 1) {
			return sendHeaderBody(200, out, "text/plain", "status=ok");
		}
		return sendHeaderBody(200, out, "text/plain", "status=retry");
	}

	private int doRTAGetNewInstance(Vector out, KeyValueLine kvl) {
		// check for permission
		GlobalSettings settings = Boot.getGlobalSettings(false);
		Agent appletAgent = settings.isRTAPermitAppletCreateInstance() ? Boot
				.getAgents(false).getAppletAgent() : null;
		if (appletAgent != null) {
			AgentInstances allInst = Boot.getAgentInstances(true);
			AgentInstance instance = allInst.createInstance(appletAgent, "[Applet User]", (short) 0);
			String instanceId = instance.getInstanceId();
			String encInstId = instance.getEncodedInstanceId();
			ISharedConfig.SaveStatus status = allInst.save(null, null, null, 8000L);
			if (status.status == 1) {
				return sendHeaderBody(200, out, "text/plain",
						"status=ok\r\ninstanceid=" + encInstId + "\r\nlink="
								+ webDir() + "/rta/upgrade.exe?instanceid="
								+ instanceId + "\r\n");
			} else if (status.status == 0) {
				return sendHeaderBody(200, out, "text/plain", "status=wait");
			} else {
				return sendHeaderBody(200, out, "text/plain", "status=retry");
			}
		}
		return sendHeaderBody(200, out, "text/plain",
				"status=error\r\nerror=forbidden\r\n");
	}

	private int doRTAAddAppletTest(Vector out, KeyValueLine kvl) {
		String instanceId = kvl.get("instanceid");
		String pluginName = kvl.get("pluginname");
		String testSpecId = kvl.get("tspec");
		String argsEnc = kvl.get("args");
		String args = argsEnc == null ? null : Util.dec(argsEnc); // k=v#k=v
		int tspec = -1;
		try {
			tspec = Integer.parseInt(testSpecId);
		} catch (Exception e) {
			testSpecId = null;
		}
		IPlugin plugin = pluginName == null ? null : Boot.getPlugins()
				.getPlugin(pluginName);
		if (plugin == null) {
			return sendHeaderBody(200, out, "text/plain",
					"error=pluginunknown\r\n");
		}
		AgentInstances allInst = Boot.getAgentInstances(true);
		Agent[] agents = Boot.getAgents(false).getAgents();
		AgentInstance instance = null;
		for (int i = 0; agents != null && instanceId != null && i < agents.length
				&& instance == null; i++) {
			AgentInstance[] insts = allInst
					.getInstancesOf(agents[i].getAgentId());
			for (int z = 0; insts != null && z < insts.length; z++) {
				if (instanceId.equals(insts[z].getEncodedInstanceId())) {
					instance = insts[z];
					break;
				}
			}
		}
		if (instance == null) {
			return sendHeaderBody(200, out, "text/plain",
					"error=instanceunknown\r\n");
		}
		Hashtable opts = Util.stringToHashTable(args == null ? "" : args, "#",
				"=");
		TestSpec testSpec;
		TestSpecs specs = Boot.getTestSpecs(true);
		if (testSpecId != null) {
			TestSpec other = specs.getTestSpec(tspec);
			testSpec = new TestSpec("applettest", true, false);
			testSpec.setPluginNames(new String[] { pluginName });
			testSpec.setOptions(pluginName, other == null || other.getOptionsFor(pluginName) == null
					? null : new Hashtable(other.getOptionsFor(pluginName)));
			if (opts != null) {
				Enumeration ks = opts.keys();
				while (ks.hasMoreElements()) {
					String key = (String) ks.nextElement();
					String value = (String) opts.get(key);
					testSpec.setOption(pluginName, key, value);
				}
			}
		} else {
			testSpec = new TestSpec("applettest", true, false);
			testSpec.setPluginNames(new String[] { pluginName });
			testSpec.setOptions(pluginName, opts == null ? new Hashtable()
					: opts);
		}
		AppletResultTicket ticket = Boot.getAppletResultTickets()
				.createNewTicket(testSpec.getTestSpecId());
		testSpec.setAppletTicket(ticket.ticketId);
		specs.addEntry(testSpec);

		instance.addOnDemandTest(new AgentTest(ticket.ticketId,
				AgentTest.TEST_TYPE_FINITE_TEST, 1,
				testSpec.getTestSpecId(), testSpec));
		ISharedConfig.SaveStatus status = ISharedConfig.save(new ISharedConfig[] { specs,
				allInst }, m_session, null, null);
		if (status.status != 1) {
			return sendHeaderBody(200, out, "text/plain",
					"error=createsavefail\r\n");
		}
		return sendHeaderBody(200, out, "text/plain", "ticket=" + ticket.ticketId + "\r\n");
	}

	private int doRTAGetAppletResults(Vector out, KeyValueLine kvl) {
		String ticketId = kvl.get("ticket");
		AppletResultTicket ticket = Boot.getAppletResultTickets().getTicket(ticketId);
		if (ticket == null) {
			return sendNotFound(out);
		}
		if (ticket.results != null || ticket.error != null) {
			Boot.getAppletResultTickets().removeTicket(ticketId);
			TestSpecs specs = Boot.getTestSpecs(true);
			specs.removeTestSpec(ticket.testSpecId);
			specs.save(null, null, null);
			return sendHeaderBody(200, out, "text/plain", "status=ok\r\n"
					+ "result="
					+ Util.enc(ticket.results != null ? ticket.results
							: ticket.error) + "\r\n");
		}
		String result = "";
		if (ticket.interimResults != null) {
			result = result + "result=" + Util.enc(ticket.interimResults)
					+ "\r\n";
		} else if (ticket.percent >= 0) {
			result = result + "percent=" + ticket.percent + "\r\n";
		}
		return sendHeaderBody(200, out, "text/plain", "status=wait\r\n"
				+ result);
	}

  private static final long DIR_LASTMOD_EXPIRE_MILLIS = 300000L; // 5 minutes

  private int doRTAGetInstanceId(Vector hs, KeyValueLine req) {
    String instanceName = req.get("instancename");
    Agent remoteAgent = null;
    Agents agents = Boot.getAgents(false);
    String rtaId = req.get("rtaid");
    if (rtaId == null) {
      String pass = req.get("pass");
      String correctPass = Boot.getGlobalSettings(false).getNOCRTAPass();
      if (correctPass == null || "".equals(correctPass)
          || pass == null || !pass.equals(SHA.compute(correctPass))) {
        return sendForbidden(hs);
      }
      String agentName = req.get("agentname");
      Agent[] allAgents = agents.getAgents();
      for (int i = 0; allAgents != null && i < allAgents.length; i++) {
        if (allAgents[i].getFriendlyName().equals(agentName)) {
          remoteAgent = allAgents[i];
          break;
        }
      }
    } else {
      remoteAgent = agents.getAgent(rtaId);
    }

    if (remoteAgent == null || instanceName == null) {
      return sendNotFound(hs);
    }
    AgentInstances instances = Boot.getAgentInstances(false);
    AgentInstance instance = null;
    AgentInstance[] allInstances = instances.getInstancesOf(remoteAgent.getAgentId());
    for (int i = 0; allInstances != null && i < allInstances.length; i++) {
      if (allInstances[i].getFriendlyName().equals(instanceName)) {
        instance = allInstances[i];
        break;
      }
    }
    if (instance == null) {
      instances = Boot.getAgentInstances(true);
      instance = instances.createInstance(remoteAgent, instanceName, (short) 1);
      instances.save(null, null, null, 0L);
    }

    boolean base64Encoded = req.get("addhost", "no").equals("yes");
    String content = (base64Encoded ? (getHostHeader(true) + "/myspeed/rta/getsig/") : "") + instance.getInstanceId();
    if (base64Encoded) content = Util.encToHex(content);
    return sendHeaderBody(200, hs, "text/plain", content);
  }

  private int doRTALogOut(Vector hs, KeyValueLine req) {
    String instanceId = req.get("instanceid");
    boolean result;
    AgentInstance instance;
    AgentInstances instances = Boot.getAgentInstances(true);
    instance = instanceId == null ? null : instances.getInstance(instanceId);
    if (instance == null) return sendNotFound(hs);
    result = instance.disconnected(false)
        && instances.save(null, null, null, 0L).status == 2;
    return sendHeaderBody(200, hs, "text/plain", result ? "error" : "OK");
  }

  private int doRTADownload(Vector hs, String uri,
                            KeyValueLine defParms, KeyValueLine parms) {
    if (!Boot.isLicenseRemoteAgents()) {
      return sendRedirect(hs, webDir() + "/admin/notlicensed?feature=anyrta");
    }

    int exeIndex
        = uri.indexOf("/rta.exe");
    int instidxIndex
        = uri.lastIndexOf("/instid.");
    int nextIdSeparator = instidxIndex < 0 ? -1 : uri.indexOf("/", instidxIndex + 1);
    String instanceId = (instidxIndex > 0 && nextIdSeparator > instidxIndex)
        ? uri.substring(instidxIndex + 8, nextIdSeparator) : null;
    AgentInstance instance = instanceId == null
        ? null : Boot.getAgentInstances(false).getInstance(instanceId);

    if (instance == null) {
      if (defParms == null) return sendNotFound(hs);
      AgentInstances instances = Boot.getAgentInstances(true);
      String rtaId = defParms.get("rtaid");
      Agent remoteAgent = rtaId == null
          ? null : Boot.getAgents(false).getAgent(rtaId);
      if (remoteAgent == null) return sendNotFound(hs);
      String instanceName = defParms.get("friendlyname");
      if ("fixed".equals(defParms.get("nametype")))
        instanceName = "**machinename";
      instance = instances.createInstance(remoteAgent,
          instanceName == null ? "-" : instanceName,
          (short) 0);
      String referringPage = getHeaderValue("referer");
      uri = uri.substring(0, exeIndex) +
          "/instid." + instance.getInstanceId() +
          uri.substring(exeIndex);
      return sendRedirect(hs, instances.save(this.m_session, referringPage == null ? "/" : referringPage, uri).redirect);
    } else { // existing instance: send its signed executable
      return sendHeaderBody(200, hs, "application/octet-stream", instance.getSignedExe(getHostHeader()));
    }
  }

  private int doRTASignature(Vector hs, String uri, KeyValueLine req) {
    String result = null;
    AgentInstances instances = Boot.getAgentInstances(false);
    int slashIdx = uri.indexOf("rta/getsig/");
    String instanceId = slashIdx > 0 ? uri.substring(slashIdx + 11) : null;
    AgentInstance instance = instances == null ? null : instances.getInstance(instanceId);
    if (instance == null) return sendNotFound(hs);
    result = instance.getExeSignature(getHostHeader());
    if (result == null) return sendNotFound(hs);
    return sendHeaderBody(200, hs, "text/plain", result);
  }

  private int doRTAUpgradeDownload(Vector h, KeyValueLine req) {
    if (!Boot.isLicenseRemoteAgents()) {
      return sendRedirect(h, webDir() + "/admin/notlicensed?feature=anyrta");
    }
    AgentInstance instance = Boot.getAgentInstances(false).getInstance(req.get("instanceid"));
    if (instance == null) return sendNotFound(h);
    return sendHeaderBody(200, h, "application/octet-stream", instance.getSignedExe(getHostHeader()));
  }

  private int doGetDeployRLA(Vector hs, KeyValueLine req) {
    return sendHeaderBody(200, hs, "text/html", HTML.getTemplate(this, "admin_deployrla.html"));
  }

  private int doPostDownloadRLA(Vector hs, KeyValueLine req) {
    String friendlyName = req.get("friendlyname");
    if (friendlyName == null || friendlyName.trim().length() == 0)
      friendlyName = "RemoteListeningAgent";
    String server = getHostHeader();
    String[] iniFile = {
        "friendlyname=" + friendlyName + "\r\n",
        "server=" + server + "\r\n"
    };
    StringBuffer initxt = new StringBuffer();
    for (int i = 0; i < iniFile.length; i++) initxt.append(iniFile[i]);
    hs.addElement("Content-Disposition: attachment; filename=rla.ini");
    return sendHeaderBody(200, hs, "application/octet-stream", initxt.toString());
  }

  private int doGetRLAExe(Vector hs, KeyValueLine req) {
    return doFile(hs, new File(Boot.dataDir(), "rla.bin"), 0L);
  }

  private int doSatelliteHBSSList(Vector hs, KeyValueLine req) {
    boolean cache = false;
    String actUid = req.get("boarduid", req.get("actid"));
    ACTs acts = Boot.getACTs(cache);
    ACT act = (acts == null || actUid == null) ? null : acts.getACT(actUid);
    String actConfig = act == null ? null : act.getHBSSConfigName();
    // the request's config parameter overrides the ACT's config
    boolean nqcPlugin = "nqc".equals(req.get("type"));
    String config = req.get("config",
              (actConfig == null || "-".equals(actConfig))
              ? "default" : actConfig
            ).toLowerCase();

    File rootDir = new java.io.File(
        (nqcPlugin ? Boot.nqcWWWDir() : Boot.hbssWWWDir()), ".");
    File baseDir = new java.io.File(
        (nqcPlugin ? Boot.nqcWWWDir() : Boot.hbssWWWDir()), config);
    if (!isWithinDir(rootDir, baseDir)) return sendNotFound(hs);
    String content = getHBSSFileList(
        webDir() + "/" + (nqcPlugin ? "nqc" : "hbss") + "/" + config,
        "", baseDir, req.get("plugins"));
    return sendHeaderBody(200, hs, "text/plain", content);
  }

  private static boolean isWithinDir(File dir, File f) {
    try {
      String root = dir.getCanonicalPath();
      String path = f.getCanonicalPath();
      String prefix = root.endsWith(File.separator) ? root : root + File.separator;
      return path.equals(root) || path.startsWith(prefix);
    } catch (java.io.IOException e) {
      return false;
    }
  }

  private static String getHBSSFileList(String getfrom, String currentDir,
                                        File startPoint, String plugins) {
    StringBuffer result = new StringBuffer();
    result.append(
        "file=/hbss.jar" +
        ",getfrom=/myspeed/customapplet.jar?plugins=" + (plugins == null ? "speed" : plugins) +
        "\n");
    result.append(getHBSSFileList(getfrom, currentDir, startPoint));
    return result.toString();
  }

  private static String getHBSSFileList(String getfrom, String currentDir, File startPoint) {
    StringBuffer result = new StringBuffer();
    boolean isRootCall = (currentDir == null || currentDir.length() == 0);
    String[] firstLevelContents
          = (startPoint.exists() && startPoint.isDirectory())
          ? startPoint.list() : null;
    for (int i = 0; firstLevelContents != null && i < firstLevelContents.length; i++) {
      if (firstLevelContents[i] == null || firstLevelContents[i].startsWith(".")) continue;
      File entry = new File(startPoint, firstLevelContents[i]);
      if (entry.isDirectory()) {
        result.append(
            getHBSSFileList(getfrom,
                            currentDir + "/" + firstLevelContents[i],
                            entry ));
      } else {
        if (!isRootCall
            || !firstLevelContents[i].toLowerCase().equals("hbss.jar"))
          result.append(
              "file=" + currentDir + "/" + firstLevelContents[i]
              + ",size=" + entry.length()
              + ",getfrom=" + getfrom + currentDir + "/" + firstLevelContents[i]
              + "\n");
      }
    }
    return result.toString();
  }

  private static synchronized long getHBSSDirLastMod(boolean nqcPlugin, String configName) {
    long now = System.currentTimeMillis();
    if (now - g_lLastModCacheAge > DIR_LASTMOD_EXPIRE_MILLIS) {
      g_actDirLastModTimes = new Hashtable();
      g_lLastModCacheAge = now;
    }
    long result = 0L;
    try { result = ((Long) g_actDirLastModTimes.get(configName)).longValue(); } catch (Exception ignore) {}
    if (result == 0L) {
      long pluginsLastModTime = Boot.getPlugins().getLastModTime();
      result = Math.max(pluginsLastModTime, getHBSSDirLastMod(nqcPlugin, configName, null));
      g_actDirLastModTimes.put(configName, new Long(result));
    }
    return result;
  }

  private static synchronized long getHBSSDirLastMod(boolean nqcPlugin,
                                                     String currentDir, File startPoint) {
    long result = 0L;
    File configDir = new File(nqcPlugin ? Boot.nqcWWWDir() : Boot.hbssWWWDir() , currentDir);
    startPoint = startPoint == null ? configDir : startPoint;
    String[] firstLevelContents
          = (startPoint.exists() && startPoint.isDirectory())
          ? startPoint.list() : null;
    if (startPoint.equals(configDir)) {
      result = Math.max(result, new java.io.File(Boot.wwwDir(), "myspeed.jar").lastModified());
    }
    for (int i = 0; firstLevelContents != null && i < firstLevelContents.length; i++) {
      if (firstLevelContents[i] == null || firstLevelContents[i].startsWith(".")) continue;
      File entry = new File(startPoint, firstLevelContents[i]);
      if (entry.isDirectory()) {
        result = Math.max(result, getHBSSDirLastMod(nqcPlugin, currentDir + "/" + firstLevelContents[i], entry));
      } else {
        result = Math.max(result, new File(startPoint, firstLevelContents[i]).lastModified());
      }
    }
    return result;
  }

  private int doSatelliteCheckIn(Vector hs, KeyValueLine req) {
    String ssId = req.get("ssid");
    SatelliteServer ss = ssId == null
        ? null : Boot.getSatelliteServers(false).getSatelliteServer(ssId);
    if (ss == null || ss.isDeleted()) {
      Boot.appLog("doSatelliteCheckIn ssid=" + (ssId == null ? "null" : ssId)
          + " ss=" + (ss == null ? "null" : ss.toString()));
      return sendHeaderBody(200, hs, "text/plain", "uninstall");
    }
    SatelliteServers sss = Boot.getSatelliteServers(true);
    ss = ssId == null ? null : sss.getSatelliteServer(ssId);
    ss.checkIn();
    Enumeration parms = req.keys();
    while (parms.hasMoreElements()) {
      String key = (String) parms.nextElement();
      String val = req.get(key);
      val = val.startsWith("\\") ? Util.dec(val.substring(1).replace(' ', '+')) : val;
      if ("ssid".equals((key))) continue;
      if ("serverurl".equals(key)) {
        ss.setServerURL(val);
      } else {
        ss.setProperty(key, val);
      }
    }
    StringBuffer plugins = new StringBuffer();
    IPlugin[] plg = Boot.getPlugins().getPlugins();
    for (int i = 0; i < plg.length; i++) {
      if (plg[i].isEnabled() && !(plg[i] instanceof IMonitorPlugin)) {
        String plugin = plg[i].getName();
        String pluginHash = getSatellitePluginHash(plugin);
        if (pluginHash != null) {
          plugins.append(plugin + "=" + pluginHash + ",");
        }
      }
    }
    sss.save(null, null, null);
    return sendHeaderBody(200, hs, "text/plain",
        "plugins=" + plugins.toString()
        + "\noptions=" + Util.enc(Util.hashTableToString(ss.getOptions(true), "\n", "=")));
  }

  private int doSatellitePlugin(Vector hs, KeyValueLine req) {
    String satellitePlugin = req.get("plugin");
    IPlugin plg = satellitePlugin == null ? null : Boot.getPlugins().getPlugin(satellitePlugin);
    File loc = plg == null || !plg.isEnabled() ? null : getSatellitePluginFile(plg);
    return loc == null ? sendNotFound(hs) : doFile(hs, loc, 0L);
  }

  private static java.io.File getSatellitePluginFile(IPlugin plg) {
    return new File(Boot.pluginsDir(), plg.getName() + ".mcsplugin");
  }

  private static String getSatellitePluginHash(String satellitePlugin) {
    IPlugin plg = Boot.getPlugins().getPlugin(satellitePlugin);
    return plg == null ? null : plg.getHash();
  }

  private int doGetDeploySatelliteServer(Vector h, KeyValueLine req) {
    String ssid = req.get("ssid");
    SatelliteServers sss = Boot.getSatelliteServers(false);
    SatelliteServer ss = sss == null || ssid == null ? null : sss.getSatelliteServer(ssid);
    String deployText = "To deploy a new satellite server";
    if (ss != null) deployText = "To re-deploy the satellite server \""
        + HTML.xsssafe(ss.getFriendlyName(), "txt") + "\"";
    return sendHeaderBody(200, h, "text/html",
        HTML.getTemplate(this, "admin_deploysatellite.html",
            new String[] { "SSID", "SERVERURL", "DEPLOYTXT",
                           "FNAMECOMMENTSTART", "FNAMECOMMENTEND" },
            new String[] { HTML.xsssafe(ssid, "fv"), HTML.xsssafe(getHostHeader(), "fv"), deployText,
                           ss == null ? "" : "<!--", ss == null ? "" : "-->" } ) );
  }

  private int doGetSatelliteServersStatus(Vector h, KeyValueLine req) {
    StringBuffer servers = new StringBuffer();
    boolean hasInstalls = false;
    SatelliteServers sss = Boot.getSatelliteServers(false);
    SatelliteServer[] ss = sss.getSatelliteServers();
    for (int i = 0; ss != null && i < ss.length; i++) {
      if (ss[i].hasEverConnected() && !ss[i].isDeleted()) {
        hasInstalls = true;
        String ssId = ss[i].getId();
        servers.append(HTML.xsssafe(ss[i].getFriendlyName(), "txt"));
        servers.append(" [<a href=\"/myspeed/admin/serversetup?ssid=" + ssId + "\">View status / edit settings</a>]");
        servers.append(" [<a href=\"/myspeed/admin/deploysatellite?ssid=" + ssId + "\">Re-deploy</a>]");
        servers.append(" [<a href=\"/myspeed/admin/deletesatellite?ssid=" + ssId + "\">Delete</a>]");
        servers.append("<br/>");
      }
    }
    if (!hasInstalls) servers.append("<i>No satellite servers have been installed</i>");

    return sendHeaderBody(200, h, "text/html",
        HTML.getTemplate(this, "admin_satellitestatus.html",
            new String[] { "SATELLITESERVERSLIST" },
            new String[] { servers.toString() } ) );
  }

  private int doDeleteSatelliteServer(Vector hs, KeyValueLine req) {
    String ssId = req.get("ssid");
    if (ssId != null) {
      SatelliteServers sss = Boot.getSatelliteServers(true);
      boolean result = sss.deleteSatelliteServer(ssId);
      Boot.appLog("doDeleteSatelliteServer ssid=" + ssId + " result="
          + (result ? "success" : "failure"));

      if (result) {
        return sendRedirect(hs,
            sss.save(this.m_session,
                webDir() + "/admin/satellitestatus",
                webDir() + "/admin/satellitestatus").redirect
            );
      }
    }

    return sendRedirect(hs, "/myspeed/admin/satellitestatus");
  }

  private int doSatelliteServerDownload(Vector hs, KeyValueLine defs, KeyValueLine req, String uri) {
    int slashIdx = uri.lastIndexOf('/');
    String ssid = null;
    if (slashIdx > 0) {
      ssid = uri.substring(0, slashIdx);
      while (ssid.startsWith("/")) ssid = ssid.substring(1);
      uri = uri.substring(slashIdx);
    }
    if ("/satellite.tar".equals(uri)) {
      return doFile(hs, SatelliteServers.SS_LINUX_BINARY, 0L);
    }
    if (defs == null) defs = new KeyValueLine();
    if (req == null) req = new KeyValueLine();
    String host = req.get("host", defs.get("host"));
    host = host == null || host.trim().length() == 0 ? getHostHeader() : host;
    ssid = ssid == null ? req.get("ssid", defs.get("ssid")) : ssid;
    SatelliteServer ss = ssid == null
        ? null : Boot.getSatelliteServers(false).getSatelliteServer(ssid);
    if (ss == null) {
      ssid = Util.makeNewId();
      String friendlyName = req.get("friendlyname",
          defs.get("friendlyname", "SatelliteServer #" + ssid));
      ss = new SatelliteServer(ssid, friendlyName);
      SatelliteServers sss = Boot.getSatelliteServers(true);
      sss.addSatelliteServer(ss);
      return sendRedirect(hs,
          sss.save(this.m_session,
              webDir() + "/admin/deploysatellite",
              webDir() + "/admin/downloadsatellite/" + ssid + uri + "?host=" + host).redirect
          );
    } else {
      String[] iniFile = {
          "ssid=" + ssid + "\r\n",
          "friendlyname=" + ss.getFriendlyName() + "\r\n",
          "host=" + host + "\r\n"
      };
      byte[] result = null;
      if ("/satellite.exe".equals(uri)) {
        result = vsign.set(SatelliteServers.SS_WINDOWS_BINARY.toString(), iniFile);
        if (result != null) {
          addHeaderValue(hs, "Content-Disposition", "attachment; filename=\"satellite.exe\"");
          return sendHeaderBody(200, hs, "application/octet-stream", result);
        }
      } else if ("/satellite.ini".equals(uri)) {
        StringBuffer initxt = new StringBuffer();
        for (int i = 0; i < iniFile.length; i++) initxt.append(iniFile[i]);
        addHeaderValue(hs, "Content-Disposition", "attachment; filename=\"satellite.ini\"");
        return sendHeaderBody(200, hs, "text/plain", initxt.toString());
      }
      return sendNotFound(hs);
    }
  }

  private String getHostHeader() {
    return getHostHeader(false);
  }

  private String getHostHeader(boolean prependProtocol) {
    String result = getHeaderValue("Host");
    if (result == null) result = this.m_server.getBindAddress() + ":" + this.m_server.getBindPort();
    int dslashes = result.indexOf("://");
    if (!prependProtocol && dslashes >= 0) result = result.substring(dslashes + 3);
    else if (prependProtocol && dslashes < 0) result = "http://" + result;
    return result.trim().toLowerCase();
  }

  private String getRefererHost() {
    String result = null;
    String referringPage = getHeaderValue("referer");

    if (referringPage != null) {
      int dslashes = referringPage.indexOf("://");
      result = dslashes < 0 ? referringPage : referringPage.substring(dslashes + 3);
      int firstSlash = result.indexOf("/");
      result = firstSlash > 0 ? result.substring(0, firstSlash) : result;
      result = result.trim().toLowerCase();
    }

    return result;
  }

  private int doTicket(Vector h, String uri, KeyValueLine req) {
    boolean rtaRequest = uri.endsWith("/ra");
    this.m_server.hitSpeedTest();
    String client = this.m_socket.getInetAddress().getHostAddress();
    int maxTests = (int) req.get("mver", 0L);
    int per = (int) req.get("per", 0L);
    if (this.m_server.isPermitted(client, maxTests, per) || rtaRequest) {
      return sendHeaderBody(200, h, "text/plain"
          , this.m_server.nextTicket(client, rtaRequest));
    } else
      return sendHeaderBody(200, h, "text/plain"
          , "MAX,Sorry, you have reached your maximum number of tests for this period. Please try later.");
  }

  private int doAppletLicense(Vector h) {
    boolean isEval = Boot.isTrial();
    int validDays = Boot.isTrial() ? Boot.getTrialDays() : Boot.getValidDays();
    String[] mon = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                     "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    StringBuffer result = new StringBuffer();
    UTCDate ed = new UTCDate(System.currentTimeMillis() + validDays * 86400000L);
    result.append("a=" + "MSS" + Boot.appMajorVer() + "\n");
    result.append("p=Y\n");
    if (!isEval) result.append("s=*\n");
    result.append("e=" + (ed.getDate()) + '-' + (mon[ed.getMonth()]) + '-' + (ed.getYear() + 1900) + "\n");
    result.append("###");
    return sendHeaderBody(200, h, "text/plain", result.toString());
  }

  private int doRTAPass(Vector hs) {
    return sendHeaderBody(200, hs, "text/plain",
        Boot.isSatellite() ? "" : SHA.compute(Boot.getGlobalSettings(false).getNOCRTAPass()));
  }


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

	private int doSystemMenu(Vector buf)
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
		int count = Thread.enumerate(all);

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
		for(int i=0; i<count; i++)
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
										
								nCountersArray[ MonitorManager.NORMAL ] + nCountersArray[ MonitorManager.WARNING ] + nCountersArray[ MonitorManager.CRITICAL ] + nCountersArray[ MonitorManager.DOWN ] + "",
										
								nCountersArray[ MonitorManager.DOWN ] > 0 ? "allred_a.gif" : "down.gif",
								nCountersArray[ MonitorManager.DOWN ] > 0 ? "<font size=\"+1\" color=\"red\"><b>[" + nCountersArray[ MonitorManager.DOWN ] + "]</b></font>" : "[0]",

								nCountersArray[ MonitorManager.CRITICAL ] > 0 ? "Red_A.gif" : "critical.gif",
								nCountersArray[ MonitorManager.CRITICAL ] > 0 ? "<font size=\"+1\" color=\"red\"><b>[" + nCountersArray[ MonitorManager.CRITICAL ] + "]</b></font>" : "[0]",
										
								nCountersArray[ MonitorManager.WARNING ] > 0 ? "yellow_A.gif": "warning.gif",
								nCountersArray[ MonitorManager.WARNING ] > 0 ? "<font size=\"+1\" color=\"red\"><b>[" + nCountersArray[ MonitorManager.WARNING ] + "]</b></font>" : "[0]",
										
								nCountersArray[ MonitorManager.NORMAL ] + "",
								nCountersArray[ MonitorManager.WARNING ] + "",
								nCountersArray[ MonitorManager.CRITICAL ] + "",
								nCountersArray[ MonitorManager.DOWN ] + "",
										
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
		AgentTest test = new AgentTest(Util.makeNewId(), AgentTest.TEST_TYPE_FINITE_TEST, 1, ts.getTestSpecId());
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

	// =================================================================
	// Private methods

  private static String makeATKMonitorParam(AgentInstance ai, Agent ra, String parmSep, String parmSplitSep) {
    // Builds one entry per monitor plugin with a configured host, for both scheduled and on-demand
    // tests. Fields inside an entry are joined with parmSep, and every entry, including the last,
    // is followed by parmSplitSep. The result is an empty string when nothing qualifies.
    AgentTest[] ats = ra.getTests();
    int nats = ats.length;

    StringBuffer res = new StringBuffer();
    // Five minutes in milliseconds (5 * 60 * 1000 = 300000).
    long maxTime =  5*60*1000;
    for (int iat = 0; iat < nats; iat++) {
      AgentTest at = ats[iat];
      long pausems = at.getDelay();

      // The callback threshold is twice the test delay, capped at five minutes. For example, a
      // 60000 ms delay gives 120000 ms, while a 600000 ms delay gives 1200000 ms, which is capped
      // to 300000 ms.
      long callbackThreshold = Math.min(maxTime, 2*pausems);

      // make ATK param for agent instance/agent test if:
      // 1) the agent instance is at a level with a shorter callback interval than twice the Agent Test interval
      //  or more precisely if
      // 1) the time since the last time the agent instance called home is less than twice the Agent Test interval
      if (System.currentTimeMillis() - ai.getLastConnectionTime() < callbackThreshold) {
        Plugins pm = Boot.getPlugins();
        String[] pluginNames = at.getTestSpec().getPluginNames();
        int pn = pluginNames.length;
        for (int ip = 0; ip < pn; ip++) {
          boolean valid = false;
          IPlugin p = pm.getPlugin(pluginNames[ip]);
          if (p instanceof IMonitorPlugin) {
          	IMonitorPlugin iatk = (IMonitorPlugin)pm.getPlugin(pluginNames[ip]);
            String monitoredHost = (String)at.getTestSpec().getOptionsFor(pluginNames[ip]).get(iatk.getHostTestConfigName());
            if (monitoredHost != null) {
	            res.append("ainm=" + ai.getFriendlyName());
	            res.append(parmSep);
	            res.append("aiid=" + ai.getInstanceId());
	            res.append(parmSep);
	            res.append("rtaid=" + ai.getRTAId());
      	      res.append(parmSep);
              res.append("rtanm=" + ra.getFriendlyName());
	            res.append(parmSep);
              res.append("hn=" + monitoredHost);
              res.append(parmSep);
              res.append("p=" + iatk.getName());
              res.append(parmSep);
              res.append("tid=" + at.getTestSpecId());
              valid = true;
            }
          }
          // The split separator is written only after an entry was actually appended, so plugins
          // without a host add nothing.
          if (valid) {
            res.append(parmSplitSep);
          }
        }
      }
    }

    // On-demand tests
    Vector ods = ai.getOnDemandTests();
    // A null on-demand list leaves the enumeration null, and the loop below is skipped.
    Enumeration e = ods == null ? null : ods.elements();
    while (e != null && e.hasMoreElements()) {
      AgentTest at = (AgentTest)e.nextElement();

      // This loop builds entries in the same format as the scheduled-test loop above, so any
      // format change has to be made in both.
      long pausems = at.getDelay();

      long callbackThreshold = Math.min(maxTime, 2*pausems);

      // make ATK param for agent instance/agent test if:
      // 1) the agent instance is at a level with a shorter callback interval than twice the Agent Test interval
      //  or more precisely if
      // 1) the time since the last time the agent instance called home is less than twice the Agent Test interval
      if (System.currentTimeMillis() - ai.getLastConnectionTime() < callbackThreshold) {
      	Plugins pm = Boot.getPlugins();

        String[] pluginNames = at.getTestSpec().getPluginNames();
        int pn = pluginNames.length;
        for (int ip = 0; ip < pn; ip++) {
          boolean valid = false;
          IPlugin p = pm.getPlugin(pluginNames[ip]);
          if (p instanceof IMonitorPlugin) {
          	IMonitorPlugin iatk = (IMonitorPlugin)pm.getPlugin(pluginNames[ip]);
            String monitoredHost = (String)at.getTestSpec().getOptionsFor(pluginNames[ip]).get(iatk.getHostTestConfigName());
            if (monitoredHost != null) {
	            res.append("ainm=" + ai.getFriendlyName());
	            res.append(parmSep);
	            res.append("aiid=" + ai.getInstanceId());
	            res.append(parmSep);
	            res.append("rtaid=" + ai.getRTAId());
      	      res.append(parmSep);
              res.append("rtanm=" + ra.getFriendlyName());
              res.append(parmSep);
              res.append("hn=" + monitoredHost);
              res.append(parmSep);
              res.append("p=" + iatk.getName());
              res.append(parmSep);
              res.append("tid=" + at.getTestSpecId());
              valid = true;
            }
          }
          if (valid) {
            res.append(parmSplitSep);
          }
        }
      }
    }

    return res.toString();
  }

	private int doDBDataDictionary(Vector requestHeaders, KeyValueLine inHeaders) {
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		String html;
		html = "<table cellpadding=\"0\" cellspacing=\"0\" " + "style=\"border-collapse: collapse;\" " + "class=\"dictable\">";
		for (int i = 0; plugins != null && i < plugins.length; i++) {
			String desc = plugins[i].getDescription();
			String nameTitle = plugins[i].getDisplayName(); // name
			String pluginName = plugins[i].getName();
			// The description is shown in parentheses only when it is non-blank and differs,
			// ignoring case, from the display name.
			if (desc != null && !desc.equalsIgnoreCase(nameTitle) && !desc.trim().equals(""))
				desc = " (" + desc.trim() + ")";
			else
				desc = "";

			html += "<tr><td colspan=\"5\" class=\"diccolhead\">" + nameTitle + desc + "</td></tr>";
			html += "<tr>";
			html += "<td class=\"diccoltop\">Symbol</td>";
			html += "<td class=\"diccoltop\">Name</td>";
			html += "<td class=\"diccoltop\">Units</td>";
			html += "<td class=\"diccoltop\">Data type</td>";
			html += "<td class=\"diccoltop\">Description</td>";
			html += "</tr>\r\n";
			DatabaseField[] dbfields = plugins[i].getAllDatabaseFields();
			for (int j = 0; dbfields != null && j < dbfields.length; j++) {
				html += "<tr>";
				// Symbols take the form plugin name + "." + field name, the same key form doDBData
				// writes in its header line.
				html += "<td class=\"diccolnorm\">" + pluginName + "." + dbfields[j].iname + "</td>";
				html += "<td class=\"diccolnorm\">" + dbfields[j].displayName + "</td>";
				html += "<td class=\"diccolnorm\">" + dbfields[j].units + "</td>";
				html += "<td class=\"diccolnorm\">" + datatypeToString(dbfields[j].datatype) + "</td>";
				html += "<td class=\"diccolnorm\">" + dbfields[j].description + "</td>";
				html += "</tr>\r\n";
			}
		}
		html += "</table>";
		html = HTML.getTemplate(this, "db_datadictionary.html", new String[] { "TABLE" }, new String[] { html });
		return sendHeaderBody(200, requestHeaders, "text/html", html);
	}

	/**
	 * Maps a database field data type to its one-letter type code.
	 */
	private static String mapDataType(short dt) {
		// Codes outside 1 to 5 fall back to "s", the same as code 3.
		switch (dt) {
			case 1 : return "l";
			case 2 : return "i";
			case 3 : return "s";
			case 4 : return "d";
			case 5 : return "f";
			default : return "s";
		}
	}
	/**
	 * Uses the same codes as mapDataType, and unknown codes likewise read as text.
	 */
	private static String datatypeToString(short dt) {
		switch (dt) {
			case 1 : return "Integer (64 bit)";
			case 2 : return "Integer (32 bit)";
			case 3 : return "Text";
			case 4 : return "Decimal (64 bit)";
			case 5 : return "Decimal (32 bit)";
			default : return "Text";
		}
	}

	private int doDBTestData(Vector requestHeaders, KeyValueLine inHeaders) {
		IPlugin ipp = null;
		// A missing or unparsable recordid becomes 0, which takes the not-found branch.
		long recordid = Util.parseLong(inHeaders.get("recordid"), 0);
		int serverid = Util.parseInt(inHeaders.get("serverid"), 0);
		if (recordid > 0) {
			Database database = Boot.getDatabase();
			DetailFile df = recordid > 0 ? database.getDetailFile(recordid, serverid) : null;
			MasterFileRecord mr = df != null ? database.getMasterFile().getRecord(df.getDate(), recordid, serverid) : null;
			PluginTest pt = mr != null ? PluginTest.fromMasterFileRecord(mr, database) : null;
			ipp = mr != null ? Boot.getPlugins().getPlugin(mr.nPluginId) : null;
			// ipp is null when the detail file, the master record or the plugin is missing, so all
			// three cases answer not found.
			if (ipp == null)
				return sendNotFound(requestHeaders);
			String plugin = ipp.getName().toLowerCase();
			StringBuffer sb = new StringBuffer();
			// The body is key=value lines ending in CRLF, with the plugin name lower-cased.
			sb.append("plugin=" + plugin + "\r\n");
			DatabaseField[] fields = ipp.getAllDatabaseFields();
			for (int i = 0; fields != null && i < fields.length; i++)
				sb.append(plugin + "." + fields[i].iname + "=" + pt.getField(fields[i].plugin.getName() + "." + fields[i].iname) + "\r\n");
			// df is non-null here, because a non-null ipp requires a master record, which in turn
			// requires a detail file.
			Enumeration en = df.keys();
			while (en != null && en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String val = df.getKey(key);
				if (key != null && val != null)
					sb.append("detail." + key + "=" + val + "\r\n");
			}

			return sendHeaderBody(200, requestHeaders, "text/plain", sb.toString());
		} else {
			return sendNotFound(requestHeaders);
		}
	}

	private int doDBData(Vector requestHeaders, KeyValueLine inHeaders, KeyValueLine params) throws IOException {
		Plugins plugins = Boot.getPlugins();
		TestSpecs tss = Boot.getTestSpecs(false);
		// Request parameters take precedence over headers. When both are absent, every value falls
		// back to its default.
		KeyValueLine kvl = params == null ? inHeaders : params;
		kvl = kvl != null ? kvl : new KeyValueLine();
		long currtimems = System.currentTimeMillis();
		int last = Util.parseInt(kvl.get("last"), -1);
		// A positive "last" value, in minutes, overrides from/to. For example, last=60 gives from
		// = now - 3600000 ms. Otherwise from defaults to now - 86400000 ms, which is 24 hours.
		long from = last <= 0 ? Util.parseLong(kvl.get("from"), currtimems - 1000 * 60 * 60 * 24) : currtimems - last * 1000L * 60;		// default = last 24 hours
		long to = last <= 0 ? Util.parseLong(kvl.get("to"), currtimems) : currtimems;		// default = now
		// If sum is 0 or less, raw records are listed. A positive sum selects consolidated
		// intervals of that many minutes.
		int sum = Util.parseInt(kvl.get("sum"), -1);
		StringTokenizer stFields = new StringTokenizer(kvl.get("fields", ""), "|");
		StringTokenizer stPlugins = new StringTokenizer(kvl.get("plugins", ""), "|");
		StringTokenizer stTestSpecIds = new StringTokenizer(kvl.get("testspecid", ""), "|");
		String optionSearch = kvl.get("adv");
		optionSearch = optionSearch == null || optionSearch.trim().length() == 0 ? null : optionSearch;

		// Non-numeric spec ids are skipped silently. If ids were given but none parse, specIds is
		// an empty array; if no ids were given, it stays null.
		IntVector specVector = stTestSpecIds.countTokens() > 0 ? new IntVector(5, 10) : null;
		while (stTestSpecIds.hasMoreTokens()) {
			try { specVector.add(Integer.parseInt(stTestSpecIds.nextToken())); } catch (Exception e) { }
		}
		int[] specIds = specVector != null ? specVector.getIntArray() : null;

		// first get a list of plugins associated with test spec list
		Vector specPluginNames = new Vector();			// names of the plugins of the requested test specs
		int n = specIds == null ? 0 : specIds.length;
		for (int i = 0; i < n; i++) {
			TestSpec testspec = tss.getTestSpec(specIds[i]);
			String[] testspecpluginnames = testspec.getPluginNames();
			int npn = testspecpluginnames.length;
			for (int j = 0; j < npn; j++) {
				if (specPluginNames.contains(testspecpluginnames[j]))
					continue;		// avoid duplicates
				specPluginNames.add(testspecpluginnames[j]);
			}
		}
		// Column order is set here: first every field of the requested specs' plugins, then the
		// explicitly named fields not already present. Names that match neither a plugin field nor
		// a fixed field are dropped.
		Vector columns = new Vector();
		int nSpecPlugins = specPluginNames.size();
		for (int i = 0; i < nSpecPlugins; i++) {
			String pn = (String)specPluginNames.get(i);
			DatabaseField[] pluginFields = Boot.getPlugins().getPlugin(pn).getAllDatabaseFields();
			for (DatabaseField dbfield : pluginFields) {
				columns.add(dbfield);
			}
		}
		while (stFields.hasMoreTokens()) {
			String sfield = stFields.nextToken();
			// If I give the short name of a field I would like to query, I shall get the plugin field
			DatabaseField plf = plugins.getPluginField(sfield);
			if (plf != null) {
				// is this field already in the list of plugin tests to include?
				if (!columns.contains(plf)) {
					columns.addElement(plf);
				}
				continue;
			}

			// Otherwise I can simply check for fixed fields
			if ("sid".equals(sfield) || "tto".equals(sfield) || "ts".equals(sfield) || "recid".equals(sfield)
					|| "srvid".equals(sfield) || "ip".equals(sfield) || "isp".equals(sfield) || "host".equals(sfield)
					|| "cc".equals(sfield)) {
				columns.addElement(sfield);
				continue;
			}
		}

		// This array fixes the column order for the header line and for every data row.
		Object[] fields = Util.renderVector(columns, Object.class);

		// get the set of selected plugins
		IntVector vplugins = new IntVector(5, 10);
		while (stPlugins.hasMoreTokens()) {
			IPlugin ip = plugins.getPlugin(stPlugins.nextToken());
			if (ip != null) {
				vplugins.add(ip.getDatabaseMask());
			}
		}
		int[] masks = vplugins.getIntArray();

		// Rows are streamed as they are produced, so no body length is passed.
		sendHeader(200, requestHeaders, -1, "text/plain");

		// print header line
		StringBuffer sb = new StringBuffer("fields=");
		for (int i = 0; i < fields.length; i++) {
			// 7 is the length of "fields=", so a "|" is placed before every field except the
			// first.
			if (sb.length() > 7) { sb.append("|"); }
			DatabaseField dbf = fields[i] instanceof DatabaseField ? (DatabaseField)fields[i] : null;
			if (dbf != null)
				sb.append(dbf.plugin.getName() + "." + dbf.iname);
			else
				sb.append(fields[i]);
		}
		println(sb.toString());

		if (sum <= 0) {
			MasterFile masterFile = Boot.getDatabase().getMasterFile();

			MasterFileRecord[] recs = masterFile.searchLines(masterFile.readLines(from, to), specIds, masks, true);

			for (int i = 0; i < recs.length; i++) {
				PluginTest pt = PluginTest.fromMasterFileRecord(recs[i], Boot.getDatabase());
				try {
					// A record that fails the advanced search, or throws while being formatted, is
					// left out without any error row.
					if (optionSearch != null && !SearchExpression.evaluate(optionSearch, pt))
						continue;

					// Each row starts with the record time, and then every field adds a tab
					// followed by its value.
					StringBuffer msg = new StringBuffer(pt.getTime() + "");
					for (int j = 0; j < fields.length; j++) {
						if (fields[j] instanceof DatabaseField) {
							DatabaseField dbf = (DatabaseField)fields[j];
							String val = "";
							// Fields belonging to a different plugin than this record's stay
							// empty.
							if (pt.getPlugin() == dbf.plugin) {
								try {
									Object oval = dbf.parse(pt.getField(dbf.plugin.getName() + "." + dbf.iname));
									val = dbf.isNullValue(oval) ? "" : oval + "";
								} catch (Exception e) { }
							}
							msg.append("\t").append(val == null ? "" : val);
						} else
						if ("sid".equals(fields[j])) {
							String sval = masterFile.getSid(recs[i].nSid);
							// A sid of "-" is printed as empty.
							msg.append("\t").append(sval != null && !"-".equals(sval) ? sval : "");
						} else
						if ("ip".equals(fields[j])) {
							String sval = IPToRIR.numToIP(recs[i].lLowIP, true);
							msg.append("\t").append(sval == null ? "" : sval);
						} else
						if ("isp".equals(fields[j])) {
							String sval = masterFile.getIspName(recs[i].nIsp);
							msg.append("\t").append(sval == null ? "" : sval);
						} else
						if ("host".equals(fields[j])) {
							String sval = masterFile.getNodeName(recs[i].nHostName);
							msg.append("\t").append(sval == null ? "" : sval);
						} else
						if ("cc".equals(fields[j])) {
							msg.append("\t").append(new String(recs[i].cc).trim());
						} else
						if ("ts".equals(fields[j])) {
							TestSpec ts = Boot.getTestSpecs(false).getTestSpec(recs[i].nTestSpecId);
							if (ts == null) {
								msg.append("\t").append(new String("" + recs[i].nTestSpecId).trim());
							} else {
								msg.append("\t").append(new String("" + ts.getFriendlyName()).trim());
							}
						} else
						if ("srvid".equals(fields[j])) {
							msg.append("\t").append(new String("" + recs[i].nServerId).trim());
						} else
						if ("recid".equals(fields[j])) {
							// Records from server 0 show the bare id, while others show
							// "id/server".
							if (recs[i].nServerId == 0) {
								msg.append("\t").append(new String("" + recs[i].lRecordId).trim());
							} else {
								msg.append("\t").append(new String(recs[i].lRecordId + "/" + recs[i].nServerId).trim());
							}
						} else
						if ("tto".equals(fields[j])) {
							msg.append("\t").append(new String(masterFile.getTestTo(recs[i].nTestTo) + "").trim());
						} else {
							msg.append("\t");
						}
					}
					println(msg.toString());
					flushOutput();
				} catch (Exception se) {
				}
			}
		} else {
			try {
				// consolidated data
				Database database = Boot.getDatabase();
				// With a plugin filter, the spec list is widened to every test spec that uses any
				// selected plugin. Specs already listed are kept as they are.
				if (masks.length > 0) {
					// if a filter of plugins was used, then include ALL testspecs that contain these plugins
					TestSpec[] tests = tss.getTestSpecs(true, true, true);
					specVector = specVector != null ? specVector : new IntVector(5, 10);
					for (TestSpec testspec : tests) {
						if (specVector.contains(testspec.getTestSpecId())) {
							continue;
						}
						String[] pn = testspec.getPluginNames();
						boolean notFound = true;
						for (int k = 0, nNames = pn.length; notFound && k < nNames; k++) {
							IPlugin ipp = Boot.getPlugins().getPlugin(pn[k]);
							for (int j = 0, nMasks = masks.length; notFound && j < nMasks; j++) {
								if (masks[j] == ipp.getDatabaseMask()) {
									specVector.add(testspec.getTestSpecId());
									notFound = false;
								}
							}
						}
					}
					specIds = specVector.getIntArray();
				}
				ConsolidatorFile[] cf = database.getConsolidatorFilesFor(specIds, sum);
				ConsolidatedResults fileResults[][] = new ConsolidatedResults[cf.length][];
				for (int i = 0, nFiles = cf.length; i < nFiles; i++) {
					fileResults[i] = cf[i].getConsolidatedResults(from, to);
				}

				// The row count is the largest interval count among the files' first result sets.
				int nrows = 0;
				for (ConsolidatedResults[] crs : fileResults) {
					if (crs != null && crs.length > 0 && crs[0] != null) {
						nrows = Math.max(nrows, crs[0].nIntervals);
					}
				}

				for (int iInt = 0; iInt < nrows; iInt++) {
					for (int iFile = 0, nFiles = fileResults.length; iFile < nFiles; iFile++) {
						// Interval start time: the start of the file's interval that holds from,
						// plus the interval index times the file's interval. For example, 60-minute
						// intervals, from=12:10 and iInt=2 give 14:00.
						long ms = cf[iFile].getIntervalMins() * 60 * 1000L;
						StringBuffer msg = new StringBuffer((from - from % ms + iInt * ms) + "\t");
						ConsolidatedResults[] results = fileResults[iFile];
						boolean isempty = true;
						for (Object obj : fields) {
							if (obj instanceof DatabaseField) {
								DatabaseField dbf = (DatabaseField)obj;
								ConsolidatedResults cr = getDBField(dbf.plugin.getName() + "." + dbf.iname, results);
								if (cr == null) {
									msg.append("\t");
								} else {
									if (cr.bDecimal) {
										if (cr.dSum.length > iInt) {
											double sumf = cr.dSum[iInt];
											int count = cr.nNum[iInt];
											if (count > 0) {
												msg.append((sumf / count) + "");
												isempty = false;
											}
										}
										msg.append("\t");
									} else {
										if (cr.lSum.length > iInt) {
											double suml = cr.lSum[iInt];
											int count = cr.nNum[iInt];
											if (count > 0) {
												msg.append(((int)(suml / count)) + "");
												isempty = false;
											}
										}
										msg.append("\t");
									}
								}
							} else
							if ("ts".equals(obj)) {
								int tsid = cf[iFile].getTestSpecId();
								TestSpec ts = tss.getTestSpec(tsid);
								if (ts == null) {
									msg.append(new String(tsid + "").trim());
									msg.append("\t");
								} else {
									msg.append(new String(ts.getFriendlyName() + "").trim());
									msg.append("\t");
								}
							} else
							if ("tto".equals(obj)) {
								TestSpec ts = tss.getTestSpec(cf[iFile].getTestSpecId());
								if (ts != null) {
									String[] pl = ts.getPluginNames();
									String desc = "";
									for (int iip = 0, npl = pl.length; iip < npl; iip++) {
										IPlugin p = Boot.getPlugins().getPlugin(pl[iip]);
										if (p instanceof IMonitorPlugin) {
											IMonitorPlugin iatk = (IMonitorPlugin)p;
											String val = ts.getOption(pl[iip], iatk.getHostTestConfigName(), null);
											if (val != null) {
												if (desc.length() > 0)
													desc += ", ";
												desc += val;
											}
										}
									}
									msg.append(desc + "\t");
								} else {
									msg.append("\t");
								}
							} else {
								msg.append("\t");
							}
						}
						// Rows in which no numeric field had data are not printed.
						if (!isempty) {
							println(msg.toString());
							flushOutput();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		flushOutput();
		// Any unread request bytes are drained so that nothing remains pending on the input when
		// the socket is closed.
		while (m_in.available() > 0)
			m_in.read(); // clear
		closeSocket();
		// 200 is returned whichever branch ran, including after a caught exception in the
		// consolidated branch.
		return 200;
	}

	private int doGetResult(Vector vHeaders, KeyValueLine kvp)
	{
		long lRecordId = Util.parseLong(kvp.get("id"), 0L);
		int nServerId = Util.parseInt(kvp.get("serverid"), 0);
		boolean bShowIPs = isShowIPs();
        GlobalSettings globalSettings = Boot.getGlobalSettings(false);

		Database db = Boot.getDatabase();
		DetailFile df =  lRecordId > 0L ? db.getDetailFile(lRecordId, nServerId) : null;
		MasterFileRecord mfr = df != null ? db.getMasterFile().getRecord(df.getDate(), lRecordId, nServerId) : null;
		PluginTest pluginTest = mfr != null ? PluginTest.fromMasterFileRecord(mfr, db) : null;
		IPlugin plugin = mfr != null ? Boot.getPlugins().getPlugin(mfr.nPluginId) : null;

		if (lRecordId > 0 && df != null && pluginTest != null && plugin != null)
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
					dataNames = U.resize(dataNames, nDataCount + result[0].length);
					dataValues = U.resize(dataValues, nDataCount + result[0].length);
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
                        dataNames = U.resize(dataNames, dataNames.length + 10);
                        dataValues = U.resize(dataValues, dataValues.length + 10);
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

				String[] templateNames = U.resize(dataNames, nDataCount);
				String[] templateValues = U.resize(dataValues, nDataCount);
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
					""+lRecordId,
                    ""+nServerId,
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

				return sendHeaderBody(200, vHeaders, "text/html", HTML.getTemplate(this, "db_result.html", U.addToArray(myspeedNames, templateNames), U.addToArray(myspeedValues, templateValues), new String[] {"PLUGINSRESULTSMAINSECTION", "PLUGINSJAVASCRIPT", "PLUGINSINIT"}, new IPlugin[] {plugin}));
		}

		String sRedirect = globalSettings.getOldSearchFormatRedirect();
		String sSID = kvp.get("sid");
		sRedirect = U.replace(sRedirect, "%SID%", sSID == null ? "-" : sSID);
		addHeaderValue(vHeaders, "Location", sRedirect);
		return sendHeaderBody(302, vHeaders, "text/plain", ehtml(302));
	}

	private int doGetAuditLog(Vector vHeaders, KeyValueLine kvp)
	{
		long lRecordId = Util.parseLong(kvp.get("id"), 0L);
		int nServerId = Util.parseInt(kvp.get("serverid"), 0);

		Database db = Boot.getDatabase();
		DetailFile df =  lRecordId > 0L ? db.getDetailFile(lRecordId, nServerId) : null;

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

        boolean bCriticalThresholdFlag = (def.bHigherIsBetter && lReading <= lCritical) || (!def.bHigherIsBetter && lReading >= lCritical);
        boolean bWarningThresholdFlag = (def.bHigherIsBetter && lReading <= lWarning) || (!def.bHigherIsBetter && lReading >= lWarning);

        if (bCriticalThresholdFlag)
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

        boolean bCriticalThresholdFlag = (def.bHigherIsBetter && lReading <= lCritical) || (!def.bHigherIsBetter && lReading >= lCritical);
        boolean bWarningThresholdFlag = (def.bHigherIsBetter && lReading <= lWarning) || (!def.bHigherIsBetter && lReading >= lWarning);

        if (bCriticalThresholdFlag)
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
    if (m_user != null && m_user.canShowFullDBResults())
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

		private int doGetModifyReportTemplate(Vector noticeHeaders, KeyValueLine kvl) {
		String keys[] = new String[] {
				"PLUGIN_ARRAY",
				"PLUG_FIELDS",
				"TESTSPECS",
				"INIT",
				"ADV",
				"IP",
				"DNS",
				"SID",
				"HIDDEN",
				"TEMP_ID",
				"NAME",
				"DESCRIPTION",
				"WARNING_TEXT",
				"OPOP",
				"TPOP",
				"REFR",
				"RTYPE",
				"HIDESTD",
				"HIDEGRV",
				"RTYPEARG",
				"GRVCAP",
				"GRVVALIDATE",
				"CUSTOM_JAVASCRIPT",
				"GRVSHORT",
				"HIDEIP",
				"HIDEDNS",
				"HIDESID",
				"HIDEOPOP",
				"HIDETPOP",
				"HIDEREFR"
		};
		String values[] = new String[keys.length];
		// id of an existing template, not given when creating one
		String templateId = kvl.get("templateid");
		// what kind of report, normal or grid view?
		String requestedGrv = kvl.get("rtype");
		ReportTemplate template = null;
		String name = kvl.get("name");
		if (name != null) {
			name = name.trim();
		}
		if ((templateId == null) && ((name == null) || (name.equals("")))) {
			// neither given
			// abort back to select
			return sendRedirect(noticeHeaders, webDir() + "/db/select" + ((requestedGrv != null) && (requestedGrv.equals("grv"))?"grv":"")+"template");
		}

		if (templateId != null) {
			int templateIdInt = Util.parseInt(templateId, 0);
			ReportTemplates templates = Boot.getReportTemplates(false);
			template = templates.getTemplate(templateIdInt);
		} else if (name != null) {
			// new
			int newTemplateId = ReportTemplates.getNextId();
			template = new ReportTemplate(newTemplateId);
			template.setFriendlyName(name);
			template.addParam("rtype", "grv".equals(requestedGrv) ? "grv" : "norm");
		}
		if (template == null) {
			return sendNotFound(noticeHeaders);
		}
		String advText = "";
		String dnsText = "";
		String sidText = "";
		String ipText = "";
		String templateIdText = "0";
		String description = "";
		String opopText = "";
		String tpopText = "";
		String refrText = "";
		String rtype = "";

		if (template != null) {
			String adv = template.getParam("adv");
			advText = (adv == null)?"":adv;
			String dns = template.getParam("dns");
			dnsText = (dns == null)?"":dns;
			String sid = template.getParam("sid");
			sidText = (sid == null)?"":sid;
			String ip = template.getParam("ip");
			ipText = (ip == null)?"":ip;
			String opop = template.getParam("opop");
			opopText = (opop == null)? "":template.barToComma(opop);

			String tpop = template.getParam("tpop");
			tpopText = (tpop == null)? "":template.barToComma(tpop);

			String refr = template.getParam("refr");
			refrText = (refr == null)? "":refr;
			String rtypeParam = template.getParam("rtype");
			rtype = (rtypeParam == null)? "":rtypeParam;

			name = template.getFriendlyName();
			description = template.getDescription();
			templateIdText = "" + template.getTemplateId();
		}
		IPlugin plugins[] = Boot.getPlugins().getPlugins();

		String pluginHtml = "";
		String jsVarString = "";
		String statusJavascript = "";
		String javascript = "";
		String hiddenPluginFields = "";
		
		boolean forceToggle = (rtype != null)?(!rtype.equals("norm"))?((template != null)?true:false):false:false;
		boolean forceCheckAll = (rtype != null)?(!rtype.equals("norm"))?((template == null)?true:false):false:false;
		
		for (int i = 0; i < plugins.length;i++) {
			try {
				pluginHtml = pluginHtml + getReportTemplatePluginPart(plugins[i], template, (rtype == null)?true:(rtype.equals("norm"))?true:false);
				jsVarString = jsVarString + "G_PLUGINS[" + i + "]=\"" + plugins[i].getName() + "\";\r\n";
				statusJavascript = statusJavascript + "monitorCheckedStatus(\'"+plugins[i].getName() + "\');\r\n";
				javascript = javascript + "updatePlugin(\'"+plugins[i].getName() + "\');\r\n";

				javascript = javascript + ((forceCheckAll)?"setChecked('"+ template.getPlugin() +"');\r\n":"");
				hiddenPluginFields = hiddenPluginFields + "<input type=\"hidden\" name=\"check." + plugins[i].getName() + "\" id=\"check" + plugins[i].getName() + "\" />";
			} catch (Throwable ex) {}
		}
		// status monitoring for all plugins runs before the plugin updates
		javascript = statusJavascript + javascript;
		javascript = javascript + ((template != null)?"setSelectedTest(\'id_tests\');\r\n":"");
		javascript = javascript + ((forceToggle)?"toggle(\'sec_"+ template.getPlugin() +"\');\r\n":"");

		
		String warningText = getReportTemplateWarningText(template);
		boolean grvCapable = (rtype == null)?false:(rtype.equals("norm"))?false:INI.isGRV();
		values[0] = jsVarString;
		values[1] = pluginHtml;
		values[2] = getReportTemplateTestSpecPart(template);
		values[3] = javascript;
		values[4] = advText;
		values[5] = ipText;
		values[6] = dnsText;
		values[7] = sidText;
		values[8] = hiddenPluginFields;
		values[9] = templateIdText;
		values[10] = escapeHtml(name);
		values[11] = escapeHtml(description);
		values[12] = warningText;
		values[13] = opopText;
		values[14] = tpopText;
		values[15] = refrText;
		values[16] = rtype;
		values[17] = (grvCapable)?"hidden":"text";
		values[18] = (grvCapable)?"text":"hidden";
		values[19] = (grvCapable)?"<input type=\"hidden\" id=\"rtype\" name=\"rtype\" value=\"grv\"/>":"";
		values[20] = (grvCapable)?"Grid Report View":"Report";
		values[21] = (grvCapable)?" validateGrv();":"";
		values[22] = getRunOnFlyTemplateJavascript(grvCapable);
		values[23] = (grvCapable)?"grv":"";
		values[24] = (grvCapable)?"":" IP";
		values[25] = (grvCapable)?"":" DNS";
		values[26] = (grvCapable)?"":" SID";
		values[27] = (grvCapable)?" OPOP (up to 10 comma delimited)":"";
		values[28] = (grvCapable)?" TPOP (up to 10 comma delimited)":"";
		values[29] = (grvCapable)?" Refresh time minutes":"";

		String content = HTML.getTemplate(this, "admin_modifyreporttemplate.html", keys, values);
		return sendHeaderBody(200,noticeHeaders, "text/html", content);
	}

	private String getReportTemplateWarningText(ReportTemplate template) {
		String retString = "";
		if (template == null) {
			return retString;
		}
		if (!template.isOldTestSpecConfig()) {
			return retString;
		}
		retString += "<font color=\"#FF0000\" >";
		retString += "WARNING: The configuration of the test for this template has changed, plugins may have been added or removed.";
		retString += "</font><br/>";
		return retString;
	}

	private String getReportTemplateTestSpecPart(ReportTemplate template) {
		TestSpec selSpecs[] = Boot.getTestSpecs(false).getTestSpecs(false, false);
		int currentSelection = 0;
		if (template == null){
			currentSelection = 0;
		} else {
			currentSelection = template.getTestSpecId();
		}
		boolean specChanged = (template == null)?false:template.isOldTestSpecConfig();
		StringBuffer retSb = new StringBuffer();
		retSb.append("<select id=\"id_tests\" name=\"testid\" onChange=\"setSelectedTest(\'id_tests\')\">");
		retSb.append("<option value=\"NONE\"" + ((currentSelection == 0)?" selected":"") + ">Not based on specific test</option>");
		for (int i = 0; i < selSpecs.length; i++) {
			TestSpec spec = selSpecs[i];
			
			String pluginNames = "";
			if ((spec.getPluginNames() != null) && (spec.getPluginNames().length > 0)) {
				for (int ip = 0; ip < spec.getPluginNames().length; ip++) {
					pluginNames = pluginNames + ":" + spec.getPluginNames()[ip];
				}
			}
			retSb.append("<option value=\"" + spec.getTestSpecId() + pluginNames + "\"" + ((specChanged)?"":(currentSelection == spec.getTestSpecId())?" selected":"") + ">");
			retSb.append(escapeHtml(spec.getFriendlyName()));
			retSb.append("</option>");
			
			if (specChanged && (spec.getTestSpecId() == currentSelection)) {
				String tconf = template.getParam("tconf");
				tconf = (tconf == null)?"":tconf;
				retSb.append("<option value=\"" + spec.getTestSpecId() + ":" + tconf + "\" selected>");
				retSb.append(escapeHtml(spec.getFriendlyName()) + "(Old)");
				retSb.append("</option>");
			}
		
		}
		retSb.append("</select>");
		return retSb.toString();
	}

	private String getReportTemplatePluginPart(IPlugin plugin, ReportTemplate template, boolean check) {
		DatabaseField dfs[] = plugin.getAllDatabaseFields();
		StringBuffer retSb = new StringBuffer();
		boolean setSel = true;
		if (template != null) {
			setSel = (template.getPluginParams(plugin.getName()) != null);
		}
		retSb.append(getReportTemplateIntro(plugin.getName(), plugin.getDisplayName(), plugin.getDescription(), setSel));
		retSb.append("<table width=\"100%\" >");
		if (dfs != null) {
			retSb.append("<tr><td align=\"left\" colspan=\"4\">");
			if (check) {
				retSb.append("(<a href=\"javascript:setChecked(\'"+ plugin.getName() +"\')\" id=\"ofr_check_plugin_"+ plugin.getName() +"\">Check All</a>)");
			}
			retSb.append("</td></tr>");
			for (int f = 0; ((dfs != null) && (f < dfs.length));) {
				retSb.append("<tr>");
				// four fields per row
				for (int f2 = 0; ((f2 < 4) && (f < dfs.length)); f2++,f++) {
					DatabaseField df = dfs[f];
					// numeric field types (2, 1, 4, 5) are always shown
					boolean includeField = (!check &&
							(df.datatype != 2) &&
							(df.datatype != 1) &&
							(df.datatype != 4) &&
							(df.datatype != 5)
					)?false:true;
					String sel = "checked";
					if (template != null) {
						sel = (((!setSel && check) || template.usesPluginField(plugin.getName(), df.iname))?"checked=\"checked\"":"");
					} else if (template == null && !check) {
						sel = "";
					}
					retSb.append("<td>");
					retSb.append("<input type=\"" + ((includeField)?"checkbox":"hidden") + "\" name=\"checkbox_"+ plugin.getName() + "\"" + " id=\"ofr_check_plugin_"+ plugin.getName() + "_" + df.iname + "\" value=\""+ df.iname + "\"" + " onClick=\"monitorCheckedStatus(\'" + plugin.getName() + "\')\" " + sel + " />" + ((includeField)?df.displayName:""));
					retSb.append("</td>\r\n");
				}
				retSb.append("</tr>\r\n");
			}
		} else {
			retSb.append("<tr><td>");
			retSb.append("<b>This plugin does not write any plugin specific database entries.</b> Data will still have been gathered by the server (default fields e.g. source IP) and other detailed data may exist written by the plugin.");
			retSb.append("</td></tr>");
		}
		retSb.append("</table>");
		retSb.append("</div></div>");
		return retSb.toString();
	}

	private String getReportTemplateIntro(String name, String displayName, String description, boolean setChecked) {
		StringBuffer retSb = new StringBuffer();
		retSb.append("<div id=\"id_all_" + name + "\" class=\"pluginsection\" style=\"display: block;\">");
		retSb.append("<span style=\"font-size: 1.0em; font-weight: bolder;\">");
		retSb.append("<input type=\"checkbox\" name=\"plugins." + name + "\"" + " id=\"plugins_" + name + "\"" + " value=\"yes\"  onClick=\"updatePlugin(\'" + name + "\')\" " + ((setChecked)?"checked=\"checked\"":"") + " />");
		retSb.append("Use data from the " + displayName + " plugin");
		retSb.append("</span>");
		retSb.append("<span style=\"font-size: 0.8em;\">");
		retSb.append("<span id=\"plugins_" + name + "_showhide\">");
		retSb.append("(<a href=\"javascript:toggle(\'sec_" + name + "\')\" id=\"ofr_check_plugin_"+ name + "\">show options</a>)");
		retSb.append("</span>");
		retSb.append("<br/>");
		retSb.append(description);
		retSb.append("</span>");
		retSb.append("<div id=\"sec_" + name + "\" class=\"pluginoptionssection\" style=\"display: none;\">");
		return retSb.toString();
	}

	private int doGetSelectGRVTemplate(Vector noticeHeaders, KeyValueLine kvl) {
		ReportTemplates templates = Boot.getReportTemplates(false);
		ReportTemplate selTemplates[] = templates.getTemplates();
		StringBuffer retSb = new StringBuffer();
		int count = 0;
		for (int i = 0; ((selTemplates != null) && (i < selTemplates.length)); i++) {
			if (!selTemplates[i].isTemplateGrv()) {
				continue;
			}
			if (count == 0) {
				retSb.append("<table>\r\n");
			}
			count++;
			retSb.append(getRunTemplateTableRow(null, selTemplates[i].getTemplateId(), selTemplates[i].getFriendlyName(), selTemplates[i].getDescription(), true, true));
		}
		if (count == 0) {
			retSb.append("<i>No Grid Report View templates have been defined</i><br/>");
		} else {
			retSb.append("</table>");
		}
		String keys[] = new String[] {"CUSTOM_JAVASCRIPT", "ONFLYREPORTING", "TEMPLATESTABLE" };
		String values[] = new String[] {getRunOnFlyTemplateJavascript(true), getRunOnFlyTemplateSection(null, true), retSb.toString()};
		String content = HTML.getTemplate(this, "db_selectgrvtemplate.html", keys, values);
		return sendHeaderBody(200,noticeHeaders, "text/html", content);
	}

	private int doGetSelectTemplate(Vector noticeHeaders, KeyValueLine kvl) {
		ReportTemplates templates = Boot.getReportTemplates(false);
		ReportTemplate selTemplates[] = templates.getTemplates();
		StringBuffer retSb = new StringBuffer();
		int count = 0;
		for (int i = 0; ((selTemplates != null) && (i < selTemplates.length)); i++) {
			if (selTemplates[i].isTemplateGrv()) {
				// grid view templates are listed elsewhere
				continue;
			}
			if (count == 0) {
				retSb.append("<table>\r\n");
			}
			retSb.append(getRunTemplateTableRow(null, selTemplates[i].getTemplateId(), selTemplates[i].getFriendlyName(), selTemplates[i].getDescription(), true, false));
			count++;
		}
		if (count == 0) {
			retSb.append("<i>No report templates have been defined</i><br/>");
		} else {
			retSb.append("</table>");
		}
		// table of plugins
		StringBuffer pluginSb = new StringBuffer();
		pluginSb.append("<table>\r\n");
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		for (int i =0; ((plugins != null) && (i < plugins.length)); i++) {
			pluginSb.append(getRunTemplateTableRow(plugins[i], plugins[i].getDatabaseMask(), plugins[i].getShortDisplayName(), null, false, false));
		}
		pluginSb.append("</table>");
		String keys[] = new String[] {"CUSTOM_JAVASCRIPT", "ONFLYREPORTING", "TEMPLATESTABLE", "PLUGINSTABLE" };
		String values[] = new String[] {getRunOnFlyTemplateJavascript(false), getRunOnFlyTemplateSection(null, false), retSb.toString(), pluginSb.toString()};
		String content = HTML.getTemplate(this, "db_selecttemplate.html", keys, values);
		return sendHeaderBody(200,noticeHeaders, "text/html", content);
	}

	private String getRunOnFlyTemplateJavascript(boolean grvLimits) {
		StringBuffer retSb = new StringBuffer();
		
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		String selectAll = "";
		String uncheck = "";
		String selectNone = "";
		String validate = "";
		validate = validate + "\tvar tc = 0;\r\n";
		validate = validate + "\tvar tpc = 0\r\n";

		for (int i = 0; i < plugins.length; i++) {
			
			String pluginName = plugins[i].getName();
			String oneJs = "";
			/*
			 * plugin level checking
			 */
			validate =  validate + "\tif (((document.getElementById(\"ofr_check_plugin_" + pluginName + "\")) && document.getElementById(\"ofr_check_plugin_" + pluginName + "\").checked) ||\r\n ";
			validate =  validate + "\t\t\t((document.getElementById(\"plugins_" + pluginName + "\")) && document.getElementById(\"plugins_" + pluginName + "\").checked)) {tc=tc+1;}\r\n";
			
			DatabaseField dfs[] = plugins[i].getAllDatabaseFields();
			for (int f = 0; f < dfs.length; f++ ){
				// only numeric field types (2, 1, 4, 5) are counted
				if (
					(dfs[f].datatype != 2) &&
					(dfs[f].datatype != 1) &&
					(dfs[f].datatype != 4) &&
					(dfs[f].datatype != 5)
				) {
					continue;
				}
				oneJs = "\t\tif (document.getElementById(\"ofr_check_plugin_" + pluginName + "_" + dfs[f].iname + "\").checked) {tpc=tpc+1;}\r\n";
				
				validate = validate + oneJs;
			}
			
			oneJs = "";
			uncheck = uncheck + "  setCheckboxesInSection(\'ofr_sec_df_"+pluginName+"\',false);\r\n";

			oneJs = "";

			oneJs = oneJs + "$('ofr_check_plugin_"+pluginName+"').checked=true;\r\n";
			oneJs = oneJs + "setCustomSection('ofr_check_all_text_plugin_"+pluginName+"','');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_pl_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_df_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\r\n";
			selectAll = selectAll + oneJs;

			oneJs = "";

			oneJs = oneJs + "$('ofr_check_plugin_"+pluginName+"').checked=false;\r\n";
			oneJs = oneJs + "setCustomSection('ofr_check_all_text_plugin_"+pluginName+"','none');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_pl_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setCustomSection('ofr_sec_df_"+plugins[i].getName()+"','none');\r\n";
			oneJs = oneJs + "setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\r\n";
			selectNone = selectNone + oneJs;
			
		}
		validate = validate + "\tif (tc == 0) {\r\n\t\talert (\" Please select at least one plugin\");\r\n\t\treturn false;\r\n\t}\r\n"; 
		validate = validate + "\tif (tc > 1) {\r\n\t\talert (\" Please select only one plugin, counted \"+tc+\" plugins\");\r\n\t\treturn false;\r\n\t}\r\n";
		validate = validate + "\tif (tc == 1 && tpc == 0) {\r\n\t\talert (\" Please select at least one field for the plugin\");\r\n\t\treturn false;\r\n\t}\r\n";
		validate = validate + "\tif (tc == 1 && tpc > 1) {\r\n\t\talert (\" Please select only one field for the plugin, counted \"+tpc+\" fields\");\r\n\t\treturn false;\r\n\t}\r\n";

		retSb.append("function selectAll(){\r\n");
		retSb.append(selectAll);
		retSb.append("}\r\n");
		retSb.append("\r\n");
		retSb.append("function validateGrv(){\r\n");
		retSb.append(validate);
		retSb.append("}\r\n");
		retSb.append("\r\n");
		retSb.append("function selectNone(){\r\n");
		retSb.append(selectNone);
		retSb.append("}\r\n");
		if (grvLimits) {
			retSb.append("function init(){\r\n");
			retSb.append("  selectNone();\r\n");
			retSb.append(uncheck);
			retSb.append("}\r\n");
		} else {
			retSb.append("function init() {}\r\n");
		}
		return retSb.toString();
	}
	
	/**
	 * Builds the filter form for an on-the-fly report, submitted to /myspeed/db/runonflytemplate.
	 * With a null kvl it renders a blank form with defaults. Otherwise every field is filled from
	 * kvl and the form sits inside a collapsed FilterSection. grvReport swaps the summarize,
	 * paging and IP/DNS/SID rows for OPOP/TPOP and a refresh-time row.
	 */
	private String getRunOnFlyTemplateSection(KeyValueLine kvl, boolean grvReport){
		StringBuffer sb = new StringBuffer();
		
		GlobalSettings gs = Boot.getGlobalSettings(false);
		
		if(kvl == null){
			// The grv variant adds an onsubmit hook, so the client-side validateGrv() can cancel
			// submission.
			sb.append("<form name=\"form1\" id=\"form1\" method=\"get\" action=\"/myspeed/db/runonflytemplate\""+((grvReport)?" onsubmit=\"javascript:return validateGrv();\"":"")+">");
			// rtype tells the handler which report kind this form describes, since both kinds post
			// to the same action.
			sb.append("<input type=\"hidden\" id=\"rtype\" name=\"rtype\" value=\""+((grvReport)?"grv":"norm")+"\">\n");
			
			sb.append("<table bgcolor=\"#F8F8F8\" >");
			
			sb.append("<tr>");
				sb.append("<td valign=\"top\">");
				sb.append("<table>");
				
				sb.append("<tr>");
					sb.append("<td valign=\"top\">");
					sb.append("Time Interval:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("<input type=\"radio\" name=\"ofr_timeintervaltype\" id=\"ofr_timeintervaltype_last\" value=\"last\" checked=\"checked\" />Last ");
					sb.append("<input name=\"ofr_timeinterval_last\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\" type=\"text\" size=\"4\" value=\"24\" /> ");
					
						sb.append("<select name=\"ofr_timeinterval_last_units\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\">");
						sb.append("<option value=\"1\">minutes</option>");
						sb.append("<option value=\"60\" selected>hours</option>");
						sb.append("<option value=\"1440\">days</option>");
						sb.append("</select>");
					sb.append("<br/>");
					// The time is read once, so the default From/To values are exactly 24 hours
					// apart (24*3600*1000 = 86,400,000 ms), both rendered in the database time
					// zone.
					long currentTime = System.currentTimeMillis();
					sb.append("<nobr><input type=\"radio\" name=\"ofr_timeintervaltype\" id=\"ofr_timeintervaltype_spec\" value=\"spec\" />From ");
						sb.append("<input id=\"ofr_timeinterval_spec_from\" name=\"ofr_timeinterval_spec_from\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+Util.longToDBTime(currentTime - (24*3600*1000), gs.getDBTimeZone())+"\" />");
						sb.append(" to ");
						sb.append("<input id=\"ofr_timeinterval_spec_to\" name=\"ofr_timeinterval_spec_to\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+Util.longToDBTime(currentTime, gs.getDBTimeZone())+"\" />");
					sb.append("</nobr>");
					sb.append("</td>");
				sb.append("</tr>");
				
				if (!grvReport) {
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Summarize:");
					sb.append("</td>");
					sb.append("<td>");
					// The onChange handler shows the ofr_ip, ofr_dns, ofr_sid and ofr_adv elements
					// only when the value '0' is picked and hides them otherwise. Renaming those
					// element ids below would break this toggle.
					sb.append("\t\t\t<select name=\"ofr_summarize\" onChange=\"if(options[selectedIndex].value=='0'){setCustomSection('ofr_ip','');setCustomSection('ofr_dns','');setCustomSection('ofr_sid','');setCustomSection('ofr_adv','');}else{setCustomSection('ofr_ip','none');setCustomSection('ofr_dns','none');setCustomSection('ofr_sid','none');setCustomSection('ofr_adv','none');}\" >\r\n");
					sb.append("\t\t\t\t<option value=\"0\">Do not summarize data</option>\r\n");
					for(int i=0;i<DatabaseConsolidator.CONSOLIDATION_INTERVALS.length;i++){
						int val = DatabaseConsolidator.CONSOLIDATION_INTERVALS[i];
						// Multiples of 60 are labelled in hours, the rest in minutes. For example,
						// 120 gives "2 hour summarization" and 15 gives "15 minute summarization".
						sb.append("\t\t\t\t<option value=\""+val+"\">"+
								((val % 60 == 0)?(val/60)+" hour":val+" minute")+" summarization</option>\r\n");
					}
					sb.append("\t\t\t</select>");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Results per page:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("\t\t\t<select id=\"ofr_respp\" name=\"ofr_respp\">\r\n");
					sb.append("\t\t\t\t<option value=\"10\">10</option>\r\n");
					sb.append("\t\t\t\t<option value=\"25\">25</option>\r\n");
					sb.append("\t\t\t\t<option value=\"50\" selected>50</option>\r\n");
					sb.append("\t\t\t\t<option value=\"60\">60</option>\r\n");
					sb.append("\t\t\t\t<option value=\"100\">100</option>\r\n");
					sb.append("\t\t\t\t<option value=\"250\">250</option>\r\n");
					sb.append("\t\t\t\t<option value=\"500\">500</option>\r\n");
					sb.append("\t\t\t\t<option value=\"1000\">1000</option>\r\n");
					sb.append("\t\t\t\t<option value=\"-1\">[Show all]</option>\r\n");
					sb.append("\t\t\t</select><br/>\r\n");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_ip\" >");
					sb.append("<td>IP:</td>");
					sb.append("<td><input name=\"ofr_ip\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_dns\" >");
					sb.append("<td>DNS:</td>");
					sb.append("<td><input name=\"ofr_dns\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_sid\" >");
					sb.append("<td>SID:</td>");
					sb.append("<td><input name=\"ofr_sid\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
				}else{
					//			Grv report options
					sb.append("<tr id=\"ofr_opop\" >");
					sb.append("<td>OPOP:</td>");
					sb.append("<td><input name=\"ofr_opop\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_tpop\" >");
					sb.append("<td>TPOP:</td>");
					sb.append("<td><input name=\"ofr_tpop\" type=\"text\" size=\"30\" /></td>");
					sb.append("</tr>");
				}
				
				sb.append("<tr id=\"ofr_advanced\" >");
				sb.append("<td>Advanced:<br><a href=\"javascript:showAdvHelp()\"><font size=\"-2\">help</font></a></td>");
				sb.append("<td><input id=\"ofr_adv\" name=\"ofr_adv\" type=\"text\" size=\"30\" /></td>");
				sb.append("</tr>");
				
				//		Grv report options
				if(grvReport){
					sb.append("<tr id=\"refr\" >");
					sb.append("<td>Report refresh time:</td>");
					sb.append("<td><input name=\"ofr_refr\" type=\"text\" size=\"5\" /> minutes</td>");
					sb.append("</tr>");
				}
				sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			
			sb.append("<table style=\"font-size: 1.0em;\">");
			sb.append("<tr>");
				sb.append("<td align=\"center\" bgcolor=\"#D2D9EE\" colspan=\"2\">");
				sb.append("<b>Network tests</b>");
				sb.append("</td>");
			sb.append("</tr>");
			// This one array drives all four plugin loops below. They must walk it in the same
			// order so each header, select-all and field column lines up under the same plugin.
			IPlugin[] plugins = Boot.getPlugins().getPlugins();
			
			sb.append("<tr>");
				sb.append("<td>");
				sb.append("<nobr>[<a href=\"javascript:selectAll()\">Select All</a>]</nobr>");
				sb.append("</td>");
				sb.append("<td>");
				sb.append("<nobr>[<a href=\"javascript:selectNone()\">Select None</a>]</nobr>");
				sb.append("</td>");
			sb.append("</tr>");
			
			for(int i=0; i < plugins.length; i++){
				String pluginName = plugins[i].getName();
				sb.append("<tr>");
					sb.append("<td>");
					
					sb.append("<nobr>");
					// pid already carries its own double quotes, so it is concatenated into id=
					// and name= without extra quoting.
					String pid = "\"ofr_check_plugin_"+pluginName+"\"";
						// In a grv report the plugins start unchecked, while a normal report
						// starts with every plugin checked. Clicking the box shows or hides that
						// plugin's "Select fields..." cell and collapses its open field panel.
						sb.append("<input type=\"checkbox\" id="+pid+" value=\"yes\" name="+pid+" "+((grvReport)?"":"checked=\"checked\"")+" onClick=\"setCustomSection('ofr_check_all_text_plugin_"+pluginName+"',this.checked==true?'':'none');setCustomSection('ofr_sec_pl_"+plugins[i].getName()+"','none');setCustomSection('ofr_sec_df_"+plugins[i].getName()+"','none');setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\" />"+plugins[i].getShortDisplayName()+"\r\n");
					sb.append("</nobr>");
					sb.append("</td>");
					
					sb.append("<td "+" id=\"ofr_check_all_text_plugin_"+pluginName+"\" style=\"padding-top: 5px;\" >");
						sb.append("<nobr>");
						// The link toggles the three per-plugin sections ofr_sec_df_, ofr_sec_pl_
						// and ofr_sec_sa_. Their ids must match the ones built in the loops below.
						sb.append(" <font size=\"-2\">[<a id=\"ofr_check_text_plugin_"+pluginName+"\" href=\"javascript:switchInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...','Hide fields...');toggleCustomSection('ofr_sec_df_"+plugins[i].getName()+"');toggleCustomSection('ofr_sec_pl_"+plugins[i].getName()+"');toggleCustomSection('ofr_sec_sa_"+plugins[i].getName()+"')\">Select fields...</a>]</font>\r\n");
						sb.append("</nobr>");
					sb.append("</td>");
					
					
				sb.append("</tr>\r\n");
			}
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			sb.append("<table>");
			
			sb.append("<tr bgcolor=\"#ABB7DF\">");
			// Header cells start hidden and are revealed only through the per-plugin "Select
			// fields..." toggle.
			for(int i=0; i < plugins.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_pl_"+plugins[i].getName()+"\" style=\"display: none;\">");
					sb.append("<b>"+plugins[i].getShortDisplayName()+"</b>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			sb.append("<tr valign=\"top\">");
			
			for(int i=0; i < plugins.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_sa_"+plugins[i].getName()+"\" style=\"display: none;\">");
					sb.append("<a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+plugins[i].getName()+"',true)\">Select All</a> - <a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+plugins[i].getName()+"',false)\">Select None</a>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			
			sb.append("<tr valign=\"top\">");
			for(int i=0; i < plugins.length; i++){
				sb.append("<td id=\"ofr_sec_df_"+plugins[i].getName()+"\" style=\"display: none;\">\r\n");
					// Each field checkbox is named ofr_check_plugin_<plugin>_<iname>. A <br/> goes
					// only between fields, not before the first.
					DatabaseField[] df = plugins[i].getAllDatabaseFields();
					for(int j=0; j<df.length;j++){
						String tcid = "ofr_check_plugin_"+plugins[i].getName()+"_"+(df[j]).iname;
						sb.append(((j==0)?"":"<br/>")+"<nobr><input type=\"checkbox\" id=\""+tcid+"\" name=\""+tcid+"\" value=\"yes\" "+((grvReport)?"":"checked=\"checked\"")+" />"+((df[j]).displayName)+"</nobr>\r\n");
					}
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td colspan=\"3\" align=\"right\"><input type=\"submit\" value=\"Generate Report\"/></td>");
			sb.append("</tr>");
			
			sb.append("</table>");
			
			sb.append("</form>");
		}else{
			//	Fill in the existing values with the template selection left
			sb.append("<form name=\"form1\" id=\"form1\" method=\"get\" action=\"/myspeed/db/runonflytemplate\""+((grvReport)?" onsubmit=\"javascript:return validateGrv();\"":"")+">");
			sb.append("<input type=\"hidden\" id=\"rtype\" name=\"rtype\" value=\""+((grvReport)?"grv":"norm")+"\">\n");
			// The template id is carried along only when kvl has one.
			if(kvl.get("templateid") != null)
				sb.append("<input type=\"hidden\" name=\"templateid\" value=\""+HTML.xsssafe(kvl.get("templateid"),"fv")+"\">\n");
			sb.append("<div>Filter Selection (<a href=\"javascript:toggleFilter('FilterSection');\">Hide/Show</a>)</div>\r\n");
			// The whole filter block starts hidden here and is revealed with the Hide/Show link
			// above it.
			sb.append("<span id=\"FilterSection\" style=\"display: none\">");
			sb.append("<table bgcolor=\"#F8F8F8\">");
			sb.append("<tr>");
				sb.append("<td valign=\"top\">");
				sb.append("<table>");
				
				sb.append("<tr>");
					sb.append("<td valign=\"top\">");
					sb.append("Time Interval:");
					sb.append("</td>");
					sb.append("<td>");
					
					// Each radio and option passes kvl, its field name and its own value to
					// setOptionTrue, which supplies the checked or selected attribute text.
					sb.append("<input type=\"radio\" name=\"ofr_timeintervaltype\" id=\"ofr_timeintervaltype_last\" value=\"last\" "+setOptionTrue(kvl,"ofr_timeintervaltype","last","checked=\"checked\"","")+" />Last ");
					// The text box falls back to "24" when kvl has no value, matching the blank
					// form's default.
					sb.append("<input name=\"ofr_timeinterval_last\"  onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\" type=\"text\" size=\"4\" value=\""+HTML.xsssafe(kvl.get("ofr_timeinterval_last","24"),"fv")+"\" /> ");
					
						sb.append("<select name=\"ofr_timeinterval_last_units\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_last',true)\">");
						sb.append("<option value=\"1\" "+setOptionTrue(kvl,"ofr_timeinterval_last_units","1","selected","")+" >minutes</option>");
						sb.append("<option value=\"60\" "+setOptionTrue(kvl,"ofr_timeinterval_last_units","60","selected","")+" >hours</option>");
						sb.append("<option value=\"1440\" "+setOptionTrue(kvl,"ofr_timeinterval_last_units","1440","selected","")+" >days</option>");
						sb.append("</select>");
					sb.append("<br/>");
					
					sb.append("<nobr><input type=\"radio\" name=\"ofr_timeintervaltype\"  id=\"ofr_timeintervaltype_spec\" value=\"spec\" "+setOptionTrue(kvl,"ofr_timeintervaltype","spec","checked=\"checked\"","")+" />From ");
						String timeFrom = kvl.get("ofr_timeinterval_spec_from");
						String timeTo = kvl.get("ofr_timeinterval_spec_to");
						
						// Passthrough times, when present, take precedence over the typed From/To
						// text. They are read as long values with a fallback of 0 and then
						// formatted in the database time zone.
						if(kvl.get("ofr_passthrough_timefrom") != null){
							timeFrom = Util.longToDBTime(kvl.get("ofr_passthrough_timefrom", 0L), gs.getDBTimeZone());
						}
						if(kvl.get("ofr_passthrough_timeto") != null){
							timeTo = Util.longToDBTime(kvl.get("ofr_passthrough_timeto", 0L), gs.getDBTimeZone());
						}
						
						// Values taken from kvl pass through HTML.xsssafe with mode "fv" before
						// being written into a value attribute.
						sb.append("<input id=\"ofr_timeinterval_spec_from\" name=\"ofr_timeinterval_spec_from\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+HTML.xsssafe(timeFrom,"fv")+"\" />");
						sb.append(" to ");
						sb.append("<input id=\"ofr_timeinterval_spec_to\" name=\"ofr_timeinterval_spec_to\" onFocus=\"javascript:setRadio('ofr_timeintervaltype_spec',true)\" type=\"text\" size=\"22\" value=\""+HTML.xsssafe(timeTo,"fv")+"\" />");
					sb.append("</nobr>");
					sb.append("</td>");
				sb.append("</tr>");
				
				// The IP, DNS, SID and Advanced rows start visible only when ofr_summarize is
				// exactly "0". A missing key hides them, mirroring the select's onChange toggle.
				String shownatt = ("0".equals(kvl.get("ofr_summarize"))) ? "" : "style=\"display: none;\" ";
				
				if (!grvReport) {
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Summarize:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("\t\t\t<select name=\"ofr_summarize\" onChange=\"if(options[selectedIndex].value=='0'){setCustomSection('ofr_ip','');setCustomSection('ofr_dns','');setCustomSection('ofr_sid','');setCustomSection('ofr_advanced','');}else{setCustomSection('ofr_ip','none');setCustomSection('ofr_dns','none');setCustomSection('ofr_sid','none');setCustomSection('ofr_advanced','none');}\" >\r\n");
					sb.append("\t\t\t\t<option value=\"0\" "+setOptionTrue(kvl,"ofr_summarize","0","selected","")+" >Do not summarize data</option>\r\n");
					for(int i=0;i<DatabaseConsolidator.CONSOLIDATION_INTERVALS.length;i++){
						int val = DatabaseConsolidator.CONSOLIDATION_INTERVALS[i];
						sb.append("\t\t\t\t<option value=\""+val+"\" "+setOptionTrue(kvl,"ofr_summarize",""+val,"selected","")+" >"+
								((val % 60 == 0)?(val/60)+" hour":val+" minute")+" summarization</option>\r\n");
					}
					sb.append("\t\t\t</select>");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("Results per page:");
					sb.append("</td>");
					sb.append("<td>");
					sb.append("\t\t\t<select id=\"ofr_respp\" name=\"ofr_respp\">\r\n");
					sb.append("\t\t\t\t<option value=\"10\" "+setOptionTrue(kvl,"ofr_respp","10","selected","")+" >10</option>\r\n");
					sb.append("\t\t\t\t<option value=\"25\" "+setOptionTrue(kvl,"ofr_respp","25","selected","")+" >25</option>\r\n");
					sb.append("\t\t\t\t<option value=\"50\" "+setOptionTrue(kvl,"ofr_respp","50","selected","")+" >50</option>\r\n");
					sb.append("\t\t\t\t<option value=\"60\" "+setOptionTrue(kvl,"ofr_respp","60","selected","")+" >60</option>\r\n");
					sb.append("\t\t\t\t<option value=\"100\" "+setOptionTrue(kvl,"ofr_respp","100","selected","")+" >100</option>\r\n");
					sb.append("\t\t\t\t<option value=\"250\" "+setOptionTrue(kvl,"ofr_respp","250","selected","")+" >250</option>\r\n");
					sb.append("\t\t\t\t<option value=\"500\" "+setOptionTrue(kvl,"ofr_respp","500","selected","")+" >500</option>\r\n");
					sb.append("\t\t\t\t<option value=\"1000\" "+setOptionTrue(kvl,"ofr_respp","1000","selected","")+" >1000</option>\r\n");
					sb.append("\t\t\t\t<option value=\"-1\" "+setOptionTrue(kvl,"ofr_respp","-1","selected","")+" >[Show all]</option>\r\n");
					sb.append("\t\t\t</select><br/>\r\n");
					sb.append("</td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_ip\" "+(shownatt)+">");
					sb.append("<td>IP:</td>");
					sb.append("<td><input name=\"ofr_ip\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_ip"),"fv")+"\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_dns\" "+(shownatt)+">");
					sb.append("<td>DNS:</td>");
					sb.append("<td><input name=\"ofr_dns\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_dns"),"fv")+"\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_sid\" "+(shownatt)+">");
					sb.append("<td>SID:</td>");
					sb.append("<td><input name=\"ofr_sid\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_sid"),"fv")+"\" /></td>");
					sb.append("</tr>");
				}else{
					//			Grv report options
					sb.append("<tr id=\"ofr_opop\" >");
					sb.append("<td>OPOP:</td>");
					sb.append("<td><input name=\"ofr_opop\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_opop"),"fv")+"\" /></td>");
					sb.append("</tr>");
					
					sb.append("<tr id=\"ofr_tpop\" >");
					sb.append("<td>TPOP:</td>");
					sb.append("<td><input name=\"ofr_tpop\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_tpop"),"fv")+"\" /></td>");
					sb.append("</tr>");
				}
				
				// The Advanced row uses shownatt in both report kinds. A grv form has no
				// ofr_summarize field, so this row shows only if kvl carries ofr_summarize=0.
				sb.append("<tr id=\"ofr_advanced\" "+(shownatt)+">");
				sb.append("<td>Advanced:<br><a href=\"javascript:showAdvHelp()\"><font size=\"-2\">help</font></a></td>");
				sb.append("<td><input id=\"ofr_adv\" name=\"ofr_adv\" type=\"text\" size=\"30\" value=\""+HTML.xsssafe(kvl.get("ofr_adv"),"fv")+"\" /></td>");
				sb.append("</tr>");
				
				//		Grv report options
				if(grvReport){
					sb.append("<tr id=\"ofr_refr\" >");
					sb.append("<td>Report refresh time:</td>");
					// An empty string is the fallback for a missing refresh time.
					sb.append("<td><input name=\"ofr_refr\" type=\"text\" size=\"5\" value=\""+HTML.xsssafe(kvl.get("ofr_refr",""),"fv")+"\" /> minutes</td>");
					sb.append("</tr>");
				}
				sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			
			sb.append("<table style=\"font-size: 1.0em;\">");
			sb.append("<tr>");
				sb.append("<td align=\"center\" bgcolor=\"#D2D9EE\" colspan=\"2\">");
				sb.append("<b>Network Tests</b>");
				sb.append("</td>");
			sb.append("</tr>");
			IPlugin[] plugins = Boot.getPlugins().getPlugins();
			
			sb.append("<tr>");
				sb.append("<td><nobr>[<a href=\"javascript:selectAll()\">Select All</a>]</nobr></td>");
				sb.append("<td><nobr>[<a href=\"javascript:selectNone()\">Select None</a>]</nobr></td>");
			sb.append("</tr>");
			
			for(int i=0; i < plugins.length; i++){
				String pluginName = plugins[i].getName();
				sb.append("<tr>");
					sb.append("<td>");
					
					sb.append("<nobr>");
						// A plugin checkbox is checked only when kvl holds "yes" for it. This
						// matches the value="yes" each checkbox submits.
						sb.append("<input type=\"checkbox\" id=\"ofr_check_plugin_"+pluginName+"\" value=\"yes\" name=\"ofr_check_plugin_"+pluginName+"\" "+setOptionTrue(kvl,"ofr_check_plugin_"+pluginName,"yes","checked=\"checked\"","")+" onClick=\"setCustomSection('ofr_check_all_text_plugin_"+pluginName+"',this.checked==true?'':'none');setCustomSection('ofr_sec_pl_"+plugins[i].getName()+"','none');setCustomSection('ofr_sec_df_"+plugins[i].getName()+"','none');setInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...');\" />"+plugins[i].getShortDisplayName()+"\r\n");
					sb.append("</nobr>");
					sb.append("</td>");
					
					// The "Select fields..." cell starts visible only for plugins whose checkbox
					// was submitted as "yes", the same state the onClick handler would produce.
					String textShownatt = ("yes".equals(kvl.get("ofr_check_plugin_"+pluginName))) ? "" : " display: none;" ;
					
					sb.append("<td id=\"ofr_check_all_text_plugin_"+pluginName+"\" style=\"padding-top: 5px;"+textShownatt+"\" >");
						sb.append("<nobr>");
						sb.append(" <font size=\"-2\">[<a id=\"ofr_check_text_plugin_"+pluginName+"\" href=\"javascript:switchInnerHTML('ofr_check_text_plugin_"+pluginName+"','Select fields...','Hide fields...');toggleCustomSection('ofr_sec_df_"+plugins[i].getName()+"');toggleCustomSection('ofr_sec_pl_"+plugins[i].getName()+"');toggleCustomSection('ofr_sec_sa_"+plugins[i].getName()+"')\">Select fields...</a>]</font>\r\n");
						sb.append("</nobr>");
					sb.append("</td>");
					
					
				sb.append("</tr>\r\n");
			}
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("<td valign=\"top\">");
			sb.append("<table>");
			
			sb.append("<tr bgcolor=\"#ABB7DF\">");
			for(int i=0; i < plugins.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_pl_"+plugins[i].getName()+"\" style=\"display: none;\">");
					sb.append("<b>"+plugins[i].getShortDisplayName()+"</b>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			sb.append("<tr valign=\"top\">");
			for(int i=0; i < plugins.length; i++){
				sb.append("<td align=\"center\" id=\"ofr_sec_sa_"+plugins[i].getName()+"\" style=\"display: none;\">");
					sb.append("<a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+plugins[i].getName()+"',true)\">Select All</a> - <a href=\"javascript:setCheckboxesInSection('ofr_sec_df_"+plugins[i].getName()+"',false)\">Select None</a>");
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			sb.append("<tr valign=\"top\">");
			for(int i=0; i < plugins.length; i++){
				// Field panels always start collapsed, even when some of their checkboxes are
				// prefilled as checked.
				sb.append("<td id=\"ofr_sec_df_"+plugins[i].getName()+"\" style=\"display: none;\">");
					DatabaseField[] df = plugins[i].getAllDatabaseFields();
					for(int j=0; j<df.length;j++){
						String tcid = "ofr_check_plugin_"+plugins[i].getName()+"_"+(df[j]).iname;
						sb.append(((j==0)?"":"<br/>")+"<nobr><input type=\"checkbox\" id=\""+tcid+"\" name=\""+tcid+"\" value=\"yes\" "+setOptionTrue(kvl,tcid,"yes","checked=\"checked\"","")+" />"+((df[j]).displayName)+"</nobr>\r\n");
					}
				sb.append("</td>\r\n");
			}
			sb.append("</tr>");
			
			sb.append("</table>");
			sb.append("</td>");
			
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td colspan=\"3\" align=\"right\"><input type=\"submit\" value=\"Generate Report\"/></td>");
			sb.append("</tr>");
			
			sb.append("</table>");
			sb.append("</span>");
			
			sb.append("</form>");
		}
		
		// The caller gets only this form fragment; the script functions it calls are not defined
		// here.
		return sb.toString();
	}

	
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
				RunReportTemplate.ConsolidatedRecord crec = 
					RunReportTemplate.runTemplate(templateid, 
						from, to, summ);
				int nrec = 0;
				if (crec != null)
					nrec = crec.getMaxRecordCount();
				
				if (form==null) {
					print(getOnFlyIntroText(params, pagebase, from, to, summ, 
							nrec, nPerPage, page, pluginvars));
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
				printDBTable(summ, page, nPerPage, form, historyitem, null, crec, tpl);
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
						int refrminutes = Util.parseInt(refr, 0);
						if (ih>0 && refrminutes > 0) {
							int refrseconds = Math.min(15, Util.parseInt(refr, 5)) * 60;
							String crefr = "<meta http-equiv=\"Refresh\" content=\"" + refrseconds + "\">";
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
					print(getOnFlyIntroText(params, pagebase, from, to, summ, 
							(bgrv) ? 0 : rarray.length, nPerPage, page, pluginvars));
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
			String rtype = params.get("rtype");

			if (ip!=null)		template.addParam("ip", ip);
			if (sid!=null)		template.addParam("sid", sid);
			if (dns!=null)		template.addParam("dns", dns);
			if (adv!=null)		template.addParam("adv", adv);
			if (opop!=null)		template.addParam("opop", opop);
			if (tpop!=null)	template.addParam("tpop", tpop);
			if (refr!=null)	template.addParam("refr", refr);
			if (rtype!=null)		template.addParam("rtype", rtype);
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
					int[] intervals = DatabaseConsolidator.CONSOLIDATION_INTERVALS;
					for (int j=0, j0=intervals.length; j<j0; j++) {
						final int ival = intervals[j];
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
    private int printDBGrvTable(int timeInterval, int fromIndex, int maxAllowableReports, String outputFormat,
                               MasterFileRecord[] resultsInTable, KeyValueLine options, ReportTemplate reportTemplate,
                               long fromTime, long toTime, boolean bFullHtmlpage)
    {
        GlobalSettings globalSettings = Boot.getGlobalSettings(false);
        TestSpecs testSpecs = Boot.getTestSpecs(false);

        int count = 0;

        Vector fieldVector = reportTemplate.getUsedFields();
        Vector dbTemp = new Vector();
        dbTemp.add(fieldVector.firstElement());

        Vector dbFieldVector = convertFieldNameToDatabaseField(dbTemp);

        int[] rangeInfo = getDBOutputBounds(resultsInTable, -1, -1);
        int startAt = rangeInfo[0];
        int endAt = rangeInfo[1];

        StringBuffer sb = new StringBuffer();

        if ( resultsInTable.length == 0 )
        {
            sb.append( "<br/><br/><b>No results found for interval</b><br/><br/>" );
            print( sb.toString() );
            count += sb.toString().length();
            return count;
        }

        sb.append( "<style type=\"text/css\">\r\n" );
        sb.append( "TD.x { color:black; background:#FF0000; font-weight: bold }\r\n" );
        sb.append( "TD.red { color:black; background:#ea857a; font-weight: bold }\r\n" );
        sb.append( "TD.orange { color:black; background:#ffaa55 }\r\n" );
        sb.append( "TD.green { color:black; background:#88FF88 }\r\n" );
        sb.append( "TD.u { color:black; background:#EEEEEE }\r\n" );
        sb.append( "TD.a { color:black; background:#CCCCCC; font-weight: bold }\r\n" );
        sb.append( "a:hover{color:#FF0000}\r\n" );
        sb.append( "a:link.w{color:white}\r\n" );
        sb.append( "a:visited.w{color:white}\r\n" );
        sb.append( "a:active.w{color:white}\r\n" );
        sb.append( "a:hover.w{color:blue}\r\n" );
        sb.append( "</style>\r\n" );

        MasterFile masterfile = Boot.getDatabase().getMasterFile();

        String col1 = "#E5E7F3", col2 = "#ACB4DA", colour = col1;

        String keyType = ( options.get( "group" ) == null ? INI.getIPAliasGroup() : "None" );

        // cell data keyed by "group,testto,ip"
        Hashtable tableWithData_hashtable = new Hashtable();
        Hashtable hashtable_tests = new Hashtable();
        Hashtable hashtable_ips = new Hashtable();
        PluginTest test = null;
        DatabaseField dbfield = null;
        Vector vector_groups = new Vector();

        for ( int col = startAt; col < endAt; ++col )
        {
            MasterFileRecord rec = resultsInTable[ col ];

            String ip = IPToRIR.numToIP( rec.lLowIP, true );

            String testto = masterfile.getTestTo( rec.nTestTo );

            String group = Boot.getIPALIASes( false ).getIpAliasGroup( ip, keyType );

            if ( vector_groups.contains( group ) == false )
                vector_groups.add( group );

            fieldVector = ( Vector ) hashtable_tests.get( group );

            if ( fieldVector == null )
                fieldVector = new Vector();

            if ( fieldVector.contains( testto ) == false )
                fieldVector.add( testto );

            hashtable_tests.put( group, fieldVector );

            fieldVector = ( Vector ) hashtable_ips.get( group );

            if ( fieldVector == null )
                fieldVector = new Vector();

            if ( fieldVector.contains( ip ) == false )
                fieldVector.add( ip );

            hashtable_ips.put( group, fieldVector );

            Enumeration e = dbFieldVector.elements();
            if ( e.hasMoreElements() )
                test = PluginTest.fromMasterFileRecord( resultsInTable[ col ], Boot.getDatabase() );

            while ( test != null && e.hasMoreElements() )
            {
                dbfield = ( DatabaseField ) e.nextElement();
                String identifier = group + "," + testto + "," + ip;
                GrvTable temp = ( GrvTable ) tableWithData_hashtable.get( identifier );

                Object value = dbfield.plugin.getDatabaseValueForField( dbfield, test );

                boolean bValid = true;
                if ( value == null )
                    bValid = false;
                else if ( dbfield.datatype == 4 && (( Number ) value).doubleValue() == -1 )
                    bValid = false;
                else if ( dbfield.datatype == 5 && (( Number ) value).doubleValue() == -1 )
                    bValid = false;
                else if ( dbfield.datatype == 2 && (( Number ) value).intValue() == -1 )
                    bValid = false;
                else if ( dbfield.datatype == 1 && (( Number ) value).longValue() == 0 )
                    bValid = false;

                if ( !bValid )
                    continue;

                if ( temp != null )
                {
                    if ( dbfield.datatype != 4 && dbfield.datatype != 5 )
                    {
                        if ( dbfield.datatype == 2 || dbfield.datatype == 1 )
                        {
                            temp.lvalue += ((Number) value).longValue();
                            temp.lvaluemin = Math.min( temp.lvaluemin, ((Number) value).longValue() );
                            temp.lvaluemax = Math.max( temp.lvaluemax, ((Number) value).longValue() );
                        }
                    }
                    else
                    {
                        temp.dvalue += ((Number) value).doubleValue();
                        temp.dvaluemin = Math.min( temp.dvaluemin, ((Number) value).doubleValue() );
                        temp.dvaluemax = Math.max( temp.dvaluemax, ((Number) value).doubleValue() );
                    }

                    tableWithData_hashtable.remove( identifier );
                }
                else
                {
                    temp = new GrvTable();
                    temp.counter = 0;

                    if ( dbfield.datatype != 4 && dbfield.datatype != 5 )
                    {
                        if ( dbfield.datatype == 2 || dbfield.datatype == 1 )
                        {
                            temp.bdouble = false;
                            temp.lvalue = ((Number) value).longValue();
                            temp.lvaluemin = temp.lvaluemax = temp.lvalue;
                        }
                    }
                    else
                    {
                        temp.bdouble = true;
                        temp.dvalue = ((Number) value).doubleValue();
                        temp.dvaluemin = temp.dvaluemax = temp.dvalue;
                    }
                }

                temp.ntestspecid = rec.nTestSpecId;
                temp.counter += 1;

                tableWithData_hashtable.put( identifier, temp );
            }
        }

        String group = "";
        String[] a_tests = null;
        String[] a_ips = null;
        String[] a_groups = sortVector( vector_groups );
        String[] opopa = new String[ a_groups.length ];
        String[] tpopa = new String[ a_groups.length ];

        Boot.appLog( "printDBGrvTable bFullHtmlpage=" + (( bFullHtmlpage ) ? "yes-true" : "no-false" ) );

        for ( int mm = 0; mm < a_groups.length; mm++ )
        {
            group = a_groups[ mm ];

            opopa[ mm ] = ( options.get( "displayopop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displayopop" + group + "hdr" );
            tpopa[ mm ] = ( options.get( "displaytpop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displaytpop" + group + "hdr" );

            Boot.appLog( "printDBGrvTable grvinitialview=" + INI.getGRVInitialView() + " displaytpop"+group+"hdr=" + ((( options.get( "displaytpop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displaytpop" + group + "hdr" )) ) + " displayopop"+group+"hdr=" + ((( options.get( "displayopop" + group + "hdr" ) == null ) ? INI.getGRVInitialView() : options.get( "displayopop" + group + "hdr" )) ) + " group by " + keyType );
        }

        sb.append( "<script type=\"text/javascript\" language=\"JavaScript\">\r\n" );
        sb.append( "function clickForStandardReport (ydimension,xdimension) {\r\n" );
        sb.append( "  var yd = ydimension.toString(); var xd = \"testto = \"+xdimension.toString();\r\n" );
        sb.append( "  var form;\r\n" );
        sb.append( "  if (document.getElementById(\"form1\")) {\r\n" );
        sb.append( "  \tform = document.getElementById(\"form1\");\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tform = document.createElement(\"form\");\r\n" );
        sb.append( "      form.id = \"form1\";\r\n" );
        sb.append( "  \tform.method = \"get\";\r\n" );
        sb.append( "  \tform.action = \"/myspeed/db/runonflytemplate\";\r\n" );
        sb.append( "  \tform.target = \"_blank\";\r\n" );
        sb.append( "  \tvar bsubmit = document.createElement(\"input\");\r\n" );
        sb.append( "  \tbsubmit.type = \"submit\";\r\n" );
        sb.append( "  \tbsubmit.name = \"mysubmit\";\r\n" );
        sb.append( "  \tbsubmit.value = \"Submit\";\r\n" );
        sb.append( "  \tform.appendChild(bsubmit);\r\n" );
        int ii=1;
        for (Enumeration keysHC = options.keys(); keysHC.hasMoreElements();) {
            String key = (String) keysHC.nextElement();
            if (( key.startsWith( "ofr_check_plugin_" ) ) != false )
            {
                sb.append( "  \tvar plug"+ii+" = document.createElement(\"input\");\r\n" );
                sb.append( "  \tplug"+ii+".type = \"hidden\";\r\n" );
                sb.append( "  \tplug"+ii+".name = \"" + jsStringContent( key ) + "\";\r\n" );
                sb.append( "  \tplug"+ii+".value = \'" + jsStringContent( options.get(key) ) + "\';\r\n" );
                sb.append( "  \tform.appendChild(plug"+ii+");\r\n" );
            }
        }
        sb.append( "  \tdocument.body.appendChild(form);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_ip\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_ip\").value = yd;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar ipfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tipfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tipfilter.name = \"ofr_ip\";\r\n" );
        sb.append( "  \tipfilter.value = yd;\r\n" );
        sb.append( "  \tform.appendChild(ipfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_sid\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_sid\").value = \' \';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar sidfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tsidfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tsidfilter.name = \"ofr_sid\";\r\n" );
        sb.append( "  \tsidfilter.value = \' \';\r\n" );
        sb.append( "  \tform.appendChild(sidfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_dns\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_dns\").value = \' \';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar dnsfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tdnsfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tdnsfilter.name = \"ofr_dns\";\r\n" );
        sb.append( "  \tdnsfilter.value = \' \';\r\n" );
        sb.append( "  \tform.appendChild(dnsfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_adv\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_adv\").value = xd;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar advfilter = document.createElement(\"input\");\r\n" );
        sb.append( "  \tadvfilter.type = \"hidden\";\r\n" );
        sb.append( "  \tadvfilter.name = \"ofr_adv\";\r\n" );
        sb.append( "  \tadvfilter.value = xd;\r\n" );
        sb.append( "  \tform.appendChild(advfilter);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_respp\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_respp\").value = \'-1\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar vrespp = document.createElement(\"input\");\r\n" );
        sb.append( "  \tvrespp.type = \"hidden\";\r\n" );
        sb.append( "  \tvrespp.name = \"ofr_respp\";\r\n" );
        sb.append( "  \tvrespp.value = \'-1\';\r\n" );
        sb.append( "  \tform.appendChild(vrespp);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"rtype\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"rtype\").value = \'norm\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar trtype = document.createElement(\"input\");\r\n" );
        sb.append( "  \ttrtype.type = \"hidden\";\r\n" );
        sb.append( "  \ttrtype.name = \"rtype\";\r\n" );
        sb.append( "  \ttrtype.value = \'norm\';\r\n" );
        sb.append( "  \tform.appendChild(trtype);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeinterval_spec_from\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeinterval_spec_from\").value = \'" + Util.longToDBTime( fromTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar tifrom = document.createElement(\"input\");\r\n" );
        sb.append( "  \ttifrom.type = \"hidden\";\r\n" );
        sb.append( "  \ttifrom.name = \"ofr_timeinterval_spec_from\";\r\n" );
        sb.append( "  \ttifrom.value = \'" + Util.longToDBTime( fromTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  \tform.appendChild(tifrom);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeinterval_spec_to\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeinterval_spec_to\").value = \'" + Util.longToDBTime( toTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar tito = document.createElement(\"input\");\r\n" );
        sb.append( "  \ttito.type = \"hidden\";\r\n" );
        sb.append( "  \ttito.name = \"ofr_timeinterval_spec_to\";\r\n" );
        sb.append( "  \ttito.value = \'" + Util.longToDBTime( toTime, globalSettings.getDBTimeZone() ) + "\';\r\n" );
        sb.append( "  \tform.appendChild(tito);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeintervaltype_last\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeintervaltype_last\").checked = false;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar intlast = document.createElement(\"input\");\r\n" );
        sb.append( "  \tintlast.type = \"radio\";\r\n" );
        sb.append( "  \tintlast.name = \"ofr_timeintervaltype_last\";\r\n" );
        sb.append( "  \tintlast.checked = false;\r\n" );
        sb.append( "  \tform.appendChild(intlast);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  if (document.getElementById(\"ofr_timeintervaltype_spec\")) {\r\n" );
        sb.append( "  \tdocument.getElementById(\"ofr_timeintervaltype_spec\").checked = true;\r\n" );
        sb.append( "  } else {\r\n" );
        sb.append( "  \tvar intspec = document.createElement(\"input\");\r\n" );
        sb.append( "  \tintspec.type = \"radio\";\r\n" );
        sb.append( "  \tintspec.name = \"ofr_timeintervaltype_spec\";\r\n" );
        sb.append( "  \tintspec.id = \"ofr_timeintervaltype_spec\";\r\n" );
        sb.append( "  \tintspec.value = \'spec\';\r\n" );
        sb.append( "  \tintspec.checked = true;\r\n" );
        sb.append( "  \tform.appendChild(intspec);\r\n" );
        sb.append( "  }\r\n" );
        sb.append( "  var div = document.createElement(\"div\");\r\n" );
        sb.append( "  div.setAttribute(\"style\", \"visibility:hidden\");\r\n" );
        sb.append( "  div.appendChild(form);\r\n" );
        sb.append( "  document.body.appendChild(div);\r\n" );
        sb.append( "  document.getElementById(\"form1\").submit();\r\n" );
        sb.append( "}\r\n" );
        if ( bFullHtmlpage )
        {
            sb.append( "function changeHdr(key, value) {\r\n" );
            sb.append( "  key = escape(key); value = escape(value);\r\n" );
            sb.append( "  var kvp = document.location.search.substr(1).split('&');\r\n" );
            sb.append( "  var i = kvp.length;\tvar x; var bUpdate = false; var bFound = false;\r\n" );
            sb.append( "\twhile (i--) {\r\n" );
            sb.append( " \t\tx = kvp[i].split('=');\r\n" );
            sb.append( "      if (x[0] == key) {\r\n" );
            sb.append( "         bFound = true;\r\n" );
            sb.append( "         if (x[1] != value) {\r\n" );
            sb.append( "             x[1] = value;\r\n" );
            sb.append( "             bUpdate = true;\r\n" );
            sb.append( "             kvp[i] = x.join('=');\r\n" );
            sb.append( "             break;\r\n" );
            sb.append( "         }\r\n" );
            sb.append( "      }\r\n" );
            sb.append( "  }\r\n" );
            sb.append( "  if (bFound == false) {\r\n" );
            sb.append( "      kvp[kvp.length] = [key, value].join('=');\r\n" );
            sb.append( "      bUpdate=true;\r\n" );
            sb.append( "     }\r\n" );
            sb.append( "  if (bUpdate == true) {\r\n" );
            sb.append( "      document.location.search = kvp.join('&');\r\n" );
            sb.append( "     }\r\n" );
            sb.append( "}\r\n" );
            for (int mm = 0; mm < a_groups.length; mm++)
            {
                group = a_groups[ mm ];
                Boot.appLog( "printGRVTable group " + group + " " + mm + "/" + a_groups.length );

                Vector vector_tests = (( Vector ) hashtable_tests.get( group ));
                Vector vector_ips = (( Vector ) hashtable_ips.get( group ));
                a_tests = sortVector( vector_tests );
                a_ips = sortVector( vector_ips );

                sb.append( "function opopip" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'ip');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + a_ips[ ii ] + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd1" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field1');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField1( a_ips[ii] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd2" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field2');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField2( a_ips[ii] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd3" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field3');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField3( a_ips[ii] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd4" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field4');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField4( a_ips[ii] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd5" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field5');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField5( a_ips[ii] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function opopfd6" + group + "() {\r\n" );
                sb.append( " changeHdr('displayopop" + group + "hdr', 'field6');\r\n" );
                for (ii = 0; ii < a_ips.length; ii++)
                {
                    sb.append( " document.getElementById(\"opop" + group + "" + ii + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField6( a_ips[ii] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopip" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'ip');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + HTML.xsssafe( a_tests[ yy ], "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd1" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field1');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField1( a_tests[yy] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd2" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field2');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField2( a_tests[yy] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd3" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field3');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField3( a_tests[yy] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd4" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field4');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField4( a_tests[yy] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd5" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field5');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField5( a_tests[yy] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function tpopfd6" + group + "() {\r\n" );
                sb.append( " changeHdr('displaytpop" + group + "hdr', 'field6');\r\n" );
                for (int yy = 0; yy < a_tests.length; yy++)
                {
                    sb.append( " document.getElementById(\"tpop" + group + "" + yy + "\").innerHTML = \'" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasField6( a_tests[yy] ), "jsstr" ) + "\';\r\n" );
                }
                sb.append( "}\r\n" );
                sb.append( "function selectopop" + group + "() {\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"ip\") { opopip" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field1\") { opopfd1" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field2\") { opopfd2" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field3\") { opopfd3" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field4\") { opopfd4" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field5\") { opopfd5" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displayopop" + group + "hdr\").value == \"field6\") { opopfd6" + group + "(); }\r\n" );
                sb.append( "}\r\n" );
                sb.append( "function selecttpop" + group + "() {\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"ip\") { tpopip" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field1\") { tpopfd1" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field2\") { tpopfd2" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field3\") { tpopfd3" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field4\") { tpopfd4" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field5\") { tpopfd5" + group + "(); } else\r\n" );
                sb.append( " if (document.getElementById(\"displaytpop" + group + "hdr\").value == \"field6\") { tpopfd6" + group + "(); }\r\n" );
                sb.append( "}\r\n" );
            }
        }

        sb.append( "</script><br><br>\r\n" );

        for (int mm = 0; mm < a_groups.length; ++mm)
        {
            group = a_groups[ mm ];

            Vector vector_tests = (( Vector ) hashtable_tests.get( group ));
            Vector vector_ips = (( Vector ) hashtable_ips.get( group ));
            a_tests = sortVector( vector_tests );
            a_ips = sortVector( vector_ips );

            // table
            sb.append( "<table id=\"grid" + group + "table\" cellspacing=\"0\" cellpadding=\"5\" border=\"1\">" );

            // header row with column headers
            sb.append( "<tr><td>&nbsp;&nbsp;" );
            if ( bFullHtmlpage )
            {
                sb.append( "<select id=\"displaytpop" + group + "hdr\" name=\"displaytpop" + group + "hdr\" onchange='selecttpop" + group + "();'>\r\n" );
                sb.append( "<option value=\"ip\"" + (( tpopa[ mm ].equals( "ip" )) ? " selected" : "" ) + "> IP</option>\r\n" );
                sb.append( "<option value=\"field1\"" + (( tpopa[ mm ].equals( "field1" )) ? " selected" : "" ) + "> " + INI.getIPAliasField1Name() + "</option>\r\n" );
                sb.append( "<option value=\"field2\"" + (( tpopa[ mm ].equals( "field2" )) ? " selected" : "" ) + "> " + INI.getIPAliasField2Name() + "</option>\r\n" );
                sb.append( "<option value=\"field3\"" + (( tpopa[ mm ].equals( "field3" )) ? " selected" : "" ) + "> " + INI.getIPAliasField3Name() + "</option>\r\n" );
                sb.append( "<option value=\"field4\"" + (( tpopa[ mm ].equals( "field4" )) ? " selected" : "" ) + "> " + INI.getIPAliasField4Name() + "</option>\r\n" );
                sb.append( "<option value=\"field5\"" + (( tpopa[ mm ].equals( "field5" )) ? " selected" : "" ) + "> " + INI.getIPAliasField5Name() + "</option>\r\n" );
                sb.append( "<option value=\"field6\"" + (( tpopa[ mm ].equals( "field6" )) ? " selected" : "" ) + "> " + INI.getIPAliasField6Name() + "</option>\r\n" );
                sb.append( "</select>TPOP<br><br>\r\n" );
                sb.append( "OPOP" );
                sb.append( "<select id=\"displayopop" + group + "hdr\" name=\"displayopop" + group + "hdr\" onchange='selectopop" + group + "();'>\r\n" );
                sb.append( "<option value=\"ip\"" + (( opopa[ mm ].equals( "ip" )) ? " selected" : "" ) + "> IP</option>\r\n" );
                sb.append( "<option value=\"field1\"" + (( opopa[ mm ].equals( "field1" )) ? " selected" : "" ) + "> " + INI.getIPAliasField1Name() + "</option>\r\n" );
                sb.append( "<option value=\"field2\"" + (( opopa[ mm ].equals( "field2" )) ? " selected" : "" ) + "> " + INI.getIPAliasField2Name() + "</option>\r\n" );
                sb.append( "<option value=\"field3\"" + (( opopa[ mm ].equals( "field3" )) ? " selected" : "" ) + "> " + INI.getIPAliasField3Name() + "</option>\r\n" );
                sb.append( "<option value=\"field4\"" + (( opopa[ mm ].equals( "field4" )) ? " selected" : "" ) + "> " + INI.getIPAliasField4Name() + "</option>\r\n" );
                sb.append( "<option value=\"field5\"" + (( opopa[ mm ].equals( "field5" )) ? " selected" : "" ) + "> " + INI.getIPAliasField5Name() + "</option>\r\n" );
                sb.append( "<option value=\"field6\"" + (( opopa[ mm ].equals( "field6" )) ? " selected" : "" ) + "> " + INI.getIPAliasField6Name() + "</option>\r\n" );
                sb.append( "</select>\r\n" );
            }
            sb.append( "</td>" );

            for (int yy = 0; yy < a_tests.length; ++yy)
                sb.append( "<td id=\"tpop" + group + "" + yy + "\" class=\"resultsheadrow\" title=\"" + HTML.xsssafe( Boot.getIPALIASes( false ).getIpAliasRecord( a_tests[ yy ] ), "fv" ) + "\">" + HTML.xsssafe( sDecideField( tpopa[ mm ], a_tests[ yy ] ), "txt" ) + "</td>\r\n" );

            sb.append( "</tr>" );

            // data cells start from next row
            for (int ipi = 0; ipi < a_ips.length; ++ipi)
            {
                colour = colour.equals( col1 ) ? ( col2 ) : ( col1 );
                sb.append( "<tr bgcolor=\"" + ( colour ) + "\" >" );

                // row header
                sb.append( " <td id=\"opop" + group + "" + ipi + "\" align=left title=\"" + HTML.xsssafe( Boot.getIPALIASes(false).getIpAliasRecord( a_ips[ ipi ] ), "fv" ) + "\">" + HTML.xsssafe( sDecideField( opopa[ mm ], a_ips[ ipi ] ), "txt" ) + "</td>\r\n" );

                for (int yy = 0; yy < a_tests.length; ++yy)
                {
                    GrvTable tempData = (( GrvTable ) tableWithData_hashtable.get( group + "," + a_tests[ yy ] + "," + a_ips[ ipi ] ));

                    if ( tempData == null )
                    {
                        sb.append( "<td align=\"right\" class=\"resultscell\"><a href=\"javascript:clickForStandardReport(\'" + a_ips[ ipi ] + "\',\'" + HTML.xsssafe( a_tests[ yy ], "jsstr" ) + "\')\">" + "-" + "</a></td>" );
                    }
                    else
                    {
                        TestSpec testSpec = testSpecs.getTestSpec(tempData.ntestspecid);
                        String key = dbfield.plugin.getName() + "." + dbfield.iname;
                        String warningOptionKey = key + ".warning";
                        String criticalOptionKey = key + ".critical";

                        String title = null;
                        String value_string = null;
                        String colStyle = "\"resultscell\"";
                        if( tempData.bdouble )
                        {
                            double grvdvalue = (tempData.dvalue / tempData.counter);
                            value_string = dbfield.format( grvdvalue );

                            double critical = testSpec == null ? -1D : Double.valueOf(testSpec.getOption(dbfield.plugin.getName(), criticalOptionKey, "-1")).doubleValue();
                            double global_critical = critical != -1D ? critical : globalSettings.getDatabaseThresholdCriticalD( key );

                            double warning = testSpec == null ? -1D : Double.valueOf(testSpec.getOption(dbfield.plugin.getName(), warningOptionKey, "-1")).doubleValue();
                            double global_warning = warning != -1D ? warning : globalSettings.getDatabaseThresholdWarningD( key );

                            colStyle = colourFor( grvdvalue, global_warning, global_critical, dbfield );
                        }
                        else
                        {
                            long grvlvalue = tempData.lvalue / tempData.counter;
                            value_string = dbfield.format( grvlvalue );

                            long critical = testSpec == null ? -1L : Long.valueOf(testSpec.getOption(dbfield.plugin.getName(), criticalOptionKey, "-1")).longValue();
                            long global_critical = critical != -1L ? critical : globalSettings.getDatabaseThresholdCriticalL( key );

                            long warning = testSpec == null ? -1L : Long.valueOf(testSpec.getOption(dbfield.plugin.getName(), warningOptionKey, "-1")).longValue();
                            long global_warning = warning != -1L ? warning : globalSettings.getDatabaseThresholdWarningL( key );

                            colStyle = colourFor( grvlvalue, global_warning, global_critical, dbfield );
                        }

                        title = "count="+tempData.counter+" min="+(( tempData.bdouble ) ? dbfield.format(tempData.dvaluemin) : dbfield.format(tempData.lvaluemin))+" max="+(( tempData.bdouble ) ? dbfield.format( tempData.dvaluemax) : dbfield.format( tempData.lvaluemax) )+" total="+(( tempData.bdouble ) ? dbfield.format(tempData.dvalue) : dbfield.format(tempData.lvalue)) ;

                        sb.append( "<td class=" + colStyle + " align=\"right\" " + "title=\"" + title + "\">" + "<a href=\"javascript:clickForStandardReport(\'" + a_ips[ ipi ] + "\',\'" + HTML.xsssafe( a_tests[ yy ], "jsstr" ) + "\')\">" + value_string + "</a>" + "</td>\r\n" );
                    }
                }

                // end row
                sb.append( "</tr>" );
            }

            // table has ended
            sb.append( "</table><br><br>\r\n" );
        }

        print( sb.toString() );
        count += sb.toString().length();
        sb.setLength( 0 );
        return count;
    }

    private static String jsStringContent( String s )
    {
        String str = String.valueOf( s );
        StringBuffer out = new StringBuffer( str.length() );
        for ( int i = 0; i < str.length(); i++ )
        {
            char c = str.charAt( i );
            if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' )
                 || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',' || c == ':' )
            {
                out.append( c );
            }
            else
            {
                String hex = Integer.toHexString( c );
                out.append( "\\u" );
                for ( int p = hex.length(); p < 4; p++ )
                    out.append( '0' );
                out.append( hex );
            }
        }
        return out.toString();
    }

    /** Prints the database results table and returns the number of characters written. */
    private int printDBTable(
            int nDBTimeInterval,
            int nDBOutputStart,
            int nShowNum,
            String sOutputFormat,
            String sPassThroughArgs,
            MasterFileRecord mfrecs[],
            RunReportTemplate.ConsolidatedRecord crec,
            ReportTemplate tmplDatabase) {

        GlobalSettings gset = Boot.getGlobalSettings(false);
        TestSpecs tspecs = Boot.getTestSpecs(false);
        Vector fields = null;
        Vector databaseFields = null;
        Vector<String> fieldsI = null;
        long lValLong;
        long lWarn;
        long lCrit;
        double dValDouble;
        double dWarn;
        double dCrit;
        int nBytesCount = 0;

        fields = tmplDatabase.getUsedFields();
        databaseFields = convertFieldNameToDatabaseField(fields);
        fieldsI = convertFieldINameToFriendlyName(fields);

        lValLong = 0;
        lWarn = 0;
        lCrit = 0;
        dValDouble = 0.0;
        dWarn = 0.0;
        dCrit = 0.0;

        String sTimeColor, sTimeColor2;
        String sep = "\t";

        // With a consolidated record the table shows averages per time slot and file, and mfrecs
        // is not read. Otherwise each master file record becomes one row.
        if (crec != null) {
            StringBuffer sbOut;
            sbOut = new StringBuffer();

            // Because && binds tighter than ?:, this is true when the format is null or "html".
            // "xls" or any other value gives tab-separated text with CRLF line ends.
            final boolean bHtml = (null != sOutputFormat) &&
                    !"html".equals(sOutputFormat) ? false : true;

            int nDBTotalRecordsAvailable = 0;

            nDBTotalRecordsAvailable = crec.getMaxRecordCount();

            int i;
            String s = null;
            String sBgColor;

            Vector fields2 = new Vector();
            {
                for (Enumeration e = fields.elements(); e.hasMoreElements();) {
                    s = (String) e.nextElement();
                    // The consolidated table only shows fields that pass isFieldANumber, since
                    // each cell is an average.
                    if (isFieldANumber(s)) {
                        fields2.add(s);
                    }
                }
            }
            Vector fields2DBFields = convertFieldNameToDatabaseField(fields2);
            Vector fields2i = convertFieldINameToFriendlyName(fields2);


            // With no records, HTML gets a notice and other formats get nothing, so 0 is returned
            // for them.
            if (nDBTotalRecordsAvailable == 0) {
                if (bHtml) {
                    sbOut.append("<br/><br/><b>No results found for interval</b><br/><br/>");
                }
                print(sbOut.toString());
                nBytesCount += sbOut.toString().length();
                return nBytesCount;
            }

            if (bHtml) {
                sbOut.append("<style type=\"text/css\">\r\n" +
                        "TD.x { color:black; background:#FF0000; font-weight: bold }\r\n" +
                        "TD.red { color:black; background:#ea857a; font-weight: bold }\r\n" +
                        "TD.orange { color:black; background:#ffaa55 }\r\n" +
                        "TD.green { color:black; background:#88FF88 }\r\n" +
                        "TD.u { color:black; background:#EEEEEE }\r\n" +
                        "TD.a { color:black; background:#CCCCCC; font-weight: bold }\r\n" +

                        "a:hover{color:#FF0000}\r\n" +
                        "a:link.w{color:white}\r\n" +
                        "a:visited.w{color:white}\r\n" +
                        "a:active.w{color:white}\r\n" +
                        "a:hover.w{color:blue}\r\n" +
                        "</style>\r\n");

                sbOut.append("<table id=\"resultstable\" cellspacing=0 class=\"sortable\">");
            }

            String[] sInfoCols = { "Date / Time", "Test Spec" };
            // The xls format adds a Local Time column. The heading here and the per-row append
            // below must stay in step, or every later column shifts.
            if ("xls".equals(sOutputFormat)) {
                sInfoCols = new String[]{ "Date / Time", "Local Time", "Test Spec" };
            }

            if (bHtml) {
                sbOut.append("<tr bgcolor=\"#C0C0C0\" class=\"resultsheadrow\">");

                appendTableColumnHeadings(sbOut, sInfoCols, fields2i, fields2, true, "", sPassThroughArgs);
                sbOut.append("</tr>");

            } else {
                appendTableColumnHeadings(sbOut, sInfoCols, fields2i, fields2, false, sep, "");

                sbOut.append("\r\n");
            }


            // Each block is printed as soon as it is built and the buffer is cleared, so only one
            // row is held at a time. nBytesCount adds String lengths, so it counts characters
            // rather than encoded bytes.
            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();

            sbOut.setLength(0);

            // The bounds are start inclusive and end exclusive, over slot indexes.
            final int[] outputRecords = getDBOutputBounds(crec, nDBOutputStart, nShowNum);
            final int outputStartRowNum = outputRecords[0];
            final int outputEndRowNumP1 = outputRecords[1];

            String sTestSpecName = null;

            sTimeColor = "#E5E7F3";
            sTimeColor2 = "#ACB4DA";

            sBgColor = sTimeColor;

            long tTime = crec.getStartTime();
            long tInterval = crec.getInterval();
            final int nDBTmplInterval = getNextSmallestInterval(nDBTimeInterval);
            String sOutputRowTime;
            String sOutputRowTimeLocal;

            i = outputStartRowNum;
            for (; i < outputEndRowNumP1; ++i) {

                // crec.res[f] and crec.files[f] are parallel arrays. Each time slot i yields one
                // row per file, all with the same time.
                for (int f = 0, num = crec.res.length; f < num; ++f) {
                    ConsolidatedResults[] rowf = crec.res[f];

                    if (bHtml) {
                        sbOut.append("<tr bgcolor=\"" + sBgColor + "\" >");
                    }

                    // A slot starts at the consolidated start plus i intervals. For example, start
                    // 1000, interval 60 and i 2 give 1120, and the drill-down link below spans one
                    // slot, from 1120 to 1180.
                    sOutputRowTime = Util.longToDBTime(tTime + (tInterval * i), gset.getDBTimeZone());
                    sOutputRowTimeLocal = Util.longToDBTime(tTime + (tInterval * i), gset.getDBTimeZone(), false);

                    // The numeric spec id is shown when the spec is not found.
                    int nTestSpec = crec.files[f].getTestSpecId();
                    sTestSpecName = nTestSpec + "";
                    TestSpec tspec = tspecs.getTestSpec(crec.files[f].getTestSpecId());
                    if (null != tspec) {
                        sTestSpecName = tspec.getFriendlyName();
                    }

                    if (bHtml) {
                        String sUrlRunonflytemplate = "&respp=" + nShowNum;
                        sUrlRunonflytemplate += "&ofr_passthrough_timefrom=" + (tTime + (tInterval * i));
                        sUrlRunonflytemplate += "&ofr_passthrough_timeto=" + (tTime + (tInterval * (i+1)));
                        sUrlRunonflytemplate += "&ofr_summarize=" + nDBTmplInterval;

                        // The query string sits inside a single-quoted JavaScript string in a
                        // javascript: URL, so it is escaped for that context.
                        String sOnClickRunonflytemplate = "javascript:doPostFormLink('runonflytemplate', '" + HTML.xsssafe(sUrlRunonflytemplate, "jsstr") + "', 'ofr_prependarg')";

                        sbOut.append("<td align=center class=\"resultscell\"><a href=\"" + sOnClickRunonflytemplate + "\">" + sOutputRowTime + "</a></td>");
                        sbOut.append("<td align=center class=\"resultscell\">" + sTestSpecName + "</td>");
                    } else {
                        sbOut.append(sOutputRowTime + sep);
                        if ("xls".equals(sOutputFormat)) {
                            sbOut.append(sOutputRowTimeLocal + sep);
                        }
                        sbOut.append(sTestSpecName);
                    }

                    for (Enumeration enumFields = fields2DBFields.elements(); enumFields.hasMoreElements();) {
                        DatabaseField dbfOutputDBField = (DatabaseField) enumFields.nextElement();
                        ConsolidatedResults res = null;

                        for (int j = 0; j < rowf.length; ++j) {
                            // Cells are matched by identity of the DatabaseField object. Setting j
                            // to rowf.length stops the search at the first match. A field with no
                            // matching result keeps res null and prints "-".
                            if (dbfOutputDBField == getDBField(fields2DBFields, rowf[j].field)) {
                                res = rowf[j];
                                j = rowf.length;
                            }
                        }

                        String sFormatted = null;
                        int nNum = 0;

                        // An exception while reading or formatting one cell is logged. The cell
                        // then prints "-" unless it was already formatted, and the rest of the
                        // table still prints.
                        try {
                            if (null != res) {
                                // The cell is the slot average, sum divided by sample count. For
                                // example, dSum 30.0 over 4 samples gives 7.5. The long path
                                // truncates, so lSum 10 over 4 gives 2. A count of 0 leaves
                                // sFormatted null and the cell prints "-".
                                nNum = res.nNum[i];
                                if (nNum > 0) {
                                    if (res.bDecimal) {
                                        Double dVal = new Double(res.dSum[i] / nNum);
                                        dValDouble = (res.dSum[i]/nNum);
                                        if (null != dbfOutputDBField) {
                                            sFormatted = dbfOutputDBField.format(dVal);
                                        }
                                    } else {
                                        Long lVal = new Long(res.lSum[i] / nNum);
                                        lValLong = (res.lSum[i]/nNum);
                                        if (null != dbfOutputDBField) {
                                            sFormatted = dbfOutputDBField.format(lVal);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Boot.appLog("printDBtable exception:" + e.getMessage());
                        }

                        if (bHtml) {
                            String sColorClass = "\"resultscell\"";
                            // sFormatted is only non-null once this cell's average has just been
                            // computed. dValDouble and lValLong are shared across cells, so this
                            // guard keeps an earlier cell's value from deciding the colour.
                            if (null != dbfOutputDBField && null != tspec && null != sFormatted) {
                                String sNam = res.field;
                                String sNamWarn = res.field + ".warning";
                                String sNamCrit = res.field + ".critical";
                                // datatypes 4 and 5 hold decimal values, 1 and 2 whole numbers
                                if (dbfOutputDBField.datatype == 4 || dbfOutputDBField.datatype == 5) {

                                    // A spec option of -1, whether defaulted because absent or set
                                    // explicitly, means no per-spec threshold, so the global
                                    // threshold for the field name is used. A per-spec threshold
                                    // of exactly -1 therefore cannot be set. The per-record table
                                    // below follows the same rule.
                                    dCrit = (null == tspec) ? -1 : Double.valueOf(tspec.getOption(dbfOutputDBField.plugin.getName(), sNamCrit, "-1")).doubleValue();
                                    if (dCrit == -1) {
                                        dCrit = gset.getDatabaseThresholdCriticalD(sNam);
                                    }
                                    dWarn = (null == tspec) ? -1 : Double.valueOf(tspec.getOption(dbfOutputDBField.plugin.getName(), sNamWarn, "-1")).doubleValue();
                                    if (dWarn == -1) {
                                        dWarn = gset.getDatabaseThresholdWarningD(sNam);
                                    }

                                    sColorClass = colourFor(dValDouble, dWarn, dCrit, dbfOutputDBField);
                                } else if (dbfOutputDBField.datatype == 2 || dbfOutputDBField.datatype == 1) {
                                    lCrit = (null == tspec) ? -1 : Long.valueOf(tspec.getOption(dbfOutputDBField.plugin.getName(), sNamCrit, "-1")).longValue();
                                    if (lCrit == -1) {
                                        lCrit = gset.getDatabaseThresholdCriticalL(sNam);
                                    }
                                    lWarn = (null == tspec) ? -1 : Long.valueOf(tspec.getOption(dbfOutputDBField.plugin.getName(), sNamWarn, "-1")).longValue();
                                    if (lWarn == -1) {
                                        lWarn = gset.getDatabaseThresholdWarningL(sNam);
                                    }

                                    sColorClass = colourFor(lValLong, lWarn, lCrit, dbfOutputDBField);
                                } else {
                                    Boot.appLog("printDBtable " + sNam + " unknown type=" + dbfOutputDBField.datatype);
                                }
                            }

                            // The count in parentheses is the number of samples averaged into the
                            // cell. Datatype 3 is left aligned, and every other type right
                            // aligned.
                            sbOut.append(" <td align=" + (dbfOutputDBField.datatype == 3 ? "\"left\"" : "\"right\"") + " class=" + sColorClass + ">" + (null == sFormatted ? "-" : sFormatted) + " <span style=\"font-size: 0.8em; font-style: italic;\">(" + nNum + ")</span></td>");
                        } else {
                            sbOut.append(sep);
                            // Separator characters inside a value become spaces so they cannot
                            // shift later columns.
                            sbOut.append(null == sFormatted ? "-" : sFormatted.replace(sep, " "));
                        }
                    }
                    if (bHtml) {
                        sbOut.append("</tr>");
                    } else {
                        sbOut.append("\r\n");
                    }
                    // In this table the background alternates on every printed row.
                    if (sBgColor.equals(sTimeColor)) {
                        sBgColor = sTimeColor2;
                    } else {
                        sBgColor = sTimeColor;
                    }

                    print(sbOut.toString());
                    nBytesCount += sbOut.toString().length();
                    sbOut.setLength(0);
                } // for each file record
            } //for each line in this file record

            if (bHtml) {
                sbOut.append("</table>");
                print(sbOut.toString());
                nBytesCount += sbOut.toString().length();
                sbOut.setLength(0);
            }

            return nBytesCount;
        }

        final boolean bHtml = (null != sOutputFormat) &&
                !"html".equals(sOutputFormat) ? false : true;

        int i;

        final int[] outputRecords = getDBOutputBounds(mfrecs, nDBOutputStart, nShowNum);
        final int outputStartRowNum = outputRecords[0];
        final int outputEndRowNumP1 = outputRecords[1];


        StringBuffer sbOut;
        sbOut = new StringBuffer();


        if (mfrecs.length == 0) {
            if (bHtml) {
                sbOut.append("<br/><br/><b>No results found for interval</b><br/><br/>");
            }
            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();
            return nBytesCount;
        }


        if (bHtml) {
            sbOut.append("<style type=\"text/css\">\r\n" +
                    "TD.x { color:black; background:#FF0000; font-weight: bold }\r\n" +
                    "TD.red { color:black; background:#ea857a; font-weight: bold }\r\n" +
                    "TD.orange { color:black; background:#ffaa55 }\r\n" +
                    "TD.green { color:black; background:#88FF88 }\r\n" +
                    "TD.u { color:black; background:#EEEEEE }\r\n" +
                    "TD.a { color:black; background:#CCCCCC; font-weight: bold }\r\n" +

                    "a:hover{color:#FF0000}\r\n" +
                    "a:link.w{color:white}\r\n" +
                    "a:visited.w{color:white}\r\n" +
                    "a:active.w{color:white}\r\n" +
                    "a:hover.w{color:blue}\r\n" +
                    "</style>\r\n");

            sbOut.append("<table id=\"resultstable\" cellspacing=0 class=\"sortable\">");
        }

        String[] sInfoCols = { "Date / Time", "IP Address", "Host Name", "Test To", "Test Spec", "Session ID", "Country", "ISP", "Record ID" };
        if ("xls".equals(sOutputFormat)) {
            sInfoCols = new String[]{ "Date / Time", "Local Time", "IP Address", "Host Name", "Test To", "Test Spec", "Session ID", "Country", "ISP", "Record ID" };
        }

        int nStartRow;
        int nEndRow;
        int nRowInc;
        {
            if (bHtml) {
                sbOut.append("<tr bgcolor=\"#C0C0C0\" class=\"resultsheadrow\">");

                appendTableColumnHeadings(sbOut, sInfoCols, fieldsI, fields, true, "", sPassThroughArgs);
                sbOut.append("</tr>");
            } else {
                appendTableColumnHeadings(sbOut, sInfoCols, fieldsI, fields, false, sep, "");

                sbOut.append("\r\n");
            }
        }


        print(sbOut.toString());
        nBytesCount += sbOut.toString().length();
        sbOut.setLength(0);


        // mf turns the record's ISP, host name, test-to and session indexes into names.
        MasterFile mf = Boot.getDatabase().getMasterFile();

        sTimeColor = "#E5E7F3";
        sTimeColor2 = "#ACB4DA";

        String sBgColor = sTimeColor;
        long nLastTestId = 0;

        String sUrlDrilldown = webDir()+"/db/report?id=";

        // HTML walks the requested range forwards; other formats walk back from its end to the first record
        nEndRow = outputEndRowNumP1;
        i = nStartRow = bHtml ? outputStartRowNum : (nEndRow - 1);
        nRowInc = bHtml ? 1 : -1;
        for ( ; nRowInc == 1 ? i < nEndRow : i >= 0; i += nRowInc) {
            MasterFileRecord mf_rec = mfrecs[i];

            // Records are grouped by consecutive lTestId. The background toggles when the id
            // differs from the last one seen, and every record with lTestId 0 toggles it on its
            // own. Index 0 only remembers the id, without toggling.
            boolean bFirstFileRec = false;
            if (i == 0) {
                nLastTestId = mf_rec.lTestId;
            } else {
                if (mf_rec.lTestId == 0) {
                    bFirstFileRec = true;
                } else if (mf_rec.lTestId != nLastTestId) {
                    nLastTestId = mf_rec.lTestId;
                    bFirstFileRec = true;
                }
            }
            if (bFirstFileRec) {
                if (sBgColor.equals(sTimeColor)) {
                    sBgColor = sTimeColor2;
                } else {
                    sBgColor = sTimeColor;
                }
            }

            final boolean bShowIPs = isShowIPs();

            String sOutputRowTime = Util.longToDBTime(mf_rec.lTime, gset.getDBTimeZone());
            String sOutputRowTimeLocal = Util.longToDBTime(mf_rec.lTime, gset.getDBTimeZone(), false);
            // When isShowIPs() is false, the IP and host name columns show "-" in every output
            // format.
            String sTestFromIP = bShowIPs ? IPToRIR.numToIP(mf_rec.lLowIP, true) : "-";
            String sTestFromISP = mf.getIspName(mf_rec.nIsp);
            String sTestFromNodeName = bShowIPs ? makeHtmlSafe(mf.getNodeName(mf_rec.nHostName)) : "-";
            String sTestTo = makeHtmlSafe(mf.getTestTo(mf_rec.nTestTo));
            String sTestType = mf_rec.nTestSpecId + "";
            String sSession = makeHtmlSafe(mf.getSid(mf_rec.nSid));
            String sCountry = new String(mf_rec.cc);

            TestSpec tspec = tspecs.getTestSpec(mf_rec.nTestSpecId);
            if (null != tspec) {
                sTestType = tspec.getFriendlyName();
            }

            if (bHtml) {
                sbOut.append("<tr bgcolor=\"" + sBgColor + "\" >");
                // serverid is added to the drill-down link, and to the Record ID column below,
                // only when nServerId is above 0. For example, record 42 on server 3 shows "42/3".
                sbOut.append("<td align=center class=\"resultscell\"><b><a href=\"" + sUrlDrilldown + mf_rec.lRecordId + (mf_rec.nServerId > 0 ? "&serverid=" + mf_rec.nServerId : "") + "\">" + sOutputRowTime + "</a></b></td>");
                sbOut.append("<td align=center title=\"" + Boot.getIPALIASes(false).getIpAliasRecord(sTestFromIP) + "\" class=\"resultscell\"><b>" + sTestFromIP + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sTestFromNodeName + "</b></td>");
                sbOut.append("<td align=center title=\"" + Boot.getIPALIASes(false).getIpAliasRecord(sTestTo) + "\" class=\"resultscell\"><b>" + sTestTo + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sTestType + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sSession + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + sCountry + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\"><b>" + makeHtmlSafe(sTestFromISP) + "</b></td>");
                sbOut.append("<td align=center class=\"resultscell\" title=\"Test ID="+mf_rec.lTestId+"\"><b>" + mf_rec.lRecordId + (mf_rec.nServerId > 0 ? "/" + mf_rec.nServerId : "") + "</b></td>");
            } else {
                sbOut.append(sOutputRowTime + sep);
                if ("xls".equals(sOutputFormat)) {
                    sbOut.append(sOutputRowTimeLocal + sep);
                }
                sbOut.append(removeSep(sTestFromIP, sep) + sep);
                sbOut.append(removeSep(sTestFromNodeName, sep) + sep);
                sbOut.append(removeSep(sTestTo, sep) + sep);
                sbOut.append(removeSep(sTestType, sep) + sep);
                sbOut.append(removeSep(sSession, sep) + sep);
                sbOut.append(removeSep(sCountry, sep) + sep);
                sbOut.append(removeSep(sTestFromISP, sep) + sep);
                // The separator after Record ID is written only if field columns follow, so a row
                // never ends with a tab.
                sbOut.append(mf_rec.lRecordId + (mf_rec.nServerId > 0 ? "/" + mf_rec.nServerId : "") + ((databaseFields.size() > 0) ? sep : ""));
            }



            Enumeration enumFields = databaseFields.elements();
            PluginTest test = null;
            // The PluginTest is only built when there are field columns. With none, the record is
            // never loaded as a test.
            if (enumFields.hasMoreElements()) {
                test = PluginTest.fromMasterFileRecord(mfrecs[i], Boot.getDatabase());
            }

            while (enumFields.hasMoreElements()) {
                DatabaseField dbf = (DatabaseField) enumFields.nextElement();

                Object oVal = null;
                // A field is read only when it belongs to the record's own plugin, compared by
                // identity. Fields of other plugins print "-", and if no test was built every
                // field prints "-".
                if (test == null || dbf.plugin == test.getPlugin()) {
                    oVal = (test == null) ? null : dbf.plugin.getDatabaseValueForField(dbf, test);
                }

                String sVal = (null == oVal) ? null : dbf.format(oVal);
                if (null != sVal) {
                    if (bHtml) {
                        // sVal is non-null only when oVal, and so test, is non-null, so test can
                        // be dereferenced here. Threshold keys are the plugin name, a dot and the
                        // field's iname.
                        String sNam = test.getPlugin().getName() + "." + dbf.iname;
                        String sNamWarn = sNam + ".warning";
                        String sNamCrit = sNam + ".critical";
                        String sColorClass = "\"resultscell\"";
                        if (null != oVal) {
                            if (dbf.datatype == 4 || dbf.datatype == 5) {
                                dCrit = (null == tspec) ? -1 : Double.valueOf(tspec.getOption(test.getPlugin().getName(), sNamCrit, "-1")).doubleValue();
                                if (dCrit == -1) {
                                    dCrit = gset.getDatabaseThresholdCriticalD(sNam);
                                }
                                dWarn = (null == tspec) ? -1 : Double.valueOf(tspec.getOption(test.getPlugin().getName(), sNamWarn, "-1")).doubleValue();
                                if (dWarn == -1) {
                                    dWarn = gset.getDatabaseThresholdWarningD(sNam);
                                }
                                // Values of datatypes 1, 2, 4 and 5 must be Number instances.
                                // Anything else throws ClassCastException out of this method, as
                                // this loop catches nothing.
                                dValDouble = ((Number) oVal).doubleValue();

                                sColorClass = colourFor(dValDouble, dWarn, dCrit, dbf);
                            } else if (dbf.datatype == 2 || dbf.datatype == 1) {
                                lCrit = (null == tspec) ? -1 : Long.valueOf(tspec.getOption(test.getPlugin().getName(), sNamCrit, "-1")).longValue();
                                if (lCrit == -1) {
                                    lCrit = gset.getDatabaseThresholdCriticalL(sNam);
                                }
                                lWarn = (null == tspec) ? -1 : Long.valueOf(tspec.getOption(test.getPlugin().getName(), sNamWarn, "-1")).longValue();
                                if (lWarn == -1) {
                                    lWarn = gset.getDatabaseThresholdWarningL(sNam);
                                }
                                lValLong = ((Number) oVal).longValue();

                                sColorClass = colourFor(lValLong, lWarn, lCrit, dbf);
                            }
                        } else {
                            Boot.appLog("printDBtable " + sNam + " val is null");
                        }
                        sbOut.append(" <td align=" + (dbf.datatype == 3 ? "\"left\"" : "\"right\"") + " class=" + sColorClass + ">" + sVal + "</td>");
                    } else {
                        sbOut.append(removeSep(sVal, sep));
                        // The separator goes only between field values, never after the last one.
                        if (enumFields.hasMoreElements()) {
                            sbOut.append(sep);
                        }
                    }
                } else {
                    if (bHtml) {
                        sbOut.append("<td class=\"resultscell\">-</td>");
                    } else {
                        sbOut.append("-");
                        if (enumFields.hasMoreElements()) {
                            sbOut.append(sep);
                        }
                    }
                }
            }

            if (bHtml) {
                sbOut.append("</tr>");
            } else {
                sbOut.append("\r\n");
            }


            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();
            sbOut.setLength(0);
        } // for each file record


        if (bHtml) {
            sbOut.append("</table>");

            print(sbOut.toString());
            nBytesCount += sbOut.toString().length();
            sbOut.setLength(0);
        }

        return nBytesCount;
    }

    /**
     * Replaces every occurrence of the separator with a space. Null is returned unchanged.
     */
    private static String removeSep(String sIn, String sSep) {
        if (null == sIn) {
            return null;
        }
        return sIn.replace(sSep, " ");
    }

	@SuppressWarnings ("unchecked")
	private int doDBRunTemplate (String pagebase, Vector headers, KeyValueLine params)
			throws IOException {

		Boot.appLog ("doDBRunTemplate params="
				+ (params == null ? "null" : Util.hashTableToString (params.table (), " / ", "=")));

		int templateid = Util.parseInt (params.get ("templateid"), 0);
		long fromrecordid = Util.parseLong (params.get ("fromrecordid"), 0);
		long timeto = System.currentTimeMillis ();
		long timefrom = timeto - 1000 * 60 * 60 * 24; // 24 hours by default
		long rawtimefrom = parseDate (params.get ("from"), timefrom);
		long rawtimeto = parseDate (params.get ("to"), timeto);
		int summaryinterval = alignToSummaryInterval (Util.parseInt (params
				.get ("summarize"), 0));
		int lasttime = Util.parseInt (params.get ("last"), 60)
				* Util.parseInt (params.get ("lastunits"), 1);
		boolean isusingshortcutlast = "last".equals (params.get ("timeintervaltype", "last"));
		int rawrespp = Util.parseInt (params.get ("respp"), summaryinterval > 0 ? 60 : 20);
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
				formdata.set (key, params.get (key));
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
		formdata.set ("ofr_summarize", summaryinterval + "");
		formdata.set ("ofr_respp", rawrespp + "");
		String ip = null;
		if (params.get ("ofr_ip") != null) ip = params.get ("ofr_ip");
		String oldip = params.get ("ip", null) != null ? params.get ("ip", null)
				: (template == null ? "" : template.getParam ("ip", "") + "");
		formdata.set ("ofr_ip", ((ip == null ? "" : ip) + (ip != null && oldip != null && oldip.length () > 0
				? " && " : "") + oldip));
		formdata.set ("ofr_dns", params.get ("dns", null) != null ? params.get ("dns", null)
				: (template == null ? "" : template.getParam ("dns", "") + ""));
		formdata.set ("ofr_sid", params.get ("sid", null) != null ? params.get ("sid", null)
				: (template == null ? "" : template.getParam ("sid", "") + ""));
		String adv = null;
		if (params.get ("ofr_adv") != null) adv = params.get ("ofr_adv");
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
		return doDBRunOnFlyTemplate ("runonflytemplate", headers, formdata);
	}

	private String getOnFlyIntroText (KeyValueLine params, String pagebase, long timefrom,
			long timeto, int summaryinterval, int totalrecordcount, int respp, int page,
			String templatetitle) {
		if (page == 0) page = 1;
		boolean fullexport = respp >= 0 && totalrecordcount / (float) respp > 1.0f;
		String out = "Quick report "
				+ (templatetitle == null ? "" : "<b>" + templatetitle + "</b> ");

		if (params.get ("ofr_passthroughtitle") != null) {
			out = "Report " + (templatetitle == null ? "" : "of <b>" + templatetitle + "</b>")
					+ " for template <b>'" + encodeHtmlText (params.get ("ofr_passthroughtitle")) + "'</b> ";
		}
		if (summaryinterval > 0) {
			out += "with <b>" + Util.minutesToCondensedUnits (summaryinterval) + "</b> summary ";
		}
		GlobalSettings settings = Boot.getGlobalSettings (false);

		out += "from <b>" + Util.longToDBTime (timefrom, settings.getDBTimeZone ())
				+ "</b> to <b>" + Util.longToDBTime (timeto, settings.getDBTimeZone ())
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
				current += key + "=" + URLEncoder.encode (params.get (key).trim ());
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

	private void appendTableColumnHeadings (StringBuffer buff, String[] infocolumns,
			Vector variablefieldfriendlynames, Vector variablefieldinames, boolean ishtml,
			String colSeparator, String passthroughargs) {
		for (int i = 0; i < infocolumns.length; i++) {
			if (ishtml) buff.append ("<td align=center>");
			if (ishtml) buff.append ("<b>" + infocolumns[i] + "</b>");
			else {
				if (i != 0) buff.append (colSeparator);
				buff.append (infocolumns[i] + "");
			}
			if (ishtml) buff.append ("</td>");
		}
		for (Enumeration e = variablefieldfriendlynames.elements (); e.hasMoreElements ();) {
			String friendlyname = ((String) e.nextElement ());
			if (ishtml) {
				String iname = (String) variablefieldinames.elementAt (variablefieldfriendlynames
						.indexOf (friendlyname));
				DatabaseField df = Boot.getPlugins ().getPluginField (iname);

				buff.append ("<td align=center title=\"" + df.description + "\"><b>" + friendlyname
						+ "</b></td>");
			}
			else { // is text
				buff.append (colSeparator + friendlyname);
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

	private int doGetDeleteReportTemplate (Vector headers, KeyValueLine params) {
		ReportTemplates templates = Boot.getReportTemplates (true);

		String templateid = params.get ("templateid");
		templates.deleteTemplate (Util.parseInt (templateid, -1));

		return sendRedirect (headers, templates.save (m_session, webDir () + "/db/selecttemplate",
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

	@SneakyThrows
	private static RuntimeException rethrow(Throwable t)
	{
		throw t;
	}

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
			throw rethrow(t);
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
			float[] data = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 0, name, data);
        }
        else if ( ttype == 1 ) 
        {		
			float[] data = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 1, name, data);
        }	
        else if ( ttype == 2 ) 
        {	
            float byt = Float.parseFloat(prop.get("byt"));
            float connect = Float.parseFloat(prop.get("connect"));
            float find = Float.parseFloat(prop.get("find"));
            float read = Float.parseFloat(prop.get("read"));
            float kbsec = Float.parseFloat(prop.get("kbsec"));	
			float[] data = {ms, loss, connect, find, read, byt, kbsec};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 2, name, data);
        }
        else if ( ttype == 3 ) 
        {		
			float[] data = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 3, name, data);
        }		
		else if ( ttype == 4 ) 
        {		
			float[] data = {ms, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 4, name, data);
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
			float[] data = {ms, loss, rip, ricmp, rtcp, rudp, rsnmp, rtotal, rgui, rgoi, rguo, rgoo,
				rpui, rpoi, rpuo, rpoo};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 5, name, data);
		}
		else if ( ttype == 6 ) 
        {		
            float KbRead = Float.parseFloat(prop.get("kbread", "-1"));
            float KbWrite = Float.parseFloat(prop.get("kbwrite", "-1"));
            float KbsecRead = Float.parseFloat(prop.get("kbsecread", "-1"));
            float KbsecWrite = Float.parseFloat(prop.get("kbsecwrite", "-1"));
			float[] data = {ms, loss, KbRead, KbWrite, KbsecRead, KbsecWrite};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 6, name, data);
        }	
		else if ( ttype == 7 ) 
        {		
            float rlatency = Float.parseFloat(prop.get("rlatency"));
            float olatency = Float.parseFloat(prop.get("olatency"));
            float ilatency = Float.parseFloat(prop.get("ilatency"));
            float clatency = Float.parseFloat(prop.get("clatency"));
			float[] data = {rlatency, olatency, ilatency, clatency, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 7, name, data);
        }
		else if ( ttype == 8 ) 
        {	
            float oplatency = Float.parseFloat(prop.get("polatency"));
            float lolatency = Float.parseFloat(prop.get("lolatency"));
            float kbytes = Float.parseFloat(prop.get("kBytes"));
            float mlatency = Float.parseFloat(prop.get("melatency"));
            float messages = Float.parseFloat(prop.get("messages"));
            float kbps = Float.parseFloat(prop.get("kBps"));	
			float[] data = {ms, loss, oplatency, lolatency, kbytes, mlatency, messages, kbps};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 8, name, data);
        }
		else if ( ttype == 9 ) 
        {	
            float oplatency = Float.parseFloat(prop.get("polatency"));
            float helatency = Float.parseFloat(prop.get("helatency"));
            float aulatency = Float.parseFloat(prop.get("aulatency"));
            float mlatency = Float.parseFloat(prop.get("melatency"));
            float kbps = Float.parseFloat(prop.get("kBps"));	
			float[] data = {ms, loss, oplatency, helatency, aulatency, mlatency, kbps};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 9, name, data);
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
			float[] data = {ms, loss, oplatency, gplatency, gmlatency, groups, articles, spolatency, smlatency};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 10, name, data);
        }
		else if ( ttype == 11 ) 
        {	
            float discover = Float.parseFloat(prop.get("discover"));
            float request = Float.parseFloat(prop.get("request"));
			float[] data = {request, discover, loss};
            MonitorManager.getMonitorRealtimeDataList().findByName(name).add(currentTime, 11, name, data);
        }
        return sendHeaderBody(200, headers, "text/plain", "ok");
    }	
 
	// Stream monitor data items, polling every 30 seconds.
    public int getMonitorAgentDataItem(Vector headers, String dir, KeyValueLine prop)
    {
        int arrayLength = prop.size() / 2;
        MonitorRealtimeData[] monitorrealtimedata = new MonitorRealtimeData[arrayLength];
        boolean found = false;
        String[] data = null;
        for (int i=0; i<arrayLength; i++)
        {	
            String name = prop.get("instance" + (i+1)) + "-" + prop.get("testspec" + (i+1));
            monitorrealtimedata[i] = MonitorManager.getMonitorRealtimeDataList().findByName(name);
            found = found ? true : monitorrealtimedata[i] != null;
        }   
        long lastTime = 0;
        if (found)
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
        catch ( Exception e )
        {
            return 0;
        }
        finally
        {
            try { file.close(); } catch ( Exception e ) { }
        }
    }
    private int sendRedirect(Vector headers, String where)
    {
        addHeaderValue(headers, "Location", where);
        return sendHeaderBody(302, headers, "text/html",
            "<html><body>Redirecting to " + where + "</body></html>");
    }

    /**
     * Turns '+' into a space and each %XX into the char with that hex value, e.g. "a+b%41" gives
     * "a bA". A bad escape lands in the catch, which returns the text with '+' already replaced.
     */
    static private String httpDecode(String v) {
        try {
            if (v == null) return null;
            v = v.replace('+', ' ');
            int ib = 0;
            int ie = 0;
            StringBuffer sb = new StringBuffer();

            while ((ie = v.indexOf('%', ib)) >= 0) {
                sb.append(v.substring(ib, ie));
                sb.append((char) Integer.parseInt(v.substring(ie + 1, ie + 3), 16));
                ib = ie + 3;
            }

            sb.append(ib == 0 ? v : v.substring(ib, v.length()));
            return sb.toString();
        } catch (Exception e) {
            System.out.println("ERROR decoding HTTP line: " + v);
            return v;
        }
    }

    private String resText(int n) {
        String s = null;

        switch (n) {
        case 200: s = "OK"; break;
        case 300: s = "Multiple Choices"; break;
        case 301: s = "Moved Permanently"; break;
        case 302: s = "Found"; break;
        case 303: s = "See Other"; break;
        case 304: s = "Not Modified"; break;
        case 305: s = "Use Proxy"; break;
        case 307: s = "Temporary Redirect"; break;
        case 400: s = "Bad Request"; break;
        case 401: s = "Unauthorized"; break;
        case 403: s = "Forbidden"; break;
        case 404: s = "Not Found"; break;
        case 405: s = "Method Not Allowed"; break;
        case 406: s = "Not Acceptable"; break;
        case 413: s = "Request Entity Too Large"; break;
        case 500: s = "Internal Server Error"; break;
        // Unknown codes give an empty reason phrase.
        default: s = ""; break;
        }

        return s;
    }

    public int sendHeader(int nStatus, Vector vHeaders, int len, String type) {
        println("HTTP/1.0 " + nStatus + " " + resText(nStatus));

        if (type != null && type.trim().toLowerCase().equals("text/html")) {
            type = "text/html; charset=UTF-8";
        }

        addHeaderValue(vHeaders, "Content-Type", type);

        if (len >= 0) {
            addHeaderValue(vHeaders, "Content-Length", Integer.toString(len));
        }

        // A 404 never sets a cookie. The caller's vector is modified in place.
        if ((nStatus != 404) && (m_setCookie != null)) {
            addHeaderValue(vHeaders, "Set-Cookie", m_setCookie);
        }

        for (int i = 0, n = vHeaders.size(); i < n; i++) {
            println(vHeaders.elementAt(i).toString());
        }

        // The blank line ends the header, so headers added after this point would be read as body.
        println(""); // MUST be last line of a header
        // Resets the count so m_nOutput holds body bytes only.
        m_nOutput = 0;
        return nStatus;
    }

    private int sendHeaderBody(int nStatus, Vector vHeaders, String type, byte[] data) {
        sendHeader(nStatus, vHeaders, data.length, type);
        write(data);
        return nStatus;
    }

    private int sendHeaderBody(int nStatus, Vector vHeaders, String type, String value) {
        return sendHeaderBody(nStatus, vHeaders, type, U.stob(value));
    }

    private int sendNotFound(Vector headers) {
        return sendHeaderBody(404, headers, "text/html", ehtml(404));
    }

    private void validateRequestLine(String line) throws IOException {
        String v = line;

        // You can't go up directories!
        if (v.indexOf("..") >= 0) {
            throwHackException("DotDot", v);
        }

        // Disallow control and non-ASCII characters in URIs
        int n = v.length();

        for (int i = 0; i < n; i++) {
            char c = v.charAt(i);

            if (c < '\u0020' || c > '\u007e') {
                throwHackException("Char" + ((int) c), v);
            }
        }

        // The length check runs after the character scan, so a bad char is reported first.
        if (n > 131072) {
            throwHackException("ReqLen", v);
        }
    }

    private Vector readHeader() throws IOException {
        Vector v = new Vector();
        Object line = null;
        String s;

        int iNumHeadLines = 0;

        // Reading stops at the first empty line. More than 10000 lines throws.
        while ((line = doReadLine()) != null && !line.equals("")) {
            s = line.toString();

            if (iNumHeadLines < 10000) {
                v.addElement(s);
            } else {
                throwHackException("NumHeadLines", "");
            }

            iNumHeadLines++;
        }

        return v;
    }

    private String getHeaderValue(String sKey) {
        String key = sKey + ": ";
        int nKeyLen = key.length();
        int n = (m_header == null) ? 0 : m_header.size();

        for (int i = 0; i < n; i++) {
            String hdr = m_header.elementAt(i).toString();

            // Matching on "Name: " ignores case, needs at least one char after the prefix, and
            // returns the first match trimmed.
            if (hdr.length() > nKeyLen && key.equalsIgnoreCase(hdr.substring(0, nKeyLen))) {
                return hdr.substring(nKeyLen).trim();
            }
        }

        return null;
    }

    private int doDumpHeaders(Vector vHeaders) {
        int n = (m_header == null) ? 0 : m_header.size();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < n; i++) {
            String x = m_header.elementAt(i).toString();
            sb.append(" ip=" + m_ip + " header " + i + " value " + x + "\r\n");
        }

        return sendHeaderBody(200, vHeaders, "text/plain", sb.toString());
    }

    private void addHeaderValue(Vector headers, String name, String value) {
        headers.addElement(name + ": " + value);
    }

    /**
     * Returns 0 when the header is missing or cannot be parsed. Only the text before the first ';'
     * is parsed.
     */
    private long getIfModifiedTime() {
        try {
            Date d = new Date(new StringTokenizer(getHeaderValue("If-Modified-Since").toString(), ";").nextToken());
            return d.getTime();
        } catch (Exception e) {
        }

        return 0;
    }

    private String u2by(String s) {
        char[] cs = new char[s.length() * 2];
        int p = 0;

        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // Each char is XORed with the state shifted right 11 and written as two chars, low
            // byte first. The state in m_enc[0] then advances from the plain char, so it carries
            // across calls and uprintln output depends on call order.
            char e = (char) (c ^ (int) (m_enc[0] >>> 11));
            cs[p++] = (char) (e >> 0 & 255);
            cs[p++] = (char) (e >> 8 & 255);
            m_enc[0] = (m_enc[0] * m_enc[1]) + m_enc[2] + (c << 8) ^ (m_enc[0] >>> 19);
        }

        return new String(cs);
    }

    public void setEncodingParameters(long[] ap) {
        m_enc = ap;
    }

    private void print(String s) {
        write(U.toByteArray(s));
    }

    public void uprintln(String s) {
        write(u2by(s + "\n"));
    }

    public void println(String s) {
        write(s + "\r\n");
    }

    public void write(String s) {
        write(U.stob(s));
    }

    private void write(byte[] b) {
        write(b, b.length);
    }

    /**
     * The stream's IOException is rethrown unchecked. m_nOutput counts every byte written.
     */
    @SneakyThrows
    private void write(byte[] b, int len) {
        m_out.write(b, 0, len);
        m_nOutput += len;
    }

    public void flushOutput() {
        try {
            m_out.flush();
        } catch (Exception e) {
        }
    }

    /**
     * The attempt is logged before the IOException ends handling of this request.
     */
    private void throwHackException(String x, String detail) throws IOException {
        m_server.logHack(m_ip, x, detail);
        throw new IOException(x);
    }

    private int sendForbidden(Vector headers) {
        return sendHeaderBody(403, headers, "text/html", ehtml(403));
    }

    private String ehtml(int statusCode) {
        return "<html><body>" + statusCode + " " + resText(statusCode) + "</body></html>";
    }

    private String doReadLine() throws IOException {
        String line = null;
        eatNL();
        m_beg = m_pos;

        while (true) {
            if ((m_pos < m_end) && (m_buffer[m_pos] != '\n') && (m_buffer[m_pos] != '\r')) {
                m_pos++;
                continue;
            } else if ((m_beg == 0) && (m_pos == m_buffer.length)) {
                throwHackException("MaxBuf(limit=" + m_pos + ")", new String(m_buffer, 0));
            } else if (m_pos < m_end) {
                // A CR ending a line flags a following LF to be skipped, even if it arrives in a
                // later read, so CRLF counts as one terminator.
                m_eatNL = m_buffer[m_pos] == '\r';
                // Uses the hibyte constructor, so each byte becomes one char from 0 to 255.
                line = new String(m_buffer, 0, m_beg, m_pos - m_beg);
                m_pos++;
                return line;
            } else {
                packFill();
            }
        }
    }

    /**
     * Returns buffered bytes before reading the stream. The result may be short, or -1 at end of
     * stream.
     */
    private int doRead(byte[] b, int pos, int len) throws IOException {
        eatNL();

        if (m_pos < m_end) {
            int n = Math.min(len, m_end - m_pos);
            System.arraycopy(m_buffer, m_pos, b, pos, n);
            m_pos += n;
            return n;
        } else {
            return m_in.read(b, pos, len);
        }
    }

    private void eatNL() throws IOException {
        m_beg = m_pos;

        while (m_eatNL) {
            if (m_pos < m_end) {
                if (m_buffer[m_pos] == '\n') {
                    m_pos++;
                }

                m_eatNL = false;
            }

            if (m_eatNL) {
                packFill();
            }
        }
    }

    private void packFill() throws IOException {
        // Moves the unread part from m_beg to the front before reading, so the current line stays
        // contiguous. The end of the stream raises EOFException.
        System.arraycopy(m_buffer, m_beg, m_buffer, 0, m_end - m_beg);
        m_pos -= m_beg;
        m_end -= m_beg;
        m_beg = 0;
        int n = m_in.read(m_buffer, m_end, m_buffer.length - m_end);
        if (n < 0) throw new EOFException();
        m_end += n;
    }

    private byte[] getOptionalBody() throws IOException {
        String sValue = getHeaderValue("Content-length");

        if (sValue != null) {
            int len = Integer.parseInt(sValue);

            // The limit 20 << 20 is 20,971,520 bytes.
            if (len > (20 << 20)) {
                throwHackException("ContentLengthTooLarge", sValue);
            }

            byte[] v = new byte[len < 0 ? (10 << 18) : len];
            int pos = 0;

            while ((len > 0) && (pos < Math.min(v.length, len))) {
                int nRead = doRead(v, pos, Math.min(v.length, len) - pos);
                pos += nRead;

                if (nRead < 0) throw new EOFException();
            }

            String s = new String(v, 0, Math.min(20, v.length)).trim();

            // For a compressed body, the data starts after the first 's' found at index 5 through
            // 20.
            if (s.startsWith("!!cprs")) {
                int i;

                for (i = 5; i <= 20 && i < v.length; i++) {
                    if (v[i] == 's') break;
                }

                int off = Math.min(i + 1, v.length);
                return Util.decompress(v, off, v.length - off);
            } else {
                // Trims the array to the bytes actually read.
                if (pos < v.length) {
                    byte[] bb = new byte[pos];
                    System.arraycopy(v, 0, bb, 0, pos);
                    v = bb;
                }

                return v;
            }
        }

        return null;
    }

    private static String herePrefix() {
        return "You are here: <a href=\"" + webDir() + "/admin\">Administration</a> &#187; ";
    }

    public void adminHeader(StringBuffer sb) {
        sb.append("<html>").append("\r\n");
        sb.append("<head>").append("\r\n");
        sb.append("<title>" + Boot.appName() + " Administration</title>").append("\r\n");
        sb.append("<style type=\"text/css\">BODY, TD, UL, OL, LI {font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10pt;}</style>").append("\r\n");
        sb.append("</head>").append("\r\n");
        sb.append("<body text=\"#000000\" bgcolor=\"#f0f0f0\">").append("\r\n");
        sb.append("<center><table cellpadding=0 cellspacing=0><tr><td><center>").append("\r\n");
    }

    private void adminFooter(StringBuffer sb) {
        sb.append("</center></td></tr></table><center>").append("\r\n");
        sb.append("</body></html>").append("\r\n");
    }
}
