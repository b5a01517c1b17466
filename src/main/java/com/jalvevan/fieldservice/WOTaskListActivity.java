/*
 * Lists the tasks of the current work order, one row per task with its id, formatted date,
 * technician and a completed or not-completed label. Tapping a row opens WOTaskActivity for that
 * order and task. The add request opens the same activity without an item id, and only when the
 * order is "EN PROCESO" or its flexible transition allows it.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.ListAdapter;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.Task;
import com.jalvevan.fieldservice.business.utilities;

import java.util.ArrayList;
import java.util.List;

public class WOTaskListActivity extends SimpleWOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setItemList(true);
        setContentView(R.layout.activity_legacy_wo);
        if (wo != null)
        {
            setTitle(getResources().getString(R.string.title_activity_task_list));
        }
    }

    @Override
    public void refresh(boolean force) {
        super.refresh(force);
        if (wo != null) {
            ListView listview = (ListView) findViewById(R.id.main_container);
            listview.setOnItemClickListener(
                    (parent, v, position, id) -> {

                        Intent i = new Intent(getBaseContext(), WOTaskActivity.class);

                        i.putExtra("EXTRA_WOID", wo.getInternalId());
                        // The task id is read back from the row view's tag; WOTaskActivity uses it
                        // to look the task up in the order.
                        i.putExtra("EXTRA_ITEMID", (String) v.getTag());

                        startActivity(i);
                    }
            );
            ArrayList<TextValue> content = new ArrayList<TextValue>();
            ListAdapter adapter = new ListAdapter(this, content);

            List<Task> tasks = wo.getTasks();

            for (Task task : tasks) {
                final CompositeValue item = new CompositeValue(
                        (task.getTaskId()),
                        "",
                        utilities.getFormattedDateTime(String.valueOf(task.getFecha())),
                        task.getTecnico(),
                        "");

                item.setValue3(utilities.getBooleanAsString(
                        task.getCompletado(),
                        getResources().getString(R.string.label_wo_task_completed),
                        getResources().getString(R.string.label_wo_task_not_completed)
                ));

                content.add(item);
            }

            listview.setAdapter(adapter);
        }
    }


    @Override
    protected Intent addItemRequest() {
        if (wo == null) {
            return null;
        }
        // Comparing from the literal side keeps a null state from throwing; when neither check
        // passes, null is returned instead of an intent.
        boolean statusInProgress =  "EN PROCESO".equals(wo.getEstado());
        if (statusInProgress || wo.thisStatusIsAllowedByFlexTransit()) {
            return new Intent(this, WOTaskActivity.class);
        }
        return null;
    }

    @Override
    protected int getMenuItem() {
        return R.menu.menu_tasks;
    }
}
