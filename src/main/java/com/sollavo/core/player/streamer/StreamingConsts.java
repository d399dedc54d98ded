/*
 * Lists the stream formats, each with a numeric code and a name, and parses a format from either
 * the code or a name or MIME-like text.
 */
package com.sollavo.core.player.streamer;

import android.text.TextUtils;

public class StreamingConsts {
    public enum StreamType {
        MP3(0, "MP3"),
        AAC(1, "AAC"),
        WMA(2, "WMA"),
        HLS(3, "HLS"),
        UNKNOWN(4, "UNKNOWN");

        public int value;
        public String stringValue;

        StreamType(int aValue, String stringRepresentation) {
            value = aValue;
            stringValue = stringRepresentation;
        }

        public static StreamType parse(int aValue) {
            // Indexes by declaration order, which matches the codes 0–4; any other number throws
            // ArrayIndexOutOfBoundsException.
            return values()[aValue];
        }

        /**
         * Tries a case-insensitive name match first, then case-sensitive substrings: "audio/mpeg"
         * gives MP3 and "audio/aacp" gives AAC. Null or empty input gives UNKNOWN.
         */
        public static StreamType parse(String stringRepresentation) {
            if (!TextUtils.isEmpty(stringRepresentation)) {
                for (StreamType type : values()) {
                    if (type.stringValue.equalsIgnoreCase(stringRepresentation)) {
                        return type;
                    }
                }
                if (stringRepresentation.contains("mpeg")) {
                    return MP3;
                }
                if (stringRepresentation.contains("aac")) {
                    return AAC;
                }
                return UNKNOWN;
            }
            return UNKNOWN;
        }

    }
}
