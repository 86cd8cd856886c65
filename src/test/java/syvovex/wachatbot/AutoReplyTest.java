/*
 * Robolectric tests that drive the auto-reply path end to end. setUp points the packageWhatsapp
 * preference at PACKAGE and builds a fresh msgstore.db where the app looks for it. A test inserts
 * incoming rows into that database, posts a WhatsApp notification to NotificationReceiver and
 * advances the main looper past the answer delay. It then checks the outgoing rows (key_from_me =
 * 1), the preferences and the broadcasts that were sent. tearDown deletes the database, so no test
 * sees another's messages; rules are stored through RuleDatabaseAdapterTest.store.
 */
package syvovex.wachatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

    /**
     * Written into packageWhatsapp, so the app's path /data/data/PACKAGE/databases leads to this
     * test database; the notifications are posted under it too.
     */
    static final String PACKAGE = "com.whatsapp.wachatbottest";
    static final String CHAT = "4915100000001@s.whatsapp.net";
    static final String GROUP = "120363000000001@g.us";
    static final String MEMBER = "4915100000002@s.whatsapp.net";

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private NotificationReceiver receiver;

    /** Creates WhatsApp's msgstore.db from the stand-in schema where the app looks for it. */
    static SQLiteDatabase createMsgstore() throws Exception {
        File directory = new File("/data/data/" + PACKAGE + "/databases");
        directory.mkdirs();
        // Any database left over from an earlier run is removed first, so each test starts from
        // the schema alone.
        new File(directory, "msgstore.db").delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(directory, "msgstore.db"), null);
        String schema = new String(Files.readAllBytes(Paths.get("stubs/whatsapp/msgstore.sql")), StandardCharsets.UTF_8);
        // The (?m) flag makes ^ and $ match at each line, so every "--" comment line is dropped.
        // The text is then split on ";", which means no statement in the schema may contain a
        // semicolon inside it.
        for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
            if (!statement.trim().isEmpty())
                database.execSQL(statement);
        }
        return database;
    }

    /**
     * Files go first because File.delete only removes empty directories; after that the databases
     * directory and then its parent are removed.
     */
    static void deleteMsgstore() {
        File directory = new File("/data/data/" + PACKAGE + "/databases");
        File[] files = directory.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        directory.delete();
        directory.getParentFile().delete();
    }

    static String rule(String trigger, String answer, String multiple, String time, String noDuplicateOff) {
        // The number and ignored contacts are empty, so any chat qualifies. Contains "0" asks for
        // an exact match. Recipients "cg" lets findMatchingRule's instr find both "c" and "g", so
        // chats and groups are answered. All day fields are empty.
        return RuleDatabaseAdapterTest.store(RuntimeEnvironment.getApplication(), trigger, answer, "", "0", "", "cg", multiple, time, "", "", "", "", "", "", "", noDuplicateOff);
    }

    private SQLiteDatabase msgstore;

    @Before
    public void setUp() throws Exception {
        // commit, not apply, so that the value is on disk before the service is created and reads
        // it.
        preferences.edit().putString("packageWhatsapp", PACKAGE).commit();
        msgstore = createMsgstore();
        receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
    }

    @After
    public void tearDown() {
        msgstore.close();
        deleteMsgstore();
    }

    private long message(String jid, String text, String participant) {
        // An incoming row: key_from_me 0, with remote_resource holding the sender in a group and
        // null in a one-to-one chat.
        msgstore.execSQL("INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, data, timestamp, media_wa_type, media_size, remote_resource, participant_hash, recipient_count)"
                + " VALUES (?, 0, 'K', 0, ?, 0, '0', 0, ?, '', 3)", new Object[]{jid, text, participant});
        // The new row's id is the largest _id, because no other writer touches this database
        // during a test.
        Cursor cursor = msgstore.rawQuery("SELECT max(_id) FROM messages", null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    private void notification(long waitMillis) {
        postNotification(receiver, waitMillis);
    }

    /** WhatsApp posts a notification, and the main looper runs past the answer delay. */
    static void postNotification(NotificationReceiver receiver, long waitMillis) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication()).setContentText("new message").build();
        receiver.onNotificationPosted(new StatusBarNotification(PACKAGE, PACKAGE, 1, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));
        // idleFor runs every main-looper task due within waitMillis, which includes the delayed
        // answer; 1500 ms lies beyond the default delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
    }

    private List<String> answers(String jid) {
        // Ordering by _id returns the answers in the order they were written.
        Cursor cursor = msgstore.rawQuery("SELECT data FROM messages WHERE key_from_me = 1 AND key_remote_jid = ? ORDER BY _id", new String[]{jid});
        List<String> answers = new ArrayList<>();
        while (cursor.moveToNext())
            answers.add(cursor.getString(0));
        cursor.close();
        return answers;
    }

    /** One message from CHAT, one notification, and what was answered to it. */
    private List<String> answerTo(String text) {
        // Counting first lets the method return only the answers this one message caused.
        int before = answers(CHAT).size();
        message(CHAT, text, null);
        notification(1500);
        List<String> all = answers(CHAT);
        return all.subList(before, all.size());
    }

    @Test
    public void answersUnreadMessagesOfChatsAndGroupsOnceThroughTheNotificationListener() {
        // A sticky battery broadcast with level 80 of 100, from which %battery% expands to 80.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        String hello = rule("hello", "Hi %number%, you said '%message%' at %time% on %date1% (%date2%)%!%battery %battery%", "all", "0", "0");
        // "team" matches "Team" because the message is lower-cased before matching; "%!!!%" splits
        // the answer into two messages.
        rule("team", "Hello %number%%!!!%second", "all", "0", "0");
        message(CHAT, "Hello", null);
        long last = message(GROUP, "Team", MEMBER);

        notification(1500);

        Calendar now = Calendar.getInstance();
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        Date today = new Date();
        assertEquals("[Hi +4915100000001, you said 'Hello' at " + time + " on " + new SimpleDateFormat("dd.MM.yyyy").format(today)
                + " (" + new SimpleDateFormat("MM/dd/yyyy").format(today) + ")\nbattery 80]", answers(CHAT).toString());
        // In a group, %number% expands to the member who wrote, not to the group.
        assertEquals("[Hello +4915100000002, second]", answers(GROUP).toString());
        Cursor chat = msgstore.rawQuery("SELECT message_table_id FROM chat_list WHERE key_remote_jid = ?", new String[]{GROUP});
        assertTrue(chat.moveToFirst());
        // The chat answer and the two group answers are the three rows written after the last
        // incoming one, so the group's message_table_id is last + 3.
        assertEquals(last + 3, chat.getLong(0));
        chat.close();
        // The highest incoming id is stored, which is why a later notification skips these
        // messages.
        assertEquals(last, preferences.getInt("lastReceivedMessageId", 0));
        // Two answered messages count 2, although three answer rows were written.
        assertEquals(2, preferences.getInt("answerCount", 0));

        // The plugins and Tasker/Locale hear of each message.
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        Intent plugin = null;
        Intent locale = null;
        // Only the first broadcast of each action is kept, which belongs to the first message,
        // "Hello". The Locale intent is copied before its extras are read.
        for (Intent intent : broadcasts) {
            if ("syvovex.wachatbotplugins.RUN".equals(intent.getAction()) && plugin == null)
                plugin = intent;
            if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(intent.getAction()) && locale == null)
                locale = new Intent(intent);
        }
        assertEquals("Hello", plugin.getStringExtra("message"));
        assertEquals("4915100000001", plugin.getStringExtra("number"));
        assertEquals(hello, plugin.getStringExtra("rule_id"));
        assertEquals("1", plugin.getStringExtra("bot_replied"));
        // The REQUEST_QUERY pass-through data carries the message, the group member and the reply
        // text with its placeholders unexpanded.
        Bundle passedOn = HostChecker.ExtrasReader.read(locale);
        assertEquals("Team", passedOn.getString("message"));
        assertEquals("4915100000002", passedOn.getString("group_participant"));
        assertEquals("Hello %number%%!!!%second", passedOn.getString("reply"));

        // A second notification answers nothing again.
        notification(1500);
        // The chat still has its single answer, and the count stays at 2.
        assertEquals(1, answers(CHAT).size());
        assertEquals(2, preferences.getInt("answerCount", 0));
    }

    @Test
    public void aSpecificRuleWinsOverAllAndWelcomeAndDisabledRulesKeepTheirPlace() {
        // The "*" rule gets the lowest id but is still sorted last by findMatchingRule.
        rule("*", "any", "all", "0", "0");
        rule("%welcome_message%", "welcome", "all", "0", "0");
        String price = rule("price", "10 euro%!!!%12 euro", "order", "0", "0");
        String off = rule("off", "never", "all", "0", "0");
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        // setDisabled returns a cursor that must be closed like the others.
        rules.setDisabled(off, true).close();
        rules.close();

        // Only "*" and the welcome rule match a first contact. The welcome rule sorts before "*",
        // so it answers.
        assertEquals("[welcome]", answerTo("first message").toString());
        assertEquals("[10 euro]", answerTo("price").toString());
        // The rule that answered is the one the plugins hear of, and it keeps its own place.
        Intent plugin = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents())
            if ("syvovex.wachatbotplugins.RUN".equals(intent.getAction()))
                plugin = intent;
        assertEquals(price, plugin.getStringExtra("rule_id"));
        // The preference keyed by chat and rule id holds how far the "order" answer has advanced:
        // 1 after the first block.
        assertEquals(1, preferences.getInt(CHAT + "_" + price, 0));
        // Both the welcome rule and "*" match nothing more than "*" here: the chat is no longer
        // new, and "price" still sorts ahead of "*".
        assertEquals("[12 euro]", answerTo("price").toString());
        assertEquals("[any]", answerTo("something else").toString());
        // The disabled "off" rule is skipped, so "*" answers.
        assertEquals("[any]", answerTo("off").toString());
    }

    @Test
    public void answerModesPickTheBlocksOverRepeatedMessages() {
        String[] modes = {"all", "order", "order_cycle", "order_repeat", "random"};
        // For the four messages: "all" sends every block each time; "order" sends one block per
        // message and nothing after the third; "order_cycle" starts over with 1; "order_repeat"
        // keeps sending 3. "random" has no fixed list and is checked one block at a time.
        String[] expected = {"[[1, 2, 3], [1, 2, 3], [1, 2, 3], [1, 2, 3]]", "[[1], [2], [3], []]", "[[1], [2], [3], [1]]", "[[1], [2], [3], [3]]", null};
        for (int m = 0; m < modes.length; m++) {
            // Each rule's trigger is its mode name, matched exactly, so "order" does not answer
            // "order_cycle" even though the rules from earlier loops stay stored.
            String id = rule(modes[m], "1%!!!%2%!!!%3", modes[m], "0", "0");
            List<List<String>> sent = new ArrayList<>();
            for (int i = 0; i < 4; i++)
                sent.add(answerTo(modes[m]));
            if (expected[m] != null) {
                assertEquals(modes[m], expected[m], sent.toString());
            } else {
                for (List<String> answer : sent)
                    assertTrue(sent.toString(), answer.size() == 1 && "123".contains(answer.get(0)));
            }
            if (modes[m].startsWith("order"))
                assertTrue(preferences.contains(CHAT + "_" + id));
        }
    }

    @Test
    public void weekdayTimesLimitWhenARuleAnswers() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Picks hours that exclude the current one: at 9 o'clock the window is 13-23, at 15
        // o'clock it is 1-11.
        String never = hour < 12 ? "13-23" : "1-11";
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        // time "1" switches on the weekday windows, and "0-23.59" on each day covers the whole
        // day.
        rules.insertRule("open", "we are open", "", "0", "", "cg", "all", "1", "0-23.59", "0-23.59", "0-23.59", "0-23.59", "0-23.59", "0-23.59", "0-23.59", "0").close();
        rules.insertRule("closed", "we are closed", "", "0", "", "cg", "all", "1", never, never, never, never, never, never, never, "0").close();
        rules.close();

        assertEquals("[we are open]", answerTo("open").toString());
        assertEquals("[]", answerTo("closed").toString());
    }

    @Test
    public void settingsChooseWhoIsAnsweredAndHow() {
        rule("hello", "hi", "all", "0", "0");
        // Only the listed contacts are answered, and CHAT is not listed.
        preferences.edit().putString("settingsSpecificContacts", "4915199999999").commit();
        assertEquals("[]", answerTo("hello").toString());
        // CHAT is listed now but also ignored, and the ignore still holds it back.
        preferences.edit().putString("settingsSpecificContacts", "4915100000001, 4915199999999").putString("settingsIgnoredContacts", "4915100000001").commit();
        assertEquals("[]", answerTo("hello").toString());

        // The sender takes himself off the ignored contacts, and back on.
        preferences.edit().putString("removeIgnoredKeyword", "Start").putString("addIgnoredKeyword", "Stop").commit();
        // The keyword matches regardless of case: "Start" is set and "start" is sent. It takes
        // CHAT off the ignored contacts.
        answerTo("start");
        assertEquals("[hi]", answerTo("hello").toString());
        answerTo("stop");
        assertTrue(preferences.getString("settingsIgnoredContacts", "").contains("4915100000001"));
        assertEquals("[]", answerTo("hello").toString());
        // CHAT is taken off again so that it is answered in the part below.
        answerTo("start");

        // No duplicate answers, unless the rule allows them; answered chats marked read.
        preferences.edit().putBoolean("noDuplicateAnswers", true).putBoolean("sendBlueTicks", true).commit();
        assertEquals("[hi]", answerTo("hello").toString());
        // With noDuplicateAnswers on, the second "hello" is not answered again.
        assertEquals("[]", answerTo("hello").toString());
        // noDuplicateOff "1" exempts this rule, so "hi" is sent even though the same text went out
        // before.
        rule("again", "hi", "all", "0", "1");
        long id = message(CHAT, "again", null);
        notification(1500);
        assertEquals("hi", answers(CHAT).get(answers(CHAT).size() - 1));
        Cursor chat = msgstore.rawQuery("SELECT last_read_message_table_id FROM chat_list WHERE key_remote_jid = ?", new String[]{CHAT});
        chat.moveToFirst();
        // sendBlueTicks marks the chat read up to the incoming message that was answered.
        assertEquals(id, chat.getLong(0));
        chat.close();
    }

    @Test
    public void theAnswerDelayAndThePausedFileHoldAnswersBack() throws Exception {
        rule("hello", "hi", "all", "0", "1");
        preferences.edit().putInt("answerDelay", 5).commit();
        message(CHAT, "hello", null);
        // With answerDelay 5, nothing is written after 4000 ms, and the answer is there after 6000
        // ms in total.
        notification(4000);
        assertEquals("[]", answers(CHAT).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("[hi]", answers(CHAT).toString());

        preferences.edit().putInt("answerDelay", 0).commit();
        // An empty "paused" file in the app's files directory is enough to stop answers.
        context.openFileOutput("paused", 0).close();
        assertEquals("[]", answerTo("hello").toString());
    }

    @Test
    public void locationPlaceholdersNeedThePermission() {
        rule("where", "http://maps.google.com/maps?q=%lat%,%lon%", "all", "0", "1");
        // Without the location permission, both placeholders expand to a fixed notice.
        assertEquals("[http://maps.google.com/maps?q=Location_Permissions_Needed,Location_Permissions_Needed]", answerTo("where").toString());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        message(CHAT, "where", null);
        notification(1500);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        // The answer waits for a location fix; after the simulated fix, the looper runs it and the
        // last answer carries its coordinates.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> all = answers(CHAT);
        assertEquals("http://maps.google.com/maps?q=48.5,2.25", all.get(all.size() - 1));
    }

    @Test
    public void aRootCommandWithMoreOutputThanAPipeHoldsReturnsAllOfIt() throws Exception {
        final String[] output = new String[1];
        // Runs sh rather than su through RootShell. The thread is a daemon and the join times out
        // after 20 s, so a hung command fails the test without keeping the JVM alive.
        Thread command = new Thread(() -> output[0] = new RootShell().runCommand(new String[]{"sh", "-c", "echo err >&2; head -c 100000 /dev/zero | tr '\\0' x"}));
        command.setDaemon(true);
        command.start();
        command.join(20000);
        assertTrue("still running", output[0] != null);
        // A newline, "err" and a newline make 5 characters ahead of the 100000 x's, giving 100005.
        assertEquals(100005, output[0].length());
        assertTrue(output[0].startsWith("\nerr\nxxx"));
    }
}
