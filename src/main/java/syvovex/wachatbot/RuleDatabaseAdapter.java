package syvovex.wachatbot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The user's rules in rules.db. Every cursor it returns stands on its first row; the cursors of
 * the changing calls are returned after the change is done, for the caller to close.
 */
public class RuleDatabaseAdapter {

    private final Context context;
    private RulesDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public RuleDatabaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * A new install gets the version-1 table, which RulesDatabaseHelper's upgrade steps then bring
     * to the current version.
     */
    public RuleDatabaseAdapter open() {
        if (!context.getDatabasePath("rules.db").exists()) {
            SQLiteDatabase newDatabase = context.openOrCreateDatabase("rules.db", Context.MODE_PRIVATE, null);
            newDatabase.execSQL("CREATE TABLE rules (ID INTEGER PRIMARY KEY AUTOINCREMENT, receivedMessage TEXT, sendMessage TEXT, number TEXT, contains TEXT)");
            newDatabase.setVersion(1);
            newDatabase.close();
        }
        dbHelper = new RulesDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    private Cursor query(String sql, String... args) {
        Cursor cursor = database.rawQuery(sql, args);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getAllRules() {
        return query("SELECT ID, receivedMessage, sendMessage, number, disabled FROM rules ORDER BY ID");
    }

    public Cursor getIgnoredContacts(String id) {
        return query("SELECT ignoredContacts FROM rules WHERE ID = ?", id);
    }

    public Cursor getContains(String id) {
        return query("SELECT contains FROM rules WHERE ID = ?", id);
    }

    public Cursor getRecipients(String id) {
        return query("SELECT recipients FROM rules WHERE ID = ?", id);
    }

    public Cursor getOptions(String id) {
        return query("SELECT multiple, time, no_duplicate_off FROM rules WHERE ID = ?", id);
    }

    public Cursor getDays(String id) {
        return query("SELECT mo, tu, we, th, fr, sa, su FROM rules WHERE ID = ?", id);
    }

    public Cursor deleteRule(String id) {
        return query("DELETE FROM rules WHERE ID = ?", id);
    }

    public Cursor setDisabled(String id, boolean disabled) {
        return query("UPDATE rules SET disabled = ? WHERE ID = ?", disabled ? "1" : "0", id);
    }

    public Cursor insertRule(String receivedMessage, String sendMessage, String number, String contains, String ignoredContacts, String recipients, String multiple, String time, String mo, String tu, String we, String th, String fr, String sa, String su, String noDuplicateOff) {
        return query("INSERT INTO rules (receivedMessage, sendMessage, number, contains, ignoredContacts, recipients, multiple, time, mo, tu, we, th, fr, sa, su, no_duplicate_off, disabled)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0')",
                receivedMessage, sendMessage, number, contains, ignoredContacts, recipients, multiple, time, mo, tu, we, th, fr, sa, su, noDuplicateOff);
    }

    public Cursor updateRule(String id, String receivedMessage, String sendMessage, String number, String contains, String ignoredContacts, String recipients, String multiple, String time, String mo, String tu, String we, String th, String fr, String sa, String su, String noDuplicateOff) {
        return query("UPDATE rules SET receivedMessage = ?, sendMessage = ?, number = ?, contains = ?, ignoredContacts = ?, recipients = ?, multiple = ?, time = ?,"
                        + " mo = ?, tu = ?, we = ?, th = ?, fr = ?, sa = ?, su = ?, no_duplicate_off = ? WHERE ID = ?",
                receivedMessage, sendMessage, number, contains, ignoredContacts, recipients, multiple, time, mo, tu, we, th, fr, sa, su, noDuplicateOff, id);
    }

    /**
     * The enabled rules that answer this message, in ID order with "*" rules last, so that the
     * first row is the rule that answers. The message comes lower-cased and
     * trimmed, with "%!%" for its line breaks and its single quotes doubled as for an SQL literal.
     * A rule answers when its trigger equals the message (contains "0") or is part of it (contains
     * "1"), or is "*", or is the welcome marker on a first contact; when its recipients take this
     * kind of chat; and when its number list is empty or holds the chat's number or the
     * participant, while its ignored contacts hold neither.
     */
    public Cursor findMatchingRule(String message, String url, boolean firstContact, String participant) {
        String chatNumber = url.replace("@s.whatsapp.net", "");
        return query("SELECT * FROM rules WHERE disabled IS NOT '1'"
                        + " AND ((contains = '1' AND instr(?1, receivedMessage) > 0) OR (contains IS NOT '1' AND receivedMessage = ?1)"
                        + " OR receivedMessage = '*' OR (receivedMessage = '%welcome_message%' AND ?2 = '1'))"
                        + " AND instr(recipients, ?3) > 0"
                        + " AND (ifnull(number, '') = '' OR instr(number, ?4) > 0 OR instr(number, ?5) > 0)"
                        + " AND NOT (instr(ifnull(ignoredContacts, ''), ?4) > 0 OR instr(ifnull(ignoredContacts, ''), ?5) > 0)"
                        + " ORDER BY receivedMessage = '*', ID",
                message.replace("''", "'"), firstContact ? "1" : "0", url.endsWith("@g.us") ? "g" : "c", chatNumber, participant);
    }
}
