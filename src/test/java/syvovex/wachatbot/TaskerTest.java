/*
 * Plays the host side of the Locale plugin protocol that Tasker uses. The tests start the plugin's
 * edit screens with EDIT_CONDITION or EDIT_SETTING and read the bundle each returns. They send
 * QUERY_CONDITION and FIRE_SETTING broadcasts, then check rules.db, the paused file and the
 * msgstore database. TaskerBundles builds and validates the bundles, and a bundle without its
 * version code is ignored. The condition query needs the pass-through data from the REQUEST_QUERY
 * broadcast sent after a message is answered, so that test handles a message first.
 */
package syvovex.wachatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import syvovex.wachatbot.bundle.TaskerBundles;
import syvovex.wachatbot.ui.ActionEditActivity;
import syvovex.wachatbot.ui.EditActivity;

/** The tests play Tasker/Locale: they send the intents it sends and read what it reads. */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest {

    /**
     * Prefix of the Locale intents and extras. Each action here is LOCALE plus "action." and a
     * name.
     */
    static final String LOCALE = "com.twofortyfouram.locale.intent.";
    static final String BUNDLE = LOCALE + "extra.BUNDLE";
    /**
     * The REQUEST_QUERY broadcast carries a bundle under this key, and query passes it back with
     * QUERY_CONDITION.
     */
    static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, including those that never called createMsgstore.
        AutoReplyTest.deleteMsgstore();
    }

    /**
     * Fails unless the screen finished with RESULT_OK, then returns the plugin bundle from the
     * result intent.
     */
    private static Bundle result(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getBundleExtra(BUNDLE);
    }

    private static String value(Bundle bundle, String name) {
        // Every bundle value sits under the app's own extra prefix followed by the given name.
        return bundle.getString("syvovex.wachatbot.extra." + name);
    }

    private ListView rules(Activity screen) {
        ListView list = screen.findViewById(R.id.rules);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Tapping all_rules returns "all". Tapping a row returns that rule's ID, here the second
     * row's.
     */
    @Test
    public void conditionSetUpReturnsAllRulesOrTheTappedRule() {
        RuleDatabaseAdapterTest.addRule(context, "hello", "0", "", "", "c");
        String second = RuleDatabaseAdapterTest.addRule(context, "bye", "0", "", "", "c");
        Intent edit = new Intent(LOCALE + "action.EDIT_CONDITION");

        EditActivity all = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        all.findViewById(R.id.all_rules).performClick();
        assertEquals("all", value(result(all), "STRING"));
        assertTrue(TaskerBundles.isValidBundle(result(all)));

        EditActivity one = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        ListView list = rules(one);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(second, value(result(one), "STRING"));
    }

    /** Sends the host's QUERY_CONDITION as an ordered broadcast; returns {code, variables}. */
    private Object[] query(String condition, Bundle passThrough, int hostCapabilities) {
        final Object[] answer = new Object[2];
        Intent query = new Intent(LOCALE + "action.QUERY_CONDITION")
                .putExtra(BUNDLE, TaskerBundles.createBundle(context, condition))
                .putExtra(PASS_THROUGH, passThrough)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", hostCapabilities);
        context.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer[0] = getResultCode();
                answer[1] = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /**
     * The message 'Hello' from CHAT is put into msgstore before the notification is posted, and
     * the rule "hello" answers it. The REQUEST_QUERY broadcast sent for it supplies the
     * pass-through bundle for every query below.
     */
    @Test
    public void conditionQueryAnswersForTheMessageTheBotHandled() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("packageWhatsapp", AutoReplyTest.PACKAGE).commit();
        SQLiteDatabase msgstore = AutoReplyTest.createMsgstore();
        String answering = AutoReplyTest.rule("hello", "hi there", "all", "0", "0");
        String other = AutoReplyTest.rule("other", "no", "all", "0", "0");
        msgstore.execSQL("INSERT INTO messages (key_remote_jid, key_from_me, data, media_wa_type, media_size) VALUES (?, 0, 'Hello', '0', 0)", new Object[]{AutoReplyTest.CHAT});
        msgstore.close();
        AutoReplyTest.postNotification(Robolectric.buildService(NotificationReceiver.class).create().get(), 1500);

        Intent request = null;
        // Keeps the last REQUEST_QUERY broadcast seen.
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ((LOCALE + "action.REQUEST_QUERY").equals(intent.getAction()))
                request = intent;
        }
        Bundle passThrough = request.getBundleExtra(PASS_THROUGH);

        // 16 answers a condition that holds and 17 one that does not. "all" and the rule that
        // answered hold, the other rule does not.
        assertEquals(16, query("all", passThrough, 0)[0]);
        assertEquals(16, query(answering, passThrough, 0)[0]);
        assertEquals(17, query(other, passThrough, 0)[0]);
        // With host capabilities 0, no variables come back.
        assertNull(query(answering, passThrough, 0)[1]);

        // With 4 in the capabilities, the variables of the handled message come back: its text,
        // the number, the reply and the ID of the rule that answered.
        Bundle variables = (Bundle) query("all", passThrough, 4)[1];
        assertEquals("Hello", variables.getString("%message"));
        assertEquals("4915100000001", variables.getString("%number"));
        assertEquals("hi there", variables.getString("%reply"));
        assertEquals(answering, variables.getString("%rule_id"));
    }

    /**
     * pause, unpause and restart_wa each return their string from their own screen. Send message
     * goes through TaskerEditSendMessage: its two message fields join as "Hi%!!!%there", and its
     * two checked boxes come back as "1" in STRING_NO_DUPLICATE_OFF and STRING_MULTIPLE_ANSWERS. A
     * tapped rule opens a dialog where item 1 disables it and item 2 opens TaskerEditRule.
     */
    @Test
    public void actionSetUpReturnsEachChoiceAsItsBundle() {
        String id = RuleDatabaseAdapterTest.addRule(context, "hello", "0", "49", "", "c");
        Intent edit = new Intent(LOCALE + "action.EDIT_SETTING");
        int[] buttons = {R.id.pause, R.id.unpause, R.id.restartWA};
        String[] choices = {"pause", "unpause", "restart_wa"};
        for (int i = 0; i < buttons.length; i++) {
            ActionEditActivity screen = Robolectric.buildActivity(ActionEditActivity.class, edit).setup().get();
            screen.findViewById(buttons[i]).performClick();
            assertEquals(choices[i], value(result(screen), "STRING"));
        }

        // Send message, through its own screen.
        ActionEditActivity send = Robolectric.buildActivity(ActionEditActivity.class, edit).setup().get();
        send.findViewById(R.id.sendMessage).performClick();
        Intent started = shadowOf(send).getNextStartedActivity();
        TaskerEditSendMessage message = Robolectric.buildActivity(TaskerEditSendMessage.class, started).setup().get();
        ((EditText) message.findViewById(R.id.message)).setText("Hi");
        message.findViewById(R.id.addMessage).performClick();
        ((EditText) ((android.view.ViewGroup) message.findViewById(R.id.linearLayoutMessage)).getChildAt(1)).setText("there");
        ((EditText) message.findViewById(R.id.contacts)).setText("4915100000001");
        ((CheckBox) message.findViewById(R.id.blueTicks)).setChecked(true);
        ((CheckBox) message.findViewById(R.id.manualRestart)).setChecked(true);
        message.findViewById(R.id.setSendMessageTasker).performClick();
        // Robolectric does not deliver the child's result to ActionEditActivity by itself, so
        // receiveResult hands it over.
        shadowOf(send).receiveResult(started, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
        Bundle bundle = result(send);
        assertEquals("send_message Hi%!!!%there 4915100000001 1 1", value(bundle, "STRING") + " " + value(bundle, "STRING_SEND_MESSAGE") + " "
                + value(bundle, "STRING_NUMBER") + " " + value(bundle, "STRING_NO_DUPLICATE_OFF") + " " + value(bundle, "STRING_MULTIPLE_ANSWERS"));

        // Reopened with the saved bundle, the message screen shows the saved action.
        ActionEditActivity reopened = Robolectric.buildActivity(ActionEditActivity.class, new Intent(edit).putExtra(BUNDLE, bundle)).setup().get();
        // Given the saved bundle, the message screen opens filled with the saved fields.
        reopened.findViewById(R.id.sendMessage).performClick();
        message = Robolectric.buildActivity(TaskerEditSendMessage.class, shadowOf(reopened).getNextStartedActivity()).setup().get();
        assertEquals("Hi there 4915100000001 true true", ((EditText) message.findViewById(R.id.message)).getText() + " "
                + ((EditText) ((android.view.ViewGroup) message.findViewById(R.id.linearLayoutMessage)).getChildAt(1)).getText() + " "
                + ((EditText) message.findViewById(R.id.contacts)).getText() + " " + ((CheckBox) message.findViewById(R.id.blueTicks)).isChecked()
                + " " + ((CheckBox) message.findViewById(R.id.manualRestart)).isChecked());

        // A rule: disable, and edit through TaskerEditRule.
        ActionEditActivity disable = Robolectric.buildActivity(ActionEditActivity.class, edit).setup().get();
        rules(disable).performItemClick(rules(disable).getChildAt(0), 0, 0);
        // Item 1 of the rule's dialog is disable.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("rule_disable " + id, value(result(disable), "STRING") + " " + value(result(disable), "STRING_RULE_ID"));

        ActionEditActivity editRule = Robolectric.buildActivity(ActionEditActivity.class, edit).setup().get();
        rules(editRule).performItemClick(rules(editRule).getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        started = shadowOf(editRule).getNextStartedActivity();
        TaskerEditRule ruleScreen = Robolectric.buildActivity(TaskerEditRule.class, started).setup().get();
        // TaskerEditRule opens filled from the stored rule, here with its number 49.
        assertEquals("49", ((EditText) ruleScreen.findViewById(R.id.number)).getText().toString());
        ((EditText) ruleScreen.findViewById(R.id.answer)).setText("new answer");
        ruleScreen.findViewById(R.id.addResponse2).performClick();
        ViewGroup responses = ruleScreen.findViewById(R.id.linearLayoutResponses2);
        ((EditText) responses.getChildAt(responses.getChildCount() - 1)).setText("two\nlines");
        ruleScreen.findViewById(R.id.editEntry).performClick();
        shadowOf(editRule).receiveResult(started, shadowOf(ruleScreen).getResultCode(), shadowOf(ruleScreen).getResultIntent());
        bundle = result(editRule);
        assertEquals("rule_edit " + id + " hello new answer%!!!%two%!%lines 49 all", value(bundle, "STRING") + " " + value(bundle, "STRING_RULE_ID") + " "
                + value(bundle, "STRING_RECEIVED_MESSAGE") + " " + value(bundle, "STRING_SEND_MESSAGE") + " " + value(bundle, "STRING_NUMBER") + " " + value(bundle, "STRING_MULTIPLE_ANSWERS"));
    }

    /**
     * Sends FIRE_SETTING as the host does, and idles so the receiver has acted before the checks.
     */
    private void fire(Bundle bundle) {
        context.sendBroadcast(new Intent(LOCALE + "action.FIRE_SETTING").putExtra(BUNDLE, bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every broadcast so far with the given action, each as its extras' string form.
     */
    private List<String> sent(String action) {
        List<String> extras = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                extras.add(String.valueOf(intent.getExtras()));
        }
        return extras;
    }

    /**
     * Returns the disabled flag and answer of the rule with that ID, or null if there is none.
     * Column 0 holds the ID.
     */
    private String disabled(String id) {
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        Cursor all = rules.getAllRules();
        String state = null;
        for (; !all.isAfterLast(); all.moveToNext()) {
            if (all.getString(0).equals(id))
                state = all.getString(all.getColumnIndex("disabled")) + " " + all.getString(all.getColumnIndex("sendMessage"));
        }
        all.close();
        rules.close();
        return state;
    }

    /**
     * pause creates the paused file and broadcasts updateui with paused=true, and unpause deletes
     * the file. createBundle takes the action, a rule ID and the 16 insertRule fields in order. So
     * rule_disable and rule_enable pass only the ID, and rule_edit replaces the answer with
     * "changed". send_message writes one outgoing msgstore row per answer for each number, turning
     * %!% into a line break.
     */
    @Test
    public void firedActionsPauseChangeRulesAndSendMessages() throws Exception {
        fire(TaskerBundles.createBundle(context, "pause"));
        assertTrue(context.getFileStreamPath("paused").exists());
        assertEquals("[Bundle[{paused=true}]]", sent("syvovex.wachatbot.updateui").toString());
        fire(TaskerBundles.createBundle(context, "unpause"));
        assertFalse(context.getFileStreamPath("paused").exists());

        String id = RuleDatabaseAdapterTest.addRule(context, "hello", "0", "", "", "c");
        fire(TaskerBundles.createBundle(context, "rule_disable", id, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
        assertEquals("1 answer to hello", disabled(id));
        // Disabling a rule broadcasts updateuirules once, the action Rules reloads on.
        assertEquals(1, sent("syvovex.wachatbot.updateuirules").size());
        fire(TaskerBundles.createBundle(context, "rule_enable", id, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
        assertEquals("0 answer to hello", disabled(id));
        fire(TaskerBundles.createBundle(context, "rule_edit", id, "hello", "changed", "", "0", "", "c", "all", "0", "", "", "", "", "", "", "", "0"));
        assertEquals("0 changed", disabled(id));

        // A bundle of another app's version is not valid, and does nothing.
        Bundle foreign = TaskerBundles.createBundle(context, "pause");
        // Without INT_VERSION_CODE the bundle fails validation, and the pause is not carried out.
        foreign.remove("syvovex.wachatbot.extra.INT_VERSION_CODE");
        fire(foreign);
        assertFalse(context.getFileStreamPath("paused").exists());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("packageWhatsapp", AutoReplyTest.PACKAGE).commit();
        SQLiteDatabase msgstore = AutoReplyTest.createMsgstore();
        // "+49 151 00000003" reaches msgstore as 4915100000003, without the plus and spaces. The
        // first "1" sits in the answer-mode slot and the last in no_duplicate_off.
        fire(TaskerBundles.createBundle(context, "send_message", null, null, "first%!!!%second%!%line", "4915100000001, +49 151 00000003", null, null, null, "1",
                null, null, null, null, null, null, null, null, "1"));
        Cursor rows = msgstore.rawQuery("SELECT key_remote_jid, data FROM messages WHERE key_from_me = 1 ORDER BY _id", null);
        List<String> written = new ArrayList<>();
        while (rows.moveToNext())
            written.add(rows.getString(0) + ":" + rows.getString(1));
        rows.close();
        assertEquals("[4915100000001@s.whatsapp.net:first, 4915100000001@s.whatsapp.net:second\nline, 4915100000003@s.whatsapp.net:first, 4915100000003@s.whatsapp.net:second\nline]", written.toString());
        // Rows get _id 1 to 4 in write order. Each chat_list row therefore points to the last
        // message of its chat, 2 and 4, and its last-read pointer has the same value.
        Cursor chats = msgstore.rawQuery("SELECT key_remote_jid, message_table_id, last_read_message_table_id FROM chat_list ORDER BY key_remote_jid", null);
        assertTrue(chats.moveToFirst());
        assertEquals("4915100000001@s.whatsapp.net 2 2", chats.getString(0) + " " + chats.getInt(1) + " " + chats.getInt(2));
        assertTrue(chats.moveToNext());
        assertEquals("4915100000003@s.whatsapp.net 4 4", chats.getString(0) + " " + chats.getInt(1) + " " + chats.getInt(2));
        chats.close();
        msgstore.close();
    }
}
