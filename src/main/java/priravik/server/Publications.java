package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the publications in memory, keyed by publication ID. They are loaded from publications.db
 * and saved by pushing the whole list to the mirror server, and the local file is written only
 * when that push succeeds.
 */
public class Publications extends ISharedConfig
{
	private static final File PUBLICATIONS_FILE = new File(Boot.storageDir(), "publications.db");
	/**
	 * Shared by every instance and created on first use in republishNewPlugins(), so all reloads
	 * poke the same thread.
	 */
	private static RepublishPublicationsThread g_republishThread;
	
	private Hashtable m_publications = new Hashtable();
	
	private Thread m_tCreate;
	private KeyValueLine m_createKVL;
	private String m_createUrl;
	private boolean m_bAddRedirect;
	private volatile boolean m_bCreateComplete;
	private String m_createError;
	private String m_createPubId;
	private File m_createPageFile;
	
	/**
	 * Load the list of publications into memory
	 *
	 */
	public Publications()
	{
		load();
	}
	
	public void init()
	{
		// Runs only the first time the flag is off. Every publication already loaded is marked as
		// published, so no page is generated for it, and then the flag is set so this block never
		// runs again.
		if (!INI.isPublishNewPublications())
		{
			// First time running this upgrade - mark the current publications as already added
			Enumeration e = m_publications == null ? null : m_publications.elements();
			while (e != null && e.hasMoreElements())
				INI.setPublicationPublished(((Publication) e.nextElement()).getPublicationId(), true);
			INI.setPublishNewPublications(true);
		}
		
		// From here on, updateConfig() is called when the publications file changes.
		Boot.getSharedConfig().addHook(PUBLICATIONS_FILE, this, Machine.MIRROR_FILES);
	}
	
	
	/**
	 * Called by auto-sync when changes occur in the publications configuration file - reload the config
	 */
	public boolean updateConfig()
	{
		load();
		
		// Runs after load() so the thread sees the freshly loaded list.
		republishNewPlugins();
		
		return true;
	}
	
	/**
	 * Re-generate any published pages that were added manually by INI installer
	 */
	private static void republishNewPlugins()
	{
		if (INI.isPublishNewPublications())
		{
			// Use a thread so that the pages are created on a separate thread
			if (g_republishThread == null)
				g_republishThread = new RepublishPublicationsThread();
			// Repeated pokes never start a second thread while one is running. They only make the
			// running thread do another pass.
			g_republishThread.poke();
		}
	}
	
	/**
	 * Create a new object representing a publication. This will not yet be active on the server until save() is called.
	 * @return The new publication object
	 */
	public Publication createPublication(String url, String name, int type)
	{
		// Only the in-memory table changes here; the publication reaches the server when save() is
		// called.
		Publication pub = new Publication(Util.makeNewId(), url, name, type);
		m_publications.put(pub.getPublicationId(), pub);
		return pub;
	}
	
	/**
	 * Delete the web page associated with a publication and remove it from the server-hosted list.
	 * The server-hosted settings will be updated when save() is called.
	 */
	public boolean deletePublication(String publicationId)
	{
		boolean ret = false;
		
		// Get the publication and then delete it's associated web page
		Publication pub = publicationId == null ? null : (Publication) m_publications.get(publicationId);
		if (pub != null)
		{
			// The entry is removed from the table even when deleting its page fails, and that
			// failure is what gets returned.
			ret = pub.deletePage();
			m_publications.remove(publicationId);
		}
		
		return ret;
	}
	
	/**
	 * Delete any publications associated with a given URL. This should really never have more than one on a server but
	 * it's here just in case.
	 * @return False if deleting any matching publication failed, otherwise true (also when there were none at that URL)
	 */
	public boolean deletePublicationAtURL(String url)
	{
		boolean ret = true;
		
		// Every match is deleted even after one fails, because &= only records the failure.
		for (Enumeration e = m_publications.keys(); e != null && e.hasMoreElements();)
		{
			String publicationId = (String) e.nextElement();
			String pubUrl = ((Publication) m_publications.get(publicationId)).getUrl();
			if (pubUrl != null && pubUrl.equals(url))
				ret &= deletePublication(publicationId);
		}
		return ret;
	}
	
	/**
	 * Search for and return a publication for a given URL
	 * @return The publication, or null if not found
	 */
	public Publication getPublicationAtURL(String url)
	{
		Enumeration e = m_publications.elements();
		Publication[] pubs = new Publication[m_publications.size()];
		for (int i = 0; i < pubs.length; i++)
		{
			pubs[i] = (Publication) e.nextElement();
			String publicationUrl = pubs[i].getUrl();
			// The match ignores case, so "/Page" and "/page" are the same publication. url must
			// not be null.
			if (publicationUrl != null && publicationUrl.toLowerCase().equals(url.toLowerCase()))
				return pubs[i];
		}
		
		return null;
	}
	
	/**
	 * Return a non broadcasting publication by its ID
	 * @return The non broadcasting publication, null if not found
	 */
	public Publication getPublication(String publicationId)
	{
		return (Publication) m_publications.get(publicationId);
	}
	
	/**
	 * Return a reference to the list of non broadcasting publications
	 */
	public Publication[] getPublications()
	{
		// The array is a snapshot in Hashtable order, so callers get no fixed order.
		Enumeration e = m_publications.elements();
		Publication[] pubs = new Publication[m_publications.size()];
		for (int i = 0; i < pubs.length; i++)
			pubs[i] = (Publication) e.nextElement();
		return pubs;
	}
	
	/**
	 * Call to return all non broadcasting publication objects for a given RA agent
	 */
	public Publication[] getPublicationsForRA(String raAgentId)
	{
		Vector v = new Vector();
		for (Enumeration ep = m_publications.elements(); ep.hasMoreElements();)
		{
			Publication pub = (Publication) ep.nextElement();
			// raAgentId must not be null.
			if (pub != null && pub.getType() == Publication.TYPE_RA && raAgentId.equals(pub.getRAAgentId()))
				v.addElement(pub);
		}
		return (Publication[]) Util.renderVector(v, Publication.class);
	}
	
	/**
	 * Load the list of non broadcasting publications, or reset the list if non exist
	 */
	public void load()
	{
		// A new table is filled and swapped in at the end, so readers never see a half-built list.
		// A missing file gives an empty list, and an error partway through keeps the lines read so
		// far.
		Hashtable newPublications = new Hashtable();
		
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(PUBLICATIONS_FILE));
			
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.startsWith("#"))
					continue;
				
				// Only "a=" lines hold publications. Any other line is ignored.
				if (line.startsWith("a="))
				{
					Publication pub = Publication.fromString(line.substring(2));
					if (pub != null)
					{
						newPublications.put(pub.getPublicationId(), pub);
						
						// If we are publishing new publications and this one hasn't been published before, create the web page
						if (INI.isPublishNewPublications() && !INI.isPublicationPublished(pub.getPublicationId()))
						{
							Boot.appLog("Publishing new publication: " + pub.getPublicationId() + " / " + pub.getName());
							// A page is served locally only when the publication has a URL.
							pub.createPage(pub.getUrl() != null);
							INI.setPublicationPublished(pub.getPublicationId(), true);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// in is null when the file could not be opened, and the resulting exception is
				// ignored.
				in.close();
			}
			catch (Exception e2)
			{
			}
		}
		
		m_publications = newPublications;
	}
	
	/**
	 * Send the whole list of non broadcasting publications to the Mirror Server to override what it has
	 */
	public String doSave()
	{
		StringBuffer sb = new StringBuffer();
		Publication[] pubs = getPublications();
		if (pubs != null)
		{
			// Keep a fixed order of the publications in the publications.db file
			Util.sortMCSObject(pubs);
			for (int i = 0; pubs != null && i < pubs.length; i++)
			{
				// This is the "a=" form that load() expects; it strips the first two characters
				// before parsing.
				sb.append("a=" + pubs[i].toString());
				sb.append("\r\n");
			}
		}
		
		FileWriter out = null;
		try
		{
			String content = sb.toString();
			
			// Try to push the config to the mirror server
			String err = Boot.getSharedConfig().postUpdate(PUBLICATIONS_FILE, content, FileChangeSpec.TYPE_ASCII);
			
			// If no error, then refresh the file ourselves
			if (err == null)
			{
				out = new FileWriter(PUBLICATIONS_FILE);
				out.write(content);
			}
			return err;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "error:" + e;
		}
		finally
		{
			try
			{
				// out is null when nothing was written, and the resulting exception is ignored.
				out.close();
			}
			catch (Exception e2)
			{
			}
		}
	}
	
	/**
	 * This is the body of the thread started in createPublicationFromWeb(). The finally block
	 * marks completion even if creation throws, and clears m_tCreate so another creation can
	 * start.
	 */
	public void doRun()
	{
		m_bCreateComplete = false;
		try
		{
			doCreatePublicationFromWeb(m_createKVL, m_createUrl);
		}
		finally
		{
			m_bCreateComplete = true;
			m_tCreate = null;
		}
	}
	
	/**
	 * Returns false while a creation thread is still running. Callers poll isCreateComplete() and
	 * then read the error, ID and page file.
	 */
	public synchronized boolean createPublicationFromWeb(KeyValueLine kvl, String url, boolean bAddRedirect)
	{
		// Only allow one creation to run at a time
		if (m_tCreate == null)
		{
			m_bCreateComplete = false;
			m_tCreate = new Thread(this, "MCS-CreatePublication[" + url + "]");
			m_createKVL = kvl;
			m_createUrl = url;
			m_bAddRedirect = bAddRedirect;
			m_tCreate.start();
			return true;
		}
		else
			return false;
	}
	
	public boolean isCreateComplete()
	{
		return m_bCreateComplete;
	}
	
	public String getCreateError()
	{
		return m_createError;
	}
	
	public String getCreatePubId()
	{
		return m_createPubId;
	}
	
	public File getCreatePageFile()
	{
		return m_createPageFile;
	}
	
	private void doCreatePublicationFromWeb(KeyValueLine kvl, String url)
	{
		// With no testspecid the value is -2. Any type other than "ra", including a missing one,
		// creates a live chart. The page is served locally unless servelocal is "no".
		int testSpecId = (int) kvl.get("testspecid", -2L);
		String type = kvl.get("type", "-").toLowerCase();
		String name = kvl.get("pagename", null);
		boolean serveLocal = !"no".equals(kvl.get("servelocal", "").toLowerCase());
		String pageUrl = null;
		File pageFile = null;
		
		// If the publication will be served locally, delete any existing publication maintained on this server since the new one will replace it.
		// If the publication will not be served locally then it wouldn't be a problem to keep an existing one, but it *would* be a problem to
		// delete the existing one if there is one since it would delete a locally served page.
		if (serveLocal)
			deletePublicationAtURL(url);
		
		if ("ra".equals(type))
		{
			// Create an RA agent to tie with the publication
			int raTestType = AgentTest.TEST_TYPE_CONTINUOUS_TEST;
			Agents agents = Boot.getAgents(true);
			String doPrompt = kvl.get("doprompt");
			String sidPrompt = "yes".equals(doPrompt) ? kvl.get("prompt", "") : null;
			// If doprompt is "yes" there is no fixed SID; "machinename" gives "**machinename"; any
			// other value takes fname.
			String fixedSID = "yes".equals(doPrompt) ? null : "machinename".equals(doPrompt) ? "**machinename" : kvl.get("fname");
			String continuousMode = kvl.get("testtype");
			if ("list".equals(continuousMode))
				raTestType = AgentTest.TEST_TYPE_FINITE_TEST;
			// Continuous tests without the pause option run without pauses (type 5).
			else if (kvl.get("contaddpause") == null)
				raTestType = AgentTest.TEST_TYPE_INFINITE_TEST;
			boolean bContinuousInstallSvc = (raTestType != AgentTest.TEST_TYPE_FINITE_TEST);
			boolean bInstallSvc = raTestType != AgentTest.TEST_TYPE_FINITE_TEST && "yes".equals(kvl.get("installservice"));
			boolean bShutdown = raTestType == AgentTest.TEST_TYPE_FINITE_TEST && "shutdown".equals(kvl.get("whenfinished"));
			int numTests = (int)kvl.get("numtests", (long) 1);
			// The pause is in minutes. setDelay multiplies it by 60000, so the default of 60
			// becomes 3,600,000 ms.
			int pause = raTestType == AgentTest.TEST_TYPE_FINITE_TEST ? (int) kvl.get("listpause", (long) 60) : (int) kvl.get("contpause", (long) 60);
			
			// Check that the agent ID exists - if not, create it
			String agentId = kvl.get("agentid");
			Agent a = agentId == null ? null : agents.getAgent(agentId);
			if (a == null)
			{
				if (name == null)
					name = "Agent-" + Util.makeNewId();
				
				a = agents.createAgent(name, null, false, bInstallSvc, 15, bContinuousInstallSvc);
				AgentTest t = a.createTest(raTestType, testSpecId);
				t.setNumTests(numTests);
				t.setDelay(pause * 60000L);
				
				// If the temporary agent is to shutdown, add a shutdown test
				if (bShutdown)
					a.createTest(AgentTest.TEST_TYPE_DISCONNECT, 0);

				// Enforce creation of the agent
				if (agents.save(null, null, null, 0L).status == 2)
				{
					m_createError = "Could not create the agent on the mirror server";
					return;
				}
			}
			else
			{
				// Agent exists - use existing settings
				testSpecId = 0;
				try { testSpecId = a.getTests()[0].getTestSpecId(); }
				catch (Exception e) { }
				name = a.getFriendlyName();
			}
			
			// When the page is not served locally, the publication has no URL.
			Publication pub = createPublication(serveLocal ? url : null, name, Publication.TYPE_RA);
			pub.setTestSpecId(testSpecId);
			pub.setRAAgentId(a.getAgentId());
			pub.setRASIDPrompt("yes".equals(doPrompt), "yes".equals(doPrompt) ? sidPrompt : fixedSID);
			
			// Save the configuration before creating the web page since the page relies on it begin saved
			SaveStatus status = save(null, "", "");
			// Polls every 50 ms until the status leaves 0. status must not be null, because it is
			// read after the loop.
			while (status != null && status.status == 0)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
				}
			}
			
			if (status.status == 2)
			{
				m_createError = "Could not save the publication to the mirror server";
				return;
			}
			
			String publicationId = pub.getPublicationId();
			// The page is created only after the save has completed, because it depends on the
			// saved configuration.
			pub.createPage(serveLocal);
			if (serveLocal)
			{
				pageFile = pub.getPageFile();
			}
			
			m_createPubId = publicationId;
			m_createPageFile = pageFile;
		}
		else
		{
			// Create a live chart publication
			String appletConfig = kvl.get("appletconfig");
			Publication pub = createPublication(serveLocal ? url : null, name, Publication.TYPE_APPLET);
			pub.setTestSpecId(testSpecId);
			String publicationId = pub.getPublicationId();
			
			// Add templates for live chart
			pub.clearAppletTemplates();
			// The generated applet config is named after the page. It takes templates from keys of
			// the form "template<n>"; for example, "template3" gives idx 3. Keys whose suffix is
			// not a number, or whose template is unknown, are skipped.
			if (appletConfig == null)
			{
				// Using dynamically created applet config
				pub.setCreateAppletConfig(true);
				pub.setAppletConfig(Publication.makeSafe(name));
				
				Enumeration e = kvl.keys();
				while (e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					if (key.startsWith("template"))
					{
						int idx = -1;
						try
						{
							idx = Integer.parseInt(key.substring(8));
						}
						catch (Exception e2)
						{
						}
						String templateId = kvl.get(key);
						if (idx >= 0 && Boot.getPublishTemplates().getPublishTemplate(templateId) != null)
							pub.addAppletTemplate(templateId);
					}
				}
			}
			else
			{
				// Using existing applet config
				pub.setAppletConfig(appletConfig);
				pub.setCreateAppletConfig(false);
				
				// With an existing applet config, only template0 is used.
				String templateId = kvl.get("template0");
				if (templateId != null)
					pub.addAppletTemplate(templateId);
			}

			// Enforce creation of the publication
			SaveStatus status = save(null, "", "");
			while (status != null && status.status == 0)
			{
				try { Thread.sleep(50); } catch (Exception e) { }
			}
			
			if (status.status == 2)
			{
				m_createError = "Could not save the publication to the mirror server";
				return;
			}
			
			pub.createPage(serveLocal);
			if (serveLocal)
			{
				pageFile = pub.getPageFile();
			}

			m_createPubId = publicationId;
			m_createPageFile = pageFile;
		}
		
		// The root-page redirect is set only for a locally served page that has a URL.
		if (serveLocal && m_bAddRedirect && url != null)
		{
			GlobalSettings settings = Boot.getGlobalSettings(true);
			settings.setRootPageRedirect(url);
			settings.save(null, null, null);
		}
	}
	
	/**
	 * Thread to generate web pages for any publications that have not been published yet
	 */
	public static class RepublishPublicationsThread implements Runnable
	{
		private Thread m_thread;
		private boolean m_bRun;
		
		public synchronized void poke()
		{
			m_bRun = true;
			if (m_thread == null)
			{
				m_thread = new Thread(this, "MSS-RepublishPublications");
				m_thread.start();
			}
		}
		
		public void run()
		{
			try
			{
				while (m_bRun)
				{
					m_bRun = false;
					
					// If this publication hasn't been published before, create the web page
					Publications pubs = Boot.getPublications(false);
					Publication[] list = pubs == null ? null : pubs.getPublications();
					for (int i = 0; list != null && i < list.length; i++)
					{
						if (!INI.isPublicationPublished(list[i].getPublicationId()))
						{
							Boot.appLog("Republishing new publication: " + list[i].getPublicationId() + " / " + list[i].getName());
							list[i].createPage(list[i].getUrl() != null);
							INI.setPublicationPublished(list[i].getPublicationId(), true);
						}
					}
				}
			}
			finally
			{
				// Cleared on exit so the next poke() starts a new thread; a poke that came after the
				// last pass starts one now.
				synchronized (this)
				{
					m_thread = null;
					if (m_bRun)
						poke();
				}
			}
		}
	}
}
