package com.cynerel.cadreo.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Base fragment. Subclasses set the fields below before onResume. onResume casts the host to
 * ACustomActivity, and setTitle and handleAlertButton cast it to MainActivity, so the host must be
 * a MainActivity.
 */
public abstract class ACustomFragment extends Fragment {
	protected String fragmentTitle = null;
	protected Boolean fragmentTitleColorIsGreen = false;
	protected Boolean displayAlertButton = false;
	protected String googleAnalyticsTracking = null;
	
	// Constructor
	public ACustomFragment() {
		super();
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    /**
	     * Workaround for Android bug 19917
	     **/
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    // The dummy entry is written before super so the saved bundle is never empty.
	    super.onSaveInstanceState(outState);
	} 
	
	// Called when the fragment's activity has been created and this fragment's view hierarchy instantiated. 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	// This is called when a previously created fragment is being resumed. You can use this call to reassign listeners and receivers or other global services not stored in the Bundle.
	@Override
	public void onResume() {
		super.onResume();
		
		// Oblige l'utilisateur à fermer le "soft keyboard" (in case of)
		ACustomActivity activity = (ACustomActivity)this.getActivity();
		if (activity!=null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// This assumes the fragment has a view by onResume. A fragment without one would fail
			// here.
			imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
			
			// Google Analytics tracking
			if (googleAnalyticsTracking!=null) {
				CadreoApplication application = (CadreoApplication)activity.getApplication();
				if (application.googleAnalyticsTracker!=null) {
					application.googleAnalyticsTracker.setScreenName(googleAnalyticsTracking);
					application.googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
				}
			}
		}
		
		this.setTitle();
		this.handleAlertButton();
	}

	
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// METHODS
	
	public void setTitle() {
		MainActivity home = (MainActivity)this.getActivity();
		if (home!=null) {
			// The logo is the default. The title replaces it only when fragmentTitle is set.
			home.actionBarLogo.setVisibility(View.VISIBLE);
			home.actionBarTitle.setVisibility(View.GONE);
			
			if (this.fragmentTitle!=null) {
				home.actionBarLogo.setVisibility(View.GONE);
				
				home.actionBarTitle.setVisibility(View.VISIBLE);
				home.actionBarTitle.setText(this.fragmentTitle);
				// This is a Boolean unboxed here, so setting it to null throws.
				if (this.fragmentTitleColorIsGreen) {
					home.actionBarTitle.setTextColor(Color.parseColor("#2CA492"));
				} else {
					home.actionBarTitle.setTextColor(Color.parseColor("#A0183C"));
				}
			}
		}	
	}
	
	public void handleAlertButton() {
		MainActivity home = (MainActivity)this.getActivity();
		if (home!=null) {
			// Also unboxed, so it must not be set to null.
			if (this.displayAlertButton) {
				home.actionBarAlertButton.setVisibility(View.VISIBLE);
			} else {
				home.actionBarAlertButton.setVisibility(View.GONE);
			}
		}	
	}
}
