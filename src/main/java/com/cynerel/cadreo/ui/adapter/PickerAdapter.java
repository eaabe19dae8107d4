/*
 * Shows criteria rows that can be narrowed by typed text. items holds the full list, and the
 * filter publishes its matches into temporaryItems. isFiltered decides which of the two lists
 * getCount, getItem and getView read. Each row shows the name with an optional number, a check
 * mark when the item or one of its children is selected, and an arrow when it has children.
 */
package com.cynerel.cadreo.ui.adapter;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.CriteriaDescription;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public class PickerAdapter extends BaseAdapter implements Filterable {
	
	private PickerActivity activity;
	
	/**
	 * Full, unfiltered list that every search runs against.
	 */
	public ArrayList<CriteriaDescription> items = new ArrayList<CriteriaDescription>();
	/**
	 * Matches from the last filter run; read only while isFiltered is true.
	 */
	public ArrayList<CriteriaDescription> temporaryItems = new ArrayList<CriteriaDescription>();
	/**
	 * True only after a non-empty constraint has been published.
	 */
	Boolean isFiltered = false;
	
	public PickerAdapter(PickerActivity activity) {
		this.activity = activity;
	}

	@Override
    public int getCount() {
		
		if(isFiltered){
			return temporaryItems.size();
		}else{
			return items.size();
		}
    }

	@Override
    public CriteriaDescription getItem(int position) {
		
		// Position indexes whichever list is shown now, so a position taken before a filter change
		// can point to a different item.
		if(isFiltered){
			return temporaryItems.get(position);
		}else{
			return items.get(position);
		}
	}

	@Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// For an empty constraint this points temporaryItems at items itself, but
				// isFiltered is false then, so items is what gets shown. Both change together,
				// on the UI thread.
				isFiltered = constraint != null && constraint.length() > 0;
				temporaryItems = (ArrayList<CriteriaDescription>) results.values;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<CriteriaDescription> FilteredArrList = new ArrayList<CriteriaDescription>();

				// An empty or null constraint returns the full list itself, not a copy.
				if (constraint == null || constraint.length() == 0) {
					results.values = items;
					results.count = items.size();
				} else {
					// The typed text is lowercased and stripped of accents, while searchableName
					// is compared as stored.
					String searchableConstraint = adaptString(constraint.toString());
					
					for (int i = 0; i < items.size(); i++) {
						// Substring match, e.g. "ing" matches "marketing".
						if (items.get(i).searchableName.contains(searchableConstraint)) {
							FilteredArrList.add(items.get(i));
						}
					}

					results.values = FilteredArrList;
					results.count = FilteredArrList.size();
				}
				return results;
			}
		};
		return filter;
	}
	
	@SuppressLint("NewApi")
	private String adaptString(String string){
		// Lowercases with the default locale; NFD splits accented letters into a base letter plus
		// combining marks, which the replaceAll then drops, e.g. "Écoles" becomes "ecoles". Below
		// Gingerbread nothing is decomposed, so precomposed accents are kept.
		String adaptedString = string.toLowerCase(Locale.getDefault());
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
			adaptedString = Normalizer.normalize(adaptedString, Normalizer.Form.NFD);
		}
		adaptedString = adaptedString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		
		return adaptedString;
	}
	
	static class ViewHolder {
	    public TextView text;
	    public ImageView checked;
	    public ImageView arrow;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse view	
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            rowView = inflater.inflate(R.layout.picker_row, parent, false);
            // configure view holder
            final ViewHolder viewHolder = new ViewHolder();
            
			viewHolder.text = (TextView) rowView.findViewById(R.id.text);
			viewHolder.text.setTypeface(Utils.getFont(activity, "HelveticaNeueLTStd-Lt.otf"));
			viewHolder.text.setPaintFlags(viewHolder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			
			viewHolder.checked = (ImageView) rowView.findViewById(R.id.checked);
			viewHolder.arrow = (ImageView) rowView.findViewById(R.id.arrow);
			
			rowView.setTag(viewHolder);
        }
 
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        final CriteriaDescription criteriaItem = (CriteriaDescription) getItem(position);
        
        holder.text.setText(criteriaItem.name);
        
        // A non-empty number is appended in parentheses, e.g. "Finance (12)"; otherwise the name
        // stands alone.
        if(criteriaItem.number != null && criteriaItem.number.length() > 0){
        	holder.text.setText(criteriaItem.name + " (" + criteriaItem.number + ")");
        }
        
        // A parent shows as selected when it or any direct child is selected; grandchildren are
        // not checked.
        Boolean isSelected = criteriaItem.isSelected;
        if(criteriaItem.childrens.size() > 0){
        	for(CriteriaDescription child : criteriaItem.childrens){
        		if(child.isSelected){
        			isSelected = true;
        		}
        	}
        }
        
        if(isSelected){
        	holder.checked.setVisibility(View.VISIBLE);
        }else{
        	// INVISIBLE rather than GONE keeps the icon's space, so rows with and without a mark
        	// stay aligned.
        	holder.checked.setVisibility(View.INVISIBLE);
        }
        
        if(criteriaItem.childrens.size() > 0){
        	holder.arrow.setVisibility(View.VISIBLE);
        }else{
        	holder.arrow.setVisibility(View.INVISIBLE);
        }
 
        return rowView;
    }

}
