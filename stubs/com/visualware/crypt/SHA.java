// Stand-in for the maker's hashing library: SHA-1 as lower-case hex, through the JDK.
package com.visualware.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SHA
{
	public static String compute(String s)
	{
		return s == null ? null : compute(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String compute(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
				sb.append(String.format("%02x", b & 255));
			return sb.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
