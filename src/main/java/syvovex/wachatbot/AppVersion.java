package syvovex.wachatbot;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion {

    /**
     * The versionCode of this app as the PackageManager reports it, stamped into every Tasker
     * bundle so that TaskerBundles can tell a bundle of this app from a foreign one.
     */
    public static int getVersionCode(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
