/*
 * Static helpers for the app's screens: they turn epoch-millisecond strings into time and date
 * text, build AlertDialogs for confirmations and messages, and format, length-check and generate
 * values. The date helpers share one pattern: empty output for null or empty input, and "!Error:"
 * plus the input when it cannot be parsed as a long. Dialog helpers wrapped in try blocks log and
 * swallow failures, so the caller gets no signal that nothing was shown.
 */
package com.jalvevan.fieldservice.business;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Spinner;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("UnnecessaryLocalVariable")
@SuppressLint("SimpleDateFormat")
public class utilities {
    private static final String TAG = utilities.class.getCanonicalName();
    /**
     * Parses the text as epoch milliseconds and formats it as HH:mm in the device's default time
     * zone. For example, "90000" is 90 seconds after the epoch and gives "00:01" when that zone is
     * UTC.
     */
    public static String getFormatedTime(String unixTime) {
        String formattedTime = "";

        if (unixTime == null || unixTime.isEmpty()) {
            return formattedTime;
        }

        try {
            DateFormat format = new SimpleDateFormat("HH:mm");
            Date date = new Date(Long.valueOf(unixTime));
            formattedTime = format.format(date);
        } catch (Exception e) {
            formattedTime = "!Error:" + unixTime;
        }

        return formattedTime;
    }

    /**
     * Same steps as getFormatedTime with pattern dd/MM/yyyy HH:mm; "0" gives "01/01/1970 00:00"
     * when the default zone is UTC.
     */
    public static String getFormattedDateTime(String unixTime) {
        String formattedTime = "";

        if (unixTime == null || unixTime.isEmpty()) {
            return formattedTime;
        }

        try {
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date date = new Date(Long.valueOf(unixTime));
            formattedTime = format.format(date);
        } catch (Exception e) {
            formattedTime = "!Error:" + unixTime;
        }

        return formattedTime;
    }

    /**
     * Date-only variant; a negative value such as "-86400000" still parses and falls one day
     * before the epoch.
     */
    public static String getFormatedDate(String unixTime) {
        String formattedTime = "";

        if (unixTime == null || unixTime.isEmpty()) {
            return formattedTime;
        }

        try {
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date date = new Date(Long.valueOf(unixTime));
            formattedTime = format.format(date);
        } catch (Exception e) {
            formattedTime = "!Error:" + unixTime;
        }

        return formattedTime;
    }

    /**
     * Non-cancelable, so back presses and outside taps do nothing and the dialog closes only
     * through one of the two buttons. Either action may be null, in which case that button just
     * closes the dialog.
     */
    public static void confirm(Activity activity, int title, int message, int yesText, int noText, final Runnable yesAction, final Runnable noAction) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(yesText, (dialog, which) -> {
                if (yesAction!=null) {
                    yesAction.run();
                }
            });
            builder.setNegativeButton(noText, (dialog, which) -> {
                if (noAction!=null) {
                    noAction.run();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "unable to show info message", e);
        }
    }

    /**
     * Text-based twin of the resource-id confirm, with the same non-cancelable behaviour and null
     * handling.
     */
    public static void confirm(Activity activity, String title, String message, String yesText, String noText, final Runnable yesAction, final Runnable noAction) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(yesText, (dialog, which) -> {
                if (yesAction!=null) {
                    yesAction.run();
                }
            });
            builder.setNegativeButton(noText, (dialog, which) -> {
                if (noAction!=null) {
                    noAction.run();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "unable to show info message", e);
        }
    }

    /**
     * OK just closes the dialog because no click handler is passed.
     */
    public static void info(Context context, int title, int message) {
        info(context, title, message, null);
    }

    public static void info(Context context, int title, int message, final DialogInterface.OnClickListener onClickHandler) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton("OK", onClickHandler);
            alertDialog.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "unable to show info message", e);
        }
    }

    /**
     * The handler is tied both to OK and to dismissal. It therefore also runs when the user leaves
     * with back or an outside tap, which this builder allows because it stays cancelable.
     */
    public static void criticalInfo(Context context, String title, String message, final Runnable onClickHandler) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);

            alertDialog.setPositiveButton("OK", (dialog, which) -> {
                if (onClickHandler !=null) {
                    onClickHandler.run();
                }
            });

            alertDialog.setOnDismissListener(dialog -> {
                if (onClickHandler !=null) {
                    onClickHandler.run();
                }
            });

            alertDialog.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "unable to show info message", e);
        }
    }

    public static void info(Context context, String title, String message) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton("OK", null);
            alertDialog.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "error showing dialog", e);
        }
    }

    /**
     * Shows the given Spinner as the dialog body so the yes action can read its selection. Unlike
     * confirm there is no try block, so a failure here reaches the caller.
     */
    public static void confirmCombo(Activity activity, int title, int message, int yesText, int noText, final Runnable yesAction, final Runnable noAction, Spinner combo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setView(combo);
        builder.setPositiveButton(yesText, (dialog, which) -> {
            if (yesAction!=null) {
                yesAction.run();
            }
        });
        builder.setNegativeButton(noText, (dialog, which) -> {
            if (noAction!=null) {
                noAction.run();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Locale.ENGLISH fixes the decimal separator to a dot whatever the device locale; decimals 2
     * and 3.14159 give "3.14".
     */
    public static String formatDouble(@SuppressWarnings("SameParameterValue") int decimals, Double value) {
        return String.format(Locale.ENGLISH, "%1$." + decimals + "f", value);
    }

    /**
     * Checks only lengths, not which characters appear. A leading minus is dropped, then a dot is
     * used as separator if present, otherwise a comma. With a separator, the decimal part must
     * have exactly decSize characters and the integer part at most intSize: ("12.50", 3, 2) is
     * true, while ("12.5", 3, 2) is false. Only the first separator splits, so in "1.2.3" the
     * decimal part is "2.3".
     */
    public static boolean validateDecimal(String mValue, int intSize, int decSize) {
        if (mValue == null) return false;
        if (mValue.startsWith("-")) {
            mValue = mValue.substring(1);
        }
        String separator = ".";
        if (!mValue.contains(".")) {
            separator = ",";
            if (!mValue.contains(",")) {
                separator = null;
            }
        }

        if (separator != null) {
            int indexOfSeparator = mValue.indexOf(separator);
            if (indexOfSeparator >= 0) {
                String decimalPart = mValue.substring(indexOfSeparator+1);
                if (decimalPart.length() != decSize) return false;

                String intPart = mValue.substring(0, indexOfSeparator);

                return intPart.length() <= intSize;
            }
        }

        // Without a separator, decSize must be 0 and the value must have exactly intSize
        // characters: ("1234", 4, 0) is true but ("123", 4, 0) is false.
        return (decSize == 0) && (mValue.length() == intSize);
    }

    /**
     * Current wall-clock time in epoch milliseconds, read through Calendar.
     */
    public static Long getUnixtimemillis() {

        return Calendar.getInstance().getTime().getTime();
    }

    /**
     * Reads the first eight bytes of the UUID's text, which are hex-digit characters, as a
     * big-endian long and writes it in base 36. Only those first eight characters affect the
     * result.
     */
    public static String generateId() {
        UUID uuid = UUID.randomUUID();

        byte[] bytes = uuid.toString().getBytes();
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        return Long.toString(bb.getLong(), 36);
    }

    /**
     * Unboxes value, so a null Boolean throws NullPointerException instead of choosing falseValue.
     */
    public static String getBooleanAsString(Boolean value, String trueValue, String falseValue) {
        return (value) ? trueValue : falseValue;
    }

    /**
     * Maps null to an empty string and returns any other input unchanged.
     */
    public static String fixInventoryAddress(String str) {

        if (str == null)
            return "";
        return str;
    }

}
