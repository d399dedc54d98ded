package com.sollavo.v2.activities;

/**
 * The tabbed home that the now-playing notification and the media session open; in this app it
 * is the home itself.
 */
public class TabsBaseActivity extends HomeActivity {
}
