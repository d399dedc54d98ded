package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Texts for the current locale. Android resources are already localized, so the texts come from
 * the string resources.
 */
public class LocaleUtils {
    private static LocaleUtils sInstance;

    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized LocaleUtils getInstance() {
        if (sInstance == null) {
            sInstance = new LocaleUtils();
        }
        return sInstance;
    }

    public String getString(int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    /**
     * The text of the string resource named key, or the key itself when there is none.
     */
    public String getString(CharSequence key) {
        Context context = SollavoApplication.getAppContext();
        // getIdentifier returns 0 when no string resource has this name, so the key itself is
        // shown.
        int resId = context.getResources().getIdentifier(key.toString(), "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : key.toString();
    }

    public String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
