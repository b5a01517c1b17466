/*
 * Shows one line of a work order (a service, a provisioning record, or the repair order itself)
 * and lets the technician record signal measurements and then activate, change or close the
 * equipment through remote tasks. onCreate loads the order, detectFormType picks the mode and
 * serviceType, and drawComponents builds an ordered list of value widgets that addViews renders.
 * refreshProvisioning starts an FSTask whose answer lands in handleOk, which fills the shared DLO
 * object fields, the cached provisioning strings and the _createCM/_createMTA flags that the
 * button handlers read later. Snapshot queries sent as WOActionTask come back through onActionOk
 * with subtask 2 and may chain an activation or a change. Saves go through uploadWO or
 * uploadWoOnline, and uploadWoOnline results arrive in onWoUpdateOkResponse.
 */
package com.jalvevan.fieldservice;
import static com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA;
import static com.jalvevan.fieldservice.flavors.Constants.IMP_CT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.BooleanValue;
import com.jalvevan.fieldservice.adapter.ButtonComboValue;
import com.jalvevan.fieldservice.adapter.ButtonLabelValue;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.ComboValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.SpinnerValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.adapter.VirtualValue;
import com.jalvevan.fieldservice.beans.OfdmData;
import com.jalvevan.fieldservice.business.DLOObject;
import com.jalvevan.fieldservice.business.DynamicData;
import com.jalvevan.fieldservice.business.ExtendedActivation;
import com.jalvevan.fieldservice.business.ExtendedActivationParam;
import com.jalvevan.fieldservice.business.GenericAttribute;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.NodeData;
import com.jalvevan.fieldservice.business.Provisioning;
import com.jalvevan.fieldservice.business.Response;
import com.jalvevan.fieldservice.business.ReturnInventory;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.ValidateNetworkRequest;
import com.jalvevan.fieldservice.business.ValidateNetworkResourceFeasibilityResponse;
import com.jalvevan.fieldservice.business.ValidateNetworkResourceFeasibilityResponse.ResponseFAT;
import com.jalvevan.fieldservice.business.ValidateNetworkResourceFeasibilityResponse.ServingPort;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.client.FSMaintenanceTask;
import com.jalvevan.fieldservice.client.FSTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.client.WOActionTask;
import com.jalvevan.fieldservice.client.WOGetNodeTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Receives callbacks from four kinds of work: WO uploads (WOUpdateHandler), WOActionTask results
 * (ActionHandler, routed by the handler id given to setHandler), FSTask answers
 * (handleOk/handleError, routed by request code) and FSMaintenanceTask answers
 * (handleMaintenanceOk).
 */
public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, ActionHandler,
        FSTaskHandler<String, Object>, MaintenanceHandler {

    private static final String TAG = "dlo-fs";
    /**
     * Subtask ids passed to uploadWoOnline and checked in onWoUpdateOkResponse: WITH_INVENTORY
     * also triggers updateInventoryUsed, and every id except ACTION_JUST_UPDATE closes the screen
     * after a successful upload.
     */
    private static final int ACTION_CLOSE_SERVICE_TASK_WITH_RETURN = 1;
    private static final int ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY = 2;
    private static final int ACTION_CLOSE_SERVICE_TASK = 3;
    private static final int ACTION_JUST_UPDATE = 4;
    /**
     * Request id for the endpoint assignment maintenance task; handleMaintenanceOk does not look
     * at the id and simply refreshes provisioning.
     */
    private static final int ACTION_ASSIGN_ENDPOINT = 1001;

    private static final boolean BYPASS_AUTOMATION_TEST = false;
    private static final boolean _DEV_IGNORE_MEASURE_VALIDATIONS = false;
    private static final String regex = "^[A-Z0-9]+$";

    /**
     * Work-order line selected by the item id; stays null in repair mode and when the id names a
     * provisioning record. drawComponents fetches it again on every redraw.
     */
    Service service = null;
    /**
     * Provisioning tree from the last refresh. dloObjectMain is the root; the CM, MTA and PSSEP
     * links are filled only in the IMP_CT flavor, the GPON and endpoint links otherwise.
     * changeDloObject holds the target of a CHANGE that waits for a snapshot, and snapshotData the
     * last internet snapshot, reapplied after each redraw. mapDloObjects only assigns, so links
     * found in an earlier refresh remain set.
     */
    private DLOObject dloObjectMain, dloObjectEndPoint,
            dloObjectMTA, dloObjectCM,
            changeDloObject, snapshotData,
            dloObjectGPON, dloObjectPSSEP;
    /**
     * Set only when the item id matches a provisioning record of the order instead of a service
     * line.
     */
    Provisioning provisioning = null;

    /**
     * isRepair is true when the item id is empty. isEditable needs the order state "EN PROCESO"
     * and, for a service line, a pending service whose action is not "Eliminar"; most edit and
     * action buttons depend on it.
     */
    private boolean isRepair = false;
    private boolean isEditable = false;

    /**
     * Chosen from the service type text, the repair type or the provisioning service id; nearly
     * every branch of drawComponents, the validators and the save methods switch on it.
     */
    Service.ServiceType serviceType = null;

    /**
     * Form widgets kept as fields so handlers and callbacks can read and update them. Several are
     * created only once (guarded by null checks in drawComponents), so text typed by the
     * technician survives a redraw triggered by refresh.
     */
    private TextValue endPointButton, vChipId, vCardId, gponCalixUrl, gponSplitterName, gponNetworkServingTermId;
    private TextValue gponLatitude, gponLongitude;
    private SpinnerValue gponNetworkSite, gponShelf, gponAddress, gponSplitter;
    private List<TextValue> gPonControllers;
    private TextValue vOLT, vPlaca, vPoste, vModel, vOLTRX, vONTTX, vONTRX;
    private TextValue vBanderaCable, vBanderaInternet, vCajaEmpalme, vNumeroTap;
    private TextValue vNombreCanton, vNombreDistrito, vNombreProvincia;
    private ButtonLabelValue vBandsteering, vRouterMode, vWiFi24g, vWiFi5g;
    private ButtonComboValue vBandMode, vChange24gWiFiSecurity, vChange5gWiFiSecurity;
    private ButtonTextValue vChange24gWiFiPassword, vChange24gWiFiSsid, vChange5gWiFiPassword, vChange5gWiFiSsid;
    private ButtonTextValue buttonActivate, buttonChange;
    private ButtonTextValue btnSsid, btnWiFiPassword, btnClose, inventoryChangeButton, mtaChangeButton;
    private BigTextValue vDetalleDireccion;
    private TextValue ftthInternetNumeroMedidor, numeroSerieMacAddress;
    private ButtonValue vReturnTest;
    TextValue vInterfaceUpstreamDescription, vSerialNumberMacAddress, vStbErrorCode;
    TextValue vfrecuencia1, vfrecuencia2, vfrecuencia3;
    TextValue vpowerLevelFrequency1, vpowerLevelFrequency2, vpowerLevelFrequency3;
    TextValue vsignalQualityFrequency1, vsignalQualityFrequency2, vsignalQualityFrequency3;
    DoubleValue vCanal117, vCanal3, vCanal60;
    DoubleValue vPotenciaDownstream, vPowerLevel, vSignalToNoiceDownstream, vStbOob, vStbUs;
    private ArrayList<TextValue> dvalues;

    /**
     * Provisioning status rows. For each row the status is read back with getValue1, the serial
     * with getValue2 and the external id with getValue4, matching the order in which
     * setDloObjectToValue writes them. In telephony the parent row is the CM and the child row the
     * line; for GPON the child row is the endpoint.
     */
    CompositeValue childProvisioningData, parentProvisioningData, provisioningData, vCMTS;
    private CompositeValue lineProvisioningData, mtaProvisioningData;

    /**
     * inventoryToAdd and materialToAdd carry the device chosen during a close with inventory until
     * the upload succeeds and updateInventoryUsed adjusts local stock.
     */
    private Material materialToAdd;
    private Inventory inventoryToAdd;
    /**
     * Return items fetched in onResume for equipment uninstalls (IMP_CT flavor only), looked up by
     * serial when building the return material.
     */
    private List<ReturnInventory> returnInventories;
    /**
     * Tell WOActionTask whether activation should also create the CM or the MTA; set while drawing
     * and recomputed after every provisioning refresh.
     */
    private boolean _createMTA;
    private boolean _createCM;

    /**
     * OFDM readings from the last snapshot, one per channel index 71, 73 and 74; checkLevels
     * rejects any that is present and not valid.
     */
    private OfdmData ofdm71;
    private OfdmData ofdm73;
    private OfdmData ofdm74;

    /**
     * Placeholder list entries that inflate panel_ofdm; their callbacks store the inflated view in
     * the matching ofdm*Value field and hide it until a snapshot has data.
     */
    private VirtualValue ofdm71Legacy;
    private VirtualValue ofdm73Legacy;
    private VirtualValue ofdm74Legacy;

    private View ofdm73Value;
    private View ofdm71Value;
    private View ofdm74Value;

    /**
     * Cached values of the current provisioning record, taken from the provisioning entry or from
     * the last refresh. The address is what maintenance commands target, and the serial is
     * compared with typed serials to avoid reactivating the same device.
     */
    private String provisioningExternalId = null;
    private String provisioningActivationStatus = null;
    private String provisioningActualAddress = null;
    private String provisioningActualSerial = null;
    private String provisioningActualModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // refreshWO loads wo (and its provisioning list); with no order nothing is drawn.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        refreshOnResume = false;
        this.refreshWO();

        // Draw controls
        if (this.wo != null) {
            // Mode and serviceType must be known before drawComponents, which branches on both.
            this.setTitleBasedOnWo();
            this.detectFormType();
            drawComponents();
        }
    }

    private void detectFormType() {
        // If itemId is present, then detect type of service.
        this.isRepair = this.getItemId().isEmpty();
        // State check comes first; for service lines it is narrowed further below.
        this.isEditable = "EN PROCESO".equals(wo.getEstado());

        if (this.isRepair) {
            // Repairs take the type from the order's repair and service type fields.
            this.setServiceTypeForRepair();
        } else {
            // A service line takes priority; the provisioning list is searched only when no
            // service matches the id.
            this.service = wo.getService(this.getItemId());
            if (this.service == null) {
                this.provisioning = wo.getProvisioning(this.getItemId());
            } else {
                this.setServiceTypeForOrder();
                // Example: order "EN PROCESO", pending service with action "Eliminar" gives
                // isEditable false, so no edit or save buttons appear.
                this.isEditable = this.isEditable
                        && service.isPending()
                        && !"Eliminar".equals(service.getAccion());
            }

            // finish() only schedules the close; onCreate still continues to drawComponents.
            if (this.service == null && this.provisioning == null) {
                this.finish();
            }

        }
    }

    private void drawComponents() {
        //build values
        ArrayList values = new ArrayList<>();
        if (isRepair) {
            // In repair mode the order's activation code stands in as the provisioning external
            // id, so refreshProvisioning can still run.
            provisioningExternalId = wo.getCodigoActivacion();
            values.add(new CompositeValue("", wo.getTipoAveria(), "", wo.getNumeroAveria()));
            values.add(new CompositeValue("", wo.getArea(), "", wo.getSubArea()));
            values.add(new CompositeValue("", wo.getTipoServicio(), "", wo.getTipoProductoRelacionado()));
            values.add(new BigTextValue(getResources().getString(R.string.label_wo_service_summary), wo.getResumenAveria(), false));
        } else {
            // Re-read on each redraw, since refresh calls drawComponents again.
            service = wo.getService(getItemId());
            if (provisioning != null) {
                provisioningExternalId = provisioning.getExternalId();
                provisioningActivationStatus = provisioning.getActivationStatus();
                provisioningActualSerial = provisioning.getInventory().getSerial();
                provisioningActualAddress = provisioning.getInventory().getAddress();
                provisioningActualModel = provisioning.getInventory().getModel();
                // Header with the provisioning service id, followed by an empty separator title.
                values.add(new TextValue(provisioning.getServiceId(), "", false));
                values.add(new TitleValue(""));
                // Provisioning ids map to service types, for example "STB" gives TVDIGITAL and any
                // unknown id gives OTRO.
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
                // Service lines use their activation code as the provisioning id.
                provisioningExternalId = service.getCodigoActivacion();
            }
        }
        // Delete and activation buttons exist only for an editable service line.
        if (service != null && isEditable) {
            // Delete is offered when the service has an activation code and is flagged as
            // uninstall; the button sends a DELETE command for that code.
            boolean isDelete = service.getCodigoActivacion() != null && service.isUninstall();
            if (isDelete) {

                values.add(new ButtonValue(getResources().
                        getString(R.string.label_wo_service_delete), v -> {
                    WOActionTask task = new WOActionTask(WOServiceActivity.this);
                    task.setExternalId(service.getCodigoActivacion());
                    task.setCommand("DELETE");
                    task.execute("");
                    activateProgress(true);
                }
                        , R.drawable.selector_red_button));
            }


            // Each flag combines the line type, the line action and the order type. Example:
            // TELEFONIA with action "Nuevo" on an order of type "CAMBIO PRODUCTO" gives
            // isActivateTelephony, while INTERNET activates only on "INSTALACION". GPON also
            // accepts a line action or order type of "REPAIR".
            boolean isActivate = (serviceType == Service.ServiceType.INTERNET && service.getAccion().equals("Nuevo")) && wo.getTipoOrden().equals("INSTALACION");
            boolean isActivateTelephony = (serviceType == Service.ServiceType.TELEFONIA && service.getAccion().equals("Nuevo")) && (wo.getTipoOrden().equals("INSTALACION") || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateTvDigital = (serviceType == Service.ServiceType.TVDIGITAL && service.getAccion().equals("Nuevo")) && (wo.getTipoOrden().equals("INSTALACION") || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateWireless = (serviceType == Service.ServiceType.INALAMBRICO && service.getAccion().equals("Nuevo")) && (wo.getTipoOrden().equals("INSTALACION") || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateGpon = (serviceType == Service.ServiceType.GPON && (service.isInstall() || service.getAccion().equals("REPAIR"))) && (wo.isInstall() || (wo.getTipoOrden().equals("CAMBIO PRODUCTO") || wo.getTipoOrden().equals("REPAIR")));
            boolean isActivateIptvDevice = (serviceType == Service.ServiceType.IPTV_DEVICE && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateIptv = (serviceType == Service.ServiceType.IPTV && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateSip = (serviceType == Service.ServiceType.SIP && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            boolean isActivateSipDevice = (serviceType == Service.ServiceType.SIPDEVICE && service.isInstall()) && (wo.isInstall() || wo.getTipoOrden().equals("CAMBIO PRODUCTO"));
            // isActivateIptv and isActivateSip are not in this test; those lines reach the else
            // branch below.
            if (isActivate || isActivateTelephony || isActivateTvDigital || isActivateWireless || isActivateGpon || isActivateIptvDevice || isActivateSipDevice) {
                values.add(new TextValue(getResources().
                        getString(R.string.label_wo_service_activation_code), service.getCodigoActivacion(), false));

                // buttonActivate is rebuilt on every draw, so the previously typed serial is
                // carried over as the default.
                String defaultSerial = "";
                if (buttonActivate != null) {
                    defaultSerial = buttonActivate.getValue1();
                }
                // INTERNET always creates the CM; TELEFONIA only when the CM row already shows NEW
                // or CHANGING. handleOkRefreshProvisioning recomputes this flag once data arrives.
                this._createCM = serviceType == Service.ServiceType.INTERNET ||
                        (serviceType == Service.ServiceType.TELEFONIA && parentProvisioningData != null &&
                                parentProvisioningData.getValue1() != null &&
                                (parentProvisioningData.getValue1().equals("NEW") || parentProvisioningData.getValue1().equals("CHANGING")));
                // MTA creation is considered only when no CM is created and the current record
                // status is NEW or CHANGING.
                this._createMTA = (_createCM == false && serviceType == Service.ServiceType.TELEFONIA && provisioningExternalId != null &&
                        provisioningActivationStatus != null &&
                        (provisioningActivationStatus.equals("NEW") || provisioningActivationStatus.equals("CHANGING")));

                // IPTV devices are entered by MAC, so the field label differs; the activate action
                // is the same.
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
                        // fixInventoryAddress normalises the typed serial before it is used as the
                        // device address.
                        String sSerial = utilities.fixInventoryAddress(buttonActivate.getValue1());
                        final String externalId;
                        final String subExternalId;
                        // Target is picked in priority order: CM row NEW/CHANGING activates the
                        // CM; else own status NEW/CHANGING activates this record with the child as
                        // next; else child row NEW/CHANGING activates the child; else the
                        // service's activation code. Example: CM ACTIVE, this MTA NEW, line NEW
                        // gives externalId = provisioningExternalId and subExternalId = the line's
                        // external id.
                        if (parentProvisioningData != null && parentProvisioningData.getValue1() != null &&
                                (parentProvisioningData.getValue1().equals("NEW") || parentProvisioningData.getValue1().equals("CHANGING"))) {
                            externalId = parentProvisioningData.getValue4();
                            subExternalId = null;
                        } else if (provisioningActivationStatus != null &&
                                (provisioningActivationStatus.equals("NEW") || provisioningActivationStatus.equals("CHANGING"))) {
                            externalId = provisioningExternalId;
                            subExternalId = childProvisioningData != null && childProvisioningData.getValue1() != null ? childProvisioningData.getValue4() : null;
                        } else if (childProvisioningData != null && childProvisioningData.getValue1() != null &&
                                (childProvisioningData.getValue1().equals("NEW") || childProvisioningData.getValue1().equals("CHANGING"))) {
                            externalId = childProvisioningData.getValue4();
                            // The child is activated without sending a serial.
                            sSerial = null;
                            subExternalId = null;
                        } else {
                            externalId = service.getCodigoActivacion();
                            subExternalId = null;
                        }
                        // With no external id the confirmation does nothing.
                        if (externalId != null) {
                            // In IMP_CT a non-empty serial must be uppercase letters and digits
                            // only: "ABC123" passes, "abc123" shows the error; an empty serial
                            // skips the check.
                            if (IMP_CT && sSerial != null && !sSerial.isEmpty() && !isSerialValid(sSerial)) {
                                new DialogBuilder(WOServiceActivity.this).setMessage(getString(R.string.msg_invalid_serial)).buildErrorDialog();
                                return;
                            }
                            // Internet installs first run a snapshot tagged ACTIVATE;
                            // checkActionNextTask performs the activation only if the measured
                            // levels pass.
                            if (isActivate) {
                                sendInventorySnapshot(sSerial, null, "ACTIVATE", externalId, subExternalId);
                            } else {
                                activate(sSerial, externalId, subExternalId);
                            }
                        }
                    }, null);
                });
                values.add(buttonActivate);
                // GPON installs also get the hidden network-search controls used by the extended
                // activation.
                if (isActivateGpon) {
                    addGPonViews(values);
                }

            } else {
                // Non-eligible lines still get an activate button when they are installs that
                // already carry an activation code.
                if (service.isInstall() && service.getCodigoActivacion() != null && !service.getCodigoActivacion().isEmpty()) {
                    // && binds tighter than ||, so this reads (IMP_AMPLIA && isActivateIptv) ||
                    // isActivateSip || IMP_CT; in the IMP_CT flavor the plain activate button is
                    // always used here.
                    if (IMP_AMPLIA && isActivateIptv || isActivateSip || IMP_CT) {
                        values.add(new ButtonValue(getResources().
                                getString(R.string.label_wo_service_activate), v -> {
                            utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (ACTIVATE)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                WOActionTask task = new WOActionTask(WOServiceActivity.this);
                                // Uses the 90 timeout constant instead of the task's default
                                // timeout.
                                task.setExternalId(provisioningExternalId).setCommand("ACTIVATE").setTimeout(Constants.TIMEOUT_90);
                                if (isActivateSip) {
                                    // For SIP the service serial field is sent as the address.
                                    task.setAddress(service.getSerialNumberMacAddress());
                                }
                                task.execute("");
                            }, null);
                        }
                                , R.drawable.selector_red_button));
                    } else {
                        // Other flavors and types ask for a serial and send a plain ACTIVATE
                        // without inventory data.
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
                        // May add a hidden change button for endpoint lines;
                        // checkDloObjectControls shows it once the record is active.
                        addExtraButtonsForActivate(values);
                    }
                }
            }
        }
        // The provisioning section appears for telephony, internet and digital TV, or whenever a
        // provisioning id is known.
        if (serviceType == Service.ServiceType.TELEFONIA || serviceType == Service.ServiceType.INTERNET || serviceType == Service.ServiceType.TVDIGITAL || (provisioningExternalId != null && !provisioningExternalId.isEmpty())) {
            values.add(new TitleValue(getString(R.string.provisioning_section)));
            boolean provisioningInfoAvailable = false;
            // "N/A" marks that no provisioning lookup will run; "..." is a placeholder until the
            // refresh answer fills the row, and checkInventoryChange refuses a change while the
            // serial still reads "...".
            String defaultKeyValue = "N/A";
            if (provisioningExternalId != null && !provisioningExternalId.isEmpty()) {
                provisioningInfoAvailable = true;
                defaultKeyValue = "...";
            }
            // Telephony shows three rows: CM as parent, MTA as the main row, and the line as
            // child.
            if (serviceType == Service.ServiceType.TELEFONIA) {
                provisioningData = new CompositeValue("MTA Status:", defaultKeyValue, "MTA SN:", defaultKeyValue);
                parentProvisioningData = new CompositeValue("CM Status:", "...", "CM SN:", "...");
                childProvisioningData = new CompositeValue("LINE Status:", "...", "LINE SN:", "...");
            } else {
                provisioningData = new CompositeValue("Status:", defaultKeyValue, "SN:", defaultKeyValue);
                // Internet keeps extra MTA and line rows; they are created once and filled by
                // showProvisioningData.
                if (serviceType == Service.ServiceType.INTERNET && mtaProvisioningData == null) {
                    mtaProvisioningData = new CompositeValue("MTA Status:", "...", "MTA SN:", "...");
                    lineProvisioningData = new CompositeValue("LINE Status:", "...", "LINE SN:", "...");
                }
                // The GPON child row shows the endpoint and stays hidden until a refresh finds
                // one.
                if (serviceType == Service.ServiceType.GPON) {
                    childProvisioningData = new CompositeValue("EP Status:", "...", "EP SN:", "...");
                    childProvisioningData.setStartHidden();
                }
            }
            // Rows are seeded with cached values so they show data before the asynchronous refresh
            // returns.
            if (provisioning != null) {
                provisioningData.setComponentValue(provisioningActivationStatus);
                provisioningData.setComponentValue2(provisioningActualSerial);
                provisioningData.setComponentValue3(provisioningActualAddress);
            } else {
                if (provisioningActivationStatus != null || provisioningActualSerial != null) {
                    provisioningData.setComponentValue(provisioningActivationStatus);
                    provisioningData.setComponentValue2(provisioningActualSerial);
                    provisioningData.setComponentValue3(provisioningActualAddress);
                }
                if (provisioningInfoAvailable) {
                    //Se agrega para geolocalizar el equipo.
                    Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
                }
                if (isRepair) { //Set value for field
                    // Created once so a MAC written by refreshInventory or
                    // refreshInventoryFromSerials survives redraws.
                    if (numeroSerieMacAddress == null)
                        numeroSerieMacAddress = new TextValue("SN:", wo.getNumeroSerieMacAddress(), false);
                    values.add(numeroSerieMacAddress);
                }
            }
            // Row order on screen: parent, main, MTA, line, child.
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
            // Starts a refresh on every draw; it does nothing without a provisioning id, and the
            // answer arrives in handleOk.
            refreshProvisioning();
        }
        // External moves show the destination address fields read-only plus a map button.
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
                // The map opens only when both latitude and longitude are non-empty; otherwise an
                // info dialog appears.
                if (service.getLatitud() == null || service.getLatitud().isEmpty() || service.getLongitud() == null || service.getLongitud().isEmpty()) {
                    utilities.info(this, R.string.msg_action_error_title, R.string.msg_nocoords);
                } else {
                    //call map
                    Intent i = new Intent(this, WOMapActivity.class);
                    // WOMapActivity receives the order id, the line id and a flag telling it to
                    // use the service coordinates.
                    i.putExtra("EXTRA_WOID", wo.getInternalId());
                    i.putExtra("EXTRA_SERVICEID", service.getRowIdLinea());
                    i.putExtra("EXTRA_USESERVICE", 1);
                    startActivity(i);
                }
            }, R.drawable.selector_blue_button);
            values.add(map);
            values.add(new TitleValue(""));
        }
        // SIP lines show the phone number, stored in the serial field, read-only.
        if (serviceType == Service.ServiceType.SIP) {
            values.add(new TextValue(getResources().getString(R.string.label_sip_phone_number), service.getSerialNumberMacAddress(), false));
        }
        // When true, a button to re-query measured values is added after the type-specific fields.
        boolean refreshSnapshot = false;
        // GPON shows optical readings; refreshSnapshotData fills them from the snapshot
        // attributes.
        if (serviceType == Service.ServiceType.GPON) {
            values.add(new TitleValue(getString(R.string.gpon_snapshot_section)));
            gponCalixUrl = new TextValue(getResources().getString(R.string.label_wo_service_gpon_url), "", false);

            vOLT = new TextValue(getResources().getString(R.string.label_wo_service_olt), service.getCmts(), false);
            vONTRX = new TextValue(getResources().getString(R.string.label_wo_service_ont_rx), service.getPowerLevelDownstreamActual(), false);
            vONTTX = new TextValue(getResources().getString(R.string.label_wo_service_ont_tx), service.getPowerLevelUpstreamActual(), false);
            vOLTRX = new TextValue(getResources().getString(R.string.label_wo_service_olt_rx), service.getSignaToNoiceDownstreamActual(), false);
            values.add(gponCalixUrl);
            values.add(vOLT);
            values.add(vONTRX);
            values.add(vONTTX);
            values.add(vOLTRX);
            refreshSnapshot = true;
        } else {
            // Cable internet and telephony share the same measurement rows.
            if (serviceType == Service.ServiceType.INTERNET || serviceType == Service.ServiceType.TELEFONIA) {
                if (service != null) { //Field service

                    // Built once from the service line, so edits survive redraws.
                    if (vCanal3 == null) {
                        vCanal3 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch3_label), getResources().getString(R.string.label_wo_service_ch3_hint1), service.getCanal3Tap(), getResources().getString(R.string.label_wo_service_ch3_hint2), service.getCanal3Cpe(), isEditable);
                        vCanal117 = new DoubleValue(getResources().getString(R.string.label_wo_service_ch117_label), getResources().getString(R.string.label_wo_service_ch117_hint1), service.getCanal117Tap(), getResources().getString(R.string.label_wo_service_ch117_hint2), service.getCanal117Cpe(), isEditable);
                        vCMTS = new CompositeValue(getResources().getString(R.string.label_wo_service_cmts), service.getCmts(), getResources().getString(R.string.label_wo_service_ds_ch), service.getInterfaceDownstream());
                        vInterfaceUpstreamDescription = new TextValue(getResources().getString(R.string.label_wo_node), service.getInterfaceUpstreamDescription(), false);
                        // Reference and actual levels are read-only; the actual value is replaced
                        // by the snapshot readings, and the change and activation flows check that
                        // it ends with "Correcto".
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

                    // Installs also show the activation code between separators.
                    if (service != null && service.getAccion().equals("INSTALACION")) {
                        values.add(new TitleValue(""));
                        values.add(new TextValue(getResources().getString(R.string.label_wo_service_activation_code), service.getCodigoActivacion(), false));
                        values.add(new TitleValue(""));
                    }
                } else { //old wo
                    // Old orders without a service line read the same fields from the order
                    // itself; these rows are rebuilt on each draw.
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
                        values.add(new TextValue(getResources().getString(R.string.label_wo_service_activation_code), service.getCodigoActivacion(), false));
                        values.add(new TitleValue(""));
                    }
                }
                // Router and WiFi controls are created once and start hidden; snapshot data
                // decides which ones appear.
                if (vModel == null) {
                    vModel = new TextValue(getResources().getString(R.string.label_wo_model), "", false);
                    vRouterMode = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    vWiFi24g = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    vWiFi5g = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    vBandsteering = new ButtonLabelValue("", "", null, R.drawable.selector_green_button);
                    createWiFiButtons();
                }
                // Channel fields accept decimal input.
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
                // Adds the three OFDM placeholders after the signal rows.
                createOFDMButtonsAndAddToList(values);
                // The null checks keep the list free of WiFi controls that were never created.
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
                // Internet and telephony get the refresh-values button below.
                refreshSnapshot = true;
            } else if (serviceType == Service.ServiceType.TVANALOGICO) {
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
                // Recreated on each draw; handleControlBasedOnProvisioningStatus disables it while
                // the record is NEW or DELETED.
                vReturnTest = new ButtonValue(getResources().getString(R.string.label_wo_service_test), v -> {
                    //submit task
                    utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CollectSingle)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                        //Se agrega para geolocalizar el equipo.
                        Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
                        // Asks the device for a single collection through a MAINTENANCE command
                        // aimed at the provisioned address.
                        WOActionTask task = new WOActionTask(WOServiceActivity.this);
                        task.setExternalId(provisioningExternalId);
                        task.setCommand("MAINTENANCE");
                        task.setMaintenanceCommand("collectSingle");
                        task.setAddress(provisioningActualAddress);
                        task.execute("");
                    }, null);
                }, R.drawable.selector_red_button);
                values.add(vReturnTest);
                // Sends the "refresh" maintenance command to the same address, after the geo
                // update.
                values.add(new ButtonValue(getResources().getString(R.string.label_wo_service_refresh), v -> {
                    utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (Refresh)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                        //Se agrega para geolocalizar el equipo.
                        Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
                        WOActionTask task = new WOActionTask(this);
                        task.setExternalId(provisioningExternalId).setCommand("MAINTENANCE").setMaintenanceCommand("refresh").setAddress(provisioningActualAddress).execute("");
                    }, null);
                }, R.drawable.selector_red_button));
            } else if (serviceType == Service.ServiceType.INALAMBRICO) {
                vChipId = new TextValue(getResources().getString(R.string.label_wo_service_conax_chip), "...", false);
                vCardId = new TextValue(getResources().getString(R.string.label_wo_service_conax_card), "...", false);
                values.add(vChipId);
                values.add(vCardId);

                if (service != null) {
                    // Premium lines use the channel labels, other lines the frequency labels; the
                    // stored fields are the same.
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
                    // Old orders read the readings from the order itself.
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
                // All nine readings accept numbers only.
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
                if (vSerialNumberMacAddress == null) {
                    if (service != null) {
                        vSerialNumberMacAddress = new TextValue(getResources().getString(R.string.label_wo_service_card_label), service.getSmartCardTucan(), isEditable);
                        // Despite its name, vfrecuencia1 here holds the power level of frequency 1
                        // and is saved back to PowerLevelFrequency1.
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
        // Re-queries the snapshot without any follow-up action. The CM row's serial and id are
        // used when that row holds a real serial (not empty and not "..."), otherwise the record's
        // own serial and id.
        if (refreshSnapshot) {
            values.add(new ButtonValue(getResources().getString(R.string.btn_wo_service_refresh_values), v -> {
                utilities.confirm(WOServiceActivity.this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (QUERYSNAPSHOT)", getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                    if (parentProvisioningData != null && parentProvisioningData.getValue2() != null && !parentProvisioningData.getValue2().isEmpty() && !parentProvisioningData.getValue2().equals("...")) {
                        sendInventorySnapshot(parentProvisioningData.getValue2(), parentProvisioningData.getValue4(), null, null, null);
                    } else {
                        sendInventorySnapshot(provisioningActualSerial, provisioningExternalId, null, null, null);
                    }
                }, null);
            }, R.drawable.selector_red_button).drawable(R.drawable.imgrefresh));
        }
        // Offered for types that show a node field, except internet and telephony; the task's
        // answer is written through refreshNode.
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
        // Editable lines get one change section: a single serial change for digital TV, wireless,
        // GPON and IPTV devices, or separate CM and MTA changes for internet and telephony.
        boolean changeBasic = isEditable && (serviceType == Service.ServiceType.TVDIGITAL || serviceType == Service.ServiceType.INALAMBRICO || serviceType == Service.ServiceType.GPON || serviceType == Service.ServiceType.IPTV_DEVICE);
        boolean changeCm = isEditable && (serviceType == Service.ServiceType.INTERNET || serviceType == Service.ServiceType.TELEFONIA);
        if (changeBasic) {
            addBasicChangeOptions(values);
        } else if (changeCm) {
            addCmChangeOptions(values);
        }
        // GPON adds SSID and password setters aimed at the provisioned address.
        if (serviceType == Service.ServiceType.GPON) {
            btnSsid = generateSSidButton();
            values.add(btnSsid);
            btnWiFiPassword = new ButtonTextValue(getResources().getString(R.string.label_wo_service_wifi_password),
                    "", getResources().getString(R.string.label_wo_service_set_wifi_password),
                    v -> {
                        utilities.confirm(WOServiceActivity.this, R.string.msg_action_wifi_password_title, R.string.msg_action_wifi_password_message, R.string.msg_action_ok, R.string.msg_action_cancel, () -> {

                            String wifipass = btnWiFiPassword.getValue1();
                            // Passwords shorter than 8 characters are refused before any task
                            // starts; "abc12345" is the shortest kind accepted.
                            if (wifipass == null || wifipass.length() < 8) {
                                utilities.info(WOServiceActivity.this, R.string.msg_location_error, R.string.msg_action_wifi_password_error);
                                return;
                            }
                            //Create task
                            WOActionTask task = new WOActionTask(WOServiceActivity.this);
                            task.setExternalId(provisioningExternalId);
                            task.setPostMaintenanceValue("wifipassword");
                            task.setCommand("MAINTENANCE");
                            // Password is URL-encoded and sent with the radio id chosen in the
                            // combo, for example radio "5" for the fifth entry.
                            task.setMaintenanceCommand("setwifipassword&wifipassword=" + Uri.encode(wifipass) + "&radio=" + btnWiFiPassword.getSpinnerValue());
                            task.setAddress(provisioningActualAddress);
                            task.execute("");
                        }, null);
                    },
                    R.drawable.selector_blue_button);
            btnWiFiPassword.setBarcode(false);
            // First array holds the radio ids sent to the device, second the labels shown.
            btnWiFiPassword.setComboValues(new String[]{"1", "2", "3", "4", "5", "9"}, new String[]{"WiFi 1 2.4GHz", "WiFi 2 2.4GHz", "WiFi 3 2.4GHz", "WiFi 4 2.4GHz", "WiFi 5 5GHz", "WiFi 5GHz CALIX"});
            values.add(btnWiFiPassword);
        }
        //Dynamic fields
        if (service != null && service.getDdata() != null) {
            if (dvalues == null) {
                dvalues = new ArrayList<>();
                Comparator<DynamicData> comp = new Comparator<DynamicData>() {
                    @Override
                    public int compare(DynamicData o1, DynamicData o2) {
                        // Orders ascending by field order.
                        return Long.valueOf(o1.getFieldOrder() - o2.getFieldOrder()).intValue();
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return false;
                    }
                };
                // Sorting changes the order of the service's own list.
                Collections.sort(service.getDdata(), comp);
                for (DynamicData data : service.getDdata()) {
                    //create components dinamically
                    switch (data.getType()) {
                        case 1://string
                            TextValue tmp = new TextValue(data.getFieldLabel(), data.getFieldValue(), isEditable);
                            tmp.setLength(data.getLen());
                            dvalues.add(tmp);
                            break;
                        case 2://bool
                            boolean value;
                            try {
                                // Boolean.parseBoolean gives true only for "true" in any case;
                                // everything else, including null, gives false.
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
                            // The regular-expression field carries the comma-separated options;
                            // the same array serves as values and labels.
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
            // saveServiceMeasures writes these back to the service by matching their labels.
            values.addAll(dvalues);
        }
        // Save appears for editable lines except SIP, SIP devices and IPTV; OTRO lines need at
        // least one dynamic field.
        if (isEditable && (serviceType != Service.ServiceType.SIP && serviceType != Service.ServiceType.SIPDEVICE) && (serviceType != Service.ServiceType.IPTV) && (serviceType != Service.ServiceType.OTRO || (dvalues != null && dvalues.size() > 0))) {
            values.add(new ButtonValue(getResources().getString(R.string.btn_wo_meassures_save),
                    v -> {
                        if (validateMeassures()) {
                            // Both branches validate first. IMP_CT sends a cloned line with
                            // ACTION_JUST_UPDATE so the screen stays open; other flavors write the
                            // widgets into the live line and order, then upload.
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

        // IMP_CT FTTH lines add meter and splice fields; validateMeassures requires both to be
        // filled.
        if (IMP_CT) {
            if (service != null && service.getTipoServicio() != null && service.isJasecFTTH() == true) {
                ftthInternetNumeroMedidor = new TextValue(getResources().getString(R.string.label_wo_numero_medidor), service.getNumeroMedidor(), isEditable);
                vCajaEmpalme = new TextValue(getResources().getString(R.string.label_wo_empalme), service.getCajaEmpalme(), isEditable);
                values.add(ftthInternetNumeroMedidor);
                values.add(vCajaEmpalme);
            }
        }
        // Close buttons exist only while the order is in process and a service line is shown.
        if (wo.getEstado().equals("EN PROCESO") && service != null) {
            // Equipment uninstall: the serial field takes the returned device.
            if (isEquipmentUninstall()) {
                if (btnClose == null) {
                    btnClose = new ButtonTextValue(getResources().getString(R.string.label_wo_service_sn), "", getResources().getString(R.string.btn_wo_meassures_close), null, R.drawable.selector_red_button);
                    btnClose.setOcl(v -> {
                        if (validateMeassures()) {
                            utilities.confirm(WOServiceActivity.this, getString(R.string.btn_wo_meassures_close), getResources().getString(R.string.label_wo_meassure_close), getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                if (IMP_CT) {
                                    WO masterwo = WO.getUpdateWO(this, wo);
                                    // IMP_CT builds a return material
                                    // (setTaskCloseValuesWithReturn always returns true) and
                                    // uploads online; the screen closes on success.
                                    if (setTaskCloseValuesWithReturn(masterwo, service)) {
                                        //upload wo
                                        uploadWoOnline(ACTION_CLOSE_SERVICE_TASK_WITH_RETURN, masterwo, this);
                                    }
                                } else {
                                    // Other flavors finish the line locally, add a return material
                                    // only when a serial was typed, and upload.
                                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                    String userId = prefs.getString("USERNAME", "");
                                    wo.setUsrDomain(wo.getUsrDomain());
                                    wo.setConclusion(wo.getConclusion());
                                    service.setConclusion("EXITOSO");
                                    service.setEstado("FINALIZADA");
                                    service.setTecnicoAsignado(userId);
                                    Calendar calendar = Calendar.getInstance();
                                    // Close time is stored in milliseconds since the epoch.
                                    service.setFechaFinalizacionLinea(calendar.getTime().getTime());
                                    saveMeasures();
                                    WO masterwo = WO.getUpdateWO(this, wo);
                                    masterwo.setDetalleLineaWorkOrder(wo.getDetalleLineaWorkOrder());
                                    masterwo.copyMeasuresFromWo(serviceType, wo);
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
                // Already closed equipment shows its serial read-only; pending equipment asks for
                // a serial to close with.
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
                                    // inventoryToAdd is reset after validation and filled from
                                    // local inventory; a null result makes
                                    // setTaskCloseValuesWithInventory create a new record.
                                    inventoryToAdd = null;
                                    WO masterwo = WO.getUpdateWO(this, wo);
                                    inventoryToAdd = DataSource.getInventory(WOServiceActivity.this, serialNumber);
                                    setTaskCloseValuesWithInventory(masterwo, service, serialNumber);
                                    // WITH_INVENTORY makes a successful upload also update local
                                    // stock through updateInventoryUsed.
                                    uploadWoOnline(ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY, masterwo, this);
                                } else {
                                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                                    String userId = prefs.getString("USERNAME", "");
                                    String serial = btnClose.getValue1();
                                    // Serial must be non-empty and pass the length and format
                                    // check; the message reports the typed length.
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
                                    // Only items carrying an inventory code come from local stock,
                                    // so only those are adjusted.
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
                    // Generic close: lines with action "Eliminar" skip measurement validation.
                    values.add(new ButtonValue(getResources().getString(R.string.btn_wo_meassures_close),
                            v -> {
                                if ("Eliminar".equals(service.getAccion()) || validateMeassures()) {
                                    utilities.confirm(WOServiceActivity.this, getString(R.string.btn_wo_meassures_close), getResources().getString(R.string.label_wo_meassure_close), getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                                        if (IMP_CT) {
                                            WO masterwo = WO.getUpdateWO(this, wo);
                                            setTaskCloseValues(masterwo, service);
                                            uploadWoOnline(ACTION_CLOSE_SERVICE_TASK, masterwo, this);
                                        } else {
                                            // Non-IMP_CT flavors close and upload through
                                            // closeAmpliaTask.
                                            closeAmpliaTask();
                                        }
                                    }, null);
                                }
                            }, R.drawable.selector_red_button));
                }
            }
        }
        // Renders the list, then reapplies the cached snapshot so the new widgets show the last
        // readings.
        addViews(values);
        if (snapshotData != null) {
            refreshInternetSnapshotData(snapshotData);
        }
    }

    /**
     * Only the IMP_AMPLIA flavor adds a change button for endpoint lines, hidden until
     * checkDloObjectControls sees an active record.
     */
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

    /**
     * Order of steps: mark the line finished, copy widget measures into the line, then into the
     * update, add the endpoint device as material for installs if it is not already listed, and
     * upload.
     */
    private void closeAmpliaTask() {
        WO updateWO = prepareCloseTaskFromService();
        this.saveMeasures();
        updateWO.copyMeasuresFromWo(serviceType, wo);
        if (dloObjectEndPoint != null && dloObjectEndPoint.getInventoryId() != null) {
            if (service != null && service.isInstall() && updateWO.getMaterialBySerial(dloObjectEndPoint.getInventoryId()) == null) {
                addMaterialBySerial(updateWO, dloObjectEndPoint.getInventoryId(), "ENDPOINT");
            }
        }
        uploadWO(updateWO);
    }

    /**
     * Material is one UDS unit credited to the order's user domain and dated now.
     */
    private void addMaterialBySerial(WO updateWO, String inventoryId, String label) {
        Material material = new Material();
        material.generateId();
        material.setSerialNumber(inventoryId);
        material.setCantidad(1.0);
        material.setTipoUnidad("UDS");
        material.setDescripcion(label);
        material.setTecnico(updateWO.getUsrDomain());
        material.setFecha(utilities.getUnixtimemillis());
        updateWO.getMateriales().add(material);
    }

    /**
     * Builds the update and marks the live service as finished with the stored user name and
     * current time.
     */
    private WO prepareCloseTaskFromService() {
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

    /**
     * Returns an orange button whose action asks for confirmation and then assigns the typed
     * endpoint serial; addGPonViews stores it in the field.
     */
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
        // With no GPON object, neither the loading dialog nor a task is started.
        if (dloObjectGPON != null) {
            showLoadingDialog();
            // The answer reaches handleMaintenanceOk, which refreshes provisioning so the endpoint
            // row updates.
            Utilities.executeTask(new FSMaintenanceTask(this, ACTION_ASSIGN_ENDPOINT, this, "assignendpoint",
                    dloObjectGPON.getExternalId(), dloObjectGPON.getInventoryId(), inventoryId), new Void[0]);
        }
    }

    /**
     * The placeholders are created once, keyed on the 71 view; later draws add the same objects
     * again.
     */
    private void createOFDMButtonsAndAddToList(List<TextValue> items) {
        if (ofdm71Value == null) {
            ofdm71Legacy = new VirtualValue(R.layout.panel_ofdm, v -> {
                ofdm71Value = v;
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

    /**
     * Both buttons are created once and reused across redraws.
     */
    private void addCmChangeOptions(ArrayList<TextValue> list) {
        list.add(new TitleValue(getString(R.string.cm_change)));
        if (inventoryChangeButton == null) {
            inventoryChangeButton = new ButtonTextValue(
                    getResources().getString(R.string.label_wo_service_sn_cm),
                    "",
                    getResources().getString(R.string.label_wo_service_change),
                    null,
                    R.drawable.selector_red_button);
            inventoryChangeButton.setOcl(v -> utilities.confirm(this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CHANGE)",
                    getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                        // Refused while provisioning data is missing or the serial still reads
                        // "...".
                        if (checkInventoryChange()) {
                            String invenotryNumber = utilities.fixInventoryAddress(inventoryChangeButton.getValue1());
                            boolean doInventoryChange = true;
                            // Unmeasured or failing signal levels send an inventory snapshot instead of a direct change
                            if (vPotenciaDownstream != null && !vPotenciaDownstream.isValue2Set()) {
                                changeDloObject = dloObjectCM;
                                sendInventorySnapshot(invenotryNumber, null, "CHANGE", null, null);
                                doInventoryChange = false;
                            } else if (vPotenciaDownstream != null) {
                                if (vPotenciaDownstream.getValue2().endsWith("Correcto") &&
                                        vPowerLevel.getValue2().endsWith("Correcto") &&
                                        vSignalToNoiceDownstream.getValue2().endsWith("Correcto")) {
                                    // If dloObjectCM is null on this path, doInventoryChange stays
                                    // true, and the direct change below is skipped.
                                    if (dloObjectCM != null) {
                                        if (invenotryNumber.equals(dloObjectCM.getInventoryId())) {
                                            doInventoryChange = true;
                                        } else {
                                            // A different serial needs a fresh snapshot first;
                                            // checkActionNextTask performs the CHANGE only if the
                                            // new readings pass.
                                            changeDloObject = dloObjectCM;
                                            sendInventorySnapshot(invenotryNumber, null, "CHANGE", null, null);
                                            doInventoryChange = false;
                                        }
                                    }
                                } else {
                                    // Example: PRx ends with "Correcto" but PTx does not, so the
                                    // change waits for a snapshot of the new device.
                                    changeDloObject = dloObjectCM;
                                    sendInventorySnapshot(invenotryNumber, null, "CHANGE", null, null);
                                    doInventoryChange = false;
                                }
                            }
                            // Reached when there is no downstream reading at all, or when every
                            // reading passes and the serial matches the current CM; it needs a
                            // known CM.
                            if (doInventoryChange && dloObjectCM != null) {
                                // Direct change from the current CM serial to the typed one.
                                changeInventoryFromValues(invenotryNumber, dloObjectCM.getExternalId(), dloObjectCM.getInventoryId(), false);
                            }
                        }
                    },
                    null));
        }
        list.add(inventoryChangeButton);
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
                    () -> {
                        // Passing activateOnly true makes changeInventoryFromValues activate the
                        // MTA and never the CM.
                        if (dloObjectMTA != null)
                            changeInventoryFromValues(utilities.fixInventoryAddress(mtaChangeButton.getValue1()), dloObjectMTA.getExternalId(), dloObjectMTA.getInventoryId(), true);
                    },
                    null));
        }
        list.add(mtaChangeButton);
    }

    /**
     * Rebuilt on every draw; the previous typed serial is kept as the default.
     */
    private void addBasicChangeOptions(ArrayList<TextValue> items) {
        String defValue = "";
        if (inventoryChangeButton != null) {
            defValue = inventoryChangeButton.getValue1();
        }
        inventoryChangeButton = new ButtonTextValue(
                getResources().getString(R.string.label_wo_service_sn),
                defValue,
                getResources().getString(R.string.label_wo_service_change),
                null,
                R.drawable.selector_red_button);
        inventoryChangeButton.setOcl(v -> utilities.confirm(this, getString(R.string.msg_action_title), getString(R.string.msg_action_message) + " (CHANGE)",
                getString(R.string.msg_action_ok), getString(R.string.msg_action_cancel), () -> {
                    if (checkInventoryChange()) {
                        changeInventory(utilities.fixInventoryAddress(inventoryChangeButton.getValue1()));
                    }
                }, null));
        items.add(inventoryChangeButton);
    }

    /**
     * Guard for change buttons: needs the main row and a serial filled by a refresh rather than
     * the "..." placeholder.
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
     * Works on a clone of the line so the live line stays unchanged; the clone replaces the entry
     * at the line's index in a copied list before the online upload.
     */
    private void saveWoValues(WO updateWo) {
        updateWo.setDetalleLineaWorkOrder(new ArrayList<>(wo.getDetalleLineaWorkOrder()));
        if (service == null) {
            saveWoMeasures(updateWo);
        } else {
            Service updateService = Utilities.clone(service);
            saveServiceMeasures(updateService);
            updateWo.getDetalleLineaWorkOrder().set(updateWo.getServiceIndex(updateService.getRowIdLinea()), updateService);
        }
        uploadWoOnline(ACTION_JUST_UPDATE, updateWo, this);
    }

    /**
     * Equipment line of type OTRO that is not yet "FINALIZADA" and whose action is "Eliminar".
     */
    private boolean isEquipmentUninstall() {
        return serviceType == Service.ServiceType.OTRO && service != null && service.isEquipment() && !service.getEstado().equals("FINALIZADA") && service.getAccion().equals("Eliminar");
    }

    /**
     * Whole serial must be one or more uppercase letters or digits; "AB-12" and "" fail.
     */
    private boolean isSerialValid(String serial) {
        Pattern SERIAL_PATTERN = Pattern.compile("^[A-Z0-9]+$");
        return SERIAL_PATTERN.matcher(serial).matches();
    }

    private void setTitleBasedOnWo() {
        // Repairs ("AVERIA") and orders use different title prefixes before the order number.
        if (wo.getTipoObjeto().equals("AVERIA")) {
            setTitle(getResources().getString(R.string.title_activity_rp) + ": " + wo.getNumeroOrden());
        } else {
            setTitle(getResources().getString(R.string.title_activity_wo) + ": " + wo.getNumeroOrden());
        }
    }

    /**
     * Checks run top to bottom, so "IPTV-DEVICE" and "SIP-DEVICE" are tested before the shorter
     * "IPTV" and "SIP" prefixes. "CABLE" with the basic TUCAN description skips analog TV and is
     * tested again by the later checks.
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
     * Repairs mix the repair type and the service type; an "INTERNET" repair type wins before any
     * service type check.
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

    /**
     * Sends a GET for the external id with the 30 timeout constant; the loading dialog is closed
     * in handleOk or handleError.
     */
    private void refreshProvisioning() {
        if (provisioningExternalId != null && !provisioningExternalId.isEmpty()) {
            showLoadingDialog();
            Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_REFRESH_PROVISIONING,
                    String.format("DLO/exec?command=%s&externalID=%s", "GET", provisioningExternalId))
                    .setTimeout(Constants.TIMEOUT_30));
        }
    }

    /**
     * Redraws the whole form after the base refresh, reusing the widgets kept in fields.
     */
    @Override
    public void refresh(boolean force) {
        super.refresh(force);
        if (wo != null)
            drawComponents();
    }

    /**
     * Built once; every control starts hidden and becomes visible when activateGpon opens the
     * panel.
     */
    private void addGPonViews(ArrayList<TextValue> list) {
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
            // The endpoint button exists only for editable install lines; mapDloObjects shows it
            // when the record needs an endpoint.
            if (service != null && service.isInstall() && isEditable) {
                endPointButton = generateEndPointButton();
                endPointButton.setStartHidden();
            }
            for (TextValue view : gPonControllers) {
                view.setStartHidden();
            }
        }
        list.addAll(gPonControllers);
        list.add(endPointButton);
    }

    /**
     * Clicks are ignored while a loading dialog is shown.
     */
    private void doGponNetworkSearch() {
        if (loadingDialog != null) {
            return;
        }
        showLoadingDialog();
        String city = gponNetworkSite.getSpinnerValue();
        String servingTermId = gponNetworkServingTermId.getComponentValue();
        ValidateNetworkRequest validateNetworkRequest = new ValidateNetworkRequest();
        validateNetworkRequest.setServingTermID(servingTermId);
        validateNetworkRequest.setCity(city);
        // Coordinates are sent only when no serving terminal id was typed; with an id both are
        // blank.
        if (servingTermId == null || servingTermId.isEmpty()) {
            validateNetworkRequest.setLatitude(wo.getLatitud());
            validateNetworkRequest.setLongitude(wo.getLongitud());
        } else {
            validateNetworkRequest.setLatitude("");
            validateNetworkRequest.setLongitude("");
        }
        // Posts the request as JSON; the answer returns under FS_ACTION_RETRIEVE_NETWORK to
        // handleOkNetwork.
        Utilities.executeTask(
                new FSTask<>(this, this, Constants.FS_ACTION_RETRIEVE_NETWORK, "general/NRF", "text/plain", "application/json"),
                new ValidateNetworkRequest[]{validateNetworkRequest});
    }

    /**
     * Dispatches by request code after closing the loading screen; any exception in a handler is
     * logged and shown in a dialog.
     */
    @Override
    public void handleOk(int code, Object request, String response) {
        hideLoadingScreen();
        try {
            if (code == Constants.FS_ACTION_GET_RETURN_ITEMS) {
                handleInventoryReturns(response);
            } else if (code == Constants.FS_ACTION_RETRIEVE_NETWORK) {
                handleOkNetwork(response);
            } else if (code == Constants.FS_ACTION_ACTIVATE) {
                handleOkActivate(response);
            } else if (code == Constants.FS_ACTION_REFRESH_PROVISIONING) {
                handleOkRefreshProvisioning(response);
            }
        } catch (Exception e) {
            Log.e("dlo-fs", "unexpected error", e);
            new DialogBuilder(this).setMessage(e).buildErrorDialog();
        }
    }

    /**
     * Parses the list, normalises it with Utils.fixReturnInventories and keeps it for
     * setTaskCloseValuesWithReturn; a parse error shows the raw response.
     */
    private void handleInventoryReturns(String response) {
        Log.i("dlo-fs", response);
        try {
            Type listType = new TypeToken<ArrayList<ReturnInventory>>() {
            }.getType();
            returnInventories = Utils.fixReturnInventories(new Gson().fromJson(response, listType));
        } catch (Exception e) {
            Log.e("dlo-fs", response, e);
            new DialogBuilder(this).setMessage("Error parsing return inventory:\n" + response).buildErrorDialog();
        }
    }

    /*
     * provisioning
     */

    private void handleOkRefreshProvisioning(String response) {
        Log.i("dlo-fs", "handleOkRefreshProvisioning...");
        Response r = new Gson().fromJson(response, Response.class);
        DLOObject dlobj = r.getDLOObject();
        // A non-null error code stops here, leaving every field from the previous refresh
        // untouched.
        if(dlobj.getErrorCode()!=null){
            new DialogBuilder(this)
                .setMessage(dlobj.getErrorCode()+": "+dlobj.getMessage())
                .buildErrorDialog();
            return;
        }

        mapDloObjects(dlobj);
        this.checkDloObjectControls(dlobj);

        // CM CT
        setDloObjectToValue(provisioningData, dlobj, true);
        // Salvo el puerto serie si no esta cargado
        if(buttonActivate!=null)
            applySerialDataFromProvisioning(dlobj);
        handleControlBasedOnProvisioningStatus(dlobj);

        // tucan
        if(serviceType == Service.ServiceType.INALAMBRICO){
            if(vCardId!=null){
                // The card id is also stored on the line, or on the order for repairs, so it is
                // saved with the next upload.
                vCardId.setComponentValue(dlobj.getInventory().getCardId());
                if (service!=null){
                    service.setSmartCardTucan(dlobj.getInventory().getCardId());
                } else{
                    wo.setSmartCardTucan(dlobj.getInventory().getCardId());
                }
            }
            if(vChipId!=null)
                vChipId.setComponentValue(dlobj.getInventory().getChipId());
        }

        // line
        if ("MTA".equals(dlobj.getServiceId())) {

            // MTA roots store their serial as the MTA MAC and fill the CM row and the line row
            // without the service-id prefix.
            if (service != null) {
                service.setMacAddressMTA(dlobj.getInventory().getSerial());
            }else{
                wo.setMacAddressMTA(dlobj.getInventory().getSerial());
            }

            if (parentProvisioningData != null && dloObjectCM != null)
                setDloObjectToValue(parentProvisioningData, dloObjectCM, false);

            if (childProvisioningData != null && dloObjectPSSEP != null)
                setDloObjectToValue(childProvisioningData, dloObjectPSSEP, false);

        } else if ("GPON".equals(dlobj.getServiceId())) {
            // The endpoint row becomes visible only when an active endpoint was found.
            if (childProvisioningData != null) {
                if (dloObjectEndPoint != null) {
                    setDloObjectToValue(childProvisioningData, dloObjectEndPoint, true);
                    showView(childProvisioningData.getView());
                } else {
                    hideView(childProvisioningData.getView());
                }
            }
        }

        // Later activation, snapshot and maintenance calls use these cached values.
        provisioningActivationStatus = dlobj.getActivationStatus();
        provisioningActualSerial = dlobj.getInventory().getSerial();
        provisioningActualAddress = dlobj.getInventory().getAddress();
        provisioningActualModel = dlobj.getInventory().getModel();

        // Rows without a matching object show dashes.
        if(mtaProvisioningData!=null)
            showProvisioningData(mtaProvisioningData, dloObjectMTA);

        if(lineProvisioningData!=null)
            showProvisioningData(lineProvisioningData, dloObjectPSSEP);


        try {

        // For OTRO the flag follows the root service id and is only ever set to true here.
        if (serviceType == Service.ServiceType.OTRO) {
            if ("CM".equals(dlobj.getServiceId())) {
                _createCM = true;
            } else if ("MTA".equals(dlobj.getServiceId())) {
                _createMTA = true;
            }
        } else {

            if (serviceType == Service.ServiceType.INTERNET) {
                _createCM = true;
            } else if (serviceType == Service.ServiceType.TELEFONIA) {
                _createCM = parentProvisioningData != null && parentProvisioningData.getValue1() != null &&
                        (parentProvisioningData.getValue1().equals("NEW") || parentProvisioningData.getValue1().equals("CHANGING"));
            } else {
                _createCM = false;
            }

            // MTA creation is only considered when no CM is being created, the service is
            // TELEFONIA, and provisioningExternalId is set. It also needs the last refreshed
            // activation status to be NEW or CHANGING, as cached from dlobj above.
            _createMTA = !_createCM
                    && serviceType == Service.ServiceType.TELEFONIA
                    && provisioningExternalId != null
                    && provisioningActivationStatus != null
                    && (provisioningActivationStatus.equals("NEW") || provisioningActivationStatus.equals("CHANGING"));
        }
        }catch(Exception e){}
    }

    /**
     * Change button shows only for an active record. Activate is hidden for an active record
     * unless it is an MTA with pending children; for example an active MTA whose line is still
     * pending keeps the button visible.
     */
    private void checkDloObjectControls(DLOObject obj){
        if(obj==null) return;
        if(buttonChange!=null){
            if(obj.isActive()){
                showView(buttonChange.getView());
            } else {
                hideView(buttonChange.getView());
            }
        }
        if(buttonActivate!=null){
            if(obj.isActive() && !isChainedActivation(obj)){
                hideView(buttonActivate.getView());
            } else {
                showView(buttonActivate.getView());
            }
        }
    }

    private boolean isChainedActivation(DLOObject obj){
        return "MTA".equals(obj.getService().getId())
                && obj.hasPendingChildren();
    }


    /**
     * IMP_CT walks CM to MTA to VONPSSEP: from a CM root the first MTA child is taken, from an MTA
     * root its father becomes the CM. Other flavors handle ENDPOINT or GPON roots, and for GPON
     * the first active ONT-ENDPOINT child becomes the endpoint.
     */
    private void mapDloObjects(DLOObject root){
        dloObjectMain = root;
        if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT){
            if("CM".equals(root.getServiceId())){
                dloObjectCM = root;
                if(root.getProvisioning() != null){
                    DLOObject dlo;
                    for(int i=0; i < root.getProvisioning().size(); i++){
                        dlo = root.getProvisioning().get(i);
                        if("MTA".equals(dlo.getServiceId())){
                            dloObjectMTA = root.getProvisioning().get(i);
                            break;
                        }
                    }
                }
            }else
            if("MTA".equals(root.getServiceId())){
                dloObjectMTA = root;
                if(root.getFather()!=null){
                    dloObjectCM = root.getFather();
                }
            }
            // Without a break, the last VONPSSEP child in the list is the one kept.
            if(dloObjectMTA!=null && dloObjectMTA.getProvisioning() != null){
                for(int i=0; i < dloObjectMTA.getProvisioning().size(); i++){
                    if("VONPSSEP".equals(dloObjectMTA.getProvisioning().get(i).getServiceId()))
                        dloObjectPSSEP = dloObjectMTA.getProvisioning().get(i);
                }
            }
        }else if ("ENDPOINT".equals(root.getServiceId())) {
            dloObjectEndPoint = root;
        } else if ("GPON".equals(root.getServiceId())) {

            dloObjectGPON = root;
            // The endpoint button appears only when the GPON record is ACTIVE and its model needs
            // an endpoint.
            if(endPointButton != null) {
                if ("ACTIVE".equals(root.getActivationStatus()) && Utils.modelNeedsEndpoint(dloObjectGPON.getInventoryModel())) {
                    showView(endPointButton.getView());
                } else {
                    hideView(endPointButton.getView());
                }
            }
            if(root.getProvisioning() != null){
                DLOObject dlo;
                for(int i=0; i < root.getProvisioning().size(); i++){
                    dlo = root.getProvisioning().get(i);
                    if("ONT-ENDPOINT".equals(dlo.getServiceId())
                            && dlo.isActive()){
                        dloObjectEndPoint = root.getProvisioning().get(i);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Writes status, serial, address and external id in that order and colours the row by status.
     */
    private void setDloObjectToValue(CompositeValue value, DLOObject dloObject, boolean showServiceId) {

        value.setComponentValue(showServiceId
                ? dloObject.getServiceId() + ": " + dloObject.getActivationStatus()
                : dloObject.getActivationStatus()
        );
        value.setComponentValue2(dloObject.getInventory().getSerial());
        value.setComponentValue3(dloObject.getInventory().getAddress());
        value.setComponentValue4(dloObject.getExternalId());
        value.setComponentColor(getColorBasedOnStatus(dloObject.getActivationStatus()));

    }

    private void showProvisioningData(CompositeValue value, DLOObject obj) {
        if(obj==null){
            value.setComponentValue("-");
            value.setComponentValue2("-");
            value.setComponentValue3("-");
            value.setComponentValue4("-");
            value.setComponentColor(getColorBasedOnStatus(null));
        } else {
            setDloObjectToValue(value, obj, true);
        }
    }

    /**
     * Prefills the activate serial from provisioning: a null field is always overwritten, an empty
     * field only with a non-empty serial, and typed text is kept.
     */
    private void applySerialDataFromProvisioning(DLOObject dlobj){
        try {
            String buttonValue = buttonActivate.getComponentValue();
            // Salvo el puerto serie si no esta cargado
            if (buttonValue == null ||
                    (buttonValue.isEmpty() && dlobj.getInventory() != null
                            && dlobj.getInventory().getSerial() != null
                            && !dlobj.getInventory().getSerial().isEmpty()))
                buttonActivate.setComponentValue(dlobj.getInventory().getSerial());
        }catch(Exception e){
            Log.e("dlo-fs", "error setting serial from provisioning", e);
        }
    }

    /**
     * The test button is disabled while the record is NEW or DELETED.
     */
    private void handleControlBasedOnProvisioningStatus(DLOObject dloObject){
        if(vReturnTest != null) {
            vReturnTest.setEnabled(!"NEW".equals(dloObject.getActivationStatus()) && !"DELETED".equals(dloObject.getActivationStatus()));
        }
    }

    /**
     * Status colours: NEW blue, CHANGING and DELETED red, ACTIVATING yellow, ACTIVE green,
     * anything else or null black.
     */
    private int getColorBasedOnStatus(String status) {
        if (status != null)
            switch (status) {
                case "NEW":
                    return getColor(R.color.blue_dark);
                case "CHANGING":
                case "DELETED":
                    return getColor(R.color.red_light2);
                case "ACTIVATING":
                    return getColor(R.color.yellow_dark);
                case "ACTIVE":
                    return getColor(R.color.green_dark);
            }
        return getColor(R.color.black);
    }

    /**
     * Measurement colours: INCORRECTO red, CORRECTO green, unknown or null yellow.
     */
    private int getColorBasedOnMeditionStatus(String status) {
        if (status != null)
            switch (status) {
                case "INCORRECTO":
                    return getColor(R.color.red_light2);
                case "CORRECTO":
                    return getColor(R.color.green_dark);
            }
        return getColor(R.color.yellow_dark);
    }


    /**
     * On any result other than "ERROR" the chosen GPON network location is saved to the order.
     */
    private void handleOkActivate(String response) {
        Log.i("dlo-fs", "handleOkActivate...");

        Response res = new Gson().fromJson(response, Response.class);

        if ("ERROR".equals(res.getResult())) {
            new DialogBuilder(this)
                    .setMessage(res.getDLOObject().getMessage())
                    .buildErrorDialog();
        } else {

            saveGponMeasures();

        }
    }

    /**
     * Builds tap and pole text from the GPON selections. Example: site "S1", shelf "SH2", port
     * "P3" gives tap "S1 | SH2 | P3"; with no splitter port the pole ends in " | -". Any exception
     * while reading the nested response leaves earlier values on the order.
     */
    private void saveGponMeasures() {

        ValidateNetworkResourceFeasibilityResponse.ResponseFAT responseFAT = gponAddress.getSpinnerValue();
        ValidateNetworkResourceFeasibilityResponse.ServingPort servingPort = gponSplitter.getSpinnerValue();
        ValidateNetworkResourceFeasibilityResponse.ServingPort shelf = gponShelf.getSpinnerValue();


        // updateWo is built before wo is modified, so the new tap and pole values are copied onto it
        // explicitly below.
        WO updateWo = WO.getUpdateWO(this, wo);

        //save fats

        if (responseFAT != null) {
            try {
                if (shelf != null) {

                    wo.setNumeroTap(
                            responseFAT.getAvailabilityDetails().getServingTerminal().getServSiteName()
                                    + " | "
                                    + responseFAT.getAvailabilityDetails().getServingTerminal().getServShelfName()
                                    + " | "
                                    + shelf.getName()
                    );
                }

                if (servingPort == null) {
                    wo.setPoste(
                            responseFAT.getAvailabilityDetails().getSplitterDetails().getDsaSiteName()
                                    + " | "
                                    + responseFAT.getAvailabilityDetails().getSplitterDetails().getSplitterName()
                                    + " | -"
                    );
                } else {
                    wo.setPoste(
                            responseFAT.getAvailabilityDetails().getSplitterDetails().getDsaSiteName()
                                    + " | "
                                    + responseFAT.getAvailabilityDetails().getSplitterDetails().getSplitterName()
                                    + " | "
                                    + servingPort.getName()
                    );
                }

            } catch (Exception e) {
            }
        }

        // The update was built before the edits, so the new tap and pole values are copied onto it
        // here.
        updateWo.setNumeroTap(wo.getNumeroTap());
        updateWo.setPoste(wo.getPoste());

        uploadWO(updateWo);
    }

    /*
     *    ValidateNetworkResourceFeasibility
     */

    private void handleOkNetwork(String response) {
        Log.i("dlo-fs", "handleOkNetwork...");


        ValidateNetworkResourceFeasibilityResponse res = new Gson().fromJson(response, ValidateNetworkResourceFeasibilityResponse.class);

        gponAddress.values(this,
                res.getValidateNetworkResourceFeasibility_response().getResponseFATList().getResponseFAT(),
                ValidateNetworkResourceFeasibilityResponse.ResponseFAT.class);
        gponAddress.onChangeListener(this::gponAddressChanged);

        // A positive return code clears the shelf, splitter and splitter name before showing the
        // error.
        if (res.getValidateNetworkResourceFeasibility_response().getErrorHandler().getReturnCode() > 0) {

            ValidateNetworkResourceFeasibilityResponse.ErrorHandler error = res.getValidateNetworkResourceFeasibility_response().getErrorHandler();

            gponAddressChanged(null);
            new DialogBuilder(this)
                    .setMessage(error.getReturnCode() + " - " + error.getReturnMessage())
                    .buildErrorDialog();

        }
    }

    /**
     * A null address empties both port lists and the splitter name; otherwise they come from that
     * address's serving terminal and splitter details.
     */
    private void gponAddressChanged(ValidateNetworkResourceFeasibilityResponse.ResponseFAT fat) {

        if (fat == null) {
            gponShelf.values(this,
                    Collections.emptyList(),
                    ValidateNetworkResourceFeasibilityResponse.ServingPort.class);
            gponSplitter.values(this,
                    Collections.emptyList(),
                    ValidateNetworkResourceFeasibilityResponse.ServingPort.class);
            gponSplitterName.setComponentValue("");
        } else {

            gponShelf.values(this,
                    fat.getAvailabilityDetails().getServingTerminal().getServingPortList().getServingPort(),
                    ValidateNetworkResourceFeasibilityResponse.ServingPort.class);
            gponSplitter.values(this,
                    fat.getAvailabilityDetails().getSplitterDetails().getServingPortList().getServingPort(),
                    ValidateNetworkResourceFeasibilityResponse.ServingPort.class);
            gponSplitterName.setComponentValue(fat.getAvailabilityDetails().getSplitterDetails().getSplitterName());
        }

    }

    /*
     *    Wi Fi
     */

    private void createWiFiButtons() {
        vChange24gWiFiSsid = new ButtonTextValue(getString(R.string.label_wo_service_change_24g_ssid),
                "",
                getString(R.string.label_wo_service_change_24g_ssid_change),
                view -> this.sendSnapshotCommand("setwifissid", 1, "wifissid=" + Uri.encode(vChange24gWiFiSsid.getValue1()) + "&radio=0"),
                R.drawable.selector_blue_button);
        vChange24gWiFiSsid.setBarcode(false);
        vChange24gWiFiSsid.setExternalLabel(true);

        vChange5gWiFiSsid = new ButtonTextValue(getString(R.string.label_wo_service_change_5g_ssid),
                "",
                getString(R.string.label_wo_service_change_5g_ssid_change),
                view -> this.sendSnapshotCommand("setwifissid", 1, "wifissid=" + Uri.encode(vChange5gWiFiSsid.getValue1()) + "&radio=1"),
                R.drawable.selector_blue_button);
        vChange5gWiFiSsid.setBarcode(false);
        vChange5gWiFiSsid.setExternalLabel(true);

        vChange24gWiFiPassword = new ButtonTextValue(getString(R.string.label_wo_service_change_24g_password),
                "",
                getString(R.string.label_wo_service_change_24g_password_change),
                view -> this.sendSnapshotCommand("setwifipassword", 1, "wifipassword=" + Uri.encode(vChange24gWiFiPassword.getValue1()) + "&radio=0"),
                R.drawable.selector_blue_button);
        vChange24gWiFiPassword.setBarcode(false);
        vChange24gWiFiPassword.setExternalLabel(true);

        vChange5gWiFiPassword = new ButtonTextValue(getString(R.string.label_wo_service_change_5g_password),
                "",
                getString(R.string.label_wo_service_change_5g_password_change),
                view -> this.sendSnapshotCommand("setwifipassword", 1, "wifipassword=" + Uri.encode(vChange5gWiFiPassword.getValue1()) + "&radio=1"),
                R.drawable.selector_blue_button);
        vChange5gWiFiPassword.setBarcode(false);
        vChange5gWiFiPassword.setExternalLabel(true);

        // Row 0 holds the security codes sent to the device, row 1 the labels shown in the combo.
        String security_values[][] = new String[][]{new String[]{"3", "7", "0"}, new String[]{"WPA-PSK (AES)", "WPA/WPA2-PSK (TKIP/AES)", "OPEN"}};

        vChange24gWiFiSecurity = new ButtonComboValue(getString(R.string.label_wo_service_change_24g_security),
                "",
                view -> this.sendSnapshotCommand("setwifisecurity", 1, "radio=0&security=" + vChange24gWiFiSecurity.getSpinnerValue()),
                R.drawable.selector_blue_button,
                security_values[0], security_values[1]);

        vChange5gWiFiSecurity = new ButtonComboValue(getString(R.string.label_wo_service_change_5g_security),
                "",
                view -> this.sendSnapshotCommand("setwifisecurity", 1, "radio=1&security=" + vChange5gWiFiSecurity.getSpinnerValue()),
                R.drawable.selector_blue_button,
                security_values[0], security_values[1]);

        // Band mode codes 1 to 4 with their labels.
        String buttonbandmode_values[][] = new String[][]{new String[]{"1", "2", "3", "4"}, new String[]{"band-2.4G", "band-5G", "concurrent", "off"}};

        vBandMode = new ButtonComboValue(getString(R.string.label_wo_service_band_mode),
                "",
                view -> this.sendSnapshotCommand("setwifibandmode", 1, "bandMode=" + vBandMode.getSpinnerValue()),
                R.drawable.selector_blue_button,
                buttonbandmode_values[0], buttonbandmode_values[1]);

        // Everything starts hidden; applyButtonLabelValuesWithObject and applyWifiValuesWithObject
        // decide what to show.
        vRouterMode.setStartHidden();
        vWiFi24g.setStartHidden();
        vWiFi5g.setStartHidden();
        vBandsteering.setStartHidden();
        vChange24gWiFiSsid.setStartHidden();
        vChange5gWiFiSsid.setStartHidden();
        vChange24gWiFiPassword.setStartHidden();
        vChange5gWiFiPassword.setStartHidden();
        vChange24gWiFiSecurity.setStartHidden();
        vChange5gWiFiSecurity.setStartHidden();
        vBandMode.setStartHidden();
    }

    /**
     * Sends a MAINTENANCE command to the provisioned address with extra query parameters and
     * routes the result to onActionOk with the given handler id.
     */
    private void sendSnapshotCommand(String command, int handlerId, String extraParameters) {
        showLoadingDialog();

        new WOActionTask(this)
                .setCommand("MAINTENANCE")
                .setMaintenanceCommand(command)
                .setAddress(provisioningActualAddress)
                .setExtraParameters(extraParameters)
                .setHandler(this, handlerId)
                .execute("");

    }

    /**
     * Builds the SSID setter; the selected radio id is appended to the encoded SSID in the
     * command.
     */
    private ButtonTextValue generateSSidButton(){

        btnSsid = new ButtonTextValue(getResources().getString(R.string.label_wo_service_ssid),
                "",
                getResources().getString(R.string.label_wo_service_set_ssid),
                view -> {

                    utilities.confirm(this,
                            R.string.msg_action_wifi_ssid_title,
                            R.string.msg_action_wifi_ssid_message,
                            R.string.msg_action_ok,
                            R.string.msg_action_cancel,
                            () -> {
                                WOActionTask task = new WOActionTask(this);
                                task.setExternalId( provisioningExternalId);
                                task.setCommand( "MAINTENANCE");
                                task.setMaintenanceCommand("setwifissid&wifissid=" + Uri.encode(btnSsid.getValue1())
                                        + "&radio=" + btnSsid.getSpinnerValue());
                                task.setAddress(provisioningActualAddress);
                                task.execute("");
                            },
                            null
                    );

                },
                R.drawable.selector_blue_button);

        btnSsid.setBarcode(false);
        // IMP_CT devices offer two radios (0 and 1); other flavors offer six radio ids.
        if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT)
            btnSsid.setComboValues(new String[]{"0", "1"}, new String[]{"2.4GHz", "WiFi 5GHz"});
        else
            btnSsid.setComboValues(new String[]{"1", "2", "3", "4", "5", "9"}, new String[]{"WiFi 1 2.4GHz", "WiFi 2 2.4GHz", "WiFi 3 2.4GHz", "WiFi 4 2.4GHz", "WiFi 5 5GHz", "WiFi 5GHz CALIX"});

        return btnSsid;
    }

	/**
	 * Checks run in order: provisioning active, serial present, serial format, then a used check
	 * against order materials or the local inventory quantity.
	 */
	private boolean validateCloseValuesWithInventory(String inventoryCode) {
		
		if (!validateAlways()) {
			return false;
		}

		if (inventoryCode == null || inventoryCode.isEmpty()) {
			utilities.info(this, R.string.msg_validate_service_title, R.string.msg_validate_service_inventory_not_set);
			return false;
		}

		if(!isInventorySerialValid(inventoryCode)){
			utilities.info(this, getString(R.string.msg_validate_service_title),
					(service != null && service.isFtthEquipment())
							? getString(R.string.msg_validate_ftth_serial, inventoryCode.length())
							: getString(R.string.msg_validate_service_inventory_lenght, inventoryCode.length()));
			return false;
		}

		if (this.inventoryToAdd == null) {
			if (this.wo.getMateriales() != null) {			
				for (Material material : this.wo.getMateriales()) {
					if (material.getSerialNumber() != null) {
						if (material.getSerialNumber().equals(inventoryCode) && material.getCantidad() > 0) {
							utilities.info(this, R.string.msg_validate_service_title, R.string.msg_validate_inventory_used);
							return false;
						}
					}
				}
			}
		} else {
			if(this.inventoryToAdd.getCantidad() <= 0){
				utilities.info(this, R.string.msg_validate_service_title, R.string.msg_validate_inventory_used);
				return false;
			}
		}

		return true;
		
	}

	/**
	 * FTTH equipment must have exactly the length FtthUtils gives for that serial; others need 10
	 * to 12 characters. All need uppercase letters and digits only: "ABC1234567" passes, "ABC123"
	 * and "abc1234567" fail.
	 */
	private boolean isInventorySerialValid(String serial) {
		Pattern pattern = Pattern.compile("^[A-Z0-9]+$");
		boolean serialLengthValid = service != null && service.isFtthEquipment() ?
				serial.length() == FtthUtils.serialRequiredLength(serial)
				:
				serial.length() >= 10
						&& serial.length() <= 12;
		return serialLengthValid && pattern.matcher(serial).matches();
	}

	/**
	 * The parameter wo is the update being built; this.wo is the live order it copies from.
	 */
	private void setTaskCloseValuesWithInventory(
			WO wo, Service service, String inventoryCode) {
				
		String username = this.getSharedPreferences("myPrefs",
				MODE_PRIVATE).getString("USERNAME", "");
				
		
		// A serial missing from local inventory becomes a new UDS record.
		if (this.inventoryToAdd == null) {
			this.inventoryToAdd = new Inventory();
			this.inventoryToAdd.setSerialNumber(inventoryCode);
			this.inventoryToAdd.setTipoUnidad("UDS");
		}
			
		Material material = instanceMaterial(this.inventoryToAdd);
		material.setTecnico(username);
		
		wo.setUsrDomain(this.wo.getUsrDomain());
		wo.setConclusion(this.wo.getConclusion());
		
		// Copies the line list and swaps in a closed clone of the line carrying the typed serial.
		wo.setDetalleLineaWorkOrder(new ArrayList<Service>(this.wo.getDetalleLineaWorkOrder()));
		if (service != null) {
			service = Utilities.clone(service);
			service.setSerialNumberMacAddress(inventoryCode);
			setServiceCloseValues(service, username);
			wo.getDetalleLineaWorkOrder().set(wo.getServiceIndex(service.getRowIdLinea()), service);
		}else{
			saveWoMeasures(wo);
		}
		
		this.materialToAdd = null;
		// inventoryToAdd is always set by this point, so the material is appended to a copied list
		// and remembered for updateInventoryUsed.
		if(this.inventoryToAdd != null){
			wo.setMateriales(new ArrayList<Material>(this.wo.getMateriales()));
			wo.getMateriales().add(material);
			this.materialToAdd = material;
		}
	
	}

	/**
	 * One unit, not a return, dated now, with a fresh id.
	 */
	private Material instanceMaterial(Inventory inventory) {
		Material material = new Material(inventory);
		material.setCantidad(1.0);
		material.setDevolucion(false);
		material.setFecha(utilities.getUnixtimemillis());
		material.generateId();
		return material;
	}

	/**
	 * Closes a clone of the line and places it in a copied line list of the update; the live line
	 * is not modified.
	 */
	private void setTaskCloseValues(WO wo, Service service) {
		String username = this.getSharedPreferences("myPrefs",
				MODE_PRIVATE).getString("USERNAME", "");
		wo.setUsrDomain(this.wo.getUsrDomain());
		wo.setConclusion(this.wo.getConclusion());
		service = Utilities.clone(service);
		setServiceCloseValues(service, username);
		wo.setDetalleLineaWorkOrder(new ArrayList<Service>(this.wo.getDetalleLineaWorkOrder()));
		wo.getDetalleLineaWorkOrder().set(wo.getServiceIndex(service.getRowIdLinea()), service);
		saveServiceMeasures(service);
	}

	/**
	 * Copies materials and lines, closes a clone of the line, and adds one returned unit when a
	 * serial was typed. In IMP_CT the description and code come from the matching return item, or
	 * fall back to "DEVOLUCION" and a fixed code.
	 */
	private boolean setTaskCloseValuesWithReturn(WO wo, Service service) {
		
		String inventoryCode = null;
		if(btnClose.getValue1() != null && !btnClose.getValue1().isEmpty())
			inventoryCode = btnClose.getValue1();
		
		ReturnInventory returnInventory = null;
		if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT)
			returnInventory =  Utils.getInventoryReturn(returnInventories, inventoryCode);
		
		String username = this.getSharedPreferences("myPrefs",
				MODE_PRIVATE).getString("USERNAME", "");
		
		if (this.wo.getMateriales() != null)
			wo.setMateriales(new ArrayList<Material>(this.wo.getMateriales()));

		wo.setDetalleLineaWorkOrder(new ArrayList<Service>(this.wo.getDetalleLineaWorkOrder()));
		if (service != null) {
			service = Utilities.clone(service);
			setServiceCloseValues(service, username);
			wo.getDetalleLineaWorkOrder().set(wo.getServiceIndex(service.getRowIdLinea()), service);
		}else{
			saveWoMeasures(wo);
		}
		
		
		if(inventoryCode != null){
		
			Material material = new Material();
			material.generateId();
			material.setSerialNumber(inventoryCode);
			material.setCantidad(1.0);
			material.setTipoUnidad("UDS");
			material.setDevolucion(true);
			material.setDescripcion( (returnInventory != null)? returnInventory.getDescripcion() : "DEVOLUCION");
			
			if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT){
				if(returnInventory != null)
					material.setCodigo(returnInventory.getCodigo());
				else
					material.setCodigo("999999999");
			}
			
			material.setTecnico(username);
			material.setFecha(utilities.getUnixtimemillis());

			wo.getMateriales().add(material);
		}
		
		return true;
		
	}

	/**
	 * Marks the line "EXITOSO" and "FINALIZADA" for the user, stamps the time and copies the
	 * widget measures into it.
	 */
	private void setServiceCloseValues(Service service, String username) {
		service.setConclusion("EXITOSO");
		service.setEstado("FINALIZADA");
		service.setTecnicoAsignado(username);
		service.setFechaFinalizacionLinea(Calendar.getInstance().getTime().getTime());
		saveServiceMeasures(service);
	}

	@Deprecated
    private void changeInventory(String inventoryserial) {

		changeInventoryFromProvisioning(inventoryserial, provisioningData);

	}

	/**
	 * An empty or null current serial is passed on as null.
	 */
	private void changeInventoryFromProvisioning(String serial, CompositeValue data) {
    	String actualSerial = data.getValue2() != null && ! data.getValue2().isEmpty() ? data.getValue2() : null;
		changeInventoryFromValues(serial, provisioningExternalId, actualSerial, false);
	}

	/**
	 * Flag rules: activateOnly activates the MTA and never the CM. Otherwise the CM is activated
	 * when _createCM holds, and the MTA only when _createCM is false and _createMTA is true.
	 */
	private void changeInventoryFromValues(String serial, String externalId, String actualSerial, boolean activateOnly) {

		showLoadingDialog();

		Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));

		WOActionTask task = new WOActionTask(this);
		task.setChangedInventory(actualSerial);
		task.setAddress(serial);
		task.setExternalId(externalId);
		task.setActivateCM(! activateOnly && _createCM);
		task.setActivateMTA(activateOnly || (!_createCM && _createMTA));
		task.setInventory(null);
		task.setCommand("CHANGE");

		task.execute("");

	}

	/**
	 * GPON goes through the network-selection path; every other type sends a plain activation.
	 */
	private void activate(String serial, String externalId, String nextExternalId) {
		if (serviceType == Service.ServiceType.GPON) {
			activateGpon(serial, externalId);
		} else {
			sendActivate(serial, externalId, nextExternalId);
		}
	}

	/**
	 * Only IMP_AMPLIA attaches inventory data, taken from local stock or created as a UDS record;
	 * other flavors send none.
	 */
	private void sendActivate(String serial, String externalId, String nextExternalId) {

		Inventory inventory = null;
		if(com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA){
			inventory = DataSource.getInventory(this, serial);
			if(inventory == null){
				inventory = new Inventory();
				inventory.setSerialNumber(serial);
				inventory.setTipoUnidad("UDS");
			}
		}

		WOActionTask task = new WOActionTask(this);
		task.setInventory(inventory);
		task.setExternalId(externalId);
		task.setNextExternalId(nextExternalId);
		task.setAddress(serial);
		task.setActivateCM(_createCM);
		task.setActivateMTA(!_createCM && _createMTA);
		task.setCommand("ACTIVATE");
		task.execute("");

		activateProgress(true);
	}

	/**
	 * An empty serial is accepted only while the record is ACTIVATING, in which case the
	 * provisioned address is reused and shown in the field.
	 */
	private void activateGpon(String serial, String externalId) {

		if (serial == null || serial.isEmpty()) {
			if(!"ACTIVATING".equals(provisioningActivationStatus)) {
				DialogBuilder builder = new DialogBuilder(this);
				builder.setMessage(getString(R.string.msg_noserial_text))
						.buildErrorDialog();
				return;
			} else {
				serial = provisioningActualAddress;
				buttonActivate.setComponentValue(serial);
			}
		}

		// New records whose serial has the checked prefix need the network selection and an
		// extended activation; everything else goes through sendActivate.
		if((provisioningActivationStatus == null || "NEW".equals(provisioningActivationStatus))
				&& isCalix(serial)) {

			showCalixPanel();

			ResponseFAT fat = gponAddress.getSpinnerValue();
			ServingPort splitter = gponSplitter.getSpinnerValue();
			ServingPort shelf = gponShelf.getSpinnerValue();
			String networkSite = gponNetworkSite.getSpinnerValue();
			// Network site "75" needs no address or shelf selection
			if(("".equals(networkSite) || fat == null || shelf == null) && !"75".equals(networkSite)) {
				DialogBuilder builder = new DialogBuilder(this);
				builder.setMessage(getString(R.string.gpon_error_shelf_splitter_not_set)).buildErrorDialog();
			} else {
				ExtendedActivation ext = prepareGponExt(serial, externalId, fat, splitter, shelf, networkSite);
				sendGPonActivate(ext);
			}

		} else {

			sendActivate(serial, externalId, null);

		}

	}

	/**
	 * Ignored while a loading dialog is open; posts to DLO/extAct and the answer returns as
	 * FS_ACTION_ACTIVATE to handleOkActivate.
	 */
	private void sendGPonActivate(ExtendedActivation ext) {
		if (loadingDialog != null)
			return;

        showLoadingDialog();

		Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_ACTIVATE, "DLO/extAct", "text/plain", "application/json"),
				new ExtendedActivation[]{ext});
	}

	/**
	 * Always emits the same 13 parameters in the same order (site, eight address values, two shelf
	 * values, two splitter values); missing selections become empty strings.
	 */
	private ExtendedActivation prepareGponExt(String serial, String externalId,
											  ResponseFAT fat, ServingPort splitter, ServingPort shelf, String networkSite) {

		ExtendedActivation ext = new ExtendedActivation();
		ext.setParams(new ArrayList<ExtendedActivationParam>());
		ext.setExternalId(externalId);
		ext.setSerial(serial);

		if (networkSite != null) {
			ext.getParams().add(new ExtendedActivationParam("networkSite", networkSite));
		} else {
			ext.getParams().add(new ExtendedActivationParam("networkSite", ""));
		}

		if (fat == null) {
			ext.getParams().add(new ExtendedActivationParam("svcLocName", ""));
			ext.getParams().add(new ExtendedActivationParam("accessTechnology", ""));
			ext.getParams().add(new ExtendedActivationParam("fatSiteName", ""));
			ext.getParams().add(new ExtendedActivationParam("fatShelfName", ""));
			ext.getParams().add(new ExtendedActivationParam("dsaSiteName", ""));
			ext.getParams().add(new ExtendedActivationParam("splitterName", ""));
			ext.getParams().add(new ExtendedActivationParam("servShelfName", ""));
			ext.getParams().add(new ExtendedActivationParam("siteName", ""));
		} else {
			ext.getParams().add(new ExtendedActivationParam("svcLocName", fat.getSvcLocName()));
			ext.getParams().add(new ExtendedActivationParam("accessTechnology", fat.getTechnologyDetails().getAccessTechnology()));
			ext.getParams().add(new ExtendedActivationParam("fatSiteName", fat.getFatSiteName()));
			ext.getParams().add(new ExtendedActivationParam("fatShelfName", fat.getFatShelfName()));

			String dsaSiteName = fat.getAvailabilityDetails().getSplitterDetails().getDsaSiteName();
			ext.getParams().add(new ExtendedActivationParam("dsaSiteName", dsaSiteName == null ? "" : dsaSiteName));

			String splitterName = fat.getAvailabilityDetails().getSplitterDetails().getSplitterName();
			ext.getParams().add(new ExtendedActivationParam("splitterName", splitterName == null ? "" : splitterName));

			ext.getParams().add(new ExtendedActivationParam("servShelfName", fat.getAvailabilityDetails().getServingTerminal().getServShelfName()));
			ext.getParams().add(new ExtendedActivationParam("siteName", fat.getAvailabilityDetails().getServingTerminal().getServSiteName()));
		}

		if (shelf == null) {
			ext.getParams().add(new ExtendedActivationParam("servingTerminalPortName", ""));
			ext.getParams().add(new ExtendedActivationParam("servingTerminalPortSlot", ""));
		} else {
			ext.getParams().add(new ExtendedActivationParam("servingTerminalPortName", shelf.getName()));
			ext.getParams().add(new ExtendedActivationParam("servingTerminalPortSlot", shelf.getSlot()));
		}

		if (splitter == null) {
			ext.getParams().add(new ExtendedActivationParam("splitterDetailPortName", ""));
			ext.getParams().add(new ExtendedActivationParam("splitterDetailPortSlot", ""));
		} else {
			ext.getParams().add(new ExtendedActivationParam("splitterDetailPortName", splitter.getName()));
			ext.getParams().add(new ExtendedActivationParam("splitterDetailPortSlot", splitter.getSlot()));
		}

		return ext;


	}

	/**
	 * Only sets visibility, without the layout params that showView also resets.
	 */
	private void showCalixPanel() {
		for (TextValue v : gPonControllers) {
			v.getView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Case-insensitive prefix check, so "cxnk00ab" and "CXNK00AB" both match.
	 */
	private boolean isCalix(String serial) {
		return serial.toUpperCase().startsWith("CXNK");
	}

	/**
	 * Sends querysnapshot with handler 2, so the result reaches refreshSnapshotData with this task
	 * and checkActionNextTask can read the requested follow-up action.
	 */
	private void sendInventorySnapshot(String serial, String externalId, String activateAction, String activateExtId, String activateNextExtId) {

		showLoadingDialog();

		// When the serial equals the provisioned one, no CM or MTA activation is requested.
		boolean withoutActivate = provisioningActualSerial != null && provisioningActualSerial.equals(serial);

		Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));

		new WOActionTask(this)
			.setCommand("MAINTENANCE")
			.setAddress(serial)
			.setExternalId(externalId)
			.setActivateCM(!withoutActivate && _createCM)
			.setActivateMTA(!withoutActivate && !_createCM && _createMTA)
			.setMaintenanceCommand("querysnapshot")
			.setActivateAction(activateAction)
				.setActivateExtId(activateExtId)
				.setActivateNextExtId(activateNextExtId)
			.setHandler(this, 2)
			.execute("");
	}

	/**
	 * Plain snapshot of a serial with no external id or follow-up; used after generic and WiFi
	 * commands.
	 */
	private void sendInventorySnapshot(String serial) {

		showLoadingDialog();

		new WOActionTask(this)
				.setCommand("MAINTENANCE")
				.setAddress(serial)
				.setMaintenanceCommand("querysnapshot")
				.setHandler(this, 2)
				.execute("");
	}

	/**
	 * Validation order: provisioning active, per-type required fields, then decimal limits on each
	 * present field, the error code, type-specific ranges and FTTH fields. The first failure shows
	 * its message and stops.
	 */
	protected boolean validateMeassures() {

		if (!validateAlways() )
			return false;

		if (serviceType == Service.ServiceType.TVDIGITAL) {
			// Digital TV needs both parts of the out-of-band and upstream readings and an error
			// code.
			if (vStbOob.isEmpty() || vStbOob.isEmpty2() || vStbUs.isEmpty() || vStbUs.isEmpty2() || vStbErrorCode.isEmpty()) {
				utilities.info(this, R.string.msg_validate_service_title,
		                R.string.msg_validate_service_digital);
				return false;
			}
		} else if (serviceType == Service.ServiceType.TUCAN) {
			if (vSerialNumberMacAddress.isEmpty() || vfrecuencia1.isEmpty() ||
					vsignalQualityFrequency1.isEmpty() || vpowerLevelFrequency2.isEmpty() ||
					vsignalQualityFrequency2.isEmpty() || vpowerLevelFrequency3.isEmpty() ||
					vsignalQualityFrequency3.isEmpty()) {
				utilities.info(this, R.string.msg_validate_service_title,
		                R.string.msg_validate_service_tucan);
				return false;
			}
		} else if (serviceType == Service.ServiceType.TELEFONIA || serviceType == Service.ServiceType.INTERNET) {
			// Internet and telephony need the node text only when that field exists.
			if ((vInterfaceUpstreamDescription != null) && vInterfaceUpstreamDescription.isEmpty()) {
				utilities.info(this, R.string.msg_validate_address_title,
			                R.string.msg_validate_service_internet);
				return false;
			}
		}
		// Each reading is checked by utilities.validateDecimal with the digit limits shown.
		if (vCanal3 != null) {
			if (!utilities.validateDecimal(vCanal3.getValue1(), 2, 1) || !utilities.validateDecimal(vCanal3.getValue2(), 2, 1 )) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_ch3);
				return false;
			}
		}
		if (vCanal117 != null) {
			if (!utilities.validateDecimal(vCanal117.getValue1(), 2, 1) || !utilities.validateDecimal(vCanal117.getValue2(), 2, 1 )) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_ch117);
				return false;
			}
		}
		if (vStbOob != null) {
			if (!utilities.validateDecimal(vStbOob.getValue2(), 2, 1 )) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_oobs);
				return false;
			}
			if (!utilities.validateDecimal(vStbOob.getValue1(), 3, 2) ) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_oobf);
				return false;
			}
		}
		if (vStbUs != null) {
			if (!utilities.validateDecimal(vStbUs.getValue2(), 3, 0)) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_uss);
				return false;
			}
			if (!utilities.validateDecimal(vStbUs.getValue1(), 4, 3) ) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_usf);
				return false;
			}
		}
		// Error code must have exactly four characters; "E12" fails.
		if (vStbErrorCode != null)
			if (vStbErrorCode.isEmpty() || vStbErrorCode.getValue1().length() != 4) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_error_code);
				return false;
			}

		if (serviceType == Service.ServiceType.INALAMBRICO) {
			// Nothing
		} else if (serviceType == Service.ServiceType.TUCAN) {
				if (this.vSerialNumberMacAddress != null) {
					// TUCAN card numbers must be 12 to 16 characters long.
					if (this.vSerialNumberMacAddress.isEmpty() || vSerialNumberMacAddress.getValue1().length() < 12 ||
							vSerialNumberMacAddress.getValue1().length() > 16) {
						utilities.info(this, R.string.msg_validate_address_title,
				                R.string.msg_validate_service_car);
						return false;
					}
				}
				if (this.vfrecuencia1 != null)
					if (!utilities.validateDecimal(vfrecuencia1.getValue1(), 3, 0)) {
						utilities.info(this, R.string.msg_validate_address_title,
				                R.string.msg_validate_service_power);
						return false;
					}
				if (this.vsignalQualityFrequency1 != null)
					if (!utilities.validateDecimal(vsignalQualityFrequency1.getValue1(), 2, 0)) {
						utilities.info(this, R.string.msg_validate_address_title,
				                R.string.msg_validate_service_quality);
						return false;
					}
				if (this.vpowerLevelFrequency2 != null)
					if (!utilities.validateDecimal(vpowerLevelFrequency2.getValue1(), 3, 0)) {
						utilities.info(this, R.string.msg_validate_address_title,
				                R.string.msg_validate_service_power);
						return false;
					}
				if (this.vsignalQualityFrequency2 != null)
					if (!utilities.validateDecimal(vsignalQualityFrequency2.getValue1(), 2, 0)) {
						utilities.info(this, R.string.msg_validate_address_title,
				                R.string.msg_validate_service_quality);
						return false;
					}
				if (this.vpowerLevelFrequency3 != null)
					if (!utilities.validateDecimal(vpowerLevelFrequency3.getValue1(), 3, 0)) {
						utilities.info(this, R.string.msg_validate_address_title,
				                R.string.msg_validate_service_power);
						return false;
					}
				if (this.vsignalQualityFrequency3 != null)
					if (!utilities.validateDecimal(vsignalQualityFrequency3.getValue1(), 2, 0)) {
						utilities.info(this, R.string.msg_validate_address_title,
				                R.string.msg_validate_service_quality);
						return false;
					}
    	} else if (serviceType == Service.ServiceType.GPON) {
            // A device whose address has the checked prefix needs the connect URL from a snapshot.
            if (provisioningActualAddress != null && isCalix(provisioningActualAddress)
                && (gponCalixUrl.getValue1() == null || gponCalixUrl.isEmpty())
                && !Utils.modelNeedsEndpoint(provisioningActualModel) // models that need an endpoint skip the Calix URL check
        	) {
                utilities.info(this, R.string.msg_validate_address_title, R.string.msg_validate_gpon_snapshot_calix);
                return false;
            }
            // Models that need an endpoint cannot close until an active endpoint exists.
            if (dloObjectGPON != null && Utils.modelNeedsEndpoint(dloObjectGPON.getInventoryModel()) && (dloObjectEndPoint == null || !dloObjectEndPoint.isActive())) {
            	utilities.info(this, R.string.msg_validate_address_title, R.string.msg_validate_gpon_endpoint_needed);
	            return false;
            }
    	}

		// FTTH meter and splice box are both required; the fields exist only when the IMP_CT
		// drawing created them.
		if (this.service != null && this.service.isJasecFTTH()) {
			if (this.ftthInternetNumeroMedidor.getValue1() == null || this.ftthInternetNumeroMedidor.getValue1().isEmpty()) {
				utilities.info(this, R.string.msg_validate_address_title, R.string.msg_validate_ftth_meditor);
				return false;
			}

			if (this.vCajaEmpalme.getValue1() == null || this.vCajaEmpalme.getValue1().isEmpty()) {
				utilities.info(this, R.string.msg_validate_address_title, R.string.msg_validate_ftth_empalme);
				return false;
			}
		}

		return true;
	}

	/**
	 * Only IMP_CT with provisioning already loaded: for activation, install, product change and
	 * move orders the root record must be ACTIVE. Example: "INSTALACION" with the root ACTIVATING
	 * is blocked; with no refresh yet everything passes.
	 */
	private boolean validateAlways()
	{
		if( com.jalvevan.fieldservice.flavors.Constants.IMP_CT )
			if( dloObjectMain != null )
				if (("ACTIVACION".equals(wo.getTipoOrden()) ||
						"INSTALACION".equals(wo.getTipoOrden()) ||
						"CAMBIO PRODUCTO".equals(wo.getTipoOrden()) ||
						"TRASLADO EXTERNO".equals(wo.getTipoOrden()) ||
						"TRASLADO INTERNO".equals(wo.getTipoOrden())) &&
						!"ACTIVE".equals(dloObjectMain.getActivationStatus()) ) {
					new DialogBuilder(this).setMessage(getString(R.string.msg_validate_provisioning_not_active)).buildErrorDialog();
					return false;
				}

		return true;
	}

	/**
	 * Service lines store measures on the line; repairs and old orders on the order.
	 */
	private void saveMeasures() {
		if( service != null )
			saveServiceMeasures(service);
		else
			saveWoMeasures(wo);
	}

	/**
	 * Copies widget values into the order for the current type; each branch reads only the widgets
	 * drawn for that type.
	 */
	private void saveWoMeasures(WO wo) {
		if (serviceType == Service.ServiceType.INTERNET) {
			wo.setCanal3Tap(vCanal3.getValue1());
			wo.setCanal3Cpe(vCanal3.getValue2());
			wo.setCanal117Tap(vCanal117.getValue1());
			wo.setCanal117Cpe(vCanal117.getValue2());
			wo.setCMTS(vCMTS.getValue1());
			wo.setInterfaceDownstream(vCMTS.getValue2());
			wo.setInterfaceUpstreamDescription(vInterfaceUpstreamDescription.getValue1());
			wo.setPowerLevelDownstreamReferencia(vPotenciaDownstream.getValue1());
			wo.setPowerLevelDownstreamActual(vPotenciaDownstream.getValue2());
			wo.setPowerLevelUpstreamReferencia(vPowerLevel.getValue1());
			wo.setPowerLevelUpstreamActual(vPowerLevel.getValue2());
			wo.setSignalToNoiceDownstreamReferencia(vSignalToNoiceDownstream.getValue1());
			wo.setSignalToNoiceDownstreamActual(vSignalToNoiceDownstream.getValue2());
		} else if (serviceType == Service.ServiceType.TVDIGITAL) {
			wo.setCanal3Tap(vCanal3.getValue1());
			wo.setCanal3Cpe(vCanal3.getValue2());
			wo.setCanal117Tap(vCanal117.getValue1());
			wo.setCanal117Cpe(vCanal117.getValue2());
			wo.setOutOfBandStatusFrecuencia(vStbOob.getValue1());
			wo.setOutOfBandStatusSNR(vStbOob.getValue2());
			wo.setStbUsFreq(vStbUs.getValue1());
			wo.setStbUsPowerLevel(vStbUs.getValue2());
			wo.setErrorCodeCpe(vStbErrorCode.getValue1());
			wo.setInterfaceUpstreamDescription(vInterfaceUpstreamDescription.getValue1());
		} else if (serviceType == Service.ServiceType.TVANALOGICO) {
			wo.setCanal3Tap(vCanal3.getValue1());
			wo.setCanal3Cpe(vCanal3.getValue2());
			wo.setCanal60Tap(vCanal60.getValue1());
			wo.setCanal60Cpe(vCanal60.getValue2());
			wo.setInterfaceUpstreamDescription(vInterfaceUpstreamDescription.getValue1());
		} else if (serviceType == Service.ServiceType.TUCAN) {
			wo.setSmartCardTucan(vSerialNumberMacAddress.getValue1());
			wo.setPowerLevelFrequency1(vfrecuencia1.getValue1());
			wo.setSignalQualityFrequency1(vsignalQualityFrequency1.getValue1());
			wo.setPowerLevelFrequency2(vpowerLevelFrequency2.getValue1());
			wo.setSignalQualityFrequency2(vsignalQualityFrequency2.getValue1());
			wo.setPowerLevelFrequency3(vpowerLevelFrequency3.getValue1());
			wo.setSignalQualityFrequency3(vsignalQualityFrequency3.getValue1());
		} else if (serviceType == Service.ServiceType.INALAMBRICO) {
			wo.setFrecuencia1(vfrecuencia1.getValue1());
			wo.setPowerLevelFrequency1(vpowerLevelFrequency1.getValue1());
			wo.setSignalQualityFrequency1(vsignalQualityFrequency1.getValue1());

			wo.setFrecuencia2(vfrecuencia2.getValue1());
			wo.setPowerLevelFrequency2(vpowerLevelFrequency2.getValue1());
			wo.setSignalQualityFrequency2(vsignalQualityFrequency2.getValue1());

			wo.setFrecuencia3(vfrecuencia3.getValue1());
			wo.setPowerLevelFrequency3(vpowerLevelFrequency3.getValue1());
			wo.setSignalQualityFrequency3(vsignalQualityFrequency3.getValue1());
		} else if (serviceType == Service.ServiceType.GPON) {
			wo.setCMTS(vOLT.getValue1());
			wo.setPowerLevelDownstreamActual(vONTRX.getValue1());
			wo.setPowerLevelUpstreamActual(vONTTX.getValue1());
			wo.setSignalToNoiceDownstreamActual(vOLTRX.getValue1());
		}
	}

	/**
	 * Copies widget values into the line; telephony omits the downstream interface, and wireless
	 * also stores the provisioned serial.
	 */
	private void saveServiceMeasures(Service service) {
		if (serviceType == Service.ServiceType.INTERNET) {
				service.setCanal3Tap(vCanal3.getValue1());
				service.setCanal3Cpe(vCanal3.getValue2());
				service.setCanal117Tap(vCanal117.getValue1());
				service.setCanal117Cpe(vCanal117.getValue2());
				service.setCmts(vCMTS.getValue1());
				service.setInterfaceDownstream(vCMTS.getValue2());
				service.setInterfaceUpstreamDescription(vInterfaceUpstreamDescription.getValue1());
				service.setPowerLevelDownstreamReferencia(vPotenciaDownstream.getValue1());
				service.setPowerLevelDownstreamActual(vPotenciaDownstream.getValue2());
				service.setPowerLevelUpstreamReferencia(vPowerLevel.getValue1());
				service.setPowerLevelUpstreamActual(vPowerLevel.getValue2());
				service.setSignalToNoiceDownstreamReferencia(vSignalToNoiceDownstream.getValue1());
				service.setSignaToNoiceDownstreamActual(vSignalToNoiceDownstream.getValue2());
		} else if (serviceType == Service.ServiceType.TELEFONIA) {
				service.setCanal3Tap(vCanal3.getValue1());
				service.setCanal3Cpe(vCanal3.getValue2());
				service.setCanal117Tap(vCanal117.getValue1());
				service.setCanal117Cpe(vCanal117.getValue2());
				service.setCmts(vCMTS.getValue1());
				service.setInterfaceUpstreamDescription(vInterfaceUpstreamDescription.getValue1());
				service.setPowerLevelDownstreamReferencia(vPotenciaDownstream.getValue1());
				service.setPowerLevelDownstreamActual(vPotenciaDownstream.getValue2());
				service.setPowerLevelUpstreamReferencia(vPowerLevel.getValue1());
				service.setPowerLevelUpstreamActual(vPowerLevel.getValue2());
				service.setSignalToNoiceDownstreamReferencia(vSignalToNoiceDownstream.getValue1());
				service.setSignaToNoiceDownstreamActual(vSignalToNoiceDownstream.getValue2());
		} else if (serviceType == Service.ServiceType.TVDIGITAL) {
				service.setCanal3Tap(vCanal3.getValue1());
				service.setCanal3Cpe(vCanal3.getValue2());
				service.setCanal117Tap(vCanal117.getValue1());
				service.setCanal117Cpe(vCanal117.getValue2());
				service.setOutOfBandStatusFrecuencia(vStbOob.getValue1());
				service.setOutOfBandStatusSNR(vStbOob.getValue2());
				service.setStbUsFreq(vStbUs.getValue1());
				service.setStbUsPowerLevel(vStbUs.getValue2());
				service.setErrorCodeCpe(vStbErrorCode.getValue1());
				service.setInterfaceUpstreamDescription(vInterfaceUpstreamDescription.getValue1());
		} else if (serviceType == Service.ServiceType.TVANALOGICO) {
			service.setCanal3Tap(vCanal3.getValue1());
			service.setCanal3Cpe(vCanal3.getValue2());
			service.setCanal60Tap(vCanal60.getValue1());
			service.setCanal60Cpe(vCanal60.getValue2());
			service.setInterfaceUpstreamDescription(vInterfaceUpstreamDescription.getValue1());
		} else if (serviceType == Service.ServiceType.TUCAN) {
			service.setSmartCardTucan(vSerialNumberMacAddress.getValue1());
			service.setPowerLevelFrequency1(vfrecuencia1.getValue1());
			service.setSignalQualityFrequency1(vsignalQualityFrequency1.getValue1());
			service.setPowerLevelFrequency2(vpowerLevelFrequency2.getValue1());
			service.setSignalQualityFrequency2(vsignalQualityFrequency2.getValue1());
			service.setPowerLevelFrequency3(vpowerLevelFrequency3.getValue1());
			service.setSignalQualityFrequency3(vsignalQualityFrequency3.getValue1());
		} else if (serviceType == Service.ServiceType.INALAMBRICO) {
				service.setSerialNumberMacAddress(provisioningActualSerial);
				service.setFrecuencia1(vfrecuencia1.getValue1());
				service.setPowerLevelFrequency1(vpowerLevelFrequency1.getValue1());
				service.setSignalQualityFrequency1(vsignalQualityFrequency1.getValue1());

				service.setFrecuencia2(vfrecuencia2.getValue1());
				service.setPowerLevelFrequency2(vpowerLevelFrequency2.getValue1());
				service.setSignalQualityFrequency2(vsignalQualityFrequency2.getValue1());

				service.setFrecuencia3(vfrecuencia3.getValue1());
				service.setPowerLevelFrequency3(vpowerLevelFrequency3.getValue1());
				service.setSignalQualityFrequency3(vsignalQualityFrequency3.getValue1());
		} else if (serviceType == Service.ServiceType.GPON) {
			service.setCmts(vOLT.getValue1());
			service.setPowerLevelDownstreamActual(vONTRX.getValue1());
			service.setPowerLevelUpstreamActual(vONTTX.getValue1());
			service.setSignaToNoiceDownstreamActual(vOLTRX.getValue1());
		}

		// Each dynamic widget is written to the data entry with the same label.
		if(service.getDdata() != null)
		{
			for( TextValue vdata : dvalues )
				service.getDdataByLabel(vdata.getLabel1()).setFieldValue(vdata.getValue1());
		}

		// FTTH fields are copied only when they were drawn.
		if( ftthInternetNumeroMedidor != null ) {
			service.setNumeroMedidor(ftthInternetNumeroMedidor.getValue1());
			service.setCajaEmpalme(vCajaEmpalme.getValue1());
		}
	}

	@Override
	protected void refreshWO() {
		// Reloads the order, then attaches the provisioning records of its account from local
		// storage.
		super.refreshWO();

		if (wo != null) {
			wo.setProvisioning(DataSource.getWOProvisionings(this, wo.getExternalIdAccount()));
		}
	}

	/**
	 * Reports the ERROR attribute, then in IMP_AMPLIA the SNAPSHOT_ERROR advice, and stops on
	 * either. Internet and telephony cache and apply the data and may chain the follow-up action;
	 * GPON fills its optical fields; other types ignore the data.
	 */
	public void refreshSnapshotData(WOActionTask tk, DLOObject snapshotData) {
		logSnapshotData(snapshotData);
		String errorTest = snapshotData.getGenericAttribute("ERROR");
		String advice = snapshotData.getGenericAttribute("SNAPSHOT_ERROR");

		// forceCMSnapshopSkip returns false, so an ERROR attribute always stops processing.
		boolean forceSnapshotSkipIfCarService = forceCMSnapshopSkip();

		if (errorTest != null && !forceSnapshotSkipIfCarService) {
			utilities.info(this,
					getResources().getString(R.string.msg_action_error_title),
					getResources().getString(R.string.msg_action_error_message) +
							"(QUERYSNAPSHOT)\n"+errorTest);

			return;
		}

		if(com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA && advice != null){
			utilities.info(this,
					getResources().getString(R.string.msg_action_error_title),
					getResources().getString(R.string.msg_action_error_message) +
							"(QUERYSNAPSHOT)\n"+ getLocalizedMessageIfPossible(advice));
			return;
		}

		if ((serviceType == Service.ServiceType.INTERNET) || (serviceType == Service.ServiceType.TELEFONIA)) {
			this.snapshotData = snapshotData;
			refreshInternetSnapshotData(snapshotData);
			if (tk != null)
				checkActionNextTask(tk);
		} else if( serviceType == Service.ServiceType.GPON ) {
			gponCalixUrl.setComponentValue(snapshotData.getGenericAttribute("Connect url"));
			vOLT.setComponentValue(snapshotData.getGenericAttribute("OLT"));
			vONTRX.setComponentValue(snapshotData.getGenericAttribute("ONT_RX_SIG"));
			vONTTX.setComponentValue(snapshotData.getGenericAttribute("ONT_TX_SIG"));
			vOLTRX.setComponentValue(snapshotData.getGenericAttribute("OLT_RX_SIG"));
		}
	}

    /**
     * Known advice codes are replaced by a localized text; unknown ones are shown as received.
     */
    private String getLocalizedMessageIfPossible(String message) {
        if ("ONT_NOT_IN_ACS".equals(message)) {
            message = getString(R.string.snapshot_error_ont_not_in_acs);
        }
        return message;
    }

    /**
     * Logs every generic attribute, one per line.
     */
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
     * ACTIVATE proceeds only when checkLevels passes; CHANGE also needs the target saved in
     * changeDloObject. The address is the serial the snapshot was taken for.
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
     * Collects every failing OFDM channel and signal level into one message before showing it.
     * Example: PTx ending in "Incorrecto" adds a PTx line and blocks the action.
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
     * Updates CMTS and interface data, the node text, the three actual levels and the model, then
     * the router buttons, WiFi controls and OFDM panels.
     */
    private void refreshInternetSnapshotData(DLOObject dloObject) {
        if (vCMTS != null) {
            vCMTS.setComponentValue(dloObject.getGenericAttribute("CMTS"));
            vCMTS.setComponentValue2(dloObject.getGenericAttribute("InterfaceDownstream"));
            vCMTS.setComponentValue4(dloObject.getGenericAttribute("InterfaceDownstreamDescription"));
        }
        if (vInterfaceUpstreamDescription != null) {
            // Takes the first non-empty of four attribute names; for example only
            // "InterfaceUpstreams[0]" set means that value is used.
            String description = getAttributeValues(dloObject, "InterfaceUpstreamDescription", "InterfaceUpstreams", "InterfaceUpstreamDescription[0]", "InterfaceUpstreams[0]");
            vInterfaceUpstreamDescription.setComponentValue(description);
            vPotenciaDownstream.setComponentValue2(dloObject.getGenericAttribute("PRx"));
            vPowerLevel.setComponentValue2(dloObject.getGenericAttribute("PTx"));
            vSignalToNoiceDownstream.setComponentValue2(dloObject.getGenericAttribute("SNR"));
            String model = dloObject.getGenericAttribute("Model");
            if (vModel != null) {
                if (model == null) {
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
     * Returns null when none of the attributes is present and non-empty.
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
     * A non-empty 2.4G SSID means the device has WiFi; then SSID, security and password controls
     * are shown and filled.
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
            // Band mode is visible only for models containing the checked substring, but its value
            // is set whenever the control exists.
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
            // Band mode is hidden again only for those same models.
            if (vBandMode != null && modelHasBandMode(model)) {
                hideView(vBandMode.getView());
            }
        }
    }

    /**
     * Clears the old readings, then reads the three OFDM slots; each is kept by its own index, so
     * slot 0 with index 73 fills ofdm73, and other indexes are dropped.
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
     * Fills the panel with frequency, MER and power and colours each value by its "Correcto" or
     * "Incorrecto" suffix.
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

    /**
     * A null object passes null values, which hides each button.
     */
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
     * A value without the "action/" prefix disables and hides the control. Otherwise
     * "action/<command>/<label>/<text>" gives the command, the label suffix and the button text.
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
                final String maintenanceCommand = values[1];
                String buttonText;

                // Bandsteering uses a localized button text and asks for confirmation before
                // running.
                if ("bandsteering_on".equals(maintenanceCommand)) {
                    buttonText = getString(R.string.label_wo_bandsteering_on);
                } else {
                    buttonText = values[3];
                }

                // Example: "ROUTER. Switch" becomes "ROUTER.\nSwitch" so the button shows two
                // lines.
                if (buttonText != null && (buttonText.contains("BRIDGE. ") || buttonText.contains("ROUTER. ") )) {
                    buttonText = buttonText.replace("BRIDGE. ", "BRIDGE.\n") ;
                    buttonText = buttonText.replace("ROUTER. ", "ROUTER.\n") ;
                }

                comp.setComponentValue(label + values[2]);
                Button button = comp.setButtonValue(buttonText);
                button.setEnabled(true);
                button.setOnClickListener(v -> {
                    Runnable action = () -> {
                        showLoadingDialog();
                        // Runs genericCommand with handler 1, so a success triggers a new
                        // snapshot.
                        new WOActionTask(this)
                                .setCommand("genericCommand")
                                .setMaintenanceCommand(maintenanceCommand)
                                .setAddress(provisioningActualAddress)
                                .setHandler(WOServiceActivity.this, 1)
                                .execute("");
                    };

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
     * LinearLayout.
     */
    private void hideView(View view) {
        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Restores wrap-content height as well as visibility, undoing hideView.
     */
    private void showView(View view) {
        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the node returned by the get-node task into the node field.
     */
    public void refreshNode(NodeData node) {
        if (vInterfaceUpstreamDescription != null) {
            vInterfaceUpstreamDescription.setComponentValue(node.getNode());
        }
    }

    /**
     * Skips serials that are empty or already listed on the order. Adds the device as one unit;
     * with a MAC it also records the MAC as a returned unit and, in repair mode, in the SN field,
     * then uploads materials.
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
            // Only items carrying an inventory code come from local stock.
            if (inventory.getCodigo() != null && !inventory.getCodigo().isEmpty()) {
                DataSource.updateInventory(WOServiceActivity.this, newMaterial, false);
            }
            newMaterial.setCantidad(1.0);
            newMaterial.setDevolucion(false);
            // IMP_CT materials added here carry a fixed code.
            if (com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {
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
        if (addMacAddressAsSerial) {
            toUpload.setNumeroSerieMacAddress(wo.getNumeroSerieMacAddress());
        }
        toUpload.copyMateriales(wo);
        uploadWO(toUpload);
    }

    /**
     * Only repair screens have the SN field; other screens ignore the MAC.
     */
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
        // After an update, provisioning is reloaded so the rows show the new state.
        refreshProvisioning();
    }

    @Override
    public void onWoUpdateOkResponse(int subtaskId, WO woUpdate, WO response) {
        hideLoadingScreen();
        // Local stock is adjusted only after the server accepted the close with inventory.
        if (subtaskId == ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY) {
            updateInventoryUsed();
        }
        if (subtaskId != ACTION_JUST_UPDATE) {
            finish();
        }
    }

    /**
     * Adjusts local stock for the closed device when it has an inventory code; errors are logged
     * and ignored.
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

    public void postMaintenance(String maintenanceCommand) {
        // Marks the line's integration state after a password change and uploads the line list
        // with the measures.
        if (maintenanceCommand != null && maintenanceCommand.equals("wifipassword") && service != null) {
            WO toUpload = WO.getUpdateWO(this, wo);
            service.setEstadoIntegracion("wifipassword");
            toUpload.setDetalleLineaWorkOrder(wo.getDetalleLineaWorkOrder());
            toUpload.copyMeasuresFromWo(serviceType, wo);
            uploadWO(toUpload);
        }
    }

    @Override
    public void onActionOk(WOActionTask task, int subtaskId, Response response) {
        hideLoadingScreen();
        // Subtask 1 (generic and WiFi commands) queries a new snapshot of the current serial;
        // subtask 2 applies snapshot data. Other ids only close the loading screen.
        if (subtaskId == 1) {
            sendInventorySnapshot(provisioningActualSerial);
        } else if (subtaskId == 2) {
            refreshSnapshotData(task, response.getDLOObject());
        }
    }

    @Override
    public void onActionError(int subtaskId, String error) {
        hideLoadingScreen();
        // Shows the error text under a generic action-failed message.
        utilities.info(this, getString(R.string.msg_action_error_title), getString(R.string.msg_action_error_message) + "\n" + error);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // IMP_CT equipment uninstalls reload the return list on every resume, keyed by the
        // normalised contract number.
        if (com.jalvevan.fieldservice.flavors.Constants.IMP_CT) {
            if (isEquipmentUninstall()) {
                Utilities.executeTask(
                        new FSTask<>(this, this, Constants.FS_ACTION_GET_RETURN_ITEMS,
                                "inventory/getReturnItems" + "?userID=" + Utils.fixNumeroContrato(wo.getNumeroContrato()))
                                .setTimeout(Constants.TIMEOUT_30));
            }
        }
    }

    @Override
    public void handleError(int whatRequest, Object cargo, Exception e) {
        // Any FSTask or maintenance failure closes the loading screen and shows the exception
        // message.
        hideLoadingScreen();
        new DialogBuilder(this)
                .setMessage(e.getMessage())
                .buildErrorDialog();
    }

    @Override
    public void handleError(int whatRequest, Exception e) {
        handleError(whatRequest, null, e);
    }

    @Override
    public void handleMaintenanceOk(int subtaskId, DLOObject dloObject) {
        hideLoadingScreen();
        // Reloads provisioning so endpoint and status changes appear.
        refreshProvisioning();
    }

}
