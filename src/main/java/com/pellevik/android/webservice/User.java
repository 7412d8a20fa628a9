/*
 * Holds a user profile parsed from the service's JSON and written back under the same keys, with
 * helpers for JSON arrays of users and for building one from a UserResponse. Identity is the user
 * id: equals and hashCode compare it and fall back to object identity when it is null. reportAbuse
 * opens an email chooser prefilled with the user's id.
 */
package com.pellevik.android.webservice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;

import com.pellevik.android.MainActivity;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.model.UserResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends CoreObject
{
    public String userId;
    public String fullName;
    public String firstName;
    public String lastName;
    public String headline;
    public String imageUrl;
    public String backgroundUrl;
    public String location;
    public String description;
	public int score;
	public int postCount;
	/**
	 * Neither read from nor written to JSON; it starts false.
	 */
	public boolean followed;
	public String selfUrl;
	public boolean blocked;
	public Date createdDate;
	public String facebookId;
	public String twitterId;
	public String registerType;
	public int followTeamsCount;

	public User(String userId)
    {
        this();
        this.userId = userId;
    }

    public User()
    {
		followed = false;
    }

    @Override
	public void fromJSON(JSONObject jsonObject)
	{
		try
		{
			// Every read replaces its field: an absent string becomes null and an absent int 0, so
			// fromJSON refreshes the user rather than merging into it. An exception stops parsing
			// and leaves the later fields as they were.
			userId = jsonObject.optString("id", null);
			fullName = jsonObject.optString("name", null);
			firstName = jsonObject.optString("first_name", null);
			lastName = jsonObject.optString("last_name", null);
			headline = jsonObject.optString("headline", null);
			imageUrl = jsonObject.optString("image_url", null);
			backgroundUrl = jsonObject.optString("background_url", null);
			score = jsonObject.optInt("score");
			location = jsonObject.optString("location", null);
			description = jsonObject.optString("description", null);

			selfUrl = jsonObject.optString("self_url", null);
			facebookId = jsonObject.optString("fb_id", null);
			twitterId = jsonObject.optString("tw_id", null);
			postCount = jsonObject.optInt("post_count");
			if(jsonObject.has("createdDate"))
			{
				// The service sends seconds and Date takes milliseconds, so 1000 becomes 1000000.
				createdDate = new Date(jsonObject.getLong("createdDate") * 1000);
			}
			
			JSONArray teamsArray = jsonObject.optJSONArray("teams");
			// Prefers the length of a "teams" array and otherwise uses the stored count that
			// toJSON writes, so a saved user reloads with the same count.
			followTeamsCount = teamsArray == null ? jsonObject.optInt("followTeamsCount") : teamsArray.length();
			// Defaults to "email" when the key is absent.
			registerType = jsonObject.optString("registerType", "email");
		}
		catch(Exception e)
		{
			DebugUtil.logError(e);
		}
	}

	@Override
	public JSONObject toJSON()
	{
		// org.json removes a key put with a null value, so null fields are left out and read back
		// as null by fromJSON.
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("id", userId);
			jsonObject.put("name", fullName);
			jsonObject.put("first_name", firstName);
			jsonObject.put("last_name", lastName);
			jsonObject.put("headline", headline);
			jsonObject.put("image_url", imageUrl);
			jsonObject.put("background_url", backgroundUrl);
			jsonObject.put("score", score);
			jsonObject.put("location", location);
			jsonObject.put("description", description);

			jsonObject.put("self_url", selfUrl);
			jsonObject.put("fb_id", facebookId);
			jsonObject.put("tw_id", twitterId);
			jsonObject.put("post_count", postCount);
			if(createdDate != null)
			{
				// Divides back to seconds, dropping any leftover milliseconds.
				jsonObject.put("createdDate", createdDate.getTime() / 1000);
			}
			
			jsonObject.put("followTeamsCount", followTeamsCount);
			jsonObject.put("registerType", registerType);
		}
		catch (JSONException e)
		{
			DebugUtil.logError(e);
		}
		return jsonObject;
	}

	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof User))
		{
			return false;
		}
		
		if(object ==  this)
		{
			return true;
		}
		
		// A user without an id equals only itself, which matches the identity hash used below.
		if(userId == null)
		{
			return false;
		}
		
		User other = (User)object;
		String otherId = other.userId;
		
		return (userId.equals(otherId));
	}
	
	@Override
	public int hashCode()
	{
		return userId == null ? System.identityHashCode(this) : userId.hashCode();
	}

	/**
	 * A null array gives an empty list. An element that is not an object reaches fromJSON as null;
	 * the exception it raises is caught there, and a User with default fields is added in that
	 * slot.
	 */
	public static ArrayList<User> parseUserArray(JSONArray jsonArray)
	{
		if(jsonArray != null)
		{
            ArrayList<User> result = new ArrayList<User>(jsonArray.length());
			for(int indice = 0; indice < jsonArray.length(); indice += 1)
			{
				User user = new User();
				user.fromJSON(jsonArray.optJSONObject(indice));
				result.add(user);
			}
			return result;
		}
		else
		{
		    return new ArrayList<User>(0);
		}
	}

	/**
	 * A null list gives an empty array; each user is written with toJSON.
	 */
	public static JSONArray getJSONArray(List<User> list)
    {
        JSONArray jsonArray = new JSONArray();
        if(list != null)
        {
	        for(User user : list)
	        {
	        	JSONObject jsonObject = user.toJSON();
	            jsonArray.put(jsonObject);
	        }
        }
        
        return jsonArray;
    }

    /**
     * The message/rfc822 type limits the chooser to email apps. If starting it throws
     * ActivityNotFoundException, the error is only logged.
     */
    public void reportAbuse()
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"report-abuse@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Abuse Report for User with ID: " + userId);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Reason for Report: <br/>"));
        try
        {
        	MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, "Report Abuse"));
        }
        catch(ActivityNotFoundException e)
        {
            DebugUtil.logError(e);
        }
    }

	/**
	 * Copies only id, name, headline, image URL and score; every other field keeps its default.
	 */
	public static User from(UserResponse user)
	{
		User userResponse = new User();
		userResponse.userId = user.id();
		userResponse.fullName = user.name();
		userResponse.headline = user.headerLine();
		userResponse.imageUrl = user.imageUrl();
		userResponse.score = user.score();

		return userResponse;
	}
}
