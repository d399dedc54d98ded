/*
 * Wraps one feed tile parsed from JSON. setJSONObject takes the id from the outer object and
 * everything else from the required "item" object, and builds a ShowModel when the item has a
 * "show" object. The getters derive display values: a title from the name or a localized per-type
 * title, a relative date for social tiles, thumbnails that fall back to the main image, and aspect
 * ratios. The calendar is parsed lazily from the time string and then cached. The Type enum maps
 * the item's "type" string to a tile kind and its title string resource.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TileModel extends Model {
    /**
     * Used when the item has no "maxTimeToShow". Three hours is 10,800,000 ms. The value is passed
     * to DateHelper.relativeDate for social tiles.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);
    private static final String TILE_ID_KEY = "id";
    private static final String TILE_PAGE_KEY = "page";
    private static final String TILE_ITEM_KEY = "item";
    private static final String TILE_TYPE_KEY = "type";
    private static final String TILE_TITLE_KEY = "title";
    private static final String TILE_NAME_KEY = "name";
    private static final String TILE_ENDLESS_KEY = "endless";
    private static final String TILE_SUBTITLE_KEY = "subtitle";
    private static final String TILE_TIME_KEY = "time";
    private static final String SUMMARY_KEY = "summary";
    private static final String TILE_IMAGE_URL_KEY = "imageUrl";
    private static final String TILE_IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String TILE_IMAGE_WIDTH_KEY = "imageWidth";
    private static final String TILE_CLICK_URL_KEY = "clickUrl";
    private static final String TILE_THUMB_URL = "thumbnailUrl";
    private static final String TILE_THUMB_HEIGHT = "thumbnailHeight";
    private static final String TILE_THUMB_WIDTH = "thumbnailWidth";
    private static final String TILE_MAX_TIME_KEY = "maxTimeToShow";
    private static final String TILE_SHOW_KEY = "show";
    private static final String TILE_PACKAGENAME_KEY = "packageName";
    private static final String TILE_SOURCE_KEY = "source";

    private String id;
    private String type;
    private String title;
    private String name;
    private String subtitle;
    private String time;
    private Calendar calendar;
    private String imageUrl;
    private double imageWidth;
    private double imageHeight;
    private String clickUrl;
    private String summary;
    /**
     * Taken from the item's own "id", which is separate from the outer id that serves as the
     * identifier.
     */
    private String newsFeedId;
    private String thumbnailUrl;
    private double thumbnailHeight;
    private double thumbnailWidth;
    private boolean endless;
    private long maxShowTime;
    private ShowModel showModel;
    private String packageName;
    private String source;
    public int visualIndex;
    private String page;

    @Override
    protected String generateIdentifier() {
        return id;
    }

    public TileModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    private TileModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // getJSONObject throws when "item" is missing or not an object, so the whole parse fails
        // in that case.
        JSONObject tileItem = jsonObject.getJSONObject(TILE_ITEM_KEY);
        id = nullifyIfNull(jsonObject.optString(TILE_ID_KEY, null));

        type = nullifyIfNull(tileItem.optString(TILE_TYPE_KEY, null));
        title = nullifyIfNull(tileItem.optString(TILE_TITLE_KEY, null));
        endless = tileItem.optBoolean(TILE_ENDLESS_KEY, true);
        name = nullifyIfNull(tileItem.optString(TILE_NAME_KEY, null));
        subtitle = nullifyIfNull(tileItem.optString(TILE_SUBTITLE_KEY, null));
        // A missing subtitle falls back to the title, so getSubtitle can still return a value for
        // items that only have a title.
        if (subtitle == null) {
            subtitle = title;
        }
        time = nullifyIfNull(tileItem.optString(TILE_TIME_KEY, null));

        // This optString call has no fallback, so a missing key yields an empty string rather than
        // null before it reaches nullifyIfNull.
        imageUrl = nullifyIfNull(tileItem.optString(TILE_IMAGE_URL_KEY));
        imageWidth = tileItem.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        imageHeight = tileItem.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);

        clickUrl = nullifyIfNull(tileItem.optString(TILE_CLICK_URL_KEY, null));
        newsFeedId = nullifyIfNull(tileItem.optString(TILE_ID_KEY, null));
        summary = nullifyIfNull(tileItem.optString(SUMMARY_KEY, null));

        thumbnailUrl = nullifyIfNull(tileItem.optString(TILE_THUMB_URL, null));
        thumbnailHeight = tileItem.optDouble(TILE_THUMB_HEIGHT, 0);
        thumbnailWidth = tileItem.optDouble(TILE_THUMB_WIDTH, 0);

        maxShowTime = tileItem.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // Unlike most fields, page and source are not passed through nullifyIfNull.
        page = tileItem.optString(TILE_PAGE_KEY, null);

        source = tileItem.optString(TILE_SOURCE_KEY, null);

        JSONObject showObject = tileItem.optJSONObject(TILE_SHOW_KEY);
        // A show is built only when the item has one. It is marked live only when the raw type
        // equals "livestream", and it inherits the tile's endless flag, which defaults to true.
        if (showObject != null) {
            showModel = new ShowModel(showObject);
            showModel.setIsLive(Type.STREAM.stringValue.equals(type));
            showModel.setEndless(endless);
        }
        packageName = nullifyIfNull(tileItem.optString(TILE_PACKAGENAME_KEY, null));
    }

    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {
        @Override
        public TileModel createFromParcel(Parcel in) {
            return new TileModel(in);
        }

        @Override
        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };

    /**
     * A null or unmatched type string maps to UNKNOWN.
     */
    public Type getType() {
        return Type.typeForString(type);
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * A non-empty name always wins. Otherwise the title comes from the type's title resource,
     * resolved through LocaleUtils. Facebook, Twitter and Instagram tiles pass that title to
     * DateHelper.relativeDate along with the parsed calendar, hour granularity and max show time.
     * Story tiles use the item title instead, which may be null.
     */
    public String getTileTitle(Context context) {
        String tileTitle;
        if (!TextUtils.isEmpty(name)) {
            tileTitle = name;
        } else {
            Type tileType = getType();
            tileTitle = LocaleUtils.getInstance().getString(context.getString(tileType.titleResId));
            switch (tileType) {
                case FACEBOOK:
                case TWITTER:
                case INSTAGRAM:
                    tileTitle = DateHelper.relativeDate(getCalendar(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE, getMaxShowTime(), tileTitle);
                    break;
                case STORY:
                    tileTitle = getTitle();
            }
        }
        return tileTitle;
    }

    /**
     * Social tiles put the item title in the subtitle slot, because getTileTitle shows a
     * date-based title for them. Every other type returns the subtitle, which already falls back
     * to the title.
     */
    public String getTileSubtitle() {
        String result;
        Type tileType = getType();
        switch (tileType) {
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                result = getTitle();
                break;
            default:
                result = getSubtitle();
        }
        return result;
    }

    public String getSummary() {
        return summary;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTime() {
        return time;
    }

    public Calendar getCalendar() {
        // The calendar is parsed only once and then cached. A null time returns null and is tried
        // again on the next call. A parse failure caches the current time instead.
        if (calendar == null && getTime() != null) {
            try {
                calendar = DateHelper.calendar(getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageHeight() {
        // The cast truncates, so 240.7 becomes 240.
        return (int) imageHeight;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    public double getImageRatio(double defValue) {
        // A missing dimension (stored as 0) returns defValue. Otherwise width divides height, so
        // 1280 by 720 gives about 1.78.
        if (imageWidth == 0 || imageHeight == 0) {
            return defValue;
        }
        return imageWidth / imageHeight;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getId() {
        return id;
    }

    public boolean isEndless() {
        return endless;
    }

    public String getThumbnailUrlOrDefault() {
        return thumbnailUrl != null ? thumbnailUrl : imageUrl;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public double getThumbnailHeight() {
        // A zero thumbnail height falls back to the image height. The width getter below falls
        // back to the image width the same way.
        return this.thumbnailHeight != 0 ? this.thumbnailHeight : this.imageHeight;
    }

    public double getThumbnailWidth() {
        return this.thumbnailWidth != 0 ? this.thumbnailWidth : this.imageWidth;
    }

    public double getThumbnailRatio(double defValue) {
        // Uses the raw thumbnail sizes with no image fallback. A tile with only image sizes
        // therefore gets defValue here, even though the size getters return the image values.
        if (thumbnailWidth == 0 || thumbnailHeight == 0) {
            return defValue;
        }
        return thumbnailWidth / thumbnailHeight;
    }

    public ShowModel getShow() {
        return showModel;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getMaxShowTime() {
        return maxShowTime;

    }

    public String getSource() {
        return source;
    }

    public PageModel.Type getPageType() {
        // page may be null when the item has no "page" entry.
        return PageModel.Type.fromKey(page);
    }

    public enum Type{

        /**
         * Each constant pairs the type string found in item JSON with the string resource used for
         * its default title.
         */
        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp", R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        /**
         * Matching uses equals, which is case-sensitive, so only "Instagram" maps here and
         * "instagram" becomes UNKNOWN.
         */
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        STREAM("livestream", R.string.tile_title_streams),
        PRIVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        PAGE_LINK("pagelink", R.string.tile_title_page_link),
        /**
         * The fallback type reuses the story title resource.
         */
        UNKNOWN("unknown", R.string.tile_title_story);

        int titleResId;

        public final String stringValue;

        Type(String value, int res) {
            titleResId = res;
            stringValue = value;
        }

        public static Type typeForString(String typeString) {
            // A linear scan over all constants that returns the first one whose string matches
            // exactly. A null argument never matches, so it returns UNKNOWN.
            for(Type type : Type.values()) {
                if(type.stringValue.equals(typeString)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
