/*
 * Lets the user choose a date range and opens the materials report for it. The two date fields are
 * created on the first refresh and reused afterwards, so later refreshes keep the dates already
 * entered. The search button reads both dates when pressed and passes them to
 * WOMaterialsReportDetail as the EXTRA_FROM and EXTRA_TO extras.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.DateValue;
import com.jalvevan.fieldservice.adapter.TextValue;

import java.util.ArrayList;

public class WOMaterialsReport extends SimpleWOActivity {

    private DateValue from;
    private DateValue to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemList(true);
        setContentView(R.layout.activity_simple);
        setTitle(getResources().getString(R.string.title_activity_materials));
    }

    @Override
    public void refresh(boolean force) {
        super.refresh(force);
        ArrayList<TextValue> textValues = new ArrayList<TextValue>();
        // Both fields are created together, so checking from alone covers to as well.
        if (from == null) {
            from = new DateValue(getResources().getString(R.string.label_materials_from_date), "", true);
            to = new DateValue(getResources().getString(R.string.label_materials_to_date), "", true);
        }
        textValues.add(from);
        textValues.add(to);

        ButtonValue b = new ButtonValue(getResources().getString(R.string.label_materials_find), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WOMaterialsReport.this, WOMaterialsReportDetail.class);
                // The dates are read at click time, not when the button is built, so edits made
                // after the last refresh are included.
                intent.putExtra("EXTRA_FROM", from.getDate(false));
                intent.putExtra("EXTRA_TO", to.getDate(true));
                startActivity(intent);
            }
        }, R.drawable.green_button);

        textValues.add(b);
        addViews(textValues);
    }

    @Override
    protected void refreshWO() {
        super.refreshWO();
    }
}
