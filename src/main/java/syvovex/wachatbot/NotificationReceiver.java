package syvovex.wachatbot;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.List;

public class NotificationReceiver extends NotificationListenerService {
	public static boolean listenerActive = false;
	
	String whatsappPackage = "";

	private FirebaseAnalytics analytics;
	
	private void readWhatsAppMessages() {
		try {
			Cursor cursor;
			
			Log.i("WABotMessageListener","Notification received or WA left");
			WhatsAppAutoReply whatsAppAutoReply = new WhatsAppAutoReply(this);
			whatsAppAutoReply.open();
			cursor = whatsAppAutoReply.getUnreadMessages();
			whatsAppAutoReply.closeAfterDelay();
			
			cursor.close();
		} catch (Exception e) {
			Log.e("WAChatBot", "Something went wrong", e);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			if (sharedPref.getBoolean("root", false)) {
				FirebaseCrash.log("GetMessages Crash");
				FirebaseCrash.report(e);
				Toast.makeText(this, "WAChatBot: Something went wrong, sry!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private boolean isAppInForeground(Context context, String whatsAppPackage) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(whatsAppPackage)) {
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}

	public void onCreate() {
		super.onCreate();
		Log.v("WABotMessageListener","***** onServiceConnected");
		analytics = FirebaseAnalytics.getInstance(this);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		whatsappPackage = sharedPref.getString("packageWhatsapp","com.whatsapp");	
		
		// Open up WhatsApp's data and database files through root, to this app's group alone
		String dataDir = "/data/data/"+whatsappPackage;
		String group = Integer.toString(android.os.Process.myUid());
		String[] command = { "su", "-c", "chgrp " + group + " " + dataDir + "/databases && chmod 770" + " " + dataDir + "/databases" };
		
		RootShell rootShell = new RootShell();
		rootShell.runCommand(command);
		command[2] = "chmod 751 " + dataDir;
        rootShell.runCommand(command);
		command[2] = "chgrp -R " + group + " " + dataDir + "/databases && chmod -R 770 " + dataDir + "/databases";
        rootShell.runCommand(command);
		command[2] = "chgrp " + group + " " + dataDir + "/databases/* && chmod 770 " + dataDir + "/databases/*";
        rootShell.runCommand(command);
		command[2] = "chgrp " + group + " " + dataDir + "/databases/msgstore.db && chmod 770 " + dataDir + "/databases/msgstore.db";
        rootShell.runCommand(command);
		command[2] = "chgrp " + group + " " + dataDir + "/databases/wa.db && chmod 770 " + dataDir + "/databases/wa.db";
        rootShell.runCommand(command);

		Bundle params = new Bundle();
		params.putString("content_type", "bot_started");
		analytics.logEvent("bot_started", params);
	}
	
	public void onNotificationPosted(StatusBarNotification sbn) {
		if (!sbn.isOngoing()) {
			String packager = sbn.getPackageName();

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			if (packager.equals(whatsappPackage.trim())) {
				if (!isAppInForeground(this, whatsappPackage) || !sharedPref.getBoolean("pauseWhileInWA", false)) {
					readWhatsAppMessages();
				}
			}
		}
	}
	
	public void onNotificationRemoved(StatusBarNotification sbn) {}
}
