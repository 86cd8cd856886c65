/*
 * Loads a rule into an edit form from intent extras and stored rule rows, lets the user change it,
 * and turns the form back into rule strings on save. onCreate first reads the ignored contacts,
 * then decodes the message and answer text, adding one extra input per additional answer and
 * tracking those inputs in responseFields. It then opens the database a second time for flags,
 * recipients, answer mode and weekday times. The save listener re-reads the controls, turns
 * checkboxes and radio groups into short string codes held in the fields, re-encodes line breaks
 * and joins the answers before writing. The location button goes through checkLocationPermission
 * and, when permission is still missing, onRequestPermissionsResult, both ending in
 * setLocationUrl.
 */
package syvovex.wachatbot;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for editing one stored rule. The rule's trigger, answer and contacts arrive as intent
 * extras. Its flags, recipients, answer mode and weekday times are read from the database using
 * the "itemid" extra. Saving writes everything back in one updateRule call and closes the screen.
 * Without an "itemid" (AddRule) the form starts empty and saving inserts a new rule.
 */
public class EditRule extends AppCompatActivity {

    /**
     * "1" when the received text only has to be contained in a message, "0" for the trimmed
     * full-text form; set on each save and forced to "0" for the welcome rule.
     */
    String containsMode = "0";
    /**
     * Recipient code written on save: "c" contacts, "g" groups, "cg" both; if no recipient button
     * is checked it keeps its last value, starting at "c".
     */
    String recipientsMode = "c";
    /**
     * One of "all", "random", "order", "order_repeat" or "order_cycle", chosen on save from the
     * checked answer button; it has no initial value and keeps its last one if no button is
     * checked.
     */
    String answerMode;
    /**
     * Becomes "1" only when the time checkbox is checked and at least one weekday field holds
     * non-blank text.
     */
    String timeEnabled = "0";
    String disableDuplicate = "0";
    /**
     * Raw extras as stored, still using the "%!%" and "%!!!%" markers; they are decoded only for
     * display.
     */
    String oldMessage;
    String oldAnswer;
    /**
     * Null when no "itemid" extra was passed, which selects insertRule over updateRule on save and
     * skips every database read in onCreate.
     */
    String ruleId;
    /**
     * Holds only the added answer inputs, in screen order; the fixed first answer field is not in
     * it. The remove button takes entries from the end, and save appends each non-blank one after
     * the fixed answer.
     */
    List<EditText> responseFields = new ArrayList<>();
    private FirebaseAnalytics analytics;
    /**
     * A constant final int, so it can serve as the case label in onRequestPermissionsResult, which
     * matches the result to this request.
     */
    final int permissionRequestCode = 3;
    /**
     * Shared by both warning dialogs; each time a dialog is built it is pointed at that dialog's
     * own skip box, and the OK handler reads it back.
     */
    private CheckBox skipCheckBox;

    /**
     * When fine location is already granted the answer is filled at once; otherwise the system
     * dialog is shown and the outcome comes back through onRequestPermissionsResult with request
     * code 3.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, permissionRequestCode);
        } else {
            setLocationUrl();
        }
    }

    /**
     * Replaces the whole first answer field, including anything typed there. %lat% and %lon% are
     * stored as literal tokens in the answer text.
     */
    private void setLocationUrl() {
        // Only the fixed answer field is written; added answer inputs in responseFields stay
        // unchanged.
        EditText answer = findViewById(R.id.answer);
        answer.setText("http://maps.google.com/maps?q=%lat%,%lon%");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour and TaskDescription calls exist only from API 21, so older
            // devices keep the default look and recents entry.
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), icon, getResources().getColor(R.color.actionBar));
            setTaskDescription(taskDescription);
        }
        analytics = FirebaseAnalytics.getInstance(this);
        String oldContacts;
        String ignoredContacts = "";
        Intent intent = getIntent();
        oldMessage = intent.getStringExtra("oldMessage");
        oldAnswer = intent.getStringExtra("oldAnswer");
        oldContacts = intent.getStringExtra("oldContacts");
        // The id is kept as a string and passed as is to every RuleDatabaseAdapter lookup and to
        // updateRule.
        ruleId = intent.getStringExtra("itemid");
        RuleDatabaseAdapter rulesDatabase = new RuleDatabaseAdapter(this);
        // Only a stored rule (given by its id) has values to read; AddRule gives none.
        if (ruleId != null) {
            rulesDatabase.open();
            // Only the first row is read; with no row the field stays the empty string it was
            // initialised to. The adapter is opened and closed just for this query and reopened
            // below for the other values.
            Cursor ignoredContactsCursor = rulesDatabase.getIgnoredContacts(ruleId);
            if (ignoredContactsCursor.moveToFirst())
                ignoredContacts = ignoredContactsCursor.getString(ignoredContactsCursor.getColumnIndex("ignoredContacts"));
            ignoredContactsCursor.close();
            rulesDatabase.close();
        }


        RelativeLayout timeBox = findViewById(R.id.times2);
        CheckBox timeCheckBox = findViewById(R.id.timeCheck2);
        EditText mondayTimes = findViewById(R.id.mo2);
        EditText tuesdayTimes = findViewById(R.id.tu2);
        EditText wednesdayTimes = findViewById(R.id.we2);
        EditText thursdayTimes = findViewById(R.id.th2);
        EditText fridayTimes = findViewById(R.id.fr2);
        EditText saturdayTimes = findViewById(R.id.sa2);
        EditText sundayTimes = findViewById(R.id.su2);
        CheckBox isContains = findViewById(R.id.contains);
        CheckBox isWelcome = findViewById(R.id.welcomeMessage);
        CheckBox disableDuplicateCheckBox = findViewById(R.id.editDisableDuplicate);
        RadioButton recipientsContacts = findViewById(R.id.editRecipientsContacts);
        RadioButton recipientsGroups = findViewById(R.id.editRecipientsGroups);
        RadioButton recipientsBoth = findViewById(R.id.editRecipientsBoth);
        RadioButton allAnswersButton = findViewById(R.id.allAnswers2);
        RadioButton randomAnswerButton = findViewById(R.id.randomAnswer2);
        RadioButton orderAnswerButton = findViewById(R.id.orderAnswer2);
        RadioButton orderrepeatAnswerButton = findViewById(R.id.orderrepeatAnswer2);
        RadioButton ordercycleAnswerButton = findViewById(R.id.ordercycleAnswer2);
        Button addResponseButton = findViewById(R.id.addResponse2);
        Button removeResponseButton = findViewById(R.id.removeResponse2);
        Button locationButton = findViewById(R.id.locationButton2);
        Button allButton = findViewById(R.id.all);
        EditText oldMessageContent = findViewById(R.id.receivedMessage);
        // Stored rules encode line breaks as "%!%"
        String oldMessageContentText = oldMessage.replaceAll("%!%", "\n");
        String oldAnswerText = oldAnswer.replaceAll("%!%", "\n");
        if (oldMessageContentText.equals("%welcome_message%")) {
            oldMessageContentText = "";
            isWelcome.setChecked(true);
            isContains.setEnabled(false);
            oldMessageContent.setEnabled(false);
        }
        oldMessageContent.setText(oldMessageContentText);
        EditText oldAnswerContent = findViewById(R.id.answer);
        ViewGroup parentLayout = findViewById(R.id.linearLayoutResponses2);
        // Multiple answers are separated by "%!!!%"
        String[] oldAnswerParts = oldAnswerText.split("%!!!%");
        // String.split drops trailing empty parts, so "Hi%!!!%Yo" puts "Hi" in the fixed field and
        // adds one input holding "Yo", while an answer with no marker adds none.
        oldAnswerContent.setText(oldAnswerParts[0]);
        for (int i = 1; i < oldAnswerParts.length; i++) {
            // Each extra answer gets the same outlined input as the add button creates and is
            // registered in responseFields so save and remove can find it.
            EditText newQuestion = new EditText(EditRule.this);
            newQuestion.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.out_line_transparent_background, null));
            Resources r = getResources();
            // Converts dp to pixels from the screen density: at density 2.0 this gives 16 px
            // padding here and, below, a 10 px bottom margin between inputs.
            int dpValue = (int) (8 * r.getDisplayMetrics().density);
            newQuestion.setPadding(dpValue, dpValue, dpValue, dpValue);
            dpValue = (int) (5 * r.getDisplayMetrics().density);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, dpValue);
            responseFields.add(newQuestion);
            newQuestion.setLayoutParams(new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            newQuestion.setText(oldAnswerParts[i]);
            // The params passed to addView carry the bottom margin, and these are what the input
            // is laid out with.
            parentLayout.addView(newQuestion, layoutParams);
        }
        EditText oldContactsContent = findViewById(R.id.number);
        oldContactsContent.setText(oldContacts);
        EditText contactsIgnored = findViewById(R.id.editIgnoredContacts);
        contactsIgnored.setText(ignoredContacts);
        // Only an existing rule has stored flags; for a new rule the else branch sets the default
        // radio choices instead.
        if (ruleId != null) {
            rulesDatabase = new RuleDatabaseAdapter(this);
            rulesDatabase.open();
            // Column indexes are looked up by name so the reads below do not depend on the order
            // of columns in each cursor.
            int containsCol,recipientsCol,multipleCol,timeCol,disableDuplicateCol,mondayCol,tuesdayCol,wednesdayCol,thursdayCol,fridayCol, saturdayCol, sundayCol;
            Cursor containsCursor, recipientsCursor, optionsCursor, daysCursor;
            containsCursor = rulesDatabase.getContains(ruleId);
            recipientsCursor = rulesDatabase.getRecipients(ruleId);
            optionsCursor = rulesDatabase.getOptions(ruleId);
            containsCol = containsCursor.getColumnIndex("contains");
            recipientsCol = recipientsCursor.getColumnIndex("recipients");
            multipleCol = optionsCursor.getColumnIndex("multiple");
            timeCol = optionsCursor.getColumnIndex("time");
            disableDuplicateCol = optionsCursor.getColumnIndex("no_duplicate_off");
            daysCursor = rulesDatabase.getDays(ruleId);
            mondayCol = daysCursor.getColumnIndex("mo");
            tuesdayCol = daysCursor.getColumnIndex("tu");
            wednesdayCol = daysCursor.getColumnIndex("we");
            thursdayCol = daysCursor.getColumnIndex("th");
            fridayCol = daysCursor.getColumnIndex("fr");
            saturdayCol = daysCursor.getColumnIndex("sa");
            sundayCol = daysCursor.getColumnIndex("su");
            // Each weekday field receives that day's stored time text unchanged; the same seven
            // strings are trimmed and written back on save.
            mondayTimes.setText(daysCursor.getString(mondayCol));
            tuesdayTimes.setText(daysCursor.getString(tuesdayCol));
            wednesdayTimes.setText(daysCursor.getString(wednesdayCol));
            thursdayTimes.setText(daysCursor.getString(thursdayCol));
            fridayTimes.setText(daysCursor.getString(fridayCol));
            saturdayTimes.setText(daysCursor.getString(saturdayCol));
            sundayTimes.setText(daysCursor.getString(sundayCol));
            daysCursor.close();
            rulesDatabase.close();
            // Options are stored as strings: "1" checks the time box and shows the time panel
            // here, matching what the time checkbox listener does on click.
            if (optionsCursor.getString(timeCol).equals("1")) {
                timeCheckBox.setChecked(true);
                timeBox.setVisibility(View.VISIBLE);
            }
            if (optionsCursor.getString(disableDuplicateCol).equals("1")) {
                disableDuplicateCheckBox.setChecked(true);
            }
            // Any value that is not one of the four named modes, "all" included, selects the
            // all-answers button.
            if (optionsCursor.getString(multipleCol).equals("random")) {
                randomAnswerButton.setChecked(true);
            } else if (optionsCursor.getString(multipleCol).equals("order")) {
                orderAnswerButton.setChecked(true);
            } else if (optionsCursor.getString(multipleCol).equals("order_repeat")) {
                orderrepeatAnswerButton.setChecked(true);
            } else if (optionsCursor.getString(multipleCol).equals("order_cycle")) {
                ordercycleAnswerButton.setChecked(true);
            } else {
                allAnswersButton.setChecked(true);
            }
            optionsCursor.close();
            if (containsCursor.getString(containsCol).equals("1")) {
                isContains.setChecked(true);
            }
            containsCursor.close();
            // "g" selects groups and "cg" both; anything else, such as "c", falls back to
            // contacts.
            if (recipientsCursor.getString(recipientsCol).equals("g")) {
                recipientsGroups.setChecked(true);
            } else if (recipientsCursor.getString(recipientsCol).equals("cg")) {
                recipientsBoth.setChecked(true);
            } else {
                recipientsContacts.setChecked(true);
            }
            recipientsCursor.close();
        } else {
            // A new rule (AddRule) starts with all answers, for contacts.
            allAnswersButton.setChecked(true);
            // With these defaults one button in each group is always checked, so save finds a
            // recipient code and an answer mode.
            recipientsContacts.setChecked(true);
        }

        // The save handler looks up its views again by id instead of reusing the locals from
        // onCreate, and stores its results in the activity fields before building the row.
        Button editRuleButton = findViewById(R.id.editEntry);
        editRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText oldMessageContent = findViewById(R.id.receivedMessage);
                EditText oldAnswerContent = findViewById(R.id.answer);
                EditText oldContactsContent = findViewById(R.id.number);
                EditText contactsIgnored = findViewById(R.id.editIgnoredContacts);
                CheckBox isContains = findViewById(R.id.contains);
                CheckBox isWelcome = findViewById(R.id.welcomeMessage);
                CheckBox disableDuplicateCheckBox = findViewById(R.id.editDisableDuplicate);
                RadioButton recipientsContacts = findViewById(R.id.editRecipientsContacts);
                RadioButton recipientsGroups = findViewById(R.id.editRecipientsGroups);
                RadioButton recipientsBoth = findViewById(R.id.editRecipientsBoth);
                RadioButton allAnswersButton = findViewById(R.id.allAnswers2);
                RadioButton randomAnswerButton = findViewById(R.id.randomAnswer2);
                RadioButton orderAnswerButton = findViewById(R.id.orderAnswer2);
                RadioButton orderrepeatAnswerButton = findViewById(R.id.orderrepeatAnswer2);
                RadioButton ordercycleAnswerButton = findViewById(R.id.ordercycleAnswer2);
                CheckBox timeIsEnabled = findViewById(R.id.timeCheck2);
                EditText mondayTimes = findViewById(R.id.mo2);
                EditText tuesdayTimes = findViewById(R.id.tu2);
                EditText wednesdayTimes = findViewById(R.id.we2);
                EditText thursdayTimes = findViewById(R.id.th2);
                EditText fridayTimes = findViewById(R.id.fr2);
                EditText saturdayTimes = findViewById(R.id.sa2);
                EditText sundayTimes = findViewById(R.id.su2);
                // The checkbox alone does not decide timeEnabled; the blank-day check below can
                // still reset it.
                if (timeIsEnabled.isChecked()) {
                    timeEnabled = "1";
                } else {
                    timeEnabled = "0";
                }
                if (disableDuplicateCheckBox.isChecked()) {
                    disableDuplicate = "1";
                } else {
                    disableDuplicate = "0";
                }
                String mondayTimesString = mondayTimes.getText().toString().trim();
                String tuesdayTimesString = tuesdayTimes.getText().toString().trim();
                String wednesdayTimesString = wednesdayTimes.getText().toString().trim();
                String thursdayTimesString = thursdayTimes.getText().toString().trim();
                String fridayTimesString = fridayTimes.getText().toString().trim();
                String saturdayTimesString = saturdayTimes.getText().toString().trim();
                String sundayTimesString = sundayTimes.getText().toString().trim();
                // If all seven weekday fields are blank after trimming, time limits are stored as
                // off even with the box checked; for example, checked with only spaces in every
                // day gives timeEnabled "0".
                if (mondayTimesString.equals("") &&
                        tuesdayTimesString.equals("") &&
                        wednesdayTimesString.equals("") &&
                        thursdayTimesString.equals("") &&
                        fridayTimesString.equals("") &&
                        saturdayTimesString.equals("") &&
                        sundayTimesString.equals("")) {
                    timeEnabled = "0";
                }
                // Radio buttons map to the same codes onCreate decodes: contacts "c", groups "g",
                // both "cg".
                if (recipientsContacts.isChecked()) {
                    recipientsMode = "c";
                } else if (recipientsGroups.isChecked()) {
                    recipientsMode = "g";
                } else if (recipientsBoth.isChecked()) {
                    recipientsMode = "cg";
                }
                // The answer mode strings written here are the ones onCreate compares against when
                // it reloads the rule.
                if (randomAnswerButton.isChecked()) {
                    answerMode = "random";
                } else if (allAnswersButton.isChecked()) {
                    answerMode = "all";
                } else if (orderAnswerButton.isChecked()) {
                    answerMode = "order";
                } else if (orderrepeatAnswerButton.isChecked()) {
                    answerMode = "order_repeat";
                } else if (ordercycleAnswerButton.isChecked()) {
                    answerMode = "order_cycle";
                }
                String oldMessageContentText = "";
                // Both forms are lowercased, but only the exact form is trimmed, so in contains
                // mode " Hi " is stored as " hi " with its spaces kept.
                if (isContains.isChecked()) {
                    containsMode = "1";
                    oldMessageContentText = oldMessageContent.getText().toString().toLowerCase();
                } else {
                    containsMode = "0";
                    oldMessageContentText = oldMessageContent.getText().toString().trim().toLowerCase();
                }
                String oldAnswerContentText = oldAnswerContent.getText().toString().trim();
                String oldContactsContentText = oldContactsContent.getText().toString().trim();
                String contactsIgnoredText = contactsIgnored.getText().toString().trim();
                // The pattern matches "\r\n", a lone "\n" or a lone "\r", each becoming one "%!%",
                // so "a\r\nb" is stored as "a%!%b", the form onCreate decodes on the next load.
                oldMessageContentText = oldMessageContentText.replaceAll("\\r?\\n|\\r", "%!%");
                oldAnswerContentText = oldAnswerContentText.replaceAll("\\r?\\n|\\r", "%!%");
                // Blank added fields are skipped, so the separator is never followed by an empty
                // part. For example, fixed "Hi" with added "" and "Yo" gives "Hi%!!!%Yo". Their
                // line breaks are encoded the same way.
                for (int i = 0; i < responseFields.size(); i++) {
                    // Added answers are trimmed and encoded the same way as the fixed answer
                    // before being appended.
                    String response = responseFields.get(i).getText().toString().trim().replaceAll("\\r?\\n|\\r", "%!%");
                    if (!response.equals(""))
                        oldAnswerContentText += "%!!!%" + response;
                }
                // This runs after the message text has been read, so the marker replaces whatever
                // the disabled field still holds and contains mode is forced off for welcome
                // rules.
                if (isWelcome.isChecked()) {
                    oldMessageContentText = "%welcome_message%";
                    containsMode = "0";
                }
                // Save needs a non-empty message and answer; the answer check runs after joining,
                // so a blank fixed answer with an added "Yo" gives "%!!!%Yo" and passes.
                if (!oldMessageContentText.equals("")) {
                    if (!oldAnswerContentText.equals("")) {
                        RuleDatabaseAdapter rulesDatabase = new RuleDatabaseAdapter(EditRule.this);
                        rulesDatabase.open();
                        try {
                            // Both calls take the same sixteen values in the same order; the
                            // cursor each returns is closed at once, and an exception is only
                            // logged, after which the toast and finish below still run.
                            if (ruleId != null)
                                rulesDatabase.updateRule(ruleId, oldMessageContentText, oldAnswerContentText, oldContactsContentText, containsMode, contactsIgnoredText, recipientsMode, answerMode, timeEnabled, mondayTimesString, tuesdayTimesString, wednesdayTimesString, thursdayTimesString, fridayTimesString, saturdayTimesString, sundayTimesString, disableDuplicate).close();
                            else
                                rulesDatabase.insertRule(oldMessageContentText, oldAnswerContentText, oldContactsContentText, containsMode, contactsIgnoredText, recipientsMode, answerMode, timeEnabled, mondayTimesString, tuesdayTimesString, wednesdayTimesString, thursdayTimesString, fridayTimesString, saturdayTimesString, sundayTimesString, disableDuplicate).close();
                        } catch (Exception e) {
                            Log.e("Database2", "Cursor returned empty");
                        }

                        rulesDatabase.close();
                        Toast.makeText(getApplicationContext(), getString(R.string.edited), Toast.LENGTH_SHORT).show();
                        Bundle eventBundle = new Bundle();
                        eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "edited");
                        // The same "rule" event with content type "edited" is logged for both new
                        // and edited rules.
                        analytics.logEvent("rule", eventBundle);
                        EditRule.this.finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.emptyNotAllowed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.emptyNotAllowed), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Appends one blank answer input at the end of the response list, built like those
        // onCreate adds for stored answers.
        addResponseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parentLayout = findViewById(R.id.linearLayoutResponses2);
                EditText newQuestion = new EditText(EditRule.this);
                newQuestion.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.out_line_transparent_background, null));
                Resources r = getResources();
                int dpValue = (int) (8 * r.getDisplayMetrics().density);
                newQuestion.setPadding(dpValue, dpValue, dpValue, dpValue);
                dpValue = (int) (5 * r.getDisplayMetrics().density);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, dpValue);
                responseFields.add(newQuestion);
                newQuestion.setLayoutParams(new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                parentLayout.addView(newQuestion, layoutParams);
            }
        });

        removeResponseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parentLayout = findViewById(R.id.linearLayoutResponses2);
                // Nothing happens when no inputs were added; otherwise the last one leaves both
                // the layout and the list, so the fixed answer field cannot be removed.
                if (responseFields.size() > 0) {
                    parentLayout.removeView(responseFields.get(responseFields.size() - 1));
                    responseFields.remove(responseFields.size() - 1);
                }
            }
        });

        isContains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox containsCheckBox = findViewById(R.id.contains);
                // The warning is shown only when the box is being checked and the "containsAlert"
                // preference has not been set to true.
                if (containsCheckBox.isChecked() && !Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(EditRule.this).getBoolean("containsAlert", false))) {
                    LayoutInflater dialogLayoutInflater = getLayoutInflater();
                    View layout = dialogLayoutInflater.inflate(R.layout.checkbox, null);
                    TextView alertMessage = layout.findViewById(R.id.alertText);
                    alertMessage.setText(getString(R.string.containsAlertMessage));
                    skipCheckBox = layout.findViewById(R.id.skip);
                    // Not cancelable, so the dialog can only be closed through OK, which is where
                    // the skip choice is read.
                    new AlertDialog.Builder(EditRule.this)
                            .setView(layout)
                            .setTitle(getString(R.string.containsAlertTitle))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Ticking the skip box stores true under "containsAlert",
                                    // which stops this warning from appearing again.
                                    if (skipCheckBox.isChecked()) {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EditRule.this);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("containsAlert", true);
                                        editor.apply();
                                    }
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        });

        // Shows or hides the time panel to match the checkbox; onCreate sets the same state when
        // loading a rule.
        timeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox timeIsEnabled = findViewById(R.id.timeCheck2);
                RelativeLayout timeBox = findViewById(R.id.times2);
                if (timeIsEnabled.isChecked()) {
                    timeBox.setVisibility(View.VISIBLE);
                } else {
                    timeBox.setVisibility(View.GONE);
                }
            }
        });

        isWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox welcomeMessageCheckBox = findViewById(R.id.welcomeMessage);
                CheckBox containsCheckBox = findViewById(R.id.contains);
                EditText receivedMessage = findViewById(R.id.receivedMessage);
                // Disabling keeps the typed text in place; on save the welcome marker replaces it.
                if (welcomeMessageCheckBox.isChecked()) {
                    containsCheckBox.setEnabled(false);
                    receivedMessage.setEnabled(false);
                } else {
                    containsCheckBox.setEnabled(true);
                    receivedMessage.setEnabled(true);
                }
            }
        });
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText receivedMessage = findViewById(R.id.receivedMessage);
                // Overwrites any typed received message with "*" before the optional warning.
                receivedMessage.setText("*");
                // The "answerAllAlert" preference works like "containsAlert": once set by the skip
                // box, only the text change above remains.
                if (!Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(EditRule.this).getBoolean("answerAllAlert", false))) {
                    LayoutInflater dialogLayoutInflater = getLayoutInflater();
                    View layout = dialogLayoutInflater.inflate(R.layout.checkbox, null);
                    TextView alertMessage = layout.findViewById(R.id.alertText);
                    alertMessage.setText(getString(R.string.answerAllAlertMessage));
                    skipCheckBox = layout.findViewById(R.id.skip);
                    new AlertDialog.Builder(EditRule.this)
                            .setView(layout)
                            .setTitle(getString(R.string.answerAllAlertTitle))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (skipCheckBox.isChecked()) {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EditRule.this);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("answerAllAlert", true);
                                        editor.apply();
                                    }
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        });

        // Fills the fixed answer only after permission is confirmed, either at once or via
        // onRequestPermissionsResult.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationPermission();
            }
        });
    }

    /**
     * The up arrow closes the screen without saving; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour of their own.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Bundle eventBundle;
        switch (requestCode) {
            // Only the first result is checked, since one permission was requested; an empty
            // results array is handled as a denial.
            case permissionRequestCode: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the answer field is filled immediately, so the user does not have
                    // to press the button again.
                    setLocationUrl();
                    eventBundle = new Bundle();
                    eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "location_granted");
                    analytics.logEvent("location_permission_granted", eventBundle);
                } else {
                    // On denial the answer field is left as it was, and a dialog explains why
                    // location access was needed.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.grantPermissionLocationTitle))
                            .setMessage(getString(R.string.grantPermissionLocationMessage))
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    eventBundle = new Bundle();
                    eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "location_denied");
                    analytics.logEvent("location_permission_denied", eventBundle);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
