/*
 * Checks rules.db through RuleDatabaseAdapter: the schema a fresh install ends with, and which
 * rules findMatchingRule returns. Its inputs are a message, its chat JID, a first-contact flag and
 * a group participant. addRule and store write rules through insertRule and read back the new ID.
 * RuleScreensTest and TaskerTest call them too, so their argument order is shared. matching opens
 * its own adapter per call and returns only the trigger column of each matched row, in cursor
 * order.
 */
package syvovex.wachatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuleDatabaseAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores a rule answering with all answers at any time, and returns its id. */
    static String addRule(Context context, String trigger, String contains, String number, String ignored, String recipients) {
        // addRule's parameters are put into insertRule's order: trigger, answer, number, contains,
        // ignored contacts, recipients. Then come "all" for the answer mode, "0" for the time
        // flag, seven empty day windows and "0" for no_duplicate_off. The answer is always "answer
        // to " plus the trigger, which TaskerTest reads back.
        return store(context, trigger, "answer to " + trigger, number, contains, ignored, recipients, "all", "0", "", "", "", "", "", "", "", "0");
    }

    /** Stores a rule with the 16 fields of insertRule, and returns its id. */
    static String store(Context context, String... f) {
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        rules.insertRule(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15]).close();
        Cursor all = rules.getAllRules();
        // The new rule's ID is taken from the last row, so this relies on getAllRules listing the
        // rule just inserted last.
        all.moveToLast();
        String id = all.getString(all.getColumnIndex("ID"));
        all.close();
        rules.close();
        return id;
    }

    private List<String> matching(String message, String url, boolean firstContact, String participant) {
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        Cursor cursor = rules.findMatchingRule(message, url, firstContact, participant);
        List<String> triggers = new ArrayList<>();
        // The loop starts without moveToFirst, so it counts on findMatchingRule returning a cursor
        // already on its first row. An empty cursor reports isAfterLast at once and yields an
        // empty list.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            triggers.add(cursor.getString(cursor.getColumnIndex("receivedMessage")));
        }
        cursor.close();
        rules.close();
        return triggers;
    }

    @Test
    public void aNewInstallEndsAtVersion8WithAllColumns() {
        new RuleDatabaseAdapter(context).open().close();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("rules.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // 18 columns: ID and disabled, plus the 16 fields insertRule takes.
        assertEquals(8, database.getVersion());
        Cursor columns = database.rawQuery("SELECT * FROM rules", null);
        assertEquals("[ID, receivedMessage, sendMessage, number, contains, ignoredContacts, recipients, disabled, multiple, time, mo, tu, we, th, fr, sa, su, no_duplicate_off]",
                java.util.Arrays.toString(columns.getColumnNames()));
        columns.close();
        database.close();
    }

    /**
     * Triggers match in four ways. With contains "0" the whole message must equal the trigger, and
     * with "1" a substring is enough. "*" takes any message, and %welcome_message% only a first
     * contact. Matches come in ID order, except that "*" is listed after all others: the welcome
     * rule was added after "*" yet comes first.
     */
    @Test
    public void findMatchingRuleTakesTriggerModesInIdOrderWithAllLast() {
        addRule(context, "hello", "0", "", "", "cg");
        addRule(context, "price", "1", "", "", "cg");
        addRule(context, "*", "0", "", "", "cg");
        addRule(context, "%welcome_message%", "0", "", "", "cg");
        addRule(context, "it's", "0", "", "", "cg");
        String direct = "333@s.whatsapp.net";

        // "hello there" against the exact trigger "hello" with contains "0" leaves only "*".
        assertEquals("[hello, *]", matching("hello", direct, false, "9999999999999").toString());
        assertEquals("[*]", matching("hello there", direct, false, "9999999999999").toString());
        assertEquals("[price, *]", matching("what is the price?", direct, false, "9999999999999").toString());
        assertEquals("[%welcome_message%, *]", matching("hi", direct, true, "9999999999999").toString());
        // The message comes with its quotes doubled as for an SQL literal.
        assertEquals("[it's, *]", matching("it''s", direct, false, "9999999999999").toString());
    }

    /**
     * recipients "g" limits a rule to group chats and "c" to direct ones. A number list such as
     * "111, 112" and an ignored list are checked against the JID's part before @ in a direct chat,
     * and against the participant in a group. So "112@…" and participant "111" both match vip,
     * while "222" is kept from ign in both forms. A disabled rule never matches.
     */
    @Test
    public void findMatchingRuleKeepsToRecipientsNumbersAndEnabledRules() {
        addRule(context, "grp", "0", "", "", "g");
        addRule(context, "chat", "0", "", "", "c");
        addRule(context, "vip", "0", "111, 112", "", "cg");
        addRule(context, "ign", "0", "", "222", "cg");
        String off = addRule(context, "off", "0", "", "", "cg");
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        rules.setDisabled(off, true).close();
        rules.close();
        // In group calls the participant argument carries the sender. In direct calls it is a
        // number no rule lists.
        String group = "4455-66@g.us";

        assertEquals("[grp]", matching("grp", group, false, "333").toString());
        assertTrue(matching("grp", "333@s.whatsapp.net", false, "9999999999999").isEmpty());
        assertEquals("[chat]", matching("chat", "333@s.whatsapp.net", false, "9999999999999").toString());
        assertTrue(matching("chat", group, false, "333").isEmpty());

        assertEquals("[vip]", matching("vip", "112@s.whatsapp.net", false, "9999999999999").toString());
        assertEquals("[vip]", matching("vip", group, false, "111").toString());
        assertTrue(matching("vip", "333@s.whatsapp.net", false, "9999999999999").isEmpty());

        assertTrue(matching("ign", "222@s.whatsapp.net", false, "9999999999999").isEmpty());
        assertTrue(matching("ign", group, false, "222").isEmpty());
        assertEquals("[ign]", matching("ign", "333@s.whatsapp.net", false, "9999999999999").toString());

        assertTrue(matching("off", "333@s.whatsapp.net", false, "9999999999999").isEmpty());
    }
}
