/*
 * Stores the settings of one published test page, either an RA page or an applet page, and turns
 * them into HTML. fromString and toString convert these settings to and from one comma-separated
 * line of key=value pairs. createPage finds the target file with getPageFile and builds the text
 * with getHTMLText from HTML templates. For applet pages it first creates or refreshes a .bin
 * applet config by merging the templates' bin files. getZipData wraps the same HTML in an
 * in-memory zip, and deletePage removes the page and any config this object created. One static
 * counter, shared by all instances, supplies ids for parsed lines that have none.
 */
package priravik.server;

import com.visualware.io.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Publication
{
    public static final int TYPE_RA = 1;
    public static final int TYPE_APPLET = 2;

    /**
     * Raised only in fromString when a line has no id. The new value goes through Util.zfill with
     * width 10, so generated ids follow one another within the running process.
     */
    private static int g_nPubId = 0;

    private String m_pubId;
    private String m_fname;
    private String m_url;
    /**
     * Set to -1 by the private constructor, which means no type was parsed; fromString rejects a
     * line that leaves it at -1.
     */
    private int m_nType;
    private int m_nTestSpecId;
    /**
     * Decides which of the next two strings is used: the user prompt when true, the fixed SID when
     * false.
     */
    private boolean m_bRASIDPrompt;
    private String m_raUserSIDPrompt;
    private String m_raFixedSID;
    private String m_raAgentId;
    /**
     * Holds template ids in list order; null means none, and getAppletTemplates then returns an
     * empty array.
     */
    private Vector m_appletTemplates;
    private String m_appletConfig;
    /**
     * When true, createPage takes a fresh config name from the friendly name, and deletePage
     * deletes that config's .bin file.
     */
    private boolean m_bCreateAppletConfig;

    /**
     * Tokens without '=', or starting with '=', are skipped, and unknown keys are ignored. Any
     * exception, such as a non-numeric type, is logged and gives null. Example:
     * "id=-,friendlyname=Foo,type=2" leaves the id null, so a counter id is assigned.
     */
    public static Publication fromString(String s)
    {
        try
        {
            Publication pub = new Publication();
            // Splitting on ',' means values cannot hold a raw comma. Free-text fields go through
            // Util.dec here and Util.enc in toString, but the id and agent id are used as they
            // are.
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                int i = token.indexOf('=');
                if (i > 0)
                {
                    String key = token.substring(0, i);
                    // The value is everything after the first '=', so it may itself contain '='.
                    String value = token.substring(i + 1);
                    if (key.equals("id"))
                        pub.m_pubId = "-".equals(value)? null : value;
                    else if (key.equals("friendlyname"))
                        pub.m_fname = "-".equals(value)? null : Util.dec(value);
                    else if (key.equals("url"))
                        pub.m_url = "-".equals(value)? null : Util.dec(value);
                    else if (key.equals("type"))
                        pub.m_nType = Integer.parseInt(value);
                    else if (key.equals("testspecid"))
                        pub.m_nTestSpecId = Integer.parseInt(value);
                    else if (key.equals("rasidprompt"))
                        pub.m_bRASIDPrompt = "y".equals(value)? true : false;
                    else if (key.equals("rausersidprompt"))
                        pub.m_raUserSIDPrompt = "-".equals(value)? null : Util.dec(value);
                    else if (key.equals("rafixedsid"))
                        pub.m_raFixedSID = "-".equals(value)? null : Util.dec(value);
                    else if (key.equals("raagentid"))
                        pub.m_raAgentId = "-".equals(value)? null : value;
                    else if (key.equals("appletconfig"))
                        pub.m_appletConfig = "-".equals(value)? null : Util.dec(value);
                    else if (key.equals("createappletconfig"))
                        pub.m_bCreateAppletConfig = "y".equals(value)? true : false;
                    else if (key.equals("applettemplates"))
                    {
                        // "-" stands for no list; otherwise ';' separates the template ids, and
                        // empty pieces are dropped by the tokenizer.
                        if ("-".equals(value))
                            pub.m_appletTemplates = null;
                        else
                        {
                            pub.m_appletTemplates = new Vector();
                            StringTokenizer st2 = new StringTokenizer(value, ";");
                            while (st2.hasMoreTokens())
                                pub.m_appletTemplates.addElement(st2.nextToken());
                        }
                    }
                }
            }
            // A line needs both a friendly name and a type to give a Publication.
            if (pub.m_fname == null || pub.m_nType == -1)
                return null;
            if (pub.m_pubId == null)
                pub.m_pubId = Util.zfill(++g_nPubId, 10);
            return pub;
        }
        catch (Exception e)
        {
            System.out.println("Cannot create Publication from line: " + s);
            e.printStackTrace();
            return null;
        }
    }

    private Publication()
    {
        m_nType = -1;
    }

    public Publication(String pubId, String url, String fname, int type)
    {
        m_pubId = pubId;
        m_url = url;
        m_fname = fname;
        m_nType = type;
    }

    public String getPublicationId()
    {
        return m_pubId;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setUrl(String url)
    {
        m_url = url;
    }

    public String getName()
    {
        return m_fname;
    }

    public void setName(String fname)
    {
        m_fname = fname;
    }

    public int getType()
    {
        return m_nType;
    }

    public void setType(int type)
    {
        m_nType = type;
    }

    public int getTestSpecId()
    {
        return m_nTestSpecId;
    }

    public void setTestSpecId(int testSpecId)
    {
        m_nTestSpecId = testSpecId;
    }

    public boolean isRASIDPrompt()
    {
        return m_bRASIDPrompt;
    }

    public String getRAUserSIDPrompt()
    {
        return m_raUserSIDPrompt;
    }

    public String getRAFixedSID()
    {
        return m_raFixedSID;
    }

    public void setRASIDPrompt(boolean bSIDPrompt, String sPrompt)
    {
        m_bRASIDPrompt = bSIDPrompt;
        // Only the string that matches the flag is replaced; the other keeps its earlier value.
        if (bSIDPrompt)
            m_raUserSIDPrompt = sPrompt;
        else
            m_raFixedSID = sPrompt;
    }

    public String getRAAgentId()
    {
        return m_raAgentId;
    }

    public void setRAAgentId(String agentId)
    {
        m_raAgentId = agentId;
    }

    public void addAppletTemplate(String s)
    {
        if (m_appletTemplates == null)
            m_appletTemplates = new Vector();
        m_appletTemplates.addElement(s);
    }

    public void removeAppletTemplate(String s)
    {
        if (m_appletTemplates != null)
            m_appletTemplates.removeElement(s);
    }

    public void clearAppletTemplates()
    {
        if (m_appletTemplates != null)
            m_appletTemplates.removeAllElements();
    }

    public String[] getAppletTemplates()
    {
        // Util.renderVector turns the Vector into a String[] for callers.
        return m_appletTemplates == null? new String[0] : (String[]) Util.renderVector(m_appletTemplates, String.class);
    }

    public String getAppletConfig()
    {
        return m_appletConfig;
    }

    public void setAppletConfig(String s)
    {
        m_appletConfig = s;
    }

    public boolean isCreateAppletConfig()
    {
        return m_bCreateAppletConfig;
    }

    public void setCreateAppletConfig(boolean b)
    {
        m_bCreateAppletConfig = b;
    }

    /**
     * Maps the URL onto the publish directory. Examples: "" or "reports/" gets "index.html" added,
     * and "a/b" becomes a/b.html because the last name has no dot. The result is null when there
     * is no URL or the path leaves the directory.
     */
    public File getPageFile()
    {
        if (m_url == null)
            return null;
        String s = new String(m_url);
        if ("".equals(s) || s.endsWith("/"))
            s += "index.html";
        File baseDir = Boot.publishDir();
        File file = baseDir;
        // The tokenizer skips empty segments, so "a//b" and "/a/b" resolve the same as "a/b".
        StringTokenizer st = new StringTokenizer(s, "/");
        while (st.hasMoreTokens())
        {
            file = new File(file, st.nextToken());
        }

        if (file.getName().indexOf('.') < 0)
            file = new File(file.getParentFile(), file.getName() + ".html");
        // Comparing canonical paths catches ".." segments or links that would put the file outside
        // the publish directory.
        if (!isWithinDir(baseDir, file))
            return null;
        return file;
    }

    private static boolean isWithinDir(File baseDir, File file)
    {
        try
        {
            // A null base falls back to the working directory. The separator is added so that a
            // base of /pub does not match /pub2/x.
            String basePath = (baseDir == null ? new File("") : baseDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return filePath.startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private String getHTMLText(String hostUrl)
    {
        String codebase = "";
        if (hostUrl != null)
        {
            int q = hostUrl.indexOf("://");
            int slash = hostUrl.indexOf('/', q < 0 ? 0 : q + 3);
            if (slash >= 0)
                hostUrl = hostUrl.substring(0, slash);
            if (q < 0)
                hostUrl = "http://" + hostUrl;
            codebase = hostUrl;
        }
        // Placeholder names and values pair by position. When no prompt is used, the comment
        // markers wrap the prompt section of the template.
        if (m_nType == TYPE_RA)
            return HTML.getTemplate(null, "template_ra.html", new String[] { "PROMPT", "PROMPTCOMMENTSTART",
                    "PROMPTCOMMENTEND", "RTAID", "FRIENDLYNAME", "CODEBASE" },
                    new String[] { m_bRASIDPrompt ? m_raUserSIDPrompt : "", m_bRASIDPrompt ? "" : "<!--",
                            m_bRASIDPrompt ? "" : "-->", m_raAgentId,
                            m_raFixedSID == null ? "" : m_raFixedSID, codebase });
        if (m_nType == TYPE_APPLET)
        {
            File file = null;
            // Each pass overwrites file, so the last template decides the page. A last template
            // with no "page" option leaves file null, and then no HTML is returned.
            for (int k = 0; m_appletTemplates != null && k < m_appletTemplates.size(); k++)
            {
                String templateId = (String) m_appletTemplates.elementAt(k);
                PublishTemplate template = templateId == null ? null : Boot.getPublishTemplates()
                        .getPublishTemplate(templateId);
                String page = template == null ? null : template.getOption("page", null);
                file = page == null ? null : template.getFile(page);
            }
            if (file != null)
                return HTML.getTemplate(null, file, new String[] { "APPLETCONFIG", "TESTSPECID", "CODEBASE" },
                        new String[] { m_appletConfig, m_nTestSpecId + "", codebase });
        }
        // Other types, or an applet page with no template page, give null.
        return null;
    }

    /**
     * When bWritePage is false, only the preparation is done: the RA text is built and the applet config
     * is created and saved. No page is written, so a null page file is accepted.
     */
    public boolean createPage(boolean bWritePage)
    {
        // A missing or out-of-directory page file fails only when the page must actually be
        // written.
        File file = getPageFile();
        if (file == null && bWritePage)
            return false;
        if (m_nType == TYPE_RA)
        {
            // The HTML is built even when it will not be written, and the return value then
            // ignores whether it was produced.
            String html = getHTMLText(null);
            if (!bWritePage)
                return true;
            if (html != null)
            {
                try
                {
                    // A failure to create directories is ignored; the write that follows reports
                    // the real result.
                    new File(file.getParent()).mkdirs();
                }
                catch (Exception e)
                {
                }
                return IO.writeFileLine(file.toString(), html);
            }
            return false;
        }
        if (m_nType == TYPE_APPLET)
        {
            AppletConfig config = null;
            // A config is made when asked for or when none is named yet. Its name is the friendly
            // name with each character that is not a letter, digit, '-' or '_' turned into '_', so
            // "My Test 1" becomes "My_Test_1".
            if (m_bCreateAppletConfig || m_appletConfig == null)
            {
                m_appletConfig = makeSafe(m_fname);
                AppletConfig.addConfig(m_appletConfig, null);
                config = new AppletConfig(new File(Boot.wwwDir(), m_appletConfig + ".bin"));
                config.load(true);
            }
            // Each template's "binfile" is merged into the new config in list order. This runs
            // only when a config was created above.
            for (int i = 0; m_appletTemplates != null && i < m_appletTemplates.size(); i++)
            {
                String templateId = (String) m_appletTemplates.elementAt(i);
                PublishTemplate template = templateId == null ? null : Boot.getPublishTemplates()
                        .getPublishTemplate(templateId);
                if (config != null)
                {
                    String binName = template == null ? null : template.getOption("binfile", null);
                    File binFile = binName == null ? null : template.getFile(binName);
                    if (binFile != null)
                    {
                        AppletConfig templateConfig = new AppletConfig(binFile);
                        templateConfig.load(false);
                        config.copyInto(templateConfig);
                    }
                }
            }

            // If the config fails to save, the method stops before any page is written.
            if (config != null && !config.save())
                return false;
            if (bWritePage)
            {
                String html = getHTMLText(null);
                if (html != null)
                {
                    try
                    {
                        new File(file.getParent()).mkdirs();
                    }
                    catch (Exception e)
                    {
                    }
                    // Whatever sits at the matching path under the www directory is moved aside
                    // before the page is written.
                    renameExistingConflicting(file);
                    return IO.writeFileLine(file.toString(), html);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a zip with one entry, mcs.html, holding the page text for hostUrl. Any failure gives
     * null, including a null from getHTMLText, which throws when getBytes is called on it.
     * getBytes uses the platform's default charset.
     */
    public byte[] getZipData(String hostUrl)
    {
        ByteArrayOutputStream baos = null;
        ZipOutputStream zos = null;
        byte data[];
        try
        {
            baos = new ByteArrayOutputStream(65536);
            zos = new ZipOutputStream(baos);
            zos.putNextEntry(new ZipEntry("mcs.html"));
            zos.write(getHTMLText(hostUrl).getBytes());
            zos.closeEntry();
            // The stream is closed before toByteArray so that the entry and the zip directory are
            // fully in the buffer.
            zos.close();
            data = baos.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch (Exception e)
            {
            }
        }
        return data;
    }

    /**
     * Replaces each character that is not a letter, digit, '-' or '_' with '_', keeping the
     * length; a null input throws.
     */
    static String makeSafe(String s)
    {
        char chars[] = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (!Character.isLetterOrDigit(chars[i]) && chars[i] != '-' && chars[i] != '_')
                chars[i] = '_';

        return new String(chars);
    }

    /**
     * Maps a path under the publish directory to the same relative path under the www directory,
     * comparing the prefix without regard to case. If a file exists there, it is renamed to the
     * first free name with ".1", ".2" and so on added; for example, index.html becomes
     * index.html.1 if that name is free.
     */
    private void renameExistingConflicting(File mcsHTML)
    {
        String publishDir = Boot.publishDir().toString();
        String file = mcsHTML.toString();
        if (file.toLowerCase().startsWith(publishDir.toLowerCase()))
        {
            String path = file.substring(publishDir.length());
            String conflictDir = Boot.wwwDir().toString();
            file = conflictDir + path;
        }
        File existing = new File(file);
        if (!existing.exists())
            return;
        File copy;
        for (int i = 1; (copy = new File(existing.getParent(), existing.getName() + "." + i)).exists(); i++)
            ;
        // The result of the rename is not checked, so the page write goes ahead either way.
        existing.renameTo(copy);
    }

    /**
     * Returns false when the page file exists as a path but File.delete fails, which includes a
     * page that was never written. A null page file counts as success. The config .bin is removed
     * only when this object created it.
     */
    public boolean deletePage()
    {
        if (m_bCreateAppletConfig)
            new File(Boot.wwwDir(), m_appletConfig + ".bin").delete();
        if (getPageFile() != null && !getPageFile().delete())
            return false;
        return true;
    }

    /**
     * Writes the line format that fromString reads, with a trailing comma. An empty template list
     * is written as "-", which fromString reads back as null rather than an empty list.
     */
    public String toString()
    {
        StringBuffer templates = new StringBuffer();
        for (int i = 0; m_appletTemplates != null && i < m_appletTemplates.size(); i++)
        {
            templates.append((templates.length() == 0 ? "" : ";") + m_appletTemplates.elementAt(i));
        }

        if (templates.length() == 0)
            templates.append("-");
        return "id=" + m_pubId + "," + "friendlyname=" + Util.enc(m_fname) + "," + "url="
                + (m_url == null ? "-" : Util.enc(m_url)) + "," + "type=" + m_nType + ","
                + "testspecid=" + m_nTestSpecId + "," + "rasidprompt=" + (m_bRASIDPrompt ? "y" : "n") + ","
                + "rausersidprompt=" + (m_raUserSIDPrompt == null ? "-" : Util.enc(m_raUserSIDPrompt)) + ","
                + "rafixedsid=" + (m_raFixedSID == null ? "-" : Util.enc(m_raFixedSID)) + "," + "raagentid="
                + (m_raAgentId == null ? "-" : m_raAgentId) + "," + "applettemplates=" + templates.toString()
                + "," + "appletconfig=" + (m_appletConfig == null ? "-" : Util.enc(m_appletConfig)) + ","
                + "createappletconfig=" + (m_bCreateAppletConfig ? "y" : "n") + ",";
    }

}
