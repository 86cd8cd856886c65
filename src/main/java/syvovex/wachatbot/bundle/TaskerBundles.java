/*
 * Builds and checks the configuration bundles exchanged with the plug-in host. Every bundle
 * carries the app's version code and a main string. The short factory fills just those two, while
 * the long factory adds one string per rule field. The validator accepts a bundle only when both
 * base keys are present and the version code is stored as an int.
 */
package syvovex.wachatbot.bundle;

import android.content.Context;
import android.os.Bundle;

import syvovex.wachatbot.AppVersion;

public final class TaskerBundles {


    /**
     * Produces the minimal bundle; EditActivity passes either a rule id or "all" as the string.
     */
    public static Bundle createBundle(final Context context, final String stringExtra) {
        final Bundle result = new Bundle();
        result.putInt("syvovex.wachatbot.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        result.putString("syvovex.wachatbot.extra.STRING",stringExtra);

        return result;
    }

    /**
     * Each argument goes under its own key, and FireReceiver reads these back with the exact same
     * key strings, so a key renamed here must be renamed there too. Null arguments are stored as
     * null values, so the key still exists.
     */
    public static Bundle createBundle(final Context context, final String stringExtra, final String stringRuleid, final String stringReceivedMessage, final String stringSendMessage, final String stringNumber, final String stringContains, final String stringIgnoredContacts, final String stringRecipients, final String stringMultipleAnswers, final String stringTime, final String stringMo, final String stringTu, final String stringWe, final String stringTh, final String stringFr, final String stringSa, final String stringSu, final String stringNoDuplicateOff ) {
        final Bundle result = new Bundle();
        result.putInt("syvovex.wachatbot.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        result.putString("syvovex.wachatbot.extra.STRING",stringExtra);
        result.putString("syvovex.wachatbot.extra.STRING_RULE_ID", stringRuleid);
        result.putString("syvovex.wachatbot.extra.STRING_RECEIVED_MESSAGE",stringReceivedMessage);
        result.putString("syvovex.wachatbot.extra.STRING_SEND_MESSAGE",stringSendMessage);
        result.putString("syvovex.wachatbot.extra.STRING_NUMBER",stringNumber);
        result.putString("syvovex.wachatbot.extra.STRING_CONTAINS",stringContains);
        result.putString("syvovex.wachatbot.extra.STRING_IGNORED_CONTACTS",stringIgnoredContacts);
        result.putString("syvovex.wachatbot.extra.STRING_RECIPIENTS",stringRecipients);
        result.putString("syvovex.wachatbot.extra.STRING_MULTIPLE_ANSWERS",stringMultipleAnswers);
        result.putString("syvovex.wachatbot.extra.STRING_TIME",stringTime);
        result.putString("syvovex.wachatbot.extra.STRING_MO",stringMo);
        result.putString("syvovex.wachatbot.extra.STRING_TU",stringTu);
        result.putString("syvovex.wachatbot.extra.STRING_WE",stringWe);
        result.putString("syvovex.wachatbot.extra.STRING_TH",stringTh);
        result.putString("syvovex.wachatbot.extra.STRING_FR",stringFr);
        result.putString("syvovex.wachatbot.extra.STRING_SA",stringSa);
        result.putString("syvovex.wachatbot.extra.STRING_SU",stringSu);
        result.putString("syvovex.wachatbot.extra.STRING_NO_DUPLICATE_OFF",stringNoDuplicateOff);
        return result;
    }


    public static boolean isValidBundle(final Bundle bundle) {
        // Reading the version code with two different defaults tells a stored int apart from a
        // missing or non-int value. An int 5 yields 5 both times, but a string under that key
        // yields 0 and then 1, which differ, so the bundle is rejected.
        if ( null == bundle ||
                !bundle.containsKey("syvovex.wachatbot.extra.STRING") ||
                !bundle.containsKey("syvovex.wachatbot.extra.INT_VERSION_CODE") ||
                bundle.getInt("syvovex.wachatbot.extra.INT_VERSION_CODE", 0) != bundle.getInt("syvovex.wachatbot.extra.INT_VERSION_CODE", 1)) {
            return false;
        }
        else
        {
            return true;
        }
    }
}
