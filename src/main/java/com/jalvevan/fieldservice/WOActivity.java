/*
 * Detail screen for one work order. refresh fills a list of rows with customer, contact, contract,
 * dates and IVR status, plus buttons that open sub-screens, each passing the order id as
 * EXTRA_WOID. Which start, route and close buttons appear depends on the order state and on the
 * IMP_CT and Constants.USE_ROUTE_WORKFLOW flags. Starting or routing an order builds an update
 * copy with WO.getUpdateWO, sets its state, and uploads it online or through uploadWO. When IMP_CT
 * is off, the start also shifts the visit dates to now. The server's success reply copies the
 * state into the wo field and saves it through DataSource.
 */
package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.flavors.Constants.IMP_CT;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.BasicHandler;
import com.jalvevan.fieldservice.client.FSGetInventoryTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

@Deprecated
public class WOActivity extends SimpleWOActivity implements WOUpdateHandler, BasicHandler {

    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 123;
    /**
     * Created in onCreate only when the route workflow is on. doStartWorkOrderForCTIfPossible
     * reads it only on that same branch, so the flag and this field must stay in step.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Request codes passed with online uploads and the inventory task. Starting a route and
     * cancelling one both use ACTION_ROUTE.
     */
    private static final int ACTION_ROUTE = 2;
    private static final int ACTION_START = 1;
    private static final int GET_INVENTORY_LIST_TASK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        if (Constants.USE_ROUTE_WORKFLOW) fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void refresh(boolean fetch) {
        super.refresh(fetch);
        // Nothing is drawn when no order is loaded after the base refresh.
        if (wo == null) return;

        // Both types get the repair title. Only REPAIR adds the repair detail rows, and only
        // AVERIA gets the repair and charges buttons. A null type would throw here.
        boolean isAveria = wo.getTipoObjeto().equals("AVERIA");
        boolean isRepair = wo.getTipoObjeto().equals("REPAIR");

        if (isAveria || isRepair) {
            setTitle(getResources().getString(R.string.title_activity_rp) + ": " + wo.getNumeroOrden());
        } else {
            setTitle(getResources().getString(R.string.title_activity_wo) + ": " + wo.getNumeroOrden());
        }

        // Rows of mixed kinds are collected and handed to addViews in the order they are added.
        ArrayList list = new ArrayList<>();

        list.add(new CompositeValue("", wo.getNombreCliente(), getResources().getString(R.string.label_wo_clientid),
                wo.getIdentificacionCliente()));

        list.add(new CompositeValue(getResources().getString(R.string.label_wo_contact),
                wo.getNombreContacto() + " " + wo.getApellidoContacto(),
                getResources().getString(R.string.label_wo_phone_instalation), wo.getTelefonoInstalacion()));

        list.add(new CompositeValue(getResources().getString(R.string.label_wo_phone_cell), wo.getTelefonoCelular(),
                getResources().getString(R.string.label_wo_phone_office), wo.getTelefonoOficina()));

        list.add(new CompositeValue(getResources().getString(R.string.label_wo_contract), wo.getNumeroContrato(),
                getResources().getString(R.string.label_wo_linked_contract), wo.getContratoLigado()));

        if (isRepair) {
            list.add(new TextValue(getResources().getString(R.string.label_wo_repair_type), wo.getTipoAveria(), false));
            list.add(new CompositeValue(getResources().getString(R.string.label_wo_repair_area),
                    wo.getArea(),
                    getResources().getString(R.string.label_wo_repair_subarea),
                    wo.getSubArea()));
            list.add(new TextValue(getResources().getString(R.string.label_wo_repair_resume), wo.getResumenAveria(), false));
        }

        list.add(new TitleValue(""));

        // The visit date comes from fechaPedido, which the start actions below move to the current
        // time.
        list.add(new CompositeValue(getResources().getString(R.string.label_wo_visit_date),
                utilities.getFormattedDateTime(String.valueOf(wo.getFechaPedido())),
                getResources().getString(R.string.label_wo_creation_date),
                utilities.getFormattedDateTime(String.valueOf(wo.getFechaApertura()))));

        // Any exception in the IVR block is swallowed so the rest of the screen still builds. Rows
        // added before the failure stay, possibly without a color.
        try {
            if (wo.getIvrTask() != null) {
                // Without IMP_CT the real IVR status and last action date are shown. With IMP_CT a
                // fixed "visit confirmed" label in green is shown instead.
                if (!IMP_CT) {
                    CompositeValue statusValue = new CompositeValue(getResources().getString(R.string.label_wo_ivr_status),
                            wo.getIvrTask().getVisitStatus(this),
                            getResources().getString(R.string.label_wo_ivr_date),
                            utilities.getFormattedDateTime(wo.getIvrTask().getIvrstatus().getLastAction()));
                    list.add(statusValue);

                    TextValue finalDnValue = new TextValue(getResources().getString(R.string.label_wo_ivr_final_dn),
                            wo.getIvrTask().getFinalDn(), false);
                    list.add(finalDnValue);

                    // Green when the order is in process and the visit is confirmed, red when in
                    // process and the visit is in progress. Dark yellow is used for a
                    // non-confirmed visit in any state, grey otherwise. A null visit status on an
                    // in-process order throws into the catch below.
                    if ("EN PROCESO".equals(wo.getEstado()) && wo.getIvrTask().getIvrstatus().getVisitStatus().equals("VISIT_CONFIRMED")) {
                        statusValue.setColor(getColor(R.color.wo_green));
                        finalDnValue.setColor(getColor(R.color.wo_green));
                    } else if ("EN PROCESO".equals(wo.getEstado()) && wo.getIvrTask().getIvrstatus().getVisitStatus().equals("VISIT_INPROGRESS")) {
                        statusValue.setColor(getColor(R.color.wo_red));
                        finalDnValue.setColor(getColor(R.color.wo_red));
                    } else if ("VISIT_NOT_CONFIRMED".equals(wo.getIvrTask().getIvrstatus().getVisitStatus())) {
                        statusValue.setColor(getColor(R.color.yellow_dark));
                        finalDnValue.setColor(getColor(R.color.yellow_dark));
                    } else {
                        statusValue.setColor(getColor(R.color.grey));
                        finalDnValue.setColor(getColor(R.color.grey));
                    }
                } else {
                    TextValue value = new TextValue(getResources().getString(R.string.label_wo_ivr_status), getResources().getString(R.string.IVR_STATUS_VISIT_CONFIRMED), false);
                    list.add(value);
                    value.setColor(getColor(R.color.wo_green));
                }
            }
        } catch (Exception e) {

        }

        list.add(new TitleValue(getResources().getString(R.string.label_wo_operations)));

        list.add(new ButtonValue(getResources().getString(R.string.btn_wo_address), v -> {
            Intent intent = new Intent(this, WOAddressActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }, R.drawable.selector_blue_button).drawable(R.drawable.imgmapdark));

        if (isAveria) {
            list.add(new ButtonValue(getResources().getString(R.string.btn_wo_repair), v -> {
                Intent intent;
                // FTTH service types open the FTTH repair screen; every other type opens the
                // generic service screen.
                if (Utilities.isFtth(wo.getTipoServicio())) {
                    intent = new Intent(this, ServiceInternetFTTHActivity.class);
                } else
                    intent = new Intent(this, WOServiceActivity.class);
                intent.putExtra("EXTRA_WOID", wo.getInternalId());
                startActivity(intent);
            }, R.drawable.selector_blue_button).drawable(R.drawable.img_list));
        } else {
            list.add(new ButtonValue(getResources().getString(R.string.btn_wo_detail), v -> {
                Intent intent = new Intent(this, WOServiceListActivity.class);
                intent.putExtra("EXTRA_WOID", wo.getInternalId());
                startActivity(intent);
            }, R.drawable.selector_blue_button).drawable(R.drawable.img_list));
        }

        list.add(new ButtonValue(getResources().getString(R.string.btn_wo_materials), v -> {
            Intent intent = new Intent(this, WOMatListActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }, R.drawable.selector_blue_button).drawable(R.drawable.img_box));

        if (isAveria) {
            list.add(new ButtonValue(getResources().getString(R.string.btn_wo_repair_charges), v -> {
                Intent intent = new Intent(this, WOChargeListActivity.class);
                intent.putExtra("EXTRA_WOID", wo.getInternalId());
                startActivity(intent);
            }, R.drawable.selector_blue_button));
        }

        list.add(new ButtonValue(getResources().getString(R.string.btn_wo_active_services), v -> {
            Intent intent = new Intent(this, WOProvisioningListActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }, R.drawable.selector_blue_button).drawable(R.drawable.img_tv));

        list.add(new ButtonValue(getResources().getString(R.string.btn_wo_order_history), v -> {
            Intent intent = new Intent(this, WOStatusActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }, R.drawable.selector_blue_button));

        list.add(new ButtonValue(getResources().getString(R.string.btn_wo_photos), v -> {
            Intent intent = new Intent(this, ImageGalleryActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }, R.drawable.selector_blue_button).drawable(R.drawable.img_camera));

        list.add(new ButtonValue(getResources().getString(R.string.btn_wo_tasks), v -> {
            Intent intent = new Intent(this, WOTaskListActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }, R.drawable.selector_blue_button).drawable(R.drawable.img_jobs));

        // The close button is offered only while the order is in process.
        if (wo.isInProcess())
            list.add(new ButtonValue(getResources().getString(R.string.btn_wo_close), v -> {
                Intent intent = new Intent(this, WOCloseActivity.class);
                intent.putExtra("EXTRA_WOID", wo.getInternalId());
                startActivity(intent);
            }, R.drawable.selector_red_button).drawable(R.drawable.img_door));

        // The route button appears only when the route workflow and IMP_CT are both on and the
        // order is still assigned.
        if (Constants.USE_ROUTE_WORKFLOW && IMP_CT && wo.isAssigned())
            list.add(new ButtonValue(getResources().getString(R.string.btn_wo_start_route), v -> startRoutePressed(), R.drawable.selector_green_button).drawable(R.drawable.imgmapdark));

        // Start is offered once the technician is in transit, or straight from assigned when there
        // is no route workflow. A closed order instead gets a grey button that reopens the close
        // screen.
        if (wo.inTransit() || (!Constants.USE_ROUTE_WORKFLOW && wo.isAssigned())) {
            list.add(new ButtonValue(getResources().getString(R.string.btn_wo_start), v -> {
                utilities.confirm(this, R.string.label_wo_start_title, R.string.label_wo_start_message, R.string.label_wo_start_ok, R.string.label_wo_start_cancel, () -> {
                    // With IMP_CT the start goes online after the optional distance check.
                    // Otherwise the local order is changed directly and the copy is sent with
                    // uploadWO.
                    if (IMP_CT)
                        doStartWorkOrderForCTIfPossible();
                    else {
                        WO woOBJ = WO.getUpdateWO(this, wo);
                        wo.setEstado("EN PROCESO");
                        long now = utilities.getUnixtimemillis();
                        // Keeps the planned window length but moves its start to now. With pedido
                        // 1000, fin 4600 and now 9000, fin becomes 4600 − 1000 + 9000 = 12600.
                        // Unlike setOpenWoValues, this path also changes the local wo.
                        wo.setFechaPedidoFin(String.valueOf(Long.parseLong(wo.getFechaPedidoFin()) - Long.parseLong(wo.getFechaPedido()) + now));
                        wo.setFechaPedido(String.valueOf(now));
                        woOBJ.copyEstado(wo);
                        woOBJ.copyFechas(wo);
                        uploadWO(woOBJ);
                    }
                    // The inventory fetch is queued after either start path without waiting for
                    // the upload result; its failures reach handleError.
                    Utilities.executeTask(new FSGetInventoryTask(getApplicationContext(), GET_INVENTORY_LIST_TASK, this));
                }, null);
            }, R.drawable.selector_green_button).drawable(R.drawable.img_yes));
        } else if (wo.isClosed()) {
            list.add(new ButtonValue(getResources().getString(R.string.btn_wo_closed), v -> {
                Intent intent = new Intent(this, WOCloseActivity.class);
                intent.putExtra("EXTRA_WOID", wo.getInternalId());
                startActivity(intent);
            }, R.drawable.grey_button));
        }

        addViews(list);
    }

    /**
     * Stops tracking, returns the order to ASIGNADA and uploads it with the route request code.
     */
    private void cancelRoute(View v) {
        stopLocationService();
        WO woOBJ = WO.getUpdateWO(this, wo);
        setRouteCancelWoValues(woOBJ);
        uploadWoOnline(ACTION_ROUTE, woOBJ, this);
    }

    /**
     * Without the route workflow the order starts at once. With it, the last known position is
     * compared with the order address. Unparsable coordinates, a missing or failed position fix,
     * or a distance over 100 m each show a confirm dialog whose runnable starts the order anyway.
     */
    private void doStartWorkOrderForCTIfPossible() {
        if (!Constants.USE_ROUTE_WORKFLOW) {
            doStartWorkOrderForCT();
        } else {
            Location woLocation = Utils.getLocation(wo.getLatitud(), wo.getLongitud());
            if (woLocation == null) {
                new DialogBuilder(this)
                        .setMessage(getString(R.string.wo_start_route_invalid_address))
                        .setRunnable(this::doStartWorkOrderForCT)
                        .buildConfirmDialog();
                return;
            }

            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                // getLastLocation can succeed with a null location when none is cached; that warns
                // like a failed lookup.
                if (location == null) {
                    new DialogBuilder(this)
                            .setMessage(getString(R.string.wo_start_route_location_failed))
                            .setRunnable(this::doStartWorkOrderForCT)
                            .buildConfirmDialog();
                    return;
                }
                // distanceTo returns meters along the earth's surface between the two points.
                float distance = location.distanceTo(woLocation);
                // maximum distance in meters from the work order address
                if (distance > 100.0F) {
                    new DialogBuilder(this)
                            .setMessage(getString(R.string.wo_start_route_too_far, getDistanceString(distance)))
                            .setRunnable(this::doStartWorkOrderForCT)
                            .buildConfirmDialog();
                } else {
                    doStartWorkOrderForCT();
                }
            }).addOnFailureListener(e -> new DialogBuilder(this)
                    .setMessage(getString(R.string.wo_start_route_location_failed))
                    .setRunnable(this::doStartWorkOrderForCT)
                    .buildConfirmDialog());

        }
    }

    private String getDistanceString(float distance) {
        if (distance < 1000) {
            // Meters are floored, so 999.9 m shows as 999.
            return getString(R.string.distance_in_metters, (int) Math.floor(distance));
        } else {
            // Distances of 1000 m and more are shown in kilometres with two decimals, so 1234.5 m
            // shows as "1.23". The divide itself rounds to two decimals.
            return getString(R.string.distance_in_kilometers, new BigDecimal(distance).divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP).toString());
        }
    }

    /**
     * Route tracking ends when work starts. Under IMP_CT, setOpenWoValues changes only the state,
     * because the dates were already shifted when the route began.
     */
    private void doStartWorkOrderForCT() {
        stopLocationService();
        WO woOBJ = WO.getUpdateWO(this, wo);
        setOpenWoValues(woOBJ);
        uploadWoOnline(ACTION_START, woOBJ, this);
    }

    private void startRoutePressed() {
        new DialogBuilder(this)
                .setMessage(getString(R.string.wo_start_route_confirm))
                .setRunnable(this::startRoute)
                .buildConfirmDialog();
    }

    /**
     * Scans all stored orders and stops at the first one in process or in transit, which picks the
     * error message shown. The loop variable shadows the wo field, so the field used after the
     * loop is still this screen's order.
     */
    private void startRoute() {
        boolean inProcess = false;
        boolean inTransit = false;

        for (WO wo : DataSource.getWOList(this).getList()) {
            if (wo.isInProcess()) {
                inProcess = true;
                break;
            } else if (wo.inTransit()) {
                inTransit = true;
                break;
            }
        }

        if (inProcess || inTransit) {
            new DialogBuilder(this)
                    .setMessage(inProcess ? getString(R.string.order_already_in_progress) : getString(R.string.order_already_in_transit))
                    .buildErrorDialog();
        } else if (isGpsGranted()) {
            if (isGpsEnabled()) {
                // Tracking starts before the upload, so it is running even while the reply is
                // pending.
                startLocationService();
                WO woOBJ = WO.getUpdateWO(this, wo);
                setInRouteWoValues(woOBJ);
                uploadWoOnline(ACTION_ROUTE, woOBJ, this);
            } else {
                new DialogBuilder(this)
                        .setMessage(getString(R.string.error_gps_off))
                        .buildInfoDialog();
            }
        }
    }

    private void startLocationService() {
        // From Android O on, a background start must be a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, LocationService.class));
        } else {
            startService(new Intent(this, LocationService.class));
        }
    }

    private void stopLocationService() {
        stopService(new Intent(this, LocationService.class));
    }

    /**
     * Dates are shifted only without IMP_CT, with the same arithmetic as the start button. The
     * values are read from the wo field but written only to the copy being sent.
     */
    private void setOpenWoValues(WO woOBJ) {
        woOBJ.setEstado("EN PROCESO");
        if (!IMP_CT) {
            long now = utilities.getUnixtimemillis();
            woOBJ.setFechaPedidoFin(String.valueOf(Long.parseLong(wo.getFechaPedidoFin()) - Long.parseLong(wo.getFechaPedido()) + now));
            woOBJ.setFechaPedido(String.valueOf(now));
        }
    }

    /**
     * With IMP_CT the visit window is moved to now when the route starts rather than when work
     * starts.
     */
    private void setInRouteWoValues(WO woOBJ) {
        woOBJ.setEstado("EN TRANSITO");
        if (IMP_CT) {
            long now = utilities.getUnixtimemillis();
            woOBJ.setFechaPedidoFin(String.valueOf(Long.parseLong(wo.getFechaPedidoFin()) - Long.parseLong(wo.getFechaPedido()) + now));
            woOBJ.setFechaPedido(String.valueOf(now));
        }
    }

    private void setRouteCancelWoValues(WO woOBJ) {
        woOBJ.setEstado("ASIGNADA");
    }

    /**
     * Below Android 10 this returns true without checking. From Android 10 on, missing background
     * location permission shows a dialog that opens this app's settings page and returns false.
     */
    public boolean isGpsGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                new DialogBuilder(this)
                        .setMessage(getString(R.string.msg_grant_location_all_time))
                        .setRunnable(() -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        })
                        .buildInfoDialog();
                return false;
            }
        }
        return true;
    }

    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network-based location being on does not make this true.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    @Override
    public void handleError(int request, Exception e) {
        try {
            // The message always names the inventory fetch, whatever request failed, with the
            // exception text on a new line. A failure while building the dialog is swallowed.
            new DialogBuilder(this)
                    .setMessage(getString(R.string.msg_get_inventory_error) + '\n' + e.getMessage())
                    .buildErrorDialog();
        } catch (Exception e2) {

        }
    }

    @Override
    public void onWoUpdateOkResponse(int request, WO currentWO, WO updatedWO) {
        // Start, route and cancel uploads all end here, whatever the request code.
        hideLoadingScreen();
        // The local order takes the state that was sent: in process, in transit or assigned again.
        wo.copyEstado(currentWO);
        // Saving puts the new state in storage, so the scan in startRoute sees it.
        DataSource.updateWO(this, wo);
    }

    @Override
    public void onWoUpdateErrorResponse(int request, WO currentWO) {
        // On failure only the loading screen is hidden and the local order keeps its previous
        // state.
        hideLoadingScreen();
    }

}
