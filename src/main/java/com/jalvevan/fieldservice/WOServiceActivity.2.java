package com.jalvevan.fieldservice;

import static com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA;
import static com.jalvevan.fieldservice.flavors.Constants.IMP_CT;

import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.BooleanValue;
import com.jalvevan.fieldservice.adapter.ButtonComboValue;
import com.jalvevan.fieldservice.adapter.ButtonLabelValue;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.ComboValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.business.DLOObject;
import com.jalvevan.fieldservice.business.DynamicData;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.Provisioning;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.client.WOActionTask;
import com.jalvevan.fieldservice.client.WOGetNodeTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements the viewing of a wo
 */
public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, ActionHandler, FSTaskHandler<String, Object>, MaintenanceHandler {

    CompositeValue vCMTS;

    private TextValue vModel;
    private ButtonLabelValue vWiFi24g;
    private ButtonLabelValue vWiFi5g;
    private ButtonLabelValue vBandsteering;
    private ButtonLabelValue vRouterMode;
    private TextValue vBanderaCable;
    private TextValue vBanderaInternet;
    private TextValue vNumeroTap;

    private TextValue vPlaca;
    private TextValue vPoste;
    private TextValue vCardId;

    private TextValue vChipId;
    private TextValue vNombreProvincia;

    private TextValue vNombreCanton;
    private TextValue vNombreDistrito;
    private BigTextValue vDetalleDireccion;
    private TextValue ftthInternetNumeroMedidor;
    private TextValue vCajaEmpalme;


    private ButtonComboValue vBandMode;


    private ButtonTextValue vChange24gWiFiSsid;
    private ButtonTextValue vChange5gWiFiSsid;
    private ButtonComboValue vChange24gWiFiSecurity;
    private ButtonComboValue vChange5gWiFiSecurity;

    private ButtonTextValue vChange24gWiFiPassword;
    private ButtonTextValue vChange5gWiFiPassword;
    private ButtonValue vReturnTest;

    CompositeValue provisioningData;

    private TextValue gponCalixUrl;

    private TextValue vOLT;
    private TextValue vONTRX;
    private TextValue vONTTX;

    private TextValue vOLTRX;

    TextValue vpowerLevelFrequency1;
    TextValue vsignalQualityFrequency1;
    TextValue vfrecuencia1;
    TextValue vpowerLevelFrequency2;
    TextValue vsignalQualityFrequency2;
    TextValue vfrecuencia2;
    TextValue vpowerLevelFrequency3;
    TextValue vsignalQualityFrequency3;
    TextValue vfrecuencia3;

    TextValue vStbErrorCode;

    TextValue vInterfaceUpstreamDescription;

    DoubleValue vCanal117;
    DoubleValue vCanal60;

    TextValue vSerialNumberMacAddress;
    DoubleValue vPowerLevel;
    DoubleValue vStbUs;

    DoubleValue vPotenciaDownstream;
    DoubleValue vSignalToNoiceDownstream;
    DoubleValue vStbOob;

    private CompositeValue lineProvisioningData;
    private CompositeValue mtaProvisioningData;
    private ButtonTextValue btnSsid;
    private ButtonTextValue btnWiFiPassword;
    CompositeValue parentProvisioningData;
    CompositeValue childProvisioningData;
    private boolean _createCM;
    private boolean _createMTA;

    //global data
    Service service = null;
    Provisioning provisioning = null;

    private boolean isRepair = false;

    private boolean isEditable = false;
    Service.ServiceType serviceType = null;

    private String provisioningExternalId = null;
    private String provisioningActivationStatus = null;
    private String provisioningActualAddress = null;
    private String provisioningActualSerial = null;
    private String provisioningActualModel;
    private DLOObject snapshotData;
    private Inventory inventoryToAdd;
    private ButtonTextValue btnClose;
    private ButtonTextValue buttonActivate;
    private TextValue numeroSerieMacAddress;
    private ArrayList<TextValue> dvalues;

    DoubleValue vCanal3;


    /**
     * Builds the whole list of rows for one work-order service and hands it to addViews at the
     * end. Several row fields are created only when still null, so a later call reuses them and
     * keeps values already typed or received; other rows are rebuilt on every call. The order of
     * adds is the order shown on screen.
     */
    private void drawComponents() {
        //build values
        ArrayList values = new ArrayList<>();
        // A repair order has no per-service object here, so the activation code and summary come
        // straight from the work order. Service stays null, which skips every block below that
        // needs it.
        if (isRepair) {
            provisioningExternalId = wo.getCodigoActivacion();
            values.add(new CompositeValue("", wo.getTipoAveria(), "", wo.getNumeroAveria()));
            values.add(new CompositeValue("", wo.getArea(), "", wo.getSubArea()));
            values.add(new CompositeValue("", wo.getTipoServicio(), "", wo.getTipoProductoRelacionado()));
            values.add(new BigTextValue(getResources().getString(R.string.label_wo_service_summary), wo.getResumenAveria(), false));
        } else {
            // The service is looked up by the item id of this screen and may be null. In that case
            // the measurement rows further down fall back to the work order's own fields.
            service = wo.getService(getItemId());
            // A provisioning record takes priority over the service. Its service id picks the
            // service type, and its inventory fills the current serial, address and model shown in
            // the provisioning rows.
            if (provisioning != null) {
                provisioningExternalId = provisioning.getExternalId();
                provisioningActivationStatus = provisioning.getActivationStatus();
                // Every call through provisioning.getInventory() expects the record to carry an
                // inventory.
                provisioningActualSerial = provisioning.getInventory().getSerial();
                provisioningActualAddress = provisioning.getInventory().getAddress();
                provisioningActualModel = provisioning.getInventory().getModel();
                values.add(new TextValue(provisioning.getServiceId(), "", false));
                values.add(new TitleValue(""));
                // Only "CM", "STB" and "DVB" map to a concrete type. Any other id becomes OTRO,
                // which later hides the save button unless dynamic fields exist.
                switch (provisioning.getServiceId()) {
                    case "CM":
                        serviceType = Service.ServiceType.INTERNET;
                        break;
                    case "STB":
                        serviceType = Service.ServiceType.TVDIGITAL;
                        break;
                    case "DVB":
                        serviceType = Service.ServiceType.INALAMBRICO;
                        break;
                    default:
                        serviceType = Service.ServiceType.OTRO;
                }
            } else if (service != null) { //get from object
                values.add(new TextValue(service.getTipoServicio(), "", false));
                values.add(new TitleValue(""));
                provisioningExternalId = service.getCodigoActivacion();
            }
        }
        // Delete and activate actions are offered only when a service exists and the screen is
        // editable.
        if (service != null && isEditable) {
            // Delete is offered only for an uninstall that already has an activation code, because
            // that code is the external id sent with the DELETE command.
            boolean isDelete = service.getCodigoActivacion() != null && service.isUninstall();
            if (isDelete) {

                values.add(new ButtonValue(getResources().
                        getString(R.string.label_wo_service_delete), v -> {
                    WOActionTask task = new WOActionTask(WOServiceActivity.this);
                    task.setExternalId(service.getCodigoActivacion());
                    task.setCommand("DELETE");
                    task.execute("");
                    // The progress indicator is switched on after execute, so it shows while the
                    // task runs. Turning it off is left to the task callback.
                    activateProgress(true);
                }
                        , R.drawable.selector_red_button));
            }


            // Each flag pairs a service type with the service action and order type that allow
            // activation. Plain INTERNET activation is limited to "INSTALACION" orders. The other
            // types also accept "CAMBIO PRODUCTO", and GPON further accepts repair.
            boolean isActivate = (serviceType == Service.ServiceType.INTERNET && service.getAccion().equals("Nuevo")) && wo.getTipoOrden().equals("INSTALACION");
            boolean isActivateTelephony = (serviceType == Service.ServiceType.TELEFONIA && service.getAccion().equals("Nuevo")) && (wo.getTipoOrden().equals("INSTALACION") || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateTvDigital = (serviceType == Service.ServiceType.TVDIGITAL && service.getAccion().equals("Nuevo")) && (wo.getTipoOrden().equals("INSTALACION") || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateWireless = (serviceType == Service.ServiceType.INALAMBRICO && service.getAccion().equals("Nuevo")) && (wo.getTipoOrden().equals("INSTALACION") || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateGpon = (serviceType == Service.ServiceType.GPON && (service.isInstall() || service.getAccion().equals("REPAIR"))) && (wo.isInstall() || (wo.getTipoOrden().equals("CAMBIO PRODUCTO") || wo.getTipoOrden().equals("REPAIR")));
            boolean isActivateIptvDevice = (serviceType == Service.ServiceType.IPTV_DEVICE && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateIptv = (serviceType == Service.ServiceType.IPTV && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateSip = (serviceType == Service.ServiceType.SIP && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateSipDevice = (serviceType == Service.ServiceType.SIPDEVICE && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            // isActivateIptv and isActivateSip are left out of this test on purpose. They are
            // handled by the simpler activate button in the else branch below.
            if (isActivate || isActivateTelephony || isActivateTvDigital || isActivateWireless || isActivateGpon || isActivateIptvDevice || isActivateSipDevice) {
                values.add(new TextValue(getResources().
                        getString(R.string.label_wo_service_activation_code), service.getCodigoActivacion(), false));

                // Any serial already typed into an earlier activate button carries over into the
                // rebuilt one, so a redraw does not wipe the field.
                String defaultSerial = "";
                if (buttonActivate != null) {
                    defaultSerial = buttonActivate.getValue1();
                }
                // A CM must be created for internet, or for telephony whose parent CM is still
                // "NEW" or "CHANGING". An MTA is created only when no CM is needed, and only when
                // this telephony record is itself new or changing.
                this._createCM = serviceType == Service.ServiceType.INTERNET ||
                        (serviceType == Service.ServiceType.TELEFONIA && parentProvisioningData != null &&
                                parentProvisioningData.getValue1() != null &&
                                (parentProvisioningData.getValue1().equals("NEW") || parentProvisioningData.getValue1().equals("CHANGING")));
                this._createMTA = (_createCM == false && serviceType == Service.ServiceType.TELEFONIA && provisioningExternalId != null &&
                        provisioningActivationStatus != null &&
                        (provisioningActivationStatus.equals("NEW") || provisioningActivationStatus.equals("CHANGING")));

                // IPTV devices are keyed by MAC address. Every other type is keyed by serial
                // number, so only the label changes.
                if (serviceType == Service.ServiceType.IPTV_DEVICE) {
                    buttonActivate = new ButtonTextValue(getResources().
                            getString(R.string.label_wo_service_mac), defaultSerial, getResources().
                            getString(R.string.label_wo_service_activate), null, R.drawable.selector_red_button);
                } else {
                    buttonActivate = new ButtonTextValue(getResources().
                            getString(R.string.label_wo_service_sn), defaultSerial, getResources().
                            getString(R.string.label_wo_service_activate), null, R.drawable.selector_red_button);
                }

                buttonActivate.setOcl(v -> {
                    utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (ACTIVATE)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                        // fixInventoryAddress normalises the typed value before it is used as
                        // serial or address.
                        String sSerial = utilities.fixInventoryAddress(buttonActivate.getValue1());
                        final String externalId;
                        final String subExternalId;
                        // The target is chosen in priority order: parent CM if new or changing,
                        // then this record, then the child line, then the service activation code.
                        // For example, with a parent at "NEW", the parent external id is used and
                        // no sub id is sent.
                        if (parentProvisioningData != null && parentProvisioningData.getValue1() != null &&
                                (parentProvisioningData.getValue1().equals("NEW") || parentProvisioningData.getValue1().equals("CHANGING"))) {
                            externalId = parentProvisioningData.getValue4();
                            subExternalId = null;
                        } else if (provisioningActivationStatus != null &&
                                (provisioningActivationStatus.equals("NEW") || provisioningActivationStatus.equals("CHANGING"))) {
                            externalId = provisioningExternalId;
                            // The sub id is sent only when a child row was filled in. Its fourth
                            // value holds the child's external id.
                            subExternalId = childProvisioningData != null && childProvisioningData.getValue1() != null ? childProvisioningData.getValue4() : null;
                        } else if (childProvisioningData != null && childProvisioningData.getValue1() != null &&
                                (childProvisioningData.getValue1().equals("NEW") || childProvisioningData.getValue1().equals("CHANGING"))) {
                            externalId = childProvisioningData.getValue4();
                            // The line is activated by its own id with no serial, so the typed
                            // serial is dropped.
                            sSerial = null;
                            subExternalId = null;
                        } else {
                            externalId = service.getCodigoActivacion();
                            subExternalId = null;
                        }
                        // With no resolvable external id the confirmed action does nothing.
                        if (externalId != null) {
                            // The serial format check runs only for the IMP_CT flavor and only
                            // when a serial was entered. An empty serial passes through unchecked.
                            if (IMP_CT && sSerial != null && !sSerial.isEmpty() && !isSerialValid(sSerial)) {
                                new DialogBuilder(WOServiceActivity.this).setMessage(getString(R.string.msg_invalid_serial)).buildErrorDialog();
                                return;
                            }
                            // Plain internet activation first queries an inventory snapshot and
                            // carries "ACTIVATE" as the follow-up command. All other types
                            // activate directly.
                            if (isActivate) {
                                sendInventorySnapshot(sSerial, null, "ACTIVATE", externalId, subExternalId);
                            } else {
                                activate(sSerial, externalId, subExternalId);
                            }
                        }
                    }, null);
                });
                values.add(buttonActivate);
                if (isActivateGpon) {
                    addGPonViews(values);
                }

            } else {
                // Reached when none of the activation flags above hold. A button is still offered
                // for an install that has a non-empty activation code.
                if (service.isInstall() && service.getCodigoActivacion() != null && !service.getCodigoActivacion().isEmpty()) {
                    if (IMP_AMPLIA && isActivateIptv || isActivateSip || IMP_CT) {
                        values.add(new ButtonValue(getResources().
                                getString(R.string.label_wo_service_activate), v -> {
                            utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (ACTIVATE)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                WOActionTask task = new WOActionTask(WOServiceActivity.this);
                                // This activation waits up to 90000 ms, i.e. 90 s, longer than a
                                // default task.
                                task.setExternalId(provisioningExternalId).setCommand("ACTIVATE").setTimeout(90000);
                                if (isActivateSip) {
                                    // For SIP, the serial/MAC field of the service is sent as the
                                    // address.
                                    task.setAddress(service.getSerialNumberMacAddress());
                                }
                                task.execute("");
                            }, null);
                        }
                                , R.drawable.selector_red_button));
                    } else {
                        // The field is assigned inside the add, so the click handler can read the
                        // typed serial back from buttonActivate.
                        values.add(buttonActivate = new ButtonTextValue(getResources().
                                getString(R.string.label_wo_service_sn), "", getResources().
                                getString(R.string.label_wo_service_activate), v -> {
                            utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (ACTIVATE)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                String sSerial = utilities.fixInventoryAddress(buttonActivate.getValue1());
                                WOActionTask task = new WOActionTask(WOServiceActivity.this);
                                task.setInventory(null);
                                task.setAddress(sSerial);
                                task.setExternalId(provisioningExternalId);
                                task.setCommand("ACTIVATE");
                                task.execute("");
                            }, null);
                        }, R.drawable.selector_red_button));
                        addExtraButtonsForActivate(values);
                    }
                }
            }
        }
        // The provisioning section appears for telephony, internet and digital TV, or for any type
        // that has an external id.
        if (serviceType == Service.ServiceType.TELEFONIA || serviceType == Service.ServiceType.INTERNET || serviceType == Service.ServiceType.TVDIGITAL || (provisioningExternalId != null && !provisioningExternalId.isEmpty())) {
            values.add(new TitleValue(getString(R.string.provisioning_section)));
            boolean provisioningInfoAvailable = false;
            // "N/A" marks that no provisioning lookup will happen. "..." marks a value still
            // pending from refreshProvisioning.
            String defaultKeyValue = "N/A";
            if (provisioningExternalId != null && !provisioningExternalId.isEmpty()) {
                provisioningInfoAvailable = true;
                defaultKeyValue = "...";
            }
            // Telephony shows the MTA with its parent CM and child line. Internet adds MTA and
            // line rows only once, so values already received survive a redraw.
            if (serviceType == Service.ServiceType.TELEFONIA) {
                provisioningData = new CompositeValue("MTA Status:", defaultKeyValue, "MTA SN:", defaultKeyValue);
                parentProvisioningData = new CompositeValue("CM Status:", "...", "CM SN:", "...");
                childProvisioningData = new CompositeValue("LINE Status:", "...", "LINE SN:", "...");
            } else {
                provisioningData = new CompositeValue("Status:", defaultKeyValue, "SN:", defaultKeyValue);
                if (serviceType == Service.ServiceType.INTERNET && mtaProvisioningData == null) {
                    mtaProvisioningData = new CompositeValue("MTA Status:", "...", "MTA SN:", "...");
                    lineProvisioningData = new CompositeValue("LINE Status:", "...", "LINE SN:", "...");
                }
                if (serviceType == Service.ServiceType.GPON) {
                    // The GPON child row starts hidden until provisioning data reveals it.
                    childProvisioningData = new CompositeValue("EP Status:", "...", "EP SN:", "...");
                    childProvisioningData.setStartHidden();
                }
            }
            if (provisioning != null) {
                provisioningData.setComponentValue(provisioningActivationStatus);
                provisioningData.setComponentValue2(provisioningActualSerial);
                provisioningData.setComponentValue3(provisioningActualAddress);
            } else {
                // Without a provisioning record, values from an earlier refresh are shown only if
                // at least a status or serial came back.
                if (provisioningActivationStatus != null || provisioningActualSerial != null) {
                    provisioningData.setComponentValue(provisioningActivationStatus);
                    provisioningData.setComponentValue2(provisioningActualSerial);
                    provisioningData.setComponentValue3(provisioningActualAddress);
                }
                if (provisioningInfoAvailable) {
                    //Se agrega para geolocalizar el equipo.
                    Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
                }
                // For repairs the serial comes from the work order. The row is created once, so a
                // redraw keeps the same object.
                if (isRepair) { //Set value for field
                    if (numeroSerieMacAddress == null)
                        numeroSerieMacAddress = new TextValue("SN:", wo.getNumeroSerieMacAddress(), false);
                    values.add(numeroSerieMacAddress);
                }
            }
            // Rows are added parent, self, MTA, line, child. This keeps the CM above its
            // dependents.
            if (parentProvisioningData != null) {
                values.add(parentProvisioningData);
            }
            values.add(provisioningData);
            if (mtaProvisioningData != null) {
                values.add(mtaProvisioningData);
            }
            if (lineProvisioningData != null) {
                values.add(lineProvisioningData);
            }
            if (childProvisioningData != null) {
                values.add(childProvisioningData);
            }
            values.add(new ButtonValue(getString(R.string.service_refresh_provisioning),
                    v -> refreshProvisioning(), R.drawable.selector_green_button).drawable(R.drawable.imgrefresh));
            // A provisioning refresh is started every time the section is drawn, not only when the
            // button is pressed.
            refreshProvisioning();
        }
        // An external move shows the service's full address block and a map button.
        if (service != null && "TRASLADO EXTERNO DX".equals(service.getTipoServicio())) {
            values.add(new TitleValue(""));
            this.vDetalleDireccion = new BigTextValue(getResources().getString(R.string.label_wo_address_description), service.getDetalleDireccion(), false);
            this.vNombreProvincia = new TextValue(getResources().getString(R.string.label_wo_address_state), service.getNombreProvincia(), false);
            this.vNombreCanton = new TextValue(getResources().getString(R.string.label_wo_address_city), service.getNombreCanton(), false);
            this.vNombreDistrito = new TextValue(getResources().getString(R.string.label_wo_address_district), service.getNombreDistrito(), false);
            this.vPlaca = new TextValue(getResources().getString(R.string.label_wo_address_plate), service.getPlaca(), false);
            this.vPoste = new TextValue(getResources().getString(R.string.label_wo_address_post), service.getPoste(), false);
            this.vBanderaCable = new TextValue(getResources().getString(R.string.label_wo_address_flag_cable), service.getBanderaCable(), false);
            this.vBanderaInternet = new TextValue(getResources().getString(R.string.label_wo_address_flag_internet), service.getBanderaInternet(), false);
            this.vNumeroTap = new TextValue(getResources().getString(R.string.label_wo_address_Tap), service.getNumeroTap(), false);

            values.add(this.vDetalleDireccion);
            values.add(this.vNombreProvincia);
            values.add(this.vNombreCanton);
            values.add(this.vNombreDistrito);
            values.add(this.vPlaca);
            values.add(this.vPoste);
            values.add(this.vBanderaCable);
            values.add(this.vBanderaInternet);
            values.add(this.vNumeroTap);
            values.add(new TextValue(getResources().getString(R.string.label_wo_address_coordinates), "Lat: " + service.getLatitud() + ", Lon: " + service.getLongitud(), false));
            ButtonValue map = new ButtonValue(getResources().getString(R.string.btn_wo_map), v -> {
                // The map is opened only when both coordinates are non-empty. Otherwise an info
                // dialog explains that none are set.
                if (service.getLatitud() == null || service.getLatitud().isEmpty() || service.getLongitud() == null || service.getLongitud().isEmpty()) {
                    utilities.info(this, R.string.msg_action_error_title, R.string.msg_nocoords);
                } else {
                    //call map
                    Intent i = new Intent(this, WOMapActivity.class);
                    i.putExtra("EXTRA_WOID", wo.getInternalId());
                    i.putExtra("EXTRA_SERVICEID", service.getRowIdLinea());
                    i.putExtra("EXTRA_USESERVICE", 1);
                    startActivity(i);
                }
            }, R.drawable.selector_blue_button);
            values.add(map);
            values.add(new TitleValue(""));
        }
        if (serviceType == Service.ServiceType.SIP) {
            values.add(new TextValue(getResources().getString(R.string.label_sip_phone_number), service.getSerialNumberMacAddress(), false));
        }
        // Set for GPON, internet and telephony, which get the snapshot refresh button below.
        boolean refreshSnapshot = false;
        if (serviceType == Service.ServiceType.GPON) {
            values.add(new TitleValue(getString(R.string.gpon_snapshot_section)));
            gponCalixUrl = new TextValue(getResources().getString(R.string.label_wo_service_gpon_url), "", false);

            vOLT = new TextValue(getResources().getString(R.string.label_wo_service_olt), service.getCmts(), false);
            vONTRX = new TextValue(getResources().getString(R.string.label_wo_service_ont_rx), service.getPowerLevelDownstreamActual(), false);
            vONTTX = new TextValue(getResources().getString(R.string.label_wo_service_ont_tx), service.getPowerLevelUpstreamActual(), false);
            // The OLT RX row reuses the downstream signal-to-noise getter of the service.
            vOLTRX = new TextValue(getResources().getString(R.string.label_wo_service_olt_rx), service.getSignaToNoiceDownstreamActual(), false);
            values.add(gponCalixUrl);
            values.add(vOLT);
            values.add(vONTRX);
            values.add(vONTTX);
            values.add(vOLTRX);
            refreshSnapshot = true;
        } else {
            if (serviceType == Service.ServiceType.INTERNET || serviceType == Service.ServiceType.TELEFONIA) {
                // Measurements come from the service when present, else from the work order on
                // older orders. The service branch builds its fields only once; the work-order
                // branch rebuilds them every time.
                if (service != null) { //Field service

                    if (vCanal3 == null) {
                        vCanal3 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch3_label), getResources().getString(R.string.label_wo_service_ch3_hint1), service.getCanal3Tap(), getResources().getString(R.string.label_wo_service_ch3_hint2), service.getCanal3Cpe(), isEditable);
                        vCanal117 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch117_label), getResources().getString(R.string.label_wo_service_ch117_hint1), service.getCanal117Tap(), getResources().getString(R.string.label_wo_service_ch117_hint2), service.getCanal117Cpe(), isEditable);
                        vCMTS = new CompositeValue(getResources().getString(R.string.label_wo_service_cmts), service.getCmts(), getResources().getString(R.string.label_wo_service_ds_ch), service.getInterfaceDownstream());
                        vInterfaceUpstreamDescription = new TextValue(getResources().getString(R.string.label_wo_node), service.getInterfaceUpstreamDescription(), false);
                        // Reference/actual rows are display values and are locked against edits in
                        // both columns.
                        vPotenciaDownstream = new DoubleValue(getResources().getString(R.string.label_wo_service_ds_ref_act), "", service.getPowerLevelDownstreamReferencia(), "", service.getPowerLevelDownstreamActual(), false);
                        vPotenciaDownstream.setReadOnly(true);
                        vPotenciaDownstream.setEditable(false);
                        vPotenciaDownstream.setEditable2(false);
                        vPowerLevel = new DoubleValue(getResources().getString(R.string.label_wo_service_pt_ref_act), "", service.getPowerLevelUpstreamReferencia(), "", service.getPowerLevelUpstreamActual(), false);
                        vPowerLevel.setReadOnly(true);
                        vPowerLevel.setEditable(false);
                        vPowerLevel.setEditable2(false);
                        vSignalToNoiceDownstream = new DoubleValue(getResources().getString(R.string.label_wo_service_snr_ref_act), "", service.getSignalToNoiceDownstreamReferencia(), "", service.getSignaToNoiceDownstreamActual(), false);
                        vSignalToNoiceDownstream.setReadOnly(true);
                        vSignalToNoiceDownstream.setEditable(false);
                        vSignalToNoiceDownstream.setEditable2(false);
                        vPotenciaDownstream.setDoubleLine(true);
                        vPowerLevel.setDoubleLine(true);
                        vSignalToNoiceDownstream.setDoubleLine(true);
                    }

                    // The check repeats the service null test because the same block also appears
                    // in the work-order branch, where service is null.
                    if (service != null && service.getAccion().equals("INSTALACION")) {
                        values.add(new TitleValue(""));
                        values.add(new TextValue(getResources().getString(R.string.label_wo_service_snr_ref_act), service.getCodigoActivacion(), false));
                        values.add(new TitleValue(""));
                    }
                } else { //old wo
                    vCanal3 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch3_label), getResources().getString(R.string.label_wo_service_ch3_hint1), wo.getCanal3Tap(), getResources().getString(R.string.label_wo_service_ch3_hint2), wo.getCanal3Cpe(), isEditable);
                    vCanal117 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch117_label), getResources().getString(R.string.label_wo_service_ch117_hint1), wo.getCanal117Tap(), getResources().getString(R.string.label_wo_service_ch117_hint2), wo.getCanal117Cpe(), isEditable);
                    vCMTS = new CompositeValue(getResources().getString(R.string.label_wo_service_cmts), wo.getCmts(), getResources().getString(R.string.label_wo_service_ds_ch), wo.getInterfaceDownstream());
                    vInterfaceUpstreamDescription = new TextValue(getResources().getString(R.string.label_wo_node), wo.getInterfaceUpstreamDescription(), false);
                    vPotenciaDownstream = new DoubleValue(getResources().getString(R.string.label_wo_service_ds_ref_act), "", wo.getPowerLevelDownstreamReferencia(), "", wo.getPowerLevelDownstreamActual(), false);
                    vPowerLevel = new DoubleValue(getResources().getString(R.string.label_wo_service_pt_ref_act), "", wo.getPowerLevelUpstreamReferencia(), "", wo.getPowerLevelUpstreamActual(), false);
                    vSignalToNoiceDownstream = new DoubleValue(getResources().getString(R.string.label_wo_service_snr_ref_act), "", wo.getSignaToNoiceDownstreamReferencia(), "", wo.getSignalToNoiceDownstreamActual(), false);
                    vPotenciaDownstream.setDoubleLine(true);
                    vPowerLevel.setDoubleLine(true);
                    vSignalToNoiceDownstream.setDoubleLine(true);

                    if (service != null && service.getAccion().equals("INSTALACION")) {
                        values.add(new TitleValue(""));
                        values.add(new TextValue(getResources().getString(R.string.label_wo_service_snr_ref_act), service.getCodigoActivacion(), false));
                        values.add(new TitleValue(""));
                    }
                }
                // Model and WiFi rows are created once. Snapshot responses fill them later, so
                // recreating them would lose those values.
                if (vModel == null) {
                    vModel = new TextValue(getResources().getString(R.string.label_wo_model), "", false);
                    vRouterMode = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    vWiFi24g = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    vWiFi5g = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    vBandsteering = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    createWiFiButtons();
                }
                vCanal3.setDecimal();
                vCanal117.setDecimal();
                values.add(vCanal3);
                values.add(vCanal117);
                values.add(vCMTS);
                values.add(vInterfaceUpstreamDescription);
                values.add(vModel);
                values.add(vPotenciaDownstream);
                values.add(vPowerLevel);
                values.add(vSignalToNoiceDownstream);
                createOFDMButtonsAndAddToList(values);
                // Each WiFi control is added only if createWiFiButtons or a snapshot has created
                // it.
                if (vRouterMode != null) {
                    values.add(vRouterMode);
                }
                if (vWiFi24g != null) {
                    values.add(vWiFi24g);
                }
                if (vWiFi5g != null) {
                    values.add(vWiFi5g);
                }
                if (vBandsteering != null) {
                    values.add(vBandsteering);
                }
                if (vChange24gWiFiSsid != null) {
                    values.add(vChange24gWiFiSsid);
                }
                if (vChange5gWiFiSsid != null) {
                    values.add(vChange5gWiFiSsid);
                }
                if (vChange24gWiFiPassword != null) {
                    values.add(vChange24gWiFiPassword);
                }
                if (vChange5gWiFiPassword != null) {
                    values.add(vChange5gWiFiPassword);
                }
                if (vChange24gWiFiSecurity != null) {
                    values.add(vChange24gWiFiSecurity);
                }
                if (vChange5gWiFiSecurity != null) {
                    values.add(vChange5gWiFiSecurity);
                }
                if (vBandMode != null) {
                    values.add(vBandMode);
                }
                refreshSnapshot = true;
            } else if (serviceType == Service.ServiceType.TVANALOGICO) {
                // Analog TV shows channels 3 and 60 instead of 117.
                if (vCanal3 == null) {
                    if (service != null) {
                        vCanal3 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch3_label), getResources().getString(R.string.label_wo_service_ch3_hint1), service.getCanal3Tap(), getResources().getString(R.string.label_wo_service_ch3_hint2), service.getCanal3Cpe(), isEditable);
                        vCanal60 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch60_label), getResources().getString(R.string.label_wo_service_ch60_hint1), service.getCanal60Tap(), getResources().getString(R.string.label_wo_service_ch60_hint2), service.getCanal60Cpe(), isEditable);
                        vInterfaceUpstreamDescription = new TextValue(getResources().getString(R.string.label_wo_node), service.getInterfaceUpstreamDescription(), false);

                    } else {
                        vCanal3 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch3_label), getResources().getString(R.string.label_wo_service_ch3_hint1), wo.getCanal3Tap(), getResources().getString(R.string.label_wo_service_ch3_hint2), wo.getCanal3Cpe(), isEditable);
                        vCanal60 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch60_label), getResources().getString(R.string.label_wo_service_ch60_hint1), wo.getCanal60Tap(), getResources().getString(R.string.label_wo_service_ch60_hint2), wo.getCanal60Cpe(), isEditable);
                        vInterfaceUpstreamDescription = new TextValue(getResources().getString(R.string.label_wo_node), wo.getInterfaceUpstreamDescription(), false);
                    }
                }
                vCanal3.setDecimal();
                vCanal60.setDecimal();
                values.add(vCanal3);
                values.add(vCanal60);
                values.add(vInterfaceUpstreamDescription);
            } else if (serviceType == Service.ServiceType.TVDIGITAL) {
                if (vCanal3 == null) {
                    if (service != null) {
                        vCanal3 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch3_label), getResources().getString(R.string.label_wo_service_ch3_hint1), service.getCanal3Tap(), getResources().getString(R.string.label_wo_service_ch3_hint2), service.getCanal3Cpe(), isEditable);
                        vCanal117 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch117_label), getResources().getString(R.string.label_wo_service_ch117_hint1), service.getCanal117Tap(), getResources().getString(R.string.label_wo_service_ch117_hint2), service.getCanal117Cpe(), isEditable);
                        vStbOob = new DoubleValue(getResources().getString(R.string.label_wo_service_oob_label), getResources().getString(R.string.label_wo_service_oob_hint1), service.getOutOfBandStatusFrecuencia(), getResources().getString(R.string.label_wo_service_oob_hint2), service.getOutOfBandStatusSNR(), isEditable);
                        vStbUs = new DoubleValue(getResources().getString(R.string.label_wo_service_us_label), getResources().getString(R.string.label_wo_service_us_hint1), service.getStbUsFreq(), getResources().getString(R.string.label_wo_service_us_hint2), service.getStbUsPowerLevel(), isEditable);
                        vStbErrorCode = new TextValue(getResources().getString(R.string.label_wo_service_err_label), service.getErrorCodeCpe(), isEditable, getResources().getString(R.string.label_wo_service_err_hint1));
                        vInterfaceUpstreamDescription = new TextValue(getResources().getString(R.string.label_wo_node), service.getInterfaceUpstreamDescription(), false);

                    } else {
                        vCanal3 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch3_label), getResources().getString(R.string.label_wo_service_ch3_hint1), wo.getCanal3Tap(), getResources().getString(R.string.label_wo_service_ch3_hint2), wo.getCanal3Cpe(), isEditable);
                        vCanal117 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch117_label), getResources().getString(R.string.label_wo_service_ch117_hint1), wo.getCanal117Tap(), getResources().getString(R.string.label_wo_service_ch117_hint2), wo.getCanal117Cpe(), isEditable);
                        vStbOob = new DoubleValue(getResources().getString(R.string.label_wo_service_oob_label), getResources().getString(R.string.label_wo_service_oob_hint1), wo.getOutOfBandStatusFrecuencia(), getResources().getString(R.string.label_wo_service_oob_hint2), wo.getOutOfBandStatusSNR(), isEditable);
                        vStbUs = new DoubleValue(getResources().getString(R.string.label_wo_service_us_label), getResources().getString(R.string.label_wo_service_us_hint1), wo.getStbUsFreq(), getResources().getString(R.string.label_wo_service_us_hint2), wo.getStbUsPowerLevel(), isEditable);
                        vStbErrorCode = new TextValue(getResources().getString(R.string.label_wo_service_err_label), wo.getErrorCodeCpe(), isEditable, getResources().getString(R.string.label_wo_service_err_hint1));
                        vInterfaceUpstreamDescription = new TextValue(getResources().getString(R.string.label_wo_node), wo.getInterfaceUpstreamDescription(), false);

                    }
                }
                vCanal3.setDecimal();
                vCanal117.setDecimal();
                vStbOob.setDecimal();
                vStbUs.setDecimal();
                values.add(vCanal3);
                values.add(vCanal117);
                values.add(vStbOob);
                values.add(vStbUs);
                values.add(vStbErrorCode);
                values.add(vInterfaceUpstreamDescription);
                // The test asks the device for a single collect through the maintenance command,
                // using the stored provisioning address.
                vReturnTest = new ButtonValue(getResources().getString(R.string.label_wo_service_test), v -> {
                    //submit task
                    utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CollectSingle)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                        //Se agrega para geolocalizar el equipo.
                        Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
                        WOActionTask task = new WOActionTask(WOServiceActivity.this);
                        task.setExternalId(provisioningExternalId);
                        task.setCommand("MAINTENANCE");
                        task.setMaintenanceCommand("collectSingle");
                        task.setAddress(provisioningActualAddress);
                        task.execute("");
                    }, null);
                }, R.drawable.selector_red_button);
                values.add(vReturnTest);
                values.add(new ButtonValue(getResources().getString(R.string.label_wo_service_refresh), v -> {
                    utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (Refresh)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                        //Se agrega para geolocalizar el equipo.
                        Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
                        WOActionTask task = new WOActionTask(this);
                        task.setExternalId(provisioningExternalId).setCommand("MAINTENANCE").setMaintenanceCommand("refresh").setAddress(provisioningActualAddress).execute("");
                    }, null);
                }, R.drawable.selector_red_button));
            } else if (serviceType == Service.ServiceType.INALAMBRICO) {
                // Chip and card ids start as "..." and are filled when data arrives.
                vChipId = new TextValue(getResources().getString(R.string.label_wo_service_conax_chip), "...", false);
                vCardId = new TextValue(getResources().getString(R.string.label_wo_service_conax_card), "...", false);
                values.add(vChipId);
                values.add(vCardId);

                if (service != null) {
                    // Premium DVB uses channel labels; other DVB uses frequency labels. The values
                    // come from the same fields either way.
                    if (service.isPremiumDVB()) {
                        vfrecuencia1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_label) + " 1:", service.getFrecuencia1(), isEditable);
                        vfrecuencia2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_label) + " 2:", service.getFrecuencia2(), isEditable);
                        vfrecuencia3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_label) + " 3:", service.getFrecuencia3(), isEditable);

                        vpowerLevelFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_powerl_label) + " 1:", service.getPowerLevelFrequency1(), isEditable);
                        vsignalQualityFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_quality_label) + " 1:", service.getSignalQualityFrequency1(), isEditable);

                        vpowerLevelFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_powerl_label) + " 2:", service.getPowerLevelFrequency2(), isEditable);
                        vsignalQualityFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_quality_label) + " 2:", service.getSignalQualityFrequency2(), isEditable);

                        vpowerLevelFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_powerl_label) + " 3:", service.getPowerLevelFrequency3(), isEditable);
                        vsignalQualityFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_channel_quality_label) + " 3:", service.getSignalQualityFrequency3(), isEditable);
                    } else {
                        vfrecuencia1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_freq_label) + " 1:", service.getFrecuencia1(), isEditable);
                        vfrecuencia2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_freq_label) + " 2:", service.getFrecuencia2(), isEditable);
                        vfrecuencia3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_freq_label) + " 3:", service.getFrecuencia3(), isEditable);

                        vpowerLevelFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_powerl_label) + " 1:", service.getPowerLevelFrequency1(), isEditable);
                        vsignalQualityFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_quality_label) + " 1:", service.getSignalQualityFrequency1(), isEditable);

                        vpowerLevelFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_powerl_label) + " 2:", service.getPowerLevelFrequency2(), isEditable);
                        vsignalQualityFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_quality_label) + " 2:", service.getSignalQualityFrequency2(), isEditable);

                        vpowerLevelFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_powerl_label) + " 3:", service.getPowerLevelFrequency3(), isEditable);
                        vsignalQualityFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_quality_label) + " 3:", service.getSignalQualityFrequency3(), isEditable);
                    }
                } else {
                    vfrecuencia1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_freq_label) + " 1:", wo.getFrecuencia1(), isEditable);
                    vpowerLevelFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_powerl_label) + " 1:", wo.getPowerLevelFrequency1(), isEditable);
                    vsignalQualityFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_conax_quality_label) + " 1:", wo.getSignalQualityFrequency1(), isEditable);

                    vfrecuencia2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_freq_label) + " 2:", wo.getFrecuencia2(), isEditable);
                    vpowerLevelFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_powerl_label) + " 2:", wo.getPowerLevelFrequency2(), isEditable);
                    vsignalQualityFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_conax_quality_label) + " 2:", wo.getSignalQualityFrequency2(), isEditable);

                    vfrecuencia3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_freq_label) + " 3:", wo.getFrecuencia3(), isEditable);
                    vpowerLevelFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_powerl_label) + " 3:", wo.getPowerLevelFrequency3(), isEditable);
                    vsignalQualityFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_conax_quality_label) + " 3:", wo.getSignalQualityFrequency3(), isEditable);
                }
                vfrecuencia1.setIsNumber(true);
                vpowerLevelFrequency1.setIsNumber(true);
                vsignalQualityFrequency1.setIsNumber(true);
                vfrecuencia2.setIsNumber(true);
                vpowerLevelFrequency2.setIsNumber(true);
                vsignalQualityFrequency2.setIsNumber(true);
                vfrecuencia3.setIsNumber(true);
                vpowerLevelFrequency3.setIsNumber(true);
                vsignalQualityFrequency3.setIsNumber(true);

                values.add(vfrecuencia1);
                values.add(vpowerLevelFrequency1);
                values.add(vsignalQualityFrequency1);
                values.add(vfrecuencia2);
                values.add(vpowerLevelFrequency2);
                values.add(vsignalQualityFrequency2);
                values.add(vfrecuencia3);
                values.add(vpowerLevelFrequency3);
                values.add(vsignalQualityFrequency3);
            } else if (serviceType == Service.ServiceType.TUCAN) {
                // Tucan fields are built once, keyed on the card field. The first row is labelled
                // as power level 1 but holds frequency 1.
                if (vSerialNumberMacAddress == null) {
                    if (service != null) {
                        vSerialNumberMacAddress = new TextValue(getResources().getString(R.string.label_wo_service_card_label), service.getSmartCardTucan(), isEditable);
                        vfrecuencia1 = new TextValue(getResources().getString(R.string.label_wo_service_powerl_label) + " 1:", service.getPowerLevelFrequency1(), isEditable);
                        vsignalQualityFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_quality_label) + " 1:", service.getSignalQualityFrequency1(), isEditable);
                        vpowerLevelFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_powerl_label) + " 2:", service.getPowerLevelFrequency2(), isEditable);
                        vsignalQualityFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_quality_label) + " 2:", service.getSignalQualityFrequency2(), isEditable);
                        vpowerLevelFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_powerl_label) + " 3:", service.getPowerLevelFrequency3(), isEditable);
                        vsignalQualityFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_quality_label) + " 3:", service.getSignalQualityFrequency3(), isEditable);
                    } else {
                        vSerialNumberMacAddress = new TextValue(getResources().getString(R.string.label_wo_service_card_label), wo.getSmartCardTucan(), isEditable);
                        vfrecuencia1 = new TextValue(getResources().getString(R.string.label_wo_service_powerl_label) + " 1:", wo.getPowerLevelFrequency1(), isEditable);
                        vsignalQualityFrequency1 = new TextValue(getResources().getString(R.string.label_wo_service_quality_label) + " 1:", wo.getSignalQualityFrequency1(), isEditable);
                        vpowerLevelFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_powerl_label) + " 2:", wo.getPowerLevelFrequency2(), isEditable);
                        vsignalQualityFrequency2 = new TextValue(getResources().getString(R.string.label_wo_service_quality_label) + " 2:", wo.getSignalQualityFrequency2(), isEditable);
                        vpowerLevelFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_powerl_label) + " 3:", wo.getPowerLevelFrequency3(), isEditable);
                        vsignalQualityFrequency3 = new TextValue(getResources().getString(R.string.label_wo_service_quality_label) + " 3:", wo.getSignalQualityFrequency3(), isEditable);
                    }
                    vSerialNumberMacAddress.setBarcode(true);
                }
                vfrecuencia1.setIsNumber(true);
                vsignalQualityFrequency1.setIsNumber(true);

                vpowerLevelFrequency2.setIsNumber(true);
                vsignalQualityFrequency2.setIsNumber(true);

                vpowerLevelFrequency3.setIsNumber(true);
                vsignalQualityFrequency3.setIsNumber(true);

                values.add(vSerialNumberMacAddress);
                values.add(vfrecuencia1);
                values.add(vsignalQualityFrequency1);
                values.add(vpowerLevelFrequency2);
                values.add(vsignalQualityFrequency2);
                values.add(vpowerLevelFrequency3);
                values.add(vsignalQualityFrequency3);
            }
        }
        if (refreshSnapshot) {
            values.add(new ButtonValue(getResources().getString(R.string.btn_wo_service_refresh_values), v -> {
                utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (QUERYSNAPSHOT)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                    // The snapshot targets the parent CM serial when it is known, i.e. non-empty
                    // and not the "..." placeholder. Otherwise it uses this record's own serial
                    // and id.
                    if (parentProvisioningData != null && parentProvisioningData.getValue2() != null && !parentProvisioningData.getValue2().isEmpty() && !parentProvisioningData.getValue2().equals("...")) {
                        sendInventorySnapshot(parentProvisioningData.getValue2(), parentProvisioningData.getValue4(), null, null, null);
                    } else {
                        sendInventorySnapshot(provisioningActualSerial, provisioningExternalId, null, null, null);
                    }
                }, null);
            }, R.drawable.selector_red_button).drawable(R.drawable.imgrefresh));
        }
        // Node lookup by coordinates is offered only for types other than internet and telephony.
        if (vInterfaceUpstreamDescription != null && serviceType != Service.ServiceType.INTERNET && serviceType != Service.ServiceType.TELEFONIA) {
            values.add(new ButtonValue(getResources().
                    getString(R.string.btn_wo_get_node), v -> {
                utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_get_node_title), getString(R.string.msg_action_get_node_msg), getString(R.string.msg_action_get_node_ok), getString(R.string.msg_action_get_node_cancel), () -> {
                    WOGetNodeTask task = new WOGetNodeTask(WOServiceActivity.this);
                    task.setLatLon(wo.getLatitud(), wo.getLongitud());
                    task.execute("");
                }, null);
            }
                    , R.drawable.selector_blue_button));
        }
        // Basic change options and CM change options are mutually exclusive. CM types get only the
        // CM set.
        boolean changeBasic = isEditable && (serviceType == Service.ServiceType.TVDIGITAL || serviceType == Service.ServiceType.INALAMBRICO || serviceType == Service.ServiceType.GPON || serviceType == Service.ServiceType.IPTV_DEVICE);
        boolean changeCm = isEditable && (serviceType == Service.ServiceType.INTERNET || serviceType == Service.ServiceType.TELEFONIA);
        if (changeBasic) {
            addBasicChangeOptions(values);
        } else if (changeCm) {
            addCmChangeOptions(values);
        }
        if (serviceType == Service.ServiceType.GPON) {
            btnSsid = generateSSidButton();
            values.add(btnSsid);
            btnWiFiPassword = new ButtonTextValue(getResources().getString(R.string.label_wo_service_wifi_password),
                    "", getResources().getString(R.string.label_wo_service_set_wifi_password),
                    v -> {
                        utilities.confirm(WOServiceActivity.this, R.string.msg_action_wifi_password_title, R.string.msg_action_wifi_password_message, R.string.msg_action_ok, R.string.msg_action_cancel, () -> {

                            String wifipass = btnWiFiPassword.getValue1();
                            // Passwords shorter than 8 characters are rejected before any task is
                            // sent.
                            if (wifipass == null || wifipass.length() < 8) {
                                utilities.info(WOServiceActivity.this, R.string.msg_location_error, R.string.msg_action_wifi_password_error);
                                return;
                            }
                            //Create task
                            WOActionTask task = new WOActionTask(WOServiceActivity.this);
                            task.setExternalId(provisioningExternalId);
                            task.setPostMaintenanceValue("wifipassword");
                            task.setCommand("MAINTENANCE");
                            // The password and radio are sent as query parameters inside the
                            // maintenance command.
                            task.setMaintenanceCommand("setwifipassword&wifipassword=" + wifipass + "&radio=" + btnWiFiPassword.getSpinnerValue());
                            task.setAddress(provisioningActualAddress);
                            task.execute("");
                        }, null);
                    },
                    R.drawable.selector_blue_button);
            btnWiFiPassword.setBarcode(false);
            // Radio codes map one-to-one to labels. For example, code "9" selects "WiFi 5GHz
            // CALIX".
            btnWiFiPassword.setComboValues(new String[]{"1", "2", "3", "4", "5", "9"}, new String[]{"WiFi 1 2.4GHz", "WiFi 2 2.4GHz", "WiFi 3 2.4GHz", "WiFi 4 2.4GHz", "WiFi 5 5GHz", "WiFi 5GHz CALIX"});
            values.add(btnWiFiPassword);
        }
        //Dynamic fields
        if (service != null && service.getDdata() != null) {
            // Dynamic rows are built once and reused, so values entered survive redraws. Sorting
            // reorders the service's own list.
            if (dvalues == null) {
                dvalues = new ArrayList<>();
                Comparator<DynamicData> comp = new Comparator<DynamicData>() {
                    @Override
                    public int compare(DynamicData o1, DynamicData o2) {
                        // The order difference is narrowed to int, so a difference beyond the int
                        // range would wrap.
                        return Long.valueOf(o1.getFieldOrder() - o2.getFieldOrder()).intValue();
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return false;
                    }
                };
                Collections.sort(service.getDdata(), comp);
                for (DynamicData data : service.getDdata()) {
                    //create components dinamically
                    switch (data.getType()) {
                        // Type codes: 1 text with length limit, 2 boolean, 3 big text, 4 combo, 5
                        // number. Unknown types are skipped.
                        case 1://string
                            TextValue tmp = new TextValue(data.getFieldLabel(), data.getFieldValue(), isEditable);
                            tmp.setLength(data.getLen());
                            dvalues.add(tmp);
                            break;
                        case 2://bool
                            boolean value;
                            try {
                                // parseBoolean never throws; anything but "true"
                                // (case-insensitive) gives false.
                                value = Boolean.parseBoolean(data.getFieldValue());
                            } catch (Exception e) {
                                value = false;
                                e.printStackTrace();
                            }

                            dvalues.add(new BooleanValue(data.getFieldLabel(), value, isEditable));
                            break;
                        case 3://Big Text
                            dvalues.add(new BigTextValue(data.getFieldLabel(), data.getFieldValue(), isEditable));
                            break;
                        case 4://Combo Value
                            // Combo options come from the comma-separated rexp. Each option is
                            // both value and label.
                            String[] vals = data.getRexp().split(",");
                            dvalues.add(new ComboValue(this, data.getFieldLabel(), data.getFieldValue(), vals, vals, null, isEditable));
                            break;
                        case 5://number
                            TextValue tmpNumber = new TextValue(data.getFieldLabel(), data.getFieldValue(), isEditable);
                            tmpNumber.setIsNumber(true);
                            dvalues.add(tmpNumber);
                            break;
                    }
                }
            }
            values.addAll(dvalues);
        }
        // Save is hidden for SIP, SIP device and IPTV, and also for OTRO unless it has dynamic
        // fields.
        if (isEditable && (serviceType != Service.ServiceType.SIP && serviceType != Service.ServiceType.SIPDEVICE) && (serviceType != Service.ServiceType.IPTV) && (serviceType != Service.ServiceType.OTRO || (dvalues != null && dvalues.size() > 0))) {
            values.add(new ButtonValue(getResources().getString(R.string.btn_wo_meassures_save),
                    v -> {
                        if (validateMeassures()) {
                            // The upload copy is built from the current order. IMP_CT saves
                            // through saveWoValues; other flavors copy the measures and line
                            // details into the copy before uploading.
                            final WO masterwo = WO.getUpdateWO(this, wo);
                            if (IMP_CT) {
                                saveWoValues(masterwo);
                            } else {
                                saveMeasures();
                                //set measures
                                masterwo.copyMeasuresFromWo(serviceType, wo);
                                if (service != null) {
                                    masterwo.setDetalleLineaWorkOrder(wo.getDetalleLineaWorkOrder());
                                }
                                uploadWO(masterwo);
                            }
                        }
                    }
                    , R.drawable.selector_green_button));
        }

        if (IMP_CT) {
            if (service != null && service.getTipoServicio() != null && service.isJasecFTTH() == true) {
                ftthInternetNumeroMedidor = new TextValue(getResources().getString(R.string.label_wo_numero_medidor), service.getNumeroMedidor(), isEditable);
                vCajaEmpalme = new TextValue(getResources().getString(R.string.label_wo_empalme), service.getCajaEmpalme(), isEditable);
                values.add(ftthInternetNumeroMedidor);
                values.add(vCajaEmpalme);
            }
        }
        // Close actions appear only for an order "EN PROCESO" that has a service.
        if (wo.getEstado().equals("EN PROCESO") && service != null) {
            if (isEquipmentUninstall()) {
                if (btnClose == null) {
                    btnClose = new ButtonTextValue(getResources().getString(R.string.label_wo_service_sn), "", getResources().getString(R.string.btn_wo_meassures_close), null, R.drawable.selector_red_button);
                    btnClose.setOcl(v -> {
                        if (validateMeassures()) {
                            utilities.confirm(WOServiceActivity.this, getString(R.string.btn_wo_meassures_close), getResources().getString(R.string.label_wo_meassure_close), getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                if (IMP_CT) {
                                    WO masterwo = WO.getUpdateWO(this, wo);
                                    if (setTaskCloseValuesWithReturn(masterwo, service)) {
                                        //upload wo
                                        uploadWoOnline(1, masterwo, this);
                                    }
                                } else {
                                    // The technician id comes from stored preferences. An empty
                                    // string is used when it is missing.
                                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                    String userId = prefs.getString("USERNAME", "");
                                    wo.setUsrDomain(wo.getUsrDomain());
                                    wo.setConclusion(wo.getConclusion());
                                    service.setConclusion("EXITOSO");
                                    service.setEstado("FINALIZADA");
                                    service.setTecnicoAsignado(userId);
                                    Calendar calendar = Calendar.getInstance();
                                    service.setFechaFinalizacionLinea(calendar.getTime().getTime());
                                    saveMeasures();
                                    WO masterwo = WO.getUpdateWO(this, wo);
                                    masterwo.setDetalleLineaWorkOrder(wo.getDetalleLineaWorkOrder());
                                    masterwo.copyMeasuresFromWo(serviceType, wo);
                                    // A returned serial adds a material of one unit, flagged as a
                                    // return, to the order's materials.
                                    if (btnClose.getValue1() != null && !btnClose.getValue1().isEmpty()) {
                                        String finalSerial = btnClose.getValue1();
                                        Material m = new Material();
                                        m.generateId();
                                        m.setSerialNumber(finalSerial);
                                        m.setDevolucion(true);
                                        m.setCantidad(1.0);
                                        m.setTipoUnidad("UDS");
                                        m.setDescripcion("DEVOLUCION");
                                        m.setTecnico(userId);
                                        m.setFecha(utilities.getUnixtimemillis());
                                        wo.getMateriales().add(m);
                                        masterwo.setMateriales(wo.getMateriales());
                                    }
                                    uploadWO(masterwo);
                                }
                            }, null);
                        }
                    });
                }
                values.add(btnClose);
            } else if (service != null && service.getParentOrderItemId().isEmpty()) {
                if (IMP_CT && service != null && service.getTipoServicio() != null && service.isEquipment() && service.isPending() == false) {
                    values.add(new TextValue(getResources().getString(R.string.label_serial), service.getSerialNumberMacAddress(), false));

                } else if (IMP_CT && service != null && service.getTipoServicio() != null && service.isEquipment() && service.isPending() == true) {
                    if (btnClose == null) {
                        btnClose = new ButtonTextValue(getResources().getString(R.string.label_wo_service_sn), "", getResources().getString(R.string.btn_wo_meassures_close), null, R.drawable.selector_red_button);
                        btnClose.setOcl(v -> {
                            utilities.confirm(WOServiceActivity.this, getString(R.string.btn_wo_meassures_close), getResources().getString(R.string.label_wo_meassure_close), getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                if (IMP_CT) {
                                    //Obtener el input.
                                    final String serialNumber = btnClose.getValue1();
                                    //validar el serial.
                                    if (!validateCloseValuesWithInventory(serialNumber))
                                        return;
                                    // The inventory is cleared before the lookup so a stale item
                                    // from an earlier close is never reused.
                                    inventoryToAdd = null;
                                    WO masterwo = WO.getUpdateWO(this, wo);
                                    inventoryToAdd = DataSource.getInventory(WOServiceActivity.this, serialNumber);
                                    setTaskCloseValuesWithInventory(masterwo, service, serialNumber);
                                    uploadWoOnline(2, masterwo, this);
                                } else {
                                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                    String userId = prefs.getString("USERNAME", "");
                                    String serial = btnClose.getValue1();
                                    if (serial == null || serial.isEmpty()) {
                                        utilities.info(WOServiceActivity.this, R.string.msg_validate_service_title, R.string.msg_validate_service_inventory_not_set);
                                        return;
                                    }
                                    if (!isInventorySerialValid(serial)) {
                                        utilities.info(WOServiceActivity.this, getString(R.string.msg_validate_service_title), service != null && service.isFtthEquipment() ? getString(R.string.msg_validate_ftth_serial, serial.length()) : getString(R.string.msg_validate_service_inventory_lenght, serial.length()));
                                        return;
                                    }
                                    service.setSerialNumberMacAddress(serial);
                                    inventoryToAdd = null;
                                    //verify that exist in inventory
                                    inventoryToAdd = DataSource.getInventory(WOServiceActivity.this, serial);
                                    // A serial missing from inventory is accepted only if no
                                    // positive-quantity material on the order already uses it. In
                                    // that case a new one-unit inventory item is created.
                                    if (inventoryToAdd == null) { //validate that it was in the materials
                                        if (wo.getMateriales() != null) {
                                            for (Material m : wo.getMateriales()) { //check in materials
                                                if (m.getSerialNumber() != null && m.getSerialNumber().equals(serial) && m.getCantidad() > 0) {//Already used in the same field service
                                                    utilities.info(WOServiceActivity.this, R.string.msg_validate_service_title, R.string.msg_validate_inventory_used);
                                                    return;
                                                }
                                            }
                                        }
                                        //need to create a new one
                                        inventoryToAdd = new Inventory();
                                        inventoryToAdd.setSerialNumber(btnClose.getValue1());
                                        inventoryToAdd.setTipoUnidad("UDS");
                                    } else if (inventoryToAdd.getCantidad() <= 0) {
                                        utilities.info(WOServiceActivity.this, R.string.msg_validate_service_title, R.string.msg_validate_inventory_used);
                                        return;
                                    }
                                    Material m = new Material(inventoryToAdd);
                                    // Stock is decremented only for items that came from
                                    // inventory, which is marked by a non-empty codigo.
                                    if (inventoryToAdd.getCodigo() != null && !inventoryToAdd.getCodigo().isEmpty())//Check if exists codigo in inventario that mean it comes from inventario
                                        DataSource.updateInventory(this, m, false);
                                    m.setCantidad(1.0);
                                    m.setDevolucion(false);
                                    m.setTecnico(userId);
                                    m.setFecha(utilities.getUnixtimemillis());
                                    m.generateId();
                                    wo.getMateriales().add(m);
                                    wo.setUsrDomain(wo.getUsrDomain());
                                    wo.setConclusion(wo.getConclusion());
                                    service.setConclusion("EXITOSO");
                                    service.setEstado("FINALIZADA");
                                    service.setTecnicoAsignado(userId);
                                    Calendar calendar = Calendar.getInstance();
                                    service.setFechaFinalizacionLinea(calendar.getTime().getTime());
                                    saveMeasures();
                                    WO masterwo = WO.getUpdateWO(this, wo);
                                    masterwo.setDetalleLineaWorkOrder(wo.getDetalleLineaWorkOrder());
                                    masterwo.copyMeasuresFromWo(serviceType, wo);
                                    if (inventoryToAdd != null) {
                                        masterwo.copyMateriales(wo);
                                    }
                                    uploadWO(masterwo);
                                }
                            }, null);
                        });
                    }
                    values.add(btnClose);
                } else if (service != null) {
                    values.add(new ButtonValue(getResources().getString(R.string.btn_wo_meassures_close),
                            v -> {
                                // An "Eliminar" action closes without the measure validation.
                                if ("Eliminar".equals(service.getAccion()) || validateMeassures()) {
                                    utilities.confirm(WOServiceActivity.this, getString(R.string.btn_wo_meassures_close), getResources().getString(R.string.label_wo_meassure_close), getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                        if (IMP_CT) {
                                            WO masterwo = WO.getUpdateWO(this, wo);
                                            setTaskCloseValues(masterwo, service);
                                            uploadWoOnline(3, masterwo, this);
                                        } else {
                                            closeAmpliaTask();
                                        }
                                    }, null);
                                }
                            }, R.drawable.selector_red_button));
                }
            }
        }
        addViews(values);
        // A snapshot already received is reapplied after the rows are rebuilt, so the fresh views
        // show it.
        if (snapshotData != null) {
            refreshInternetSnapshotData(snapshotData);
        }
    }

}
