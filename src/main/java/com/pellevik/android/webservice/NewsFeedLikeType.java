/*
 * Vote kinds; forString matches exact upper-case names, and anything else yields NONE.
 */
package com.pellevik.android.webservice;

public enum NewsFeedLikeType
{
	LIKE, DISLIKE, NONE;
	
	public static NewsFeedLikeType forString(String type)
	{
		if("LIKE".equals(type)) return LIKE;
		else if("DISLIKE".equals(type)) return DISLIKE;
		else return NONE;
	}
}
