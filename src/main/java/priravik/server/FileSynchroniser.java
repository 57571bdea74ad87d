package priravik.server;

import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Helpers for keeping the shared files of the mirror network in step: the checksum that
 * identifies a file's content, and the splitting of a run of FileChangeSpec records (as
 * FileVersionDatabase.getChanges returns them) into single specs.
 */
public class FileSynchroniser
{
	/**
	 * CRC-32 of the text, each char taken as two bytes (high byte first). Empty text gives 0;
	 * the mirror handlers read 0 and -1 as "no content".
	 */
	public static int calculateChecksum(char[] chars)
	{
		CRC32 crc = new CRC32();
		crc.update(new String(chars).getBytes(StandardCharsets.UTF_16BE));
		return (int)crc.getValue();
	}

	/**
	 * Splits data, from nOffset on, into the FileChangeSpec records it holds one after another.
	 * Each record is its size int, size bytes, then the size int again. Stops at the first record
	 * that is cut short or unreadable.
	 */
	public static FileChangeSpec[] toFileChangeSpecs(byte[] data, int nOffset)
	{
		Vector v = new Vector();
		while (data != null && nOffset + 4 <= data.length)
		{
			int nSize = ((data[nOffset] & 0xff) << 24) | ((data[nOffset+1] & 0xff) << 16) |
						((data[nOffset+2] & 0xff) << 8) | (data[nOffset+3] & 0xff);
			int nTotal = nSize + 8;
			if (nSize < 2 || nOffset + nTotal > data.length)
				break;
			byte[] rec = new byte[nTotal];
			System.arraycopy(data, nOffset, rec, 0, nTotal);
			FileChangeSpec spec = FileChangeSpec.toFileChangeSpec(rec);
			if (spec == null)
				break;
			v.addElement(spec);
			nOffset += nTotal;
		}
		FileChangeSpec[] specs = new FileChangeSpec[v.size()];
		v.copyInto(specs);
		return specs;
	}
}
