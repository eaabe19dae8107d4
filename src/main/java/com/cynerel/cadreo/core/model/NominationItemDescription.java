/*
 * Holds one item read from a JSON object and turns two of its values into display text.
 * initWithJSONObject fills the public fields. getDate hands publishDate to getHeaderText, which
 * renders a French relative age such as "il y a 3 heures". getFormattedTitle styles title with a
 * font and greys its linking phrases. isHeadline and isHeaderEnabled are never read from JSON;
 * only their setters change them, and a true isHeadline replaces the date header with a fixed
 * label.
 */
package com.cynerel.cadreo.core.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.cynerel.cadreo.ui.widget.CustomTypefaceSpan;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NominationItemDescription extends ItemDescription
{    
    /**
     * Every field keeps these defaults until initWithJSONObject runs with a non-null object. After
     * that, following org.json's opt getters, a missing key gives "" for strings, 0 for integers,
     * false for booleans and null for arrays and objects.
     */
    public String frontUrl = null;
    public String createdDate = null;
    public String publishDate = null;
    public Integer bookmarkId = 0;
    public JSONArray posts = null;
    public String title = null;
    public String content = null;
    public JSONObject previous_office = null;
    public String lastUpdate = null;
    public CompanyDescription previous_company = null;
    public String lastname = null;
    public String firstname = null;
    public Integer type = 0;
    public CompanyDescription current_company = null;
    public JSONArray sectors = null;
    public String uri = null;
    public Integer id = 0;
    public JSONArray locations = null;
    public Integer current_id_compte_produit = 0;
    public Boolean isBookmarked = false;
    public String slug = null;
    public JSONArray salary = null;
    public JSONObject current_office = null;
    public String alertDate = null;
    public Boolean isHeadline = false;
    public Boolean isHeaderEnabled = false;

    public NominationItemDescription()
    {
    }

    /**
     * Passing null changes nothing; calling it again overwrites every field it reads from the new
     * object.
     */
    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            this.frontUrl = jsonObject.optString("frontUrl");
            this.previous_office = jsonObject.optJSONObject("previous_office");
            this.lastUpdate = jsonObject.optString("lastUpdate");
            // Both company objects are created even when their key is absent, so previous_company
            // and current_company are non-null after any non-null input. Their contents then
            // depend on what CompanyDescription.initWithJSONObject does with a null argument.
            this.previous_company = new CompanyDescription();
            this.previous_company.initWithJSONObject(jsonObject.optJSONObject("previous_company"));
            this.bookmarkId = jsonObject.optInt("bookmarkId");
            this.lastname = jsonObject.optString("lastname");
            this.firstname = jsonObject.optString("firstname");
            this.type = jsonObject.optInt("type");
            this.current_company = new CompanyDescription();
            this.current_company.initWithJSONObject(jsonObject.optJSONObject("current_company"));
            this.sectors = jsonObject.optJSONArray("sectors");
            this.uri = jsonObject.optString("uri");
            this.id = jsonObject.optInt("id");
            this.locations = jsonObject.optJSONArray("locations");
            this.current_id_compte_produit = jsonObject.optInt("current_id_compte_produit");
            this.isBookmarked = jsonObject.optBoolean("isBookmarked");
            this.slug = jsonObject.optString("slug");
            this.salary = jsonObject.optJSONArray("salary");
            this.current_office = jsonObject.optJSONObject("current_office");
            this.alertDate = jsonObject.optString("alertDate");
            this.publishDate = jsonObject.optString("publishDate");
            this.posts = jsonObject.optJSONArray("posts");
            this.title = jsonObject.optString("title");
            this.createdDate = jsonObject.optString("createdDate");
            this.content = jsonObject.optString("content");
        }
    }

    /**
     * This is the value getHeaderText parses; it must be in yyyy-MM-dd'T'HH:mm:ss form for a
     * relative header to appear.
     */
    public String getDate() {
        return this.publishDate;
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

        // A headline item skips date parsing, so it gets its label even with a missing or
        // malformed publishDate.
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

                long result = now.getTime() - date.getTime();
                // Splits the elapsed milliseconds into whole days, leftover hours and leftover
                // minutes. Example: 26 hours 15 minutes ago gives result 94,500,000, nbDays 1,
                // nbHours 2 and nbMinuts 15, which selects "hier".
                int nbDays = (int) (result / (1000 * 60 * 60 * 24));
                int nbHours = (int) (result - (nbDays * (1000 * 60 * 60 * 24))) / (1000 * 60 * 60);
                int nbMinuts = (int) (result - (nbDays * (1000 * 60 * 60 * 24)) - (nbHours * (1000 * 60 * 60))) / (1000 * 60);

                // Each branch tests nbDays first, so the hour and minute counts only matter within
                // the first 24 hours. "hier" means 24 to 48 hours elapsed, not the previous
                // calendar day, and 48 hours or more falls to the dd/MM/yyyy form.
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
                // Any failure, such as an empty or unparsable publishDate, lands here with
                // headerText still null, so the caller gets null rather than an exception.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(exception);
                }
                exception.printStackTrace();
            }
        }

        return headerText;
    }

    /**
     * A font loaded from the asset at fontPath covers the whole title, then every occurrence of "
     * est nommée ", " est nommé " and " chez " is drawn in grey #737373 at 80% size. Example: "X
     * est nommé directeur chez Y" greys the two linking phrases and leaves X, the role and Y in
     * the full-size font.
     */
    public Spannable getFormattedTitle(Context context, String fontPath) {
        Spannable spannableString = new SpannableString(title);

        spannableString.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(context.getAssets(), fontPath)), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The patterns keep their surrounding spaces, so " est nommé " cannot match inside " est
        // nommée ", where é is followed by e. As a result the passes never style the same text
        // twice.
        String pattern = " est nommée ";
        int index = 0;
        while (index != -1){
            index = title.indexOf(pattern, index);
            if (index != -1) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#737373")), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(0.8f), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Stepping past the match before the next indexOf finds each non-overlapping
                // occurrence, and the loop ends once indexOf returns -1.
                index = index + pattern.length();
            }
        }

        pattern = " est nommé ";
        index = 0;
        while (index != -1){
            index = title.indexOf(pattern, index);
            if (index != -1) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#737373")), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(0.8f), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                index = index + pattern.length();
            }
        }

        pattern = " chez ";
        index = 0;
        while (index != -1){
            index = title.indexOf(pattern, index);
            if (index != -1) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#737373")), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(0.8f), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                index = index + pattern.length();
            }
        }

        return spannableString;
    }

    // Parcelable

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {

    }
}
