package priravik.server;

import com.visualware.util.U;
import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable {
    private ServerSession m_session;

    private int doGetRTAControlOnDemand(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=remoteagent");

        String instid = req.get("instid");
        AgentInstances instances = Boot.getAgentInstances(false);
        AgentInstance inst = instid == null ? null : instances.getInstance(instid);
        Agent rta = inst == null ? null : Boot.getAgents(false).getAgent(inst.getRTAId());
        if ((rta == null) || (rta.getConnectInterval() > 60))
            return sendNotFound(v_out);

        AgentTest tests[] = rta.getTests();
        StringBuffer valSelectTestTo = new StringBuffer();
        valSelectTestTo.append("<select name=\"testto\" id=\"testto\" onchange=\"selectTestTo()\">\r\n");
        valSelectTestTo.append("\t<option value=\"**thisserver\" selected>This server</option>\r\n");
        SatelliteServer ss[] = Boot.getSatelliteServers(false).getSatelliteServers();
        for (int loop = 0; ss != null && loop < ss.length; loop++) {
            if (!ss[loop].hasEverConnected() || ss[loop].isDeleted())
                continue;
            String id = ss[loop].getId();
            valSelectTestTo.append("\t<option value=\"ss:" + escapeHtml(id) + "\">Satellite server: " +
                    escapeHtml(ss[loop].getFriendlyName()) + "</option>\r\n");
        }
        valSelectTestTo.append("\t<option value=\"**otherserver\">Another MyConnection Server</option>\r\n");
        valSelectTestTo.append("</select>\r\n");

        StringBuffer valRTATasks = new StringBuffer();
        String disconnectTestId = null;
        for (int loop = 0; tests != null && (loop < tests.length); loop++) {
            int testType = tests[loop].getTestType();
            if (testType == 3) { // disconnect task
                disconnectTestId = tests[loop].getTestId();
            } else
                valRTATasks.append("<li>" + toOnDemandTestDescription(tests[loop], "") + "</li>");
        }
        if (disconnectTestId == null)
            valRTATasks.append("<li>Stay running for additional tasks <i>(below)</i></li>");
        else
            valRTATasks.append("<li>Disconnect and shut down</li>");
        
        StringBuffer valOnDemandTasks = new StringBuffer();
        Vector ondemandTests = inst.getOnDemandTests();
        Enumeration eTest = ondemandTests == null ? null : ondemandTests.elements();
        boolean foundTest = false;
        while (eTest != null && eTest.hasMoreElements()) {
            if (!foundTest) {
                foundTest = true;
                valOnDemandTasks.append("<ul>");
            }
            AgentTest test = (AgentTest) eTest.nextElement();
            valOnDemandTasks.append("<li>" + toOnDemandTestDescription(test, "") + "</li>");
        }
        if (foundTest)
            valOnDemandTasks.append("</ul>");
        else
            valOnDemandTasks.append("<i>No unscheduled tasks are currently set up for this RA.</i><br/>");

        long lastContact = inst.getLastConnectionTime();
        String valRTAStatus = lastContact > 0
                ? "Connected from <b>" + escapeHtml(inst.getConnectionAddress()) + "</b>, last contact with server: <b>" +
                        (new Date(lastContact)).toLocaleString() + "</b>."
                : "This RSA is not currently connected.";

        int newTestSpecId = Util.parseInt(req.get("newtestspecid"), 0);

        String valRTAId = URLEncoder.encode(rta.getFriendlyName() + "/" + inst.getFriendlyName());

        return sendHeaderBody(200, v_out, "text/html",
                HTML.getTemplate(this, "admin_rtacontrolondemand.html", //
                        new String[] { "RTAFRIENDLYNAME", "INSTANCEFRIENDLYNAME", //
                                "RTAID", "RTASID", "INSTANCEID", //
                                "RTATASKS", "RTAONDEMANDTASKS", "RTASTATUS", //
                                "SELECTTESTTO", "TESTSPECSELECTOR", //
                                "DATABASEREPORTURL" }, //
                        new String[] { escapeHtml(rta.getFriendlyName()), escapeHtml(inst.getFriendlyName()), //
                                rta.getAgentId(), valRTAId, inst.getInstanceId(), //
                                valRTATasks.toString(), valOnDemandTasks.toString(), valRTAStatus, //
                                valSelectTestTo.toString(), getTestSpecSelector(newTestSpecId), //
                                escapeHtml(inst.getDatabaseReportUrl()) }));
    }

    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String toOnDemandTestDescription(AgentTest agentTest, String endWith) {
        String testToName = escapeHtml(getRtaUrlDisplayName(agentTest.getURL()));
        int numberOfTimes = agentTest.getNumTests();
        boolean isWait = agentTest.getTestType() == 4; // wait task
        String plural = numberOfTimes == 1 ? "" : "s";
        String delayAfter = numberOfTimes <= 1 ? ""
                : (", pausing for <b>" + (agentTest.getDelay() / 60000) + " minutes</b> between tests");
        String numTests = numberOfTimes == 1 ? "one" : Integer.toString(numberOfTimes);
        if (isWait) {
            int minutes = (int) (agentTest.getDelay() / 60000);
            return "Wait for <b>" + minutes + " minute" + (minutes == 1 ? "" : "s") + "</b>";
        }
        TestSpec testSpec = agentTest.getTestSpec();
        String testSpecName = testSpec == null ? "[unknown]" : escapeHtml(testSpec.getFriendlyName());
        String inlineDescription = testSpec == null ? "" : ("<br/><span class=\"inlineexplanation\">" + MySpeedClient.getTestDescriptionLine(testSpec) + "</span>");
        return "Perform <b>" + numTests + " " + testSpecName + "</b> test" + plural +
                " to <b>" + testToName + "</b>" + delayAfter + endWith + inlineDescription;
    }

    private int doRTAInstanceUninstall(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String instanceId = req.get("instanceid");
        AgentInstances instances = Boot.getAgentInstances(true);
        AgentInstance inst = instanceId == null ? null : instances.getInstance(instanceId);
        Agent a = inst == null ? null : Boot.getAgents(false).getAgent(inst.getRTAId());
        boolean setVal = "y".equals(req.get("uninstall"));

        String destUrl = a == null ? webDir() + "/admin/rtaconfig" : webDir() + "/admin/rtaconnectedclients?rtaid=" + a.getAgentId();
        if (inst != null && inst.isUninstall() != setVal) {
            inst.setUninstall(setVal);
            return sendRedirect(v_out, instances.save(m_session, destUrl, destUrl).redirect);
        }
        return sendRedirect(v_out, destUrl);
    }

    private int doRTAInstanceRemove(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String instanceId = req.get("instanceid");
        AgentInstances instances = Boot.getAgentInstances(true);
        AgentInstance inst = instanceId == null ? null : instances.getInstance(instanceId);
        Agent a = inst == null ? null : Boot.getAgents(false).getAgent(inst.getRTAId());

        String destUrl = a == null ? webDir() + "/admin/rtaconfig" : webDir() + "/admin/rtaconnectedclients?rtaid=" + a.getAgentId();
        if (instances.deleteInstance(instanceId))
            return sendRedirect(v_out, instances.save(m_session, destUrl, destUrl).redirect);
        return sendRedirect(v_out, destUrl);
    }

    private int doRTATestCreate(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String rtaid = req.get("rtaid");

        Agents agents = Boot.getAgents(true);
        Agent agent = rtaid == null ? null : agents.getAgent(rtaid);
        if (agent == null)
            return sendNotFound(v_out);

        int type = 2; // single
        String typeStr = req.get("testtype");
        boolean create = true;
        if ("disconnect".equals(typeStr)) {
            type = 3;
            // only one disconnect task per agent
            AgentTest[] tests = agent.getTests();
            for (int loop = 0; tests != null && loop < tests.length; loop++)
                if (tests[loop].getTestType() == 3) {
                    create = false;
                    break;
                }
        } else if ("continuous".equals(typeStr))
            type = 1;
        else if ("infinite".equals(typeStr))
            type = 5;

        AgentTest test = create ? agent.createTest(type, 0) : null;
        String destUrl;
        if (test == null || type == 3)
            destUrl = webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid;
        else {
            String noPause = "yes".equals(req.get("nopause")) ? "&nopause=yes" : "";
            destUrl = webDir() + "/admin/rtatestmodify?testid=" + test.getTestId() + "&rtaid=" + rtaid + noPause;
        }

        return sendRedirect(v_out, agents.save(m_session, destUrl, destUrl).redirect);
    }

    private int doRTATestDelete(Vector v_out, KeyValueLine req) {
        String rtaid = req.get("rtaid");
        if (rtaid != null && !Boot.isLicenseRemoteAgents()) // special case, RTAId could be null in local call to this url
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");
        if (rtaid ==  null && !Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");
        String testid = req.get("testid");
        String pluginName = req.get("plugin");

        Agents agents = Boot.getAgents(true);
        Agent agent = rtaid == null ? agents.getLocalAgent(false) : agents.getAgent(rtaid);
        AgentTest test = agent == null ? null : agent.getTest(testid);
        TestSpecs testSpecs = Boot.getTestSpecs(true);
        if (agent == null)
            return sendNotFound(v_out);
        if (test == null)
            return sendRedirect(v_out, rtaid == null ? webDir() + "/admin/rtachangelocalworkload"
            : webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid);

        if (pluginName != null) {
            TestSpec testSpec = testSpecs.getTestSpec(test.getTestSpecId());
            String[] pluginNames = testSpec.getPluginNames();
            for (int loop = 0; pluginNames != null && loop < pluginNames.length; loop++)
                if (pluginName.equals(pluginNames[loop])) {
                    if (pluginNames.length > 1) { // we have at least 1 plugin left
                        String[] replacement = new String[pluginNames.length - 1];
                        System.arraycopy(pluginNames, 0, replacement, 0, loop);
                        if (pluginNames.length > loop + 1)
                            System.arraycopy(pluginNames, loop + 1, replacement, loop, pluginNames.length - loop - 1);
                        testSpec.setPluginNames(replacement);
                    } else { // this is the only plugin, we're removing the whole TestSpec
                        agent.deleteTest(testid);
                        testSpecs.removeTestSpec(test.getTestSpecId());
                    }
                    break;
                }
        } else
            agent.deleteTest(testid);

        String afterListURL = rtaid == null ? webDir() + "/admin/rtachangelocalworkload"
                : webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid;
        return sendRedirect(v_out,
                ISharedConfig.save(new ISharedConfig[] { agents, testSpecs }, //
                        m_session, afterListURL, afterListURL).redirect);
    }

    private String[][] getPluginTestSubstitutions(TestSpec testSpec) {
        String[] vars = new String[0];
        String[] vals = new String[0];
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        for (int loop = 0; plugins != null && loop < plugins.length; loop++)
            if (plugins[loop].isEnabled()) {
                String[][] pluginVarVals = plugins[loop].getTestSubstitutions(testSpec);
                if (pluginVarVals != null && pluginVarVals.length == 2) {
                    vars = U.addToArray(vars, pluginVarVals[0]);
                    vals = U.addToArray(vals, pluginVarVals[1]);
                }
            }
        return new String[][] { vars, vals };
    }

    private int doGetRTATestModify(Vector v_out, KeyValueLine req) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=remoteagent");

        String rtaid = req.get("rtaid");
        if (rtaid == null)
            return sendNotFound(v_out);
        Agent agent = rtaid == null ? null : Boot.getAgents(false).getAgent(rtaid);
        if (agent == null)
            return sendNotFound(v_out);
        String testid = req.get("testid");
        AgentTest test = testid == null ? null : agent.getTest(testid);
        if (test == null) {
            String typeStr = req.get("testtype");
            int type = 2; // single
            if ("continuous".equals(typeStr))
                type = 1;
            else if ("infinite".equals(typeStr))
                type = 5;
            testid = "new";
            test = new AgentTest(testid, type, 10, 0);
        }
        String url = test.getURL();
        String testPassword = test.getPassword();
        String dburl = test.getDBURL();

        boolean noPause = "yes".equals(req.get("nopause"));

        StringBuffer values = new StringBuffer();
        values.append("<select name=\"testto\" id=\"testto\" onchange=\"selectTestTo()\">\r\n");
        String testToThisServerSelected = url == null ? " selected" : "";
        values.append("\t<option value=\"**thisserver\"" + testToThisServerSelected + ">This server</option>\r\n");
        SatelliteServer ss[] = Boot.getSatelliteServers(false).getSatelliteServers();
        for (int loop = 0; ss != null && loop < ss.length; loop++) {
            if (!ss[loop].hasEverConnected() || ss[loop].isDeleted())
                continue;
            String ssid = ss[loop].getId();
            String selected = url != null && (url.equals("ss:" + ssid)) ? " selected" : "";
            values.append("\t<option value=\"ss:" + escapeHtml(ssid) + "\"" + selected + ">Satellite server: " +
                    escapeHtml(ss[loop].getFriendlyName()) + "</option>\r\n");
        }
        String testToOtherSelected = url != null && (!url.startsWith("ss:")) ? " selected" : "";
        values.append("\t<option value=\"**otherserver\"" + testToOtherSelected + ">Another MyConnection Server</option>\r\n");
        values.append("\t<option value=\"**otherserver\">AccessCM Appliance</option>\r\n");
        values.append("</select>\r\n");
        boolean dbOtherSelected = !("**thisserver".equals(dburl) || "**testserver".equals(dburl));
        int newTestSpecId = Util.parseInt(req.get("newtestspecid"), test.getTestSpecId());
        int type = test.getTestType();
        String continuousType = type == 1 ? "continuous" : "single";
        if (type == 5)
            continuousType = "infinite";
        return sendHeaderBody(200, v_out, "text/html",
                HTML.getTemplate(this, "admin_rtatestmodify.html", //
                        new String[] { "TESTID", "RTAID", //
                                "SELECTTESTTO", "URL", "PASSWORD", //
                                "DBTHISSERVERSELECTED", "DBTESTSERVERSELECTED", "DBOTHERSERVERSELECTED", "DBURL", //
                                "STARTDELAY", "NUMTESTS", "DELAY", //
                                "DOENVIRONMENTCHECKED", "DELAYCHECKED", "PERFORMTESTCHECKED", "CONTINUOUSTYPE", "TESTSPECSELECTOR", //
                                "BNOPAUSE" }, new String[] { testid, rtaid, //
                        values.toString(), url != null && !url.startsWith("ss:") ? escapeHtml(url) : "", testPassword == null ? "" : testPassword, //
                        "**thisserver".equals(dburl) ? "selected" : "", "**testserver".equals(dburl) ? "selected" : "", dbOtherSelected ? "selected" : "", dbOtherSelected ? escapeHtml(dburl) : "", //
                        "" + agent.getDelayBeforeTest(testid) / 60000, "" + test.getNumTests(), type == 5 ? "0" : "" + (test.getDelay() / 60000), //
                        test.isEnvironmentTest() ? "checked" : "", type == 4 ? "checked" : "", type == 4 ? "" : "checked",//
                        continuousType, getTestSpecSelector(newTestSpecId), //
                        noPause ? "true" : "false"}));
    }

    private int doPostRTATestModify(Vector v_out, KeyValueLine h, KeyValueLine data) {
        if (!Boot.isLicenseRemoteAgents())
            return sendRedirect(v_out, webDir() + "/admin/notlicensed?feature=anyrta");

        String rtaid = data.get("rtaid");
        String testid = data.get("testid");
        boolean isControlOp = "yes".equals(data.get("control"));
        if (rtaid == null)
            return sendNotFound(v_out);
        Agents agents = Boot.getAgents(false);
        Agent agent = rtaid == null ? null : agents.getAgent(rtaid);
        AgentTest test = agent == null || testid == null ? null : agent.getTest(testid);
        if ("new".equals(testid) && agent != null)
            testid = (test = agent.createTest(0, 0)).getTestId();
        if (test == null && !isControlOp)
            return sendNotFound(v_out);
        if (test == null && isControlOp)
            test = new AgentTest(Util.makeNewId(), 2, 5, 0); // on-demand test, added to the instance below

        long defaultDelay = test.getDelay() / 60000;
        long delay = defaultDelay;
        try {
            delay = Long.parseLong(data.get("delay").trim());
        } catch (Exception ex) {
        };
        String type_str = data.get("continuoustype");
        // 2 = single, 1 = continuous, 5 = infinite (continuous without delay)
        int type = isControlOp ? 2 : //
                !("continuous".equals(type_str) || "infinite".equals(type_str)) ? 2 : //
                (delay == 0 ? 5 : 1);
        String testTo = data.get("testto", "**thisserver");
        boolean testToOtherServer = "**otherserver".equals(testTo);
        String url = testToOtherServer ? data.get("url") : "**thisserver".equals(testTo) ? null : testTo;
        String password = testToOtherServer ? data.get("password") : null;

        int defaultNumTests = test.getNumTests();
        int numTests = defaultNumTests;
        try {
            numTests = Integer.parseInt(data.get("numtests"));
        } catch (Exception ex) {
        };

        int defaultTestSpecId = test.getTestSpecId();
        int testSpecId = defaultTestSpecId;
        try {
            testSpecId = Integer.parseInt(data.get("testspecid"));
        } catch (Exception ex) {
        };
        TestSpecs testSpecs = Boot.getTestSpecs(false);
        testSpecId = testSpecs.isValidTestSpecId(testSpecId) ? testSpecId : testSpecs.isValidTestSpecId(defaultTestSpecId) ? defaultTestSpecId : 0;

        String dbservertype = data.get("sendresultto");
        String dburl = "anotherserver".equals(dbservertype) ? data.get("dburl") : ("**" + data.get("sendresultto"));

        test.setURL(url);
        test.setDBURL(dburl);
        test.setPassword(password);
        test.setDelay(delay * 60000);
        test.setEnvironmentTest("yes".equals(data.get("doenv")));
        test.setTestType(type);
        test.setTestSpecId(testSpecId);
        test.setNumTests(numTests);

        if (testid != null) {
            long delayBeforeTest = Util.parseLong(data.get("startdelay"), 0);
            agent.setDelayBeforeTest(testid, delayBeforeTest * 60000);
        }

        if (isControlOp) {
            String instanceid = data.get("instid");
            AgentInstances instances = Boot.getAgentInstances(true);
            AgentInstance inst = instanceid == null ? null : instances.getInstance(instanceid);
            if (inst == null)
                return sendNotFound(v_out);
            inst.addOnDemandTest(test);
            boolean saved = false;
            for (int loop = 0; loop < 3 && !saved; loop++)
                saved = instances.save(null, null, null).status == 1;
            String destUrl = webDir() + "/admin/rtacontrolondemand?instid=" + instanceid;
            return sendRedirect(v_out, instances.save(m_session, destUrl, destUrl).redirect);
        }
        String destUrl = webDir() + "/admin/rtachangeworkload?rtaid=" + rtaid;
        return sendRedirect(v_out, agents.save(m_session, destUrl, destUrl).redirect);
    }

    private int doPublishTemplateFile(Vector v_out, String file, KeyValueLine data) {
        // find the folder inside Boot.publishTemplatesDir()
        int pos = file.indexOf("publishtemplate/");
        int slash = pos < 0 ? -1 : file.indexOf('/', pos + 16);
        String profile = slash <= 0 ? null : file.substring(pos + 16, slash);
        String restOfUrl = profile == null ? null : file.substring(slash + 1);
        if (restOfUrl != null) {
            if ("..".equals(profile))
                return sendNotFound(v_out);
            StringTokenizer st = new StringTokenizer(restOfUrl, "/");
            File templateFile = new File(Boot.publishTemplatesDir(), profile);
            while (st.hasMoreTokens()) {
                String part = st.nextToken();
                // do not allow leaving the publish templates folder
                if ("..".equals(part))
                    return sendNotFound(v_out);
                templateFile = new File(templateFile, part);
            }
            return doFile(v_out, templateFile, 0);
        }
        return sendNotFound(v_out);
    }
}
