package priravik.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serves one client socket on its own thread. It reads HTTP requests in a loop and routes each one
 * to a handler after resolving the session and user.
 */
public class MySpeedClient implements Runnable {

	private PriraVik m_server; // class that owns this
	private Socket m_socket; // client socket
	private Thread m_thread; // thread owned by this
	/**
	 * Passed to logHit as the output figure for each hit.
	 */
	private int m_nOutput;

	/**
	 * Address written to the hit log. The address used for the ACL lookup is read from the socket
	 * on each request instead.
	 */
	private String m_ip;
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
	private String m_setCookie;

	/**
	 * Session of the current request, replaced on each pass.
	 */
	private ServerSession m_session;

	/**
	 * User resolved for the current request. It may be null when no Users list is available.
	 */
	private User m_user;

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
			// Only line 128 can turn keep-alive back on.
			bKeepAlive = false;
			String a = doReadLine();
			// A null request line means the stream has ended. Inside a do-while, continue jumps to
			// the loop test, and bKeepAlive is still false from the reset above, so the connection
			// loop ends without a response or a log entry.
			if (a == null)
				continue;
			validateRequestLine(a);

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
				// The new session's id replaces the cookie value, so line 151 sends the id that
				// was actually allocated.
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
			StringTokenizer st = new StringTokenizer(a);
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
			KeyValueLine hdrData = new KeyValueLine(m_getArgs, "&");
			// Decoding runs before makeSafe so that characters hidden by URL encoding still reach
			// makeSafe.
			hdrData = makeSafe(httpDecode(hdrData));

			// Low-level plugin paths are tried before the body is read and before any response
			// headers exist. A status of 0 or more means the plugin has answered, and the hit is
			// logged. A negative status falls through to normal routing.
			if (strRequestPage.startsWith(webDir() + "/llplugin/")) {
				int nPluginStatus = doLowLevelPluginResponse(strRequestPage,
						hdrData);
				if (0 <= nPluginStatus) { // log it
					m_server.logHit(m_ip, user == null ? "public" : user
							.getUsername(), strHostName, a, nPluginStatus, m_nOutput);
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

			KeyValueLine post2 = null;
			Vector headerOut = new Vector();
			// Server and Date go on every GET, POST, HEAD and refused response built below.
			addHeaderValue(headerOut, "Server", Boot.appSupplier() + " "
					+ Boot.appNameVer());
			addHeaderValue(headerOut, "Date", toGMT(new Date()));

			if (postString != null) {
				// A POST body is split on '&', CR and LF, so both form-encoded and line-per-pair
				// bodies give the same pairs.
				post2 = new KeyValueLine(postString, "&\r\n");
				post2 = makeSafe(httpDecode(post2));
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
							requestVerb, post2, 128 | 64, false);
					// /report at the root always answers an empty text/plain body once the check
					// passes.
					nStatus = perm > 0 ? perm : sendHeaderBody(200, headerOut,
							"text/plain", "");
				} else if (strRequestPage.equals(path + "/codebase.html")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, true);
					nStatus = perm > 0 ? perm : doCodebasePage(headerOut);
				} else if (strRequestPage
						.startsWith(path + "/PriraVik/ticket")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, post2, 128 | 64, false);
					nStatus = perm > 0 ? perm : doTicket(headerOut,
							strRequestPage, hdrData);
				} else if (bPOST
						&& strRequestPage.startsWith(path
								+ "/PriraVik/report")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128 | 64, false);
					// A path ending in "/reportintermediate" is passed on as an intermediate
					// result. Any other path under the report prefix is treated as final.
					if (perm > 0)
						nStatus = perm;
					else
						nStatus = doPostResult(headerOut, post2, postString,
								strRequestPage.endsWith("/reportintermediate"));
				} else if (strRequestPage.equals(path + "/speedkey.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, false);
					nStatus = perm > 0 ? perm : doAppletLicense(headerOut);
				} else if (strRequestPage.equals(path + "/plugins.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128 | 64, false);
					nStatus = perm > 0 ? perm : doPluginsJar(headerOut,
							lIfModifiedSince);
				} else if (strRequestPage.equals(path + "/customapplet.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 512 | 128 | 64, false);
					nStatus = perm > 0 ? perm : doCustomApplet(headerOut,
							hdrData, lIfModifiedSince);
				} else if (strRequestPage.equals(path + "/test/select")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, true);
					nStatus = perm > 0 ? perm : doGetTestSelect(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/test/notlicensed")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, true);
					nStatus = perm > 0 ? perm : doGetTestNotLicensed(headerOut,
							hdrData);
				} else if (strRequestPage.startsWith(path + "/test/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, true);
					nStatus = perm > 0 ? perm : doPublishedApplet(headerOut,
							strRequestPage, hdrData);
				} else if (!bPOST && strRequestPage.equals(path + "/login")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1, true);
					nStatus = perm > 0 ? perm : doGetLogin(headerOut, hdrData);
				} else if (bPOST && strRequestPage.equals(path + "/login")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1, true);
					nStatus = perm > 0 ? perm : doPostLogin(headerOut, post2);
				} else if (strRequestPage.equals(path + "/logoff")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1, true);
					nStatus = perm > 0 ? perm : doLogoff(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/mirrorwait")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2, true);
					nStatus = perm > 0 ? perm : doMirrorWait(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/mirrorproblem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2, true);
					nStatus = perm > 0 ? perm : doMirrorProblem(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/admin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4, true);
					nStatus = perm > 0 ? perm : doAdminMenu(headerOut, post2);
				} else if (strRequestPage.equals(path + "/createpie")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4, true);
					nStatus = perm > 0 ? perm : doCreatePieChart(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/mirror/checkconnect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorCheckConnect(
							headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/mirror/join")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorJoin(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/mirror/leave")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorLeave(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/mirror/pushfile")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					// pushfile and postchanges receive the raw body bytes rather than decoded
					// pairs, so binary content is not split or altered.
					nStatus = perm > 0 ? perm : doMirrorPushFile(headerOut,
							postBody);
				} else if (strRequestPage.equals(path + "/mirror/pushdatabase")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorPushDatabase(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/mirror/postchanges")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorPostChanges(headerOut,
							postBody);
				} else if (strRequestPage.equals(path + "/mirror/getdbchanges")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm
							: doMirrorGetDatabaseChanges(headerOut, hdrData);
				} else if (strRequestPage
						.equals(path + "/mirror/getdbversion")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm
							: doMirrorGetDatabaseVersionFromRecord(headerOut,
									hdrData);
				} else if (strRequestPage.equals(path + "/mirror/getdbrecord")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm
							: doMirrorGetDatabaseRecord(headerOut, hdrData);
				} else if (strRequestPage
						.equals(path + "/mirror/getdbrecords")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorGetDatabaseRecords(
							headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/mirror/getchanges")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorGetChanges(headerOut,
							strRequestPage, hdrData);
				} else if (strRequestPage.equals(path + "/mirror/filelist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 1024, false);
					nStatus = perm > 0 ? perm : doMirrorFileList(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/doserversetup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8 | 8192 | 16384, true);
					nStatus = perm > 0 ? perm : doPostServerSetup(headerOut,
							post2);
				} else if (strRequestPage.equals(path + "/admin/serversetup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8 | 8192 | 16384, true);
					nStatus = perm > 0 ? perm : doGetServerSetup(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/serverdbconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetServerDBConfig(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/serverdbconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostServerDBConfig(
							headerOut, post2);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/serversecurity")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostServerSecurity(
							headerOut, post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/serversecurity")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetServerSecurity(headerOut);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/serverlicensing")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetServerLicensing(headerOut);
				} else if (strRequestPage
						.equals(path + "/admin/activatenewlicensekey")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetActivateNewLicenseKey(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/chooseplugins")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetChoosePlugins(headerOut);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/chooseplugins")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostChoosePlugins(headerOut, post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/monitorglobalthresholds")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetMonitorAmendGlobalThresholds(headerOut,
									post2, null);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/monitorglobalthresholds")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostMonitorAmendGlobalThresholds(headerOut,
									post2, null);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/monitoraddlocaltest")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8 | 8192 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetMonitorAddLocalTest(headerOut, hdrData);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/monitoraddlocaltest")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostMonitorAddLocalTest(
							headerOut, post2);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/custpagewizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostCustPageWizard(headerOut,
							post2, strRequestPage);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/custpagewizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetCustPageWizard(headerOut,
							hdrData, strRequestPage);
				} else if (strRequestPage.equals(path + "/admin/publishwizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doPublishWizard(headerOut,
							hdrData, post2);
				} else if (strRequestPage
						.equals(path + "/admin/publishcomplete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doPublishWizardComplete(headerOut, hdrData);
				} else if (strRequestPage.equals(path
						+ "/admin/publishtoexisting")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doPublishToExisting(headerOut, hdrData);
				} else if (strRequestPage.startsWith(path
						+ "/admin/publishdownload/")
						&& strRequestPage.endsWith("publish.zip")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doPublishZipDownload(
							headerOut, strRequestPage, hdrData);
				} else if (strRequestPage
						.equals(path + "/admin/publishedpages")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetPublishedPages(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path
						+ "/admin/deletepublishedpage")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doDeletePublishedPage(
							headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/admin/custompage.html")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doDownloadCustomPage(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/appletconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doPostAppletConfig(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/appletconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetAppletConfig(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/appletconfigselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doAppletConfigSelect(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/admin/appletnewconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doAppletNewConfig(headerOut,
							post2);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/admin/appletconfigpublish")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostAppletConfigPublish(headerOut, hdrData,
									post2);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/admin/appletconfigpublish")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doGetAppletConfigPublish(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/admin/deleteappletconfigpublish")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteAppletConfigPublish(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/deleteconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8, true);
					nStatus = perm > 0 ? perm
							: doAppletDeleteConfig(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/sqlselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSQLSelect(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/newsql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doNewSQL(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/sql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetSQL(headerOut, hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/sql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostSQL(headerOut, post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deletesql")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteSQL(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/alertselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doAlertSelect(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deletealert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteAlert(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/newalert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doNewAlert(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/alert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doGetAlert(headerOut, hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/alert")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doPostAlert(headerOut, post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/alert/fileconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doAlertFileConfig(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/testemail")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestEmail(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/testemail")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostTestEmail(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/emailtemplateselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doEmailTemplateSelect(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/deleteemailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteEmailTemplate(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/newemailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doNewEmailTemplate(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/emailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doGetEmailTemplate(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/emailtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 32768 | 8, true);
					nStatus = perm > 0 ? perm : doPostEmailTemplate(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/snmptemplateselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSnmpTemplateSelect(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/deletesnmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteSnmpTemplate(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/newsnmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doNewSnmpTemplate(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/snmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetSnmpTemplate(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/snmptemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostSnmpTemplate(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/ipaliaslist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasList(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/ipaliasgroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasGroupGet(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/ipaliasgroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasGroupPost(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/ipaliasheadings")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasHeadingsGet(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/ipaliasheadings")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasHeadingsPost(
							headerOut, post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/updateipalias")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasAdmin(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/updateipalias")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasAdminPost(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deleteipalias")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doIpAliasDelete(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtaconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAConfig(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtacats")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, hdrData, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTACats(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtadelete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTADelete(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtacreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTACreate(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/admin/rtacreatewizard")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTACreateWizard(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/rtacreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostRTACreate(headerOut,
							hdrData, post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtachangeworkload")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAChangeWorkload(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtachangelocalworkload")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAChangeLocalWorkload(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtaconnectedclients")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAConnectedClients(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtamodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAModify(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/rtamodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostRTAModify(headerOut,
							hdrData, post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtacontrolondemand")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTAControlOnDemand(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtainstuninstall")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTAInstanceUninstall(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtainstremove")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTAInstanceRemove(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/admin/rtatestcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTATestCreate(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/admin/rtatestdelete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTATestDelete(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rtatestmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRTATestModify(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/rtatestmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostRTATestModify(headerOut,
							hdrData, post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/testsoverview")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestsOverview(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/testdelete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestDelete(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/testmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetTestModify(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/testmodify")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 65536 | 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostTestModify(headerOut,
							hdrData, post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/rla.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetRLAExe(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deployrla")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeployRLA(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/admin/downloadrla/rla.ini")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doPostDownloadRLA(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deploysatellite")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeploySatelliteServer(
							headerOut, hdrData);
				} else if (strRequestPage
						.equals(path + "/admin/deletesatellite")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doDeleteSatelliteServer(
							headerOut, hdrData);
				} else if (strRequestPage
						.startsWith(path + "/admin/downloadsatellite/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					// 24 is the length of "/admin/downloadsatellite" without its trailing slash,
					// so the name passed on keeps a leading '/'. With path "/x",
					// "/x/admin/downloadsatellite/s.zip" gives "/s.zip".
					nStatus = perm > 0 ? perm : doSatelliteServerDownload(
							headerOut, hdrData, post2,
							strRequestPage.substring(path.length() + 24));
				} else if (strRequestPage.equals(path
						+ "/admin/satellitestatus")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetSatelliteServersStatus(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/modifyreporttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetModifyReportTemplate(
							headerOut, hdrData);
				} else if (bPOST
						&& strRequestPage
								.equals(path + "/admin/modifyreporttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostModifyReportTemplate(headerOut, post2);
				} else if (strRequestPage
						.equals(path + "/admin/deletereporttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeleteReportTemplate(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorConfig(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/admin/mirrornone")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorNone(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorCreate(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/mirrorcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostMirrorCreate(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/mirrorleavetojoin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorLeaveToJoin(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorJoin(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostMirrorJoin(headerOut,
							post2);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin2")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorJoin2(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/mirrorjoin2")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doPostMirrorJoin2(headerOut,
							post2);
				} else if (strRequestPage
						.equals(path + "/admin/mirrorjoinwait")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorJoinWait(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path
						+ "/admin/mirrorjoincomplete")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doGetMirrorJoinComplete(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/admin/mirrorleave")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doGetMirrorLeave(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/actgeneral")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTGeneral(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actgeneral")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doPostAccessCTGeneral(
							headerOut, post2);
				} else if (strRequestPage.equals(path + "/admin/actstatus")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTStatus(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/admin/actstatus/actstatus.csv")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTStatusCSV(
							headerOut, hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actrename")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doPostAccessCTRename(headerOut,
							post2);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actadvanced")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostAccessCTAdvanced(headerOut, post2);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/actcreategroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm
							: doPostAccessCTCreateGroup(headerOut, post2);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/admin/actdeletegroup")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doGetAccessCTDeleteGroup(
							headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/admin/actupdate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 4096 | 8, true);
					nStatus = perm > 0 ? perm : doAccessCTUpdate(headerOut,
							hdrData, post2);
				} else if (strRequestPage.equals(path + "/admin/userselect")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doUserSelect(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/newuser")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doGetNewUser(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/deleteuser")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doGetDeleteUser(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/admin/user")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doGetUser(headerOut, hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/admin/user")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2048 | 8, true);
					nStatus = perm > 0 ? perm : doPostUser(headerOut, post2);
				} else if (strRequestPage.equals(path + "/admin/headers")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2, true);
					nStatus = perm > 0 ? perm : doDumpheaders(headerOut);
				} else if (strRequestPage.equals(path + "/admin/notlicensed")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2, true);
					nStatus = perm > 0 ? perm : doNotLicensed(headerOut,
							hdrData);
				} else if (strRequestPage.startsWith(path
						+ "/publishtemplate/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2, true);
					nStatus = perm > 0 ? perm : doPublishTemplateFile(
							headerOut, strRequestPage, hdrData);
				} else if (strRequestPage.startsWith(path + "/admin/")
						&& strRequestPage.endsWith("/rta.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 8192 | 8, true);
					nStatus = perm > 0 ? perm : doRTADownload(headerOut,
							strRequestPage, hdrData, post2);
				} else if (strRequestPage.startsWith(path + "/")
						&& strRequestPage.endsWith("/rta.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, true);
					nStatus = perm > 0 ? perm : doRTADownload(headerOut,
							strRequestPage, hdrData, post2);
				} else if (strRequestPage.startsWith(path
						+ "/rta/getsig/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTASignature(headerOut,
							strRequestPage, hdrData);
				} else if (strRequestPage
						.equals(path + "/rta/accessctconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 256, false);
					nStatus = perm > 0 ? perm : doRTAAccessCTConfig(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/rta/nqclicense")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 256 | 64, false);
					nStatus = perm > 0 ? perm : doRTANQCLicense(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path
						+ "/rta/satelliteconfig")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 256, false);
					nStatus = perm > 0 ? perm : doRTASatelliteConfig(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/rta/actfirmware")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 256, false);
					nStatus = perm > 0 ? perm : doRTAAccessCTFirmware(
							headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/rta/tasks")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTAInfo(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/rta/plugin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTAPlugin(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/rta/setfriendlyname")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTASetFriendlyName(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/rta/getinstanceid")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTAGetInstanceId(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/rta/upgrade")
						|| strRequestPage.equals(path + "/rta/upgrade.exe")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTAUpgradeDownload(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/rta/logout")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTALogOut(headerOut, hdrData);
				} else if (strRequestPage.equals(path + "/rta/testcompleted")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTATestCompleted(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/rta/getnewrtainstance")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTAGetNewInstance(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path + "/rta/addapplettest")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTAAddAppletTest(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/rta/getappletresults")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : doRTAGetAppletResults(
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/monitor/getdataitem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : getMonitorAgentDataItem(
							headerOut, strRequestPage, hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/monitor/getdatanames")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : getMonitorAgentDataNames(
							headerOut, strRequestPage, hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/monitor/gotresponse")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128, false);
					nStatus = perm > 0 ? perm : getMonitorAgentDataFeed(
							headerOut, strRequestPage, hdrData);
				} else if (strRequestPage
						.equals(path + "/satellite/hbsslist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 512, false);
					nStatus = perm > 0 ? perm : doSatelliteHBSSList(headerOut,
							hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path + "/satellite/checkin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 512, false);
					nStatus = perm > 0 ? perm : doSatelliteCheckIn(headerOut,
							post2);
				} else if (strRequestPage
						.equals(path + "/satellite/plugin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 512, false);
					nStatus = perm > 0 ? perm : doSatellitePlugin(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path
						+ "/admin/atkmonitorcreate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBMonitorCreate(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/admin/getagentlist")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doATKAgentList(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/db/monitorparams")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBMonitorParams(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/db/dictionary")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBDataDictionary(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/db/testdata")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBTestData(headerOut, hdrData);
				} else if (strRequestPage
						.equals(path + "/db/savedelquery")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBSaveDeleteQuery(headerOut,
							hdrData);
				} else if (strRequestPage
						.equals(path + "/db/params")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBParams(headerOut, hdrData);
				} else if (strRequestPage
						.equals(path + "/db/data")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBData(headerOut, hdrData,
							post2);
				} else if (bPOST
						&& strRequestPage.startsWith(path
								+ "/db/historyitem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					// POST and GET history items share one handler. POST passes body pairs and GET
					// passes query pairs.
					nStatus = perm > 0 ? perm : doHistoryItem(headerOut,
							strRequestPage, post2);
				} else if (!bPOST
						&& strRequestPage.startsWith(path
								+ "/db/historyitem")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doHistoryItem(headerOut,
							strRequestPage, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/report")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doGetResult(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/auditlog")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm
							: doGetAuditLog(headerOut, hdrData);
				} else if (strRequestPage.equals(path
						+ "/db/selecttemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doGetSelectTemplate(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/selectgrvtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm
							: doGetSelectGRVTemplate(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/runonflytemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBRunOnFlyTemplate(
							"runonflytemplate", headerOut, hdrData);
				} else if (bPOST
						&& strRequestPage.equals(path
								+ "/db/runonflytemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					// With no body, the query arguments are used in its place.
					nStatus = perm > 0 ? perm : doDBRunOnFlyTemplate(
							"runonflytemplate", headerOut,
							post2 == null ? hdrData : post2);
				} else if (!bPOST
						&& strRequestPage.equals(path
								+ "/db/runtemplate")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doDBRunTemplate("runtemplate",
							headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/db/alertlog")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm
							: doAlertLog(headerOut, hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/db/alertsummarylog")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doAlertSummaryLog(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/db/alertsummarygraph.gif")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doAlertSummaryGraph(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage
								.equals(path + "/db/systemstatus")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16, true);
					nStatus = perm > 0 ? perm : doSystemStatus(headerOut,
							hdrData);
				} else if (!bPOST
						&& strRequestPage.equals(path + "/maysite")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, true);
					nStatus = perm > 0 ? perm : doMaySite(headerOut, hdrData);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/info")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSysInfo(headerOut);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/mainmenu")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doSystemInfo(headerOut);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/exportusage")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doExportUsage(headerOut);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/exportusage/data")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm : doExportUsageData(headerOut,
							hdrData);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/threads/mss")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doThreadInfo(headerOut, false);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/admin/threads/all")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 16384 | 8, true);
					nStatus = perm > 0 ? perm
							: doThreadInfo(headerOut, true);
				} else if (strRequestPage.startsWith(path
						+ "/PriraVik/mss")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, post2, 128 | 64, false);
					nStatus = perm > 0 ? perm : doMSSOptions(headerOut,
							strRequestPage, hdrData);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/edition.gif")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2, true);
					nStatus = perm > 0 ? perm : doEditionGIF(headerOut);
				} else if (strRequestPage.startsWith(path + "/plugin/")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 2, true);
					nStatus = perm > 0 ? perm : doPluginResponse(strRequestPage,
							headerOut, hdrData);
				} else if (strRequestPage.equals(path
						+ "/PriraVik/rtapass")
						|| strRequestPage.equals("/PriraVik/rtapass")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, post2, 128, true);
					nStatus = perm > 0 ? perm : doRTAPass(headerOut);
				} else if (strRequestPage.equals("/myspeed.jar")
						|| strRequestPage.equals(path + "/myspeed.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, true);
					nStatus = perm > 0 ? perm : doFile(headerOut,
							"myspeed.jar", lIfModifiedSince);
				} else if (strRequestPage.equals("/myspeed.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, false);
					nStatus = perm > 0 ? perm : doFile(headerOut,
							"default.bin", lIfModifiedSince);
				} else if (strRequestPage.equals("/upload.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128 | 64, false);
					nStatus = perm > 0 ? perm : doFile(headerOut, "upload.bin",
							lIfModifiedSince);
				} else if (strRequestPage.equals("/data.bin")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128 | 64, false);
					nStatus = perm > 0 ? perm : doFile(headerOut, "data.bin",
							lIfModifiedSince);
				} else if (strRequestPage.equals("/voip.jar")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 64, true);
					nStatus = perm > 0 ? perm : doFile(headerOut, "myspeed.jar",
							lIfModifiedSince);
				} else if (strRequestPage.equals("/PriraVik/report")) {
					int perm = doPermission(headerOut, strRequestPage,
							requestVerb, post2, 128 | 64, true);
					nStatus = perm > 0 ? perm : doPostResult(headerOut, post2,
							postString, false);
				} else if (strRequestPage
						.equals("/PriraVik/mss")) {
					int perm = bMirror ? 0 : doPermission(headerOut,
							strRequestPage, requestVerb, post2, 128 | 64, false);
					nStatus = perm > 0 ? perm : doMSSOptions(headerOut,
							strRequestPage, hdrData);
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
								requestVerb, post2, 2, true);
						nStatus = perm > 0 ? perm : doMainMenu(headerOut,
								lIfModifiedSince);
					} else if (strRequestPage.equals("/index.html")
							|| strRequestPage
									.equals(path + "/index.html")) {
						int perm = doPermission(headerOut, strRequestPage,
								requestVerb, post2, 2, true);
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
								post2,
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
					.getUsername(), strHostName, a, nStatus, m_nOutput);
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

}
