package com.google.android.exoplayer2.ext.okhttp;

public final class R {
  public static final class attr {
    public static final int controller_layout_id = 2130771969;
    public static final int fastforward_increment = 2130771971;
    public static final int player_layout_id = 2130771985;
    public static final int resize_mode = 2130771986;
    public static final int rewind_increment = 2130771987;
    public static final int show_timeout = 2130771988;
    public static final int surface_type = 2130771989;
    public static final int use_artwork = 2130772359;
    public static final int default_artwork = 2130772360;
    public static final int use_controller = 2130772361;
  }
  public static final class dimen {
    public static final int exo_media_button_height = 2131361960;
    public static final int exo_media_button_width = 2131361961;
  }
  public static final class drawable {
    public static final int exo_controls_fastforward = 2130837695;
    public static final int exo_controls_next = 2130837696;
    public static final int exo_controls_pause = 2130837697;
    public static final int exo_controls_play = 2130837698;
    public static final int exo_controls_previous = 2130837699;
    public static final int exo_controls_rewind = 2130837700;
  }
  public static final class id {
    public static final int exo_artwork = 2131755025;
    public static final int exo_content_frame = 2131755026;
    public static final int exo_controller_placeholder = 2131755027;
    public static final int exo_duration = 2131755028;
    public static final int exo_ffwd = 2131755029;
    public static final int exo_next = 2131755030;
    public static final int exo_overlay = 2131755031;
    public static final int exo_pause = 2131755032;
    public static final int exo_play = 2131755033;
    public static final int exo_position = 2131755034;
    public static final int exo_prev = 2131755035;
    public static final int exo_progress = 2131755036;
    public static final int exo_rew = 2131755037;
    public static final int exo_shutter = 2131755038;
    public static final int exo_subtitles = 2131755039;
    public static final int fill = 2131755051;
    public static final int fit = 2131755052;
    public static final int fixed_height = 2131755053;
    public static final int fixed_width = 2131755054;
    public static final int none = 2131755055;
    public static final int surface_view = 2131755056;
    public static final int texture_view = 2131755057;
  }
  public static final class layout {
    public static final int exo_playback_control_view = 2130903107;
    public static final int exo_simple_player_view = 2130903108;
  }
  public static final class string {
    public static final int exo_controls_fastforward_description = 2131296337;
    public static final int exo_controls_next_description = 2131296338;
    public static final int exo_controls_pause_description = 2131296339;
    public static final int exo_controls_play_description = 2131296340;
    public static final int exo_controls_previous_description = 2131296341;
    public static final int exo_controls_rewind_description = 2131296342;
    public static final int exo_controls_stop_description = 2131296343;
  }
  public static final class style {
    public static final int ExoMediaButton = 2131427359;
    public static final int ExoMediaButton_FastForward = 2131427560;
    public static final int ExoMediaButton_Next = 2131427561;
    public static final int ExoMediaButton_Pause = 2131427562;
    public static final int ExoMediaButton_Play = 2131427563;
    public static final int ExoMediaButton_Previous = 2131427564;
    public static final int ExoMediaButton_Rewind = 2131427565;
  }
  public static final class styleable {
    public static final int[] AspectRatioFrameLayout = new int[] { 2130771986 };
    public static final int AspectRatioFrameLayout_resize_mode = 0;
    public static final int[] PlaybackControlView = new int[] { 2130771969, 2130771971, 2130771987, 2130771988 };
    public static final int PlaybackControlView_controller_layout_id = 0;
    public static final int PlaybackControlView_fastforward_increment = 1;
    public static final int PlaybackControlView_rewind_increment = 2;
    public static final int PlaybackControlView_show_timeout = 3;
    public static final int[] SimpleExoPlayerView = new int[] { 2130771969, 2130771971, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130772359, 2130772360, 2130772361 };
    public static final int SimpleExoPlayerView_controller_layout_id = 0;
    public static final int SimpleExoPlayerView_fastforward_increment = 1;
    public static final int SimpleExoPlayerView_player_layout_id = 2;
    public static final int SimpleExoPlayerView_resize_mode = 3;
    public static final int SimpleExoPlayerView_rewind_increment = 4;
    public static final int SimpleExoPlayerView_show_timeout = 5;
    public static final int SimpleExoPlayerView_surface_type = 6;
    public static final int SimpleExoPlayerView_use_artwork = 7;
    public static final int SimpleExoPlayerView_default_artwork = 8;
    public static final int SimpleExoPlayerView_use_controller = 9;
  }
}
