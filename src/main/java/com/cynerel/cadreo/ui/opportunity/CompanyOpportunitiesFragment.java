/*
 * Shows a paged list of one company's opportunities and opens an opportunity's detail fragment
 * when a row is tapped. The company comes from the fragment arguments; onCreateView builds the
 * list with a hidden footer, and onActivityCreated attaches the adapter and the scroll and click
 * listeners, then starts the first load. Each SearchedContentTask asks the server for up to
 * numberPerPage items, starting at the adapter's current size. It gathers the parsed items in the
 * shared temporaryItems list and appends them to the adapter on the UI thread. A full page sets
 * moreDataIsAvailable, which lets the next scroll to the end of the list start another load and
 * keeps the footer visible.
 */
package com.cynerel.cadreo.ui.opportunity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.CompanyDescription;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.adapter.OpportunitiesAdapter;
import com.cynerel.cadreo.ui.listener.AEndlessScrollListener;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyOpportunitiesFragment extends ACustomFragment {
	
	/**
	 * Set from the fragment arguments in onCreate; its id filters every search request and its
	 * name becomes the fragment title.
	 */
	CompanyDescription company = null;
	Boolean requestInProgress = false;
	/**
	 * Page size sent as "ps", and also the test for more pages: only a response of exactly this
	 * many items counts as a full page.
	 */
	Integer numberPerPage = 10;
	/**
	 * Starts false and becomes true only after a full page arrives, so no load triggered by
	 * scrolling can run before the first response.
	 */
	Boolean moreDataIsAvailable = false;
	
	View view = null;
	
	View footerView = null;
	ListView list = null;
	OpportunitiesAdapter adapter = null;
	/**
	 * Staging list shared by the load tasks: cleared in onPreExecute, filled while parsing, then
	 * copied into the adapter, with each of these steps on the UI thread.
	 */
	ArrayList<ItemDescription> temporaryItems = new ArrayList<ItemDescription>();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a fixed entry before the superclass saves its state, so the saved bundle always
		// holds at least this key.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Requires arguments carrying a "company" parcelable; without them, getArguments() or
	    // company.name throws here.
	    company = (CompanyDescription) getArguments().getParcelable("company");
	    fragmentTitle = company.name;
	}
	
	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.company_opportunities_fragment, parent, false);
		
		list = (ListView) view.findViewById(R.id.list);
		// Over-scroll mode is only available from Gingerbread on, hence the version check and the
		// NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		footerView = inflater.inflate(R.layout.list_footer, null);
		footerView.setVisibility(View.GONE);
		// The footer is added with no data and as not selectable, so tapping it does not produce
		// an item click.
		list.addFooterView(footerView, null, false);
		
		return view;	 
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // The page number passed by the listener is ignored; the task computes its offset from the
	    // adapter's size instead.
	    list.setOnScrollListener(new AEndlessScrollListener() {
	        @Override
	        public void onLoadMore(final int page, final int totalItemsCount) {
	            if (moreDataIsAvailable) new SearchedContentTask(false).execute();
	        }
	    });
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The click can arrive while the fragment is detached; without an activity there
				// is no fragment manager to use.
				if (getActivity() != null) {
					ItemDescription item = adapter.getItem(position);
					
					OpportunityFragment fragment = new OpportunityFragment();
			        
			        Bundle bundle = new Bundle();
			        bundle.putParcelable("opportunity", item);
			        fragment.setArguments(bundle);
			        
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					// Using add rather than replace keeps this list underneath the new fragment,
					// and the back stack entry lets Back return to it.
					fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
				}
			}
		});
	    
	    // The adapter must exist before the first task runs, because doInBackground reads its item
	    // count as the start offset.
	    adapter = new OpportunitiesAdapter(getActivity());
		list.setAdapter(adapter);	
		
		new SearchedContentTask(true).execute();
	}
	
	private class SearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {

		Boolean displayLoading = true;
		
		public SearchedContentTask(Boolean showLoading) {
			super();
			displayLoading = showLoading;
		}
		
		@Override
		protected void onPreExecute() {
			if (displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if (activity != null) activity.showLoadingDialog();
			}
			// Clearing here drops items staged by an earlier task, so onPostExecute appends only
			// this page's results.
			temporaryItems.clear();
			requestInProgress = true;
		}

		@Override
		protected ResponseDescription doInBackground(String... params) {
			
			ResponseDescription response = null;
			
			try {
				RequestHandler httpHandler = new RequestHandler();
				
				JSONObject request = new JSONObject();
				request.put("type", String.valueOf(Utils.TYPE_OPPORTUNITY));
				// The start offset is the number of items already shown; for example, after two
				// full pages of 10, "sf" is 20.
				request.put("sf", adapter.items.size());
				
				JSONObject search = new JSONObject();
				search.put("coid", company.id);
				request.put("search", search);
				
				request.put("ps", numberPerPage);
				// Any failure while building or sending the request is logged and leaves response
				// null.
				response = httpHandler.request(getActivity(), "getSearchedContent", request);			
			} catch (Exception exception) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(exception);
				exception.printStackTrace();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseDescription response) {
			
			Boolean mustDisplayFooterView = false;
			
			try {
				// A null response throws here and is handled by the catch below, so no new items
				// are added and the footer ends up hidden.
				if (!response.error) {
					JSONArray items = response.page.getJSONArray("items");
					// With numberPerPage at 10, a response of 10 items means another page may
					// exist and the footer stays visible; 7 items ends paging and hides the
					// footer.
					if (items.length() == numberPerPage) {
						moreDataIsAvailable = true;
						mustDisplayFooterView = true;
					} else {
						moreDataIsAvailable = false;
						mustDisplayFooterView = false;
					}
					
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						
						OpportunityItemDescription nomination = new OpportunityItemDescription();
						nomination.initWithJSONObject(item);
						
						temporaryItems.add(nomination);
					}
				} 				
			} catch (Exception exception) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) Crashlytics.logException(exception);
				exception.printStackTrace();
			}
			
			// This runs even after a parsing failure and appends whatever items were parsed before
			// it.
			adapter.items.addAll(temporaryItems);
			adapter.notifyDataSetChanged();
			
			if (displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if (activity != null) activity.hideLoadingDialog();
			}
			if (mustDisplayFooterView) {
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}
			// Cleared only here, after the adapter and footer are updated.
			requestInProgress = false;
		}
	}
}
