/*
 * Holds one item read from a JSON object. initWithJSONObject fills the public fields, including a
 * nested company. getHeaderText turns the "date" value, returned by getDate, into a French
 * relative age, or into a fixed label for a headline item. Only id and title travel through a
 * Parcel: writeToParcel writes them and CREATOR reads them back in the same order into a fresh
 * instance, so every other field of a restored item is at its default.
 */
package com.cynerel.cadreo.core.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpportunityItemDescription extends ItemDescription
{    
    /**
     * Fields keep these defaults until initWithJSONObject gets a non-null object. After that,
     * absent keys give "", 0, false or null, depending on the opt getter used.
     */
    public Boolean han = false;
    public JSONArray jobs = null;
    public Integer id = 0;
    public String desc = null;
    public String title = null;
    public String salaryDisplay = null;
    public Boolean isAnonymous = false;
    public String city = null;
    public JSONArray qualification = null;
    public Boolean applicationsCount = false;
    public String coName = null;
    public Boolean isViewed = false;
    public Boolean isBookmarked = false;
    public JSONArray experience = null;
    public Integer coId = 0;
    public JSONArray salary = null;
    public JSONObject cont = null;
    public String profile = null;
    public JSONArray loc = null;
    public JSONArray sectors = null;
    public String responseEmail = null;
    public String uri = null;
    public String frontUrl = null;
    public String ref = null;
    public Integer source = 0;
    public JSONArray mans = null;
    public Boolean isAnswered = false;
    public String rUrl = null;
    public Boolean inAppResponse = false;
    public String lastUpdate = null;
    public JSONArray posts = null;
    public Integer type = 0;
    public String createdDate = null;
    public JSONObject man = null;
    public String alertDate = null;
    public Boolean isArchive = false;
    public String expiryDate = null;
    public Integer bookmarkId = 0;
    public Boolean isHeadline = false;
    public Boolean isHeaderEnabled = false;

    public CompanyDescription company = null;
    public String date = null;

    public OpportunityItemDescription()
    {
    }

    /**
     * A null argument changes nothing. Each key is read with an opt getter, so a missing or
     * wrongly typed value falls back instead of throwing; for example, a non-numeric "id" leaves
     * id at 0.
     */
    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            this.han = jsonObject.optBoolean("han");
            this.jobs = jsonObject.optJSONArray("jobs");
            this.id = jsonObject.optInt("id");
            this.desc = jsonObject.optString("desc");
            this.lastUpdate = jsonObject.optString("lastUpdate");
            this.posts = jsonObject.optJSONArray("posts");
            this.type = jsonObject.optInt("type");
            this.title = jsonObject.optString("title");
            this.salaryDisplay = jsonObject.optString("salaryDisplay");
            this.date = jsonObject.optString("date");
            this.isAnonymous = jsonObject.optBoolean("isAnonymous");
            this.city = jsonObject.optString("city");
            this.qualification = jsonObject.optJSONArray("qualification");
            this.applicationsCount = jsonObject.optBoolean("applicationsCount");
            this.coName = jsonObject.optString("coName");
            this.isViewed = jsonObject.optBoolean("isViewed");
            this.isBookmarked = jsonObject.optBoolean("isBookmarked");
            this.experience = jsonObject.optJSONArray("experience");
            this.coId = jsonObject.optInt("coId");
            this.salary = jsonObject.optJSONArray("salary");
            this.cont = jsonObject.optJSONObject("cont");
            this.createdDate = jsonObject.optString("createdDate");
            this.man = jsonObject.optJSONObject("man");
            this.alertDate = jsonObject.optString("alertDate");
            this.profile = jsonObject.optString("profile");
            this.isArchive = jsonObject.optBoolean("isArchive");
            this.expiryDate = jsonObject.optString("expiryDate");
            this.bookmarkId = jsonObject.optInt("bookmarkId");
            this.loc = jsonObject.optJSONArray("loc");
            this.sectors = jsonObject.optJSONArray("sectors");
            this.responseEmail = jsonObject.optString("responseEmail");
            this.uri = jsonObject.optString("uri");
            this.frontUrl = jsonObject.optString("frontUrl");
            this.ref = jsonObject.optString("ref");
            this.source = jsonObject.optInt("source");
            this.mans = jsonObject.optJSONArray("mans");
            this.isAnswered = jsonObject.optBoolean("isAnswered");

            // company is always a fresh object, even without a "company" key; coName and coId are
            // read separately from the top level.
            this.company = new CompanyDescription();
            this.company.initWithJSONObject(jsonObject.optJSONObject("company"));

            this.rUrl = jsonObject.optString("rUrl");
            this.inAppResponse = jsonObject.optBoolean("inAppResponse");
        }
    }

    /**
     * getHeaderText parses this "date" value, not createdDate or lastUpdate.
     */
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

    // Relative age of the item, or its plain date when older than yesterday
    public String getHeaderText() {
        String headerText;

        // The headline check comes first, so a headline item's label does not depend on the date.
        if (this.isHeadline == true) {
            headerText = "Nos suggestions";
        }
        else {
            headerText = null;
            try {
                String dateFormatString = "yyyy-MM-dd'T'HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString, Locale.getDefault());
                Date now = new Date();
                Date date = sdf.parse(getDate());

                // Example: a date 3 hours 40 minutes old gives result 13,200,000 ms, nbDays 0,
                // nbHours 3 and nbMinuts 40, so the header reads "il y a 3 heures". At 1 hour 10
                // minutes it reads "il y a environ une heure".
                long result = now.getTime() - date.getTime();
                int nbDays = (int) (result / (1000 * 60 * 60 * 24));
                int nbHours = (int) (result - (nbDays * (1000 * 60 * 60 * 24))) / (1000 * 60 * 60);
                int nbMinuts = (int) (result - (nbDays * (1000 * 60 * 60 * 24)) - (nbHours * (1000 * 60 * 60))) / (1000 * 60);

                // Under one minute every count is 0. From 1 to 59 minutes the minute count is
                // shown; from 2 to 23 hours only the hour count is shown and the minutes are
                // dropped.
                if (nbDays == 0 && nbHours == 0 &&nbMinuts == 0) {
                    headerText = "il y a quelques instants";
                }
                else if (nbDays == 0 && nbHours == 0 ) {
                    headerText = "il y a " + nbMinuts + " minutes";
                }
                else if (nbDays == 0 && nbHours == 1) {
                    headerText = "il y a environ une heure";
                }
                else if (nbDays == 0) {
                    headerText = "il y a " + nbHours + " heures";
                }
                else if (nbDays == 1) {
                    headerText = "hier";
                }
                else {
                    dateFormatString = "dd/MM/yyyy";
                    sdf = new SimpleDateFormat(dateFormatString, Locale.getDefault());

                    headerText = sdf.format(date);
                }
            }
            catch (Exception exception) {
                // Logging to Crashlytics requires API level 8 (Froyo) or later. On every level the
                // trace is printed and the method returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(exception);
                }
                exception.printStackTrace();
            }
        }

        return headerText;
    }

    // Parcelable

    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes only id, then title; createFromParcel must read the same types in the same order, or
     * the values shift.
     */
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds the object from a Parcel.
     */
    public static final Parcelable.Creator<OpportunityItemDescription> CREATOR = new Parcelable.Creator<OpportunityItemDescription>() {
        public OpportunityItemDescription createFromParcel(Parcel parcel) {
            OpportunityItemDescription itemDescription = new OpportunityItemDescription();

            // id and title are the only fields restored; company, date and the rest stay null or
            // at their defaults.
            itemDescription.id = parcel.readInt();
            itemDescription.title = parcel.readString();

            return itemDescription;
        }

        // Gives Parcel a typed array of the requested size with null elements.
        public OpportunityItemDescription[] newArray(int size) {
            return new OpportunityItemDescription[size];
        }
    };
}
