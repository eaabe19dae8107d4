/*
 * Holds the company of an item and copies it through parcels; initWithJSONObject fills it from the
 * server's object, and CREATOR reads back what writeToParcel wrote, field by field in the same
 * order.
 */
package com.cynerel.cadreo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A company as an item carries it. A null argument leaves every field null; logo stays null when
 * the key is absent.
 */
public class CompanyDescription implements Parcelable
{
    public Integer id = null;
    public String name = null;
    public String logo = null;

    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            // optInt returns 0 for a missing or non-numeric id, so after a non-null object id is
            // never null; name likewise becomes an empty string rather than null.
            this.id = jsonObject.optInt("id");
            this.name = jsonObject.optString("name");
            this.logo = jsonObject.has("logo") ? jsonObject.optString("logo") : null;
        }
    }

    // Parcelable

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // writeValue tags the Integer with its type, so a null id survives the parcel and
        // readValue hands it back as null.
        parcel.writeValue(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.logo);
    }

    public static final Parcelable.Creator<CompanyDescription> CREATOR = new Parcelable.Creator<CompanyDescription>() {
        public CompanyDescription createFromParcel(Parcel parcel) {
            CompanyDescription company = new CompanyDescription();
            company.id = (Integer) parcel.readValue(Integer.class.getClassLoader());
            company.name = parcel.readString();
            company.logo = parcel.readString();
            return company;
        }

        public CompanyDescription[] newArray(int size) {
            return new CompanyDescription[size];
        }
    };
}
