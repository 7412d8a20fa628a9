/*
 * Converts the server's post type code to a constant by exact, case-sensitive comparison against
 * four lowercase codes.
 */
package com.pellevik.android.webservice;

public enum NewsFeedPostType {
	ARTICLE, CHECK_IN, PUBLIC_MESSAGE, PRIVATE_MESSAGE;
	
	public static NewsFeedPostType forString(String string) {
		if("article".equals(string)) {
			return ARTICLE;
		} else if("checkin".equals(string)) {
			return CHECK_IN;
		} else if("pub_msg".equals(string)) {
			return PUBLIC_MESSAGE;
		} else if("pri_msg".equals(string)) {
			return PRIVATE_MESSAGE;
		}
		
		// Default when the type is missing or unknown.
		return ARTICLE;
	}
}
