/*
 * Shows the work order's status history as fetched from the server. The first refresh starts
 * WOGetStatusTask and returns early because statusList is still null. refreshList stores the
 * result, sets onlinelist and calls refresh again, which builds the rows without requesting again.
 */
package com.jalvevan.fieldservice;

import android.os.Bundle;
import android.widget.ListView;

import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.ListAdapter;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.WOStatus;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.WOGetStatusTask;

import java.util.ArrayList;

public class WOStatusActivity extends SimpleWOActivity {

    private ArrayList<WOStatus> statusList;
    private Boolean onlinelist = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemList(true);
        setContentView(R.layout.activity_legacy_wo);
        setTitle(getResources().getString(R.string.title_activity_status_history));
    }

    @Override
    public void refresh (boolean force) {
        super.refresh (force);

        ListView lv;

        if (wo != null ) {
            if (!onlinelist) {
                //Request the online history :)))
                WOGetStatusTask woGetStatusTask = new WOGetStatusTask(this);
                woGetStatusTask.execute(wo.getObjectId());

            }

            // Nothing is drawn until the online history arrives; no local copy is used.
            if (statusList == null) return;

            lv = (ListView) findViewById(R.id.main_container);


            CompositeValue value ;
            ArrayList<TextValue> textValues = new ArrayList<TextValue>();
            ListAdapter adapter = new ListAdapter(this, textValues);

            for (int i = 0; i < statusList.size(); i++) {
                // Each row carries the status label, technician, start time and dispatch. value5
                // adds who made the last change and when, as text1, username, text2 and the
                // formatted last update, separated by spaces.
                value = new CompositeValue("", Utils.getEstadoToString(this, statusList.get(i).getEstado()), "", statusList.get(i).getTechnician(), "", utilities.getFormattedDateTime(statusList.get(i).getTimeStart()), statusList.get(i).getDispatch());
                value.setValue5(getResources().getString(R.string.label_wo_history_text1) + " " + statusList.get(i).getUsername() + " " + getResources().getString(R.string.label_wo_history_text2) + " " + utilities.getFormattedDateTime(statusList.get(i).getLastUpdate()));
                textValues.add(value);
            }

            lv.setAdapter(adapter);
        }
    }

    public void refreshList(ArrayList<WOStatus> statusList) {
        this.statusList = statusList;
        onlinelist = true;
        refresh(false);
    }
}
