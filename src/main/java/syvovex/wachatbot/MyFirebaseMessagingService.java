package syvovex.wachatbot;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		if (remoteMessage.getNotification() != null) {

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentText(remoteMessage.getNotification().getBody())
				.setColor(ContextCompat.getColor(getApplicationContext(), R.color.actionBar));

			if (remoteMessage.getNotification().getTitle() != null) {
				builder.setContentTitle(remoteMessage.getNotification().getTitle());
			} else {
				builder.setContentTitle(getString(R.string.app_name));
			}

			builder.setAutoCancel(true);

			String playstoreId = remoteMessage.getData().get("play");

			if (playstoreId != null && !playstoreId.equals("null")) {
				Intent intent;
				try {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playstoreId));
					if (intent.resolveActivity(getPackageManager()) == null)
						throw new ActivityNotFoundException();
				} catch (ActivityNotFoundException e) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + playstoreId));
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)(new Date().getTime() % Integer.MAX_VALUE), intent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(pendingIntent);
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			notificationManager.notify((int)(new Date().getTime() / 1000L % Integer.MAX_VALUE), builder.build());
		}
	}
}
