// Stand-in for the maker's vector of strings.
package com.visualware.util;

import java.util.Vector;

public class MyVector extends Vector
{
	public String[] toStrings()
	{
		String[] ret = new String[size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = elementAt(i) == null ? null : elementAt(i).toString();
		return ret;
	}
}
