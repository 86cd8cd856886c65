/*
 * Exercises the rule screens Rules, AddRule and EditRule by clicking their views in Robolectric.
 * What they show is compared with rows read straight from rules.db. stored gives a rule's columns
 * as one string, so a whole saved rule is checked in one assertion. Dialog buttons are pressed
 * through click, which runs the main looper afterwards so the work a button posts has finished
 * before the next check. Rules are seeded with RuleDatabaseAdapterTest's helpers, and each test
 * starts from an empty database, so the first rule gets ID "1".
 */
package syvovex.wachatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RuleScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper, such as receivers and posted UI updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The rule's stored columns, as "name=value" in column order. */
    private String stored(String id) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("rules.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = database.rawQuery("SELECT * FROM rules WHERE ID = ?", new String[]{id});
        StringBuilder columns = new StringBuilder();
        if (row.moveToFirst()) {
            for (int i = 1; i < row.getColumnCount(); i++) {
                columns.append(row.getColumnName(i)).append('=').append(row.getString(i)).append(' ');
            }
        }
        row.close();
        database.close();
        return columns.toString().trim();
    }

    /**
     * Opening Rules shows the unlicensed dialog over the list. In each row, item1 holds the
     * trigger, item2 the stored answers, item3 the number, and item4 the disabled text, empty for
     * an enabled rule. A long press flips the disabled flag. A tap opens a dialog whose neutral
     * button leads to a delete confirmation. An updateuirules broadcast reloads the list.
     */
    @Test
    public void rulesListsTogglesDeletesAndRefreshesBehindTheLicenceDialog() {
        RuleDatabaseAdapterTest.addRule(context, "hello", "0", "49", "", "c");
        String second = RuleDatabaseAdapterTest.addRule(context, "bye", "0", "", "", "c");
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        rules.setDisabled(second, true).close();
        rules.close();

        Rules screen = Robolectric.buildActivity(Rules.class).setup().get();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        assertEquals(context.getString(R.string.unlicensedTitle), shadowOf(licence).getTitle().toString());

        ListView list = screen.findViewById(R.id.rules);
        // Robolectric's ListView creates no child rows until populateItems, and it must be called
        // again after each change to show the new rows.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("hello", text(list.getChildAt(0), R.id.item1));
        assertEquals("49", text(list.getChildAt(0), R.id.item3));
        assertEquals("", text(list.getChildAt(0), R.id.item4));
        assertEquals(context.getString(R.string.disabled), text(list.getChildAt(1), R.id.item4));

        // A long press toggles a rule's state in the list and in rules.db.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shadowOf(list).populateItems();
        assertEquals("", text(list.getChildAt(1), R.id.item4));
        assertTrue(stored(second).contains("disabled=0"));
        // A second long press on the same row flips it back, so both directions are checked in the
        // view and in the stored flag.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shadowOf(list).populateItems();
        assertEquals(context.getString(R.string.disabled), text(list.getChildAt(1), R.id.item4));
        assertTrue(stored(second).contains("disabled=1"));

        // Delete, then confirm.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The neutral button of the rule's dialog is Delete. The rule goes only after the positive
        // button of the confirmation that follows.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.deleteMessage), shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        // An empty string means no row with that ID remains.
        assertEquals("", stored(second));

        // Another part of the app changes rules.db and broadcasts.
        RuleDatabaseAdapterTest.addRule(context, "new", "0", "", "", "c");
        // Sent on the application context, as another part of the app would. The list refreshes
        // only once the looper runs the receiver.
        context.sendBroadcast(new Intent("syvovex.wachatbot.updateuirules"));
        idle();
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("new", text(list.getChildAt(1), R.id.item1));
    }

    /**
     * An AddRule with an answer but no trigger shows emptyNotAllowed and stays open. A second
     * AddRule from the same intent starts with all answers and contacts selected. " Hello " is
     * saved trimmed and lower-cased as "hello". The answer fields "a" and "b\nc" are joined with
     * %!!!% between answers and %!% for the line break, giving "a%!!!%b%!%c".
     */
    @Test
    public void addRuleSavesSeveralAnswersAsOneRuleAndRefusesAnEmptyTrigger() {
        Rules rules = Robolectric.buildActivity(Rules.class).setup().get();
        rules.findViewById(R.id.addRule).performClick();
        Intent started = shadowOf(rules).getNextStartedActivity();
        assertEquals(AddRule.class.getName(), started.getComponent().getClassName());

        AddRule empty = Robolectric.buildActivity(AddRule.class, started).setup().get();
        type(empty, R.id.answer, "x");
        empty.findViewById(R.id.editEntry).performClick();
        assertEquals(context.getString(R.string.emptyNotAllowed), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        AddRule screen = Robolectric.buildActivity(AddRule.class, started).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.allAnswers2)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.editRecipientsContacts)).isChecked());
        type(screen, R.id.receivedMessage, " Hello ");
        type(screen, R.id.answer, "a");
        // addResponse2 appends a second answer field at index 1, after the first at index 0.
        screen.findViewById(R.id.addResponse2).performClick();
        ViewGroup answers = screen.findViewById(R.id.linearLayoutResponses2);
        ((EditText) answers.getChildAt(1)).setText("b\nc");
        screen.findViewById(R.id.editEntry).performClick();
        assertTrue(screen.isFinishing());

        // recipients=c comes from the default contacts choice, and multiple=all from the default
        // answer mode.
        assertEquals("receivedMessage=hello sendMessage=a%!!!%b%!%c number= contains=0 ignoredContacts= recipients=c disabled=0 multiple=all time=0 mo= tu= we= th= fr= sa= su= no_duplicate_off=0",
                stored("1"));
        rules = Robolectric.buildActivity(Rules.class).setup().get();
        ListView list = rules.findViewById(R.id.rules);
        shadowOf(list).populateItems();
        // The list shows the answers in their stored, encoded form.
        assertEquals("a%!!!%b%!%c", text(list.getChildAt(0), R.id.item2));
    }

    /**
     * The rule is stored through updateRule with two answers, contains "1", number 49, ignored 50
     * and groups. It also has order_cycle, the time flag on with Monday "8-12", and
     * no_duplicate_off "1". EditRule must show each of these, including a second answer field for
     * "b". The edits then switch to the welcome trigger, both recipients and random answers. They
     * also clear the no-duplicate box, add a Tuesday window and keep one answer. The saved row
     * shows contains=0 after the welcome switch, though the box was checked before.
     */
    @Test
    public void editRuleShowsAStoredRuleAndSavesItsChangedFields() {
        String id = RuleDatabaseAdapterTest.addRule(context, "hi", "1", "49", "", "g");
        RuleDatabaseAdapter rules = new RuleDatabaseAdapter(context).open();
        rules.updateRule(id, "hi", "a%!!!%b", "49", "1", "50", "g", "order_cycle", "1", "8-12", "", "", "", "", "", "", "1").close();
        rules.close();

        // Opened as Rules opens it: tap the rule, then Edit.
        Rules list = Robolectric.buildActivity(Rules.class).setup().get();
        ListView listView = list.findViewById(R.id.rules);
        shadowOf(listView).populateItems();
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        // Here the positive button of the rule's dialog is Edit, which starts EditRule with the
        // intent passed on below.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(list).getNextStartedActivity();
        EditRule screen = Robolectric.buildActivity(EditRule.class, started).setup().get();

        assertEquals("hi", ((EditText) screen.findViewById(R.id.receivedMessage)).getText().toString());
        assertEquals("a", ((EditText) screen.findViewById(R.id.answer)).getText().toString());
        assertEquals("b", ((EditText) ((ViewGroup) screen.findViewById(R.id.linearLayoutResponses2)).getChildAt(1)).getText().toString());
        assertEquals("49", ((EditText) screen.findViewById(R.id.number)).getText().toString());
        assertEquals("50", ((EditText) screen.findViewById(R.id.editIgnoredContacts)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.contains)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.editRecipientsGroups)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.ordercycleAnswer2)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.timeCheck2)).isChecked());
        // times2 is shown while the time box is checked, as the stored time flag "1" makes it
        // here.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.times2).getVisibility());
        assertEquals("8-12", ((EditText) screen.findViewById(R.id.mo2)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.editDisableDuplicate)).isChecked());

        // Choosing the welcome message disables the trigger field. On save, the trigger becomes
        // %welcome_message%.
        screen.findViewById(R.id.welcomeMessage).performClick();
        assertFalse(screen.findViewById(R.id.receivedMessage).isEnabled());
        ((RadioButton) screen.findViewById(R.id.editRecipientsBoth)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.randomAnswer2)).setChecked(true);
        screen.findViewById(R.id.editDisableDuplicate).performClick();
        type(screen, R.id.tu2, "9-10");
        // Removing a response drops the "b" field, so only "a" is saved.
        screen.findViewById(R.id.removeResponse2).performClick();
        screen.findViewById(R.id.editEntry).performClick();
        assertTrue(screen.isFinishing());

        assertEquals("receivedMessage=%welcome_message% sendMessage=a number=49 contains=0 ignoredContacts=50 recipients=cg disabled=0 multiple=random time=1 mo=8-12 tu=9-10 we= th= fr= sa= su= no_duplicate_off=0",
                stored(id));
    }
}
