/*
 * Runs a work-order screen for fiber services. It draws fields and buttons for each service type,
 * sends activation and equipment-change requests to an ESB endpoint, and polls until a request
 * reaches a final status. Each request is first stored through FSDAO under the key from getRowId,
 * then posted to ESB/create with that key in a transactionid header, and later read back from
 * ESB/retrieve. Every response arrives in handleOk, which dispatches by task id. Birth-certificate
 * data fetched from the general endpoints is kept in sban or outOfBandStatusFrecuencia, checked by
 * the closing validators and serialized back into the order by saveMeasures.
 */
package com.jalvevan.fieldservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.api.BootedDevice;
import com.jalvevan.fieldservice.api.CustomerData;
import com.jalvevan.fieldservice.api.DeviceData;
import com.jalvevan.fieldservice.api.EsbActivation;
import com.jalvevan.fieldservice.api.EsbTransaction;
import com.jalvevan.fieldservice.api.EsbTransactionGetResult;
import com.jalvevan.fieldservice.api.EsbTransactionRequest;
import com.jalvevan.fieldservice.api.EsbTransactionResult;
import com.jalvevan.fieldservice.api.OutOfBandStatusFrecuencia;
import com.jalvevan.fieldservice.api.SBAN;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.ReturnInventory;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.interfaces.ObjectConsumer;
import com.jalvevan.fieldservice.interfaces.ObjectSupplier;
import com.jalvevan.fieldservice.persistent.FSDAO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceInternetFTTHActivity extends ServiceActivity implements FSTaskHandler<String, Object> {

    private static final String TAG = "dlo-fs-iftth";
    /**
     * Request code for the MapPointActivity launched by showFatMap; onActivityResult acts only on
     * this code with RESULT_OK.
     */
    private static final int ACTIVITY_RESULT_FAT = 9000;

    /**
     * Prepended to the order's external account id to build the accountNumber query parameter of
     * the SBAN request in getBirthData.
     */
    private static final String FTTH_ACCOUNT_PREFIX = "CRI_SIEBEL_";
    /**
     * Number of delayed status polls already scheduled by retry, which stops at 10; clearTimer
     * resets it to 0. Because it is static, the count is shared by every instance of this screen.
     */
    private static int TIMER_COUNT;
    /**
     * Whole-string match of uppercase letters and digits, applied by both serial validators after
     * their length check; for example "AB12" matches while "ab12" and "AB-12" do not.
     */
    private static final String regex = "^[A-Z0-9]+$";

    private TextValue ftthInternetNumeroCuenta;
    private TextValue ftthInternetStatus;

    private TextValue ftthInternetStatusDetail;

    private TextValue ftthInternetNumeroMedidor;
    private TextValue ftthInternetIdVivienda;
    private TextValue ftthInternetIdFat;
    private TextValue ftthInternetFatGeo;

    private ButtonTextValue buttonActivate;

    private ButtonValue buttonActivateSimple;

    private ButtonTextValue buttonChange;

    /**
     * Filled by handleInventoryReturns and read by completeMaterial and fillInventoryFields when
     * uninstalling; it stays null until the return-items response arrives.
     */
    private List<ReturnInventory> returnInventories;

    /**
     * Carries the pending delayed poll; retry replaces it each time, and clearTimer drops its
     * queued callbacks.
     */
    private Handler handler;

    /**
     * Cached "FAT:LAT:LONG" string, set by getIdFat and onActivityResult, and written back into
     * the order by saveValuesByService for INTERNET_FTTH.
     */
    private String cajaEmpalme;

    private TextValue ftthPhoneNumber;

    private TextValue ftthSerialNumber;

    private TextValue ftthPort;

    private TextValue ftthPlanId;

    private ButtonValue getBirthCertificate;
    private TextValue iptvBirthCertificate;
    /**
     * Outstanding birth-data requests; -1 means no counted batch, so any single response hides the
     * progress dialog at once.
     */
    private int executedTaskCount = -1;
    /**
     * Internet birth data, loaded from the order's stored JSON or from a successful SBAN response;
     * validateInternetDeviceMeasures needs it non-null with OLT measures.
     */
    private SBAN sban;
    /**
     * IPTV birth data whose device and customer halves are filled by two separate responses, so
     * either half can be missing.
     */
    private OutOfBandStatusFrecuencia outOfBandStatusFrecuencia;
    /**
     * Source of the old serial in changeInternetFtth when non-null; when treatAsRepair is true and
     * this is null, the change is refused.
     */
    private Service treatAsRepairCounterPart;
    /**
     * JSON of the last add-IPTV transaction, shown first in the long-press debug dialog.
     */
    private String lastEsb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadData must provide the work order before drawComponents reads it, and drawComponents
        // must create the status fields before doResumeActions restores or polls them.
        loadData();

        // Without a work order nothing is drawn and no request is made.
        if (this.getWo() == null) {
            return;
        }

        this.drawComponents();
        doResumeActions();

    }

    @Override
    protected boolean isCloseSerialValid(String value) {

        // IPTV device serials must be 15 uppercase letters or digits, and internet serials must
        // have the length FtthUtils gives for that serial plus the same character rule. A failure
        // shows an error dialog and returns false; every other service type passes.
        switch (this.serviceType) {
            case IPTV_DEVICE_FTTH:
                if (!this.iptvSerialIsValid(value)) {
                    new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_iptv_serial)).buildErrorDialog();
                    return false;
                }
                break;

            case INTERNET_FTTH:
                if (!this.internetSerialIsValid(value)) {
                    new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_serial)).buildErrorDialog();
                    return false;
                }
                break;
            default:
                break;
        }

        // otros casos
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only with the IMP_CT flavor flag on and an uninstall order, the return-items list is
        // requested again on each resume, using the contract number as adjusted by
        // Utils.fixNumeroContrato. At creation doResumeActions has also requested it, and the
        // response that arrives last replaces returnInventories.
        if (com.jalvevan.fieldservice.flavors.Constants.IMP_CT && this.isUninstall()) {
            Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_GET_RETURN_ITEMS, "inventory/getReturnItems?userID=" + Utils.fixNumeroContrato(this.getWo().getNumeroContrato())));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any scheduled status poll and hides the progress dialog while the screen is
        // paused. onResume does not restart polling; the status button or a new request does.
        this.clearTimer();
    }

    private void doResumeActions() {

        // Uninstall orders only fetch the return-items list, which completeMaterial and
        // fillInventoryFields later use to fill codes and descriptions.
        if (this.isUninstall()) {
            Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_GET_RETURN_ITEMS, "inventory/getReturnItems?userId=" + this.getWo().getNumeroContrato()));
            // ignore for now the ftth
            return;
        }

        // ftthInternetStatus exists only when drawGetButton ran, which depends on service type and
        // showActivation; without it there is no status to restore or poll.
        if (this.ftthInternetStatus != null) {
            EsbTransaction esbTransaction = FSDAO.getEsbTransaction(this, this.getRowId());
            // Buttons are restored from the locally stored transaction only when the order can
            // still be edited; the close button follows the stored completion state.
            if (this.isEditable() && esbTransaction != null) {
                this.setComponentValuesByTransaction(esbTransaction);
                if (this.buttonClose != null) {
                    this.buttonClose.setEnabled(esbTransaction.isCompleted());
                }
            }
            // A stored Completed transaction is drawn with fromResult false, so
            // onTransactionCompleted and its save are not repeated. Any other state, including no
            // stored transaction, disables close and asks the ESB for the current status.
            if (esbTransaction != null && "Completed".equals(esbTransaction.getStatus())) {
                this.drawStatusBasedOnTransaction(esbTransaction, false);
            } else {
                this.setButtonCloseEnabled(false);
                this.getInternetFtthStatus();
            }
        }
    }

    /**
     * Sets the activate and change buttons from a stored transaction. With a new serial recorded,
     * activate is disabled: if the transaction is new or completed, the new serial moves into the
     * activate field and change is re-enabled; otherwise the new serial stays in the change field
     * with change disabled. Without a new serial, change is enabled only when completed, and
     * activate stays enabled while new or not completed.
     */
    private void setComponentValuesByTransaction(EsbTransaction esbTransaction) {

        if (this.buttonActivate != null && esbTransaction.getSerialNumber() != null) {
            this.buttonActivate.setComponentValue(esbTransaction.getSerialNumber());
        }

        if (esbTransaction.getNewSerialNumber() != null && this.buttonChange != null) {
            if (this.buttonActivate != null) {
                this.buttonActivate.setEnabled(false);
            }

            if (esbTransaction.isNew() || esbTransaction.isCompleted()) {
                if (this.buttonActivate != null) {
                    this.buttonActivate.setComponentValue(esbTransaction.getNewSerialNumber());
                }
                this.buttonChange.setEnabled(true);
            } else {
                this.buttonChange.setComponentValue(esbTransaction.getNewSerialNumber());
                this.buttonChange.setEnabled(false);
            }
        } else {
            if (this.buttonChange != null) {
                this.buttonChange.setEnabled(esbTransaction.isCompleted());
            }
            if (this.buttonActivate != null) {
                this.buttonActivate.setEnabled(esbTransaction.isNew() || !esbTransaction.isCompleted());
            }
        }
    }

    @Override
    protected boolean validateMeasuresForClosing() {
        // getBirthCertificate exists only on editable screens. For INTERNET_FTTH without it,
        // control falls into the IPTV case, whose identical null check also fails, reaches break
        // and returns true. Any other type passes.
        switch (this.serviceType) {
            case INTERNET_FTTH:
                if (this.getBirthCertificate != null) {
                    return validateInternetDeviceMeasures(this, this.sban);
                }
            case IPTV_DEVICE_FTTH:
                if (this.getBirthCertificate != null) {
                    return validateIptvDeviceMeasures(this, this.outOfBandStatusFrecuencia);
                }
                break;
            default:
                break;
        }

        return true;
    }

    public static boolean validateInternetDeviceMeasures(Context context, SBAN sban) {
        // Closing needs SBAN data with OLT measures, and the ONT receive power must pass the
        // measures object's own validity check; each failure shows a dialog naming the problem and
        // returns false.
        if (sban == null || sban.getOltMeasures() == null) {
            new DialogBuilder(context).setMessage(context.getString(R.string.msg_validate_birth_certificate)).buildErrorDialog();
            return false;
        }
        if (!sban.getOltMeasures().isOntRxPowerValid()) {
            new DialogBuilder(context).setMessage(context.getString(R.string.msg_validate_birth_rx_power, sban.getOltMeasures().getOntRxPower())).buildErrorDialog();
            return false;
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    public static boolean validateIptvDeviceMeasures(Context context, OutOfBandStatusFrecuencia outOfBandStatusFrecuencia) {
        // Checks run in order: both halves present, then the wifi signal threshold for wifi
        // devices, then the device id matching a booted device; the first failure shows its dialog
        // and returns false.
        if (outOfBandStatusFrecuencia == null || outOfBandStatusFrecuencia.getDeviceData() == null || outOfBandStatusFrecuencia.getCustomerData() == null) {
            new DialogBuilder(context).setMessage(context.getString(R.string.msg_validate_birth_certificate)).buildErrorDialog();
            return false;
        }
        if ("wifi".equals(outOfBandStatusFrecuencia.getDeviceData().getNetwork())) {
            boolean error = false;
            // The signal is truncated toward zero before comparing, so "-65.5" becomes -65 and
            // fails, while "-60.9" becomes -60 and passes. A value that cannot be parsed throws
            // and is treated as a failure.
            try {
                // convertido a entero
                error = new BigDecimal(outOfBandStatusFrecuencia.getDeviceData().getWifiSignalStrength()).intValue() < -60;
            } catch (Exception e) {
                Log.d(TAG, "error reading signal value", e);
                error = true;
            }
            if (error) {
                new DialogBuilder(context).setMessage(context.getString(R.string.msg_validate_birth_certificate_signal_value,
                        outOfBandStatusFrecuencia.getDeviceData().getWifiSignalStrength(), -60)).buildErrorDialog();
                return false;
            }
        }
        // el id del dispositivo tiene que ser el mismo que el hsn de algún dispositivo del cliente
        boolean ok = false;
        // A missing device id or a null booted-device list leaves ok false, so the check fails.
        if (outOfBandStatusFrecuencia.getDeviceData().get_id() != null && outOfBandStatusFrecuencia.getCustomerData().getBootedDevices() != null) {
            for (BootedDevice bootedDevice : outOfBandStatusFrecuencia.getCustomerData().getBootedDevices()) {
                if (outOfBandStatusFrecuencia.getDeviceData().get_id().equals(bootedDevice.getHsn())) {
                    ok = true;
                    break;
                }
            }
        }
        if (!ok) {
            new DialogBuilder(context).setMessage(context.getString(R.string.msg_validate_birth_certificate_device, outOfBandStatusFrecuencia.getDeviceData().get_id())).buildErrorDialog();
            return false;
        }
        return true;

    }

    @Override
    protected String saveMeasures(WO wo, Service service) {

        // Read once at the start, because the return value depends on it after all the fields have
        // been saved.
        boolean treatAsRepairFlag = this.treatAsRepair();

        // Meter number and dwelling id are saved only outside repairs. Inside this branch
        // isRepair() is false, so each ternary picks the service setter.
        if (!this.isRepair()) {
            if (this.ftthInternetNumeroMedidor != null) {
                // solo para instalacion
                this.saveValue(this.ftthInternetNumeroMedidor.getComponentValue(), this.isRepair() ? wo::setNumeroMedidor : service::setNumeroMedidor);
            }
            if (this.ftthInternetIdVivienda != null) {
                // solo para instalacion
                this.saveValue(this.ftthInternetIdVivienda.getComponentValue(), this.isRepair() ? wo::setBanderaCable : service::setBanderaCable);
            }
        }

        String serialValue = null;

        // Repairs store the serial on the work order and other orders on the service, matching
        // getSerialGetter.
        ObjectConsumer<String> serialSetter = this.getSerialSetter(wo, service);

        // For an uninstall the serial comes from the close button's text, and only when that
        // button is a ButtonTextValue.
        if (this.isUninstall()) {
            if (this.buttonClose != null && this.buttonClose instanceof ButtonTextValue) {
                // lo ingreso en el close button
                serialValue = this.buttonClose.getValue1();
            }
        } else {
            // Otherwise the stored transaction wins: a plain activation gives its serial, and a
            // change gives its new serial, falling back to the old one. With no stored serial, the
            // adjusted text of the activate field is used.
            EsbTransaction esbTransaction = FSDAO.getEsbTransaction(this, this.getRowId());
            if (esbTransaction != null && esbTransaction.getSerialNumber() != null) {
                if (!esbTransaction.isChange()) {
                    serialValue = esbTransaction.getSerialNumber();
                } else {
                    serialValue = esbTransaction.getNewSerialNumber() != null ? esbTransaction.getNewSerialNumber() : esbTransaction.getSerialNumber();
                }
            } else if (this.buttonActivate != null && this.buttonActivate.getComponentValue() != null) {
                serialValue = utilities.fixInventoryAddress(this.buttonActivate.getComponentValue());
            }
        }

        // A null serial leaves the stored serial as it was instead of clearing it.
        if (serialValue != null) {
            this.saveValue(serialValue, serialSetter);
        }

        // Birth data and the FAT string are written last, after the serial fields.
        this.saveValuesByService(wo, service);

        // devuelve el serial guardado solo si treatAsRepair o si es IPTV_DEVICE_FTTH
        return treatAsRepairFlag || this.serviceType == Service.ServiceType.IPTV_DEVICE_FTTH ? serialValue : null;
    }

    /**
     * INTERNET_FTTH writes the cached FAT string and the SBAN JSON into the
     * outOfBandStatusFrecuencia field, and IPTV_DEVICE_FTTH writes its own object there. A null
     * object writes null, clearing earlier data; other types write nothing.
     */
    private void saveValuesByService(WO wo, Service service) {
        String json;
        ObjectConsumer<String> driver;
        switch (this.serviceType) {
            case INTERNET_FTTH:
                this.saveValue(this.cajaEmpalme, this.isRepair() ? wo::setCajaEmpalme : service::setCajaEmpalme);
                driver = this.isRepair() ? wo::setOutOfBandStatusFrecuencia : service::setOutOfBandStatusFrecuencia;
                if (this.sban != null) {
                    driver.accept(new Gson().toJson(this.sban));
                } else {
                    driver.accept(null);
                }
                break;
            case IPTV_DEVICE_FTTH:
                driver = this.isRepair() ? wo::setOutOfBandStatusFrecuencia : service::setOutOfBandStatusFrecuencia;
                if (this.outOfBandStatusFrecuencia != null) {

                    if (this.outOfBandStatusFrecuencia.getCustomerData() != null) {
                        // vodPayments is cleared on the in-memory object before serializing, so it
                        // is also gone for later validation and viewing.
                        this.outOfBandStatusFrecuencia.getCustomerData().setVodPayments(null);
                    }

                    json = new Gson().toJson(this.outOfBandStatusFrecuencia);
                    driver.accept(json);
                } else {
                    driver.accept(null);
                }
                break;
            default:
                break;
        }

    }

    private ObjectConsumer<String> getSerialSetter(WO wo, Service service) {
        // Repairs read and write the serial on the work order, other orders on the service line;
        // getSerialGetter mirrors this choice.
        return this.isRepair() ? wo::setNumeroSerieMacAddress : service::setSerialNumberMacAddress;
    }

    private ObjectSupplier<String> getSerialGetter(WO wo, Service service) {
        // Creating a method reference on a null receiver throws NullPointerException; it is caught
        // and null is returned, and both callers check for null.
        try {
            return this.isRepair() ? wo::getNumeroSerieMacAddress : service::getSerialNumberMacAddress;
        } catch (Exception e) {
            Log.e(TAG, "error obtaining getter", e);
        }
        return null;
    }

    /**
     * Funnels every saved field through one consumer call, so the caller decides whether the value
     * lands on the order or the service.
     */
    private void saveValue(String value, ObjectConsumer<String> driver) {
        driver.accept(value);
    }

    @SuppressLint("InflateParams")
    private void drawComponents() {
        // The header fields come first, then the type-specific section, then the shared
        // components, all appended in that order to the same list.
        ViewGroup layout = this.findViewById(R.id.component_list);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.drawHeaderComponents(layout, inflater);

        // Grouped as: repair, or (service line and ((service install and (order install or order
        // type "CAMBIO PRODUCTO")) or service uninstall)). For example, a service install on a
        // "CAMBIO PRODUCTO" order shows activation, while a repair always does.
        boolean showActivation = this.isRepair() || this.isService() && (this.getService().isInstall() && (this.getWo().isInstall() || this.getWo().getTipoOrden().equals("CAMBIO PRODUCTO")) || this.getService().isUninstall());

        switch (this.serviceType) {
            case INTERNET_FTTH:
                // Internet and IPTV device screens always draw their birth-data section and use
                // showActivation only for their action buttons; the other types draw nothing here
                // when it is false.
                drawInternetFtthComponents(layout, inflater, showActivation);
                break;
            case TELEFONIA_IP_FTTH:
                if (showActivation) {
                    this.drawTelephonyFtthComponents(layout, inflater);
                }
                break;
            case TELEFONIA_FACILIDAD_FTTH:
                if (showActivation) {
                    this.drawCallFeatureFtthComponents(layout, inflater);
                }
                break;
            case IPTV_DEVICE_FTTH:
                this.drawIptvDeviceFtthComponents(layout, inflater, showActivation);
                break;
            case IPTV_ADD_FTTH:
                if (showActivation) {
                    this.drawIptvAddFtthComponents(layout, inflater);
                }
                break;
            // Full and add IPTV share one layout; activateIptvAddFtth chooses the transaction
            // version by serviceType.
            case IPTV_FULL_FTTH:
                if (showActivation) {
                    this.drawIptvAddFtthComponents(layout, inflater);
                }
                break;
            default:
                break;
        }

        drawSharedComponents(layout, inflater);
    }

    private void drawIptvAddFtthComponents(ViewGroup layout, LayoutInflater inflater) {

        this.addFtthHeaders(layout, inflater);
        // No serial is entered here, so the simple activate button takes a Runnable instead of a
        // serial consumer.
        this.addSimpleActivateButtonIfNeeded(layout, inflater, this::activateIptvAddFtth);
        this.drawGetButton(layout, inflater);
    }

    private void activateIptvAddFtth() {

        // Any pending poll from an earlier request is cancelled before this request is sent.
        this.clearTimer();
        EsbTransactionRequest request = new EsbTransactionRequest();
        request.setTransaction(new EsbTransaction());

        if (this.serviceType == Service.ServiceType.IPTV_FULL_FTTH) {
            request.getTransaction().setVersion("addIPTVPackageV1");
            // The activation code holds colon-separated parts: "P1:A:B" gives plan P1 with custom
            // params A and B, and "P1" gives plan P1 with both params null.
            String[] parts = this.getActivationCode().split(":");
            request.getTransaction().setPlanId(parts[0]);
            request.getTransaction().setCustomParam1(parts.length > 1 ? parts[1] : null);
            request.getTransaction().setCustomParam2(parts.length > 2 ? parts[2] : null);
        } else {
            request.getTransaction().setVersion("addIPTVEntitlementV1");
            String[] parts = this.getActivationCode().split(":");
            request.getTransaction().setPlanId(this.getActivationCode());
            request.getTransaction().setPlanId(parts[0]);
            request.getTransaction().setCustomParam1(parts.length > 1 ? parts[1] : null);
            request.getTransaction().setCustomParam2(parts.length > 2 ? parts[2] : null);
        }
        request.getTransaction().setKey(this.getWo().getExternalIdAccount());
        request.getTransaction().setOffice(this.getWo().getSucursal());

        // Kept only for the long-press debug dialog; this is the only request type that records
        // it.
        this.lastEsb = new Gson().toJson(request.getTransaction());

        // A failed local save is ignored and the request is still sent.
        try {
            FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction());
        } catch (Exception ignored) {
        }

        this.callFTTHTask(Constants.FS_ACTION_FTTH_INTERNET_PHONE, request);

    }

    private String getActivationCode() {
        // Repairs take the activation code from the work order and other orders from the service
        // line.
        return this.isRepair() ? this.getWo().getCodigoActivacion() : this.getService().getCodigoActivacion();
    }

    @SuppressLint("DefaultLocale")
    private void drawIptvDeviceFtthComponents(ViewGroup layout, LayoutInflater inflater, boolean showActivation) {

        this.addFtthHeaders(layout, inflater);
        layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_iptv_birth_title)), inflater));
        // Must run before getBirthDataBasedOnStatus so the status text reflects data already
        // stored on the order.
        this.loadBirthDataBasedOnWo();
        layout.addView(SimpleWOActivity.getViewByValue(this, this.iptvBirthCertificate = new TextValue(this.getString(R.string.label_wo_ftth_iptv_birth_status), this.getBirthDataBasedOnStatus(), false), inflater));
        if (this.isEditable()) {
            layout.addView(SimpleWOActivity.getViewByValue(this, this.getBirthCertificate = new ButtonValue(this.getString(R.string.label_wo_ftth_iptv_device_get_birth), (v) -> this.getBirthData(), R.drawable.selector_green_button), inflater));
        }
        layout.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(this.getString(R.string.label_wo_ftth_iptv_device_view_birth), (v) -> this.viewBirthData(), R.drawable.selector_green_button), inflater));

        if (showActivation) {
            // The activate field is prefilled with the serial already stored on the order or
            // service line.
            this.addActivateButtonIfNeeded(layout, inflater, this::activateIptvDeviceFtth, true);
            this.drawGetButton(layout, inflater);
            if (this.isEditable()) {
                layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_section_change)), inflater));
                layout.addView(SimpleWOActivity.getViewByValue(this, this.buttonChange = new ButtonTextValue(this.getString(R.string.label_wo_service_change), "", this.getString(R.string.label_wo_service_change), v -> utilities.confirm(this, this.getString(R.string.msg_action_title), this.getString(R.string.msg_action_message) + " (CHANGE)", this.getString(R.string.msg_action_ok), this.getString(R.string.msg_action_cancel), () -> this.changeIptvFtth(this.buttonChange.getComponentValue()), null), R.drawable.selector_blue_button), inflater));
                // Change starts enabled only in a repair; a Completed status later enables it
                // through setValuesBasedOnCompletedResult.
                this.buttonChange.setEnabled(this.isRepair());
            }
        }
    }

    private void viewBirthData() {
        // Internet opens the viewer with only the OLT measures under DATA_INTERNET, and other
        // types send the whole IPTV object under DATA. Nothing opens while the data is missing.
        if (this.serviceType == Service.ServiceType.INTERNET_FTTH) {
            if (this.sban != null && this.sban.getOltMeasures() != null) {
                Intent intent = new Intent(this, FTTHBirthDataActivity.class);
                intent.putExtra("DATA_INTERNET", new Gson().toJson(this.sban.getOltMeasures()));
                this.startActivity(intent);
            }
        } else {
            if (this.outOfBandStatusFrecuencia != null) {
                Intent intent = new Intent(this, FTTHBirthDataActivity.class);
                intent.putExtra("DATA", new Gson().toJson(this.outOfBandStatusFrecuencia));
                this.startActivity(intent);
            }
        }
    }

    /**
     * Builds a one-line summary. Internet reports a missing device, missing OLT measures or ok;
     * IPTV reports customer and device each as missing or ok.
     */
    private synchronized String getBirthDataBasedOnStatus() {
        String birthData, deviceName, costumerName;
        if (this.serviceType == Service.ServiceType.INTERNET_FTTH) {
            String status = this.sban == null ? this.getString(R.string.ftth_birth_status_device_missing) : (this.sban.getOltMeasures() == null ? this.getString(R.string.ftth_birth_status_olt_measures_missing) : this.getString(R.string.ftth_birth_status_device_ok));
            birthData = this.getString(R.string.ftth_internet_birth_status, status);
        } else {
            if (this.outOfBandStatusFrecuencia == null) {
                deviceName = this.getString(R.string.ftth_birth_status_device_missing);
                costumerName = this.getString(R.string.ftth_birth_status_costumer_missing);
            } else {
                costumerName = this.outOfBandStatusFrecuencia.getCustomerData() == null ? this.getString(R.string.ftth_birth_status_costumer_missing) : this.getString(R.string.ftth_birth_status_costumer_ok);
                deviceName = this.outOfBandStatusFrecuencia.getDeviceData() == null ? this.getString(R.string.ftth_birth_status_device_missing) : this.getString(R.string.ftth_birth_status_device_ok);
            }

            birthData = this.getString(R.string.ftth_birth_status, costumerName, deviceName);
        }

        return birthData;
    }

    /**
     * Loads birth data from the JSON stored on the order only when none is in memory, so freshly
     * fetched data is never overwritten. Empty or malformed JSON leaves the field null.
     */
    private synchronized void loadBirthDataBasedOnWo() {
        String json;
        if (this.serviceType == Service.ServiceType.INTERNET_FTTH) {
            if (this.sban != null) {
                return;
            }
            json = this.isRepair() ? this.getWo().getOutOfBandStatusFrecuencia() : this.getService().getOutOfBandStatusFrecuencia();
            if (json != null && !json.isEmpty()) {
                try {
                    this.sban = new Gson().fromJson(json, SBAN.class);
                } catch (Exception ignored) {
                }
            }
        } else {
            if (this.outOfBandStatusFrecuencia != null) {
                return;
            }
            json = this.isRepair() ? this.getWo().getOutOfBandStatusFrecuencia() : this.getService().getOutOfBandStatusFrecuencia();
            if (json != null && !json.isEmpty()) {
                try {
                    this.outOfBandStatusFrecuencia = new Gson().fromJson(json, OutOfBandStatusFrecuencia.class);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void getBirthData() {

        // Internet makes one SBAN request, whose response handleOk routes by its task id. Every
        // other type goes to callFTTHIPTVTaskBirth, which issues two requests.
        if (this.serviceType == Service.ServiceType.INTERNET_FTTH) {
            this.progressDialog = new DialogBuilder(this).buildProgressDialog();
            Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_FTTH_INTERNET_BIRTH_DEVICE, "general/SBAN?accountNumber=" + FTTH_ACCOUNT_PREFIX + this.getWo().getExternalIdAccount()));
        } else {
            this.callFTTHIPTVTaskBirth();
        }
    }

    private void activateIptvDeviceFtth(String serial) {
        // The serial is adjusted before the check, so the 15-character rule applies to the
        // adjusted value.
        serial = utilities.fixInventoryAddress(serial);
        this.clearTimer();
        if (!this.iptvSerialIsValid(serial)) {
            new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_iptv_serial)).buildErrorDialog();
        } else {
            EsbTransactionRequest request = new EsbTransactionRequest();
            request.setTransaction(new EsbTransaction());
            request.getTransaction().setVersion("addIPTVEquipmentV1");
            request.getTransaction().setKey(this.getWo().getExternalIdAccount());
            request.getTransaction().setSerialNumber(serial);
            request.getTransaction().setOffice(this.getWo().getSucursal());
            try {
                // This overload also records the serial with the stored transaction.
                FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction(), serial);
            } catch (Exception ignored) {

            }
            this.callFTTHTask(Constants.FS_ACTION_FTTH_INTERNET_PHONE, request);
        }
    }

    private boolean iptvSerialIsValid(String serial) {
        // Only exactly 15 characters pass the length check, for example "ABCDE1234567890"; the
        // pattern is compiled on each call.
        boolean validLength = serial != null && serial.length() == 15;
        if (validLength) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(serial);
            return matcher.matches();
        }
        return false;
    }

    private boolean internetSerialIsValid(String serial) {
        // The required length comes from FtthUtils based on the serial itself, so different serial
        // forms can need different lengths; null fails.
        boolean validLength = serial != null && serial.length() == FtthUtils.serialRequiredLength(serial);
        if (validLength) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(serial);
            return matcher.matches();
        }
        return false;
    }

    private void drawCallFeatureFtthComponents(ViewGroup layout, LayoutInflater inflater) {

        this.addFtthHeaders(layout, inflater);
        // Phone number and serial are shown read-only, taken from the order in a repair and from
        // the service line otherwise.
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthPhoneNumber = new TextValue(this.getString(R.string.label_wo_ftth_phone_number), this.isRepair() ? this.getWo().getNumeroTelefono() : this.getService().getNumeroTelefono(), false), inflater));
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthSerialNumber = new TextValue(this.getString(R.string.label_wo_ftth_serial_number), this.isRepair() ? this.getWo().getNumeroSerieMacAddress() : this.getService().getSerialNumberMacAddress(), false), inflater));
        this.addSimpleActivateButtonIfNeeded(layout, inflater, this::activatePhoneCallFeatureFtth);
        this.drawGetButton(layout, inflater);

    }

    private void addSimpleActivateButtonIfNeeded(ViewGroup layout, LayoutInflater inflater, Runnable runnable) {
        // Shown only when editable, not an uninstall and not a repair.
        if (this.isEditable() && !this.isUninstall() && !this.isRepair()) {

            View view = SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_section_activate)), inflater);
            //longclick listener for debug
            view.setOnLongClickListener(v -> {
                onTitleLongPress();
                return true;
            });

            layout.addView(view);
            layout.addView(SimpleWOActivity.getViewByValue(this, this.buttonActivateSimple = new ButtonValue(this.getString(R.string.label_wo_service_activate), (v) -> runnable.run(), R.drawable.selector_green_button), inflater));
        }
    }


    private void onTitleLongPress() {
        // Shows the last sent add-IPTV JSON, when one was sent in this instance, and the
        // transaction stored for this row.
        EsbTransaction esbTransaction = FSDAO.getEsbTransaction(this, this.getRowId());
        if (esbTransaction == null) {
            new DialogBuilder(this).setMessage(this.getString(R.string.esb_debug_no_transaction)).buildErrorDialog();
        } else {
            Gson gson = new Gson();
            StringBuilder sb = new StringBuilder();
            if (lastEsb != null) {
                sb.append("Last ESB sent:\n\n");
                sb.append(lastEsb);
                sb.append("\n\n");
            }
            String json = gson.toJson(esbTransaction);
            sb.append("Last ESB response:\n\n");
            sb.append(json);
            new DialogBuilder(this).setTitle(this.getString(R.string.esb_debug_title)).setMessage(sb.toString()).buildInfoDialog();
        }
    }

    private void activatePhoneCallFeatureFtth() {
        // Call features carry no serial; the plan, phone number and account key identify the
        // request.
        this.clearTimer();
        EsbTransactionRequest request = new EsbTransactionRequest();
        request.setTransaction(new EsbTransaction());
        request.getTransaction().setVersion("addCallFeatureV1");
        request.getTransaction().setPlanId(this.getActivationCode());
        String phoneNumber = this.isRepair() ? this.getWo().getNumeroTelefono() : this.getService().getNumeroTelefono();
        request.getTransaction().setTelephone(phoneNumber);
        request.getTransaction().setKey(this.getWo().getExternalIdAccount());
        try {
            FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction());
        } catch (Exception ignored) {

        }
        this.callFTTHTask(Constants.FS_ACTION_FTTH_INTERNET_PHONE, request);
    }

    private void callFTTHTask(int taskId, EsbTransactionRequest request) {
        // Every sent request is logged and shows a progress dialog. The transactionid header
        // carries the same row id that getInternetFtthStatus later queries, and handleOk picks the
        // response handler by taskId.
        this.saveObjectToEsbLog(request);
        this.progressDialog = new DialogBuilder(this).buildProgressDialog();
        Utilities.executeTask(new FSTask<>(this, this, taskId, "ESB/create").setPostHeaderConsumer(stringStringBasicHeader -> stringStringBasicHeader.addHeader("transactionid", ServiceInternetFTTHActivity.this.getRowId())), request);
    }

    /**
     * Each logged request adds three entries (a timestamp, the pretty JSON and a blank separator);
     * it lives only as long as this instance.
     */
    private final List<String> esbLog = new ArrayList<String>();

    private void saveObjectToEsbLog(Object o) {
        try {
            // Logging failures are swallowed so they never stop the request from being sent.
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(o);
            esbLog.add(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            esbLog.add(json);
            esbLog.add("\n");
        } catch (Exception e){};
    }

    private void callFTTHIPTVTaskBirth() {
        String serial, customer;
        try {
            // Each path is URL-encoded because it is sent as one query value; for example, the "/"
            // before the serial becomes "%2F".
            serial = URLEncoder.encode("getDeviceStatusInformation/" + this.getActiveSerialNumber(), "UTF-8");
            customer = URLEncoder.encode("getAggregatedInfoByCustomerId/" + this.getWo().getExternalIdAccount(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Returns before the progress dialog and counter are set, so nothing is shown when
            // encoding fails.
            return;
        }
        this.progressDialog = new DialogBuilder(this).buildProgressDialog();

        // Set before both tasks start so the dialog stays until both responses arrive: the first
        // brings it from 2 to 1, and the second from 1 to 0, which hides it.
        this.executedTaskCount = 2;

        Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_FTTH_IPTV_BIRTH_DEVICE, "general/BEC?request=" + serial));
        Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_FTTH_IPTV_BIRTH_CUSTOMER, "general/BEC?request=" + customer));
    }

    private String getActiveSerialNumber() {
        // Prefers the serial typed into the activate field, adjusted; without that field it falls
        // back to the serial stored on the order or service line.
        if (this.buttonActivate != null) {
            return utilities.fixInventoryAddress(this.buttonActivate.getComponentValue());
        }
        ObjectSupplier<String> driver = this.getSerialGetter(this.getWo(), this.getService());
        return driver != null ? driver.get() : null;
    }

    @SuppressLint("DefaultLocale")
    private void drawTelephonyFtthComponents(ViewGroup layout, LayoutInflater inflater) {

        this.addFtthHeaders(layout, inflater);
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthPhoneNumber = new TextValue(this.getString(R.string.label_wo_ftth_phone_number), this.isRepair() ? this.getWo().getNumeroTelefono() : this.getService().getNumeroTelefono(), false), inflater));
        (this.ftthPort = new TextValue(this.getString(R.string.label_wo_ftth_port), this.isRepair() ? this.getWo().getPuerto() : this.getService().getPuerto(), false)).setIsNumber(true);
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthPort, inflater));
        // Unlike the IPTV device screen, the activate field starts empty.
        this.addActivateButtonIfNeeded(layout, inflater, this::activateInternetPhoneFtth, false);
        this.drawGetButton(layout, inflater);
        if (this.isEditable() && !this.isUninstall()) {
            layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_section_change)), inflater));
            // Despite being on the telephony screen, confirming change calls changeInternetFtth,
            // which for TELEFONIA_IP_FTTH outside repairs records the change locally without an
            // ESB call.
            layout.addView(SimpleWOActivity.getViewByValue(this, this.buttonChange = new ButtonTextValue(this.getString(R.string.label_wo_service_change), "", this.getString(R.string.label_wo_service_change), v -> utilities.confirm(this, this.getString(R.string.msg_action_title), this.getString(R.string.msg_action_message) + " (ACTIVATE)", this.getString(R.string.msg_action_ok), this.getString(R.string.msg_action_cancel), () -> this.changeInternetFtth(this.buttonChange.getComponentValue()), null), R.drawable.selector_blue_button), inflater));
            this.buttonChange.setEnabled(this.isRepair());
        }
    }

    private void changeTelephonyFtth(String serial) {
        // Records the VoIP request locally without sending it, then overwrites the stored
        // transaction with a locally built Completed one. Because Completed is final,
        // drawStatusBasedOnTransaction returns true and no poll is scheduled.
        serial = utilities.fixInventoryAddress(serial);
        if (!this.internetSerialIsValid(serial)) {
            new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_serial)).buildErrorDialog();
        } else {
            // The serial sent with the VoIP request is the current one: the order's serial in a
            // repair, otherwise the activate field.
            String contract = this.isRepair() ? this.getWo().getNumeroSerieMacAddress() : this.buttonActivate.getComponentValue();
            EsbTransactionRequest request = new EsbTransactionRequest();
            request.setTransaction(new EsbTransaction());
            request.getTransaction().setVersion("addVoIPServiceV1");
            request.getTransaction().setSerialNumber(contract);
            request.getTransaction().setPlanId(this.getActivationCode());
            request.getTransaction().setTelephone(this.isRepair() ? this.getWo().getNumeroTelefono() : this.getService().getNumeroTelefono());
            request.getTransaction().setKey(this.getWo().getExternalIdAccount());
            // A stored port that is not a number is left out of the request.
            String port = this.ftthPort.getComponentValue();
            // Only 1 to 9 digits are parsed, so the value always fits an int: "12" becomes 12,
            // while "abc" or a 10-digit value becomes null.
            request.getTransaction().setPort(port != null && port.matches("\\d{1,9}") ? Integer.valueOf(port) : null);
            try {
                FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction(), serial);
            } catch (Exception ignored) {

            }
            EsbTransaction transaction = new EsbTransaction();
            transaction.setId(this.getRowId());
            transaction.setSerialNumber(contract);
            transaction.setStatus("Completed");
            transaction.setVersion("addVoIPServiceV1");
            FSDAO.saveEsbTransaction(this, this.getRowId(), transaction);

            if (!this.drawStatusBasedOnTransaction(transaction, false)) {
                this.retry();
            }

        }
    }

    private void addActivateButtonIfNeeded(ViewGroup layout, LayoutInflater inflater, ObjectConsumer<String> activation, boolean setSerialFromWO) {
        // Starts empty unless setSerialFromWO asks for the serial already stored on the order or
        // service line.
        String currentValue = "";

        if (setSerialFromWO) {
            ObjectSupplier<String> driver = this.getSerialGetter(this.getWo(), this.getService());
            if (driver != null) {
                currentValue = driver.get();
            }
        }

        // Shown only for editable installs, never for uninstalls or repairs. The action runs only
        // after confirmation, and any pending poll is cleared first.
        if (this.isEditable() && !this.isUninstall() && !this.isRepair()) {
            layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_section_activate)), inflater));
            layout.addView(SimpleWOActivity.getViewByValue(this, this.buttonActivate = new ButtonTextValue(this.getString(R.string.label_wo_service_sn), currentValue, this.getString(R.string.label_wo_service_activate), v -> utilities.confirm(this, this.getString(R.string.msg_action_title), this.getString(R.string.msg_action_message) + " (ACTIVATE)", this.getString(R.string.msg_action_ok), this.getString(R.string.msg_action_cancel), () -> {

                ServiceInternetFTTHActivity.this.clearTimer();
                activation.accept(ServiceInternetFTTHActivity.this.buttonActivate.getComponentValue());
            }, null), R.drawable.selector_red_button), inflater));
        }
    }

    private void clearTimer() {
        // Resetting the count gives the next request a fresh budget of 10 polls; removing queued
        // callbacks stops an earlier poll from firing after a new request.
        TIMER_COUNT = 0;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.hideProgressDialog();
    }

    /** @noinspection SameParameterValue*/
    private void addFtthHeaders(ViewGroup layout, LayoutInflater inflater) {
        // Account number and plan code are always shown read-only at the top of every fiber
        // section.
        this.ftthInternetNumeroCuenta = new TextValue(this.getString(R.string.label_wo_ftth_internet_numero_cuenta), this.getWo().getExternalIdAccount(), false);
        this.ftthPlanId = new TextValue(this.getString(R.string.label_wo_ftth_plan_id), this.getActivationCode(), false);
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthInternetNumeroCuenta, inflater));
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthPlanId, inflater));
    }

    @SuppressLint("DefaultLocale")
    private void drawInternetFtthComponents(ViewGroup layout, LayoutInflater inflater, boolean showActivation) {

        // Builds, in order: headers, birth-data status with get and view buttons, meter and
        // dwelling fields, FAT id and coordinates with the map button, then the activation, change
        // and status sections when showActivation is set.
        this.addFtthHeaders(layout, inflater);

        boolean treatAsRepair = this.treatAsRepair();

        layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_iptv_birth_title)), inflater));
        this.loadBirthDataBasedOnWo();
        layout.addView(SimpleWOActivity.getViewByValue(this, this.iptvBirthCertificate = new TextValue(this.getString(R.string.label_wo_ftth_iptv_birth_status), this.getBirthDataBasedOnStatus(), false), inflater));
        if (this.isEditable()) {
            layout.addView(SimpleWOActivity.getViewByValue(this, this.getBirthCertificate = new ButtonValue(this.getString(R.string.label_wo_ftth_iptv_device_get_birth), (v) -> this.getBirthData(), R.drawable.selector_green_button), inflater));
        }
        layout.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(this.getString(R.string.label_wo_ftth_iptv_device_view_birth), (v) -> this.viewBirthData(), R.drawable.selector_green_button), inflater));

        layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_values_title)), inflater));

        // Meter and dwelling are editable only on an editable install, not on an uninstall or
        // repair.
        this.ftthInternetNumeroMedidor = new TextValue(this.getString(R.string.label_wo_ftth_internet_numero_medidor), this.isRepair() ? this.getWo().getNumeroMedidor() : this.getService().getNumeroMedidor(), (this.isEditable() && !this.isUninstall() && !this.isRepair()));
        this.ftthInternetIdVivienda = new TextValue(this.getString(R.string.label_wo_ftth_internet_id_vivienda), this.isRepair() ? this.getWo().getBanderaCable() : this.getService().getBanderaCable(), (this.isEditable() && !this.isUninstall() && !this.isRepair()));

        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthInternetNumeroMedidor, inflater));
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthInternetIdVivienda, inflater));

        // getIdFat also caches cajaEmpalme, which saveValuesByService writes back for this service
        // type.
        this.ftthInternetIdFat = new TextValue(this.getString(R.string.label_wo_ftth_internet_id_fat), this.getIdFat(), false);
        this.ftthInternetFatGeo = new TextValue(this.getString(R.string.label_wo_ftth_internet_id_fat_geo), this.getFatGeoUsingCoords(), false);

        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthInternetIdFat, inflater));
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthInternetFatGeo, inflater));

        layout.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(this.getString(R.string.label_wo_ftth_internet_view_ftth), (v) -> this.showFatMap(), R.drawable.selector_green_button), inflater));

        if (showActivation) {
            // Activation is offered only on an editable install that is not treated as a repair.
            if (!treatAsRepair && this.isEditable() && !this.isUninstall() && !this.isRepair()) {
                layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_section_activate)), inflater));
                layout.addView(SimpleWOActivity.getViewByValue(this, this.buttonActivate = new ButtonTextValue(this.getString(R.string.label_wo_service_sn), "", this.getString(R.string.label_wo_service_activate), v -> utilities.confirm(this, this.getString(R.string.msg_action_title), this.getString(R.string.msg_action_message) + " (ACTIVATE)", this.getString(R.string.msg_action_ok), this.getString(R.string.msg_action_cancel), () -> ServiceInternetFTTHActivity.this.activateInternetFtth(ServiceInternetFTTHActivity.this.buttonActivate.getComponentValue()), null), R.drawable.selector_red_button), inflater));
            }
            if (this.isEditable() && (!this.isUninstall() || treatAsRepair)) {
                layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_section_change)), inflater));
                layout.addView(SimpleWOActivity.getViewByValue(this, this.buttonChange = new ButtonTextValue(this.getString(R.string.label_wo_service_change), "", this.getString(R.string.label_wo_service_change), v -> utilities.confirm(this, this.getString(R.string.msg_action_title), this.getString(R.string.msg_action_message) + " (ACTIVATE)", this.getString(R.string.msg_action_ok), this.getString(R.string.msg_action_cancel), () -> ServiceInternetFTTHActivity.this.changeInternetFtth(ServiceInternetFTTHActivity.this.buttonChange.getComponentValue()), null), R.drawable.selector_blue_button), inflater));
                // Change starts enabled only for repairs, or when treatAsRepair is true; otherwise
                // a Completed activation enables it.
                this.buttonChange.setEnabled(treatAsRepair || this.isRepair());
            }
            this.drawGetButton(layout, inflater);
        }
    }

    private void changeInternetFtthWithDefaultSerials(View v) {
        // Sends an equipment change between two fixed serials, with the order's activation code as
        // plan.
        this.doInternetFtthChange("2005DFB000371", "2005DFB000444", false);
    }

    private String getFatGeoUsingCoords() {
        // Reads the same FAT string as getIdFat and shows its second and third parts as
        // coordinates.
        String caja = this.getCajaEmpalme();
        String[] parts = this.parseFatCoords(caja);
        return this.getFatGeo(parts[1], parts[2]);
    }

    private String getFatGeo(String lat, String lon) {
        // Empty or "0" for either part gives the not-set label; for example "9.93" and "-84.08"
        // give "9.93 / -84.08".
        return lat.isEmpty() || lon.isEmpty() || "0".equals(lat) || "0".equals(lon) ? this.getString(R.string.label_wo_ftth_internet_id_fat_geo_not_set) : lat + " / " + lon;
    }

    private void showFatMap() {
        String caja = this.getCajaEmpalme();
        // An empty or missing FAT string shows an error instead of opening the map; a failure
        // while starting the map shows an invalid-FAT error with the string.
        if (caja != null && !caja.isEmpty()) {
            try {
                Intent intent = new Intent(this, MapPointActivity.class);
                String[] parts = this.parseFatCoords(caja);
                intent.putExtra("FAT", parts[0]);
                intent.putExtra("LAT", parts[1]);
                intent.putExtra("LONG", parts[2]);
                intent.putExtra("CUSTOMER_LAT", this.getWo().getLatitud());
                intent.putExtra("CUSTOMER_LONG", this.getWo().getLongitud());
                // The result comes back through onActivityResult under ACTIVITY_RESULT_FAT.
                this.startActivityForResult(intent, ACTIVITY_RESULT_FAT);
            } catch (Exception e) {
                new DialogBuilder(this).setMessage(this.getString(R.string.gpon_validate_ftth_invalid_fat, caja)).buildErrorDialog();
            }
        } else {
            new DialogBuilder(this).setMessage(this.getString(R.string.gpon_validate_ftth_fat)).buildErrorDialog();
        }
    }

    private String[] parseFatCoords(String fat) {
        // Always returns three parts, padding missing ones with "". For example "F1:9.9:-84.1"
        // gives F1, 9.9 and -84.1, "F1" gives F1 and two blanks, and null becomes "::", whose
        // split yields no parts, so all three are "".
        if (fat == null || fat.isEmpty()) {
            fat = "::";
        }
        String[] parts = fat.split(":");
        return new String[]{parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""};
    }

    private void drawGetButton(ViewGroup layout, LayoutInflater inflater) {
        layout.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(this.getString(R.string.label_wo_ftth_internet_section_status)), inflater));

        // The status starts at the default label; drawStatusBasedOnTransaction and drawErrorStatus
        // overwrite it and its color.
        this.ftthInternetStatus = new TextValue(this.getString(R.string.label_wo_ftth_internet_status), this.getString(R.string.label_wo_ftth_internet_status_default), false);
        this.ftthInternetStatusDetail = new TextValue(this.getString(R.string.label_wo_ftth_internet_status_detail), "", false);

        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthInternetStatus, inflater));
        layout.addView(SimpleWOActivity.getViewByValue(this, this.ftthInternetStatusDetail, inflater));
        layout.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(this.getString(R.string.label_wo_ftth_internet_button_get), (v) -> this.getInternetFtthStatus(), R.drawable.selector_green_button), inflater));
        // The log button shows requests sent in this instance only.
        layout.addView(SimpleWOActivity.getViewByValue(this, new ButtonValue(this.getString(R.string.label_wo_ftth_log), (v) -> this.showEsbLog(), R.drawable.selector_red_button), inflater));

    }

    private void showEsbLog() {

        // An empty log shows a message dialog instead of an empty list.
        if (this.esbLog.size() == 0) {
            new DialogBuilder(ServiceInternetFTTHActivity.this).setMessage("No hay mensajes ESB").buildErrorDialog();
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String log: this.esbLog) {
            sb.append(log).append("\n");
        }

        new DialogBuilder(ServiceInternetFTTHActivity.this).setMessage(sb.toString()).buildInfoDialog();
    }

    private String getIdFat() {
        // Caches the FAT string as a side effect. A null string makes split throw, which is caught
        // and shown as "-".
        this.cajaEmpalme = this.getCajaEmpalme();
        try {
            return this.cajaEmpalme.split(":")[0];
        } catch (Exception e) {
            Log.e(TAG, "invalid value for cajaEmpalme: " + this.cajaEmpalme);
            return "-";
        }
    }


    private String getCajaEmpalme() {
        // Takes the service line's value whenever there is one and falls back to the work order
        // otherwise; this is not the isRepair choice used by getRowId.
        return this.getService() != null ? this.getService().getCajaEmpalme() : this.getWo().getCajaEmpalme();
    }

    private void changeInternetFtth(String serial) {
        // Three paths after validation: an ESB change for repairs and non-telephony types, and a
        // local-only change record for telephony outside repairs.
        serial = utilities.fixInventoryAddress(serial);
        if (!this.internetSerialIsValid(serial)) {
            new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_serial)).buildErrorDialog();
        } else if (this.isRepair() || this.serviceType != Service.ServiceType.TELEFONIA_IP_FTTH) {
            boolean treatAsRepair = this.treatAsRepair();
            if (treatAsRepair && this.treatAsRepairCounterPart == null) {
                new DialogBuilder(this).setMessage(this.getString(R.string.error_no_counterpart_treat_as_repair)).buildErrorDialog();
                return;
            }

            // A set counterpart supplies the old serial first; otherwise it comes from the order
            // in a repair and from the activate field elsewhere.
            String oldSerial = this.treatAsRepairCounterPart != null ? this.treatAsRepairCounterPart.getSerieCambioCaja() : (this.isRepair() ? this.getWo().getNumeroSerieMacAddress() : this.buttonActivate.getComponentValue());
            // In a repair, the first change records the current serial as the activation's new
            // serial; later changes read that recorded serial back as the old serial.
            if (treatAsRepair || this.isRepair()) {
                EsbActivation esbActivation = FSDAO.getEsbActivation(this, this.getRowId());
                if (esbActivation == null || esbActivation.getNewSerial() == null) {
                    esbActivation = new EsbActivation();
                    esbActivation.setId(this.getRowId());
                    esbActivation.setNewSerial(oldSerial);
                    esbActivation.setOldSerial(null);
                    FSDAO.saveEsbActivation(this, esbActivation);
                } else {
                    // el oldSerial es el nuevo serial guardado en la activación
                    oldSerial = esbActivation.getNewSerial();
                }
            }

            Log.i(TAG, "**** Doing esb-change " + oldSerial + " => " + serial);
            this.doInternetFtthChange(oldSerial, serial, treatAsRepair);


        } else {
            // SE CAMBIO A TELEFONIA_IP UNA QUE  NO REQUIERE DE CAMBIO A NIVEL DE ESB
            String oldSerial = this.buttonActivate.getComponentValue();

            EsbTransactionRequest request = new EsbTransactionRequest();
            request.setTransaction(new EsbTransaction());
            request.getTransaction().setVersion("updateEquipmentV1");
            request.getTransaction().setKey(this.getWo().getExternalIdAccount());
            request.getTransaction().setOldSerialNumber(oldSerial);
            request.getTransaction().setSerialNumber(serial);
            request.getTransaction().setPlanId(this.getActivationCode());
            // This transaction is built as Completed and only stored locally. Drawing it with
            // fromResult true runs onTransactionCompleted, and doSaveMeasurements then persists
            // the order.
            request.getTransaction().setStatus("Completed");

            FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction(), oldSerial, serial);
            this.drawStatusBasedOnTransaction(request.getTransaction(), true);
            this.doSaveMeasurements();
        }
    }

    private void doInternetFtthChange(String oldSerial, String newSerial, boolean treatAsRepair) {
        EsbTransactionRequest request = new EsbTransactionRequest();
        request.setTransaction(new EsbTransaction());
        request.getTransaction().setVersion("updateEquipmentV1");
        request.getTransaction().setKey(this.getWo().getExternalIdAccount());
        request.getTransaction().setOldSerialNumber(oldSerial);
        request.getTransaction().setSerialNumber(newSerial);
        // When treating the order as a repair the plan id is left off, so only the serials and
        // account key are sent.
        if (!treatAsRepair) {
            request.getTransaction().setPlanId(this.getActivationCode());
        }

        try {
            // Both serials are stored with the local transaction before sending, so a stored
            // change can be restored on the next screen start.
            FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction(), oldSerial, newSerial);
        } catch (Exception ignored) {
        }
        this.callFTTHTask(Constants.FS_ACTION_FTTH_INTERNET, request);

    }

    private void changeIptvFtth(String serial) {
        // Outside repairs the old serial is read from the activate field.
        serial = utilities.fixInventoryAddress(serial);
        if (!this.iptvSerialIsValid(serial)) {
            new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_iptv_serial)).buildErrorDialog();
        } else {
            EsbTransactionRequest request = new EsbTransactionRequest();
            request.setTransaction(new EsbTransaction());
            request.getTransaction().setVersion("updateIPTVEquipmentV1");
            request.getTransaction().setKey(this.getWo().getExternalIdAccount());
            String oldSerial = this.isRepair() ? this.getWo().getNumeroSerieMacAddress() : this.buttonActivate.getComponentValue();
            request.getTransaction().setOldSerialNumber(oldSerial);
            request.getTransaction().setSerialNumber(serial);
            request.getTransaction().setPlanId(this.getActivationCode());
            request.getTransaction().setOffice(this.getWo().getSucursal());
            try {
                FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction(), oldSerial, serial);
            } catch (Exception ignored) {

            }
            this.callFTTHTask(Constants.FS_ACTION_FTTH_INTERNET, request);
        }
    }

    private void activateInternetPhoneFtth(String serial) {
        // Pending polls are cleared before validation, so an invalid serial still cancels polling.
        this.clearTimer();
        serial = utilities.fixInventoryAddress(serial);
        if (!this.internetSerialIsValid(serial)) {
            new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_serial)).buildErrorDialog();
        } else {
            EsbTransactionRequest request = new EsbTransactionRequest();
            request.setTransaction(new EsbTransaction());
            request.getTransaction().setVersion("addVoIPServiceV1");
            request.getTransaction().setSerialNumber(serial);
            request.getTransaction().setPlanId(this.getActivationCode());
            request.getTransaction().setTelephone(this.isRepair() ? this.getWo().getNumeroTelefono() : this.getService().getNumeroTelefono());
            request.getTransaction().setKey(this.getWo().getExternalIdAccount());
            // A stored port that is not a number is left out of the request.
            String port = this.ftthPort.getComponentValue();
            // Same port parsing as in changeTelephonyFtth: up to 9 digits, otherwise null.
            request.getTransaction().setPort(port != null && port.matches("\\d{1,9}") ? Integer.valueOf(port) : null);
            try {
                FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction(), serial);
            } catch (Exception ignored) {

            }
            this.callFTTHTask(Constants.FS_ACTION_FTTH_INTERNET_PHONE, request);

        }
    }

    private void activateInternetFtth(String serial) {
        // The serial is adjusted before validation and sent in its adjusted form.
        this.clearTimer();
        serial = utilities.fixInventoryAddress(serial);
        if (!this.internetSerialIsValid(serial)) {
            new DialogBuilder(this).setMessage(this.getString(R.string.msg_validate_ftth_serial)).buildErrorDialog();
        } else {
            EsbTransactionRequest request = new EsbTransactionRequest();
            request.setTransaction(new EsbTransaction());
            request.getTransaction().setVersion("addEquipmentV1");
            request.getTransaction().setKey(this.getWo().getExternalIdAccount());
            request.getTransaction().setSerialNumber(serial);
            request.getTransaction().setPlanId(this.getActivationCode());
            try {
                FSDAO.saveEsbTransaction(this, this.getRowId(), request.getTransaction(), serial);
            } catch (Exception ignored) {
            }
            this.callFTTHTask(Constants.FS_ACTION_FTTH_INTERNET, request);

        }
    }

    private String getRowId() {
        // One key per order or service line: stored transactions, the transactionid header and the
        // retrieve query all use it, so they match only when isRepair gives the same answer each
        // time.
        return this.isRepair() ? this.getWo().getObjectId() : this.getService().getRowIdLinea();
    }

    private void getInternetFtthStatus() {

        this.progressDialog = new DialogBuilder(this).buildProgressDialog();
        // The response goes to handleOkInternetFtthGet, which may schedule another poll through
        // retry.
        Utilities.executeTask(new FSTask<>(this, this, Constants.FS_ACTION_FTTH_GET, "ESB/retrieve?transactionId=" + this.getRowId()));
    }

    private void handleOkInternetFtth(String pResult) {

        Log.d(TAG, pResult);
        // The status is compared as a string, and only "400" counts as an error. Otherwise the
        // response field holds the transaction as nested JSON, which is parsed, stored and drawn.
        EsbTransactionResult result = new Gson().fromJson(pResult, EsbTransactionResult.class);

        if ("400".equals(result.getStatus())) {

            this.drawErrorStatus(this.getString(R.string.label_wo_ftth_internet_400));

        } else {

            EsbTransaction transaction = new Gson().fromJson(result.getResponse(), EsbTransaction.class);
            FSDAO.saveEsbTransaction(this, this.getRowId(), transaction);

            // A non-final status schedules a poll; the success dialog is shown either way.
            if (!this.drawStatusBasedOnTransaction(transaction, true)) {
                this.retry();
            }

            new DialogBuilder(this).setMessage(this.getString(R.string.message_ffth_ok)).buildInfoDialog();
        }
    }

    private void retry() {
        // Polls at most 10 times, 5000 ms apart, so about 50 seconds of waiting before it stops;
        // clearTimer restarts the count. Each call drops the previous handler's queue before
        // posting, so only one poll is pending.
        if (TIMER_COUNT < 10) {
            TIMER_COUNT++;
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            this.handler = new Handler();
            this.handler.postDelayed(this::getInternetFtthStatus, 5000);
        }
    }

    private void handleOkInternetPhoneFtth(String pResult) {

        Log.d(TAG, pResult);
        // Same handling as handleOkInternetFtth, for requests sent with the phone task id.
        EsbTransactionResult result = new Gson().fromJson(pResult, EsbTransactionResult.class);

        if ("400".equals(result.getStatus())) {

            this.drawErrorStatus(this.getString(R.string.label_wo_ftth_internet_400));

        } else {

            EsbTransaction transaction = new Gson().fromJson(result.getResponse(), EsbTransaction.class);
            FSDAO.saveEsbTransaction(this, this.getRowId(), transaction);

            if (!this.drawStatusBasedOnTransaction(transaction, true)) {
                this.retry();
            }
            new DialogBuilder(this).setMessage(this.getString(R.string.message_ffth_ok)).buildInfoDialog();
        }
    }

    private void handleOkInternetFtthGet(String pResult) {

        Log.d(TAG, pResult);

        try {
            // A parse failure shows the raw result, and a "400" also disables close. No success
            // dialog is shown here, so repeated polls stay quiet.
            EsbTransactionGetResult result = new Gson().fromJson(pResult, EsbTransactionGetResult.class);

            if ("400".equals(result.getStatus())) {
                this.drawErrorStatus(this.getString(R.string.label_wo_ftth_internet_400));
                this.setButtonCloseEnabled(false);
            } else {

                EsbTransaction transaction = new Gson().fromJson(result.getResponse(), EsbTransaction.class);
                FSDAO.saveEsbTransaction(this, this.getRowId(), transaction);

                if (!this.drawStatusBasedOnTransaction(transaction, true)) {
                    this.retry();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error parsing result", e);
            new DialogBuilder(this).setMessage("Invalid result: \n" + pResult).buildErrorDialog();
        }
    }

    private void setButtonCloseEnabled(boolean enabled) {
        if (this.buttonClose != null) {
            this.buttonClose.setEnabled(enabled);
        }
    }

    private boolean isDebugSerial(String serial) {
        return "123456789012346".equals(serial) || "123456789012345".equals(serial);
    }

    private void drawErrorStatus(String message) {
        // The status text is replaced by the message in red; the buttons are left unchanged.
        this.ftthInternetStatus.setComponentColor(this.getColor(R.color.red_dark));
        this.ftthInternetStatus.setComponentValue(message);
    }

    /**
     * Failed and ManualTask re-enable activation, and change too when the transaction is a change.
     * Accepted, Received, InProgress and Retrying turn yellow. Completed turns green, fills the
     * buttons and, when fromResult is true, runs onTransactionCompleted. Returns true only for
     * Failed, ManualTask and Completed; any other or unknown status returns false, so callers
     * schedule a poll.
     */
    private boolean drawStatusBasedOnTransaction(EsbTransaction transaction, boolean fromResult) {
        boolean isFinal = false;
        if ("Failed".equals(transaction.getStatus()) || "ManualTask".equals(transaction.getStatus())) {
            this.ftthInternetStatus.setComponentColor(this.getColor(R.color.red_dark));
            if (transaction.isChange()) {
                if (this.buttonChange != null) {
                    this.buttonChange.setEnabled(true);
                }
            }
            if (this.buttonActivate != null) {
                this.buttonActivate.setEnabled(true);
            }
            isFinal = true;
        } else if ("Accepted".equals(transaction.getStatus()) || "Received".equals(transaction.getStatus()) || "InProgress".equals(transaction.getStatus()) || "Retrying".equals(transaction.getStatus())) {
            this.ftthInternetStatus.setComponentColor(this.getColor(R.color.yellow_dark));
        } else if ("Completed".equals(transaction.getStatus())) {
            this.ftthInternetStatus.setComponentColor(this.getColor(R.color.green_dark));
            this.setValuesBasedOnCompletedResult(transaction);
            if (fromResult) {
                this.onTransactionCompleted();
            }
            isFinal = true;
        }
        this.ftthInternetStatus.setComponentValue(transaction.getStatus());
        return isFinal;
    }

    private void onTransactionCompleted() {
        // Only repairs of internet, IP telephony or IPTV device save measurements automatically
        // when a transaction completes.
        switch (this.serviceType) {
            case INTERNET_FTTH:
            case TELEFONIA_IP_FTTH:
            case IPTV_DEVICE_FTTH:
                if (this.isRepair()) {
                    this.doSaveMeasurements();
                }
                break;
            default:
                break;
        }
    }


    private void setValuesBasedOnCompletedResult(EsbTransaction transaction) {
        // Any completed transaction enables closing.
        if (this.buttonClose != null) {
            this.buttonClose.setEnabled(true);
        }

        // Buttons are refilled unless this is a repair with a change button, and only on editable
        // screens that are not uninstalls.
        if (!this.isRepair() || this.buttonChange == null) {
            if (this.isEditable() && !this.isUninstall()) {
                if (!transaction.isChange()) {
                    // For a plain activation the activate field shows the serial and is disabled,
                    // while change is enabled and cleared.
                    this.setActivateAndChangeButtonValues(false, transaction.getSerialNumber(), true, null);
                } else {
                    String serial = transaction.getNewSerialNumber() != null ? transaction.getNewSerialNumber() : transaction.getSerialNumber();
                    // For a change the new serial is preferred. When no serial came back, the
                    // activate value is not set, its button is disabled and a warning is shown.
                    this.setActivateAndChangeButtonValues(serial == null, serial, true, null);
                    if (serial == null) {
                        if (this.buttonActivate != null) {
                            this.buttonActivate.setButtonEnabled(false);
                        }
                        new DialogBuilder(this).setMessage(this.getString(R.string.warning_ftth_serial_not_detected)).buildInfoDialog();
                    }
                }
            }
        }
    }

    private void setActivateAndChangeButtonValues(boolean activateEnabled, String serial, boolean changeEnabled, String changeSerial) {
        // A null serial leaves the activate button untouched, while the change button is always
        // set, even to a null text.
        if (this.buttonActivate != null && serial != null) {
            this.buttonActivate.setComponentValue(serial);
            this.buttonActivate.setEnabled(activateEnabled);
        }
        if (this.buttonChange != null) {
            this.buttonChange.setComponentValue(changeSerial);
            this.buttonChange.setEnabled(changeEnabled);
        }
    }

    @Override
    public void handleOk(int taskId, Object task, String result) {
        // Hides the progress dialog through the counter first, so a batch of two birth requests
        // keeps it until the second response.
        this.hideProgressDialogWithCount();
        try {


            if (taskId == Constants.FS_ACTION_GET_RETURN_ITEMS) {
                this.handleInventoryReturns(result);
            } else if (taskId == Constants.FS_ACTION_FTTH_INTERNET_BIRTH_DEVICE) {
                this.handleOkInternetBirthCustomer(result);
                this.iptvBirthCertificate.setComponentValue(this.getBirthDataBasedOnStatus());
            } else if (taskId == Constants.FS_ACTION_FTTH_IPTV_BIRTH_CUSTOMER) {
                this.handleOkIptvBirthCustomer(result);
                this.iptvBirthCertificate.setComponentValue(this.getBirthDataBasedOnStatus());
            } else if (taskId == Constants.FS_ACTION_FTTH_IPTV_BIRTH_DEVICE) {
                this.handleOkIptvBirthDevice(result);
                this.iptvBirthCertificate.setComponentValue(this.getBirthDataBasedOnStatus());
            } else if (taskId == Constants.FS_ACTION_FTTH_INTERNET) {
                this.handleOkInternetFtth(result);
            } else if (taskId == Constants.FS_ACTION_FTTH_INTERNET_PHONE) {
                this.handleOkInternetPhoneFtth(result);
            } else if (taskId == Constants.FS_ACTION_FTTH_GET) {
                this.handleOkInternetFtthGet(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "unexpected error", e);
            new DialogBuilder(this).setMessage("ESB Error:\n" + e.getMessage() + "\n" + result).buildErrorDialog();
        }
    }

    private void handleInventoryReturns(String result) {
        Log.i(TAG, result);
        try {
            // Parses a JSON array of return items; Utils.fixReturnInventories adjusts the list
            // before it is stored.
            Type listType = new TypeToken<ArrayList<ReturnInventory>>() {
            }.getType();
            this.returnInventories = Utils.fixReturnInventories(new Gson().fromJson(result, listType));
        } catch (Exception e) {
            Log.e(TAG, result, e);
            new DialogBuilder(this).setMessage("Error parsing return inventory:\n" + result).buildErrorDialog();
        }
    }

    private void handleOkInternetBirthCustomer(String result) {
        try {
            SBAN sban = new Gson().fromJson(result, SBAN.class);
            // An error code is raised as an exception so the same catch shows it; sban keeps its
            // previous value.
            if (sban.getErrorCode() != null && !sban.getErrorCode().isEmpty()) {
                throw new RuntimeException(sban.getErrorCode() + ": " + sban.getErrorMessage());
            } else {
                this.sban = sban;
            }
        } catch (Exception e) {
            new DialogBuilder(this).setMessage(e.getMessage()).buildErrorDialog();
        }
    }

    private synchronized void handleOkIptvBirthDevice(String result) {
        // Each IPTV half lands in the shared object, created by whichever response comes first.
        DeviceData deviceData = new Gson().fromJson(result, DeviceData.class);
        if (this.outOfBandStatusFrecuencia == null) {
            this.outOfBandStatusFrecuencia = new OutOfBandStatusFrecuencia();
        }
        this.outOfBandStatusFrecuencia.setDeviceData(deviceData);
    }

    private synchronized void handleOkIptvBirthCustomer(String result) {
        CustomerData customerData = new Gson().fromJson(result, CustomerData.class);
        if (this.outOfBandStatusFrecuencia == null) {
            this.outOfBandStatusFrecuencia = new OutOfBandStatusFrecuencia();
        }
        this.outOfBandStatusFrecuencia.setCustomerData(customerData);
    }

    private void hideProgressDialogWithCount() {
        // Counts down without going below zero; with -1 or 0 the dialog hides on every call.
        if (this.executedTaskCount > 0) {
            this.executedTaskCount--;
        }
        if (this.executedTaskCount <= 0) {
            this.hideProgressDialog();
        }
    }

    @Override
    public void handleError(int taskId, Object task, Exception e) {
        // Errors count toward the batch too, so a failed request does not leave the dialog open.
        this.hideProgressDialogWithCount();
        new DialogBuilder(this).setMessage(e.getMessage()).buildErrorDialog();
    }

    @Override
    protected boolean forceNormalClose() {
        // Forces the normal close only for an internet uninstall that needs equipment.
        return this.isNeedEquipment() && this.isUninstall() && this.serviceType == Service.ServiceType.INTERNET_FTTH;
    }

    @Override
    protected void completeMaterial(Material material) {
        // When uninstalling, the code and description come from the return item with the same
        // serial; with no match, the code is set to "999999999".
        if (this.isUninstall()) {
            ReturnInventory returnInventory = Utils.getInventoryReturn(this.returnInventories, material.getSerialNumber());
            if (returnInventory != null) {
                material.setCodigo(returnInventory.getCodigo());
                material.setDescripcion(returnInventory.getDescripcion());
            } else {
                material.setCodigo("999999999");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_RESULT_FAT && resultCode == Activity.RESULT_OK) {
            // Rebuilt in the same "FAT:LAT:LONG" form that parseFatCoords reads.
            String fat = data.getStringExtra("FAT") + ":" + data.getStringExtra("LAT") + ":" + data.getStringExtra("LONG");
            Log.d(TAG, "new FAT received: " + fat);
            // The order and the on-screen fields are updated only when the FAT field was drawn;
            // measurements are saved either way.
            if (this.ftthInternetIdFat != null) {
                if (this.isRepair()) {
                    this.getWo().setCajaEmpalme(fat);
                } else {
                    this.getService().setCajaEmpalme(fat);
                }
                this.cajaEmpalme = fat;
                this.ftthInternetIdFat.setComponentValue(data.getStringExtra("FAT"));
                this.ftthInternetFatGeo.setComponentValue(this.getFatGeo(data.getStringExtra("LAT"), data.getStringExtra("LONG")));
            }
            this.doSaveMeasurements();
        }
    }

    @Override
    protected void fillInventoryFields(Inventory inventory) {
        // Same return-item lookup as completeMaterial, but an item with no match is left
        // unchanged.
        if (this.isUninstall()) {
            ReturnInventory returnInventory = Utils.getInventoryReturn(this.returnInventories, inventory.getSerialNumber());
            if (returnInventory != null) {
                inventory.setDescripcion(returnInventory.getDescripcion());
                inventory.setCodigo(returnInventory.getCodigo());
            }
        }
    }

    /**
     * Debe devolver verdadero si se requiere tratar como reparación el servicio
     *
     * @return La configuración
     */
    public boolean treatAsRepair() {
        // Always false in this class, so every treatAsRepair branch stays off unless a subclass
        // overrides it.
        return false;
    }

}
