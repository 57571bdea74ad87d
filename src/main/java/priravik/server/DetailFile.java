/*
 * Stores per-record key/value data in a gzip-compressed text file whose path comes from a record
 * ID and an optional server ID, and deletes such files by record list or by age. Instances come
 * only from fromDatabase and load lazily: the first getKey or setKey reads the whole file into
 * m_data, later reads and writes act on that table, and save rewrites the file from it. Each
 * stored line is name=Base64(value), and the typed getters parse those strings, falling back to a
 * default or null. setBytes and getFileBytes skip the table and handle the file as raw bytes.
 */
package priravik.server;

import com.visualware.io.IO;
import com.visualware.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DetailFile
  {
  /**
   * Decoded name to value strings; null until load runs, and after that every read and write goes
   * through this table instead of the file.
   */
  private Hashtable m_data;
  private File      m_dir;
  private long      m_lRecordId;
  private int       m_nServerId;


  /*
  ** Static methods
  */
  public static DetailFile fromDatabase(File dir, long lRecordId, int nServerId)
    {
    // No file access happens here, so an object is returned even when no file exists for the
    // record; exists tells whether one does.
    return new DetailFile(dir, lRecordId, nServerId);
    }

  public static int deleteFiles(File dir, MasterFileRecord[] list)
    {
    int        i, deleted = 0;
    DetailFile detailfile;

    // A null list yields 0. The count includes every entry, because fromDatabase always returns an
    // object and the result of delete is not checked.
    for (i = 0; list != null && i < list.length; i++)
      {
      detailfile = fromDatabase(dir, list[i].lRecordId, list[i].nServerId);

      Boot.appLog("DetailFile deleteFiles " + i + " " + ((detailfile == null) ? "null" : detailfile.getFile().toString()));
      if ( detailfile != null)
        {
        deleted++;
        detailfile.delete();
      }
    }

    return deleted;
    }

  public static int deleteFilesByDirList(File dir, int days)
    {
    long now      = System.currentTimeMillis();
    String[] list = null;
    long      timestamp;
    long      daysSinceLastAccess;
    int       number_of_files_deleted = 0;
    File      file;

    Boot.appLog("DetailFile.deleteFilesByDirList() dir=" + dir + " cache days=" + days);
    try
      {
      // dir.list returns null for a missing or unreadable directory, which makes the method return
      // 0.
      list = dir.list();
      }
    catch (SecurityException e)
      {
      // ignore exception
      }

    if (list != null)
      {
      for (int i = 0; i < list.length; i++)
        {
        String filenamestr = list[i];
        String pathname = dir + IO.sep + filenamestr;

        file = new File(pathname);

        // we are now looking at a directory (and possibly subdirectories), so
        // go ahead and delete
        if (file.isDirectory())
          {
          // Recursion removes old files inside subdirectories but never removes the directories
          // themselves.
          int count = deleteFilesByDirList(file, days);
          Boot.appLog("DetailFile.deleteFilesByDirList() nested: delete " +
                  count + " in dir " + pathname);
          }
        else
          {
          timestamp           = file.lastModified();
          // Age in whole days by integer division of milliseconds: a file modified 10.5 days ago
          // gives 10, which is kept when days is 10 because the test below is strictly greater. A
          // lastModified of 0, which is returned when the time cannot be read, counts as age 0, so
          // such a file is kept.
          daysSinceLastAccess = (timestamp > 0) ? (now - timestamp) / 86400000 : 0;
          if (daysSinceLastAccess > days)
            {
            Boot.appLog("DetailFile.deleteFilesByDirList() " + (i+1) + "/" + list.length + " deleting file " + pathname);
            file.delete();

            // Counted even when file.delete fails.
            number_of_files_deleted++;
             }
          }
        }
      }

    return number_of_files_deleted;
    }


  // Private constructor
  private DetailFile(File dir, long lRecordId, int nServerId)
    {
    m_dir       = dir;
    m_lRecordId = lRecordId;
    m_nServerId = nServerId;
    }


  /**
   * Reads the whole gzip file into a fresh table and replaces m_data with it, so calling it again
   * would discard unsaved changes.
   */
  private void load()
    {
    DataInputStream reader = null;
    Hashtable       data   = new Hashtable();
    String          line;
    int             pos;

    try
      {
      reader = new DataInputStream
                 (
                 new GZIPInputStream
                   (
                   new FileInputStream(getFile())
                   )
                 );

      while ((line = reader.readLine()) != null)
        {
        pos = line.indexOf('=');
        // pos > 0 drops lines with no '=' and lines with an empty name; only the text after the
        // first '=' is decoded, and because it is Base64 the original value may itself hold '=' or
        // newlines.
        if (pos > 0)
          data.put(line.substring(0, pos), new String(Base64.decode(line.substring(pos + 1))));
        }
      }
    catch (Exception e) { }
    finally
      {
      // reader is still null if opening failed; the resulting exception is swallowed here.
      try { reader.close(); }
      catch (Exception e) { }
      }

    // Any failure, including a missing file, leaves data holding only the lines read so far, so a
    // record without a file starts out empty instead of failing.
    m_data = data;
    }


  public void save()
    {
    StringBuffer     sbOutput = new StringBuffer();
    OutputStream     writer   = null;
    // m_data must already have been loaded by a getKey or setKey call; otherwise this keys() call
    // throws.
    Enumeration      e        = m_data.keys();
    File             file;
    String           name;
    String           value;

    while (e.hasMoreElements())
      {
      name  = (String)e.nextElement();
      value = (String)m_data.get(name);
      // Base64 keeps each value on one line, so load can split on newlines and on the first '='.
      sbOutput.append(name).append("=").append(Base64.encode(value.getBytes())).append("\n");
      }

    file = getFile();
    // The old file is removed before writing, so a failed write leaves no file for this record.
    file.delete();

    try
      {
      // Creates the two ID-derived parent directories the first time a record in them is saved.
      new File(file.getParent()).mkdirs();
      writer = new GZIPOutputStream(new FileOutputStream(file));
      writer.write(sbOutput.toString().getBytes());
      }
    catch (Exception ex)
      {
      System.out.println("Error: Unable to write detail file " + file + ": " + ex);
      }
    finally
      {
      try { writer.close(); }
      catch (Exception ex) { }
      }
    }


  // This function is used to store file bytes as a linear file
  public void setBytes(byte[] filebytes)
    {
    OutputStream writer = null;
    File file = getFile();
    file.delete();

    try
      {
      new File(file.getParent()).mkdirs();
      // Written without gzip, so load cannot parse this file and would see an empty table;
      // getFileBytes reads it back.
      writer = new FileOutputStream(file);
      writer.write(filebytes);
      }
    catch (Exception ex)
      {
      System.out.println("Error: Unable to write detail file " + file + ": " + ex);
      }
    finally
      {
      try { writer.close(); }
      catch (Exception ex) { }
      }
    }


  public boolean delete() { return getFile().delete(); }
  public boolean exists() { return getFile().exists(); }
  /**
   * The date is kept as a long under key "d"; it is 0 when absent or unparsable.
   */
  public long getDate()   { return getKey("d", 0L); }
  public void setDate(long lDate) { setKey("d", lDate); }
  /**
   * Returns null until the data has been loaded by a getKey or setKey call.
   */
  public Enumeration keys() { return (m_data == null) ? null : m_data.keys(); }


  //get the raw file bytes for an entire file
  public byte[] getFileBytes()
    {
    return Util.readFile(getFile().toString());
    }


  public String getKey(String name)
    {
    if (m_data == null)
      load();

    return (String)m_data.get(name);
    }

  public String getKey(String name, String defaultValue)
    {
    String result = getKey(name);
    return (result == null) ? defaultValue : result;
    }

  public long getKey(String name, long defaultValue)
    {
    // A missing key gives null, so parseLong throws and the default is returned, the same as for
    // non-numeric text.
    try { return Long.parseLong(getKey(name)); }
    catch (Exception e) { }
    return defaultValue;
    }

  /**
   * A plain int default, as in getKey(name, 0), selects this overload and not the long one.
   */
  public int getKey(String name, int defaultValue)
    {
    try { return Integer.parseInt(getKey(name)); }
    catch (Exception e) { }
    return defaultValue;
    }

  public double getKey(String name, double defaultValue)
    {
    try { return Double.valueOf(getKey(name)).doubleValue(); }
    catch (Exception e) { }
    return defaultValue;
    }

  public Hashtable getKeyAsHashtable(String name)
    {
    StringTokenizer st;
    Hashtable       result = null;
    String          value, token;
    int             pos;

    value  = getKey(name);
    if (value == null)
      return null;

    result = new Hashtable();
    // Expects the format written by setKey(name, Hashtable), one name=value per line; blank lines
    // vanish, entries without '=' or with an empty name are dropped, and a value keeps any '='
    // after the first.
    st     = new StringTokenizer(value, "\r\n");
    while (st.hasMoreTokens())
      {
      token = st.nextToken();
      pos   = token.indexOf("=");
      if (pos > 0)
        result.put(token.substring(0, pos), token.substring(pos + 1));
      }

    return result;
    }

  public int[] getKeyAsIntArray(String name)
    {
    String sValue = getKey(name);
    if (sValue == null)
      return null;
    // A lone "-" marks a stored empty array, which keeps it apart from a missing key, which
    // returns null.
    if ("-".equals(sValue.trim()))
      return new int[0];
    return Util.toIntArray(sValue, ",");
    }

  public long[] getKeyAsLongArray(String name)
    {
    String sValue = getKey(name);
    if (sValue == null)
      return null;
    if ("-".equals(sValue.trim()))
      return new long[0];
    return Util.toLongArray(sValue, ",");
    }

  public float[] getKeyAsFloatArray(String name)
    {
    String sValue = getKey(name);
    if (sValue == null)
      return null;
    if ("-".equals(sValue.trim()))
      return new float[0];
    return Util.toFloatArray(sValue, ",");
    }

  public boolean[] getKeyAsBooleanArray(String name)
    {
    String sValue = getKey(name);
    if (sValue == null)
      return null;
    if ("-".equals(sValue.trim()))
      return new boolean[0];
    return Util.toBooleanArray(sValue, ",");
    }

  public String[] getKeyAsStringArray(String name)
    {
    String       sValue = getKey(name), vals[];
    StringTokenizer st;
    int          i;

    if (sValue == null)
      return null;
    // Has no "-" rule, so "-" gives a one-element array; empty items vanish, so "a,,b" gives {"a",
    // "b"}.
    st      = new StringTokenizer(sValue, ",");
    vals    = new String[st.countTokens()];
    for (i = 0; i < vals.length; i++)
      vals[i] = st.nextToken();
    return vals;
    }

  public void setKey(String name, String value)
    {
    // Loading first keeps the existing entries, so save writes them back along with this one.
    if (m_data == null)
      load();

    // Null names or values are ignored, so this method cannot remove a key.
    if (name == null || value == null)
      return;

    m_data.put(name, value);
    }

  public void setKey(String name, long value)
    {
    setKey(name, value+"");
    }

  public void setKey(String name, Hashtable table)
    {
    StringBuffer sb;
    String       name2;
    Enumeration  e;

    if (table == null)
      return;
    sb = new StringBuffer();
    e  = table.keys();
    while (e.hasMoreElements())
      {
      name2   = (String)e.nextElement();
      // Values are written in their toString form; a value containing a newline would be split
      // into extra entries when read back by getKeyAsHashtable.
      sb.append(name2).append('=').append(table.get(name2)).append('\n');
      }
    setKey(name, sb.toString());
    }


  // Detail file location based on Record ID:
  // <dir>/<id/1000000>/<id/1000>/<id>[.<serverId>]
  private File getFile()
    {
    // Example: record 12345678 with server 3 maps to dir/12/12345/12345678.3; with a server ID of
    // 0 or below the suffix is left off.
    return new File(new File(new File(m_dir, (m_lRecordId / 1000000) + ""), (m_lRecordId / 1000) + ""),
                    m_lRecordId + ((m_nServerId > 0) ? ("." + m_nServerId) : ""));
    }
  }
