/*
 * Builds a score report from three optional sections of the JSON: "current", "preview" and
 * "history". A missing section leaves its fields untouched rather than clearing them. The
 * "current" object supplies the direction, score, bump and share texts, and is also parsed as a
 * ScoreHistoryInfo for currentScoreInfo. "history" becomes a list of ScoreHistoryInfo entries.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.webservice.core.CoreObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's current score, a preview of the next one and the score history.
 */
public class ScoreReportHistory extends CoreObject {

    public Type type;
    public int currentScore;
    public String shareText;
    public String shareMessage;
    public int currentBump;
    public ScoreHistoryInfo currentScoreInfo; //The score info that matches currentScore.
    public ScoreReportPreview nextScorePreview; //Info about the user's next score
    public List<ScoreHistoryInfo> scoreHistory; //List of previous scores

    @Override
    public void fromJSON(JSONObject jsonArg) {
        JSONObject json = CoreObject.getPayloadIfNeeded(jsonArg);

        if (json.has("current")) {
            JSONObject jsonCurrent = json.optJSONObject("current");
            // A missing type defaults to "up" and counts as INCREASE; any other value, such as
            // "down", gives DECREASE.
            if ("up".equals(jsonCurrent.optString("type", "up"))) {
                type = Type.INCREASE;
            } else {
                type = Type.DECREASE;
            }
            currentScore = jsonCurrent.optInt("score", 0);
            currentBump = jsonCurrent.optInt("bump", 0);
            this.shareText = jsonCurrent.optString("share_text", null);
            this.shareMessage = jsonCurrent.optString("share_msg", null);
            currentScoreInfo = new ScoreHistoryInfo();
            // The same "current" object is parsed again, so currentScoreInfo.score matches
            // currentScore (both default to 0).
            currentScoreInfo.fromJSON(jsonCurrent);
        }

        if (json.has("preview")) {
            nextScorePreview = new ScoreReportPreview();
            nextScorePreview.fromJSON(json.optJSONObject("preview"));
        }

        if (json.optJSONArray("history") != null) {
            JSONArray jsonHistory = json.optJSONArray("history");
            // Made fresh on each parse, replacing any earlier history.
            scoreHistory = new ArrayList<ScoreHistoryInfo>(jsonHistory.length());
            for (int i = 0; i < jsonHistory.length(); i++) {
                JSONObject jsonScoreHistory = jsonHistory.optJSONObject(i);
                // Entries that aren't JSON objects are skipped, so the list can be shorter than
                // the array.
                if (jsonScoreHistory != null) {
                    ScoreHistoryInfo scoreHistory = new ScoreHistoryInfo();
                    scoreHistory.fromJSON(jsonScoreHistory);
                    this.scoreHistory.add(scoreHistory);
                }
            }
        }
    }

    public static enum Type {
        INCREASE, DECREASE
    }

}
