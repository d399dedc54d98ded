package com.sollavo.v2.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * Like toggle for the hero's show or song, remembered on the device by show id or by song
 * artist and title.
 */
public class LikeView extends CheckBox implements CompoundButton.OnCheckedChangeListener {

    /**
     * Likes live in their own preferences file, apart from the app's default settings.
     */
    private static final String PREFS_NAME = "likes";

    private String mKey;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }

    public void setShow(ShowModel show) {
        bind(show != null ? "show_" + show.getShowID() : null);
    }

    public void setSong(SongModel song) {
        // Songs are keyed by artist and title, so two songs with the same artist and title share
        // one like.
        bind(song != null ? "song_" + song.getArtist() + "_" + song.getTitle() : null);
    }

    private void bind(String key) {
        // The key is cleared while the stored state is shown, so showing it is not saved again
        mKey = null;
        // A null key shows unchecked and disabled, so nothing can be toggled without an item.
        setChecked(key != null && getPreferences().getBoolean(key, false));
        setEnabled(key != null);
        mKey = key;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // mKey is null both with no item and while bind shows the stored state. Only user toggles
        // are saved.
        if (mKey != null) {
            getPreferences().edit().putBoolean(mKey, isChecked).apply();
        }
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
