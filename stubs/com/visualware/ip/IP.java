// Stand-in for the maker's address helper.
package com.visualware.ip;

public class IP
{
	/**
	 * True when s is a numeric IPv4 address: four dot-separated numbers from 0 to 255.
	 */
	public static boolean isNum(String s)
	{
		String[] parts = s == null ? new String[0] : s.trim().split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String p : parts)
		{
			if (!p.matches("[0-9]{1,3}") || Integer.parseInt(p) > 255)
				return false;
		}
		return true;
	}
}
