package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTest {

    static RecyclerView feedOf(HomeActivity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.home_recycler_view);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void launcherShowsHeroAndTilesFromTheBackend() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("feed and show arrive", () -> feedOf(home).getAdapter().getItemCount() == 5
                && ((TextView) feedOf(home).getChildAt(0).findViewById(R.id.hero_title)).length() > 0);
        RecyclerView list = feedOf(home);
        assertEquals("The Morning Show", ((TextView) list.getChildAt(0).findViewById(R.id.hero_title)).getText().toString());
        assertEquals("Video", ((TextView) list.getChildAt(1).findViewById(R.id.home_tile_title)).getText().toString());
        assertEquals("Live from studio one", ((TextView) list.getChildAt(1).findViewById(R.id.home_tile_subtitle)).getText().toString());
    }
}
