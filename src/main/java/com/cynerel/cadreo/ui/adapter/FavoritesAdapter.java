/*
 * Binds a mixed list of opportunities, nominations, news and recruitment agencies to list rows,
 * choosing one of four row layouts from the runtime class of each item. getItemViewType drives
 * both the inflation switch and the population switch in getView, and the view holder stored in
 * each row's tag caches its child views so a recycled row skips the lookups. Favorite state is
 * kept twice per item kind in the private "Preferences" file: a boolean keyed by the item's id,
 * and a Gson-serialized list of the full items. Each row's heart button toggles both and then asks
 * the list to redraw. Logos load asynchronously through the shared ImageLoader, and relative logo
 * paths get a fixed host prefix.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.core.model.RecruitmentAgencyItemDescription;
import com.cynerel.cadreo.ui.ACustomActivity;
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

public class FavoritesAdapter extends BaseAdapter {

    /**
     * Used for inflation and font lookup; activity below is the same object, cast so
     * getSharedPreferences can be reached from the bind code.
     */
    private Context context;
    private ACustomActivity activity;

    /**
     * The owner fills and replaces this list; the adapter only reads it. A heart click does not
     * remove the row's item from it, so an unfavorited row stays listed until the owner changes
     * this list and notifies.
     */
    public ArrayList<ItemDescription> items = new ArrayList<ItemDescription>();

    /**
     * The context must be an ACustomActivity; any other Context makes the cast below throw
     * ClassCastException at construction, before any row is drawn.
     */
    public FavoritesAdapter(Context context) {
        this.context = context;
        this.activity = (ACustomActivity) context;
    }

    @Override
    public int getCount() {
        // An empty list gives zero rows, so getView is never called.
        return items.size();
    }

    public ItemDescription getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0 to 3). ListView
        // keeps one recycle pool per type and only hands back a convertView of the same type,
        // which is what lets getView cast the tag to the matching holder.
        return 4;
    }

    public int getItemViewType(int position) {
        ItemDescription item = getItem(position);
        // Tests subclasses in a fixed order and falls back to 0. Type 0 is bound as an
        // opportunity, so every item that is not a nomination, news or agency must be an
        // OpportunityItemDescription, or the cast in getView throws ClassCastException.
        return item instanceof NominationItemDescription ? 1 : (item instanceof NewsItemDescription ? 2 : (item instanceof RecruitmentAgencyItemDescription ? 3 : 0));
    }

    /**
     * Works in two passes. When no recycled view is given, it inflates the layout for the item's
     * type and stores a holder in the tag. It then always reads the holder back and rebinds every
     * field, so text, images, visibility and listeners left over from a previous item are
     * overwritten.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Create view if not exist
        View rowView = convertView;
        if (rowView == null) {

            // Inflating against parent with attachToRoot false gives the row the parent's layout
            // params without adding it; the ListView attaches the returned row itself.
            switch (getItemViewType(position)) {
                case 0:
                    rowView = LayoutInflater.from(context).inflate(R.layout.opportunity_row,
                            parent, false);
                    OpportunityViewHolder vh0 = new OpportunityViewHolder();
                    vh0.logo = (ImageView) rowView.findViewById(R.id.logo);
                    vh0.text = (TextView) rowView.findViewById(R.id.text);
                    // Typeface and the subpixel flag are applied only when the row is created; a
                    // recycled row keeps them, so the population pass does not set them again.
                    vh0.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh0.text.setPaintFlags(vh0.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    vh0.favorite = (ImageButton) rowView.findViewById(R.id.favorite);
                    vh0.date = (TextView) rowView.findViewById(R.id.date);
                    vh0.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh0.date.setPaintFlags(vh0.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    vh0.location = (TextView) rowView.findViewById(R.id.location);
                    vh0.location.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh0.location.setPaintFlags(vh0.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    vh0.contract = (TextView) rowView.findViewById(R.id.contract);
                    vh0.contract.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh0.contract.setPaintFlags(vh0.contract.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    rowView.setTag(vh0);
                    break;
                case 1:
                    rowView = LayoutInflater.from(context).inflate(R.layout.nomination_row,
                            parent, false);
                    NominationViewHolder vh1 = new NominationViewHolder();
                    vh1.logo = (ImageView) rowView.findViewById(R.id.logo);
                    vh1.text = (TextView) rowView.findViewById(R.id.text);
                    vh1.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh1.text.setPaintFlags(vh1.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    vh1.favorite = (ImageButton) rowView.findViewById(R.id.favorite);
                    vh1.date = (TextView) rowView.findViewById(R.id.date);
                    vh1.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh1.date.setPaintFlags(vh1.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    rowView.setTag(vh1);
                    break;
                case 2:
                    rowView = LayoutInflater.from(context).inflate(R.layout.news_row,
                            parent, false);
                    NewsViewHolder vh2 = new NewsViewHolder();
                    vh2.logo = (ImageView) rowView.findViewById(R.id.logo);
                    vh2.text = (TextView) rowView.findViewById(R.id.text);
                    vh2.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh2.text.setPaintFlags(vh2.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    vh2.date = (TextView) rowView.findViewById(R.id.date);
                    vh2.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh2.date.setPaintFlags(vh2.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    // The news layout uses a different button id, and its holder names the field
                    // favoritesButton instead of favorite.
                    vh2.favoritesButton = (ImageButton) rowView
                            .findViewById(R.id.button_favorites);
                    rowView.setTag(vh2);
                    break;
                case 3:
                    rowView = LayoutInflater.from(context).inflate(R.layout.recrutmentagencies_row,
                            parent, false);
                    RecrutmentAgencyViewHolder vh3 = new RecrutmentAgencyViewHolder();
                    vh3.logo = (ImageView) rowView.findViewById(R.id.logo);
                    vh3.text = (TextView) rowView.findViewById(R.id.text);
                    vh3.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh3.text.setPaintFlags(vh3.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                    vh3.favorite = (ImageButton) rowView.findViewById(R.id.favorite);
                    vh3.location = (TextView) rowView.findViewById(R.id.location);
                    vh3.location.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh3.location.setPaintFlags(vh3.location.getPaintFlags()
                            | Paint.SUBPIXEL_TEXT_FLAG);

                    // Each of the three containers is switched between GONE and VISIBLE during
                    // population, and the text view inside it is filled only when its container is
                    // shown.
                    vh3.creationContainer = (LinearLayout) rowView
                            .findViewById(R.id.creation_container);
                    vh3.creation = (TextView) rowView.findViewById(R.id.creation);
                    vh3.creation.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh3.creation.setPaintFlags(vh3.creation.getPaintFlags()
                            | Paint.SUBPIXEL_TEXT_FLAG);

                    vh3.companyContainer = (LinearLayout) rowView
                            .findViewById(R.id.company_container);
                    vh3.company = (TextView) rowView.findViewById(R.id.company);
                    vh3.company.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh3.company.setPaintFlags(vh3.company.getPaintFlags()
                            | Paint.SUBPIXEL_TEXT_FLAG);

                    vh3.salesContainer = (LinearLayout) rowView.findViewById(R.id.sales_container);
                    vh3.sales = (TextView) rowView.findViewById(R.id.sales);
                    vh3.sales.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
                    vh3.sales.setPaintFlags(vh3.sales.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

                    rowView.setTag(vh3);
                    break;

            }

        }
        // The same file is read for the icon state and captured by the
        // click listeners below.
        final SharedPreferences settings = activity.getSharedPreferences(
                "Preferences", Context.MODE_PRIVATE);

        // Populate
        switch (getItemViewType(position)) {
            case 0:
                final OpportunityViewHolder holder0 = (OpportunityViewHolder) rowView
                        .getTag();
                // Clears isHeadline on the shared model object at every bind. The click handler
                // serializes this same object, so the stored favorite copy also carries false.
                final OpportunityItemDescription opportunityItem = (OpportunityItemDescription) getItem(position);
                opportunityItem.isHeadline = false;

                // The placeholder is set before any load so a recycled row does not show the
                // previous item's logo; it stays when company or logo is null.
                holder0.logo.setImageResource(R.drawable.placeholder);
                if (opportunityItem.company != null && opportunityItem.company.logo != null) {
                    // Options are built on each bind; the placeholder covers an empty uri, a
                    // failed load and the time while loading.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisc(true)
                            .showImageForEmptyUri(R.drawable.placeholder)
                            .showImageOnFail(R.drawable.placeholder)
                            .showImageOnLoading(R.drawable.placeholder)
                            .displayer(new SimpleBitmapDisplayer())
                            .build();
                    // startsWith("http") also matches https addresses. Any other value is treated
                    // as a path and appended to the fixed host, so "/img/a.png" becomes the host
                    // followed by "/img/a.png".
                    if (opportunityItem.company.logo.startsWith("http")) {
                        ImageLoader.getInstance().displayImage(opportunityItem.company.logo,
                                holder0.logo, options);
                    } else {
                        ImageLoader
                                .getInstance()
                                .displayImage(
                                        "http://www.jobboard.example" + opportunityItem.company.logo,
                                        holder0.logo, options);
                    }
                }

                // A null title sets an empty string so a recycled row never keeps the previous
                // item's title.
                if (opportunityItem.title != null) {
                    holder0.text.setText(opportunityItem.title);
                } else {
                    holder0.text.setText("");
                }

                // The boolean key alone decides the icon, not the JSON list: red when the key is
                // true, white when it is false or absent.
                Boolean isOpportunityFavorite = settings.getBoolean("favorite_opportunity_"
                        + opportunityItem.id, false);

                if (isOpportunityFavorite) {
                    holder0.favorite.setImageResource(R.drawable.button_favorite_red);
                } else {
                    holder0.favorite.setImageResource(R.drawable.button_favorite_white);
                }

                // The listener is replaced on every bind, so a recycled button always refers to
                // the item now shown. It captures the final item and settings.
                holder0.favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the flag fresh from the file instead of reusing
                        // isOpportunityFavorite from bind time, so each click flips the current
                        // stored value even before the row is redrawn.
                        Boolean isFavorite = !settings.getBoolean("favorite_opportunity_"
                                + opportunityItem.id, false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_opportunity_" + opportunityItem.id, isFavorite);
                        // The boolean is committed before the list is read, and commit writes
                        // synchronously, so the flag is on disk before the list step starts.
                        editor.commit();

                        ArrayList<OpportunityItemDescription> favorites = new ArrayList<OpportunityItemDescription>();
                        // When the list key is absent, the edit starts from an empty list, so the
                        // first favorite creates it.
                        if (settings.getString("favorite_opportunities", null) != null) {
                            Gson gson = new Gson();
                            Type typeToken = new TypeToken<List<OpportunityItemDescription>>() {
                            }.getType();
                            List<OpportunityItemDescription> temporaryFavorites = gson.fromJson(
                                    settings.getString("favorite_opportunities", null),
                                    typeToken);
                            favorites.addAll(temporaryFavorites);
                        }
                        // Only the first stored entry with the same id is located, and the loop
                        // stops there.
                        int previousIndex = -1;
                        for (OpportunityItemDescription favorite : favorites) {
                            if (favorite.id.equals(opportunityItem.id)) {
                                previousIndex = favorites.indexOf(favorite);
                                break;
                            }
                        }

                        // Removing an existing entry and then appending keeps one entry per id.
                        // For example, with stored [A, B], turning B off leaves [A], and turning
                        // it back on gives [A, B] again with B at the end.
                        if (previousIndex >= 0) {
                            favorites.remove(previousIndex);
                        }

                        if (isFavorite) {
                            favorites.add(opportunityItem);
                        }
                        // Rewrites the whole list under its key with the same editor; this second
                        // commit makes the list match the flag committed above.
                        editor.putString("favorite_opportunities", new Gson().toJson(favorites));
                        editor.commit();
                        // The redraw rebinds the visible rows, which rereads the boolean and
                        // repaints this row's icon.
                        FavoritesAdapter.this.notifyDataSetChanged();
                    }
                });

                holder0.date.setText(opportunityItem.getHeaderText());
                if (opportunityItem.city != null) {
                    holder0.location.setText(opportunityItem.city);
                } else {
                    holder0.location.setText("");
                }

                // The default text stays unless the contract uri ends with CDI or CDD. A uri
                // ending in "/CDI" shows "CDI", and any other ending keeps the default.
                holder0.contract.setText("Non renseigné");
                if (opportunityItem.cont != null) {
                    // optString with a null fallback returns null when uri is missing, which skips
                    // both suffix checks.
                    if (opportunityItem.cont.optString("uri", null) != null) {
                        if (opportunityItem.cont.optString("uri").endsWith("CDI")) {
                            holder0.contract.setText("CDI");
                        } else if (opportunityItem.cont.optString("uri").endsWith("CDD")) {
                            holder0.contract.setText("CDD");
                        }
                    }
                }
                break;
            case 1:
                final NominationViewHolder holder1 = (NominationViewHolder) rowView
                        .getTag();
                final NominationItemDescription nominationItem = (NominationItemDescription) getItem(position);
                nominationItem.isHeadline = false;
                // Nominations clear the image and set no placeholder options, so the logo stays
                // blank while loading, on failure, or when there is no company or logo.
                holder1.logo.setImageDrawable(null);
                if (nominationItem.current_company != null) {
                    if (nominationItem.current_company.logo != null) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true).cacheOnDisc(true)
                                .displayer(new SimpleBitmapDisplayer())
                                .build();
                        if (nominationItem.current_company.logo.startsWith("http")) {
                            ImageLoader.getInstance().displayImage(
                                    nominationItem.current_company.logo, holder1.logo, options);
                        } else {
                            // Relative nomination logos have every "~" removed before the host is
                            // prefixed, so "~/logos/a.png" becomes the host followed by
                            // "/logos/a.png".
                            ImageLoader
                                    .getInstance()
                                    .displayImage(
                                            "http://www.jobboard.example"
                                                    + nominationItem.current_company.logo.replace(
                                                    "~", ""), holder1.logo, options);
                        }
                    }
                }

                if (nominationItem.title != null) {
                    // The title comes from getFormattedTitle, which is given the context and the
                    // font name used throughout this adapter.
                    holder1.text.setText(nominationItem.getFormattedTitle(context,
                            "HelveticaNeueLTStd-Lt.otf"));
                } else {
                    holder1.text.setText("");
                }

                // Same rule as opportunities, under the favorite_nomination_ key prefix.
                Boolean isNominationFavoritte = settings.getBoolean("favorite_nomination_"
                        + nominationItem.id, false);

                if (isNominationFavoritte) {
                    holder1.favorite.setImageResource(R.drawable.button_favorite_red);
                } else {
                    holder1.favorite.setImageResource(R.drawable.button_favorite_white);
                }

                // Same toggle sequence as the opportunity handler, using the favorite_nomination_
                // boolean and the favorite_nominations list.
                holder1.favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean isFavorite = !settings.getBoolean("favorite_nomination_"
                                + nominationItem.id, false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_nomination_" + nominationItem.id, isFavorite);
                        editor.commit();

                        ArrayList<NominationItemDescription> favorites = new ArrayList<NominationItemDescription>();
                        if (settings.getString("favorite_nominations", null) != null) {
                            Gson gson = new Gson();
                            Type typeToken = new TypeToken<List<NominationItemDescription>>() {
                            }.getType();
                            List<NominationItemDescription> temporaryFavorites = gson.fromJson(
                                    settings.getString("favorite_nominations", null),
                                    typeToken);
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
                        FavoritesAdapter.this.notifyDataSetChanged();
                    }
                });

                holder1.date.setText(nominationItem.getHeaderText());
                break;
            case 2:
                final NewsViewHolder holder2 = (NewsViewHolder) rowView
                        .getTag();
                final NewsItemDescription newsItem = (NewsItemDescription) getItem(position);
                newsItem.isHeadline = false;

                if (newsItem.title != null) {
                    holder2.text.setText(newsItem.title);
                } else {
                    holder2.text.setText("");
                }

                // Cancels any load still pending for this recycled ImageView before clearing it.
                // When urlimage is null no new load starts, so without this cancel an old image
                // could still arrive in the row.
                ImageLoader.getInstance().cancelDisplayTask(holder2.logo);
                holder2.logo.setImageDrawable(null);
                if (newsItem.urlimage != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisc(true)
                            .displayer(new SimpleBitmapDisplayer())
                            .build();
                    // News image URLs are used as given, with no host prefix and no placeholder.
                    ImageLoader.getInstance().displayImage(newsItem.urlimage, holder2.logo, options);
                }

                holder2.date.setText(newsItem.getHeaderText());

                Boolean isNewsFavorite = settings.getBoolean("favorite_news_" + newsItem.id, false);

                if (isNewsFavorite) {
                    holder2.favoritesButton.setImageResource(R.drawable.button_favorite_red);
                } else {
                    // Unfavorited news shows a transparent heart instead of the white one the
                    // other row types use.
                    holder2.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
                }

                // Same toggle sequence, using the favorite_news_ boolean and the favorite_news
                // list.
                holder2.favoritesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean isFavorite = !settings.getBoolean("favorite_news_" + newsItem.id,
                                false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_news_" + newsItem.id, isFavorite);
                        editor.commit();

                        ArrayList<NewsItemDescription> favorites = new ArrayList<NewsItemDescription>();
                        if (settings.getString("favorite_news", null) != null) {
                            Gson gson = new Gson();
                            Type typeToken = new TypeToken<List<NewsItemDescription>>() {
                            }.getType();
                            List<NewsItemDescription> temporaryFavorites = gson.fromJson(
                                    settings.getString("favorite_news", null), typeToken);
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
                        FavoritesAdapter.this.notifyDataSetChanged();
                    }
                });
                break;
            case 3:
                final RecrutmentAgencyViewHolder holder3 = (RecrutmentAgencyViewHolder) rowView
                        .getTag();

                final RecruitmentAgencyItemDescription recrutmentAgencyItem = (RecruitmentAgencyItemDescription) getItem(position);
                recrutmentAgencyItem.isHeadline = false;

                if (recrutmentAgencyItem.title != null) {
                    holder3.text.setText(recrutmentAgencyItem.title);
                } else {
                    holder3.text.setText("");
                }

                // Agencies are keyed by accountId rather than id, both here and in the click
                // handler.
                Boolean isRecruitmentAgencyFavorite = settings.getBoolean(
                        "favorite_recrutment_agency_" + recrutmentAgencyItem.accountId, false);

                if (isRecruitmentAgencyFavorite) {
                    holder3.favorite.setImageResource(R.drawable.button_favorite_red);
                } else {
                    holder3.favorite.setImageResource(R.drawable.button_favorite_white);
                }

                // Same toggle sequence, but both the boolean key and the list match use accountId.
                holder3.favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean isFavorite = !settings.getBoolean("favorite_recrutment_agency_"
                                + recrutmentAgencyItem.accountId, false);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("favorite_recrutment_agency_"
                                + recrutmentAgencyItem.accountId, isFavorite);
                        editor.commit();

                        ArrayList<RecruitmentAgencyItemDescription> favorites = new ArrayList<RecruitmentAgencyItemDescription>();
                        if (settings.getString("favorite_recrutment_agencies", null) != null) {
                            Gson gson = new Gson();
                            Type typeToken = new TypeToken<List<RecruitmentAgencyItemDescription>>() {
                            }.getType();
                            List<RecruitmentAgencyItemDescription> temporaryFavorites = gson
                                    .fromJson(settings.getString(
                                            "favorite_recrutment_agencies", null),
                                            typeToken);
                            favorites.addAll(temporaryFavorites);
                        }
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
                        editor.putString("favorite_recrutment_agencies",
                                new Gson().toJson(favorites));
                        editor.commit();
                        FavoritesAdapter.this.notifyDataSetChanged();
                    }
                });

                if (recrutmentAgencyItem.headOffice != null) {
                    // A missing name falls back to an empty string, and StringUtils.trim strips
                    // surrounding whitespace before display.
                    String location = recrutmentAgencyItem.headOffice.optString("name", "");
                    holder3.location.setText(StringUtils.trim(location));
                } else {
                    holder3.location.setText("");
                }

                // Cleared before loading, like nominations, so a recycled row never keeps another
                // agency's logo.
                holder3.logo.setImageDrawable(null);
                if (recrutmentAgencyItem.logo != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisc(true)
                            .displayer(new SimpleBitmapDisplayer())
                            .build();
                    if (recrutmentAgencyItem.logo.startsWith("http")) {
                        ImageLoader.getInstance().displayImage(recrutmentAgencyItem.logo,
                                holder3.logo, options);
                    } else {
                        // Relative agency logos have "~" removed and the host prefixed, as for
                        // nominations.
                        ImageLoader.getInstance().displayImage(
                                "http://www.jobboard.example" + recrutmentAgencyItem.logo.replace("~", ""),
                                holder3.logo, options);
                    }
                }

                // Hidden first and shown only after a successful parse, so a missing or unparsable
                // date leaves no stale creation line from a recycled row.
                holder3.creationContainer.setVisibility(View.GONE);
                if (recrutmentAgencyItem.foundationDate != null) {
                    try {
                        // Parses the full timestamp and then reformats it to the year only, so
                        // "2004-05-01T00:00:00" shows "Création : 2004". DateFormat.parse(String)
                        // does not need to consume the whole text, so trailing characters after
                        // the seconds still parse.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                Locale.getDefault());
                        Date parsedDate = format.parse(recrutmentAgencyItem.foundationDate);
                        format = new SimpleDateFormat("yyyy", Locale.getDefault());
                        holder3.creationContainer.setVisibility(View.VISIBLE);
                        holder3.creation.setText("Création : " + format.format(parsedDate));
                    } catch (ParseException e) {
                        // On a parse failure the container stays hidden. The exception is sent to
                        // Crashlytics on SDK levels from FROYO up and printed in every case.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            Crashlytics.logException(e);
                        }
                        e.printStackTrace();
                    }
                }

                // Shown only for a positive count; zero or a negative count hides the line.
                holder3.companyContainer.setVisibility(View.GONE);
                if (recrutmentAgencyItem.employeeCount > 0) {
                    holder3.companyContainer.setVisibility(View.VISIBLE);
                    holder3.company.setText("Collaborateurs : " + recrutmentAgencyItem.employeeCount);
                }

                // Hidden unless revenue is positive, so zero hides the line.
                holder3.salesContainer.setVisibility(View.GONE);
                if (recrutmentAgencyItem.revenue > 0) {
                    holder3.salesContainer.setVisibility(View.VISIBLE);
                    // Groups digits by three from the right with spaces: revenue text "1234567"
                    // displays as "CA : 1 234 567 €".
                    String sale = addPadding(" ", String.valueOf(recrutmentAgencyItem.revenue), 3);
                    String salesText = "CA : " + sale + " €";

                    // The year is appended in parentheses only when it is positive.
                    if (recrutmentAgencyItem.revenueYear > 0) {
                        salesText += " (" + recrutmentAgencyItem.revenueYear + ")";
                    }

                    holder3.sales.setText(salesText);
                }
                break;

        }

        // The row is returned either newly inflated or recycled; in both cases it is fully rebound
        // for this position.
        return rowView;
    }

    /**
     * Child views of an opportunity row, filled once at inflation and kept in the row's tag.
     */
    static class OpportunityViewHolder {

        public ImageView logo;
        public TextView text;
        public ImageButton favorite;
        public TextView date;
        public TextView location;
        public TextView contract;

    }

    /**
     * Child views of a nomination row: logo, title, heart button and date.
     */
    static class NominationViewHolder {

        public ImageView logo;
        public TextView text;
        public ImageButton favorite;
        public TextView date;

    }

    /**
     * Child views of a news row; the heart button is held in favoritesButton.
     */
    static class NewsViewHolder {

        public ImageView logo;
        public TextView text;
        public TextView date;
        public ImageButton favoritesButton;

    }

    /**
     * Child views of an agency row, including three optional lines, each with a container whose
     * visibility is toggled and a text view.
     */
    static class RecrutmentAgencyViewHolder {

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
     * Inserts t every num characters, counting from the end of s. For
     * example, s "1234567" with t " " and num 3 gives "1 234 567". A
     * string no longer than num, such as "950", is returned unchanged. A null s or a num of zero
     * or less throws IllegalArgumentException.
     */
    private String addPadding(String t, String s, int num) {
        // Rejects a null string and a non-positive group size before any work.
        if (s == null || num <= 0) {
            throw new IllegalArgumentException("Don't be silly");
        }
        if (s.length() > num) {
            StringBuilder retVal = new StringBuilder(s);
            // Inserts from right to left so the earlier indexes stay valid. For "1234567" with num
            // 3, i starts at 4 giving "1234 567", then 1 giving "1 234 567", then -2 ends the
            // loop. For "123456", i starts at 3 and the next value is 0, which the i > 0 test
            // rejects, so no separator is placed in front.
            for (int i = retVal.length() - num; i > 0; i -= num) {
                retVal.insert(i, t);
            }
            s = retVal.toString();
        }
        return s;
    }

}
