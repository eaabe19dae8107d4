/*
 * Shows a paged list of nominations filtered by the function and sector criteria the user picked,
 * plus an action-bar button to subscribe to or remove an email alert for those criteria.
 * onActivityCreated restores the saved criteria and starts ExtractFromSearchedContentTask, which
 * sets the title with the total count and then starts SearchedContentTask to load the first page;
 * scrolling appends further pages. Picking new criteria in PickerActivity comes back through
 * onActivityResult, which reloads them and restarts the same chain. Alert tasks call the server,
 * then GetAlertsTask stores the returned alerts, and updateAlertButton compares them with the
 * current criteria to set the button icon and tag.
 */
package com.cynerel.cadreo.ui.nomination;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.model.AlertDescription;
import com.cynerel.cadreo.core.model.ItemDescription;
import com.cynerel.cadreo.core.model.NominationItemDescription;
import com.cynerel.cadreo.core.model.ResponseDescription;
import com.cynerel.cadreo.core.network.RequestHandler;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.PickerActivity;
import com.cynerel.cadreo.ui.adapter.NominationsAdapter;
import com.cynerel.cadreo.ui.adapter.NominationsSearchAdapter;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.listener.AEndlessScrollListener;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Affiche la liste des nominations
 */
public class NominationsFragment extends ACustomFragment {
	
	/**
	 * Set in SearchedContentTask.onPreExecute and cleared at the end of its onPostExecute, so it
	 * is true while a page request is outstanding.
	 */
	Boolean requestInProgress = false;
	/**
	 * Page size sent as "ps" in both search requests; a page that returns exactly this many items
	 * is taken as a sign that another page may follow.
	 */
	Integer numberPerPage = 10;
	/**
	 * Gate for the endless scroll listener: only SearchedContentTask sets it to true, and
	 * onActivityResult resets it to false so no append with stale criteria starts while a new
	 * search runs.
	 */
	Boolean moreDataIsAvailable = false;
	
	// UI
	
	View view = null;
	/**
	 * Suggestion field whose drop-down is fed by searchAdapter; picking a suggestion opens the
	 * same detail screen as tapping a list row.
	 */
	AutoCompleteTextView search = null;
	NominationsSearchAdapter searchAdapter = null;
	/**
	 * Hidden loading row added under the list, shown only while more pages look available.
	 */
	View footerView = null;
	ListView list = null;
	NominationsAdapter adapter = null;
	/**
	 * Buffer that SearchedContentTask fills from one response before copying it into the adapter
	 * in a single step.
	 */
	ArrayList<ItemDescription> temporaryItems = new ArrayList<ItemDescription>();
	/**
	 * Clickable footer areas that open PickerActivity; each badge shows how many values are
	 * selected for its criterion.
	 */
	RelativeLayout footerFunctions = null;
	TextView footerFunctionsText = null;
	TextView footerFunctionsBadge = null;
	RelativeLayout footerSectors = null;
	TextView footerSectorsText = null;
	TextView footerSectorsBadge = null;
	
	// Content
	
	public ArrayList<String> selectedFunctions = new ArrayList<String>();
	public ArrayList<String> selectedSectors = new ArrayList<String>();
	
	/**
	 * Last successful page response, kept by SearchedContentTask.
	 */
	ResponseDescription latestResponse = null;
	
	/**
	 * Sets the path that the base fragment reports to analytics; RegisterAlertTask also checks it
	 * is non-null before sending its conversion event.
	 */
	public NominationsFragment() {
		googleAnalyticsTracking = "/nominations";
	}

	// Interactions diverses liés à la vie du fragment
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key/value pair in the bundle before delegating, so the saved state always
		// holds at least one entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Partie alerte visible par défaut
		
		displayAlertButton = true;
		
		// The root is inflated without attaching to the container; the framework attaches the
		// returned view itself.
		view = inflater.inflate(R.layout.nominations_fragment, container, false);
		
		list = (ListView)view.findViewById(R.id.list);
    	
    	// On désactive l'effet "Jelly bean" au lance de la liste
    	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Over-scroll mode exists from API 9, hence the version check; the list then shows no
			// edge glow or bounce when flung past its ends.
			list.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
		}
    	
    	// UI
		
    	search = (AutoCompleteTextView)view.findViewById(R.id.search);
    	// Inflated with a null parent because it is handed to the list as a footer rather than
    	// placed in the layout.
    	footerView = inflater.inflate(R.layout.list_footer, null);
    	footerView.setVisibility(View.GONE);
    	// The footer is added here, before onActivityCreated sets the adapter, since older Android
    	// versions refuse a footer added after setAdapter; passing false keeps the row from being
    	// selectable or clickable.
    	list.addFooterView(footerView, null, false);
    	footerFunctions = (RelativeLayout)view.findViewById(R.id.footer_functions);
    	footerFunctionsText = (TextView)view.findViewById(R.id.functions_text);
    	footerFunctionsBadge = (TextView)view.findViewById(R.id.functions_badge);
    	footerSectors = (RelativeLayout)view.findViewById(R.id.footer_sectors);
    	footerSectorsText = (TextView)view.findViewById(R.id.sectors_text);
    	footerSectorsBadge = (TextView)view.findViewById(R.id.sectors_badge);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
    	// On assigne la classe à l'objet de la liste
		
		searchAdapter = new NominationsSearchAdapter(getActivity(), 0);
    	search.setAdapter(searchAdapter);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
    		// Drops the suggestion list 1 dp below the field, converted to pixels for the screen
    		// density (for example 2 px at density 2.0); the offset setter needs API 5.
    		search.setDropDownVerticalOffset((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    	}
    	// A threshold of 0 lets the drop-down open with no text typed, which the focus listener
    	// below relies on.
    	search.setThreshold(0);
    	search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (getActivity() != null) {
					
					// On ferme le clavier
					
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				    // Hides the keyboard from whichever view currently holds focus before
				    // switching screens.
				    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					
					// On récupère les informations de l'item
					
					ItemDescription item = (ItemDescription)searchAdapter.getItem(position);
	    	    	
			    	// The picked item travels to the detail fragment as a parcelable under
			    	// "nomination"; the fragment is added over this one and put on the back stack
			    	// so Back returns to the list with its scroll state.
			    	NominationFragment nominationFragment = new NominationFragment();
	    			
					// Set arguments
	    			
	    			Bundle bundle = new Bundle();
	    			bundle.putParcelable("nomination", item);
	    			nominationFragment.setArguments(bundle);
	    			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().add(R.id.content_frame, nominationFragment).addToBackStack(null).commit();
	    			// Clears the query so the suggestions do not reopen over the list when the
	    			// user comes back.
	    			search.setText(null);
				}
			}
        });
    	search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Opens the suggestions on focus only when the adapter already holds items, so an
				// empty drop-down is not shown.
				if (hasFocus && searchAdapter.items.size() > 0) {
					search.showDropDown();
				}
			}
		});
    	
    	// Nom du fragment dans la bar supérieure
    	
    	fragmentTitle = getActivity().getResources().getString(R.string.nominations_title);
    	
    	// On met à jour le bouton de la bar supérieure
    	
	    if (displayAlertButton) {
		    // The button lives in the host activity, so this fragment needs MainActivity as its
		    // host; it only wires the click here, while updateAlertButton decides its icon and
		    // tag.
		    MainActivity mainActivity = (MainActivity)getActivity();
			if (mainActivity != null && mainActivity.actionBarAlertButton != null){
				mainActivity.actionBarAlertButton.setVisibility(View.VISIBLE);
				mainActivity.actionBarAlertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() != null) {
							// updateAlertButton stores the matching alert as the tag, so a
							// non-null tag means the current criteria already have an alert and a
							// click offers to delete it.
							if (v.getTag() != null) {
								// Final so the dialog callback below can hand this alert to
								// UnRegisterAlertTask.
								final AlertDescription currentAlert = (AlertDescription)v.getTag();
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(R.string.alerts_alert_delete_title);
								builder.setMessage(R.string.alerts_alert_delete_message);
								builder.setPositiveButton(R.string.alerts_alert_delete_confirm, new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int whichButton) {
						            	   dialog.cancel();
						            	   new UnRegisterAlertTask(currentAlert).execute();
						               }
						            });
								builder.setNegativeButton(R.string.alerts_alert_delete_cancel, new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                	dialog.cancel();
					                }
					            });
							    AlertDialog alert = builder.create();
							    alert.show();
							}
							else {
								// No matching alert: offers the three frequencies as a
								// single-choice list with nothing preselected (-1).
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							    builder.setTitle(R.string.alerts_alert_title);
							    List<String> items = new ArrayList<String>();
							    items.add(getActivity().getResources().getString(R.string.alerts_alert_daily));
							    items.add(getActivity().getResources().getString(R.string.alerts_alert_weekly));
							    items.add(getActivity().getResources().getString(R.string.alerts_alert_monthly));
							    builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int whichButton) {
							        	   dialog.cancel();
							        	   // The chosen row index (0, 1 or 2) is passed on;
							        	   // RegisterAlertTask turns it into a period of 1, 2 or
							        	   // 3.
							        	   new RegisterAlertTask(whichButton).execute();
							           }
							        });
							    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                	dialog.cancel();
					                }
					            });
							    AlertDialog alert = builder.create();
							    alert.show();
							}
						}
					}
				});
			}
	    }
    	
    	// On assigne les listeners sur la liste
    	
    	list.setOnScrollListener(new AEndlessScrollListener() {
	        @Override
	        public void onLoadMore(int page, int totalItemsCount) {
	        	// Without this check the listener would keep requesting after a short page
	        	// signalled the end of the results.
	        	if (moreDataIsAvailable) {
	        		// false means append: the task asks the server from the current adapter size
	        		// and leaves the loading dialog hidden.
	        		new SearchedContentTask(false).execute();
	        	}
	        }
    	});
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (getActivity() != null) {
					// Position maps straight to the adapter because the only footer sits after all
					// items.
					ItemDescription item = adapter.getItem(position);
					
					NominationFragment nominationFragment = new NominationFragment();
	    			
					// Set arguments
	    			
	    			Bundle bundle = new Bundle();
	    			bundle.putParcelable("nomination", item);
	    			nominationFragment.setArguments(bundle);
	    			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().add(R.id.content_frame, nominationFragment).addToBackStack(null).commit();
				}
			}
        });
    	
    	// On assigne la classe à l'objet de la liste
    	
    	adapter = new NominationsAdapter(getActivity());
    	// Set after the footer was added in onCreateView, so the footer wraps this adapter.
    	list.setAdapter(adapter);
    	
    	// On récupère les derniers critères
    	
    	ACustomActivity activity = (ACustomActivity)getActivity();
		if (activity != null) {
			// Restores the criteria saved under "criteria_" plus each keyword; a missing entry
			// leaves the list empty, which means no filter for that criterion.
			SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			if (settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
				Gson gson = new Gson();
		    	Type typeToken = new TypeToken<List<String>>(){}.getType();
		    	// This local list shadows the field of the same name; it is only the decoded JSON
		    	// array of selected values.
		    	List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeToken);
		    	selectedFunctions.addAll(temporaryItems);
			}
			if (settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
				Gson gson = new Gson();
		    	Type typeToken = new TypeToken<List<String>>(){}.getType();
		    	List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeToken);
		    	selectedSectors.addAll(temporaryItems);
			}
		}
		
		// Pied de page: Fonctions
		
		footerFunctions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), PickerActivity.class);
				i.putExtra("type", Utils.FUNCTIONS_KEYWORD);
				i.putExtra("title", getResources().getString(R.string.criteria_functions));
				// Both pickers use request code 666, so onActivityResult reloads both criteria
				// whichever picker returned.
				startActivityForResult(i, 666);
			}
		});
		footerFunctionsText.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerFunctionsText.setPaintFlags(footerFunctionsText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		footerFunctionsBadge.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerFunctionsBadge.setPaintFlags(footerFunctionsBadge.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		// The badge shows the count only when at least one function is selected, for example "3"
		// for three; otherwise it is hidden.
		if (selectedFunctions.size() > 0) {
			footerFunctionsBadge.setVisibility(View.VISIBLE);
			footerFunctionsBadge.setText(String.valueOf(selectedFunctions.size()));
		}
		else {
			footerFunctionsBadge.setVisibility(View.GONE);
		}
		
		// Pied de page: Secteur
		
		footerSectors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), PickerActivity.class);
				i.putExtra("type", Utils.SECTORS_KEYWORD);
				i.putExtra("title", getResources().getString(R.string.criteria_sectors));
				// Same request code as the functions picker, handled by the same branch of
				// onActivityResult.
				startActivityForResult(i, 666);
			}
		});
		footerSectorsText.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerSectorsText.setPaintFlags(footerSectorsText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		footerSectorsBadge.setTypeface(Utils.getFont(getActivity(), "HelveticaNeueLTStd-Roman.otf"));
		footerSectorsBadge.setPaintFlags(footerSectorsBadge.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		footerSectorsBadge.setVisibility(View.GONE);
		// Same badge rule as for functions, applied to the sector count.
		if (selectedSectors.size() > 0) {
			footerSectorsBadge.setVisibility(View.VISIBLE);
			footerSectorsBadge.setText(String.valueOf(selectedSectors.size()));
		}
		else {
			footerSectorsBadge.setVisibility(View.GONE);
		}
		
    	// Starts the load chain: the count request first, which itself starts the first page
    	// request when it finishes.
    	new ExtractFromSearchedContentTask().execute();
	}
	
	/**
	 * Met à jour le bouton d'alerte
	 */
    @SuppressLint("NewApi")
	private void updateAlertButton() {
    	// Any failure while building the search or parsing stored alerts is printed and leaves the
    	// button as it was before the failing step.
    	try {
    		
			// On compare les alertes actuelles avec les paramètres sélectionnés
    		
			JSONObject search = new JSONObject();
			// Builds the search with the same keys and values as RegisterAlertTask so that an
			// alert registered for the current criteria can hash equal to it; empty criteria lists
			// are left out rather than sent as empty arrays.
			search.put("type", String.valueOf(Utils.TYPE_NOMINATION));
			if (selectedFunctions.size() > 0) {
	        	JSONArray functions = new JSONArray();
	            for (String function : selectedFunctions) {
	            	functions.put(function);
	            }
	            search.put("posts", functions);
			}
			if (selectedSectors.size() > 0) {
	        	JSONArray sectors = new JSONArray();
	            for (String sector : selectedSectors) {
	            	sectors.put(sector);
	            }
	            search.put("sectors", sectors);
			}
    	    
			// On met à jour le bouton de la bar supérieure
	    	
			if (displayAlertButton) {
			    MainActivity mainActivity = (MainActivity)getActivity();
				if (mainActivity != null){
					CadreoApplication application = (CadreoApplication)mainActivity.getApplication();
					if(mainActivity.actionBarAlertButton != null) {
						Boolean isSelected = false;
						// The tag is reset first so a stale alert is not kept when nothing
						// matches.
						mainActivity.actionBarAlertButton.setTag(null);
						// String sets in preferences need API 11, so newer devices read alerts
						// from preferences and older ones from lists held by the application
						// object; GetAlertsTask fills the same store on each side.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    				SharedPreferences settings = mainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		    				Set<String> alerts;
							// A stored user description selects the logged-in user's alerts;
							// without it the alerts tied to the device token are used.
							if (settings.getString("user_description", null) != null) {
								alerts = settings.getStringSet("user_alerts", null);
							}
							else {
								alerts = settings.getStringSet("token_alerts", null);
							}
							if (alerts != null) {
								for (String currentAlert : alerts) {
									AlertDescription alert = new AlertDescription();
								    alert.initWithJSONObject(new JSONObject(currentAlert));
								    
								    // Each stored alert is rebuilt from its JSON text and its
								    // search compared by hash; the first match is kept as the tag
								    // and ends the loop.
								    if (Utils.getHash(alert.search).equals(Utils.getHash(search))) {
								    	isSelected = true;
								    	mainActivity.actionBarAlertButton.setTag(alert);
								    	break;
								    }
								}
							}
						}
						else {
							SharedPreferences settings = mainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
							if (settings.getString("user_description", null) != null) {
								// Older-device path: the same hash comparison over the alerts kept
								// in memory by the application.
								for (AlertDescription alert: application.userAlerts) {
									if (Utils.getHash(alert.search).equals(Utils.getHash(search))) {
										isSelected = true;
										mainActivity.actionBarAlertButton.setTag(alert);
								    	break;
									}
								}
							}
							else if (application.tokenAlerts.size() > 0) {
								for (AlertDescription alert: application.tokenAlerts) {
									if (Utils.getHash(alert.search).equals(Utils.getHash(search))) {
										isSelected = true;
										mainActivity.actionBarAlertButton.setTag(alert);
								    	break;
									}
								}
							}
						}
						// The selected icon means an alert exists for the current criteria and a
						// click will offer to delete it.
						if (isSelected) {
							mainActivity.actionBarAlertButton.setImageResource(R.drawable.icon_alert_selected);
						}
						else {
							mainActivity.actionBarAlertButton.setImageResource(R.drawable.icon_alert);
						}
					}
				}
		    }
    	}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the picker request code is handled, and only when the picker reports RESULT_OK; a
		// cancelled picker leaves criteria and results as they were.
		if (requestCode == 666) {
			if (resultCode == Activity.RESULT_OK) {
				
				// On récupère les nouveaux critères
				
				moreDataIsAvailable = false;
				ACustomActivity activity = (ACustomActivity)getActivity();
				if (activity != null) {
					SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
					// Each list is replaced only if its preference entry exists; a missing entry
					// keeps the previous selection.
					if (settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null) != null) {
						Gson gson = new Gson();
				    	Type typeToken = new TypeToken<List<String>>(){}.getType();
				    	List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.FUNCTIONS_KEYWORD, null), typeToken);
				    	// Cleared before adding so the new selection replaces the old one instead
				    	// of being appended to it.
				    	selectedFunctions.clear();
				    	selectedFunctions.addAll(temporaryItems);
					}
					if (settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null) != null) {
						Gson gson = new Gson();
				    	Type typeToken = new TypeToken<List<String>>(){}.getType();
				    	List<String> temporaryItems = gson.fromJson(settings.getString("criteria_" + Utils.SECTORS_KEYWORD, null), typeToken);
				    	selectedSectors.clear();
				    	selectedSectors.addAll(temporaryItems);
					}
				}
				
				// Pied de page: Fonctions
				
				if (selectedFunctions.size() > 0) {
					footerFunctionsBadge.setVisibility(View.VISIBLE);
					footerFunctionsBadge.setText(String.valueOf(selectedFunctions.size()));
				}
				else {
					footerFunctionsBadge.setVisibility(View.GONE);
				}
				
				// Pied de page: Secteur
				
				if (selectedSectors.size() > 0) {
					footerSectorsBadge.setVisibility(View.VISIBLE);
					footerSectorsBadge.setText(String.valueOf(selectedSectors.size()));
				}
				else {
					footerSectorsBadge.setVisibility(View.GONE);
				}
				
				// Envoi du changement de critères
				
				if(getActivity() != null) {
					// Tells local receivers in the app that the criteria changed; no data travels
					// with the intent.
					Intent i = new Intent("CriteriasUpdated");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				}
				
				// On lance la recherche
				
				new ExtractFromSearchedContentTask().execute();
			}
		}
    }
    
    /**
     * Supprimer une alerte email
     */
    private class UnRegisterAlertTask extends AsyncTask<String, Integer, ResponseDescription> {
    	
    	/**
    	 * Alert to delete, taken from the action-bar button tag; its id is what the server request
    	 * identifies.
    	 */
    	AlertDescription alert;
    	
    	public UnRegisterAlertTask(AlertDescription alertDescription) {
			alert = alertDescription;
		}

		@Override
	    protected void onPreExecute() {
	    	ACustomActivity activity = (ACustomActivity)getActivity();
	    	if (activity != null) {
		    	activity.showLoadingDialog();
				}
	    }

		@Override
        protected ResponseDescription doInBackground(String... objects) {
			// Stays null if the fragment is detached or the request throws; onPostExecute then
			// fails on the null inside its try and only logs.
			ResponseDescription response = null;
	        try {
	        	if(getActivity() != null) {
		        	RequestHandler request = new RequestHandler();
		        	
		        	JSONObject requestParameters = new JSONObject();
		        	requestParameters.put("platform", "Android");
		        	requestParameters.put("id", alert.id);
		        	// The request carries the platform, the alert id and an empty scope, plus
		        	// credentials when a user is logged in and the push token when one is stored.
		        	requestParameters.put("scope", "");
		        	SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		        	if (settings.getString("user_description", null) != null) {
		        		requestParameters.put("login", settings.getString("user_login", ""));
		        		requestParameters.put("pass", settings.getString("user_pass", ""));
		        	}
		        	if (settings.getString(Utils.GCM_TOKEN, null) != null) {	
		        		requestParameters.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
		        	}
					
		        	// Runs on the background thread while getActivity() is called again here, so a
		        	// detach between the check and this call is possible.
		        	response = request.request(getActivity(), "unregisterAlert", requestParameters);
	        	}
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        return response;
        }
        
	    @SuppressLint("NewApi")
		@Override
        protected void onPostExecute(final ResponseDescription response) {
         
	        try {
	        	// A null response throws inside this try and is logged, so the loading dialog
	        	// below is still hidden.
	        	if (!response.error) {
	        		updateAlertButton();
	        	}
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        ACustomActivity activity = (ACustomActivity)getActivity();
			if (activity != null) {
				activity.hideLoadingDialog();
			}
			
			// Runs whatever the outcome to reload the alert list, which updates the stored alerts
			// and calls updateAlertButton again.
			new GetAlertsTask().execute();
        }
    }
    
    /**
     * Récupérer la liste des alertes email
     */
    private class GetAlertsTask extends AsyncTask<String, Integer, ResponseDescription> {
    	
    	@Override
	    protected void onPreExecute() {
	    	ACustomActivity activity = (ACustomActivity)getActivity();
	    	if (activity != null) {
		    	activity.showLoadingDialog();
				}
	    }

		@Override
        protected ResponseDescription doInBackground(String... objects) {
			ResponseDescription response = null;
	        try {
	        	if(getActivity() != null) {
		        	RequestHandler request = new RequestHandler();
		        	
		        	JSONObject requestParameters = new JSONObject();
		        	SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		        	// Credentials and token decide which alerts the server returns; with neither,
		        	// an empty parameter object is sent.
		        	if (settings.getString("user_description", null) != null) {
		        		requestParameters.put("login", settings.getString("user_login", ""));
		        		requestParameters.put("pass", settings.getString("user_pass", ""));
		        	}
		        	if (settings.getString(Utils.GCM_TOKEN, null) != null) {	
		        		requestParameters.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
		        	}
					
		        	response = request.request(getActivity(), "getAlerts", requestParameters);
	        	}
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        return response;
        }
        
	    @SuppressLint("NewApi")
		@Override
        protected void onPostExecute(final ResponseDescription response) {
         
	        try {
	        	// On success the stored alerts are replaced as a whole, so alerts deleted on the
	        	// server vanish locally too.
	        	if(!response.error) {
	        		ACustomActivity activity = (ACustomActivity)getActivity();
					if (activity != null) {
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        			
		    				// Each alert is stored as its JSON text in a set; updateAlertButton
		    				// parses these strings back into AlertDescription objects.
		    				Set<String> alerts = new HashSet<String>();
		    				JSONArray items = response.data.optJSONArray("alerts");
		    				if (items != null) {
		    					for (int i = 0; i < items.length(); i++) {
									JSONObject item = items.getJSONObject(i);
		    						alerts.add(item.toString());
		    					}
		    				}
		    				SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		    		        SharedPreferences.Editor editor = settings.edit();
		    				// Which key gets the set follows the same user-or-token choice that
		    				// updateAlertButton reads back.
		    				if (settings.getString("user_description", null) != null) {	
		    					editor.putStringSet("user_alerts", alerts);
		    				}
		    				else {
		    					editor.putStringSet("token_alerts", alerts);
		    				}
		    		        // commit writes synchronously, so updateAlertButton below reads the
		    		        // new set.
		    		        editor.commit();
		        		}
		        		else {
		        			SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		        			CadreoApplication application = (CadreoApplication)activity.getApplication();
		    				if (settings.getString("user_description", null) != null) {
		    					// Only the list for the current mode is cleared and refilled; the
		    					// other one keeps its contents.
		    					application.userAlerts.clear();
		    				}
		    				else {
		    					application.tokenAlerts.clear();
		    				}
		    				// A response with no "alerts" array leaves the cleared list empty.
		    				JSONArray items = response.data.optJSONArray("alerts");
		    				if (items != null) {
		    					for (int i = 0; i < items.length(); i++) {
									JSONObject item = items.getJSONObject(i);
		    						AlertDescription alert = new AlertDescription();
		    						alert.initWithJSONObject(item);
		    						if (settings.getString("user_description", null) != null) {
		    							application.userAlerts.add(alert);
		    						}
		    						else {
		    							application.tokenAlerts.add(alert);
		    						}
		    					}
		    				}
		        		}
					}
		    		// Runs after storage is refreshed, even if the activity was detached, in which
		    		// case it finds no activity and changes nothing.
		    		updateAlertButton();
	        	}
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        // Outside the try so the dialog hides even when parsing fails.
	        ACustomActivity activity = (ACustomActivity)getActivity();
			if (activity != null) {
				activity.hideLoadingDialog();
			}
        }
    }
    
    /**
     * Ajouter une nouvelle alerte email
     */
    private class RegisterAlertTask extends AsyncTask<String, Integer, ResponseDescription> {
    	
    	/**
    	 * Alert frequency sent to the server, derived from the dialog row index.
    	 */
    	int period = 1;
    	
    	public RegisterAlertTask(int periodIndex) {
			// Row index 0 gives period 1 and index 2 gives period 3, following the order daily,
			// weekly, monthly in the dialog.
			period = periodIndex + 1;
		}

		@Override
	    protected void onPreExecute() {
	    	ACustomActivity activity = (ACustomActivity)getActivity();
	    	activity.showLoadingDialog();
	    }

		@Override
        protected ResponseDescription doInBackground(String... objects) {
			ResponseDescription response = null;
	        try {
	        	if(getActivity() != null) {
		        	RequestHandler request = new RequestHandler();
		        	
		        	SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		        	
		        	JSONObject alert = new JSONObject();
		        	alert.put("name", getActivity().getResources().getString(R.string.alerts_default_name));
		        	alert.put("alertEnabled", true);
		        	alert.put("mailEnabled", true);
		        	// The alert starts enabled with mail on; push is switched on below only when a
		        	// push token is stored.
		        	alert.put("period", period);
		        	
		        	JSONObject search = new JSONObject();
					search.put("type", String.valueOf(Utils.TYPE_NOMINATION));
					// Criteria are copied here the same way updateAlertButton builds its search,
					// so the new alert can be matched once GetAlertsTask reloads it.
					if (selectedFunctions.size() > 0) {
			        	JSONArray functions = new JSONArray();
			            for (String function : selectedFunctions) {
			            	functions.put(function);
			            }
			            search.put("posts", functions);
					}
					if (selectedSectors.size() > 0) {
			        	JSONArray sectors = new JSONArray();
			            for (String sector : selectedSectors) {
			            	sectors.put(sector);
			            }
			            search.put("sectors", sectors);
					}
		        	alert.put("search", search);
		        	
		        	JSONObject requestParameters = new JSONObject();
		        	requestParameters.put("platform", "Android");
		        	// Sends the device model name as "dtype".
		        	requestParameters.put("dtype", android.os.Build.MODEL);
		        	if (settings.getString("user_description", null) != null) {
		        		requestParameters.put("login", settings.getString("user_login", ""));
		        		requestParameters.put("pass", settings.getString("user_pass", ""));
		        	}
		        	// The push token goes inside the alert object rather than at the top level,
		        	// unlike the other alert requests.
		        	if (settings.getString(Utils.GCM_TOKEN, null) != null) {	
		        		alert.put("dt", settings.getString(Utils.GCM_TOKEN, ""));
		        		alert.put("pushEnabled", true);
		        	}
					
		        	requestParameters.put("alert", alert);
					
		        	// Like the other tasks, a detached fragment or a thrown error leaves the
		        	// response null.
		        	response = request.request(getActivity(), "registerAlert", requestParameters);
	        	}
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        return response;
        }
        
	    @Override
        protected void onPostExecute(final ResponseDescription response) {
        	   
	    	// Analytics
	    	
	        try {
	        	// The analytics event is sent only for a successful registration and only if the
	        	// application has a tracker.
	        	if (!response.error) {
	            	// Google Analytics
	     		    if (googleAnalyticsTracking != null && getActivity() != null) {
	     				CadreoApplication application = (CadreoApplication)getActivity().getApplication();
	     				if (application.googleAnalyticsTracker != null) {
	    	     			application.googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
				     		     				.setCategory("Conversion")
				     		     				.setAction("Optin mail")
				     		     				.setLabel("Optin mail OK")
				     		     				.build());
	     		        }
	     		    }
	        	}
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        ACustomActivity activity = (ACustomActivity)getActivity();
			if (activity != null) {
				activity.hideLoadingDialog();
			}
			
			// Reloads alerts so the new one is stored locally and the button switches to its
			// selected icon.
			new GetAlertsTask().execute();
        }
    }
	
	/**
     * Récupérer le nombre total de nominations
     */
    private class ExtractFromSearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
    	
	    @Override
        protected void onPreExecute() {
	    	ACustomActivity activity = (ACustomActivity)getActivity();
	    	if (activity != null) {
		    	activity.showLoadingDialog();
				}
	    }

		@Override
        protected ResponseDescription doInBackground(String... objects) {
	        try {
	        	RequestHandler request = new RequestHandler();
	        	
	        	JSONObject requestParameters = new JSONObject();
				// Asks the search service for a count-oriented extract of the current criteria;
				// the result is used only for numberOfNominations.
				requestParameters.put("nb", 1);
				JSONObject search = new JSONObject();
				search.put("type", String.valueOf(Utils.TYPE_NOMINATION));
				if (selectedFunctions.size() > 0) {
		        	JSONArray functions = new JSONArray();
		            for (String function : selectedFunctions) {
		            	functions.put(function);
		            }
		            search.put("posts", functions);
				}
				if (selectedSectors.size() > 0) {
		        	JSONArray sectors = new JSONArray();
		            for (String sector : selectedSectors) {
		            	sectors.put(sector);
		            }
		            search.put("sectors", sectors);
				}
				requestParameters.put("search", search);
				// Unlike SearchedContentTask, this request nests "type" inside the search object.
				requestParameters.put("ps", numberPerPage);
				
	        	return request.request(getActivity(), "getExtractFromSearchedContent", requestParameters);
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        // Reached only after an exception; onPostExecute then skips the title update but still
	        // starts the page load.
	        return null;
        }
        
	    @Override
        protected void onPostExecute(final ResponseDescription response) {
	    	try {
	        	// On success the alert button is refreshed for the current criteria and the title
	        	// shows the count, for example 42 followed by the nominations title.
	        	if (!response.error) {
	        		updateAlertButton();
	        		
	        		if (getActivity() != null) {
			        	fragmentTitle = response.numberOfNominations + " " + getActivity().getResources().getString(R.string.nominations_title);
	        		}
	        		setTitle();
	        	}
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	    	
	    	ACustomActivity activity = (ACustomActivity)getActivity();
			if (activity != null) {
				activity.hideLoadingDialog();
			}
	    	
	    	// Started whatever the count request returned; true means the list is reset and the
	    	// loading dialog shown.
	    	new SearchedContentTask(true).execute();
        }
    }
	
	/**
     * Récupérer une page de résultats
     */
    private class SearchedContentTask extends AsyncTask<String, Integer, ResponseDescription> {
    	
    	/**
    	 * true for a fresh search from the first result, false for an appended page loaded while
    	 * scrolling.
    	 */
    	Boolean displayLoading = true;
    	
		public SearchedContentTask(Boolean displayLoadingValue) {
			displayLoading = displayLoadingValue;
		}
		
	    @Override
        protected void onPreExecute() {
	    	// Appended pages load without the blocking dialog so scrolling stays usable.
	    	if (displayLoading) {
		    	ACustomActivity activity = (ACustomActivity)getActivity();
		    	if (activity != null) {
			    	activity.showLoadingDialog();
				}
	    	}
			// Emptied before the request so only items from this response reach the adapter.
			temporaryItems.clear();
			requestInProgress = true;
	    }
		
		@Override
        protected ResponseDescription doInBackground(String... objects) {
	        try {
	        	RequestHandler request = new RequestHandler();
	        	
	        	JSONObject requestParameters = new JSONObject();
				requestParameters.put("type", String.valueOf(Utils.TYPE_NOMINATION));
				// "sf" is the starting offset: 0 for a new search, otherwise the number of items
				// already listed, for example 20 after two pages of 10.
				if (displayLoading) {
					requestParameters.put("sf", 0);
				}
				else {
					requestParameters.put("sf", adapter.items.size());
				}

				// The search object holds only the criteria here, with "type" sent at the top
				// level; empty lists are omitted.
				JSONObject search = new JSONObject();
				
				if (selectedFunctions.size() > 0) {
		        	JSONArray functions = new JSONArray();
		            for (String function : selectedFunctions) {
		            	functions.put(function);
		            }
		            search.put("posts", functions);
				}

				if (selectedSectors.size() > 0) {
		        	JSONArray sectors = new JSONArray();
		            for (String sector : selectedSectors) {
		            	sectors.put(sector);
		            }
		            search.put("sectors", sectors);
				}

				requestParameters.put("search", search);
				requestParameters.put("ps", numberPerPage);
				
				return request.request(getActivity(), "getSearchedContent", requestParameters);
	        } catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
	            e.printStackTrace();
	        }
	        
	        return null;
        }
        
	    @Override
        protected void onPostExecute(final ResponseDescription response) {
	    	// The loading footer stays hidden unless a full page arrives.
	    	Boolean mustDisplayFooterView = false;
	    	// Another page may have finished since onPreExecute, so only this one's items are kept.
	    	temporaryItems.clear();
	    	
	    	// On récupère les éléments
	    	
			try {
				if (!response.error) {
					// Kept only for a successful response; a failed or null response leaves the
					// previous value.
					latestResponse = response;
					
					JSONArray items = response.page.getJSONArray("items");
					// A full page (10 items with the default size) allows another load; 7 items
					// means the end. When the total is an exact multiple of the page size, one
					// more request returns no items and stops.
					if (items.length() == numberPerPage) {
						moreDataIsAvailable = true;
						mustDisplayFooterView = true;
					}
					else {
						moreDataIsAvailable = false;
						mustDisplayFooterView = false;
					}
					
					// Each JSON item becomes a NominationItemDescription; a parse error stops the
					// loop and keeps the items already read.
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						NominationItemDescription nomination = new NominationItemDescription();
						nomination.initWithJSONObject(item);
						temporaryItems.add(nomination);
					}
				}
			} catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Crashlytics.logException(e);
				}
				e.printStackTrace();
			}
			
			// Modification de la liste le l'objet graphique
			
			if (displayLoading) {
				// A fresh search replaces the list contents; an append keeps them and adds the new
				// page after them.
				adapter.items.clear();
			}
	        // Runs even after an error, adding whatever was parsed, possibly nothing, so the list
	        // always reflects the attempt.
	        adapter.items.addAll(temporaryItems);
	        adapter.notifyDataSetChanged();
	        
	        // UI
	        
	        if (displayLoading) {
	        	// Hidden only when this task showed it, matching the check in onPreExecute.
	        	ACustomActivity activity = (ACustomActivity)getActivity();
				if (activity != null) {
					activity.hideLoadingDialog();
				}
	        }
	        // The footer appears while more pages may exist and hides once a short page arrives.
	        if (mustDisplayFooterView) {
	    		footerView.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		footerView.setVisibility(View.GONE);
	    	}
	        
	        // Cleared last, after the adapter and footer are updated.
	        requestInProgress = false;
        }
    }
}
