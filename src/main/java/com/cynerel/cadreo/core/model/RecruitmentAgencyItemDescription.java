/*
 * Holds one item read from a JSON object. initWithJSONObject fills the public fields.
 * getHeaderText turns createdDate, returned by getDate, into a French relative age, or into a
 * fixed label once setHeadline has marked the item as a headline. publishDate is read but plays no
 * part in the header, and isHeadline and isHeaderEnabled change only through their setters.
 */
package com.cynerel.cadreo.core.model;

import android.os.Build;
import android.os.Parcel;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecruitmentAgencyItemDescription extends ItemDescription
{    
    /**
     * Defaults hold until initWithJSONObject gets a non-null object. Afterwards, absent keys
     * become "", 0, false or null, according to the opt getter's type.
     */
    public Integer accountId = 0;
    public String title = null;
    public String createdDate = null;
    public String publishDate = null;
    public String lastUpdate = null;
    public JSONArray posts = null;
    public Boolean isRecruiting = false;
    public Integer type = 0;
    public Integer id = 0;
    public Boolean isHunting = false;
    public Integer revenueYear = 0;
    public Boolean isBookmarked = false;
    public JSONArray members = null;
    public Integer revenue = 0;
    public JSONObject headOffice = null;
    public String logo = null;
    public String frontUrl = null;
    public String website = null;
    public String foundationDate = null;
    public Integer bookmarkId = 0;
    public Integer employeeCount = 0;
    public JSONArray agencies = null;
    public JSONArray sectors = null;
    public String uri = null;
    public String content = null;
    public String slug = null;
    public Boolean isHeadline = false;
    public Boolean isHeaderEnabled = false;

    public RecruitmentAgencyItemDescription()
    {
    }

    /**
     * Null input leaves every field unchanged. No nested object is built, so headOffice, members,
     * agencies and sectors stay raw JSON values.
     */
    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            this.accountId = jsonObject.optInt("accountId");
            this.title = jsonObject.optString("title");
            this.lastUpdate = jsonObject.optString("lastUpdate");
            this.createdDate = jsonObject.optString("createdDate");
            this.posts = jsonObject.optJSONArray("posts");
            this.isRecruiting = jsonObject.optBoolean("isRecruiting");
            this.type = jsonObject.optInt("type");
            this.id = jsonObject.optInt("id");
            this.isHunting = jsonObject.optBoolean("isHunting");
            this.revenueYear = jsonObject.optInt("revenueYear");
            this.isBookmarked = jsonObject.optBoolean("isBookmarked");
            this.publishDate = jsonObject.optString("publishDate");
            this.members = jsonObject.optJSONArray("members");
            this.revenue = jsonObject.optInt("revenue");
            this.headOffice = jsonObject.optJSONObject("headOffice");
            this.logo = jsonObject.optString("logo");
            this.frontUrl = jsonObject.optString("frontUrl");
            this.website = jsonObject.optString("website");
            this.foundationDate = jsonObject.optString("foundationDate");
            this.bookmarkId = jsonObject.optInt("bookmarkId");
            this.employeeCount = jsonObject.optInt("employeeCount");
            this.agencies = jsonObject.optJSONArray("agencies");
            this.sectors = jsonObject.optJSONArray("sectors");
            this.uri = jsonObject.optString("uri");
            this.content = jsonObject.optString("content");
            this.slug = jsonObject.optString("slug");
        }
    }

    /**
     * The header comes from createdDate, so an item with no "createdDate" key gets a null header
     * even when publishDate is present.
     */
    public String getDate() {
        return this.createdDate;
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

        if (this.isHeadline == true) {
            headerText = "Nos suggestions";
        }
        else {
            headerText = null;
            try {
                String dateFormatString = "yyyy-MM-dd'T'HH:mm:ss";
                // The text must match this pattern exactly, with a literal T between date and
                // time, and SimpleDateFormat reads it in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString, Locale.getDefault());
                Date now = new Date();
                Date date = sdf.parse(getDate());

                // Example: created 2 days 5 hours ago gives nbDays 2, which skips every relative
                // branch and shows the date as dd/MM/yyyy. Created 50 minutes ago gives nbDays 0,
                // nbHours 0 and nbMinuts 50, so the header reads "il y a 50 minutes".
                long result = now.getTime() - date.getTime();
                int nbDays = (int) (result / (1000 * 60 * 60 * 24));
                int nbHours = (int) (result - (nbDays * (1000 * 60 * 60 * 24))) / (1000 * 60 * 60);
                int nbMinuts = (int) (result - (nbDays * (1000 * 60 * 60 * 24)) - (nbHours * (1000 * 60 * 60))) / (1000 * 60);

                // Order matters: the nbDays == 0 && nbHours == 1 test must come before the plain
                // nbDays == 0 test, or one hour would read as "il y a 1 heures".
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
                // Parsing failures, including an empty createdDate, land here with headerText
                // still null, so the method returns null.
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
        // 0 means the parcel carries no special contents such as file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {

    }
}
