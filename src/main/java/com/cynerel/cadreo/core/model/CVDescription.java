package com.cynerel.cadreo.core.model;

import org.json.JSONObject;

/**
 * One CV the user has put on the server.
 */
public class CVDescription
{
    public String id = null;
    public String name = null;

    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            this.id = jsonObject.optString("id");
            this.name = jsonObject.optString("name");
        }
    }
}
