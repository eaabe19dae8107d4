/*
 * Lists the user's saved favorites of four kinds, read as JSON arrays from shared preferences and
 * sorted by date, and opens the matching detail screen when an item is tapped. A footer of four
 * buttons acts as a filter. type holds the selected kind, or null for all kinds; each button
 * toggles it, and loadData then rebuilds both the list and the footer highlighting from scratch.
 * Views are bound in onCreateView and the adapter is created in onActivityCreated, so loadData can
 * only run once both have completed, as it does from onResume and the button handlers.
 */
package com.cynerel.cadreo.ui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.RecruitmentAgencyItemDescription;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.adapter.FavoritesAdapter;
import com.cynerel.cadreo.ui.news.NewsDetailFragment;
import com.cynerel.cadreo.ui.nomination.NominationFragment;
import com.cynerel.cadreo.ui.opportunity.OpportunityFragment;
import com.cynerel.cadreo.ui.recrutement.RecruitmentAgencyFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesFragment extends ACustomFragment implements AdapterView.OnItemClickListener
{
    /**
     * Values held in type and compared with equals; null is the fourth state and means no filter.
     */
    private static final String TYPE_OPPORTUNITIES = "opportunities";
    private static final String TYPE_AGENCIES = "recrutment_agencies";
    private static final String TYPE_NOMINATIONS = "nominations";
    private static final String TYPE_NEWS = "news";

    @Bind(R.id.list) ListView list;
    @Bind(R.id.message) RelativeLayout message;
    @Bind(R.id.footer_opportunities) RelativeLayout opportunitiesButton;
    @Bind(R.id.footer_recrutment_agencies) RelativeLayout recruitmentAgenciesButton;
    @Bind(R.id.footer_nominations) RelativeLayout nominationsButton;
    @Bind(R.id.footer_news) RelativeLayout newsButton;

    private FavoritesAdapter adapter;

    /**
     * Starts on opportunities rather than on all kinds. It is not written to the saved state, so a
     * recreated fragment starts on opportunities again.
     */
    private String type = TYPE_OPPORTUNITIES;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.favorites_fragment, container, false );
        // Fills the @Bind fields through the generated binder; list is used on the next line, so
        // binding must come first.
        ButterKnife.bind(this, view );

        this.list.setOverScrollMode( View.OVER_SCROLL_NEVER );

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        fragmentTitleColorIsGreen = true;
        fragmentTitle = getActivity().getResources().getString(R.string.favorites_title);

        this.list.setOnItemClickListener(this);

        // loadData writes into this adapter's items, so the adapter must exist before the first
        // onResume calls loadData.
        this.adapter = new FavoritesAdapter(getActivity());
        this.list.setAdapter(this.adapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume, so the list reflects the preferences as they are now rather
        // than as they were at creation.
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //This line should fix the bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * For each kind allowed by type, parses that kind's preference key as a JSON array of its
     * model class and appends the items; kinds with no stored key are skipped. For example, with
     * type null, two stored opportunities and one stored news item, favorites ends with three
     * items in date order. With type TYPE_NEWS, only the news item remains.
     */
    public void loadData() {
        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        ArrayList<ItemDescription> favorites = new ArrayList<>();

        // The null check keeps fromJson from being called for a kind that has never been stored.
        if ((this.type == null || this.type.equals(TYPE_OPPORTUNITIES)) && settings.getString("favorite_opportunities", null) != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List<OpportunityItemDescription> element
            // type, so Gson builds instances of that class; onItemClick relies on those runtime
            // classes.
            Type listType = new TypeToken<List<OpportunityItemDescription>>() {
            }.getType();
            List<OpportunityItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_opportunities", null), listType);
            favorites.addAll(temporaryFavorites);
        }

        if ((this.type == null || this.type.equals(TYPE_AGENCIES)) && settings.getString("favorite_recrutment_agencies", null) != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<RecruitmentAgencyItemDescription>>() {
            }.getType();
            List<RecruitmentAgencyItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_recrutment_agencies", null), listType);
            favorites.addAll(temporaryFavorites);
        }

        if ((this.type == null || this.type.equals(TYPE_NOMINATIONS)) && settings.getString("favorite_nominations", null) != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<NominationItemDescription>>() {
            }.getType();
            List<NominationItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_nominations", null), listType);
            favorites.addAll(temporaryFavorites);
        }

        if ((this.type == null || this.type.equals(TYPE_NEWS)) && settings.getString("favorite_news", null) != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<NewsItemDescription>>() {
            }.getType();
            List<NewsItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_news", null), listType);
            favorites.addAll(temporaryFavorites);
        }

        // Sorts in ascending getDate() order, so the oldest item comes first and items of
        // different kinds are mixed together.
        Collections.sort(favorites, new CustomComparator());

        // The adapter's own list is refilled in place and then notified, so the ListView keeps the
        // same adapter instance.
        this.adapter.items.clear();
        this.adapter.items.addAll(favorites);
        this.adapter.notifyDataSetChanged();

        // Each button is first reset to grey, and only the one matching type turns white; with
        // type null all four stay grey.
        this.opportunitiesButton.setBackgroundColor(Color.parseColor("#F6F6F6"));
        if (this.type != null && this.type.equals(TYPE_OPPORTUNITIES)) {
            this.opportunitiesButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        this.recruitmentAgenciesButton.setBackgroundColor(Color.parseColor("#F6F6F6"));
        if (this.type != null && this.type.equals(TYPE_AGENCIES)) {
            this.recruitmentAgenciesButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        this.nominationsButton.setBackgroundColor(Color.parseColor("#F6F6F6"));
        if (this.type != null && this.type.equals(TYPE_NOMINATIONS)) {
            this.nominationsButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        this.newsButton.setBackgroundColor(Color.parseColor("#F6F6F6"));
        if (this.type != null && this.type.equals(TYPE_NEWS)) {
            this.newsButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // The message shows only when no filter is active and nothing is stored at all; an empty
        // filtered list shows an empty ListView with no message.
        if (this.type == null && this.adapter.items.size() == 0) {
            this.message.setVisibility(View.VISIBLE);
        } else {
            this.message.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Picks the detail screen by the item's runtime class; each class puts the item into the
        // arguments under its own key.
        ItemDescription item = this.adapter.getItem(position);

        if( item instanceof OpportunityItemDescription )
        {
            OpportunityFragment fragment = new OpportunityFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("opportunity", item);
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // add rather than replace keeps this list underneath, and addToBackStack lets the back
            // button remove the detail screen and reveal the list again.
            fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
        else if( item instanceof RecruitmentAgencyItemDescription )
        {
            RecruitmentAgencyFragment fragment = new RecruitmentAgencyFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("agency", item);
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
        else if( item instanceof NominationItemDescription )
        {
            NominationFragment fragment = new NominationFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("nomination", item);
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
        else if( item instanceof NewsItemDescription )
        {
            // News builds its fragment through a factory method instead of a hand-made bundle.
            NewsDetailFragment fragment = NewsDetailFragment.newFragment((NewsItemDescription) item);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Tapping the selected kind clears the filter, and tapping any other kind selects it. For
     * example, with opportunities selected, a tap gives null (all kinds) and a second tap gives
     * opportunities again. The other three handlers follow the same rule.
     */
    @OnClick(R.id.footer_opportunities)
    public void onClickOpportunities()
    {
        if (this.type != null && this.type.equals(TYPE_OPPORTUNITIES)) {
            this.type = null;
        } else {
            this.type = TYPE_OPPORTUNITIES;
        }

        loadData();
    }

    @OnClick(R.id.footer_recrutment_agencies)
    public void onClickAgencies()
    {
        if (this.type != null && this.type.equals(TYPE_AGENCIES)) {
            this.type = null;
        } else {
            this.type = TYPE_AGENCIES;
        }

        loadData();
    }

    @OnClick(R.id.footer_nominations)
    public void onClickNominations()
    {
        if (this.type != null && this.type.equals(TYPE_NOMINATIONS)) {
            this.type = null;
        } else {
            this.type = TYPE_NOMINATIONS;
        }

        loadData();
    }

    @OnClick(R.id.footer_news)
    public void onClickNews()
    {
        if (this.type != null && this.type.equals(TYPE_NEWS)) {
            this.type = null;
        } else {
            this.type = TYPE_NEWS;
        }

        loadData();
    }

    public class CustomComparator implements Comparator<ItemDescription>
    {
        @Override
        public int compare(ItemDescription o1, ItemDescription o2)
        {
            // Every item needs a non-null getDate(), because compareTo is called on o1's date
            // during Collections.sort in loadData.
            return o1.getDate().compareTo(o2.getDate());
        }
    }
}
