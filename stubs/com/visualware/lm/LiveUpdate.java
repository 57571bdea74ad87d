// Stand-in for the maker's update and licence service, which can't be had: it never offers an
// update and refuses whatever it is asked, so every value asked of it is the caller's default.
package com.visualware.lm;

public class LiveUpdate
{
	public String get(String key, String def)
	{
		return def;
	}
}
