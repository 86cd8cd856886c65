/*
 * Reads incoming chat messages from another app's SQLite database, matches each against stored
 * reply rules, and writes reply rows back into that database after a configured delay. A caller
 * creates an instance, which takes a wake lock, then calls open() and getUnreadMessages();
 * closeAfterDelay() releases the database and wake lock once every delayed reply and restart can
 * have run. For each message, getUnreadMessages filters the sender by contact preferences and
 * picks a rule by day and time. It checks for duplicate replies, then posts a Runnable on the main
 * looper that inserts the reply rows and updates chat_list. Every message is also broadcast to
 * plugin apps and to a Locale/Tasker host, and the batch ends by scheduling a force-stop and
 * service restart of the target app through su. The fields noReplySent, answerDelay,
 * longestAnswerDelay, latitude and longitude are shared between the loop, the posted Runnables and
 * the location callbacks.
 */
package syvovex.wachatbot;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import syvovex.wachatbot.ui.EditActivity;

/**
 * Each instance serves one batch: the constructor acquires the wake lock, and closeAfterDelay is
 * the one place that releases it. Fields such as noReplySent, messageTimestamp and the coordinates
 * are overwritten by each message and each delayed Runnable, so their values depend on which
 * callback ran last.
 */
public class WhatsAppAutoReply
{
    //Plugin data
    protected static final Intent localeQueryIntent =
            new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                    .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                        EditActivity.class.getName());

    //Messages
    int lastMessageId;
    /**
     * Set to the current time in milliseconds just before each reply row is built, and written
     * into both the timestamp and received_timestamp columns of that row.
     */
    long messageTimestamp;
    int randomKey;
    /**
     * Alphabet for the 30-character key_id of each inserted reply row, produced by randomString.
     */
    char[] hexChars = "ABCDEF0123456789".toCharArray();
    /**
     * Holds the current message only within one loop iteration; it is lowercased and has its
     * single quotes doubled before it feeds the rule text.
     */
    String messageText;
    /**
     * Shared by every delayed Runnable and location callback of the batch to pick one block index
     * when a rule uses the "random" mode.
     */
    Random random = new Random();
    //true while no reply text was sent
    Boolean noReplySent = false;
    //Seeded random
    Random seededRandom=new Random(20);
    /**
     * Used for preferences, system services, toasts, location requests and broadcasts; the delayed
     * Runnables also use it after getUnreadMessages has returned.
     */
    private final Context context;
    /**
     * Built with the database directory of the configured package; open() and closeAfterDelay()
     * work through it.
     */
    private ChatDatabaseHelper dbHelper;
    /**
     * Stays null until open() runs, so getUnreadMessages and every reply Runnable need open() to
     * have been called first.
     */
    private SQLiteDatabase database;
    //last known location
    private double latitude = 0;
    /**
     * Both coordinates are written by the location callback and read by the same callback's
     * placeholder step; a value of 0 for both is treated as "no location" and triggers a toast.
     */
    private double longitude = 0;
    //wake lock held until the database is closed again
    private PowerManager.WakeLock wakeLock;
    /**
     * Milliseconds, overwritten for each replied message from the group or direct-chat setting;
     * its value is read when the Runnable is posted, so later overwrites do not change an already
     * scheduled reply.
     */
    int answerDelay = 0;
    //longest answer delay of the batch: the restart and the close wait for every reply
    int longestAnswerDelay = 0;
    //Package name of whatsapp
    String whatsappPackage;
    //Firebase analytics
    private FirebaseAnalytics analytics;



    //Constructor
    public WhatsAppAutoReply(Context context) {
        // Kept because the reply Runnables and location callbacks need it long after the
        // constructor returns.
        this.context = context;

        //get settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

        //check users whatsapp type
        whatsappPackage = settings.getString("packageWhatsapp",  "com.whatsapp");
        // Example: with the default "com.whatsapp" the helper gets
        // "/data/data/com.whatsapp/databases/"; changing the "packageWhatsapp" preference points
        // both the database and the su force-stop/restart commands at another package.
        dbHelper = new ChatDatabaseHelper(this.context, "/data/data/"+ whatsappPackage+"/databases/");

        //wake lock to make sure the device is still on
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the main-looper Runnables wait out their
        // delays with the screen off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AnswerDelay");
        // Acquired without a timeout; the only release in this class is inside closeAfterDelay, so
        // an instance that never reaches that call keeps the CPU awake.
        wakeLock.acquire();

        //analytics
        analytics = FirebaseAnalytics.getInstance(this.context);
    }


    //Generate random string from chars, used as key id of sent messages
    public static String randomString(char[] chars, int length) {
        // A new SecureRandom is made on each call; chars must not be empty, because nextInt(0)
        // throws IllegalArgumentException.
        Random random = new SecureRandom();
        // A length of 0 yields an empty string; a negative length throws
        // NegativeArraySizeException here.
        char[] result = new char[length];
        for (int i = 0; i < result.length; i++) {
            // picks a random index out of character set > random character
            int randomCharIndex = random.nextInt(chars.length);
            // Each position is drawn independently and uniformly, so with the 16-character
            // hexChars and length 30 every character is one of 16, chosen with probability 1/16.
            result[i] = chars[randomCharIndex];
        }
        // Called once per inserted reply row, so every row gets its own key_id.
        return new String(result);
    }


    //Open database or show exceptions
    public WhatsAppAutoReply open() {
        // Only SQLException is caught; it is logged and rethrown, so a failed open reaches the
        // caller and database stays null.
        try {
            // openDatabase comes first and is followed right away by close(), so the connection
            // used later is the one getReadableDatabase returns afterwards.
            dbHelper.openDatabase();
            dbHelper.close();
            // Every later query and every INSERT/UPDATE in this class runs through this one
            // connection.
            database = dbHelper.getReadableDatabase();
        } catch(SQLException mSQLException) {
            Log.e("TestAdapter", "open >>"+ mSQLException.toString());
            throw mSQLException;
        }
        // Returning this allows a chain such as new
        // WhatsAppAutoReply(ctx).open().getUnreadMessages().
        return this;
    }


    //close the database again after the answer delay
    public void closeAfterDelay(){
        // Posts to the main looper, the same queue the reply Runnables and the restart Runnable
        // use, so the close is ordered by delay against them.
        final Handler handler = new Handler(Looper.getMainLooper());
        // longestAnswerDelay is read at the moment of posting, so this call belongs after
        // getUnreadMessages has scheduled all replies; calling it earlier waits only the base 60
        // seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Closing the helper ends the connection that the delayed reply Runnables query
                // and write through.
                dbHelper.close();
                // Releases the wake lock taken in the constructor; a second call on the same
                // instance would release an already released lock.
                wakeLock.release();
            }
        }, 60000 + longestAnswerDelay);
    }


    //get unread messages
    public Cursor getUnreadMessages()  {
        //get settings/find last id
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Default 0 means no message has been handled yet, so the query below considers every
        // incoming row past the read marker.
        lastMessageId = settings.getInt("lastReceivedMessageId", 0);


        // Only SQLException is caught here and rethrown after logging; per-message errors are
        // caught by the inner try inside the loop.
        try {


            //get all unread messages
            final String SQL_QUERY = "SELECT * FROM messages WHERE (_id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) OR (SELECT COUNT(last_read_message_table_id) FROM chat_list) = 0) AND _id > " + lastMessageId + " AND key_from_me = 0 AND media_wa_type IS NOT 8 ORDER BY _id";
            // Selects incoming rows (key_from_me = 0) that lie past the highest
            // last_read_message_table_id in chat_list, or every row when that column holds no
            // values. Rows must also be newer than lastMessageId and not of media type 8, and they
            // come ordered by _id.
            Cursor cursor = database.rawQuery(SQL_QUERY, null);
            if(cursor != null) {
                // Steps onto the first row; the loop below calls moveToFirst again anyway, so this
                // only prepares the cursor.
                cursor.moveToNext();
            }
            //get all columns
            int message_column = cursor.getColumnIndex("data");
            // Indices are resolved once for the whole loop; a missing column yields -1, and
            // reading with it throws inside the per-message try.
            int id_column = cursor.getColumnIndex("_id");
            int groupHash_column = cursor.getColumnIndex("participant_hash");
            int recipientCount_column = cursor.getColumnIndex("recipient_count");
            int media_caption = cursor.getColumnIndex("media_caption");
            int remote_resource_column = cursor.getColumnIndex("remote_resource");

            // Reset at the start of each iteration and read both by the "save the last reply" step
            // and by the plugin broadcast.
            Boolean messageIsBeingReplied = false;
            //whether a reply was scheduled for any message
            Boolean messageWasScheduled = false;


            //load rules
            RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(context);
            // The rule adapter stays open for the whole loop and is closed once after it.
            ruleDatabaseAdapter.open();

            //loop through all unread messages
            cursor.moveToFirst();
            // For an empty result isAfterLast is already true, so no message is handled, no
            // restart is scheduled, and only the newest-id step below runs.
            while (cursor.isAfterLast() == false) {
                //define values
                noReplySent = false;

                // Any exception for one message is logged and reported, and the loop moves on to
                // the next row, so one bad row does not stop the batch.
                try {
                    messageIsBeingReplied = false;
                    // reply and rule_ID stay empty unless a rule fires; both are still sent to the
                    // plugins.
                    String reply = "";
                    String rule_ID = "";
                    // Re-read on each iteration because a reply to an earlier row stores that
                    // row's id under this key. Example: after replying to id 100, the next row's
                    // queries use _id > 100.
                    lastMessageId = settings.getInt("lastReceivedMessageId", 0);

                    //get message text
                    messageText = cursor.getString(message_column);

                    //if it doesnt have text then look for caption
                    if (messageText == null || messageText.isEmpty() || messageText.equalsIgnoreCase("null") || messageText.equals("")){
                        // A message with no text falls back to its media caption; the literal
                        // string "null" counts as empty.
                        messageText = cursor.getString(media_caption);
                        if (messageText == null || messageText.isEmpty() || messageText.equalsIgnoreCase("null") || messageText.equals("")){
                            // When neither text nor caption exists the message continues as an
                            // empty string, so an empty-text rule or a wildcard can still match
                            // it.
                            messageText ="";
                        }
                    }

                    //remove invisible null characters
                    messageText = messageText.replaceAll("\0","");

                    //get lowercase messages for rule matching
                    String messageTextLowerCaseForTrigger = messageText.toLowerCase().trim();

                    //Get id / hash
                    String messageIdUnread = cursor.getString(id_column);
                    // The participant hash and recipient count are copied into group reply rows so
                    // the inserted row carries the same values as the incoming one.
                    String groupHash = cursor.getString(groupHash_column);
                    String recipientCount = cursor.getString(recipientCount_column);
                    // remote_resource is used below as the participant's address in group chats.
                    String participant_number_string = cursor.getString(remote_resource_column);


                    //keep the original text for the message placeholder and the plugins since we overwrite messageText
                    String originalMessageText = messageText;

                    //get lowercase messages for rule matching
                    messageText = messageText.toLowerCase();

                    //escape single quotes for the database
                    messageText = messageText.replaceAll("'", "''");

                    //workaround newline in database
                    String messageTextForRules = messageText.trim().replaceAll("\\r?\\n|\\r", "%!%");

                    // Unlike the rule text, this keeps the original case and newlines and only
                    // doubles single quotes, because it is spliced into an SQL string literal for
                    // %message%. Example: "It's me" becomes "It''s me", while the rule text is
                    // "it''s me".
                    String messageTextTemp = originalMessageText.replaceAll("'", "''");

                    //output for debugging
                    Log.e("Unread message", messageText);


                    //get the chat jid of the sender
                    final String SQL_QUERY1 = "SELECT key_remote_jid FROM messages WHERE (_id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) OR (SELECT COUNT(last_read_message_table_id) FROM chat_list) = 0) AND _id > " + lastMessageId + " AND key_from_me = 0 AND _id = '" + messageIdUnread + "' AND media_wa_type IS NOT 8 ORDER BY _id";
                    // Repeats the main filter restricted to this _id to fetch the chat address; if
                    // no row comes back, getString throws and the per-message catch skips this
                    // message.
                    Cursor cursor1 = database.rawQuery(SQL_QUERY1, null);
                    if(cursor1 != null) {
                        cursor1.moveToNext();
                    }
                    // The chat address: direct chats end in "@s.whatsapp.net" and group chats in
                    // "@g.us".
                    String url = cursor1.getString(0);
                    // Closed right away since only the address was needed.
                    if (cursor1 != null)
                        cursor1.close();
                    //get preferences (because we need to check for words and group contacts etc.)
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    //group chats end with @g.us, direct chats with @s.whatsapp.net
                    String settingsSpecificContacts = prefs.getString("settingsSpecificContacts",  "");
                    // Both lists are comma-separated strings matched with contains, so a stored
                    // number also matches any longer number that contains it.
                    String settingsIgnoredContacts = prefs.getString("settingsIgnoredContacts",  "");
                    // For a group address the suffix is not removed, so "number" keeps "@g.us",
                    // and its "g" is how the code below tells a group from a direct chat.
                    String number = url.replaceAll("@s.whatsapp.net","");
                    //participant number in groups, a dummy number otherwise
                    String numberToCompareToSettings = "9999999999999";

                    if (number.contains("g"))
                        numberToCompareToSettings = participant_number_string.replaceAll("@s.whatsapp.net","");

                    //only handle direct and group chats
                    if ((url.contains("@s.whatsapp.net") || url.contains("@g.us"))) {
                        //check for add/remove ignoredContact keyword
                        if (messageTextLowerCaseForTrigger.equals(prefs.getString("removeIgnoredKeyword", "").toLowerCase()) && !number.contains("g") && prefs.getString("removeIgnoredKeyword", "").length() > 0) {
                            //remove the sender from the ignored contacts
                            settingsIgnoredContacts = settingsIgnoredContacts.replaceAll(number,"");

                            //and save
                            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // The sender's number is removed from the list as a regular
                            // expression, which strips every occurrence, and the ", " separators
                            // around it remain. This runs before the ignore check, so the same
                            // message then goes on to rule matching.
                            editor.putString("settingsIgnoredContacts", settingsIgnoredContacts);
                            // apply() writes asynchronously; the local settingsIgnoredContacts
                            // already holds the new value for the check that follows.
                            editor.apply();
                        }

                        // Skips the message if a non-empty specific list contains neither the
                        // sender nor the group participant, or if either appears in the ignored
                        // list. Example: with specific list "4912, 4913", a direct message from
                        // 4914 is skipped. Skipped messages still reach the plugin broadcast.
                        if ((!settingsSpecificContacts.contains(number) && settingsSpecificContacts.length()>=1 && !settingsSpecificContacts.contains(numberToCompareToSettings)) || settingsIgnoredContacts.contains(number) || settingsIgnoredContacts.contains(numberToCompareToSettings)) {
                            //skip contacts that are not in the specific list or are ignored


                        }else {
                            //Check for add ignoredContact
                            if (messageTextLowerCaseForTrigger.equals(prefs.getString("addIgnoredKeyword", "").toLowerCase()) && !number.contains("g") && prefs.getString("addIgnoredKeyword", "").length() > 0) {
                                // The first entry is stored bare and later ones are appended after
                                // ", ". Example: "" becomes "4912", then "4912, 4913". The keyword
                                // message itself still goes on to rule matching.
                                if (settingsIgnoredContacts.length()<1)
                                    settingsIgnoredContacts = settingsIgnoredContacts + number;
                                else
                                    settingsIgnoredContacts = settingsIgnoredContacts + ", " + number;
                                //and save
                                Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                // Only the list changes; the keyword message is matched against
                                // rules like any other.
                                editor.putString("settingsIgnoredContacts", settingsIgnoredContacts);
                                editor.apply();
                            }

                            //count the earlier text messages in this chat
                            String SQL_QUERY4 = "SELECT COUNT(*) FROM messages WHERE key_remote_jid = '"+url+"' AND _id < "+messageIdUnread +" AND media_size = 0 AND media_wa_type IS NOT 8";
                            // Counts earlier rows of this chat in both directions with media_size
                            // 0 and not of type 8; a count of 0 marks the sender as a first
                            // contact for welcome rules.
                            Cursor cursor2 = database.rawQuery(SQL_QUERY4, null);
                            if(cursor2 != null) {
                                cursor2.moveToNext();
                            }
                            //check if first contact with that person
                            Boolean firstcontact = false;
                            // If the count cannot be read, firstcontact stays false and
                            // welcome-only rules do not match this message.
                            try {
                                String s = cursor2.getString(0);
                                Log.e("WelcomeMessage", "Count: "+s);
                                if (s.equals("0"))
                                    firstcontact = true;
                            }catch (Exception e){
                                Log.e("WelcomeMessage", "Count failed");
                            }
                            // Closed whether or not the count could be read.
                            cursor2.close();

                            //Get rules
                            Cursor cursorRules = ruleDatabaseAdapter.findMatchingRule(messageTextForRules, url, firstcontact, numberToCompareToSettings);
                            //no matching rule
                            if(cursorRules.getCount() < 1){
                                //forget the last reply to this contact
                                Editor editor =         PreferenceManager.getDefaultSharedPreferences(context).edit();
                                // Clearing the stored last reply for this sender means the
                                // duplicate check treats the next reply, even an identical one, as
                                // new.
                                editor.putString(number,"");
                                // commit() writes synchronously, so the cleared value is stored
                                // before the next message is handled.
                                editor.commit();

                            } else {
                                //rule ID, used to store the answer position per chat and rule
                                rule_ID = cursorRules.getString(cursorRules.getColumnIndex("ID"));



                                // These defaults are used only if no rule passes the time check,
                                // and in that case nothing is sent.
                                String multiple = "0";
                                String sendMessage = "";
                                String time = "";
                                int sendMessage_column = cursorRules.getColumnIndex("sendMessage");
                                int receivedMessage_column = cursorRules.getColumnIndex("receivedMessage");
                                int multiple_column = cursorRules.getColumnIndex("multiple");
                                int time_column = cursorRules.getColumnIndex("time");
                                int mo_column = cursorRules.getColumnIndex("mo");
                                int tu_column = cursorRules.getColumnIndex("tu");
                                int we_column = cursorRules.getColumnIndex("we");
                                int th_column = cursorRules.getColumnIndex("th");
                                int fr_column = cursorRules.getColumnIndex("fr");
                                int sa_column = cursorRules.getColumnIndex("sa");
                                int su_column = cursorRules.getColumnIndex("su");
                                // Read from the row the rules cursor is positioned on before
                                // moveToFirst; the value "1" lets a reply through even when the
                                // duplicate check blocks it.
                                String noDuplicateValue = cursorRules.getString(cursorRules.getColumnIndex("no_duplicate_off"));


                                //get day
                                Calendar c = Calendar.getInstance();
                                // The weekday selects which of the seven day columns holds today's
                                // time ranges.
                                int dayofweek = c.get(Calendar.DAY_OF_WEEK);
                                //get time
                                Calendar timeNow = Calendar.getInstance();
                                // The received-text pattern of the chosen rule; "*" marks a
                                // wildcard rule and is reported to analytics as "all".
                                String recieved = "";

                                //Initialize values
                                Boolean foundMatchingMessage = false;
                                Boolean foundMatchingMessageAny = false;
                                // Set together with foundMatchingMessageAny and tested after the
                                // loop to decide whether to reply at all.
                                Boolean foundMatchingMessageDayTime = false;
                                Boolean timeok = false;


                                // Restarts the rules cursor at its first row, since getString
                                // above may have read from another position.
                                cursorRules.moveToFirst();
                                //then loop through matching rules but now also check for day and time restrictions
                                while (cursorRules.isAfterLast() == false) {
                                    // Reset for each rule so that one rule's time window cannot
                                    // enable the next rule.
                                    timeok = false;
                                    //check time
                                    if (cursorRules.getString(time_column).equals("1")) {
                                        //get days
                                        try {
                                            // Every weekday has a case, so time always gets
                                            // today's column when the rule is time-restricted.
                                            switch (dayofweek) {
                                                case Calendar.SUNDAY:
                                                    time = cursorRules.getString(su_column);
                                                    break;

                                                case Calendar.MONDAY:
                                                    time = cursorRules.getString(mo_column);
                                                    break;

                                                case Calendar.TUESDAY:
                                                    time = cursorRules.getString(tu_column);
                                                    break;

                                                case Calendar.WEDNESDAY:
                                                    time = cursorRules.getString(we_column);
                                                    break;

                                                case Calendar.THURSDAY:
                                                    time = cursorRules.getString(th_column);
                                                    break;

                                                case Calendar.FRIDAY:
                                                    time = cursorRules.getString(fr_column);
                                                    break;

                                                case Calendar.SATURDAY:
                                                    time = cursorRules.getString(sa_column);
                                                    break;
                                            }

                                            // The day column holds comma-separated ranges of the
                                            // form "H.M-H.M" or "H-H". Example: "8.30-12,14-18"
                                            // gives the windows 08:30–12:00 and 14:00–18:00.
                                            String[] intervalOfExecution = time.split(",");
                                            // A value without any "-" contains no range, so timeok
                                            // stays false and the rule is skipped on that day.
                                            if (time.contains("-")) {
                                                for (int n = 0; n < intervalOfExecution.length; n++) {
                                                    if (intervalOfExecution[n].contains("-")) {

                                                        // Pieces without a "-" are skipped; a piece like
                                                        // "9-" splits into one part and is also skipped.
                                                        String[] origDate = intervalOfExecution[n].split("-");

                                                        if (origDate.length > 1) {
                                                            // The dot is escaped because split takes a regular
                                                            // expression. Example: "8.30" splits into ["8",
                                                            // "30"].
                                                            String[] startTime = origDate[0].split("\\.");
                                                            String[] endTime = origDate[1].split("\\.");

                                                            if (startTime.length > 0 && endTime.length > 0) {
                                                                //get start time
                                                                Calendar dateStart = Calendar.getInstance();
                                                                // Only the hour and minute are set, so seconds and
                                                                // milliseconds come from the current time and the
                                                                // window lies on today's date.
                                                                dateStart.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime[0]));

                                                                // A missing minute means the full hour. Example:
                                                                // "12" gives 12:00.
                                                                if (startTime.length > 1)
                                                                    dateStart.set(Calendar.MINUTE, Integer.valueOf(startTime[1]));
                                                                else
                                                                    dateStart.set(Calendar.MINUTE, 0);

                                                                Calendar dateEnd = Calendar.getInstance();
                                                                // Both ends lie on today's date, so a range whose
                                                                // end is earlier than its start matches no time of
                                                                // day.
                                                                dateEnd.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endTime[0]));

                                                                if (endTime.length > 1)
                                                                    dateEnd.set(Calendar.MINUTE, Integer.valueOf(endTime[1]));
                                                                else
                                                                    dateEnd.set(Calendar.MINUTE, 0);

                                                                // Both comparisons are strict, and one matching
                                                                // range is enough. Example: at 10:15 with "8.30-12",
                                                                // 10:15 is after 08:30 and before 12:00, so the rule
                                                                // is usable.
                                                                if (timeNow.after(dateStart) && timeNow.before(dateEnd))
                                                                    timeok = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A non-numeric hour or minute throws here; timeok
                                            // keeps whatever an earlier range had set, otherwise
                                            // false.
                                            Log.e("time", "failed");
                                        }
                                    }else{
                                        // A rule without a time restriction is usable at any time.
                                        timeok = true;
                                    }

                                    //take the first matching rule, but let a specific rule replace a wildcard ("*") one
                                    if ((!cursorRules.getString(receivedMessage_column).equals("*") && !foundMatchingMessage) || foundMatchingMessageAny == false) {
                                        //if time and days are ok
                                        if (timeok) {
                                            // Selection trace: with rules ordered ["*", "hi"], "*"
                                            // is taken first and then replaced by "hi", because a
                                            // specific rule may replace a wildcard once. With
                                            // ["hi", "*"] or ["hi", "hello"], the first specific
                                            // rule is kept, since both branches of the condition
                                            // above are then false.
                                            foundMatchingMessageAny = true;
                                            foundMatchingMessageDayTime = true;
                                            // Values from the last accepted rule overwrite earlier
                                            // ones, so the rule chosen by the condition above is
                                            // the one whose answer is sent.
                                            sendMessage = cursorRules.getString(sendMessage_column);
                                            multiple = cursorRules.getString(multiple_column);
                                            recieved = cursorRules.getString(receivedMessage_column);

                                            // Once a non-wildcard rule is taken, later rules no
                                            // longer pass the condition.
                                            if (!cursorRules.getString(receivedMessage_column).equals("*"))
                                                foundMatchingMessage = true;
                                        }
                                    }
                                    cursorRules.moveToNext();
                                }

                                //Check if there has been any rules/rules triggered
                                if (foundMatchingMessageDayTime) {
                                    // Reached only if some rule passed its time check; otherwise
                                    // nothing is scheduled for this message.
                                    Log.e("Answer", sendMessage);

                                    //id of this message, checked again before sending
                                    final String SQL_QUERY5 = "SELECT _id FROM messages WHERE (_id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) OR (SELECT COUNT(last_read_message_table_id) FROM chat_list) = 0) AND _id > " + lastMessageId + " AND key_from_me = 0 AND _id = '" + messageIdUnread + "' AND media_wa_type IS NOT 8 ORDER BY _id";
                                    // Fetches this message's id again with the unread filter; its
                                    // integer value is compared against the read marker when the
                                    // delayed reply runs.
                                    Cursor cursor5 = database.rawQuery(SQL_QUERY5, null);
                                    if(cursor5 != null) {
                                        cursor5.moveToNext();
                                    }
                                    // If the row no longer passes the filter, getInt throws and
                                    // the per-message catch skips the reply.
                                    final int lastMessageIdFinal = cursor5.getInt(0);
                                    // The id is held in a final variable so the Runnable can
                                    // capture it after the cursor is closed.
                                    cursor5.close();


                                    //check if pause file exists
                                    File file = context.getFileStreamPath("paused");

                                    // A file named "paused" in the app's private files directory
                                    // also blocks the reply at the check below; dontAnswer covers
                                    // only duplicate suppression.
                                    boolean dontAnswer = false;

                                    //Check for duplicates
                                    if(prefs.getBoolean("noDuplicateAnswers", false))
                                    {
                                        // The last reply text sent to this sender, stored under
                                        // the bare number; it is empty after a message that
                                        // matched no rule.
                                        String lastAnswer = prefs.getString(number,  "");
                                        //get the time since the dont reply time expires
                                        long lengthNoReplyDuration = prefs.getLong(number+"UntilTime", 0);

                                        //check if the time has already expired (and if we even want people to be blocked by the dont reply function)
                                        if(!lastAnswer.equals(sendMessage) || (lengthNoReplyDuration<System.currentTimeMillis() && (prefs.getInt("noDuplicateAnswersSec", 0)!=0))) {
                                            // Answer if the text differs from the last one, or if
                                            // the blocking period has ended and
                                            // noDuplicateAnswersSec is not 0. Example: 60 seconds,
                                            // "Hello" sent at T; another "Hello" at T+30 s is
                                            // blocked, at T+90 s it is allowed. With 0 seconds the
                                            // same text is blocked until the stored reply is
                                            // cleared.
                                            dontAnswer = false;
                                        } else {
                                            // Only blocks when the same text would be repeated
                                            // within the window, or at all when the window setting
                                            // is 0.
                                            dontAnswer = true;
                                        }
                                    }

                                    //answer unless it's a duplicate (the rule may allow duplicates) or the bot is paused
                                    if ((dontAnswer == false || noDuplicateValue.equals("1")) && !file.exists()) {
                                        //get answer duration (time to wait from last message to send message)
                                        if (url.contains("g"))
                                            answerDelay = settings.getInt("answerDelayGroups", 0) * 1000;//retrieve in seconds but turn into milliseconds
                                        else
                                            answerDelay = settings.getInt("answerDelay", 0) * 1000;//retrieve in seconds but turn into milliseconds

                                        // Set as soon as a reply is scheduled, before the Runnable
                                        // has decided whether it will actually write anything.
                                        messageIsBeingReplied = true;

                                        // These final copies exist because the anonymous Runnable
                                        // can only capture final locals; each scheduled reply
                                        // keeps its own values while the loop reuses the
                                        // originals.
                                        final String url2 = url;
                                        final String sendMessage2 = sendMessage;
                                        final String recipientCount2 = recipientCount;
                                        final String messageTextTemp2 = messageTextTemp;
                                        final String participant_number_string_final = participant_number_string;
                                        final String groupHash_final = groupHash;
                                        final String multiple_final = multiple;
                                        final String rule_ID_final = rule_ID;
                                        final String messageIdUnread_final = messageIdUnread;
                                        final String received_final = recieved;

                                        //wait answer duration
                                        final Handler handler1 = new Handler(Looper.getMainLooper());
                                        // Runs on the main looper after answerDelay + 500 ms, so
                                        // every query and write inside it happens on the main
                                        // thread and relies on the connection still being open.
                                        handler1.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //only send if the message wasn't read in the meantime

                                                final String SQL_QUERY6;

                                                // Takes the highest last_read_message_table_id among
                                                // group chats (address containing "g") or direct
                                                // chats (address containing "s."), matching the type
                                                // of this message's chat.
                                                if(url2.contains("g"))
                                                    SQL_QUERY6 = "SELECT last_read_message_table_id FROM chat_list WHERE key_remote_jid LIKE '%g%' ORDER BY last_read_message_table_id DESC LIMIT 1";
                                                else
                                                    SQL_QUERY6 = "SELECT last_read_message_table_id FROM chat_list WHERE key_remote_jid LIKE '%s.%' ORDER BY last_read_message_table_id DESC LIMIT 1";

                                                //get last id dialog
                                                Cursor cursor6 = database.rawQuery(SQL_QUERY6, null);
                                                if(cursor6 != null) {
                                                    cursor6.moveToNext();
                                                }

                                                //last read message id of the latest opened chat
                                                int lastDialogId = 0;
                                                // If no chat row matches, lastDialogId stays 0 and
                                                // the reply proceeds.
                                                try {
                                                    // An unreadable value also leaves 0, since the
                                                    // exception is swallowed.
                                                    lastDialogId = cursor6.getInt(0);
                                                } catch (Exception e) {}
                                                // Closed before any write so the read cursor does
                                                // not stay open while rows are inserted.
                                                if (cursor6 != null)
                                                    cursor6.close();

                                                // Replies only if the message is still newer than
                                                // the highest read marker of its chat type. Example:
                                                // message 120 with a marker of 125 means the user
                                                // has already read that far, so nothing is sent or
                                                // logged.
                                                if (lastMessageIdFinal > lastDialogId) {
                                                    //escape single quotes for the database
                                                    final String sendMessageQuoted = sendMessage2.replaceAll("'", "''");

                                                    //split message into different text blocks
                                                    final String[] sendMessagesArray = sendMessageQuoted.split("%!!!%");

                                                    //get random number from 0-count of messages
                                                    int randomNumberMultiple = random.nextInt(sendMessagesArray.length);

                                                    //location placeholders need the current location
                                                    if ((sendMessageQuoted.contains("%lon%") || sendMessageQuoted.contains("%lat%")) &&
                                                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                        // Used only when a location placeholder appears and
                                                        // fine-location permission is granted; the whole
                                                        // selection, write and restart then happen later in
                                                        // the callback, not in this Runnable.
                                                        LocationFinder.requestLocation(context,  new LocationFinder.LocationCallback() {
                                                            @Override
                                                            public void onLocationFound(LocationFinder.Coordinates coordinates) {
                                                                // Any failure inside the callback, including a query
                                                                // error, ends up in this catch and is logged as a
                                                                // timeout.
                                                                try {
                                                                    Log.d("Location", "my location is " + coordinates.latitude + "  " + coordinates.longitude);

                                                                    // Stored in the shared fields, which the placeholder
                                                                    // replacement below reads.
                                                                    latitude = coordinates.latitude;
                                                                    // Stays 0 until a location is found, which the toast
                                                                    // check below relies on.
                                                                    longitude = coordinates.longitude;


                                                                    //try to find the last answer so we know where to continue
                                                                    int answerNumber = PreferenceManager.getDefaultSharedPreferences(context).getInt(url2 + "_" + rule_ID_final, 0);

                                                                    //split message into different text blocks
                                                                    final String[] sendMessagesArray = sendMessageQuoted.split("%!!!%");

                                                                    //get random number from 0-count of messages
                                                                    int randomNumberMultiple = random.nextInt(sendMessagesArray.length);

                                                                    //check in which block we are now (for restarting), make sure it is not bigger than array
                                                                    if (multiple_final.equals("order_cycle") && answerNumber + 1 > sendMessagesArray.length)
                                                                        answerNumber = 0;


                                                                    //define if a message has been sent. the texts are sent in order, so in between blocks might be missing if first and last are sent. this boolean lets us know if we already sent the first messages so that the last ones will be skipped
                                                                    Boolean multipleAlreadySent = false;

                                                                    //stays true if no block gets sent
                                                                    noReplySent = true;

                                                                    // Block choice, traced for "A%!!!%B%!!!%C" (3
                                                                    // blocks). "all" sends A, B and C. "random" sends
                                                                    // one block. "order" sends the block at the stored
                                                                    // index and then increments it, so after C nothing
                                                                    // matches. "order_cycle" goes 0, 1, 2, 0.
                                                                    // "order_repeat" advances and then stays on C.
                                                                    for (int i = 0; i < sendMessagesArray.length; i++) {
                                                                        //pick the text block(s) to send depending on the multiple answer mode
                                                                        if ((multiple_final.equals("all") || (randomNumberMultiple == i && multiple_final.equals("random")) || (answerNumber == i && (multiple_final.equals("order") || multiple_final.equals("order_cycle"))) || ((answerNumber == i || i == sendMessagesArray.length - 1) && multiple_final.equals("order_repeat"))) && multipleAlreadySent == false) {
                                                                            //a block is sent
                                                                            noReplySent = false;

                                                                            //get editor
                                                                            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                                                                            //in case order or cycle mode only send one, so count up by one
                                                                            if (multiple_final.equals("order")) {
                                                                                // Plain "order" has no cap: after the last block the
                                                                                // index grows beyond the array, and later messages
                                                                                // for this chat and rule send nothing.
                                                                                answerNumber = answerNumber + 1;
                                                                                // The position is stored per chat and rule under the
                                                                                // key "<chat address>_<rule id>", so every chat
                                                                                // advances independently.
                                                                                editor.putInt(url2 + "_" + rule_ID_final, answerNumber);
                                                                                // Stops the loop from sending a second block in the
                                                                                // same reply; "all" and "random" never set it.
                                                                                multipleAlreadySent = true;
                                                                            }

                                                                            //in case order or cycle mode only send one, so count up by one, but if rule count size is reached then reset to 0
                                                                            if (multiple_final.equals("order_cycle")) {
                                                                                //order cycle
                                                                                if (answerNumber + 1 >= sendMessagesArray.length)
                                                                                    answerNumber = 0;
                                                                                else
                                                                                    answerNumber = answerNumber + 1;
                                                                                // Example with 3 blocks: stored 2 means C is sent
                                                                                // and 0 is saved, so the next reply starts again at
                                                                                // A.
                                                                                editor.putInt(url2 + "_" + rule_ID_final, answerNumber);
                                                                                multipleAlreadySent = true;
                                                                            }

                                                                            //in case of order repeat only send one, so count up by one, but stay at the last block once it is reached
                                                                            if (multiple_final.equals("order_repeat")) {
                                                                                // Example with 3 blocks: after sending C the index
                                                                                // stays 2, so every later reply is C.
                                                                                if (answerNumber + 1 >= sendMessagesArray.length)
                                                                                    answerNumber = sendMessagesArray.length - 1;
                                                                                else
                                                                                    answerNumber = answerNumber + 1;
                                                                                // The pre-check that resets an oversized index
                                                                                // applies only to "order_cycle"; this mode caps
                                                                                // itself here.
                                                                                editor.putInt(url2 + "_" + rule_ID_final, answerNumber);
                                                                                // In "order_repeat" the last block also matches
                                                                                // through i == length - 1, so this flag keeps it
                                                                                // from being sent together with the current block.
                                                                                multipleAlreadySent = true;
                                                                            }
                                                                            //save changes to preferences
                                                                            editor.apply();

                                                                            //timestamp of the sent message
                                                                            messageTimestamp = System.currentTimeMillis();

                                                                            randomKey = seededRandom.nextInt();

                                                                            //replace time placeholder
                                                                            if (sendMessagesArray[i].contains("%time%")) {
                                                                                // Zero-padded 24-hour time. Example: 9:05 becomes
                                                                                // "09:05".
                                                                                Calendar c1 = Calendar.getInstance();
                                                                                // replaceAll treats the replacement as a pattern
                                                                                // string too, but "HH:mm" contains no "$" or "\", so
                                                                                // it is inserted as is.
                                                                                sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%time%", String.format("%02d", c1.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c1.get(Calendar.MINUTE)));
                                                                            }
                                                                            //replace date placeholders
                                                                            if (sendMessagesArray[i].contains("%date1%")) {
                                                                                // %date1% is day.month.year, e.g. "07.03.2024"-style
                                                                                // dd.MM.yyyy.
                                                                                Calendar cal = new GregorianCalendar();
                                                                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                                                                                sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%date1%", sdf.format(cal.getTime()));
                                                                            }

                                                                            if (sendMessagesArray[i].contains("%date2%")) {
                                                                                Calendar cal = new GregorianCalendar();
                                                                                // %date2% uses month/day/year order.
                                                                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                                                                                sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%date2%", sdf.format(cal.getTime()));
                                                                            }

                                                                            //fix newline for db
                                                                            sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%!%", "\n");

                                                                            //Replace battery level
                                                                            sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%battery%", Integer.toString(Math.round(getBatteryLevel())));

                                                                            //replace number placeholder
                                                                            if (!url2.contains("g"))
                                                                                sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%number%", "+" + url2.replaceAll("@s.whatsapp.net", ""));
                                                                            else
                                                                                sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%number%", "+" + participant_number_string_final.replaceAll("@s.whatsapp.net", ""));

                                                                            //replace location placeholders
                                                                            sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%lon%", Double.toString(longitude));
                                                                            // Coordinates are inserted with Double.toString, so
                                                                            // a value such as 52.5 appears as "52.5".
                                                                            sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%lat%", Double.toString(latitude));

                                                                            // Both coordinates at 0 means the callback never
                                                                            // stored a fix; the row is still written, with zeros
                                                                            // in place of the location.
                                                                            if (latitude == 0 && longitude == 0) {
                                                                                // The toast runs in the callback's thread context,
                                                                                // which needs a looper; the reply Runnable posts
                                                                                // from the main looper.
                                                                                Toast.makeText(context, "WAChatBot: Couldn't get location. Missing permission?", Toast.LENGTH_LONG).show();
                                                                            }

                                                                            //replace message string with users message
                                                                            String SQL_QUERY5;
                                                                            // Group replies carry the incoming message's
                                                                            // recipient count and participant hash; direct
                                                                            // replies write 0 and omit participant_hash.
                                                                            if (url2.contains("g")) {
                                                                                // %message% is replaced with plain replace, not
                                                                                // replaceAll, so "$" or "\" in the user's message
                                                                                // are copied literally.
                                                                                sendMessagesArray[i] = sendMessagesArray[i].replace("%message%", messageTextTemp2);
                                                                                // Writes an outgoing row: key_from_me 1, a fresh
                                                                                // 30-character key_id, status 0, and timestamp and
                                                                                // received_timestamp set to messageTimestamp. The
                                                                                // send and receipt timestamps are -1. The block text
                                                                                // already has its quotes doubled.
                                                                                SQL_QUERY5 = "INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, MEDIA_URL, media_mime_type, media_wa_type, MEDIA_SIZE, media_name , latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, media_hash, recipient_count, media_duration, origin, participant_hash)VALUES ('" + url2 + "', 1,'" + randomString(hexChars, 30) + "', 0,0, '" + sendMessagesArray[i] + "'," + messageTimestamp + ",'','', '0', 0,'', 0.0,0.0,'',''," + messageTimestamp + ", -1, -1, -1,0 ,''," + recipientCount2 + ",0,0,'" + groupHash_final + "'); \"";
                                                                            } else {
                                                                                sendMessagesArray[i] = sendMessagesArray[i].replace("%message%", messageTextTemp2);
                                                                                // Same row as for groups, minus participant_hash and
                                                                                // with recipient_count 0.
                                                                                SQL_QUERY5 = "INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, MEDIA_URL, media_mime_type, media_wa_type, MEDIA_SIZE, media_name , latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, media_hash, recipient_count, media_duration, origin)VALUES ('" + url2 + "', 1,'" + randomString(hexChars, 30) + "', 0,0, '" + sendMessagesArray[i] + "'," + messageTimestamp + ",'','', '0', 0,'', 0.0,0.0,'',''," + messageTimestamp + ", -1, -1, -1,0 ,'',0,0,0); \"";
                                                                            }
                                                                            //creates the actual entry in the db
                                                                            Cursor cursor2 = database.rawQuery(SQL_QUERY5, null);
                                                                            // rawQuery only prepares the statement; stepping the
                                                                            // cursor is what executes the INSERT, so this
                                                                            // moveToNext is needed for the row to be written.
                                                                            if(cursor2 != null) {
                                                                                cursor2.moveToNext();
                                                                            }

                                                                            // Adds a chat_list row for this address only if none
                                                                            // exists, so a reply to a new contact also has a
                                                                            // chat entry.
                                                                            final String SQL_QUERY6 = "insert into chat_list (key_remote_jid) select '" + url2 + "' where not exists (select 1 from chat_list where key_remote_jid='" + url2 + "');\"";

                                                                            // As with the INSERT, the statement runs when the
                                                                            // cursor is stepped below.
                                                                            Cursor cursor3 = database.rawQuery(SQL_QUERY6, null);
                                                                            if(cursor3 != null) {
                                                                                cursor3.moveToNext();
                                                                            }

                                                                            // Points the chat at the highest _id in messages,
                                                                            // which is the row just inserted when nothing else
                                                                            // wrote in between.
                                                                            final String SQL_QUERY7 = "update chat_list set message_table_id = (select max(messages._id) from messages) where chat_list.key_remote_jid='" + url2 + "';\"";
                                                                            Cursor cursor4 = database.rawQuery(SQL_QUERY7, null);
                                                                            if(cursor4 != null) {
                                                                                cursor4.moveToNext();
                                                                            }


                                                                            // All three cursors are closed only after every
                                                                            // statement has run.
                                                                            if (cursor2 != null)
                                                                                cursor2.close();
                                                                            if (cursor3 != null)
                                                                                cursor3.close();
                                                                            if (cursor4 != null)
                                                                                cursor4.close();
                                                                        }
                                                                    }


                                                                    //Update WhatsApp to get the messages
                                                                    String[] killWhatsapp = {"su", "-c", "am force-stop " + whatsappPackage};
                                                                    // The location path restarts the app itself, since
                                                                    // its rows are written at an unknown time, possibly
                                                                    // after the batch-level restart below has already
                                                                    // run.
                                                                    RootShell rootShell = new RootShell();
                                                                    rootShell.runCommand(killWhatsapp);


                                                                    //Update WhatsApp to get the messages
                                                                    String[] startService = {"su", "-c", "am startservice -n " + whatsappPackage + "/.messaging.MessageService"};
                                                                    // The command strings are built from
                                                                    // whatsappPackage, so the package preference also
                                                                    // decides which app is stopped and restarted.
                                                                    rootShell.runCommand(startService);
                                                                } catch (Exception e) {
                                                                    //timed out or no permissions
                                                                    Log.e("Location", "Timed out?");
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        //try to find the last answer so we know where to continue
                                                        int answerNumber = PreferenceManager.getDefaultSharedPreferences(context).getInt(url2 + "_" + rule_ID_final, 0);

                                                        //check in which block we are now (for restarting), make sure it is not bigger than array
                                                        if (multiple_final.equals("order_cycle") && answerNumber + 1 > sendMessagesArray.length)
                                                            answerNumber = 0;


                                                        //define if a message has been sent. the texts are sent in order, so in between blocks might be missing if first and last are sent. this boolean lets us know if we already sent the first messages so that the last ones will be skipped
                                                        Boolean multipleAlreadySent = false;

                                                        //stays true if no block gets sent
                                                        noReplySent = true;

                                                        // This branch covers both a missing permission and
                                                        // messages without location placeholders; for the
                                                        // latter the replacements below change nothing.
                                                        for (int i = 0; i < sendMessagesArray.length; i++) {
                                                            //no location without permission
                                                            sendMessagesArray[i] = sendMessagesArray[i].replace("%lon%", "Location_Permissions_Needed");
                                                            // Applied to every block before selection, so a
                                                            // chosen block never keeps a raw location
                                                            // placeholder.
                                                            sendMessagesArray[i] = sendMessagesArray[i].replace("%lat%", "Location_Permissions_Needed");

                                                            //pick the text block(s) to send depending on the multiple answer mode
                                                            if ((multiple_final.equals("all") || (randomNumberMultiple == i && multiple_final.equals("random")) || (answerNumber == i && (multiple_final.equals("order") || multiple_final.equals("order_cycle"))) || ((answerNumber == i || i == sendMessagesArray.length - 1) && multiple_final.equals("order_repeat"))) && multipleAlreadySent == false) {
                                                                //a block is sent
                                                                noReplySent = false;
                                                                //get editor
                                                                Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                                                                //in case order or cycle mode only send one, so count up by one
                                                                if (multiple_final.equals("order")) {
                                                                    // Same unbounded counter as in the location
                                                                    // callback: after the last block, "order" sends
                                                                    // nothing for this chat and rule.
                                                                    answerNumber = answerNumber + 1;
                                                                    // Same per-chat, per-rule key as the location path,
                                                                    // so both paths share one stored position.
                                                                    editor.putInt(url2 + "_" + rule_ID_final, answerNumber);
                                                                    // Prevents a second block in this reply for the
                                                                    // single-block modes.
                                                                    multipleAlreadySent = true;
                                                                }

                                                                //in case order or cycle mode only send one, so count up by one, but if rule count size is reached then reset to 0
                                                                if (multiple_final.equals("order_cycle")) {
                                                                    //order cycle
                                                                    if (answerNumber + 1 >= sendMessagesArray.length)
                                                                        answerNumber = 0;
                                                                    else
                                                                        answerNumber = answerNumber + 1;
                                                                    // Example with 2 blocks: stored 1 sends the second
                                                                    // block and saves 0.
                                                                    editor.putInt(url2 + "_" + rule_ID_final, answerNumber);
                                                                    multipleAlreadySent = true;
                                                                }

                                                                //in case of order repeat only send one, so count up by one, but stay at the last block once it is reached
                                                                if (multiple_final.equals("order_repeat")) {
                                                                    // Caps at the last index, so once reached the last
                                                                    // block is repeated on every later reply.
                                                                    if (answerNumber + 1 >= sendMessagesArray.length)
                                                                        answerNumber = sendMessagesArray.length - 1;
                                                                    else
                                                                        answerNumber = answerNumber + 1;
                                                                    // Saved with apply(), so the write is asynchronous
                                                                    // but visible to later reads in this process.
                                                                    editor.putInt(url2 + "_" + rule_ID_final, answerNumber);
                                                                    // Needed because the last block also satisfies i ==
                                                                    // length - 1 in "order_repeat".
                                                                    multipleAlreadySent = true;
                                                                }
                                                                //save changes to preferences
                                                                editor.apply();

                                                                //timestamp of the sent message
                                                                messageTimestamp = System.currentTimeMillis();

                                                                randomKey = seededRandom.nextInt();

                                                                //replace time placeholder
                                                                if (sendMessagesArray[i].contains("%time%")) {
                                                                    // Zero-padded hour and minute at sending time, not
                                                                    // at receiving time.
                                                                    Calendar c1 = Calendar.getInstance();
                                                                    sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%time%", String.format("%02d", c1.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c1.get(Calendar.MINUTE)));
                                                                }
                                                                //replace date placeholders
                                                                if (sendMessagesArray[i].contains("%date1%")) {
                                                                    // Formatted with the default locale and time zone.
                                                                    Calendar cal = new GregorianCalendar();
                                                                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                                                                    sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%date1%", sdf.format(cal.getTime()));
                                                                }

                                                                if (sendMessagesArray[i].contains("%date2%")) {
                                                                    Calendar cal = new GregorianCalendar();
                                                                    // US-style month/day/year order for %date2%.
                                                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                                                                    sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%date2%", sdf.format(cal.getTime()));
                                                                }

                                                                //fix newline for db
                                                                sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%!%", "\n");

                                                                //Replace battery level
                                                                sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%battery%", Integer.toString(Math.round(getBatteryLevel())));


                                                                //replace number placeholder
                                                                if (!url2.contains("g"))
                                                                    sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%number%", "+" + url2.replaceAll("@s.whatsapp.net", ""));
                                                                else
                                                                    sendMessagesArray[i] = sendMessagesArray[i].replaceAll("%number%", "+" + participant_number_string_final.replaceAll("@s.whatsapp.net", ""));


                                                                //replace message string with users message
                                                                String SQL_QUERY5;
                                                                // The group check uses the chat address, as in the
                                                                // location path.
                                                                if (url2.contains("g")) {
                                                                    sendMessagesArray[i] = sendMessagesArray[i].replace("%message%", messageTextTemp2);
                                                                    // Same outgoing group row as the location path; the
                                                                    // block text already has its quotes doubled.
                                                                    SQL_QUERY5 = "INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, MEDIA_URL, media_mime_type, media_wa_type, MEDIA_SIZE, media_name , latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, media_hash, recipient_count, media_duration, origin, participant_hash)VALUES ('" + url2 + "', 1,'" + randomString(hexChars, 30) + "', 0,0, '" + sendMessagesArray[i] + "'," + messageTimestamp + ",'','', '0', 0,'', 0.0,0.0,'',''," + messageTimestamp + ", -1, -1, -1,0 ,''," + recipientCount2 + ",0,0,'" + groupHash_final + "'); \"";
                                                                } else {
                                                                    sendMessagesArray[i] = sendMessagesArray[i].replace("%message%", messageTextTemp2);
                                                                    // Direct-chat variant with recipient_count 0 and no
                                                                    // participant hash.
                                                                    SQL_QUERY5 = "INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, MEDIA_URL, media_mime_type, media_wa_type, MEDIA_SIZE, media_name , latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, media_hash, recipient_count, media_duration, origin)VALUES ('" + url2 + "', 1,'" + randomString(hexChars, 30) + "', 0,0, '" + sendMessagesArray[i] + "'," + messageTimestamp + ",'','', '0', 0,'', 0.0,0.0,'',''," + messageTimestamp + ", -1, -1, -1,0 ,'',0,0,0); \"";
                                                                }

                                                                //creates the actual entry in the db
                                                                Cursor cursor2 = database.rawQuery(SQL_QUERY5, null);
                                                                // Executes the INSERT; without stepping, the
                                                                // prepared statement would not run.
                                                                if(cursor2 != null) {
                                                                    cursor2.moveToNext();
                                                                }

                                                                //make sure the chat exists
                                                                final String SQL_QUERY8 = "insert into chat_list (key_remote_jid) select '" + url2 + "' where not exists (select 1 from chat_list where key_remote_jid='" + url2 + "');\"";
                                                                // Creates the chat entry only if it is missing, so
                                                                // repeated replies never add duplicate chat rows.
                                                                Cursor cursor3 = database.rawQuery(SQL_QUERY8, null);
                                                                if(cursor3 != null) {
                                                                    cursor3.moveToNext();
                                                                }

                                                                // Runs after the INSERT, so max(_id) refers to the
                                                                // new reply row unless another write came in
                                                                // between.
                                                                final String SQL_QUERY7 = "update chat_list set message_table_id = (select max(messages._id) from messages) where chat_list.key_remote_jid='" + url2 + "';\"";
                                                                Cursor cursor4 = database.rawQuery(SQL_QUERY7, null);
                                                                if(cursor4 != null) {
                                                                    cursor4.moveToNext();
                                                                }


                                                                // Closed only after all three statements have been
                                                                // stepped.
                                                                if (cursor2 != null)
                                                                    cursor2.close();
                                                                if (cursor3 != null)
                                                                    cursor3.close();
                                                                if (cursor4 != null)
                                                                    cursor4.close();
                                                            }
                                                        }
                                                    }


                                                    //mark as read if enabled and a reply was sent
                                                    Boolean blueticksActivated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sendBlueTicks", false);

                                                    // Marks the chat read only if the "sendBlueTicks"
                                                    // preference is on and noReplySent is false, i.e. a
                                                    // block was chosen in this path.
                                                    if (blueticksActivated && !noReplySent) {

                                                        // Sets this chat's read marker to the incoming
                                                        // message's id, which also makes later rule passes
                                                        // exclude it through the unread filter.
                                                        final String SQL_QUERY9 = "update chat_list set last_read_message_table_id = '" + messageIdUnread_final + "' where chat_list.key_remote_jid='" + url2 + "';\"";
                                                        // Stepping the cursor executes the UPDATE.
                                                        Cursor cursor5 = database.rawQuery(SQL_QUERY9, null);
                                                        if(cursor5 != null) {
                                                            cursor5.moveToNext();
                                                        }

                                                        if (cursor5 != null)
                                                            cursor5.close();

                                                    }


                                                    // The analytics event is logged whenever the unread
                                                    // check passed, even if the selected mode sent no
                                                    // block.
                                                    Bundle extra = new Bundle();

                                                    // Distinguishes replies from wildcard rules ("all")
                                                    // and specific rules ("custom").
                                                    if (received_final.equals("*"))
                                                        extra.putString("content_type", "all");
                                                    else
                                                        extra.putString("content_type", "custom");


                                                    // Logged from inside the delayed Runnable, so the
                                                    // count includes only replies that passed the unread
                                                    // check.
                                                    analytics.logEvent("send_reply", extra);
                                                }
                                            }
                                        }, answerDelay+500);

                                        // Enables the batch-level restart below; it is set at
                                        // scheduling time, whether or not the reply is later sent.
                                        messageWasScheduled = true;
                                        // Keeps the largest delay of the batch. Example: delays of
                                        // 5000 and 20000 ms give 20000, so the restart runs at 21
                                        // s and closeAfterDelay closes at 80 s.
                                        longestAnswerDelay = Math.max(longestAnswerDelay, answerDelay);

                                        //remember until when not to answer this contact the same again
                                        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                        // The 1000L literal keeps the multiplication in long
                                        // arithmetic. The window starts when the reply is
                                        // scheduled, not when it is sent, so it also covers the
                                        // answer delay.
                                        editor.putLong(number + "UntilTime", System.currentTimeMillis() + (settings.getInt("noDuplicateAnswersSec", 0) * 1000L));
                                        //finally commit all changes
                                        editor.commit();

                                        // The full rule answer, with all blocks and their
                                        // separators, is passed to the plugins rather than the
                                        // block actually sent.
                                        reply = sendMessage;
                                    } else {
                                        // No reply scheduled, so the plugins receive an empty
                                        // reply.
                                        reply = "";
                                    }

                                    //save the last reply
                                    if(messageIsBeingReplied) {
                                        // Integer.parseInt throws if the id is not numeric, which
                                        // the per-message catch would report.
                                        Log.e("lastAnsweredMessageId", Integer.toString(Integer.parseInt(messageIdUnread)));

                                        //count answers
                                        int answerCount = settings.getInt("answerCount", 0)+1;

                                        // Storing this id means later iterations, which re-read
                                        // the preference, query only rows after it.
                                        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                        // The batch end overwrites this value with the newest _id
                                        // in the table.
                                        editor.putInt("lastReceivedMessageId", Integer.parseInt(messageIdUnread));
                                        // Counted when the reply is scheduled, not when it is
                                        // written.
                                        editor.putInt("answerCount", answerCount);

                                        //save the last reply for the check against duplicate answers
                                        editor.putString(number, sendMessage);

                                        // commit() is synchronous, so the next iteration's read of
                                        // lastReceivedMessageId already sees this id.
                                        editor.commit();
                                    }
                                }
                            }

                            //close cursors
                            if (cursorRules != null)
                                cursorRules.close();
                        }
                    }

                    //Check for plugins
                    try {
                        //API call
                        Intent intent=new Intent();
                        // Plugins get every message that made it past the address lookup,
                        // including skipped, ignored and unanswered ones.
                        intent.setAction("syvovex.wachatbotplugins.RUN");
                        // In groups the number extra is empty and the participant's number is sent
                        // instead; in direct chats it is the reverse.
                        if (number.contains("g")){
                            intent.putExtra("number", "");
                            intent.putExtra("group_participant", participant_number_string.replaceAll("@s.whatsapp.net",""));
                        }
                        else {
                            // For direct chats "number" holds the address without
                            // "@s.whatsapp.net".
                            intent.putExtra("number", number);
                            intent.putExtra("group_participant", "");
                        }
                        // The full chat address lets plugins tell groups from direct chats without
                        // parsing the numbers.
                        intent.putExtra("url", url);
                        // The original text, not the lowercased and quote-escaped rule text.
                        intent.putExtra("message", originalMessageText);
                        intent.putExtra("id", messageIdUnread);

                        // "1" means a reply was scheduled; the delayed Runnable may still skip
                        // sending if the message was read meanwhile.
                        if(messageIsBeingReplied)
                            intent.putExtra("bot_replied", "1");
                        else
                            intent.putExtra("bot_replied", "0");

                        intent.putExtra("reply", reply);

                        // Empty unless a rule matched this message.
                        intent.putExtra("rule_id", rule_ID);
                        // Lets the broadcast reach receivers in packages that are in the stopped
                        // state.
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        // Only receivers holding the "syvovex.wachatbot.RECEIVE" permission get
                        // this broadcast.
                        context.sendBroadcast(intent, "syvovex.wachatbot.RECEIVE");


                        //Locale/Tasker condition data
                        Bundle conditionBundle=new Bundle();
                        // Carries the same values as the plugin intent, for Locale/Tasker
                        // conditions to test.
                        if (number.contains("g")){
                            conditionBundle.putString("number", "");
                            conditionBundle.putString("group_participant", participant_number_string.replaceAll("@s.whatsapp.net",""));
                        }
                        else {
                            conditionBundle.putString("number", number);
                            conditionBundle.putString("group_participant", "");
                        }
                        // The same chat address as the plugin extra.
                        conditionBundle.putString("url", url);
                        conditionBundle.putString("message", originalMessageText);
                        conditionBundle.putString("id", messageIdUnread);

                        // Same meaning as the plugin flag: a reply was scheduled.
                        if(messageIsBeingReplied)
                            conditionBundle.putString("bot_replied", "1");
                        else
                            conditionBundle.putString("bot_replied", "0");

                        conditionBundle.putString("reply", reply);

                        // Empty when no rule matched.
                        conditionBundle.putString("rule_id", rule_ID);

                        // The static query intent is shared by every instance and message, so its
                        // extras are prepared and refilled each time before sending.
                        HostChecker.ExtrasReader.prepareExtras(localeQueryIntent);
                        // Attaches this message's bundle so a condition host that re-queries can
                        // evaluate the latest message.
                        HostChecker.ExtrasReader.putExtras(localeQueryIntent, conditionBundle);
                        // REQUEST_QUERY asks a Locale-compatible host to query the condition named
                        // by EditActivity again.
                        context.sendBroadcast(localeQueryIntent);

                    }catch (Exception e){
                        // A plugin broadcast failure is reported separately and does not undo the
                        // reply already scheduled for this message.
                        FirebaseCrash.log("TestAdapter Crash 2");
                        FirebaseCrash.report(e);}

                }catch(Exception e){
                    // Catches everything from this message, including a missing chat address or a
                    // failed query; the loop continues with the next row.
                    Log.e("InvisibleCharacter", "found",e);
                    FirebaseCrash.log("TestAdapter Crash");
                    FirebaseCrash.report(e);
                }

                //move to next message
                cursor.moveToNext();

            }
            //close rules
            ruleDatabaseAdapter.close();

            //only if a reply was scheduled
            if (messageWasScheduled) {

                // Posted on the main looper after the longest answer delay plus 1000 ms, so it
                // runs after every reply Runnable of this batch.
                final Handler handler1 = new Handler(Looper.getMainLooper());
                // Decides at run time from the shared noReplySent field, i.e. the value left by
                // whichever reply Runnable wrote it last.
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Only restart when a message was sent
                        if (!noReplySent) {
                            //Update WhatsApp to get the messages

                            String[] killWhatsapp = {"su", "-c", "am force-stop " + whatsappPackage};
                            // Runs the force-stop through su via RootShell; without root the
                            // command cannot stop another app.
                            RootShell rootShell = new RootShell();
                            // The app is stopped first and its message service started afterwards,
                            // so the service starts fresh against the modified database.
                            rootShell.runCommand(killWhatsapp);


                            //Restart WhatsApp to get the messages
                            String[] startService = {"su", "-c", "am startservice -n " + whatsappPackage + "/.messaging.MessageService"};
                            // Starts the target app's MessageService component of the configured
                            // package.
                            rootShell.runCommand(startService);
                        }
                    }
                }, longestAnswerDelay + 1000);
            }

            //save the id of the newest message
            final String SQL_QUERY10 = "SELECT _id FROM messages ORDER BY _id DESC LIMIT 1";
            // Takes the highest _id in the whole table, incoming or outgoing, before any delayed
            // reply rows exist.
            Cursor cursor1 = database.rawQuery(SQL_QUERY10, null);
            if(cursor1 != null) {
                // An empty messages table leaves no row to read, and getInt below then throws.
                cursor1.moveToNext();
            }

            //log id change
            Log.e("lastReceivedMessageId", Integer.toString(cursor1.getInt(0)));

            // Overwrites the per-reply values stored during the loop with the newest id.
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The next call starts after everything currently in the table, including messages
            // skipped here, so none of them is handled twice.
            editor.putInt("lastReceivedMessageId", cursor1.getInt(0));
            // Committed synchronously before returning.
            editor.commit();

            // Only this query cursor is closed; the returned messages cursor stays open.
            if (cursor1 != null)
                cursor1.close();


            // The returned cursor is already past its last row; the caller owns it and must close
            // it.
            return cursor;
        } catch(SQLException mSQLException) {
            // Only SQLException is handled; other runtime exceptions outside the per-message try
            // reach the caller unlogged.
            Log.e("TestAdapter", "getTestData >>"+ mSQLException.toString());
            // Rethrown so the caller sees the failure; the wake lock and the connection stay as
            // they are.
            throw mSQLException;
        }
    }


    //get battery level
    public float getBatteryLevel() {
        // Any failure falls back to 50, so a %battery% placeholder still gets a number.
        try {
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // -1 is the default for a missing extra and is checked below.
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // A missing level or scale returns the fallback 50.
            if(level == -1 || scale == -1) {
                return 50.0f;
            }

            // Example: level 45 with scale 100 gives 45.0; level 180 with scale 200 gives 90.0.
            // The caller rounds this to an int.
            return ((float)level / (float)scale) * 100.0f;
        }catch(Exception e){return 50.0f;}
    }
}
