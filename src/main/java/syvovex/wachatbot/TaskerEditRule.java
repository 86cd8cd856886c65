/*
 * Loads one stored reply rule into an edit form and returns the edited values to the caller as a
 * result Intent, without writing to the database itself. onCreate takes the message, answer and
 * contacts from the launching Intent and reads the remaining settings from RuleDatabaseAdapter by
 * the "itemid" id, then fills the widgets. The save handler re-encodes line breaks as "%!%" and
 * joins extra answers with "%!!!%". It rejects an empty received or send message and otherwise
 * finishes with RESULT_OK. The add and remove buttons keep responseFields in step with the views
 * in the responses layout, and the save handler reads that same list.
 */
package syvovex.wachatbot;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import syvovex.wachatbot.ui.PluginBaseActivity;

public class TaskerEditRule extends PluginBaseActivity {

    /**
     * Holds the stored incoming text exactly as passed in the "oldMessage" extra, still in its
     * one-line "%!%" form.
     */
    String oldMessage;
    String oldAnswer;
    /**
     * This and timeFlag and noDuplicateFlag are the strings "1" or "0", rewritten from the
     * checkboxes on every save click before they go into the result Intent.
     */
    String containsFlag = "0";
    /**
     * Stays null until a save click finds one of the five answer-mode radio buttons checked.
     */
    String multipleMode;
    /**
     * "c" for contacts, "g" for groups, "cg" for both, and the same codes are read back from the
     * database in onCreate. If no recipients button is checked, the last value is kept.
     */
    String recipientsMode = "c";
    String timeFlag = "0";
    String ruleId;
    String noDuplicateFlag = "0";

    /**
     * Only the extra answer fields live here; the first answer is the fixed R.id.answer field.
     * Entries are in the order they were added, which is also their order in
     * linearLayoutResponses2, so the remove button can take the last one from both.
     */
    List<EditText> responseFields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tasker_rule_edit);

        // setStatusBarColor and this TaskDescription constructor exist only from API 21, so older
        // devices keep the default colours and task label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar));
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), icon, getResources().getColor(R.color.actionBar)));
        }

        // The caller must supply oldMessage and oldAnswer, because both are used with replaceAll
        // below without a null check.
        Intent intent2 = getIntent();
        oldMessage = intent2.getStringExtra("oldMessage");
        oldAnswer = intent2.getStringExtra("oldAnswer");
        String oldContacts = intent2.getStringExtra("oldContacts");
        ruleId = intent2.getStringExtra("itemid");

        // Stays empty when the rule has no ignored-contacts row, so the field then shows blank.
        String ignoredContacts = "";

        // The adapter is opened just for this one query and closed again before the views are
        // touched.
        RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(this);
        ruleDatabaseAdapter.open();
        Cursor cursor = ruleDatabaseAdapter.getIgnoredContacts(ruleId);
        if (cursor.moveToFirst()){
            ignoredContacts = cursor.getString(cursor.getColumnIndex("ignoredContacts"));
        }
        cursor.close();
        ruleDatabaseAdapter.close();

        final RelativeLayout times = findViewById(R.id.times2);
        final CheckBox timeCheck = findViewById(R.id.timeCheck2);
        final EditText mo = findViewById(R.id.mo2);
        final EditText tu = findViewById(R.id.tu2);
        final EditText we = findViewById(R.id.we2);
        final EditText th = findViewById(R.id.th2);
        final EditText fr = findViewById(R.id.fr2);
        final EditText sa = findViewById(R.id.sa2);
        final EditText su = findViewById(R.id.su2);
        final CheckBox containsCheck = findViewById(R.id.contains);
        final CheckBox welcomeCheck = findViewById(R.id.welcomeMessage);
        final CheckBox disableDuplicateCheck = findViewById(R.id.editDisableDuplicate);
        final RadioButton contacts = findViewById(R.id.editRecipientsContacts);
        final RadioButton groups = findViewById(R.id.editRecipientsGroups);
        final RadioButton both = findViewById(R.id.editRecipientsBoth);
        final RadioButton allAnswers = findViewById(R.id.allAnswers2);
        final RadioButton randomAnswer = findViewById(R.id.randomAnswer2);
        final RadioButton orderAnswer = findViewById(R.id.orderAnswer2);
        final RadioButton orderrepeatAnswer = findViewById(R.id.orderrepeatAnswer2);
        final RadioButton ordercycleAnswer = findViewById(R.id.ordercycleAnswer2);
        Button addResponse = findViewById(R.id.addResponse2);
        Button removeResponse = findViewById(R.id.removeResponse2);
        final Button locationButton = findViewById(R.id.locationButton2);
        Button allButton = findViewById(R.id.all);

        final EditText incomingMessage = findViewById(R.id.receivedMessage);
        EditText number = findViewById(R.id.number);

        String iMessage = oldMessage.replaceAll("%!%", "\n"); // oldMessage is one line string
        String rMessage = oldAnswer.replaceAll("%!%", "\n"); // oldAnswer is one line string

        // "%welcome_message%" marks a welcome rule rather than a real incoming text. The field is
        // shown empty and disabled, and the save handler writes the same marker back while the box
        // stays checked.
        if (iMessage.equals("%welcome_message%")) {
            iMessage = "";
            welcomeCheck.setChecked(true);
            containsCheck.setEnabled(false);
            incomingMessage.setEnabled(false);
        }

        incomingMessage.setText(iMessage);

        final EditText answer = findViewById(R.id.answer);
        final ViewGroup linearLayoutResponses = findViewById(R.id.linearLayoutResponses2);

        // For example "Hi%!!!%Hello%!!!%Hey" puts "Hi" in the answer field and creates two extra
        // fields for "Hello" and "Hey". An empty answer still yields one element, so index 0 is
        // always present.
        String[] answerArray = rMessage.split("%!!!%");
        answer.setText(answerArray[0]);

        // Each stored extra answer gets a field built the same way as the add button builds one,
        // and it is registered in responseFields so save and remove treat it like a user-added
        // field.
        for (int i = 1; i < answerArray.length; i++) {
            EditText newResponse = new EditText(TaskerEditRule.this);
            Resources resources = getResources();
            newResponse.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.out_line_transparent_background, null));
            // get pixel values of required padding
            int paddingDp = 8;
            float density = getResources().getDisplayMetrics().density;
            // The dp values are scaled by screen density and truncated. At density 2.0 this gives
            // 16 px padding and a 10 px margin; at 1.5 it gives 12 px and 7 px (7.5 cut down).
            int paddingPixel = (int) (paddingDp * density);
            newResponse.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

            int marginDp = 5;
            int marginPixel = (int) (marginDp * density);

            LinearLayout.LayoutParams layoutParamsMargin = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsMargin.setMargins(0, 0, 0, marginPixel);
            responseFields.add(newResponse);
            newResponse.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            newResponse.setText(answerArray[i]);
            linearLayoutResponses.addView(newResponse, layoutParamsMargin);

        }

        number.setText(oldContacts);

        EditText editIgnored = findViewById(R.id.editIgnoredContacts);
        editIgnored.setText(ignoredContacts);

        // A second adapter instance serves the contains, recipients, options and days queries. All
        // four cursors are read by column name and closed one by one after use.
        RuleDatabaseAdapter ruleDatabaseAdapter2 = new RuleDatabaseAdapter(TaskerEditRule.this);
        ruleDatabaseAdapter2.open();
        Cursor containsCursor = ruleDatabaseAdapter2.getContains(ruleId);
        Cursor recipientsCursor = ruleDatabaseAdapter2.getRecipients(ruleId);
        Cursor optionsCursor = ruleDatabaseAdapter2.getOptions(ruleId);
        int containsColumn = containsCursor.getColumnIndex("contains");
        int recipientsColumn = recipientsCursor.getColumnIndex("recipients");
        int multipleColumn = optionsCursor.getColumnIndex("multiple");
        int timeColumn = optionsCursor.getColumnIndex("time");
        int disableDuplicateColumn = optionsCursor.getColumnIndex("no_duplicate_off");

        Cursor daysCursor = ruleDatabaseAdapter2.getDays(ruleId);
        int moColumn = daysCursor.getColumnIndex("mo");
        int tuColumn = daysCursor.getColumnIndex("tu");
        int weColumn = daysCursor.getColumnIndex("we");
        int thColumn = daysCursor.getColumnIndex("th");
        int frColumn = daysCursor.getColumnIndex("fr");
        int saColumn = daysCursor.getColumnIndex("sa");
        int suColumn = daysCursor.getColumnIndex("su");

        // The day fields are always filled, whether or not the time option is on. Only the
        // visibility of their container depends on the time flag.
        mo.setText(daysCursor.getString(moColumn));
        tu.setText(daysCursor.getString(tuColumn));
        we.setText(daysCursor.getString(weColumn));
        th.setText(daysCursor.getString(thColumn));
        fr.setText(daysCursor.getString(frColumn));
        sa.setText(daysCursor.getString(saColumn));
        su.setText(daysCursor.getString(suColumn));
        daysCursor.close();

        ruleDatabaseAdapter2.close();
        // Only "1" turns the time option on and reveals the day fields. Any other value leaves the
        // checkbox and container in their layout defaults.
        if (optionsCursor.getString(timeColumn).equals("1")) {
            timeCheck.setChecked(true);
            times.setVisibility(View.VISIBLE);
        }
        if (optionsCursor.getString(disableDuplicateColumn).equals("1")) {
            disableDuplicateCheck.setChecked(true);
        }

        // These four stored mode strings map to their radio buttons. Anything else, including
        // "all", selects the all-answers button, which keeps one mode always checked.
        if (optionsCursor.getString(multipleColumn).equals("random")) {
            randomAnswer.setChecked(true);
        } else if (optionsCursor.getString(multipleColumn).equals("order")) {
            orderAnswer.setChecked(true);
        } else if (optionsCursor.getString(multipleColumn).equals("order_repeat")) {
            orderrepeatAnswer.setChecked(true);
        } else if (optionsCursor.getString(multipleColumn).equals("order_cycle")) {
            ordercycleAnswer.setChecked(true);
        } else {
            allAnswers.setChecked(true);
        }
        optionsCursor.close();

        if (containsCursor.getString(containsColumn).equals("1")) {
            containsCheck.setChecked(true);
        }
        containsCursor.close();
        // "g" and "cg" select groups and both. Any other stored value, including "c", falls back
        // to contacts.
        if (recipientsCursor.getString(recipientsColumn).equals("g")) {
            groups.setChecked(true);
        } else if (recipientsCursor.getString(recipientsColumn).equals("cg")) {
            both.setChecked(true);
        } else {
            contacts.setChecked(true);
        }
        recipientsCursor.close();

        Button edit = findViewById(R.id.editEntry);
        // The click handler looks the views up again by id. These are the same widgets that
        // onCreate filled, so it reads whatever the user left in them.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText receivedMessageField = findViewById(R.id.receivedMessage);
                EditText answerField = findViewById(R.id.answer);
                EditText numberField = findViewById(R.id.number);
                EditText editIgnored = findViewById(R.id.editIgnoredContacts);
                CheckBox containsCheck = findViewById(R.id.contains);
                CheckBox welcomeCheck = findViewById(R.id.welcomeMessage);
                CheckBox editNoDuplicate = findViewById(R.id.editDisableDuplicate);
                RadioButton contacts = findViewById(R.id.editRecipientsContacts);
                RadioButton groups = findViewById(R.id.editRecipientsGroups);
                RadioButton both = findViewById(R.id.editRecipientsBoth);
                RadioButton allAnswers = findViewById(R.id.allAnswers2);
                RadioButton randomAnswer = findViewById(R.id.randomAnswer2);
                RadioButton orderAnswer = findViewById(R.id.orderAnswer2);
                RadioButton orderrepeatAnswer = findViewById(R.id.orderrepeatAnswer2);
                RadioButton ordercycleAnswer = findViewById(R.id.ordercycleAnswer2);
                CheckBox time = findViewById(R.id.timeCheck2);
                EditText mo = findViewById(R.id.mo2);
                EditText tu = findViewById(R.id.tu2);
                EditText we = findViewById(R.id.we2);
                EditText th = findViewById(R.id.th2);
                EditText fr = findViewById(R.id.fr2);
                EditText sa = findViewById(R.id.sa2);
                EditText su = findViewById(R.id.su2);

                // Both flags are recomputed from the checkboxes on each click, so an earlier
                // failed save leaves no stale value behind.
                if (time.isChecked()) {
                    timeFlag = "1";
                } else {
                    timeFlag = "0";
                }

                if (editNoDuplicate.isChecked()) {
                    noDuplicateFlag = "1";
                } else {
                    noDuplicateFlag = "0";
                }

                String stringmo = mo.getText().toString().trim();
                String stringtu = tu.getText().toString().trim();
                String stringwe = we.getText().toString().trim();
                String stringth = th.getText().toString().trim();
                String stringfr = fr.getText().toString().trim();
                String stringsa = sa.getText().toString().trim();
                String stringsu = su.getText().toString().trim();


                // Turning the time option on with all seven day fields blank after trimming is
                // saved as time "0". The blank day strings are still put into the result.
                if (stringmo.equals("") && stringtu.equals("") && stringwe.equals("") && stringth.equals("") && stringfr.equals("") && stringsa.equals("") && stringsu.equals("")) {
                    timeFlag = "0";
                }

                if (containsCheck.isChecked()) {
                    containsFlag = "1";
                } else  {
                    containsFlag = "0";
                }
                if (contacts.isChecked()) {
                    recipientsMode = "c";
                } else if (groups.isChecked()) {
                    recipientsMode = "g";
                } else if (both.isChecked()) {
                    recipientsMode = "cg";
                }

                if (randomAnswer.isChecked()) {
                    multipleMode = "random";
                } else if (allAnswers.isChecked()) {
                    multipleMode = "all";
                } else if (orderAnswer.isChecked()) {
                    multipleMode = "order";
                } else if (orderrepeatAnswer.isChecked()) {
                    multipleMode = "order_repeat";
                } else if (ordercycleAnswer.isChecked()) {
                    multipleMode = "order_cycle";
                }

                // Only the incoming text is lowercased; the answers keep their case.
                String receivedMessage = receivedMessageField.getText().toString().trim();
                receivedMessage = receivedMessage.toLowerCase();
                String sendMessage = answerField.getText().toString().trim();
                String number = numberField.getText().toString().trim();
                String ignoredContacts = editIgnored.getText().toString().trim();

                // The pattern matches "\r\n", "\n" or a lone "\r", and each becomes a single
                // "%!%". So "a\r\nb" is stored as "a%!%b", the form that onCreate turns back into
                // line breaks.
                receivedMessage = receivedMessage.replaceAll("\\r?\\n|\\r", "%!%");
                sendMessage = sendMessage.replaceAll("\\r?\\n|\\r", "%!%");

                // Extra responses are joined in the order they were added, each preceded by
                // "%!!!%" and with its line breaks encoded the same way. Blank ones are skipped,
                // so an empty added field never produces an empty response.
                for (int i = 0; i < responseFields.size(); i++) {
                    String newResponse = responseFields.get(i).getText().toString().trim().replaceAll("\\r?\\n|\\r", "%!%");
                    if (!newResponse.equals("")) {
                        sendMessage = sendMessage + "%!!!%" + newResponse;
                    }
                }

                // This runs after lowercasing, so the marker is stored unchanged. It also replaces
                // the empty disabled field, so a welcome rule passes the empty check below. The
                // contains flag is forced off for it.
                if (welcomeCheck.isChecked()) {
                    receivedMessage = "%welcome_message%";
                    containsFlag = "0";
                }

                // sendMessage already includes the joined extra answers at this point. An empty
                // first answer with one extra "x" gives "%!!!%x", which is not empty and is
                // accepted.
                int saveCondition = 1;
                if (receivedMessage.equals("")) {
                    saveCondition = 0;
                } else if (sendMessage.equals("")) {
                    saveCondition = 0;
                }
                switch (saveCondition) {

                    case 1:

                        // The rule id goes back under "itemid" so the caller can tell which rule
                        // to update. The answer mode is sent under "multipleAnswers", while the
                        // duplicate flag uses the same "no_duplicate_off" name as its database
                        // column.
                        Intent intent = new Intent();
                        intent.putExtra("itemid", ruleId);
                        intent.putExtra("receivedMessage", receivedMessage);
                        intent.putExtra("sendMessage", sendMessage);
                        intent.putExtra("number", number);
                        intent.putExtra("contains", containsFlag);
                        intent.putExtra("ignoredContacts", ignoredContacts);
                        intent.putExtra("recipients", recipientsMode);
                        intent.putExtra("multipleAnswers", multipleMode);
                        intent.putExtra("time", timeFlag);
                        intent.putExtra("mo", stringmo);
                        intent.putExtra("tu", stringtu);
                        intent.putExtra("we", stringwe);
                        intent.putExtra("th", stringth);
                        intent.putExtra("fr", stringfr);
                        intent.putExtra("sa", stringsa);
                        intent.putExtra("su", stringsu);
                        intent.putExtra("no_duplicate_off", noDuplicateFlag);
                        setResult(RESULT_OK,intent);
                        finish();

                        break;

                    // The activity stays open on a failed check so the user can fill in the
                    // missing text.
                    default:
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.emptyNotAllowed), Toast.LENGTH_SHORT).show();

                }

            }
        });

        // Each click adds one blank answer field, styled like the ones built in onCreate. It goes
        // into responseFields as well as the layout, so the save handler includes it and the
        // remove button can find it.
        addResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewGroup linearLayoutResponses = findViewById(R.id.linearLayoutResponses2);
                EditText newResponse = new EditText(TaskerEditRule.this);
                Resources resources = getResources();
                newResponse.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.out_line_transparent_background, null));
                // get pixel values of required padding
                int paddingDp = 8;
                float density = getResources().getDisplayMetrics().density;
                int paddingPixel = (int) (paddingDp * density);
                newResponse.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

                int marginDp = 5;
                int marginPixel = (int) (marginDp * density);

                LinearLayout.LayoutParams layoutParamsMargin = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsMargin.setMargins(0, 0, 0, marginPixel);

                responseFields.add(newResponse);

                newResponse.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                linearLayoutResponses.addView(newResponse, layoutParamsMargin);
            }
        });

        // Removes the most recently added extra field from both the layout and the list, keeping
        // the two in step. It does nothing when no extra fields exist, so the fixed first answer
        // field can never be removed.
        removeResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup linearLayoutResponses = findViewById(R.id.linearLayoutResponses2);

                if (responseFields.size() > 0) {
                    linearLayoutResponses.removeView(responseFields.get(responseFields.size() - 1));
                    responseFields.remove(responseFields.size() - 1);
                }
            }
        });
        // Hiding uses GONE, so the day fields take no space. Text typed into them is kept and
        // still returned on save; only the time flag decides whether it applies.
        timeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox time = findViewById(R.id.timeCheck2);
                RelativeLayout times = findViewById(R.id.times2);
                if (time.isChecked()) {
                    times.setVisibility(View.VISIBLE);
                } else {
                    times.setVisibility(View.GONE);
                }
            }
        });

        // The incoming text stays in the disabled field. While the box is checked, save ignores
        // that text and sends the welcome marker instead.
        welcomeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox welcomeCheck = findViewById(R.id.welcomeMessage);
                CheckBox containsCheck = findViewById(R.id.contains);
                EditText incomingMessage = findViewById(R.id.receivedMessage);
                if (welcomeCheck.isChecked()) {
                    containsCheck.setEnabled(false);
                    incomingMessage.setEnabled(false);
                } else {
                    containsCheck.setEnabled(true);
                    incomingMessage.setEnabled(true);
                }
            }
        });
        // Overwrites the whole incoming-message field with "*"; the save handler then stores it
        // like any other typed text.
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.receivedMessage);
                editText.setText("*");
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.answer);
                // This replaces the whole answer field, not just the cursor position. The %lat%
                // and %lon% placeholders are left as literal text here.
                editText.setText("http://maps.google.com/maps?q=%lat%,%lon%");
            }
        });
    }

    /**
     * Leaving through the home button calls finish without setResult, so the caller receives the
     * default RESULT_CANCELED and no edits are returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * This and the lifecycle overrides below only delegate to the superclass and add no state
     * handling of their own.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*Called when the activity is no longer visible.*/
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
