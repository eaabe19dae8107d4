/*
 * Holds a news article for the lists and copies it through parcels. getDate and isHeadline feed
 * ItemDescription.getHeaderText, so a headline article falls under the suggestions header and any
 * other under its relative age. initWithJSONObject and CREATOR are the two ways its fields are
 * filled.
 */
package com.cynerel.cadreo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Model for one news article. Only isHeadline and isHeaderEnabled are set outside
 * initWithJSONObject, through their setters; every other field comes from the JSON.
 */
public class NewsItemDescription extends ItemDescription
{
    public Integer id = 0;
    public String title = null;
    public String urlimage = null;
    public String content = null;
    public String excerpt = null;
    public String frontUrl = null;
    public String slug = null;
    public String date = null;
    public Boolean isHeadline = false;
    public Boolean isHeaderEnabled = false;

    public NewsItemDescription()
    {
    }

    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            // optInt gives 0 and optString an empty string for a missing key, so after a non-null
            // object no field here is null; date must still match yyyy-MM-dd'T'HH:mm:ss, otherwise
            // getHeaderText returns null.
            this.id = jsonObject.optInt("id");
            this.title = jsonObject.optString("title");
            this.urlimage = jsonObject.optString("urlimage");
            this.content = jsonObject.optString("content");
            this.excerpt = jsonObject.optString("excerpt");
            this.frontUrl = jsonObject.optString("frontUrl");
            this.slug = jsonObject.optString("slug");
            this.date = jsonObject.optString("date");
        }
    }

    public String getDate() {
        return this.date;
    }

    public void setHeadline(Boolean b) {
        this.isHeadline = b;
    }

    public Boolean isHeadline() {
        return this.isHeadline;
    }

    public void setHeaderEnabled(Boolean b) {
        this.isHeaderEnabled = b;
    }

    public Boolean isHeaderEnabled() {
        return this.isHeaderEnabled;
    }

    // Parcelable

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // Only the JSON fields are written, in the order CREATOR reads them; isHeadline and
        // isHeaderEnabled are not, so a copy read back has both false until their setters run.
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.urlimage);
        parcel.writeString(this.content);
        parcel.writeString(this.excerpt);
        parcel.writeString(this.frontUrl);
        parcel.writeString(this.slug);
        parcel.writeString(this.date);
    }

    public static final Parcelable.Creator<NewsItemDescription> CREATOR = new Parcelable.Creator<NewsItemDescription>() {
        public NewsItemDescription createFromParcel(Parcel parcel) {
            NewsItemDescription itemDescription = new NewsItemDescription();

            // Reads must follow writeToParcel's order exactly; a field added on one side without
            // the other shifts every later string.
            itemDescription.id = parcel.readInt();
            itemDescription.title = parcel.readString();
            itemDescription.urlimage = parcel.readString();
            itemDescription.content = parcel.readString();
            itemDescription.excerpt = parcel.readString();
            itemDescription.frontUrl = parcel.readString();
            itemDescription.slug = parcel.readString();
            itemDescription.date = parcel.readString();

            return itemDescription;
        }

        public NewsItemDescription[] newArray(int size) {
            return new NewsItemDescription[size];
        }
    };
}
