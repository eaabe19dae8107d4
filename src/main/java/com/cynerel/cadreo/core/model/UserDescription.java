/*
 * Holds a user's identity, email and application counts, filled by initWithJSONObject from a JSON
 * object; a null object leaves every field at its default.
 */
package com.cynerel.cadreo.core.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDescription {
    public String id = null;
    public String lastName = null;
    public String firstName = null;
    public String email = null;
    public Integer numberOfTotalApplications = 0;
    public Integer numberOfRecentApplications = 0;
    public JSONArray offers = null;

    public UserDescription() {}

    public void initWithJSONObject(JSONObject jsonObject) {
        if (jsonObject != null)
        {
            this.id = jsonObject.optString("id");
            // The last name comes from the "name" key.
            this.lastName = jsonObject.optString("name");
            this.firstName = jsonObject.optString("firstname");
            this.email = jsonObject.optString("email");
            // overallcdt and recentcdt supply the counts, 0 when missing, while cdto stays a raw
            // array.
            this.numberOfTotalApplications = jsonObject.optInt("overallcdt");
            this.numberOfRecentApplications = jsonObject.optInt("recentcdt");
            this.offers =  jsonObject.optJSONArray("cdto");
        }
    }
}
