package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the SQL configs from sqlconfigs.db, keyed by config id, and reloads them whenever the
 * shared config reports a change to that file.
 */
public class SQLConfigs extends ISharedConfig
{
    private static final File SQLCONFIGSFILE = new File(
        Boot.storageDir(), "sqlconfigs.db");

    private static boolean g_bMySqlSupported = false;
    private static boolean g_bMSSqlSupported = false;

    /**
     * Configs indexed by their config id.
     */
    private Hashtable m_configs;

    /**
     * A driver that failed to load is tried again on every call. A driver that loaded once is
     * never loaded again, so repeated calls cannot register a second shim for it.
     */
    public static void tryLoadSQLDrivers()
    {
        // doing this function is fairly expensive so once we have been
        // successful don't try again.
        if (!g_bMySqlSupported)
            g_bMySqlSupported = loadDriver( "com.mysql.jdbc.Driver" );

        if (!g_bMSSqlSupported)
        {
            g_bMSSqlSupported =
                loadDriver( "com.microsoft.sqlserver.jdbc.SQLServerDriver" );
        }
    }

    /**
     * Any failure returns false instead of throwing: no jars, class not found, instantiation or
     * registration. The new loader sees only jars under the ext directory and its subdirectories.
     */
    private static boolean loadDriver( String sDriverClassName )
    {
        try
        {
            // don't use classpath, search only in ext directory.
            Vector vURLs = new Vector();
            getJarFileURLs( Boot.extDir(), vURLs );

            // drop sqljdbc.jar when running on Java 1.7 or later
            removeOldMSJar( vURLs );

            // avoid wasting time with exception for no jars
            if (vURLs.size() == 0)
                return( false );

            // Each attempt builds its own loader over the same jar list, so the two drivers never
            // share a loader.
            ClassLoader cl = new URLClassLoader(
                (URL[])Util.renderVector( vURLs, URL.class ) );

            // load the class (will return immediately if already loaded)
            Class cls = Class.forName( sDriverClassName, true, cl );

            // This needs a public no-argument constructor; if it fails, the catch below reports
            // false.
            Driver drv = (Driver)cls.newInstance();

            // register through a shim so the DriverManager accepts a driver
            // loaded by a different class loader
            DriverManager.registerDriver( new SQLDriverShim( drv ) );

            // Reached only after registration, so a supported flag is never set for a driver the
            // DriverManager does not know.
            return( true );
        }
        catch (Exception e)
        {
            return( false );
        }
    }

    /**
     * Edits vURLs in place. When the JVM reports 1.7 or later, every jar whose name ends in
     * sqljdbc.jar (any case) is dropped. If the version cannot be parsed, the flag stays false and
     * the list is left alone.
     */
    private static void removeOldMSJar( Vector vURLs )
    {
        int nMajor=0;
        int nMinor=0;
        boolean bHigherThanJDBC4possible = false;

        try
        {
            // Splits on dots and underscores: "1.8.0_292" gives major 1 and minor 8, which passes.
            // "11.0.2" and "17" pass on the major number alone.
            StringTokenizer st = new StringTokenizer(
                System.getProperty("java.version"), "._" );
            nMajor = Integer.parseInt(st.nextToken());
            nMinor = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
            bHigherThanJDBC4possible =
                nMajor > 1 || (nMajor == 1 && nMinor >= 7);
        }
        catch (Exception e) {}

        // check is on minor+major versions
        if (!bHigherThanJDBC4possible)
            return;

        for (int x=0; x<vURLs.size(); x++)
        {
            URL url = (URL)vURLs.get(x);
            if (!new File(url.getFile()).getName().toLowerCase().endsWith("sqljdbc.jar"))
                continue;

            Boot.appLog( "WARNING: SQL driver " + url.getFile() +
                " as it is not compatible with this JVM version" );
            vURLs.remove(x);
            // Steps back after a removal, so the element that shifted into index x is checked too.
            x--;
        }
    }

    /**
     * Search and add any jar files from an input folder
     * @see      URLClassLoader
     */
    private static void getJarFileURLs( File dir,
                                        Vector vURLs )
    {
        // list() gives null when dir is not a readable directory; the loop's null check treats
        // that as empty.
        String sList[] = dir.list();

        // list is passed to constructor of URLClassLoader
        for (int x=0; sList!=null && x<sList.length; x++)
        {
            File f = new File(dir, sList[x]);
            if (f.isDirectory())
                getJarFileURLs( f, vURLs );

            // add any filenames which end with .jar
            if (sList[x].endsWith(".jar"))
            {
                try
                {
                    // A file whose URL cannot be built is skipped without a log entry.
                    vURLs.addElement( f.toURL() );
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * @return true if MySQL JDBC Driver is enabled
     */
    public static boolean isMySQLDriverLoaded()
    {
        return( g_bMySqlSupported );
    }

    /**
     * @return true if MS SQL JDBC Driver is enabled
     */
    public static boolean isMSSQLDriverLoaded()
    {
        return( g_bMSSqlSupported );
    }

    /**
     * If the file is missing, this leaves the three examples in memory. Nothing is written to disk
     * until doSave.
     */
    public SQLConfigs()
    {
        load();
    }

    public void init()
    {
        // add hook -> any change in file will notify sharedconfig to sync the configs
        Boot.getSharedConfig().addHook(
            SQLCONFIGSFILE, this, Machine.MIRROR_FILES );
    }

    // signal from shared config that this file data must be updated
    @Override
    public boolean updateConfig()
    {
        load();
        return( true );
    }

    /**
     * The new map is filled completely before it is assigned, so m_configs is never seen half
     * loaded. Lines that do not parse are dropped. When a line repeats an id, the later line wins.
     * A missing file replaces the current configs with the examples.
     */
    public void load()
    {
        if (!SQLCONFIGSFILE.exists())
        {
            createSQLConfigs();
            return;
        }

        // load and store the objects on a temp var
        Hashtable tmpConfigs = new Hashtable();
        String sLines[] = IO.readFileLines( SQLCONFIGSFILE.toString() );
        for (int x=0; sLines!=null && x<sLines.length; x++)
        {
            SQLConfig c = SQLConfig.fromString( sLines[x] );
            if (c == null)
                continue;

            tmpConfigs.put( c.getSQLConfigId(), c );
        }

        // all loaded - swap in the new configs
        m_configs = tmpConfigs;
    }

    @Override
    public String doSave()
    {
        // Writes one config per line, ending in "\n", in Hashtable order. The order on disk
        // carries no meaning.
        StringBuffer sbOutput = new StringBuffer();

        // store all configs in the map
        if (m_configs != null)
        {
            Enumeration e = m_configs.elements();
            while (e.hasMoreElements())
                sbOutput.append( ((SQLConfig)e.nextElement()).toString() + "\n" );
        }

        FileWriter fw = null;
        try
        {
            String sFileContents = sbOutput.toString();

            // ask the shared config to save the file....
            String sRet = Boot.getSharedConfig().postUpdate( SQLCONFIGSFILE,
                sFileContents, FileChangeSpec.TYPE_ASCII );

            // A null reply means this server writes the file itself. Any other reply is handed
            // back to the caller, and the file is not touched here.
            if (sRet == null)
            {
                fw = new FileWriter( SQLCONFIGSFILE );
                fw.write( sFileContents );
            }

            return( sRet );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Failures come back as a string starting "error:" rather than as an exception.
            return( "error:" + e );
        }
        finally
        {
            try { fw.close(); } catch (Exception e) {}
        }
    }

    /**
     * Replaces m_configs with exactly three entries. Each map key equals its config id, so
     * getSQLConfig("eg2") finds example 2.
     */
    private void createSQLConfigs()
    {
        // example #1
        SQLConfig c1 = new SQLConfig( "eg1" );
        c1.setFriendlyName( "Example 1 (Simple): Time and link to test" );
        c1.setDescription( "This example demonstrates how to store the time of " +
            "a test and a link to the " + Boot.appName() + " database which " +
            "will provide further details. It assumes you have a table named " +
            "'basicinfo' in database 'mcs' with fields called 'time' and 'link' " +
            "which will respectively store the timestamp and link to the test." );
        c1.setCommands(
            "INSERT INTO basicinfo (time, link) VALUES " +
            "(\"%TIME%\", \"%DETAILLINK%\");" );
        c1.setDatabaseName( "mcs" );

        // example #2
        SQLConfig c2 = new SQLConfig( "eg2" );
        c2.setFriendlyName( "Example 2 (Intermediate): Speed test variables" );
        c2.setDescription( "This example demonstrates how to store " +
            "information " +
            "on all tests performed using the " +
            "MySpeed plugin. Note the word <b>[speed]</b> which prepends the " +
            "SQL statement in the box below: this ensures that tests " +
            "performed using other plugins do not affect this SQL statement. " +
            "It will place the time of the test, download speed, upload " +
            "speed, " +
            "quality of service, round trip time and max pause " +
            "numbers in fields named 'time', 'dspeed', 'uspeed', 'qos', " +
            "'rtt' and " +
            "'maxpause' respectively. It will use a table named 'speed' " +
            "in database 'mcs'." );

        // As the description says, the [speed] prefix keeps this statement to MySpeed tests. The
        // %...% tokens name the test values to insert.
        c2.setCommands(
            "[speed] INSERT INTO speed (time, dspeed, uspeed, qos, rtt, " +
            "maxpause) VALUES " +
            "(\"%TIME%\", %SPEED.DSPEED%, %SPEED.USPEED%, %SPEED.QOS%, " +
            "%SPEED.RTT%, %SPEED.MAXPAUSE%);" );
            c2.setDatabaseName( "mcs" );

        // example #3
        SQLConfig c3 = new SQLConfig( "eg3" );
        c3.setFriendlyName(
            "Example 3 (Advanced): Multi-test variables" );

        c3.setDescription(
            "This example demonstrates how to store and link information " +
            "on multiple test items performed by an applet, remote agent " +
            "or Access Series device. For example consider a test which consists " +
            "of MySpeed, MyVoIP, MyRoute, MyVideo and MyIPTV sub-tests, " +
            "and assume you want to store the results of each subtest in " +
            "separate, linked tables. Your database layout would be as " +
            "indicated in the diagram below: " +
            "<br/><div style=\"text-align:center; margin: 1.0em;\"/>" +
            "<img src=\"/myspeed/admin_sql_eg3.gif\"/></div>" +
            "You can use the %TESTID% field to facilitate the link - its value " +
            "will be a unique number for each test performed, but will remain " +
            "constant across sub-tests." );

        // One statement per plugin, each with its own prefix and separated by blank \r\n lines.
        // All of them share %TESTID%, so rows from one test can be joined.
        c3.setCommands(
            "[speed] INSERT INTO speed (recordid, testid, dspeed, uspeed, qos) VALUES " +
            "(%RECORDID%, %TESTID%, %SPEED.DSPEED%, %SPEED.USPEED%, %SPEED.QOS%);\r\n" +
            "\r\n" +
            "[voip] INSERT INTO voip (recordid, testid, ujitter, uloss, djitter) VALUES " +
            "(%RECORDID%, %TESTID%, %VOIP.JITTER%, %VOIP.LOSS%, %VOIP.DJITTER%);\r\n" +
            "\r\n" +
            "[video] INSERT INTO video (recordid, testid, vjitter, ajitter, vloss) VALUES " +
            "(%RECORDID%, %TESTID%, %VIDEO.VJITTER%, %VIDEO.AJITTER%, %VIDEO.VLOSS%);\r\n" +
            "\r\n" +
            "[iptv] INSERT INTO iptv (recordid, testid, jitter1, jitter2, jitter3) VALUES " +
            "(%RECORDID%, %TESTID%, %IPTV.JITTER1%, %IPTV.JITTER2%, %IPTV.JITTER3%);\r\n" +
            "\r\n" +
            "[route] INSERT INTO route (recordid, testid, hops, endms, endloss) VALUES " +
            "(%RECORDID%, %TESTID%, %ROUTE.HOPS%, %ROUTE.ENDMS%, %ROUTE.ENDLOSS%);\r\n" +
            "\r\n" );
        c3.setDatabaseName( "mcs" );

        m_configs = new Hashtable();
        m_configs.put( "eg1", c1 );
        m_configs.put( "eg2", c2 );
        m_configs.put( "eg3", c3 );
    }

    public SQLConfig createSQLConfig( String fn )
    {
        // The new config has only an id and a name; a null name becomes "[Unnamed]". It is kept in
        // memory until doSave.
        String id = Util.makeNewId();
        SQLConfig c = new SQLConfig( id );
        c.setFriendlyName( (fn == null) ? "[Unnamed]" : fn );
        m_configs.put( id, c );
        return( c );
    }

    public boolean deleteSQLConfig( String id )
    {
        if (m_configs.remove(id) != null)
            return( true );

        return( false );
    }

    public SQLConfig getSQLConfig( String id )
    {
        return( (m_configs==null) ? null : (SQLConfig)m_configs.get(id) );
    }

    // get all configs sorted by friendly name
    public SQLConfig[] getSQLConfigs()
    {
        if (m_configs == null)
            return( null );

        SQLConfig r[] = new SQLConfig[ m_configs.size() ];

        Enumeration e = m_configs.elements();
        for (int x=0; x<r.length && e.hasMoreElements(); x++)
            r[x] = (SQLConfig)e.nextElement();

        // An empty array calls sort(r, 0, -1), which returns at once.
        sort(r, 0, r.length - 1);

        return( r );
    }

    /**
     * Sort key for SQLConfigs friendly names.
     */
    private static String sortcase(String str)
    {
        // the example entries are lower-cased so they sort after all the
        // other (upper-cased) entries
        return(
            str.startsWith( "Example " ) ? str.toLowerCase() : str.toUpperCase() );
    }

    // QuickSort algorithm for sorting friendly names
    private static void sort(SQLConfig a[], int low, int high)
    {
        // check if low is smaller than high, if not then array is sorted
        if (low >= high)
            return;

        // get a pivot element from the array
        int middle = low + (high - low) / 2;
        // Elements equal to the pivot stop both scans and get swapped, so a run of identical names
        // still splits. The i < high and j > low bounds keep both scans inside the range.
        String pivot = sortcase(a[middle].getFriendlyName());

        // make left < pivot and right > pivot
        int i = low, j = high;
        // When the loop ends, j < i. Every key in low..j is at most the pivot, and every key in
        // i..high is at least the pivot.
        while (i <= j)
        {
            // check until all values on left side array are lower than pivot
            while (i < high && sortcase(a[i].getFriendlyName()).compareTo(pivot)<0)
                i++;

            // check until all values on right side array are greater than pivot
            while (j > low && sortcase(a[j].getFriendlyName()).compareTo(pivot)>0)
                j--;

            // now compare values from both sides, check if swapping is needed
            if (i <= j)
            {
                SQLConfig temp = a[i];
                a[i] = a[j];
                a[j] = temp;

                i++;
                j--;
            }
        }

        // recursively sort lower half
        if (low < j)
            sort(a, low, j);

        // recursively sort upper half
        if (i < high)
            sort(a, i, high);
    }

    /**
     * Runs every auto-run config against the same test in Hashtable order, so no config can rely
     * on running before another.
     */
    public void runAuto( Database db,
                         MasterFileRecord mfr,
                         PluginTest pti )
    {
        Enumeration eConfigs = m_configs.elements();
        while (eConfigs.hasMoreElements())
        {
            SQLConfig c = (SQLConfig)eConfigs.nextElement();
            if (!c.isAutoRun())
                continue;

            c.run( db, mfr, pti );
        }
    }
}
