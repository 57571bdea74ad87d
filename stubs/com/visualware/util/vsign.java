// Stand-in for the maker's binary stamper: it hands back a copy of a program file with the given
// settings lines appended after a marker line, where the stamped program reads them back.
package com.visualware.util;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class vsign
{
	private static final String MARKER = "\r\n#vsign-settings\r\n";

	/**
	 * The bytes of file followed by MARKER and lines, or null when the file can't be read.
	 */
	public static byte[] set(String file, String[] lines)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(Files.readAllBytes(Paths.get(file)));
			out.write(MARKER.getBytes("ISO-8859-1"));
			for (String line : lines)
				out.write(line.getBytes("ISO-8859-1"));
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
