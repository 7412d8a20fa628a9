/*
 * Parses one featured message sent by the server: its display text, button labels and the action
 * to run when the user accepts it.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.webservice.core.CoreObject;

import org.json.JSONObject;

public class FeaturedMessage extends CoreObject
{

    public enum ActionType
    {
        VIEW_USER, VIEW_POST, VIEW_FEED, FACEBOOK_POST, TWITTER_POST, NONE
    }

	public String messageId;
	public ActionType actionType;
	public String title;
	public String message;
	public String dismissText;
	public String actionText;
	public String actionId;
    public String actionString;
    public String actionUrl;
	public long expires;

    /**
     * Not read from JSON, so fromJSON leaves whatever value it already had.
     */
    public boolean displayed;

	public FeaturedMessage()
	{
		
	}

	@Override
	public void fromJSON(JSONObject obj)
	{
		// Absent string keys become null. The JSON names differ from the field names: "text" fills
		// message, "action_button_text" fills actionText and "action_text" fills actionString.
		messageId = obj.optString("id", null);
		actionType = getActionType(obj.optString("action", null));
		title = obj.optString("title", null);
		message = obj.optString("text", null);
		dismissText = obj.optString("dismiss_button_text", null);
		actionText = obj.optString("action_button_text", null);
		actionId = obj.optString("action_id", null);
        actionString = obj.optString("action_text", null);
        actionUrl = obj.optString("action_url", null);
		// Becomes 0 when expiresOn is missing.
		expires = obj.optLong("expiresOn");
	}

	/**
	 * Matches the enum names exactly and with case; null, lower-case or unknown values give NONE.
	 */
	private static ActionType getActionType(String actionStr)
	{
		if("VIEW_USER".equals(actionStr)) return ActionType.VIEW_USER;
		else if("VIEW_POST".equals(actionStr)) return ActionType.VIEW_POST;
		else if("VIEW_FEED".equals(actionStr)) return ActionType.VIEW_FEED;
        else if("FACEBOOK_POST".equals(actionStr)) return ActionType.FACEBOOK_POST;
        else if("TWITTER_POST".equals(actionStr)) return ActionType.TWITTER_POST;
		else return ActionType.NONE;
	}
}
