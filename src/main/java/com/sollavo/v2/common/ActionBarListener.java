/*
 * Routes action-bar taps to one of two intents built from the show last handed to setShow: a
 * plain-text share chooser, or a contact intent picked by the form of the show's contact string.
 * Taps that arrive before any show is set, or after it is set back to null, are dropped, so the
 * private helpers read mShow without checks.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.view.KissActionBar;

/**
 * Carries out the action bar's actions for the show on screen: share it, or get in touch with it.
 */
public class ActionBarListener {
    private final Activity mActivity;
    private ShowModel mShow;

    public ActionBarListener(Activity activity) {
        mActivity = activity;
    }

    public void onActionTapped(KissActionBar.ActionBarItemType type, Object unused) {
        if (mShow == null) {
            return;
        }
        // Action types other than Share and GetInTouch fall through and nothing happens.
        switch (type) {
            case Share:
                share();
                break;
            case GetInTouch:
                getInTouch();
                break;
        }
    }

    public void setShow(ShowModel show) {
        mShow = show;
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mShow.getName());
        intent.putExtra(Intent.EXTRA_TEXT, mShow.getName() + "\n" + mShow.getStreamUrl());
        mActivity.startActivity(Intent.createChooser(intent, mShow.getName()));
    }

    /**
     * The show's contact is an e-mail address or a link (web, tel:, mailto:).
     */
    private void getInTouch() {
        // String.valueOf turns a null contact into the text "null", which then takes the
        // ACTION_VIEW branch.
        String contact = String.valueOf(mShow.getGetInTouch());
        Intent intent;
        if (contact.contains("@") && !contact.contains(":")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact));
            intent.putExtra(Intent.EXTRA_SUBJECT, mShow.getName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contact));
        }
        mActivity.startActivity(intent);
    }
}
