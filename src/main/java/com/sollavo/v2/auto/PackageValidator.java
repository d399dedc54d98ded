package com.sollavo.v2.auto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.sollavo.v2.auto.utils.CarHelper;

import java.util.Arrays;

/**
 * Decides which apps may browse the playback service: this app, the system and the car app.
 */
public class PackageValidator {
    private final PackageManager mPackageManager;

    public PackageValidator(Context context) {
        mPackageManager = context.getPackageManager();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // The system and this app's own uid pass without any package check.
        if (callingUid == Process.SYSTEM_UID || callingUid == Process.myUid()) {
            return true;
        }
        // the package must really be the caller's, then be this app or a car app
        String[] packages = mPackageManager.getPackagesForUid(callingUid);
        // A uid with no packages gives null and is refused. The claimed package must be one of the
        // uid's, or any caller could name the car app.
        return packages != null && Arrays.asList(packages).contains(callingPackage)
                && (callingPackage.equals(context.getPackageName()) || CarHelper.isValidCarPackage(callingPackage));
    }
}
