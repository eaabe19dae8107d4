// Stand-in for the Google Cloud Messaging client (play-services-gcm is not served): it hands out
// a device token of its own making instead of asking the push service for one.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {
	private GoogleCloudMessaging() {}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) {
		return "device-" + UUID.randomUUID();
	}
}
