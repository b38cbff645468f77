package app.cards.util;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Formats timestamps for display.
 */
public final class DateTimeFormat {
    /**
     * The only instance; the constructor is private.
     */
    public static final Formatter DEFAULT_FORMATTER = new Formatter();

    public static final class Formatter {
        private Formatter() {
        }

        /**
         * Takes milliseconds since the epoch. isToday uses the device's time zone. Today gives
         * e.g. "14:05", any other day "03/02/24".
         */
        public final String formatForDisplay(long timeStamp) {
            Date date = new Date(timeStamp);
            // Same day: show only the time, otherwise a short date
            if (DateUtils.isToday(timeStamp)) {
                return DateUtils2.getDateString(date, "HH:mm");
            }

            return DateUtils2.getDateString(date, "dd/MM/yy");
        }
    }
}
