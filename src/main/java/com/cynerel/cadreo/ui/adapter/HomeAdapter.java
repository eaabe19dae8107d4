/*
 * Feeds a ListView with a mixed list of four kinds of entries (job opportunities, nominations,
 * news and recruitment agencies), choosing a row layout by each entry's runtime class and binding
 * its text, logo, date header and buttons. getItemViewType maps an item to one of four type codes.
 * getView uses that code twice: once to inflate the matching layout and cache its child views in a
 * ViewHolder, and once to fill those views. Each row type reads and writes the private
 * "Preferences" store, where a favourite toggle keeps both a per-id boolean flag and a Gson JSON
 * list of full item objects, then asks the list to redraw. Row buttons send email or share
 * intents, or open a CompanyOpportunitiesFragment through the hosting activity.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.RecruitmentAgencyItemDescription;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.opportunity.CompanyOpportunitiesFragment;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no per-row state of its own. Row state lives in the holder tagged on each recycled view
 * and in SharedPreferences, so every call to getView fully rebinds the row it returns.
 */
public class HomeAdapter extends BaseAdapter {

    /**
     * Type codes must stay within 0 to getViewTypeCount() - 1, because ListView uses them to index
     * its pools of recycled rows. Adding a type means raising the count returned by
     * getViewTypeCount as well.
     */
    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_NOMINATION = 1;
    private static final int TYPE_NEWS = 2;
    private static final int TYPE_RECRUITMENT_AGENCY = 3;
    
    /**
     * Used to inflate layouts, load fonts and start the email chooser.
     */
    private Context context;
    /**
     * Same object as context, cast once so the adapter can reach the support fragment manager,
     * shared preferences and startActivity.
     */
    private ACustomActivity activity;
    /**
     * Backing list read directly by getCount, getItem and getItemViewType. List order is display
     * order, and callers change it in place; the list shows such changes after
     * notifyDataSetChanged.
     */
    public ArrayList<ItemDescription> items = new ArrayList<ItemDescription>();

    /**
     * Requires an ACustomActivity as context; any other Context fails with ClassCastException at
     * the cast below.
     */
    public HomeAdapter(Context context) {
        super();
        this.context = context;
        activity = (ACustomActivity) context;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    public ItemDescription getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns 0 for every position, so row ids do not tell items apart.
     */
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * ListView keeps a separate pool of recycled rows for each of these types. The convertView
     * handed to getView was therefore built for the same type as the requested position.
     */
    @Override
    public int getViewTypeCount() {
        // Count types : Default, nomination, news, recruitment agency
        return 4;
    }
    
    @Override 
    public int getItemViewType(int position) { 
        // Checks the runtime class in a fixed order: nomination, then news, then agency. Anything
        // else falls through to TYPE_DEFAULT, which getView then casts to
        // OpportunityItemDescription, so default items must be of that class. Example: a
        // NewsItemDescription yields 2.
        ItemDescription item = getItem(position);
        return item instanceof NominationItemDescription 
                ? TYPE_NOMINATION 
                        : item instanceof NewsItemDescription 
                            ? TYPE_NEWS : item instanceof RecruitmentAgencyItemDescription ? TYPE_RECRUITMENT_AGENCY : TYPE_DEFAULT;
    }
    
    /**
     * Binds in two phases. The first switch runs only when no recycled row is supplied, and builds
     * the layout and holder for the type. The second switch always runs and overwrites every shown
     * value and click listener, because a recycled row still carries the previous item's text,
     * images and handlers.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Stays null only for a type outside the four cases below, which getItemViewType never
        // returns.
        ViewHolder holder = null;
        View rowView = convertView;
        
        // Create view
        if (rowView == null) {
            
            // The type is computed again for the populate switch. Both switches agree because
            // getItemViewType depends only on the item at this position.
            switch (getItemViewType(position)) {
                case TYPE_DEFAULT:
                    // With attachToRoot false, the parent's layout params are applied but the row
                    // is not added to the parent; ListView adds it itself.
                    rowView = LayoutInflater.from(context).inflate(R.layout.home_opportunity_row, parent, false);
                    holder = new ViewHolder();
                    holder.dateContainer = (RelativeLayout) rowView.findViewById(R.id.date_container);
                    holder.dateIcon = (ImageView) rowView.findViewById(R.id.date_icon);
                    holder.bulbIcon = (ImageView) rowView.findViewById(R.id.bulb_icon);
                    holder.logo = (ImageView) rowView.findViewById(R.id.logo);
                    holder.date = (TextView) rowView.findViewById(R.id.date);
                    // Each text view gets the same light font loaded through Utils.getFont. The
                    // subpixel flag is OR-ed into the current paint flags, so flags set by the
                    // layout are kept.
                    holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.logo = (ImageView) rowView.findViewById(R.id.logo);
                    holder.text = (TextView) rowView.findViewById(R.id.text);
                    holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.locationContainer = (RelativeLayout) rowView.findViewById(R.id.location_container);
                    holder.location = (TextView) rowView.findViewById(R.id.location);
                    holder.location.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.location.setPaintFlags(holder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    // Opportunity rows carry opportunities, contact and favourite buttons, and the
                    // populate step for this type uses all three, so the layout must define these
                    // ids.
                    holder.opportunitiesButton = (ImageButton) rowView.findViewById(R.id.button_opportunities);
                    holder.contactButton = (ImageButton) rowView.findViewById(R.id.button_contact);
                    holder.favoritesButton = (ImageButton) rowView.findViewById(R.id.button_favorites);
                    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                    // Storing the holder as the tag lets later reuses of this view skip the
                    // findViewById lookups.
                    rowView.setTag(holder);
                    break;
                case TYPE_NOMINATION:
                    // Nomination rows use Twitter and LinkedIn buttons instead of location and
                    // company actions; locationContainer, location, opportunitiesButton and
                    // contactButton stay null in this holder.
                    rowView = LayoutInflater.from(context).inflate(R.layout.home_nomination_row, parent, false);
                    holder = new ViewHolder();
                    holder.dateContainer = (RelativeLayout) rowView.findViewById(R.id.date_container);
                    holder.dateIcon = (ImageView) rowView.findViewById(R.id.date_icon);
                    holder.bulbIcon = (ImageView) rowView.findViewById(R.id.bulb_icon);
                    holder.date = (TextView) rowView.findViewById(R.id.date);
                    holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.logo = (ImageView) rowView.findViewById(R.id.logo);
                    holder.text = (TextView) rowView.findViewById(R.id.text);
                    holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.twitterButton = (ImageButton) rowView.findViewById(R.id.button_twitter);
                    holder.linkedInButton = (ImageButton) rowView.findViewById(R.id.button_linkedin);
                    holder.favoritesButton = (ImageButton) rowView.findViewById(R.id.button_favorites);
                    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                    rowView.setTag(holder);
                    break;
                case TYPE_NEWS:
                    // News rows fill only the header, logo, text and favourite fields.
                    rowView = LayoutInflater.from(context).inflate(R.layout.home_news_row, parent, false);
                    holder = new ViewHolder();
                    holder.dateContainer = (RelativeLayout) rowView.findViewById(R.id.date_container);
                    holder.dateIcon = (ImageView) rowView.findViewById(R.id.date_icon);
                    holder.bulbIcon = (ImageView) rowView.findViewById(R.id.bulb_icon);
                    holder.date = (TextView) rowView.findViewById(R.id.date);
                    holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.logo = (ImageView) rowView.findViewById(R.id.logo);
                    holder.text = (TextView) rowView.findViewById(R.id.text);
                    holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.favoritesButton = (ImageButton) rowView.findViewById(R.id.button_favorites);
                    rowView.setTag(holder);
                    break;
                case TYPE_RECRUITMENT_AGENCY:
                    // Agency rows fill the same holder fields as opportunity rows, from a
                    // different layout.
                    rowView = LayoutInflater.from(context).inflate(R.layout.home_recrutmentagency_row, parent, false);
                    holder = new ViewHolder();
                    holder.dateContainer = (RelativeLayout) rowView.findViewById(R.id.date_container);
                    holder.dateIcon = (ImageView) rowView.findViewById(R.id.date_icon);
                    holder.bulbIcon = (ImageView) rowView.findViewById(R.id.bulb_icon);
                    holder.date = (TextView) rowView.findViewById(R.id.date);
                    holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.logo = (ImageView) rowView.findViewById(R.id.logo);
                    holder.text = (TextView) rowView.findViewById(R.id.text);
                    holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.locationContainer = (RelativeLayout) rowView.findViewById(R.id.location_container);
                    holder.location = (TextView) rowView.findViewById(R.id.location);
                    holder.location.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    holder.location.setPaintFlags(holder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    holder.opportunitiesButton = (ImageButton) rowView.findViewById(R.id.button_opportunities);
                    holder.contactButton = (ImageButton) rowView.findViewById(R.id.button_contact);
                    holder.favoritesButton = (ImageButton) rowView.findViewById(R.id.button_favorites);
                    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                    rowView.setTag(holder);
                    break;
            }
                
        } else {
            
            // Reuse path: the holder was attached when this view was first built for the same
            // type.
            holder = (ViewHolder) rowView.getTag();
            
        }
        
        // Read on every bind and captured by the click listeners below. The listeners read the
        // flag again at click time, so they act on the stored state rather than on the state seen
        // at bind time.
        final SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        
        // Populate view
        switch (getItemViewType(position)) {
            case TYPE_DEFAULT:
                
                // This cast relies on getItemViewType having fallen through to TYPE_DEFAULT.
                final OpportunityItemDescription opportunityItem = (OpportunityItemDescription) getItem(position);
                // Null fields are set to empty strings explicitly, so a recycled row does not keep
                // the previous item's title or city.
                if (opportunityItem.title != null) {
                    holder.text.setText(opportunityItem.title);
                } else {
                    holder.text.setText("");
                }
                if (opportunityItem.city != null) {
                    holder.location.setText(opportunityItem.city);
                } else {
                    holder.location.setText("");
                }
                // The placeholder is set first, so a recycled row never shows the previous logo
                // while the new one loads. It also stays when the item has no company or no logo.
                holder.logo.setImageResource(R.drawable.placeholder);
                if (opportunityItem.company != null && opportunityItem.company.logo != null) {
                    // Caches in memory and on disk, shows the placeholder for an empty URI, on
                    // failure and while loading, and sets the bitmap without animation.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .showImageForEmptyUri(R.drawable.placeholder)
                    .showImageOnFail(R.drawable.placeholder)
                    .showImageOnLoading(R.drawable.placeholder)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
                    // Values starting with "http" are loaded as given. Any other value is treated
                    // as a path and appended to the site root: "/img/a.png" becomes the root
                    // followed by "/img/a.png". Unlike nomination and agency rows, no "~" is
                    // removed here.
                    if (opportunityItem.company.logo.startsWith("http")) {
                        ImageLoader.getInstance().displayImage(opportunityItem.company.logo, holder.logo, options);
                    } else {
                        ImageLoader.getInstance().displayImage("http://www.jobportal.example" + opportunityItem.company.logo, holder.logo, options);
                    }
                }
                // The header band shows only for items whose isHeaderEnabled is true. Headlines
                // show the bulb icon and other items the date icon, so exactly one icon is
                // visible, next to the text from getHeaderText.
                if (opportunityItem.isHeaderEnabled()) {
                    if (opportunityItem.isHeadline) {
                        holder.dateIcon.setVisibility(View.GONE);
                        holder.bulbIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateIcon.setVisibility(View.VISIBLE);
                        holder.bulbIcon.setVisibility(View.GONE);
                    }
                    holder.dateContainer.setVisibility(View.VISIBLE);
                    holder.date.setText(opportunityItem.getHeaderText());
                } else {
                    // The band is hidden explicitly because a recycled row may have shown it for
                    // an earlier item.
                    holder.dateContainer.setVisibility(View.GONE);
                }
                
                // Set onclick event
                holder.opportunitiesButton.setOnClickListener(new View.OnClickListener() {
                    // Opens the company's opportunity list above the current screen. add keeps the
                    // existing fragment in content_frame underneath, and addToBackStack(null) lets
                    // Back remove the new one. The company is passed as a Parcelable under the
                    // "company" key.
                    public void onClick(View v) {
                        CompanyOpportunitiesFragment fragment = new CompanyOpportunitiesFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("company", opportunityItem.company);
                        fragment.setArguments(bundle);
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
                    }
                });
                
                
                holder.contactButton.setOnClickListener(new View.OnClickListener() {
                    // Builds an HTML message from a header line with a link, the title, the
                    // company name and city when present, and a share link from
                    // Utils.buildShareLink(frontUrl). The message text is in French and is shown
                    // to the recipient.
                    public void onClick(View v) {
                        
                        String htmlString = "Annonce transférée depuis l'application android <a href='http://www.jobportal.example'>JobPortal</a><br /><br />";
                        htmlString += opportunityItem.title + "<br />";
                        if (opportunityItem.coName != null) {
                            htmlString += opportunityItem.coName + "<br />";
                        }
                        if (opportunityItem.city != null) {
                            htmlString += opportunityItem.city + "<br />";
                        }
                        htmlString += "<br /><br />Pour afficher le détail de l'annonce ou y postuler, cliquez sur le lien ci-dessous :<br />";
                        htmlString += Utils.buildShareLink(opportunityItem.frontUrl);
                        
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // With the text/html type, the chooser lists only apps that accept
                        // ACTION_SEND for that type.
                        emailIntent.setType("text/html");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, opportunityItem.title);
                        // Html.fromHtml turns the markup into styled text, so receiving apps get
                        // the links and line breaks rather than raw tags.
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlString));
                        // Started from context, which is the hosting activity, so no new-task flag
                        // is needed.
                        context.startActivity(Intent.createChooser(emailIntent, "Email:"));
                        
                    }
                });
                
                // Favorites
                if (settings.getBoolean("favorite_opportunity_" + opportunityItem.id, false)) {
                    // The heart icon follows the per-id flag, not the JSON list. For id 42 the key
                    // is favorite_opportunity_42, and a missing key counts as not a favourite.
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
                } else {
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
                }
                
                holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
                    // Keeps two stores in step: the boolean flag and the JSON list
                    // favorite_opportunities, which holds full item objects.
                    public void onClick(View v) {
                        // The new state is the inverse of the flag stored at click time.
                        Boolean isFavorite = !settings.getBoolean("favorite_opportunity_" + opportunityItem.id, false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_opportunity_" + opportunityItem.id, isFavorite);
                        // The flag is committed synchronously before the list is rebuilt.
                        editor.commit();
                        // Rebuilt from the saved JSON; when no list has been saved yet, it starts
                        // empty.
                        ArrayList<OpportunityItemDescription> favorites = new ArrayList<OpportunityItemDescription>();
                        if (settings.getString("favorite_opportunities", null) != null) {
                            Gson gson = new Gson();
                            // Gson needs this TypeToken to know the element class of the generic
                            // list; without it, elements would be read back as maps.
                            Type typeToken = new TypeToken<List<OpportunityItemDescription>>(){}.getType();
                            List<OpportunityItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_opportunities", null), typeToken);
                            favorites.addAll(temporaryFavorites);
                        }
                        // Looks for a stored copy with the same id, compared with equals, so
                        // stored ids must be non-null. The copy is removed first and the current
                        // item is re-added only when isFavorite, so this toggle never leaves two
                        // entries for one id. Example: with list [7, 9], toggling 7 while its flag
                        // is set gives isFavorite false and list [9]; toggling 12 with no flag
                        // gives [7, 9, 12].
                        int previousIndex = -1;
                        for (OpportunityItemDescription favorite : favorites) {
                            if (favorite.id.equals(opportunityItem.id)) {
                                previousIndex = favorites.indexOf(favorite);
                                // The loop exits before the list is changed, since removing during
                                // the for-each would throw ConcurrentModificationException.
                                break;
                            }
                        }
                        if (previousIndex >= 0) {
                            favorites.remove(previousIndex);
                        }
                        // isFavorite is true only when the item has just become a favorite.
                        if (isFavorite) {
                            // Appended at the end, so a re-favourited item moves to the end of the
                            // saved list.
                            favorites.add(opportunityItem);
                        }
                        // The list is saved in a second commit, separate from the flag commit
                        // above.
                        editor.putString("favorite_opportunities", new Gson().toJson(favorites));  
                        editor.commit();
                        // The redraw rebinds the visible rows, which reads the flag again and
                        // switches the heart icon.
                        HomeAdapter.this.notifyDataSetChanged();
                    }
                });
                
                break;
                
            case TYPE_NOMINATION:
                
                // Follows the opportunity binding pattern, with a formatted title and share
                // buttons instead of location and company actions.
                final NominationItemDescription nominationItem = (NominationItemDescription) getItem(position);
                if (nominationItem.title != null) {
                    // The title comes from getFormattedTitle, given the context and font file
                    // name, rather than the raw field.
                    holder.text.setText(nominationItem.getFormattedTitle(context, "HelveticaNeueLTStd-Lt.otf"));
                } else {
                    holder.text.setText("");
                }
                // The old image is cleared rather than replaced by a placeholder, so a nomination
                // without a company logo shows an empty logo area; the options below set no
                // placeholder images either.
                holder.logo.setImageDrawable(null);
                if (nominationItem.current_company != null && nominationItem.current_company.logo != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
                    if (nominationItem.current_company.logo.startsWith("http")) {
                        ImageLoader.getInstance().displayImage(nominationItem.current_company.logo, holder.logo, options);
                    } else {
                        // Relative paths have every "~" removed before being appended to the site
                        // root, so "~/logos/b.png" becomes "/logos/b.png".
                        ImageLoader.getInstance().displayImage("http://www.jobportal.example" + nominationItem.current_company.logo.replace("~", ""), holder.logo, options);
                    }
                }
                if (nominationItem.isHeaderEnabled()) {
                    if (nominationItem.isHeadline) {
                        holder.dateIcon.setVisibility(View.GONE);
                        holder.bulbIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateIcon.setVisibility(View.VISIBLE);
                        holder.bulbIcon.setVisibility(View.GONE);
                    }
                    holder.dateContainer.setVisibility(View.VISIBLE);
                    holder.date.setText(nominationItem.getHeaderText());
                } else {
                    holder.dateContainer.setVisibility(View.GONE);
                }
                
                // Set onclick event
                holder.twitterButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the Twitter tweet intent through ACTION_VIEW. The front URL and
                        // the title plus a mention suffix are each URL-encoded as UTF-8, so spaces
                        // and ampersands in them cannot break the query string.
                        try {
                            String url = "http://www.twitter.com/intent/tweet?";
                            url += "url=" + URLEncoder.encode(nominationItem.frontUrl, "utf-8");
                            url += "&text=" + URLEncoder.encode(nominationItem.title + " via @jobportal", "utf-8");
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            // Any exception from encoding or launching, such as no app able to
                            // open the URL, is caught, so a tap cannot crash the list. It is
                            // reported to Crashlytics only on API level 8 and above, and its stack
                            // trace is always printed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                Crashlytics.logException(e);
                            }
                            e.printStackTrace();
                        }
                    }
                });
                
                // Set onclick event
                holder.linkedInButton.setOnClickListener(new View.OnClickListener() {
                    // LinkedIn share link: uses the title for both title and summary, and has the
                    // same encoding and error handling as the Twitter button.
                    public void onClick(View v) {
                        try {
                            String url = "http://www.linkedin.com/shareArticle?mini=true";
                            url += "&url=" + URLEncoder.encode(nominationItem.frontUrl, "utf-8");
                            url += "&title=" + URLEncoder.encode(nominationItem.title, "utf-8");
                            url += "&summary=" + URLEncoder.encode(nominationItem.title, "utf-8");
                            url += "&source=" + URLEncoder.encode("JobPortal", "utf-8");
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                Crashlytics.logException(e);
                            }
                            e.printStackTrace();
                        }
                    }
                });
                
                // Favorites
                if (settings.getBoolean("favorite_nomination_" + nominationItem.id, false)) {
                    // Nomination favourites use their own keys: the flag favorite_nomination_<id>
                    // and the list favorite_nominations.
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
                } else {
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
                }
                
                holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same toggle, de-duplication and redraw steps as opportunity favourites,
                        // with NominationItemDescription as the element type.
                        Boolean isFavorite = !settings.getBoolean("favorite_nomination_" + nominationItem.id, false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_nomination_" + nominationItem.id, isFavorite);
                        editor.commit();
                        ArrayList<NominationItemDescription> favorites = new ArrayList<NominationItemDescription>();
                        if (settings.getString("favorite_nominations", null) != null) {
                            Gson gson = new Gson();
                            // The element type must match what was written under
                            // favorite_nominations, or fields are lost when read back.
                            Type typeToken = new TypeToken<List<NominationItemDescription>>(){}.getType();
                            List<NominationItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_nominations", null), typeToken);
                            favorites.addAll(temporaryFavorites);
                        }
                        int previousIndex = -1;
                        for (NominationItemDescription favorite : favorites) {
                            if (favorite.id.equals(nominationItem.id)) {
                                previousIndex = favorites.indexOf(favorite);
                                break;
                            }
                        }
                        if (previousIndex >= 0) {
                            favorites.remove(previousIndex);
                        }
                        if (isFavorite) {
                            favorites.add(nominationItem);
                        }
                        editor.putString("favorite_nominations", new Gson().toJson(favorites));  
                        editor.commit();
                        HomeAdapter.this.notifyDataSetChanged();
                    }
                });
                
                break;
                
            case TYPE_NEWS:
                
                // News rows have no action buttons other than the favourite one.
                final NewsItemDescription newsItem = (NewsItemDescription) getItem(position);
                if (newsItem.title != null) {
                    holder.text.setText(newsItem.title);
                } else {
                    holder.text.setText("");
                }
                // Cancels any load still pending for this recycled ImageView, so a slow earlier
                // image cannot land on this row after the new one is set.
                ImageLoader.getInstance().cancelDisplayTask(holder.logo);
                holder.logo.setImageDrawable(null);
                // The news image URL is used as given, with no site root prepended.
                if (newsItem.urlimage != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
                    ImageLoader.getInstance().displayImage(newsItem.urlimage, holder.logo, options);
                }
                if (newsItem.isHeaderEnabled()) {
                    if (newsItem.isHeadline) {
                        holder.dateIcon.setVisibility(View.GONE);
                        holder.bulbIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateIcon.setVisibility(View.VISIBLE);
                        holder.bulbIcon.setVisibility(View.GONE);
                    }
                    holder.dateContainer.setVisibility(View.VISIBLE);
                    holder.date.setText(newsItem.getHeaderText());
                } else {
                    holder.dateContainer.setVisibility(View.GONE);
                }
                
                // Favorites
                if (settings.getBoolean("favorite_news_" + newsItem.id, false)) {
                    // Keys for news: the flag favorite_news_<id> and the list favorite_news.
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
                } else {
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
                }
                
                holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same toggle sequence as opportunity favourites, keyed by the news id.
                        Boolean isFavorite = !settings.getBoolean("favorite_news_" + newsItem.id, false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_news_" + newsItem.id, isFavorite);
                        editor.commit();
                        ArrayList<NewsItemDescription> favorites = new ArrayList<NewsItemDescription>();
                        if (settings.getString("favorite_news", null) != null) {
                            Gson gson = new Gson();
                            Type typeToken = new TypeToken<List<NewsItemDescription>>(){}.getType();
                            List<NewsItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_news", null), typeToken);
                            favorites.addAll(temporaryFavorites);
                        }
                        int previousIndex = -1;
                        for (NewsItemDescription favorite : favorites) {
                            if (favorite.id.equals(newsItem.id)) {
                                previousIndex = favorites.indexOf(favorite);
                                break;
                            }
                        }
                        if (previousIndex >= 0) {
                            favorites.remove(previousIndex);
                        }
                        if (isFavorite) {
                            favorites.add(newsItem);
                        }
                        editor.putString("favorite_news", new Gson().toJson(favorites));  
                        editor.commit();
                        HomeAdapter.this.notifyDataSetChanged();
                    }
                });
                
                break;
                
            case TYPE_RECRUITMENT_AGENCY: 
                
                // Agency favourites and lookups key on accountId rather than id.
                final RecruitmentAgencyItemDescription recrutmentAgencyItem = (RecruitmentAgencyItemDescription) getItem(position);
                if (recrutmentAgencyItem.title != null) {
                    holder.text.setText(recrutmentAgencyItem.title);
                } else {
                    holder.text.setText("");
                }
                if (recrutmentAgencyItem.headOffice != null) {
                    // Joins the postal code and city with a space, each defaulting to empty, then
                    // trims. Postal code "12345" with no city gives "12345"; with neither field
                    // set, the result is an empty string.
                    String location = recrutmentAgencyItem.headOffice.optString("postalCode", "") + " " + recrutmentAgencyItem.headOffice.optString("city", "");
                    holder.location.setText(StringUtils.trim(location));
                } else {
                    holder.location.setText("");
                }
                // Cleared rather than given a placeholder, as for nomination rows.
                holder.logo.setImageDrawable(null);
                if (recrutmentAgencyItem.logo != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
                    if (recrutmentAgencyItem.logo.startsWith("http")) {
                        ImageLoader.getInstance().displayImage(recrutmentAgencyItem.logo, holder.logo, options);
                    } else {
                        // Same "~" removal and site-root prefix as nomination logos.
                        ImageLoader.getInstance().displayImage("http://www.jobportal.example" + recrutmentAgencyItem.logo.replace("~", ""), holder.logo, options);
                    }
                }
                if (recrutmentAgencyItem.isHeaderEnabled()) {
                    if (recrutmentAgencyItem.isHeadline) {
                        holder.dateIcon.setVisibility(View.GONE);
                        holder.bulbIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateIcon.setVisibility(View.VISIBLE);
                        holder.bulbIcon.setVisibility(View.GONE);
                    }
                    holder.dateContainer.setVisibility(View.VISIBLE);
                    holder.date.setText(recrutmentAgencyItem.getHeaderText());
                } else {
                    holder.dateContainer.setVisibility(View.GONE);
                }
                
                // Set onclick event
                holder.opportunitiesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                
                
                holder.contactButton.setOnClickListener(new View.OnClickListener() {
                    // Builds the email from the agency title and the content field when present,
                    // then a share link from Utils.buildShareLink(frontUrl). The content is
                    // inserted as markup, so any tags in it are rendered by Html.fromHtml.
                    public void onClick(View v) {
                        
                        String htmlString = "Cabinet de recrutement transféré depuis l'application android <a href='http://www.jobportal.example'>JobPortal</a><br /><br />";
                        htmlString += recrutmentAgencyItem.title + "<br />";
                        if (recrutmentAgencyItem.title != null) {
                            htmlString += "<strong>" + recrutmentAgencyItem.title + "</strong><br /><br />";
                        }
                        if (recrutmentAgencyItem.content != null) {
                            htmlString += recrutmentAgencyItem.content + "<br />";
                        }
                        htmlString += "<br /><br />Pour afficher le détail de ce cabinet, cliquez sur le lien ci-dessous :<br />";
                        htmlString += Utils.buildShareLink(recrutmentAgencyItem.frontUrl);
                        
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/html");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, recrutmentAgencyItem.title);
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlString));
                        context.startActivity(Intent.createChooser(emailIntent, "Email:"));
                        
                    }
                });
                
                // Favorites
                if (settings.getBoolean("favorite_recrutment_agency_" + recrutmentAgencyItem.accountId, false)) {
                    // Key names must stay unchanged, since favourites already saved are read back
                    // under them.
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
                } else {
                    holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
                }
                
                holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same toggle steps as the other types, matching stored entries by
                        // accountId.
                        Boolean isFavorite = !settings.getBoolean("favorite_recrutment_agency_" + recrutmentAgencyItem.accountId, false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_recrutment_agency_" + recrutmentAgencyItem.accountId, isFavorite);
                        editor.commit();
                        ArrayList<RecruitmentAgencyItemDescription> favorites = new ArrayList<RecruitmentAgencyItemDescription>();
                        if (settings.getString("favorite_recrutment_agencies", null) != null) {
                            Gson gson = new Gson();
                            Type typeToken = new TypeToken<List<RecruitmentAgencyItemDescription>>(){}.getType();
                            List<RecruitmentAgencyItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_recrutment_agencies", null), typeToken);
                            favorites.addAll(temporaryFavorites);
                        }
                        int previousIndex = -1;
                        for (RecruitmentAgencyItemDescription favorite : favorites) {
                            // Calling equals on the stored accountId requires that every stored
                            // entry has a non-null accountId.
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
                        editor.putString("favorite_recrutment_agencies", new Gson().toJson(favorites));  
                        editor.commit();
                        HomeAdapter.this.notifyDataSetChanged();
                    }
                });
                
                break;

        }
       
        // Return view
        return rowView;

    }

    /**
     * Caches a row's child views once per inflated row. Which fields are filled depends on the row
     * type: news rows leave location, locationContainer, opportunitiesButton, contactButton,
     * twitterButton, linkedInButton and icon null. A field may be used only in the populate case
     * of a type that sets it.
     */
    static class ViewHolder {
        
        /**
         * Header band that holds the date text and either the date icon or the bulb icon.
         */
        public RelativeLayout dateContainer;
        public ImageView dateIcon;
        public ImageView bulbIcon;
        public TextView date;
        public ImageView logo;
        public TextView text;
        /**
         * Set for opportunity and agency rows only.
         */
        public RelativeLayout locationContainer;
        public TextView location;
        /**
         * Opportunities and contact buttons exist on opportunity and agency rows only.
         */
        public ImageButton opportunitiesButton;
        public ImageButton contactButton;
        public ImageButton favoritesButton;
        /**
         * Twitter and LinkedIn buttons exist on nomination rows only.
         */
        public ImageButton twitterButton;
        public ImageButton linkedInButton;
        public ImageView icon;
        
    }
    
}
