package com.jalvevan.fieldservice;
import android.os.Bundle;
import android.view.View;

import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.ButtonComboValue;
import com.jalvevan.fieldservice.adapter.ButtonLabelValue;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.SpinnerValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.VirtualValue;
import com.jalvevan.fieldservice.beans.OfdmData;
import com.jalvevan.fieldservice.business.DLOObject;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.Provisioning;
import com.jalvevan.fieldservice.business.ReturnInventory;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import java.util.ArrayList;
import java.util.List;

/**
 * Form for one service or provisioning item of a work order, or for a repair when no item id is
 * given.
 */
public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, ActionHandler,
        FSTaskHandler<String, Object>, MaintenanceHandler {

    private static final String TAG = "dlo-fs";
    private static final int ACTION_CLOSE_SERVICE_TASK_WITH_RETURN = 1;
    private static final int ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY = 2;
    private static final int ACTION_CLOSE_SERVICE_TASK = 3;
    private static final int ACTION_JUST_UPDATE = 4;
    private static final int ACTION_ASSIGN_ENDPOINT = 1001;

    private static final boolean BYPASS_AUTOMATION_TEST = false;
    private static final boolean _DEV_IGNORE_MEASURE_VALIDATIONS = false;
    private static final String regex = "^[A-Z0-9]+$";

    Service service = null;
    private DLOObject dloObjectMain, dloObjectEndPoint,
            dloObjectMTA, dloObjectCM,
            changeDloObject, snapshotData,
            dloObjectGPON, dloObjectPSSEP;
    Provisioning provisioning = null;

    private boolean isRepair = false;
    private boolean isEditable = false;

    Service.ServiceType serviceType = null;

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
    private ButtonTextValue btnSsid, btnWiFiPassword, btnClose, btnch, mtaChangeButton;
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

    CompositeValue childProvisioningData, parentProvisioningData, provisioningData, vCMTS;
    private CompositeValue lineProvisioningData, mtaProvisioningData;

    private Material materialToAdd;
    private Inventory inventoryToAdd;
    private List<ReturnInventory> returnInventories;
    private boolean _createMTA;
    private boolean _createCM;

    private OfdmData ofdm71;
    private OfdmData ofdm73;
    private OfdmData ofdm74;

    private VirtualValue ofdm71Legacy;
    private VirtualValue ofdm73Legacy;
    private VirtualValue ofdm74Legacy;

    private View ofdm73Value;
    private View ofdm71Value;
    private View ofdm74Value;

    private String provisioningExternalId = null;
    private String provisioningActivationStatus = null;
    private String provisioningActualAddress = null;
    private String provisioningActualSerial = null;
    private String provisioningActualModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // Disables the refresh on resume so the work order is loaded once here.
        refreshOnResume = false;
        // The work order must be loaded before the title and form type are derived from it.
        this.refreshWO();
        this.setTitleBasedOnWo();
        this.detectFormType();

        // Draw controls
        if (this.wo != null) {
            // Components are drawn only when a work order was found, after detectFormType has set
            // the form type and editability they depend on.
            drawComponents();
        }
    }

    /**
     * Sets isRepair, isEditable and either service or provisioning from the work order; relies on
     * wo being non-null, since getEstado is called on it without a check.
     */
    private void detectFormType() {
        // If itemId is present, then detect type of service.
        this.isRepair = this.getItemId().isEmpty();
        // The work order state must equal "EN PROCESO" exactly; any other state, or null, leaves
        // the form read-only.
        this.isEditable = "EN PROCESO".equals(wo.getEstado());

        if (this.isRepair) {
            this.setServiceTypeForRepair();
        } else {
            this.service = wo.getService(this.getItemId());
            // Services are looked up first; the item id is treated as a provisioning only when no
            // service matches it, so a service always takes precedence.
            if (this.service == null) {
                this.provisioning = wo.getProvisioning(this.getItemId());
            } else {
                this.setServiceTypeForOrder();
                // A service item is only editable when the work order is in process, the service
                // is still pending and its action is not "Eliminar"; any one failing makes the
                // form read-only.
                this.isEditable = this.isEditable
                        && service.isPending()
                        && !"Eliminar".equals(service.getAccion());
            }

            // The item id matched neither a service nor a provisioning on the work order, so there
            // is nothing to show; the activity closes itself. Execution still returns to onCreate,
            // which draws the form unless wo is null.
            if (this.service == null && this.provisioning == null) {
                this.finish();
            }

        }
    }

}
