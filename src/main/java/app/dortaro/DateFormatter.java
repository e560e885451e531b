package app.dortaro;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text of the news items.
 */
public class DateFormatter {

    public static String format(long millis) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(millis));
    }
}
