/*
 * Shows eight yes/no checks and a red button that escalates the work order instead of closing it,
 * but only while the order is being edited. Confirming the button's dialog changes the screen's
 * own wo: it sets it pending with no technician, writes the text received in loadExtras as the
 * work-done detail, and appends a completed task whose description lists the eight answers. It
 * then copies tasks, state, close data and COC data onto the object from WO.getUpdateWO and
 * uploads it. onEscalated is the callback passed to uploadWO, and it returns to MainActivity.
 */
package com.jalvevan.fieldservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvevan.fieldservice.adapter.BooleanValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.business.Task;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;

import java.util.ArrayList;

public class WOCloseCOCActivity extends SimpleWOActivity {

    /**
     * Work-done text from the EXTRA_TEXT extra, set only by loadExtras; it stays null until that
     * runs or when the extra is absent.
     */
    private String descripcion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        setTitle(getResources().getString(
                R.string.title_activity_wo_close));
    }

    /**
     * Rows are built only once wo is loaded. Outside edit mode addViews receives an empty list, so
     * no checks and no button appear. Each call creates new checks, all starting unchecked.
     */
    @Override
    public void refresh(boolean refreshViews) {
        super.refresh(refreshViews);

        if (wo != null) {
            ArrayList<TextValue> list = new ArrayList<>();

            if (isEditing()) {

                // The checks are final locals so the confirm Runnable can read their state when
                // the user confirms, not when the rows were built.
                final BooleanValue check1 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op1),
                        false, isEditing());
                final BooleanValue check2 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op2),
                        false, isEditing());
                final BooleanValue check3 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op3),
                        false, isEditing());
                final BooleanValue check4 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op4),
                        false, isEditing());
                final BooleanValue check5 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op5),
                        false, isEditing());
                final BooleanValue check6 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op6),
                        false, isEditing());
                final BooleanValue check7 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op7),
                        false, isEditing());
                final BooleanValue check8 = new BooleanValue(
                        getResources().getString(R.string.label_wo_coc_op8),
                        false, isEditing());

                list.add(new TitleValue(getResources().getString(
                        R.string.title_activity_coc)));
                list.add(new TitleValue(getResources().getString(
                        R.string.label_wo_coc_title)));

                list.add(check1);
                list.add(check2);
                // Empty titles act as spacers, splitting the checks into groups of two, two, three
                // and one.
                list.add(new TitleValue(""));
                list.add(check3);
                list.add(check4);
                list.add(new TitleValue(""));
                list.add(check5);
                list.add(check6);
                list.add(check7);
                list.add(new TitleValue(""));
                list.add(check8);

                // The click only opens a confirmation dialog, and nothing in the work order
                // changes unless the Runnable runs.
                list.add(new ButtonValue(getResources().getString(
                        R.string.btn_wo_escalate),
                        (click) -> utilities.confirm(this,
                                R.string.label_wo_escalate_title,
                                R.string.label_wo_escalate_message,
                                R.string.label_wo_escalate_ok,
                                R.string.label_wo_close_cancel,
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        // These values are set on the screen's wo before the
                                        // update object exists. The copy calls further down read
                                        // them back from wo.
                                        wo.setEstado("PENDIENTE");
                                        wo.setTecnicoAsignado("SINTECNICO");
                                        wo.setDespacho("30_COC");
                                        wo.setDetalleTrabajoRealizado(descripcion);

                                        final WO updateWO =  WO.getUpdateWO(WOCloseCOCActivity.this, wo);
                                        // The no label is passed first and the yes label second,
                                        // so each answer is the localized word for that check's
                                        // state at confirmation time.
                                        String answer1 = check1.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));
                                        String answer2 = check2.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));
                                        String answer3 = check3.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));
                                        String answer4 = check4.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));
                                        String answer5 = check5.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));
                                        String answer6 = check6.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));
                                        String answer7 = check7.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));
                                        String answer8 = check8.toString(
                                                getResources().getString(R.string.label_no),
                                                getResources().getString(R.string.label_yes));

                                        // This local becomes the task
                                        // description, one yes/no answer per line in check order,
                                        // for example "Yes\nNo\n...". The field descripcion set
                                        // above stays the work-done detail.
                                        String taskDescription =
                                                answer1 + "\n" +
                                                        answer2 + "\n" +
                                                        answer3 + "\n" +
                                                        answer4 + "\n" +
                                                        answer5 + "\n" +
                                                        answer6 + "\n" +
                                                        answer7 + "\n" +
                                                        answer8;

                                        // The technician name comes from the app's private
                                        // preferences. If USERNAME was never stored, the task gets
                                        // an empty technician.
                                        String username = getSharedPreferences(
                                                "myPrefs",
                                                Context.MODE_PRIVATE)
                                                .getString("USERNAME", "");
                                        Task newTask = new Task();
                                        newTask.setTecnico(username);
                                        newTask.setFecha(utilities.getUnixtimemillis());
                                        // The id is generated once technician and date are set.
                                        // That id goes to setItemId so this screen points at the
                                        // new task.
                                        newTask.generateId();
                                        WOCloseCOCActivity.this.setItemId(newTask.getTaskId());
                                        // The task joins wo's list before its description and
                                        // completion are set. The list holds this same object, so
                                        // the later setters still reach it.
                                        wo.getTasks().add(newTask);

                                        newTask.setDescripcion(taskDescription);
                                        newTask.setCompletado(true);

                                        // The copies run last, after every change to wo including
                                        // the new task, so updateWO reads the finished state
                                        // rather than the state it was created from.
                                        updateWO.copyTasks(wo);
                                        updateWO.copyEstado(wo);
                                        updateWO.copyCloseData(wo);
                                        updateWO.copyCOCData(wo);


                                        // Navigation happens only through this callback, so the
                                        // screen stays open until uploadWO invokes onEscalated.
                                        uploadWO(updateWO,
                                                WOCloseCOCActivity.this::onEscalated);

                                    }
                                },
                                null), R.drawable.red_button));
            }

            addViews(list);
        }
    }

    /**
     * The base class handles the same extras first; a missing EXTRA_TEXT key leaves descripcion
     * null.
     */
    @Override
    public void loadExtras(Bundle extras) {
        super.loadExtras(extras);
        descripcion = extras.getString("EXTRA_TEXT");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, removes the activities above
     * it and reuses that instance rather than creating a new one; this screen then finishes.
     */
    private void onEscalated() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
