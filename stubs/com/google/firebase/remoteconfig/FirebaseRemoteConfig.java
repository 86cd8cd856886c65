/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), whose served version
 * has neither setDefaults(int) nor activateFetched() and cannot start without a FirebaseApp. The
 * defaults are read from the app's XML resource; no remote config server can be had, so a fetch
 * completes unsuccessfully, nothing is ever fetched to activate, and getString gives the defaults.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads a defaults map: {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...}.
     */
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable defaults " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new Exception("No remote config server can be reached"));
    }

    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
