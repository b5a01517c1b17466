package com.jalvevan.fieldservice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.SpinnerValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.adapter.VirtualValue;
import com.jalvevan.fieldservice.business.DLOObject;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.ReturnInventory;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.ValidateNetworkRequest;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSMaintenanceTask;
import com.jalvevan.fieldservice.client.FSTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, ActionHandler, FSTaskHandler<String, Object>, MaintenanceHandler {

    private DLOObject dloObjectGPON;
    private DLOObject dloObjectEndPoint;
    private DLOObject dloObjectCM;
    private DLOObject dloObjectMTA;
    private TextValue endPointButton;
    private SpinnerValue gponNetworkSite;
    private TextValue gponNetworkServingTermId;
    private TextValue gponLatitude;
    private TextValue gponLongitude;
    private SpinnerValue gponAddress;
    private SpinnerValue gponShelf;
    private SpinnerValue gponSplitter;
    private TextValue gponSplitterName;

    private ButtonTextValue btnch;
    private ButtonTextValue buttonChange;
    private ButtonTextValue mtaChangeButton;

    Service service = null;
    private boolean isEditable = false;
    Service.ServiceType serviceType = null;
    private List<TextValue> gPonControllers;

    private List<ReturnInventory> returnInventories;

    private VirtualValue ofdm71Legacy;
    private View ofdm71Value;
    private VirtualValue ofdm73Legacy;
    private View ofdm73Value;
    private VirtualValue ofdm74Legacy;
    private View ofdm74Value;

    DoubleValue vPotenciaDownstream;
    DoubleValue vPowerLevel;
    DoubleValue vSignalToNoiceDownstream;
    CompositeValue provisioningData;
    private String provisioningExternalId = null;

    private DLOObject changeDloObject;

    private void addExtraButtonsForActivate(ArrayList<TextValue> items) {
        if (com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA) {
            if (service != null && "ENDPOINT".equals(service.getTipoServicio())) {
                buttonChange = new ButtonTextValue(
                        getResources().getString(R.string.label_wo_service_sn),
                        "",
                        getResources().getString(R.string.label_wo_service_change),
                        v -> utilities.confirm(this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CHANGE)",
                                getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel),
                                () -> changeInventoryFromValues(utilities.fixInventoryAddress(buttonChange.getValue1()), provisioningExternalId, null, false),
                                null),
                        R.drawable.selector_orange_button);
                buttonChange.setStartHidden();
                items.add(buttonChange);
            }
        }
    }

    private void closeAmpliaTask() {
        WO updateWO = prepareCloseTaskFromService();
        // Measures are saved before being copied into the update, so the copy holds the current
        // values.
        this.saveMeasures();
        updateWO.copyMeasuresFromWo(serviceType, wo);
        // On an install, the endpoint serial is added as a material unless a material with that
        // serial is already present, so repeated closes do not duplicate it.
        if (dloObjectEndPoint != null && dloObjectEndPoint.getInventoryId() != null) {
            if (service != null && service.isInstall() && updateWO.getMaterialBySerial(dloObjectEndPoint.getInventoryId()) == null) {
                addMaterialBySerial(updateWO, dloObjectEndPoint.getInventoryId(), "ENDPOINT");
            }
        }
        uploadWO(updateWO);
    }

    private void addMaterialBySerial(WO updateWO, String inventoryId, String label) {
        Material material = new Material();
        material.generateId();
        material.setSerialNumber(inventoryId);
        // Each endpoint serial counts as one unit ("UDS").
        material.setCantidad(1.0);
        material.setTipoUnidad("UDS");
        material.setDescripcion(label);
        material.setTecnico(updateWO.getUsrDomain());
        material.setFecha(utilities.getUnixtimemillis());
        updateWO.getMateriales().add(material);
    }

    /**
     * Marks the shared service as finished and successful in place. The work order lines are then
     * copied into the update, so the line it carries shows this state.
     */
    private WO prepareCloseTaskFromService() {
        // An empty username is used when none is stored.
        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String username = prefs.getString("USERNAME", "");
        WO updateWO = WO.getUpdateWO(this, wo);
        updateWO.setUsrDomain(username);
        updateWO.setConclusion(wo.getConclusion());
        service.setConclusion("EXITOSO");
        service.setEstado("FINALIZADA");
        service.setTecnicoAsignado(username);
        service.setFechaFinalizacionLinea(utilities.getUnixtimemillis());
        updateWO.setDetalleLineaWorkOrder(wo.getDetalleLineaWorkOrder());
        return updateWO;
    }

    private TextValue generateEndPointButton() {
        ButtonTextValue endPointButton = new ButtonTextValue(
                getResources().getString(R.string.label_gpon_endpoint_serial),
                "",
                getResources().getString(R.string.label_gpn_endpoint_action),
                null,
                R.drawable.selector_orange_button);
        endPointButton.setOcl(
                v -> utilities.confirm(this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CHANGE)",
                        getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel),
                        () -> tryMaintenanceForEndPoint(endPointButton.getValue1()),
                        null));
        return endPointButton;
    }

    private void tryMaintenanceForEndPoint(String inventoryId) {
        showLoadingDialog();
        // With no GPON object, the loading dialog is still shown but no task is started to dismiss
        // it.
        if (dloObjectGPON != null)
            Utilities.executeTask(new FSMaintenanceTask(this, 1001, this, "assignendpoint",
                    dloObjectGPON.getExternalId(), dloObjectGPON.getInventoryId(), inventoryId), new Void[0]);
    }

    private void createOFDMButtonsAndAddToList(List<TextValue> items) {
        // ofdm71Value is set only after the layout is inflated, through the callback. Until then
        // the three VirtualValues are rebuilt on each call.
        if (ofdm71Value == null) {
            ofdm71Legacy = new VirtualValue(R.layout.panel_ofdm, v -> {
                ofdm71Value = v;
                // Each OFDM panel is hidden as soon as it is inflated.
                hideView(ofdm71Value);
            });
            ofdm73Legacy = new VirtualValue(R.layout.panel_ofdm, v -> {
                ofdm73Value = v;
                hideView(ofdm73Value);
            });
            ofdm74Legacy = new VirtualValue(R.layout.panel_ofdm, v -> {
                ofdm74Value = v;
                hideView(ofdm74Value);
            });
        }
        items.add(ofdm71Legacy);
        items.add(ofdm73Legacy);
        items.add(ofdm74Legacy);
    }

    private void addCmChangeOptions(ArrayList<TextValue> list) {
        list.add(new TitleValue(getString(R.string.cm_change)));
        // The CM and MTA buttons are built only once and reused on every redraw, which keeps the
        // entered serials.
        if (btnch == null) {
            btnch = new ButtonTextValue(
                    getResources().getString(R.string.label_wo_service_sn_cm),
                    "",
                    getResources().getString(R.string.label_wo_service_change),
                    null,
                    R.drawable.selector_red_button);
            btnch.setOcl(v -> utilities.confirm(this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CHANGE)",
                    getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                        if (checkInventoryChange()) {
                            String invenotryNumber = utilities.fixInventoryAddress(btnch.getValue1());
                            boolean doInventoryChange = true;
                            // Unmeasured or failing signal levels send an inventory snapshot instead of a direct change
                            if (vPotenciaDownstream != null && !vPotenciaDownstream.isValue2Set()) {
                                // changeDloObject records which device the snapshot concerns, so
                                // it must be set before the snapshot is sent.
                                changeDloObject = dloObjectCM;
                                sendInventorySnapshot(invenotryNumber, null, "CHANGE", null, null);
                                doInventoryChange = false;
                            } else if (vPotenciaDownstream != null) {
                                // Only the downstream power is null-checked. The power level and
                                // signal-to-noise values are read without a check, so all three
                                // must have been created together.
                                if (vPotenciaDownstream.getValue2().endsWith("Correcto") &&
                                        vPowerLevel.getValue2().endsWith("Correcto") &&
                                        vSignalToNoiceDownstream.getValue2().endsWith("Correcto")) {
                                    // If dloObjectCM is null on this path, doInventoryChange stays
                                    // true and the direct change below reads from dloObjectCM.
                                    if (dloObjectCM != null) {
                                        if (invenotryNumber.equals(dloObjectCM.getInventoryId())) {
                                            doInventoryChange = true;
                                        } else {
                                            changeDloObject = dloObjectCM;
                                            sendInventorySnapshot(invenotryNumber, null, "CHANGE", null, null);
                                            doInventoryChange = false;
                                        }
                                    }
                                } else {
                                    changeDloObject = dloObjectCM;
                                    sendInventorySnapshot(invenotryNumber, null, "CHANGE", null, null);
                                    doInventoryChange = false;
                                }
                            }
                            // Reached when there is no downstream reading at all, or when every
                            // reading passes and the serial matches the current CM.
                            if (doInventoryChange) {
                                changeInventoryFromValues(invenotryNumber, dloObjectCM.getExternalId(), dloObjectCM.getInventoryId(), false);
                            }
                        }
                    },
                    null));
        }
        list.add(btnch);
        list.add(new TitleValue(getString(R.string.mta_change)));
        if (mtaChangeButton == null) {
            mtaChangeButton = new ButtonTextValue(
                    getResources().getString(R.string.label_wo_service_sn_mta),
                    "",
                    getResources().getString(R.string.label_wo_service_change),
                    null,
                    R.drawable.selector_red_button);
            mtaChangeButton.setOcl(v -> utilities.confirm(this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CHANGE)",
                    getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel),
                    () -> changeInventoryFromValues(utilities.fixInventoryAddress(mtaChangeButton.getValue1()), dloObjectMTA.getExternalId(), dloObjectMTA.getInventoryId(), true),
                    null));
        }
        list.add(mtaChangeButton);
    }

    /**
     * Each call rebuilds the button. It carries over any serial already typed into the previous
     * button, so a redraw does not clear the input.
     */
    private void addBasicChangeOptions(ArrayList<TextValue> items) {
        String defValue = "";
        if (btnch != null) {
            defValue = btnch.getValue1();
        }
        btnch = new ButtonTextValue(
                getResources().getString(R.string.label_wo_service_sn),
                defValue,
                getResources().getString(R.string.label_wo_service_change),
                null,
                R.drawable.selector_red_button);
        btnch.setOcl(v -> utilities.confirm(this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CHANGE)",
                getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                    if (checkInventoryChange()) {
                        changeInventory(utilities.fixInventoryAddress(btnch.getValue1()));
                    }
                }, null));
        items.add(btnch);
    }

    /**
     * Blocks an inventory change until provisioning data has loaded. The "..." value counts as not
     * loaded yet.
     */
    private boolean checkInventoryChange() {
        if (provisioningData == null) {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.msg_nodata))
                    .buildErrorDialog();
            return false;
        } else if (provisioningData.getValue2() != null && provisioningData.getValue2().equals("...")) {
            new DialogBuilder(this)
                    .setMessage(getString(R.string.msg_noinventory_chg_text))
                    .buildErrorDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The detail list is copied so that replacing the service entry does not touch wo's own list.
     * The service is cloned before its measures are saved into it.
     */
    private void saveWoValues(WO updateWo) {
        updateWo.setDetalleLineaWorkOrder(new ArrayList<>(wo.getDetalleLineaWorkOrder()));
        if (service == null) {
            saveWoMeasures(updateWo);
        } else {
            Service updateService = Utilities.clone(service);
            saveServiceMeasures(updateService);
            // The clone takes the slot found by its row id.
            updateWo.getDetalleLineaWorkOrder().set(updateWo.getServiceIndex(updateService.getRowIdLinea()), updateService);
        }
        uploadWoOnline(4, updateWo, this);
    }

    private boolean isEquipmentUninstall() {
        // True only for an equipment line of type OTRO that is not yet finished and whose action
        // is "Eliminar". This expects service.getEstado() and getAccion() to be non-null.
        return serviceType == Service.ServiceType.OTRO && service != null && service.isEquipment() && !service.getEstado().equals("FINALIZADA") && service.getAccion().equals("Eliminar");
    }

    private boolean isSerialValid(String serialValue1) {
        // Allows only uppercase letters and digits with at least one character, for example
        // "AB12". Lowercase, spaces and an empty string all fail.
        Pattern SERIAL_PATTERN = Pattern.compile("^[A-Z0-9]+$");
        return SERIAL_PATTERN.matcher(serialValue1).matches();
    }

    private void setTitleBasedOnWo() {
        if (wo.getTipoObjeto().equals("AVERIA")) {
            setTitle(getResources().getString(R.string.title_activity_rp) + ": " + wo.getNumeroOrden());
        } else {
            setTitle(getResources().getString(R.string.title_activity_wo) + ": " + wo.getNumeroOrden());
        }
    }

    /**
     * Order matters: "IPTV-DEVICE" and "SIP-DEVICE" are checked before their shorter prefixes
     * "IPTV" and "SIP", which would otherwise match first. CABLE or TV ADICIONAL with description
     * "SERVICIO BASICO TUCAN" falls through to the TUCAN check.
     */
    private void setServiceTypeForOrder() {
        if (service.getTipoServicio().equals("INTERNET")) {
            serviceType = Service.ServiceType.INTERNET;
        } else if (service.getTipoServicio().equals("PREMIUM")) {
            serviceType = Service.ServiceType.TVDIGITAL;
        } else if ((service.getTipoServicio().equals("CABLE") || service.getTipoServicio().equals("TV ADICIONAL"))
                && !service.getDescripcionServicio().equals("SERVICIO BASICO TUCAN")) {
            serviceType = Service.ServiceType.TVANALOGICO;
        } else if (service.getTipoServicio().contains("TUCAN TV")) {
            serviceType = Service.ServiceType.TUCAN;
        } else if (service.getTipoServicio().contains("INALAMBRICO") || service.getTipoServicio().contains("DIGITAL DVB") || service.getTipoServicio().contains("PREMIUM DVB")) {
            serviceType = Service.ServiceType.INALAMBRICO;
        } else if (service.getTipoServicio().startsWith("TELEFONIA")) {
            serviceType = Service.ServiceType.TELEFONIA;
        } else if (service.getTipoServicio().startsWith("GPON")) {
            serviceType = Service.ServiceType.GPON;
        } else if (service.getTipoServicio().startsWith("IPTV-DEVICE")) {
            serviceType = Service.ServiceType.IPTV_DEVICE;
        } else if (service.getTipoServicio().startsWith("IPTV")) {
            serviceType = Service.ServiceType.IPTV;
        } else if (service.getTipoServicio().startsWith("SIP-DEVICE")) {
            serviceType = Service.ServiceType.SIPDEVICE;
        } else if (service.getTipoServicio().startsWith("SIP")) {
            serviceType = Service.ServiceType.SIP;
        } else if ("INTERNET CABLETICA FTTH".equals(service.getTipoServicio())) {
            serviceType = Service.ServiceType.INTERNET_FTTH;
        } else {
            serviceType = Service.ServiceType.OTRO;
        }
    }

    /**
     * Both wo.getTipoAveria() and wo.getTipoServicio() are read without a null check. Checks mix
     * the failure type with the service type, and the prefix order matches setServiceTypeForOrder.
     */
    private void setServiceTypeForRepair() {
        Log.d("dlo-fs", "tipo servicio:" + wo.getTipoAveria());
        if (wo.getTipoAveria().equals("INTERNET")) {
            serviceType = Service.ServiceType.INTERNET;
        } else if (wo.getTipoServicio().contains("INALAMBRICO") || wo.getTipoServicio().contains("INALAMBRICO ADICIONAL") ||
                wo.getTipoServicio().contains("DIGITAL DVB") || wo.getTipoServicio().contains("PREMIUM DVB")) {
            serviceType = Service.ServiceType.INALAMBRICO;
        } else if ("TV DIGITAL".equals(wo.getTipoAveria()) || "PREMIUM".equals(wo.getTipoAveria())) {
            serviceType = Service.ServiceType.TVDIGITAL;
        } else if (wo.getTipoAveria().equals("TV ANALOGICA")) {
            serviceType = Service.ServiceType.TVANALOGICO;
        } else if (wo.getTipoServicio().contains("TUCAN TV")) {
            serviceType = Service.ServiceType.TUCAN;
        } else if ("TELEFONIA".equals(wo.getTipoServicio()) || "TELEFONIA".equals(wo.getTipoAveria())) {
            serviceType = Service.ServiceType.TELEFONIA;
        } else if (wo.getTipoServicio().equals("GPON")) {
            serviceType = Service.ServiceType.GPON;
        } else if (wo.getTipoServicio().startsWith("IPTV-DEVICE")) {
            serviceType = Service.ServiceType.IPTV_DEVICE;
        } else if (wo.getTipoServicio().startsWith("IPTV")) {
            serviceType = Service.ServiceType.IPTV;
        } else if (wo.getTipoServicio().startsWith("SIP-DEVICE")) {
            serviceType = Service.ServiceType.SIPDEVICE;
        } else if (wo.getTipoServicio().startsWith("SIP")) {
            serviceType = Service.ServiceType.SIP;
        } else if ("INTERNET CABLETICA FTTH".equals(wo.getTipoServicio())) {
            serviceType = Service.ServiceType.INTERNET_FTTH;
        } else {
            serviceType = Service.ServiceType.OTRO;
        }
    }

    private void refreshProvisioning() {
        // A null or empty external id skips the refresh with no request and no loading dialog.
        if (provisioningExternalId != null && !provisioningExternalId.isEmpty()) {
            showLoadingDialog();
            Utilities.executeTask(new FSTask<>(this, this, 3,
                    String.format("DLO/exec?command=%s&externalID=%s", "GET", provisioningExternalId))
                    .setTimeout(30000));
        }
    }

    @Override
    public void refresh(boolean saveMeasures) {
        super.refresh(saveMeasures);
        // Components are drawn only once a work order is loaded.
        if (wo != null)
            drawComponents();
    }

    private void addGPonViews(ArrayList<TextValue> list) {
        // The GPON controls are built once and start hidden. Later redraws add the same instances
        // back, so selections made in the spinners survive a refresh.
        if (gPonControllers == null) {
            gPonControllers = new ArrayList<>();
            gPonControllers.add(new TitleValue(getString(R.string.gpon_validate_network_section)));
            gponNetworkSite = new SpinnerValue(getString(R.string.gpon_site), null);
            List<String> sites = DataSource.getSites(this);
            gponNetworkSite.values(this, sites, String.class);
            gponNetworkServingTermId = new TextValue(getString(R.string.gpon_serving_term_id), "", true);
            gponLatitude = new TextValue(getString(R.string.gpon_latitude), wo.getLatitud(), false);
            gponLongitude = new TextValue(getString(R.string.gpon_longitude), wo.getLongitud(), false);
            gPonControllers.add(gponNetworkSite);
            gPonControllers.add(gponNetworkServingTermId);
            gPonControllers.add(gponLatitude);
            gPonControllers.add(gponLongitude);
            gponAddress = new SpinnerValue(getString(R.string.gpon_address), null);
            gponShelf = new SpinnerValue(getString(R.string.gpon_shelf), null);
            gponSplitter = new SpinnerValue(getString(R.string.gpon_splitter), null);
            gponSplitterName = new TextValue(getString(R.string.gpon_splitter_name), null, false);
            gPonControllers.add(new ButtonValue(getString(R.string.gpon_network_search), v -> doGponNetworkSearch(), R.drawable.selector_red_button)
                    .drawable(R.drawable.imgmagnify));
            gPonControllers.add(gponAddress);
            gPonControllers.add(gponShelf);
            gPonControllers.add(gponSplitter);
            gPonControllers.add(gponSplitterName);
            // The endpoint button exists only for an editable install service. Otherwise
            // endPointButton stays null and a null entry is still added to the list below.
            if (service != null && service.isInstall() && isEditable) {
                endPointButton = generateEndPointButton();
                endPointButton.setStartHidden();
            }
            for (TextValue view : gPonControllers) {
                view.setStartHidden();
            }
        }
        list.addAll(gPonControllers);
        // This is added even when endPointButton is null.
        list.add(endPointButton);
    }

    private void doGponNetworkSearch() {
        // A non-null loadingDialog is taken as a request already in flight, so repeated taps on
        // the search button send only one request.
        if (loadingDialog != null) {
            return;
        }
        showLoadingDialog();
        String city = (String) gponNetworkSite.getSpinnerValue();
        String servingTermId = gponNetworkServingTermId.getComponentValue();
        ValidateNetworkRequest validateNetworkRequest = new ValidateNetworkRequest();
        validateNetworkRequest.setServingTermID(servingTermId);
        validateNetworkRequest.setCity(city);
        // Coordinates from the work order are sent only when no serving terminal id is given. With
        // an id, latitude and longitude go out as empty strings, so the search relies on the id
        // and city.
        if (servingTermId == null || servingTermId.isEmpty()) {
            validateNetworkRequest.setLatitude(wo.getLatitud());
            validateNetworkRequest.setLongitude(wo.getLongitud());
        } else {
            validateNetworkRequest.setLatitude("");
            validateNetworkRequest.setLongitude("");
        }
        Utilities.executeTask(
                new FSTask<>(this, this, 2, "general/NRF", "text/plain", "application/json"),
                new ValidateNetworkRequest[]{validateNetworkRequest});
    }

    @Override
    public void handleOk(int code, Object request, String response) {
        // The loading dialog is hidden before dispatch, so a handler that throws still clears it
        // before the error dialog is shown.
        hideLoadingScreen();
        try {
            // Request codes route responses: 18 is inventory returns, 2 the network search, 1
            // activation, 3 the provisioning refresh. Any other code is dropped without a message,
            // so a new task code needs its own branch here.
            if (code == 18) {
                handleInventoryReturns(response);
            } else if (code == 2) {
                handleOkNetwork(response);
            } else if (code == 1) {
                handleOkActivate(response);
            } else if (code == 3) {
                handleOkRefreshProvisioning(response);
            }
        } catch (Exception e) {
            Log.e("dlo-fs", "unexpected error", e);
            new DialogBuilder(this).setMessage(e).buildErrorDialog();
        }
    }

    private void handleInventoryReturns(String response) {
        Log.i("dlo-fs", response);
        try {
            Type listType = new TypeToken<ArrayList<ReturnInventory>>() {
            }.getType();
            // Parse failures show the raw response and leave the previous returnInventories
            // unchanged.
            returnInventories = Utils.fixReturnInventories(new Gson().fromJson(response, listType));
        } catch (Exception e) {
            Log.e("dlo-fs", response, e);
            new DialogBuilder(this).setMessage("Error parsing return inventory:\n" + response).buildErrorDialog();
        }
    }

}
