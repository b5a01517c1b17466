/*
 * Shows one task of a work order as a small form with a description text and a completed checkbox,
 * and writes the form back into the order on save. refresh looks the task up by the item id and
 * builds the two values. For a completed task whose description starts with the technician-sale
 * text, it also adds a button that copies that description to the clipboard. canEdit and
 * canEditItem gate editing on the task not being completed and the order state being "EN PROCESO".
 * updateWOValues stamps the task, registers a new one on the order and copies the order's tasks
 * into the order it is given.
 */
package com.jalvevan.fieldservice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.BooleanValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.business.Task;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;

import java.util.ArrayList;

public class WOTaskActivity extends SimpleWOActivity {

    BooleanValue vCompletado;
    BigTextValue vDescripcion;

    Task tarea = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEditor(true);
        setCanEdit(true);
        setContentView(R.layout.activity_simple);
        if (wo != null)
        {
            this.setTitle(getResources().getString(R.string.title_activity_task));
        }
    }

    @Override
    public void refresh(boolean force) {
        super.refresh(force);
        if (wo != null) {
     // Traer la tarea correspondiente al Intent
            tarea = this.wo.getTask(getItemId());
            // With no task under that id a blank Task is used, so the form still renders; on save,
            // updateWOValues treats its null or empty id as a new task.
            if (tarea == null) {
                tarea = new Task();
            }

            ArrayList values = new ArrayList<>();

            /* Preparar parámetros y valores */
            if (!isEditing() || (vDescripcion == null)) {
                vDescripcion = new BigTextValue(
                        getResources().getString(R.string.label_wo_task_description),
                        tarea.getDescripcion(), (isEditing() && !tarea.isIdSet()));
                vCompletado = new BooleanValue(
                        getResources().getString(R.string.label_wo_task_completed),
                        tarea.getCompletado(), (isEditing() && !tarea.getCompletado()));
            }

            values.add(vDescripcion);
            values.add(vCompletado);

            if (Constants.USE_TECHNICIAN_SALES && !isEditing()) {
                if (tarea.getDescripcion() != null && tarea.getDescripcion().startsWith(getString(R.string.technician_sale_cust)) && tarea.getCompletado()) {
                    ButtonValue copyButton = new ButtonValue(
                            getResources().getString(R.string.btn_wo_task_copy_technician_sale),
                            view -> copyToClipboard(tarea.getDescripcion()),
                            R.drawable.selector_green_button);
                    values.add(copyButton);
                }
            }

            addViews(values);
        }
    }

    /**
     * Copia el texto proporcionado al portapapeles y muestra un Toast de confirmación.
     */
    private void copyToClipboard(String description) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.technician_sale_clip_title), description);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.technician_toast_message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean canEdit() {
        // A completed task is never editable; for any other task the base class decides.
        return (tarea != null && tarea.getCompletado()) ? false : super.canEdit();
    }

    @Override
    protected void updateWOValues(WO wo) {

        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String tecnico = prefs.getString("USERNAME", "");

        // The date is refreshed on every save, not only on creation; the technician from the
        // "USERNAME" preference (empty if absent) is set only for new tasks.
        tarea.setFecha(utilities.getUnixtimemillis());

        // A null or empty id marks a new task: it gets an id, the activity's item id follows it so
        // later refreshes find it, and it is appended to this activity's order.
        if ((tarea.getTaskId() == null) || (tarea.getTaskId().isEmpty())) {
            tarea.generateId();
            this.setItemId(tarea.getTaskId());
            this.wo.getTasks().add(tarea);
            tarea.setTecnico(tecnico);
        }
        tarea.setDescripcion(vDescripcion.getValue1());
        tarea.setCompletado(vCompletado.getValue());

        // The parameter wo and the field this.wo are separate references: the parameter receives
        // the tasks held by the field's order.
        wo.copyTasks(this.wo);
    }

    @Override
    public boolean canEditItem() {
        return wo.getEstado().equals("EN PROCESO");
    }

    @Override
    public boolean validate() {
        // TODO: Todavía no se incluyen validaciones
        return true;
    }
}
