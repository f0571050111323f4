/*
 * Groups shared constants: the connect type enum used by Client, and the relative log directory
 * path.
 */
package com.tencent.wns.data;

import android.os.Parcel;

import java.io.File;

public final class DataConstants
{
    public static enum ConnectType {
        SIMPLE("SIMPLE"),
        IM("IM");

        private String label;

        ConnectType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        @Override
        public String toString() {
            return this.getLabel();
        }

        /**
         * Only the ordinal is sent, and Client's string form stores the type the same way.
         * Reordering the constants would change what saved and parcelled values mean.
         */
        public void writeToParcel(Parcel dest) {
            dest.writeInt(this.ordinal());
        }

        public static ConnectType readFromParcel(Parcel src) {
            int ordinal = src.readInt();
            return ConnectType.fromOrdinal(ordinal);
        }

        // Out-of-range ordinals fall back to SIMPLE
        public static ConnectType fromOrdinal(int ordinal) {
            ConnectType[] values = ConnectType.values();
            if ((ordinal < 0) || (ordinal >= values.length)) {
                return ConnectType.SIMPLE;
            }
            return values[ordinal];
        }
    }

    public static interface LogPaths {
        /**
         * Built with the platform separator, so on Android it is "Tencent/wns/Logs", a relative
         * path with no leading separator.
         */
        public static final String LOG_DIR =
                "Tencent" + File.separator + "wns" + File.separator + "Logs";
    }

    public static interface PlaceholderConstants {
        public static final String VALUE = null;
    }
}
