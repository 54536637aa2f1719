/*
 * Stand-in for Google Cloud Messaging's topic subscriptions (a push service that cannot be had
 * here): no push server is reached, so a subscription changes nothing.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

	private static final GcmPubSub instance = new GcmPubSub();

	public static GcmPubSub getInstance(Context context) {
		return instance;
	}

	/**
	 * Does nothing here, unlike GCM, which registers the topic with its server.
	 */
	public void subscribe(String token, String topic, Bundle extras) throws IOException {
	}
}
