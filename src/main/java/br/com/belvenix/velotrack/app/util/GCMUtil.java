package br.com.belvenix.velotrack.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Helpers for sending the device's push registration token to the Velotrack web service.
 */
public class GCMUtil {
	
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private GoogleCloudMessaging gcm;
    private String regid;
    private Activity activity;
    
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    private static final String PROPERTY_APP_VERSION = "appVersion";
    
    public static final String PROPERTY_REG_ID = "registration_id";
    
    
    public GCMUtil(Activity activity) {
    	this.activity = activity;
    	prepare();
    }
    
    private void prepare() {
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // On failure, either shows the Play Services dialog (its result comes back with request
        // code 9000) or finishes the activity, and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("Velotrack", "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }
    
    public class RegistarGCM extends AsyncTask<Void, Void, String> {
    	
    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    	}

		@Override
		protected String doInBackground(Void... params) {
            return "";
		}
		
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // An empty result means no usable id: none was saved, or it was saved under a different
        // versionCode.
        final SharedPreferences gcmPreferences = getGCMPreferences(context);
        String registrationId = gcmPreferences.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("Velotrack", "Registration not found.");
            return "";
        }
        // A registration saved by another app version is not reused.
        int registeredVersion = gcmPreferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Velotrack", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file name comes from the activity's simple class name, not from the context
        // argument. Each activity class that builds a GCMUtil therefore has its own saved id.
        return activity.getSharedPreferences(activity.getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode is what storeRegistrationId saves and getRegistrationId compares
            // against.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences gcmPreferences = getGCMPreferences(activity.getApplicationContext());
        int appVersion = getAppVersion(activity.getApplicationContext());
        Log.i("Velotrack", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = gcmPreferences.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the id is on disk when this returns.
        editor.commit();
    }

	
	/**
	 * Sends the current Firebase token with the stored user's id and desc_uid_retorno. Any failure
	 * is only printed.
	 */
	public static void sendRegistrationToken(Activity activity, SharedPreferences preferences) {

		try {
			
			WebServiceVelotrack ws = WebServiceVelotrack.getInstance(activity.getApplicationContext());
			VelotrackSession sessao = VelotrackSession.getInstance(activity.getApplicationContext());
			
			// getToken returns null until Firebase has generated a token.
			final String reg = FirebaseInstanceId.getInstance().getToken();
			
			ws.registraToken(reg, String.valueOf(sessao.carregar().getId()), sessao.carregar().getDescUidRetorno());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void sendRegistrationId(String regid) {
		try {
			
			final SharedPreferences gcmPreferences = getGCMPreferences(activity.getApplicationContext());
			WebServiceVelotrack ws = WebServiceVelotrack.getInstance(activity.getApplicationContext());
			VelotrackSession sessao = VelotrackSession.getInstance(activity.getApplicationContext());
			
			// The id given is stored in this activity's preferences file first, so the saved id
			// sent is the one given.
			storeRegistrationId(regid);
			String savedRegId = gcmPreferences.getString(PROPERTY_REG_ID, "");
			
			ws.registraToken(savedRegId, String.valueOf(sessao.carregar().getId()), sessao.carregar().getDescUidRetorno());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the text after "default" plus one separator character, up to ", android.support".
	 * Example: "{default=Hello, android.support.x=1}" gives "Hello". If ", android.support" is
	 * absent, substring throws.
	 */
	public static String getContent(String msg) {

		String text = msg.substring(msg.indexOf("default") + 8);
		text = text.substring(0, text.indexOf(", android.support"));
		
		return text;
	}

}
