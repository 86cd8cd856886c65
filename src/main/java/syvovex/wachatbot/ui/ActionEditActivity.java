/*
 * Lets the user pick a plug-in action, builds the matching bundle with TaskerBundles, and returns
 * it with a short blurb through finishWith. Pause, unpause and restart finish at once. Sending a
 * message and editing a rule first open a sub-screen, and onActivityResult turns its result into
 * the bundle. Enabling or disabling a rule needs only the rule id of the tapped list row. The rule
 * list is read once from RuleDatabaseAdapter in onCreate.
 */
package syvovex.wachatbot.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import syvovex.wachatbot.R;
import syvovex.wachatbot.RuleAdapter;
import syvovex.wachatbot.RuleDatabaseAdapter;
import syvovex.wachatbot.RuleItem;
import syvovex.wachatbot.TaskerEditRule;
import syvovex.wachatbot.TaskerEditSendMessage;
import syvovex.wachatbot.bundle.BundleSanitizer;
import syvovex.wachatbot.bundle.TaskerBundles;

/**
 * The screen Tasker/Locale opens to set up the action (EDIT_SETTING): pause, unpause, restart
 * WhatsApp, send a message, or enable, disable or edit a rule. It returns the Locale bundle that
 * FireReceiver reads.
 */
public final class ActionEditActivity extends PluginBaseActivity {

    /**
     * Request codes that tell the two sub-screens apart in onActivityResult.
     */
    private static final int SEND_MESSAGE = 1;
    private static final int EDIT_RULE = 2;
    /**
     * Filled in database order and handed to the list adapter, so a list position indexes straight
     * into it.
     */
    final ArrayList<RuleItem> ruleItems = new ArrayList<>();
    /**
     * Set when a row is tapped and read later by the dialog's callbacks and ruleBundle, so it must
     * be set before any of those run.
     */
    RuleItem selectedRule;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasker_action_edit);

        // A saved action comes back in the host's bundle; a saved message is shown again.
        BundleSanitizer.hasCorruptExtras(getIntent());
        final Bundle saved = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleSanitizer.clearIfCorrupt(saved);
        // True only for a well-formed bundle of this plug-in whose action is "send_message"; only
        // then are the saved values shown again.
        final boolean savedMessage = TaskerBundles.isValidBundle(saved) && "send_message".equals(saved.getString("syvovex.wachatbot.extra.STRING"));

        choice(R.id.pause, "pause");
        choice(R.id.unpause, "unpause");
        choice(R.id.restartWA, "restart_wa");
        findViewById(R.id.sendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults for a new action: an empty message, no numbers and blueTicks "0".
                // manualRestart is left unset.
                Intent edit = new Intent(ActionEditActivity.this, TaskerEditSendMessage.class)
                        .putExtra("message", "").putExtra("number", "").putExtra("blueTicks", "0");
                // blueTicks and manualRestart are read back from the no-duplicate and
                // multiple-answers keys, the same slots that onActivityResult fills with them.
                if (savedMessage)
                    edit.putExtra("message", saved.getString("syvovex.wachatbot.extra.STRING_SEND_MESSAGE"))
                            .putExtra("number", saved.getString("syvovex.wachatbot.extra.STRING_NUMBER"))
                            .putExtra("blueTicks", saved.getString("syvovex.wachatbot.extra.STRING_NO_DUPLICATE_OFF"))
                            .putExtra("manualRestart", saved.getString("syvovex.wachatbot.extra.STRING_MULTIPLE_ANSWERS"));
                startActivityForResult(edit, SEND_MESSAGE);
            }
        });

        RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(this);
        ruleDatabaseAdapter.open();
        Cursor cursor = ruleDatabaseAdapter.getAllRules();
        // getAllRules returns a cursor already on its first row, so the loop starts without
        // moveToFirst; an empty table makes isAfterLast true at once and adds nothing.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            // The list shows the "disabled" label only when the column holds "1".
            String status = cursor.getString(cursor.getColumnIndex("disabled")).equals("1") ? getString(R.string.disabled) : "";
            ruleItems.add(new RuleItem(cursor.getString(cursor.getColumnIndex("receivedMessage")), cursor.getString(cursor.getColumnIndex("sendMessage")),
                    cursor.getString(cursor.getColumnIndex("number")), cursor.getString(cursor.getColumnIndex("ID")), status));
        }
        // Cursor and database are closed before the list is built, because ruleItems already holds
        // everything it needs.
        cursor.close();
        ruleDatabaseAdapter.close();

        ListView rules = findViewById(R.id.rules);
        rules.setAdapter(new RuleAdapter(this, R.layout.list_item, ruleItems));
        rules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position doubles as the ruleItems index because the adapter was built from
                // that same list.
                selectedRule = ruleItems.get(position);
                String[] actions = {getString(R.string.ruleEnable), getString(R.string.ruleDisable), getString(R.string.edit2)};
                new AlertDialog.Builder(ActionEditActivity.this)
                        .setItems(actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which follows the order of the actions array: 0 enables, 1
                                // disables, and anything else edits.
                                if (which == 0) {
                                    finishWith(ruleBundle("rule_enable"), "rule_enable " + selectedRule.getRuleId());
                                } else if (which == 1) {
                                    finishWith(ruleBundle("rule_disable"), "rule_disable " + selectedRule.getRuleId());
                                } else {
                                    // The form is filled with the rule's current trigger, answer
                                    // and recipients, and its result comes back under EDIT_RULE.
                                    startActivityForResult(new Intent(ActionEditActivity.this, TaskerEditRule.class)
                                            .putExtra("oldMessage", selectedRule.getTitle())
                                            .putExtra("oldAnswer", selectedRule.getMessage())
                                            .putExtra("oldContacts", selectedRule.getRecipients())
                                            .putExtra("itemid", selectedRule.getRuleId()), EDIT_RULE);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    private void choice(int buttonId, final String action) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(TaskerBundles.createBundle(getApplicationContext(), action), action);
            }
        });
    }

    private Bundle ruleBundle(String action) {
        // Enable and disable need only the rule id, so every field after it is null.
        return TaskerBundles.createBundle(getApplicationContext(), action, selectedRule.getRuleId(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Hands the host the bundle and the blurb, marks the result OK and closes the screen; the host
     * keeps these as the configured action.
     */
    private void finishWith(Bundle bundle, String blurb) {
        Intent result = new Intent();
        result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The send-message screen answers with result code 2 to ask for a plain WhatsApp restart
        // instead of a message.
        if (requestCode == SEND_MESSAGE && resultCode == 2) {
            finishWith(TaskerBundles.createBundle(getApplicationContext(), "restart_wa"), "restart_wa");
        } else if (requestCode == SEND_MESSAGE && resultCode == RESULT_OK) {
            // blueTicks and manualRestart travel in the two values that FireReceiver hands to
            // TaskerMessageAdapter after the message and the numbers.
            finishWith(TaskerBundles.createBundle(getApplicationContext(), "send_message", null, null, data.getStringExtra("sendMessage"), data.getStringExtra("number"),
                    null, null, null, data.getStringExtra("manualRestart"), null, null, null, null, null, null, null, null, data.getStringExtra("blueTicks")),
                    "send_message " + data.getStringExtra("number"));
        } else if (requestCode == EDIT_RULE && resultCode == RESULT_OK) {
            // The edited rule's fields go in the same order as RuleDatabaseAdapter.updateRule,
            // headed by the rule id.
            finishWith(TaskerBundles.createBundle(getApplicationContext(), "rule_edit", data.getStringExtra("itemid"), data.getStringExtra("receivedMessage"),
                    data.getStringExtra("sendMessage"), data.getStringExtra("number"), data.getStringExtra("contains"), data.getStringExtra("ignoredContacts"),
                    data.getStringExtra("recipients"), data.getStringExtra("multipleAnswers"), data.getStringExtra("time"), data.getStringExtra("mo"),
                    data.getStringExtra("tu"), data.getStringExtra("we"), data.getStringExtra("th"), data.getStringExtra("fr"), data.getStringExtra("sa"),
                    data.getStringExtra("su"), data.getStringExtra("no_duplicate_off")), "rule_edit " + data.getStringExtra("itemid"));
        }
    }
}
