// Stand-in for ExoPlayer r2's Util: the user agent string and the content type a file name's extension implies.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    /** "applicationName/versionName". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // ExoPlayer appends the Android release and library version too; not here.
        return applicationName + "/" + versionName;
    }

    /** .mpd is DASH, .m3u8 HLS, .ism/.isml SmoothStreaming, anything else TYPE_OTHER. */
    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
