/*
 * Backs a news search that fills as the user types. Once the query has three or more characters,
 * the filter sends a "getSearchedContent" request and keeps only the results whose type is
 * Utils.TYPE_NEWS, and these become the rows. performFiltering builds a new list on the filter's
 * worker thread, and publishResults puts it in mItems. Rows are drawn the same way as in the news
 * list, and the favourite toggle uses the same keys in the shared "Preferences" file. The
 * ArrayAdapter superclass is given no items; getCount and getItem read mItems.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsSearchAdapter extends ArrayAdapter<Parcelable> implements Filterable {

    // Fields ---------------------------------------------------------------------------------------------------

    private ArrayList<Parcelable> mItems;

    /**
     * Used only from autocomplete, on the filter's worker thread, where a blocking request does
     * not stall the UI.
     */
    private RequestHandler mRequestHandler;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final SharedPreferences mSettings;

    // Constructors ---------------------------------------------------------------------------------------------

    public NewsSearchAdapter(Context c, int textViewResourceId) {
        super(c, textViewResourceId);

        mContext = c;
        mInflater = LayoutInflater.from(c);
        mSettings = c.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        mRequestHandler = new RequestHandler();
        mItems = new ArrayList<>();
    }

    // Adapter methods ------------------------------------------------------------------------------------------

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public Parcelable getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call, so nothing is kept from one search to the next.
        Filter myFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults filterResults = new Filter.FilterResults();
                ArrayList<Parcelable> found = new ArrayList<>();
                // A null query, or one shorter than three characters, makes no request and
                // publishes an empty list, which clears the rows. Example: "ab" gives count 0,
                // while "abc" sends a request with kw "abc".
                if (constraint != null && constraint.toString().length() >= 3) {
                    autocomplete(constraint.toString(), found);
                    filterResults.count = found.size();
                    // A new list, which the adapter reads only once it is published.
                    filterResults.values = found;
                }  else {
                    filterResults.count = found.size();
                    filterResults.values = found;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Runs on the UI thread. mItems is replaced as a whole rather than edited, and an
                // empty result invalidates the data set instead of only reporting a change.
                mItems = (ArrayList<Parcelable>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return myFilter;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if(v == null) {
            v = mInflater.inflate(R.layout.news_row, parent, false);
            ViewHolder holder = new ViewHolder(v);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        // The cast holds because autocomplete adds only NewsItemDescription objects.
        final NewsItemDescription item = (NewsItemDescription) getItem(position);
        populate(holder, item);

        return v;
    }

    /**
     * Applies the same toggle as NewsAdapter to the same preference keys. A favourite marked here
     * therefore shows as marked in NewsAdapter rows and in the stored list. The item is appended
     * when it is marked and removed by id when it is unmarked.
     */
    public void onClickFavorite(NewsItemDescription item) {
        //change state
        Boolean isFavorite = !mSettings.getBoolean("favorite_news_" + item.id, false);

        //save state
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("favorite_news_" + item.id, isFavorite);
        editor.apply();

        //update favorites list
        Gson gson = new Gson();
        List<NewsItemDescription> favorites = new ArrayList<>();

        if(mSettings.getString("favorite_news", null) != null) {
            Type typeToken = new TypeToken<List<NewsItemDescription>>() {}.getType();
            List<NewsItemDescription> temporaryFavorites = gson.fromJson(mSettings.getString("favorite_news", null), typeToken);
            favorites.addAll(temporaryFavorites);
        }

        //remove old item
        int previousIndex = -1;

        for(NewsItemDescription favorite: favorites) {
            if(favorite.id.equals(item.id)) {
                previousIndex =  favorites.indexOf(favorite);
                break;
            }
        }

        if(previousIndex >= 0)
            favorites.remove(previousIndex);

        if(isFavorite)
            favorites.add(item);

        editor.putString("favorite_news", gson.toJson(favorites));
        editor.apply();

        //update ui
        notifyDataSetChanged();
    }

    // Private methods ------------------------------------------------------------------------------------------

    private void populate(ViewHolder holder, final NewsItemDescription item) {
        if(item.title != null) {
            holder.text.setText(item.title);
        } else {
            holder.text.setText("");
        }

        // A pending load for the recycled row is cancelled and the old picture cleared before a
        // new load starts; with a null urlimage the row stays blank.
        ImageLoader.getInstance().cancelDisplayTask(holder.logo);
        holder.logo.setImageDrawable(null);

        if(item.urlimage != null) {

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            ImageLoader.getInstance().displayImage(item.urlimage, holder.logo, options);
        }
        
        holder.date.setText(item.getHeaderText());
        // The button image follows the boolean stored for the item's id, which onClickFavorite
        // flips.
        if(mSettings.getBoolean("favorite_news_" + item.id, false)) {
            holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
        } else {
            holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
        }

        holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFavorite(item);
            }
        });
    }

    /**
     * Replaces the contents of items with the news results for input. The request asks for
     * Utils.TYPE_NEWS content matching the keyword, with "sf" set to 0 and "ps" set to 10. Any
     * exception, whether in building the JSON, in the request or in parsing, is printed and logged
     * to Crashlytics. The items parsed before the failure are still published.
     */
    private void autocomplete(String input, ArrayList<Parcelable> items) {
        ArrayList<Parcelable> data = new ArrayList<>();
        try {
            JSONObject requestParameters = new JSONObject();
            requestParameters.put("type", String.valueOf(Utils.TYPE_NEWS));
            requestParameters.put("sf", 0);

            JSONObject search = new JSONObject();
            search.put("type", Utils.TYPE_NEWS);
            search.put("kw", input);
            requestParameters.put("search", search);
            requestParameters.put("ps", 10);

            ResponseDescription response = mRequestHandler.request(mContext, "getSearchedContent", requestParameters);

            // An error response parses nothing, so the search shows no rows.
            if(!response.error) {
                JSONArray searchedItems = response.page.getJSONArray("items");

                for(int i = 0; i < searchedItems.length(); i++) {
                    JSONObject searchedItem = searchedItems.getJSONObject(i);
                    // The outer "type" was sent as a string and the nested one as a number. Here
                    // each result's own "type" is read as an int, and a result missing it throws,
                    // which ends the loop through the catch.
                    if(searchedItem.getInt("type") == Utils.TYPE_NEWS) {
                        NewsItemDescription news = new NewsItemDescription();
                        news.initWithJSONObject(searchedItem);
                        data.add(news);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // items is the new list from performFiltering, and it is filled only here, after all
        // parsing has finished.
        items.clear();
        items.addAll(data);
    }

    // Static classes -------------------------------------------------------------------------------------------

    static class ViewHolder {

        @Bind(R.id.logo) public ImageView logo;
        @Bind(R.id.text) public TextView text;
        @Bind(R.id.date) public TextView date;
        @Bind(R.id.button_favorites)
        public ImageButton favoritesButton;

        /**
         * ButterKnife.bind fills the four fields through the generated
         * NewsSearchAdapter$ViewHolder$$ViewBinder.
         */
        public ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }
}
