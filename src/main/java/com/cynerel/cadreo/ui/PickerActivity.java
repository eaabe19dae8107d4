/*
 * Full-screen picker that lets the user choose criteria of one type, given by the "type" extra,
 * and saves the chosen URIs as a JSON list under "criteria_<type>" in the "Preferences" file.
 * onCreate reads the extras and the saved selection, builds the header, an optional search row and
 * the list, then starts CriteriaTask. That task loads criteria from DatabaseHelper on a background
 * thread behind the loading dialog and hands them to items and the PickerAdapter. Clicks either
 * open a criterion's children through parentUri and displayCriterias, or toggle a leaf in
 * mNewSelectedItems. close compares that list with the saved one, and only when it changed writes
 * it back and returns RESULT_OK.
 */
package com.cynerel.cadreo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.database.DatabaseHelper;
import com.cynerel.cadreo.core.model.CriteriaDescription;
import com.cynerel.cadreo.ui.adapter.PickerAdapter;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PickerActivity extends ACustomActivity {
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Vars
	
	ArrayList<CriteriaDescription> items = new ArrayList<CriteriaDescription>();
	
	TextView headerTitle = null;	
	ImageButton headerBackButton = null;
	Button headerButton = null;	
	
    ListView list = null;
	PickerAdapter adapter = null;
	
    /**
     * URI of the top-level criterion whose children are listed; null means the top level is
     * listed.
     */
    String parentUri = null;
    String type = null;
    String title = null;
    /**
     * Passed unchanged to each database.loadCriteria call.
     */
    String uriFilter = null;
    
    /**
     * Selection as saved when the picker opened, or null when nothing was saved for this type;
     * mNewSelectedItems starts as a copy, receives each toggle, and close compares the two.
     */
    private List<String> mPreviousSelectedItems;
    private List<String> mNewSelectedItems;
    
    Boolean searchIsEnabled = false;
    EditText search = null;
    /**
     * Per-URI counts passed in as JSON extras; for the matching type, when non-empty, CriteriaTask
     * keeps only the criteria listed here and shows their "nb".
     */
    ArrayList<JSONObject> locationsData = new ArrayList<JSONObject>();
    ArrayList<JSONObject> managementData = new ArrayList<JSONObject>();
    ArrayList<JSONObject> salariesData = new ArrayList<JSONObject>();
    
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// "onCreate" event
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Hide the actionBar
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		Bundle extras = this.getIntent().getExtras();
		if(extras!=null) {
			this.type = extras.getString("type");
			this.title = extras.getString("title");
			this.uriFilter = extras.getString("uriFilter");
			this.searchIsEnabled = extras.getBoolean("searchIsEnabled", false);
			
			// Gson rebuilds each extra string into a list of JSONObject; an absent extra leaves
			// the empty list from the field initializer.
			Type JSONArrayListType = new TypeToken<ArrayList<JSONObject>>() {}.getType();
			if (extras.getString("locationsData")!=null) {
				Gson gson = new Gson();
				this.locationsData = gson.fromJson(extras.getString("locationsData"), JSONArrayListType);   
			}
			if (extras.getString("managementData")!=null) {
				Gson gson = new Gson();
				this.managementData = gson.fromJson(extras.getString("managementData"), JSONArrayListType); 
			}
			if (extras.getString("salariesData")!=null) {
				Gson gson = new Gson();
				this.salariesData = gson.fromJson(extras.getString("salariesData"), JSONArrayListType);  
			}
		}

		this.setContentView(R.layout.picker);
		
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		
		Type listType = new TypeToken<List<String>>() {}.getType();
		
		// getString returns null when this type has no saved entry, and Gson then yields null,
		// which is why the copy below is guarded.
		mPreviousSelectedItems  = new Gson().fromJson(settings.getString("criteria_"+this.type,null), listType);
		mNewSelectedItems = new ArrayList<String>();
		if (mPreviousSelectedItems!=null) {
			mNewSelectedItems.addAll(mPreviousSelectedItems);
		}

		this.headerBackButton = (ImageButton)this.findViewById(R.id.back);
		this.headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow returns from a child list to the top-level list.
				PickerActivity.this.parentUri = null;
				PickerActivity.this.displayCriterias();
			}
		});
		
        this.headerTitle = (TextView)this.findViewById(R.id.title);
        this.headerTitle.setTypeface(Utils.getFont(this,"MavenPro-Regular.ttf"));
        this.headerTitle.setPaintFlags(this.headerTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        this.headerTitle.setText(this.title);
        
        this.headerButton = (Button)this.findViewById(R.id.button);
        this.headerButton.setTypeface(Utils.getFont(this,"MavenPro-Regular.ttf"));
        this.headerButton.setPaintFlags(this.headerButton.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        this.headerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PickerActivity.this.close();
			}
		});
        
    	this.list = (ListView)this.findViewById(R.id.list);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
			this.list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		if (this.searchIsEnabled) {
			View headerView = View.inflate(this, R.layout.picker_header, null);
			
			this.search = (EditText)headerView.findViewById(R.id.search);
			this.search.setTypeface(Utils.getFont(this,"HelveticaNeueLTStd-Roman.otf"));
	        this.search.setPaintFlags(this.search.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			this.search.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Filtering is skipped while the adapter holds no items, for instance before
					// CriteriaTask has finished.
					if (PickerActivity.this.adapter.items.size()>0) {
						PickerActivity.this.adapter.getFilter().filter(s);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {} 
			});			
			
			// Added as a non-selectable header, which shifts each list position by one; the click
			// listener undoes that shift.
			this.list.addHeaderView(headerView, null, false);
		}
		this.adapter = new PickerAdapter(this);
		this.list.setAdapter(this.adapter);

		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skip the search header row
				if (PickerActivity.this.searchIsEnabled) {
					// With the search header, a click at list position 3 maps to adapter item 2.
					position--;
				}
				
				CriteriaDescription item = PickerActivity.this.adapter.getItem(position);
				// A criterion with children opens its sub-list instead of being toggled.
				if (item.childrens.size()>0) {
					PickerActivity.this.parentUri = item.uri;
					PickerActivity.this.displayCriterias();
				} else {
					// The flag is flipped on the shared CriteriaDescription so the adapter shows
					// it after notifyDataSetChanged; the URI list is rebuilt as a copy and
					// reassigned, and the contains checks keep each toggled URI at most once.
					item.isSelected = !item.isSelected;
					
					List<String> criterias = new ArrayList<String>();
					criterias.addAll(mNewSelectedItems);

					if (item.isSelected) {
						if (!criterias.contains(item.uri)) {
							criterias.add(item.uri);
						}
					} else {
						if (criterias.contains(item.uri)) {
							criterias.remove(item.uri);
						}
					}
					mNewSelectedItems = criterias;
					PickerActivity.this.adapter.notifyDataSetChanged();
				}
			}
		});

		// Loading starts only after the adapter and listeners exist, because onPostExecute fills
		// the adapter.
		CriteriaTask task = new CriteriaTask();
		task.execute(new String[] {});
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// "onResume" event
	
	@Override
	public void onResume() {
	   super.onResume();
	   
	   // Facebook logging: Activate app for AppEvents 
	   AppEventsLogger.activateApp(this, this.getResources().getString(R.string.facebook_app_id));
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Intercept physical buttons
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	           	// Back goes up one level when a sub-list is open and otherwise closes the picker,
	           	// saving any change; returning true skips the default finish.
	           	if (this.parentUri!=null) {
	           		this.parentUri = null;
	           		this.displayCriterias();
	           	} else {
	           		this.close();
	           	}
	            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Selection
	
	private boolean hasValueChanged() {
		// Compares sizes first, then checks each saved URI is still selected, ignoring order.
		// Example: saved [a, b] and new [b, a] count as unchanged, and saved null against new []
		// compares 0 with 0 and is unchanged too.
		int lPrevious = (mPreviousSelectedItems!=null ? mPreviousSelectedItems.size() : 0);
        int lNew = mNewSelectedItems.size();
        
        boolean hasValueChanged = false;
        if (lPrevious!=lNew) {
        	hasValueChanged = true;
        } else {
        	if (mPreviousSelectedItems!=null) {
				for(String uri : mPreviousSelectedItems) {
		            if (!mNewSelectedItems.contains(uri)) {
		            	hasValueChanged = true;
		            	break;
		            }
		        }
        	}
        }
        
        return hasValueChanged;
	}
	
	private void close() {
		Intent returnIntent = new Intent();

		// Only a real change writes the preference and reports RESULT_OK; otherwise the caller
		// gets RESULT_CANCELED, with an empty intent either way.
		if (this.hasValueChanged()) {
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        
	        editor.putString("criteria_"+this.type, new Gson().toJson(mNewSelectedItems));
	        // apply() writes to disk in the background, so finish() below does not wait on it.
	        editor.apply();

			setResult(RESULT_OK, returnIntent);
		} else {
			setResult(RESULT_CANCELED, returnIntent);
		}
		
		this.finish();
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// METHODS
	
    public void displayCriterias() {
    	// parentUri is looked up only among top-level items; if none matches, the list and back
    	// button stay as they were.
    	if (this.parentUri!=null) {
    		for(CriteriaDescription criteria : this.items) {
    			if (criteria.uri.equals(this.parentUri)) {
    		    	this.headerBackButton.setVisibility(View.VISIBLE);
    		    	
    		    	this.adapter.items.clear();
    				this.adapter.items.addAll(criteria.childrens);
    				this.adapter.notifyDataSetChanged();
    				
    				break;
    			}
    		}
    	} else {
        	this.headerBackButton.setVisibility(View.GONE);
        	
        	this.adapter.items.clear();
			this.adapter.items.addAll(this.items);
			this.adapter.notifyDataSetChanged();
    	}
	}
	

	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// TASKS
 	
	private class CriteriaTask extends AsyncTask<String,Integer,ArrayList<CriteriaDescription>> {
    	@Override
    	protected void onPreExecute() {
    		// Runs on the UI thread before doInBackground; onPostExecute hides the dialog again.
    		PickerActivity.this.showLoadingDialog();
    	}

    	@Override
    	protected ArrayList<CriteriaDescription> doInBackground(String... params) {
    		ArrayList<CriteriaDescription> result = new ArrayList<CriteriaDescription>();
    		
    		DatabaseHelper database = new DatabaseHelper(PickerActivity.this);
			// Failures in createDatabase and openDatabase are only logged, so loadCriteria below
			// still runs on whatever state the helper is left in.
			try {
				database.createDatabase();
        	} catch (Exception e) {
        		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        			 Crashlytics.logException(e);
        		 }
        		 e.printStackTrace();
        	}
			try {
				database.openDatabase();
        	} catch (Exception e) {
        		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        			 Crashlytics.logException(e);
        		 }
       	    	 e.printStackTrace();
        	}
			
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			ArrayList<String> selectedCriterias = new ArrayList<String>();
			// Reads the same saved selection as onCreate, so the isSelected flags set here match
			// mPreviousSelectedItems.
			if (settings.getString("criteria_"+PickerActivity.this.type, null)!=null) {
				Gson gson = new Gson();

				Type type = new TypeToken<List<String>>() {}.getType();
				List<String> storedCriterias = gson.fromJson(settings.getString("criteria_"+PickerActivity.this.type, null), type);
				selectedCriterias.addAll(storedCriterias);
			}
        	
        	ArrayList<CriteriaDescription> criterias = new ArrayList<CriteriaDescription>();
			criterias.addAll(database.loadCriteria(PickerActivity.this.type, null, PickerActivity.this.uriFilter));

    		Boolean mustDisplayOnSelectedCriterias = false;
    		// For locations, management and salaries with at least one saved URI, only selected
    		// criteria are listed; with nothing saved, all of them are.
    		if ((PickerActivity.this.type.equals(Utils.LOCATIONS_KEYWORD) || PickerActivity.this.type.equals(Utils.MANAGEMENT_KEYWORD) || PickerActivity.this.type.equals(Utils.SALARIES_KEYWORD)) && selectedCriterias.size()>0) {
    			mustDisplayOnSelectedCriterias = true;
    		}
			
			for(CriteriaDescription criteria : criterias) {
				if (selectedCriterias.contains(criteria.uri)) {
    				criteria.isSelected = true;
    			}
				
				if (!mustDisplayOnSelectedCriterias || criteria.isSelected) {
					// When count data was passed for this type, a criterion is kept only if an
					// entry has the same URI ignoring case, and it takes that entry's "nb" as its
					// number; criteria with no entry are dropped. Example: entry {uri: "A", nb:
					// 12} matches criterion "a", which shows "12".
					if (PickerActivity.this.type.equals(Utils.LOCATIONS_KEYWORD) && PickerActivity.this.locationsData.size()>0) {
						for(JSONObject location : PickerActivity.this.locationsData) {
							if (location.optString("uri")!=null && location.optString("uri").toLowerCase(Locale.getDefault()).equals(criteria.uri.toLowerCase(Locale.getDefault()))) {
								criteria.number = String.valueOf(location.optInt("nb"));

								result.add(criteria);
								
								break;
							}
						}
					} else if (PickerActivity.this.type.equals(Utils.MANAGEMENT_KEYWORD) && PickerActivity.this.managementData.size()>0) {
						for(JSONObject location : PickerActivity.this.managementData) {
							if (location.optString("uri")!=null && location.optString("uri").toLowerCase(Locale.getDefault()).equals(criteria.uri.toLowerCase(Locale.getDefault()))) {
								criteria.number = String.valueOf(location.optInt("nb"));

								result.add(criteria);
								
								break;
							}
						}
					} else if (PickerActivity.this.type.equals(Utils.SALARIES_KEYWORD) && PickerActivity.this.salariesData.size()>0) {
						for(JSONObject location : PickerActivity.this.salariesData) {
							if (location.optString("uri")!=null && location.optString("uri").toLowerCase(Locale.getDefault()).equals(criteria.uri.toLowerCase(Locale.getDefault()))) {
								criteria.number = String.valueOf(location.optInt("nb"));

								result.add(criteria);
								
								break;
							}
						}
					} else {
						// With no count data for this type, the criterion is kept as it is.
						result.add(criteria);
					}
				}
				
				// Functions and sectors get a second level: children are loaded for each top-level
				// criterion, marked if saved, and attached to childrens for displayCriterias to
				// show.
				if (PickerActivity.this.type.equals(Utils.FUNCTIONS_KEYWORD) || PickerActivity.this.type.equals(Utils.SECTORS_KEYWORD)) {
					ArrayList<CriteriaDescription> childs = database.loadCriteria(PickerActivity.this.type, criteria.uri, PickerActivity.this.uriFilter);
					for(CriteriaDescription subCriteria : childs) {
		    			if (selectedCriterias.contains(subCriteria.uri)) {
		    				subCriteria.isSelected = true;
		    			}
					}
				
					criteria.childrens.addAll(childs);
				}
			}
			
    		
        	// Close database connection
        	database.close();

    		return result;
    	}

    	@Override
    	protected void onPostExecute(ArrayList<CriteriaDescription> response) {
    		// On the UI thread, hides the dialog, then replaces both items and the adapter's list
    		// so the picker opens at the top level.
    		PickerActivity.this.hideLoadingDialog();
        	
    		PickerActivity.this.items.clear();
    		PickerActivity.this.items.addAll(response);
    		
			PickerActivity.this.adapter.items.clear();
			PickerActivity.this.adapter.items.addAll(PickerActivity.this.items);
			
	
			PickerActivity.this.adapter.notifyDataSetChanged();
    	}
    }
}
