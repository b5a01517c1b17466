package com.jalvevan.fieldservice;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.jalvevan.fieldservice.adapter.ButtonComboValue;
import com.jalvevan.fieldservice.adapter.ButtonLabelValue;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.beans.OfdmData;
import com.jalvevan.fieldservice.business.DLOObject;
import com.jalvevan.fieldservice.business.GenericAttribute;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.NodeData;
import com.jalvevan.fieldservice.business.Response;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.client.WOActionTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;

public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, ActionHandler, FSTaskHandler<String, Object>, MaintenanceHandler {

    Service service = null;
    Service.ServiceType serviceType = null;

    CompositeValue vCMTS;
    DoubleValue vPotenciaDownstream;
    DoubleValue vPowerLevel;
    DoubleValue vSignalToNoiceDownstream;
    TextValue vInterfaceUpstreamDescription;
    private TextValue vModel;
    private ButtonTextValue vChange24gWiFiSsid;
    private ButtonTextValue vChange5gWiFiSsid;
    private ButtonComboValue vChange24gWiFiSecurity;
    private ButtonComboValue vChange5gWiFiSecurity;
    private ButtonTextValue vChange24gWiFiPassword;
    private ButtonTextValue vChange5gWiFiPassword;
    private ButtonLabelValue vRouterMode;
    private ButtonLabelValue vWiFi24g;
    private ButtonLabelValue vWiFi5g;
    private ButtonLabelValue vBandsteering;
    private ButtonComboValue vBandMode;
    private Inventory inventoryToAdd;
    private Material materialToAdd;

    private View ofdm71Value;
    private OfdmData ofdm71;
    private View ofdm73Value;
    private OfdmData ofdm73;
    private View ofdm74Value;
    private OfdmData ofdm74;

    private TextValue numeroSerieMacAddress;

    private DLOObject changeDloObject;
    private String provisioningActualAddress = null;
    private String provisioningActualSerial = null;

    private String getLocalizedMessageIfPossible(String message) {
        if ("ONT_NOT_IN_ACS".equals(message)) {
            message = getString(R.string.snapshot_error_ont_not_in_acs);
        }
        return message;
    }

    private void logSnapshotData(DLOObject dloObject) {
        StringBuilder sb = new StringBuilder();
        sb.append("Snapshot data:\n");
        if (dloObject != null && dloObject.getGenericAttribute() != null) {
            for (GenericAttribute ga : dloObject.getGenericAttribute()) {
                sb.append(ga.toString());
                sb.append("\n");
            }
        }
        Log.i("dlo-fs", sb.toString());
    }

    /**
     * Runs the follow-up step of an action task. ACTIVATE and CHANGE both go through checkLevels
     * first. CHANGE also needs changeDloObject to be set and always passes false as the last
     * argument.
     */
    private void checkActionNextTask(WOActionTask task) {
        if (task.getActivateAction() != null) {
            String activateAction = task.getActivateAction();
            if ("ACTIVATE".equals(activateAction) && checkLevels()) {
                String address = task.getAddress();
                String activateExtId = task.getActivateExtId();
                String activateNextExtId = task.getActivateNextExtId();
                activate(address, activateExtId, activateNextExtId);
            } else if ("CHANGE".equals(activateAction) && checkLevels() && changeDloObject != null) {
                changeInventoryFromValues(task.getAddress(), changeDloObject.getExternalId(), changeDloObject.getInventoryId(), false);
            }
        }
    }

    /**
     * Returns true when the measured levels allow an activate or change to go ahead. Otherwise it
     * shows one error dialog listing every failing item and returns false. OFDM blocks are checked
     * only when present, but PRx, PTx and SNR are always checked.
     */
    private boolean checkLevels() {
        boolean mark = false;
        boolean forceSkip = forceCMSnapshopSkip();
        if (!forceSkip) {
            StringBuilder msg = new StringBuilder();
            if (ofdm71 != null || ofdm73 != null || ofdm74 != null) {
                if (ofdm71 != null && !ofdm71.isValid()) {
                    mark = true;
                    msg.append(getString(R.string.msg_validate_ofdm, ofdm71.getPlc()));
                    msg.append("\n");
                }
                if (ofdm73 != null && !ofdm73.isValid()) {
                    mark = true;
                    msg.append(getString(R.string.msg_validate_ofdm, ofdm73.getPlc()));
                    msg.append("\n");
                }
                if (ofdm74 != null && !ofdm74.isValid()) {
                    mark = true;
                    msg.append(getString(R.string.msg_validate_ofdm, ofdm74.getPlc()));
                    msg.append("\n");
                }
            }

            // A level passes only when its second value ends with the literal "Correcto". A null
            // getValue2() would throw here. These three fields are dereferenced without the null
            // guards used elsewhere.
            if (!vPotenciaDownstream.getValue2().endsWith("Correcto")) {
                mark = true;
                msg.append(getString(R.string.msg_incorrect_levels_detail, "PRx"));
                msg.append("\n");
            }
            if (!vPowerLevel.getValue2().endsWith("Correcto")) {
                mark = true;
                msg.append(getString(R.string.msg_incorrect_levels_detail, "PTx"));
                msg.append("\n");
            }
            if (!vSignalToNoiceDownstream.getValue2().endsWith("Correcto")) {
                mark = true;
                msg.append(getString(R.string.msg_incorrect_levels_detail, "SNR"));
                msg.append("\n");
            }

            if (mark) {
                msg.append(getString(R.string.msg_incorrect_levels));
                new DialogBuilder(this)
                        .setMessage(msg.toString())
                        .buildErrorDialog();
                return false;
            }
        }

        return true;
    }

    private boolean forceCMSnapshopSkip() {
        return false;
    }

    /**
     * Fills the CMTS and level widgets from a snapshot. The level, model, button-label and WiFi
     * fields are only updated when vInterfaceUpstreamDescription exists. OFDM rows are refreshed
     * only when the PLC 71 view exists.
     */
    private void refreshInternetSnapshotData(DLOObject dloObject) {
        if (vCMTS != null) {
            vCMTS.setComponentValue(dloObject.getGenericAttribute("CMTS"));
            vCMTS.setComponentValue2(dloObject.getGenericAttribute("InterfaceDownstream"));
            vCMTS.setComponentValue4(dloObject.getGenericAttribute("InterfaceDownstreamDescription"));
        }
        if (vInterfaceUpstreamDescription != null) {
            // Takes the first non-empty attribute in the order given. The plain names are tried
            // before the "[0]" indexed forms.
            String description = getAttributeValues(dloObject, "InterfaceUpstreamDescription", "InterfaceUpstreams", "InterfaceUpstreamDescription[0]", "InterfaceUpstreams[0]");
            vInterfaceUpstreamDescription.setComponentValue(description);
            vPotenciaDownstream.setComponentValue2(dloObject.getGenericAttribute("PRx"));
            vPowerLevel.setComponentValue2(dloObject.getGenericAttribute("PTx"));
            vSignalToNoiceDownstream.setComponentValue2(dloObject.getGenericAttribute("SNR"));
            String model = dloObject.getGenericAttribute("Model");
            if (vModel != null) {
                if (model == null) {
                    // A missing model is reported as a snapshot error, but the remaining fields
                    // are still applied below.
                    utilities.info(this, getString(R.string.msg_action_error_title), getString(R.string.msg_action_error_snapshot));
                } else {
                    vModel.setComponentValue(model);
                }
            }
            applyButtonLabelValuesWithObject(dloObject);
            applyWifiValuesWithObject(dloObject, model);
        }

        if (ofdm71Value != null) {
            showOfdmBasedOnSnapshotData(dloObject);
        }
    }

    /**
     * Returns the first non-null, non-empty value among attrNames, or null when none match or
     * attrNames is empty.
     */
    private String getAttributeValues(DLOObject dloObject, String ... attrNames) {
        String value = null;
        for (String attr : attrNames) {
            String s = dloObject.getGenericAttribute(attr);
            if (s != null && !s.isEmpty()) {
                value = s;
                break;
            }
        }
        return value;
    }

    /**
     * The presence of a 2.4G SSID decides whether every WiFi control is shown or hidden. An empty
     * SSID counts as "no WiFi".
     */
    private void applyWifiValuesWithObject(DLOObject responseObject, String model) {
        boolean hasWifi = true;
        String wifiSsid = responseObject == null ? null : responseObject.getGenericAttribute("WIFI SSID 2.4G");
        if (wifiSsid == null || wifiSsid.isEmpty()) {
            hasWifi = false;
        }
        if (hasWifi) {
            if (vChange24gWiFiSsid != null) {
                vChange24gWiFiSsid.setComponentValue(responseObject.getGenericAttribute("WIFI SSID 2.4G"));
                showView(vChange24gWiFiSsid.getView());
            }
            if (vChange5gWiFiSsid != null) {
                vChange5gWiFiSsid.setComponentValue(responseObject.getGenericAttribute("WIFI SSID 5G"));
                showView(vChange5gWiFiSsid.getView());
            }
            if (vChange24gWiFiSecurity != null) {
                vChange24gWiFiSecurity.setComponentValue(responseObject.getGenericAttribute("WIFI Security 2.4G"));
                showView(vChange24gWiFiSecurity.getView());
            }
            if (vChange5gWiFiSecurity != null) {
                vChange5gWiFiSecurity.setComponentValue(responseObject.getGenericAttribute("WIFI Security 5G"));
                showView(vChange5gWiFiSecurity.getView());
            }
            if (vChange24gWiFiPassword != null) {
                showView(vChange24gWiFiPassword.getView());
            }
            if (vChange5gWiFiPassword != null) {
                showView(vChange5gWiFiPassword.getView());
            }
            // The band-mode row is shown only for models containing "CH7469". Its value is still
            // set for any model, so the control holds data even while it stays hidden.
            if (vBandMode != null && modelHasBandMode(model)) {
                showView(vBandMode.getView());
            }

            if (vBandMode != null) {
                vBandMode.setComponentValue(responseObject.getGenericAttribute("Band mode"));
            }

        } else {
            if (vChange24gWiFiSsid != null) {
                hideView(vChange24gWiFiSsid.getView());
            }
            if (vChange5gWiFiSsid != null) {
                hideView(vChange5gWiFiSsid.getView());
            }
            if (vChange24gWiFiPassword != null) {
                hideView(vChange24gWiFiPassword.getView());
            }
            if (vChange5gWiFiPassword != null) {
                hideView(vChange5gWiFiPassword.getView());
            }
            if (vChange24gWiFiSecurity != null) {
                hideView(vChange24gWiFiSecurity.getView());
            }
            if (vChange5gWiFiSecurity != null) {
                hideView(vChange5gWiFiSecurity.getView());
            }
            if (vBandMode != null && modelHasBandMode(model)) {
                hideView(vBandMode.getView());
            }
        }
    }

    /**
     * Clears the three OFDM slots first so channels missing from this snapshot do not keep data
     * from an earlier one. Only OFDM[0] to OFDM[2] are read, and any slot whose index is not 71,
     * 73 or 74 is dropped.
     */
    private void showOfdmBasedOnSnapshotData(DLOObject dloObject) {
        ofdm71 = null;
        ofdm73 = null;
        ofdm74 = null;
        showOfdmByValues(OfdmData.fromValues(dloObject.getGenericAttributeArray("OFDM[0].")));
        showOfdmByValues(OfdmData.fromValues(dloObject.getGenericAttributeArray("OFDM[1].")));
        showOfdmByValues(OfdmData.fromValues(dloObject.getGenericAttributeArray("OFDM[2].")));

        if (ofdm71 == null) {
            hideView(ofdm71Value);
        } else {
            showOfdmValues(ofdm71, ofdm71Value);
        }
        if (ofdm73 == null) {
            hideView(ofdm73Value);
        } else {
            showOfdmValues(ofdm73, ofdm73Value);
        }
        if (ofdm74 == null) {
            hideView(ofdm74Value);
        } else {
            showOfdmValues(ofdm74, ofdm74Value);
        }
    }

    /**
     * Text ending in "Correcto" is colored as correct and text ending in "Incorrecto" as
     * incorrect. Anything else passes null to getColorBasedOnMeditionStatus.
     */
    private void showOfdmValues(OfdmData ofdm, View part) {
        showView(part);
        TextView labelTitle = (TextView) part.findViewById(R.id.ofdm_label);
        TextView title1 = (TextView) part.findViewById(R.id.ofdm_title_value1);
        TextView title2 = (TextView) part.findViewById(R.id.ofdm_title_value2);
        TextView title3 = (TextView) part.findViewById(R.id.ofdm_title_value3);
        title1.setText("Freq:");
        title2.setText("RX MER:");
        title3.setText("RX POWER:");
        labelTitle.setText("PLC " + ofdm.getPlc());
        TextView value1 = (TextView) part.findViewById(R.id.ofdm_value1);
        value1.setText(ofdm.getFreq());
        TextView value2 = (TextView) part.findViewById(R.id.ofdm_value2);
        value2.setText(ofdm.getRxMer());
        String semaphoreMeaning1 = null;
        if (ofdm.getRxMer().endsWith("Correcto")) {
            semaphoreMeaning1 = "CORRECTO";
        } else if (ofdm.getRxMer().endsWith("Incorrecto")) {
            semaphoreMeaning1 = "INCORRECTO";
        }
        value2.setTextColor(getColorBasedOnMeditionStatus(semaphoreMeaning1));
        TextView value3 = (TextView) part.findViewById(R.id.ofdm_value3);
        value3.setText(ofdm.getRxPower());
        String semaphoreMeaning2 = null;
        if (ofdm.getRxPower().endsWith("Correcto")) {
            semaphoreMeaning2 = "CORRECTO";
        } else if (ofdm.getRxPower().endsWith("Incorrecto")) {
            semaphoreMeaning2 = "INCORRECTO";
        }
        value3.setTextColor(getColorBasedOnMeditionStatus(semaphoreMeaning2));
    }

    /**
     * When two entries carry the same index, the later one wins.
     */
    private void showOfdmByValues(OfdmData ofdm) {
        if (ofdm != null) {
            switch (ofdm.getIdx()) {
                case 71:
                    ofdm71 = ofdm;
                    break;
                case 73:
                    ofdm73 = ofdm;
                    break;
                case 74:
                    ofdm74 = ofdm;
                    break;
            }
        }
    }

    private boolean modelHasBandMode(String model) {
        return (model != null && model.contains("CH7469"));
    }

    private void applyButtonLabelValuesWithObject(DLOObject dloObject) {
        if (vRouterMode != null) {
            applyButtonLabelAction(getString(R.string.label_wo_router_mode), vRouterMode, dloObject == null ? null : dloObject.getGenericAttribute("Router Mode"));
        }
        if (vWiFi24g != null) {
            applyButtonLabelAction(getString(R.string.label_wo_wifi_24g_enabled), vWiFi24g, dloObject == null ? null : dloObject.getGenericAttribute("Wifi 2.4G"));
        }
        if (vWiFi5g != null) {
            applyButtonLabelAction(getString(R.string.label_wo_wifi_5g_enabled), vWiFi5g, dloObject == null ? null : dloObject.getGenericAttribute("Wifi 5G"));
        }
        if (vBandsteering != null) {
            applyButtonLabelAction(getString(R.string.label_wo_bandsteering), vBandsteering, dloObject == null ? null : dloObject.getGenericAttribute("Bandsteering"));
        }
    }

    /**
     * Exits early when the component has no view. A null value hides the row. A value not starting
     * with "action/" shows an "unknown" label with a disabled button, then hides the row anyway.
     * Only "action/..." values leave the row visible and clickable.
     */
    private void applyButtonLabelAction(String label, ButtonLabelValue comp, String value) {
        if (comp.getView() == null) {
            return;
        }
        if (value == null) {
            hideView(comp.getView());
        } else {
            if (!value.startsWith("action/")) {
                comp.setComponentValue(label + getString(R.string.all_unknown));
                Button button = comp.setButtonValue("");
                if (button != null) {
                    button.setEnabled(false);
                }
                hideView(comp.getView());
            } else if (value.startsWith("action/")) {
                // value format: action/<command>/<label>/<button text>
                String[] values = value.split("/");
                showView(comp.getView());
                // Indexes 1 to 3 are read without a length check. A value such as "action/x" with
                // fewer than four '/'-separated parts throws ArrayIndexOutOfBoundsException here
                // or below, except that "bandsteering_on" never reads values[3].
                final String maintenanceCommand = values[1];
                String buttonText;

                if ("bandsteering_on".equals(maintenanceCommand)) {
                    buttonText = getString(R.string.label_wo_bandsteering_on);
                } else {
                    buttonText = values[3];
                }

                // Splits the long router/bridge button captions onto two lines. Example: "MODO
                // BRIDGE. CAMBIAR" becomes "MODO BRIDGE.\nCAMBIAR".
                if (buttonText != null && (buttonText.contains("BRIDGE. ") || buttonText.contains("ROUTER. ") )) {
                    buttonText = buttonText.replace("BRIDGE. ", "BRIDGE.\n") ;
                    buttonText = buttonText.replace("ROUTER. ", "ROUTER.\n") ;
                }

                comp.setComponentValue(label + values[2]);
                Button button = comp.setButtonValue(buttonText);
                // setButtonValue may return null, as the "unknown" branch above checks, but here
                // the result is used directly.
                button.setEnabled(true);
                button.setOnClickListener(v -> {
                    // Subtask id 1 routes the result to onActionOk, which then sends an inventory
                    // snapshot for provisioningActualSerial. The address is read when the button
                    // is clicked, not when the listener is built.
                    Runnable action = () -> {
                        showLoadingDialog();
                        new WOActionTask(this)
                                .setCommand("genericCommand")
                                .setMaintenanceCommand(maintenanceCommand)
                                .setAddress(provisioningActualAddress)
                                .setHandler(WOServiceActivity.this, 1)
                                .execute("");
                    };

                    // Only bandsteering_on asks the user to confirm first. Every other maintenance
                    // command runs at once.
                    if ("bandsteering_on".equals(maintenanceCommand)) {
                        utilities.confirm(this, R.string.label_wo_bandsteering_on_title, R.string.label_wo_bandsteering_on_message, R.string.label_wo_bandsteering_on_ok, R.string.label_wo_bandsteering_on_cancel, action, null);
                    } else {
                        action.run();
                    }
                });
            }
        }

    }

    /**
     * Both the height and the visibility are reset, so a hidden row takes no space in the
     * LinearLayout. -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
     */
    private void hideView(View view) {
        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
            view.setVisibility(View.GONE);
        }
    }

    private void showView(View view) {
        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            view.setVisibility(View.VISIBLE);
        }
    }

    public void refreshNode(NodeData node) {
        if (vInterfaceUpstreamDescription != null) {
            vInterfaceUpstreamDescription.setComponentValue(node.getNode());
        }
    }

    /**
     * Adds an installed material for the scanned device, unless the serial is empty or the work
     * order already holds a material with that serial. When a MAC address is given, a second
     * material is added and marked as a return ("DEVOLUCION"). The updated work order is then
     * uploaded.
     */
    public void refreshInventory(Inventory inventory, String macaddress) {
        if (inventory.getSerialNumber() == null || inventory.getSerialNumber().isEmpty()) {
            return;
        }
        if (inventory.getSerialNumber() != null && !inventory.getSerialNumber().isEmpty() && wo.getMaterialBySerial(inventory.getSerialNumber()) != null) {
            return;
        }
        boolean addMacAddressAsSerial = false;

        {
            Material newMaterial = new Material(inventory);
            if (inventory.getCodigo() != null && !inventory.getCodigo().isEmpty()) {
                // The local inventory is updated only for items that have a code.
                DataSource.updateInventory(WOServiceActivity.this, newMaterial, false);
            }
            newMaterial.setCantidad(1.0);
            newMaterial.setDevolucion(false);
            if (com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {
                // In the IMP_CT flavor every installed material gets the fixed code "999999999",
                // overwriting the code copied from the inventory.
                newMaterial.setCodigo("999999999");
            }

            SharedPreferences sharedPref = getSharedPreferences("myPrefs", MODE_PRIVATE);
            String tecnico = sharedPref.getString("USERNAME", "");
            newMaterial.setTecnico(tecnico);
            newMaterial.setFecha(utilities.getUnixtimemillis());
            newMaterial.generateId();

            wo.getMateriales().add(newMaterial);
            if (macaddress != null) {
                if (numeroSerieMacAddress != null) {
                    addMacAddressAsSerial = true;
                    numeroSerieMacAddress.setValue1(macaddress);
                    numeroSerieMacAddress.setComponentValue(macaddress);
                    // The MAC address is recorded on the work order only when the MAC field
                    // exists. The return material below is added either way.
                    wo.setNumeroSerieMacAddress(macaddress);
                }

                Material newMaterial2 = new Material(inventory);
                newMaterial2.generateId();
                newMaterial2.setSerialNumber(macaddress);
                newMaterial2.setDevolucion(true);
                newMaterial2.setCantidad(1.0);
                newMaterial2.setDescripcion("DEVOLUCION");
                newMaterial2.setTecnico(tecnico);
                newMaterial2.setFecha(utilities.getUnixtimemillis());
                wo.getMateriales().add(newMaterial2);
            }

        }
        WO toUpload = WO.getUpdateWO(this, wo);
        // The MAC serial is copied onto the upload object only when it was set above. Otherwise
        // the upload keeps whatever getUpdateWO produced.
        if (addMacAddressAsSerial) {
            toUpload.setNumeroSerieMacAddress(wo.getNumeroSerieMacAddress());
        }
        toUpload.copyMateriales(wo);
        uploadWO(toUpload);
    }

    public void refreshInventoryFromSerials(String macaddress) {
        if (numeroSerieMacAddress != null) {
            numeroSerieMacAddress.setValue1(macaddress);
            numeroSerieMacAddress.setComponentValue(macaddress);
            wo.setNumeroSerieMacAddress(macaddress);

            WO toUpload = WO.getUpdateWO(this, wo);
            toUpload.setNumeroSerieMacAddress(wo.getNumeroSerieMacAddress());
            uploadWO(toUpload);
        }
    }

    @Override
    public void doAfterUpdate() {
        refreshProvisioning();
    }

    /**
     * Subtask 2 also consumes the pending inventory item. Every subtask except 4 closes the screen
     * after a successful update.
     */
    @Override
    public void onWoUpdateOkResponse(int subtaskId, WO woUpdate, WO response) {
        hideLoadingScreen();
        if (subtaskId == 2) {
            updateInventoryUsed();
        }
        if (subtaskId != 4) {
            finish();
        }
    }

    /**
     * Uses inventoryToAdd and materialToAdd, which must already be set when subtask 2 completes.
     * Failures in the local inventory update are logged and ignored so that the screen still
     * closes.
     */
    private void updateInventoryUsed() {
        if (inventoryToAdd.getCodigo() != null && !inventoryToAdd.getCodigo().isEmpty()) {
            try {
                DataSource.updateInventory(WOServiceActivity.this, materialToAdd, false);
            } catch (Exception ex) {
                Log.e("dlo-fs", "*** ignored error:", ex);
            }
        }
    }

    @Override
    public void onWoUpdateErrorResponse(int subtaskId, WO woUpdate) {
        hideLoadingScreen();
    }

    /**
     * Only the "wifipassword" command, with a service present, triggers an upload. The service's
     * integration state is set before the measures are copied into the upload.
     */
    public void postMaintenance(String maintenanceCommand) {
        if (maintenanceCommand != null && maintenanceCommand.equals("wifipassword") && service != null) {
            WO toUpload = WO.getUpdateWO(this, wo);
            service.setEstadoIntegracion("wifipassword");
            toUpload.setDetalleLineaWorkOrder(wo.getDetalleLineaWorkOrder());
            toUpload.copyMeasuresFromWo(serviceType, wo);
            uploadWO(toUpload);
        }
    }

    /**
     * Subtask 1 follows a maintenance command from a label button. Subtask 2 carries snapshot data
     * to display.
     */
    @Override
    public void onActionOk(WOActionTask task, int subtaskId, Response response) {
        hideLoadingScreen();
        if (subtaskId == 1) {
            sendInventorySnapshot(provisioningActualSerial);
        } else if (subtaskId == 2) {
            refreshSnapshotData(task, response.getDLOObject());
        }
    }

    @Override
    public void onActionError(int subtaskId, String error) {
        hideLoadingScreen();
        utilities.info(this, getString(R.string.msg_action_error_title), getString(R.string.msg_action_error_message) + "\n" + error);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In the IMP_CT flavor, equipment-uninstall orders fetch the return items on every resume,
        // using request id 18 and a 30-second timeout.
        if (com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {
            if (isEquipmentUninstall()) {
                Utilities.executeTask(
                        new FSTask<>(this, this, 18,
                                "inventory/getReturnItems" + "?userID=" + Utils.fixNumeroContrato(wo.getNumeroContrato()))
                                .setTimeout(30000));
            }
        }
    }

    @Override
    public void handleError(int whatRequest, Object cargo, Exception e) {
        hideLoadingScreen();
        new DialogBuilder(this)
                .setMessage(e.getMessage())
                .buildErrorDialog();
    }

    /**
     * Delegates to the three-argument overload with no cargo, so both paths show the same error
     * dialog.
     */
    @Override
    public void handleError(int whatRequest, Exception e) {
        handleError(whatRequest, null, e);
    }

    @Override
    public void handleMaintenanceOk(int subtaskId, DLOObject dloObject) {
        hideLoadingScreen();
        refreshProvisioning();
    }
}
