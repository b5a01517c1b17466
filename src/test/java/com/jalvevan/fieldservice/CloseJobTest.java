/*
 * Tests exercise the close form of order WO-1002 against a stub server. open() starts the server
 * and sends a WOUpdateTask that marks the order EN PROCESO, adding plate, post and tap number when
 * asked. It waits until that state and the lookup lists the form reads are stored locally, then
 * builds WOCloseActivity and keeps its row container in the shared field rows. The click, type and
 * select helpers address rows by child index in that container, so open() or a reassignment of
 * rows must come first.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.AppTestSupport.waitFor;
import static com.jalvevan.fieldservice.TodayOrders.accept;
import static com.jalvevan.fieldservice.TodayOrders.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.client.WOUpdateTask;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.FieldServiceServer;

/** WOCloseActivity on the repair order WO-1002: close with signature, escalate through WOCloseCOCActivity, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class CloseJobTest {

    /**
     * Set by open(); tests read the stored order from it to see what the screens sent.
     */
    private FieldServiceServer server;
    /**
     * Row container of the screen currently driven; the escalation test points it at the
     * questionnaire's container.
     */
    private ViewGroup rows;

    /** WO-1002 started (with the address data the close needs when withAddress) and its close form open. */
    private WOCloseActivity open(boolean withAddress) throws Exception {
        server = TodayOrders.start();
        // Builds an update from the order as stored locally, so only the fields set below change.
        WO start = WO.getUpdateWO(TodayOrders.app(), TodayOrders.order("WO-1002"));
        start.setEstado("EN PROCESO");
        if (withAddress) {
            start.setPlaca("GAB-0102");
            start.setPoste("SPL-08");
            start.setNumeroTap("07");
        }
        new WOUpdateTask(TodayOrders.app()).setWO(start).execute("workorder/update");
        // Waits for three things: the local order in the new state, three conclusions, and four
        // repair solutions for this service, fault and symptom combination, the counts the stub
        // server's tables give.
        assertTrue(waitFor(() -> "EN PROCESO".equals(TodayOrders.order("WO-1002").getEstado())
                && DataSource.getDatosSimples(TodayOrders.app(), "CONCLUSIONES").length == 3
                && DataSource.getRepairSolutionsForSingleCombo(TodayOrders.app(), "INTERNET", "SIN SERVICIO", "INTERMITENTE", true).length == 4, 15000));
        Intent intent = new Intent(TodayOrders.app(), WOCloseActivity.class)
                .putExtra("EXTRA_WOID", TodayOrders.order("WO-1002").getInternalId());
        WOCloseActivity close = Robolectric.buildActivity(WOCloseActivity.class, intent).setup().visible().get();
        rows = close.findViewById(R.id.main_container);
        return close;
    }

    @Test
    public void closedWithSignature() throws Exception {
        WOCloseActivity close = open(true);
        // Row 4 opens signature capture for a result.
        click(4);
        Intent signing = shadowOf(close).getNextStartedActivityForResult().intent;
        CaptureSignatureActivity signature = Robolectric.buildActivity(CaptureSignatureActivity.class, signing).setup().visible().get();
        signature.findViewById(R.id.signature_save).performClick();
        // Hands the signature screen's result intent back to the close screen the way the
        // framework would after that screen finishes.
        shadowOf(close).receiveResult(signing, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        // The saved signature is uploaded and appears as the order's single file.
        assertTrue(waitFor(() -> server.order("WO-1002").getAsJsonArray("archivos").size() == 1, 15000));
        JsonObject firma = server.order("WO-1002").getAsJsonArray("archivos").get(0).getAsJsonObject();
        assertEquals("firma.png", firma.get("filename").getAsString());
        assertNotNull(server.file(firma.get("uuid").getAsString()));

        // Row indices as used here: 0 conclusion, 1 work detail, 2 customer email, 3 repair
        // solution; 5 closes and 6 escalates.
        select(0, "REQUIERE SEGUNDA VISITA");
        type(1, "Se cambió el conector del cablemodem.");
        type(2, "ana.solis@correo.example");
        select(3, "CAMBIO DE CONECTORES");
        click(5);
        accept();
        assertTrue(waitFor(() -> "FINALIZADA".equals(TodayOrders.order("WO-1002").getEstado()), 15000));
        JsonObject closed = server.order("WO-1002");
        // Joining six fields with spaces checks them in one assertion; the last is the signed-in
        // user who closed the order.
        assertEquals("FINALIZADA REQUIERE SEGUNDA VISITA Se cambió el conector del cablemodem. ana.solis@correo.example CAMBIO DE CONECTORES tecnico1",
                String.join(" ", closed.get("estado").getAsString(), closed.get("conclusion").getAsString(),
                        closed.get("detalleTrabajoRealizado").getAsString(), closed.get("emailCliente").getAsString(),
                        closed.get("solucionAveria").getAsString(), closed.get("nombreUsuarioFinaliza").getAsString()));
    }

    @Test
    public void escalatedWithQuestionnaire() throws Exception {
        WOCloseActivity close = open(true);
        type(1, "Requiere revisión de la red.");
        // Row 6 starts the questionnaire screen as a plain start, not for a result.
        click(6);
        WOCloseCOCActivity coc = Robolectric.buildActivity(WOCloseCOCActivity.class,
                shadowOf(close).getNextStartedActivity()).setup().visible().get();
        // From here the row helpers act on the questionnaire, not the close form.
        rows = coc.findViewById(R.id.main_container);
        ((CheckBox) rows.getChildAt(2).findViewById(R.id.edit_text1)).setChecked(true);
        // The questionnaire's last row is its submit control.
        click(rows.getChildCount() - 1);
        accept();
        // The questionnaire finishes only after the escalation went through.
        assertTrue(waitFor(coc::isFinishing, 15000));
        JsonObject escalated = server.order("WO-1002");
        // Escalation leaves the order pending with no technician and dispatch 30_COC, carrying the
        // detail typed in row 1 of the close form.
        assertEquals("PENDIENTE SINTECNICO 30_COC Requiere revisión de la red.",
                String.join(" ", escalated.get("estado").getAsString(), escalated.get("tecnicoAsignado").getAsString(),
                        escalated.get("despacho").getAsString(), escalated.get("detalleTrabajoRealizado").getAsString()));
        JsonObject task = escalated.getAsJsonArray("tasks").get(0).getAsJsonObject();
        assertTrue(task.get("completado").getAsBoolean());
        // The first task's description begins with the first question's label, the answer " Sí"
        // and a newline.
        assertTrue(task.get("descripcion").getAsString().startsWith(coc.getString(R.string.label_wo_coc_op1) + " Sí\n"));
    }

    /** The close checks run in order, each stops the close with its message, and nothing is sent. */
    @Test
    public void closeChecks() throws Exception {
        // Without address data the address checks have something to report.
        WOCloseActivity close = open(false);
        // With nothing filled in, the first failing check is the missing repair solution.
        click(5);
        assertEquals(close.getString(R.string.label_wo_close_repair_solution_error), message());
        select(3, "AJUSTE DE NIVELES");
        // "ana.solis@" has no domain, so the email check fails.
        type(2, "ana.solis@");
        click(5);
        assertEquals(close.getString(R.string.error_invalid_email), message());
        // An empty email passes that check; the next stop is the address, whose three messages
        // share one dialog, each ending in a newline.
        type(2, "");
        click(5);
        assertEquals(close.getString(R.string.msg_validate_address_amplia_nap) + "\n"
                + close.getString(R.string.msg_validate_address_amplia_cabinet) + "\n"
                + close.getString(R.string.msg_validate_address_amplia_splitter) + "\n", message());
        // Escalating runs a check of its own, on the tap number.
        click(6);
        assertEquals(close.getString(R.string.msg_validate_address_tap), message());
        // No questionnaire was started.
        assertNull(shadowOf(close).getNextStartedActivity());
        // A condition that never holds just lets 500 ms pass, giving any request time to reach the
        // server before its state is read.
        waitFor(() -> false, 500);
        assertEquals("EN PROCESO", server.order("WO-1002").get("estado").getAsString());
    }

    private void click(int row) {
        // Every row keeps its input under the id edit_text1, whatever the widget type.
        rows.getChildAt(row).findViewById(R.id.edit_text1).performClick();
    }

    private void type(int row, String text) {
        ((TextView) rows.getChildAt(row).findViewById(R.id.edit_text1)).setText(text);
    }

    private void select(int row, String item) {
        Spinner spinner = rows.getChildAt(row).findViewById(R.id.edit_text1);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals against the string, so the spinner's adapter must
            // hold the exact strings.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                waitFor(() -> true, 0);
                return;
            }
        }
        // An item the spinner doesn't list fails the test, naming the item.
        throw new AssertionError(item + " not offered");
    }
}
