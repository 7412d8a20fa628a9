/*
 * Checks, under Robolectric so that org.json runs on the JVM, how PaginatedList.fromJSON fills a
 * list of users from a JSON object and how appendPaginatedList joins two pages. Each test builds
 * its pages through the page helper, which binds every list to the followers key.
 */
package com.pellevik.android.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Paging of the lists the feed, crews and notifications read (PaginatedList.fromJSON). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaginatedListTest {

    private static PaginatedList<User> page(String json) throws Exception {
        // The key given here is the one fromJSON looks under for items.
        PaginatedList<User> list = new PaginatedList<>("followers");
        list.fromJSON(new JSONObject(json));
        return list;
    }

    @Test
    public void readsItemsAndNeighbourUrlsFromThePayload() throws Exception {
        // This payload is wrapped in the status envelope, while the other tests pass a bare
        // object; both shapes yield items.
        PaginatedList<User> list = page("{\"status\":{\"success\":true},\"payload\":{\"next\":\"/v1/next\",\"followers\":"
                + "[{\"id\":\"1\",\"name\":\"Ann\"},{\"id\":\"2\",\"name\":\"Bo\"}]}}");
        assertEquals(2, list.allItems.size());
        // The JSON name field is read into fullName.
        assertEquals("Ann", list.allItems.get(0).fullName);
        assertTrue(list.hasNextSet());
        // There is no prev key, so no previous page is reported.
        assertFalse(list.hasPreviousSet());
    }

    @Test
    public void appendTakesTheNextUrlOfTheLaterPage() throws Exception {
        PaginatedList<User> first = page("{\"next\":\"/p2\",\"followers\":[{\"id\":\"1\"}]}");
        PaginatedList<User> second = page("{\"prev\":\"/p1\",\"followers\":[{\"id\":\"2\"}]}");
        first.appendPaginatedList(second);
        assertEquals(2, first.allItems.size());
        // The later page has no next key, so the joined list ends up with none.
        assertNull(first.nextListURL);
        // The first page had no previous URL, and the later page's /p1 is not taken over.
        assertNull(first.previousListURL);
    }

    @Test
    public void unknownKeyLeavesTheListEmpty() throws Exception {
        // Items under a key other than followers are not read.
        assertEquals(0, page("{\"widgets\":[{\"id\":\"1\"}]}").allItems.size());
    }
}
