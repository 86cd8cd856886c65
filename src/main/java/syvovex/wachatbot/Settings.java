/*
 * Shows a settings screen whose fields mirror values in the default SharedPreferences and writes
 * edited values back under the same keys when the save button is pressed. onCreate reads each key,
 * fills the matching field or checkbox, and wires two click listeners. The save listener reads the
 * widgets at click time, checks the three numeric fields and applies one editor batch. The
 * duplicate-answers checkbox controls whether its seconds field and three labels are enabled, and
 * that state is recomputed in onCreate, on each checkbox click and after instance state is
 * restored.
 */
package syvovex.wachatbot;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Settings extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // Status bar colouring and Activity.setTaskDescription exist only from API 21, so older
        // devices skip this block and keep the theme defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar));

            // The launcher icon, app name and action bar colour together form the entry shown for
            // this task in the recent-apps list.
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            setTaskDescription(new ActivityManager.TaskDescription(
                    getString(R.string.app_name),
                    icon,
                    getResources().getColor(R.color.actionBar)
            ));
        }

        final TextView textView19 = findViewById(R.id.textView19);
        final TextView textView20 = findViewById(R.id.textView20);
        final TextView textView21 = findViewById(R.id.textView21);

        final EditText allSpecificContacts = findViewById(R.id.allSpecificContacts);
        final EditText allIgnoredContacts = findViewById(R.id.allIgnoredContacts);

        final EditText delay = findViewById(R.id.delay);
        final EditText delayGroup = findViewById(R.id.delayGroup);
        final EditText duplicateAnswersSec = findViewById(R.id.duplicateAnswersSec);

        final EditText addIgnored = findViewById(R.id.addIgnored);
        final EditText removeIgnored = findViewById(R.id.removeIgnored);

        final EditText whatsappPackage = findViewById(R.id.setWhatsappPackage);

        final CheckBox blueTicks = findViewById(R.id.blueTicks);
        final CheckBox noDuplicateAnswers = findViewById(R.id.duplicateAnswers);
        final CheckBox pauseInWA = findViewById(R.id.preventWAClosing);

        final Button save = findViewById(R.id.saveSettings);

        // The save listener opens this same default preferences file, so every key read below is
        // written back there under the identical name.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String settingsSpecificContacts = sharedPref.getString("settingsSpecificContacts", "");
        String settingsIgnoredContacts = sharedPref.getString("settingsIgnoredContacts", "");
        String addIgnoredKeyword = sharedPref.getString("addIgnoredKeyword", "");
        String removeIgnoredKeyword = sharedPref.getString("removeIgnoredKeyword", "");
        // Only the package key has a non-empty default, so on first launch the package field shows
        // "com.whatsapp" while the other text fields are blank.
        String getWhatsappPackage = sharedPref.getString("packageWhatsapp", "com.whatsapp");

        Boolean getBlueTicksValue = sharedPref.getBoolean("sendBlueTicks", false);
        Boolean getNoDuplicateAnswersValue = sharedPref.getBoolean("noDuplicateAnswers", false);
        Boolean getPauseInWA = sharedPref.getBoolean("pauseWhileInWA", false);
        // Integer keys default to 0 and are shown through String.valueOf, so each numeric field
        // shows "0" rather than being empty before anything is saved.
        int getAnswerDelay = sharedPref.getInt("answerDelay", 0);
        int getAnswerDelayGroup = sharedPref.getInt("answerDelayGroups", 0);
        int getNoDuplicateAnswersSeconds = sharedPref.getInt("noDuplicateAnswersSec", 0);

        allSpecificContacts.setText(settingsSpecificContacts);
        allIgnoredContacts.setText(settingsIgnoredContacts);
        addIgnored.setText(addIgnoredKeyword);
        removeIgnored.setText(removeIgnoredKeyword);
        delay.setText(String.valueOf(getAnswerDelay));
        delayGroup.setText(String.valueOf(getAnswerDelayGroup));
        blueTicks.setChecked(getBlueTicksValue);
        noDuplicateAnswers.setChecked(getNoDuplicateAnswersValue);
        duplicateAnswersSec.setText(String.valueOf(getNoDuplicateAnswersSeconds));
        pauseInWA.setChecked(getPauseInWA);
        whatsappPackage.setText(getWhatsappPackage);
        // The seconds field and its three labels are usable only while the duplicate-answers box
        // is checked. The same enable or disable block appears in the checkbox listener and in
        // onRestoreInstanceState, so all three copies must change together.
        if (noDuplicateAnswers.isChecked()) {
            duplicateAnswersSec.setEnabled(true);
            textView19.setEnabled(true);
            textView20.setEnabled(true);
            textView21.setEnabled(true);
        } else {
            duplicateAnswersSec.setEnabled(false);
            textView19.setEnabled(false);
            textView20.setEnabled(false);
            textView21.setEnabled(false);
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are looked up again when the button is clicked, so each value saved is
                // whatever the widget holds at that moment.
                final EditText allSpecificContacts = findViewById(R.id.allSpecificContacts);
                final EditText allIgnoredContacts = findViewById(R.id.allIgnoredContacts);

                final EditText delay = findViewById(R.id.delay);
                final EditText delayGroup = findViewById(R.id.delayGroup);
                final EditText duplicateAnswersSec = findViewById(R.id.duplicateAnswersSec);

                final EditText addIgnored = findViewById(R.id.addIgnored);
                final EditText removeIgnored = findViewById(R.id.removeIgnored);

                final EditText whatsappPackage = findViewById(R.id.setWhatsappPackage);

                final CheckBox blueTicks = findViewById(R.id.blueTicks);
                final CheckBox noDuplicateAnswers = findViewById(R.id.duplicateAnswers);
                final CheckBox pauseInWA = findViewById(R.id.preventWAClosing);

                // Both preference handles point at the same file. The old package is read before
                // anything is put on the editor, and puts stay invisible until apply, so the
                // comparison is against the stored value.
                final SharedPreferences oldSharedPref = PreferenceManager.getDefaultSharedPreferences(Settings.this);
                String oldWhatsappPackage = oldSharedPref.getString("packageWhatsapp", "com.whatsapp");

                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Settings.this);
                final SharedPreferences.Editor editor = sharedPref.edit();

                // Whitespace-only input trims to "" and falls back to "com.whatsapp". The restart
                // notice shows only when the result differs from the stored value, e.g. stored
                // "com.whatsapp" and entered "a.b".
                String getWhatsappPackage = whatsappPackage.getText().toString().trim();
                if (getWhatsappPackage.equals("")) {
                    getWhatsappPackage = "com.whatsapp";
                }
                editor.putString("packageWhatsapp", getWhatsappPackage);
                if (!oldWhatsappPackage.equals(getWhatsappPackage)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.needsRestart), Toast.LENGTH_LONG).show();
                }

                // Contact lists and keywords are trimmed, so "  x  " is stored as "x".
                editor.putString("settingsSpecificContacts", allSpecificContacts.getText().toString().trim());
                editor.putString("settingsIgnoredContacts", allIgnoredContacts.getText().toString().trim());
                editor.putString("addIgnoredKeyword", addIgnored.getText().toString().trim());
                editor.putString("removeIgnoredKeyword", removeIgnored.getText().toString().trim());

                editor.putBoolean("sendBlueTicks", blueTicks.isChecked());
                editor.putBoolean("noDuplicateAnswers", noDuplicateAnswers.isChecked());
                editor.putBoolean("pauseWhileInWA", pauseInWA.isChecked());
                // An empty field is stored as 0 rather than passed to Integer.parseInt, which
                // throws NumberFormatException on "". Any other text that is not a whole number in
                // int range, such as "1.5" or "3000000000", shows a notice, and nothing is saved.
                try {
                    // These fields are read untrimmed, so " 5" fails Integer.parseInt and goes to
                    // the catch. A leading sign is accepted, so "-3" is stored as -3.
                    if (delay.getText().toString().equals("")) {
                        editor.putInt("answerDelay", 0);
                    } else {
                        editor.putInt("answerDelay", Integer.parseInt(delay.getText().toString()));
                    }
                    if (delayGroup.getText().toString().equals("")) {
                        editor.putInt("answerDelayGroups", 0);
                    } else {
                        editor.putInt("answerDelayGroups", Integer.parseInt(delayGroup.getText().toString()));
                    }
                    if (duplicateAnswersSec.getText().toString().equals("")) {
                        editor.putInt("noDuplicateAnswersSec", 0);
                    } else {
                        editor.putInt("noDuplicateAnswersSec", Integer.parseInt(duplicateAnswersSec.getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    // The restart notice from the package check may already have appeared before
                    // this notice, because validation runs after it.
                    Toast.makeText(getApplicationContext(), getString(R.string.invalidNumber), Toast.LENGTH_LONG).show();
                    return;
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later read of this file already sees the new values.
                editor.apply();
                Toast.makeText(getApplicationContext(), getString(R.string.settingsSaved), Toast.LENGTH_SHORT).show();
            }
        });
        // Clicking the checkbox only changes which widgets are enabled. The flag itself is stored
        // only when the save button is pressed.
        noDuplicateAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox noDuplicateAnswers = findViewById(R.id.duplicateAnswers);
                final EditText duplicateAnswersSec = findViewById(R.id.duplicateAnswersSec);

                final TextView textView19 = findViewById(R.id.textView19);
                final TextView textView20 = findViewById(R.id.textView20);
                final TextView textView21 = findViewById(R.id.textView21);
                if (noDuplicateAnswers.isChecked()) {
                    duplicateAnswersSec.setEnabled(true);
                    textView19.setEnabled(true);
                    textView20.setEnabled(true);
                    textView21.setEnabled(true);
                } else {
                    duplicateAnswersSec.setEnabled(false);
                    textView19.setEnabled(false);
                    textView20.setEnabled(false);
                    textView21.setEnabled(false);
                }
            }
        });
    }
    /**
     * The home item is the action bar up arrow, and it closes this screen. Any other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    /**
     * The lifecycle overrides from here on only call the superclass and add no behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Restoration runs after onCreate and can bring back a checkbox state that differs from the
     * stored preference, e.g. one the user ticked before rotating but did not save. Enabling is
     * recomputed here because onCreate decided it from the preference value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final CheckBox noDuplicateAnswers = findViewById(R.id.duplicateAnswers);
        final EditText duplicateAnswersSec = findViewById(R.id.duplicateAnswersSec);

        final TextView textView19 = findViewById(R.id.textView19);
        final TextView textView20 = findViewById(R.id.textView20);
        final TextView textView21 = findViewById(R.id.textView21);

        if (noDuplicateAnswers.isChecked()) {
            duplicateAnswersSec.setEnabled(true);
            textView19.setEnabled(true);
            textView20.setEnabled(true);
            textView21.setEnabled(true);
        } else {
            duplicateAnswersSec.setEnabled(false);
            textView19.setEnabled(false);
            textView20.setEnabled(false);
            textView21.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Nothing extra is saved; the field and checkbox contents come back through the views' own
     * saved state, which the recompute in onRestoreInstanceState relies on.
     */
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
