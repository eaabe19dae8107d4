/*
 * Supplies rows for an autocomplete search of recruitment agencies. Once at least three characters
 * are typed, the filter calls autocomplete on its worker thread. autocomplete reads the saved
 * function, sector and location criteria, sends one blocking search request of up to ten results,
 * and turns the agency entries in the response into a new list. publishResults then swaps that
 * list in and notifies observers. getView draws each row with the same layout and favorite toggle
 * as the plain agencies list, writing the favorite flags and list to the same "Preferences" shared
 * preferences.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.RecruitmentAgencyItemDescription;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ArrayAdapter's own storage is bypassed: getCount, getItem and getView all read the items
 * field, which publishResults replaces.
 */
public class RecruitmentAgenciesSearchAdapter extends ArrayAdapter<Parcelable> implements Filterable {

	/**
	 * Sent as the "ps" page size. autocomplete also compares the number of returned items to it to
	 * set moreDataIsAvailable.
	 */
	Integer numberPerPage = 10;
	/**
	 * Set by each successful search: true when the page came back exactly full. A request that
	 * errors or throws leaves the previous value.
	 */
	Boolean moreDataIsAvailable = false;

	/**
	 * Holds RecruitmentAgencyItemDescription instances, since getView casts each one.
	 * publishResults assigns a new list here rather than editing the current one.
	 */
	public ArrayList<Parcelable> items = new ArrayList<Parcelable>();
	FragmentActivity activity;
	
	public RecruitmentAgenciesSearchAdapter(FragmentActivity activity, int textViewResourceId) {
		super(activity, textViewResourceId);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Parcelable getItem(int index) {
		// An index at or past the end gives null instead of throwing; a negative index still
		// reaches items.get.
		Parcelable item = null;
		if (items.size() > index) {
			item = items.get(index);
		}
		return item;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is built on every call. The framework runs performFiltering off the UI
		// thread and publishResults on it.
		final Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				final FilterResults filterResults = new FilterResults();
				ArrayList<Parcelable> found = new ArrayList<Parcelable>();

				// Filter runs performFiltering on a worker thread, so the blocking request inside
				// autocomplete stays off the UI thread. It fills a new list, which the adapter reads
				// once published. Input shorter than 3 characters clears the list without any request.
				if (constraint != null && constraint.toString().length() >= 3) {
					autocomplete(constraint.toString(), found);
					filterResults.count = found.size();
			        filterResults.values = found;
				}
				else {
			        filterResults.count = found.size();
			        filterResults.values = found;
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The list built in performFiltering becomes the adapter's list. A non-empty
				// result refreshes the rows, and an empty one calls notifyDataSetInvalidated
				// instead.
				items = (ArrayList<Parcelable>) results.values;
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	/**
	 * Binds rows the same way as the plain agencies list. Views are cached in a ViewHolder tag,
	 * every field is set or reset because rows are recycled, and the favorite button toggles the
	 * stored state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder holder;
		// Without a recycled row, one is inflated and its views and fonts are set up once, then
		// stored as the tag.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			rowView = inflater.inflate(R.layout.recrutmentagencies_row, parent, false);

			holder = new ViewHolder();

			holder.logo = (ImageView) rowView.findViewById(R.id.logo);
			holder.text = (TextView) rowView.findViewById(R.id.text);
			holder.text.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
			holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.favorite = (ImageButton) rowView.findViewById(R.id.favorite);
			holder.location = (TextView) rowView.findViewById(R.id.location);
			holder.location.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
			holder.location.setPaintFlags(holder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.creationContainer = (LinearLayout) rowView.findViewById(R.id.creation_container);
			holder.creation = (TextView) rowView.findViewById(R.id.creation);
			holder.creation.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
			holder.creation.setPaintFlags(holder.creation.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.companyContainer = (LinearLayout) rowView.findViewById(R.id.company_container);
			holder.company = (TextView) rowView.findViewById(R.id.company);
			holder.company.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
			holder.company.setPaintFlags(holder.company.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.salesContainer = (LinearLayout) rowView.findViewById(R.id.sales_container);
			holder.sales = (TextView) rowView.findViewById(R.id.sales);
			holder.sales.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
			holder.sales.setPaintFlags(holder.sales.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

			rowView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}

		// The cast depends on items holding only agency descriptions, which is all autocomplete
		// adds.
		final RecruitmentAgencyItemDescription recrutmentAgencyItem = (RecruitmentAgencyItemDescription) getItem(position);
		
		if (recrutmentAgencyItem.title != null) {
			holder.text.setText(recrutmentAgencyItem.title);
		}
		else {
			holder.text.setText("");
		}
		
		// The icon reflects the stored per-agency flag; the click handler rereads that flag and
		// inverts it.
		final SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		if (settings.getBoolean("favorite_recrutment_agency_"+recrutmentAgencyItem.accountId, false)) {
			holder.favorite.setImageResource(R.drawable.button_favorite_red);
		} else {
			holder.favorite.setImageResource(R.drawable.button_favorite_white);
		}
		
		holder.favorite.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				final Boolean isFavorite = !settings.getBoolean("favorite_recrutment_agency_"+recrutmentAgencyItem.accountId, false);

				final SharedPreferences.Editor editor = settings.edit();
				
				editor.putBoolean("favorite_recrutment_agency_"+recrutmentAgencyItem.accountId, isFavorite);
				// The flag is committed before the JSON favorites list is rebuilt from storage.
				editor.commit();
				
			    // ADD OR REMOVE TO THE FAVORITES
				final ArrayList<RecruitmentAgencyItemDescription> favorites = new ArrayList<RecruitmentAgencyItemDescription>();
				
				if (settings.getString("favorite_recrutment_agencies", null) != null) {
					final Gson gson = new Gson();
					final Type typeToken = new TypeToken<List<RecruitmentAgencyItemDescription>>(){}.getType();
					final List<RecruitmentAgencyItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_recrutment_agencies", null), typeToken);    
					favorites.addAll(temporaryFavorites);
				}

				// Any entry with the same accountId is dropped before the optional re-add. This
				// keeps one copy per agency and removes it when the agency is unfavorited.
				int previousIndex = -1;
				for (RecruitmentAgencyItemDescription favorite : favorites) {
					if (favorite.accountId.equals(recrutmentAgencyItem.accountId)) {
						previousIndex = favorites.indexOf(favorite);
						break;
					}
				}
				
				if (previousIndex >= 0) {
					favorites.remove(previousIndex);
				}
				
			    if (isFavorite) {
			    	favorites.add(recrutmentAgencyItem);
			    }
			    
				final Gson gson = new Gson();
				editor.putString("favorite_recrutment_agencies", gson.toJson(favorites));
				// The same editor commits the rebuilt list. The redraw after it refreshes the
				// icons.
				editor.commit();
				
	        	notifyDataSetChanged();
	        }
	    });

		if (recrutmentAgencyItem.headOffice != null) {
			String location = recrutmentAgencyItem.headOffice.optString("name", "");
			// A missing head-office "name" falls back to "" through optString; the result is
			// trimmed.
			holder.location.setText(StringUtils.trim(location));
		}
		else {
			holder.location.setText("");
		}

		// Cleared first so no logo from a recycled row lingers while a new one loads or when none
		// exists.
		holder.logo.setImageDrawable(null);
		if (recrutmentAgencyItem.logo != null) { 
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
			
			// Absolute URLs load as they are. Relative ones lose every "~" and are appended to the
			// fixed site prefix.
			if (recrutmentAgencyItem.logo.startsWith("http")) {
				ImageLoader.getInstance().displayImage(recrutmentAgencyItem.logo, holder.logo, options);
			}
			else {
				ImageLoader.getInstance().displayImage("http://www.recruiter-portal.example"+recrutmentAgencyItem.logo.replace("~", ""), holder.logo, options);
			}
		}
		
		// Stays hidden unless the timestamp parses, so no old year shows on a reused row.
		holder.creationContainer.setVisibility(View.GONE);
		
		if (recrutmentAgencyItem.foundationDate != null) {
			try {
				final SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				final Date itemDate = fromDate.parse(recrutmentAgencyItem.foundationDate);
				final SimpleDateFormat toDate = new SimpleDateFormat("yyyy", Locale.getDefault());
	
				holder.creationContainer.setVisibility(View.VISIBLE);
				holder.creation.setText("Création : "+toDate.format(itemDate));
			} catch (ParseException e) {
				// A parse failure is reported, and the block remains hidden.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		       		Crashlytics.logException(e);
		       	}
				e.printStackTrace();
			}
		}
		
		// The employee and revenue blocks each start hidden and appear only for values above zero.
		holder.companyContainer.setVisibility(View.GONE);
		if (recrutmentAgencyItem.employeeCount > 0) {
			holder.companyContainer.setVisibility(View.VISIBLE);
			holder.company.setText("Collaborateurs : "+recrutmentAgencyItem.employeeCount);
		}
		
		holder.salesContainer.setVisibility(View.GONE);
		if (recrutmentAgencyItem.revenue > 0) {
			holder.salesContainer.setVisibility(View.VISIBLE);
			
			// For example, revenue 45000 becomes "45 000 " by way of addPadding and is followed by
			// the euro sign; the year suffix appears only when revenueYear is positive.
			String sales = "CA : "+addPadding(" ", String.valueOf(recrutmentAgencyItem.revenue), 3)+" €";
			if (recrutmentAgencyItem.revenueYear > 0) {
				sales += " ("+recrutmentAgencyItem.revenueYear+")";
			}
			
			holder.sales.setText(sales);
		}

		return rowView;
	}

	static class ViewHolder {
		public ImageView logo;
		public TextView text;
		public ImageButton favorite;
		public TextView location;
		public LinearLayout creationContainer;
		public TextView creation;
		public LinearLayout companyContainer;
		public TextView company;
		public LinearLayout salesContainer;
		public TextView sales;
	}
	
	/**
	 * Counting back from the end of s, inserts t every num characters, starting at the end itself.
	 * "45000" with num 3 gets insertions at 5 and 2, giving "45 000 ". Strings of num characters
	 * or fewer come back unchanged, and a null s or a num of zero or less throws
	 * IllegalArgumentException.
	 */
	private String addPadding(String t, String s, int num) {
		if (s == null || num <= 0)
			throw new IllegalArgumentException("Don't be silly");
		
		if (s.length() > num) {
			StringBuilder retVal = new StringBuilder(s);
			for (int i = retVal.length(); i > 0; i -= num) {
				retVal.insert(i, t);
			}
			return retVal.toString();
		} else {
			return s;
		}
	}
	
	/**
	 * Runs on the filter's worker thread and blocks on the network request. The items parameter
	 * hides the field of the same name, so results go into the caller's list, which is the
	 * filter's found list. Agencies are first collected in data and only copied at the end. An
	 * error or exception therefore still clears the target list, and a failure partway through
	 * parsing keeps only the agencies read before it.
	 */
	private void autocomplete(String input, ArrayList<Parcelable> items) {
		ArrayList<Parcelable> data = new ArrayList<Parcelable>();
		
		try {
			// ADD CRITERIA IF IT IS SELECTED
			ArrayList<String> selectedFunctions = new ArrayList<String>();
			ArrayList<String> selectedSectors = new ArrayList<String>();
			ArrayList<String> selectedLocations = new ArrayList<String>();
			
		    final SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	
		    // Each criteria list is a JSON array of strings stored under "criteria_" plus a
		    // keyword; a missing entry leaves that list empty.
		    if (settings.getString("criteria_"+Utils.FUNCTIONS_KEYWORD, null) != null) {
		    	final Gson gson = new Gson();
				final Type typeToken = new TypeToken<List<String>>(){}.getType();
				final List<String> temporaryItems = gson.fromJson(settings.getString("criteria_"+Utils.FUNCTIONS_KEYWORD, null), typeToken);    
				selectedFunctions.addAll(temporaryItems);
		    }
			
		    if (settings.getString("criteria_"+Utils.SECTORS_KEYWORD, null) != null) {
		    	final Gson gson = new Gson();
				final Type typeToken = new TypeToken<List<String>>(){}.getType();
				final List<String> temporaryItems = gson.fromJson(settings.getString("criteria_"+Utils.SECTORS_KEYWORD, null), typeToken);    
				selectedSectors.addAll(temporaryItems);
		    }
			
		    if (settings.getString("criteria_"+Utils.LOCATIONS_KEYWORD, null) != null) {
		    	final Gson gson = new Gson();
				final Type typeToken = new TypeToken<List<String>>(){}.getType();
				final List<String> temporaryItems = gson.fromJson(settings.getString("criteria_"+Utils.LOCATIONS_KEYWORD, null), typeToken);    
				selectedLocations.addAll(temporaryItems);
		    }
		    
			final RequestHandler request = new RequestHandler();
			final JSONObject requestParameters = new JSONObject();
			// The top level carries the type as a string and sf as 0, while the nested search
			// object repeats the type as a number next to the keyword.
			requestParameters.put("type", String.valueOf(Utils.TYPE_RECRUTMENT_AGENCY));
			requestParameters.put("sf", 0);
			
			// SEARCH ITEMS
			final JSONObject search = new JSONObject();
			search.put("type", Utils.TYPE_RECRUTMENT_AGENCY);
			search.put("kw", input);
			
			// Each criteria array is added only when non-empty, so an unused criterion sends no
			// key at all instead of an empty array.
			if (selectedFunctions.size() > 0) {
				final JSONArray functions = new JSONArray();
				for (String function : selectedFunctions) {
					functions.put(function);
				}
				search.put("posts", functions);
			}

			if (selectedLocations.size() > 0) {
				final JSONArray locations = new JSONArray();
				for (String location : selectedLocations) {
					locations.put(location);
				}
				search.put("loc", locations);
			}

			if (selectedSectors.size() > 0) {
				final JSONArray sectors = new JSONArray();
				for (String sector : selectedSectors) {
					sectors.put(sector);
				}
				search.put("sectors", sectors);
			}

			requestParameters.put("search", search);
			requestParameters.put("ps", numberPerPage);
			
			// On an error response nothing is added, and moreDataIsAvailable keeps its previous
			// value.
			ResponseDescription response = request.request(activity, "getSearchedContent", requestParameters);
			if (!response.error) {
				final JSONArray searchedItems = response.page.getJSONArray("items");

				// With numberPerPage at 10, a page of exactly 10 items sets the flag true, and 9
				// or fewer set it false.
				moreDataIsAvailable = (searchedItems.length() == numberPerPage);
				
				for (int i = 0; i < searchedItems.length(); i++) {
					final JSONObject searchedItem = searchedItems.getJSONObject(i);
					
					// Only entries whose "type" equals the agency type become rows. Other entries
					// are skipped but still count toward the length compared above. A missing
					// "type" throws JSONException, which the outer catch reports.
					if (searchedItem.getInt("type") == Utils.TYPE_RECRUTMENT_AGENCY) {
						RecruitmentAgencyItemDescription agency = new RecruitmentAgencyItemDescription();
						agency.initWithJSONObject(searchedItem);
						
						data.add(agency);
					}
				}
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
			Crashlytics.logException(exception);
		}
		// Runs after the try, so the target list ends up holding exactly what was collected,
		// possibly nothing.
		items.clear();
		items.addAll(data);
	}
}
