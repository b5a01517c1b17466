/*
 * Shows device diagnostic readings that the launching intent passes as JSON, as a list of rows.
 * getData parses either the DATA_INTERNET extra as OLT measures or, when that extra is absent, the
 * DATA extra as a snapshot. It hands the result to the matching convertObjectToData overload,
 * which turns it into SimpleItem label/value rows for a RecyclerView. Label-only items begin each
 * group of rows, and the helpers at the end format durations, memory shares, timestamps and
 * Bluetooth names as strings. Any exception while parsing or converting leaves the list empty.
 */
package com.jalvevan.fieldservice;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvevan.fieldservice.adapter.SimpleItem;
import com.jalvevan.fieldservice.adapter.SimpleItemAdapter;
import com.jalvevan.fieldservice.api.BluetoothDevice;
import com.jalvevan.fieldservice.api.BootedDevice;
import com.jalvevan.fieldservice.api.OLTMeasures;
import com.jalvevan.fieldservice.api.OutOfBandStatusFrecuencia;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FTTHBirthDataActivity extends AppCompatActivity {

    private static final String TAG = "dlo-fs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftth_birth_data);


        // Closing simply finishes the activity.
        findViewById(R.id.buttonClose).setOnClickListener(view -> {
            finish();
        });

        // Rows are built once, synchronously, from the intent when the screen is created.
        SimpleItemAdapter adapter = new SimpleItemAdapter(FTTHBirthDataActivity.this, getData());
        ((RecyclerView) findViewById(R.id.dataItemContainer)).setAdapter(adapter);
        ((RecyclerView) findViewById(R.id.dataItemContainer)).setLayoutManager(new LinearLayoutManager(this));
    }

    private List<SimpleItem> getData() {
        // 1. try OLT data
        if (getIntent().getStringExtra("DATA_INTERNET") != null) {
            try {
                String json = getIntent().getStringExtra("DATA_INTERNET");
                // A JSON literal null parses to null, which the OLT converter turns into a single
                // NO OLT DATA row.
                OLTMeasures data = new Gson().fromJson(json, OLTMeasures.class);
                return convertObjectToData(data);
            } catch (Exception e) {
                Log.e(TAG, "error loading data", e);
            }
        } else {
            // 2. try SNAPSHOT data
            try {
                // When DATA is absent the JSON is null and Gson yields null. The converter's first
                // access then throws, and the catch below leads to the empty list.
                String json = getIntent().getStringExtra("DATA");
                OutOfBandStatusFrecuencia data = new Gson().fromJson(json, OutOfBandStatusFrecuencia.class);
                return convertObjectToData(data);
            } catch (Exception e) {
                Log.e(TAG, "error loading data", e);
            }
        }

        // Reached only after an exception in either branch.
        return Collections.emptyList();
    }

    /**
     * Emits ten rows in a fixed order, with values shown as the getters return them.
     */
    private List<SimpleItem> convertObjectToData(OLTMeasures oltData) {
        List<SimpleItem> items = new ArrayList<>();
        if (oltData == null) {
            items.add(new SimpleItem("NO OLT DATA", null));
        } else {

            items.add(new SimpleItem("ONT Operational State", oltData.getOntOperationalState()));
            items.add(new SimpleItem("Uptime", oltData.getUptime()));
            items.add(new SimpleItem("Part Number", oltData.getPartNumber()));
            items.add(new SimpleItem("Serial Number", oltData.getSerialNumber()));
            items.add(new SimpleItem("CPE Management IP", oltData.getCpeManagementIp()));
            items.add(new SimpleItem("Software Ver", oltData.getSoftwareVer()));
            items.add(new SimpleItem("OLT Rx Power (RSSI)", oltData.getOltRxPower()));
            items.add(new SimpleItem("Fiber Distance", oltData.getFiberDistance()));

            // An invalid reading still gets its row, but the three-argument constructor colors it
            // red_light.
            if (oltData.isOntRxPowerValid()) {
                items.add(new SimpleItem("ONT Rx Power", oltData.getOntRxPower()));
            } else {
                items.add(new SimpleItem("ONT Rx Power", oltData.getOntRxPower(), R.color.red_light));
            }

            items.add(new SimpleItem("ONT Tx Power", oltData.getOntTxPower()));
        }

        return items;
    }

    /**
     * Builds, in order, the device groups, the package list and the matched booted device. Device
     * groups need non-null device data; the snapshot itself must be non-null or the first line
     * throws.
     */
    private List<SimpleItem> convertObjectToData(OutOfBandStatusFrecuencia snapshotData) {
        List<SimpleItem> items = new ArrayList<>();

        if (snapshotData.getDeviceData() != null) {

            String label = getString(R.string.ftth_birth_title_sn);
            // Single-argument items carry only a label and begin each group.
            items.add(new SimpleItem(label));

            label = "ID";
            String value = snapshotData.getDeviceData().get_id();
            items.add(new SimpleItem(label, value));

            label = "CSN";
            value = snapshotData.getDeviceData().getCsn();
            items.add(new SimpleItem(label, value));

            label = "Active";
            value = snapshotData.getDeviceData().getActive();
            items.add(new SimpleItem(label, value));

            label = getString(R.string.ftth_birth_title_network);
            items.add(new SimpleItem(label));

            label = "Network";
            value = snapshotData.getDeviceData().getNetwork();
            items.add(new SimpleItem(label, value));

            label = "WiFi";
            // Booleans and numbers go through String.valueOf, so true becomes "true".
            value = String.valueOf(snapshotData.getDeviceData().isWifi());
            items.add(new SimpleItem(label, value));

            label = "SSID";
            value = snapshotData.getDeviceData().getSsid();
            items.add(new SimpleItem(label, value));

            label = "WiFi Freq.";
            value = snapshotData.getDeviceData().getWifiFrequency();
            items.add(new SimpleItem(label, value));

            label = "WiFi Signal";
            value = String.valueOf(snapshotData.getDeviceData().getWifiSignalStrength());
            items.add(new SimpleItem(label, value));

            label = "IP";
            value = snapshotData.getDeviceData().getIpv4Address();
            items.add(new SimpleItem(label, value));

            label = "Device Status";
            value = String.valueOf(snapshotData.getDeviceData().isDeviceStatus());
            items.add(new SimpleItem(label, value));

            label = "Speed";
            value = snapshotData.getDeviceData().getSpeed();
            items.add(new SimpleItem(label, value));

            label = getString(R.string.ftth_birth_title_bluetooth);
            items.add(new SimpleItem(label));

            label = "BT Signal";
            value = String.valueOf(snapshotData.getDeviceData().getBluetoothSignalStrength());
            items.add(new SimpleItem(label, value));

            label = "BT Status";
            value = String.valueOf(snapshotData.getDeviceData().isBluetoothStatus());
            items.add(new SimpleItem(label, value));

            label = "Bluetooths";
            value = showBlueTooths(snapshotData.getDeviceData().getBluetooths());
            items.add(new SimpleItem(label, value));

            label = getString(R.string.ftth_birth_title_rcu);
            items.add(new SimpleItem(label));

            label = "RCU model";
            value = snapshotData.getDeviceData().getRcuModel();
            items.add(new SimpleItem(label, value));

            label = "Build Version";
            value = snapshotData.getDeviceData().getBuildVersion();
            items.add(new SimpleItem(label, value));

            label = "RCU Version";
            value = snapshotData.getDeviceData().getRcuVersion();
            items.add(new SimpleItem(label, value));

            label = getString(R.string.ftth_birth_title_smartbox);
            items.add(new SimpleItem(label));

            label = "Model";
            value = snapshotData.getDeviceData().getModel();
            items.add(new SimpleItem(label, value));

            label = "Operator";
            value = snapshotData.getDeviceData().getOperator();
            items.add(new SimpleItem(label, value));

            label = "CPU temp";
            value = String.valueOf(snapshotData.getDeviceData().getCpuTemp());
            items.add(new SimpleItem(label, value));

            label = "Up time";
            // Up time is taken as minutes, so 135 becomes "02:15".
            value = minutesToHHMM(snapshotData.getDeviceData().getUpTime());
            items.add(new SimpleItem(label, value));

            label = "App Memory";
            // Shown as a whole-number percentage of total memory.
            value = appMemory(snapshotData.getDeviceData().getApplicationOccurpyMemory(), snapshotData.getDeviceData().getTotalMemory());
            items.add(new SimpleItem(label, value));

            label = "Other Memory";
            value = appMemory(snapshotData.getDeviceData().getOtherOccurpyMemory(), snapshotData.getDeviceData().getTotalMemory());
            items.add(new SimpleItem(label, value));

            label = "RAM usage";
            // The rate is shown as given, with a percent sign appended and no rounding.
            value = snapshotData.getDeviceData().getRamUsageRate() + "%";
            items.add(new SimpleItem(label, value));

            label = getString(R.string.ftth_birth_title_adjustments);
            items.add(new SimpleItem(label));

            label = "Sleep Time";
            // Sleep time is taken as milliseconds, unlike up time.
            value = millisToHHMM(snapshotData.getDeviceData().getSleepTime());
            items.add(new SimpleItem(label, value));

            label = "Volume";
            value = String.valueOf(snapshotData.getDeviceData().getVolume());
            items.add(new SimpleItem(label, value));

            label = getString(R.string.ftth_birth_title_resolution);
            items.add(new SimpleItem(label));

            label = "Resolution";
            value = snapshotData.getDeviceData().getResolution();
            items.add(new SimpleItem(label, value));

            label = "TV Max Resolution";
            value = snapshotData.getDeviceData().getTvMaxResolution();
            items.add(new SimpleItem(label, value));

            label = getString(R.string.ftth_birth_title_data);
            items.add(new SimpleItem(label));

            label = "Timestamp";
            // The timestamp is taken as epoch milliseconds.
            value = millisToDateTime(snapshotData.getDeviceData().getTimestamp());
            items.add(new SimpleItem(label, value));

        } else {
            String label = "Device data missing";
            items.add(new SimpleItem(label, null));
        }

        // The package group is added even when device data is missing.
        String label = getString(R.string.ftth_birth_title_tivo);
        items.add(new SimpleItem(label));
        // The checks short-circuit, so a null customer or package list falls through to the
        // no-packages row.
        if (snapshotData.getCustomerData() != null &&
                snapshotData.getCustomerData().getPackages() != null &&
                snapshotData.getCustomerData().getPackages().size() > 0) {
            for (int index = 0; index < snapshotData.getCustomerData().getPackages().size(); index++) {
                // Packages are numbered from 1: index 0 is passed as format argument 1.
                label = getString(R.string.ftth_birth_title_package, index + 1);
                String value = snapshotData.getCustomerData().getPackages().get(index);
                items.add(new SimpleItem(label, value));
            }
        } else {
            label = getString(R.string.ftth_birth_title_no_packages);
            items.add(new SimpleItem(label, null));
        }

        // Matching needs both the device id and the customer's booted devices.
        if (snapshotData.getDeviceData() != null && snapshotData.getCustomerData() != null) {
            BootedDevice tivoDevice = null;
            // Checking the id first keeps equals from being called on null; a device with a null
            // hsn simply fails to match.
            if (snapshotData.getDeviceData().get_id() != null && snapshotData.getCustomerData().getBootedDevices() != null) {
                for (BootedDevice device : snapshotData.getCustomerData().getBootedDevices()) {
                    // The first booted device whose hsn equals the device id wins, and break stops
                    // the search.
                    if (snapshotData.getDeviceData().get_id().equals(device.getHsn())) {
                        tivoDevice = device;
                        break;
                    }
                }
            }
            if (tivoDevice == null) {
                // This row gets an empty string value, while the other missing-data rows use null.
                items.add(new SimpleItem("Device not found", ""));
            } else {
                label = "TIVO SN";
                String value = tivoDevice.getTsn();
                items.add(new SimpleItem(label, value));

                label = "Activation date";
                value = tivoDevice.getStartDate();
                items.add(new SimpleItem(label, value));

                label = "Status";
                value = tivoDevice.getStatus();
                items.add(new SimpleItem(label, value));
            }
        } else {
            // When both are null, the customer-missing label wins.
            label = snapshotData.getCustomerData() == null ? "Customer data missing" : getString(R.string.ftth_birth_status_device_missing);
            items.add(new SimpleItem(label, null));
        }

        return items;
    }

    private String showBlueTooths(List<BluetoothDevice> bluetooths) {
        // Null and empty lists both give "-".
        if (bluetooths == null || bluetooths.size() == 0) {
            return "-";
        }

        StringBuilder builder = new StringBuilder();
        for (BluetoothDevice device : bluetooths) {
            // A separator goes before every name except the first, e.g. "A, B, C".
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(device.getName());
        }
        return builder.toString();
    }

    /**
     * Formats epoch milliseconds in the default locale and time zone; 0 gives 01/01/1970 00:00:00
     * when that zone is UTC.
     */
    private String millisToDateTime(long milliseconds) {
        try {
            Date date = new Date(milliseconds);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            return format.format(date);
        } catch (Exception e) {
            return String.valueOf(milliseconds);
        }
    }

    private String millisToHHMM(long milliseconds) {
        try {
            // Hours are not wrapped at 24 and seconds are dropped. 5,400,000 ms gives 1 hour and
            // 90 − 60 = 30 minutes, so "01:30"; 90,000,000 ms gives "25:00".
            long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
            return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
        } catch (Exception e) {
            return String.valueOf(milliseconds);
        }
    }

    /**
     * The long cast keeps 100 × used from overflowing int. For 512 of 2048, 51200 / 2048 = 25,
     * giving "25%". A zero total throws ArithmeticException, which the catch handles.
     */
    private String appMemory(int applicationOccurpyMemory, int totalMemory) {
        try {
            // multiply first so the integer division keeps the percentage
            return (long) applicationOccurpyMemory * 100 / totalMemory + "%";
        } catch (Exception e) {
            // With a zero total, the raw used amount is shown without a percent sign.
            return String.valueOf(applicationOccurpyMemory);
        }
    }

    private String minutesToHHMM(int minutes) {
        try {
            // Integer division splits the minutes: 135 gives 2 hours and 135 − 120 = 15, so
            // "02:15".
            int hours = minutes / 60;
            return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes - hours * 60);
        } catch (Exception e) {
            return String.valueOf(minutes);
        }
    }
}
