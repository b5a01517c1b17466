/*
 * Checks the settings and about screens with a signed-in technician. Each settings row must start
 * its own screen, and the refresh row must fetch the tables into the local data source. The about
 * screen is read as text only.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void rowsOpenTheirScreensAndRefreshFetchesTheTables() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signIn("tecnico1", "clave");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The two arrays are paired by index, so the row at position i must start the screen at
        // position i; keep them in step.
        int[] rows = {R.id.settings_account, R.id.settings_inventory, R.id.settings_materials, R.id.settings_about};
        Class<?>[] screens = {LoginActivity.class, WOInventoryListActivity.class, WOMaterialsReport.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // Each click's started intent is taken from the shadow in turn, so checking in a loop
            // finds each row's own screen.
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        settings.findViewById(R.id.settings_refresh_tables).performClick();
        // "materiales" is fetched only from here.
        assertTrue(AppTestSupport.waitFor(() -> DataSource.getMaterials(settings).size() == 6, 15000));
        assertEquals("CABLE DROP FIBRA", DataSource.getMaterials(settings).get(0).getDescription());
        assertEquals(4, DataSource.getSites(settings).size());
    }

    @Test
    public void aboutShowsNameVersionAndSupport() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Every text in the whole window is collected; the list is printed in the failure message
        // if one is missing.
        List<String> texts = AppTestSupport.texts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Field Service", "Versión 1.0",
                "Soporte: support@mail.example")));
    }
}
