/*
 * Carries one alert between the server's JSON and Android parcels: initWithJSONObject fills it
 * from the server's object, and writeToParcel with CREATOR copies it from screen to screen, as
 * AlertsFragment does when it hands an alert to its detail screen.
 */
package com.cynerel.cadreo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved search that the server reports on. period: 1 = daily, 2 = weekly, 3 = monthly.
 */
public class AlertDescription implements Parcelable
{
    public String id = null;
    public String name = null;
    public boolean isActive = true;
    public int period = 1;
    public JSONObject search = null;

    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            // optString gives an empty string, not null, for a missing key, so id and name are
            // never null after a non-null object; a missing alertEnabled or period falls back to
            // active and 1.
            this.id = jsonObject.optString("id");
            this.name = jsonObject.optString("name");
            this.isActive = jsonObject.optBoolean("alertEnabled", true);
            this.period = jsonObject.optInt("period", 1);
            this.search = jsonObject.optJSONObject("search");
        }
    }

    // Parcelable

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(this.id);
        parcel.writeString(this.name);
        parcel.writeInt(this.isActive ? 1 : 0);
        parcel.writeInt(this.period);
        // search travels as its JSON text; CREATOR reads the fields back in this same order and
        // parses that text again, leaving search null if parsing fails.
        parcel.writeString(this.search != null ? this.search.toString() : null);
    }

    public static final Parcelable.Creator<AlertDescription> CREATOR = new Parcelable.Creator<AlertDescription>() {
        public AlertDescription createFromParcel(Parcel parcel) {
            AlertDescription alert = new AlertDescription();
            alert.id = parcel.readString();
            alert.name = parcel.readString();
            alert.isActive = parcel.readInt() == 1;
            alert.period = parcel.readInt();
            String search = parcel.readString();
            try {
                alert.search = search != null ? new JSONObject(search) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return alert;
        }

        public AlertDescription[] newArray(int size) {
            return new AlertDescription[size];
        }
    };
}
