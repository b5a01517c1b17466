/*
 * Shows one work order's location on a map and lets the user navigate to it, switch the map style,
 * or save the device's current position as the order's coordinates. While the activity is resumed
 * it listens for fused location fixes and keeps only the latest in mCurrentLocation, which a save
 * reads. Depending on a flavour flag, a save either updates the order and calls uploadWO directly,
 * or runs accuracy and age checks and then an online update whose reply arrives in
 * onWoUpdateOkResponse. That callback copies the position into the local order and stores it. When
 * the extras ask for it and the order has a new address with a latitude, that address is marked,
 * centred and used as the navigation target.
 */
package com.jalvevan.fieldservice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;

public class WOMapActivity extends SimpleWOActivity implements WOUpdateHandler, OnMapReadyCallback, LocationListener {
    private static final String TAG = WOMapActivity.class.getName();

    /**
     * Action code sent with the online update and checked in onWoUpdateOkResponse to recognise the
     * reply to a georeference save.
     */
    private static final int ACTION_GEOREFERENCE = 5;
    private static final boolean _FORCE_ACCURACY_ERROR = false;
    private boolean firstInformed = false;
    /**
     * Largest accepted accuracy radius; a fix reporting 15 m fails the check and is refused or
     * needs confirmation.
     */
    private static final int ACCURACY_METERS = 10; // 10 metros
    /**
     * Seconds after the first save attempt during which the checks in askForLocationSave block the
     * save; after that they become confirmable warnings.
     */
    private static final int SECONDS_WAIT = 60;
    /**
     * A fix whose own timestamp is more than 120000 ms before now counts as too old.
     */
    private static final int TOO_OLD_TIME = 2 * 60 * 1000; // 2 mins
    /**
     * Epoch milliseconds of the first georeference attempt, or -1 before it; only
     * askForLocationSave sets it, once, so the wait window counts from the first attempt in this
     * activity instance.
     */
    private long checkTime = -1;

    private FusedLocationProviderClient fusedLocationClient;

    private Service service;
    /**
     * Starts from the EXTRA_USESERVICE extra and is cleared in onMapReady when there is no new
     * address with a latitude; the navigation menu item reads whatever value is left.
     */
    boolean useService = false;

    /**
     * Latest fix from onLocationChanged; it stays null until the first update, and a save
     * attempted then only shows an information message.
     */
    private Location mCurrentLocation;
    private GoogleMap mMap;

    @Override
    public void loadExtras(Bundle bundle) {
        super.loadExtras(bundle);
        // Only the value 1 turns the flag on; a missing extra reads as 0 and leaves it off.
        useService = bundle.getInt("EXTRA_USESERVICE", 0) == 1 ? true : false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.panel_map);
        if (mapFragment != null) {
            // The map arrives later in onMapReady, which does all the drawing.
            mapFragment.getMapAsync(this);
        }
        // High-accuracy updates every 5000 ms, delivered on the main thread to onLocationChanged;
        // onPause removes them, so fixes only arrive while the screen is resumed.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .build();
        fusedLocationClient.requestLocationUpdates(locationRequest,
                this,  // LocationListener
                Looper.getMainLooper());
    }

    @Override
    protected void onPause() {
        super.onPause();
        fusedLocationClient.removeLocationUpdates(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Without an order no items are inflated, but true is still returned.
        if(wo == null)
            return true;

        // Orders in process, or in a status the flex-transit rule allows, get menu_map; all others
        // get menu_mapro.
        if (wo.isInProcess() || wo.thisStatusIsAllowedByFlexTransit()) {
            inflater.inflate(R.menu.menu_map, menu);
        } else {
            inflater.inflate(R.menu.menu_mapro, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_map_type) {
            if (mMap != null) {
                // Toggles between normal and hybrid; any other map type goes back to normal.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.menu_mark) {
            if (firstInformed) {
                firstInformed = true;
                utilities.confirm(this, R.string.label_wo_update_map_title, R.string.label_wo_update_map_message, R.string.label_wo_update_map_ok, R.string.label_wo_update_map_cancel, () -> doSaveLocation(), null);
            } else {
                doSaveLocation();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_map) {
            try {
                // The new service address, once resolved in onMapReady and kept there for having a
                // latitude, takes precedence over the order's own coordinates as the navigation target.
                String latitude = service != null && useService ? service.getLatitud() : wo.getLatitud();
                String longitude = service != null && useService ? service.getLongitud() : wo.getLongitud();
                // The link is built from the raw coordinate strings: latitude "19.4" and longitude
                // "-99.1" give ll=19.4,-99.1.
                String uri = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException ex) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    startActivity(intent);
                } catch (Exception e) {
                    new DialogBuilder(this).setMessage(getString(R.string.cannot_open_market)).buildErrorDialog();
                }
            }
            return true;
        } else if (item.getItemId() == R.id.menu_config) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called by the save item directly or from the confirmation dialog, so it reads whatever fix
     * is latest at the moment it runs.
     */
    private void doSaveLocation() {
        if (mCurrentLocation != null) {
            saveLocation(mCurrentLocation);
        } else {
            utilities.info(this, R.string.msg_location_error, R.string.msg_location_message);
        }
    }

    private void saveLocation(Location location) {
        // With the IMP_CT flavour flag the save goes through the accuracy checks and an online
        // georeference upload; otherwise the in-memory order is changed first and an update order
        // carrying its position is sent with uploadWO.
        if (com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {
            askForLocationSave(location);
        } else {
            // The in-memory order gets the position before the update order is built, and
            // copyPosition then carries that position onto the update order.
            this.wo.setPositionValues(location);
            WO updateWO = WO.getUpdateWO(WOMapActivity.this, WOMapActivity.this.wo);
            updateWO.copyPosition(this.wo);
            uploadWO(updateWO);
        }
    }

    /**
     * Decides whether a fix may be saved while forced geolocation is on. Within SECONDS_WAIT of
     * the first attempt, a stale or imprecise fix only shows an error; after that, the same
     * problems show a dialog whose confirm action saves anyway. A fix without accuracy is refused
     * in both phases.
     */
    private void askForLocationSave(Location location) {
        if (Constants.USE_FORCE_GEO_LOCALIZATION) {
            long cTime = (new Date()).getTime();
            // -1 marks the first attempt, before any waiting time has been counted
            long sTime = -1;
            if (checkTime == -1) {
                checkTime = cTime;
            } else {
                // Whole seconds since the first attempt; integer division drops the fraction.
                sTime = (cTime - checkTime) / 1000;
            }
            // Worked example: the first attempt leaves sTime at -1, so rTime is 61 and the strict
            // branch runs. An attempt 30 s later gives rTime 30, still strict. One 75 s later
            // gives rTime -15 and takes the lenient branch.
            long rTime = SECONDS_WAIT - sTime;

            boolean accError = false;
            if (!location.hasAccuracy()) {
                accError = true;
                new DialogBuilder(WOMapActivity.this)
                        .setHtmlMessage(getString(R.string.map_no_accuracy))
                        .buildErrorDialog();
            } else if (sTime != -1 && rTime <= 0) {
                // Lenient branch: a fix more than two minutes old gets a dialog that can still
                // save it on confirmation.
                if (location.getTime() < (new Date()).getTime() - TOO_OLD_TIME) {
                    // Setting accError stops the direct save below; the location is then saved
                    // only through the dialog's confirm action.
                    accError = true;
                    new DialogBuilder(WOMapActivity.this)
                            .setHtmlMessage(getString(R.string.map_accuracy_too_old))
                            .setRunnable(() -> doSave(location))
                            .setConfirmMessage(getString(R.string.map_accuracy_save))
                            .buildConfirmDialog();
                } else if (location.getAccuracy() > ACCURACY_METERS) {
                    accError = true;

                    new DialogBuilder(WOMapActivity.this)
                            .setHtmlMessage(getString(R.string.map_accuracy_too_low))
                            .setRunnable(() -> doSave(location))
                            .setConfirmMessage(getString(R.string.map_accuracy_save))
                            .buildConfirmDialog();
                }

            } else {
                // Strict branch: the same checks show plain error dialogs with no save option, so
                // the user must wait for a better fix or for the window to pass.
                if (location.getTime() < (new Date()).getTime() - TOO_OLD_TIME) {
                    accError = true;
                    new DialogBuilder(WOMapActivity.this)
                            .setHtmlMessage(getString(R.string.map_accuracy_too_old))
                            .buildErrorDialog();
                } else if (location.getAccuracy() > ACCURACY_METERS) {
                    accError = true;
                    new DialogBuilder(WOMapActivity.this)
                            .setHtmlMessage(getString(R.string.map_accuracy_too_low))
                            .buildErrorDialog();
                }
            }
            // No error is left only when the fix has an accuracy, is at most two minutes old and
            // is within 10 m.
            if (!accError) {
                doSave(location);
            }
        } else {
            // Without forced geolocation, every fix is saved as it is.
            doSave(location);
        }
    }

    /**
     * Unlike the other path in saveLocation, only the update order gets the position here; the
     * local order takes it when the server replies OK.
     */
    private void doSave(Location location) {
        WO updateWO = WO.getUpdateWO(WOMapActivity.this, WOMapActivity.this.wo);
        updateWO.setPositionValues(location);
        // This activity is passed as the WOUpdateHandler, together with ACTION_GEOREFERENCE.
        uploadWoOnline(ACTION_GEOREFERENCE, updateWO, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the latest fix is kept; nothing is drawn or saved here.
        mCurrentLocation = location;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWoUpdateOkResponse(int action, WO updateWO, WO serverWO) {
        // Runs for every successful action, so the position fields below are copied whatever the
        // action was.
        hideLoadingScreen();
        if (action == ACTION_GEOREFERENCE) {
            if (Constants.USE_FORCE_GEO_LOCALIZATION) {
                // With forced geolocation, the order id returned by the server is flagged as
                // georeferenced.
                setOrderAsGeoreferenced(serverWO.getObjectId());
            }
        }

        // The values come from the update that was sent, not from serverWO; DataSource then stores
        // the order so the local copy keeps the new position.
        this.wo.setLatitud(updateWO.getLatitud());
        this.wo.setLongitud(updateWO.getLongitud());
        this.wo.setAltitud(updateWO.getAltitud());
        this.wo.setFlagActualizarDireccion(updateWO.getFlagActualizarDireccion());
        DataSource.updateWO(WOMapActivity.this, this.wo);
    }

    private void setOrderAsGeoreferenced(String orderId) {
        WorkOrderFlagsUtils.updateWorkOrderFlags(orderId, flags -> {
            flags.setGeoReferenced(true);
        }, null);
    }

    @Override
    public void onWoUpdateErrorResponse(int action, WO updateWO) {
        // Only the loading screen is dismissed; the local order keeps its old position.
        hideLoadingScreen();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Everything is redrawn from scratch each time the map is delivered, and onResume asks for
        // it on every resume.
        mMap = map;
        mMap.clear();
        boolean hasCurrentAddress = true;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Zoom 15 is animated first; the later newLatLng moves change only the centre.
        final CameraUpdate update = CameraUpdateFactory.zoomTo(15);
        mMap.animateCamera(update);

        // An order with no latitude text gets no marker of its own.
        if (wo.getLatitud() == null || wo.getLatitud().isEmpty() || wo.getLatitud() == null || wo.getLatitud().isEmpty()) {
            hasCurrentAddress = false;
        }
        // A new address is used only when it exists and has latitude text; otherwise useService is
        // cleared, which also sends navigation to the order's own coordinates.
        if (useService) {
            service = wo.getDomicilioNuevo();
            useService = true;
            if (service == null || service.getLatitud() == null || service.getLatitud().isEmpty() || service.getLatitud() == null || service.getLatitud().isEmpty()) {
                useService = false;
            }
        }
        if (hasCurrentAddress) {
            try {
                // When a new address is shown as well, the order's own address is labelled as the
                // old one.
                String detalle = useService ? getString(R.string.map_old_address) + wo.getDetalleDireccion() : wo.getDetalleDireccion();
                LatLng coord = new LatLng(Double.parseDouble(wo.getLatitud()), Double.parseDouble(wo.getLongitud()));
                mMap.addMarker(new MarkerOptions().position(coord).title(detalle));
                // The camera centres on the order only when there is no new address; otherwise the
                // new address below takes the centre.
                if (!useService) {
                    CameraUpdate position = CameraUpdateFactory.newLatLng(coord);
                    mMap.moveCamera(position);
                }
            } catch (Exception e) {
                // Coordinates that do not parse are logged and that marker is skipped; the rest of
                // the map still loads.
                Log.e(TAG, "error setting position", e);
            }
        }
        if (useService) {
            try {
                // Only reached when the checks above left useService on, so service and its
                // latitude are set.
                LatLng coord = new LatLng(Double.parseDouble(service.getLatitud()), Double.parseDouble(service.getLongitud()));
                mMap.addMarker(new MarkerOptions().position(coord).title(getString(R.string.map_new_address) + service.getDetalleDireccion()));
                CameraUpdate position = CameraUpdateFactory.newLatLng(coord);
                mMap.moveCamera(position);
            } catch (Exception e) {
                Log.e(TAG, "error setting position", e);
            }
        }
    }
}
