package com.jalvevan.fieldservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.client.WOUpdateTask;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FieldServiceServer;

/** WOCloseActivity on the repair order WO-1002: close with signature, escalate through WOCloseCOCActivity, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class CloseJobTest {

    private FieldServiceServer server;

    /** WO-1002 started, with the address data the close needs when withAddress, and the lookup tables stored. */
    private WOCloseActivity open(boolean withAddress) throws Exception {
        server = TodayOrders.start();
        WO start = WO.getUpdateWO(TodayOrders.app(), TodayOrders.order("WO-1002"));
        start.setEstado("EN PROCESO");
        if (withAddress) {
            start.setPlaca("GAB-0102");
            start.setPoste("SPL-08");
            start.setNumeroTap("07");
        }
        new WOUpdateTask(TodayOrders.app()).setWO(start).execute("workorder/update");
        assertTrue(AppTestSupport.waitFor(() -> "EN PROCESO".equals(TodayOrders.order("WO-1002").getEstado())
                && DataSource.getDatosSimples(TodayOrders.app(), "CONCLUSIONES").length == 3
                && DataSource.getRepairSolutionsForSingleCombo(TodayOrders.app(), "INTERNET", "SIN SERVICIO", "INTERMITENTE", true).length == 4, 15000));
        Intent intent = new Intent(TodayOrders.app(), WOCloseActivity.class)
                .putExtra("EXTRA_WOID", TodayOrders.order("WO-1002").getInternalId());
        return Robolectric.buildActivity(WOCloseActivity.class, intent).setup().visible().get();
    }

    @Test
    public void closedWithSignature() throws Exception {
        WOCloseActivity close = open(true);
        ViewGroup rows = close.findViewById(R.id.main_container);
        rows.getChildAt(4).findViewById(R.id.edit_text1).performClick();
        Intent signing = shadowOf(close).getNextStartedActivityForResult().intent;
        CaptureSignatureActivity signature = Robolectric.buildActivity(CaptureSignatureActivity.class, signing).setup().visible().get();
        signature.findViewById(R.id.signature_save).performClick();
        shadowOf(close).receiveResult(signing, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        assertTrue(AppTestSupport.waitFor(() -> file("firma.png") != null, 15000));
        assertNotNull(server.file(file("firma.png").get("uuid").getAsString()));

        select(rows, 0, "REQUIERE SEGUNDA VISITA");
        ((TextView) rows.getChildAt(1).findViewById(R.id.edit_text1)).setText("Se cambió el conector del cablemodem.");
        ((TextView) rows.getChildAt(2).findViewById(R.id.edit_text1)).setText("ana.solis@correo.example");
        select(rows, 3, "CAMBIO DE CONECTORES");
        rows.getChildAt(5).findViewById(R.id.edit_text1).performClick();
        accept();
        assertTrue(AppTestSupport.waitFor(close::isFinishing, 15000));
        JsonObject closed = server.order("WO-1002");
        assertEquals("FINALIZADA", closed.get("estado").getAsString());
        assertEquals("REQUIERE SEGUNDA VISITA", closed.get("conclusion").getAsString());
        assertEquals("Se cambió el conector del cablemodem.", closed.get("detalleTrabajoRealizado").getAsString());
        assertEquals("ana.solis@correo.example", closed.get("emailCliente").getAsString());
        assertEquals("CAMBIO DE CONECTORES", closed.get("solucionAveria").getAsString());
        assertEquals("tecnico1", closed.get("nombreUsuarioFinaliza").getAsString());
        assertEquals("FINALIZADA", TodayOrders.order("WO-1002").getEstado());
    }

    @Test
    public void escalatedWithQuestionnaire() throws Exception {
        WOCloseActivity close = open(true);
        ViewGroup rows = close.findViewById(R.id.main_container);
        ((TextView) rows.getChildAt(1).findViewById(R.id.edit_text1)).setText("Requiere revisión de la red.");
        rows.getChildAt(6).findViewById(R.id.edit_text1).performClick();
        WOCloseCOCActivity coc = Robolectric.buildActivity(WOCloseCOCActivity.class,
                shadowOf(close).getNextStartedActivity()).setup().visible().get();
        ViewGroup questions = coc.findViewById(R.id.main_container);
        ((CheckBox) questions.getChildAt(2).findViewById(R.id.edit_text1)).setChecked(true);
        questions.getChildAt(questions.getChildCount() - 1).findViewById(R.id.edit_text1).performClick();
        accept();
        assertTrue(AppTestSupport.waitFor(coc::isFinishing, 15000));
        JsonObject escalated = server.order("WO-1002");
        assertEquals("PENDIENTE", escalated.get("estado").getAsString());
        assertEquals("SINTECNICO", escalated.get("tecnicoAsignado").getAsString());
        assertEquals("30_COC", escalated.get("despacho").getAsString());
        assertEquals("Requiere revisión de la red.", escalated.get("detalleTrabajoRealizado").getAsString());
        JsonObject task = escalated.getAsJsonArray("tasks").get(0).getAsJsonObject();
        assertTrue(task.get("completado").getAsBoolean());
        assertTrue(task.get("descripcion").getAsString().startsWith(coc.getString(R.string.label_wo_coc_op1) + " Sí\n"));
    }

    /** The close checks run in order, each stops the close with its message, and nothing is sent. */
    @Test
    public void closeChecks() throws Exception {
        WOCloseActivity close = open(false);
        ViewGroup rows = close.findViewById(R.id.main_container);
        rows.getChildAt(5).findViewById(R.id.edit_text1).performClick();
        assertEquals(close.getString(R.string.label_wo_close_repair_solution_error), shownMessage());
        select(rows, 3, "AJUSTE DE NIVELES");
        ((TextView) rows.getChildAt(2).findViewById(R.id.edit_text1)).setText("ana.solis@");
        rows.getChildAt(5).findViewById(R.id.edit_text1).performClick();
        assertEquals(close.getString(R.string.error_invalid_email), shownMessage());
        ((TextView) rows.getChildAt(2).findViewById(R.id.edit_text1)).setText("");
        rows.getChildAt(5).findViewById(R.id.edit_text1).performClick();
        assertEquals(close.getString(R.string.msg_validate_address_amplia_nap) + "\n"
                + close.getString(R.string.msg_validate_address_amplia_cabinet) + "\n"
                + close.getString(R.string.msg_validate_address_amplia_splitter) + "\n", shownMessage());
        rows.getChildAt(6).findViewById(R.id.edit_text1).performClick();
        assertEquals(close.getString(R.string.msg_validate_address_tap), shownMessage());
        assertNull(shadowOf(close).getNextStartedActivity());
        AppTestSupport.waitFor(() -> false, 500);
        assertEquals("EN PROCESO", server.order("WO-1002").get("estado").getAsString());
    }

    private JsonObject file(String name) {
        for (JsonElement a : server.order("WO-1002").getAsJsonArray("archivos")) {
            if (name.equals(a.getAsJsonObject().get("filename").getAsString())) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    static void select(ViewGroup rows, int row, String item) {
        Spinner spinner = rows.getChildAt(row).findViewById(R.id.edit_text1);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                AppTestSupport.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    static String shownMessage() {
        String message = latestMessage();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /** The message of the dialog shown last, or null. */
    static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void accept() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }
}
