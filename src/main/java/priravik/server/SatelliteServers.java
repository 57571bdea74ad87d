/*
 * Keeps satellite server records in a table keyed by id. The table is loaded from satellites.db,
 * one line per record, at construction and again whenever the shared config calls updateConfig
 * after init has registered the file hook. doSave writes each record on its own CRLF-ended line
 * and posts the text to the shared config. It writes the local file only when that call returns
 * null, and returns the call's result or an "error:" string.
 */
package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class SatelliteServers extends ISharedConfig
{
    private static final File SATELLITESERVERSFILE =
        new File( Boot.storageDir(), "satellites.db" );

    public static final File SS_WINDOWS_BINARY =
        new File( Boot.dataDir(), "satellite-win.bin" );
    public static final File SS_LINUX_BINARY =
        new File( Boot.dataDir(), "satellite-linux.bin" );

    /**
     * load fills a fresh table and assigns it only at the end, so the previous entries stay
     * visible until the whole file has been parsed.
     */
    private Hashtable m_servers = new Hashtable();

    public SatelliteServers()
    {
        load();
    }

    public void init()
    {
        // add hook -> any change in file will notify sharedconfig to sync the configs
        Boot.getSharedConfig().addHook(
            SATELLITESERVERSFILE, this, Machine.MIRROR_FILES );
    }

    // signal from shared config that this file data must be updated
    @Override
    public boolean updateConfig()
    {
        load();
        return( true );
    }

    public void addSatelliteServer( SatelliteServer s )
    {
        // A record already stored under the same id is replaced.
        m_servers.put( s.getId(), s );
    }

    public boolean deleteSatelliteServer( String sSID )
    {
        if (m_servers.remove( sSID ) != null)
            return( true );

        return( false );
    }

    public SatelliteServer getSatelliteServer( String sSID )
    {
        return( (SatelliteServer)m_servers.get( sSID ) );
    }

    // get a list of all the satellite servers in the map
    public SatelliteServer[] getSatelliteServers()
    {
        // Order follows Hashtable enumeration, with no sorting. The x bound keeps the loop inside
        // the array sized from the earlier size call.
        SatelliteServer r[] = new SatelliteServer[ m_servers.size() ];

        Enumeration e = m_servers.elements();
        int x = 0;
        while (e.hasMoreElements() && x < r.length)
            r[x++] = (SatelliteServer)e.nextElement();

        return( r );
    }

    private void load()
    {
        Hashtable servers = new Hashtable();

        String sLines[] = IO.readFileLines( SATELLITESERVERSFILE.toString() );
        int nRecords = (sLines == null) ? 0 : sLines.length;
        int nValid = 0;
        for (int x=0; x<nRecords; x++)
        {
            // Blank lines are skipped without being logged as invalid, though they still count
            // toward nRecords in the summary log.
            if (sLines[x].length() == 0)
                continue;

            SatelliteServer s = SatelliteServer.fromString( sLines[x] );
            if (s != null)
            {
                nValid++;
                servers.put( s.getId(), s );
            }
            else
                Boot.appLog( "SatelliteServers invalid lines[" + x + "] contains " + sLines[x] );
        }
        Boot.appLog( "SatelliteServers load " + nValid + " from " + nRecords + " record(s)" );

        m_servers = servers;
    }

    @Override
    public String doSave()
    {
        StringBuffer sbOutput = new StringBuffer();

        int nRecords = 0;
        Enumeration e = m_servers.elements();
        while (e.hasMoreElements())
        {
            SatelliteServer s = (SatelliteServer)e.nextElement();

            nRecords++;
            sbOutput.append( s.toString() ).append( "\r\n" );
        }

        FileWriter fw = null;
        try
        {
            String sFileContents = sbOutput.toString();

            // ask the shared config to save the file....
            String sRet = Boot.getSharedConfig().postUpdate( SATELLITESERVERSFILE,
                sFileContents, FileChangeSpec.TYPE_ASCII );

            // The local file is written only when postUpdate returns null. Any other return value
            // is passed back to the caller without writing.
            if (sRet == null)
            {
                fw = new FileWriter( SATELLITESERVERSFILE );
                fw.write( sFileContents );
            }

            Boot.appLog( "SatelliteServers saved " + nRecords + " records ret=" + ((sRet==null)?"null":"valid") );

            return( sRet );
        }
        catch (Exception x)
        {
            x.printStackTrace();
            return( "error:" + x );
        }
        finally
        {
            try { fw.close(); } catch (Exception e2) {}
        }
    }
}
