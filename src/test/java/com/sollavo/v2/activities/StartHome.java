/*
 * Launches the home screen against the backend and prints the action bar title and each laid-out
 * row. A row with a hero title is printed as the hero, and every other row as a tile.
 */
package com.sollavo.v2.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start harness (outside the default test run): launches the launcher against the backend
 * already running on the base URL and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // More than one item means the hero and at least one tile have arrived. feedOf also lays
        // the list out so that the rows exist.
        AppTest.waitFor("the home feed", () -> HomeActivityTest.feedOf(home).getAdapter().getItemCount() > 1);
        RecyclerView list = HomeActivityTest.feedOf(home);
        System.out.println("== " + home.getSupportActionBar().getTitle() + " ==");
        // Only the children laid out in the 1080x1920 area are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.hero_title) != null) {
                System.out.println("[hero] " + text(row, R.id.hero_title) + " | " + text(row, R.id.hero_subtitle));
            } else {
                System.out.println("[tile] " + text(row, R.id.home_tile_title) + " | " + text(row, R.id.home_tile_subtitle));
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
