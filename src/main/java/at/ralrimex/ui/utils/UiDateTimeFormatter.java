package at.ralrimex.ui.utils;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Small UI-only formatting helper.
 * <p>
 * Stored {@link OffsetDateTime} values are kept untouched in the model/persistence layer (DB, sync).
 * This class is only meant to convert them to local wall-clock time for labels/tooltips and for display-only computations.
 */
public final class UiDateTimeFormatter {

    private static final String EMPTY = "—";
    /**
     * The zone is read once at class load; later changes to the system default zone are not picked
     * up.
     */
    private static final ZoneId UI_ZONE = ZoneId.systemDefault();

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final DateTimeFormatter DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm");


    private UiDateTimeFormatter() {}

    public static String date(OffsetDateTime value) {
        // Null renders as the dash placeholder, the same value empty() returns.
        if (value == null) return EMPTY;
        // Converts to the local zone before formatting, so 23:30 UTC shows the next day's date in
        // a UTC+1 zone.
        return value
                .atZoneSameInstant(UI_ZONE)
                .format(DATE_FORMAT);
    }

    public static String dateTime(OffsetDateTime value) {
        if (value == null) return EMPTY;
        return value
                .atZoneSameInstant(UI_ZONE)
                .format(DATE_TIME_FORMAT);
    }

    public static String time(OffsetDateTime value) {
        if (value == null) return EMPTY;
        return value
                .atZoneSameInstant(UI_ZONE)
                .format(TIME_FORMAT);
    }

    public static String empty() {
        return EMPTY;
    }

}
