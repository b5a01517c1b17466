/*
 * Screen for closing a work order, plus rescheduling or escalating it. When the order is "EN
 * PROCESO", refresh builds a form with conclusion, work detail, email and repair-solution fields,
 * and adds signature, close, reschedule and escalate buttons. The close button runs a chain of
 * flavor-dependent checks and asks for confirmation. It then writes the form values and close
 * flags into the order and uploads it. onWoUpdateOkResponse marks the local copy finalized, saves
 * it and returns to MainActivity. Form input is saved as a draft under the key "close" in
 * onDestroy and reapplied in loadWoForm. A captured signature is uploaded as "firma.png" and also
 * sets the signed flag that validateSignature reads.
 */
package com.jalvevan.fieldservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.ComboValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.api.OutOfBandStatusFrecuencia;
import com.jalvevan.fieldservice.api.SBAN;
import com.jalvevan.fieldservice.business.Actividad;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.Task;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSImageUploadTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static com.jalvevan.fieldservice.Constants.USE_FORCE_GEO_LOCALIZATION;
import static com.jalvevan.fieldservice.Utilities.parseJsonIfExists;
import static com.jalvevan.fieldservice.ValidationUtils.ampliaIsFullValidNap;
import static com.jalvevan.fieldservice.ValidationUtils.ampliaIsFullValidSplitter;
import static com.jalvevan.fieldservice.business.utilities.confirm;
import static com.jalvevan.fieldservice.business.utilities.info;
import static com.jalvevan.fieldservice.flavors.Constants.CHECK_LAT_LON;
import static com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA;
import static com.jalvevan.fieldservice.flavors.Constants.IMP_CT;

/**
 * Acts as WOUpdateHandler for the close upload's responses, and as FSTaskHandler for the result of
 * the signature image upload.
 */
public class WOCloseActivity extends SimpleWOActivity implements WOUpdateHandler,
        FSTaskHandler<List<FSImageUploadTask.ImageUploadResult>, Object> {
    /**
     * Request code passed to uploadWoOnline for the close upload; onWoUpdateOkResponse does not
     * branch on it.
     */
    private static final int ACTION_CLOSE = 1;
    private static final String TAG = WOCloseActivity.class.getName();
    /**
     * Method id given to FSImageUploadTask for the signature upload; handleOk and handleError do
     * not check it.
     */
    private static final int UPLOAD_IMAGE_TASK = 10002;

    /**
     * Request code for CaptureSignatureActivity, matched again in onActivityResult.
     */
    protected static final int SIGNATURE_ACTIVITY = 5;

    /**
     * Created only when no master/detail repair pair exists, so it may stay null for the whole
     * screen.
     */
    private ComboValue vConclusion;
    private BigTextValue vDetalleTrabajoRealizado;
    private TextValue vEmail;
    /**
     * Single-combo repair solution, used for repairs when the master/detail pair was not built.
     */
    private ComboValue vPepairSolution;

    /**
     * Master and detail combos for CT repairs; the detail options depend on the master selection
     * through repairSolutions.
     */
    private ComboValue repairSolutionsMaster;
    private ComboValue repairSolutionsDetail;
    /**
     * Maps each master solution name to its detail options; being a TreeMap, its keys come out
     * sorted for the master combo.
     */
    private TreeMap<String, ArrayList<String>> repairSolutions;

    /**
     * Set in refresh when the order's object type is "REPAIR" or "AVERIA".
     */
    private boolean isRepair;

    /**
     * True once a signature was captured in this activity instance, even before its upload
     * finishes; not persisted across instances.
     */
    private boolean signed;
    /**
     * Written asynchronously by the flags callback and false until it runs; when
     * USE_FORCE_GEO_LOCALIZATION is on, closing is blocked while it is false.
     */
    private boolean workOrderIsGeoReferenced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // wo can be null here, so the order number is added to the title only when it is present.
        if(wo!=null)
            setTitle(getResources().getString(R.string.title_activity_wo_close)+": " + wo.getNumeroOrden());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so geo-referencing done on another screen is picked up when
        // the user comes back.
        if (USE_FORCE_GEO_LOCALIZATION) {
            checkThisWorkOrderFlags();
        }
    }

    private void checkThisWorkOrderFlags() {
        // The order counts as geo-referenced only if it is in process, the flags are non-null and
        // they report geo-referenced.
        WorkOrderFlagsUtils.checkWorkOrderFlags(wo.getObjectId(), flags ->
                workOrderIsGeoReferenced = wo.isInProcess() && flags != null && flags.isGeoReferenced());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wo != null) {
            // Only in-process orders keep a draft. The draft is a fresh WO holding just the
            // objectId and the form values.
            if ("EN PROCESO".equals(wo.getEstado())) {
                WO formWo = new WO();
                formWo.setObjectId(wo.getObjectId());
                saveFormValuesToWo(formWo);
                DataSource.saveWoForm(this, formWo, "close");
            }
        }
    }

    @Override
    protected void loadWoForm(WO wo){
        super.loadWoForm(wo);
        // The draft is read under the same "close" key that onDestroy writes. applyWoForm
        // overwrites the four form-backed fields of wo, which refresh then uses as initial values.
        final WO form = DataSource.getWoForm(this, wo.getObjectId(), "close");
        if (form != null) {
            applyWoForm(form);
        }
    }

    @Override
    public void refresh(boolean force){
        super.refresh(force);
        // A non-null work-detail field means the form was already built, so later refreshes stop
        // after super.refresh and add no duplicate views.
        if(wo==null || vDetalleTrabajoRealizado!=null)
            return;
        // getTipoObjeto must not return null here, since equals is called on it.
        isRepair = wo.getTipoObjeto().equals("REPAIR") || wo.getTipoObjeto().equals("AVERIA");
        // Controls both whether the fields can be edited and whether any buttons are added.
        boolean editable = "EN PROCESO".equals(wo.getEstado());

        ArrayList<Object> components=new ArrayList<Object>();
        String[] conclusiones = DataSource.getDatosSimples(this, "CONCLUSIONES");

        if(vDetalleTrabajoRealizado==null) {
            vDetalleTrabajoRealizado = new BigTextValue(getResources().getString(R.string.label_wo_close_job_detal), wo.getDetalleTrabajoRealizado(), editable);
            // The IMP_CT flavor allows 395 characters of work detail; the others allow 250.
            if(IMP_CT) {
                vDetalleTrabajoRealizado.setLength(395);
            } else {
                vDetalleTrabajoRealizado.setLength(250);
            }
            vEmail= new TextValue(getResources().getString(R.string.label_wo_close_email_detail), wo.getEmailCliente(), editable).asEmail();
        }
        if(isRepair) {
            if(IMP_CT) {
                // Solutions are looked up by fault type, area and sub-area; an empty result falls
                // through to the single-combo path below.
                repairSolutions = DataSource.getRepairSolutions(this, wo.getTipoAveria(), wo.getArea(),
                        wo.getSubArea());
                if (!repairSolutions.isEmpty()) {
                    if (repairSolutionsMaster == null) {
                        // The stored solution uses the "master-detail" form written by
                        // getSolutionAveriaForRepair. For example, "A-B" splits into ["A","B"],
                        // while "A" gives one part and falls back to two nulls.
                        String[] initialDetail = new String[]{null, null};
                        if (wo.getSolucionAveria() != null) {
                            initialDetail = wo.getSolucionAveria().split("-");
                            if (initialDetail.length < 2) {
                                initialDetail = new String[]{null, null};
                            }
                        }

                        List<String> repairSolutionsList = new ArrayList<>();
                        if (IMP_CT) {
                            // The leading empty entry leaves no master chosen at first; the close
                            // check later rejects an empty master.
                            repairSolutionsList.add("");
                        }
                        repairSolutionsList.addAll(repairSolutions.keySet());
                        String[] repairSolutionsNames = repairSolutionsList.toArray(new String[]{});

                        repairSolutionsMaster = new ComboValue(this, getResources().
                                getString(R.string.label_wo_close_repair_solution), initialDetail[0], repairSolutionsNames, repairSolutionsNames, null, editable);
                        // Starts with no options; loadRepairSolutionValues fills it from the
                        // selected master.
                        repairSolutionsDetail = new ComboValue(this, "",
                                initialDetail[1], new String[]{}, new String[]{}, null, editable);
                        // Both a new selection and a cleared selection rebuild the detail options,
                        // so the detail list always matches the master.
                        repairSolutionsMaster.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                loadRepairSolutionValues();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                loadRepairSolutionValues();
                            }
                        });
                    }
                }
            }
            // Reached when the flavor is not IMP_CT or no master/detail solutions exist. A single
            // combo is used instead, and IMP_AMPLIA is passed through to the data lookup.
            if(repairSolutionsMaster == null) {
                String[] repairSolutionsForSingleCombo = DataSource.getRepairSolutionsForSingleCombo(this,
                        wo.getTipoAveria(), wo.getArea(), wo.getSubArea(), IMP_AMPLIA);
                vPepairSolution = new ComboValue(this, getResources().
                        getString(R.string.label_wo_close_repair_solution), wo.getSolucionAveria(), repairSolutionsForSingleCombo, null, null, editable);
            }
        }
        // The conclusion combo appears only when there is no master/detail pair, so CT repairs
        // with solutions show no conclusion field.
        if(repairSolutionsMaster == null) {
            vConclusion = new ComboValue(this, getResources().getString(R.string.label_wo_close_conclusion), wo.getConclusion(), conclusiones, null, null, editable);
        }

        if(vConclusion != null)
            components.add(vConclusion);

        components.add(vDetalleTrabajoRealizado);
        components.add(vEmail);

        if(vPepairSolution != null)
            components.add(vPepairSolution);
        if(repairSolutionsMaster != null)
            components.add(repairSolutionsMaster);
        if(repairSolutionsDetail != null)
            components.add(repairSolutionsDetail);

        // Orders not in process get read-only fields and no buttons.
        if(editable) {
            components.add(new ButtonValue(getResources().getString(R.string.signature),
                    v -> WOCloseActivity.this.startActivityForResult(new Intent(WOCloseActivity.this, CaptureSignatureActivity.class), SIGNATURE_ACTIVITY), R.drawable.red_button));

            components.add(new ButtonValue(getResources().getString(R.string.btn_wo_close), view -> {
                // Each check shows its message and returns on failure, so the first failing check
                // stops the close and nothing is uploaded.
                if (USE_FORCE_GEO_LOCALIZATION && !workOrderIsGeoReferenced) {
                    new DialogBuilder(WOCloseActivity.this).setMessage(getString(R.string.error_wo_not_manually_geo_referenced)).buildErrorDialog();
                    return;
                }
                // For repairs, device measures are checked by service type; see
                // validateBasedOnType.
                if (isRepair && !validateBasedOnType()) {
                    return;
                }
                if (IMP_AMPLIA && vPepairSolution != null && vPepairSolution.isEmpty()) {
                    new DialogBuilder(WOCloseActivity.this).setMessage(getString(R.string.label_wo_close_repair_solution_error)).buildErrorDialog();
                    return;
                }
                if (isRepair && repairSolutionsMaster != null) {
                    Log.i(TAG, "*** isRepair solution: " +
                            repairSolutionsMaster.getSpinnerValue() + "-" + repairSolutionsDetail.getSpinnerValue());
                }
                int titleString;
                int messageString;

                // A non-empty materials list gives the plain close prompt; an empty one gives the
                // materials prompt.
                if (!wo.getMateriales().isEmpty()) {
                    titleString = R.string.label_wo_close_title;
                    messageString = R.string.label_wo_close_message;
                } else {
                    titleString = R.string.label_wo_close_mat_title;
                    messageString = R.string.label_wo_close_mat_message;
                }
                String emailValue = null;
                if (vEmail != null) {
                    emailValue = vEmail.getComponentValue();
                }

                // The email is optional here and is format-checked only when something was
                // entered; CT may still require it below.
                boolean hasEmailData = emailValue != null && !emailValue.isEmpty();
                if (hasEmailData && !Utils.isValidEmail(emailValue)) {
                    new DialogBuilder(WOCloseActivity.this).setMessage(getString(R.string.error_invalid_email)).buildErrorDialog();
                    return;
                }

                // Unlike the other checks, AMPLIA gathers every failing address item into one
                // dialog, one line per item, before returning.
                if (IMP_AMPLIA) {
                    boolean ampliaIsInvalidSplitter = !ampliaIsFullValidSplitter(wo.getPoste()); // splitter: Poste
                    boolean ampliaIsInvalidNap = !ampliaIsFullValidNap(wo.getNumeroTap()); // nap: number from TAP
                    boolean ampliaIsInvalidCabinet = !wo.isAmpliaPlateNumberValid(); // cabinet: plateNumber
                    boolean geoNotValid = !wo.isGeoLocationValid();
                    if (ampliaIsInvalidSplitter || ampliaIsInvalidNap || ampliaIsInvalidCabinet || geoNotValid) {
                        StringBuilder errorMessage = new StringBuilder();
                        if (ampliaIsInvalidNap) {
                            errorMessage.append(getString(R.string.msg_validate_address_amplia_nap));
                            errorMessage.append("\n");
                        }
                        if (ampliaIsInvalidCabinet) {
                            errorMessage.append(getString(R.string.msg_validate_address_amplia_cabinet));
                            errorMessage.append("\n");
                        }
                        if (ampliaIsInvalidSplitter) {
                            errorMessage.append(getString(R.string.msg_validate_address_amplia_splitter));
                            errorMessage.append("\n");
                        }
                        if (geoNotValid) {
                            errorMessage.append(getString(R.string.msg_validate_address_lat_lon));
                        }
                        new DialogBuilder(WOCloseActivity.this).setTitle(getString(R.string.msg_validate_address_title)).setMessage(errorMessage.toString()).buildErrorDialog();
                        return;
                    }
                }

                // CT checks run one at a time in this order, stopping at the first failure.
                if (IMP_CT) {
                    if (vConclusion != null) {
                        String conclusionValue = vConclusion.getValue1();
                        if (conclusionValue == null || conclusionValue.isEmpty()) {
                            new DialogBuilder(WOCloseActivity.this).setMessage(getString(R.string.error_no_conclusion)).buildErrorDialog();
                            return;
                        }
                    }
                    if (wo.needsEmailOnClose() && !hasEmailData) {
                        new DialogBuilder(WOCloseActivity.this).setMessage(getString(R.string.error_invalid_not_informed)).buildErrorDialog();
                        return;
                    }

                    if (vDetalleTrabajoRealizado != null) {
                        String workDetailValue = vDetalleTrabajoRealizado.getComponentValue();
                        if (workDetailValue == null || workDetailValue.isEmpty()) {
                            info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_work_detail);
                            return;
                        }
                    }

                    // When the detail combo exists, the master must not be the empty leading
                    // entry.
                    if(repairSolutionsDetail != null){
                        String solutionValue = repairSolutionsMaster.getSpinnerValue();
                        if (solutionValue == null || solutionValue.isEmpty()) {
                            info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_solution_not_set);
                            return;
                        }
                    }

                    if (!wo.isBanderaCableValid()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_validate_address_cable_flag);
                        return;
                    }

                    if (!wo.isBanderaInternetValid()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_validate_address_flag);
                        return;
                    }

                    if (!wo.isGeoLocationValid()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_validate_geo);
                        return;
                    }

                    // Passes if the order already has a "firma.png" file or a signature was
                    // captured on this screen.
                    if (!validateSignature(wo)) {
                        info(WOCloseActivity.this, R.string.msg_validate_signature_title, R.string.msg_validate_signature);
                        return;
                    }
                }

                // Applies to every flavor whenever CHECK_LAT_LON is set.
                if (CHECK_LAT_LON && !wo.isGeoLocationValid()) {
                    info(WOCloseActivity.this, R.string.msg_validate_address_lat_lon_title, R.string.msg_validate_address_lat_lon);
                    return;
                }

                // Neighbourhood and district names are required for every flavor.
                if (wo.getNombreBarrio() == null || wo.getNombreBarrio().isEmpty() ||
                        wo.getNombreDistrito() == null || wo.getNombreDistrito().isEmpty()) {
                    info(WOCloseActivity.this, R.string.msg_validate_address_fields_title, R.string.msg_validate_address_fields);
                    return;
                }

                // Flavors other than AMPLIA check the plate number and the TAP number instead of
                // the AMPLIA address checks.
                if (!IMP_AMPLIA) {
                    if (!wo.isAmpliaPlateNumberValid()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_validate_address_plate_massy);
                        return;
                    }

                    if (!wo.validateNumeroTap()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_tap_title, R.string.msg_validate_address_tap);
                        return;
                    }

                    if (!wo.validateNumeroTap()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_tap_title, R.string.msg_validate_address_tap);
                        return;
                    }
                }

                // On OK, closing goes ahead only if wo.isFinalized() returns true; otherwise the
                // cannot-close message is shown.
                confirm(WOCloseActivity.this, titleString, messageString, R.string.label_wo_close_ok, R.string.label_wo_close_cancel,
                        () -> {
                            if (wo.isFinalized()) {
                                // In the CT path, close flags are set on the update copy only and
                                // it is uploaded with this activity as handler, so the local wo
                                // changes only in onWoUpdateOkResponse.
                                if (IMP_CT) {
                                    WO updateWO = WO.getUpdateWO(WOCloseActivity.this, wo);
                                    updateWO.setActividades(wo.getActividades());
                                    setCloseFlags(updateWO);
                                    uploadWoOnline(ACTION_CLOSE, updateWO, this);
                                } else {
                                    // Here the flags are set on wo itself first, and copyEstado
                                    // and copyCloseData carry them into the update copy.
                                    setCloseFlags(wo);
                                    WO updateWO = WO.getUpdateWO(WOCloseActivity.this, wo);
                                    updateWO.copyEstado(wo);
                                    updateWO.copyCloseData(wo);
                                    WOCloseActivity.this.uploadWO(updateWO);
                                }
                            } else {
                                info(WOCloseActivity.this, R.string.label_wo_cant_close_title, R.string.label_wo_cant_close_message);
                            }
                        }, null) ;
            }, R.drawable.red_button)) ;

            // AMPLIA orders get no reschedule button.
            if(!IMP_AMPLIA) {
                components.add(new ButtonValue(getResources().getString(R.string.btn_wo_reschedule), view -> {
                    // The reasons spinner is built here and shown inside the confirm dialog; on
                    // OK, reschedule reads its selected item.
                    String[] reagendarOptions = DataSource.getMotivosReagendar(this);
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(WOCloseActivity.this,
                            android.R.layout.simple_spinner_item, reagendarOptions);
                    final Spinner input = new Spinner(WOCloseActivity.this);
                    input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    input.setAdapter(spinnerArrayAdapter);
                    utilities.confirmCombo(WOCloseActivity.this, R.string.label_wo_reschedule_title, R.string.label_wo_reschedule_message,
                            R.string.label_wo_reschedule_ok, R.string.label_wo_close_cancel, () -> {
                                reschedule(input);
                            }, null, input);
                }, R.drawable.green_button));
            }

            // Escalation runs the CT checks, then the TAP check for every flavor. It then opens
            // WOCloseCOCActivity with the internal id, an edit flag of 1L and the current
            // work-detail text.
            components.add(new ButtonValue(getResources().getString(R.string.btn_wo_escalate), view -> {
                if (IMP_CT) {
                    if (!validateSignature(wo)) {
                        info(WOCloseActivity.this, R.string.msg_validate_signature_title, R.string.msg_validate_signature);
                        return;
                    }

                    if (!wo.isGeoLocationValid()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_validate_geo);
                        return;
                    }

                    if (!wo.isBanderaCableValid()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_validate_address_cable_flag);
                        return;
                    }

                    if (!wo.isBanderaInternetValid()) {
                        info(WOCloseActivity.this, R.string.msg_validate_address_title, R.string.msg_validate_address_flag);
                        return;
                    }
                }

                if (!wo.validateNumeroTap()) {
                    info(WOCloseActivity.this, R.string.msg_validate_address_tap_title, R.string.msg_validate_address_tap);
                    return;
                }
                Intent intent = new Intent(WOCloseActivity.this, WOCloseCOCActivity.class);
                intent.putExtra("EXTRA_WOID", wo.getInternalId());
                intent.putExtra("EXTRA_EDIT", 1L);
                intent.putExtra("EXTRA_TEXT", vDetalleTrabajoRealizado.getValue1());
                startActivity(intent);
            }, R.drawable.green_button));
        }

        // The detail options are loaded after addViews; before that the master spinner may be
        // null, and loadRepairSolutionValues would then return without doing anything.
        addViews(components);
        if(isRepair) {
            loadRepairSolutionValues();
        }
    }

    /**
     * Sends the order back to "PENDIENTE" with technician "SINTECNICO" and the conclusion and
     * email from the form. It marks every activity "Finalizado" and appends a completed task
     * naming the chosen reason. The spinner needs a selected item for the task text.
     */
    private void reschedule(Spinner spinner) {
        final WO updateWO = WO.getUpdateWO(this, wo);
        updateWO.copyEstado(wo);
        updateWO.copyCloseData(wo);
        updateWO.setEstado("PENDIENTE");
        updateWO.setTecnicoAsignado("SINTECNICO");
        if(vConclusion != null) {
            updateWO.setConclusion(vConclusion.getValue1());
        }
        updateWO.setEmailCliente(vEmail.getValue1());
        updateWO.setActividades(wo.getActividades());
        for(Actividad actividad : updateWO.getActividades()) {
            actividad.setEstado("Finalizado");
        }
        updateWO.setTasks(wo.getTasks());
        Task task = new Task();
        task.setTecnico(getUsername());
        task.setFecha(utilities.getUnixtimemillis());
        task.generateId();
        task.setCompletado(true);
        task.setDescripcion("ORDEN REAGENDADA POR CAUSA: " + spinner.getSelectedItem().toString());
        updateWO.getTasks().add(task);
        // After the upload succeeds, onRescheduled returns to MainActivity.
        uploadWO(updateWO, this::onRescheduled);
    }

    /**
     * Uses the USERNAME stored in "myPrefs", or the order's assigned technician when none is
     * stored.
     */
    private String getUsername() {
        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getString("USERNAME", wo.getTecnicoAsignado());
    }

    private void onRescheduled() {
        gotoTop();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings the existing MainActivity to the front and drops the
     * activities above it; finish closes this screen too.
     */
    private void gotoTop() {
        Intent top = new Intent(this, MainActivity.class);
        top.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(top);
        finish();
    }

    /**
     * FTTH internet checks SBAN measures and IPTV checks OutOfBandStatusFrecuencia measures, both
     * parsed from the same outOfBandStatusFrecuencia JSON. Any other service type passes.
     */
    private boolean validateBasedOnType() {
        Service.ServiceType serviceType  = Utilities.getTypeBasedOnValue(wo.getTipoServicio());
        boolean isValidable = true;
        switch (serviceType) {
            case INTERNET_FTTH:
                isValidable = ServiceInternetFTTHActivity.validateInternetDeviceMeasures(this, parseJsonIfExists(SBAN.class, wo.getOutOfBandStatusFrecuencia()));
                break;
            case IPTV_DEVICE_FTTH:
                isValidable = ServiceInternetFTTHActivity.validateIptvDeviceMeasures(this, parseJsonIfExists(OutOfBandStatusFrecuencia.class, wo.getOutOfBandStatusFrecuencia()));
                break;
        }
        return isValidable;
    }

    /**
     * Marks the order "FINALIZADA", sets every activity to "Finalizado", records usrDomain as the
     * finishing user, then copies the form values in.
     */
    private void setCloseFlags(WO updateWO) {
        updateWO.setEstado("FINALIZADA");
        for(int i=0;i<updateWO.getActividades().size();i++)
            updateWO.getActividades().get(i).setEstado("Finalizado");
        updateWO.setNombreUsuarioFinaliza(updateWO.getUsrDomain());
        saveFormValuesToWo(updateWO);
    }

    /**
     * The conclusion is written only when its combo exists. The single-combo solution is written
     * after the master/detail one, so it wins when both are set.
     */
    private void saveFormValuesToWo(WO updateWO) {
        if(vConclusion != null) {
            updateWO.setConclusion(vConclusion.getValue1());
        }
        updateWO.setDetalleTrabajoRealizado(vDetalleTrabajoRealizado.getValue1());
        updateWO.setEmailCliente(vEmail.getValue1());
        if(isRepair) {
            if (repairSolutionsMaster != null) {
                updateWO.setSolucionAveria(getSolutionAveriaForRepair());
            }
        }
        if(vPepairSolution != null) {
            updateWO.setSolucionAveria(vPepairSolution.getValue1());
        }
    }

    /**
     * Builds the "master-detail" string that refresh splits again, for example "A" and "B" give
     * "A-B". A null or empty master gives null.
     */
    private String getSolutionAveriaForRepair() {
        if (repairSolutionsMaster != null && repairSolutionsDetail != null) {
            String masterSolution = repairSolutionsMaster.getSpinnerValue();
            if (masterSolution != null && !masterSolution.isEmpty()) {
                return masterSolution + "-" + repairSolutionsDetail.getSpinnerValue();
            }
        }
        return null;
    }

    private void applyWoForm(WO form) {
        wo.setConclusion(form.getConclusion());
        wo.setDetalleTrabajoRealizado(form.getDetalleTrabajoRealizado());
        wo.setEmailCliente(form.getEmailCliente());
        wo.setSolucionAveria(form.getSolucionAveria());
    }

    /**
     * Detail options come from repairSolutions for the selected master; a null or unknown master
     * leaves the detail combo empty.
     */
    private void loadRepairSolutionValues() {
        if (repairSolutionsMaster == null || repairSolutionsMaster.getSpinner() == null) {
            return;
        }
        String masterSolution = (String) repairSolutionsMaster.getSpinner().getSelectedItem();
        if (masterSolution != null) {
            ArrayList<String> solutions = repairSolutions.get(masterSolution);
            if (solutions != null) {
                String[] aux = solutions.toArray(new String[]{});
                repairSolutionsDetail.setValues(aux, aux);
            } else {
                String[] aux = new String[]{};
                repairSolutionsDetail.setValues(aux, aux);
            }
        } else {
            String[] aux = new String[]{};
            repairSolutionsDetail.setValues(aux, aux);
        }
    }

    /**
     * The flag is true if any attached file is named "firma.png"; the result also accepts a
     * signature captured in this session.
     */
    private boolean validateSignature(WO workOrder) {
        boolean signed = false;
        for (int i = 0; i < workOrder.getArchivos().size(); i++) {
            if ("firma.png".equals(workOrder.getArchivos().get(i).getFilename())) {
                signed = true;
                break;
            }
        }
        return signed || this.signed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // signed is set before the upload starts. The image named by the "filenameUri" and
        // "filename" extras is uploaded under the fixed name "firma.png" for this order.
        if (requestCode == SIGNATURE_ACTIVITY && resultCode == RESULT_OK) {
            signed = true;
            activateProgress(true);
            Utilities.executeTask(new FSImageUploadTask(getApplicationContext(), this, UPLOAD_IMAGE_TASK), new FSImageUploadTask.ImageUploadItem(Uri.parse(data.getStringExtra("filenameUri")), wo.getObjectId()).setFilename("firma.png").setIsFixedName().setLocalPath(data.getStringExtra("filename")));
        }
    }

    /**
     * Reapplies the close flags and form values to the local wo and stores it. When forced
     * geo-localization is on, the order's flags are cleared before going back to MainActivity.
     */
    @Override
    public void onWoUpdateOkResponse(int requestCode, WO sendedWo, WO responseWo) {
        hideLoadingScreen();
        setCloseFlags(wo);
        DataSource.updateWO(this, wo);
        if(USE_FORCE_GEO_LOCALIZATION) {
            WorkOrderFlagsUtils.clearWorkOrderFlags(wo.getObjectId(), this::gotoTop);
        } else {
            gotoTop();
        }
    }

    /**
     * Only the loading screen is hidden; the order stays open and the close can be tried again.
     */
    @Override
    public void onWoUpdateErrorResponse(int requestCode, WO sendedWo) {
        hideLoadingScreen();
    }

    @Override
    public void handleOk(int method, Object requestId, List<FSImageUploadTask.ImageUploadResult> responseData) {
        // The upload results are not inspected; only the progress indicator is stopped.
        activateProgress(false);
    }

    @Override
    public void handleError(int method, Object requestId, Exception responseException) {
        // Stops progress and shows the upload exception in an error dialog.
        activateProgress(false);
        new DialogBuilder(this).setMessage(responseException).buildErrorDialog();
    }
}
