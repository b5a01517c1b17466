/*
 * Checks how order updates are built and applied. The first test builds a partial WO from the
 * local WO-1003, stores a pending update with DataSource.markUpdatedInDatabase, and shows that the
 * next partial starts from it. It then sends one with WOUpdateTask and checks that the answer
 * replaced the local order and cleared the pending update. The second test starts WO-1001 as an
 * unknown user and checks the error dialog while both copies stay ASIGNADA.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.client.WOUpdateTask;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import stubs.server.FieldServiceServer;

@RunWith(RobolectricTestRunner.class)
public class WOUpdateRulesTest {

    @Test
    public void partialOrderCarriesPendingChangesAndTheAnswerReplacesTheLocalOrder() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        WO local = DataSource.getWOByObjectId(context, "WO-1003");

        // Only the order's keys and the signed-in user: any other field would overwrite the server's.
        WO partial = WO.getUpdateWO(context, local);
        // Gson leaves out null fields by default, so the key set shows exactly which fields
        // getUpdateWO filled.
        assertEquals(Set.of("objectId", "fechaPedido", "estado", "tecnicoAsignado", "despacho", "usrDomain"),
                JsonParser.parseString(new Gson().toJson(partial)).getAsJsonObject().keySet());
        assertEquals(local.getFechaPedido(), partial.getFechaPedido());
        assertEquals("tecnico1", partial.getUsrDomain());

        // An update not yet accepted is the base of the next one.
        partial.setNumeroTap("NAP-3");
        // The partial's JSON is stored as the pending update of the local order.
        DataSource.markUpdatedInDatabase(context, local, null, new Gson().toJson(partial));
        partial = WO.getUpdateWO(context, local);
        assertEquals("NAP-3", partial.getNumeroTap());

        partial.setPlaca("GAB-9");
        // The task is given the workorder/update path; its result is awaited by polling the local
        // order below.
        new WOUpdateTask(context).setWO(partial).execute("workorder/update");
        assertTrue(AppTestSupport.waitFor(() -> "GAB-9".equals(DataSource.getWOByObjectId(context, "WO-1003").getPlaca()), 15000));
        WO stored = DataSource.getWOByObjectId(context, "WO-1003");
        // NAP-3 came only from the pending update, so it was sent along with GAB-9.
        assertEquals("NAP-3", stored.getNumeroTap());
        // The client name and the two materials were never in the partial; they come from the
        // server's answer stored in place of the local order.
        assertEquals("Laura Jiménez Mora", stored.getNombreCliente());
        assertEquals(2, stored.getMateriales().size());
        // No pending update is left once the answer is stored.
        assertNull(DataSource.getUpdateWO(context, stored));
        assertEquals("NAP-3", server.order("WO-1003").get("numeroTap").getAsString());
        // The server still has both elemento entries, so the partial did not remove them.
        assertEquals(2, server.order("WO-1003").getAsJsonArray("elemento").size());
    }

    @Test
    public void refusedUpdateShowsAnErrorAndStoresNothing() throws Exception {
        FieldServiceServer server = TodayOrders.start();
        Context context = RuntimeEnvironment.getApplication();
        WorkOrderActivity screen = Robolectric.buildActivity(WorkOrderActivity.class,
                WorkOrderJobTest.orderIntent(WorkOrderActivity.class, "WO-1001")).setup().get();
        // The server refuses a user it does not know.
        AppTestSupport.setUser("desconocido", "");
        WorkOrderJobTest.click(screen, R.string.btn_wo_start);
        // Confirms the start dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String error = screen.getString(R.string.error_updating_wo);
        // The error may not be in the latest dialog, so every shown dialog is searched.
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> shows(d, error)), 15000));
        WO local = DataSource.getWOByObjectId(context, "WO-1001");
        assertEquals("ASIGNADA", local.getEstado());
        // A refused update leaves no pending update behind.
        assertNull(DataSource.getUpdateWO(context, local));
        assertEquals("ASIGNADA", server.order("WO-1001").get("estado").getAsString());
    }

    static boolean shows(Dialog dialog, String message) {
        TextView text = dialog.findViewById(android.R.id.message);
        // The message must match exactly through contentEquals while the dialog is showing; a
        // dialog without android.R.id.message never matches.
        return dialog.isShowing() && text != null && message.contentEquals(text.getText());
    }
}
