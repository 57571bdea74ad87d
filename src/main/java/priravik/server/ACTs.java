/*
 * Keeps all device records in memory keyed by id, along with a list of group names, and stores
 * them in acts.db under the storage directory. The constructor loads the file, and updateConfig
 * reloads it. load and doSave both hold SharedConfig.SETTINGS_LOCK. The file holds a "g=" line of
 * comma-separated groups, a "t=" write time and one "a=" line per record, and lines starting with
 * "#" are skipped. It also finds the newest firmware file per major version, caching the scan for
 * five minutes.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ACTs extends ISharedConfig {
    private static final File ACTS_FILE = new File(Boot.storageDir(), "acts.db");

    /**
     * Static time of this process's last save; load compares it with the file's "t=" line to log a
     * warning when the file was written by something else.
     */
    private static long g_lLastActsWrite = 0;

    private Hashtable m_acts;

    private String[] m_groups;

    /**
     * Maps a 16-bit major number to the highest release found for it; null forces a rescan of the
     * firmware directory.
     */
    private Hashtable m_nLatestFirmwares;
    private long m_lNextFirmwareSearch;

    public ACTs() {
        m_acts = new Hashtable();
        m_groups = new String[0];
        load();
    }

    public void init() {
        // Registers acts.db and this object with the shared configuration under
        // Machine.MIRROR_FILES.
        Boot.getSharedConfig().addHook(ACTS_FILE, this, Machine.MIRROR_FILES);
    }

    /**
     * Commas are replaced because doSave joins groups with commas and loadGroups splits on them,
     * so a comma would turn one group into two. Duplicates are found ignoring case, so "Lab" is
     * not added when "lab" exists; a new name grows the array by one copy.
     */
    public void addGroup(String s) {
        // Replace commas with spaces
        s = s.replace(',', ' ');

        // Check if the group is in the list already
        boolean bAppend = true;
        for (int i = 0; ((m_groups != null) && (i < m_groups.length)); i++) {
            if (s.equalsIgnoreCase(m_groups[i])) {
                bAppend = false;
            }
        }
        if (bAppend) {
            String[] groups = new String[m_groups.length + 1];
            System.arraycopy(m_groups, 0, groups, 0, m_groups.length);
            groups[m_groups.length] = s;
            m_groups = groups;
        }
    }

    /**
     * Unlike addGroup, matching here is case-sensitive, and every equal entry is removed.
     */
    public void removeGroup(String s) {
        Vector v = new Vector();
        for (int i = 0; ((m_groups != null) && (i < m_groups.length)); i++) {
            if (!s.equals(m_groups[i])) {
                v.addElement(m_groups[i]);
            }
        }
        m_groups = (String[]) Util.renderVector(v, String.class);
    }

    public String[] getGroups() {
        return m_groups;
    }

    /**
     * Lists only the subdirectory names of the NQC or HBSS web directory; plain files are skipped,
     * and a missing directory yields no names.
     */
    public String[] getHBSSConfigNames(boolean bNQC) {
        Vector v = new Vector();
        File config = (bNQC ? Boot.nqcWWWDir() : Boot.hbssWWWDir());
        String[] names = (config == null ? null : config.list());
        for (int i = 0; ((names != null) && (i < names.length)); i++) {
            if ((new File(config, names[i])).isDirectory()) {
                v.addElement(names[i]);
            }
        }
        return (String[]) Util.renderVector(v, String.class);
    }

    /**
     * The array follows the table's enumeration order, not the order records were added.
     */
    public ACT[] getACTs() {
        Vector v = new Vector();
        Enumeration e = m_acts.elements();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        return (ACT[]) Util.renderVector(v, ACT.class);
    }

    public ACT getACT(String sId) {
        return (ACT) m_acts.get(sId);
    }

    /**
     * Replaces any record with the same id; the change reaches the file only on a later save.
     */
    public ACT createACT(String sId, boolean bNQC) {
        ACT a = new ACT(sId, bNQC);
        m_acts.put(sId, a);
        return a;
    }

    /**
     * Synchronized so that one thread's rebuild of the cache cannot interleave with another
     * thread's read of it.
     */
    public synchronized int getLatestFirmwareRelease(int nMajor) {
        if (m_lNextFirmwareSearch < System.currentTimeMillis()) {
            m_nLatestFirmwares = null;
        }

        if (m_nLatestFirmwares == null) {
            m_nLatestFirmwares = new Hashtable();
            String[] bfx = Boot.actFirmwareDir().list();
            for (int i = 0; ((bfx != null) && (i < bfx.length)); i++) {
                if (bfx[i].endsWith(".bfx")) {
                    int nFW = -1;
                    try {
                        // The name without ".bfx" is parsed as hex; unparseable names stay -1 and,
                        // like zero, are skipped.
                        nFW = Integer.parseInt(bfx[i].substring(0, bfx[i].length() - 4), 16);
                    } catch (Exception e) {
                    }
                    if (nFW > 0) {
                        // The top 16 bits are the major key: "3010204.bfx" gives 0x03010204 and
                        // major 0x0301, kept only if greater than the stored release for 0x0301.
                        int nNum = ((nFW >> 16) & 0xffff);
                        Integer nLatest = (Integer) m_nLatestFirmwares.get(new Integer(nNum));
                        if ((nLatest == null) || (nLatest.intValue() < nFW)) {
                            m_nLatestFirmwares.put(new Integer(nNum), new Integer(nFW));
                        }
                    }
                }
            }

            // The next call after five minutes rebuilds the cache, picking up added or removed
            // files.
            m_lNextFirmwareSearch = System.currentTimeMillis() + 5 * 60 * 1000L;
        }

        Integer nL = (Integer) m_nLatestFirmwares.get(new Integer(nMajor));
        // 0 when no file exists for that major.
        return (nL == null ? 0 : nL.intValue());
    }

    /**
     * 0 asks for the newest release of major 0x100, and a release with its low 16 bits zero asks
     * for the newest in its major: 0x03010000 resolves to the highest 0x0301xxxx file. It returns
     * null when the file is absent or is a directory.
     */
    public File getFirmwareReleaseFile(int nRelease) {
        if (nRelease == 0) {
            nRelease = getLatestFirmwareRelease(0x100);
        } else if ((nRelease & 0xffff) == 0) {
            nRelease = getLatestFirmwareRelease((nRelease >> 16) & 0xffff);
        }

        // The name is the release in lower-case hex with no leading zeros, so 0x03010204 becomes
        // "3010204.bfx".
        File f = new File(Boot.actFirmwareDir(), Integer.toString(nRelease, 16) + ".bfx");
        return (f.exists() && !f.isDirectory() ? f : null);
    }

    public static String firmwareIntToString(int i) {
        return (((i >> 24) & 0xff) + "." + ((i >> 16) & 0xff) + "." + ((i >> 8) & 0xff) + "." + ((i >> 0) & 0xff));
    }

    /**
     * Records go into a fresh table that replaces m_acts only at the end, so a missing or failing
     * file leaves an empty set rather than a partial mix with old records. Lines with other
     * prefixes are ignored.
     */
    private void load() {
        synchronized (SharedConfig.SETTINGS_LOCK) {
            Hashtable acts = new Hashtable();
            boolean bGroups = false;

            BufferedReader br = null;
            try {
                long lTime = System.currentTimeMillis();
                br = new BufferedReader(new FileReader(ACTS_FILE));
                int i = 0;
                while (true) {
                    String line;
                    if ((line = br.readLine()) == null) {
                        break;
                    }

                    if (line.startsWith("#")) {
                        continue;
                    }

                    if (line.startsWith("a=")) {
                        // An unparseable line is logged and skipped, and a later line with the
                        // same id replaces an earlier one.
                        ACT a = ACT.fromString(line.substring(2));
                        if (a != null) {
                            acts.put(a.getId(), a);
                            i++;
                        } else {
                            Boot.appLog("ERROR: Could not load ACT from line: " + line);
                        }
                    } else if (line.startsWith("t=")) {
                        // Update time
                        if (g_lLastActsWrite > 0) {
                            // The warning appears only after this process has saved at least once
                            // and the stamps differ; an unparseable stamp reads as 0 and is
                            // ignored.
                            long lUpdated = Util.parseLong(line.substring(2), 0);
                            if ((lUpdated > 0) && (lUpdated != g_lLastActsWrite)) {
                                Boot.appLog("Warning, possible interference: File " + ACTS_FILE + " was last written by this process at " + (new Date(g_lLastActsWrite)).toGMTString() + " (" + g_lLastActsWrite
                                        + " ms) yet has a last-modified time of " + (new Date(lUpdated)).toGMTString() + " (" + lUpdated + " ms)");
                            }
                        }
                    } else if (line.startsWith("g=")) {
                        loadGroups(line.substring(2));
                        bGroups = true;
                    }
                }
                Boot.appLog("Loaded " + i + " Access Series Devices from file (" + ACTS_FILE + ") in " + (System.currentTimeMillis() - lTime) + " ms");
            } catch (FileNotFoundException e) {
                Boot.appLog("ACTs " + ACTS_FILE.toString() + " not present");
            } catch (Exception e) {
                Boot.appLog("ERROR loading ACTs file: " + e);
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }

            if (!bGroups) {
                // No groups in the file: take them from the global settings
                loadGroups(Boot.getGlobalSettings(false).getACTGroups());
            }

            m_acts = acts;
        }
    }

    /**
     * Builds the whole text first: the group line with a trailing comma, the "t=" stamp, then one
     * "a=" line per record, all ending in CRLF. It returns the result of postUpdate, or "error:"
     * plus the exception on failure.
     */
    protected String doSave() {
        synchronized (SharedConfig.SETTINGS_LOCK) {
            long lTime = System.currentTimeMillis();

            StringBuffer sb = new StringBuffer();

            sb.append("g=");
            for (int i = 0; ((m_groups != null) && (i < m_groups.length)); i++) {
                sb.append(m_groups[i] + ",");
            }
            sb.append("\r\n");

            Enumeration e = m_acts.elements();
            // The stamp is set before writing so that a later load by this process matches the
            // "t=" line and stays silent.
            g_lLastActsWrite = System.currentTimeMillis();
            sb.append("t=" + g_lLastActsWrite + "\r\n");
            int nCount = 0;
            while (e.hasMoreElements()) {
                ACT a = (ACT) e.nextElement();
                sb.append("a=" + a.toString());
                sb.append("\r\n");
                nCount++;
            }

            FileWriter fw = null;
            try {
                String sVal = sb.toString();
                String s = Boot.getSharedConfig().postUpdate(ACTS_FILE, sVal, FileChangeSpec.TYPE_ASCII);
                // The file is written here only when postUpdate returns null; any other result is
                // handed back to the caller without a local write.
                if (s == null) {
                    fw = new FileWriter(ACTS_FILE);
                    fw.write(sVal);
                }
                Boot.appLog("Saved " + nCount + " Access Series Devices records to file (" + ACTS_FILE + ") in " + (System.currentTimeMillis() - lTime) + " ms");
                return s;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "error:" + ex;
            } finally {
                try {
                    fw.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Rereads the file, replacing the records and groups held in memory; it always returns true.
     */
    public boolean updateConfig() {
        load();
        return true;
    }

    /**
     * Null gives an empty group list, and StringTokenizer skips empty tokens, so the trailing
     * comma written by doSave adds no empty group.
     */
    private void loadGroups(String s) {
        StringTokenizer groups = (s == null ? null : new StringTokenizer(s, ","));
        String[] names = new String[(groups == null ? 0 : groups.countTokens())];
        for (int i = 0; i < names.length; i++) {
            names[i] = groups.nextToken();
        }
        m_groups = names;
    }
}
