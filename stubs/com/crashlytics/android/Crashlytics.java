// Stand-in for the Crashlytics crash-reporting SDK, which is not served: it writes the exception
// to the log instead of sending it to a reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "Logged exception", throwable);
	}
}
