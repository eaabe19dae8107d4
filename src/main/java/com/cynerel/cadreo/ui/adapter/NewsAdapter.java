/*
 * Lists news items with a picture, title, header text and a favourite toggle, drawing each row
 * through a recycled ViewHolder. Items come only through addData, which appends to the list, and
 * getCount reports zero until the first call. Favourite state sits in the shared "Preferences"
 * file in two forms: a boolean for each item under "favorite_news_" plus its id, and a JSON list
 * of favourite items under "favorite_news". onClickFavorite updates both and then redraws the
 * list. getView casts every item to NewsItemDescription, so the list must hold only that type.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NewsItemDescription;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
	
	// Fields ---------------------------------------------------------------------------------------------------
	
	private final LayoutInflater mInflater;
    private final SharedPreferences mSettings;
	/**
	 * Null until the first addData; getCount treats null as empty, so getItem is not reached
	 * before that.
	 */
	private List<ItemDescription> mItems;
	
	// Constructors ---------------------------------------------------------------------------------------------
	
	public NewsAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
        mSettings = c.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}
	
	// Adapter methods ------------------------------------------------------------------------------------------
	
	@Override
	public int getCount() {
		return (mItems == null) ? 0 : mItems.size();
	}

	@Override
	public ItemDescription getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if(v == null) {
			v = mInflater.inflate(R.layout.news_row, parent, false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) v.getTag();
        // Any other ItemDescription subtype in the list makes this cast throw ClassCastException.
        final NewsItemDescription item = (NewsItemDescription) getItem(position);
		populate(holder, item);
		
		return v;
	}

    /**
     * Flips the item's flag, then rebuilds the stored list: it parses "favorite_news", removes the
     * entry whose id matches, and appends the item only if it is now a favourite. Example: for an
     * unmarked item with id 7, favorite_news_7 becomes true and the item joins the end of the
     * list; a second click sets it false and removes the item. apply updates the in-memory
     * preferences at once, so the redraw at the end already sees the new flag.
     */
    public void onClickFavorite(NewsItemDescription item) {
        //change state
        Boolean isFavorite = !mSettings.getBoolean("favorite_news_" + item.id, false);

        //save state
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("favorite_news_" + item.id, isFavorite);
        editor.apply();

        //update favorites list
        Gson gson = new Gson();
        List<NewsItemDescription> favorites = new ArrayList<>();

        // With nothing stored the list starts empty; a stored string that is not valid JSON makes
        // Gson throw.
        if(mSettings.getString("favorite_news", null) != null) {
            Type typeToken = new TypeToken<List<NewsItemDescription>>() {}.getType();
            List<NewsItemDescription> temporaryFavorites = gson.fromJson(mSettings.getString("favorite_news", null), typeToken);
            favorites.addAll(temporaryFavorites);
        }

        //remove old item
        int previousIndex = -1;

        // Ids are compared with equals on the stored entry's id, so a stored entry with a null id
        // throws here; only the first match is removed.
        for(NewsItemDescription favorite: favorites) {
            if(favorite.id.equals(item.id)) {
                previousIndex =  favorites.indexOf(favorite);
                break;
            }
        }

        if(previousIndex >= 0)
            favorites.remove(previousIndex);

        // Re-marking an item appends it, so it moves to the end of the stored list.
        if(isFavorite)
            favorites.add(item);

        editor.putString("favorite_news", gson.toJson(favorites));
        editor.apply();

        //update ui
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing items and sends no notification, so new rows appear only after a
     * later notifyDataSetChanged.
     */
    public void addData(List<ItemDescription> data) {
        if (mItems == null)
            mItems = new ArrayList<>();

        mItems.addAll(data);
    }
	
	// Private methods ------------------------------------------------------------------------------------------
	
	private void populate(ViewHolder holder, final NewsItemDescription item) {
		// A null title clears the text, so a recycled row does not keep its earlier title.
		if(item.title != null) {
			holder.text.setText(item.title);
		} else {
			holder.text.setText("");
		}

        // A load still pending for the row's previous item is cancelled and the image cleared, so a
        // recycled row does not show the old picture. Without an image URL, the row stays blank.
        ImageLoader.getInstance().cancelDisplayTask(holder.logo);
        holder.logo.setImageDrawable(null);

        if(item.urlimage != null) {

            // The image is cached in memory and on disk, so a row shown again can use the saved
            // image without loading it again.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            ImageLoader.getInstance().displayImage(item.urlimage, holder.logo, options);
        }

		holder.date.setText(item.getHeaderText());
        // The button image follows the boolean stored for the item's id, not the JSON list.
        if(mSettings.getBoolean("favorite_news_" + item.id, false)) {
            holder.favoritesButton.setImageResource(R.drawable.button_favorite_red);
        } else {
            holder.favoritesButton.setImageResource(R.drawable.button_favorite_transparent);
        }

        // A new listener on every bind makes a click act on the item the row shows now, not the
        // one it showed before it was recycled.
        holder.favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFavorite(item);
            }
        });
	}
	
	// Static classes -------------------------------------------------------------------------------------------
	
	static class ViewHolder {

		@Bind(R.id.logo) public ImageView logo;
		@Bind(R.id.text) public TextView text;
		@Bind(R.id.date) public TextView date;
        @Bind(R.id.button_favorites) public ImageButton favoritesButton;

		/**
		 * ButterKnife.bind fills the four fields through the generated
		 * NewsAdapter$ViewHolder$$ViewBinder.
		 */
		public ViewHolder(View v) {
			ButterKnife.bind(this, v);
		}
	}
}
