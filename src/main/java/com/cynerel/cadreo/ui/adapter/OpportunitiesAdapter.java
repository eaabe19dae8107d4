/*
 * Shows opportunity items as rows with a company logo, a title, a header text, a city, a contract
 * label and a favorite button. The caller fills the public items list, and getView binds each row
 * through a ViewHolder cached when the row is inflated. Logos load asynchronously, with a
 * placeholder shown while loading, for an empty URI and when loading fails. A click on the
 * favorite button flips a per-item boolean in the "Preferences" store, updates the JSON list of
 * favorite opportunities kept alongside it, and redraws the list.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.OpportunityItemDescription;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class OpportunitiesAdapter extends BaseAdapter {
    /**
     * Filled by the caller. getView casts every entry to OpportunityItemDescription, so any other
     * item type throws.
     */
    public ArrayList<ItemDescription> items = new ArrayList<ItemDescription>();

    private Context context;
    private ACustomActivity activity;

    public OpportunitiesAdapter(Context ctx) {
        super();
        this.context = ctx;
        // ctx must be an ACustomActivity or this cast throws. The activity provides the
        // preferences store.
        this.activity = (ACustomActivity)ctx;
    }

    public int getCount() {
        return items.size();
    }

    public ItemDescription getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so rows differ only by position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // Child views, their typeface and their subpixel flag are set up once per inflated row.
        // Recycled rows reuse the holder from their tag.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rowView = inflater.inflate(R.layout.opportunity_row, parent, false);

            holder = new ViewHolder();
            holder.logo = (ImageView)rowView.findViewById(R.id.logo);
            holder.text = (TextView)rowView.findViewById(R.id.text);
            holder.text.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            holder.favorite = (ImageButton)rowView.findViewById(R.id.favorite);
            holder.date = (TextView)rowView.findViewById(R.id.date);
            holder.date.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            holder.location = (TextView)rowView.findViewById(R.id.location);
            holder.location.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.location.setPaintFlags(holder.location.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            holder.contract = (TextView)rowView.findViewById(R.id.contract);
            holder.contract.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.contract.setPaintFlags(holder.contract.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        //On recupere l'item correspondant a afficher
        final OpportunityItemDescription opportunityItem = (OpportunityItemDescription)this.getItem(position);

        // Resets a recycled row to the placeholder so the previous item's logo is not shown. The
        // placeholder stays when the item has no company or no logo.
        holder.logo.setImageResource(R.drawable.placeholder);

        if (opportunityItem.company != null && opportunityItem.company.logo != null) {
            // The placeholder also covers the loading period, an empty URI and a failed load.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .showImageForEmptyUri(R.drawable.placeholder)
                    .showImageOnFail(R.drawable.placeholder)
                    .showImageOnLoading(R.drawable.placeholder)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            // Logos not starting with "http" are treated as site-relative and prefixed with the
            // site base unchanged, with no "~" removal.
            if (opportunityItem.company.logo.startsWith("http")) {
                ImageLoader.getInstance().displayImage(opportunityItem.company.logo, holder.logo, options);
            } else {
                ImageLoader.getInstance().displayImage("http://www.company.example" + opportunityItem.company.logo, holder.logo, options);
            }
        }

        if (opportunityItem.title != null) {
            // The title is shown as is, without formatting.
            holder.text.setText(opportunityItem.title);
        } else {
            holder.text.setText("");
        }

        // Captured by the click listener below.
        final SharedPreferences settings = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        // Keyed by item id. An item that was never toggled shows the white icon.
        if (settings.getBoolean("favorite_opportunity_" + opportunityItem.id, false)) {
            holder.favorite.setImageResource(R.drawable.button_favorite_red);
        } else {
            holder.favorite.setImageResource(R.drawable.button_favorite_white);
        }

        // Replaced on each bind, so a recycled button toggles the item it now shows.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read fresh at click time, then inverted.
                Boolean isFavorite = !settings.getBoolean("favorite_opportunity_" + opportunityItem.id, false);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("favorite_opportunity_" + opportunityItem.id, isFavorite);
                // The boolean is committed first; the list follows in a second commit.
                editor.commit();

                ArrayList<OpportunityItemDescription> favorites = new ArrayList<OpportunityItemDescription>();

                // When no list has been saved, the rebuild starts from an empty list.
                if (settings.getString("favorite_opportunities", null) != null) {
                    Gson gson = new Gson();
                    Type itemsArray = new TypeToken<List<OpportunityItemDescription>>(){}.getType();
                    List<OpportunityItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_opportunities", null), itemsArray);
                    favorites.addAll(temporaryFavorites);
                }

                int previousIndex = -1;
                // The loop stops at the first entry whose id matches, so at most one entry is
                // removed. Saved entries need non-null ids.
                for (OpportunityItemDescription favorite : favorites) {
                    if (favorite.id.equals(opportunityItem.id)) {
                        previousIndex = favorites.indexOf(favorite);
                        break;
                    }
                }

                if (previousIndex >= 0) {
                    favorites.remove(previousIndex);
                }

                // A favorited item is appended with its current fields. Removing the last favorite
                // saves "[]".
                if (isFavorite) {
                    favorites.add(opportunityItem);
                }

                Gson gson = new Gson();
                editor.putString("favorite_opportunities", gson.toJson(favorites));
                editor.commit();

                // Rebinds the visible rows so the icon follows the new boolean.
                OpportunitiesAdapter.this.notifyDataSetChanged();
            }
        });

        holder.date.setText(opportunityItem.getHeaderText());

        if (opportunityItem.city != null) {
            // The text is set to empty when there is no city, so a recycled row does not keep the
            // previous city.
            holder.location.setText(opportunityItem.city);
        } else {
            holder.location.setText("");
        }

        // The default label stays unless the contract "uri" ends in one of the two codes below.
        // For example, a uri ending in "CDI" shows "CDI", and any other ending keeps the default.
        holder.contract.setText("Non renseign\u00e9");

        // optString with a null fallback returns null when "uri" is missing, which skips both
        // checks.
        if (opportunityItem.cont != null && opportunityItem.cont.optString("uri", null) != null) {
            if (opportunityItem.cont.optString("uri").endsWith("CDI")) {
                holder.contract.setText("CDI");
            } else if (opportunityItem.cont.optString("uri").endsWith("CDD")) {
                holder.contract.setText("CDD");
            }
        }

        //On retourne la vue de la ligne
        return rowView;
    }

    /**
     * Caches the six child views found at inflation.
     */
    static class ViewHolder {
        public ImageView logo;
        public TextView text;
        public ImageButton favorite;
        public TextView date;
        public TextView location;
        public TextView contract;
    }
}
