/*
 * Static helpers for the work-order screens. They pad or cut contract numbers to ten characters,
 * trim serials in return-inventory lists and look up an entry by serial, and check emails against
 * a pattern. Others build spinner adapters, lock or unlock text fields, turn status codes into
 * localized labels, parse coordinate strings into a Location, build order titles and match two
 * device models. The methods share no state but the log tag and can be called in any order.
 */
package com.jalvevan.fieldservice;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.EditText;

import com.jalvevan.fieldservice.adapter.SpinnerItem;
import com.jalvevan.fieldservice.adapter.SpinnerItemAdapter;
import com.jalvevan.fieldservice.business.ReturnInventory;
import com.jalvevan.fieldservice.business.WO;

import java.util.List;
import java.util.regex.Pattern;

public class Utils {

    private static final String TAG = "dlo-fs";

    /**
     * Non-null input always comes back exactly ten characters long. Longer values keep their last
     * ten, so "123456789012" gives "3456789012". Shorter ones are left-padded with zeros, so
     * "4567" gives "0000004567". Null gives an empty string.
     */
    public static String fixNumeroContrato(String numeroContrato) {
        if (numeroContrato != null) {
            if (numeroContrato.length() > 10) {
                return numeroContrato.substring(numeroContrato.length() - 10);
            } else {
                StringBuilder newNumeroContrato = new StringBuilder(numeroContrato);
                while (newNumeroContrato.length() < 10) {
                    newNumeroContrato.insert(0, "0");
                }
                return newNumeroContrato.toString();
            }
        } else
            return "";
    }

    /**
     * Trims each serial in place and returns the same list object. Null serials are left
     * untouched, and a null list throws.
     */
    public static List<ReturnInventory> fixReturnInventories(List<ReturnInventory> inventories) {
        for (int i = 0; i < inventories.size(); i++) {
            if (inventories.get(i).getSerialNumber() != null) {
                inventories.get(i).setSerialNumber(inventories.get(i).getSerialNumber().trim());
            }
        }
        return inventories;
    }

    /**
     * Linear search returning the first entry whose serial equals the argument exactly, case and
     * spaces included. Returns null on no match or when either argument is null.
     */
    public static ReturnInventory getInventoryReturn(List<ReturnInventory> inventories, String serialNumber) {
        if (inventories != null && serialNumber != null) {
            for (int i = 0; i < inventories.size(); i++) {
                if (serialNumber.equals(inventories.get(i).getSerialNumber())) {
                    return inventories.get(i);
                }
            }
        }
        return null;
    }

    public static boolean isValidEmail(String email) {
        String regex = "^(?=.{1,64}@)[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*@[A-Za-z0-9][A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        return patternMatches(email, regex);
    }

    /**
     * matches() needs the whole input to fit, not just a part of it. The pattern is compiled again
     * on every call.
     */
    private static boolean patternMatches(String input, String pattern) {
        return Pattern.compile(pattern)
                .matcher(input)
                .matches();
    }

    public static <T> SpinnerItemAdapter getSpinnerAdapter(Context ctx, SpinnerItem<T>[] items) {
        return new SpinnerItemAdapter(ctx, android.R.layout.simple_spinner_item, items);
    }

    /**
     * All five flags are switched together, so a locked field takes no focus, taps or long presses
     * and shows no cursor, without calling setEnabled.
     */
    public static void enableDisableEditText(boolean enabled, EditText editTextInput) {
        editTextInput.setFocusable(enabled);
        editTextInput.setFocusableInTouchMode(enabled);
        editTextInput.setClickable(enabled);
        editTextInput.setLongClickable(enabled);
        editTextInput.setCursorVisible(enabled);
    }

    /**
     * Comparison is exact and case-sensitive, and the spaced codes "EN PROCESO" and "EN ESPERA"
     * must match with their space. Unknown codes come back unchanged and null becomes "".
     */
    public static String getEstadoToString(Context ctx, String estado) {
        if (estado == null) return "";
        if (estado.equals("FINALIZADA")) {
            return ctx.getResources().getString(R.string.wo_status_FINALIZADA);
        } else if (estado.equals("ASIGNADA")) {
            return ctx.getResources().getString(R.string.wo_status_ASIGNADA);
        } else if (estado.equals("EN PROCESO")) {
            return ctx.getResources().getString(R.string.wo_status_ENPROCESO);
        } else if (estado.equals("ANULADA")) {
            return ctx.getResources().getString(R.string.wo_status_ANULADA);
        } else if (estado.equals("PENDIENTE")) {
            return ctx.getResources().getString(R.string.wo_status_PENDIENTE);
        } else if (estado.equals("CANCELADA")) {
            return ctx.getResources().getString(R.string.wo_status_CANCELADA);
        } else if (estado.equals("EN ESPERA")) {
            return ctx.getResources().getString(R.string.wo_status_ENESPERA);
        } else {
            return estado;
        }
    }

    /**
     * Any parse failure is logged and turns into null, including text that is not a number or a
     * null string, which makes parseDouble throw. Callers treat null as "no usable address".
     */
    public static Location getLocation(String lat, String lon) {
        try {
            Location loc = new Location("");
            loc.setLatitude(Double.parseDouble(lat));
            loc.setLongitude(Double.parseDouble(lon));
            return loc;
        } catch (Exception e) {
            Log.e(TAG, "*** error creating location", e);
            return null;
        }
    }

    /**
     * Repair orders get the repair title, for example "<repair title>: 1234", and all others the
     * work-order title.
     */
    public static String getWoTitle(Context context, WO wo) {
        if (wo.isAveria()) {
            return context.getResources().getString(R.string.title_activity_rp) + ": " + wo.getNumeroOrden();
        } else {
            return context.getResources().getString(R.string.title_activity_wo) + ": " + wo.getNumeroOrden();
        }
    }

    /**
     * True only for the exact strings "803G" and "812G". Null gives false because the constants
     * are the receivers of equals.
     */
    public static boolean modelNeedsEndpoint(String model) {
        return "803G".equals(model) || "812G".equals(model);
    }
}
