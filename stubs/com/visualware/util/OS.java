// Stand-in for the maker's operating-system test.
package com.visualware.util;

public class OS
{
	private static String name()
	{
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows()
	{
		return name().startsWith("windows");
	}

	public static boolean isAnyUnix()
	{
		return !isWindows();
	}
}
