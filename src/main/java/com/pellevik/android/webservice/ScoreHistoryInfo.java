/*
 * Fills one score entry from a JSON object with keys "score", "title", "body", "still_url",
 * "animated_url" and "date". Missing keys yield 0 or null, and any exception is logged, keeping
 * the fields parsed before it.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObject;

import java.util.Date;

import org.json.JSONObject;

/**
 * A single score entry: its value, title, body, images and the date it was achieved.
 */
public class ScoreHistoryInfo extends CoreObject {


    public int score;
    public String scoreTitle;
    public String scoreBody;
    public String stillImageUrl;
    public String animatedImageUrl;
    public Date dateAchieved;

    @Override
    public void fromJSON(JSONObject jsonArg) {
        JSONObject json = jsonArg;
        try{
            // The explicit fallbacks make missing text fields null rather than "", and a missing
            // score 0.
            this.score = json.optInt("score", 0);
            this.scoreTitle = json.optString("title", null);
            this.scoreBody = json.optString("body", null);
            this.stillImageUrl = json.optString("still_url", null);
            this.animatedImageUrl = json.optString("animated_url", null);
            this.dateAchieved = CoreObject.parseDate(json.optString("date", null));
        }catch( Exception ex ){
            DebugUtil.logError(ex);
        }
    }

}
