/*
 * Holds one versioned change set for a mirrored file and converts it to and from the binary record
 * that the version database stores. The record is a 32-bit size, a 16-bit header length, a header
 * of semicolon-separated key=value pairs (f, type, newver, newcrc, full) written one byte per
 * char, the changes as 16-bit chars, and the same size repeated.
 */
package priravik.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FileChangeSpec
  {
  public static short TYPE_ASCII   = 0;
  public static short TYPE_UNICODE = 1;

  public String  mirrorFilename, changes;
  public short   nType;
  public int     nNewVer, nNewCRC;
  public boolean bComplete;


  public static FileChangeSpec toFileChangeSpec(byte[] data)
    {
    DataInputStream reader = null;
    FileChangeSpec  spec   = null;
    char[]          chars  = null;
    KeyValueLine    kvl;
    byte[]          bHdr;
    int             i, nSize, nSz, nSz2;
    short           shHdr;


    try
      {
      reader = new DataInputStream(new ByteArrayInputStream(data));

      nSize       = reader.readInt();
      shHdr       = reader.readShort();
      bHdr        = new byte[shHdr];

      Util.readFully(reader, bHdr);
      // The size counts the header-length short, the header and the chars: for size 62 and a
      // 40-byte header, 62-40-2 = 20 bytes, or 10 chars. The trailing size int is not read.
      nSz         = nSize - shHdr - 2;
      nSz2        = nSz/2;
      chars       = new char[nSz2];
      for (i = 0; i < nSz2; i++)
        chars[i] = reader.readChar();

      spec            = new FileChangeSpec();
      kvl             = new KeyValueLine(new String(bHdr), ";");
      spec.mirrorFilename = kvl.get("f");
      spec.nType      = (short)kvl.get("type", TYPE_ASCII);
      spec.changes    = new String(chars);
      spec.nNewVer    = (int)kvl.get("newver", 0L);
      spec.nNewCRC    = (int)kvl.get("newcrc", 0L);
      // Only the exact text "yes" marks a complete file; anything else, or no full key, means a
      // partial change set.
      spec.bComplete  = "yes".equals(kvl.get("full", "no"));
      }
    catch (Exception e)
      {
      // Truncated or malformed input returns null instead of a partial spec.
      spec = null;
      }
    finally
      {
      try { reader.close(); } catch (Exception e) { }
      }
    return spec;
    }


  public static byte[] toBytes(FileChangeSpec spec)
    {
    DataOutputStream writer = null;
    ByteArrayOutputStream bytes = null;
    byte[]          ret     = null;
    String          head;
    short           shLen;
    int             size;

    try
      {
      bytes = new ByteArrayOutputStream();
      writer = new DataOutputStream(bytes);
      head = "f=" + spec.mirrorFilename +
             ";type=" + spec.nType +
             ";newver=" + spec.nNewVer +
             ";newcrc=" + spec.nNewCRC +
             ";full=" + (spec.bComplete ? "yes" : "no");

      shLen = (short)head.length();
      // Example: a 40-char header and 10 chars of changes give 2+40+20 = 62, and the whole record
      // takes 4+62+4 = 70 bytes.
      size  = 2 + shLen + (spec.changes.length()*2);

      writer.writeInt(size);
      writer.writeShort(shLen);
      // writeBytes keeps only the low byte of each char, so the header length matches its char
      // count only for characters below 256.
      writer.writeBytes(head);
      writer.writeChars(spec.changes);
      // The trailing copy of size lets the database find the start of the last record by reading
      // back from the end of the file.
      writer.writeInt(size);

      ret = bytes.toByteArray();
      }
    catch (Exception e)
      {
      // A null spec or null changes also ends here, with null.
      ret = null;
      }
    finally
      {
      try { bytes.close(); } catch (Exception e) { }
      }

    return ret;
    }
  }
