package syvovex.wachatbot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

/**
 * Sends a message for the Tasker action: writes it into WhatsApp's msgstore.db the way
 * WhatsAppAutoReply writes its answers, and restarts WhatsApp so that it sends them.
 */
public class TaskerMessageAdapter {

    /** The characters of a sent message's key id, as WhatsAppAutoReply makes them. */
    private static final char[] KEY_CHARS = "ABCDEF0123456789".toCharArray();
    private final ChatDatabaseHelper dbHelper;
    private final String whatsappPackage;
    private SQLiteDatabase database;

    public TaskerMessageAdapter(Context context) {
        whatsappPackage = PreferenceManager.getDefaultSharedPreferences(context).getString("packageWhatsapp", "com.whatsapp");
        dbHelper = new ChatDatabaseHelper(context, "/data/data/" + whatsappPackage + "/databases/");
    }

    public TaskerMessageAdapter open() {
        dbHelper.openDatabase();
        dbHelper.close();
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * numbers are comma-separated; a number becomes "<digits>@s.whatsapp.net", a value with "@" is
     * a chat id as it is. Each "%!!!%" block of the message is one message, "%!%" a line break.
     * blueTicks "1" marks the chats read; manualRestart "1" leaves the restart to the user.
     */
    public void sendMessageTasker(String message, String numbers, String blueTicks, String manualRestart) {
        for (String number : numbers.split(",")) {
            number = number.trim();
            if (number.isEmpty())
                continue;
            String url = number.contains("@") ? number : number.replaceAll("[^0-9]", "") + "@s.whatsapp.net";
            for (String block : message.split("%!!!%")) {
                long timestamp = System.currentTimeMillis();
                database.execSQL("INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, media_url, media_mime_type, media_wa_type, media_size, media_name, latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, media_hash, recipient_count, media_duration, origin)"
                                + " VALUES (?, 1, ?, 0, 0, ?, ?, '', '', '0', 0, '', 0.0, 0.0, '', '', ?, -1, -1, -1, 0, '', 0, 0, 0)",
                        new Object[]{url, WhatsAppAutoReply.randomString(KEY_CHARS, 30), block.replace("%!%", "\n"), timestamp, timestamp});
            }
            database.execSQL("INSERT INTO chat_list (key_remote_jid) SELECT ?1 WHERE NOT EXISTS (SELECT 1 FROM chat_list WHERE key_remote_jid = ?1)", new Object[]{url});
            database.execSQL("UPDATE chat_list SET message_table_id = (SELECT max(_id) FROM messages) WHERE key_remote_jid = ?", new Object[]{url});
            if ("1".equals(blueTicks))
                database.execSQL("UPDATE chat_list SET last_read_message_table_id = (SELECT max(_id) FROM messages WHERE key_remote_jid = ?1) WHERE key_remote_jid = ?1", new Object[]{url});
        }

        if (!"1".equals(manualRestart)) {
            String[] command = {"su", "-c", "am force-stop " + whatsappPackage};
            RootShell rootShell = new RootShell();
            rootShell.runCommand(command);
            command[2] = "am startservice -n " + whatsappPackage + "/.messaging.MessageService";
            rootShell.runCommand(command);
        }
    }
}
