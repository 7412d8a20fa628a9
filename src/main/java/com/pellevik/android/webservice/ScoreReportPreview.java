/*
 * Reads the still image URL of a score report preview from the JSON key "still_url". The field
 * stays null when the key is absent, and any exception is only logged.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObject;

import org.json.JSONObject;

public class ScoreReportPreview extends CoreObject  
{
    public String stillImageUrl;

    @Override
    public void fromJSON(JSONObject jsonObject) 
    {
        try
        {
            stillImageUrl = jsonObject.optString("still_url", null);
        }
        catch(Exception e)
        {
            DebugUtil.logError(e);
        }
    }
}
