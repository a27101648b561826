package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging, which no registry serves: GCMUtil only declares a field of
 * this type, and push messages come through Firebase (AppFcmListenerService).
 */
public class GoogleCloudMessaging {
}
