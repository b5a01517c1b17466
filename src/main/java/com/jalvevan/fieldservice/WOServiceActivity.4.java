package com.jalvevan.fieldservice;
import android.util.Log;
import com.jalvevan.fieldservice.adapter.ButtonComboValue;
import com.jalvevan.fieldservice.adapter.ButtonLabelValue;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.SpinnerValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.DLOObject;
import com.jalvevan.fieldservice.business.Response;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.ValidateNetworkResourceFeasibilityResponse;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.client.WOActionTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.google.gson.Gson;
import java.util.Collections;

public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, ActionHandler, FSTaskHandler<String, Object>, MaintenanceHandler {

    /*
     * provisioning
     */
    CompositeValue provisioningData;
    CompositeValue parentProvisioningData;
    CompositeValue childProvisioningData;
    private CompositeValue mtaProvisioningData;
    private CompositeValue lineProvisioningData;
    Service.ServiceType serviceType = null;

    private DLOObject dloObjectMain;
    private DLOObject dloObjectCM;
    private DLOObject dloObjectMTA;
    private DLOObject dloObjectPSSEP;

    /*
     * gpon
     */
    private DLOObject dloObjectGPON;
    private DLOObject dloObjectEndPoint;

    private SpinnerValue gponAddress;
    private SpinnerValue gponShelf;
    private SpinnerValue gponSplitter;
    private TextValue gponSplitterName;
    private TextValue endPointButton;


    private ButtonValue vReturnTest;
    private ButtonComboValue vBandMode;
    private ButtonComboValue vChange5gWiFiSecurity;
    private ButtonTextValue vChange5gWiFiSsid;
    private ButtonComboValue vChange24gWiFiSecurity;
    private ButtonLabelValue vWiFi5g;
    private ButtonLabelValue vWiFi24g;
    private ButtonLabelValue vBandsteering;
    private ButtonLabelValue vRouterMode;
    private ButtonTextValue vChange24gWiFiSsid;
    private ButtonTextValue vChange5gWiFiPassword;
    private ButtonTextValue vChange24gWiFiPassword;

    private TextValue vCardId;
    private TextValue vChipId;

    Service service = null;
    private boolean _createCM;
    private boolean _createMTA;

    private String provisioningExternalId = null;
    private String provisioningActivationStatus = null;
    private String provisioningActualSerial = null;
    private String provisioningActualAddress = null;
    private String provisioningActualModel = null;

    private ButtonTextValue buttonActivate;
    private ButtonTextValue buttonChange;
    private ButtonTextValue btnSsid;

    /*
     * provisioning
     */

    private void handleOkRefreshProvisioning(String response) {
        Log.i("dlo-fs", "handleOkRefreshProvisioning...");
        Response r = new Gson().fromJson(response, Response.class);
        DLOObject dlobj = r.getDLOObject();
        // A non-null error code stops the refresh before any field or control is touched, so the
        // screen keeps showing the previous state.
        if(dlobj.getErrorCode()!=null){
            new DialogBuilder(this)
                .setMessage(dlobj.getErrorCode()+": "+dlobj.getMessage())
                .buildErrorDialog();
            return;
        }

        // This must run before the MTA and GPON branches below, because they read dloObjectCM,
        // dloObjectPSSEP and dloObjectEndPoint as set here.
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
            // The card id is stored on the service when there is one, and on the work order
            // otherwise.
            if(vCardId!=null){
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

            if (service != null) {
                service.setMacAddressMTA(dlobj.getInventory().getSerial());
            }else{
                wo.setMacAddressMTA(dlobj.getInventory().getSerial());
            }

            if (parentProvisioningData != null)
                setDloObjectToValue(parentProvisioningData, dloObjectCM, false);

            if (childProvisioningData != null)
                setDloObjectToValue(childProvisioningData, dloObjectPSSEP, false);

        } else if ("GPON".equals(dlobj.getServiceId())) {
            if (childProvisioningData != null) {
                if (dloObjectEndPoint != null) {
                    setDloObjectToValue(childProvisioningData, dloObjectEndPoint, true);
                    // The endpoint row is visible only while an endpoint object is known, and it
                    // is hidden otherwise.
                    showView(childProvisioningData.getView());
                } else {
                    hideView(childProvisioningData.getView());
                }
            }
        }

        // These cached values are used by later maintenance commands (the address) and by the MTA
        // flag below.
        provisioningActivationStatus = dlobj.getActivationStatus();
        provisioningActualSerial = dlobj.getInventory().getSerial();
        provisioningActualAddress = dlobj.getInventory().getAddress();
        provisioningActualModel = dlobj.getInventory().getModel();

        if(mtaProvisioningData!=null)
            showProvisioningData(mtaProvisioningData, dloObjectMTA);

        if(lineProvisioningData!=null)
            showProvisioningData(lineProvisioningData, dloObjectPSSEP);


        try {

        // OTRO sets the flag for whichever service the response names and never clears the other
        // flag. Every other type recomputes both flags from scratch.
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
                // For TELEFONIA a CM is created only when the parent provisioning row shows NEW or
                // CHANGING. A null parent row or a null value gives false.
                _createCM = parentProvisioningData != null && parentProvisioningData.getValue1() != null &&
                        (parentProvisioningData.getValue1().equals("NEW") || parentProvisioningData.getValue1().equals("CHANGING"));
            } else {
                _createCM = false;
            }

            // MTA creation is only considered when no CM is being created, the service is
            // TELEFONIA, and provisioningExternalId is set. It also needs the last refreshed
            // activation status to be NEW or CHANGING, so it depends on line 149 having run first.
            _createMTA = !_createCM
                    && serviceType == Service.ServiceType.TELEFONIA
                    && provisioningExternalId != null
                    && provisioningActivationStatus != null
                    && (provisioningActivationStatus.equals("NEW") || provisioningActivationStatus.equals("CHANGING"));
        }
        }catch(Exception e){}
    }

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
            // For an active MTA that still has pending children, the activate button stays visible
            // so the chained activation can continue.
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


    private void mapDloObjects(DLOObject root){
        dloObjectMain = root;
        // With IMP_CT on, the tree is read as CM, then MTA, then VONPSSEP, and the ENDPOINT and
        // GPON branches are never reached. The CM and MTA fields are only assigned, never cleared,
        // so a refresh that lacks one keeps the object from an earlier response.
        if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT){
            if("CM".equals(root.getServiceId())){
                dloObjectCM = root;
                if(root.getProvisioning() != null){
                    DLOObject dlo;
                    for(int i=0; i < root.getProvisioning().size(); i++){
                        dlo = root.getProvisioning().get(i);
                        // Only the first MTA child is taken.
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
            if(dloObjectMTA!=null && dloObjectMTA.getProvisioning() != null){
                for(int i=0; i < dloObjectMTA.getProvisioning().size(); i++){
                    // There is no break here, so when several VONPSSEP children exist the last one
                    // wins.
                    if("VONPSSEP".equals(dloObjectMTA.getProvisioning().get(i).getServiceId()))
                        dloObjectPSSEP = dloObjectMTA.getProvisioning().get(i);
                }
            }
        }else if ("ENDPOINT".equals(root.getServiceId())) {
            dloObjectEndPoint = root;
        } else if ("GPON".equals(root.getServiceId())) {

            dloObjectGPON = root;
            if(endPointButton != null) {
                // The endpoint button is shown only when the GPON service is ACTIVE and the model
                // needs an endpoint. Otherwise it is hidden.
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
                    // Only an active ONT-ENDPOINT child counts, and the first match is taken.
                    if("ONT-ENDPOINT".equals(dlo.getServiceId())
                            && dlo.isActive()){
                        dloObjectEndPoint = root.getProvisioning().get(i);
                        break;
                    }
                }
            }
        }

    }

    private void setDloObjectToValue(CompositeValue value, DLOObject dloObject, boolean showServiceId) {

        // showServiceId true gives "CM: ACTIVE". False gives "ACTIVE" alone.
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
        // A missing object shows "-" in all four fields, with the default black color.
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

    private void handleControlBasedOnProvisioningStatus(DLOObject dloObject){
        if(vReturnTest != null) {
            // Return test is disabled while the service is NEW or DELETED. Any other status,
            // including null, enables it.
            vReturnTest.setEnabled(!"NEW".equals(dloObject.getActivationStatus()) && !"DELETED".equals(dloObject.getActivationStatus()));
        }
    }

    /**
     * CHANGING and DELETED share one color. Unknown or null statuses fall back to black.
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
     * Any status other than CORRECTO or INCORRECTO, including null, shows yellow.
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


    private void handleOkActivate(String response) {
        Log.i("dlo-fs", "handleOkActivate...");

        Response res = new Gson().fromJson(response, Response.class);

        // Only the literal result "ERROR" counts as failure. Any other result saves the measures
        // and uploads the work order.
        if ("ERROR".equals(res.getResult())) {
            new DialogBuilder(this)
                    .setMessage(res.getDLOObject().getMessage())
                    .buildErrorDialog();
        } else {

            saveGponMeasures();

        }
    }

    private void saveGponMeasures() {

        ValidateNetworkResourceFeasibilityResponse.ResponseFAT responseFAT = (ValidateNetworkResourceFeasibilityResponse.ResponseFAT) gponAddress.getSpinnerValue();
        ValidateNetworkResourceFeasibilityResponse.ServingPort servingPort = (ValidateNetworkResourceFeasibilityResponse.ServingPort) gponSplitter.getSpinnerValue();
        ValidateNetworkResourceFeasibilityResponse.ServingPort shelf = (ValidateNetworkResourceFeasibilityResponse.ServingPort) gponShelf.getSpinnerValue();


        // _wo is built before wo is modified, so the new tap and pole values are copied onto it
        // explicitly below.
        WO _wo = WO.getUpdateWO(this, wo);

        //save fats

        if (responseFAT != null) {
            try {
                // The tap is set only when a shelf is chosen, for example "SITE | SHELF | PORT".
                // Without a shelf, the previous wo value is carried over.
                if (shelf != null) {

                    wo.setNumeroTap(
                            responseFAT.getAvailabilityDetails().getServingTerminal().getServSiteName()
                                    + " | "
                                    + responseFAT.getAvailabilityDetails().getServingTerminal().getServShelfName()
                                    + " | "
                                    + shelf.getName()
                    );
                }

                // With no splitter port selected, the pole text ends in " | -", for example "DSA |
                // SPL1 | -".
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

        _wo.setNumeroTap(wo.getNumeroTap());
        _wo.setPoste(wo.getPoste());

        uploadWO(_wo);
    }

    /*
     *    ValidateNetworkResourceFeasibility
     */

    private void handleOkNetwork(String response) {
        Log.i("dlo-fs", "handleOkNetwork...");


        ValidateNetworkResourceFeasibilityResponse res = new Gson().fromJson(response, ValidateNetworkResourceFeasibilityResponse.class);

        // The FAT list is loaded and the listener attached before the return code is checked, so
        // the spinner is filled even when the service reports an error.
        gponAddress.values(this,
                res.getValidateNetworkResourceFeasibility_response().getResponseFATList().getResponseFAT(),
                ValidateNetworkResourceFeasibilityResponse.ResponseFAT.class);
        gponAddress.onChangeListener(this::gponAddressChanged);

        // A return code above zero means an error. Both dependent spinners are then cleared before
        // the message is shown.
        if (res.getValidateNetworkResourceFeasibility_response().getErrorHandler().getReturnCode() > 0) {

            ValidateNetworkResourceFeasibilityResponse.ErrorHandler error = res.getValidateNetworkResourceFeasibility_response().getErrorHandler();

            gponAddressChanged(null);
            new DialogBuilder(this)
                    .setMessage(error.getReturnCode() + " - " + error.getReturnMessage())
                    .buildErrorDialog();

        }
    }

    private void gponAddressChanged(ValidateNetworkResourceFeasibilityResponse.ResponseFAT fat) {

        // A null FAT empties the shelf and splitter spinners so that stale ports from a previous
        // address cannot be picked.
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
                view -> this.sendSnapshotCommand("setwifissid", 1, "wifissid=" + vChange24gWiFiSsid.getValue1() + "&radio=0"),
                R.drawable.selector_blue_button);
        vChange24gWiFiSsid.setBarcode(false);
        vChange24gWiFiSsid.setExternalLabel(true);

        vChange5gWiFiSsid = new ButtonTextValue(getString(R.string.label_wo_service_change_5g_ssid),
                "",
                getString(R.string.label_wo_service_change_5g_ssid_change),
                view -> this.sendSnapshotCommand("setwifissid", 1, "wifissid=" + vChange5gWiFiSsid.getValue1() + "&radio=1"),
                R.drawable.selector_blue_button);
        vChange5gWiFiSsid.setBarcode(false);
        vChange5gWiFiSsid.setExternalLabel(true);

        vChange24gWiFiPassword = new ButtonTextValue(getString(R.string.label_wo_service_change_24g_password),
                "",
                getString(R.string.label_wo_service_change_24g_password_change),
                view -> this.sendSnapshotCommand("setwifipassword", 1, "wifipassword=" + vChange24gWiFiPassword.getValue1() + "&radio=0"),
                R.drawable.selector_blue_button);
        vChange24gWiFiPassword.setBarcode(false);
        vChange24gWiFiPassword.setExternalLabel(true);

        vChange5gWiFiPassword = new ButtonTextValue(getString(R.string.label_wo_service_change_5g_password),
                "",
                getString(R.string.label_wo_service_change_5g_password_change),
                view -> this.sendSnapshotCommand("setwifipassword", 1, "wifipassword=" + vChange5gWiFiPassword.getValue1() + "&radio=1"),
                R.drawable.selector_blue_button);
        vChange5gWiFiPassword.setBarcode(false);
        vChange5gWiFiPassword.setExternalLabel(true);

        // The first row holds the codes sent to the device and the second row holds the labels
        // shown, matched by index. For example, "OPEN" sends security=0.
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

        // Band mode codes map by index as well, so "concurrent" sends bandMode=3.
        String buttonbandmode_values[][] = new String[][]{new String[]{"1", "2", "3", "4"}, new String[]{"band-2.4G", "band-5G", "concurrent", "off"}};

        vBandMode = new ButtonComboValue(getString(R.string.label_wo_service_band_mode),
                "",
                view -> this.sendSnapshotCommand("setwifibandmode", 1, "bandMode=" + vBandMode.getSpinnerValue()),
                R.drawable.selector_blue_button,
                buttonbandmode_values[0], buttonbandmode_values[1]);

        // These four label controls must already exist before this method is called.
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
     * The command targets the device at the address from the last provisioning refresh. It is null
     * until a refresh succeeds.
     */
    private void sendSnapshotCommand(String command, int handler, String extraParameters) {
        showLoadingDialog();

        new WOActionTask(this)
                .setCommand("MAINTENANCE")
                .setMaintenanceCommand(command)
                .setAddress(provisioningActualAddress)
                .setExtraParameters(extraParameters)
                .setHandler(this, handler)
                .execute("");

    }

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
                                // Here the SSID parameters are appended inside the maintenance
                                // command string itself, unlike sendSnapshotCommand, which passes
                                // them as extra parameters. This task is also given the external
                                // id.
                                task.setMaintenanceCommand("setwifissid&wifissid=" + btnSsid.getValue1()
                                        + "&radio=" + btnSsid.getSpinnerValue());
                                task.setAddress(provisioningActualAddress);
                                task.execute("");
                            },
                            null
                    );

                },
                R.drawable.selector_blue_button);

        btnSsid.setBarcode(false);
        // The radio codes differ by flavor. With IMP_CT, 0 and 1 are sent, and otherwise 1 to 5 or
        // 9.
        if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT)
            btnSsid.setComboValues(new String[]{"0", "1"}, new String[]{"2.4GHz", "WiFi 5GHz"});
        else
            btnSsid.setComboValues(new String[]{"1", "2", "3", "4", "5", "9"}, new String[]{"WiFi 1 2.4GHz", "WiFi 2 2.4GHz", "WiFi 3 2.4GHz", "WiFi 4 2.4GHz", "WiFi 5 5GHz", "WiFi 5GHz CALIX"});

        return btnSsid;
    }


}
