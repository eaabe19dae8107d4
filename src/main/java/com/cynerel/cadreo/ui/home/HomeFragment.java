package com.cynerel.cadreo.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.ui.adapter.HomeAdapter;
import com.cynerel.cadreo.ui.listener.AEndlessScrollListener;
import com.cynerel.cadreo.ui.news.NewsDetailFragment;
import com.cynerel.cadreo.ui.nomination.NominationFragment;
import com.cynerel.cadreo.ui.nomination.NominationsFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunitiesFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunityFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgenciesFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen showing three header counts, the headline items, and an endlessly scrolling list
 * filtered by the function and sector criteria stored in the "Preferences" shared preferences.
 */
public class HomeFragment extends ACustomFragment {

	// Data management
	Boolean requestInProgress = false;
	Integer numberPerPage = 10;
	Boolean moreDataIsAvailable = false;
	Integer currentDataOffset = 0;
	/**
	 * The last header text shown, carried across pages. A header is enabled only when an item's
	 * header text differs from the item before it.
	 */
	String lastHeader = null;

	// A reference to the view layout
	View view = null;

	// A reference to the progress footer
	View footerView = null;

	// A reference to the headers
	RelativeLayout headerOpportunities = null;
	TextView headerOpportunitiesNumber = null;
	TextView headerOpportunitiesText = null;
	RelativeLayout headerNominations = null;
	TextView headerNominationsNumber = null;
	TextView headerNominationsText = null;
	RelativeLayout headerCabinets = null;
	TextView headerCabinetsNumber = null;
	TextView headerCabinetsText = null;

	// A reference to the list refresh
	SwipeRefreshLayout listRefresh = null;

	// A reference to the list
	ListView list = null;

	// A reference to the adapter
	HomeAdapter adapter = null;

	// The array of used for temporary storage
	ArrayList<ItemDescription> temporaryItems = new ArrayList<ItemDescription>();

	// Variable for the headlines
	public NewsItemDescription headlinesNews;
	public NominationItemDescription headlinesNomination;
	public OpportunityItemDescription headlinesOpportunity;

	// References to the bottom
	RelativeLayout footerFunctions = null;
	TextView footerFunctionsText = null;
	TextView footerFunctionsBadge = null;
	RelativeLayout footerSectors = null;
	TextView footerSectorsText = null;
	TextView footerSectorsBadge = null;

	// Our criterias
	public ArrayList<String> selectedFunctions = new ArrayList<String>();
	public ArrayList<String> selectedSectors = new ArrayList<String>();

	// Used to check if criterias have been updated
	Boolean criteriasWereUpdated = false;
	/**
	 * Only raises a flag. The criteria are reloaded and the list purged in onResume, once the
	 * fragment is visible again.
	 */
	BroadcastReceiver updatedCriteriasReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			criteriasWereUpdated = true;
		}
	};

	public HomeFragment() {
		// Set the Google Analytics tracking path for this fragment
		googleAnalyticsTracking = "/";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Workaround for bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view
		view = inflater.inflate(R.layout.home_fragment, container, false);

		// Set the references to our interface object
		headerOpportunities = (RelativeLayout) view.findViewById(R.id.header_opportunities);
		headerOpportunities.setVisibility(View.INVISIBLE);
		headerOpportunitiesNumber = (TextView) view.findViewById(R.id.header_opportunities_number);
		headerOpportunitiesText = (TextView) view.findViewById(R.id.header_opportunities_text);
		headerNominations = (RelativeLayout) view.findViewById(R.id.header_nominations);
		headerNominations.setVisibility(View.INVISIBLE);
		headerNominationsNumber = (TextView) view.findViewById(R.id.header_nominations_number);
		headerNominationsText = (TextView) view.findViewById(R.id.header_nominations_text);
		headerCabinets = (RelativeLayout) view.findViewById(R.id.header_cabinets);
		headerCabinets.setVisibility(View.INVISIBLE);
		headerCabinetsNumber = (TextView) view.findViewById(R.id.header_cabinets_number);
		headerCabinetsText = (TextView) view.findViewById(R.id.header_cabinets_text);

		// Set the references to our interface object
		listRefresh = (SwipeRefreshLayout) view.findViewById(R.id.list_refresh);

		// Sets the list refresh colors
		listRefresh.setColorSchemeColors(
				Color.parseColor("#DDDDDD"), Color.parseColor("#959595"), Color.parseColor("#333333"), Color.parseColor("#A0183C"));

		// Sets the refresh listener
		listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner already shows progress, so no loading dialog is shown. The
				// list is still cleared.
				new ExtractFromSearchedContentTask(false, true).execute();
			}
		});	

		// Set the references to our interface object
		list = (ListView) view.findViewById(R.id.list);

		// setOverScrollMode exists only from API 9, hence the NewApi suppression above.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}

		// Set the references to our interface object
		footerView = inflater.inflate(R.layout.list_footer, null);
		footerView.setVisibility(View.GONE);
		list.addFooterView(footerView, null, false);

		// Set the references to our interface object
		footerFunctions = (RelativeLayout)view.findViewById(R.id.footer_functions);
		footerFunctionsText = (TextView)view.findViewById(R.id.functions_text);
		footerFunctionsBadge = (TextView)view.findViewById(R.id.functions_badge);
		footerSectors = (RelativeLayout)view.findViewById(R.id.footer_sectors);
		footerSectorsText = (TextView)view.findViewById(R.id.sectors_text);
		footerSectorsBadge = (TextView)view.findViewById(R.id.sectors_badge);

		// Return the created view
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Recover our criterias
		if(criteriasWereUpdated) {
			criteriasWereUpdated = false;

			ACustomActivity activity = (ACustomActivity) getActivity();
			if(activity != null) {
				// Reload shared preferences from memory
				SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

				// Load the functions
				if(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
					// Get an array from the serialized data
					Gson gson = new Gson();
					Type typeToken = new TypeToken<List<String>>(){}.getType();
					List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeToken);

					// Set the functions
					selectedFunctions.clear();
					selectedFunctions.addAll(temporaryItems);
				}

				// Load the sectors
				if(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
					// Get an array from the serialized data
					Gson gson = new Gson();
					Type typeToken = new TypeToken<List<String>>(){}.getType();
					List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeToken);

					// Set the sectors
					selectedSectors.clear();
					selectedSectors.addAll(temporaryItems);
				}

				// Set the correct button upper bar
				if(selectedFunctions.size() > 0) {
					footerFunctionsBadge.setVisibility(View.VISIBLE);
					footerFunctionsBadge.setText(String.valueOf(selectedFunctions.size()));
				} else {
					footerFunctionsBadge.setVisibility(View.GONE);
				}

				// Set the correct button upper bar
				if(selectedSectors.size() > 0) {
					footerSectorsBadge.setVisibility(View.VISIBLE);
					footerSectorsBadge.setText(String.valueOf(selectedSectors.size()));
				} else {
					footerSectorsBadge.setVisibility(View.GONE);
				}

				// Execute the task with the purge mode ON
				new ExtractFromSearchedContentTask(true, true).execute();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Sets the on click listener
		headerOpportunities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getActivity() != null) {
					// Create the fragment
					OpportunitiesFragment fragment = new OpportunitiesFragment();

					// Do our transaction to change fragment
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().add(R.id.content_frame, fragment)
					.addToBackStack(null).commit();
				}
			}
		});

		// Sets the on click listener
		headerNominations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getActivity() != null) {
					// Create the fragment
					NominationsFragment fragment = new NominationsFragment();

					// Do our transaction to change fragment
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().add(R.id.content_frame, fragment)
					.addToBackStack(null).commit();
				}
			}
		});

		// Sets the on click listener
		headerCabinets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getActivity() != null) {
					// Create the fragment
					RecruitmentAgenciesFragment fragment = new RecruitmentAgenciesFragment();

					// Do our transaction to change fragment
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().add(R.id.content_frame, fragment)
					.addToBackStack(null).commit();
				}
			}
		});

		// Set the font of our buttons
		headerOpportunitiesNumber.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		headerOpportunitiesNumber.setPaintFlags(headerOpportunitiesNumber.getPaintFlags() 
				| Paint.SUBPIXEL_TEXT_FLAG);
		headerOpportunitiesText.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		headerOpportunitiesText.setPaintFlags(headerOpportunitiesText.getPaintFlags() 
				| Paint.SUBPIXEL_TEXT_FLAG);
		headerNominationsNumber.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		headerNominationsNumber.setPaintFlags(headerNominationsNumber.getPaintFlags() 
				| Paint.SUBPIXEL_TEXT_FLAG);
		headerNominationsText.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		headerNominationsText.setPaintFlags(headerNominationsText.getPaintFlags() 
				| Paint.SUBPIXEL_TEXT_FLAG);
		headerCabinetsNumber.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		headerCabinetsNumber.setPaintFlags(headerCabinetsNumber.getPaintFlags() 
				| Paint.SUBPIXEL_TEXT_FLAG);
		headerCabinetsText.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		headerCabinetsText.setPaintFlags(headerCabinetsText.getPaintFlags() 
				| Paint.SUBPIXEL_TEXT_FLAG);

		//Set the on scroll listener
		list.setOnScrollListener(new AEndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// requestInProgress is set in onPreExecute on the UI thread. A second scroll event
				// therefore cannot start an overlapping page load. moreDataIsAvailable is false
				// until a full page has been received.
				if(!requestInProgress && moreDataIsAvailable) {
					// displayLoading false makes the request use currentDataOffset, and clear
					// false appends to the existing items.
					new SearchedContentTask(false, false).execute();
				}
			}
		});

		// Set the onListItemListener
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(getActivity() != null) {
					// Retrieve the itemView
					ItemDescription item = adapter.getItem(position);

					if(item instanceof OpportunityItemDescription) {
						// Create the fragment
						OpportunityFragment fragment = new OpportunityFragment();
						Bundle bundle = new Bundle();
						bundle.putParcelable("opportunity", item);
						fragment.setArguments(bundle);

						// Do our transaction to change fragment
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						fragmentManager.beginTransaction().add(R.id.content_frame, fragment)
						.addToBackStack(null).commit();
					} else if(item instanceof NominationItemDescription) {
						// Create the fragment
						NominationFragment fragment = new NominationFragment();
						Bundle bundle = new Bundle();
						bundle.putParcelable("nomination", item);
						fragment.setArguments(bundle);

						// Do our transaction to change fragment
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						fragmentManager.beginTransaction().add(R.id.content_frame, fragment)
						.addToBackStack(null).commit();
					} else if(item instanceof NewsItemDescription) {
						// Create the fragment
						NewsDetailFragment fragment = NewsDetailFragment.newFragment((NewsItemDescription)item);

						// Do our transaction to change fragment
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						fragmentManager.beginTransaction().add(R.id.content_frame, fragment)
						.addToBackStack(null).commit();
					}
				}
			}
		});

		// Initialize the adapter
		adapter = new HomeAdapter(getActivity());

		// Attach the adapter
		list.setAdapter(adapter);

		// Recover our criterias
		ACustomActivity activity = (ACustomActivity) getActivity();
		if(activity != null) {
			// Reload shared preferences from memory
			SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

			// Load the functions
			if(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
				// Get an array from the serialized data
				Gson gson = new Gson();
				Type typeToken = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeToken);

				// Set the functions
				selectedFunctions.addAll(temporaryItems);
			}

			// Load the sectors
			if(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
				// Get an array from the serialized data
				Gson gson = new Gson();
				Type typeToken = new TypeToken<List<String>>(){}.getType();
				List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeToken);

				// Set the sectors
				selectedSectors.addAll(temporaryItems);
			}
		}

		// Sets the listener launching the functions picker
		footerFunctions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Launch the picker for this criteria
				Intent i = new Intent(getActivity(), PickerActivity.class);
				i.putExtra("type", Utils.FUNCTIONS_KEYWORD);
				i.putExtra("title", getResources().getString(R.string.criteria_functions));
				// The shared request code 666 is what onActivityResult checks.
				startActivityForResult(i, 666);
			}
		});

		// Set the font of our buttons
		footerFunctionsText.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerFunctionsText.setPaintFlags(footerFunctionsText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		footerFunctionsBadge.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerFunctionsBadge.setPaintFlags(footerFunctionsBadge.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		// Set the correct button upper bar
		if(selectedFunctions.size() > 0) {
			footerFunctionsBadge.setVisibility(View.VISIBLE);
			footerFunctionsBadge.setText(String.valueOf(selectedFunctions.size()));
		} else {
			footerFunctionsBadge.setVisibility(View.GONE);
		}

		// Sets the listener launching the sectors picker
		footerSectors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Launch the picker for this criteria
				Intent i = new Intent(getActivity(), PickerActivity.class);
				i.putExtra("type", Utils.SECTORS_KEYWORD);
				i.putExtra("title", getResources().getString(R.string.criteria_sectors));
				startActivityForResult(i, 666);
			}
		});

		// Set the font of our buttons
		footerSectorsText.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerSectorsText.setPaintFlags(footerSectorsText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		footerSectorsBadge.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerSectorsBadge.setPaintFlags(footerSectorsBadge.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		footerSectorsBadge.setVisibility(View.GONE);

		// Set the correct button upper bar
		if(selectedSectors.size() > 0) {
			footerSectorsBadge.setVisibility(View.VISIBLE);
			footerSectorsBadge.setText(String.valueOf(selectedSectors.size()));
		} else {
			footerSectorsBadge.setVisibility(View.GONE);
		}

		// Register as a listener for changing functions or sectors
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatedCriteriasReceiver, new IntentFilter("CriteriasUpdated"));

		// Execute the task with the purge mode ON
		new ExtractFromSearchedContentTask(true, true).execute();
	}

	@Override
	public void onDestroy() {
		// Unregister our activity as a listener
		if(getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatedCriteriasReceiver);
		}			

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check for the correct requestCode and that the result was positive
		if (requestCode == 666) {
			if(resultCode == Activity.RESULT_OK) {
				// We just modified our criterias, reset data info
				moreDataIsAvailable = false;

				// Recover our criterias
				ACustomActivity activity = (ACustomActivity) getActivity();
				if(activity != null) {
					// Reload shared preferences from memory
					SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

					// Load the functions
					if(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
						// Get an array from the serialized data
						Gson gson = new Gson();
						Type typeToken = new TypeToken<List<String>>(){}.getType();
						List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeToken);

						// Set the functions
						selectedFunctions.clear();
						selectedFunctions.addAll(temporaryItems);
					}

					// Load the sectors
					if(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
						// Get an array from the serialized data
						Gson gson = new Gson();
						Type typeToken = new TypeToken<List<String>>(){}.getType();
						List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeToken);

						// Set the sectors
						selectedSectors.clear();
						selectedSectors.addAll(temporaryItems);
					}
				}

				// Set the correct button upper bar
				if(selectedFunctions.size() > 0) {
					footerFunctionsBadge.setVisibility(View.VISIBLE);
					footerFunctionsBadge.setText(String.valueOf(selectedFunctions.size()));
				} else {
					footerFunctionsBadge.setVisibility(View.GONE);
				}

				// Set the correct button upper bar
				if(selectedSectors.size() > 0) {
					footerSectorsBadge.setVisibility(View.VISIBLE);
					footerSectorsBadge.setText(String.valueOf(selectedSectors.size()));
				} else {
					footerSectorsBadge.setVisibility(View.GONE);
				}

				// Execute the task with the purge mode ON
				new ExtractFromSearchedContentTask(true, true).execute();
			}
		}
	}

	/**
	 * Fetches the header counts and at most one headline per type ("nb" 1), then always chains a
	 * SearchedContentTask for the list itself. The page size here is the fixed value 10, not
	 * numberPerPage.
	 */
	private class ExtractFromSearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> 
	{
		Boolean displayLoading = true;
		Boolean clearItems = true;

		public ExtractFromSearchedContentTask(Boolean loading, Boolean clear) {
			super();
			// Sets our loading display boolean
			displayLoading = loading;

			// Sets our boolean to clear the items
			clearItems = clear;
		}

		@Override
		protected void onPreExecute() {
			// Start the loading animation if needed
			if(displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if(activity != null) {
					activity.showLoadingDialog();
				}
			}	
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription response = null;

			try {
				// Initialize a new request handler
				RequestHandler request = new RequestHandler();

				// Set the parameters
				JSONObject message = new JSONObject();
				message.put("nb", 1);

				// Initialize the search
				JSONObject search = new JSONObject();
				// Here the type goes inside the search object, while SearchedContentTask puts it
				// at the top level of the message.
				search.put("type", Utils.TYPE_ALL);

				// Initialize the array of functions which might be empty
				if(selectedFunctions.size() > 0) {
					JSONArray postJSONArray = new JSONArray();
					for(String selectedFunction : selectedFunctions) {
						postJSONArray.put(selectedFunction);
					}
					search.put("posts", postJSONArray);
				}

				// Initialize the array of sectors which might be empty
				if(selectedSectors.size() > 0) {
					JSONArray sectorsJSONArray = new JSONArray();
					for(String selectedSector : selectedSectors) {
						sectorsJSONArray.put(selectedSector);
					}
					search.put("sectors", sectorsJSONArray);
				}

				// Add the search to the message
				message.put("search", search);

				// Sets the parameters
				message.put("ps", 10);

				// Do request
				response = request.request(getActivity(), "getExtractFromSearchedContent", message);
			} catch (Exception e) {
				// Send a report to Crashlytics
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}

				// Print the exception
				e.printStackTrace();
			}

			// The response is null when the request threw. onPostExecute has to cope with that.
			return response;
		}

		@Override
		protected void onPostExecute(ResponseDescription result) {
			// Retrieve the headlines & reference_id
			try {
				// A null result (the background request threw) raises here and is caught below.
				// The counts and previous headlines then stay as they were, and the page task
				// below still runs.
				if(!result.error) {
					// Sets the text
					headerOpportunitiesNumber.setText(result.numberOfOpportunities + "");
					headerNominationsNumber.setText(result.numberOfNominations + "");
					headerCabinetsNumber.setText(result.numberOfCabinets + "");

					// Reset the data
					currentDataOffset = 0;
					headlinesOpportunity = null;
					headlinesNomination = null;
					headlinesNews = null;
					// Only the first headline present gets a section header, checked in the order
					// opportunity, nomination, news. This matches the order in which they are
					// inserted into the list.
					Boolean headerWasSet = false;

					if(result.opportunity != null) {
						headlinesOpportunity = result.opportunity;
						headlinesOpportunity.setHeadline(true);
						if(!headerWasSet) {
							headerWasSet = true;
							headlinesOpportunity.setHeaderEnabled(true);
						}
					}

					if(result.nomination != null) {
						headlinesNomination = result.nomination;
						headlinesNomination.setHeadline(true);
						if(!headerWasSet) {
							headerWasSet = true;
							headlinesNomination.setHeaderEnabled(true);
						}
					}

					if(result.news != null) {
						headlinesNews = result.news;
						headlinesNews.setHeadline(true);
						if(!headerWasSet) {
							headerWasSet = true;
							headlinesNews.setHeaderEnabled(true);
						}
					}
				}
			} catch(Exception e) {
				// Send a report to Crashlytics
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}

				e.printStackTrace();
			}

			// Remove the loading circle
			if(displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if(activity != null) {
					activity.hideLoadingDialog();
				}
			}

			// Launch our task for searching within all the cadreo information
			new SearchedContentTask(displayLoading, clearItems).execute();
		}
	}

	private class SearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> 
	{
		Boolean displayLoading = true;
		Boolean clearItems = false;

		public SearchedContentTask(Boolean loading, Boolean clear) {
			super();
			// Sets our loading display boolean
			displayLoading = loading;

			// Sets our boolean to clear the items
			clearItems = clear;
		}

		@Override
		protected void onPreExecute() {
			// Start the loading animation if needed
			if(displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if(activity != null) {
					activity.showLoadingDialog();
				}
			}

			// Cleanup the array of temporary items
			temporaryItems.clear();

			// Update our semaphore
			requestInProgress = true;
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			ResponseDescription response = null;

			try {
				// Initialize a new request handler
				RequestHandler request = new RequestHandler();

				// Set the parameters
				JSONObject message = new JSONObject();

				// Set the search type
				message.put("type", Utils.TYPE_ALL);

				// Set the parameters
				if(displayLoading || clearItems) {
					message.put("sf", 0);
				} else {
					// sf is 0 whenever the list is replaced, that is, on a purge or a swipe
					// refresh. Only the endless scroll uses the tracked offset.
					message.put("sf", currentDataOffset);
				}

				// Initialize the search
				JSONObject search = new JSONObject();

				// Initialize the array of functions which might be empty
				if(selectedFunctions.size() > 0) {
					JSONArray postJSONArray = new JSONArray();
					for(String selectedFunction : selectedFunctions) {
						postJSONArray.put(selectedFunction);
					}
					search.put("posts", postJSONArray);
				}

				// Initialize the array of sectors which might be empty
				if(selectedSectors.size() > 0) {
					JSONArray sectorsJSONArray = new JSONArray();
					for(String selectedSector : selectedSectors) {
						sectorsJSONArray.put(selectedSector);
					}
					search.put("sectors", sectorsJSONArray);
				}

				// Add the search to the message
				message.put("search", search);

				// Sets the parameters
				message.put("ps", numberPerPage);

				// Do request
				response = request.request(getActivity(), "getSearchedContent", message);
			} catch (Exception e) {
				// Send a report to Crashlytics
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}

				// Print the exception
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(ResponseDescription result) {
			Boolean mustDisplayFooterView = false;
			// Another page may have finished since onPreExecute, so only this one's items are kept.
			temporaryItems.clear();
			try {
				// Check that there is no error
				if(!result.error) {
					// A replaced list starts its paging and its date headers again
					if(clearItems) {
						currentDataOffset = 0;
						lastHeader = null;
					}

					// Retrieve the result array
					JSONArray array = result.page.getJSONArray("items");

					// Check if we have more data to retrieve
					if(array.length() == numberPerPage) {
						moreDataIsAvailable = true;
						currentDataOffset += numberPerPage;
						mustDisplayFooterView = true;
					} else {
						moreDataIsAvailable = false;
						mustDisplayFooterView = false;
					} 

					// Iterate through all the items available
					for(Integer i=0; i<array.length(); i++) {
						JSONObject act = array.getJSONObject(i);

						// Check which type it is
						if(act.getInt("type") == Utils.TYPE_OPPORTUNITY) {
							// Process an opportunity
							OpportunityItemDescription item = new OpportunityItemDescription();
							item.initWithJSONObject(act);

							// Check this is not the headline oppportunity
							if(headlinesOpportunity == null || !headlinesOpportunity.id.equals(item.id)) {
								// Check that we are not displaying the same header
								if(lastHeader == null || !lastHeader.equals(item.getHeaderText())) {
									// Sets the last header, with notification to use our new header
									lastHeader = item.getHeaderText();
									item.setHeaderEnabled(true);
								} else {
									// Disable the header for this one
									item.setHeaderEnabled(false);
								}

								// Add the item
								temporaryItems.add(item);
							}
						} else if(act.getInt("type") == Utils.TYPE_NOMINATION) {
							// Process an nomination
							NominationItemDescription item = new NominationItemDescription();
							item.initWithJSONObject(act);

							// Check that we are not opening the headline nomination item
							if(headlinesNomination == null || !headlinesNomination.id.equals(item.id)) {
								// Check that we are not displaying the same header
								if(lastHeader == null || !lastHeader.equals(item.getHeaderText())) {
									// Sets the last header, with notification to use our new header
									lastHeader = item.getHeaderText();
									item.setHeaderEnabled(true);
								} else {
									// Disable the header for this one
									item.setHeaderEnabled(false);
								}

								// Add the item
								item.initWithJSONObject(act);
								temporaryItems.add(item);
							}
						} else if(act.getInt("type") == Utils.TYPE_RECRUTMENT_AGENCY) {
							// Recruitment agencies are not listed here
						} else if(act.getInt("type") == Utils.TYPE_NEWS) {
							// Process a news item
							NewsItemDescription item = new NewsItemDescription();
							item.initWithJSONObject(act);

							// Check that we are not opening the headline news item
							if(headlinesNews == null || !headlinesNews.id.equals(item.id)) {
								// Check that we are not displaying the same header
								if(lastHeader == null || !lastHeader.equals(item.getHeaderText())) {
									// Sets the last header, with notification to use our new header
									lastHeader = item.getHeaderText();
									item.setHeaderEnabled(true);
								} else {
									// Disable the header for this one
									item.setHeaderEnabled(false);
								}

								// Add the item
								temporaryItems.add(item);
							}
						}
					}
				} 
			} catch(Exception e) {
				// Send a report to Crashlytics
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}

				e.printStackTrace();
			}

			// Remove eventual items, unless the request failed: the list shown then stays
			if(clearItems && result != null && !result.error) {
				adapter.items.clear();
			}

			// Insert our items to the adapter
			if(adapter.items.size() == 0) {
				if(headlinesOpportunity != null) {
					adapter.items.add(headlinesOpportunity);
				}
				if(headlinesNomination != null) {
					adapter.items.add(headlinesNomination);
				}
				if(headlinesNews != null) {
					adapter.items.add(headlinesNews);
				}
			}
			adapter.items.addAll(temporaryItems);
			adapter.notifyDataSetChanged();

			// Stop the refreshing animation
			listRefresh.setRefreshing(false);

			// Sets the visibility of the header
			headerOpportunities.setVisibility(View.VISIBLE);
			headerNominations.setVisibility(View.VISIBLE);
			headerCabinets.setVisibility(View.VISIBLE);

			// Remove the loading circle
			if(displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if(activity != null) {
					activity.hideLoadingDialog();
				}
			}

			// Check if we must display the footer view
			if(mustDisplayFooterView) {
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}

			// Update our semaphore
			requestInProgress = false;
		}
	}
}
