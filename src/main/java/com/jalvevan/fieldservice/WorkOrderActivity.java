/*
 * Shows one work order as a rebuilt list of detail rows and action buttons, and moves the order
 * through its states: technician-sale assignment, starting a route, and starting work. Each
 * onResume rebuilds the screen from the inherited wo, recounts unread chat messages, registers a
 * local broadcast receiver (unregistered in onPause) and, when forced geolocation is on, reloads
 * the order's geo-reference flag. Each state change copies wo with WO.getUpdateWO, sets the status
 * and shifted dates on the copy, and uploads it with a request code. onWoUpdateOkResponse then
 * redraws the screen and uses that code to choose the next step. The location service is started
 * when a route begins and stopped when work starts.
 */
package com.jalvevan.fieldservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.api.CheckIn;
import com.jalvevan.fieldservice.attendance.LastCheckIn;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.ActiveOrderData;
import com.jalvevan.fieldservice.client.BasicHandler;
import com.jalvevan.fieldservice.client.FSGetInventoryTask;
import com.jalvevan.fieldservice.client.FSPutCheckInTask;
import com.jalvevan.fieldservice.client.PutCheckInHandler;
import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;
import com.jalvevan.fieldservice.fcm.FCMMessageReceiver;
import com.jalvevan.fieldservice.fcm.WorkOrderMessageHandler;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import io.realm.Realm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkOrderActivity extends FSActivity implements BasicHandler, WorkOrderMessageHandler, PutCheckInHandler {

    /**
     * Request codes passed to uploads and background tasks; onWoUpdateOkResponse compares the
     * returned code with these to decide what follows a successful upload.
     */
    private static final int GET_INVENTORY_LIST_TASK = 2003;
    private static final int ACTION_START = 2000;
    private static final int ACTION_ROUTE = 2001;
    private static final int ACTION_CANCEL_ROUTE = -2001;
    private static final int ACTION_PUT_ATTENDANCE = 2005;
    private static final int ACTION_ASSIGN_AND_START = 2007;

    private String username;
    /**
     * Set to true only by checkThisWorkOrderFlags and cleared by setStartFlags; while the order is
     * in process and this is false, showTasksScreen and showRepairScreen refuse to open.
     */
    private LastCheckIn lastCheckIn;
    private FusedLocationProviderClient fusedLocationClient;
    private FCMMessageReceiver currentActivityReceiver;

    /**
     * Null until onCreateOptionsMenu runs, so checkUnreadMessages returns early on any call made
     * before the menu exists.
     */
    private Menu menu;
    private boolean workOrderIsGeoReferenced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_order);
        setToolbar();

        prepareHeader();

        // The location client is created only for the route workflow, and
        // doStartWorkOrderForCTIfPossible reads it only under the same flag.
        if (Constants.USE_ROUTE_WORKFLOW) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }

        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // An empty string stands for a missing username; checkIn skips sending when the name is
        // empty.
        username = prefs.getString("USERNAME", "");

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen is redrawn on every resume so that state changes made on other screens appear
        // when the user returns.
        refreshValues();

        checkUnreadMessages();

        // Registering here pairs with the unregistering in onPause, so the receiver is live only
        // while this screen is in the foreground.
        listenMessages();

        if (Constants.USE_FORCE_GEO_LOCALIZATION) {
            checkThisWorkOrderFlags();
        }

    }

    private void checkThisWorkOrderFlags() {
        // The flag becomes true only when all three hold: the order is in process, flags were
        // returned, and they mark the order as geo-referenced; a missing flags object counts as
        // not geo-referenced.
        WorkOrderFlagsUtils.checkWorkOrderFlags(wo.getObjectId(), workOrderFlags -> workOrderIsGeoReferenced = wo.isInProcess() && workOrderFlags != null && workOrderFlags.isGeoReferenced());
    }

    private void checkUnreadMessages() {
        // When this runs from onResume before the menu is inflated, it returns here;
        // onCreateOptionsMenu calls it again once the menu exists.
        if (!Constants.USE_CHAT || menu == null) {
            return;
        }

        MenuItem chatMenu = menu.findItem(R.id.menu_chat);
        if (chatMenu == null) return;

        // The Realm count runs on a worker thread so the query does not block the UI; shutdown
        // afterwards lets the submitted task finish but accepts no new work.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The worker thread opens and closes its own Realm instance, because Realm instances
            // are tied to the thread that opened them.
            Realm realm = RealmProvider.getInstance();
            long unreadCount = realm.where(WorkOrderMessage.class)
                    .equalTo("woId", wo.getObjectId())
                    .equalTo("read", false)
                    .count();
            realm.close();

            // Menu items must be changed on the main thread, so the result is posted back through
            // a main-looper Handler. One or more unread messages moves the chat action into the
            // toolbar when there is room; zero hides it in the overflow.
            handler.post(() -> {
                if (unreadCount > 0) {
                    chatMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    chatMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Chooses how work is started in the CT flavor. Technician sales, or builds without the route
     * workflow, start at once. Otherwise the device's last known location is compared with the
     * order's address, and the technician is asked to confirm when the address is invalid, the fix
     * is more than 100 m away, or the lookup fails.
     */
    private void doStartWorkOrderForCTIfPossible() {

        if (!checkAttendanceIsOk()) {
            return;
        }

        if (Constants.USE_ROUTE_WORKFLOW && !wo.isTechnicianSale()) {

            @SuppressLint("MissingPermission") Task<Location> task = fusedLocationClient.getLastLocation();
            task.addOnSuccessListener(location -> {

                // A null last location means the device has no cached fix; starting is refused
                // with an error dialog rather than a confirmation.
                if (location == null) {
                    new DialogBuilder(this)
                            .setMessage(getString(R.string.wo_start_route_no_last_location))
                            .buildErrorDialog();
                } else {
                    Location woLocation = Utils.getLocation(wo.getLatitud(), wo.getLongitud());

                    if (woLocation == null) {
                        new DialogBuilder(this)
                                .setMessage(getString(R.string.wo_start_route_invalid_address))
                                .setRunnable(() -> doStartWorkOrderForCT(location))
                                .buildConfirmDialog();
                    } else {

                        // Example: a fix 250 m from the address is over the 100 m limit, so the
                        // confirm dialog shows "250" metres via getDistanceString; a fix 40 m away
                        // starts the work straight away.
                        float difference = location.distanceTo(woLocation);

                        // more than 100 meters away from the work order address
                        if (difference > 100f) {
                            new DialogBuilder(this)
                                    .setMessage(getString(R.string.wo_start_route_too_far, getDistanceString(difference)))
                                    .setRunnable(() -> doStartWorkOrderForCT(false, location))
                                    .buildConfirmDialog();
                        } else {
                            doStartWorkOrderForCT(false, woLocation);
                        }

                    }

                }

            }).addOnFailureListener(e -> {

                new DialogBuilder(this)
                        .setMessage(getString(R.string.wo_start_route_location_failed))
                        .setRunnable(() -> doStartWorkOrderForCT(false, null))
                        .buildConfirmDialog();

            });
        } else {
            doStartWorkOrderForCT(null);
        }
    }

    private void showAttendance() {

        Intent intent = new Intent(this, AttendanceActivity.class);
        startActivity(intent);

    }

    /**
     * Below 1000 m the distance is floored to whole metres (999.7 gives 999). From 1000 m up it is
     * divided by 1000 and rounded half-up to two decimals (1234.5 gives 1.23) to fill the
     * kilometre string.
     */
    private String getDistanceString(float distance) {

        if (distance < 1000f) {
            return getString(R.string.distance_in_metters, (int) Math.floor(distance));
        }

        return getString(R.string.distance_in_kilometers, new BigDecimal(distance).divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP).toString());

    }

    private void doStartWorkOrderForCT(Location location) {
        doStartWorkOrderForCT(false, location);
    }

    /**
     * A pending technician sale is first uploaded as assigned to this user with
     * ACTION_ASSIGN_AND_START. When that succeeds, onWoUpdateOkResponse calls back here with
     * recentlyAssigned true, which skips the assignment branch and uploads the start. Without the
     * flag the second call would repeat the assignment.
     */
    private void doStartWorkOrderForCT(boolean recentlyAssigned, final Location location) {
        // Tracking stops as soon as work starts; the service was started for the route in
        // startRoute.
        stopLocationService();

        final WO newWO = WO.getUpdateWO(this, wo);

        setOpenWoValues(newWO);

        if (!recentlyAssigned && wo.isTechnicianSale() && wo.isPending() && username != null) {
            newWO.setEstado("ASIGNADA");
            newWO.setTecnicoAsignado(username);

            uploadWoOnline(ACTION_ASSIGN_AND_START, newWO, this);
        } else {
            uploadWoOnline(ACTION_START, newWO, this);
        }

    }

    /**
     * Asks for confirmation before any state changes; the actual route start happens in startRoute
     * only if the user accepts.
     */
    private void startRoutePressed() {
        if (!checkAttendanceIsOk()) {
            return;
        }

        @SuppressLint("StringFormatInvalid") DialogBuilder builder = new DialogBuilder(this)
                .setMessage(getString(R.string.wo_start_route_confirm))
                .setRunnable(this::startRoute);
        builder.buildConfirmDialog();
    }

    private void startRoute() {
        ActiveOrderData activeOrderData = Utilities.getWorkOrderData(this);
        // Only one order may be in process or in transit at a time. The message names whichever
        // case was found, with an open order taking precedence.
        if (activeOrderData.isOpenFound() || activeOrderData.isInTransitFound()) {
            String msg = activeOrderData.isOpenFound() ? getString(R.string.order_already_in_progress) : getString(R.string.order_already_in_transit);
            new DialogBuilder(this)
                    .setMessage(msg)
                    .buildErrorDialog();
            return;
        }
        // isGpsGranted shows its own dialog when permission is missing, so this branch only needs
        // to stop there; a disabled GPS provider gets an info dialog instead.
        if (isGpsGranted()) {
            if (isGpsEnabled()) {
                // The tracking service is started before the upload, so it is already running when
                // the in-transit state is sent.
                startLocationService();

                final WO newWO = WO.getUpdateWO(this, wo);

                setInRouteWoValues(newWO);

                uploadWoOnline(ACTION_ROUTE, newWO, this);
            } else {
                new DialogBuilder(this).setMessage(getString(R.string.error_gps_off)).buildInfoDialog();
            }
        }
    }

    private void startLocationService() {
        // From Android O on, a service meant to keep running must be started as a foreground
        // service; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, LocationService.class));
        } else {
            startService(new Intent(this, LocationService.class));
        }
    }

    private void stopLocationService() {
        stopService(new Intent(this, LocationService.class));
    }

    private void setOpenWoValues(WO newWO) {
        long dateTime = utilities.getUnixtimemillis();

        // The dates are kept as numeric millisecond strings. The due time moves forward by as much
        // as the start time, so the planned duration is kept. Example: start 1000, due 4600, now
        // 10000 gives due 13600 and start 10000. Non-numeric strings make Long.parseLong throw.
        newWO.setFechaPedidoFin(String.valueOf(Long.parseLong(wo.getFechaPedidoFin()) - Long.parseLong(wo.getFechaPedido()) + dateTime));
        newWO.setFechaPedido(String.valueOf(dateTime));

        newWO.setEstado("EN PROCESO");

    }

    /**
     * Applies the same duration-preserving date shift as setOpenWoValues, but marks the order as
     * in transit.
     */
    private void setInRouteWoValues(WO newWO) {
        newWO.setEstado("EN TRANSITO");

        long dateTime = utilities.getUnixtimemillis();

        newWO.setFechaPedidoFin(String.valueOf(Long.parseLong(wo.getFechaPedidoFin()) - Long.parseLong(wo.getFechaPedido()) + dateTime));
        newWO.setFechaPedido(String.valueOf(dateTime));
    }

    /**
     * Puts the order back to assigned and re-anchors its dates at the current time with the same
     * shift.
     */
    private void setRouteCancelWoValues(WO newWO) {
        newWO.setEstado("ASIGNADA");

        long dateTime = utilities.getUnixtimemillis();

        newWO.setFechaPedidoFin(String.valueOf(Long.parseLong(wo.getFechaPedidoFin()) - Long.parseLong(wo.getFechaPedido()) + dateTime));
        newWO.setFechaPedido(String.valueOf(dateTime));
    }

    @Override
    public void onWoUpdateOkResponse(int requestCode, WO sourceWO, WO targetWO) {
        super.onWoUpdateOkResponse(requestCode, sourceWO, targetWO);

        // The screen is redrawn first so that the buttons match the state that was just uploaded.
        refreshValues();

        if (requestCode == ACTION_ROUTE) {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.wo_start_route_after_confirm))
                    .buildInfoDialog();
        } else if (requestCode == ACTION_ASSIGN_AND_START) {
            // Second half of the technician-sale start: the assignment upload succeeded, so the
            // start is now uploaded with recentlyAssigned true to avoid assigning again.
            doStartWorkOrderForCT(true, null);
        } else if (requestCode == ACTION_START && Constants.USE_FORCE_GEO_LOCALIZATION) {
            // Only a plain start resets the flags; the assign-and-start path reaches this branch
            // on its second upload, which uses ACTION_START.
            setStartFlags();
        }
    }

    private void setStartFlags() {
        // The first lambda clears the stored geo-reference flag and the local copy, so the task
        // screens stay blocked. The second opens the order map with NOTIFY_FORCE_GEOLOCATION so
        // the technician can geo-reference the order.
        WorkOrderFlagsUtils.updateWorkOrderFlags(wo.getObjectId(), flags -> {
            flags.setGeoReferenced(false);
            workOrderIsGeoReferenced = false;
        }, () -> {
            Intent intent = new Intent(this, WOMapActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            intent.putExtra("NOTIFY_FORCE_GEOLOCATION", true);
            startActivity(intent);
        });
    }

    private boolean checkAttendanceIsOk() {
        return true;
    }

    private void checkIn(String action) {

        if (username != null && !username.isEmpty()) {

            CheckIn ci = new CheckIn();

            ci.setActivity(action);

            ci.setLogTime(new Date().getTime());
            ci.setTechnician(username);

            FSPutCheckInTask task = new FSPutCheckInTask(getApplicationContext(), ACTION_PUT_ATTENDANCE, this);
            Utilities.executeTask(task, ci);
        }
    }

    @Override
    public void handlePutCheckInOk(int idAction, CheckIn checkIn) {

    }

    /**
     * Rebuilds the whole container from wo on each call, so the repeated calls from onResume and
     * onWoUpdateOkResponse replace the rows instead of adding more. The row order is: client and
     * contract data, repair fields, dates, IVR status, then operation buttons whose presence
     * depends on flags and the order's state.
     */
    private void refreshValues() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup main = findViewById(R.id.main_container);
        main.removeAllViews();

        main.addView(SimpleWOActivity.newViewByCompositeValue(inflater, new CompositeValue("", wo.getNombreCliente(), getResources().getString(R.string.label_wo_clientid), wo.getIdentificacionCliente())));
        main.addView(SimpleWOActivity.newViewByCompositeValue(inflater, new CompositeValue(getResources().getString(R.string.label_wo_contact), wo.getNombreContacto() + " " + wo.getApellidoContacto(), getResources().getString(R.string.label_wo_phone_instalation), wo.getTelefonoInstalacion())));
        main.addView(SimpleWOActivity.newViewByCompositeValue(inflater, new CompositeValue(getResources().getString(R.string.label_wo_phone_cell), wo.getTelefonoCelular(), getResources().getString(R.string.label_wo_phone_office), wo.getTelefonoOficina())));
        main.addView(SimpleWOActivity.newViewByCompositeValue(inflater, new CompositeValue(getResources().getString(R.string.label_wo_contract), wo.getNumeroContrato(), getResources().getString(R.string.label_wo_linked_contract), wo.getContratoLigado())));

        // AVERIA and REPAIR both show the repair detail rows, but only AVERIA gets the repair
        // screen and the repair-charges buttons; REPAIR falls through to the detail button.
        boolean isAveria = wo.getTipoObjeto().equals("AVERIA");
        boolean isRepair = wo.getTipoObjeto().equals("REPAIR");

        if (isRepair || isAveria) {
            main.addView(SimpleWOActivity.newViewByTextValue(inflater, new TextValue(getResources().getString(R.string.label_wo_repair_type), wo.getTipoAveria(), false)));
            main.addView(SimpleWOActivity.newViewByCompositeValue(inflater, new CompositeValue(getResources().getString(R.string.label_wo_repair_area), wo.getArea(), getResources().getString(R.string.label_wo_repair_subarea), wo.getSubArea())));
            main.addView(SimpleWOActivity.newViewByTextValue(inflater, new TextValue(getResources().getString(R.string.label_wo_repair_resume), wo.getResumenAveria(), false)));
        }

        main.addView(SimpleWOActivity.addTitleValue(inflater, new TitleValue("")));

        main.addView(SimpleWOActivity.newViewByCompositeValue(inflater, new CompositeValue(getResources().getString(R.string.label_wo_visit_date), utilities.getFormattedDateTime(String.valueOf(wo.getFechaPedido())), getResources().getString(R.string.label_wo_creation_date), utilities.getFormattedDateTime(String.valueOf(wo.getFechaApertura())))));
        try {
        if (wo.getIvrTask() != null) {
            if (!com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {

                int color;
                // The IVR colour reflects visit confirmation. In process and confirmed is green;
                // in process and in progress is red; not confirmed in any state is yellow; every
                // other case is grey.
                if ("EN PROCESO".equals(wo.getEstado()) && wo.getIvrTask().getIvrstatus().getVisitStatus().equals("VISIT_CONFIRMED")) {
                    color = getColor(R.color.wo_green);
                } else if ("EN PROCESO".equals(wo.getEstado()) && wo.getIvrTask().getIvrstatus().getVisitStatus().equals("VISIT_INPROGRESS")) {
                    color = getColor(R.color.wo_red);
                } else if ("VISIT_NOT_CONFIRMED".equals(wo.getIvrTask().getIvrstatus().getVisitStatus())) {
                    color = getColor(R.color.yellow_dark);
                } else {
                    color = getColor(R.color.grey);
                }

                main.addView(SimpleWOActivity.newViewByCompositeValue(inflater, (CompositeValue) new CompositeValue(getResources().getString(R.string.label_wo_ivr_status), wo.getIvrTask().getVisitStatus(this), getResources().getString(R.string.label_wo_ivr_date), utilities.getFormattedDateTime(wo.getIvrTask().getIvrstatus().getLastAction())).setColor(color)));
                main.addView(SimpleWOActivity.newViewByTextValue(inflater, new TextValue(getResources().getString(R.string.label_wo_ivr_final_dn), wo.getIvrTask().getFinalDn(), false).setColor(color)));
            } else {
                // In the IMP_CT flavor the IVR row always shows the confirmed status in green,
                // whatever data the task holds.
                main.addView(SimpleWOActivity.getViewByValue(this, new TextValue(getResources().getString(R.string.label_wo_ivr_status), getResources().getString(R.string.IVR_STATUS_VISIT_CONFIRMED), false).setColor(getColor(R.color.wo_green)), inflater));
            }
        }
        } catch (Exception ex) {}

        main.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(getResources().getString(R.string.label_wo_operations)), inflater));

        if (Constants.USE_CHAT) {
            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.menu_chat), v -> startChat(), R.drawable.selector_orange_button).drawable(R.drawable.forum_24px), inflater));
        }

        if (Constants.USE_TECHNICIAN_SALES && !wo.isTechnicianSale()) {
            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.menu_technician_sales), v -> startTechSale(), R.drawable.selector_green_button).drawable(R.drawable.point_of_sale_24px), inflater));
        }

        main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_address), v -> {
                    Intent intent = new Intent(this, WOAddressActivity.class);
                    intent.putExtra("EXTRA_WOID", wo.getInternalId());
                    startActivity(intent);
                }, R.drawable.selector_blue_button).drawable(R.drawable.imgmapdark)
                , inflater));

        if (isAveria) {
            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_repair), v -> showRepairScreen(), R.drawable.selector_blue_button).drawable(R.drawable.img_list), inflater));
        } else {
            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_detail), v -> showTasksScreen(), R.drawable.selector_blue_button).drawable(R.drawable.img_list), inflater));
        }

        main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_materials), v -> {

                            Intent intent = new Intent(this, WOMatListActivity.class);
                            intent.putExtra("EXTRA_WOID", wo.getInternalId());
                            startActivity(intent);

                        }, R.drawable.selector_blue_button).drawable(R.drawable.img_box),
                inflater));

        if (isAveria) {

            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_repair_charges), v -> {

                        Intent intent = new Intent(this, WOChargeListActivity.class);
                        intent.putExtra("EXTRA_WOID", wo.getInternalId());
                        startActivity(intent);

                    }, R.drawable.selector_blue_button)
                    , inflater));
        }

        main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_active_services), v -> {

                    Intent intent = new Intent(this, WOProvisioningListActivity.class);
                    intent.putExtra("EXTRA_WOID", wo.getInternalId());
                    startActivity(intent);

                }, R.drawable.selector_blue_button).drawable(R.drawable.img_tv)
                , inflater));

        main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_order_history), v -> {

                    Intent intent = new Intent(this, WOStatusActivity.class);
                    intent.putExtra("EXTRA_WOID", wo.getInternalId());
                    startActivity(intent);

                }, R.drawable.selector_blue_button)
                , inflater));

        main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_photos), v -> {

                    Intent intent = new Intent(this, ImageGalleryActivity.class);
                    intent.putExtra("EXTRA_WOID", wo.getInternalId());
                    startActivity(intent);

                }, R.drawable.selector_blue_button).drawable(R.drawable.img_camera)
                , inflater));

        main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_tasks), v -> {

                    Intent intent = new Intent(this, WOTaskListActivity.class);
                    intent.putExtra("EXTRA_WOID", wo.getInternalId());
                    startActivity(intent);

                }, R.drawable.selector_blue_button).drawable(R.drawable.img_jobs)
                , inflater));

        if (wo.isInProcess()) {
            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_close), v -> {

                        Intent intent = new Intent(this, WOCloseActivity.class);
                        intent.putExtra("EXTRA_WOID", wo.getInternalId());
                        startActivity(intent);

                    }, R.drawable.selector_red_button).drawable(R.drawable.img_door)
                    , inflater));
        }

        // The route button appears only with the route workflow in the IMP_CT flavor, for an
        // assigned order that is not marked to skip the route.
        if (Constants.USE_ROUTE_WORKFLOW && com.jalvevan.fieldservice.flavors.Constants.IMP_CT && wo.isAssigned()) {

            if (Constants.USE_ROUTE_WORKFLOW && wo.isAssigned() && !wo.mustSkipRoute()) {
                main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_start_route), v -> startRoutePressed(), R.drawable.selector_green_button).drawable(R.drawable.imgmapdark), inflater));
            }
        }

        // The start button is offered when the order is in transit, assigned with no route
        // workflow, assigned but allowed to skip the route, or startable as a technician sale.
        // Otherwise a closed order gets a grey button back to the close screen.
        if (wo.inTransit() ||
                (!Constants.USE_ROUTE_WORKFLOW && wo.isAssigned()) ||
                (Constants.USE_ROUTE_WORKFLOW && wo.isAssigned() && wo.mustSkipRoute()) ||
                wo.canBeStartedAsTechnicianSale()) {
            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_start), v -> {

                utilities.confirm(this, R.string.label_wo_start_title, Constants.USE_ROUTE_WORKFLOW ? R.string.label_wo_start_message_from_route : R.string.label_wo_start_message, R.string.label_wo_start_ok, R.string.label_wo_start_cancel, () -> {
                    // The CT flavor goes through the location checks. Otherwise wo itself is set
                    // to in process with shifted dates, and its status and dates are copied onto
                    // the upload copy.
                    if (com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {
                        doStartWorkOrderForCTIfPossible();
                    } else {

                        final WO newWO = WO.getUpdateWO(this, wo);
                        wo.setEstado("EN PROCESO");
                        long dateTime = utilities.getUnixtimemillis();
                        wo.setFechaPedidoFin(String.valueOf(Long.parseLong(wo.getFechaPedidoFin()) - Long.parseLong(wo.getFechaPedido()) + dateTime));
                        wo.setFechaPedido(String.valueOf(dateTime));
                        newWO.copyEstado(wo);
                        newWO.copyFechas(wo);

                        uploadWoOnline(ACTION_START, newWO, this);

                    }
                    // After the start is confirmed, in either flavor the inventory list is
                    // fetched; a failure reaches handleError, which shows the inventory error
                    // text.
                    FSGetInventoryTask getInvTask = new FSGetInventoryTask(getApplicationContext(), GET_INVENTORY_LIST_TASK, this);
                    Utilities.executeTask(getInvTask);
                }, null);

            }, R.drawable.selector_green_button).drawable(R.drawable.img_yes)

                    , inflater));
        } else if (wo.isClosed()) {
            main.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(getResources().getString(R.string.btn_wo_closed), v -> {

                        Intent intent = new Intent(this, WOCloseActivity.class);
                        intent.putExtra("EXTRA_WOID", wo.getInternalId());
                        startActivity(intent);

                    }, R.drawable.grey_button)
                    , inflater));
        }
    }

    private void cancelRoute(View v) {

        stopLocationService();

        final WO newWO = WO.getUpdateWO(this, wo);

        setRouteCancelWoValues(newWO);

        uploadWoOnline(ACTION_CANCEL_ROUTE, newWO, this);
    }

    private void showTasksScreen() {

        // While forced geolocation is on, an order in process must be geo-referenced first;
        // checkThisWorkOrderFlags and setStartFlags keep the flag up to date.
        if (Constants.USE_FORCE_GEO_LOCALIZATION && wo.isInProcess() && !this.workOrderIsGeoReferenced) {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.error_wo_not_manually_geo_referenced))
                    .buildErrorDialog();
        } else {
            Intent intent = new Intent(this, WOServiceListActivity.class);
            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }
    }

    private void showRepairScreen() {

        if (Constants.USE_FORCE_GEO_LOCALIZATION && wo.isInProcess() && !this.workOrderIsGeoReferenced) {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.error_wo_not_manually_geo_referenced))
                    .buildErrorDialog();
        } else {

            Intent intent;
            // FTTH service types open their own repair screen; every other type uses the generic
            // service screen.
            if (Utilities.isFtth(wo.getTipoServicio())) {
                intent = new Intent(this, ServiceInternetFTTHActivity.class);
            } else {
                intent = new Intent(this, WOServiceActivity.class);
            }

            intent.putExtra("EXTRA_WOID", wo.getInternalId());
            startActivity(intent);
        }
    }

    private void startTechSale() {
        Intent intent = new Intent(this, TechnicianSalesActivity.class);
        // The chat and technician-sale screens receive the object id under EXTRA_WOID, while the
        // other screens opened here receive the internal id.
        intent.putExtra("EXTRA_WOID", wo.getObjectId());
        startActivity(intent);

    }

    private void startChat() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("EXTRA_WOID", wo.getObjectId());
        startActivity(intent);
    }

    public boolean isGpsGranted() {

        // Before Android Q there is no separate background permission, so this check passes
        // without asking. From Q on, missing "all the time" location shows a dialog that opens the
        // app's settings page, and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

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
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network-based location alone does not let the route start.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void handleError(int requestCode, Exception t) {
        try {
            // Shows the inventory error text together with the exception message, whatever the
            // request code.
            new DialogBuilder(this).setMessage(getString(R.string.msg_get_inventory_error) + "\n" + t.getMessage()).buildErrorDialog();
        } catch (Exception ignored) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_work_order, menu);
        this.menu = menu;
        if (!Constants.USE_CHAT) {
            // The chat item is hidden when chat is off; checkUnreadMessages returns early in that
            // case, so it never changes the item's visibility.
            menu.findItem(R.id.menu_chat).setVisible(false);
        }

        checkUnreadMessages();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }

        if (item.getItemId() == R.id.menu_chat) {
            startChat();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void listenMessages() {
        currentActivityReceiver = new FCMMessageReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(currentActivityReceiver, FCMMessageReceiver.CURRENT_ACTIVITY_RECEIVER_FILTER);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no broadcast reaches this screen once it leaves the
        // foreground; listenMessages creates a new receiver on the next resume.
        stopListeningMessages();
        super.onPause();

    }

    private void stopListeningMessages() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(currentActivityReceiver);
        currentActivityReceiver = null;
    }

    @Override
    public void onNewWorkOrderMessage(WorkOrderMessage workOrderMessage, GeneralMessage generalMessage) {
        // Only messages for this order refresh the chat icon; messages for other orders, or a null
        // message, are ignored.
        if (workOrderMessage != null && workOrderMessage.getWoId().equals(wo.getObjectId())) {
            checkUnreadMessages();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key and the toolbar home button both go through goBack, so they behave
        // the same.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        // When no activity sits beneath this one, it starts MainActivity in a new, cleared task
        // instead of finishing, so leaving lands on the main screen rather than closing the app.
        if (isTaskRoot()) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }
}
