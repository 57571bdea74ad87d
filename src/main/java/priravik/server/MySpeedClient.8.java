package priravik.server;
import com.visualware.util.MyVector;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A single client connection in the MySpeed server.
 */
public class MySpeedClient implements Runnable {
    private PriraVik m_server;
    private ServerSession m_session;

    private int doGetPublishedPages(Vector headers, KeyValueLine args) {
        int type = Util.parseInt(args.get("type"), 0);

        String rtaid = args.get("rtaId");
        if (rtaid != null)
            type = 1;

        StringBuffer htmlText = new StringBuffer();

        Publication[] publications = Boot.getPublications(false).getPublications();
        // Sort them
        Util.sortMCSObject(publications);
        for (int i = 0; i < publications.length; i++) {
            int theType = publications[i].getType();
            String raid = publications[i].getRAAgentId();
            if (type == 0 || type == theType) {
                if (rtaid == null || rtaid.equals(raid)) {
                    if (htmlText.length() == 0) {
                        // This is the first one.
                        htmlText.append("<table cellspacing=\"0\" class=\"pubstable\">\r\n");
                        htmlText.append("<tr><td class=\"tablehead\">Page Link</td><td class=\"tablehead\">Page Name</td><td class=\"tablehead\">Type</td><td class=\"tablehead\">Connection Test</td><td class=\"tablehead\">Configuration</td><td class=\"tablehead\">&nbsp;</td></tr>\r\n");
                    }
                    htmlText.append("<tr>");
                    String url = publications[i].getUrl();
                    if (url != null && !url.startsWith("/"))
                        url = "/" + url;
                    String linkText = null;
                    if (url != null)
                        linkText = "<a href=\"" + (url.startsWith(webDir()) ? "" : webDir()) + url + "\">" + url + "</a>";
                    else
                        linkText = "Third party server <span style=\"font-size: 0.8em;\">[<a href=\"" + webDir() + "/admin/publishdownload/" + publications[i].getPublicationId() + "/publish.zip\">Download</a>]</span>";

                    String testSpecText = "-";
                    int testSpecId = publications[i].getTestSpecId();
                    if (testSpecId > 0) {
                        // This is a single test
                        try {
                            testSpecText = "<a href=\"/myspeed/admin/testmodify?testid=" + testSpecId + "\">" + Boot.getTestSpecs(false).getTestSpec(testSpecId).getFriendlyName() + "</a>";
                        } catch (Exception e) {
                        }
                    } else if (testSpecId == 0) {
                        testSpecText = "All Available Tests";
                    } else {
                        // This is an integrated test.
                        try {
                            testSpecText = Boot.getPlugins().getPlugin((short) (-testSpecId)).getShortDisplayName();
                        } catch (Exception e) {
                        }
                    }

                    String configText = "-";
                    if (theType == 2) {
                        // On Page
                        String configName = publications[i].getAppletConfig();
                        if (configName == null)
                            configName = publications[i].getName();
                        if (configName != null) {
                            configText = "<a href=\"/myspeed/admin/appletconfig?config=" + configName + "&returnto=" + webDir() + "/admin/publishedpages\">" + configName + "</a>";
                        }
                    } else {
                        // Remote Agent.
                        String theRAId = publications[i].getRAAgentId();
                        String agentText = "-";
                        try {
                            agentText = Boot.getAgents(false).getAgent(theRAId).getFriendlyName();
                        } catch (Exception e) {
                        }
                        configText = "<a href=\"/myspeed/admin/rtachangeworkload?rtaid=" + theRAId + "\">" + agentText + "</a>";
                    }

                    htmlText.append("<td class=\"tablecell\">" + linkText + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + publications[i].getName() + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + (theType == 1 ? "Remote Agent" : "On Web Page") + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + testSpecText + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + configText + "</td>");
                    htmlText.append("<td class=\"tablecell\">" + "[<a href=\"javascript:deletePublishedPage('" + publications[i].getPublicationId() + "');\">delete</a>]" + "</td>");
                    htmlText.append("</tr>");
                }
            }
        }

        if (htmlText.length() > 0) {
            htmlText.append("</table>");
        } else {
            htmlText.append("No web pages have been published");
        }
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_publishedpages.html", new String[] { "PAGESTABLE" }, new String[] { htmlText.toString() }));
    }


    private int doDeletePublishedPage(Vector headers, KeyValueLine args) {
        Publications publications = Boot.getPublications(true);

        String url = args.get("url");
        if (url != null) {
            publications.deletePublicationAtURL(url);
            // Also delete the same URL without its leading "/".
            if (url.startsWith("/")) {
                url = url.substring(1);
                publications.deletePublicationAtURL(url);
            }
        }
        String pubid = args.get("pubid");
        if (pubid != null) {
            publications.deletePublication(pubid);
        }
        return sendRedirect(headers, publications.save(m_session, webDir() + "/admin/publishedpages", webDir() + "/admin/publishedpages").redirect);
    }


    private int doGetAppletConfig(Vector headers, KeyValueLine args) {
        String configName = args.get("config", "default");
        String returnTo = args.get("returnto", "");

        if (!AppletConfig.isValidConfig(configName))
            return sendNotFound(headers);
        // configName is validated from here on.

        AppletConfig ac = new AppletConfig(new File(Boot.wwwDir(), configName + ".bin"));
        ac.load(true); // Also load defaults.

        MyVector[] htmlFields = ac.getHTMLFields();
        int testspecid = 0;
        try {
            testspecid = Integer.parseInt(ac.get("testspecid"));
        } catch (Exception e) {
        }

        htmlFields[0].add("CONFIG");
        htmlFields[1].add(configName);
        htmlFields[0].add("RETURNTO");
        htmlFields[1].add(returnTo);
        htmlFields[0].add("TESTSPECSELECTOR");
        htmlFields[1].add(getTestSpecSelector(testspecid));

        // Do the encode on the values.
        String values[] = htmlFields[1].toStrings();
        for (int i = 0; values != null && i < values.length; i++)
            values[i] = Util.unicodeToWebString(values[i]);
        String names[] = htmlFields[0].toStrings();

        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_appletconfig.html", names, values, new String[] { "PLUGINSJAVASCRIPTDATA", "PLUGINSSETTINGS", "PLUGINSINIT", "PLUGINSJAVASCRIPT" }));
    }


    private int doPostAppletConfig(Vector headers, KeyValueLine args) {
        String configName = args.get("config", "default");

        if (!AppletConfig.isValidConfig(configName))
            return sendNotFound(headers);

        AppletConfig ac = new AppletConfig(new File(Boot.wwwDir(), configName + ".bin"));
        ac.load(true); // Load settings and get the defaults.

        // Make sure we use default values for the switches (because the ones with
        // the checkboxes will not be set because unchecked options are never returned.
        AppletConfigField[] fields = AppletConfig.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].datatype == 3)
                ac.set(fields[i].iname, "no");
        }

        // Set all the fields we are given.
        Enumeration e = args.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (!key.equals("config"))
                ac.set(key, Util.webStringToUnicode(args.get(key)));
        }

        // Save them.
        ac.save();

        // Think about where to go.
        String returnTo = args.get("returnto");
        if (returnTo == null || returnTo.trim().length() == 0)
            returnTo = webDir() + "/admin/appletconfigselect";
        return sendRedirect(headers, returnTo);
    }


    private int doAppletConfigSelect(Vector headers, KeyValueLine args) {
        StringBuffer selectOptions = new StringBuffer();
        StringBuffer configsTable = new StringBuffer();

        String[] configs = AppletConfig.getConfigs();
        configsTable.append("<table>");
        for (int i = 0; i < configs.length; i++) {
            selectOptions.append("<option value=\"" + configs[i] + "\">" + configs[i] + "</option>\r\n");
            configsTable.append("<tr><td>" + configs[i] + "</td><td>(<a href=\"" + webDir() + "/admin/appletconfig?config=" + configs[i] + "\">modify</a>)");
            if (!"default".equals(configs[i])) { // Can never delete default.
                configsTable.append(" (<a href=\"" + webDir() + "/admin/deleteconfig?config=" + configs[i] + "\">delete</a>)");
                String url = Boot.getPublishedConfigs(false).getUrlFromConfig(configs[i]);
                if (url == null) {
                    configsTable.append(" (<a href=\"" + webDir() + "/admin/appletconfigpublish?config=" + configs[i] + "\">create web page</a>)");
                } else {
                    configsTable.append(" (available at <a href=\"" + webDir() + "/test/" + url + "\">/myspeed/test/" + url + "</a> - <a href=\"" + webDir() + "/admin/deleteappletconfigpublish?url=" + URLEncoder.encode(url) + "\">remove page</a>)");
                }
                configsTable.append("</td></tr>\r\n");
            }
        }
        configsTable.append("</table>");

        String hostname = getHeaderValue("Host");
        if (hostname == null)
            hostname = m_server.getBindAddress();
        if (hostname == null || "any/all".equals(hostname))
            hostname = "127.0.0.1";

        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_appletconfigselect.html", new String[] { "CONFIGSOPTIONS", "CONFIGSTABLE", "CODEBASE" }, new String[] { selectOptions.toString(), configsTable.toString(), hostname }));
    }


    /**
     * Renders a pie chart image from the request parameters.
    */
    private int doCreatePieChart(Vector headers, KeyValueLine args) {
        String tempOption = null;
        String widthText = args.get("wd");
        String heightText = args.get("ht");
        String valsText = args.get("vals");
        String colsText = args.get("cols");

        if (widthText == null || heightText == null || valsText == null || colsText == null)
            return sendNotFound(headers);

        int width = -1;
        int height = -1;
        int[] vals = null;
        Color[] cols = null;

        try {
            width = Integer.parseInt(widthText);
        } catch (Exception e) {
        }
        try {
            height = Integer.parseInt(heightText);
        } catch (Exception e) {
        }
        if (width <= 0 || height <= 0)
            return sendNotFound(headers);

        StringTokenizer st = new StringTokenizer(valsText, ",");
        vals = new int[st.countTokens()];
        for (int i = 0; st.hasMoreTokens();) {
            tempOption = st.nextToken();
            int v = -1;
            try {
                v = Integer.parseInt(tempOption);
            } catch (Exception e) {
                return sendNotFound(headers);
            }
            if (v < 0)
                v = 0;
            vals[i++] = v;
        }

        st = new StringTokenizer(colsText, ",");
        cols = new Color[st.countTokens()];
        for (int i = 0; st.hasMoreTokens();) {
            tempOption = st.nextToken();
            Color c = null;
            try {
                c = Color.decode(tempOption);
            } catch (Exception e) {
                return sendNotFound(headers);
            }
            cols[i++] = c;
        }

        if (cols.length < vals.length)
            return sendNotFound(headers);

        byte[] pic = ChartFactory.createPieChart(vals, cols, Color.black, new Dimension(width, height));

        if (pic == null)
            return sendNotFound(headers);
        return sendHeaderBody(200, headers, "image/gif", pic);
    }


    private int doAppletNewConfig(Vector headers, KeyValueLine args) {
        String name = args.get("name");
        String basedOn = args.get("basedon");

        if (name == null || "".equals(name))
            return doErrorPage(headers, "Please specify a name for the new configuration", webDir() + "/admin/appletconfigselect");

        if ("--new".equals(basedOn))
            basedOn = null;

        // Scrape off bad characters.
        char[] nameChars = name.toLowerCase().toCharArray();
        for (int i = 0; i < nameChars.length; i++) {
            if (!Character.isLetterOrDigit(nameChars[i]) && nameChars[i] != '_')
                nameChars[i] = '_';
        }
        name = new String(nameChars, 0, Math.min(20, nameChars.length));

        String errorMessage = AppletConfig.addConfig(name, basedOn);
        if (errorMessage != null)
            return doErrorPage(headers, errorMessage, webDir() + "/admin/appletconfigselect");

        return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
    }


    private int doAppletDeleteConfig(Vector headers, KeyValueLine args) {
        String config = args.get("config");
        if (config == null || "default".equals(config))
            return sendNotFound(headers);
        if ("yes".equals(args.get("confirm"))) {
            // We do the delete.
            AppletConfig.deleteConfig(config);
            return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
        }
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_deleteconfig.html", new String[] { "CONFIGNAME" }, new String[] { config }));
    }


    private int doGetAppletConfigPublish(Vector headers, KeyValueLine args) {
        String configName = args.get("config");
        String serverURL = "http://" + getHostHeader();
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_appletconfigpublish.html", new String[] { "CONFIGNAME", "SERVERURL" }, new String[] { configName, serverURL }));
    }


    private int doPostAppletConfigPublish(Vector headers, KeyValueLine cookies, KeyValueLine args) {
        String configName = args.get("config");
        String url = args.get("url");
        if (configName == null || url == null || configName.length() == 0 || url.length() == 0)
            return sendNotFound(headers);
        PublishedConfigs cfgs = Boot.getPublishedConfigs(true);
        if (cfgs.setUrlForConfig(url, configName)) {
            return sendRedirect(headers, cfgs.save(m_session, webDir() + "/admin/appletconfigpublish?config=" + configName, webDir() + "/admin/appletconfigselect").redirect);
        }
        return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
    }


    private int doDeleteAppletConfigPublish(Vector headers, KeyValueLine args) {
        String url = args.get("url");
        if (url == null || url.length() == 0)
            return sendNotFound(headers);
        PublishedConfigs cfgs = Boot.getPublishedConfigs(true);
        if (cfgs.removeUrlForConfig(url)) {
            return sendRedirect(headers, cfgs.save(m_session, webDir() + "/admin/appletconfigselect", webDir() + "/admin/appletconfigselect").redirect);
        }
        return sendRedirect(headers, webDir() + "/admin/appletconfigselect");
    }


    /**
     * Serves the page of a published config, or the plugin selection page,
     * depending on what the request URL looks like.
    */
    private int doPublishedApplet(Vector headers, String url, KeyValueLine args) {
        // Take the part after "/test/".
        String searchFor = "/test/";
        int x = url.indexOf(searchFor);
        String path = (x < 0 ? null : url.substring(x + searchFor.length()));
        String configName = (path == null ? null : Boot.getPublishedConfigs(false).getConfigFromUrl(path));

        if ("setplugins".equals(path)) {
            String plugins = args.get("plugins");
            return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "test_setplugins.html", new String[] { "PLUGINS" }, new String[] { plugins }));
        } else if (configName == null) {
            return sendNotFound(headers);
        } else {
            return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "applet.html", new String[] { "CONFIGNAME" }, new String[] { configName }));
        }
    }

    // SQL:
    /**
     * Lists all sqlconfigs.
    */
    private int doSQLSelect(Vector headers, KeyValueLine args) {
        if (!Boot.isLicenseSQL()) {
            return sendRedirect(headers, webDir() + "/admin/notlicensed?feature=sql");
        }
        SQLConfigs.tryLoadSQLDrivers();
        StringBuffer configHTMLText = new StringBuffer();

        SQLConfig[] sqlConfigs = Boot.getSQLConfigs(false).getSQLConfigs();
        IPlugin[] plugins = Boot.getPlugins().getPlugins();

        int goodPlugins = 0;
        for (int j = 0; plugins != null && j < plugins.length; j++) {
            if (plugins[j].isEnabled())
                goodPlugins++;
        }

        configHTMLText.append("<table cellspacing=\"0\" style=\"border-collapse: collapse;\">");
        configHTMLText.append("<tr>\r\n");
        configHTMLText.append("<td colspan=\"2\" rowspan=\"2\" style=\"font-weight: bolder; border: 1px solid #666666; padding: 0.5em 1.0em 0.5em 0.5em;\">Profile Name</td>\r\n");
        configHTMLText.append("<td rowspan=\"2\" style=\"font-weight: bolder; border: 1px solid #666666; border-right: 3px solid #666666; padding: 0.5em 1.0em 0.5em 1.0em;\">Auto Run</td>\r\n");
        configHTMLText.append("<td colspan=\"" + goodPlugins + "\" style=\"border: 1px solid #666666; border-bottom: 1px solid #cccccc; border-left: 3px solid #666666; font-size: 0.9em; text-align: center; color: #666666;\">Applies to plugins:</td>");
        configHTMLText.append("</tr>\r\n");
        configHTMLText.append("<tr>\r\n");
        {
            for (int j = 0; plugins != null && j < plugins.length; j++) {
                if (plugins[j].isEnabled())
                    configHTMLText.append("<td style=\"color: #666666; font-weight: bolder; border: 1px solid #666666; border-top: 1px solid #cccccc; text-align: center; padding: 0.5em 1.0em 0.5em 1.0em;\">" + plugins[j].getShortDisplayName() + "</td>");
            }
        }
        configHTMLText.append("</tr>\r\n");
        for (int i = 0; i < sqlConfigs.length; i++) {
            String sqlName = sqlConfigs[i].getSQLConfigId();
            String sqlFriendlyName = sqlConfigs[i].getFriendlyName();
            configHTMLText.append("<tr>\r\n");
            configHTMLText.append("<td style=\"border: 1px solid #666666; border-right: none; padding: 0.5em 1.0em 0.5em 1.0em;\">" + sqlFriendlyName + "</td>\r\n");
            configHTMLText.append("<td style=\"border: 1px solid #666666; border-left: none; padding: 0.5em 1.0em 0.5em 1.0em; font-size: 0.8em;\">" + "[<a href=\"" + webDir() + "/admin/sql?id=" + sqlName + "\">modify</a>] [<a href=\"javascript:deleteSQL('" + sqlName + "','" + sqlFriendlyName + "')\">delete</a>]" + "</td>\r\n");
            configHTMLText.append("<td style=\"border: 1px solid #666666; border-right: 3px solid #666666; text-align: center;\">" + (sqlConfigs[i].isAutoRun() ? "<img src=\"/myspeed/checkmark.gif\"/>" : "-") + "</td>\r\n");
            for (int j = 0; plugins != null && j < plugins.length; j++) {
                if (plugins[j].isEnabled()) {
                    boolean hasCommands = (sqlConfigs[i].getCommands() != null && sqlConfigs[i].appliesToPlugin(plugins[j].getName()));
                    configHTMLText.append("<td style=\"border: 1px solid #666666; text-align: center;\">" + (hasCommands ? "<img src=\"/myspeed/checkmark.gif\"/>" : "-") + "</td>");
                }
            }
            configHTMLText.append("</tr>\r\n");
        }
        configHTMLText.append("</table>");
        return sendHeaderBody(200, headers, "text/html", HTML.getTemplate(this, "admin_sqlselect.html", new String[] { "SQLCONFIGSTABLE", "MYSQLSUPPORTDISPLAY", "MSSQLSUPPORTDISPLAY" }, new String[] { configHTMLText.toString(), (SQLConfigs.isMySQLDriverLoaded() ? "none" : "block"), (SQLConfigs.isMSSQLDriverLoaded() ? "none" : "block") }));
    }


    private int doNewSQL(Vector headers, KeyValueLine args) {
        if (!Boot.isLicenseSQL()) {
            return sendRedirect(headers, webDir() + "/admin/notlicensed?feature=sql");
        }
        String name = args.get("name");

        SQLConfigs configs = Boot.getSQLConfigs(true);

        SQLConfig sqlConfig = configs.createSQLConfig(name == null ? "New SQL Configuration" : name);
        if (sqlConfig != null) {
            return sendRedirect(headers, configs.save(m_session, webDir() + "/admin/sqlselect", webDir() + "/admin/sql?id=" + sqlConfig.getSQLConfigId()).redirect);
        }
        return sendRedirect(headers, webDir() + "/admin/sqlselect");
    }

}
