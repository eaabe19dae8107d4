/*
 * Turns typed text into nomination search results fetched from the server. The Filter built in
 * getFilter runs on a worker thread and calls autocomplete with the text. It then publishes the
 * resulting list, which replaces items and triggers a redraw. autocomplete combines the keyword
 * with the function, sector and work criteria saved in preferences, sends one page request and
 * keeps only the nomination entries from the reply. Rows are drawn like the plain nominations
 * list, and the favorite button writes to the same preference keys.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.NominationItemDescription;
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

public class NominationsSearchAdapter extends ArrayAdapter<Parcelable> implements Filterable {
    /**
     * Replaced wholesale by each published filter result. getCount and getItem read this list, not
     * the ArrayAdapter's own storage.
     */
    public ArrayList<Parcelable> items = new ArrayList<Parcelable>();
    /**
     * Page size, sent as "ps". It is also the count that marks a full page in autocomplete.
     */
    Integer numberPerPage = 10;
    /**
     * autocomplete sets this to true only when the last reply held exactly numberPerPage items,
     * and to false for a shorter page. It keeps its previous value when the reply reports an error
     * or an exception is thrown before the check.
     */
    Boolean moreDataIsAvailable = false;
    FragmentActivity activity;

    public NominationsSearchAdapter(FragmentActivity activity, int textViewResourceId) {
        super(activity, textViewResourceId);
        // Used as the context for inflating rows, loading fonts and reading preferences.
        this.activity = activity;
    }

    public int getCount() {
        return items.size();
    }

    public Parcelable getItem(int index) {
        // Returns null instead of throwing when the index is past the end, e.g. index 5 with 3
        // items. A negative index still throws.
        return items.size() > index ? (Parcelable)items.get(index) : null;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. Swapping the reference here means the UI reads the list
                // built off-thread only after it is published.
                NominationsSearchAdapter.this.items = (ArrayList<Parcelable>) results.values;
                // An empty result invalidates the data set instead of reporting a change. Both
                // short input and a failed search give count 0 and end up here.
                if (results != null && results.count > 0) {
                    NominationsSearchAdapter.this.notifyDataSetChanged();
                } else {
                    NominationsSearchAdapter.this.notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<Parcelable> found = new ArrayList<Parcelable>();

                // Filter runs this off the main thread. Only input of 3 or more characters reaches
                // the server; null or shorter input just empties the list. Both branches return
                // a new list, which the adapter reads only once it is published.
                if (constraint != null && constraint.toString().length() >= 3) {
                    // This blocks on the network request and fills the new list.
                    NominationsSearchAdapter.this.autocomplete(constraint.toString(), found);
                    // count and values both point at the list that autocomplete refilled. After a
                    // failed request it is empty, or holds only the items parsed before the
                    // failure.
                    filterResults.count = found.size();
                    filterResults.values = found;
                } else {
                    // Returning an empty list rather than null means items is never set to null
                    // from this path.
                    filterResults.count = found.size();
                    filterResults.values = found;
                }

                return filterResults;
            }
        };

        return filter;
    }

    /**
     * Binds the same row layout as the plain nominations list. getItem must not return null here,
     * so position has to be below items.size().
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // Views are looked up and styled only on first inflation. Recycled rows take their holder
        // from the tag.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            rowView = inflater.inflate(R.layout.nomination_row, parent, false);

            holder = new ViewHolder();
            holder.logo = (ImageView)rowView.findViewById(R.id.logo);
            holder.text = (TextView)rowView.findViewById(R.id.text);
            holder.text.setTypeface(Utils.getFont(this.activity, "HelveticaNeueLTStd-Lt.otf"));
            holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            holder.favorite = (ImageButton)rowView.findViewById(R.id.favorite);
            holder.date = (TextView)rowView.findViewById(R.id.date);
            holder.date.setTypeface(Utils.getFont(this.activity, "HelveticaNeueLTStd-Lt.otf"));
            holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        //On recupere l'item correspondant à afficher
        final NominationItemDescription nominationItem = (NominationItemDescription)this.getItem(position);

        // Clears a recycled row's old logo, so it does not show while the new one loads or when
        // this item has none.
        holder.logo.setImageDrawable(null);

        if (nominationItem.current_company != null && nominationItem.current_company.logo != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            // URLs starting with "http" pass through unchanged. Other values have every "~"
            // removed and the site base prefixed.
            if (nominationItem.current_company.logo.startsWith("http")) {
                ImageLoader.getInstance().displayImage(nominationItem.current_company.logo, holder.logo, options);
            } else {
                ImageLoader.getInstance().displayImage("http://www.company.example" + nominationItem.current_company.logo.replace("~", ""), holder.logo, options);
            }
        }

        if (nominationItem.title != null) {
            holder.text.setText(nominationItem.getFormattedTitle(this.activity, "HelveticaNeueLTStd-Lt.otf"));
        } else {
            holder.text.setText("");
        }

        // Captured by the click listener. This adapter uses the same "Preferences" file and keys
        // as the plain nominations list, so favorites toggled here show up there too.
        final SharedPreferences settings = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        if (settings.getBoolean("favorite_nomination_" + nominationItem.id, false)) {
            holder.favorite.setImageResource(R.drawable.button_favorite_red);
        } else {
            holder.favorite.setImageResource(R.drawable.button_favorite_white);
        }

        // The listener is reset on every bind, so a recycled button acts on the item it now shows.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is reread at click time, then flipped.
                Boolean isFavorite = !settings.getBoolean("favorite_nomination_" + nominationItem.id, false);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("favorite_nomination_" + nominationItem.id, isFavorite);
                editor.commit();

                // Rebuilt from the saved JSON, or from an empty list when nothing is saved yet.
                ArrayList<NominationItemDescription> favorites = new ArrayList<NominationItemDescription>();

                if (settings.getString("favorite_nominations", null) != null) {
                    Gson gson = new Gson();
                    Type itemsArray = new TypeToken<List<NominationItemDescription>>(){}.getType();
                    List<NominationItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_nominations", null), itemsArray);
                    favorites.addAll(temporaryFavorites);
                }

                int previousIndex = -1;
                // Only the first entry with a matching id is removed. Each saved entry needs a
                // non-null id.
                for (NominationItemDescription favorite : favorites) {
                    if (favorite.id.equals(nominationItem.id)) {
                        previousIndex = favorites.indexOf(favorite);
                        break;
                    }
                }

                if (previousIndex >= 0) {
                    favorites.remove(previousIndex);
                }

                // A newly favorited item goes to the end of the saved list. Unfavoriting the last
                // one saves "[]".
                if (isFavorite) {
                    favorites.add(nominationItem);
                }

                Gson gson = new Gson();
                editor.putString("favorite_nominations", gson.toJson(favorites));
                editor.commit();

                // Redraws the rows so the button icon follows the new boolean.
                NominationsSearchAdapter.this.notifyDataSetChanged();
            }
        });

        holder.date.setText(nominationItem.getHeaderText());

        //On retourne la vue de la ligne
        return rowView;
    }

    static class ViewHolder {
        public ImageView logo;
        public TextView text;
        public ImageButton favorite;
        public TextView date;
    }

    /**
     * Blocks on a network call; its only caller is performFiltering on the worker thread. Results
     * go into the caller's list, which is cleared at the end and refilled with whatever was
     * collected, even after an exception.
     */
    private void autocomplete(String input, ArrayList<Parcelable> items) {
        // Collects the parsed nominations. Anything added before an exception is still copied out,
        // e.g. two items if the third fails to parse.
        ArrayList<Parcelable> data = new ArrayList<Parcelable>();

        try {
            RequestHandler request = new RequestHandler();

            //Recuperation des criteres
            ArrayList<String> selectedFunctions = new ArrayList<String>();
            ArrayList<String> selectedSectors = new ArrayList<String>();
            ArrayList<String> selectedWorks = new ArrayList<String>();

            // Each criteria entry, when present, is a JSON array of strings. A missing key leaves
            // that criterion empty.
            final SharedPreferences settings = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

            if (settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
                Gson gson = new Gson();
                Type itemsArray = new TypeToken<List<String>>(){}.getType();
                List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), itemsArray);
                selectedFunctions.addAll(temporaryItems);
            }

            if (settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
                Gson gson = new Gson();
                Type itemsArray = new TypeToken<List<String>>(){}.getType();
                List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), itemsArray);
                selectedSectors.addAll(temporaryItems);
            }

            if (settings.getString("criteria_" + Utils.WORKS_KEYWORD, null) != null) {
                Gson gson = new Gson();
                Type itemsArray = new TypeToken<List<String>>(){}.getType();
                List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.WORKS_KEYWORD, null), itemsArray);
                selectedWorks.addAll(temporaryItems);
            }

            JSONObject requestParameters = new JSONObject();
            // The outer "type" is sent as a string, while the one inside "search" is sent as a
            // number. "sf" is always 0.
            requestParameters.put("type", String.valueOf(Utils.TYPE_NOMINATION));
            requestParameters.put("sf", 0);

            //Definition des criteres de recherche
            JSONObject search = new JSONObject();
            search.put("type", Utils.TYPE_NOMINATION);
            // The typed text is sent unchanged as the keyword.
            search.put("kw", input);

            // Each criterion array is added only when it is non-empty, so an empty criterion sends
            // no key at all. Saved functions go out as "posts" and saved works as "jobs".
            if (selectedFunctions.size() > 0) {
                JSONArray posts = new JSONArray();

                for (String function : selectedFunctions) {
                    posts.put(function);
                }

                search.put("posts", posts);
            }

            if (selectedWorks.size() > 0) {
                JSONArray jobs = new JSONArray();

                for (String work : selectedWorks) {
                    jobs.put(work);
                }

                search.put("jobs", jobs);
            }

            // Sectors keep their own name in the request.
            if (selectedSectors.size() > 0) {
                JSONArray sectors = new JSONArray();

                for (String sector : selectedSectors) {
                    sectors.put(sector);
                }

                search.put("sectors", sectors);
            }

            requestParameters.put("search", search);
            // The request below is one synchronous call. A reply flagged as an error yields no
            // items, and a thrown exception is handled by the catch.
            requestParameters.put("ps", this.numberPerPage);

            //Requete au serveur avec les criteres de recherche
            ResponseDescription response = request.request(this.activity, "getSearchedContent", requestParameters);

            //Si il n'y a pas d'erreurs
            if (response.error != true) {
                // A page without an "items" array throws here, and the catch handles it.
                JSONArray searchedItems = response.page.getJSONArray("items");

                // Exactly numberPerPage items (10) marks the page as full. Nine or fewer mark it
                // as the last page.
                if (searchedItems.length() == this.numberPerPage) {
                    this.moreDataIsAvailable = true;
                } else {
                    this.moreDataIsAvailable = false;
                }

                for (int i = 0; i < searchedItems.length(); i++) {
                    JSONObject searchedItem = searchedItems.getJSONObject(i);

                    // Entries of any other type are skipped. An entry without an integer "type"
                    // throws and stops the loop.
                    if (searchedItem.getInt("type") == Utils.TYPE_NOMINATION) {
                        NominationItemDescription nomination = new NominationItemDescription();
                        nomination.initWithJSONObject(searchedItem);
                        data.add(nomination);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, whether network, JSON or a null reply, is printed and reported to
            // Crashlytics. The method then continues with whatever was collected.
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        //On extrait le contenu
        items.clear();
        // Refills the given list rather than replacing it, so FilterResults.values keeps
        // pointing at the same object.
        items.addAll(data);
    }
}
