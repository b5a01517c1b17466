package com.jalvevan.fieldservice.attendance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttendanceRulesTest {

    @Test
    public void orderStartsOnlyWhenNotCheckedInOrInTransit() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Utils.getLastCheckIn(context).cantStartWorkOrder());

        context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("USERNAME", "tecnico1")
                .putString(Utils.PREF_PREFIX + "tecnico1", Utils.ATTENDANCE_CHECK_IN).commit();
        assertTrue(Utils.getLastCheckIn(context).cantStartWorkOrder());

        context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString(Utils.PREF_PREFIX + "tecnico1", Utils.ATTENDANCE_IN_JOB).commit();
        assertFalse(Utils.getLastCheckIn(context).cantStartWorkOrder());
    }
}
