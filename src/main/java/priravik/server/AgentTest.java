package priravik.server;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A single test run by an agent.
 */
public class AgentTest {

    /**
     * Values for m_nTestType.
     */
    public static final int TEST_TYPE_CONTINUOUS_TEST = 1;
    public static final int TEST_TYPE_FINITE_TEST = 2;
    public static final int TEST_TYPE_DISCONNECT = 3;
    public static final int TEST_TYPE_DELAY = 4;
    public static final int TEST_TYPE_INFINITE_TEST = 5;

    /**
     * Markers stored in m_dburl in place of a real database URL.
     */
    public static final String DB_SEND_THISSERVER = "**thisserver";
    public static final String DB_SEND_TESTSERVER = "**testserver";

    // the ID of this test
    private String m_id;

    // the URL of our server (test server), null for this
    private String m_url;

    // database to send results to
    private String m_dburl = DB_SEND_THISSERVER;

    // the optional test server password
    private String m_pass;

    // the delay between tests in ms
    private long m_lDelay;

    // number of tests to run every m_lDelay interval
    private int m_nTests;

    // type of test (continuous, etc)
    private int m_nTestType;

    // priority
    private int m_nPrio = 5;

    // whether this is a test environment
    private boolean m_bTestEnvironment;

    // spec id to use
    private int m_nTestSpecId;

    // specifics, if this test is private
    private TestSpec m_testSpec;

    /**
     * Parses a line written by toDiskString (starting "v2") or the older format, which starts with
     * the test id. Any parse failure returns null. For the older format, a null agent also returns
     * null, and so does a failed save of the converted spec.
     */
    public static AgentTest fromString(Agent a, String s) {
        try {
            AgentTest tst = new AgentTest();
            // Delimiters are returned as tokens, so an empty field between two "|" can be told
            // apart; see nextToken.
            StringTokenizer st = new StringTokenizer(s, "|", true);

            String id = nextToken(st);
            if ("v2".equals(id)) {
                // The field count that follows "v2" is decremented for each field read. Fields
                // left over are skipped below, so a line with extra trailing fields still parses.
                int valuesLeft = Integer.parseInt(nextToken(st));
                tst.m_id = nextToken(st);
                valuesLeft--;

                tst.m_nTestType = Integer.parseInt(nextToken(st));
                valuesLeft--;
                String url = nextToken(st);
                tst.m_url = url == null || "-".equals(url) ? null : url;
                valuesLeft--;
                String pass = Util.dec(nextToken(st));
                tst.m_pass = pass == null || "-".equals(pass) ? null : pass;
                valuesLeft--;
                tst.m_lDelay = Long.parseLong(nextToken(st));
                valuesLeft--;
                tst.m_nTests = Integer.parseInt(nextToken(st));
                valuesLeft--;
                String dburl = nextToken(st);
                // On disk, "-" means the test server, while a test built in code defaults to this
                // server.
                tst.m_dburl = dburl == null || "-".equals(dburl) ? DB_SEND_TESTSERVER : dburl;
                valuesLeft--;

                tst.m_bTestEnvironment = "y".equals(nextToken(st));
                valuesLeft--;

                tst.m_nTestSpecId = Integer.parseInt(nextToken(st));
                valuesLeft--;

                // Older lines stop before the priority field. The failed read leaves priority at 5
                // and doesn't use up a counted field.
                try {
                    tst.m_nPrio = Integer.parseInt(nextToken(st));
                    valuesLeft--;
                } catch (Exception e) {
                    // old file
                }

                // One further encoded field is read and dropped if the count says it is there.
                if (valuesLeft > 0) {
                    Util.dec(nextToken(st));
                    valuesLeft--;
                }

                for (int i = 0; i < valuesLeft; i++) {
                    nextToken(st);
                }

                return tst;
            } else {
                // old version, convert
                AgentTest[] tsts = a.getTests();
                // The converted test gets its own new spec, named after the agent plus the next
                // test number; an agent with 2 tests gives "Name #3".
                TestSpec newTestSpec = new TestSpec(a.getFriendlyName() + " #" + ((tsts == null ? 0 : tsts.length) + 1), false, false);

                tst.m_id = id;

                tst.m_nTestType = Integer.parseInt(nextToken(st));
                String url = nextToken(st);
                tst.m_url = url == null || "-".equals(url) ? null : url;

                String pass = Util.dec(nextToken(st));
                tst.m_pass = pass == null || "-".equals(pass) ? null : pass;

                tst.m_lDelay = Long.parseLong(nextToken(st));

                // The five y/n flags come in this order: download, upload, VoIP, route, HTTP.
                boolean dodownload = "y".equals(nextToken(st));
                boolean doupload = "y".equals(nextToken(st));
                boolean dovoip = "y".equals(nextToken(st));
                boolean doroute = "y".equals(nextToken(st));
                boolean dohttp = "y".equals(nextToken(st));

                tst.m_nTests = Integer.parseInt(nextToken(st));
                tst.m_bTestEnvironment = "y".equals(nextToken(st));
                tst.m_dburl = DB_SEND_TESTSERVER;
                if (st.hasMoreTokens()) {
                    String dburl = nextToken(st);
                    tst.m_dburl = dburl == null || "-".equals(dburl) ? DB_SEND_TESTSERVER : dburl;
                }

                // VoIP tings
                int lines = 1;
                // These defaults apply when the line ends after the database field. If any VoIP
                // field is present, all five plus the RTP port must be.
                int bytesperpacket = 8;
                int packetspersecond = 75;
                int simseconds = 10000;
                int discardms = 1000;
                if (st.hasMoreTokens()) {
                    // they should all be there then
                    lines = Integer.parseInt(nextToken(st));
                    bytesperpacket = Integer.parseInt(nextToken(st));
                    packetspersecond = Integer.parseInt(nextToken(st));
                    simseconds = Integer.parseInt(nextToken(st));
                    discardms = Integer.parseInt(nextToken(st));
                    // skip rtp port
                    nextToken(st);
                    boolean voipter = false;
                    if (st.hasMoreTokens()) {
                        voipter = "y".equals(nextToken(st));
                    }
                    // The line count is kept only if the optional flag after the RTP port is "y";
                    // otherwise it is 1.
                    lines = voipter ? lines : 1;
                }

                Vector pluginvec = new Vector();
                Vector pluginoptions = new Vector();

                if (dodownload || doupload) {
                    Hashtable plugininfo = new Hashtable();
                    plugininfo.put("dodownload", dodownload ? "yes" : "no");
                    plugininfo.put("doupload", doupload ? "yes" : "no");
                    // One HTTP flag chooses the transport for both download and upload.
                    plugininfo.put("downtype", dohttp ? "http" : "socket");
                    plugininfo.put("uptype", dohttp ? "http" : "socket");

                    pluginvec.addElement("speed");
                    pluginoptions.addElement(plugininfo);
                }

                if (dovoip) {
                    Hashtable plugininfo = new Hashtable();
                    plugininfo.put("lines", lines + "");
                    plugininfo.put("bytesperpacket", bytesperpacket + "");
                    plugininfo.put("packetspersecond", packetspersecond + "");
                    // Simulation time is stored in ms but the option is in seconds: 10000 becomes
                    // "10".
                    plugininfo.put("simulationseconds", (simseconds / 1000) + "");
                    plugininfo.put("discardms", discardms + "");

                    pluginvec.addElement("voip");
                    pluginoptions.addElement(plugininfo);
                }

                if (doroute) {
                    Hashtable plugininfo = new Hashtable();
                    pluginvec.addElement("route");
                    pluginoptions.addElement(plugininfo);
                }

                String[] plugins = (String[]) Util.renderVector(pluginvec, String.class);
                newTestSpec.setPluginNames(plugins);
                // Names and options are appended together, so index i in both refers to the same
                // plugin.
                for (int i = 0; i < plugins.length && i < pluginoptions.size(); i++) {
                    newTestSpec.setOptions(plugins[i], (Hashtable) pluginoptions.elementAt(i));
                }
                // save the testspec
                TestSpecs allSpecs = Boot.getTestSpecs(true);
                allSpecs.addEntry(newTestSpec);
                // The spec must be saved with status 1 before the test can refer to it; any other
                // status makes the whole conversion return null.
                if (allSpecs.save(null, null, null, 60 * 1000).status != 1) {
                    return null;
                }

                // set the spec in the test
                tst.m_nTestSpecId = newTestSpec.getTestSpecId();

                return tst;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one field and the "|" after it. A "|" read first means the field was empty. "a||b|"
     * gives "a", "", "b". Every field, including the last, must end with "|", or reading past the
     * end throws.
     */
    private static String nextToken(StringTokenizer st) {
        String s = st.nextToken();
        if (s.equals("|")) {
            return "";
        } else {
            st.nextToken();
        }
        return s;
    }

    private AgentTest() {
    }

    public AgentTest(String testId, int type, int prio, int testspecid, long delay) {
        this(testId, type, prio, testspecid, null);
        m_lDelay = delay;
    }

    public AgentTest(String testId, int type, int prio, int testspecid) {
        this(testId, type, prio, testspecid, null);
    }

    public AgentTest(String testId, int type, int prio, TestSpec spec) {
        this(testId, type, prio, spec != null ? spec.getTestSpecId() : -1, spec);
    }

    /**
     * Defaults: delay of 3600000 ms (one hour), one test per interval, environment test on. The
     * TestSpec overload passes -1 as the id when the spec is null.
     */
    public AgentTest(String testId, int type, int prio, int testspecid, TestSpec spec) {
        m_id = testId;
        m_nTestType = type;
        m_nPrio = prio;
        m_lDelay = 3600000L;
        m_nTestSpecId = testspecid;
        m_testSpec = spec;
        m_bTestEnvironment = true;
        m_nTests = 1;
    }

    /**
     * Get the unique id.
     *
     * @return String
     */
    public String getTestId() {
        return m_id;
    }

    /**
     * Set type of this test.
     *
     * @param type An AgentTest.TEST_TYPE_* value
     */
    public void setTestType(int type) {
        m_nTestType = type;
    }

    /**
     * Get type of this test.
     *
     * @return An AgentTest.TEST_TYPE_* value
     */
    public int getTestType() {
        return m_nTestType;
    }

    /**
     * Set the optional URL of this test.
     *
     * @param url The URL of this test
     */
    public void setURL(String url) {
        m_url = url;
    }

    /**
     * Get the optional URL of this test.
     *
     * @return URL
     */
    public String getURL() {
        return m_url;
    }

    /**
     * Set database URL, if any.
     *
     * @param dburl String
     */
    public void setDBURL(String dburl) {
        m_dburl = dburl;
    }

    /**
     * Get database URL, if any.
     *
     * @return String
     */
    public String getDBURL() {
        // A null database URL is reported as this server.
        return m_dburl == null ? DB_SEND_THISSERVER : m_dburl;
    }

    /**
     * Set the optional password associated with the test server.
     *
     * @param password The password to this test server
     */
    public void setPassword(String password) {
        m_pass = password;
    }

    /**
     * Get the optional password associated with this test server.
     *
     * @return password
     */
    public String getPassword() {
        return m_pass;
    }

    /**
     * Set the delay time between tests in milliseconds.
     *
     * @param delay The delay in milliseconds
     */
    public void setDelay(long delay) {
        m_lDelay = delay;
    }

    /**
     * Get the delay time between tests in milliseconds.
     *
     * @return delay The delay in milliseconds
     */
    public long getDelay() {
        return m_lDelay;
    }

    /**
     * Set whether the test is an Environment Test (sent to DB correctly) or not.
     *
     * @param environment A boolean value
     */
    public void setEnvironmentTest(boolean environment) {
        m_bTestEnvironment = environment;
    }

    /**
     * Get whether the test is an Environment Test (sent to DB correctly) or not.
     *
     * @return A boolean value
     */
    public boolean isEnvironmentTest() {
        return m_bTestEnvironment;
    }

    /**
     * Set the number of tests that should be done every test interval.
     *
     * @param numtests The number of tests
     */
    public void setNumTests(int numtests) {
        m_nTests = numtests;
    }

    /**
     * Get the number of tests that should be done every test interval.
     *
     * @return number of tests to do in one interval
     */
    public int getNumTests() {
        return m_nTests;
    }

    /**
     * Set the database id of the TestSpec object.
     *
     * @param testspecid An id of a TestSpec
     */
    public void setTestSpecId(int testspecid) {
        m_nTestSpecId = testspecid;
    }

    /**
     * Get the full TestSpec of this test.
     *
     * @return The TestSpec of this test or null if not found
     */
    public TestSpec getTestSpec() {
        // A spec held by this test takes priority. Otherwise the id is looked up in the shared
        // specs, which can return null.
        if (m_testSpec != null) {
            return m_testSpec;
        } else {
            return Boot.getTestSpecs(false).getTestSpec(m_nTestSpecId);
        }
    }

    /**
     * Get the database id of the TestSpec object.
     *
     * @return An id of a TestSpec
     */
    public int getTestSpecId() {
        return m_nTestSpecId;
    }

    /**
     * Encode into string version for storing on disk.
     *
     * @return The encoded string
     */
    public String toDiskString() {
        // Null url, password and database URL are written as "-", which fromString turns back into
        // null, null and the test server. The password goes through Util.enc here and Util.dec on
        // read.
        return "v2|" + 9 + "|" + m_id + "|" + m_nTestType + "|" + (m_url == null ? "-" : m_url)
                + "|" + Util.enc(m_pass == null ? "-" : m_pass) + "|" + m_lDelay + "|" + m_nTests
                + "|" + (m_dburl == null ? "-" : m_dburl) + "|" + (m_bTestEnvironment ? "y" : "n")
                + "|" + m_nTestSpecId + "|" + m_nPrio + "|";
    }

    /**
     * Encode into string version suitable for web applet.
     *
     * @return The encoded string
     */
    public String toWebString() {
        // A "ss:" prefix names a satellite server by the rest of the string. Its override URL is
        // used if it isn't empty or "-"; otherwise its server URL is used. If it can't be
        // resolved, the URL is sent as "-".
        String url = m_url == null ? "-" : m_url;
        if (url.startsWith("ss:")) {
            SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(url.substring(3));
            String sURL = null;
            if (ss != null) {
                String overrideURL = ss.getOverrideURL();
                sURL = overrideURL != null && !"-".equals(overrideURL) && !"".equals(overrideURL) ? overrideURL : ss.getServerURL();
                sURL = sURL == null || "-".equals(sURL) || "".equals(sURL) ? null : sURL;
            }
            url = sURL == null ? "-" : sURL;
        }

        // get testspec
        TestSpec ts = getTestSpec();
        // No spec means no web string at all; callers must handle null.
        if (ts == null) {
            return null;
        }

        String appletticket = ts == null ? null : ts.getAppletTicket();
        // The applet ticket is appended to the options only if it is longer than one character.
        String opts = (appletticket == null || appletticket.length() <= 1 ? "" : "#appletticket=" + appletticket);
        String[] plugins = ts == null ? new String[0] : ts.getPluginNames();
        String pluginnames = "";
        StringBuffer options = new StringBuffer();
        for (int i = 0; plugins != null && i < plugins.length; i++) {
            IPlugin plug = Boot.getPlugins().getPlugin(plugins[i]);
            // Unknown and disabled plugins are left out. Names get a leading comma, such as
            // ",speed,voip", and each plugin adds "name|y|options" to the option list.
            if (plug != null && plug.isEnabled()) {
                pluginnames += "," + plugins[i];
                if (options.length() > 0) {
                    options.append('|');
                }
                Hashtable ht = ts.getOptionsFor(plugins[i]);
                // A plugin without options gets an empty string, so the ticket isn't added for it
                // either.
                String ophtml = ht == null ? "" : (Util.hashTableToString(ht, "#", "=", "+")
                        + opts);
                options.append(plugins[i]).append('|');
                options.append("y|");
                options.append(ophtml);
            }
        }

        // Unlike the disk format, the web format sends the resolved URL and then, encoded, the
        // unresolved m_url.
        return "v2|" + 12 + "|" + m_id + "|" + m_nTestType + "|" + url + "|" + Util.enc(m_pass == null ? "-" : m_pass)
                + "|" + m_lDelay + "|" + m_nTests + "|" + (m_dburl == null ? "-" : m_dburl)
                + "|" + (m_bTestEnvironment ? "y" : "n") + "|"
                + Util.enc(pluginnames) + "|" + m_nTestSpecId
                + "|" + m_nPrio
                + "|" + Util.enc(m_url == null ? "-" : m_url)
                + "|" + options.toString() + "|";
    }
}
