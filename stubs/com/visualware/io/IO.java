// Stand-in for the maker's file helpers.
package com.visualware.io;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public class IO
{
	public static final String sep = File.separator;

	/**
	 * The whole file, or null when it can't be read.
	 */
	public static byte[] readFile(String path)
	{
		try
		{
			return Files.readAllBytes(new File(path).toPath());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The lines of a text file without their CR/LF ends, or null when it can't be read.
	 */
	public static String[] readFileLines(String path)
	{
		byte[] data = readFile(path);
		if (data == null)
			return null;
		ArrayList lines = new ArrayList();
		for (String l : new String(data).split("\r\n|\r|\n"))
			lines.add(l);
		if (lines.size() > 0 && "".equals(lines.get(lines.size() - 1)))
			lines.remove(lines.size() - 1);
		return (String[]) lines.toArray(new String[0]);
	}

	public static boolean writeFile(String path, byte[] data)
	{
		try (FileOutputStream out = new FileOutputStream(path))
		{
			out.write(data);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Writes s as the whole file.
	 */
	public static boolean writeFileLine(String path, String s)
	{
		return writeFile(path, s.getBytes());
	}
}
