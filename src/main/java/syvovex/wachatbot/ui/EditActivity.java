/*
 * Lets the user pick what the plug-in condition should match and returns that choice to the host
 * as the activity result. After sanitizing the incoming extras, it shows an "all rules" button and
 * a list built from every stored rule. Tapping either one finishes the activity with a bundle
 * whose main string and blurb are "all" or the tapped rule's id. The list is read once in
 * onCreate, so later rule changes appear only when the screen is recreated.
 */
package syvovex.wachatbot.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import syvovex.wachatbot.R;
import syvovex.wachatbot.RuleAdapter;
import syvovex.wachatbot.RuleDatabaseAdapter;
import syvovex.wachatbot.RuleItem;
import syvovex.wachatbot.bundle.BundleSanitizer;
import syvovex.wachatbot.bundle.TaskerBundles;

public final class EditActivity extends PluginBaseActivity {

    String disabledLabel;
    String statusText;
    String selectedRuleId;
    /**
     * Filled from the database in onCreate and shown through the RuleAdapter; because the field is
     * final, it is cleared rather than replaced.
     */
    final ArrayList<RuleItem> ruleItems = new ArrayList<>();
    ArrayAdapter adapter;

    @Override
    public void finish() {
        super.finish();
    }


    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status and action bar colors are set only on API 21 and later. A failure to color the
        // action bar, such as when there is none, is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar));
            try {
                ColorDrawable cd = new ColorDrawable(ContextCompat.getColor(this, R.color.actionBar));
                getActionBar().setBackgroundDrawable(cd);
            } catch (Exception e){

            }
        }


        BundleSanitizer.hasCorruptExtras(getIntent());

        /*
         * You must sanitize all Bundles from external applications, including Locale, before attempting
         * to read the Bundle.
         */
        BundleSanitizer.clearIfCorrupt(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));


        setContentView(R.layout.tasker_edit);

        /*
         * ----------ALL RULES BUTTON-------------------------------------------------------------
         */

        final Button allRulesButton = findViewById(R.id.all_rules);

        allRulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            final Intent resultIntent = new Intent();

            // The string "all" makes QueryReceiver satisfy the condition for any reply that has an
            // id.
            final Bundle bundle = TaskerBundles.createBundle(EditActivity.this.getApplicationContext(), "all");

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",bundle);
            // The blurb is the text the host shows for this condition, here the same value as the
            // bundle string.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", "all");
            EditActivity.this.setResult(RESULT_OK, resultIntent);

            finish();
            }
        });

        /*
         * ----------RULES LISTVIEW-------------------------------------------------------------
         */

        disabledLabel = this.getResources().getString(R.string.disabled);

        ListView listView = findViewById(R.id.rules);

        ruleItems.clear();

        RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(this);
        ruleDatabaseAdapter.open();

        Cursor cursor = null;
        try {

            cursor = ruleDatabaseAdapter.getAllRules();

            // Column indexes are looked up by name once and reused for every row.
            final int messageColumn = cursor.getColumnIndex("receivedMessage");
            final int replyColumn = cursor.getColumnIndex("sendMessage");
            final int numberColumn = cursor.getColumnIndex("number");
            final int idColumn = cursor.getColumnIndex("ID");
            final int disabledColumn = cursor.getColumnIndex("disabled");

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the adapter is set with an empty list.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // A stored "1" marks the row with the disabled label, and any other value shows no
                // status. A null value throws into the catch, which leaves the list without an
                // adapter.
                if (cursor.getString(disabledColumn).equals("1")) {
                    statusText = disabledLabel;
                } else {
                    statusText = "";
                }
                ruleItems.add(new RuleItem(cursor.getString(messageColumn), cursor.getString(replyColumn), cursor.getString(numberColumn), cursor.getString(idColumn), statusText));
                cursor.moveToNext();
            }

            adapter = new RuleAdapter(this, R.layout.list_item, ruleItems);
            listView.setAdapter(adapter);
        } catch (Exception error) {
            Log.e("Database2", "Cursor returned empty");
        } finally {
            // The cursor is closed in finally, and the database adapter right after, whether or
            // not reading succeeded.
            if (cursor != null)
                cursor.close();
        }
        ruleDatabaseAdapter.close();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                // The rule id comes from the row view's itemId text
                                                // rather than from the position, so it matches what
                                                // the adapter rendered.
                                                final TextView itemId = view.findViewById(R.id.itemId);
                                                EditActivity.this.selectedRuleId = itemId.getText().toString();
                                                final Intent resultIntent = new Intent();

                                                // The id becomes the bundle string, which
                                                // QueryReceiver compares with the reply's rule_id.
                                                final Bundle bundle = TaskerBundles.createBundle(EditActivity.this.getApplicationContext(), EditActivity.this.selectedRuleId);

                                                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                                                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", EditActivity.this.selectedRuleId);
                                                EditActivity.this.setResult(RESULT_OK, resultIntent);

                                                finish();
                                            }
                                        }
        );

    }
}
