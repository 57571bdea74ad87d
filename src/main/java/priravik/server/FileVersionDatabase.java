/*
 * Keeps, for each mirrored file, an append-only .ver file of FileChangeSpec records, where each
 * new record must follow the last one's version, and serves clients the changes they lack.
 * getChanges scans from the start for the record whose newver is one past the client's version and
 * returns that record and all later ones as one byte block. When the client has no version,
 * history has a gap, or nothing matches, it returns the whole current file encoded as one complete
 * record. addToDatabase reads the last record backwards from the file end and appends only a
 * direct successor. Writers and deleteAll serialize on g_writeLock, while getChanges reads without
 * it.
 */
package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

/*
 * Format of each record in the version database:
 *
 * <size>32-bit int</size>
 * <header>16-bit int, byte array</header>
 * <changes>char array</changes>
 * <size>32-bit int</size>
 *
 */
public class FileVersionDatabase
  {
  private static Object g_writeLock = new Object();


  static
    {
    // Creates the version directory when the class loads, so the first addToDatabase can create a
    // .ver file in it.
    File dir = Boot.versionDir();
    if (!dir.exists())
      dir.mkdirs();
    }


  public static byte[] getChanges(String mirrorFile, int nCurrVer)
    {
    RandomAccessFile reader   = null;
    File             file;
    byte[]           bData;
    String           sHdr;
    int              nSize, nVer, nLatestVer = -1;
    short            shHdrLen;
    long             lPos;
    KeyValueLine     kvl;

    /*
     * Send full file
     */
    if (nCurrVer <= 0)
      return getFullFile(mirrorFile);

    // null means the name resolves outside the version directory, and then not even the full file
    // is sent.
    file = toDatabaseFile(mirrorFile);
    if (file == null)
      return null;
    if (!file.exists())
      return getFullFile(mirrorFile);

    try
      {
      reader = new RandomAccessFile(file, "r");
      while (true)
        {
        lPos = reader.getFilePointer();
        // Reached the end without finding the next version, for example when the client already
        // has the latest one, so the full file is sent instead.
        if (lPos >= reader.length())
          {
          Boot.appLog("FileVersionDatabase.getChanges version mismatch. Requested changes for " + mirrorFile + ", v=" + nCurrVer + ", latest version=" + nLatestVer);
          return getFullFile(mirrorFile);
          }

        // Read the next file change set
        nSize    = reader.readInt();
        shHdrLen = reader.readShort();
        sHdr     = readHeader(reader, shHdrLen);
        kvl      = new KeyValueLine(sHdr == null ? "" : sHdr, ";");
        // A record whose header lacks newver counts as version -1 and is skipped.
        nVer     = (int)kvl.get("newver", -1L);

        // Example: with the client at version 4 and records 3, 4, 5 and 6 stored, 3 and 4 are
        // skipped, and the bytes from the start of record 5 to the end of the file are returned,
        // covering 5 and 6.
        if (nVer == nCurrVer+1)
          {
          // Return this change set and all following ones
          reader.seek(lPos);
          bData = new byte[(int)(reader.length()-lPos)];
          Util.readFully(reader, bData);
          break;
          }
        else if (nVer > nCurrVer+1)
          {
          // Earlier history is not stored, so the client cannot be brought up to date step by
          // step.
          Boot.appLog("FileVersionDatabase.getChanges requested changes from current version " + nCurrVer + ", history starts at " + nVer + " mirror=" + mirrorFile);
          return getFullFile(mirrorFile);
          }
        else
          {
          // Skip the record body and its leading and trailing size ints
          reader.seek(lPos+nSize+4+4);
          // Tracked only for the log message written when the end is reached.
          nLatestVer = Math.max(nLatestVer, nVer);
          }
        }
      }
    catch (Exception e)
      {
      Boot.appLog("FileVersionDatabase.getChanges error occurred requesting changes for " + mirrorFile + ", v=" + nCurrVer + " :" + e.getMessage());
      // Any I/O error, including a truncated record, returns null and not the full file.
      bData = null;
      e.printStackTrace();
      }
    finally
      {
      try { reader.close(); } catch (Exception e) { }
      }

    return bData;
    }


  private static byte[] getFullFile(String mirrorFilename)
    {
    File           file = SharedConfig.toLocalFile(mirrorFilename);
    Object         obj[];
    FileChangeSpec spec;
    byte[]         ret  = null;
    SharedConfig   sc;
    // Expects at least two elements: the text at index 0 and, at index 1, a Boolean that is true
    // for Unicode content.
    obj = Util.readFullUTFFile(file);

    Boot.appLog("FileVersionDatabase.getFullFile " + mirrorFilename + " obj=" + ((obj==null||obj.length<2)?"null":(obj.length+"")));
    if (obj != null && obj.length >= 2)
      {
      sc              = Boot.getSharedConfig();
      spec            = new FileChangeSpec();
      spec.changes    = (String)obj[0];
      spec.mirrorFilename = mirrorFilename;
      // Without a shared config the version is taken as 1.
      spec.nNewVer    = sc==null?1:sc.getFileVersion(mirrorFilename);
      // Without a shared config there is no stored CRC, so calculate it from the content
      spec.nNewCRC    = sc==null?FileSynchroniser.calculateChecksum(spec.changes.toCharArray()):sc.getFileCRC(mirrorFilename);
      spec.nType      = ((Boolean)obj[1]).booleanValue() ? FileChangeSpec.TYPE_UNICODE : FileChangeSpec.TYPE_ASCII;
      spec.bComplete  = true;
      // The reply uses the same record layout as the stored history and is flagged complete.
      ret = FileChangeSpec.toBytes(spec);
      }

    return ret;
    }


  public static int addToDatabase(FileChangeSpec spec)
    {
    StringTokenizer  st    = new StringTokenizer(spec.changes, "\r\n");
    String           lines[] = new String[st.countTokens()];
    RandomAccessFile writer = null;
    File             file;
    int              i, nSize;
    String           sHdr;
    short            shHdrLen;
    long             lPos;
    KeyValueLine     kvl;

    for (i = 0; i < lines.length; i++)
      lines[i] = st.nextToken();

    synchronized (g_writeLock)
      {
      file = toDatabaseFile(spec.mirrorFilename);
      if (file == null)
        {
        Boot.appLog("FileVersionDatabase.addToDatabase invalid mirror file name: " + spec.mirrorFilename);
        return -1;
        }
      try
        {
        writer = new RandomAccessFile(file, "rw");

        // Files of 10 bytes or fewer, including a newly created empty file, are treated as holding
        // no record, so the spec is appended whatever its version.
        if (writer.length() > 10)
          {
          // The trailing size int locates the start of the last record's body
          lPos = writer.length()-4;
          writer.seek(lPos);

          nSize    = writer.readInt();
          // Example: a single record of size 62 fills 70 bytes; lPos is 66, and 66-62 = 4 is where
          // that record's header length starts.
          writer.seek(lPos-nSize);

          shHdrLen = writer.readShort();
          sHdr     = readHeader(writer, shHdrLen);
          kvl      = new KeyValueLine(sHdr == null ? "" : sHdr, ";");

          // Only the direct successor of the last stored version is accepted; duplicates, gaps and
          // older versions return -1 without writing.
          if (spec.nNewVer == kvl.get("newver", -1L)+1)
            {
            doDatabaseAdd(writer, spec);
            // Returns the new version even when doDatabaseAdd could not encode the spec and wrote
            // nothing.
            return spec.nNewVer;
            }
          else
            return -1;
          }
        else
          {
          doDatabaseAdd(writer, spec);
          return spec.nNewVer;
          }
        }
      catch (Exception e)
        {
        Boot.appLog("FileVersionDatabase.addToDatabase not write to database file: " + file + ":" + e.toString());
        return -1;
        }
      finally
        {
        try { writer.close(); }
        catch (Exception e) { }
        }
      }
    }

  private static void doDatabaseAdd(RandomAccessFile writer, FileChangeSpec spec) throws Exception
    {
    byte[] bData = FileChangeSpec.toBytes(spec);
    if (bData == null)
      Boot.appLog("FileVersionDatabase.doDatabaseAdd unable to add file " + spec.mirrorFilename + ", v=" + spec.nNewVer + " - could not convert change spec to bytes");
    else
      {
      // Seeks to the end first, because the header reads above left the pointer inside the last
      // record.
      writer.seek(writer.length());
      writer.write(bData);
      }
    }

  private static String readHeader(RandomAccessFile reader, short shHdrLen) throws Exception
    {
    byte[] bHdr = new byte[shHdrLen];
    reader.readFully(bHdr);
    // trim removes surrounding whitespace before the header is split into key=value pairs.
    return new String(bHdr).trim();
    }

  public static void deleteAll()
    {
    synchronized (g_writeLock)
      {
      // Holding the write lock keeps an append from running while the directory is removed.
      Util.deleteDir(Boot.versionDir());
      }
    }

  private static File toDatabaseFile(String mirrorFile)
    {
    File dir  = Boot.versionDir();
    File file = new File(dir, mirrorFile + ".ver");
    try
      {
      String base = dir.getCanonicalPath() + File.separator;
      // Rejects names whose canonical path leaves the version directory, such as ones with ..
      // segments; the trailing separator in base stops a sibling directory whose name starts with
      // the same text from passing the prefix test.
      if (!file.getCanonicalPath().startsWith(base))
        return null;
      }
    catch (IOException e)
      {
      return null;
      }
    return file;
    }
  }
