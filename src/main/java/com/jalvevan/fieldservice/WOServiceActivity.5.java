package com.jalvevan.fieldservice;
import android.view.View;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.SpinnerValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.ExtendedActivation;
import com.jalvevan.fieldservice.business.ExtendedActivationParam;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.ReturnInventory;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.ValidateNetworkResourceFeasibilityResponse.ResponseFAT;
import com.jalvevan.fieldservice.business.ValidateNetworkResourceFeasibilityResponse.ServingPort;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.client.FSTask;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.client.WOActionTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, 
	ActionHandler, FSTaskHandler<String, Object>, MaintenanceHandler {

	Service service = null;
	Service.ServiceType serviceType = null;

	private SpinnerValue gponAddress;
	private SpinnerValue gponSplitter;
	private SpinnerValue gponShelf;
	private SpinnerValue gponNetworkSite;
	private List<TextValue> gPonControllers;
	
	private List<ReturnInventory> returnInventories;
	private ButtonTextValue btnClose;
	private boolean _createCM;
	private boolean _createMTA;

	private Inventory inventoryToAdd;
	private Material materialToAdd;

	private String provisioningExternalId = null;
	private String provisioningActivationStatus = null;
	private String provisioningActualAddress = null;
	private String provisioningActualSerial = null;
	CompositeValue provisioningData;

	private ButtonTextValue buttonActivate;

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

		// With no inventory picked, a serial is rejected if a material with the same serial and a
		// positive quantity is already on the work order. A picked inventory is rejected only when
		// it has no stock left.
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

	private boolean isInventorySerialValid(String serial) {
		Pattern pattern = Pattern.compile("^[A-Z0-9]+$");
		// FTTH equipment must match the exact length given by FtthUtils for that serial. Other
		// equipment accepts 10 to 12 characters, so "ABC1234567" (10) passes and "ABC123456" (9)
		// fails. Only uppercase letters and digits are allowed, so lowercase input always fails.
		boolean serialLengthValid = service != null && service.isFtthEquipment() ?
				serial.length() == FtthUtils.serialRequiredLength(serial)
				:
				serial.length() >= 10
						&& serial.length() <= 12;
		return serialLengthValid && pattern.matcher(serial).matches();
	}

	private void setTaskCloseValuesWithInventory(
			WO wo, Service service, String inventoryCode) {
				
		String username = this.getSharedPreferences("myPrefs",
				MODE_PRIVATE).getString("USERNAME", "");
				
		
		// A serial with no matching inventory still gets recorded, as a new one-unit "UDS" item.
		// Because of this the branch below always adds a material.
		if (this.inventoryToAdd == null) {
			this.inventoryToAdd = new Inventory();
			this.inventoryToAdd.setSerialNumber(inventoryCode);
			this.inventoryToAdd.setTipoUnidad("UDS");
		}
			
		Material material = instanceMaterial(this.inventoryToAdd);
		material.setTecnico(username);
		
		this.wo.setUsrDomain(this.wo.getUsrDomain());
		this.wo.setConclusion(this.wo.getConclusion());
		
		// The service list is copied before one entry is replaced, so the target wo can be changed
		// without touching the list held by this.wo. The service is cloned for the same reason.
		wo.setDetalleLineaWorkOrder(new ArrayList<Service>(this.wo.getDetalleLineaWorkOrder()));
		if (service != null) {
			service = Utilities.clone(service);
			service.setSerialNumberMacAddress(inventoryCode);
			setServiceCloseValues(service, username);
			// The replacement slot is found by the service's line row id, so the clone takes the
			// place of the original line.
			wo.getDetalleLineaWorkOrder().set(wo.getServiceIndex(service.getRowIdLinea()), service);
		}else{
			saveWoMeasures(wo);
		}
		
		this.materialToAdd = null;
		if(this.inventoryToAdd != null){
			// The material list is copied before the new material is added, so this.wo's list
			// stays unchanged. materialToAdd keeps the added material for later steps.
			wo.setMateriales(new ArrayList<Material>(this.wo.getMateriales()));
			wo.getMateriales().add(material);
			this.materialToAdd = material;
		}
	
	}

	private Material instanceMaterial(Inventory inventory) {
		Material material = new Material(inventory);
		material.setCantidad(1.0);
		material.setDevolucion(false);
		material.setFecha(utilities.getUnixtimemillis());
		material.generateId();
		return material;
	}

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

	private boolean setTaskCloseValuesWithReturn(WO wo, Service service) {
		
		String inventoryCode = null;
		if(btnClose.getValue1() != null && !btnClose.getValue1().isEmpty())
			inventoryCode = btnClose.getValue1();
		
		ReturnInventory returnInventory = null;
		if(com.jalvevan.fieldservice.flavors.Constants.IMP_CT)
			returnInventory =  Utils.getInventoryReturn(returnInventories, inventoryCode);
		
		String username = this.getSharedPreferences("myPrefs",
				MODE_PRIVATE).getString("USERNAME", "");
		
		// The materials are copied only when present. If this.wo has no materials and a return
		// code is given, wo.getMateriales() may still be null when the return is added below.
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
			// A return is recorded as a one-unit material with the return flag set. If no matching
			// return inventory is found, its description falls back to "DEVOLUCION", and in the
			// IMP_CT flavor its code falls back to "999999999".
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

	private void setServiceCloseValues(Service service, String username) {
		service.setConclusion("EXITOSO");
		service.setEstado("FINALIZADA");
		service.setTecnicoAsignado(username);
		// The finish time is stored as epoch milliseconds.
		service.setFechaFinalizacionLinea((long)Calendar.getInstance().getTime().getTime());
		saveServiceMeasures(service);
	}

	@Deprecated
    private void changeInventory(String inventoryserial) {

		changeInventoryFromProvisioning(inventoryserial, provisioningData);

	}

	private void changeInventoryFromProvisioning(String serial, CompositeValue data) {
    	// An empty actual serial is treated like a missing one, so the CHANGE task gets null
    	// rather than "".
    	String actualSerial = data.getValue2() != null && ! data.getValue2().isEmpty() ? data.getValue2() : null;
		changeInventoryFromValues(serial, provisioningExternalId, actualSerial, false);
	}

	private void changeInventoryFromValues(String serial, String externalId, String actualSerial, boolean activateOnly) {

		showLoadingDialog();

		// The location is refreshed in parallel with every CHANGE request.
		Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));

		WOActionTask task = new WOActionTask(this);
		task.setChangedInventory(actualSerial);
		task.setAddress(serial);
		task.setExternalId(externalId);
		task.setActivateCM(! activateOnly && _createCM);
		// Activate-only runs send the MTA flag alone; otherwise the MTA flag is set only when no
		// CM is being created, so CM and MTA are never both requested by one CHANGE task.
		task.setActivateMTA(activateOnly || (!_createCM && _createMTA));
		task.setInventory(null);
		task.setCommand("CHANGE");

		task.execute("");

	}

	private void activate(String serial, String externalId, String nextExternalId) {
		if (serviceType == Service.ServiceType.GPON) {
			activateGpon(serial, externalId);
		} else {
			sendActivate(serial, externalId, nextExternalId);
		}
	}

	private void sendActivate(String serial, String externalId, String nextExternalId) {

		Inventory inventory = null;
		// Only the IMP_AMPLIA flavor attaches inventory to the activation. It uses the locally
		// stored item if there is one, or else a bare one-unit "UDS" item built from the serial.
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

	private void activateGpon(String serial, String externalId) {

		if (serial == null || serial.isEmpty()) {
			// With no serial typed, an activation already in progress ("ACTIVATING") is resumed
			// with the provisioned address, which is also shown on the button. Any other status
			// stops here with an error dialog.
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

		// The Calix path with extended parameters is taken only for a fresh activation (status
		// null or "NEW"). Any other status, or a serial without the "CXNK" prefix, goes through
		// the plain ACTIVATE command.
		if((provisioningActivationStatus == null || "NEW".equals(provisioningActivationStatus))
				&& isCalix(serial)) {

			showCalixPanel();

			ResponseFAT fat = (ResponseFAT) gponAddress.getSpinnerValue();
			ServingPort splitter = (ServingPort) gponSplitter.getSpinnerValue();
			ServingPort shelf = (ServingPort) gponShelf.getSpinnerValue();
			String networkSite = (String) gponNetworkSite.getSpinnerValue();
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

	private void sendGPonActivate(ExtendedActivation ext) {
		// An open loading dialog means a request is still pending, so a second tap does nothing
		// instead of sending a duplicate extended activation.
		if (loadingDialog != null)
			return;

        showLoadingDialog();

		Utilities.executeTask(new FSTask<>(this, this, 1, "DLO/extAct", "text/plain", "application/json"),
				new ExtendedActivation[]{ext});
	}

	private ExtendedActivation prepareGponExt(String serial, String externalId,
											  ResponseFAT fat, ServingPort splitter, ServingPort shelf, String networkSite) {

		ExtendedActivation ext = new ExtendedActivation();
		ext.setParams(new ArrayList<ExtendedActivationParam>());
		ext.setExternalId(externalId);
		ext.setSerial(serial);

		// Every parameter key is always sent. Missing selections are sent as empty strings, so the
		// request has the same set of keys whether a value is chosen or not.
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

			// The DSA site and splitter names may be absent from the FAT details, so they are
			// replaced by empty strings. The other FAT fields are passed through as they are.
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

	private void showCalixPanel() {
		for (TextValue v : gPonControllers) {
			v.getView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Calix devices are recognised only by the "CXNK" serial prefix, in any letter case.
	 */
	private boolean isCalix(String serial) {
		return serial.toUpperCase().startsWith("CXNK");
	}

	private void sendInventorySnapshot(String serial, String externalId, String activateAction, String activateExtId, String activateNextExtId) {

		showLoadingDialog();

		// When the serial equals the one already provisioned, the snapshot is sent with both
		// activation flags off so the same device is not activated again.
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
	 * This plain snapshot query sends no external id and no activation flags, and its result comes
	 * back to handler id 2.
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



}
