/*
 * Supplies the rows of a side menu. The constructor builds a list of entries once, from a string
 * array and pairs of drawables, and each entry is drawn with its selected look when its position
 * equals the index the listener reports. getView reuses rows through a ViewHolder kept in the
 * view's tag, and populate resets every part of it. For the profile entry, populate puts the
 * user's name from the shared "Preferences" file in place of the label. The adapter keeps no
 * selection of its own, so rows change look only when getView runs again, for example after
 * notifyDataSetChanged.
 */
package com.cynerel.cadreo.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.MenuItemDescription;
import com.cynerel.cadreo.core.model.UserDescription;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    /**
     * Gives the position to treat as selected; populate asks for it once for each row it draws.
     */
    public interface MenuSelectionListener {
        public int getSelectedIndex();
    }

	// Fields ---------------------------------------------------------------------------------------------------
	
	public final ArrayList<MenuItemDescription> mItems;

	private final LayoutInflater mInflater;
	private final Context mContext;
    /**
     * Must not be null: populate calls it for every row without a check.
     */
    private final MenuSelectionListener mListener;

	// Constructors ---------------------------------------------------------------------------------------------
	
	public MenuAdapter(Context c, MenuSelectionListener listener) {
        mItems = new ArrayList<>();
		mContext = c;
        mListener = listener;
		mInflater = LayoutInflater.from(c);

        // Indexes 4 and 7 of the array are skipped and index 12 is read, so the array needs at
        // least 13 entries. The selected index is compared with the position in mItems, not with
        // the array index: the entry from menuElements[5] sits at position 4.
        String[] menuElements = c.getResources().getStringArray(R.array.menu);
        mItems.add(new MenuItemDescription(menuElements[0], R.drawable.menu_home, R.drawable.menu_home_selected, false, false));
        mItems.add(new MenuItemDescription(menuElements[1], R.drawable.menu_opportunities, R.drawable.menu_opportunities_selected, true, false));
        mItems.add(new MenuItemDescription(menuElements[2], R.drawable.menu_nominations, R.drawable.menu_nominations_selected, false, false));
        mItems.add(new MenuItemDescription(menuElements[3], R.drawable.menu_recruitment, R.drawable.menu_recruitment_selected, false, false));
        mItems.add(new MenuItemDescription(menuElements[5], R.drawable.menu_news, R.drawable.menu_news_selected, false, false));
        mItems.add(new MenuItemDescription(menuElements[6], R.drawable.menu_profile, R.drawable.menu_profile_selected, true, true));
        mItems.add(new MenuItemDescription(menuElements[8], R.drawable.menu_alert, R.drawable.menu_alert_selected, false, true));
        mItems.add(new MenuItemDescription(menuElements[9], R.drawable.menu_favorites, R.drawable.menu_favorites_selected, false, true));
        mItems.add(new MenuItemDescription(menuElements[10], R.drawable.menu_cv, R.drawable.menu_cv_selected, false, true));
        mItems.add(new MenuItemDescription(menuElements[11], R.drawable.menu_contact, R.drawable.menu_contact_selected, true, false));
        mItems.add(new MenuItemDescription(menuElements[12], R.drawable.menu_whoarewe, R.drawable.menu_whoarewe_selected, false, false));
	}

	// Adapter methods ------------------------------------------------------------------------------------------
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MenuItemDescription getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A null v means there is no row to recycle, so one is inflated and its holder is kept in
		// the tag; later reuse then skips the view lookups.
		if(v == null) {
			v = mInflater.inflate(R.layout.menu_row, parent, false);
			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
		}
		
		// New or recycled, the row's holder comes from the tag, and populate resets every field so
		// nothing carries over from the row's earlier position.
		ViewHolder holder = (ViewHolder) v.getTag();
		populate(holder, position);
		
		return v;
	}
	
	// Private methods ------------------------------------------------------------------------------------------
	
	private void populate(ViewHolder holder, int position) {
		MenuItemDescription item = getItem(position);
		
		// Both branches set visibility because a recycled row may still hold the other state.
		if(item.displayBorder)
			holder.border.setVisibility(View.VISIBLE);
		else
			holder.border.setVisibility(View.GONE);
		
		holder.icon.setImageResource(item.icon);

        // The profile entry is recognised by its drawable, not by its position. If a
        // UserDescription is stored as JSON under "user_description", its first and last name fill
        // R.string.user_name in place of the menu label. Gson throws here if the stored string is
        // not valid JSON.
        if(item.icon == R.drawable.menu_profile) {
            Gson gson = new Gson();
            // This is the same "Preferences" file the news adapters use.
            SharedPreferences settings = mContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

            if(settings.getString("user_description", null) != null) {
                UserDescription user = gson.fromJson(settings.getString("user_description", null), new TypeToken<UserDescription>() {}.getType());
                holder.text.setText(mContext.getString(R.string.user_name, user.firstName, user.lastName));
            } else {
                holder.text.setText(item.text);
            }
        } else {
            holder.text.setText(item.text);
        }
		
		// The index is only compared, so an index outside 0 to count-1 leaves every row
		// unselected. A selected row gets the green colour when item.isGreen is set, and the
		// regular selected colour otherwise, with white text and the selected icon.
		if(position == mListener.getSelectedIndex()) { //if cell is selected
			
			if(item.isGreen) {
				holder.background.setBackgroundColor(mContext.getResources().getColor(R.color.cadreo_green));
			} else {
				holder.background.setBackgroundColor(mContext.getResources().getColor(R.color.menu_item_selected));
			}
			
			holder.text.setTextColor(Color.WHITE);
			holder.icon.setImageResource(item.selectedIcon);
		} else {
			// A fully transparent colour lets the list's own background show through unselected
			// rows.
			holder.background.setBackgroundColor(0x00000000);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.menu_item));
			holder.icon.setImageResource(item.icon);
		}
	}
	
	// Static classes -------------------------------------------------------------------------------------------
	
	static class ViewHolder {

		@Bind(R.id.border) public View border;
		@Bind(R.id.background) public View background;
		@Bind(R.id.icon) public ImageView icon;
		@Bind(R.id.text) public TextView text;
		
		/**
		 * ButterKnife.bind uses the generated MenuAdapter$ViewHolder$$ViewBinder to fill all four
		 * fields.
		 */
		public ViewHolder(View v) {
			ButterKnife.bind(this, v);
		}
	}
}
