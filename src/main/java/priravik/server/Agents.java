package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Agents object containing various agents.
 */
public class Agents extends ISharedConfig {

    private static final File AGENTSFILE = new File(Boot.storageDir(), "agents.db");
    public static final File RTABINARYFILE = new File(Boot.dataDir(), "rta.bin");
    /**
     * Fixed id, so every call to getAppletAgent finds the same agent.
     */
    public static final String APPLET_AGENT_ID = "1000000000";

    // binary version - cached for speed
    private int m_nVersion = -1;
    /**
     * A time of 0 forces the first getBinaryVersion call to read the file.
     */
    private long m_lVersionTime = 0;

    // various agents, key is id
    private Hashtable m_agents;

    /**
     * Creates an Agents object by loading agents from disk.
     */
    public Agents() {
        load();
    }

    public void init() {
        // add it as a shared file
        Boot.getSharedConfig().addHook(AGENTSFILE, this, Machine.MIRROR_FILES);
    }

    @Override
    public boolean updateConfig() {
        load();
        return true;
    }

    /**
     * Writes a "v=2" header, then one line per agent. The shared config update is posted first,
     * and the local file is written only if that returns null.
     */
    @Override
    public String doSave() {
        StringBuffer strbufActiveAgents = new StringBuffer();
        if (m_agents != null) {

            // active agents
            strbufActiveAgents.append("v=2\n");
            // add agents
            for (Enumeration e = m_agents.elements(); e.hasMoreElements();) {
                Agent agent = (Agent) e.nextElement();
                strbufActiveAgents.append(agent.toString()).append("\n");
            }
        }

        // write file
        FileWriter fw = null;
        try {
            String content = strbufActiveAgents.toString();
            String error = Boot.getSharedConfig().postUpdate(AGENTSFILE, content, FileChangeSpec.TYPE_ASCII);
            if (error == null) {
                // write to disk
                synchronized (AGENTSFILE) {
                    fw = new FileWriter(AGENTSFILE);
                    fw.write(content);
                    fw.close();
                }
            }

            return error;
        } catch (Exception e) {
            e.printStackTrace();
            return "error:" + e;
        } finally {
            try {
                fw.close();
            } catch (Exception e) {
            }
        }
    }

    public void load() {
        Hashtable tmp = new Hashtable();
        String[] lines = null;

        // load file
        synchronized (AGENTSFILE) {
            lines = IO.readFileLines(AGENTSFILE.toString());
        }

        // check the version
        int version = 1;
        // A file whose first line isn't "v=N", or has a value that won't parse, is treated as
        // version 1. It has no header, so parsing starts at line 0. If no lines are read, the map
        // ends up empty.
        if (lines != null && lines.length > 0 && lines[0].startsWith("v=")) {
            try {
                version = Integer.parseInt(lines[0].substring(2));
            } catch (Exception e) {
            }
        }

        for (int i = version == 1 ? 0 : 1; lines != null && i < lines.length; i++) {
            Agent agent = Agent.fromString(lines[i], version);
            if (agent != null) {
                // For a duplicate id, the later line replaces the earlier one.
                tmp.put(agent.getAgentId(), agent);
            }
        }

        // reassign if read was ok so far
        m_agents = tmp;
    }

    /**
     * Get a specific agent.
     *
     * @param agentId The id of the agent
     * @return An Agent object, or null if non exists
     */
    public Agent getAgent(String agentId) {
        return m_agents == null ? null : (Agent) m_agents.get(agentId);
    }

    /**
     * Get all agents.
     *
     * @return Agent[]
     */
    public Agent[] getAgents() {
        if (m_agents == null) {
            return null;
        }

        Agent[] agents = new Agent[m_agents.size()];
        Enumeration en = m_agents.elements();
        for (int i = 0; i < agents.length && en.hasMoreElements(); i++) {
            agents[i] = (Agent) en.nextElement();
        }
        return agents;
    }

    /**
     * Get or create the applet agent. A newly created one has its tests removed.
     *
     * @return Agent
     */
    public Agent getAppletAgent() {
        Agent a = getAgent(APPLET_AGENT_ID);

        // Any tests the new agent was created with are removed before it is saved, so the applet
        // agent starts with none.
        if (a == null) {
            // create agent
            a = createAgent("Applet", APPLET_AGENT_ID, true, false, 15, false);
            // remove tests
            AgentTest[] tsts = a.getTests();
            for (int i = 0; tsts != null && i < tsts.length; i++) {
                // remove test
                a.deleteTest(tsts[i].getTestId());
            }

            a.setVisibleToApplet(true);

            // save
            save(null, null, null, 1);
        }

        return a;
    }

    /**
     * Get local agent, create it if it doesn't exist and create = true.
     *
     * @param create boolean
     * @return Agent
     */
    public Agent getLocalAgent(boolean create) {
        // The local agent's id is kept in the global settings, not in this file.
        GlobalSettings gs = Boot.getGlobalSettings(false);
        String localId = gs.getLocalAgentRTAId();
        Agent a = localId == null ? null : getAgent(localId);
        if (create && a == null) {
            // create the agent once
            a = createAgent("Local Tasks", null, false, true, 60, true);
            if (a != null) {
                // set up global settings
                gs = Boot.getGlobalSettings(true);
                gs.setLocalAgentRTAId(a.getAgentId());
                gs.save(null, null, null, 1);
            }
            save(null, null, null, 1);
        }
        return a;
    }

    /**
     * Get agent associated with given publish URL, or null.
     *
     * @return Agent
     */
    public Agent getAgentFromPublishURL(String publishURL) {
        // Returns the first agent that recognizes the URL. Hashtable order is not fixed, so if
        // several match, which one is returned is not defined.
        for (Enumeration e = m_agents.elements(); e.hasMoreElements();) {
            Agent agent = (Agent) e.nextElement();
            if (agent.getInstanceNameFromURL(publishURL) != null) {
                return agent;
            }
        }
        return null;
    }

    /**
     * A null id gets a new one. An existing id replaces the agent stored under it.
     */
    public Agent createAgent(String title, String id, boolean visibleToApplet,
            boolean installService, int connectInterval,
            boolean continuous) {

        if (id == null) {
            id = Util.makeNewId();
        }

        Agent a = new Agent(id, title, visibleToApplet, installService, connectInterval, continuous);
        m_agents.put(id, a);

        // no new file save here, done by calling function

        return a;
    }

    /**
     * Instances of the agent are removed from the writable instance list, which is saved only if
     * some were removed. The agent list itself is not saved here.
     */
    public void deleteAgent(String agentId) {
        m_agents.remove(agentId);

        // also delete all instances of this agent
        AgentInstances ai = Boot.getAgentInstances(true);
        if (ai.deleteInstancesOf(agentId)) {
            ai.save(null, null, null, 1);
        }
    }

    public int getBinaryVersion() {
        // if the cached version is older than 30 seconds, read it again
        if (System.currentTimeMillis() > m_lVersionTime + (30 * 1000)) {
            // read file
            byte[] data = IO.readFile(RTABINARYFILE.toString());
            // Decoded with the platform default charset.
            String filestr = data == null ? null : new String(data);
            // The version sits between "XXXX" and "YYYY" markers, such as "XXXX0042YYYY" for 42.
            // The search works back from the end of the file, so the last valid marker wins.
            int start = data == null ? -1 : data.length;
            // version is stored as XXXXnnnnYYYY, search backwards
            while ((start = filestr == null ? -1 : filestr.lastIndexOf("YYYY", start)) > 0) {
                if (start > 8 && filestr.substring(start - 8, start - 4).equals("XXXX")) {
                    try {
                        m_nVersion = Integer.parseInt(filestr.substring(start - 4, start));
                        // The cache time is set only on success, so a file without a marker is
                        // read again on every call, and the previous value (or -1) is returned.
                        m_lVersionTime = System.currentTimeMillis();
                        break;
                    } catch (Exception e) {
                    }
                }
                // Keeps searching earlier in the file. A "YYYY" at index 0 ends the search.
                start -= 4;
            }
        }

        return m_nVersion;
    }
}
