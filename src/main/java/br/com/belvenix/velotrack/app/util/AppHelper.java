/*
 * Static helpers for UI code. They pick the more recent last-known location between the GPS and
 * network providers, read the default locale string, show a one-button alert, and reflow text by
 * turning every Nth space into a line break.
 */
package br.com.belvenix.velotrack.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class AppHelper {
    public static final String TAG = "AppHelper";

    /**
     * Returns the newer of the two providers' last known fixes, or null when the permission is
     * missing.
     */
    public static Location getLastBestLocation(Activity activity) {
        LocationManager mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The permission request is asynchronous, so on this call the lookups below can still
        // throw SecurityException, which is caught and yields null.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        Location locationGPS = null;
        try {
            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            long GPSLocationTime = 0;
            if (locationGPS != null) {
                GPSLocationTime = locationGPS.getTime();
            }
            long NetLocationTime = 0;
            if (locationNet != null) {
                NetLocationTime = locationNet.getTime();
            }
            // A missing fix counts as time 0, and ties go to the network fix. E.g. GPS at 1000 and
            // network at 900 gives 100 > 0, so GPS wins; with no GPS fix the network fix wins, and
            // with neither, null is returned.
            if (0 >= GPSLocationTime - NetLocationTime) {
                return locationNet;
            } else {
                return locationGPS;
            }

        } catch (SecurityException ex) {
            Log.d(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Uses the Locale.toString form, language then optional country joined by an underscore, e.g.
     * "pt_BR".
     */
    public static String getLang(){
        return Locale.getDefault().toString();
    }

    public static void showMessage(String message, String title, Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        // Cancelable, so back or an outside tap also closes it; the OK handler does nothing beyond
        // the default dismiss.
        builder.setCancelable(true);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies text character by character, replacing every spaces-th space with a newline; e.g. "a
     * b c d" with spaces 2 gives "a b\nc d". With spaces 0 the modulo throws and the text built so
     * far is returned; null text returns "".
     */
    public static String wrapText(String text, int spaces){
        String ret = "";
        Integer count = 0, countSpace = 0;
        try {
            for(count = 0; count < text.length(); count++){
                if(text.substring(count, count+1).equals(" ")){
                    countSpace++;
                    if(countSpace % spaces == 0){
                        ret += "\n";
                    }else{
                        ret += " ";
                    }
                }else{
                    ret += text.substring(count, count+1);
                }
            }
        }catch (Exception e){
            Log.d("wrapText", "Falha ao executar AppHelper.wrapText");
        }
        return ret;
    }
}
