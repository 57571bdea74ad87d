/*
 * Holds one device record's settings and turns it to and from a single comma-separated line of
 * key=value tokens. fromString parses such a line and toString writes the same keys, so the store
 * in ACTs can keep one record per line. Text fields that may be null are written as "-", and
 * booleans are written as "y" or "n". Any key that starts with a plugin name and a dot goes into
 * the server options table. getServerOptions can lay that table over each plugin's defaults.
 */
package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ACT {
    /**
     * Status codes kept in m_nStatus and written as the "status=" number; UNREGISTERED (-1) stays
     * for a record whose line had no status key.
     */
    public static final int STATUS_REJECTED = 0;
    public static final int STATUS_PERMITTED = 1;
    public static final int STATUS_REJECTEDFOREVER = 2;
    public static final int STATUS_UNREGISTERED = -1;

    private String m_id;
    private String m_iname;
    private String m_fname;
    private int m_nStatus = STATUS_UNREGISTERED;
    private String m_agentId;
    private String m_instanceId;

    /**
     * These defaults survive when a parsed line lacks the key: windows 65535, MTU 1492, test delay
     * 8, max test delay 300.
     */
    private int m_nTXWindow = 65535;
    private int m_nRXWindow = 65535;
    private int m_nMTU = 1492;
    private boolean m_bNegotiateMTU;
    private int m_nTestDelay = 8;
    private int m_nMaxTestDelay = 300;
    private boolean m_bNetMonitor;

    private String m_ip;

    private long m_lLastConnect;

    private boolean m_bNQC;

    /**
     * -1 means the current firmware is not known; isServerCapable compares against 0x03000000, so
     * -1 fails that test.
     */
    private int m_nCurrentFirmware = -1;
    private int m_nTargetFirmware = 0; // 0 = latest

    private String m_group;

    private String m_hbssConfig;

    private boolean m_bServer;
    /**
     * Plugin-prefixed option names such as "web.port" mapped to string values.
     */
    private Hashtable m_serverOptions;

    /**
     * Returns null when no "id" key is present, or when any exception is thrown (for example a
     * non-numeric "status" value), after printing the line and the stack trace. Tokens with no '='
     * or with '=' first are ignored, as are unknown keys without a plugin prefix.
     */
    public static ACT fromString(String s) {
        try {
            // The plugin list is fetched before parsing so each key can be checked against plugin
            // names; a failure here also makes the whole call return null.
            IPlugin[] plugins = Boot.getPlugins().getPlugins();

            ACT a = new ACT();

            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Only the first '=' splits, so a value keeps any later '=': token "a=b=c" gives
                // key "a" and value "b=c".
                int nEqPos = token.indexOf('=');
                if (nEqPos > 0) {
                    String key = token.substring(0, nEqPos);
                    String val = token.substring(nEqPos + 1);

                    if (key.equals("id")) {
                        a.m_id = val;
                    } else if (key.equals("friendlyname")
                            || key.equals("fname")) {
                        // "-" stands for null, and other text goes through Util.dec to match the
                        // Util.enc in toString. Both "friendlyname" and "fname" fill this field,
                        // but toString writes only "fname".
                        a.m_fname = "-".equals(val) ? null : Util.dec(val);
                    } else if (key.equals("iname")) {
                        a.m_iname = "-".equals(val) ? null : Util.dec(val);
                    } else if (key.equals("group")) {
                        a.m_group = "-".equals(val) ? null : Util.dec(val);
                    } else if (key.equals("ip")) {
                        // The IP is stored without decoding, just as toString writes it without
                        // encoding.
                        a.m_ip = "-".equals(val) ? null : val;
                    } else if (key.equals("status")) {
                        a.m_nStatus = Integer.parseInt(val);
                    } else if (key.equals("rtaid")) {
                        a.m_agentId = "-".equals(val) ? null : val;
                    } else if (key.equals("instanceid")) {
                        a.m_instanceId = "-".equals(val) ? null : val;
                    } else if (key.equals("txwin")) {
                        a.m_nTXWindow = Integer.parseInt(val);
                    } else if (key.equals("rxwin")) {
                        a.m_nRXWindow = Integer.parseInt(val);
                    } else if (key.equals("mtu")) {
                        a.m_nMTU = Integer.parseInt(val);
                    } else if (key.equals("negotiatemtu")) {
                        // Only the exact value "y" gives true; "n", "Y" or anything else gives
                        // false.
                        a.m_bNegotiateMTU = "y".equals(val);
                    } else if (key.equals("testdelay")) {
                        a.m_nTestDelay = Integer.parseInt(val);
                    } else if (key.equals("maxtestdelay")) {
                        a.m_nMaxTestDelay = Integer.parseInt(val);
                    } else if (key.equals("netmonitor")) {
                        a.m_bNetMonitor = "y".equals(val);
                    } else if (key.equals("nqc")) {
                        a.m_bNQC = "y".equals(val);
                    } else if (key.equals("curfirmware")) {
                        a.m_nCurrentFirmware = Integer.parseInt(val);
                    } else if (key.equals("tgtfirmware")) {
                        a.m_nTargetFirmware = Integer.parseInt(val);
                    } else if (key.equals("lastconnect")) {
                        a.m_lLastConnect = Long.parseLong(val);
                    } else if (key.equals("hbsscfg")) {
                        a.m_hbssConfig = "-".equals(val) ? null : Util.dec(val);
                    } else if (key.equals("server")) {
                        a.m_bServer = "y".equals(val);
                    }

                    // This check runs after the key chain, so a plugin-prefixed key lands in the
                    // options table whatever its suffix; "web.port=80" is stored under "web.port"
                    // when a plugin is named "web".
                    for (int i = 0; i < plugins.length; i++) {
                        if ((plugins[i] != null) && (key.startsWith(plugins[i].getName() + "."))) {
                            a.m_serverOptions.put(key, val);
                        }
                    }
                }
            }
            // A record without an id is discarded, since ACTs keys its table by id.
            if (a.m_id == null) {
                return null;
            } else {
                return a;
            }
        } catch (Exception e) {
            System.out.println("Cannot create ACT from line: " + s);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Defaults for parsed records: MTU negotiation and network monitoring on, server off.
     */
    private ACT() {
        m_bNegotiateMTU = true;
        m_bNetMonitor = true;
        m_bServer = false;
        m_serverOptions = new Hashtable();
    }

    /**
     * A record that is not NQC starts with the server enabled; an NQC record starts with it
     * disabled.
     */
    public ACT(String id, boolean bNQC) {
        this();
        m_bServer = !bNQC;
        m_bNQC = bNQC;
        m_id = id;
        m_serverOptions = new Hashtable();
    }

    public String getId() {
        return m_id;
    }

    public String getName() {
        return m_fname;
    }

    public void setName(String s) {
        m_fname = s;
    }

    public boolean setInternalName(String s) {
        // Returns whether the value changed, with two nulls counted as equal: null to "x" gives
        // true, "x" to "x" gives false.
        boolean b = (m_iname == null ? s != null : !m_iname.equals(s));
        m_iname = s;
        return b;
    }

    public boolean isServerCapable() {
      return (getCurrentFirmwareRelease() >= 0x03000000 || isNetQCheck());
    }

    public String getInternalName() {
        return m_iname;
    }

    public String getIP() {
        return m_ip;
    }

    public boolean setIP(String ip) {
        boolean b = (m_ip == null ? ip != null : !m_ip.equals(ip));
        m_ip = ip;
        return b;
    }

    public String getGroup() {
        return m_group;
    }

    public void setGroup(String s) {
        m_group = s;
    }

    public void setCurrentFirmwareRelease(int i) {
        m_nCurrentFirmware = i;
    }

    public int getCurrentFirmwareRelease() {
        return m_nCurrentFirmware;
    }

    public void setTargetFirmwareRelease(int i) {
        m_nTargetFirmware = i;
    }

    public int getTargetFirmwareRelease() {
        return m_nTargetFirmware;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public void setStatus(int i) {
        m_nStatus = i;
    }

    public boolean isNetQCheck() {
        return m_bNQC;
    }

    public void setNetQCheck(boolean b) {
        m_bNQC = b;
    }

    public String getAgentId() {
        return m_agentId;
    }

    public void setAgentId(String s) {
        m_agentId = s;
    }

    public String getInstanceId() {
        return m_instanceId;
    }

    public void setInstanceId(String s) {
        m_instanceId = s;
    }

    public int getMTU() {
        return m_nMTU;
    }

    public void setMTU(int i) {
        m_nMTU = i;
    }

    public boolean isNegotiateMTU() {
        return m_bNegotiateMTU;
    }

    public void setNegotiateMTU(boolean b) {
        m_bNegotiateMTU = b;
    }

    public int getTestDelay() {
        return m_nTestDelay;
    }

    public void setTestDelay(int i) {
        m_nTestDelay = i;
    }

    public int getMaxTestDelay() {
        return m_nMaxTestDelay;
    }

    public void setMaxTestDelay(int i) {
        m_nMaxTestDelay = i;
    }

    public boolean isMonitorNet() {
        return m_bNetMonitor;
    }

    public void setMonitorNet(boolean b) {
        m_bNetMonitor = b;
    }

    public int getRXWindow() {
        return m_nRXWindow;
    }

    public void setRXWindow(int i) {
        m_nRXWindow = i;
    }

    public int getTXWindow() {
        return m_nTXWindow;
    }

    public void setTXWindow(int i) {
        m_nTXWindow = i;
    }

    public String getHBSSConfigName() {
        return m_hbssConfig;
    }

    public void setHBSSConfigName(String s) {
        m_hbssConfig = s;
    }

    public boolean isServerEnabled() {
        return m_bServer;
    }

    public void setServerEnabled(boolean b) {
        m_bServer = b;
    }

    public String getServerOption(String key) {
        // Gives null for a key never set on this record; plugin defaults are not consulted here,
        // only in getServerOptions(true).
        return (m_serverOptions == null ? null : (String) m_serverOptions.get(key));
    }

    /**
     * With false it returns the record's own table, so a caller's changes to it change this
     * record. With true it builds a new table of plugin defaults overlaid by this record's values.
     */
    public Hashtable getServerOptions(boolean bIncludeUnspecified) {
        if (!bIncludeUnspecified) {
            return m_serverOptions;
        } else {
            Hashtable h = new Hashtable();
            // If fetching plugins fails, plugins stays null and the result holds only this
            // record's own options.
            IPlugin[] plugins = null;
            try {
                plugins = Boot.getPlugins().getPlugins();
            } catch (Exception e) {
            }

            for (int i = 0; ((plugins != null) && (i < plugins.length)); i++) {
                // The options are read as two parallel rows: row 0 holds names and row 1 holds
                // default values; a pair with null on either side is skipped.
                Object[][] os = plugins[i].getMSSOptions();
                String pluginName = plugins[i].getName();
                for (int j = 0; ((os != null) && (j < os[0].length)); j++) {
                    if ((os[0][j] != null) && (os[1][j] != null)) {
                        String s = (String) os[0][j];
                        // A name that already carries the prefix is kept; otherwise plugin "web"
                        // and option "port" give "web.port".
                        String key = s.startsWith(pluginName + ".") ? s : (pluginName + "." + s);
                        h.put(key, os[1][j].toString());
                    }
                }
            }
            // Copied after the defaults so that stored values replace them.
            Enumeration e = m_serverOptions.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                h.put(key, (String) m_serverOptions.get(key));
            }

            return h;
        }
    }

    public void setServerOption(String key, String val) {
        m_serverOptions.put(key, val);
    }

    public long getLastConnect() {
        // A time more than 600000 ms (ten minutes) old is cleared to 0 and 0 is returned. Reading
        // therefore changes the stored value and what toString writes next.
        if (System.currentTimeMillis() - m_lLastConnect > 600000) {
            m_lLastConnect = 0;
        }
        return m_lLastConnect;
    }

    public void connected() {
        m_lLastConnect = System.currentTimeMillis();
    }

    public boolean haveServerLicense() {
        // Devices that are not NQC always count as licensed; NQC devices ask the license list with
        // this record's id.
        return (!m_bNQC ? true : Boot.getNetQCheckLicenses().isIDPermitted(true, m_id));
    }

    /**
     * Writes the keys in a fixed order, with null text as "-", booleans as "y"/"n" and the name,
     * internal name, group and HBSS fields passed through Util.enc. The server options are
     * appended last with the same "," and "=" separators.
     */
    public String toString() {
        return ("id=" + m_id + ",") + ("fname=" + (m_fname == null ? "-" : Util.enc(m_fname)) + ",") + ("group=" + (m_group == null ? "-" : Util.enc(m_group)) + ",") + ("ip=" + (m_ip == null ? "-" : m_ip) + ",") + ("status=" + m_nStatus + ",") + ("rtaid=" + (m_agentId == null ? "-" : m_agentId) + ",")
                + ("instanceid=" + (m_instanceId == null ? "-" : m_instanceId) + ",") + ("txwin=" + m_nTXWindow + ",") + ("rxwin=" + m_nRXWindow + ",") + ("mtu=" + m_nMTU + ",") + ("negotiatemtu=" + (m_bNegotiateMTU ? "y" : "n") + ",")
                + ("testdelay=" + m_nTestDelay + ",") + ("maxtestdelay=" + m_nMaxTestDelay + ",") + ("netmonitor=" + (m_bNetMonitor ? "y" : "n") + ",") + ("nqc=" + (m_bNQC ? "y" : "n") + ",") + ("curfirmware=" + m_nCurrentFirmware + ",")
                + ("tgtfirmware=" + m_nTargetFirmware + ",") + ("lastconnect=" + m_lLastConnect + ",") + ("iname=" + (m_iname == null ? "-" : Util.enc(m_iname)) + ",") + ("hbsscfg=" + (m_hbssConfig == null ? "-" : Util.enc(m_hbssConfig)) + ",")
                + ("server=" + (m_bServer ? "y" : "n") + ",") + (Util.hashTableToString(m_serverOptions, ",", "="));
    }
}
