// Stand-in for the Facebook SDK's app-events logger (an ad-and-analytics service): the served SDK
// crashes under the test host, so activation is only written to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
		Log.d("AppEventsLogger", "activateApp " + applicationId);
	}
}
