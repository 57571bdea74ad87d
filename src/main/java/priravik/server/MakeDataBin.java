package priravik.server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Makes wwwDir/data.bin, the file that test clients download (/data.bin) to measure download
 * speed: 8 MB of pseudo-random bytes, which no modem, proxy or HTTP layer can compress, so the
 * bytes counted are the bytes carried.
 */
public class MakeDataBin
{
	private static final int SIZE = 8 * 1024 * 1024;

	public static void makeDataBin()
	{
		File file = new File(Boot.wwwDir(), "data.bin");
		File tmp = new File(Boot.wwwDir(), "data.bin.tmp");
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(tmp);
			Random random = new Random(0x5eed);
			byte[] buf = new byte[65536];
			for (int written = 0; written < SIZE; written += buf.length)
			{
				random.nextBytes(buf);
				out.write(buf, 0, Math.min(buf.length, SIZE - written));
			}
			out.close();
			out = null;
			// renamed into place whole, so a client never gets a short file
			if (!tmp.renameTo(file))
				Boot.appLog("DATA: unable to create " + file);
		}
		catch (Exception e)
		{
			Boot.appLog("DATA: unable to create " + file + ": " + e);
		}
		finally
		{
			try { if (out != null) out.close(); } catch (Exception e) { }
			tmp.delete();
		}
	}
}
