/*
 * Lists the work order's service lines, highlighting ones that still need work, and opens the
 * matching service screen on tap. Each refresh rebinds the click listener and rebuilds the rows
 * from getDetalleLineaWorkOrder. FTTH services, whether by type or as an exception, open
 * ServiceInternetFTTHActivity. Every other service, and any id getService cannot find, opens
 * WOServiceActivity.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.ListAdapter;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.Service;

import java.util.ArrayList;

public class WOServiceListActivity extends SimpleWOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemList(true);
        setContentView(R.layout.activity_legacy_wo);
    }

    @Override
    public void refresh (boolean force) {
        super.refresh (force);
        if (wo != null ) {
            final ListView lv = (ListView) findViewById(R.id.main_container);

            lv.setOnItemClickListener((parent, view, position, id) -> {
                // The row tag holds the service's line id; a tap on a row without a tag does
                // nothing.
                String serviceId = (String)view.getTag();
                if (serviceId != null) {
                    Service service = wo.getService(serviceId);
                    Intent intent = null;
                    // A service id that is not found in the work order falls through to the
                    // generic screen.
                    if (service != null && (Utilities.isFtth(service.getTipoServicio()) ||
                            Utilities.isFtthException(service))) {
                        intent = new Intent(this, ServiceInternetFTTHActivity.class);
                    }
                    if (intent == null) {
                        intent = new Intent(this, WOServiceActivity.class);
                    }
                    intent.putExtra("EXTRA_WOID", wo.getInternalId());
                    intent.putExtra("EXTRA_ITEMID", serviceId);
                    startActivity(intent);
                }
            });

            CompositeValue value ;
            Service service;

            ArrayList<TextValue> textValues = new ArrayList<TextValue>();
            ListAdapter adapter = new ListAdapter(this, textValues);

            for(int i = 0 ; i < wo.getDetalleLineaWorkOrder().size(); i++) {

                service = wo.getDetalleLineaWorkOrder().get(i);

                value = new CompositeValue(service.getRowIdLinea(), "", service.getTipoServicio(), "", service.getDescripcionServicio(),
                        service.getAccion(), service.getEstadoToString(this));

                // Red marks a pending top-level line, one with no parent order item, while the
                // work order is in the "EN PROCESO" state. All other lines are grey, including
                // pending child lines.
                if ("EN PROCESO".equals(wo.getEstado()) && service.isPending() &&
                        (service.getParentOrderItemId() == null || service.getParentOrderItemId().isEmpty())) {
                    value.setColor(getColor(R.color.wo_red));
                } else {
                    value.setColor(getColor(R.color.grey));
                }

                textValues.add(value);
            }
            lv.setAdapter(adapter);
        }
    }
}
