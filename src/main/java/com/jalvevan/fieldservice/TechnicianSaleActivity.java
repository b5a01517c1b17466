/*
 * Records a technician sale for the current work order and uploads it as a completed task. The
 * form holds one sale item of category plus subcategories, an 8-digit phone and a note. send
 * checks these in order and, after a confirm dialog, updateWorkOrder builds the order text,
 * appends a Task carrying it and uploads the order. The upload callbacks either copy the text to
 * the clipboard and close, or undo the appended task. The items list is shared with the adapter,
 * and orderToSend records whether the current sale has already been built and sent.
 */
package com.jalvevan.fieldservice;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvevan.fieldservice.adapter.TechnicianSaleItemAdapter;
import com.jalvevan.fieldservice.business.Task;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TechnicianSaleActivity extends FSActivity implements FSTaskHandler<String, Object>, WOUpdateHandler {

    /**
     * Tags this screen's upload so the response callbacks act only on it.
     */
    private static final int ACTION_UPDATE_WO = 1000;
    /**
     * The same list is handed to the adapter, so the add button, validation and buildOrder all
     * read the rows the adapter shows.
     */
    private final List<TechnicianSaleItemAdapter.TechnicianSaleItem> items = new ArrayList<>();
    private TechnicianSaleItemAdapter adapter;
    private String username;
    private View buttonAdd;
    /**
     * Null until the first confirm; reset to null when the upload fails.
     */
    private String orderToSend;
    private EditText editTextObs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_sale);
        setToolbar();
        prepareHeader();
        setTitle(R.string.title_activity_technician_sale);
        SharedPreferences mySharedPreferences = getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
        // Falls back to the work order's assigned technician when no USERNAME is stored.
        username = mySharedPreferences.getString("USERNAME", wo.getTecnicoAsignado());
        findViewById(R.id.button_cancel).setOnClickListener(v -> finish());
        List categorias = DataSource.getTechProducts(this);
        adapter = new TechnicianSaleItemAdapter(this, categorias, items, this::onItemDeleted);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        buttonAdd = findViewById(R.id.button_add_item);
        buttonAdd.setOnClickListener(v -> {
            // A blank item is added only while the list is empty, and the button then disables
            // itself; onItemDeleted re-enables it once the list is empty again, so this button
            // never adds a second item.
            if (items.isEmpty()) {
                items.add(new TechnicianSaleItemAdapter.TechnicianSaleItem());
                adapter.notifyDataSetChanged();
                buttonAdd.setEnabled(false);
            }
        });
        findViewById(R.id.button_confirm).setOnClickListener(v -> send());
        ((TextView) findViewById(R.id.value_cust)).setText(wo.getNombreCliente());
        ((TextView) findViewById(R.id.value_account)).setText(wo.getNumeroContrato());
        ((TextView) findViewById(R.id.value_tech)).setText(wo.getTecnicoAsignado());
        ((TextView) findViewById(R.id.value_wo)).setText(wo.getNumeroOrden());
        EditText value = findViewById(R.id.value_phone);
        // Limits the keyboard to digits; send still checks the length.
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextObs = findViewById(R.id.edit_text1);
        // Clicking once here opens the form with one blank item and the add button already
        // disabled.
        buttonAdd.callOnClick();
    }

    private void send() {
        String phone = String.valueOf(((EditText) findViewById(R.id.value_phone)).getText());
        // Exactly 8 characters pass, so 7 or 9 digits are rejected. Phone, note, items and
        // repeated categories are checked in that order, and the first failure shows its error and
        // stops.
        if (phone.length() != 8) {
            new DialogBuilder(this).setMessage(getString(R.string.technician_sale_phone_error)).buildErrorDialog();
            return;
        }
        String obs = String.valueOf(editTextObs.getText());
        if (obs.isEmpty()) {
            new DialogBuilder(this).setMessage(getString(R.string.technician_sale_obs_error)).buildErrorDialog();
            return;
        }
        // noInvalidItems returns true for an empty list, so emptiness is tested separately.
        if (items.isEmpty() || !noInvalidItems(items)) {
            new DialogBuilder(this).setMessage(getString(R.string.technician_sale_items_error)).buildErrorDialog();
            return;
        }
        TechnicianSaleItemAdapter.TechnicianSaleItem repeatedItem = getRepeatedItem(items);
        if (repeatedItem != null) {
            new DialogBuilder(this).setMessage(getString(R.string.technician_sale_category_error, repeatedItem.getCategory())).buildErrorDialog();
            return;
        }
        new DialogBuilder(this).setMessage(getString(R.string.technician_sale_confirm_message)).setRunnable(() -> updateWorkOrder(obs)).buildConfirmDialog();
    }

    /**
     * Compares every ordered pair i ≠ j by category and returns the j item of the first match; for
     * categories [A, B, A], i = 0 and j = 2 match, so the third item is returned. send calls it
     * only after noInvalidItems, so getCategory is non-null here.
     */
    private TechnicianSaleItemAdapter.TechnicianSaleItem getRepeatedItem(List<TechnicianSaleItemAdapter.TechnicianSaleItem> items) {
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < items.size(); j++) {
                if (i == j) {
                    continue;
                }
                if (items.get(i).getCategory().equals(items.get(j).getCategory())) {
                    return items.get(j);
                }
            }
        }
        return null;
    }

    private boolean noInvalidItems(List<TechnicianSaleItemAdapter.TechnicianSaleItem> items) {
        for (TechnicianSaleItemAdapter.TechnicianSaleItem item : items) {
            // Returns false at the first item with a null or empty category or an empty
            // subcategory map.
            if (item.getCategory() == null || item.getCategory().isEmpty() || item.getSubcategories().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void updateWorkOrder(String obs) {
        // On the first confirm the order text is built and the work order is uploaded. A refused
        // upload takes the sale back (onWoUpdateErrorResponse), so the next confirm uploads it
        // again; otherwise a repeated confirm only repeats the clipboard step.
        if (orderToSend == null) {
            orderToSend = buildOrder(obs);
            // The update copy takes wo's task list, and the new task is then appended to wo's list
            // before the upload.
            WO woToUpdate = WO.getUpdateWO(this, wo);
            woToUpdate.setTasks(wo.getTasks());
            Task task = new Task();
            task.setTecnico(username);
            task.setFecha(utilities.getUnixtimemillis());
            task.generateId();
            task.setCompletado(true);
            task.setDescripcion(orderToSend);
            wo.getTasks().add(task);
            // The result returns through onWoUpdateOkResponse or onWoUpdateErrorResponse with
            // ACTION_UPDATE_WO.
            uploadWoOnline(ACTION_UPDATE_WO, woToUpdate, this);
        } else {
            sendOrderToTelegram();
        }
    }

    @Override
    public void onWoUpdateOkResponse(int action, WO workOrder, WO response) {
        // The parent handling runs first; only this screen's upload goes on to the clipboard step.
        super.onWoUpdateOkResponse(action, workOrder, response);
        if (action == ACTION_UPDATE_WO) {
            sendOrderToTelegram();
        }
    }

    @Override
    public void onWoUpdateErrorResponse(int action, WO workOrder) {
        super.onWoUpdateErrorResponse(action, workOrder);
        if (action == ACTION_UPDATE_WO) {
            // The task added last by updateWorkOrder is taken back with the order text.
            wo.getTasks().remove(wo.getTasks().size() - 1);
            // Clearing it makes the next confirm rebuild the text from the current fields and
            // upload again.
            orderToSend = null;
        }
    }

    /**
     * Places orderToSend on the clipboard under the clip title, shows a toast and closes the
     * screen; nothing is sent from here.
     */
    private void sendOrderToTelegram() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.technician_sale_clip_title), orderToSend);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.technician_toast_message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Writes six "label value" lines, with the phone read again from its field. Then, for each
     * item with a category, it writes the category and one tab-indented line per subcategory
     * value; keys are not used. A category X with values v1 and v2 adds "X\n\tv1\n\tv2\n".
     */
    private String buildOrder(String obs) {
        String phone = String.valueOf(((EditText) findViewById(R.id.value_phone)).getText());
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.technician_sale_cust)).append(" ").append(wo.getNombreCliente()).append("\n");
        sb.append(getString(R.string.technician_sale_account)).append(" ").append(wo.getNumeroContrato()).append("\n");
        sb.append(getString(R.string.technician_sale_tech)).append(" ").append(username).append("\n");
        sb.append(getString(R.string.technician_sale_wo)).append(" ").append(wo.getNumeroOrden()).append("\n");
        sb.append(getString(R.string.technician_sale_phone)).append(" ").append(phone).append("\n");
        sb.append(getString(R.string.technician_sale_obs)).append(" ").append(obs).append("\n");

        for (TechnicianSaleItemAdapter.TechnicianSaleItem item : items) {
            if (item.getCategory() != null && !item.getCategory().isEmpty()) {
                sb.append(item.getCategory()).append("\n");
                for (Map.Entry<String, String> subItem : item.getSubcategories().entrySet()) {
                    sb.append("\t").append(subItem.getValue()).append("\n");
                }
            }
        }
        return sb.toString();
    }

    private void onItemDeleted() {
        // Called by the adapter after a deletion; the add button comes back only once no item is
        // left.
        buttonAdd.setEnabled(items.size() == 0);
    }
}
