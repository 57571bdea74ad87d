package priravik.server;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import com.visualware.crypt.SHA;
import com.visualware.io.IO;

/**
 * One installed copy of an agent: its name, when and from where it last called in, the machine it
 * runs on, the uninstall flag, and the on-demand tests queued for it. AgentInstances keeps one
 * line per instance in instances.db, written by toString and read back by fromString. It also
 * makes the agent's signed info (sig.ini, the keys priravik.rta.Boot.setSignedInfo reads) and the
 * signed agent binary.
 */
public class AgentInstance {

    /** The agent finds its signed info after the last copy of these bytes (priravik.rta.Boot.readSignedInfo). */
    private static final byte[] SIGNED_INFO_MARKER = new byte[]{',','C','W','"',0x17,0x1a,'M','S','[',0x13,'Y',0x36,'@','L','A',0x63};

    private String m_id;
    private String m_rtaId;
    private String m_name;
    private short m_type;
    private long m_lLastConnection;
    private String m_address;
    private String m_machineName;
    private boolean m_bUninstall;

    // on-demand tests (AgentTest), run once each in the order added
    private Vector m_onDemand = new Vector();

    // on-demand test id -> Integer, the runs reported so far
    private Hashtable m_runs = new Hashtable();

    /**
     * Reads a line written by toString: comma-separated key=value pairs, strings through
     * Util.enc. Returns null when the line has no id or does not parse.
     */
    public static AgentInstance fromString(String s) {
        try {
            AgentInstance ai = new AgentInstance(null, null, null, (short) 0);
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
                    ai.m_id = val;
                } else if (key.equals("rtaid")) {
                    ai.m_rtaId = "-".equals(val) ? null : val;
                } else if (key.equals("type")) {
                    ai.m_type = Short.parseShort(val);
                } else if (key.equals("fname")) {
                    ai.m_name = "-".equals(val) ? null : Util.dec(val);
                } else if (key.equals("lastconnect")) {
                    ai.m_lLastConnection = Long.parseLong(val);
                } else if (key.equals("ip")) {
                    ai.m_address = "-".equals(val) ? null : val;
                } else if (key.equals("machine")) {
                    ai.m_machineName = "-".equals(val) ? null : Util.dec(val);
                } else if (key.equals("uninstall")) {
                    ai.m_bUninstall = "y".equals(val);
                } else if (key.equals("ondemand")) {
                    // runs:enc(AgentTest.toDiskString())
                    int i = val.indexOf(':');
                    AgentTest t = AgentTest.fromString(null, Util.dec(val.substring(i + 1)));
                    if (t != null) {
                        ai.m_onDemand.addElement(t);
                        ai.m_runs.put(t.getTestId(), new Integer(Integer.parseInt(val.substring(0, i))));
                    }
                }
            }
            return ai.m_id == null ? null : ai;
        } catch (Exception e) {
            System.out.println("Error reading agent instance '" + s + "': " + e);
            return null;
        }
    }

    public AgentInstance(String id, String rtaId, String name, short type) {
        m_id = id;
        m_rtaId = rtaId;
        m_name = name;
        m_type = type;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id=").append(m_id);
        sb.append(",rtaid=").append(m_rtaId == null ? "-" : m_rtaId);
        sb.append(",type=").append(m_type);
        sb.append(",fname=").append(m_name == null ? "-" : Util.enc(m_name));
        sb.append(",lastconnect=").append(m_lLastConnection);
        sb.append(",ip=").append(m_address == null ? "-" : m_address);
        sb.append(",machine=").append(m_machineName == null ? "-" : Util.enc(m_machineName));
        sb.append(",uninstall=").append(m_bUninstall ? "y" : "n");
        synchronized (m_onDemand) {
            for (Enumeration e = m_onDemand.elements(); e.hasMoreElements();) {
                AgentTest t = (AgentTest) e.nextElement();
                sb.append(",ondemand=").append(getRuns(t.getTestId())).append(':').append(Util.enc(t.toDiskString()));
            }
        }
        return sb.toString();
    }

    public String getInstanceId() {
        return m_id;
    }

    /**
     * The instance id as handed to the web applet (an SHA of the id, so that the applet can name
     * the instance without learning the id that fetches its signature).
     */
    public String getEncodedInstanceId() {
        return SHA.compute(m_id);
    }

    /**
     * The id of the agent this is an instance of.
     */
    public String getRTAId() {
        return m_rtaId;
    }

    public String getFriendlyName() {
        return m_name;
    }

    public void setFriendlyName(String name) {
        m_name = name;
    }

    /**
     * 0: a download of the agent program; 1: an instance registered by name (an agent that asked
     * for its id, or a device).
     */
    public short getType() {
        return m_type;
    }

    public String getMachineName() {
        return m_machineName;
    }

    public void setMachineName(String name) {
        m_machineName = name;
    }

    /**
     * When set, the next poll of the agent is answered "uninstall" and the instance removed.
     */
    public boolean isUninstall() {
        return m_bUninstall;
    }

    public void setUninstall(boolean b) {
        m_bUninstall = b;
    }

    /**
     * Time of the last contact in ms, 0 while not connected.
     */
    public long getLastConnectionTime() {
        return m_lLastConnection;
    }

    /**
     * The address the instance last called in from.
     */
    public String getConnectionAddress() {
        return m_address;
    }

    /**
     * Records a contact from address. bAgent is true when the agent program polled for its work
     * order, false when a device checked in on the instance's behalf; both count as a contact.
     */
    public void connected(String address, boolean bAgent) {
        m_lLastConnection = System.currentTimeMillis();
        m_address = address;
    }

    /**
     * Marks the instance not connected: bTimedOut is true when the server gave up on it, false
     * when the agent logged out. Returns true when it was connected (the list needs saving).
     */
    public boolean disconnected(boolean bTimedOut) {
        if (m_lLastConnection == 0) {
            return false;
        }
        m_lLastConnection = 0;
        return true;
    }

    /**
     * Queues a test to be sent to this instance with its work order; a test of the same id is
     * replaced.
     */
    public void addOnDemandTest(AgentTest test) {
        synchronized (m_onDemand) {
            for (int i = 0; i < m_onDemand.size(); i++) {
                if (((AgentTest) m_onDemand.elementAt(i)).getTestId().equals(test.getTestId())) {
                    m_onDemand.setElementAt(test, i);
                    m_runs.remove(test.getTestId());
                    return;
                }
            }
            m_onDemand.addElement(test);
        }
    }

    /**
     * The queued on-demand tests (AgentTest).
     */
    public Vector getOnDemandTests() {
        return m_onDemand;
    }

    /**
     * The agent reports a result of the work-order test testId. A result of an on-demand test
     * counts as one of its runs, and the test leaves the queue once it has run its number of tests.
     * An interim result for a web applet ticket (the ticket still waiting for its results) is not
     * a run. Returns true when the instance changed.
     */
    public boolean setTestCompleted(String testId) {
        synchronized (m_onDemand) {
            AgentTest t = null;
            for (int i = 0; testId != null && i < m_onDemand.size(); i++) {
                if (testId.equals(((AgentTest) m_onDemand.elementAt(i)).getTestId())) {
                    t = (AgentTest) m_onDemand.elementAt(i);
                }
            }
            if (t == null) {
                return false;
            }
            AppletResultTicket ticket = Boot.getAppletResultTickets().getTicket(testId);
            if (ticket != null && ticket.results == null && ticket.error == null) {
                return false;
            }
            int runs = getRuns(testId) + 1;
            if (runs >= Math.max(1, t.getNumTests())) {
                m_onDemand.removeElement(t);
                m_runs.remove(testId);
            } else {
                m_runs.put(testId, new Integer(runs));
            }
            return true;
        }
    }

    private int getRuns(String testId) {
        Integer n = (Integer) m_runs.get(testId);
        return n == null ? 0 : n.intValue();
    }

    /**
     * Link to the database report of the results this instance posted, which are saved under the
     * name "agent / instance" (quoted: the report's search splits words at spaces).
     */
    public String getDatabaseReportUrl() {
        Agent a = Boot.getAgents(false).getAgent(m_rtaId);
        String agentName = a == null || a.getFriendlyName() == null ? "" : a.getFriendlyName();
        return "/myspeed/db/runtemplate?last=1440&sid="
                + URLEncoder.encode("\"" + agentName + " / " + (m_name == null ? "" : m_name) + "\"");
    }

    /**
     * The signed info of this instance (the agent's sig.ini): key=value lines with its id, the
     * address of this server as the agent reaches it (host, from the request), its name, and its
     * agent's settings. Null when the agent no longer exists.
     */
    public String getExeSignature(String host) {
        Agents agents = Boot.getAgents(false);
        Agent a = m_rtaId == null ? null : agents.getAgent(m_rtaId);
        if (a == null) {
            return null;
        }
        Agent local = agents.getLocalAgent(false);
        boolean onLocalServer = local != null && local.getAgentId().equals(m_rtaId);
        return "instanceid=" + m_id + "\r\n"
                + "serveraddress=" + host + "\r\n"
                + "friendlyname=" + (m_name == null ? "-" : m_name) + "\r\n"
                + "service=" + (a.isInstallService() ? "y" : "n") + "\r\n"
                + "gui=" + (a.isVisibleToApplet() ? "y" : "n") + "\r\n"
                + "onlocalserver=" + (onLocalServer ? "y" : "n") + "\r\n"
                + "connectinterval=" + a.getConnectInterval() + "\r\n";
    }

    /**
     * The agent program (rta.bin in the data folder) with the marker and the signed info appended,
     * where the agent reads them back from its rta.exe. Without rta.bin, the marker and the signed
     * info alone.
     */
    public byte[] getSignedExe(String host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] exe = IO.readFile(Agents.RTABINARYFILE.toString());
            if (exe != null) {
                out.write(exe);
            }
            out.write(SIGNED_INFO_MARKER);
            String sig = getExeSignature(host);
            if (sig != null) {
                out.write(sig.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
