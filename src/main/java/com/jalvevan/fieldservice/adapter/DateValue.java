package com.jalvevan.fieldservice.adapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date picked by the user, held as its "dd/MM/yyyy" text (the app's date format, as in
 * utilities.getFormatedDate).
 */
public class DateValue extends TextValue {
    /**
     * Stores the text as given; it is only parsed when getDate runs, so a bad value shows no error
     * until then.
     */
    public DateValue(String label, String value, boolean editable) {
        super(label, value, editable);
    }

    /**
     * Epoch milliseconds of the start of the chosen day, or of its last millisecond when endOfDay
     * is set. No date chosen, or one that does not parse, counts as today.
     */
    public long getDate(boolean endOfDay) {
        // Calendar.getInstance uses the default time zone, so the day limits are local ones.
        Calendar calendar = Calendar.getInstance();
        try {
            // SimpleDateFormat is lenient by default, so a day or month out of range rolls over
            // instead of failing.
            calendar.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(getValue1()));
        } catch (ParseException e) {
            // keep today
        }
        // Both branches are needed: after a failed parse the calendar still holds the current time
        // of day.
        if (endOfDay) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar.getTimeInMillis();
    }
}
