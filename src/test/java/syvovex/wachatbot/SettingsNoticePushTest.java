/*
 * Covers Settings, LegalNotice and MyFirebaseMessagingService. Settings loads and saves the
 * default shared preferences. LegalNotice shows a text and opens a web page in a custom tab. The
 * push service turns a pushed message that carries a notification into a system notification.
 * Settings writes nothing when a number fails to parse, and the push service posts nothing for a
 * message without notification fields.
 */
package syvovex.wachatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsNoticePushTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static String text(Settings screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheStoredValuesAndSaveEveryField() {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        // On a fresh install, both contact lists and both keywords are empty, the three numbers
        // are 0, and the package field holds the default package.
        assertEquals(", , , , 0, 0, 0, com.whatsapp", text(screen, R.id.allSpecificContacts) + ", " + text(screen, R.id.allIgnoredContacts) + ", " + text(screen, R.id.addIgnored) + ", "
                + text(screen, R.id.removeIgnored) + ", " + text(screen, R.id.delay) + ", " + text(screen, R.id.delayGroup) + ", " + text(screen, R.id.duplicateAnswersSec) + ", " + text(screen, R.id.setWhatsappPackage));
        assertFalse(screen.findViewById(R.id.duplicateAnswersSec).isEnabled());
        assertFalse(((CheckBox) screen.findViewById(R.id.blueTicks)).isChecked());

        // duplicateAnswersSec and its label textView20 stay disabled until duplicateAnswers is
        // checked.
        screen.findViewById(R.id.duplicateAnswers).performClick();
        assertTrue(screen.findViewById(R.id.duplicateAnswersSec).isEnabled());
        assertTrue(screen.findViewById(R.id.textView20).isEnabled());
        int[] fields = {R.id.allSpecificContacts, R.id.allIgnoredContacts, R.id.addIgnored, R.id.removeIgnored, R.id.delay, R.id.delayGroup, R.id.duplicateAnswersSec, R.id.setWhatsappPackage};
        // " 111 " is saved trimmed as "111", and the empty delay is saved as answerDelay=0.
        String[] values = {" 111 ", "222", "stop", "start", "", "7", "60", "com.whatsapp.w4b"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        screen.findViewById(R.id.blueTicks).performClick();
        screen.findViewById(R.id.preventWAClosing).performClick();
        screen.findViewById(R.id.saveSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The TreeMap sorts the keys, so the expected string does not depend on the order of the
        // preference map. The two checkbox clicks are saved as sendBlueTicks and pauseWhileInWA.
        assertEquals("{addIgnoredKeyword=stop, answerDelay=0, answerDelayGroups=7, noDuplicateAnswers=true, noDuplicateAnswersSec=60, packageWhatsapp=com.whatsapp.w4b, "
                        + "pauseWhileInWA=true, removeIgnoredKeyword=start, sendBlueTicks=true, settingsIgnoredContacts=222, settingsSpecificContacts=111}",
                new java.util.TreeMap<>(preferences.getAll()).toString());
        // Saving shows needsRestart along the way and settingsSaved last.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.needsRestart)));
        assertEquals(context.getString(R.string.settingsSaved), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.delay)).setText("3000000000");
        ((EditText) screen.findViewById(R.id.delayGroup)).setText("8");
        screen.findViewById(R.id.saveSettings).performClick();
        // 3000000000 is above the int maximum of 2147483647, so it fails to parse and the save is
        // refused. The value 8 typed into delayGroup with it is not written either, so
        // answerDelayGroups stays 7.
        assertEquals(context.getString(R.string.invalidNumber), ShadowToast.getTextOfLatestToast());
        assertEquals(7, preferences.getInt("answerDelayGroups", -1));
    }

    @Test
    public void legalNoticeShowsTheDefaultTextAndOpensItsWebPage() {
        LegalNotice screen = Robolectric.buildActivity(LegalNotice.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String notice = ((TextView) screen.findViewById(R.id.content)).getText().toString();
        assertTrue(notice, notice.startsWith("Legal notice\nsyvovex.wachatbot is an independent app"));
        assertFalse(notice.contains("#"));

        screen.findViewById(R.id.fab).performClick();
        // The fab starts an ACTION_VIEW intent for the notice page carrying the Custom Tabs
        // session extra, which is how a custom tab is requested.
        Intent tab = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://legal-notice.example/", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // The action bar's home item finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    /**
     * The notification title and body keys are set only when body is non-null, so push(null, null,
     * …) builds a data-only message. play is always put, even when null.
     */
    private static RemoteMessage push(String title, String body, String play) {
        Bundle bundle = new Bundle();
        if (body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        bundle.putString("play", play);
        return new RemoteMessage(bundle);
    }

    @Test
    public void aPushedMessageWithANotificationIsShown() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);

        // A data-only message posts nothing.
        service.onMessageReceived(push(null, null, "syvovex.other"));
        assertEquals(0, shadowOf(manager).size());

        // The shown notification takes the title and body and the actionBar colour. Its tap intent
        // opens the store details page for the package named by play.
        service.onMessageReceived(push("News", "A new version", "syvovex.other"));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new version", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getResources().getColor(R.color.actionBar), shown.color);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("https://play.google.com/store/apps/details?id=syvovex.other", tapped.getDataString());

        // cancelAll empties the manager, so get(0) below is the new notification.
        manager.cancelAll();
        // Without a title the app name is used, and without play the notification gets no tap
        // intent.
        service.onMessageReceived(push(null, "No title", null));
        shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, shown.contentIntent);
    }
}
