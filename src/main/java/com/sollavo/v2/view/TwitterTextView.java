/*
 * TextView that turns its text into spans with three kinds of links before display: web URLs,
 * @mentions and #hashtags, the latter two pointing at twitter.com. Every setText call goes through
 * the override below, including the one the TextView constructor makes.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text that marks web addresses, @mentions and #hashtags as links, unless formatting is
 * suppressed (then the plain text is shown).
 */
public class TwitterTextView extends TextView {

    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static final Linkify.TransformFilter NAME_ONLY = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return match.group(1);
        }
    };

    private boolean mSuppressFormatting;

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies to the text set afterwards.
     */
    public void setSuppressFormatting(boolean suppress) {
        mSuppressFormatting = suppress;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mSuppressFormatting || text == null) {
            // toString strips any spans the text came with, so even styled text shows plain.
            super.setText(text != null ? text.toString() : null, type);
        } else {
            SpannableString formatted = new SpannableString(text);
            // The mask form of addLinks drops URL spans already on the text, so it has to run
            // before the two pattern passes.
            Linkify.addLinks(formatted, Linkify.WEB_URLS);
            Linkify.addLinks(formatted, MENTION, "https://twitter.com/", null, NAME_ONLY);
            Linkify.addLinks(formatted, HASHTAG, "https://twitter.com/hashtag/", null, NAME_ONLY);
            super.setText(formatted, BufferType.SPANNABLE);
        }
    }
}
