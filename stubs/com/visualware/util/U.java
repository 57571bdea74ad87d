// Stand-in for the maker's utility library: the members that the server and the agent call.
package com.visualware.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import com.visualware.crypt.SHA;
import com.visualware.io.IO;

public class U
{
	/** Each char's low byte, as the HTTP output writes text. */
	public static byte[] stob(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] toByteArray(String s)
	{
		return s.getBytes();
	}

	public static String replace(String s, String from, String to)
	{
		return s == null ? null : s.replace(from, to);
	}

	/** n as text, left-padded with zeros to width places. */
	public static String zfill(String n, int width)
	{
		StringBuilder sb = new StringBuilder(n);
		while (sb.length() < width)
			sb.insert(0, '0');
		return sb.toString();
	}

	public static String zfill(int n, int width)
	{
		return zfill(Integer.toString(n), width);
	}

	public static int parseInt(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	/** An HTTP date, such as "Thu, 17 Dec 2026 10:42:06 GMT". */
	public static String toGMT(Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	/** A duration in milliseconds as days, hours, minutes and seconds: "2d 3h 4m 5s". */
	public static String toTimeInterval(long ms)
	{
		long s = ms / 1000;
		return (s >= 86400 ? (s / 86400) + "d " : "") + (s >= 3600 ? (s / 3600 % 24) + "h " : "")
			+ (s >= 60 ? (s / 60 % 60) + "m " : "") + (s % 60) + "s";
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Waits for t to end. */
	public static void wait(Thread t)
	{
		try
		{
			if (t != null && t != Thread.currentThread())
				t.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	/** a followed by b; either may be null. */
	public static String[] addToArray(String[] a, String[] b)
	{
		a = a == null ? new String[0] : a;
		b = b == null ? new String[0] : b;
		String[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/** A copy of a with n places, cut or padded with nulls. */
	public static <T> T[] resize(T[] a, int n)
	{
		return Arrays.copyOf(a, n);
	}

	public static String[] sort(String[] a)
	{
		Arrays.sort(a);
		return a;
	}

	public static byte[] readFile(String path)
	{
		return IO.readFile(path);
	}

	public static boolean writeFile(String path, byte[] data)
	{
		return IO.writeFile(path, data);
	}

	public static void deleteDir(File dir)
	{
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
				deleteDir(files[i]);
			else
				files[i].delete();
		}
		dir.delete();
	}

	public static URLConnection setNoCaching(URLConnection uc)
	{
		uc.setUseCaches(false);
		uc.setRequestProperty("Cache-Control", "no-cache");
		uc.setRequestProperty("Pragma", "no-cache");
		return uc;
	}

	/** The body that url answers with. */
	public static byte[] readUrl(URL url) throws Exception
	{
		URLConnection uc = setNoCaching(url.openConnection());
		uc.setConnectTimeout(30000);
		uc.setReadTimeout(60000);
		try (InputStream in = uc.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	/** The key=value pairs of s, split into lines at any of seps. */
	public static Hashtable stringToHash(String s, String seps)
	{
		Hashtable h = new Hashtable();
		StringTokenizer st = new StringTokenizer(s, seps);
		while (st.hasMoreTokens())
		{
			String line = st.nextToken();
			int i = line.indexOf('=');
			if (i > 0)
				h.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		return h;
	}

	public static String sha(String s)
	{
		return SHA.compute(s);
	}

	public static String base64Decode(String s)
	{
		return new String(Base64.decode(s), StandardCharsets.UTF_8);
	}

	/** The text that a string of hex pairs of UTF-8 bytes stands for, or null if it is not one. */
	public static String decFromHex(String s)
	{
		s = s == null ? "" : s.trim();
		if (s.length() == 0 || s.length() % 2 != 0)
			return null;
		try
		{
			byte[] b = new byte[s.length() / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
			return new String(b, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The gzip of data[off..off+len), or null when it can't be made. */
	public static byte[] compress(byte[] data, int off, int len)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(data, off, len);
			gz.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The elements of v in an array of type c. */
	public static Object[] renderVector(Vector v, Class c)
	{
		Object[] ret = (Object[]) Array.newInstance(c, v.size());
		v.copyInto(ret);
		return ret;
	}

	private static final int[] ANCHORS = { GridBagConstraints.CENTER, GridBagConstraints.SOUTHWEST,
		GridBagConstraints.SOUTH, GridBagConstraints.SOUTHEAST, GridBagConstraints.WEST, GridBagConstraints.CENTER,
		GridBagConstraints.EAST, GridBagConstraints.NORTHWEST, GridBagConstraints.NORTH, GridBagConstraints.NORTHEAST };

	/**
	 * Adds comp to a GridBagLayout container at column x, row y. spec holds letters each followed
	 * by a number: t, l, b, r insets, w grid width, x weight x, y weight y, f fill, and a anchor
	 * as the keys of a number pad lie (7 top left, 5 centre, 6 right, 3 bottom right).
	 */
	public static void gbAdd(Container c, Component comp, int x, int y, String spec)
	{
		if (!(c.getLayout() instanceof GridBagLayout))
			c.setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = x;
		g.gridy = y;
		g.insets = new Insets(0, 0, 0, 0);
		int i = 0;
		while (i < spec.length())
		{
			char k = spec.charAt(i++);
			int j = i;
			while (j < spec.length() && Character.isDigit(spec.charAt(j)))
				j++;
			int n = j > i ? Integer.parseInt(spec.substring(i, j)) : 0;
			i = j;
			switch (k)
			{
				case 't': g.insets.top = n; break;
				case 'l': g.insets.left = n; break;
				case 'b': g.insets.bottom = n; break;
				case 'r': g.insets.right = n; break;
				case 'w': g.gridwidth = n; break;
				case 'x': g.weightx = n; break;
				case 'y': g.weighty = n; break;
				case 'f': g.fill = n; break;
				case 'a': g.anchor = ANCHORS[n]; break;
			}
		}
		c.add(comp, g);
	}

	/** Centres w on the screen. */
	public static void centreMe(Window w)
	{
		Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
		w.setLocation((s.width - w.getWidth()) / 2, (s.height - w.getHeight()) / 2);
	}
}
