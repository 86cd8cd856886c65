/*
 * Answers the plug-in host's condition query. The configured string is either "all" or a rule id.
 * The condition holds for "all" whenever the reply data has an id, and otherwise when the reply's
 * rule_id equals the configured string. When the host's condition check passes, the reply fields
 * are also returned as result extras.
 */
package syvovex.wachatbot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import syvovex.wachatbot.HostChecker;
import syvovex.wachatbot.bundle.BundleSanitizer;
import syvovex.wachatbot.bundle.TaskerBundles;

public final class QueryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            return;
        }

        final Bundle replyBundle = HostChecker.ExtrasReader.read(intent);
        BundleSanitizer.hasCorruptExtras(intent);
        final Bundle configuration = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        Bundle bundle;

        BundleSanitizer.clearIfCorrupt(configuration);
        // An invalid configuration returns without setting any result code.
        if(TaskerBundles.isValidBundle(configuration)) {

            final String note = configuration.getString("syvovex.wachatbot.extra.STRING");


            try {
                if (HostChecker.ConditionQuery.matches(intent.getExtras()) ) {
                    // Each reply field is copied under its own name with a % prefix, so "number"
                    // becomes "%number"; absent fields are stored as null.
                    bundle = new Bundle();
                    bundle.putString("%message", replyBundle.getString("message"));
                    bundle.putString("%number", replyBundle.getString("number"));
                    bundle.putString("%url", replyBundle.getString("url"));
                    bundle.putString("%group_participant", replyBundle.getString("group_participant"));
                    bundle.putString("%id", replyBundle.getString("id"));
                    bundle.putString("%bot_replied", replyBundle.getString("bot_replied"));
                    bundle.putString("%reply", replyBundle.getString("reply"));
                    bundle.putString("%rule_id", replyBundle.getString("rule_id"));
                    HostChecker.putResults(getResultExtras(true), bundle);
                }


            } catch (Exception error) {
            }
            // result codes: 16 = condition satisfied, 17 = condition unsatisfied
            try {
                // A null replyBundle or note throws here and is swallowed, so control falls
                // through to the rule-id comparison.
                if (note.equals("all") && replyBundle.getString("id") != null) {
                    setResultCode(16);
                    return;
                }
            } catch (Exception error) {
            }
            
            try {
            // For example, note "7" with reply rule_id "7" gives 16. Any exception here, such as
            // one from a null note, gives 17.
            if (note.equals(replyBundle.getString("rule_id"))) {
                setResultCode(16);
            } else {
                setResultCode(17);
            }

            } catch (Exception error) {
                setResultCode(17);
            }
        }
    }
}
