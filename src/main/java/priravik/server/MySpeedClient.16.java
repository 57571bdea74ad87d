package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.io.IO;
import java.io.File;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable {
	private static String days[] = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	private static Hashtable g_rtaPluginHashes = new Hashtable();
	private static Hashtable g_rtaPluginHashTimes = new Hashtable();

	private Socket m_socket;

	private ServerSession m_session;

	private String m_requestAddress;

	private String m_ip;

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
				board.setStatus(1);
				String aid = settings.getACTAutoPermitAgent();
				if (aid != null && agents != null && agents.getAgent(aid) != null) {
					board.setAgentId(aid);
				}
				updatedBoard = true;
			} else if ("deny".equals(autoAck)) {
				board.setStatus(0);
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
		if (!deny && status != -1) {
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
			if (status == 0) {
				deninterval = settings.getACTDenyMinutes() * 60;
			} else if (status == 2) {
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
		File prevFile = satellites == null ? null : satellites
				.getFirmwareReleaseFile(firmwareVer);
		if (prevFile == null || !prevFile.exists()) {
			return sendNotFound(out);
		}
		return doFile(out, prevFile, 0L);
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
			int integrity = 0;
			try {
				integrity = Integer.parseInt(kvl.get("version"));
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
			} else if (integrity != 0
					&& integrity != agents.getBinaryVersion()) {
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
			testSpec.setOptions(pluginName, other
					.getOptionsFor(pluginName));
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
				2, 1,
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
}
