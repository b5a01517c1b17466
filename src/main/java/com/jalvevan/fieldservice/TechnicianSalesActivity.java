/*
 * Lists the technician sales orders of the current work order's customer, grouped under state
 * headers, and can start a new sale for an order in process. Each onResume requests the list from
 * FSGetWOListTask, filtered by the "VENTAS TECNICAS" dispatch and the customer's identification.
 * handleGetWoListOk groups the orders by state with "EN PROCESO" first and redraws the container.
 * Tapping an order fetches its full content by id on a background thread, saves it locally and
 * opens it in WorkOrderActivity. Failures from both the list load and the single fetch end in
 * handleGetWoListError's dialog.
 */
package com.jalvevan.fieldservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.WOList;
import com.jalvevan.fieldservice.client.FSGetWOListTask;
import com.jalvevan.fieldservice.client.SimpleApi;
import com.jalvevan.fieldservice.client.WoGetListHandler;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TechnicianSalesActivity extends FSActivity implements WoGetListHandler {

    private static final String TAG = "dlo";
    private static final int GET_WO_LIST_TASK = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_sales);
        // Set a toolbar which will replace the action bar.
        setToolbar();
        prepareHeader();
        // New sales can be started only when the current work order exists and is in process;
        // otherwise the button is hidden.
        if (wo != null && wo.isInProcess()) {
            View view = findViewById(R.id.add_technician_sale);
            view.setOnClickListener(v -> showTechnicianSale());
        } else {
            findViewById(R.id.add_technician_sale).setVisibility(View.GONE);
        }
    }

    private void showTechnicianSale() {
        Intent goToOrderForm = new Intent(this, TechnicianSaleActivity.class);
        // Only the object id is passed, under EXTRA_WOID.
        goToOrderForm.putExtra("EXTRA_WOID", wo.getObjectId());
        startActivity(goToOrderForm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list reloads after returning from a new sale; either list
        // callback hides the progress dialog.
        showProgressDialog();
        Utilities.executeTask(
                new FSGetWOListTask(getApplicationContext(), GET_WO_LIST_TASK, this, true, "VENTAS TECNICAS")
                        .setDispatch("VENTAS TECNICAS")
                        .setSkipTech()
                        .setIdentificacionCliente(wo.getIdentificacionCliente())
                        .useNewGet(),
                new Void[0]
        );
    }

    @Override
    public void handleGetWoListOk(int action, WOList list) {
        hideProgressDialog();
        // The dialog is hidden for any action, but only this screen's request redraws the list.
        if (GET_WO_LIST_TASK == action) {
            refreshWoList(list);
        }
    }

    private void refreshWoList(WOList list) {
        // The TreeMap keeps states in sorted key order. Orders whose dispatch is not "VENTAS
        // TECNICAS" are dropped here even though the request already filtered by it.
        TreeMap<String, List<WO>> woListByState = new TreeMap<>();
        for (WO workOrder : list.getList()) {
            if ("VENTAS TECNICAS".equals(workOrder.getDespacho())) {
                List<WO> woList = woListByState.get(workOrder.getEstado());
                if (woList == null) {
                    woList = new ArrayList<>();
                    woListByState.put(workOrder.getEstado(), woList);
                }
                woList.add(workOrder);
            }
        }
        List<String> stateOrder = new ArrayList<>();
        for (Map.Entry<String, List<WO>> entry : woListByState.entrySet()) {
            // "EN PROCESO" is moved to the front and the rest keep their sorted order. For states
            // A, EN PROCESO and Z, the loop gives [A], then [EN PROCESO, A], then [EN PROCESO, A,
            // Z].
            if ("EN PROCESO".equals(entry.getKey())) {
                stateOrder.add(0, entry.getKey());
            } else {
                stateOrder.add(entry.getKey());
            }
        }
        drawWoList(woListByState, stateOrder);
    }

    private void drawWoList(TreeMap<String, List<WO>> woListByState, List<String> stateOrder) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup woListContainer = findViewById(R.id.wo_list);
        // Cleared first so that repeated loads on resume replace rows instead of stacking them.
        woListContainer.removeAllViews();
        for (String stateKey : stateOrder) {
            View headerView = inflater.inflate(R.layout.list_header, woListContainer, false);
            TextView stateTitle = headerView.findViewById(R.id.list_header_title);
            stateTitle.setText(stateKey);
            woListContainer.addView(headerView);
            List<WO> woList = woListByState.get(stateKey);
            if (woList != null) {
                for (WO wo : woList) {
                    View woView = SimpleWOActivity.createWoViewByWo(this, inflater, wo);
                    woListContainer.addView(woView);
                    // The lambda captures this row's order, which shadows the activity's own wo
                    // field.
                    woView.setOnClickListener(v -> openSaleOrder(wo));
                }
            }
        }
    }

    /**
     * Each tap creates a new single-thread executor. shutdown right after execute lets the one
     * queued fetch finish and then ends the thread.
     */
    private void openSaleOrder(WO wo) {
        showProgressDialog();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                WO woWithContent = new SimpleApi(this)
                        .doGet(String.format("/workorder/getId?id=%s", wo.getObjectId()), WO.class);
                // An empty response becomes an exception carrying msg_nodata, so it takes the same
                // error path as a failed request.
                if (woWithContent == null) {
                    throw new RuntimeException(getString(R.string.msg_nodata));
                }
                // The order is stored before WorkOrderActivity starts, since that screen receives
                // only the id. The UI work is posted back to the main looper.
                DataSource.saveWorkOrder(this, woWithContent);
                handler.post(() -> {
                    hideProgressDialog();
                    Intent intent = new Intent(this, WorkOrderActivity.class);
                    intent.putExtra("EXTRA_WOID", woWithContent.getObjectId());
                    startActivity(intent);
                });
            } catch (Exception ex) {
                // A failed or empty fetch is reported as a failed list load is.
                handler.post(() -> handleGetWoListError(GET_WO_LIST_TASK, ex));
            }
        });
        executor.shutdown();
    }

    @Override
    public void handleGetWoListError(int action, Exception ex) {
        hideProgressDialog();
        new DialogBuilder(this)
                .setMessage(Utilities.exceptionMessage(this, ex))
                .buildErrorDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the list; other items go to the parent handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
