/*
 * Unpacks one server reply in its constructor. When "c" is 0, the "r" object supplies paging
 * numbers, filter lists under "p"."f", three counts, a user id, and the first entry of each of the
 * "o", "no" and "news" arrays, turned into item objects. Any other code, or any exception while
 * reading, sets error, and the "e" text is copied into errorDescription when it can be read.
 * Callers read the public fields after construction; nothing is parsed later.
 */
package com.cynerel.cadreo.core.model;

import android.os.Build;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseDescription
{    
    public Boolean error = false;
    public String errorDescription = null;
    public JSONObject data = null;
    public Integer totalCount = 0;
    public Integer pageSize = 0;
    public Integer startFrom = 0;
    public JSONObject page = null;
    public Integer numberOfOpportunities = 0;
    public Integer numberOfNominations = 0;
    public Integer numberOfCabinets = 0;
    public String userId = null;
    
    public OpportunityItemDescription opportunity = null;
    public NominationItemDescription nomination = null;
    public NewsItemDescription news = null;

    /**
     * The four filter lists start empty and are only appended to, so they are never null; after a
     * failed parse they may hold the elements read before the exception.
     */
    public ArrayList<JSONObject> locationsData = new ArrayList<JSONObject>();

    public ArrayList<JSONObject> managementData = new ArrayList<JSONObject>();

    public ArrayList<JSONObject> salariesData = new ArrayList<JSONObject>();

    public ArrayList<JSONObject> worksData = new ArrayList<JSONObject>();
    
    public ResponseDescription(JSONObject responseJSONObject)
    {
        // One try covers the whole parse, so a JSONException from any strict getter, at any depth,
        // ends in the same catch.
        try
        {
            // getInt throws when "c" is missing or not numeric; the catch then sets error, with
            // data null. A null response reaches the else branch: error becomes true, then
            // optString throws, so errorDescription stays null.
            if (responseJSONObject != null && responseJSONObject.getInt("c") == 0)
            {
                // getJSONObject throws when "r" is absent, so a success code without a payload
                // ends in the catch, as an error, with every count still 0.
                this.data = responseJSONObject.getJSONObject("r");
                
                if (this.data != null)
                {
                    // tc, ps and sf are copied as read; absent keys give 0.
                    this.totalCount = this.data.optInt("tc");
                    this.pageSize = this.data.optInt("ps");
                    this.startFrom = this.data.optInt("sf");
                    this.page = this.data.optJSONObject("p");

                    // Filters live at r.p.f; without a p object, or without an f object inside it,
                    // all four lists stay empty.
                    if (this.page != null && this.page.optJSONObject("f") != null) {
                        JSONObject object = this.page.optJSONObject("f");

                        if (object.optJSONArray("loc") != null) {
                            JSONArray locationDataArray = object.optJSONArray("loc");

                            // getJSONObject(i) throws for an element that is not a JSON object,
                            // which stops the whole parse with the lists filled only up to that
                            // element. Example: loc holding two objects and then a string adds two
                            // entries, and error becomes true.
                            for (int i = 0; i < locationDataArray.length(); i++) {
                                JSONObject locationObject = locationDataArray.getJSONObject(i);
                                this.locationsData.add(locationObject);
                            }
                        }

                        if (object.optJSONArray("management") != null) {
                            JSONArray managementDataArray = object.optJSONArray("management");

                            for (int i = 0; i < managementDataArray.length(); i++) {
                                JSONObject managementObject = managementDataArray.getJSONObject(i);
                                this.managementData.add(managementObject);
                            }
                        }

                        if (object.optJSONArray("salary") != null) {
                            JSONArray salaryDataArray = object.optJSONArray("salary");

                            for (int i = 0; i < salaryDataArray.length(); i++) {
                                JSONObject salaryObject = salaryDataArray.getJSONObject(i);
                                this.salariesData.add(salaryObject);
                            }
                        }

                        if (object.optJSONArray("job") != null) {
                            JSONArray worksDataArray = object.optJSONArray("job");

                            for (int i = 0; i < worksDataArray.length(); i++) {
                                JSONObject workObject = worksDataArray.getJSONObject(i);
                                this.worksData.add(workObject);
                            }
                        }
                    }

                    // nbo, nbno and nbrag are read after the filters, so a bad filter element
                    // leaves these counts at 0.
                    this.numberOfOpportunities = this.data.optInt("nbo");
                    this.numberOfNominations = this.data.optInt("nbno");
                    this.numberOfCabinets = this.data.optInt("nbrag");
                    
                    // Every element is fetched, but only index 0 becomes an item; later elements
                    // are checked only by getJSONObject. Example: "o" with three objects sets
                    // opportunity from the first, while an empty or absent array leaves
                    // opportunity null.
                    if (this.data.optJSONArray("o") != null)
                    {
                        JSONArray opportunitiesArray = this.data.optJSONArray("o");
                        for (int i = 0; i < opportunitiesArray.length(); i++)
                        {
                            JSONObject object = opportunitiesArray.getJSONObject(i);
                            
                            if (i == 0)
                            {
                                this.opportunity = new OpportunityItemDescription();
                                this.opportunity.initWithJSONObject(object);
                            }
                        }
                    }
                    
                    // The same rule as for "o" applies: nomination comes from element 0 only.
                    if (this.data.optJSONArray("no") != null)
                    {
                        JSONArray nominationsArray = this.data.optJSONArray("no");
                        for (int i = 0; i < nominationsArray.length(); i++)
                        {
                            JSONObject object = nominationsArray.getJSONObject(i);
                            
                            if (i == 0)
                            {
                                this.nomination = new NominationItemDescription();
                                this.nomination.initWithJSONObject(object);
                            }
                        }
                    }
                    
                    if (this.data.optJSONArray("news") != null)
                    {
                        JSONArray newsArray = this.data.optJSONArray("news");
                        for (int i = 0; i < newsArray.length(); i++)
                        {
                            JSONObject object = newsArray.getJSONObject(i);

                            if (i == 0)
                            {
                                this.news = new NewsItemDescription();
                                this.news.initWithJSONObject(object);
                            }
                        }
                    }

                    // userId comes from the "id" key of "r" and is "" when that key is absent. It
                    // is read last, so any failure above leaves it null.
                    this.userId = this.data.optString("id");
                }
            }
            else
            {
                // Reached for a null response or a "c" other than 0, such as "c": 2.
                // errorDescription then holds the "e" text, or "" if that key is missing.
                this.error = true;
                this.errorDescription = responseJSONObject.optString("e");
            }
        }
        catch (Exception exception)
        {
            // Fields set before the exception keep their values, so a failed parse can leave a
            // partly filled response, marked as an error.
            this.error = true;
            // Crashlytics receives the exception only from API level 8 (Froyo) upward; the stack
            // trace is printed on every level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                Crashlytics.logException(exception);
            }
            exception.printStackTrace();
        }
    }
}
