/*
 * Turns each incoming Firebase Cloud Messaging data message into a system notification.
 * onMessageReceived takes ticker, body and title from the data map and passes them, with the whole
 * map, to sendNotification. sendNotification builds an intent for AlertaDetalheActivity, wraps it
 * in a PendingIntent and posts a notification with the default notification sound and the app
 * icon. On Android O and later it registers a high-importance channel before building the
 * notification for that channel.
 */
package br.com.belvenix.velotrack.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.com.belvenix.velotrack.app.activities.AlertaDetalheActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class AppFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "AppFcmListenerService";
    
    /**
     * Only the data payload is read; a key absent from it arrives as null, and the notification is
     * built with that null text.
     */
    @Override public void onMessageReceived(RemoteMessage message) {
        Log.d("mensagem1", "Message data payload: " + message.getData());
        Log.d("mensagem1", "mensagem FireBase");
        
        sendNotification(
        	message.getData().get("ticker"),
            message.getData().get("body"),
            message.getData().get("title"),
            message.getData()
        );
    }
    
    
    private void sendNotification(
    		String ticker,
    		String text,
    		String titulo,
    		Map<String, String> data
    	) {
    	
    	
    	Intent intent = new Intent(this, AlertaDetalheActivity.class);
    	// Only messages whose type is exactly "alert" get an idalert extra; for those, a missing
    	// or non-numeric idalert makes parseLong throw, and no notification is shown.
    	if("alert".equals(data.get("type"))) {
	    	intent.putExtra(
	    			"idalert",
	    			Long.parseLong(data.get("idalert"))
	    		);
    	}
    		 
    	// A random request code keeps each pending intent distinct, so FLAG_UPDATE_CURRENT does
    	// not overwrite the extras of an earlier notification that is still shown.
    	PendingIntent pIntent = PendingIntent.getActivity(
    			this,
    			new Random().nextInt(),
    			intent,
    			PendingIntent.FLAG_UPDATE_CURRENT
    		);
    	 
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	 
    	// Build notification
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
    	Notification noti;
    	NotificationManager mNotifyMgr =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Channels exist only from API 26, and the builder must name the channel's id; the channel
    	// is registered again with the same id on every message.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			final String NOTIFICATION_CHANNEL_ID = "Velotrack";
			final String channelName = "Velotrack";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			mNotifyMgr.createNotificationChannel(notificationChannel);
			
			noti = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
		    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
			.setTicker(ticker)
			.setContentTitle(titulo)
			.setContentText(text)
            .setLargeIcon(largeIcon)
			.setSmallIcon(R.drawable.icon)
			.setAutoCancel(true)
			.setSound(sound)
			.setContentIntent(pIntent)
			.build();
		} else {
    		noti = new NotificationCompat.Builder(this)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
    		.setTicker(ticker)
    		.setContentTitle(titulo)
    		.setContentText(text)
            .setLargeIcon(largeIcon)
    		.setSmallIcon(R.drawable.icon)
    		.setAutoCancel(true)
    		.setSound(sound)
    		.setContentIntent(pIntent)
    		.build();
    	}
    	 
    	 
    	// show the notification under a random id
        Random random = new Random();
        // A random id gives each message its own notification instead of replacing the previous
        // one.
        int m = random.nextInt();
    	mNotifyMgr.notify(m, noti);
    }
    
}
