/*
 * Abstract base for screens that show and close one service line of a work order, or a repair when
 * no line id is given. A subclass calls loadData first, which loads the WO and its line, sets the
 * repair, editable, uninstall and needEquipment flags and sets the title. It then calls
 * drawHeaderComponents and drawSharedComponents, which read those flags to decide which buttons
 * appear. The save and close buttons build an updated copy of the WO through WO.getUpdateWO and
 * apply the subclass's measurements via saveMeasures. Close can attach a Material for a serial
 * number. The copy is uploaded with WOUpdateTask, and onWoUpdateOkResponse finishes the screen for
 * close actions.
 */
package com.jalvevan.fieldservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.client.WOUpdateTask;
import com.jalvevan.fieldservice.interfaces.ObjectSupplier;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class ServiceActivity extends AppCompatActivity implements
		WOUpdateHandler {

	private static final String TAG = "dlo-fs-service";
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int ACTIVITY_BARCODE = 0;
	/**
	 * These action codes travel with each WOUpdateTask and come back in the response callbacks,
	 * where they select the follow-up.
	 */
	private static final int ACTION_CLOSE_SERVICE_TASK_WITH_RETURN = 1;
	private static final int ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY = 2;
	private static final int ACTION_CLOSE_SERVICE_TASK = 3;
	private static final int ACTION_SAVE_MEASUREMENTS = 4;
	/**
	 * These four flags are set by detectFormType and stay false until loadData runs.
	 */
	private boolean uninstall;
	private boolean editable;
	private boolean needEquipment;
	private boolean repair;
	private Service service;
	private WO wo;
	private Inventory inventoryToAdd;
	private Material materialToAdd;
	protected ProgressDialog progressDialog;
	protected Service.ServiceType serviceType;
	/**
	 * Holds either a ButtonTextValue with a serial-number field or a plain ButtonValue, depending
	 * on the branch taken in addCloseButtonForService.
	 */
	protected TextValue buttonClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);

		try {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setLogo(R.drawable.logo);
			}
		} catch (Exception e) {
			// Failures while setting up the window or action bar are only logged, and the screen
			// still loads.
			Log.e(TAG, "error", e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The screen finishes when EXTRA_WOID is missing (the default is -1), when no stored WO has
	 * that id, or when an EXTRA_ITEMID is given but no line matches it. A missing EXTRA_ITEMID
	 * leaves service null, which marks the screen as a repair.
	 */
	protected void loadData() {
		long woID = getIntent().getLongExtra("EXTRA_WOID", -1);
		if (woID == -1) {
			finish();
			return;
		}
		wo = DataSource.getWO(this, woID);
		if (wo == null) {
			finish();
			return;
		}
		String serviceID = getIntent().getStringExtra("EXTRA_ITEMID");
		if (serviceID != null) {
			service = wo.getService(serviceID);
			if (service == null) {
				wo = null;
				finish();
				return;
			}
		}
		detectFormType();
		setTitleBasedOnWo();
	}

	/**
	 * Example: WO state "EN PROCESO" with a line in "PENDIENTE" and action "Eliminar" gives
	 * uninstall true and editable false. The same line with any other action gives editable true
	 * and uninstall false. For a repair, editable depends only on the WO state.
	 */
	private void detectFormType() {
		repair = service == null;
		editable = wo.getEstado().equals("EN PROCESO");
		uninstall = false;
		if (repair) {
			setServiceTypeForRepair();
		} else {
			this.setServiceTypeForOrder();
			uninstall = editable && "Eliminar".equals(service.getAccion());
			editable = editable && "PENDIENTE".equals(service.getEstado())
					&& !"Eliminar".equals(service.getAccion());
		}
	}

	private void setServiceTypeForOrder() {
		Log.d(TAG, "tipo servicio:" + service.getTipoServicio());
		setTypeBasedOnValue(() -> service.getTipoServicio());
	}

	/**
	 * needEquipment is only ever set to true, for the two FTTH types. For any other type it keeps
	 * its default of false.
	 */
	private void setTypeBasedOnValue(ObjectSupplier<String> supplier) {
		serviceType = Utilities.getTypeBasedOnValue(supplier.get());
		switch (serviceType) {
		case INTERNET_FTTH:
		case IPTV_DEVICE_FTTH:
			needEquipment = true;
			break;
		default:
		}
	}

	public WO getWo() {
		return wo;
	}

	private void setServiceTypeForRepair() {
		Log.d(TAG, "tipo servicio:" + wo.getTipoAveria());
		// The type for a repair comes from the WO's tipoServicio; the logged tipoAveria does not
		// affect it.
		setTypeBasedOnValue(() -> wo.getTipoServicio());
	}

	protected boolean isService() {
		return service != null;
	}

	protected Service getService() {
		return service;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * The "actions" title and the save button appear only for editable screens. The close button
	 * also needs a service line, so repairs never get one. An uninstall line of an in-process WO
	 * gets only the close button.
	 */
	protected void drawSharedComponents(ViewGroup viewGroup,
			LayoutInflater inflater) {
		// if work order is editable then add save measurements button
		if (isEditable()) {
			viewGroup.addView(SimpleWOActivity.getViewByValue(this,
					new TitleValue(getString(R.string.wo_service_section_actions)),
					inflater));
			if(!uninstall) {
				addSaveMeasurementsButton(viewGroup, inflater);
			}
		}

		// if work order is editable or is uninstall then add close button for
		// work order
		if ((isEditable() || isUninstall()) && service != null) {
			addCloseButtonForService(viewGroup, inflater);
		}
	}

	private void addSaveMeasurementsButton(ViewGroup viewGroup,
			LayoutInflater inflater) {
		viewGroup.addView(SimpleWOActivity.getViewByValue(this,
				new ButtonValue(getResources().getString(
						R.string.btn_wo_meassures_save), view -> doSaveMeasurements(),
						R.drawable.selector_green_button), inflater));
	}

	/**
	 * Repairs pass a null service. Otherwise the copied WO gets a cloned line that saveMeasures
	 * fills in before the upload.
	 */
	protected void doSaveMeasurements() {
		WO updatedWo = WO.getUpdateWO(this, wo);
		Service serviceToUpdate = null;
		if (!isRepair()) {
			serviceToUpdate = getServiceToUpdate(updatedWo);
		}
		saveMeasures(updatedWo, serviceToUpdate);
		uploadWoOnline(ACTION_SAVE_MEASUREMENTS, updatedWo, this);
	}

	/**
	 * Called with the WO copy when saving and with a null WO when closing. A non-null result is
	 * treated as a serial number whose material is then added to the close.
	 */
	protected abstract String saveMeasures(WO wo, Service service);

	/**
	 * Gate checked before every close confirmation; returning false stops the close silently here.
	 */
	protected abstract boolean validateMeasuresForClosing();

	protected void drawHeaderComponents(ViewGroup viewGroup,
			LayoutInflater inflater) {

		// Repairs show fault type and number, area, service, summary and, if present, the serial
		// or MAC. A service line shows only its type.
		if (isRepair()) {
			viewGroup.addView(SimpleWOActivity.getViewByValue(this,
					new CompositeValue("", wo.getTipoAveria(), "", 
							wo.getNumeroAveria()), inflater));

			viewGroup.addView(SimpleWOActivity.getViewByValue(this,
					new CompositeValue("", wo.getArea(), "", 
							wo.getSubArea()), inflater));
			viewGroup.addView(SimpleWOActivity.getViewByValue(this,
					new CompositeValue("", wo.getTipoServicio(), "", wo.getTipoProductoRelacionado())
					, inflater));
			viewGroup.addView(SimpleWOActivity
					.getViewByValue(this, new BigTextValue(getResources()
							.getString(R.string.label_wo_service_summary), wo
							.getResumenAveria(), false), inflater));
			if (wo.getNumeroSerieMacAddress() != null) {
				viewGroup.addView(SimpleWOActivity.getViewByValue(this,
						new TextValue("SN:", 
								wo.getNumeroSerieMacAddress(), false), inflater));
			}
		} else {
			viewGroup.addView(SimpleWOActivity.getViewByValue(this, new TextValue(
					service.getTipoServicio(), "", false), inflater));
			viewGroup.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(
					""), inflater));
		}

		viewGroup.addView(SimpleWOActivity.getViewByValue(this, new TitleValue(""),
				inflater));
	}

	protected void addCloseButtonForService(ViewGroup viewGroup,
			LayoutInflater inflater) {
		// The serial-entry variant is used only for uninstalling equipment-bearing FTTH lines,
		// unless a subclass forces the normal close through forceNormalClose.
		if (!forceNormalClose() && isNeedEquipment() && isUninstall()) {

			buttonClose = new ButtonTextValue(getResources().getString(
					R.string.label_wo_service_sn), "", getResources()
					.getString(R.string.btn_wo_meassures_close), null, R.drawable.selector_red_button);
			((ButtonTextValue) buttonClose).setOcl( view -> {
				// The serial is read when the button is clicked, so it reflects what the user
				// typed into the field.
				String serialNumber = buttonClose.getValue1();
				if (validateMeasuresForClosing()
						&& isCloseSerialValid(serialNumber)) {
					utilities.confirm(this, getString(R.string.btn_wo_meassures_close), getResources()
							.getString(R.string.label_wo_meassure_close), getString(
							R.string.msg_action_ok), getString(
							R.string.msg_action_cancel),
							() -> doCloseTaskWithInventory(serialNumber), null);
				}
			});
		} else {
			buttonClose = new ButtonValue( getResources().getString(
					R.string.btn_wo_meassures_close), view -> {
				if (validateMeasuresForClosing()) {
					utilities.confirm(this, getString(R.string.btn_wo_meassures_close), getResources()
							.getString(R.string.label_wo_meassure_close), getString(
							R.string.msg_action_ok), getString(
							R.string.msg_action_cancel), this::doCloseTask, null);
				}
			}, R.drawable.selector_red_button);
		}
		if (buttonClose != null) {
			viewGroup.addView(SimpleWOActivity.getViewByValue(this,
					buttonClose, inflater));
		}
	}

	protected abstract boolean isCloseSerialValid(String serialNumber);

	protected abstract void fillInventoryFields(Inventory inventory);

	protected abstract void completeMaterial(Material material);

	/**
	 * Subclasses can return true to skip the serial-entry close.
	 */
	protected boolean forceNormalClose() {
		return false;
	}

	public boolean isRepair() {
		return repair;
	}

	protected boolean isUninstall() {
		return uninstall;
	}

	public boolean isNeedEquipment() {
		return needEquipment;
	}

	/**
	 * Builds one unit of the material for the technician stored under USERNAME (empty if none is
	 * saved), stamped with the current time. Uninstalls are marked as a return. completeMaterial
	 * runs last, so a subclass can adjust any field.
	 */
	private Material instanceMaterial(Inventory i) {
		SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		String user = prefs.getString("USERNAME", "");
		Material m = new Material(i);
		// one unit per serial number
		m.setCantidad(1D);

		// set return movement
		if (isUninstall()) {
			m.setDevolucion(true);
			m.setDescripcion("DEVOLUCION");
		} else {
			m.setDevolucion(false);
		}

		m.setTecnico(user);
		m.setFecha(utilities.getUnixtimemillis());
		m.generateId();
		completeMaterial(m);
		return m;
	}

	private void setInventoryToAddForClose(String serialNumber) {
		// An inventory item stored under the serial is reused. Otherwise a new one with unit "UDS"
		// is created, and either way the subclass fills the remaining fields.
		inventoryToAdd = DataSource.getInventory(this, serialNumber);
		if (inventoryToAdd == null) {
			inventoryToAdd = new Inventory();
			inventoryToAdd.setSerialNumber(serialNumber);
			inventoryToAdd.setTipoUnidad("UDS");
		}
		fillInventoryFields(inventoryToAdd);
	}

	/**
	 * The serial typed by the user is used here, and any serial returned by setTaskCloseValues is
	 * ignored.
	 */
	private void doCloseTaskWithInventory(String serialNumber) {
		WO updatedWo = WO.getUpdateWO(this, wo);
		setTaskCloseValues(updatedWo);
		addMaterialToWoFromSerialNumber(updatedWo, serialNumber);
		uploadWoOnline(ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY, updatedWo,
				this);
	}

	private void addMaterialToWoFromSerialNumber(WO updatedWo,
			String serialNumber) {
		// The materials list is copied, so adding to the update does not change the loaded WO's
		// list.
		if (wo.getMateriales() != null) {
			updatedWo.setMateriales(new ArrayList<Material>(wo.getMateriales()));
		} else {
			updatedWo.setMateriales(new ArrayList<Material>());
		}

		setInventoryToAddForClose(serialNumber);
		// inventoryToAdd and materialToAdd stay in fields so updateInventoryUsed can use them
		// after the server confirms.
		materialToAdd = instanceMaterial(inventoryToAdd);
		updatedWo.getMateriales().add(materialToAdd);
	}

	private void doCloseTask() {
		WO updatedWo = WO.getUpdateWO(this, wo);

		// The action depends on the serial returned by saveMeasures: non-null adds a material and
		// uses the inventory action, null does a plain close.
		String serialNumber = setTaskCloseValues(updatedWo);
		int action;
		if (serialNumber != null) {
			action = ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY;
			addMaterialToWoFromSerialNumber(updatedWo, serialNumber);
		} else {
			action = ACTION_CLOSE_SERVICE_TASK;
		}

		uploadWoOnline(action, updatedWo, this);
	}

	public void uploadWoOnline(int action, WO workOrder,
			WOUpdateHandler uploadHandler) {
		// progressDialog is replaced on each upload. A geo-update task runs alongside the
		// work-order upload, and the result returns through uploadHandler with the same action
		// code.
		progressDialog = Utilities.getSavingDialog(this);
		FSGeoUpdateTask geoTask = new FSGeoUpdateTask(getApplicationContext());
		Utilities.executeTask(geoTask);
		WOUpdateTask task = new WOUpdateTask(this);
		task.setWO(workOrder).setAction(action).setUploadHandler(uploadHandler)
				.execute(new String[] { "workorder/update" });
	}

	protected void hideProgressDialog() {
		DialogBuilder.hide(progressDialog);
		progressDialog = null;
	}

	/**
	 * Carries the loaded WO's domain user and conclusion into the copy, swaps in a cloned line and
	 * closes it. The result of saveMeasures is returned as a possible serial.
	 */
	private String setTaskCloseValues(WO updatedWo) {
		SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		String user = prefs.getString("USERNAME", "");
		updatedWo.setUsrDomain(wo.getUsrDomain());
		updatedWo.setConclusion(wo.getConclusion());
		Service toUpdate = getServiceToUpdate(updatedWo);
		return setServiceCloseValues(toUpdate, user);
	}

	private Service getServiceToUpdate(WO updatedWo) {
		// Requires a non-null service, so repairs never reach it. The clone replaces the line at
		// the index found by its rowIdLinea in a copied detail list.
		Service toUpdate = Utilities.clone(service);
		updatedWo.setDetalleLineaWorkOrder(new ArrayList<Service>(wo
				.getDetalleLineaWorkOrder()));
		updatedWo.getDetalleLineaWorkOrder().set(
				updatedWo.getServiceIndex(toUpdate.getRowIdLinea()), toUpdate);
		return toUpdate;
	}

	private String setServiceCloseValues(Service service, String user) {
		service.setConclusion("EXITOSO");
		service.setEstado("FINALIZADA");
		service.setTecnicoAsignado(user);
		// Current time in epoch milliseconds.
		service.setFechaFinalizacionLinea(Calendar.getInstance().getTime()
				.getTime());
		return saveMeasures(null, service);
	}

	@Override
	public void onWoUpdateOkResponse(int action, WO wo, WO workOrder) {
		// The dialog is hidden without clearing the field. Every close action finishes the screen,
		// while a measurement save leaves it open.
		DialogBuilder.hide(progressDialog);
		if (action == ACTION_CLOSE_SERVICE_TASK_WITH_INVENTORY) {
			updateInventoryUsed();
			finish();
		} else if (action == ACTION_CLOSE_SERVICE_TASK) {
			finish();
		} else if (action == ACTION_CLOSE_SERVICE_TASK_WITH_RETURN) {
			finish();
		}
	}

	private void updateInventoryUsed() {
		// Local stock is updated only for an item with a non-empty codigo. Failures are logged and
		// do not stop the screen from finishing.
		if (inventoryToAdd != null && inventoryToAdd.getCodigo() != null
				&& !inventoryToAdd.getCodigo().isEmpty()) {
			try {
				DataSource.updateInventory(this, materialToAdd, false);
			} catch (Exception e) {
				Log.e(TAG, "*** ignored error:", e);
			}
		}
	}

	@Override
	public void onWoUpdateErrorResponse(int action, WO info) {
		// The screen stays open after an upload error, so the user can try again.
		hideProgressDialog();
	}

	private void setTitleBasedOnWo() {
		if (this.repair) {
			this.setTitle(getResources().getString(R.string.title_activity_rp)
					+ ": " + wo.getNumeroOrden());
		} else {
			this.setTitle(getResources().getString(R.string.title_activity_wo)
					+ ": " + wo.getNumeroOrden());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Barcode results are passed to SimpleWOActivity's static handler.
		if (requestCode == ACTIVITY_BARCODE) {
			SimpleWOActivity.setBarcodeResult(resultCode, intent);
		}
	}

}
