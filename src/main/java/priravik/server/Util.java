package priravik.server;

import com.visualware.io.IO;
import com.visualware.util.Base64;
import com.visualware.util.U;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers used all over the server (and by the agent's environment report): parsing with
 * defaults, the text encodings of the stored files and of the agent protocol, gzip, zip files,
 * list and array conversions, and the display of times.
 *
 * Wire rules: enc is Base64 of the UTF-8 bytes (dec its inverse, U.base64Decode on the agent);
 * encToHex is lower-case hex of the UTF-8 bytes (U.decFromHex on the agent); compress and
 * decompress are gzip (U.compress on the agent makes the "!!cprs" bodies).
 */
public class Util
{
	private static long g_lLastId = 0;

	// ---- parsing with defaults

	public static int parseInt(String s, int nDefault)
	{
		return U.parseInt(s, nDefault);
	}

	public static long parseLong(String s, long lDefault)
	{
		try { return Long.parseLong(s.trim()); }
		catch (Exception e) { return lDefault; }
	}

	public static double parseDouble(String s, double dDefault)
	{
		try { return Double.parseDouble(s.trim()); }
		catch (Exception e) { return dDefault; }
	}

	// ---- text encodings

	/** Base64 of the UTF-8 bytes of s. */
	public static String enc(String s)
	{
		return Base64.encode(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The text that enc made, or null when s is not Base64. */
	public static String dec(String s)
	{
		try { return new String(Base64.decode(s), StandardCharsets.UTF_8); }
		catch (Exception e) { return null; }
	}

	/** Lower-case hex pairs of the UTF-8 bytes of s. */
	public static String encToHex(String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/** Each character above 127 as an HTML character reference, so it survives the Latin-1 page. */
	public static String unicodeToWebString(String s)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c > 127)
				sb.append("&#").append((int) c).append(';');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** The inverse of unicodeToWebString: numeric references such as "&#1234;" become characters. */
	public static String webStringToUnicode(String s)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length())
		{
			int end = s.startsWith("&#", i) ? s.indexOf(';', i) : -1;
			int code = end > i + 2 ? parseInt(s.substring(i + 2, end), -1) : -1;
			if (code >= 0 && code <= 0xFFFF)
			{
				sb.append((char) code);
				i = end + 1;
			}
			else
			{
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}

	public static String replace(String s, String from, String to)
	{
		return U.replace(s, from, to);
	}

	/** n as text, left-padded with zeros to width places. */
	public static String zfill(int n, int width)
	{
		return U.zfill(n, width);
	}

	// ---- gzip

	/** The gzip of data[off..off+len), or null when it can't be made. */
	public static byte[] compress(byte[] data, int off, int len)
	{
		return U.compress(data, off, len);
	}

	/** The bytes that the gzip data[off..off+len) holds, or null when it is not gzip. */
	public static byte[] decompress(byte[] data, int off, int len)
	{
		try
		{
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data, off, len));
			byte[] ret = in.readAllBytes();
			in.close();
			return ret;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// ---- files and zips

	public static byte[] readFile(String path)
	{
		return IO.readFile(path);
	}

	/**
	 * The text of a shared file and whether it is Unicode: { String text, Boolean unicode }. A file
	 * that starts with a UTF-16 byte-order mark is UTF-16 (unicode true); any other is UTF-8.
	 * Null when the file can't be read.
	 */
	public static Object[] readFullUTFFile(File file)
	{
		byte[] data = IO.readFile(file.toString());
		if (data == null)
			return null;
		boolean bUnicode = data.length >= 2
			&& ((data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) || (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE));
		String text = bUnicode ? new String(data, StandardCharsets.UTF_16) : new String(data, StandardCharsets.UTF_8);
		return new Object[] { text, Boolean.valueOf(bUnicode) };
	}

	/** Fills b from in (a DataInputStream or a RandomAccessFile). */
	public static void readFully(DataInput in, byte[] b) throws IOException
	{
		in.readFully(b);
	}

	/** The next len bytes of raf as text, one character per byte. */
	public static String readStringFully(RandomAccessFile raf, int len) throws IOException
	{
		byte[] b = new byte[len];
		raf.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public static InputStream buffer(InputStream in)
	{
		return new BufferedInputStream(in);
	}

	/** Deletes dir and everything in it; true when it is gone. */
	public static boolean deleteDir(File dir)
	{
		U.deleteDir(dir);
		return !dir.exists();
	}

	/**
	 * Extracts one entry of zf into dir (folders are made as needed). False when it could not be
	 * written.
	 */
	public static boolean extractZip(ZipFile zf, ZipEntry ze, File dir)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			File file = new File(dir, ze.getName());
			if (ze.isDirectory())
				return file.isDirectory() || file.mkdirs();
			file.getParentFile().mkdirs();
			in = zf.getInputStream(ze);
			out = new FileOutputStream(file);
			in.transferTo(out);
			return true;
		}
		catch (Exception e)
		{
			Boot.appLog("Error extracting " + ze.getName() + ": " + e);
			return false;
		}
		finally
		{
			try { in.close(); } catch (Exception e) { }
			try { out.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Copies every entry of the zip (or jar) file into zos. An entry whose name is already in zos
	 * (such as a second META-INF/MANIFEST.MF) is skipped. A file that isn't there adds nothing.
	 */
	public static void addZipContents(ZipOutputStream zos, File zip) throws IOException
	{
		if (!zip.exists())
			return;
		ZipFile zf = new ZipFile(zip);
		try
		{
			for (Enumeration e = zf.entries(); e.hasMoreElements();)
			{
				ZipEntry ze = (ZipEntry) e.nextElement();
				try
				{
					zos.putNextEntry(new ZipEntry(ze.getName()));
				}
				catch (ZipException dup)
				{
					if (dup.getMessage() != null && dup.getMessage().startsWith("duplicate entry"))
						continue;
					throw dup;
				}
				InputStream in = zf.getInputStream(ze);
				try { in.transferTo(zos); }
				finally { in.close(); }
				zos.closeEntry();
			}
		}
		finally
		{
			zf.close();
		}
	}

	// ---- this machine

	/** The IPv4 addresses of this machine's interfaces that are up, loopback included. */
	public static InetAddress[] getInetAddressList()
	{
		Vector v = new Vector();
		try
		{
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();)
			{
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				if (!ni.isUp())
					continue;
				for (Enumeration a = ni.getInetAddresses(); a.hasMoreElements();)
				{
					InetAddress ia = (InetAddress) a.nextElement();
					if (ia instanceof Inet4Address)
						v.addElement(ia);
				}
			}
		}
		catch (Exception e)
		{
			Boot.appLog("Error listing network addresses: " + e);
		}
		return (InetAddress[]) renderVector(v, InetAddress.class);
	}

	public static String getLocalMachineName()
	{
		try { return InetAddress.getLocalHost().getHostName(); }
		catch (Exception e) { return "localhost"; }
	}

	/** The timer's step in milliseconds, as the smallest of a few measured steps. */
	public static long getTickResolution()
	{
		long lMin = Long.MAX_VALUE;
		for (int i = 0; i < 5; i++)
		{
			long t0 = System.currentTimeMillis(), t1, t2;
			while ((t1 = System.currentTimeMillis()) == t0) { }
			while ((t2 = System.currentTimeMillis()) == t1) { }
			lMin = Math.min(lMin, t2 - t1);
		}
		return lMin;
	}

	/** A new id, unique in this process: the current time in ms, or one more than the last id. */
	public static synchronized String makeNewId()
	{
		long id = System.currentTimeMillis();
		if (id <= g_lLastId)
			id = g_lLastId + 1;
		g_lLastId = id;
		return Long.toString(id);
	}

	// ---- tables, lists and arrays

	/** "k=v" pairs joined by sep, keys in sorted order; "" for a null table. */
	public static String hashTableToString(Hashtable h, String sep, String eq)
	{
		return hashTableToString(h, sep, eq, null);
	}

	/**
	 * As the three-argument form, but each sep inside a key or value is replaced by sepReplacement,
	 * so that the pairs always split apart again (the options of an agent work order are made
	 * so: hashTableToString(ht, "#", "=", "+")).
	 */
	public static String hashTableToString(Hashtable h, String sep, String eq, String sepReplacement)
	{
		if (h == null)
			return "";
		Object[] keys = h.keySet().toArray();
		Arrays.sort(keys);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.length; i++)
		{
			if (i > 0)
				sb.append(sep);
			String k = keys[i].toString(), v = String.valueOf(h.get(keys[i]));
			if (sepReplacement != null)
			{
				k = replace(k, sep, sepReplacement);
				v = replace(v, sep, sepReplacement);
			}
			sb.append(k).append(eq).append(v);
		}
		return sb.toString();
	}

	/** The pairs of s split at any character of sep, each at its first eq; pairs with no key are skipped. */
	public static Hashtable stringToHashTable(String s, String sep, String eq)
	{
		Hashtable h = new Hashtable();
		StringTokenizer st = new StringTokenizer(s == null ? "" : s, sep);
		while (st.hasMoreTokens())
		{
			String tok = st.nextToken();
			int i = tok.indexOf(eq);
			if (i > 0)
				h.put(tok.substring(0, i), tok.substring(i + eq.length()));
		}
		return h;
	}

	/** The elements of v in an array of type c. */
	public static Object[] renderVector(Vector v, Class c)
	{
		return v == null ? null : U.renderVector(v, c);
	}

	public static String[] stringToStringArray(String s, String sep)
	{
		StringTokenizer st = new StringTokenizer(s, sep);
		String[] ret = new String[st.countTokens()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = st.nextToken();
		return ret;
	}

	/** The numbers in s split at any character of sep; a token that is not a number gives 0. */
	public static int[] toIntArray(String s, String sep)
	{
		String[] t = stringToStringArray(s, sep);
		int[] ret = new int[t.length];
		for (int i = 0; i < t.length; i++)
			ret[i] = parseInt(t[i], 0);
		return ret;
	}

	/** The Numbers (such as Integers) of v as ints. */
	public static int[] toIntArray(Vector v)
	{
		int[] ret = new int[v.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = ((Number) v.elementAt(i)).intValue();
		return ret;
	}

	public static long[] toLongArray(String s, String sep)
	{
		String[] t = stringToStringArray(s, sep);
		long[] ret = new long[t.length];
		for (int i = 0; i < t.length; i++)
			ret[i] = parseLong(t[i], 0L);
		return ret;
	}

	public static float[] toFloatArray(String s, String sep)
	{
		String[] t = stringToStringArray(s, sep);
		float[] ret = new float[t.length];
		for (int i = 0; i < t.length; i++)
			ret[i] = (float) parseDouble(t[i], 0);
		return ret;
	}

	/** "true", "yes", "y" and "1" (any case) are true; every other token is false. */
	public static boolean[] toBooleanArray(String s, String sep)
	{
		String[] t = stringToStringArray(s, sep);
		boolean[] ret = new boolean[t.length];
		for (int i = 0; i < t.length; i++)
		{
			String v = t[i].trim().toLowerCase();
			ret[i] = v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("1");
		}
		return ret;
	}

	/** The numbers joined by sep; "" for null. */
	public static String intArrayToString(int[] a, String sep)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; a != null && i < a.length; i++)
		{
			if (i > 0)
				sb.append(sep);
			sb.append(a[i]);
		}
		return sb.toString();
	}

	public static void sort(int[] a)
	{
		Arrays.sort(a);
	}

	/**
	 * Sorts a list of the server's objects in place, by the name shown for them (case ignored):
	 * ACTs and Machines and Publications by name, Agents by friendly name, plugins by short
	 * display name, Strings by themselves. A null array is left alone.
	 */
	public static void sortMCSObject(Object[] a)
	{
		if (a == null)
			return;
		Arrays.sort(a, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				return String.CASE_INSENSITIVE_ORDER.compare(sortName(o1), sortName(o2));
			}
		});
	}

	private static String sortName(Object o)
	{
		String s = null;
		if (o instanceof ACT)
			s = ((ACT) o).getName() == null ? ((ACT) o).getId() : ((ACT) o).getName();
		else if (o instanceof Agent)
			s = ((Agent) o).getFriendlyName();
		else if (o instanceof IPlugin)
			s = ((IPlugin) o).getShortDisplayName();
		else if (o instanceof Machine)
			s = ((Machine) o).getName();
		else if (o instanceof Publication)
			s = ((Publication) o).getName();
		else if (o != null)
			s = o.toString();
		return s == null ? "" : s;
	}

	/** 8 bytes, most significant first (as DataInputStream.readLong reads them). */
	public static byte[] longToByteArray(long l)
	{
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			b[i] = (byte) l;
			l >>= 8;
		}
		return b;
	}

	// ---- times

	/**
	 * t as "dd MMM yyyy HH:mm:ss zone" in the database time zone tz: an offset in ms (as the server
	 * setup page stores it), a zone id, or "LOCAL_SERVER_TIME" / empty for the server's zone.
	 * MySpeedClient.parseDate reads this form back.
	 */
	public static String longToDBTime(long t, String tz)
	{
		return longToDBTime(t, tz, true);
	}

	/** As longToDBTime(t, tz), or with bDBZone false in the server's own time zone. */
	public static String longToDBTime(long t, String tz, boolean bDBZone)
	{
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
		f.setTimeZone(bDBZone ? dbTimeZone(tz) : TimeZone.getDefault());
		return f.format(new Date(t));
	}

	private static TimeZone dbTimeZone(String tz)
	{
		if (tz == null || tz.trim().length() == 0 || "LOCAL_SERVER_TIME".equals(tz))
			return TimeZone.getDefault();
		try
		{
			int ms = Integer.parseInt(tz.trim());
			int min = Math.abs(ms) / 60000;
			return TimeZone.getTimeZone("GMT" + (ms < 0 ? "-" : "+") + zfill(min / 60, 2) + ":" + zfill(min % 60, 2));
		}
		catch (NumberFormatException e)
		{
			return TimeZone.getTimeZone(tz.trim());
		}
	}

	/** A time in ms as its largest whole unit: "30 seconds", "5 minutes", "1 hour", "2 days". */
	public static String toInterval(long ms)
	{
		if (ms > 0 && ms % 60000 == 0)
			return minutesToCondensedUnits((int) (ms / 60000));
		long s = ms / 1000;
		return s + " second" + (s == 1 ? "" : "s");
	}

	/** Minutes as their largest whole unit: "15 minutes", "1 hour", "6 hours", "1 day". */
	public static String minutesToCondensedUnits(int minutes)
	{
		int n = minutes;
		String unit = "minute";
		if (minutes > 0 && minutes % 1440 == 0)
		{
			n = minutes / 1440;
			unit = "day";
		}
		else if (minutes > 0 && minutes % 60 == 0)
		{
			n = minutes / 60;
			unit = "hour";
		}
		return n + " " + unit + (n == 1 ? "" : "s");
	}
}
