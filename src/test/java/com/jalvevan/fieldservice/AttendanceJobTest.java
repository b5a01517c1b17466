/*
 * Robolectric tests drive the attendance screen against a stub field-service server. Each test
 * starts the server, signs a technician in and opens the screen through open(). It then clicks
 * attendance buttons and checks four things: the marks the server stored, the status text, the
 * enabled pattern that buttons() reads, and whether the last check-in blocks starting a work
 * order. The second test opens a second screen after the break starts, to check the state that
 * screen rebuilds.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.attendance.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class AttendanceJobTest {

    /** Opens the screen once the day's check-ins it asks for have come back. */
    static AttendanceActivity open() {
        AttendanceActivity screen = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        // The cast relies on AsyncTask.THREAD_POOL_EXECUTOR being a ThreadPoolExecutor, which is
        // what lets the active count and queue be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 10 s until no task is running and none is queued, so the screen's load
        // request has finished before results are read.
        AppTestSupport.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
        // Background work that finished still posts its results to the main looper; idling it runs
        // them so the views show the loaded state.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Check-in, check-out, break start, break end: which are enabled. */
    static List<Boolean> buttons(AttendanceActivity a) {
        // Index 0 to 3 follows the order in the javadoc, so for example [true, false, false,
        // false] means only check-in is offered.
        return Arrays.asList(a.findViewById(R.id.attendance_check_in).isEnabled(), a.findViewById(R.id.attendance_check_out).isEnabled(),
                a.findViewById(R.id.attendance_break_starts).isEnabled(), a.findViewById(R.id.attendance_break_ends).isEnabled());
    }

    static String status(AttendanceActivity a) {
        return ((TextView) a.findViewById(R.id.attendance_status)).getText().toString();
    }

    @Test
    public void checkInIsStoredAndOpensCheckOutAndBreak() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        AppTestSupport.signIn("tecnico1", "clave");
        AttendanceActivity screen = open();
        assertEquals("Sin registros hoy", status(screen));
        assertEquals(Arrays.asList(true, false, false, false), buttons(screen));
        // Before any mark of the day, the last check-in does not block starting an order.
        assertFalse(Utils.getLastCheckIn(screen).cantStartWorkOrder());

        screen.findViewById(R.id.attendance_check_in).performClick();
        // The click sends the mark asynchronously; check-out turning enabled is the signal that
        // the reply was applied.
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.attendance_check_out).isEnabled(), 10000));
        // Index 0 is the first and, in this test, only mark the server received.
        JsonObject checkIn = server.checkIns().get(0);
        assertEquals("tecnico1", checkIn.get("technician").getAsString());
        assertEquals(Utils.ATTENDANCE_CHECK_IN, checkIn.get("activity").getAsString());
        assertEquals("Última actividad: Entrada", status(screen));
        assertEquals(Arrays.asList(false, true, true, false), buttons(screen));
        // Checked in but in no job yet: no order may start.
        assertTrue(Utils.getLastCheckIn(screen).cantStartWorkOrder());
    }

    @Test
    public void onBreakOnlyItsEndIsOfferedAlsoWhenReopened() throws Exception {
        FieldServiceServer server = AppTestSupport.startServer();
        AppTestSupport.signIn("tecnico1", "clave");
        AttendanceActivity screen = open();
        screen.findViewById(R.id.attendance_check_in).performClick();
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.attendance_break_starts).isEnabled(), 10000));
        screen.findViewById(R.id.attendance_break_starts).performClick();
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.attendance_break_ends).isEnabled(), 10000));
        assertEquals(Arrays.asList(false, false, false, true), buttons(screen));
        // Two marks reached the server: the check-in and the break start.
        assertEquals(2, server.checkIns().size());
        // Unlike right after the check-in, with the break start as the last mark this check
        // reports that an order may start.
        assertFalse(Utils.getLastCheckIn(screen).cantStartWorkOrder());

        // The reopened screen reads the latest mark of the day from the server.
        AttendanceActivity reopened = open();
        assertEquals("Última actividad: Inicio de descanso", status(reopened));
        assertEquals(Arrays.asList(false, false, false, true), buttons(reopened));
    }
}
