package priravik.server;

import com.visualware.crypt.SHA;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MySpeedClient implements Runnable {
    private String m_requestAddress;
    private ServerSession m_session;
    private User m_user;

    private int doAccessCTUpdate(Vector outputBuffers, KeyValueLine kvl,
                                 KeyValueLine auxKVL) {
        if (auxKVL != null) {
            for (Enumeration e = auxKVL.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();

                kvl.set(key, auxKVL.get(key));
            }
        }

        boolean changeName = "yes".equals(kvl.get("changename"));
        boolean changePermission = "yes".equals(kvl.get("changepermission"));
        boolean moveGroup = "yes".equals(kvl.get("movegroup"));
        boolean updateFirmware = "yes".equals(kvl.get("updatefirmware"));
        boolean changeRA = "yes".equals(kvl.get("changera"));
        boolean changeMTU = "yes".equals(kvl.get("changemtu"));
        boolean changeRXWin = "yes".equals(kvl.get("changerxwin"));
        boolean changeTXWin = "yes".equals(kvl.get("changetxwin"));
        boolean changeMonitor = "yes".equals(kvl.get("changemonitor"));
        boolean changeHBSSCFG = "yes".equals(kvl.get("changehbsscfg"));
        boolean changeHBSSEnabled = "yes".equals(kvl.get("changehbssenabled"));
        boolean changeTestDelay = "yes".equals(kvl.get("changetestdelay"));

        Vector selectedACTs = new Vector();
        ACTs acts = Boot.getACTs(true);

        for (Enumeration e = kvl.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();

            if (key.startsWith("act_") && "yes".equals(kvl.get(key))) {
                ACT act = acts.getACT(key.substring(4));

                if (act != null) {
                    selectedACTs.addElement(act);
                }
            }
        }

        for (int i = 0; i < selectedACTs.size(); i++) {
            ACT act = (ACT) selectedACTs.elementAt(i);

            if (changeName) {
                String friendlyName = kvl.get("friendlyname");

                act.setName(friendlyName);

                String instanceID = act.getInstanceId();
                AgentInstances instances = Boot.getAgentInstances(true);
                AgentInstance instance = (instanceID == null ? null
                        : instances.getInstance(instanceID));

                if (instance != null) {
                    instance.setFriendlyName(friendlyName);
                    instances.save(null, null, null, 1L);
                }
            }

            if (changePermission) {
                int status = 0;
                String permission = kvl.get("permission");

                if ("permit".equals(permission)) {
                    status = 1;
                } else if ("reject".equals(permission)) {
                    status = 0;
                } else if ("rejectforever".equals(permission)) {
                    status = 2;
                }

                act.setStatus(status);
            }

            if (moveGroup) {
                String group = kvl.get("group");

                if (group != null) {
                    act.setGroup(group);
                }
            }

            if (updateFirmware) {
                if (Boot.isLicenseAllowACTAutoUpdate()) {
                    act.setTargetFirmwareRelease(acts.getLatestFirmwareRelease(act.getCurrentFirmwareRelease() >> 16 & 0xffff));
                }
            }

            if (changeRA) {
                String agentID = kvl.get("agentid");
                if ("X".equals(agentID)) {
                    act.setAgentId(null);
                    act.setInstanceId(null);
                } else if (agentID != null) {
                    act.setAgentId(agentID);
                }
            }

            if (changeMTU) {
                int mtu = Util.parseInt(kvl.get("mtu"), -1);

                if (mtu > 00) {
                    act.setMTU(Math.max(500, Math.min(1520, mtu)));
                }

                act.setNegotiateMTU(!"yes".equals(kvl.get("mtufix")));
            }

            if (changeMonitor) {
                act.setMonitorNet("yes".equals(kvl.get("monitor")));
            }

            if (changeRXWin) {
                int rxWin = Util.parseInt(kvl.get("rxwin"), -1);

                if (rxWin > 0) {
                    act.setRXWindow(Math.max(250, Math.min(131072, rxWin)));
                }
            }

            if (changeTXWin) {
                int txWin = Util.parseInt(kvl.get("txwin"), -1);

                if (txWin > 0) {
                    act.setTXWindow(Math.max(250, Math.min(131072, txWin)));
                }
            }

            if (changeTestDelay) {
                int testDelay = Util.parseInt(kvl.get("testdelay"),
                        act.getTestDelay());
                int maxTestDelay = Util.parseInt(kvl.get("maxtestdelay"),
                        act.getMaxTestDelay());

                if (testDelay > 0 && maxTestDelay > 0) {
                    act.setTestDelay(Math.max(0, testDelay));
                    act.setMaxTestDelay(Math.max(0, maxTestDelay));
                }
            }

            if (changeHBSSCFG) {
                String configName = (act.isNetQCheck() ? kvl.get("nqccfg")
                        : kvl.get("hbsscfg"));
                act.setHBSSConfigName("-".equals(configName) ? null : configName);
            }

            if (changeHBSSEnabled) {
                boolean hbssEnabled = act.haveServerLicense() || Boot.getNetQCheckLicenses().permitID(true, act.getId());

                if (hbssEnabled) {
                    act.setServerEnabled("yes".equals(kvl.get("server")));

                    for (Enumeration e = kvl.keys(); e.hasMoreElements();) {
                        String key = (String) e.nextElement();

                        if (key != null && key.startsWith("serveropt.")) {
                            act.setServerOption(key.substring(10), kvl.get(key));
                        }
                    }
                }
            }
        }

        // Save only when at least one ACT was selected.
        String redirectLocation = webDir() + "/admin/actstatus";

        if (selectedACTs.size() > 0) {
            redirectLocation = acts.save(m_session,
                    m_requestAddress,
                    redirectLocation).redirect;
        }

        return sendRedirect(outputBuffers, redirectLocation);
    }

    private int doPostAccessCTCreateGroup(Vector outputBuffers, KeyValueLine kvl) {
        String group = kvl.get("group");

        if (group != null) {
            ACTs acts = Boot.getACTs(true);

            acts.addGroup(group);

            String redirectLocation = webDir() + "/admin/actstatus";
            return sendRedirect(outputBuffers,
                    acts.save(m_session,
                            redirectLocation,
                            redirectLocation).redirect);
        }

        return sendRedirect(outputBuffers, webDir() + "/admin/actstatus");
    }

    private int doGetAccessCTDeleteGroup(Vector outputBuffers, KeyValueLine kvl) {
        String group = kvl.get("group");

        if (group != null) {
            ACTs acts = Boot.getACTs(true);

            acts.removeGroup(group);

            String redirectLocation = webDir() + "/admin/actstatus";
            return sendRedirect(outputBuffers,
                    acts.save(m_session,
                            redirectLocation,
                            redirectLocation).redirect);
        }

        return sendRedirect(outputBuffers, webDir() + "/admin/actstatus");
    }

    private int doUserSelect(Vector outputBuffers, KeyValueLine kvl) {
        StringBuffer userTable = new StringBuffer();
        Users users = Boot.getUsers(false);
        User[] userArray = (users == null ? null : users.getUsers());
        boolean sectionTwo = false;
        int numAdmins = 0;

        // The first pass lists the administrators, the second pass the remaining users.
        for (int i = 0; i < userArray.length; i++) {
            boolean hasAdmin = userArray[i].isAuthorised(8);

            if (hasAdmin != sectionTwo) {
                if (!sectionTwo) {
                    ++numAdmins;
                }

                boolean hasAnyAdmin = userArray[i].isAnyAdmin();
                String username = userArray[i].getUsername();
                String deleteUser = ((userArray[i].isPublic()
                        || userArray[i].isMasterAdmin())
                                ? ""
                                : " [<a href=\"javascript:deleteUser('"
                                  + username
                                  + "',"
                                  + hasAdmin
                                  + ")\">delete</a>]");
                String modifyUser = "[<a href=\"/myspeed/admin/user?user="
                        + username
                        + "\">modify</a>]";
                String modifySome = "[<a href=\"/myspeed/admin/user?user="
                        + username
                        + "\">some</a>]";

                userTable.append("<tr>");

                userTable.append("<td class=\"usertablecellusername\">" + username + " <span style=\"font-size: 0.8em;\">" + modifyUser + deleteUser + "</span></td>");
                userTable.append("<td class=\"usertablecell\">" + ((hasAnyAdmin && !hasAdmin) ? modifySome : chk(hasAdmin)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(4)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(16)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(32)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(64)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(128)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(256)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(512)) + "</td>");
                userTable.append("<td class=\"usertablecell\">" + chk(userArray[i].isAuthorised(1024)) + "</td>");

                userTable.append("</tr>");
            }

            if (i == userArray.length - 1 && !sectionTwo) {
                sectionTwo = true;
                i = -1;
            }
        }

        return sendHeaderBody(200,
                outputBuffers,
                "text/html",
                HTML.getTemplate(this,
                        "admin_userselect.html",
                        new String[] { "TABLE",
                                       "NUMADMINS" },
                        new String[] { userTable.toString(),
                                       "" + numAdmins }));
    }

    private static String chk(boolean flag) {
        return (flag ? "<img src=\"/myspeed/checkmark.gif\">" : "-");
    }

    private int doGetNewUser(Vector outputBuffers, KeyValueLine kvl) {
        String error = kvl.get("error");

        return sendHeaderBody(200,
                outputBuffers,
                "text/html",
                HTML.getTemplate(this,
                "admin_newuser.html",
                new String[] { "ERRORCOMMENTSTART",
                               "ERRORCOMMENTEND",
                               "ERROR",
                               "ADMINDISABLED",
                               "ADMINMODIFYACTDISABLED",
                               "ADMINMODIFYALERTSDISABLED",
                               "ADMINMODIFYGENERALDISABLED",
                               "ADMINMODIFYREMOTESDISABLED",
                               "ADMINMODIFYUSERDISABLED",
                               "ADMINPUBLISHDISABLED",
                               "MAINMENUDISABLED",
                               "DATABASEDISABLED",
                               "DATABASEIPSDISABLED",
                               "GENERALDISABLED",
                               "TESTINGDISABLED",
                               "RADISABLED",
                               "ACCESSCTDISABLED",
                               "SATELLITEDISABLED",
                               "MIRRORDISABLED" },
                new String[] { (error == null ? "" : "<!--"),
                               (error == null ? "" : "-->"),
                               escapeHtml(error),
                               (m_user == null || !m_user.isAuthorised(8) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(4104) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(32776) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(16392) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(8200) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(2056) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(65544) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(4) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(16) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(32) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(2) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(64) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(128) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(256) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(512) ? " disabled" : " checked"),
                               (m_user == null || !m_user.isAuthorised(1024) ? " disabled" : " checked") }));
    }

    private int doGetDeleteUser(Vector outputBuffers, KeyValueLine kvl) {
        String username = kvl.get("user");

        Users users = Boot.getUsers(true);

        String redirectLocation = webDir() + "/admin/userselect";
        if (users != null && username != null) {
            users.deleteUser(username);
            redirectLocation = users.save(m_session,
                    redirectLocation,
                    redirectLocation).redirect;
        }

        return sendRedirect(outputBuffers, redirectLocation);
    }

    private int doGetUser(Vector outputBuffers, KeyValueLine kvl) {
        String username = kvl.get("user");

        Users users = Boot.getUsers(false);
        User finduser = (username == null || users == null ? null : users.getUser(username));

        String templateFile = "admin_user.html";
        String error = kvl.get("error");
        String success = kvl.get("success");
        String getMyPage = webDir() + "/admin/user?" + getPassThrough(kvl, null);

        if (m_user == null || finduser == null) {
            return sendNotFound(outputBuffers);
        }

        int privs = m_user.getAuthMask();
        int userPrivs = finduser.getAuthMask();
        String actPrivs = m_user.getUsername();

        // The target user holds privileges the acting user lacks.
        if ((userPrivs & ~(privs & userPrivs)) != 0) {
            actPrivs = "admin";
        }

        boolean lockedOut = finduser.isLockedOut();
        int lockTime = finduser.getLockoutTime();
        int maxFails = finduser.getMaxLoginAttempts();
        String loadHome = finduser.getLogonPage();

        return sendHeaderBody(200,
                              outputBuffers,
                              "text/html",
                              HTML.getTemplate(this,
                templateFile,
                new String[] { "THISUSERNAME",
                               "USERNAME",
                               "LOGONPAGE",
                               "ADMINCHECKED",
                               "ADMINMODIFYACTCHECKED",
                               "ADMINMODIFYALERTSCHECKED",
                               "ADMINMODIFYGENERALCHECKED",
                               "ADMINMODIFYREMOTESCHECKED",
                               "ADMINMODIFYUSERCHECKED",
                               "ADMINPUBLISHCHECKED",
                               "MAINMENUCHECKED",
                               "DATABASECHECKED",
                               "DATABASEIPSCHECKED",
                               "GENERALCHECKED",
                               "TESTINGCHECKED",
                               "RACHECKED",
                               "ACCESSCTCHECKED",
                               "SATELLITECHECKED",
                               "MIRRORCHECKED",
                               "LOCKOUTCHECKED",
                               "LOCKTIME",
                               "MAXFAILS",
                               "THISPAGE",
                               "LOCKEDOUTCOMMENTSTART",
                               "LOCKEDOUTCOMMENTEND",
                               "ERRORCOMMENTSTART",
                               "ERRORCOMMENTEND",
                               "ERROR",
                               "SUCCESSCOMMENTSTART",
                               "SUCCESSCOMMENTEND",
                               "SUCCESS",
                               "ADMIN_HIDE_PRIVILEGES_START",
                               "ADMIN_HIDE_PRIVILEGES_END" },
                new String[] { username,
                               actPrivs,
                               ((loadHome == null || loadHome.trim().length() == 0) ? "" : loadHome),
                               chkdis(finduser, 8),
                               chkdis(finduser, 4104),
                               chkdis(finduser, 32776),
                               chkdis(finduser, 16392),
                               chkdis(finduser, 8200),
                               chkdis(finduser, 2056),
                               chkdis(finduser, 65544),
                               chkdis(finduser, 4),
                               chkdis(finduser, 16),
                               chkdis(finduser, 32),
                               chkdis(finduser, 2),
                               chkdis(finduser, 64),
                               chkdis(finduser, 128),
                               chkdis(finduser, 256),
                               chkdis(finduser, 512),
                               chkdis(finduser, 1024),
                               (lockTime > 0 && maxFails > 0) ? " checked" : "",
                               "" + (lockTime > 0 ? lockTime : 30),
                               "" + (maxFails > 0 ? maxFails : 5),
                               getMyPage,
                               (lockedOut ? "<!--" : ""),
                               (lockedOut ? "-->" : ""),
                               (error == null ? "" : "<!--"),
                               (error == null ? "" : "-->"),
                               escapeHtml(error),
                               (success == null ? "" : "<!--"),
                               (success == null ? "" : "-->"),
                               escapeHtml(success),
                               (finduser.isMasterAdmin() ? "<!-- " : ""),
                               (finduser.isMasterAdmin() ? " -->" : "") }));
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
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

    private String chkdis(User user, int flag) {
        return (user.isAuthorised(flag)
                ? " checked"
                : (m_user == null || !m_user.isAuthorised(flag)
                   ? " disabled"
                   : ""));
    }

    private int doPostUser(Vector outputBuffers, KeyValueLine kvl) {
        StringTokenizer st = new StringTokenizer(kvl.get("action", "createuser"), "|,.;/");
        Users users = Boot.getUsers(true);
        String username = kvl.get("user");
        User finduser = (username == null || users == null ? null : users.getUser(username));
        String error = null;
        String pass1 = kvl.get("newpass1");
        boolean success = true;
        String loadHome = kvl.get("logonpage");
        if (loadHome != null && loadHome.trim().length() == 0) {
            loadHome = null;
        }
        if (loadHome != null && !loadHome.startsWith("/")) {
            loadHome = "/" + loadHome;
        }
        if (loadHome != null && !loadHome.startsWith("/myspeed")) {
            loadHome = "/myspeed" + loadHome;
        }

        while (st.hasMoreTokens() && error == null) {
            String action = st.nextToken();
            if ("createuser".equals(action)) {
                success = false;
                if (finduser != null) {
                    error = "The user " + finduser.getUsername() + " already exists";
                } else if (username == null || username.length() < 2) {
                    error = "Please specify a username of 2 characters or more";
                } else if (pass1 == null) {
                    error = "Please specify a password for the new user";
                } else {
                    error = matchesPasswordSpec(pass1);
                }
                if (error == null && users != null) {
                    finduser = users.addUser(username, SHA.compute(pass1));
                    finduser.setLogonPage(loadHome);
                }
            } else if ("changeprivs".equals(action)) {
                success = false;
                if (finduser == null) {
                    error = "Could not find the user requested";
                } else {
                    int privs = (0 | 1 // Always granted.
                                 | (// Check the admin button
                                    "yes".equals(kvl.get("admin")) ? 8 : 0)
                                 | (// Check the modify user button
                                    "yes".equals(kvl.get("adminmodifyuser")) ? 2048 : 0)
                                 | (// Check the modify act button
                                    "yes".equals(kvl.get("adminmodifyact")) ? 4096 : 0)
                                 | (// Check the modify remotes button
                                    "yes".equals(kvl.get("adminmodifyremotes")) ? 8192 : 0)
                                 | (// Check the modify general button
                                    "yes".equals(kvl.get("adminmodifygeneral")) ? 16384 : 0)
                                 | (// Check the modify alerts button
                                    "yes".equals(kvl.get("adminmodifyalerts")) ? 32768 : 0)
                                 | (// Check the publish button
                                    "yes".equals(kvl.get("adminpublish")) ? 65536 : 0)
                                 | (// Check the main menu button
                                    "yes".equals(kvl.get("mainmenu")) ? 4 : 0)
                                 | (// Check the database button
                                    "yes".equals(kvl.get("database")) ? 16 : 0)
                                 | (// Check the databaseips button
                                    "yes".equals(kvl.get("databaseips")) ? 32 : 0)
                                 | 2 // Always granted.
                                 | (// Check the testing button
                                    "yes".equals(kvl.get("testing")) ? 64 : 0)
                                 | (// Check the RA button
                                    "yes".equals(kvl.get("ra")) ? 128 : 0)
                                 | (// Check the accessct button
                                    "yes".equals(kvl.get("accessct")) ? 256 : 0)
                                 | (// Check the satellite button
                                    "yes".equals(kvl.get("satellite")) ? 512 : 0)
                                 | (// Check the mirror button
                                    "yes".equals(kvl.get("mirror")) ? 1024 : 0))
                                 & (// Keep only privileges held by the acting user or the target user;
                                    // without an acting user nothing is kept.
                                    m_user == null ? 0 : m_user.getAuthMask() | finduser.getAuthMask());

                    // Refuse to remove the last account with administrative privileges.
                    if (finduser.isAuthorised(8)
                        && (privs & 8) == 0) {
                        boolean adminExists = false;
                        User[] usersArray = (users == null ? null : users.getUsers());

                        for (int i = 0; usersArray != null && i < usersArray.length; i++) {
                            if (usersArray[i] != finduser
                                && usersArray[i].isAuthorised(8)) {
                                adminExists = true;
                                break;
                            }
                        }

                        if (!adminExists) {
                            error = "You must have at least one user with administrative "
                                + "privileges, otherwise you will not be able to make any "
                                + "changes to the server's configuration.";
                        }
                    }
                    if (error == null) {
                        finduser.setAuthMask(privs);
                    }
                }
            } else if ("changelockout".equals(action) || "changesettings".equals(action)) {
                success = false;
                if (finduser == null) {
                    error = "Could not find the user requested";
                } else {
                    int lockTime = ("yes".equals(kvl.get("lockout")) ? Util.parseInt(kvl.get("locktime"), 30) : 0);
                    int maxFails = Util.parseInt(kvl.get("maxfails"), 5);
                    finduser.setLockoutTime(Math.min(lockTime, 1440));
                    finduser.setMaxLoginAttempts(Math.min(maxFails, 100));
                    finduser.setLogonPage(loadHome);
                }
            } else if ("changepass".equals(action)) {
                if (finduser == null) {
                    error = "Could not find the user requested";
                } else {
                    String systemUsername = kvl.get("adminuser");
                    User systemUser = users.getUser(systemUsername == null ? "admin" : systemUsername);
                    String systemPassword = kvl.get("adminpass");
                    String pass2 = kvl.get("newpass2");
                    String systemPasshash = (systemUser == null ? null : systemUser.getPasswordHash());
                    int privs = finduser.getAuthMask();
                    int sysprivs = (systemUser == null ? 0 : systemUser.getAuthMask());

                    if (pass1 == null) {
                        error = "Please enter a new password";
                    } else if (!pass1.equals(pass2)) {
                        error = "The new passwords you have entered do not match";
                    } else if (systemUser == null
                               || systemPasshash == null
                               || "-".equals(systemPasshash)
                               || !SHA.compute(systemPassword).equals(systemPasshash)) {
                        error = "The " + (systemUser == null ? "admin" : systemUsername) + " password you entered is not correct";
                    } else if ((privs & ~(sysprivs & privs)) != 0) {
                        error = "You are not permitted to change the password of a user which has greater security permissions than you";
                    } else {
                        error = matchesPasswordSpec(pass1);
                        if (error == null) {
                            finduser.setPasswordHash(SHA.compute(pass1));
                        }
                    }
                }
            }
        }

        if (error == null) {
            String s = (success ? webDir() + "/admin/user?user=" + username + "&success=" + URLEncoder.encode("Your password has been successfully changed") : webDir() + "/admin/userselect");
            return sendRedirect(outputBuffers, users.save(m_session, s, s).redirect);
        }

        String thispage = kvl.get("thispage", webDir() + "/admin/user?user=" + username);
        thispage += (thispage.indexOf('?') > 0 ? "&" : "?");

        return sendRedirect(outputBuffers,
                            thispage + "error="
                            + URLEncoder.encode(error));
    }

}
