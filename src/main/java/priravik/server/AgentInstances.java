/*
 * Keeps an in-memory table of agent instances keyed by instance id, read from instances.db in the
 * storage directory and rebuilt from it whenever the shared config calls updateConfig after init
 * has registered the hook. createInstance and the delete methods change only the table; the
 * inherited save path reaches doSave, which writes one line per instance. updateConnectedInstances
 * both counts live instances and marks stale ones disconnected, handing the work to the writable
 * copy from Boot when this copy is not writable. Reads and writes of the file lock on the shared
 * File object.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * List of Agent Instances, based on data from DB.
 */
public class AgentInstances extends ISharedConfig {

    private static final File INSTANCESFILE = new File(Boot.storageDir(), "instances.db");

    // internal representation
    private Hashtable m_instances;

    /**
     * Load instances from disk (or cluster).
     */
    public AgentInstances() {
        m_instances = new Hashtable();
        // load assigns a fresh table, so the empty one above only stands until it returns.
        load();
    }

    public void init() {
        // add it as a shared config file
        Boot.getSharedConfig().addHook(INSTANCESFILE, this, Machine.MIRROR_FILES);
    }

    @Override
    public boolean updateConfig() {
        load();
        return true;
    }

    /**
     * Returns null when the agent or URL is null; the new instance lives only in memory until a
     * save.
     */
    public AgentInstance createInstance(Agent a, String publishURL, short type) {
        if (a != null && publishURL != null) {
            String id = Util.makeNewId();
            AgentInstance ai = new AgentInstance(id, a.getAgentId(), publishURL, type);
            m_instances.put(id, ai);
            return ai;
        }
        return null;
    }

    public boolean deleteInstance(String id) {
        if (m_instances.remove(id) != null) {
            return true;
        }
        return false;
    }

    /**
     * A null agentId matches every instance, so it clears the whole table; returns true only if at
     * least one instance was removed.
     */
    public boolean deleteInstancesOf(String agentId) {
        AgentInstance[] ai = getInstancesOf(agentId);
        for (int i = 0; ai != null && i < ai.length; i++) {
            m_instances.remove(ai[i].getInstanceId());
        }
        if (ai != null && ai.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Update the number of connected instances.
     *
     * @return int
     */
    public int updateConnectedInstances() {
        int count = 0;
        // 4 minutes, i.e. 240000 ms, used both as the staleness limit and as the minimum server
        // uptime.
        long interval = 4 * 60 * 1000L;
        PriraVik srv = Boot.getServer();
        // With no server the uptime is 0, so nothing is treated as stale. For example, at 2
        // minutes uptime an instance last seen 5 minutes ago still counts as connected through the
        // else branch.
        long uptime = srv == null ? 0 : srv.getUptime();
        for (Enumeration e = m_instances.elements(); e.hasMoreElements();) {
            // get next
            AgentInstance ai = (AgentInstance) e.nextElement();
            long lastConnection = ai.getLastConnectionTime();
            // update
            if (lastConnection > 0
                    && System.currentTimeMillis() > lastConnection + interval
                    && uptime > interval) {
                // we're writing
                if (isWritable()) {
                    // slightly heavy handed but simple and maybe ok
                    ai.disconnected(true);
                } else {
                    // The writable copy redoes the whole scan, saves with a 30 second argument,
                    // and its count is returned in place of this one.
                    AgentInstances ais = Boot.getAgentInstances(true);
                    count = ais.updateConnectedInstances();
                    // and save
                    ais.save(null, null, null, 30 * 1000);
                    return count;
                }
            } else if (lastConnection > 0) {
                // Stale instances are never counted, including those just marked disconnected in
                // the writable branch.
                count++;
            }
        }

        return count;
    }

    /**
     * Get AgentInstance object, or null, from its id.
     *
     * @param id String
     * @return AgentInstance
     */
    public AgentInstance getInstance(String id) {
        return m_instances == null ? null : (AgentInstance) m_instances.get(id);
    }

    /**
     * Get list of instances per agent id, or all instances if agent id is null.
     *
     * @param agentId String
     * @return AgentInstance[]
     */
    public AgentInstance[] getInstancesOf(String agentId) {
        Vector v = new Vector();
        // A null table yields a null enumeration, which ends the loop at once and gives an empty
        // result.
        for (Enumeration e = m_instances == null ? null : m_instances.elements(); e != null && e.hasMoreElements();) {
            AgentInstance ai = (AgentInstance) e.nextElement();
            if (agentId == null || agentId.equals(ai.getRTAId())) {
                v.addElement(ai);
            }
        }

        return (AgentInstance[]) Util.renderVector(v, AgentInstance.class);
    }

    public AgentInstance[] getAgentInstances() {
        return getInstancesOf(null);
    }

    /**
     * Not a plain getter: it runs the staleness scan and may disconnect and save instances.
     */
    public int getNumConnectedInstances() {
        return updateConnectedInstances();
    }

    public int getNumConnectedInstancesOf(String agentId) {
        int count = 0;
        for (Enumeration e = m_instances == null ? null : m_instances.elements(); e != null && e.hasMoreElements();) {
            AgentInstance ai = (AgentInstance) e.nextElement();
            // Unlike getInstancesOf, agentId must be non-null here, and staleness is not checked.
            if (agentId.equals(ai.getRTAId()) && ai.getLastConnectionTime() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lines starting with # are skipped and lines that AgentInstance.fromString rejects are
     * dropped. Because the catch swallows errors, a missing or unreadable file leaves whatever was
     * parsed so far, possibly an empty table.
     */
    private void load() {
        Hashtable tmp = new Hashtable();
        BufferedReader r = null;

        // load file
        synchronized (INSTANCESFILE) {
            try {
                r = new BufferedReader(new FileReader(INSTANCESFILE));
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }

                    AgentInstance ai = AgentInstance.fromString(line);
                    if (ai != null) {
                        tmp.put(ai.getInstanceId(), ai);
                    }
                }
            } catch (Exception e) {
                System.out.println("Error reading file " + INSTANCESFILE + ": " + e);
                e.printStackTrace();
            } finally {
                try {
                    r.close();
                } catch (Exception e) {
                }
            }
        }

        // Swapping in the finished table means readers never see it half-filled.
        m_instances = tmp;
    }

    /**
     * Save instances to disk.
     *
     * @return String result of the shared config update, or an error string
     */
    @Override
    protected String doSave() {
        StringBuffer buf = new StringBuffer();
        for (Enumeration e = m_instances.elements(); e.hasMoreElements();) {
            AgentInstance ai = (AgentInstance) e.nextElement();
            // Each line must be the form AgentInstance.fromString parses back in load.
            buf.append(ai.toString()).append("\n");
        }

        // write file
        FileWriter fw = null;
        try {
            String content = buf.toString();
            // The local file is written only when the shared config returns no error; any error
            // string is returned unchanged to the caller.
            String error = Boot.getSharedConfig().postUpdate(INSTANCESFILE, content, FileChangeSpec.TYPE_ASCII);
            if (error == null) {
                // write to disk
                synchronized (INSTANCESFILE) {
                    fw = new FileWriter(INSTANCESFILE);
                    fw.write(content);
                    try {
                        fw.close();
                    } catch (Exception e) {
                    }
                }
            }

            return error;
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are reported as a string starting with "error:" rather than thrown.
            return "error:" + e;
        } finally {
            try {
                fw.close();
            } catch (Exception e) {
            }
        }
    }
}
