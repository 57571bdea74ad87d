package priravik.server;
import com.visualware.ip.IP;
import java.util.Vector;

public class MySpeedClient implements Runnable
{
    private ServerSession     m_session;

    private int doGetSQL(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseSQL())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=sql");
        String id = kvl.get("id");
        SQLConfig sqlconfig = id == null ? null : Boot.getSQLConfigs(false).getSQLConfig(id);
        if (sqlconfig == null)
            return sendRedirect(writers, "/myspeed/admin/sqlselect");

        String description = sqlconfig.getDescription();
        Vector outot = new Vector();
        Vector outos = new Vector();
        outot.addElement("SQLFIELDS");
        outos.addElement(getFieldExpressionVars());
        outot.addElement("SQLID");
        outos.addElement(sqlconfig.getSQLConfigId());
        outot.addElement("SQLDATABASENAME");
        outos.addElement(sqlconfig.getDatabaseName());
        outot.addElement("SQLFRIENDLYNAME");
        outos.addElement(sqlconfig.getFriendlyName());
        outot.addElement("SQLDESCRIPTION");
        outos.addElement((description != null) ? ("<div class=\"sqldesc\">" + description + "</div>") : "");
        outot.addElement("SQLSERVER");
        outos.addElement(sqlconfig.getServer());
        outot.addElement("SQLPORT");
        outos.addElement("" + sqlconfig.getPort());
        outot.addElement("SQLUSER");
        outos.addElement(sqlconfig.getUsername());
        outot.addElement("SQLPASS");
        outos.addElement(sqlconfig.getPassword());
        outot.addElement("SQLTRUSTEDCHECKED");
        outos.addElement(sqlconfig.isTrustedConnection() ? " checked" : "");
        outot.addElement("SQLSSLCHECKED");
        outos.addElement(sqlconfig.isSSL() ? " checked" : "");
        String cacertks = INI.getSSLCAKeystore();
        String cacertpass = INI.getSSLCAKeystorePass();
        String clientcertks = INI.getSSLClientKeystore();
        String clientcertpass = INI.getSSLClientKeystorePass();
        outot.addElement("SQLSSLCACERT");          outos.addElement(cacertks == null ? "" : cacertks);
        outot.addElement("SQLSSLCACERTPASS");      outos.addElement(cacertpass == null ? "" : cacertpass);
        outot.addElement("SQLSSLCLIENTCERT");      outos.addElement(clientcertks == null ? "" : clientcertks);
        outot.addElement("SQLSSLCLIENTCERTPASS");  outos.addElement(clientcertpass == null ? "" : clientcertpass);
        outot.addElement("SQLAUTORUNCHECKED");
        outos.addElement(sqlconfig.isAutoRun() ? " checked" : "");

        // type 1 is MySQL, type 2 is Microsoft SQL
        int type = sqlconfig.getType();
        outot.addElement("SQLTYPESELECT");
        outos.addElement(
                "<select name=\"sqltype\" id=\"sqltype\" onChange=\"changedServerType(true)\">"
                + "<option value=\"1\"" + ((type == 1) ? " selected" : "") + ">MySQL</option>"
                + "<option value=\"2\"" + ((type == 2) ? " selected" : "") + ">Microsoft SQL</option>"
                + "</select>");

        String commands = sqlconfig.getCommands();
        outot.addElement("SQLCOMMANDS");
        outos.addElement(commands != null ? commands : "");

        String html = HTML.getTemplate(this, "admin_sql.html", (String[]) Util.renderVector(outot, String.class), (String[]) Util.renderVector(outos, String.class));
        return sendHeaderBody(200, writers, "text/html", html);
    }

    private static String getFieldExpressionVars()
    {
        StringBuffer buf = new StringBuffer();
        IPlugin[] plugins = Boot.getPlugins().getPlugins();
        for (int i = 0; (plugins != null) && (i < plugins.length); i++)
        {
            if (!plugins[i].isEnabled())
                continue;
            String pluginupper = plugins[i].getName().toUpperCase();
            buf.append("<i>" + plugins[i].getShortDisplayName() + "</i>");
            buf.append("<ul style=\"margin-bottom: 0.7em;\">");
            DatabaseField[] sdf = plugins[i].getAllDatabaseFields();
            for (int j = 0; (sdf != null) && (j < sdf.length); j++)
            {
                buf.append("<li>");
                buf.append("<b>" + "%" + pluginupper + "." + sdf[j].iname.toUpperCase() + "%" + "</b>" + " - " + sdf[j].description);
                buf.append("</li>");
            }
            buf.append("</ul>");
        }

        return buf.toString();
    }

    private int doPostSQL(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseSQL())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=sql");
        SQLConfigs sqlconfigs = Boot.getSQLConfigs(true);
        String id = kvl.get("id");
        SQLConfig sqlconfig = id == null ? null : sqlconfigs.getSQLConfig(id);
        if (sqlconfig == null)
            return sendNotFound(writers);

        int type = (int)kvl.get("sqltype", sqlconfig.getType());

        sqlconfig.setFriendlyName(kvl.get("sqlfriendlyname", sqlconfig.getFriendlyName()));
        sqlconfig.setDatabaseName(kvl.get("sqldatabasename", sqlconfig.getDatabaseName()));
        sqlconfig.setServer(kvl.get("sqlserver", sqlconfig.getServer()));
        sqlconfig.setPort((int)kvl.get("sqlport", sqlconfig.getPort()));
        sqlconfig.setType(type);
        sqlconfig.setUsername(kvl.get("sqluser", sqlconfig.getUsername()));
        sqlconfig.setPassword(kvl.get("sqlpass", sqlconfig.getPassword()));
        sqlconfig.setAutoRun("yes".equals(kvl.get("sqlautorun", "no")));
        sqlconfig.setTrustedConnection("yes".equals(kvl.get("sqltrusted", "no")));
        sqlconfig.setSSL("yes".equals(kvl.get("sqlssl", "no")));
        sqlconfig.setCommands(kvl.get("sqlcommands", sqlconfig.getCommands()));

        // SSL keystores only apply to MySQL (type 1)
        if (sqlconfig.isSSL() && (type == 1))
        {
            String s = kvl.get("sqlsslcacert", INI.getSSLCAKeystore());
            if (s != null) INI.setSSLCAKeystore(s);
            s = kvl.get("sqlsslcacertpass", INI.getSSLCAKeystorePass());
            if (s != null) INI.setSSLCAKeystorePass(s);
            s = kvl.get("sqlsslclientcert", INI.getSSLClientKeystore());
            if (s != null) INI.setSSLClientKeystore(s);
            s = kvl.get("sqlsslclientcertpass", INI.getSSLClientKeystorePass());
            if (s != null) INI.setSSLClientKeystorePass(s);
        }

        return sendRedirect(writers, sqlconfigs.save(m_session, webDir() + "/admin/sql?id=" + id, webDir() + "/admin/sqlselect").redirect);
    }

    private int doDeleteSQL(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseSQL())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=sql");

        String id = kvl.get("id");
        if (id != null)
        {
            SQLConfigs sqlconfigs = Boot.getSQLConfigs(true);
            if (sqlconfigs.deleteSQLConfig(id))
            {
                return sendRedirect(writers, sqlconfigs.save(m_session, webDir() + "/admin/sqlselect", webDir() + "/admin/sqlselect").redirect);
            }
        }
        return sendRedirect(writers, "/myspeed/admin/sqlselect");
    }



       private int doIpAliasList(Vector writers, KeyValueLine kvl)
        {

            StringBuffer buf = new StringBuffer();

            IPAlias[] aliases = Boot.getIPALIASes(false).getIpAliases();

            buf.append("<table id=\"aliastable\" cellspacing=\"0\" class=\"sortable\" cellpadding=\"5\" border=\"1\">\r\n");
            buf.append("<tr><td><b>IP Address<b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField1Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField2Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField3Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField4Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField5Name()) +"</b></td> " +
                           "<td><b>"+ escapeHtml(INI.getIPAliasField6Name()) +"</b></td></tr>\r\n");

            for (int i=0; i < aliases.length; i++)
            {
                buf.append("<tr>");
                buf.append("<td align=\"right\">"+escapeHtml(aliases[i].getIp())+"&nbsp;&nbsp;");
                buf.append("<a href=\""+webDir()+"/admin/updateipalias?ipalias="+escapeHtml(aliases[i].getIp())+"\">modify</a>/<a href=\""+webDir()+"/admin/deleteipalias?ipalias="+escapeHtml(aliases[i].getIp())+"\">delete</a>");
                buf.append("</td> <td>"+(("blank".equals(aliases[i].getField1()))?"":escapeHtml(aliases[i].getField1()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField2()))?"":escapeHtml(aliases[i].getField2()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField3()))?"":escapeHtml(aliases[i].getField3()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField4()))?"":escapeHtml(aliases[i].getField4()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField5()))?"":escapeHtml(aliases[i].getField5()))+"</td> " +
                               "<td>"+(("blank".equals(aliases[i].getField6()))?"":escapeHtml(aliases[i].getField6()))+"</td></tr>\r\n");
            }
            buf.append("</table>");

            String html = HTML.getTemplate(this,"admin_ipaliasselect.html", new String[] { "IPALIASTABLE" }, new String[] { buf.toString() });

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasAdmin(Vector writers, KeyValueLine kvl)
        {
            String ip = kvl.get("ipalias", null);

            if (ip != null && !IP.isNum(ip))
                return sendHeaderBody(200, writers, "text/html", " specified ip is invalid");

            IPAlias ipalias = null;

            if (ip != null)
                ipalias = Boot.getIPALIASes(false).getIpAliasByIp(ip);

            String html = HTML.getTemplate(this, "admin_ipalias.html", new String[]
                    { "IPALIAS","FIELD1","FIELD2","FIELD3","FIELD4","FIELD5","FIELD6","FIELD1NAME","FIELD2NAME","FIELD3NAME","FIELD4NAME","FIELD5NAME","FIELD6NAME","STATUS" },
                    new String[] {
                    escapeHtml((ipalias == null) ? ip : ipalias.getIp()),
                    ((ipalias == null) || "blank".equals(ipalias.getField1()) ? "" : escapeHtml(ipalias.getField1())),
                    ((ipalias == null) || "blank".equals(ipalias.getField2()) ? "" : escapeHtml(ipalias.getField2())),
                    ((ipalias == null) || "blank".equals(ipalias.getField3()) ? "" : escapeHtml(ipalias.getField3())),
                    ((ipalias == null) || "blank".equals(ipalias.getField4()) ? "" : escapeHtml(ipalias.getField4())),
                    ((ipalias == null) || "blank".equals(ipalias.getField5()) ? "" : escapeHtml(ipalias.getField5())),
                    ((ipalias == null) || "blank".equals(ipalias.getField6()) ? "" : escapeHtml(ipalias.getField6())),
                    escapeHtml(INI.getIPAliasField1Name()),
                    escapeHtml(INI.getIPAliasField2Name()),
                    escapeHtml(INI.getIPAliasField3Name()),
                    escapeHtml(INI.getIPAliasField4Name()),
                    escapeHtml(INI.getIPAliasField5Name()),
                    escapeHtml(INI.getIPAliasField6Name()),
                  (ipalias == null) ? "" : "readonly"
            });

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasDelete(Vector writers, KeyValueLine kvl)
        {
            String ip = kvl.get("ipalias", null);

            if (ip == null)
                return sendHeaderBody(200, writers, "text/html", " no ip for delete specified");
                   else
                   {
                       if(Boot.getIPALIASes(false).getIpAliasByIp(ip) != null)
                       {
                           Boot.getIPALIASes(false).deleteIpAlias(ip);
                           Boot.getIPALIASes(false).doSave();
                       }
                       else
                           return sendHeaderBody(200, writers, "text/html", escapeHtml(ip) +" not found");
                   }

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }


        private int doIpAliasAdminPost(Vector writers, KeyValueLine kvl)
        {
            String ip = kvl.get("ipalias", null);

            if (ip == null)
                return sendHeaderBody(200, writers, "text/html", " no ip for alias specified");

            if (!IP.isNum(ip))
                return sendHeaderBody(200, writers, "text/html", " specified ip is invalid");

            IPAlias ia = Boot.getIPALIASes(false).getIpAliasByIp(ip);

            if (ia == null)
            {
                ia = new IPAlias();
                ia.setIp(ip);
            }

            ia.setField1(kvl.get("field1", "blank"));
            ia.setField2(kvl.get("field2", "blank"));
            ia.setField3(kvl.get("field3", "blank"));
            ia.setField4(kvl.get("field4", "blank"));
            ia.setField5(kvl.get("field5", "blank"));
            ia.setField6(kvl.get("field6", "blank"));

            Boot.getIPALIASes(false).updateIpAlias(ia);
            Boot.getIPALIASes(false).doSave();

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }

        private static String escapeHtml(String s)
        {
            if (s == null)
                return null;
            StringBuffer out = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                switch (c)
                {
                    case '<': out.append("&lt;"); break;
                    case '>': out.append("&gt;"); break;
                    case '&': out.append("&amp;"); break;
                    case '"': out.append("&quot;"); break;
                    case '\'': out.append("&#39;"); break;
                    default: out.append(c);
                }
            }
            return out.toString();
        }

        private int doIpAliasGroupGet(Vector writers, KeyValueLine kvl)
        {
            StringBuffer buf = new StringBuffer();
            String tmp;

               tmp = "None";
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField1Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField2Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField3Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField4Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField5Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

             tmp = INI.getIPAliasField6Name();
             buf.append("<option value=\""+escapeHtml(tmp)+"\""+((INI.getIPAliasGroup().equals(tmp))?" selected":"")+"> "+escapeHtml(tmp)+"</option>\r\n");

            String html = HTML.getTemplate(this, "admin_ipaliasgroup.html", new String[]
            { "SELECTLIST" }, new String[] { buf.toString() });

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasGroupPost(Vector writers, KeyValueLine kvl)
        {
            String temp = kvl.get("ipaliasgroupby", "None");

            INI.setIPAliasGroup(temp);
            INI.save();

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }

        private int doIpAliasHeadingsGet(Vector writers, KeyValueLine kvl)
        {
             String html = HTML.getTemplate(this, "admin_ipaliasheadings.html", new String[]
            { "FIELD1NAME","FIELD2NAME","FIELD3NAME","FIELD4NAME","FIELD5NAME","FIELD6NAME" },
            new String[] {escapeHtml(INI.getIPAliasField1Name()), escapeHtml(INI.getIPAliasField2Name()), escapeHtml(INI.getIPAliasField3Name()), escapeHtml(INI.getIPAliasField4Name()), escapeHtml(INI.getIPAliasField5Name()), escapeHtml(INI.getIPAliasField6Name())});

            return sendHeaderBody(200, writers, "text/html", html);
        }

        private int doIpAliasHeadingsPost(Vector writers, KeyValueLine kvl)
        {
            String temp1 = kvl.get("field1", "blank");
            String temp2 = kvl.get("field2", "blank");
            String temp3 = kvl.get("field3", "blank");
            String temp4 = kvl.get("field4", "blank");
            String temp5 = kvl.get("field5", "blank");
            String temp6 = kvl.get("field6", "blank");

            INI.setIPAliasField1Name(temp1);
            INI.setIPAliasField2Name(temp2);
            INI.setIPAliasField3Name(temp3);
            INI.setIPAliasField4Name(temp4);
            INI.setIPAliasField5Name(temp5);
            INI.setIPAliasField6Name(temp6);
            INI.save();

            return sendRedirect(writers,"/myspeed/admin/ipaliaslist");
        }


    private int doAlertSelect(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        StringBuffer buf = new StringBuffer();

        Alert[] alerts = Boot.getAlerts(false).getAlerts();
        buf.append("<table>");
        for (int i=0; i < alerts.length; i++)
        {
            buf.append("<tr>");
            buf.append("<td>" + alerts[i].getName() + "</td>");
            buf.append("<td>" + "(<a href=\""+webDir()+"/admin/alert?id="+alerts[i].getId()+"\">modify</a>)");
            buf.append(" (<a href=\""+webDir()+"/admin/deletealert?id="+alerts[i].getId()+"\">delete</a>)" + "</td>");
            buf.append("</tr>\r\n");
        }
        buf.append("</table>");

        String html = HTML.getTemplate(this, "admin_alertselect.html", new String[]
                { "ALERTSTABLE" }, new String[] { buf.toString() });

        return sendHeaderBody(200, writers, "text/html", html);
    }

    private int doDeleteAlert(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        int id = -1;
        try { id = Integer.parseInt(kvl.get("id")); } catch (Exception e) { }
        if (id == -1)
            return sendNotFound(writers);
        // If we've confirmed just deleting it.
        else if ("yes".equals(kvl.get("confirm")))
        {
            Alerts alerts = Boot.getAlerts(true);
            alerts.deleteAlert(id);
            return sendRedirect(writers, alerts.save(m_session, webDir() + "/admin/alertselect", webDir() + "/admin/alertselect").redirect);
        }
        else
        {
            Alert alert = Boot.getAlerts(false).getAlertById(id);
            if (alert == null)
                return sendNotFound(writers);

            String html = HTML.getTemplate(this, "admin_deletealert.html", new String[]
                    { "ALERTNAME","ALERTID" }, new String[] { alert.getName(), "" + alert.getId() });

            return sendHeaderBody(200, writers, "text/html", html);
        }
    }

    private int doGetAlert(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        int id = -1;
        try { id = Integer.parseInt(kvl.get("id")); } catch (Exception e) { }
        Alert alert = (id == -1) ? null : Boot.getAlerts(false).getAlertById(id);
        if (alert == null)
            return sendNotFound(writers);

        String[][] variables = alert.getWebSettings();
        String html = HTML.getTemplate(this, "admin_alert.html", variables[0], variables[1], new String[] { "PLUGINSALERTCONFIGTEXT" });

        return sendHeaderBody(200, writers, "text/html", html);
    }

    private int doPostAlert(Vector writers, KeyValueLine kvl)
    {
        if (!Boot.isLicenseAlerting())
            return sendRedirect(writers, webDir() + "/admin/notlicensed?feature=alerting");

        int id = -1;
        try { id = Integer.parseInt(kvl.get("id")); } catch (Exception e) { }
        Alerts alerts = Boot.getAlerts(true);
        Alert alert = (id == -1) ? null : alerts.getAlertById(id);
        if (alert == null)
            return sendNotFound(writers);

        alert.setWebSettings(kvl);

        return sendRedirect(writers, alerts.save(m_session, webDir() + "/admin/alert?id=" + id, webDir() + "/admin/alertselect").redirect);
    }

    private int doAlertFileConfig(Vector writers, KeyValueLine kvl)
    {
        String html = HTML.getTemplate(this, "admin_alert_fileconfig.html", new String[] { "VARIABLES" }, new String[] { getFieldExpressionVars() });

        return sendHeaderBody(200, writers, "text/html", html);
    }

}
