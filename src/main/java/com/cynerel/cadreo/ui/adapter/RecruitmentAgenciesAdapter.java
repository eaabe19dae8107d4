/*
 * Binds recruitment agency entries to list rows and lets the user mark each one as a favorite.
 * getView inflates or reuses a row and caches its views in a ViewHolder. It then fills in the
 * title, head-office name, logo, foundation year, employee count and formatted revenue, hiding any
 * block whose data is missing. The favorite button's click handler flips a per-agency boolean and
 * rewrites a JSON list of favorite agencies, both in the "Preferences" shared preferences. It then
 * redraws the list so the heart icon follows the stored flag.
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

public class RecruitmentAgenciesAdapter extends BaseAdapter {

	/**
	 * Filled directly by callers. Every element must be a RecruitmentAgencyItemDescription,
	 * because getView casts to that type and throws ClassCastException on anything else.
	 */
	public ArrayList<ItemDescription> items = new ArrayList<ItemDescription>();
	
	private Context context;
	private ACustomActivity activity;

	/**
	 * The context must be an ACustomActivity, or the cast throws ClassCastException. The same
	 * object is kept twice: as a plain Context for inflation and fonts, and as the activity for
	 * reading preferences.
	 */
	public RecruitmentAgenciesAdapter(Context c) {
		context = c;
		activity = (ACustomActivity)c;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ItemDescription getItem(int position) {
		return (ItemDescription) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder holder;
		// A null convertView means no recycled row is available. One is inflated, and its views
		// are looked up once and stored as the row's tag, so later reuses skip findViewById and
		// font setup.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.recrutmentagencies_row, parent, false);

			holder = new ViewHolder();

			holder.logo = (ImageView) rowView.findViewById(R.id.logo);
			holder.text = (TextView) rowView.findViewById(R.id.text);
			holder.text.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
			// The subpixel flag is OR-ed into the current paint flags, so flags already set on the
			// view stay on.
			holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.favorite = (ImageButton) rowView.findViewById(R.id.favorite);
			holder.location = (TextView) rowView.findViewById(R.id.location);
			holder.location.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
			holder.location.setPaintFlags(holder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.creationContainer = (LinearLayout) rowView.findViewById(R.id.creation_container);
			holder.creation = (TextView) rowView.findViewById(R.id.creation);
			holder.creation.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
			holder.creation.setPaintFlags(holder.creation.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.companyContainer = (LinearLayout) rowView.findViewById(R.id.company_container);
			holder.company = (TextView) rowView.findViewById(R.id.company);
			holder.company.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
			holder.company.setPaintFlags(holder.company.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			holder.salesContainer = (LinearLayout) rowView.findViewById(R.id.sales_container);
			holder.sales = (TextView) rowView.findViewById(R.id.sales);
			holder.sales.setTypeface(Utils.getFont(context, "HelveticaNeueLTStd-Lt.otf"));
			holder.sales.setPaintFlags(holder.sales.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

			rowView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Every view below is either set or reset on each bind, because a recycled row still shows
		// the previous agency's values.
		final RecruitmentAgencyItemDescription recrutmentAgencyItem = (RecruitmentAgencyItemDescription) getItem(position);
		
		if (recrutmentAgencyItem.title != null) {
			holder.text.setText(recrutmentAgencyItem.title);
		}
		else {
			holder.text.setText("");
		}
		
		// The stored flag picks the red or white icon now. The click handler reads it again rather
		// than trusting the icon, so it always inverts the current stored value.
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
				// commit writes synchronously, so the flag is saved before the favorites list is
				// rebuilt below.
				editor.commit();
				
			    // ADD OR REMOVE TO THE FAVORITES
				final ArrayList<RecruitmentAgencyItemDescription> favorites = new ArrayList<RecruitmentAgencyItemDescription>();
				
				// Favorites are stored as a JSON array of whole agency objects; with no saved
				// string the list starts empty.
				if (settings.getString("favorite_recrutment_agencies", null) != null) {
					final Gson gson = new Gson();
					final Type typeToken = new TypeToken<List<RecruitmentAgencyItemDescription>>(){}.getType();
					final List<RecruitmentAgencyItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_recrutment_agencies", null), typeToken);    
					favorites.addAll(temporaryFavorites);
				}

				// Any stored entry with the same accountId is removed before adding, so the list
				// never holds duplicates. For example, with [A, B] and B favorited, a click sets
				// the flag false and leaves [A]; a second click sets it true and gives [A, B]
				// again.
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
				// The same editor is reused; this second commit stores the rebuilt list.
				editor.putString("favorite_recrutment_agencies", gson.toJson(favorites));
				editor.commit();
				
	        	// Redraws the visible rows, so this row's icon picks up the new stored flag.
	        	notifyDataSetChanged();
	        }
	    });

		// Only the head office's "name" field is shown. optString yields "" when that field is
		// absent, and the trim drops surrounding spaces.
		if (recrutmentAgencyItem.headOffice != null) {
			String location = recrutmentAgencyItem.headOffice.optString("name", "");
			holder.location.setText(StringUtils.trim(location));
		}
		else {
			holder.location.setText("");
		}

		// Cleared first so a recycled row never keeps another agency's logo, whether this agency's
		// logo is still loading or it has none.
		holder.logo.setImageDrawable(null);
		if (recrutmentAgencyItem.logo != null) { 
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
			
			// Absolute URLs load as they are. Otherwise every "~" is removed and the rest is
			// appended to the fixed site prefix, so "~/logos/a.png" loads from the prefix followed
			// by "/logos/a.png".
			if (recrutmentAgencyItem.logo.startsWith("http")) {
				ImageLoader.getInstance().displayImage(recrutmentAgencyItem.logo, holder.logo, options);
			}
			else {
				ImageLoader.getInstance().displayImage("http://www.recruiter-portal.example"+recrutmentAgencyItem.logo.replace("~", ""), holder.logo, options);
			}
		}
		
		// Hidden by default and shown only after the date parses, so a missing or unparsable date
		// leaves no stale year from a recycled row.
		holder.creationContainer.setVisibility(View.GONE);

		if (recrutmentAgencyItem.foundationDate != null) {
			try {
				final SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				// The full timestamp must match the pattern. Only its year is shown after the
				// label.
				final Date itemDate = fromDate.parse(recrutmentAgencyItem.foundationDate);
				final SimpleDateFormat toDate = new SimpleDateFormat("yyyy", Locale.getDefault());
	
				holder.creationContainer.setVisibility(View.VISIBLE);
				holder.creation.setText("Création : "+toDate.format(itemDate));
			} catch (ParseException e) {
				// On a parse failure the exception is reported and the creation block stays
				// hidden.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		       		Crashlytics.logException(e);
		       	}
				e.printStackTrace();
			}
		}
		
		// The same hide-then-show pattern applies here: a count of zero or less keeps the block
		// hidden.
		holder.companyContainer.setVisibility(View.GONE);
		if (recrutmentAgencyItem.employeeCount > 0) {
			holder.companyContainer.setVisibility(View.VISIBLE);
			holder.company.setText("Collaborateurs : "+recrutmentAgencyItem.employeeCount);
		}
		
		holder.salesContainer.setVisibility(View.GONE);
		if (recrutmentAgencyItem.revenue > 0) {
			holder.salesContainer.setVisibility(View.VISIBLE);
			
			// The revenue digits are grouped in threes by addPadding and followed by the euro
			// sign. The year in parentheses is added only when revenueYear is positive.
			String sales = "CA : "+addPadding(" ", String.valueOf(recrutmentAgencyItem.revenue), 3)+" €";
			if (recrutmentAgencyItem.revenueYear > 0) {
				sales += " ("+recrutmentAgencyItem.revenueYear+")";
			}
			
			holder.sales.setText(sales);
		}
		
		return rowView;

	}

	/**
	 * The views of one row, looked up once at inflation and kept as that row's tag.
	 */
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
	 * Inserts t every num characters, counting back from the end of s and starting at the very
	 * end. With t " " and num 3, "1234567" gets insertions at 7, 4 and 1, giving "1 234 567 ",
	 * while "123" or anything shorter is returned unchanged. A null s or a num of zero or less
	 * throws IllegalArgumentException.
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

}
