/*
 * Holds one window of a server-paginated collection: allItems plus the next and previous page
 * URLs. hasNextSet and hasPreviousSet report whether those URLs exist. fromJSON maps the payload's
 * array key to a model class through getClassFor and builds each item with that class's fromJSON.
 * appendPaginatedList and prependPaginatedList merge a later or earlier page and take over only
 * the matching edge URL, so the window grows at either end.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaginatedList<T> extends CoreObject {
	/**
	 * Holds the constructor's argument or the array key of the last parsed payload; it is written
	 * only.
	 */
	private String type;

	public String nextListURL;
	public String previousListURL;
	public ArrayList<T> allItems;
	
	public PaginatedList() {
		allItems = new ArrayList<T>();
	}

    public PaginatedList(String type) {
        this.type = type;
        allItems = new ArrayList<T>();
    }

    public void removeObjectFromListAtIndex(int index) {
        allItems.remove(index);
    }

    public void removeObject(CoreObject object) {
        allItems.remove(object);
    }

	public void appendObjectToList(T object) {
		allItems.add(object);
	}

	public void prependObjectToList(T object) {
		allItems.add(0, object);
	}

    public void appendPaginatedList(PaginatedList<T> paginatedList) {
        allItems.addAll(paginatedList.allItems);
        // Only the next URL is taken over, because the appended page extends the end of the
        // window; previousListURL keeps its value.
        nextListURL = paginatedList.nextListURL;
    }

    public void prependPaginatedList(PaginatedList<T> paginatedList) {
        allItems.addAll(0, paginatedList.allItems);
        previousListURL = paginatedList.previousListURL;
    }

	public boolean hasNextSet() {
		return (nextListURL != null);
	}

	public boolean hasPreviousSet() {
		return (previousListURL != null);
	}

	@Override
	public void fromJSON(JSONObject rawData) {        
		JSONObject data = CoreObject.getPayloadIfNeeded(rawData);

		// isNull is true both for a missing key and for JSON null, so either case leaves the URL
		// null.
		previousListURL = data.isNull("prev") ? null : data.optString("prev");
		nextListURL = data.isNull("next") ? null : data.optString("next");
		
		Iterator<String> keys = data.keys();
		
		while(keys.hasNext()) {
			String topLevelString = keys.next();

            if (topLevelString.equals("next") || topLevelString.equals("prev")) {
                continue;
            }

			// The first key other than next and prev is taken as the item array; the break below
			// stops the loop there, so later keys are ignored. Example: {next: "u", prev: null,
			// posts: [...]} gives nextListURL "u", a null previousListURL and NewsFeedPost items.
			type = topLevelString;

            Class<?> cls = getClassFor(topLevelString);

            JSONArray jsonArray = data.optJSONArray(topLevelString);

            // allItems is replaced rather than cleared; when no class matches, it ends up as an
            // empty list.
            allItems = new ArrayList<>(jsonArray.length());

			if(cls != null) {
				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);

                    // Each element is created through its no-argument constructor and cast to
                    // CoreObject. An element that fails to build or parse is logged and skipped,
                    // and the rest still load.
                    try {
                        T object = (T) cls.newInstance();
                        ((CoreObject) object).fromJSON(jsonObject);
                        allItems.add(object);
                    } catch (Exception e) {
                        DebugUtil.logError(e);
                    }

                }
			}

            break;
		}

    }

    /**
     * followers, followed and blocked all map to User. Any other key is logged and yields null,
     * which leaves the parsed list empty.
     */
    public static Class<?> getClassFor(String type) {
        Class<?> cls;

        if (type.equals("posts")) {
            cls = NewsFeedPost.class;
        } else if (type.equals("likes")) {
            cls = NewsFeedLike.class;
        } else if (type.equals("comments")) {
            cls = NewsFeedComment.class;
        } else if (type.equals("followers")) {
            cls = User.class;
        } else if (type.equals("followed")) {
            cls = User.class;
        } else if (type.equals("blocked")) {
            cls = User.class;
        } else if (type.equals("notifications")) {
            cls = Notification.class;
        } else {
            DebugUtil.log("UNSUPPORTED CLASS: " + type);
            return null;
        }

        return cls;
    }

}
