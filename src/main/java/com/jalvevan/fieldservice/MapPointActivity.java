/*
 * Lets the user place the FAT point on a map and return it to the caller. The FAT text and any
 * earlier coordinates arrive as intent extras, while the map arrives later through onMapReady.
 * Fused location updates keep currentLocation fresh while the screen is resumed. The menu actions
 * move the marker to that location, toggle the map type, start navigation to the marker, or close.
 * Saving returns the text and the marker position, rounded to six decimals, in a RESULT_OK intent,
 * and the fatMarker and updated fields decide whether there is anything to save.
 */
package com.jalvevan.fieldservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public class MapPointActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "dlo-fs";
    /**
     * Null until onMapReady runs, so every map action checks it before touching the map.
     */
    private GoogleMap mMap;
    /**
     * The one FAT marker, set from the LAT and LONG extras when the map loads or created by the
     * location action; while it is null, saving and routing show an error dialog instead.
     */
    private Marker fatMarker;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Latest known fix, seeded from the cached last location and replaced by each update; while it
     * is null the location action does nothing.
     */
    private Location currentLocation;
    /**
     * Set once the marker has been moved to the device location, so saving returns coordinates
     * even when the FAT text is unchanged.
     */
    boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_point);

        // The map loads asynchronously and onMapReady is called later, so mMap stays null until
        // then.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));

        EditText fatText = findViewById(R.id.fat);
        // The same extra is read again by wasUpdated to tell whether the text was edited.
        fatText.setText(getIntent().getStringExtra("FAT"));

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Seeds currentLocation with the cached fix so the location action can work before the
        // first update arrives.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        currentLocation = location;
                    }
                });
        // Built here, before onResume runs, because startLocationUpdates and stopLocationUpdates
        // must pass this same instance for removal to match the registration.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // The most recent fix in the batch replaces the previous one.
                currentLocation = locationResult.getLastLocation();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates run only while the screen is in front; onPause removes them again.
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    private void startLocationUpdates() {
        // Every 5 s at high accuracy, so the location action places the FAT at a fresh, fine fix.
        fusedLocationClient.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000).build(),
                locationCallback,
                Looper.getMainLooper());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map_point, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each known action is handled here, and the call still falls through to the superclass
        // for the return value.
        if (itemId == R.id.action_switch_map_mode) {
            switchMapType();
        } else if (itemId == R.id.action_set_actual_location) {
            updateMarkerToActualLocation();
        } else if (itemId == R.id.action_close) {
            doClose();
        } else if (itemId == R.id.action_save) {
            doSaveAndClose();
        } else if (itemId == R.id.action_show_route) {
            doShowRoute();
        }
        return super.onOptionsItemSelected(item);
    }

    private void doShowRoute() {
        // Without a marker there is no destination, so an error dialog is shown instead.
        if (fatMarker == null) {
            new DialogBuilder(this).setMessage(getString(R.string.fat_not_set)).buildErrorDialog();
            return;
        }
        try {
            LatLng pos = fatMarker.getPosition();

            // Example: a marker at -12.046322, -77.042793 gives ll=-12.046322,-77.042793, and
            // navigate=yes asks the app to start navigating at once.
            String query = "waze://?ll=" + pos.latitude + "," + pos.longitude + "&navigate=yes";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(query)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
        }
    }

    private void doSaveAndClose() {
        // Unchanged data closes without setting a result, so the caller sees the activity as
        // cancelled.
        if (wasUpdated()) {
            saveAndClose();
        } else {
            finish();
        }
    }

    private boolean wasUpdated() {
        String oldFat = getIntent().getStringExtra("FAT");
        EditText fatText = findViewById(R.id.fat);
        String newFat = String.valueOf(fatText.getText());
        // True after the location action has placed the marker, or when the text differs from the
        // extra it was loaded from.
        return updated || !Objects.equals(oldFat, newFat);
    }

    private void doClose() {
        // With unsaved changes the user is asked first: confirming saves and closes, and
        // cancelling closes without saving.
        if (wasUpdated()) {
            new DialogBuilder(this).setMessage(getString(R.string.fat_close_without_save))
                    .setCancelRunnable(this::finish)
                    .setRunnable(this::saveAndClose)
                    .buildConfirmDialog();
        } else {
            finish();
        }
    }

    private void saveAndClose() {
        EditText fatText = findViewById(R.id.fat);
        String fatExt = String.valueOf(fatText.getText());

        // Both the text and a marker are required; otherwise an error dialog is shown and the
        // screen stays open.
        if (fatExt == null || fatExt.isEmpty() || fatMarker == null) {
            new DialogBuilder(this).setMessage(getString(R.string.fat_not_set)).buildErrorDialog();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("FAT", fatExt);
        // new BigDecimal(double) keeps the exact binary value, then six decimals with HALF_UP turn
        // e.g. -12.0463217 into "-12.046322"; the caller receives both coordinates as strings.
        intent.putExtra("LAT", new BigDecimal(fatMarker.getPosition().latitude).setScale(6, RoundingMode.HALF_UP).toString());
        intent.putExtra("LONG", new BigDecimal(fatMarker.getPosition().longitude).setScale(6, RoundingMode.HALF_UP).toString());
        // The caller gets back the FAT text together with the LAT and LONG strings.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void updateMarkerToActualLocation() {
        // Does nothing until both a location fix and the map exist.
        if (currentLocation != null && mMap != null) {
            LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // An existing marker is moved rather than a second one added, so fatMarker stays the
            // only FAT marker.
            if (fatMarker != null) {
                fatMarker.setPosition(currentLatLng);
            } else {
                MarkerOptions markerOptions = createFatMarkerOptions(currentLatLng);
                fatMarker = mMap.addMarker(markerOptions);
            }

            // The camera centres on the new position at zoom level 20.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(currentLatLng)
                    .zoom(20)
                    .build());
            mMap.moveCamera(cameraUpdate);
            updated = true;
        }
    }

    private MarkerOptions createFatMarkerOptions(LatLng position) {
        return new MarkerOptions()
                .position(position)
                .title("FAT")
                .snippet("Posición FAT")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
    }

    /**
     * A blue marker sets the customer address apart from the red FAT marker; only onMapReady adds
     * it.
     */
    private MarkerOptions createAddressMarkerOptions(LatLng position) {
        return new MarkerOptions()
                .position(position)
                .title("Direción")
                .snippet("Dirección del cliente")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
    }

    private void switchMapType() {
        // This toggles only between normal and satellite. Any other type switches back to normal.
        // Before the map has arrived there is nothing to switch.
        if (mMap == null) {
            return;
        }
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(true);
        // Shows the device location dot and the button that recentres on it.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(true);

        String addressLatEx = getIntent().getStringExtra("CUSTOMER_LAT");
        // The customer marker is optional; a missing or empty latitude skips it.
        boolean hasLat = addressLatEx != null && !addressLatEx.isEmpty();
        if (hasLat) {
            String addressLongEx = getIntent().getStringExtra("CUSTOMER_LONG");
            // A missing or non-numeric longitude, or a non-numeric latitude, makes parsing throw;
            // the error is logged and the map opens without the address marker.
            try {
                LatLng addressLatLng = new LatLng(
                        Double.parseDouble(addressLatEx),
                        Double.parseDouble(addressLongEx));
                mMap.addMarker(createAddressMarkerOptions(addressLatLng));
            } catch (Exception e) {
                Log.e(TAG, "error parsing address", e);
            }
        }

        try {
            // A missing or non-numeric LAT or LONG throws here, so no FAT marker is added and the
            // camera is not moved; the user can still place the marker with the location action.
            BigDecimal lat = new BigDecimal(getIntent().getStringExtra("LAT"));
            BigDecimal lon = new BigDecimal(getIntent().getStringExtra("LONG"));

            LatLng lastLatLng = new LatLng(lat.doubleValue(), lon.doubleValue());
            fatMarker = mMap.addMarker(createFatMarkerOptions(lastLatLng));
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(lastLatLng)
                    .zoom(20)
                    .build()));
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation finishes without setting a result, so the caller sees the activity as
        // cancelled.
        finish();
        return true;
    }
}
