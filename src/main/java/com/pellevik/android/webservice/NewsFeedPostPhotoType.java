/*
 * Maps the server's photo_type string to a constant; null or any unrecognized value gives NONE,
 * and "uvstream" gives LIVE.
 */
package com.pellevik.android.webservice;

public enum NewsFeedPostPhotoType {
	NONE, LIVE, DIRECT, ARTICLE, USER;
	
	public static NewsFeedPostPhotoType forString(String string) {
		if("direct".equals(string)) {
			return DIRECT;
		} else if("article".equals(string)) {
			return ARTICLE;
		} else if("user".equals(string)) {
			return USER;
		} else if("uvstream".equals(string)) {
            return LIVE;
        }
		
		return NONE;
	}
}
