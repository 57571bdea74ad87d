/*
 * Holds one satellite server record, keyed by its id. It carries a friendly name, a
 * disabled-plugins string, option and property tables, connection tracking, a deleted flag, and
 * two URLs. toString and fromString turn a record into one comma-separated line of key=value
 * tokens and back, and SatelliteServers stores one such line per record. getOptions can also hand
 * out a copy in which newer option names are filled from legacy names or defaults.
 */
package priravik.server;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * relationship between a local server running on LAN and the server id
 */
public class SatelliteServer
{
    private String              m_friendlyName;
    private String              m_ssid;
    private String              m_disabledPlugins;

    /**
     * True if this entry has been marked as deleted.
     */
    private boolean             m_bDeleted;

    /**
     * Any key/values pairs saved to this satellite agent.
     */
    private Hashtable           m_options;

    /**
     * Any properties of the satellite agent.
     */
    private Hashtable           m_properties;

    /**
     * Holds milliseconds since the epoch at the latest checkIn. It is 0 when the record has never
     * checked in, or after disconnect.
     */
    private long                m_lLastConnection = 0;
    /**
     * Only checkIn sets this, and disconnect leaves it alone, so once true it stays true. It is
     * persisted as the hasconnected token.
     */
    private boolean             m_bHasEverConnected = false;

    /**
     * URL of the remote satellite server.
     */
    private String              m_serverUrl;

    /**
     * Specify a URL that the satellite server should use, overriding the one on the satellite
     */
    private String              m_overrideUrl;

    /**
     * Starts with empty option and property tables, so getOption and setOption work at once
     * without a null table.
     */
    public SatelliteServer( String sSSID,
                            String sFriendlyName )
    {
        m_ssid = sSSID;
        m_friendlyName = sFriendlyName;
        m_options = new Hashtable();
        m_properties = new Hashtable();
        m_disabledPlugins = "";
    }

    /**
     * Splits the line on commas and matches each token by its key prefix. Each substring offset
     * equals the prefix length; for example, "options=" is 8 characters, so substring(8). Tokens
     * with an unknown prefix are ignored, and a repeated key overwrites the earlier value.
     */
    public static SatelliteServer fromString( String s )
    {
        SatelliteServer c = new SatelliteServer();

        for (StringTokenizer st = new StringTokenizer( s, "," ); st.hasMoreTokens(); )
        {
            String sToken = st.nextToken();
            if (sToken.startsWith("id="))
                c.m_ssid = sToken.substring(3);
            else
            if (sToken.startsWith("fn="))
                c.m_friendlyName = Util.dec(sToken.substring(3));
            else
            if (sToken.startsWith("options="))
                c.m_options = Util.stringToHashTable(
                    Util.dec(sToken.substring(8)), "\r\n", "=" );
            else
            if (sToken.startsWith("properties="))
                c.m_properties = Util.stringToHashTable(
                    Util.dec(sToken.substring(11)), "\r\n", "=" );
            else
            if (sToken.startsWith("hasconnected="))
                c.m_bHasEverConnected = "yes".equals(
                    sToken.substring(13) );
            else
            if (sToken.startsWith("lastconnect="))
                c.m_lLastConnection = Util.parseLong(
                    sToken.substring(12), 0 );
            else
            if (sToken.startsWith("deleted="))
                c.m_bDeleted = "yes".equals( sToken.substring(8) );
            else
            if (sToken.startsWith("disabledplugins="))
                c.m_disabledPlugins = Util.dec(sToken.substring(16));
            else
            if (sToken.startsWith("serverurl="))
            {
                c.m_serverUrl = Util.dec(sToken.substring(10));
                // A stored "-" means no URL, the same marker toString writes for null.
                c.m_serverUrl = "-".equals(c.m_serverUrl) ? null : c.m_serverUrl;
            }
            else
            if (sToken.startsWith("overrideurl="))
            {
                c.m_overrideUrl = Util.dec(sToken.substring(12));
                c.m_overrideUrl = "-".equals(c.m_overrideUrl) ? null : c.m_overrideUrl;
            }
            else
                continue;
        }

        // ensure vital fields are in place
        if (c.m_friendlyName == null || c.m_ssid == null ||
            c.m_options == null || c.m_disabledPlugins == null)
        {
            // The private constructor leaves these four fields null, so a line lacking the id, fn,
            // options or disabledplugins token gives null. Properties, URLs and the flags may be
            // absent.
            return( null );
        }

        return( c );
    }

    /**
     * fromString is the only caller. Properties start as an empty table, so records saved without
     * a properties token still have one.
     */
    private SatelliteServer()
    {
        m_properties = new Hashtable();
    }
    
    /**
     * Stamps the current time, so isConnected reports true for the next seven minutes.
     */
    public void checkIn()
    {
        m_lLastConnection = System.currentTimeMillis();
        m_bHasEverConnected = true;
    }

    public void disconnect()
    {
        // With the timestamp at 0, the current time minus 0 is far above 420000, so isConnected
        // turns false at once.
        m_lLastConnection = 0;
    }

    public boolean isConnected()
    {
        // connected if checked in within the last 7 minutes
        return( (System.currentTimeMillis() - m_lLastConnection) <
            420000L );
    }

    public boolean hasEverConnected()
    {
        return( m_bHasEverConnected );
    }

    /**
     * @group getter/setter
     */
    public void setServerURL(String serverURL)
    {
        // Both "-" and the empty string become null, which toString writes back as "-".
        if ("-".equals(serverURL) || "".equals(serverURL))
            serverURL = null;

        m_serverUrl = serverURL;
    }

    public String getServerURL()
    {
        return m_serverUrl;
    }
    /**
     * @group getter/setter
     */
    public void setOverrideURL(String overrideURL)
    {
        // Stored as given, with no mapping of "-" or the empty string.
        m_overrideUrl = overrideURL;
    }
    
    public String getOverrideURL()
    {
        return m_overrideUrl;
    }
    
    public String getFriendlyName()
    {
        return( m_friendlyName );
    }
    
    public void setFriendlyName( String fn )
    {
        m_friendlyName = fn;
    }

    public String getDisabledPlugins()
    {
        return( m_disabledPlugins );
    }

    public void setDisabledPlugins( String s )
    {
        m_disabledPlugins = s;
    }

    public boolean isDeleted()
    {
        return( m_bDeleted );
    }

    public void setOptions( KeyValueLine kvl )
    {
        // A null line, or one whose table is null, leaves the current options unchanged instead of
        // clearing them.
        Hashtable options = kvl == null ? null : kvl.table();
        if (options != null)
            m_options = options;
    }

    /**
     * When bAddOldOptions is false, or there are no options, this returns the live table, so
     * callers' changes affect the record. Otherwise it returns a clone with the newer names filled
     * in.
     */
    public Hashtable getOptions( boolean bAddOldOptions )
    {
        if (bAddOldOptions == false || m_options == null)
            return m_options;

        // add the new option names to a copy, taking the values of the
        // old option names or a default
        Hashtable options = (Hashtable)m_options.clone();
        if (options == null)
            return m_options;

        // Each new key takes the old key's value, or the default when neither key is set.
        // m_options itself is never changed here.
        addBackwardCompatibleOption("capacity.udpport",         "udpcapacityport",          "8090",     options);
        addBackwardCompatibleOption("capacity.udpmaxbandwidth", "udpmaxbandwidth",          "12500",    options);
        addBackwardCompatibleOption("capacity.udpmaxbytes",     "udpmaxdata",               "100",      options);
        addBackwardCompatibleOption("capacity.udpmaxpps",       "udpmaxpps",                "10000",    options);
        addBackwardCompatibleOption("iptv.port1",               "iptvport1",                "554",      options);
        addBackwardCompatibleOption("iptv.port2",               "iptvport2",                "555",      options);
        addBackwardCompatibleOption("iptv.port3",               "iptvport3",                "556",      options);
        addBackwardCompatibleOption("speed.uploadport",         "sockdownloadport",         "20001",    options);
        addBackwardCompatibleOption("speed.downloadport",       "sockuploadport",           "20000",    options);
        addBackwardCompatibleOption("video.rtspport",           "videoport",                "556",      options);
        addBackwardCompatibleOption("voip.upstreamport",        "voipport",                 "20000",    options);
        addBackwardCompatibleOption("voip.downstreamport",      "voipdownstreamport",       "20001",    options);

        return options;
    }

    /**
     * The old key is read from m_options, not from the copy, and its value overrides any value
     * already under the new key. Example: with iptvport1=600 and iptv.port1=700 stored, the copy
     * gets iptv.port1=600. With neither key set, it gets 554.
     */
    private void addBackwardCompatibleOption(String newOption, String oldOption, String defaultOldValue, Hashtable options)
    {
        String oldOptionValue = (String)m_options.get(oldOption);
        if (oldOptionValue != null)
            options.put(newOption, oldOptionValue);
        else if (!options.containsKey(newOption))
            options.put(newOption, defaultOldValue);
    }

    public void setOption( String sKey,
                           String sValue )
    {
        m_options.put( sKey, sValue );
    }

    public String getOption( String sKey,
                             String sDefault )
    {
        // A Hashtable holds no null values, so null here means the key is absent and sDefault is
        // returned.
        String r = (String)m_options.get( sKey );
        return( (r == null) ? sDefault : r );
    }

    public void setProperty( String sKey,
                             String sValue )
    {
        m_properties.put( sKey, sValue );
    }

    public String getProperty( String sKey )
    {
        return( (String)m_properties.get( sKey ) );
    }

    public Hashtable getProperties()
    {
        // Returns the live table rather than a copy, so changes made by callers are written out by
        // toString.
        return( m_properties );
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // Keys must match the prefixes fromString checks. fn, options, properties, disabled plugins
        // and both URLs go through Util.enc.
        sb.append( "id=" ).append( m_ssid ).append( "," );
        sb.append( "fn=" ).append(
            Util.enc(m_friendlyName) ).append( "," );
        sb.append( "options=" ).append( Util.enc(
            Util.hashTableToString(m_options, "\n", "=")) ).append( "," );
        sb.append( "properties=" ).append( Util.enc(
            Util.hashTableToString(m_properties, "\n", "=")) ).append( "," );
        sb.append( "hasconnected=" ).append(
            m_bHasEverConnected ? "yes" : "no" ).append( "," );
        // The raw millisecond count, which fromString reads back with Util.parseLong.
        sb.append( "lastconnect=" ).append( m_lLastConnection ).append( "," );
        sb.append( "deleted=" ).
            append(m_bDeleted?"yes":"no").append( "," );
        sb.append( "disabledplugins=" ).append( Util.enc(m_disabledPlugins) ).append( "," );
        // A null URL is written as "-", which fromString maps back to null.
        sb.append( "serverurl=" ).append( Util.enc(m_serverUrl == null ? "-" : m_serverUrl) ).append( "," );
        sb.append( "overrideurl=" ).append( Util.enc(m_overrideUrl == null ? "-" : m_overrideUrl) );

        return( sb.toString() );
    }

    public String getId()
    {
        // The id is the key under which SatelliteServers stores this record.
        return( m_ssid );
    }
}
