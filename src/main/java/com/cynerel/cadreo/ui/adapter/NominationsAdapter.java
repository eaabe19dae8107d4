/*
 * Shows nomination items as rows with a company logo, a formatted title, a header text and a
 * favorite button. The caller fills the public items list, and getView binds each row through a
 * ViewHolder cached when the row is inflated. Favorite state lives in two places in the activity's
 * "Preferences" store, and each click updates both: a per-item boolean that picks the button icon,
 * and a JSON list of the favorite items themselves. After a toggle the adapter redraws itself so
 * the icon matches the stored boolean.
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
import com.cynerel.cadreo.core.model.NominationItemDescription;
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

public class NominationsAdapter extends BaseAdapter {
    /**
     * Filled directly by the caller. Every entry must be a NominationItemDescription, because
     * getView casts each one to that subclass.
     */
    public ArrayList<ItemDescription> items = new ArrayList<ItemDescription>();

    private Context context;
    private ACustomActivity activity;

    public NominationsAdapter(Context ctx) {
        this.context = ctx;
        // The context must be an ACustomActivity or this cast throws ClassCastException. The
        // activity supplies the preferences store.
        this.activity = (ACustomActivity)ctx;
    }

    public int getCount() {
        return items.size();
    }

    public ItemDescription getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every position reports id 0, so rows are told apart only by position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // Only a freshly inflated row looks up its child views and sets their typeface and
        // subpixel flag. A recycled row reuses the holder saved in its tag.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rowView = inflater.inflate(R.layout.nomination_row, parent, false);

            holder = new ViewHolder();
            holder.logo = (ImageView)rowView.findViewById(R.id.logo);
            holder.text = (TextView)rowView.findViewById(R.id.text);
            holder.text.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            holder.favorite = (ImageButton)rowView.findViewById(R.id.favorite);
            holder.date = (TextView)rowView.findViewById(R.id.date);
            holder.date.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        //On recupere l'item correspondant a afficher
        final NominationItemDescription nominationItem = (NominationItemDescription)this.getItem(position);

        // Clears the logo a recycled row showed for its previous item. Without this, that logo
        // would stay visible while the new one loads, or for good when this item has no logo.
        holder.logo.setImageDrawable(null);

        if (nominationItem.current_company != null && nominationItem.current_company.logo != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            // A logo starting with "http" is used as is. Any other value is treated as a
            // site-relative path: every "~" is removed and the site base is prefixed, so
            // "~/img/a.png" becomes base + "/img/a.png".
            if (nominationItem.current_company.logo.startsWith("http")) {
                ImageLoader.getInstance().displayImage(nominationItem.current_company.logo, holder.logo, options);
            } else {
                ImageLoader.getInstance().displayImage("http://www.company.example" + nominationItem.current_company.logo.replace("~", ""), holder.logo, options);
            }
        }

        if (nominationItem.title != null) {
            holder.text.setText(nominationItem.getFormattedTitle(this.context, "HelveticaNeueLTStd-Lt.otf"));
        } else {
            holder.text.setText("");
        }

        // Read at bind time and captured by the click listener below.
        final SharedPreferences settings = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        // The per-item key decides the icon. An item that was never toggled defaults to not
        // favorite.
        if (settings.getBoolean("favorite_nomination_" + nominationItem.id, false)) {
            holder.favorite.setImageResource(R.drawable.button_favorite_red);
        } else {
            holder.favorite.setImageResource(R.drawable.button_favorite_white);
        }

        // A new listener is set on every bind, so a recycled button always acts on the item it now
        // shows.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored state at click time rather than at bind time, then flips it.
                Boolean isFavorite = !settings.getBoolean("favorite_nomination_" + nominationItem.id, false);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("favorite_nomination_" + nominationItem.id, isFavorite);
                // The boolean is committed before the list is rebuilt; the list is written later
                // in a separate commit.
                editor.commit();

                ArrayList<NominationItemDescription> favorites = new ArrayList<NominationItemDescription>();

                // When no list has been saved yet, the rebuild starts from an empty list.
                if (settings.getString("favorite_nominations", null) != null) {
                    Gson gson = new Gson();
                    Type itemsArray = new TypeToken<List<NominationItemDescription>>(){}.getType();
                    List<NominationItemDescription> temporaryFavorites = gson.fromJson(settings.getString("favorite_nominations", null), itemsArray);
                    favorites.addAll(temporaryFavorites);
                }

                int previousIndex = -1;
                // The loop stops at the first entry with a matching id, so at most one entry is
                // dropped. Every stored entry needs a non-null id.
                for (NominationItemDescription favorite : favorites) {
                    if (favorite.id.equals(nominationItem.id)) {
                        previousIndex = favorites.indexOf(favorite);
                        break;
                    }
                }

                if (previousIndex >= 0) {
                    favorites.remove(previousIndex);
                }

                // Removing and then re-adding moves a favorited item to the end with its current
                // data. Unfavoriting the last item stores "[]" rather than removing the key.
                if (isFavorite) {
                    favorites.add(nominationItem);
                }

                Gson gson = new Gson();
                editor.putString("favorite_nominations", gson.toJson(favorites));
                editor.commit();

                // Rebinds the visible rows so the button picks up its new icon.
                NominationsAdapter.this.notifyDataSetChanged();
            }
        });

        holder.date.setText(nominationItem.getHeaderText());

        //On retourne la vue de la ligne
        return rowView;
    }

    /**
     * Holds the four child views found once at inflation.
     */
    static class ViewHolder {
        public ImageView logo;
        public TextView text;
        public ImageButton favorite;
        public TextView date;
    }
}
