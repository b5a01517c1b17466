/*
 * Drives the materials report from Settings: a two-day range is picked, the search intent is
 * checked, and the report lists each order's materials or a "no materials" line. The range is sent
 * as epoch milliseconds, from the start of the first day to the last millisecond of the second. A
 * second test opens the detail screen directly while signed out and expects the sign-in dialog.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

/** Settings → WOMaterialsReport → WOMaterialsReportDetail: the materials of the orders in the chosen days. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsReportJobTest {

    @Test
    public void materialsOfTheChosenDaysListed() throws Exception {
        TodayOrders.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_materials).performClick();
        WOMaterialsReport report = Robolectric.buildActivity(WOMaterialsReport.class,
                shadowOf(settings).getNextStartedActivity()).setup().visible().get();
        ViewGroup rows = report.findViewById(R.id.main_container);
        LocalDate today = LocalDate.now();
        // Row 0 is the start date and row 1 the end date. Each opens a date picker.
        pick(rows, 0, today.minusDays(1));
        pick(rows, 1, today);
        // Row 2 starts the search.
        rows.getChildAt(2).findViewById(R.id.edit_text1).performClick();

        Intent search = shadowOf(report).getNextStartedActivity();
        // The start of the range is midnight at the start of yesterday, in the device's time zone.
        assertEquals(today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                search.getLongExtra("EXTRA_FROM", 0));
        // The end of the range is one millisecond before tomorrow's midnight, so all of today is
        // included.
        assertEquals(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1,
                search.getLongExtra("EXTRA_TO", 0));
        WOMaterialsReportDetail detail = Robolectric.buildActivity(WOMaterialsReportDetail.class, search).setup().visible().get();
        assertTrue(waitFor(() -> shown(detail).contains("CABLE DROP FIBRA"), 15000));
        List<String> shown = shown(detail);
        // The report writes the quantity as 45.0 with no space before the unit, unlike the order's
        // material list.
        assertTrue(shown.contains("45.0[METROS]"));
        assertTrue(shown.contains("CXNK00A1B2C3"));
        // Yesterday's order has none; the other technician's order is not listed.
        int yesterday = shown.indexOf(shown.stream().filter(t -> t.endsWith(" - 1005")).findFirst().orElseThrow());
        assertEquals(detail.getString(R.string.report_no_mats), shown.get(yesterday + 1));
        // Order 2001 belongs to another technician and must not be listed.
        assertFalse(shown.stream().anyMatch(t -> t.endsWith(" - 2001")));
    }

    /** Before anyone has signed in, the report asks the technician to sign in. */
    @Test
    public void signedOutReportAsksToSignIn() throws Exception {
        AppTestSupport.startServer();
        Intent search = new Intent(TodayOrders.app(), WOMaterialsReportDetail.class)
                .putExtra("EXTRA_FROM", 0L).putExtra("EXTRA_TO", System.currentTimeMillis());
        WOMaterialsReportDetail detail = Robolectric.buildActivity(WOMaterialsReportDetail.class, search).setup().visible().get();
        String signIn = detail.getString(R.string.msg_login_error_message);
        assertTrue(LoginJobTest.dialogText(), waitFor(() -> LoginJobTest.dialogText().contains(signIn), 15000));
    }

    /** Picks the day in the date row's picker. */
    private static void pick(ViewGroup rows, int row, LocalDate day) {
        rows.getChildAt(row).findViewById(R.id.edit_text1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker takes months from 0, so the month value is lowered by one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // The positive button applies the date to the row.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);
    }

    private static List<String> shown(WOMaterialsReportDetail detail) {
        return AppTestSupport.texts(detail.findViewById(R.id.main_container));
    }
}
