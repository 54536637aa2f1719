/*
 * Stand-in for Google's InstanceID (a push service that cannot be had here): the push token is a
 * random UUID, made once per install and kept in the app's own preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * Never reaches a server here, unlike InstanceID, which fetches the token over the network.
	 */
	public String getToken(String authorized_entity, String scope, Bundle options) throws IOException {
		String token = preferences.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString("token", token).commit();
		}
		return token;
	}
}
