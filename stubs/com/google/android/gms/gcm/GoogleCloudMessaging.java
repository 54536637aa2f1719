/*
 * Stand-in for Google Cloud Messaging (a push service that cannot be had here): the scope that a
 * push token is asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
