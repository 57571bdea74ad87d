/*
 * Fetches WHOIS text for domain names asynchronously on one background thread. getDomWhoisFor
 * returns a cached result, or queues the address and returns null, so callers poll until an entry
 * appears. The worker started by reboot takes the oldest queued address and finds a DomWhoisRecord
 * describing its server. It queries that server on port 43, may follow a referral server named in
 * the reply, and then moves the address from the queue into the cache. The queue and the cache are
 * shared between callers and the worker, and queue access locks g_vKeys.
 */
package priravik.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class DomWhois implements Runnable
  {
  private String   m_addr    = null;
  private String[] m_lines   = null;
  /**
   * Used only as the Runnable for the worker thread; it has no address or lines of its own.
   */
  private static DomWhois     g_this            = new DomWhois();
  private static Vector       g_vKeys           = new Vector();
  /**
   * Maps an address to its finished lookup. Nothing in this class removes entries, so a completed
   * address is served from here whether it succeeded or failed.
   */
  private static Hashtable    g_htCache         = new Hashtable();
  /**
   * Milliseconds the worker sleeps after each pass, whether or not it handled an address.
   */
  private static long         g_lLookupThrottle = 1000L;
  private static boolean      g_bRunning        = false;
  private static boolean      g_bStartup        = true;


  private DomWhois() { }

  public DomWhois(String addr)
    {
    m_addr = addr;
    }

  public String getAddress() { return m_addr; }
  public String[] getLines() { return m_lines; }
  private void setLines(String[] lines) { m_lines = lines; }

  public static void main(String argv[])
    {
    reboot();
    getDomWhoisFor("www.whois-test.example");
    }


  /*
  ** Worker thread
  */
  public void run()
    {
    DomWhois lookup = null;
    String   key    = null;

    while (g_bRunning)
      {
      try
        {
        key = null;
        synchronized (g_vKeys)
          {
          // The key is read but not removed, so a caller asking for the same address meanwhile
          // sees it queued and adds no duplicate. An empty queue makes firstElement throw
          // NoSuchElementException, which the catch below swallows before the loop sleeps.
          key = (String)g_vKeys.firstElement();
          }
        if (key == null)
          {
          // nothing
          }
        else
          {
          lookup = new DomWhois(key);
          lookup(lookup);
          // Runs even when lookup returned null, so a failed address leaves the queue and is
          // cached with null lines.
          lookupComplete(lookup);
          }
        }
      catch (Exception e)
        {
        }

      try
        {
        Thread.sleep(g_lLookupThrottle);
        }
      catch (Exception e) { }
      }
    }


  /*
  ** Lookup related operations
  */
  public static synchronized DomWhois getDomWhoisFor(String addr)
    {
    // A hit returns the finished lookup, whose getLines may be null if the lookup failed.
    DomWhois lookup = (DomWhois)g_htCache.get(addr);

    if (lookup != null)
      return lookup;

    synchronized (g_vKeys)
      {
      if (!g_vKeys.contains(addr))
        g_vKeys.add(addr);
      }

    // null means the address is queued or in progress; callers ask again later.
    return null;
    }

  private static void lookupComplete(DomWhois lookup)
    {
    synchronized (g_vKeys)
      {
      g_vKeys.remove(lookup.getAddress());
      g_htCache.put(lookup.getAddress(), lookup);
      }
    }

  private static String[] lookup(DomWhois lookup)
    {
    String          domaindata[] = null;
    String          domainCmd, newserver;
    String          info[];
    DomWhoisRecord  record, record2;


    try
      {
      record = DomWhoisRecord.findByDomain(lookup.getAddress());

      // Domains with no matching record are not queried; the worker still caches the empty result.
      if (record == null)
        return null;

      // Initial query
      domainCmd = record.getDomainCommand(lookup.getAddress());
      domaindata = communicate(record.getServer(), domainCmd);

      // Possibly another redirect
      newserver = record.getRedirect() == null ? null : DomWhoisRecord.getLine(domaindata, record.getRedirect());
      if (newserver != null)
        {
        // Try to find it in the list of supported servers
        record2 = DomWhoisRecord.findClosestMatchingServerTo(newserver);

        info = null;
        if (record2 != null)
          info = communicate(newserver, record2.getDomainCommand(lookup.getAddress()));

        // Falls back to the original command when no known record matches the referral server or
        // its own command got no reply; if the referral fails too, the first reply is kept.
        if (record2 == null || info == null)
          info = communicate(newserver, domainCmd);

        if (info != null)
          domaindata = info;
      }

      lookup.setLines(domaindata);
      return domaindata;
      }
    catch (Exception e) { }
    return null;
    }

  private static String[] communicate(String server, String cmd)
    {
    Socket         socket;
    String         lines[] = null, addr;
    DataInputStream in;
    PrintStream    out;

    socket = null;
    try
      {
      addr = null;
      try { addr = InetAddress.getByName(server).getHostAddress(); }
      catch (Exception e) { }
      if (addr == null)
        return null;
      socket = new Socket(addr, 43);
      // A read that waits more than 10 seconds throws, and lines stays null because it is assigned
      // only after the full response is read.
      socket.setSoTimeout(10000);
      out    = new PrintStream(socket.getOutputStream());
      in     = new DataInputStream(Util.buffer(socket.getInputStream()));

      // The query is one CRLF-terminated line; the server replies and closes the connection.
      out.print(cmd+"\r\n");
      lines = readWhoisResponse(in);
      }
    catch (Exception e) { }
    finally
      {
      try { socket.close(); }
      catch (Exception e) { }
      }

    return lines;
    }

  private static String[] readWhoisResponse(DataInputStream response) throws IOException
    {
    Vector lines;
    String line;

    lines = new Vector();
    // Reads until the server closes the connection.
    while ( (line = response.readLine()) != null)
      lines.addElement(line);
    return (String[])Util.renderVector(lines, String.class);
    }


  /*
  ** Startup / reboot related
  */
  private static synchronized void startup()
    {
    // Keeps a second call to reboot from starting another worker.
    if (g_bStartup)
      {
      g_bStartup = false;
      g_bRunning = true;
      new Thread(g_this, "DomWhoisLookup-" + g_this.hashCode()).start();
      }
    }

  public static void reboot()
    {
    // Reloads the server records before making sure the worker is running.
    DomWhoisRecord.reboot();
    startup();
    }
  }
