/*
 * Feeds a job-opportunity list from a keyword search. The filter from getFilter calls autocomplete
 * on its worker thread. autocomplete reads saved criteria lists from the "Preferences" shared
 * preferences, sends them with the keyword as a getSearchedContent request, and turns each
 * returned opportunity-type item into an OpportunityItemDescription. publishResults then swaps in
 * the items field, which getCount, getItem and getView all read. getView binds each row and
 * toggles a favorite, kept in the same preferences both as a per-id boolean and as a JSON list of
 * favorite items.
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
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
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

/*
 * Adapter class extends with ArrayAdapter
 */
public class OpportunitiesSearchAdapter extends ArrayAdapter<Parcelable> implements Filterable {
	
	FragmentActivity activity;
	/**
	 * Backing list for every count and row lookup; publishResults replaces this reference with the
	 * filter's new list instead of filling it.
	 */
	public ArrayList<Parcelable> items = new ArrayList<Parcelable>();
	
	/**
	 * Page size sent as "ps"; a reply with exactly this many items marks more data as available.
	 */
	Integer numberPerPage = 10;
	/**
	 * Set only after a successful reply, e.g. 10 items of 10 gives true and 7 gives false; a
	 * failed request or an error reply leaves the previous value.
	 */
	Boolean moreDataIsAvailable = false;
	
	public OpportunitiesSearchAdapter(FragmentActivity activity, int textViewResourceId) {
		super(activity, textViewResourceId);
		this.activity = activity;
	}

	/**
	 * Counts the field list that the filter publishes, not the storage the ArrayAdapter superclass
	 * keeps.
	 */
	@Override
    public int getCount() {
        return items.size();
    }

	@Override
    public Parcelable getItem(int position) {
		// A position at or beyond the current size gives null instead of throwing.
		if(items.size() > position){
			return items.get(position);
		}else{
			return null;
		}
    }
	
	@Override
	public Filter getFilter() {
	    Filter filter = new Filter() {
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults filterResults = new FilterResults();
	            ArrayList<Parcelable> found = new ArrayList<Parcelable>();
	            // A null constraint or one under three characters returns an empty result without
	            // any request; e.g. "ab" gives count 0 and an empty list.
	            if (constraint != null && constraint.toString().length() >= 3) {
	            	// Runs on the filter's worker thread, so the blocking request inside
	            	// autocomplete stays off the UI thread; found is filled in place.
	            	autocomplete(constraint.toString(), found);
	                filterResults.count = found.size();
	                // A new list, which the adapter reads only once it is published.
	                filterResults.values = found;
	            } else {
	                filterResults.count = found.size();
	                filterResults.values = found;
	            }
	            return filterResults;
	        }

	        @SuppressWarnings("unchecked")
	        @Override
	        protected void publishResults(CharSequence contraint, FilterResults results) {
	            // Runs on the UI thread; the list reference is swapped before notifying, so
	            // getCount already sees the new size.
	            items = (ArrayList<Parcelable>) results.values;
	            // One or more results report a change; zero results tell the list that its data is
	            // invalid.
	            if (results != null && results.count > 0) {
	            	notifyDataSetChanged();
	            } else {
	            	notifyDataSetInvalidated();
	            }
	        }};
	    return filter;
	}
	
	/**
	 * Child views of one row, stored as the row's tag so the lookups and font setup run only when
	 * a row is first inflated.
	 */
	static class ViewHolder {
	    public TextView text;
	    public TextView date;
	    public TextView location;
	    public TextView contract;
	    public ImageButton favorite;
	    public ImageView logo;
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse view	
        if (rowView == null) {
            // A recycled convertView already carries its holder and fonts, so only new rows are
            // inflated and configured.
            LayoutInflater inflater = LayoutInflater.from(activity);
            rowView = inflater.inflate(R.layout.opportunity_row, parent, false);
            // configure view holder
            final ViewHolder viewHolder = new ViewHolder();
            
            viewHolder.logo = (ImageView) rowView.findViewById(R.id.logo);
            
			viewHolder.text = (TextView) rowView.findViewById(R.id.text);
			viewHolder.text.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
			// ORs the subpixel flag into the existing paint flags instead of replacing them.
			viewHolder.text.setPaintFlags(viewHolder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			
			viewHolder.favorite = (ImageButton) rowView.findViewById(R.id.favorite);
			
            viewHolder.date = (TextView) rowView.findViewById(R.id.date);
            viewHolder.date.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
            viewHolder.date.setPaintFlags(viewHolder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
            viewHolder.location = (TextView) rowView.findViewById(R.id.location);
            viewHolder.location.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
            viewHolder.location.setPaintFlags(viewHolder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
            viewHolder.contract = (TextView) rowView.findViewById(R.id.contract);
            viewHolder.contract.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
            viewHolder.contract.setPaintFlags(viewHolder.contract.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
			rowView.setTag(viewHolder);
        }
 
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // May be null when the position is past the end (see getItem).
        final OpportunityItemDescription opportunityItem = (OpportunityItemDescription) getItem(position);

        /* set logo image */
		holder.logo.setImageResource(R.drawable.placeholder);
		
		// Without a logo the placeholder set just above stays, which also clears any image left
		// from a recycled row; otherwise the loader replaces it, caching in memory and on disk.
		if(opportunityItem != null && opportunityItem.company != null && opportunityItem.company.logo != null){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.placeholder)
			.showImageOnFail(R.drawable.placeholder)
			.showImageOnLoading(R.drawable.placeholder)
			.displayer(new SimpleBitmapDisplayer())
			.build();

			// A value starting with "http" is used as is; any other value is treated as a path and
			// prefixed with the site's base address.
			if(opportunityItem.company.logo.startsWith("http")){
				ImageLoader.getInstance().displayImage(opportunityItem.company.logo, holder.logo, options);
			}else{
				ImageLoader.getInstance().displayImage("http://www.jobsite.example" + opportunityItem.company.logo, holder.logo, options);
			}
		}
		
		/* set text */
		if(opportunityItem != null && opportunityItem.title != null){
			holder.text.setText(opportunityItem.title);
		}else{
			holder.text.setText("");
		}
		
		/* set favorite button */
		final SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// The per-id boolean key picks the red or white icon; the click handler below keeps it in
		// step with the JSON favorites list.
		if (settings.getBoolean("favorite_opportunity_" + opportunityItem.id, false)) {
			holder.favorite.setImageResource(R.drawable.button_favorite_red);
		}else{
			holder.favorite.setImageResource(R.drawable.button_favorite_white);
		}
		holder.favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the stored flag at click time rather than the drawn icon, then inverts it.
				Boolean isFavorite = !settings.getBoolean("favorite_opportunity_" + opportunityItem.id, false);
				
				SharedPreferences.Editor editor = settings.edit();
			    editor.putBoolean("favorite_opportunity_" + opportunityItem.id, isFavorite);
				// The flag is committed before the list is rebuilt, so both keys are written one
				// after the other.
				editor.commit();

				ArrayList<OpportunityItemDescription> favorites = new ArrayList<OpportunityItemDescription>();
				if (settings.getString("favorite_opportunities", null) != null) {
					Gson gson = new Gson();
					Type typeOfObjectsList = new TypeToken<List<OpportunityItemDescription>>(){}.getType();
					List<OpportunityItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_opportunities", null), typeOfObjectsList);

					favorites.addAll(temporaryFavorites);
				}

				// Any entry with the same id is removed first, so favoriting again stores the
				// current item once; e.g. toggling on, off, on leaves exactly one entry.
				int previousIndex = -1;
				for (OpportunityItemDescription favorite : favorites) {
					if (favorite.id.equals(opportunityItem.id)) {
						previousIndex = favorites.indexOf(favorite);
						break;
					}
				}

				if (previousIndex >= 0) {
					favorites.remove(previousIndex);
				}

				if (isFavorite) {
					favorites.add(opportunityItem);
				}

				Gson gson = new Gson();
				// The whole list is serialized again and stored under "favorite_opportunities"
				// with a second commit.
				editor.putString("favorite_opportunities", gson.toJson(favorites));
				editor.commit();
				
				// Redraws the rows so this row's icon reflects the new flag.
				notifyDataSetChanged();
			}});
		
		/* set date */
		holder.date.setText(opportunityItem.getHeaderText());
		
		/* set location */
		if(opportunityItem != null && opportunityItem.city != null){
			holder.location.setText(opportunityItem.city);
		}else{
			holder.location.setText("");
		}
		
		/* set contract */
		holder.contract.setText("Non renseigné");
		
		// The label is set only for a "uri" ending in CDI or CDD; e.g. ".../CDD" shows CDD, and
		// any other value keeps "Non renseigné".
		if(opportunityItem != null && opportunityItem.cont != null && opportunityItem.cont.optString("uri", null) != null){
        	if(opportunityItem.cont.optString("uri").endsWith("CDI")){
            	holder.contract.setText("CDI");
            }else if(opportunityItem.cont.optString("uri").endsWith("CDD")){
            	holder.contract.setText("CDD");
            }
        }
 
        return rowView;
    }
	
	/**
	 * Sends one search request and replaces the contents of the list passed in, not the field of
	 * the same name, with the parsed opportunities. On any exception it logs and reports it, and
	 * the list receives whatever was parsed before the failure, possibly nothing.
	 */
	private void autocomplete(String kw, ArrayList<Parcelable> items) {
		ArrayList<Parcelable> data = new ArrayList<Parcelable>();
		try{
			RequestHandler request = new RequestHandler();

			ArrayList<String> selectedFunctions = new ArrayList<String>();
			ArrayList<String> selectedSectors = new ArrayList<String>();
			ArrayList<String> selectedLocations = new ArrayList<String>();
			ArrayList<String> selectedManagement = new ArrayList<String>();
			ArrayList<String> selectedSalaries = new ArrayList<String>();
			ArrayList<String> selectedWorks = new ArrayList<String>();
			
			SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			
			// Each criteria key holds a JSON array of strings; an absent key leaves that selection
			// empty, and the matching field is then left out of the request.
			if (settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
				Gson gson = new Gson();
				Type typeOfObjectsList = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeOfObjectsList);

				selectedFunctions.addAll(temporaryItems);
			}

			if (settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
				Gson gson = new Gson();
				Type typeOfObjectsList = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeOfObjectsList);

				selectedSectors.addAll(temporaryItems);
			}

			if (settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null) != null) {
				Gson gson = new Gson();
				Type typeOfObjectsList = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.LOCATIONS_KEYWORD, null), typeOfObjectsList);

				selectedLocations.addAll(temporaryItems);
			}

			if (settings.getString("criteria_" + Utils.MANAGEMENT_KEYWORD, null) != null) {
				Gson gson = new Gson();
				Type typeOfObjectsList = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.MANAGEMENT_KEYWORD, null), typeOfObjectsList);

				selectedManagement.addAll(temporaryItems);
			}

			if (settings.getString("criteria_" + Utils.SALARIES_KEYWORD, null) != null) {
				Gson gson = new Gson();
				Type typeOfObjectsList = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SALARIES_KEYWORD, null), typeOfObjectsList);

				selectedSalaries.addAll(temporaryItems);
			}

			if (settings.getString("criteria_" + Utils.WORKS_KEYWORD, null) != null) {
				Gson gson = new Gson();
				Type typeOfObjectsList = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.WORKS_KEYWORD, null), typeOfObjectsList);

				selectedWorks.addAll(temporaryItems);
			}

			JSONObject requestParameters = new JSONObject();
			// The type is sent as a string at the top level but as a number inside "search".
			requestParameters.put("type", String.valueOf(Utils.TYPE_OPPORTUNITY));
			requestParameters.put("sf", 0);

			JSONObject search = new JSONObject();
			search.put("type", Utils.TYPE_OPPORTUNITY);
			search.put("kw", kw);

			// Each non-empty selection becomes an array under its own request key, e.g. two saved
			// functions give "posts": [f1, f2]; functions map to "posts", locations to "loc" and
			// works to "jobs".
			if (selectedFunctions.size() > 0) {
				JSONArray posts = new JSONArray();
				for (String function : selectedFunctions) {
					posts.put(function);
				}
				search.put("posts", posts);
			}

			if (selectedSectors.size() > 0) {
				JSONArray sectors = new JSONArray();
				for (String sector : selectedSectors) {
					sectors.put(sector);
				}
				search.put("sectors", sectors);
			}

			if (selectedLocations.size() > 0) {
				JSONArray locations = new JSONArray();
				for (String location : selectedLocations) {
					locations.put(location);
				}
				search.put("loc", locations);
			}

			if (selectedManagement.size() > 0) {
				JSONArray managements = new JSONArray();
				for (String management : selectedManagement) {
					managements.put(management);
				}
				search.put("managements", managements);
			}

			if (selectedSalaries.size() > 0) {
				JSONArray salaries = new JSONArray();
				for (String salary : selectedSalaries) {
					salaries.put(salary);
				}
				search.put("salaries", salaries);
			}

			if (selectedWorks.size() > 0) {
				JSONArray jobs = new JSONArray();
				for (String job : selectedWorks) {
					jobs.put(job);
				}
				search.put("jobs", jobs);
			}

			requestParameters.put("search", search);
			requestParameters.put("ps", numberPerPage);

			// Blocking network call, made while still on the filter's worker thread.
			ResponseDescription response = request.request(activity, "getSearchedContent", requestParameters);
			
			if (!response.error) {
				JSONArray searchedItems = response.page.getJSONArray("items");

				// A full page, e.g. 10 items with numberPerPage 10, sets the flag; anything
				// shorter clears it.
				if (searchedItems.length() == numberPerPage) {
					moreDataIsAvailable = true;
				} else {
					moreDataIsAvailable = false;
				}

				for (int i = 0; i < searchedItems.length(); i++) {
					JSONObject searchedItem = searchedItems.getJSONObject(i);

					// Items of any other type are skipped, so fewer rows than the page size can be
					// returned.
					if (searchedItem.getInt("type") == Utils.TYPE_OPPORTUNITY) {
						OpportunityItemDescription opportunity = new OpportunityItemDescription();
						opportunity.initWithJSONObject(searchedItem);

						data.add(opportunity);
					}
				}
			}
		}catch(Exception exception){
			exception.printStackTrace();
			Crashlytics.logException(exception);
		}
		
		// Runs after the try, so the target list is always cleared, even when the request failed.
		items.clear();
		items.addAll(data);
	}
	
}
