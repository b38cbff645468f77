package app.cards.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Millis are epoch milliseconds.
 *
 * Date strings are read by one parser: ISO-8601 as sent by the server ("2024-03-01",
 * "2024-03-01T10:15:30", with or without fractions of a second, ending in "Z" or an offset such as
 * "+01:00") and the card's "dd/MM/yyyy". Text without an offset is read as UTC.
 */
public class DateUtils2 {
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy"};
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long nowMillis() {
        return now();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long currentTimestamp() {
        return now();
    }

    public static Date getUtcNow() {
        return new Date();
    }

    public static long toMillis(Date date) {
        return date.getTime();
    }

    /**
     * Returns null when the text is null or not a date in one of the accepted forms.
     */
    private static Date parse(String value) {
        if (value == null) {
            return null;
        }
        // Fractions of a second are dropped, and "Z" or "+01:00" become "+0000" or "+0100".
        String text = value.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(UTC);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * A string that does not parse gives 0.
     */
    public static long parseToMillis(String value) {
        Date date = parse(value);
        return date == null ? 0 : date.getTime();
    }

    public static long parseDate(String value) {
        return parseToMillis(value);
    }

    public static long toEpochMillis(String value) {
        return parseToMillis(value);
    }

    /**
     * Formats in the device's time zone.
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getDateString(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    public static String formatMillis(long millis, String pattern) {
        return formatDate(new Date(millis), pattern);
    }

    /**
     * Date and time joined by a space, e.g. "01/03/2024 10:15".
     */
    public static String formatDateTime(long millis, String datePattern, String timePattern) {
        return formatMillis(millis, datePattern + " " + timePattern);
    }

    public static String formatTimestamp(Long millis, String datePattern, String timePattern) {
        return formatDateTime(millis, datePattern, timePattern);
    }

    /**
     * Reformats a date string; text that does not parse comes back unchanged. Parsed and formatted
     * in UTC, so a date without a time keeps its day.
     */
    public static String formatDate(String value, String pattern) {
        Date date = parse(value);
        if (date == null) {
            return value;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    public static boolean isExpired(long millis) {
        return millis < now();
    }

    /**
     * month is 0-based, as DatePicker gives it. Seconds and milliseconds are 0.
     */
    public static Date createDate(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }
}
