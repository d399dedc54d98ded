/*
 * Reports the download state, progress and id of a show by finding the first download known to the
 * system DownloadManager whose URI equals the show's stream URL. Nothing is cached: getStatus,
 * getProgress and identifier each run a fresh query through findDownload, read the columns they
 * need from the matched row and close the cursor. The STATUS_ values are this class's own codes,
 * separate from the system's status numbers.
 */
package com.sollavo.core.clients;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollavo.core.models.ShowModel;

/**
 * The download state of past shows, read from the system's downloads of their streams.
 */
public class ShowsDownloadManager {
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_FAILED = 3;

    private static ShowsDownloadManager sInstance;

    private final DownloadManager mDownloadManager;

    /**
     * getInstance passes the application context, so the singleton never holds on to a caller's
     * activity.
     */
    private ShowsDownloadManager(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Maps the system status onto this class's codes: successful becomes DOWNLOADED and failed
     * becomes FAILED. Every other status, such as pending, running or paused, becomes DOWNLOADING.
     * A show with no matching download gives NONE.
     */
    public int getStatus(ShowModel show) {
        Cursor cursor = findDownload(show);
        if (cursor == null) {
            return STATUS_NONE;
        }
        try {
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    return STATUS_DOWNLOADED;
                case DownloadManager.STATUS_FAILED:
                    return STATUS_FAILED;
                default:
                    return STATUS_DOWNLOADING;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The part downloaded, 0 to 1; 0 while the size is not known.
     */
    public float getProgress(ShowModel show) {
        Cursor cursor = findDownload(show);
        if (cursor == null) {
            return 0f;
        }
        try {
            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Example: 3,000,000 of 12,000,000 bytes gives 0.25. A total of -1, the system's value
            // for an unknown size, or a total of 0 gives 0 instead of a division by that total.
            return total > 0 ? (float) done / total : 0f;
        } finally {
            cursor.close();
        }
    }

    /**
     * The id of the show's download, -1 when it has none.
     */
    public long identifier(ShowModel show) {
        Cursor cursor = findDownload(show);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor on the download of the show's stream, or null.
     */
    private Cursor findDownload(ShowModel show) {
        // An empty query lists every download. The loop stops at the first row whose URI matches
        // and returns the cursor positioned on that row, so the caller must close it.
        // TextUtils.equals counts two nulls as equal.
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query());
        int uriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
        while (cursor.moveToNext()) {
            if (TextUtils.equals(show.getStreamUrl(), cursor.getString(uriColumn))) {
                return cursor;
            }
        }
        cursor.close();
        return null;
    }
}
