package com.cynerel.cadreo.application;

import android.app.Activity;
import android.app.Application;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.AlertDescription;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The application: the analytics tracker, the alerts kept in memory and the image loader that
 * every list uses.
 */
public class CadreoApplication extends Application {
	public Tracker googleAnalyticsTracker = null;
	public ArrayList<AlertDescription> userAlerts = new ArrayList<AlertDescription>();
	public ArrayList<AlertDescription> tokenAlerts = new ArrayList<AlertDescription>();

	/** The activity in the foreground, null while none is. */
	private Activity currentActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();

		googleAnalyticsTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void resumeApplication(Activity activity) {
		currentActivity = activity;
	}

	public void pauseApplication(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}
}
