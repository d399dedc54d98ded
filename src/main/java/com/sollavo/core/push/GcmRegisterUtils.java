/*
 * Tells whether this app's activity is at the top of the most recent running task.
 */
package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class GcmRegisterUtils {
    /**
     * True when the top activity of the running task belongs to this app.
     */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent one. A null list counts as not in front.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.topActivity != null && task.topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
