/*
 * Shows every work order from the locally stored list on one map, with one marker for each order
 * that has coordinates. Tapping a marker's info window opens that order's detail screen.
 * onMapReady builds the markers, records each marker id against its order in ordersByMarker, and
 * collects their positions so the camera can be fitted around all of them on the first camera
 * change. A location API client is connected in onStart and disconnected in onStop; its callbacks
 * and location updates only log or do nothing. Menu items close the screen or toggle between
 * normal and satellite views.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.WOList;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.TreeMap;

public class WOMapWOActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        OnMapReadyCallback {
    private static final String TAG = WOMapWOActivity.class.getName();
    /**
     * Collects the position of every added marker; it is turned into bounds when the camera first
     * changes.
     */
    private LatLngBounds.Builder builder;
    /**
     * Maps a marker id to its order, so a tapped info window can be traced back to the order.
     */
    private TreeMap<String, WO> ordersByMarker;
    private GoogleApiClient mLocationClient;
    LocationRequest mLocationRequest;
    /**
     * Counts added markers; bounds are built only when it is above zero, because an empty
     * LatLngBounds.Builder throws on build.
     */
    private int markerCount = 0;
    private GoogleMap mMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        try {
            // Keeps the soft keyboard hidden; a failure here or with the action bar is only
            // logged, so the map still loads.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        // Connected in onStart and disconnected in onStop.
        mLocationClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000 * 60); // 1 Minute
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1000 * 10); // 10 Seconds
        ordersByMarker = new TreeMap<String, WO>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_simplemap, menu);
        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMap();
    }

    private void loadMap() {
        // Once onMapReady has stored the map, later resumes do not request it again, so the
        // markers are drawn once per activity instance and are not refreshed on return.
        if (mMap == null) {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.panel_map);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Location Update", "CHANGED");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLocationClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Any error while removing updates is logged, and the finally block disconnects the
            // client in every case.
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        } catch (Exception e) {
            Log.e(TAG, "error closing map api", e);
        } finally {
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // The orders come from local storage through DataSource.
        WOList wolist = DataSource.getWOList(this);
        // The marker map and the map's markers are cleared together so marker ids in ordersByMarker always
        // match those drawn.
        ordersByMarker.clear();
        mMap.clear();
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // A fresh builder for each map delivery keeps earlier positions out of the bounds.
        builder = new LatLngBounds.Builder();
        for (int i = 0; i < wolist.getList().size(); i++) {
            WO wo = wolist.getList().get(i);
            // Orders with no latitude text get no marker.
            if (wo != null && valueIsSet(wo.getLatitud()) && valueIsSet(wo.getLatitud())) {
                try {
                    double lat = Double.parseDouble(wo.getLatitud());
                    double lon = Double
                            .parseDouble(wo.getLongitud());
                    MarkerOptions mo = new MarkerOptions().position(new LatLng(
                            lat, lon)).title(wo.getDetalleDireccion());
                    // AVERIA and REPAIR orders are titled with the repair label and described by
                    // their fault type; all others use the work-order label and the order type. A
                    // null type throws, the catch below handles it, and that order gets no marker.
                    boolean isAveria = wo.getTipoObjeto().equals("AVERIA");
                    boolean isRepair = wo.getTipoObjeto().equals("REPAIR");
                    if (isAveria || isRepair) {
                        mo.title(getResources().getString(R.string.title_activity_rp) + ": " + (wo.getNumeroOrden()));
                        // The snippet reads: formatted request date, then " - ", then the type.
                        mo.snippet(utilities.getFormattedDateTime(String.valueOf(wo
                                .getFechaPedido())) + " - " + wo.getTipoAveria());
                    } else {
                        mo.title(getResources().getString(
                                R.string.title_activity_wo)
                                + ": " + (wo.getNumeroOrden()));
                        mo.snippet(utilities.getFormattedDateTime(String.valueOf(wo
                                .getFechaPedido())) + " - " + wo.getTipoOrden());
                    }
                    // EN PROCESO gets a red marker; ASIGNADA, PENDIENTE and EN ESPERA get green;
                    // any other or null state keeps the default marker.
                    if (wo.getEstado() != null) {
                        if (wo.getEstado().equals("EN PROCESO")) {
                            mo.icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        } else {
                            if (wo.getEstado().equals("ASIGNADA") || wo.getEstado().equals("PENDIENTE") || wo.getEstado().equals("EN ESPERA")) {
                                mo.icon(BitmapDescriptorFactory
                                        .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            }
                        }
                    }
                    // The marker id links the marker to its order, its position widens the bounds,
                    // and markerCount allows the camera fit.
                    Marker marker = mMap.addMarker(mo);
                    builder.include(marker.getPosition());
                    markerCount++;
                    ordersByMarker.put(marker.getId(), wo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The fit waits for a camera change, by which time the map has a size; it uses 20 px
            // padding, and the listener removes itself after a successful move so the user can
            // then pan freely.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cp) {
                    if (markerCount > 0) {
                        final LatLngBounds bounds = builder.build();
                        try {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                            mMap.setOnCameraChangeListener(null);
                        } catch (IllegalStateException ise) {
                            // layout not yet initialized
                            final View mapView = getFragmentManager().findFragmentById(R.id.panel_map).getView();
                            // When the view is not laid out yet, the fit is retried on the next
                            // global layout with 50 px padding; that listener removes itself first
                            // so it runs only once.
                            if (mapView.getViewTreeObserver().isAlive()) {
                                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                                    }
                                });
                            }
                        }
                    }
                }
            });
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                public void onInfoWindowClick(Marker marker) {
                    Intent intent = new Intent(WOMapWOActivity.this, WorkOrderActivity.class);
                    // Every shown marker was put into ordersByMarker when added, so the lookup finds its
                    // order.
                    intent.putExtra("EXTRA_WOID", ordersByMarker.get(marker.getId()).getObjectId());
                    startActivity(intent);
                }
            });
        }
    }

    private boolean valueIsSet(String value) {
        // Null and empty strings both count as unset.
        return value != null && !value.isEmpty();
    }

    private void switchMapType() {
        // Before the map has arrived there is nothing to switch.
        if (mMap == null) {
            return;
        }
        // Normal and satellite alternate; any other map type goes back to normal.
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow and the menu_wo item both just finish this screen.
        if (id == android.R.id.home || id == R.id.menu_wo) {
            finish();
            return true;
        } else if (id == R.id.action_switch_map_mode) {
            // After switching, control falls through to the superclass result instead of returning
            // true.
            switchMapType();
        }
        return super.onOptionsItemSelected(item);
    }
}
