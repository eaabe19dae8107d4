/*
 * Shows one alert's search results as a paged list with swipe-to-refresh, under three header rows
 * that show per-category counts and open full lists. Loading runs in two chained AsyncTasks.
 * ExtractFromSearchedContentTask fetches the counts and up to three headline items, then always
 * starts SearchedContentTask. That task fetches one page of results and appends it to the adapter,
 * placing the headlines first whenever the list is empty. Scrolling to the end starts more
 * SearchedContentTasks at currentDataOffset, but only while no request is running and the last
 * page was full. The tasks and listeners share the fragment's fields and update views only in
 * onPreExecute and onPostExecute.
 */
package com.cynerel.cadreo.ui.alert;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.AlertDescription;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.adapter.AlertDetailAdapter;
import com.cynerel.cadreo.ui.listener.AEndlessScrollListener;
import com.cynerel.cadreo.ui.nomination.NominationFragment;
import com.cynerel.cadreo.ui.nomination.NominationsFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunitiesFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunityFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgenciesFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertDetailFragment extends ACustomFragment implements AdapterView.OnItemClickListener {
	
	// UI
	@Bind(R.id.header_opportunities) RelativeLayout headerOpportunities;
	@Bind(R.id.header_opportunities_number) TextView headerOpportunitiesNumber;
	@Bind(R.id.header_nominations) RelativeLayout headerNominations;
	@Bind(R.id.header_nominations_number) TextView headerNominationsNumber;
	@Bind(R.id.header_cabinets) RelativeLayout headerCabinets;
	@Bind(R.id.header_cabinets_number) TextView headerCabinetsNumber;
	@Bind(R.id.list) ListView list;
	@Bind(R.id.list_refresh) SwipeRefreshLayout listRefresh;
	/**
	 * Inflated in onCreateView. It is visible only after a page came back full, that is, while
	 * another page may still load.
	 */
	View footerView = null;
	
	// DATA
	AlertDescription alert = null;
	// network
	Boolean requestInProgress = false;
	/**
	 * Page size. It is sent as ps and compared with the returned item count, and a page of exactly
	 * 10 items marks more data as available.
	 */
	Integer numberPerPage = 10;
	Boolean moreDataIsAvailable = false;
	/**
	 * Start index sent as sf for scroll loads. It advances by numberPerPage after each full page,
	 * e.g. 0, then 10, then 20.
	 */
	Integer currentDataOffset = 0;
	// adapter data
	public OpportunityItemDescription headlinesOpportunity;
	public NominationItemDescription headlinesNomination;
	public NewsItemDescription headlinesNews;
	/**
	 * Header text of the last item kept, carried across pages. A new page shows a header on its
	 * first item only when that item's text differs.
	 */
	String lastHeader = null;
	AlertDetailAdapter adapter = null;
	/**
	 * Items parsed by a SearchedContentTask, which are appended to the adapter in one step.
	 */
	ArrayList<ItemDescription> temporaryItems = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
//        on récupère l'alerte
        alert = getArguments().getParcelable("alert");
        // The arguments must hold an AlertDescription under "alert". Without it alert.name throws
        // here, and both tasks need alert.search.
        fragmentTitleColorIsGreen = true;
        fragmentTitle = alert.name;
	}
	
	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.alert_detail_fragment, container, false);
        // Fills the @Bind fields through the generated binder, so it must run before the views are
        // used below.
        ButterKnife.bind(this, v);

		
//		prévient l'UI que des réponses réseau seront données après
		headerOpportunities.setVisibility(View.INVISIBLE);
		headerNominations.setVisibility(View.INVISIBLE);
		headerCabinets.setVisibility(View.INVISIBLE);
		listRefresh.setColorSchemeColors(
				Color.parseColor("#DDDDDD"),
				Color.parseColor("#959595"),
				Color.parseColor("#333333"),
				Color.parseColor("#A0183C")
	    );
		listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull refresh shows no loading dialog but still replaces the list: extract
				// first, then a page from offset 0.
				new ExtractFromSearchedContentTask(false, true).execute();
			}
		});
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The footer is added here, before the adapter is set in onActivityCreated, an order older
        // ListView versions require. Passing isSelectable false keeps it from acting as a list
        // item.
        footerView = inflater.inflate(R.layout.list_footer, null);
        footerView.setVisibility(View.GONE);
        list.addFooterView(footerView, null, false);

		return v;
	}
	
	@Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        list.setOnScrollListener(new AEndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// page and totalItemsCount are ignored, and the next page comes from
				// currentDataOffset. Because moreDataIsAvailable starts false, nothing loads by
				// scrolling before a first full page arrives.
				if (requestInProgress) {
					return;
				} else if (!moreDataIsAvailable) {
					return;
				}
				// With (false, false) the task shows no dialog and appends to the current list
				// from the stored offset.
				new SearchedContentTask(false, false).execute();
			}
        });
        list.setOnItemClickListener(this);
		adapter = new AlertDetailAdapter(getActivity());
		list.setAdapter(adapter);
		// The first load shows the loading dialog and replaces the list.
		new ExtractFromSearchedContentTask(true, true).execute();
	}
	@Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Headline rows are ordinary adapter items, so tapping one opens its detail too. Taps on
		// news and any other type do nothing.
		ItemDescription item = adapter.getItem(position) ;
		if (item instanceof OpportunityItemDescription) {
			OpportunityFragment fragment = new OpportunityFragment();
	        Bundle b = new Bundle();
	        b.putParcelable("opportunity", item);
	        fragment.setArguments(b);
	        FragmentManager fm = getActivity().getSupportFragmentManager();
	        // add leaves this fragment in place under the new one, so popping the back stack
	        // returns to this view as it was.
	        fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
		} else if (item instanceof NominationItemDescription) {
			NominationFragment fragment = new NominationFragment();
	        Bundle b = new Bundle();
	        b.putParcelable("nomination", item);
	        fragment.setArguments(b);
	        FragmentManager fm = getActivity().getSupportFragmentManager();
	        fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
		}
	}
	
	// HEADER
	@OnClick(R.id.header_opportunities) public void onClickOpportunities() {
		// Opens the full list for this category over this screen, passing no arguments, unlike
		// onItemClick.
		OpportunitiesFragment fragment = new OpportunitiesFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
	}
	@OnClick(R.id.header_nominations) public void onClickNominations() {
		NominationsFragment fragment = new NominationsFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
	}
	@OnClick(R.id.header_cabinets) public void onClickCabinets() {
		RecruitmentAgenciesFragment fragment = new RecruitmentAgenciesFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
	}
	
	// DATA
	private class ExtractFromSearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
		/**
		 * Both flags are passed unchanged to the SearchedContentTask started at the end of
		 * onPostExecute.
		 */
		Boolean displayLoading = true;
		Boolean clearItems = true;
		public ExtractFromSearchedContentTask(Boolean displayLoading, Boolean clearItems) {
			this.displayLoading = displayLoading;
			this.clearItems = clearItems;
		}
		@Override
		protected void onPreExecute() {
	        // le loading dialog
			if (displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if (activity != null) activity.showLoadingDialog();
			}
	    }
	    @Override
	    protected ResponseDescription doInBackground(String... params) {
            ResponseDescription responseDescription = null;
	    	try {
		    	RequestHandler handler = new RequestHandler();
		    	JSONObject dataPost = new JSONObject();
		    	// This request uses fixed nb 1 and ps 10 with the alert's search; numberPerPage is
		    	// not used here.
		    	dataPost.put("nb", 1);
            	dataPost.put("search", alert.search);
            	dataPost.put("ps", 10);
                responseDescription = handler.request(getActivity(), "getExtractFromSearchedContent", dataPost);
	    	} catch (Exception e) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				    Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
			// Returns null on any failure. onPostExecute then throws on responseDescription.error,
			// and its catch leaves the counts and headlines as they were.
			return responseDescription;
	    }
	    @Override
	    protected void onPostExecute(ResponseDescription responseDescription) {
	    	try {
		        if (!responseDescription.error) {
		        	// le header
		        	headerOpportunitiesNumber.setText(String.valueOf(responseDescription.numberOfOpportunities));
		        	headerNominationsNumber.setText(String.valueOf(responseDescription.numberOfNominations));
		        	headerCabinetsNumber.setText(String.valueOf(responseDescription.numberOfCabinets));
		        	// le tableau
		            Boolean firstItem = false;
		            // A new extract restarts paging.
		            currentDataOffset = 0;
		            // Headlines are cleared before being reassigned, so a category missing from
		            // this response no longer shows its previous headline.
		            headlinesOpportunity = null;
		            headlinesNomination = null;
		            headlinesNews = null;
		            // Only the first non-null headline, in the order opportunity, nomination,
		            // news, gets a header; e.g. with no opportunity the nomination carries it.
		            if (responseDescription.opportunity != null) {
		            	headlinesOpportunity = responseDescription.opportunity;
		            	headlinesOpportunity.setHeadline(true);
		            	if (!firstItem) { firstItem = true; headlinesOpportunity.setHeaderEnabled(true); }
		            }
		            if (responseDescription.nomination != null) {
		            	headlinesNomination = responseDescription.nomination;
		            	headlinesNomination.setHeadline(true);
		            	if (!firstItem) { firstItem = true; headlinesNomination.setHeaderEnabled(true); }
		            }
		            if (responseDescription.news != null) {
		            	headlinesNews = responseDescription.news;
		            	headlinesNews.setHeadline(true);
		            	if (!firstItem) { firstItem = true; headlinesNews.setHeaderEnabled(true); }
		            }
		        }
	    	} catch (Exception e) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				    Crashlytics.logException(e);
				}
				e.printStackTrace();
	        }
	    	// le loading dialog
	    	if (displayLoading) {
	    		// The dialog is hidden here and shown again by the next task when displayLoading
	    		// is true. The next task starts even when this one failed.
	    		ACustomActivity activity = (ACustomActivity) getActivity();
				if (activity != null) activity.hideLoadingDialog();
			}
	        
	        // on lance une requête de la deuxième page
	        new SearchedContentTask(displayLoading, clearItems).execute();
	    }
	}
	/**
	 * Loads one page and merges it into the adapter. requestInProgress is true from onPreExecute
	 * until the end of onPostExecute, which blocks scroll loads in between.
	 */
	private class SearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
		Boolean displayLoading = true;
		Boolean clearItems = false;
		public SearchedContentTask(Boolean displayLoading, Boolean clearItems) {
			this.displayLoading = displayLoading;
			this.clearItems = clearItems;
		}
		@Override
		protected void onPreExecute() {
	        // le loading dialog
			if (displayLoading) {
				ACustomActivity activity = (ACustomActivity) getActivity();
				if (activity != null) activity.showLoadingDialog();
			}
			// reset temporary items
			temporaryItems.clear();
			// toggle request in progress flag
			requestInProgress = true;
	    }
	    @Override
	    protected ResponseDescription doInBackground(String... params) {
            ResponseDescription responseDescription = null;
	    	try {
		    	RequestHandler handler = new RequestHandler();
		    	JSONObject dataPost = new JSONObject();
            	dataPost.put("type", Utils.TYPE_ALL);
            	// A load that replaces the list (first load or refresh) starts at 0; scroll loads
            	// use the stored offset.
            	if (displayLoading || clearItems) dataPost.put("sf", 0);
            	else dataPost.put("sf", currentDataOffset);
            	dataPost.put("search", alert.search);
            	dataPost.put("ps", numberPerPage);
                responseDescription = handler.request(getActivity(), "getSearchedContent", dataPost);
	    	} catch (Exception e) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {Crashlytics.logException(e);}
	            e.printStackTrace();
	        }
			// On failure null is returned. onPostExecute then keeps the current list, adds the
			// headlines only if it was empty, and hides the footer.
			return responseDescription;
	    }
	    @Override
	    protected void onPostExecute(ResponseDescription responseDescription) {
	    	Boolean displayFooterView = false;
	    	// Another page may have finished since onPreExecute, so only this one's items are kept.
	    	temporaryItems.clear();
	    	try {
		        if (!responseDescription.error) {
		        	// a replaced list starts its paging and its date headers again
		        	if (clearItems) { currentDataOffset = 0; lastHeader = null; }
			       	// le tableau
		        	JSONArray items = responseDescription.page.getJSONArray("items");
		        	// Example with numberPerPage 10: a page of 10 items sets more available, moves
		        	// the offset from 0 to 10 and shows the footer, while 7 items stop further
		        	// loads. A full page still counts as full even if headline duplicates are
		        	// skipped below and fewer than 10 rows are added.
		        	if (items.length() == numberPerPage) {
			        	moreDataIsAvailable = true;
			        	currentDataOffset += numberPerPage;
			        	displayFooterView = true;
		        	} else {
			        	moreDataIsAvailable = false;
			        	displayFooterView = false;
		        	}
		            for (int i = 0; i < items.length(); i++) {
		            	JSONObject item = items.getJSONObject(i);
		            	// Each branch builds the item, skips it if it matches its type's headline
		            	// by id, and enables its header only when its header text differs from the
		            	// last kept item's. For example, texts A, A, B give header on, off, on.
		            	if (item.getInt("type") == Utils.TYPE_OPPORTUNITY) {
			            	OpportunityItemDescription opportunity = new OpportunityItemDescription();
			            	opportunity.initWithJSONObject(item);
			            	// headline already displayed, not added again
			            	if (headlinesOpportunity != null) if (headlinesOpportunity.id.equals(opportunity.id)) continue;
			            	// header
                            if (lastHeader == null || !lastHeader.equals(opportunity.getHeaderText())) {
				        		lastHeader = opportunity.getHeaderText();
                                opportunity.setHeaderEnabled(true);
				        	} else {
				        		opportunity.setHeaderEnabled(false);
				        	}
	            			temporaryItems.add(opportunity);
		            	} else if (item.getInt("type") == Utils.TYPE_NOMINATION) {
		            		NominationItemDescription nomination = new NominationItemDescription();
			            	nomination.initWithJSONObject(item);
			            	// headline already displayed, not added again
			            	if (headlinesNomination != null) if (headlinesNomination.id.equals(nomination.id)) continue;
		            		// header
                            if (lastHeader == null || !lastHeader.equals(nomination.getHeaderText())) {
				        		lastHeader = nomination.getHeaderText();
                                nomination.setHeaderEnabled(true);
				        	} else {
				        		nomination.setHeaderEnabled(false);
				        	}
			            	nomination.initWithJSONObject(item);
	            			temporaryItems.add(nomination);
		            	} else if (item.getInt("type") != Utils.TYPE_RECRUTMENT_AGENCY
		            			&& item.getInt("type") == Utils.TYPE_NEWS) {
		            		// recruitment agencies are not listed
		            		NewsItemDescription news = new NewsItemDescription();
		            		// Items reach this branch only when their type is TYPE_NEWS and not
		            		// TYPE_RECRUTMENT_AGENCY. Items whose type matches no branch are left
		            		// out of the list.
		            		news.initWithJSONObject(item);
			            	// headline already displayed, not added again
			            	if (headlinesNews != null) if (headlinesNews.id.equals(news.id)) continue;
		            		// header
                            if (lastHeader == null || !lastHeader.equals(news.getHeaderText())) {
                                lastHeader = news.getHeaderText();
                                news.setHeaderEnabled(true);
                            } else {
                                news.setHeaderEnabled(false);
                            }
	                        temporaryItems.add(news);
		            	}
		            }
		        }
	    	} catch (Exception e) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				    Crashlytics.logException(e);
				}
				e.printStackTrace();
	        }
	    	// at the last possible moment, display headlines
	    	// a failed request leaves the list shown as it was
	    	if (clearItems && responseDescription != null && !responseDescription.error) adapter.items.clear();
	    	// Headlines are added only when the list is empty, that is, after a successful replace
	    	// or before anything was shown, so appended scroll pages never repeat them.
	    	if (adapter.items.size() == 0) {
	    		if (headlinesOpportunity != null) adapter.items.add(headlinesOpportunity);
	    		if (headlinesNomination != null) adapter.items.add(headlinesNomination);
	    		if (headlinesNews != null) adapter.items.add(headlinesNews);
	    	}
	    	// temporaryItems holds only this response's kept items, since it was cleared at the
	    	// start of this method.
	    	adapter.items.addAll(temporaryItems);
			adapter.notifyDataSetChanged();
	        // Stops the refresh spinner after any load, whether from a pull, the first load or a
	        // scroll.
	        listRefresh.setRefreshing(false);
	        // now display data in header
	        headerOpportunities.setVisibility(View.VISIBLE);
	        headerNominations.setVisibility(View.VISIBLE);
	        headerCabinets.setVisibility(View.VISIBLE);
	    	// le loading dialog
	    	if (displayLoading) {
	    		ACustomActivity activity = (ACustomActivity) getActivity();
				if (activity != null) activity.hideLoadingDialog();
			}
	    	// the footer view
	    	if (displayFooterView) {
	    		// displayFooterView is true only when this page was full.
	    		footerView.setVisibility(View.VISIBLE);
	    	} else {
	    		footerView.setVisibility(View.GONE);
	    	}
	    	// toggle request in progress flag
        	requestInProgress = false;
	    }
	}
	
}
