package priravik.server;
import com.visualware.util.U;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * This class is a web-browsable display
 */

public class MySpeedClient implements Runnable {
    // The session object for this thread
    private ServerSession m_session;



    // Admin server database config POST
    private int doPostServerDBConfig(Vector vout, KeyValueLine kvl) {
        // Load global settings
        GlobalSettings cfg = Boot.getGlobalSettings(true);

            // Data values
            cfg.setATKMaxDataEntries(Util.parseInt(kvl.get("atkdatasize"), cfg.getATKMaxDataEntries()));
            cfg.setATKDefaultView(kvl.get("atkview", cfg.getATKDefaultView()));
            // Open last
            int openlast = (int)(Util.parseInt(kvl.get("atkopenlast"), -1) * 60l*1000l); //convert to milliseconds

            // Got a value?
            if (openlast > 0) {
                // A positive number of minutes has already been turned into milliseconds above, so
                // the hours and days branches only scale it further. For example, 2 with unit "h"
                // stores 2*60000*60 = 7200000. A missing or blank number parses to -1 and fails
                // the check above. A missing or unknown unit leaves the stored default time
                // unchanged.
                String st = kvl.get("atkopenlastunits", null);
                if ("m".equals(st)) {
                    cfg.setATKDefaultTime(openlast);
                }
                else if ("h".equals(st)) {
                    cfg.setATKDefaultTime(openlast * 60);
                }
                else if ("d".equals(st)) {
                    cfg.setATKDefaultTime(openlast * 60 * 24);
                }
            }

            // Send warnings after
            int warnafter = (int)(Util.parseInt(kvl.get("atkwarntime"), -1) * 60l*1000l); //convert to milliseconds
            // Got a value?
            if (warnafter > 0) {
                // Same scheme as the open-last time: the value is treated as minutes, already in
                // milliseconds. It is stored only for the units "m", "h" or "d".
                String st = kvl.get("atkwarntimeunits", null);
                if ("m".equals(st)) {
                    cfg.setATKWarnTime(warnafter);
                }
                else if ("h".equals(st)) {
                    cfg.setATKWarnTime(warnafter * 60);
                }
                else if ("d".equals(st)) {
                    cfg.setATKWarnTime(warnafter * 60 * 24);
                }
            }
            // Show analyser link
            cfg.setDatabaseShowAnalyserLink("yes".equals(kvl.get("showanalyserlink")));
            // Days to keep
            cfg.setDatabaseDays(Util.parseInt(kvl.get("dbdays"), cfg.getDatabaseDays()));
            // Detail days
            cfg.setDatabaseDetailDays(Util.parseInt(kvl.get("dbdetaildays"), cfg.getDatabaseDetailDays()));
            // Consolidated days
            cfg.setDatabaseConsolidationDays(Util.parseInt(kvl.get("dbconsolidateddays"), cfg.getDatabaseConsolidationDays()));
            // Backend server
            cfg.setDatabaseForwardServer(kvl.get("backendserver", ""));
            // Backend server password
            cfg.setDatabaseForwardServerPass(kvl.get("backendserverpass", ""));


        // Save
        String beforeurl = webDir() + "/admin";
        String afterurl = beforeurl;

        // Both URLs passed to the save are the admin page. The redirect actually sent is whatever
        // the save result reports.
        return sendRedirect(vout, cfg.save(m_session, beforeurl, afterurl).redirect);
    }

    // Admin server security GET
    private int doGetServerSecurity(Vector vout) {
        // Load global settings
        GlobalSettings cfg = Boot.getGlobalSettings(false);
        // Users may be null. Every auto-login entry then resolves to no user and is left off the
        // page, and the user list below stays empty.
        Users users = Boot.getUsers(false);

        // Common settings
        String dbperms = mapPermission(cfg.getDatabasePermissions());
        // mapPermission folds null or unknown settings to "always". So exactly one radio tag in
        // each of the DB and IP groups gets "checked".
        String ipperms = mapPermission(cfg.getIPViewPermissions());

        // ACL table
        StringBuffer acl = new StringBuffer();
        StringBuffer aclauto = new StringBuffer();
        // Each ACL item lands in one of two lists. Permission 5 goes to the auto-login list, and
        // every other permission goes to the access-rule list.
        Enumeration enm = Boot.getACL(false).getList().elements();
        while (enm.hasMoreElements()) {
            // Common
            ACLItem aci = (ACLItem)enm.nextElement();

            // The display form shows a single address when start equals end. The option value
            // below always writes the full start-end pair, with a null url or username written as
            // "-".
            String ip = IPToRIR.numToIP(aci.lStartIP, true) +
                (aci.lEndIP != aci.lStartIP ? "-" + IPToRIR.numToIP(aci.lEndIP, true) : "");

            // Construct ACL List
            String aclitem =
                ACLItem.permissionToChar(aci.nPermission) + "," +
                IPToRIR.numToIP(aci.lStartIP, true) + "-" +
                IPToRIR.numToIP(aci.lEndIP, true) + "," +
                (aci.url == null ? "-" : aci.url) + "," +
                (aci.username == null ? "-" : aci.username);

            // Auto login entry?
            if (aci.nPermission == 5) {
                // Skip if user doesn't exist
                User u = users == null || aci.username == null ? null : users.getUser(aci.username);
                // Auto-login entries whose username is null or no longer found are omitted from
                // the page.
                if (u == null) continue;

                // Write auto login setting
                aclauto.append(new StringBuilder()
                        .append("<option value=\"")
                        .append(escapeHtml(aclitem))
                        .append("\">")
                        .append(ip)
                        .append(": ")
                        .append(escapeHtml(aci.username))
                        .append("</option>")
                        .toString());
            }
            else {
                // Write acl list
                String whatto = "Deny access";
                // Permissions other than 1, 2, 3, 5 and 6 fall through to the "Deny access"
                // default.
                if (aci.nPermission == 1) whatto = "Permit access";
                if (aci.nPermission == 2) whatto = "Request reporting/admin password for access";
                else if (aci.nPermission == 3) whatto = "Request admin password for access";
                else if (aci.nPermission == 6) whatto = "Request any logon for access";

                // The url and the ACL string are escaped because they go into HTML text and a
                // quoted attribute. The ip text is built from numeric addresses.
                acl.append(new StringBuilder()
                        .append("<option value=\"")
                        .append(escapeHtml(aclitem))
                        .append("\">")
                        .append(whatto)
                        .append(" to ")
                        .append(escapeHtml(aci.url))
                        .append(" from ")
                        .append(ip)
                        .append("</option>")
                        .toString());
            }
        }
        // Add all users to users
        StringBuffer auts = new StringBuffer();
        User[] mu = users == null ? null : users.getUsers();
        for (int i = 0; mu != null && i < mu.length; i++) {
            // Start new option
            String un = mu[i].getUsername();
            auts.append(new StringBuilder()
                    .append("<option value=\"")
                    .append(escapeHtml(un))
                    .append("\">")
                    .append(escapeHtml(un))
                    .append("</option>")
                    .toString());
        }


            // Tags and vals are paired by position. A new entry must go at the same index in both
            // arrays, or every later tag gets the wrong value.
            String[] tags = new String[] {
                    // ACL LIST
                    "ACLITEMS",
                    "AUTOLOGINITEMS",
                    "USERSOPTIONS",
                    // Databases
                    "DBALWAYSSELECTED",
                    "DBACCOUNTSELECTED",
                    "DBADMINSELECTED",
                    "DBNEVERSELECTED",
                    "IPALWAYSSELECTED",
                    "IPACCOUNTSELECTED",
                    "IPADMINSELECTED",
                    "IPNEVERSELECTED",
                    // XSRFPROTECT
                    "XSRFPROTECTSELECTED",
                    // REPORTING USERNAME
                    "REPORTINGUSERNAME",
                    "REPORTINGPASSWORD",
                    "RTAPASSWORD",
                    "NQCPASSWORD",
                    "DBPOSTPASSWORD",
                    // PASSWORD STRENGTH
                    "PWCHARS",
                    "PWUPPERCHARS",
                    "PWLOWERCHARS",
                    "PWDIGITS",
                    "PWSYMBOLS",
            };
            String[] vals = new String[] {
                    // ACL LIST
                    acl.toString(),
                    aclauto.toString(),
                    auts.toString(),
                    // Databases
                    "always".equals(dbperms) ? "checked" : "",
                    "account".equals(dbperms) ? "checked" : "",
                    "admin".equals(dbperms) ? "checked" : "",
                    "never".equals(dbperms) ? "checked" : "",
                    "always".equals(ipperms) ? "checked" : "",
                    "account".equals(ipperms) ? "checked" : "",
                    "admin".equals(ipperms) ? "checked" : "",
                    "never".equals(ipperms) ? "checked" : "",
                    // XSRFPROTECT
                    cfg.isServerUseXSRFProtection() ? "checked" : "",
                    // REPORTING USERNAME
                    cfg.getReportingUsername(),
                    cfg.getReportingPassword(),
                    cfg.getNOCRTAPass(),
                    cfg.getNQCPass(),
                    cfg.getDatabasePostPass(),
                    // PASSWORD STRENGTH
                    "" + cfg.getPasswordNumChars(),
                    "" + cfg.getPasswordNumUppercaseChars(),
                    "" + cfg.getPasswordNumLowercaseChars(),
                    "" + cfg.getPasswordNumDigits(),
                    "" + cfg.getPasswordNumSymbols(),
            };

            // Plugins?
            IPlugin[] plugs = Boot.getPlugins().getPlugins();
            // A plugin contributes only when it is enabled and returns exactly two arrays, tags in
            // plc[0] and values in plc[1]. Appending both arrays keeps the positional pairing
            // intact.
            for (int i = 0; plugs != null && i < plugs.length; i++) {
                // This is enabled and has config?
                String plc[][] = plugs[i].isEnabled() ? plugs[i].getServerSecurityConfig() : null;
                if (plc == null || plc.length != 2) continue;

                // Add tags and values
                tags = U.addToArray(tags, plc[0]);
                vals = U.addToArray(vals, plc[1]);
            }

            // Render page
            return sendHeaderBody(200, vout, "text/html",
                HTML.getTemplate(this, "admin_serversecurity.html",
                tags,
                vals,
                new String[] {
                    "PLUGINSCONFIGJAVASCRIPT",
                    "PLUGINSCONFIGINIT",
                    "PLUGINSCONFIGTEXT",
                }
                ));

    }

    /**
     * Replaces the five characters special in HTML text and quoted attributes, e.g. a"b<c becomes
     * a&quot;b&lt;c. Null passes through as null, and an empty string returns empty.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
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

    /**
     * "account", "admin" and "never" are returned unchanged. Anything else, including null, maps
     * to "always".
     */
    private String mapPermission(String setting) {
        if ("account".equals(setting)) return setting;
        if ("admin".equals(setting)) return setting;
        if ("never".equals(setting)) return setting;
        return "always";
    }

    // Admin server security POST
    private int doPostServerSecurity(Vector vout, KeyValueLine kvl) {
        // General
        String acl = kvl.get("acl");
        // Each of these is null when its field is absent. The setters below skip null, so a
        // missing field keeps the stored setting, while an empty string does overwrite it.
        String autousers = kvl.get("autousers");
        String dbaccess = kvl.get("dbaccess");
        String showip = kvl.get("showip");
        String reportinguser = kvl.get("reportingusername");
        String reportingpass = kvl.get("reportingpassword");
        String rtapass = kvl.get("rtapassword");
        String nqcpass = kvl.get("nqcpassword");
        String postpass = kvl.get("dbpostpassword");
        // Password strength
        GlobalSettings cfg = Boot.getGlobalSettings(true);
        // Each strength value falls back to the currently stored count when its field is absent.
        cfg.setPasswordNumChars((int)kvl.get("pwchars", cfg.getPasswordNumChars()));
        cfg.setPasswordNumUppercaseChars((int)kvl.get("pwupperchars", cfg.getPasswordNumUppercaseChars()));
        cfg.setPasswordNumLowercaseChars((int)kvl.get("pwlowerchars", cfg.getPasswordNumLowercaseChars()));
        cfg.setPasswordNumDigits((int)kvl.get("pwdigits", cfg.getPasswordNumDigits()));
        cfg.setPasswordNumSymbols((int)kvl.get("pwsymbols", cfg.getPasswordNumSymbols()));



            // XSRFProtect
            cfg.setServerUseXSRFProtection("yes".equals(kvl.get("xsrfprotect")));
            // ACL
            Vector vac = new Vector();
            // Both lists are parsed in one pass, joined by CR LF. StringTokenizer treats CR and LF
            // each as separators and skips empty tokens, so a missing list or blank lines add
            // nothing.
            StringTokenizer aclst = new StringTokenizer(
                (acl == null ? "" : acl) + "\r\n" + (autousers == null ? "" : autousers),
                "\r\n");
            while (aclst.hasMoreTokens()) {
                // Get
                ACLItem aci = ACLItem.fromWebString(aclst.nextToken());
                // Lines that fromWebString rejects are dropped without notice.
                if (aci == null) continue;
                // Add
                vac.addElement(aci);
            }
            // Get ACL Manager and set
            ACL aclm = Boot.getACL(true);
            // The new ACL is built only from the posted lists. The XSRF flag above is likewise set
            // false whenever "xsrfprotect" is not exactly "yes".
            aclm.setACL(vac);

            // DB ACL
            if (dbaccess != null) cfg.setDatabasePermissions(dbaccess);
            // IP View
            if (showip != null) cfg.setIPViewPermissions(showip);
            // Pass reporting configuration
            if (reportinguser != null) cfg.setReportingUsername(reportinguser);
            if (reportingpass != null) cfg.setReportingPassword(reportingpass);
            if (rtapass != null) cfg.setNOCRTAPass(rtapass);
            if (nqcpass != null) cfg.setNQCPass(nqcpass);
            if (postpass != null) cfg.setDatabasePostPass(postpass);



            // Plugins?
            IPlugin[] plugs = Boot.getPlugins().getPlugins();
            // Only enabled plugins read their security fields from the posted values.
            for (int i = 0; plugs != null && i < plugs.length; i++) {
                // This is enabled?
                if (!plugs[i].isEnabled()) continue;
                // Save
                plugs[i].setServerSecurityConfig(kvl);
            }

        // Save
        String beforeurl = webDir() + "/admin";
        // The settings and the ACL manager are passed to a single save call, which yields one
        // redirect.
        String afterurl = beforeurl;
        // Save and redirect
        return sendRedirect(vout, ISharedConfig.save(
            new ISharedConfig[] { cfg, aclm },
            m_session,
            beforeurl,
            afterurl).redirect);
    }


    // Admin server licensing GET
    private int doGetServerLicensing(Vector vout) {
        // NetQCheck licenses
        NetQCheckLicenses nqc = Boot.getNetQCheckLicenses();

        // Boot licenses
        boolean trial = Boot.isTrial();
        boolean sat = Boot.isSatellite();
        int days = trial ? Boot.getTrialDays() : Boot.getValidDays();
        // License keys are shown only for a full license, meaning neither trial nor satellite;
        // otherwise the fields are blank.
        String lh1 = !trial && !sat ? Boot.getLH().get() : "";
        String lh2 = !trial && !sat ? Boot.getLH2().get() : "";

        String edition = trial ? (Boot.appName() + " TRIAL LICENSE") : Boot.appNameEdition();
        String lstatus = trial ? "TRIAL LICENSE" : "License key successfully activated";
        // More than 999999 days reads as perpetual. Zero still reads "License expires in 0 days",
        // and only negative values show as expired.
        String expires = days > 999999 ?
                        "Perpetual license" :
                        days >= 0 ?
                            "License expires in " + days + " days" :
                            "LICENSE EXPIRED";

        // Render
        String nummains = "" + Boot.getLicenseNumRATests();
        String numdomains = "" + Boot.getLicenseNumSites();
        String numservers = "" + Boot.getLicenseNumServers();
        // With no NetQCheck licenses object, both used counts show as 0. The false and true
        // arguments feed the NQC and NQC-server counts respectively.
        String numnqc = nqc == null ? "0" : "" + nqc.getNumLicensesUsed(false);
        String numnqca = "" + Boot.getLicenseNumNQCs();
        String numnqcs = nqc == null ? "0" : "" + nqc.getNumLicensesUsed(true);
        String numnqcsa = "" + Boot.getLicenseNumNQCServers();
        // Plugins permitted
        int pnum = Boot.getLicenseNumPlugins();
        int[] plugs = Boot.getLicenseEnabledPlugins();
        String plugstr = "";
        for (int i = 0; plugs != null && i < plugs.length; i++) {
            if (plugstr.length() > 0) plugstr += " + ";
            IPlugin ip = Boot.getPlugins().getPlugin((short)plugs[i]);
            if (ip != null) plugstr += ip.getShortDisplayName();
        }
        // A plugin limit of 9999 or more is shown as unlimited. Otherwise the output is the count
        // followed by the joined names, e.g. "2 &nbsp;&nbsp;&nbsp;(A + B)". The entities are raw
        // HTML, so this text must not be escaped later.
        if (pnum < 9999) plugstr = pnum + " &nbsp;&nbsp;&nbsp;(" + plugstr + ")";
        else plugstr = "All available";

            return sendHeaderBody(200, vout, "text/html",
                HTML.getTemplate(this, "admin_serverlicensing.html",
                new String[] {
                    "LICENSEKEY1", "LICENSEKEY2", "LICENSESTATUS", "LICENSEEDITION", "LICENSEEXPIRY",
                    "LICENSERATESTS", "NQCLICENSESUSED", "NQCLICENSESTOTAL", "NQCSERVERLICENSESUSED", "NQCSERVERLICENSESTOTAL",
                    "LICENSEDDOMAINS", "LICENSEDSERVERS", "LICENSEDPLUGINS",
                    "DBPERMITTED", "SQLPERMITTED", "ALERTSPERMITTED"
                },
                new String[] {
                    lh1, lh2 == null ? "" : lh2, lstatus, edition, expires,
                    nummains,
                    numnqc, numnqca,
                    numnqcs, numnqcsa,
                    numdomains,
                    numservers,
                    plugstr,
                    permitted(Boot.isLicenseDatabase()),
                    permitted(Boot.isLicenseSQL()),
                    permitted(Boot.isLicenseAlerting()),
                }
                ));

    }
    private static String permitted(boolean x) {
        return x ? "Permitted" : "Not permitted";
    }

    // Admin activate new license key
    private int doGetActivateNewLicenseKey(Vector vout, KeyValueLine kvl) {
        // Get value
        String keyval = kvl.get("key");
        // Load fields
        String reply =
            Util.parseInt(kvl.get("knum"), 1) == 1 ?
                Boot.activateLicense1(keyval.trim()) :
                Boot.activateLicense2(keyval.trim());

        // Success
        if (reply == null) {
            // Three outcomes follow. If every licensable plugin is covered, all are enabled at
            // once. If the free choice is between 1 and 9998, a choice form is offered. Otherwise
            // a plain success message is shown.
            int canchoose = Boot.getLicenseNumFreeChoicePlugins();
            // default response 1
            String resp = "<h1>License Key Successfully Activated</h1>";
            int[] licplugs = Boot.getAllLicensablePlugins(false);
            // Licensed for all plugins?
            if (Boot.getLicenseNumPlugins() >= licplugs.length) {
                GlobalSettings rflt = Boot.getGlobalSettings(true);
                rflt.setEnabledPlugins(licplugs);
                // A save status of 1 means the save succeeded. Only then are the running plugins
                // refreshed from the new enabled list.
                if (rflt.save(m_session, null, null).status == 1) {
                    // Updated successfully
                    Boot.getPlugins().updateEnabledPlugins();
                    // Response text
                    resp += "<br/><br/><br/><br/><br/><br/>" +
                            "Thank you for purchasing a Visualware product." +
                            "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                            "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>";
                }
                else {
                    // Couldn't update server
                    resp += "<br/><br/><br/><br/><br/><br/>" +
                            "Thank you for purchasing a Visualware product. " +
                            "Your license has been accepted but there was a " +
                            "problem setting the enabled tests. The mirror " +
                            "server could not be contacted, or a similar change " +
                            "has recently been made to the network. Please try " +
                            "updating your license again." +
                            "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                            "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>";
                }
            }
            // Can choose, and limited number
            else if (canchoose > 0 && canchoose < 9999) {
                // Form
                String frm = "<form method=\"get\" action=\"/myspeed/admin/chooseplugins\"><input type=\"submit\" value=\"Choose Plugins\" /></form>";
                // Response text
                resp += "<br/><br/><br/><br/><br/><br/>" +
                        "Your license key has been activated and permits a choice of " +
                        canchoose + " plugin" + (canchoose == 1 ? "" : "s") +
                        "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                        frm;
            }
            // Nothing else to do, just report successful activation
            else {
                // Response text
                resp += "<br/><br/><br/><br/><br/><br/>" +
                        "Thank you for purchasing a Visualware product." +
                        "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                        "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>";
            }

            return sendHeaderBody(200, vout, "text/plain", resp);
        }
        else {
            return sendHeaderBody(200, vout, "text/plain",
                "<h1>License Key Activation Failed</h1><br/><br/><br/><br/><br/><br/>" + reply +
                "<br/><br/><br/><br/><br/><br/><br/><br/>" +
                "<input type=\"button\" onClick=\"location.reload(true);\" value=\"Close\"/>");
        }
    }

    // Admin chooseplugins GET
    private int doGetChoosePlugins(Vector vout) {
        // With no free choice allowed, the page answers as not found.
        int canchoose = Boot.getLicenseNumFreeChoicePlugins();
        // Not needed
        if (canchoose <= 0) return sendNotFound(vout);

        // Get
        String[] tags = new String[] { "PLUGINSMAX", "PLUGINSSELECTED", "FIXEDPLUGIN", "MONITORPLUGIN" };
        // Values are paired with the tags above by position.
        String[] vals = new String[] {
            "" + canchoose,
            Util.intArrayToString(Boot.getLicenseEnabledPlugins(false), ","),
            "" + Boot.getLicenseFixedPlugin(),
            "-99"
        };
        // Render
        IPlugin[] ipl = Boot.getPlugins().getPlugins();
        Vector vc = new Vector();
        // Only plugins that need a P number are offered for choice.
        for (int i = 0; i < ipl.length; i++) {
            // Only plugins that need a P number
            if (ipl[i].isPNumberRequired()) vc.add(ipl[i]);
        }

            return sendHeaderBody(200, vout, "text/html",
                HTML.getTemplate(this, "admin_chooseplugins.html",
                    tags, vals,
                    new String[] { "PLUGINSINIT" },
                    (IPlugin[])Util.renderVector(vc, IPlugin.class)
                ));

    }

    // Admin chooseplugins POST
    private int doPostChoosePlugins(Vector vout, KeyValueLine kvl) {
        // Global settings
        GlobalSettings cfg = Boot.getGlobalSettings(true);
        // Selected list
        cfg.setEnabledPlugins(Util.toIntArray(kvl.get("plugins", ""), ","));
        // Make all plugins up to date
        Boot.getPlugins().updateEnabledPlugins();
        // Save
        String before = "/myspeed/admin/serverlicensing";
        String after = "/myspeed/admin/serverlicensing";
        // Save and redirect
        return sendRedirect(vout, cfg.save(m_session, before, after).redirect);
    }

    // Generate options from list
    public static String options(String[] o, String v) {
        // Builds unclosed option elements and marks the entry equal to v as selected. Entries are
        // not escaped, and o and its entries must be non-null.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < o.length; i++) {
            sb.append(new StringBuilder()
                .append("<option")
                .append(o[i].equals(v) ? " selected" : "")
                .append(">")
                .append(o[i])
                .toString());
        }
        return sb.toString();
    }


    // Amend global thresholds POST
    private int doPostMonitorAmendGlobalThresholds(Vector vout, KeyValueLine kvl, String database) {
        // Global thresholds
        GlobalSettings gsc = Boot.getGlobalSettings(true);
        // All plugins
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        // For each plugin
        for (int i = 0; plugins != null && i < plugins.length; i++) {
            // Ignore this if not enabled
            if (!plugins[i].isEnabled()) continue;

            // Get database fields for this plugin
            DatabaseField[] custrows = plugins[i].getAllDatabaseFields();

            // Try to find matching 'thresholds'
            for (int o = 0; custrows != null && o < custrows.length; o++) {
                // Datatypes 1 and 2 hold integer thresholds, and 4 and 5 hold decimal ones; other
                // fields have none. Posted values are multiplied by nDivisor before storage, e.g.
                // 5 with divisor 1000 stores 5000.
                if (custrows[o].datatype == 2 || custrows[o].datatype == 1) {
                    // Integer thresholds
                    String fname = plugins[i].getName() + "." + custrows[o].iname;
                    // Both numbers are parsed before either setter runs. If either is missing or
                    // malformed, the exception is swallowed and neither threshold for this field
                    // changes.
                    try {
                        long w = Long.parseLong(kvl.get(fname + ".warning")) * custrows[o].nDivisor;
                        long c = Long.parseLong(kvl.get(fname + ".critical")) * custrows[o].nDivisor;
                        // Update
                        gsc.setDatabaseThresholdWarningL(fname, w);
                        gsc.setDatabaseThresholdCriticalL(fname, c);
                    }
                    catch (Exception e) {}
                }
                else if (custrows[o].datatype == 4 || custrows[o].datatype == 5) {
                    // Decimal thresholds
                    String fname = plugins[i].getName() + "." + custrows[o].iname;
                    // Same rule as the integer case: both decimals must parse, or neither
                    // threshold is changed.
                    try {
                        double w = Double.valueOf(kvl.get(fname + ".warning")) * custrows[o].nDivisor;
                        double c = Double.valueOf(kvl.get(fname + ".critical")) * custrows[o].nDivisor;
                        // Update
                        gsc.setDatabaseThresholdWarningD(fname, w);
                        gsc.setDatabaseThresholdCriticalD(fname, c);
                    }
                    catch (Exception e) {}
                }
            }
        }

        // Save
        String beforeurl = "/myspeed/admin/monitorglobalthresholds";
        // The two URLs differ here: the save reports the thresholds page as its before URL and the
        // admin page as its after URL.
        String afterurl = "/myspeed/admin";
        // Save and redirect
        return sendRedirect(vout, gsc.save(m_session, beforeurl, afterurl).redirect);
    }

}
