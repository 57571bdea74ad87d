// Stand-in for the maker's Base64 helper, through the JDK's codec.
package com.visualware.util;

public class Base64
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s.trim());
	}
}
