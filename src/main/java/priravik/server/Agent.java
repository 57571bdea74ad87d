package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One remote agent: its settings and its work order, the ordered list of AgentTest it runs. Agents
 * keeps one line per agent in agents.db, written by toString and read back by fromString.
 * toWebString gives the work order in the single line that the agent program reads from the
 * tasks= line of /myspeed/rta/tasks (read by priravik.rta.Agent.setWorkOrder):
 *
 * <pre>
 * wo1,enc(agent name),granted,required,item,item,...
 * item = delayBeforeTestMs:enc(test line)
 * </pre>
 *
 * enc is Util.enc, which the agent reverses with U.base64Decode. A test line of type 1, 2 or 5 is
 * AgentTest.toWebString (read by the agent's AgentTest.fromString); a disconnect (3) or wait (4)
 * step, which has no plugins, is its AgentTest.toDiskString (the agent reads its type and delay).
 * The agent's own tests come first in their order, then the instance's on-demand tests, then the
 * disconnect steps. granted is the number of CAT licences the server grants the instance,
 * required the number it needs; the agent counts itself unlicensed when granted is below
 * required.
 */
public class Agent {

    private String m_id;
    private String m_name;
    private boolean m_bVisibleToApplet;
    private boolean m_bInstallService;
    private int m_nConnectInterval = 180;
    private boolean m_bContinuous;

    // the work order, in order
    private Vector m_tests = new Vector();

    // test id -> Long, the wait in ms before that test starts
    private Hashtable m_delays = new Hashtable();

    /**
     * Reads a line written by toString: comma-separated key=value pairs, strings through
     * Util.enc. A file of version 1 (without the "v=2" header) is read the same way. Returns null
     * when the line has no id or does not parse.
     */
    public static Agent fromString(String s, int version) {
        try {
            Agent a = new Agent();
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int nEqPos = token.indexOf('=');
                if (nEqPos <= 0) {
                    continue;
                }
                String key = token.substring(0, nEqPos);
                String val = token.substring(nEqPos + 1);

                if (key.equals("id")) {
                    a.m_id = val;
                } else if (key.equals("fname")) {
                    a.m_name = "-".equals(val) ? null : Util.dec(val);
                } else if (key.equals("appletvis")) {
                    a.m_bVisibleToApplet = "y".equals(val);
                } else if (key.equals("service")) {
                    a.m_bInstallService = "y".equals(val);
                } else if (key.equals("interval")) {
                    a.m_nConnectInterval = Integer.parseInt(val);
                } else if (key.equals("continuous")) {
                    a.m_bContinuous = "y".equals(val);
                } else if (key.equals("test")) {
                    // the name is written before the tests, so an old-format test line can use it
                    AgentTest t = AgentTest.fromString(a, Util.dec(val));
                    if (t != null) {
                        a.m_tests.addElement(t);
                    }
                } else if (key.equals("delay")) {
                    int i = val.indexOf(':');
                    a.m_delays.put(val.substring(0, i), new Long(Long.parseLong(val.substring(i + 1))));
                }
            }
            return a.m_id == null ? null : a;
        } catch (Exception e) {
            System.out.println("Error reading agent '" + s + "': " + e);
            return null;
        }
    }

    private Agent() {
    }

    public Agent(String id, String name, boolean visibleToApplet, boolean installService,
            int connectInterval, boolean continuous) {
        m_id = id;
        m_name = name;
        m_bVisibleToApplet = visibleToApplet;
        m_bInstallService = installService;
        m_nConnectInterval = connectInterval;
        m_bContinuous = continuous;
    }

    /**
     * The agents.db line. Only the waits of the agent's own tests are kept.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id=").append(m_id);
        sb.append(",fname=").append(m_name == null ? "-" : Util.enc(m_name));
        sb.append(",appletvis=").append(m_bVisibleToApplet ? "y" : "n");
        sb.append(",service=").append(m_bInstallService ? "y" : "n");
        sb.append(",interval=").append(m_nConnectInterval);
        sb.append(",continuous=").append(m_bContinuous ? "y" : "n");
        AgentTest[] tests = getTests();
        for (int i = 0; i < tests.length; i++) {
            sb.append(",test=").append(Util.enc(tests[i].toDiskString()));
            long delay = getDelayBeforeTest(tests[i].getTestId());
            if (delay > 0) {
                sb.append(",delay=").append(tests[i].getTestId()).append(':').append(delay);
            }
        }
        return sb.toString();
    }

    public String getAgentId() {
        return m_id;
    }

    public String getFriendlyName() {
        return m_name;
    }

    /**
     * An empty or null name leaves the name as it was.
     */
    public void setFriendlyName(String name) {
        if (name != null && name.length() > 0) {
            m_name = name;
        }
    }

    public boolean isVisibleToApplet() {
        return m_bVisibleToApplet;
    }

    public void setVisibleToApplet(boolean b) {
        m_bVisibleToApplet = b;
    }

    public boolean isInstallService() {
        return m_bInstallService;
    }

    public void setInstallService(boolean b) {
        m_bInstallService = b;
    }

    /**
     * Seconds between two polls of the agent.
     */
    public int getConnectInterval() {
        return m_nConnectInterval;
    }

    public void setConnectInterval(int seconds) {
        m_nConnectInterval = seconds;
    }

    /**
     * True: the agent runs continuous tests (types 1 and 5); false: a task list (types 2, 3, 4).
     */
    public boolean isContinuous() {
        return m_bContinuous;
    }

    public void setContinuous(boolean b) {
        m_bContinuous = b;
    }

    public boolean isAppletAgent() {
        return Agents.APPLET_AGENT_ID.equals(m_id);
    }

    /**
     * The tests in order; never null.
     */
    public AgentTest[] getTests() {
        synchronized (m_tests) {
            AgentTest[] a = new AgentTest[m_tests.size()];
            m_tests.copyInto(a);
            return a;
        }
    }

    public AgentTest getTest(String testId) {
        AgentTest[] tests = getTests();
        for (int i = 0; testId != null && i < tests.length; i++) {
            if (testId.equals(tests[i].getTestId())) {
                return tests[i];
            }
        }
        return null;
    }

    /**
     * Adds a new test of the given type and test spec at the end of the work order.
     */
    public AgentTest createTest(int type, int testSpecId) {
        AgentTest t = new AgentTest(Util.makeNewId(), type, 5, testSpecId);
        m_tests.addElement(t);
        return t;
    }

    public void deleteTest(String testId) {
        AgentTest t = getTest(testId);
        if (t != null) {
            m_tests.removeElement(t);
        }
        if (testId != null) {
            m_delays.remove(testId);
        }
    }

    /**
     * The wait in ms before the test starts, 0 when none is set.
     */
    public long getDelayBeforeTest(String testId) {
        Long l = testId == null ? null : (Long) m_delays.get(testId);
        return l == null ? 0L : l.longValue();
    }

    public void setDelayBeforeTest(String testId, long delay) {
        if (delay > 0) {
            m_delays.put(testId, new Long(delay));
        } else {
            m_delays.remove(testId);
        }
    }

    /**
     * The instance name that a download from publishURL gets when it is one of this agent's
     * published pages: the page's fixed name, or "" when the page asks the user for one. Null when
     * the URL is not one of this agent's pages.
     */
    public String getInstanceNameFromURL(String publishURL) {
        Publications pubs = Boot.getPublications(false);
        Publication[] ps = pubs == null || m_id == null ? null : pubs.getPublicationsForRA(m_id);
        String url = stripSlash(publishURL);
        for (int i = 0; url != null && ps != null && i < ps.length; i++) {
            if (url.equals(stripSlash(ps[i].getUrl()))) {
                String sid = ps[i].isRASIDPrompt() ? null : ps[i].getRAFixedSID();
                return sid == null ? "" : sid;
            }
        }
        return null;
    }

    private static String stripSlash(String url) {
        return url != null && url.startsWith("/") ? url.substring(1) : url;
    }

    /**
     * The work order for the instance (see the class comment), one line.
     */
    public String toWebString(String instanceId, int granted) {
        StringBuffer sb = new StringBuffer("wo1,");
        sb.append(Util.enc(m_name == null || m_name.length() == 0 ? "-" : m_name));
        sb.append(',').append(granted).append(',').append(CATLicenses.getNumLicensesRequired(this));

        Vector disconnects = new Vector();
        AgentTest[] tests = getTests();
        for (int i = 0; i < tests.length; i++) {
            if (tests[i].getTestType() == AgentTest.TEST_TYPE_DISCONNECT) {
                disconnects.addElement(tests[i]);
            } else {
                appendWebItem(sb, tests[i]);
            }
        }
        AgentInstance inst = Boot.getAgentInstances(false).getInstance(instanceId);
        if (inst != null) {
            for (Enumeration e = inst.getOnDemandTests().elements(); e.hasMoreElements();) {
                appendWebItem(sb, (AgentTest) e.nextElement());
            }
        }
        for (int i = 0; i < disconnects.size(); i++) {
            appendWebItem(sb, (AgentTest) disconnects.elementAt(i));
        }
        return sb.toString();
    }

    private void appendWebItem(StringBuffer sb, AgentTest t) {
        int type = t.getTestType();
        String line = type == AgentTest.TEST_TYPE_DISCONNECT || type == AgentTest.TEST_TYPE_DELAY ? t.toDiskString()
                : t.toWebString();
        if (line != null) {
            sb.append(',').append(getDelayBeforeTest(t.getTestId())).append(':').append(Util.enc(line));
        }
    }
}
