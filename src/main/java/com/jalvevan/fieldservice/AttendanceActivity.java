/*
 * Records a technician's attendance marks for the day, for the user stored by the attendance
 * utilities. On create the buttons follow the cached last activity, then the server is asked for
 * the day's check-ins from local midnight until now, and its answer replaces last and re-runs
 * refreshButtons. A button press builds a CheckIn stamped with the current time and sends it. All
 * four buttons stay disabled until handlePutCheckInOk or handleError calls refreshButtons again.
 * The list holds only marks sent successfully from this screen.
 */
package com.jalvevan.fieldservice;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvevan.fieldservice.api.CheckIn;
import com.jalvevan.fieldservice.attendance.LastCheckIn;
import com.jalvevan.fieldservice.attendance.Utils;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSGetCheckInsTask;
import com.jalvevan.fieldservice.client.FSPutCheckInTask;
import com.jalvevan.fieldservice.client.GetCheckInsHandler;
import com.jalvevan.fieldservice.client.PutCheckInHandler;

import java.util.Calendar;
import java.util.Date;

/**
 * Attendance: shows the technician's last activity of the day and the check-ins made here, and
 * sends check-in, check-out and break marks. Only the buttons that follow the last activity are
 * enabled.
 */
public class AttendanceActivity extends AppCompatActivity implements GetCheckInsHandler, PutCheckInHandler {

    /**
     * Action ids passed to the tasks and echoed back in the handler callbacks; the handlers here
     * do not branch on them.
     */
    private static final int ACTION_GET_CHECK_INS = 3001;
    private static final int ACTION_PUT_CHECK_IN = 3002;

    private String username;
    /**
     * Code of the latest activity, taken first from the cache, then from the server, then from the
     * last successful mark; null or empty means nothing today.
     */
    private String last;
    private TextView status;
    private ArrayAdapter<String> checkIns;
    private Button checkIn;
    private Button checkOut;
    private Button breakStarts;
    private Button breakEnds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        SimpleWOActivity.setToolbar(this);
        setTitle(R.string.menu_attendance);
        LastCheckIn lastCheckIn = Utils.getLastCheckIn(this);
        username = lastCheckIn.getUsername();
        last = lastCheckIn.getLastCheckIn();
        status = findViewById(R.id.attendance_status);
        checkIns = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.attendance_list)).setAdapter(checkIns);
        checkIn = bind(R.id.attendance_check_in, Utils.ATTENDANCE_CHECK_IN);
        checkOut = bind(R.id.attendance_check_out, Utils.ATTENDANCE_CHECK_OUT);
        breakStarts = bind(R.id.attendance_break_starts, Utils.ATTENDANCE_BREAK_STARTS);
        breakEnds = bind(R.id.attendance_break_ends, Utils.ATTENDANCE_BREAK_ENDS);
        refreshButtons();

        // The day's check-ins, from midnight until now; the task keeps only the latest one.
        Calendar day = Calendar.getInstance();
        // Zeroes every field below the day, so the start time is local midnight of today.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Utilities.executeTask(new FSGetCheckInsTask(getApplicationContext(), ACTION_GET_CHECK_INS, username, this,
                day.getTimeInMillis(), new Date().getTime()));
    }

    private Button bind(int id, String activity) {
        Button button = findViewById(id);
        // Each button sends its own activity code; the four bound here are check-in, check-out,
        // break start and break end.
        button.setOnClickListener(v -> checkIn(activity));
        return button;
    }

    private void checkIn(String activity) {
        CheckIn ci = new CheckIn();
        ci.setActivity(activity);
        ci.setLogTime(new Date().getTime());
        ci.setTechnician(username);
        // Disabled until the server answers, so a mark is not sent twice.
        setButtons(false, false, false, false);
        Utilities.executeTask(new FSPutCheckInTask(getApplicationContext(), ACTION_PUT_CHECK_IN, this), ci);
    }

    /**
     * Not checked in (no activity today or checked out): only check-in. On a break: only its end.
     * Otherwise (checked in, break ended, in a job or in transit): check-out and break start.
     */
    private void refreshButtons() {
        // Traced as (in, out, starts, ends): null gives (true, false, false, false); break start
        // gives (false, false, false, true); check-in, break end, job or transit gives (false,
        // true, true, false). An unknown code is shown raw through label's default branch.
        boolean none = last == null || last.isEmpty();
        boolean in = !none && !Utils.ATTENDANCE_CHECK_OUT.equals(last);
        boolean onBreak = Utils.ATTENDANCE_BREAK_STARTS.equals(last);
        setButtons(!in, in && !onBreak, in && !onBreak, onBreak);
        status.setText(none ? getString(R.string.attendance_none) : getString(R.string.attendance_last, label(last)));
    }

    private void setButtons(boolean in, boolean out, boolean starts, boolean ends) {
        checkIn.setEnabled(in);
        checkOut.setEnabled(out);
        breakStarts.setEnabled(starts);
        breakEnds.setEnabled(ends);
    }

    private String label(String activity) {
        switch (activity) {
            case Utils.ATTENDANCE_CHECK_IN:
                return getString(R.string.attendance_check_in);
            case Utils.ATTENDANCE_CHECK_OUT:
                return getString(R.string.attendance_check_out);
            case Utils.ATTENDANCE_BREAK_STARTS:
                return getString(R.string.attendance_break_starts);
            case Utils.ATTENDANCE_BREAK_ENDS:
                return getString(R.string.attendance_break_ends);
            case Utils.ATTENDANCE_IN_JOB:
                return getString(R.string.attendance_in_job);
            case Utils.ATTENDANCE_IN_TRANSIT:
                return getString(R.string.attendance_in_transit);
            default:
                return activity;
        }
    }

    @Override
    public void handleGetCheckInsOk(int action, String lastActivity) {
        last = lastActivity;
        refreshButtons();
    }

    @Override
    public void handlePutCheckInOk(int action, CheckIn checkIn) {
        last = checkIn.getActivity();
        // The entry is the mark's log time in milliseconds, formatted, then two spaces and the
        // readable label; entries are appended in the order the answers arrive.
        checkIns.add(utilities.getFormatedTime(String.valueOf(checkIn.getLogTime())) + "  " + label(last));
        refreshButtons();
    }

    @Override
    public void handleError(int action, Exception error) {
        new DialogBuilder(this).setMessage(Utilities.exceptionMessage(this, error)).buildErrorDialog();
        // Re-enables the buttons that fit the last known activity, since checkIn disabled them
        // all; a failed mark leaves last unchanged.
        refreshButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
