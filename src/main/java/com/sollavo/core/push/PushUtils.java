/*
 * Stores the id of the last push message shown in a private preferences file, read and written by
 * id alone.
 */
package com.sollavo.core.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the id of the last push message shown.
 */
public class PushUtils {
    private static final String PREFS_NAME = "push";
    private static final String LAST_MESSAGE_ID_KEY = "last_message_id";

    /**
     * "" when no message was shown yet.
     */
    public static String getLastMessageId(Context context) {
        return getPreferences(context).getString(LAST_MESSAGE_ID_KEY, "");
    }

    public static void setLastMessageId(Context context, String messageId) {
        // apply writes to disk in the background; a read right after already sees the new value.
        getPreferences(context).edit().putString(LAST_MESSAGE_ID_KEY, messageId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The same file is used for both reading and writing, so getLastMessageId sees what
        // setLastMessageId stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
