package com.cynerel.cadreo.core.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.cynerel.cadreo.ui.widget.CustomTypefaceSpan;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for one nomination item. Only isHeadline and isHeaderEnabled are set outside
 * initWithJSONObject, through their setters; every other field comes from the JSON.
 */
public class NominationItemDescription extends ItemDescription
{    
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
    /**
     * Must stay non-null, because getHeaderText unboxes it outside its try block.
     */
    public Boolean isHeadline = false;
    public Boolean isHeaderEnabled = false;

    public NominationItemDescription()
    {
    }

    /**
     * A null argument leaves every field at its default. Otherwise a missing key becomes an empty
     * string, 0, false, or null for objects and arrays, overwriting the field default.
     */
    public void initWithJSONObject(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            this.frontUrl = jsonObject.optString("frontUrl");
            this.previous_office = jsonObject.optJSONObject("previous_office");
            this.lastUpdate = jsonObject.optString("lastUpdate");
            // A fresh instance is created even when the key is absent, so previous_company is
            // never null after a non-null init.
            this.previous_company = new CompanyDescription();
            this.previous_company.initWithJSONObject(jsonObject.optJSONObject("previous_company"));
            this.bookmarkId = jsonObject.optInt("bookmarkId");
            this.lastname = jsonObject.optString("lastname");
            this.firstname = jsonObject.optString("firstname");
            this.type = jsonObject.optInt("type");
            // As with previous_company, current_company is always assigned here.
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
     * The date read by getHeaderText; for nominations it is publishDate.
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

    /**
     * The whole title gets the asset font at fontPath. Each occurrence of the three linking
     * phrases is then greyed and shrunk to 80%.
     */
    public Spannable getFormattedTitle(Context context, String fontPath) {
        Spannable spannableString = new SpannableString(title);

        spannableString.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(context.getAssets(), fontPath)), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // " est nommée " and " est nommé " never match the same text, since the shorter phrase has
        // a space where the longer has "e".
        String pattern = " est nommée ";
        int index = 0;
        while (index != -1){
            index = title.indexOf(pattern, index);
            if (index != -1) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#737373")), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(0.8f), index, index + pattern.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Moving past the match keeps the loop finite and still finds every later
                // occurrence.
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
