/*
 * Reformats the API's ISO-8601 timestamps into a short US-English date. Both formats are set to
 * UTC, so the device's time zone plays no part in the day shown, and a null input throws
 * ParseException at offset 0.
 */
package helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {
    /**
     * Turns the API's ISO-8601 date, such as 2019-03-04T10:15:30.000Z, into a short date such as
     * Mar 4, 2019.
     */
    public static String formatPublishedDate(String publishedAt) throws ParseException {
        if (publishedAt == null) {
            throw new ParseException("No published date", 0);
        }
        // The pattern stops at seconds, and parse reads only that prefix, so the trailing
        // milliseconds and Z are ignored.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        SimpleDateFormat shortFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        shortFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return shortFormat.format(isoFormat.parse(publishedAt));
    }
}
