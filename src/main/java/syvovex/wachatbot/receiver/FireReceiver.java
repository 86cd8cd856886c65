/*
 * Carries out commands sent with the plug-in host's fire-setting action. After the extras are
 * sanitized and validated, the bundle's main string picks the action. Pausing writes a private
 * marker file, unpausing deletes it, sending hands the message fields to the message adapter, and
 * restarting runs su commands that force-stop the configured package and start its message
 * service. Pause changes are followed by a UI-update broadcast. Any string containing "rule" then
 * goes to the rule database and announces that the rule list changed.
 */
package syvovex.wachatbot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import syvovex.wachatbot.R;
import syvovex.wachatbot.RootShell;
import syvovex.wachatbot.RuleDatabaseAdapter;
import syvovex.wachatbot.TaskerMessageAdapter;
import syvovex.wachatbot.bundle.BundleSanitizer;
import syvovex.wachatbot.bundle.TaskerBundles;

public final class FireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action is ignored, so queries and unrelated broadcasts do nothing here.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }

        // Clearing corrupt outer extras makes getBundleExtra return null instead of throwing, and
        // validation then rejects the null bundle.
        BundleSanitizer.hasCorruptExtras(intent);
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        // A cleared inner bundle has no keys left, so the check below rejects it too.
        BundleSanitizer.clearIfCorrupt(bundle);
        if(TaskerBundles.isValidBundle(bundle)) {

            final String message = bundle.getString("syvovex.wachatbot.extra.STRING");
            // These only drive the UI broadcast after the command chain, and only pause and
            // unpause set updateui.
            Boolean updateui = false;
            Boolean updatePaused = false;


            if (message != null) {

                if (message.equals("pause")) {
                    updatePaused = true;
                    updateui = true;
                    FileOutputStream output;
                    try {
                        // The paused state is kept as a private file named "paused" holding
                        // "true"; unpause removes the same file.
                        output = context.openFileOutput("paused", Context.MODE_PRIVATE);
                        try {
                            output.write("true".getBytes());
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (message.equals("unpause")) {
                    updatePaused = false;
                    updateui = true;
                    File pausedFile = context.getFileStreamPath("paused");
                    // delete returns false when the file is absent, and that result is ignored, so
                    // unpausing while not paused only triggers the UI broadcast.
                    pausedFile.delete();

                } else if (message.equals("send_message")) {
                    final String stringSendMessage = bundle.getString("syvovex.wachatbot.extra.STRING_SEND_MESSAGE");
                    final String stringNumber = bundle.getString("syvovex.wachatbot.extra.STRING_NUMBER");
                    final String stringNoDuplicateOff = bundle.getString("syvovex.wachatbot.extra.STRING_NO_DUPLICATE_OFF");
                    final String stringMultipleAnswers = bundle.getString("syvovex.wachatbot.extra.STRING_MULTIPLE_ANSWERS");

                    TaskerMessageAdapter taskerMessageAdapter = new TaskerMessageAdapter(context);
                    // open is inside the try and close is in finally, so the adapter is closed
                    // even when open or the send throws.
                    try {
                        taskerMessageAdapter.open();

                        taskerMessageAdapter.sendMessageTasker(stringSendMessage, stringNumber, stringNoDuplicateOff, stringMultipleAnswers);
                    } catch (Exception error) {
                        Log.e("WAChatBot", "TaskerSendMessage: Something went wrong", error);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // The crash report and the toast happen only when the "root" preference is
                        // true; otherwise the failure is only logged.
                        if (sharedPreferences.getBoolean("root", false)) {
                            FirebaseCrash.log("TaskerSendMessage Crash");
                            FirebaseCrash.report(error);
                            Toast.makeText(context, "WAChatBot/Tasker: Something went wrong, sry!", Toast.LENGTH_LONG).show();
                        }
                    } finally {
                        taskerMessageAdapter.close();
                    }
                } else if (message.equals("restart_wa")) {
                    String whatsappPackage;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The package name comes from preferences with a built-in default, and both
                    // commands below use it.
                    whatsappPackage = sharedPreferences.getString("packageWhatsapp", "com.whatsapp");
                    // Each command runs as "su -c <cmd>". The array is reused, and only its third
                    // entry is replaced for the second command.
                    String[] command = new String[3];
                    command[0] = "su";
                    command[1] = "-c";
                    command[2] = "am force-stop " + whatsappPackage;
                    RootShell rootShell = new RootShell();
                    rootShell.runCommand(command); //kill Whatsapp
                    command[2] = "am startservice -n " + whatsappPackage + "/.messaging.MessageService";
                    rootShell.runCommand(command); //start service
                }
                // For example, "pause" sends paused=true and "unpause" sends paused=false; every
                // other command leaves updateui false and sends nothing.
                if (updateui) {
                    Intent updateuiIntent = new Intent("syvovex.wachatbot.updateui");
                    updateuiIntent.putExtra("paused", updatePaused);
                    context.sendBroadcast(updateuiIntent);
                }

                try {
                    // This runs after the chain above for every message, so only strings
                    // containing "rule" reach the database. Names like "rule_disable" match none
                    // of the earlier branches.
                    if (message.contains("rule")) {
                        // Every rule field is read even for enable or disable; keys missing from
                        // the bundle give null.
                        final String stringRuleid = bundle.getString("syvovex.wachatbot.extra.STRING_RULE_ID");
                        final String stringReceivedMessage = bundle.getString("syvovex.wachatbot.extra.STRING_RECEIVED_MESSAGE");
                        final String stringSendMessage = bundle.getString("syvovex.wachatbot.extra.STRING_SEND_MESSAGE");
                        final String stringNumber = bundle.getString("syvovex.wachatbot.extra.STRING_NUMBER");
                        final String stringContains = bundle.getString("syvovex.wachatbot.extra.STRING_CONTAINS");
                        final String stringIgnoredContacts = bundle.getString("syvovex.wachatbot.extra.STRING_IGNORED_CONTACTS");
                        final String stringRecipients = bundle.getString("syvovex.wachatbot.extra.STRING_RECIPIENTS");
                        final String stringMultipleAnswers = bundle.getString("syvovex.wachatbot.extra.STRING_MULTIPLE_ANSWERS");
                        final String stringTime = bundle.getString("syvovex.wachatbot.extra.STRING_TIME");
                        final String stringMo = bundle.getString("syvovex.wachatbot.extra.STRING_MO");
                        final String stringTu = bundle.getString("syvovex.wachatbot.extra.STRING_TU");
                        final String stringWe = bundle.getString("syvovex.wachatbot.extra.STRING_WE");
                        final String stringTh = bundle.getString("syvovex.wachatbot.extra.STRING_TH");
                        final String stringFr = bundle.getString("syvovex.wachatbot.extra.STRING_FR");
                        final String stringSa = bundle.getString("syvovex.wachatbot.extra.STRING_SA");
                        final String stringSu = bundle.getString("syvovex.wachatbot.extra.STRING_SU");
                        final String stringNoDuplicateOff = bundle.getString("syvovex.wachatbot.extra.STRING_NO_DUPLICATE_OFF");


                        RuleDatabaseAdapter ruleDatabaseAdapter = new RuleDatabaseAdapter(context);
                        ruleDatabaseAdapter.open();

                        try {

                            // A string that contains "rule" but matches no case changes nothing,
                            // yet still sends the rule-list broadcast.
                            switch (message) {
                                case "rule_disable":
                                    // The object returned by each adapter call is closed right
                                    // away.
                                    ruleDatabaseAdapter.setDisabled(stringRuleid, true).close();
                                    break;
                                case "rule_enable":
                                    ruleDatabaseAdapter.setDisabled(stringRuleid, false).close();
                                    break;
                                case "rule_edit":
                                    // The fields go in the same order as in TaskerBundles' long
                                    // createBundle, with the rule id first.
                                    ruleDatabaseAdapter.updateRule(stringRuleid, stringReceivedMessage, stringSendMessage, stringNumber, stringContains, stringIgnoredContacts, stringRecipients, stringMultipleAnswers, stringTime, stringMo, stringTu, stringWe, stringTh, stringFr, stringSa, stringSu, stringNoDuplicateOff).close();
                                    break;
                            }
                            // Sent only when the switch completes without an exception; failures
                            // are only logged.
                            context.sendBroadcast(new Intent("syvovex.wachatbot.updateuirules"));

                        } catch (Exception error) {
                            Log.e("Database2", "Cursor returned empty");
                        }
                        // Reached after either outcome of the inner try, so the adapter is closed
                        // once the switch has run.
                        ruleDatabaseAdapter.close();
                    }
                } catch (Exception error) {
                    // Reached when opening the database or reading the bundle throws; the user
                    // sees the app's error string as a toast.
                    Toast.makeText(context, context.getString(R.string.fireReceiverError), Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
