// Stand-in for the maker's operating-system test.
package com.visualware.util;

public class OS
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isAnyUnix()
	{
		return !isWindows();
	}
}
