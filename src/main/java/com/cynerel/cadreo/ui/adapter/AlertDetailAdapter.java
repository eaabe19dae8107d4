/*
 * Feeds a ListView with a mixed list of opportunity, nomination, news and recruitment agency item
 * descriptions held in the public items list. getItemViewType maps each item's class to a view
 * type from 0 to 3, and getView switches on that type twice. The first switch inflates the
 * matching row layout and caches its child views in a ViewHolder tag. The second binds the item's
 * text, logo, header strip and buttons. Favorite state lives in the activity's private
 * "Preferences" file as a per-item boolean plus a Gson-serialized list for each kind; each
 * favorite click rewrites both, then calls notifyDataSetChanged so the favorite button image is
 * redrawn.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlertDetailAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * The same object as context, cast once so the click handlers can reach getSharedPreferences
	 * and getSupportFragmentManager.
	 */
	private ACustomActivity activity;
	
	/**
	 * Backing data that callers fill directly; its order is the display order. getCount and
	 * getItem read it on every call, so callers need notifyDataSetChanged after changing it for
	 * the list to redraw.
	 */
	public ArrayList<ItemDescription> items = new ArrayList<ItemDescription>();
	
	/**
	 * Caches the child views of one inflated row so rebinding skips findViewById. Not every field
	 * is filled for every layout: only the opportunity and agency rows set location and the
	 * opportunities and contact buttons, and the news row leaves icon unset.
	 */
	static class ViewHolder {
		public RelativeLayout dateContainer;
		public ImageView dateIcon;
		public ImageView bulbIcon;
		public TextView date;
		public ImageView logo;
		public TextView text;
		public RelativeLayout locationContainer;
		public TextView location;
		public ImageButton opportunitiesButton;
		public ImageButton contactButton;
		public ImageButton favoritesButton;
		public ImageView icon;
	}
	
	/**
	 * Casts context to ACustomActivity, so passing any other Context throws ClassCastException
	 * here rather than later in a click handler.
	 */
	public AlertDetailAdapter(Context context) {
		this.context = context;
		this.activity = (ACustomActivity)context;
	}
	
	public int getCount() {
		return items.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside items; ListView asks only for
	 * positions below getCount.
	 */
	public ItemDescription getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Must cover every value getItemViewType returns, 0 through 3, because ListView keeps a
	 * separate recycle pool per type and only passes back a convertView inflated for the same
	 * type.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	/**
	 * Checks are by class, so anything that is not a nomination, news or agency description falls
	 * through to type 0. For example, a NewsItemDescription returns 2 and is drawn with the news
	 * row layout. Type 0 is cast to OpportunityItemDescription when binding, so items is expected
	 * to hold only these four kinds.
	 */
	@Override
	public int getItemViewType(int position) {
		ItemDescription d = getItem(position);
		
		if (d instanceof NominationItemDescription) {
			return 1;
		}
		if (d instanceof NewsItemDescription) {
			return 2;
		}
		if (d instanceof RecruitmentAgencyItemDescription) {
			return 3;
		}
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Works in two passes: the first switch inflates and tags a new row only when no recycled
		// view is given, and the second binds the item at position into whichever holder was
		// found.
		ViewHolder holder = null;
		View rowView = convertView;
		
		if (rowView == null) {
			switch (getItemViewType(position)) {
				case 0: { //OpportunityRow
					// Fonts and subpixel flags are applied here, at inflation time, so a recycled
					// row keeps them and binding does not redo them.
					rowView = LayoutInflater.from(context).inflate(R.layout.home_opportunity_row, parent, false);
					holder = new ViewHolder();
					holder.dateContainer = ((RelativeLayout)rowView.findViewById(R.id.date_container));
					holder.dateIcon = ((ImageView)rowView.findViewById(R.id.date_icon));
					holder.bulbIcon = ((ImageView)rowView.findViewById(R.id.bulb_icon));
					holder.logo = (ImageView)rowView.findViewById(R.id.logo);
					holder.date = ((TextView)rowView.findViewById(R.id.date));
					holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.logo = ((ImageView)rowView.findViewById(R.id.logo));
					holder.text = ((TextView)rowView.findViewById(R.id.text));
					holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.locationContainer = ((RelativeLayout)rowView.findViewById(R.id.location_container));
					holder.location = ((TextView)rowView.findViewById(R.id.location));
					holder.location.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.location.setPaintFlags(holder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.opportunitiesButton = ((ImageButton)rowView.findViewById(R.id.button_opportunities));
					holder.contactButton = ((ImageButton)rowView.findViewById(R.id.button_contact));
					holder.favoritesButton = ((ImageButton)rowView.findViewById(R.id.button_favorites));
					holder.icon = ((ImageView)rowView.findViewById(R.id.icon));
					rowView.setTag(holder);
					break;
				}
				case 1: { //NominationRow
					rowView = LayoutInflater.from(context).inflate(R.layout.home_nomination_row, parent, false);
					holder = new ViewHolder();
					holder.dateContainer = ((RelativeLayout)rowView.findViewById(R.id.date_container));
					holder.dateIcon = ((ImageView)rowView.findViewById(R.id.date_icon));
					holder.bulbIcon = ((ImageView)rowView.findViewById(R.id.bulb_icon));
					holder.date = ((TextView)rowView.findViewById(R.id.date));
					holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.logo = ((ImageView)rowView.findViewById(R.id.logo));
					holder.text = ((TextView)rowView.findViewById(R.id.text));
					holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.favoritesButton = ((ImageButton)rowView.findViewById(R.id.button_favorites));
					holder.icon = ((ImageView)rowView.findViewById(R.id.icon));
					rowView.setTag(holder);
					break;
				}
				// The news row caches no icon, location or extra buttons; its binding below
				// touches only text, logo, header views and the favorite button.
				case 2: { //NewsRow
					rowView = LayoutInflater.from(context).inflate(R.layout.home_news_row, parent, false);
					holder = new ViewHolder();
					holder.dateContainer = (RelativeLayout)rowView.findViewById(R.id.date_container);
					holder.dateIcon = (ImageView)rowView.findViewById(R.id.date_icon);
					holder.bulbIcon = (ImageView)rowView.findViewById(R.id.bulb_icon);
					holder.date = ((TextView)rowView.findViewById(R.id.date));
					holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.logo = ((ImageView)rowView.findViewById(R.id.logo));
					holder.text = ((TextView)rowView.findViewById(R.id.text));
					holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.favoritesButton = (ImageButton)rowView.findViewById(R.id.button_favorites);
					rowView.setTag(holder);
					break;
				}
				case 3: { //RecrutmentAgencyRow
					rowView = LayoutInflater.from(context).inflate(R.layout.home_recrutmentagency_row, parent, false);
					holder = new ViewHolder();
					holder.dateContainer = (RelativeLayout)rowView.findViewById(R.id.date_container);
					holder.dateIcon = (ImageView)rowView.findViewById(R.id.date_icon);
					holder.bulbIcon = (ImageView)rowView.findViewById(R.id.bulb_icon);
					holder.date = (TextView)rowView.findViewById(R.id.date);
					holder.date.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.logo = (ImageView)rowView.findViewById(R.id.logo);
					holder.text = (TextView)rowView.findViewById(R.id.text);
					holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.locationContainer = (RelativeLayout)rowView.findViewById(R.id.location_container);
					holder.location = (TextView)rowView.findViewById(R.id.location);
					holder.location.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
					holder.location.setPaintFlags(holder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
					holder.opportunitiesButton = ((ImageButton)rowView.findViewById(R.id.button_opportunities));
					holder.contactButton = (ImageButton)rowView.findViewById(R.id.button_contact);
					holder.favoritesButton = (ImageButton)rowView.findViewById(R.id.button_favorites);
					holder.icon = (ImageView)rowView.findViewById(R.id.icon);
					rowView.setTag(holder);
					break;
				}
			}
		} else {
			// The tag was set at inflation, and because convertView comes from the same view type
			// pool, the holder has the fields that this type's binding reads.
			holder = (ViewHolder)rowView.getTag();
		}
		
		// Fetched on each call and captured by the favorite click handlers, which read and write
		// it later when tapped.
		final SharedPreferences settings = activity.getSharedPreferences("Preferences",  Context.MODE_PRIVATE);
		
		switch (getItemViewType(position)) {
			case 0: {
				// The listeners below are reassigned on every bind and capture this final i, so a
				// recycled row's buttons act on the item now shown, not on the one the row was
				// first inflated for.
				final OpportunityItemDescription i = (OpportunityItemDescription)getItem(position);
				
				if (i.title != null) {
					holder.text.setText(i.title);
				} else {
					holder.text.setText("");
				}
				if (i.city != null) {
					holder.location.setText(i.city);
				} else {
					holder.location.setText("");
				}
				// The placeholder is set before any load so a recycled row does not keep the
				// previous item's logo, and it stays when the company or its logo is null.
				holder.logo.setImageResource(R.drawable.placeholder);
				if (i.company != null && i.company.logo != null) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.showImageForEmptyUri(R.drawable.placeholder)
						.showImageOnFail(R.drawable.placeholder)
						.showImageOnLoading(R.drawable.placeholder)
						.displayer(new SimpleBitmapDisplayer())
						.build();
					// Addresses starting with http are loaded as given; anything else is treated
					// as a path on the site, appended unchanged to its base address.
					if (i.company.logo.startsWith("http")) {
						ImageLoader.getInstance().displayImage(i.company.logo, holder.logo, options);
					} else {
						ImageLoader.getInstance().displayImage("http://www.jobboard.example" + i.company.logo, holder.logo, options);
					}
				}
				// Items with a header show the date strip above the row. Headline items swap the
				// date icon for the bulb icon, and both icons are set each time because a recycled
				// row may hold the other state.
				if (i.isHeaderEnabled()) {
					if (i.isHeadline) {
						holder.dateIcon.setVisibility(View.GONE);
						holder.bulbIcon.setVisibility(View.VISIBLE);
					} else {
						holder.dateIcon.setVisibility(View.VISIBLE);
						holder.bulbIcon.setVisibility(View.GONE);
					}
					holder.dateContainer.setVisibility(View.VISIBLE);
					holder.date.setText(i.getHeaderText());
				} else {
					holder.dateContainer.setVisibility(View.GONE);
				}
				// Adds, rather than replaces, the company's opportunities fragment in
				// content_frame, passing the company as the parcelable argument "company";
				// addToBackStack lets Back remove it and reveal the list again.
				holder.opportunitiesButton.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						CompanyOpportunitiesFragment fragment = new CompanyOpportunitiesFragment();
						Bundle bundle = new Bundle();
						bundle.putParcelable("company", i.company);
						fragment.setArguments(bundle);
						FragmentManager fragmentManager = activity.getSupportFragmentManager();
						fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
					}
				});
				holder.contactButton.setOnClickListener(new OnClickListener() {

					// Builds an HTML body: a header line, the title, the company name and city
					// only when present, then the link Utils.buildShareLink returns for frontUrl.
					// It converts the body with Html.fromHtml and offers it through an ACTION_SEND
					// chooser, with the title as subject.
					public void onClick(View view) {
						String htmlText = "Annonce transférée depuis l'application android <a href='http://www.jobboard.example'>JobBoard</a><br /><br />";
						htmlText += i.title + "<br />";
						if (i.coName != null) {
							htmlText += i.coName + "<br />";
						}
						if (i.city != null) {
							htmlText += i.city + "<br />";
						}
						htmlText += "<br /><br />Pour afficher le détail de l'annonce ou y postuler, cliquez sur le lien ci-dessous :<br />";
						htmlText += Utils.buildShareLink(i.frontUrl);
						
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, i.title);
						emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
						context.startActivity(Intent.createChooser(emailIntent, "Email:"));
						
					}
				});
				// The per-item flag key is the prefix plus the id, so id 42 reads
				// "favorite_opportunity_42"; a missing key counts as not favorite.
				if (settings.getBoolean("favorite_opportunity_" + i.id, false)) {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
				} else {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
				}
				holder.favoritesButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Flips the stored flag and commits it first, then updates the stored JSON
						// list to match, so the boolean and the list are written by two separate
						// commits on the same editor.
						Boolean isFavorite = !settings.getBoolean("favorite_opportunity_" + i.id, false);
						Editor editor = settings.edit();
						editor.putBoolean("favorite_opportunity_" + i.id, isFavorite);
						editor.commit();
						
						// Starts empty when nothing is stored yet, so the first favorite creates
						// the list. Gson needs the TypeToken because the element type of List is
						// erased at run time.
						ArrayList<OpportunityItemDescription> favorites = new ArrayList<OpportunityItemDescription>();
						if (settings.getString("favorite_opportunities", null) != null) {
							Gson gson = new Gson();
							Type typeToken = new TypeToken<List<OpportunityItemDescription>>(){}.getType();
							List<OpportunityItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_opportunities", null), typeToken);
							favorites.addAll(temporaryFavorites);
						}
						// Removes the first stored entry with the same id before deciding whether
						// to add. Tapping to favorite therefore puts a fresh copy of i at the end
						// rather than beside an old one, and tapping to unfavorite only removes.
						// For example, stored ids [7, 42] with 42 tapped off leave [7]; tapping 42
						// on again gives [7, 42].
						int previousIndex = -1;
						for (OpportunityItemDescription item : favorites) {
							if (item.id.equals(i.id)) {
								previousIndex = favorites.indexOf(item);
								break;
							}
						}
						if (previousIndex >= 0) {
							favorites.remove(previousIndex);
						}
						if (isFavorite) {
							favorites.add(i);
						}
						// Rewrites the whole list as JSON; notifyDataSetChanged then rebinds the
						// visible rows so the favorite button image follows the new flag.
						editor.putString("favorite_opportunities", new Gson().toJson(favorites));
						editor.commit();
						notifyDataSetChanged();
					}
				});
				break;
			}
			case 1: {
				// Nomination rows build their title through getFormattedTitle with the light font,
				// and they clear the logo to empty instead of using a placeholder.
				final NominationItemDescription i = (NominationItemDescription)getItem(position);
				
				if (i.title != null) {
					holder.text.setText(i.getFormattedTitle(context, "HelveticaNeueLTStd-Lt.otf"));
				} else {
					holder.text.setText("");
				}
				holder.logo.setImageDrawable(null);
				if (i.current_company != null && i.current_company.logo != null) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.displayer(new SimpleBitmapDisplayer())
						.build();
					// Relative logo paths drop every tilde before the base address is prepended,
					// so "~/logos/a.png" becomes "/logos/a.png" on the site.
					if (i.current_company.logo.startsWith("http")) {
						ImageLoader.getInstance().displayImage(i.current_company.logo, holder.logo, options);
					} else {
						ImageLoader.getInstance().displayImage("http://www.jobboard.example" + i.current_company.logo.replace("~", ""), holder.logo, options);
					}
				}
				if (i.isHeaderEnabled()) {
					if (i.isHeadline) {
						holder.dateIcon.setVisibility(View.GONE);
						holder.bulbIcon.setVisibility(View.VISIBLE);
					} else {
						holder.dateIcon.setVisibility(View.VISIBLE);
						holder.bulbIcon.setVisibility(View.GONE);
					}
					holder.dateContainer.setVisibility(View.VISIBLE);
					holder.date.setText(i.getHeaderText());
				} else {
					holder.dateContainer.setVisibility(View.GONE);
				}
				// Uses the same toggle scheme as opportunities, with the flag key
				// "favorite_nomination_" plus id and the list stored under "favorite_nominations".
				if (settings.getBoolean("favorite_nomination_" + i.id, false)) {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
				} else {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
				}
				holder.favoritesButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Boolean isFavorite = !settings.getBoolean("favorite_nomination_" + i.id, false);
						Editor editor = settings.edit();
						editor.putBoolean("favorite_nomination_" + i.id, isFavorite);
						editor.commit();
						
						ArrayList<NominationItemDescription> favorites = new ArrayList<NominationItemDescription>();
						if (settings.getString("favorite_nominations", null) != null) {
							Gson gson = new Gson();
							Type typeToken = new TypeToken<List<NominationItemDescription>>(){}.getType();
							List<NominationItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_nominations", null), typeToken);
							favorites.addAll(temporaryFavorites);
						}
						int previousIndex = -1;
						for (NominationItemDescription item : favorites) {
							if (item.id.equals(i.id)) {
								previousIndex = favorites.indexOf(item);
								break;
							}
						}
						if (previousIndex >= 0) {
							favorites.remove(previousIndex);
						}
						if (isFavorite) {
							favorites.add(i);
						}
						editor.putString("favorite_nominations", new Gson().toJson(favorites));
						editor.commit();
						notifyDataSetChanged();
					}
				});
				break;
			}
			case 2: {
				final NewsItemDescription i = (NewsItemDescription)getItem(position);
				
				if (i.title != null) {
					holder.text.setText(i.title);
				} else {
					holder.text.setText("");
				}
				// Cancels any load still pending for this recycled ImageView, then clears it, so
				// an older news image cannot land after the new one is requested or remain when
				// urlimage is null.
				ImageLoader.getInstance().cancelDisplayTask(holder.logo);
				holder.logo.setImageDrawable(null);
				// News image addresses are used as given, with no base address prefix and no tilde
				// handling.
				if (i.urlimage != null) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.displayer(new SimpleBitmapDisplayer())
						.build();
					ImageLoader.getInstance().displayImage(i.urlimage, holder.logo, options);
				}
				if (i.isHeaderEnabled()) {
					if (i.isHeadline) {
						holder.dateIcon.setVisibility(View.GONE);
						holder.bulbIcon.setVisibility(View.VISIBLE);
					} else {
						holder.dateIcon.setVisibility(View.VISIBLE);
						holder.bulbIcon.setVisibility(View.GONE);
					}
					holder.dateContainer.setVisibility(View.VISIBLE);
					holder.date.setText(i.getHeaderText());
				} else {
					holder.dateContainer.setVisibility(View.GONE);
				}
				// Uses the same toggle scheme, with the flag key "favorite_news_" plus id and the
				// list stored under "favorite_news".
				if (settings.getBoolean("favorite_news_" + i.id, false)) {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
				} else {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
				}
				holder.favoritesButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Boolean isFavorite = !settings.getBoolean("favorite_news_" + i.id, false);
						Editor editor = settings.edit();
						editor.putBoolean("favorite_news_" + i.id, isFavorite);
						editor.commit();
						
						ArrayList<NewsItemDescription> favorites = new ArrayList<NewsItemDescription>();
						if (settings.getString("favorite_news", null) != null) {
							Gson gson = new Gson();
							Type typeToken = new TypeToken<List<NewsItemDescription>>(){}.getType();
							List<NewsItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_news", null), typeToken);
							favorites.addAll(temporaryFavorites);
						}
						int previousIndex = -1;
						for (NewsItemDescription item : favorites) {
							if (item.id.equals(i.id)) {
								previousIndex = favorites.indexOf(item);
								break;
							}
						}
						if (previousIndex >= 0) {
							favorites.remove(previousIndex);
						}
						if (isFavorite) {
							favorites.add(i);
						}
						editor.putString("favorite_news", new Gson().toJson(favorites));
						editor.commit();
						notifyDataSetChanged();
					}
				});
				break;
			}
			case 3: {
				final RecruitmentAgencyItemDescription i = (RecruitmentAgencyItemDescription)getItem(position);
				
				if (i.title != null) {
					holder.text.setText(i.title);
				} else {
					holder.text.setText("");
				}
				if (i.headOffice != null) {
					// Missing keys give empty strings, and the trim removes the joining space when
					// either part is empty: postal code "12345" with no city shows "12345", and
					// with neither the row shows an empty string.
					String location = i.headOffice.optString("postalCode","") + " " + i.headOffice.optString("city","");
					holder.location.setText(StringUtils.trim(location));
				} else {
					holder.location.setText("");
				}
				holder.logo.setImageDrawable(null);
				if (i.logo != null) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisc(true)
							.displayer(new SimpleBitmapDisplayer())
							.build();
					if (i.logo.startsWith("http")) {
						ImageLoader.getInstance().displayImage(i.logo, holder.logo, options);
					} else {
						ImageLoader.getInstance().displayImage("http://www.jobboard.example" + i.logo.replace("~", ""), holder.logo, options);
					}
				}
				if (i.isHeaderEnabled()) {
					if (i.isHeadline) {
						holder.dateIcon.setVisibility(View.GONE);
						holder.bulbIcon.setVisibility(View.VISIBLE);
					} else {
						holder.dateIcon.setVisibility(View.VISIBLE);
						holder.bulbIcon.setVisibility(View.GONE);
					}
					holder.dateContainer.setVisibility(View.VISIBLE);
					holder.date.setText(i.getHeaderText());
				} else {
					holder.dateContainer.setVisibility(View.GONE);
				}
				holder.opportunitiesButton.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
					}
				});
				holder.contactButton.setOnClickListener(new OnClickListener() {

					// Shares the agency by e-mail the same way as an opportunity, appending the
					// content text when present and ending with the link Utils.buildShareLink
					// returns for frontUrl.
					public void onClick(View view) {
						String htmlText = "Cabinet de recrutement transféré depuis l'application android <a href='http://www.jobboard.example'>JobBoard</a><br /><br />";
						htmlText += i.title + "<br />";
						
						if (i.title != null) {
							htmlText += "<strong>" + i.title + "</strong><br /><br />";
						}
						if (i.content != null) {
							htmlText += i.content + "<br />";
						}
						
						htmlText += "<br /><br />Pour afficher le détail de ce cabinet, cliquez sur le lien ci-dessous :<br />";
						htmlText += Utils.buildShareLink(i.frontUrl);
						
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, i.title);
						emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
						context.startActivity(Intent.createChooser(emailIntent, "Email:"));
						
					}
				});
				// Agencies are keyed by accountId instead of id, both in the
				// "favorite_recrutment_agency_" flag and when matching entries in the
				// "favorite_recrutment_agencies" list.
				if (settings.getBoolean("favorite_recrutment_agency_" + i.accountId, false)) {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
				} else {
					holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
				}
				holder.favoritesButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Boolean isFavorite = !settings.getBoolean("favorite_recrutment_agency_" + i.accountId, false);
						Editor editor = settings.edit();
						editor.putBoolean("favorite_recrutment_agency_" + i.accountId, isFavorite);
						editor.commit();
						
						ArrayList<RecruitmentAgencyItemDescription> favorites = new ArrayList<RecruitmentAgencyItemDescription>();
						if (settings.getString("favorite_recrutment_agencies", null) != null) {
							Gson gson = new Gson();
							Type typeToken = new TypeToken<List<RecruitmentAgencyItemDescription>>(){}.getType();
							List<RecruitmentAgencyItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_recrutment_agencies", null), typeToken);
							favorites.addAll(temporaryFavorites);
						}
						int previousIndex = -1;
						for (RecruitmentAgencyItemDescription item : favorites) {
							if (item.accountId.equals(i.accountId)) {
								previousIndex = favorites.indexOf(item);
								break;
							}
						}
						if (previousIndex >= 0) {
							favorites.remove(previousIndex);
						}
						if (isFavorite) {
							favorites.add(i);
						}
						editor.putString("favorite_recrutment_agencies", new Gson().toJson(favorites));
						editor.commit();
						notifyDataSetChanged();
					}
				});
				break;
			}
		}
		
		// On a fresh row this is the view inflated above; otherwise it is convertView, rebound in
		// place.
		return rowView;
	}
}
