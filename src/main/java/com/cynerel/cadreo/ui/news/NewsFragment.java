/*
 * Shows a paged news list with a search box whose suggestions open detail screens.
 * onActivityCreated sets up both adapters and the listeners, then starts the first
 * SearchedContentTask. While mIsMoreDataAvailable is true, the endless scroll listener starts
 * further tasks. Each task requests 10 items starting at the adapter's current count, parses them
 * into mTemporaryItems, appends them to NewsAdapter, and sets the footer and the more-data flag.
 * Tapping a list row or a suggestion adds a NewsDetailFragment on top of this one in
 * content_frame, on the back stack.
 */
package com.cynerel.cadreo.ui.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.adapter.NewsAdapter;
import com.cynerel.cadreo.ui.adapter.NewsSearchAdapter;
import com.cynerel.cadreo.ui.listener.AEndlessScrollListener;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends ACustomFragment implements AdapterView.OnItemClickListener {


    private NewsAdapter mAdapter;

    /**
     * A buffer shared by every task: it is cleared in onPreExecute, filled in onPostExecute, then
     * handed to mAdapter.addData.
     */
    private List<ItemDescription> mTemporaryItems = new ArrayList<ItemDescription>();

    /**
     * true if more data are available (so we need to trigger
     * another request when user is going to the end of the list)
     */
    private boolean mIsMoreDataAvailable;

    private NewsSearchAdapter mSearchAdapter;

    @Bind(R.id.search)
    AutoCompleteTextView mSearch;

    @Bind(R.id.list)
    ListView mList;

    /**
     * Hidden at first and shown only after a page comes back full, meaning another page may
     * follow.
     */
    View mFooterView;

    public NewsFragment() {
        googleAnalyticsTracking = "/news";
    }

    @SuppressLint({ "InflateParams", "NewApi" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_fragment, container, false);
        ButterKnife.bind(this, v);
        mList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        // The footer is added as non-selectable and before setAdapter, which older Android
        // ListView versions require for footers.
        mFooterView = inflater.inflate(R.layout.list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mList.addFooterView(mFooterView, null, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fragmentTitle = getResources().getString(R.string.news_title);

        mSearchAdapter=  new NewsSearchAdapter(getActivity(), 0);
        mSearch.setAdapter(mSearchAdapter);

        // Converts 1dp to pixels, so on a screen with density 2.0 the dropdown sits 2 pixels below
        // the field.
        mSearch.setDropDownVerticalOffset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        // Need to set threshold to 0 to have the list of results appearing on focus of the search field
        mSearch.setThreshold(0);

        mSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSearchItemClick(position);
            }
        });

        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The dropdown opens on focus only if the search adapter already holds results;
                // with threshold 0, no typed characters are needed.
                if(hasFocus == true) {
                    if(mSearchAdapter.getCount() > 0) {
                        mSearch.showDropDown();
                    }
                }
            }
        });

        mList.setOnScrollListener(new AEndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // The page and totalItemsCount arguments are ignored; the next offset comes from
                // the adapter count in doInBackground.
                if (mIsMoreDataAvailable == true) {
                    new SearchedContentTask(false).execute();
                }
            }
        });
        mList.setOnItemClickListener(this);

        mAdapter = new NewsAdapter(getActivity());
        mList.setAdapter(mAdapter);

        // Only this first load shows the blocking dialog; later loads from scrolling pass false.
        new SearchedContentTask(true).execute();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemDescription item = mAdapter.getItem(position);

        // The cast assumes every row is a NewsItemDescription, which holds for the items this
        // fragment's task adds.
        NewsDetailFragment ldf = NewsDetailFragment.newFragment((NewsItemDescription) item);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // add instead of replace keeps this fragment and its scroll position underneath, so Back
        // returns to the list as it was.
        fragmentManager.beginTransaction()
                .add(R.id.content_frame, ldf)
                .addToBackStack(null)
                .commit();
    }

    private void onSearchItemClick(int position) {

        // First we hide the keyboard
        InputMethodManager imm = (InputMethodManager ) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so the keyboard is hidden only when some
        // view has focus.
        if(getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        ItemDescription item = (ItemDescription) mSearchAdapter.getItem(position);

        NewsDetailFragment ldf = NewsDetailFragment.newFragment((NewsItemDescription)item);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.content_frame, ldf)
                .addToBackStack(null)
                .commit();

        // Clears the query after navigating so the field is empty when the user returns.
        mSearch.setText(null);
    }

    /**
     * Get searched content
     *
     */
    private class SearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {

        /**
         * Decides whether this task shows and hides the activity's loading dialog.
         */
        private Boolean displayLoading = true;

        public SearchedContentTask(Boolean displayLoading) {
            this.displayLoading = displayLoading;
        }

        @Override
        protected void onPreExecute() {

            if(displayLoading == true) {
                ACustomActivity activity = (ACustomActivity)getActivity();
                if(activity != null) {
                    activity.showLoadingDialog();
                }
            }

            // Clearing before the request ensures the buffer holds only this page's items when
            // they are handed to the adapter.
            mTemporaryItems.clear();
        }

        @Override
        protected ResponseDescription doInBackground(String... params) {
            ResponseDescription response = null;
            try {
                String path = "getSearchedContent";

                RequestHandler requestHandler = new RequestHandler();

                JSONObject data = new JSONObject();
                data.put("type", String.valueOf(Utils.TYPE_NEWS));
                // sf is the number of items already loaded and ps is the page size of 10, which
                // matches the full-page check in onPostExecute; after two full pages, sf is 20.
                data.put("sf", mAdapter.getCount());
                // The search criteria are sent as an empty object.
                JSONObject search = new JSONObject();
                data.put("search", search);
                data.put("ps", 10);

                response = requestHandler.request(getActivity(), path, data);

            } catch (Exception ex) {
            	Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(ResponseDescription result) {
            Boolean mustDisplayFooterView = false;
            try {
                // A null result throws here; the exception is logged, the empty buffer is still
                // added, the footer is hidden and mIsMoreDataAvailable keeps its old value.
                if (result.error == false) {
                    JSONObject page = result.page;

                    JSONArray jsonItems = page.getJSONArray("items");

                    // Depending on the number of items MUST display footer view or not
                    // If nb of items == fetch count, there must be more items to retrieve
                    // so we need to display a footer view with loading indicator
                    if(jsonItems.length() == 10) {
                        // With 10 items the flag stays true and the footer shows, but with 7 both
                        // switch off. If the last page has exactly 10 items, one more request
                        // follows, returns fewer, and then hides the footer.
                        mIsMoreDataAvailable = true;
                        mustDisplayFooterView = true;
                    } else {
                        mIsMoreDataAvailable = false;
                        mustDisplayFooterView = false;
                    }

                    for (int i = 0; i < jsonItems.length(); i++) {
                        JSONObject o = jsonItems.getJSONObject(i);
                        NewsItemDescription item = new NewsItemDescription();

                        item.initWithJSONObject(o);
                        mTemporaryItems.add(item);
                    }

                }

            } catch (Exception ex) {
            	Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            // Runs even after a failure; the buffer is then empty, so the list is unchanged.
            mAdapter.addData(mTemporaryItems);
            mAdapter.notifyDataSetChanged();

            if(displayLoading == true) {
                ACustomActivity activity = (ACustomActivity)getActivity();
                if(activity != null) {
                    activity.hideLoadingDialog();
                }
            }

            if(mustDisplayFooterView == true) {
                mFooterView.setVisibility(View.VISIBLE);
            } else {
                mFooterView.setVisibility(View.GONE);
            }

        }
    }

}
