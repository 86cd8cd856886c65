/*
 * Finds bundles that throw when their contents are read and empties them. The intent form checks
 * the intent's extras, and both return true only when a clear happened.
 */
package syvovex.wachatbot.bundle;

import android.content.Intent;
import android.os.Bundle;

public final class BundleSanitizer {

    public static boolean hasCorruptExtras(Intent inIntent) {
        if (inIntent == null)
            return false;
        else
            return clearIfCorrupt(inIntent.getExtras());
    }

    public static boolean clearIfCorrupt(Bundle inBundle) {
        boolean bRet = false;
        if(inBundle != null) {
            try {
                inBundle.containsKey(null);
            } catch (Exception e) {
                inBundle.clear();
                bRet = true;
            }
        }
        return bRet;
    }
}
