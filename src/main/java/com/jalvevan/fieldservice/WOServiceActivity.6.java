package com.jalvevan.fieldservice;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.DLOObject;
import com.jalvevan.fieldservice.business.Service;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSTaskHandler;
import com.jalvevan.fieldservice.client.MaintenanceHandler;
import com.jalvevan.fieldservice.client.WOActionTask;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;
import com.jalvevan.fieldservice.persistent.DataSource;
import java.util.ArrayList;

public class WOServiceActivity extends SimpleWOActivity implements WOUpdateHandler, ActionHandler, FSTaskHandler<String, Object>, MaintenanceHandler {

	// views
	CompositeValue vCMTS;
	TextValue vInterfaceUpstreamDescription;
	TextValue vSerialNumberMacAddress;
	TextValue vfrecuencia1;
	TextValue vsignalQualityFrequency1;
	TextValue vfrecuencia2;
	TextValue vfrecuencia3;
	TextValue vpowerLevelFrequency1;
	TextValue vpowerLevelFrequency2;
	TextValue vpowerLevelFrequency3;
	TextValue vsignalQualityFrequency2;
	TextValue vsignalQualityFrequency3;

	TextValue vStbErrorCode;
	DoubleValue vPowerLevel;
	DoubleValue vPotenciaDownstream;
	DoubleValue vSignalToNoiceDownstream;
	DoubleValue vCanal3;
	DoubleValue vCanal117;
	DoubleValue vCanal60;
	DoubleValue vStbOob;
	DoubleValue vStbUs;

   private TextValue vOLT;
   private TextValue vONTRX;
   private TextValue vONTTX;
   private TextValue vOLTRX;
   private TextValue gponCalixUrl;
   private TextValue ftthInternetNumeroMedidor;
   private TextValue vCajaEmpalme;
   private ArrayList<TextValue> dvalues;

   private DLOObject dloObjectEndPoint;
   private DLOObject dloObjectGPON;
   private DLOObject dloObjectMain;
   private DLOObject snapshotData;

	Service service = null;
	Service.ServiceType serviceType = null;
	private String provisioningActualSerial = null;
	private String provisioningActualAddress = null;
	private String provisioningActualModel;

	protected boolean validateMeassures() {

		// The provisioning gate runs before any field check, so an inactive activation shows its
		// own error dialog and no field message.
		if (!validateAlways() )
			return false;

		if (serviceType == Service.ServiceType.TVDIGITAL) {
			// Digital TV needs both halves of the OOB and US pairs plus the error code; the
			// emptiness check covers the presence of each half.
			if (vStbOob.isEmpty() || vStbOob.isEmpty2() || vStbUs.isEmpty() || vStbUs.isEmpty2() || vStbErrorCode.isEmpty()) {
				utilities.info(this, R.string.msg_validate_service_title,
		                R.string.msg_validate_service_digital);
				return false;
			}
		} else if (serviceType == Service.ServiceType.TUCAN) {
			// The presence check for this type skips vpowerLevelFrequency1 and covers vfrecuencia1
			// instead, matching the fields saved for it.
			if (vSerialNumberMacAddress.isEmpty() || vfrecuencia1.isEmpty() ||
					vsignalQualityFrequency1.isEmpty() || vpowerLevelFrequency2.isEmpty() ||
					vsignalQualityFrequency2.isEmpty() || vpowerLevelFrequency3.isEmpty() ||
					vsignalQualityFrequency3.isEmpty()) {
				utilities.info(this, R.string.msg_validate_service_title,
		                R.string.msg_validate_service_tucan);
				return false;
			}
		} else if (serviceType == Service.ServiceType.TELEFONIA || serviceType == Service.ServiceType.INTERNET) {
			// Telephony and internet require an upstream description only when that view exists,
			// so screens without it pass this step.
			if ((vInterfaceUpstreamDescription != null) && vInterfaceUpstreamDescription.isEmpty()) {
				utilities.info(this, R.string.msg_validate_address_title,
			                R.string.msg_validate_service_internet);
				return false;
			}
		}
		// These decimal checks run for every service type whose views were created; a null view
		// means the screen did not build that field.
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
			// The second OOB value and the first OOB value use different digit limits, and each
			// failure has its own message.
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
			// The US power and frequency halves also use separate limits and messages, checked
			// second half first.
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
		// The error code must be exactly four characters long; content is not checked.
		if (vStbErrorCode != null)
			if (vStbErrorCode.isEmpty() || vStbErrorCode.getValue1().length() != 4) {
				utilities.info(this, R.string.msg_validate_address_title,
		                R.string.msg_validate_service_error_code);
				return false;
			}

		// Wireless service has no per-field range checks here, only the shared ones above.
		if (serviceType == Service.ServiceType.INALAMBRICO) {
			// Nothing
		} else if (serviceType == Service.ServiceType.TUCAN) {
				if (this.vSerialNumberMacAddress != null) {
					// The serial or MAC entry is accepted only at 12 to 16 characters; for
					// example, 12 hex digits without separators fits.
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
            // A Calix provisioning address with no connect URL blocks validation, unless the
            // current model needs an endpoint; those models are checked against the endpoint
            // object below instead.
            if (provisioningActualAddress != null && isCalix(provisioningActualAddress)
                && (gponCalixUrl.getValue1() == null || gponCalixUrl.isEmpty())
                && !Utils.modelNeedsEndpoint(provisioningActualModel) // models that need an endpoint skip the Calix URL check
        	) {
                utilities.info(this, R.string.msg_validate_address_title, R.string.msg_validate_gpon_snapshot_calix);
                return false;
            }
            // The endpoint rule keys off the model of the GPON object, not
            // provisioningActualModel, so both checks can apply to the same order when the two
            // models differ.
            if (dloObjectGPON != null && Utils.modelNeedsEndpoint(dloObjectGPON.getInventoryModel()) && (dloObjectEndPoint == null || !dloObjectEndPoint.isActive())) {
            	utilities.info(this, R.string.msg_validate_address_title, R.string.msg_validate_gpon_endpoint_needed);
	            return false;
            }
    	}

		// JASEC FTTH services need both a meter number and a splice box, checked in that order,
		// after all service-type checks pass.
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

	private boolean validateAlways()
	{
		// This provisioning gate applies only when the IMP_CT flag is set and a main object is
		// loaded; with no main object, every order type passes.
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
	 * Measures go to the service when one is selected and to the work order otherwise, never to
	 * both.
	 */
	private void saveMeasures() {
		if( service != null )
			saveServiceMeasures(service);
		else
			saveWoMeasures(wo);
	}

	/**
	 * Each branch copies only the views created for its service type; a type with no branch writes
	 * nothing.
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
			// GPON readings reuse the coaxial fields: OLT is stored as CMTS, and ONT RX, ONT TX
			// and OLT RX fill the downstream, upstream and SNR actual values.
			wo.setCMTS(vOLT.getValue1());
			wo.setPowerLevelDownstreamActual(vONTRX.getValue1());
			wo.setPowerLevelUpstreamActual(vONTTX.getValue1());
			wo.setSignalToNoiceDownstreamActual(vOLTRX.getValue1());
		}
	}

	/**
	 * Mirrors saveWoMeasures, with TELEFONIA and the serial number saved only here.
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
				// Wireless services take their serial from the provisioning record, not from a
				// screen field.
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

		// Dynamic data values are written back by label, so each entry in dvalues is expected to
		// match a label in the service's data.
		if(service.getDdata() != null)
		{
			for( TextValue vdata : dvalues )
				service.getDdataByLabel(vdata.getLabel1()).setFieldValue(vdata.getValue1());
		}

		// The meter view marks that the FTTH fields were built; the splice box is saved with it on
		// the same assumption.
		if( ftthInternetNumeroMedidor != null ) {
			service.setNumeroMedidor(ftthInternetNumeroMedidor.getValue1());
			service.setCajaEmpalme(vCajaEmpalme.getValue1());
		}
	}

	@Override
	protected void refreshWO() {
		super.refreshWO();

		if (wo != null) {
			// Provisioning is reloaded by account after every refresh, so the work order always
			// reflects the stored records for that account.
			wo.setProvisioning(DataSource.getWOProvisionings(this, wo.getExternalIdAccount()));
		}
	}

	/**
	 * Handles a snapshot query result: shows an error and stops, or copies the readings into the
	 * views for the current service type.
	 */
	public void refreshSnapshotData(WOActionTask tk, DLOObject snapshotData) {
		logSnapshotData(snapshotData);
		String errorTest = snapshotData.getGenericAttribute("ERROR");
		String advice = snapshotData.getGenericAttribute("SNAPSHOT_ERROR");

		// When the skip applies, an ERROR attribute is ignored and the snapshot is still applied.
		boolean forceSnapshotSkipIfCarService = forceCMSnapshopSkip();

		if (errorTest != null && !forceSnapshotSkipIfCarService) {
			utilities.info(this,
					getResources().getString(R.string.msg_action_error_title),
					getResources().getString(R.string.msg_action_error_message) +
							"(QUERYSNAPSHOT)\n"+errorTest);

			return;
		}

		// SNAPSHOT_ERROR stops processing only in the IMP_AMPLIA flavor; elsewhere the advice is
		// ignored.
		if(com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA && advice != null){
			utilities.info(this,
					getResources().getString(R.string.msg_action_error_title),
					getResources().getString(R.string.msg_action_error_message) +
							"(QUERYSNAPSHOT)\n"+ getLocalizedMessageIfPossible(advice));
			return;
		}

		if ((serviceType == Service.ServiceType.INTERNET) || (serviceType == Service.ServiceType.TELEFONIA)) {
			// Only internet and telephony keep the snapshot object, and only they can continue to
			// the next action task.
			this.snapshotData = snapshotData;
			refreshInternetSnapshotData(snapshotData);
			if (tk != null)
				checkActionNextTask(tk);
		} else if( serviceType == Service.ServiceType.GPON ) {
			// GPON fields are filled straight from snapshot attributes; a missing attribute is
			// passed on as returned, which can leave the Calix URL empty and fail validation.
			gponCalixUrl.setComponentValue(snapshotData.getGenericAttribute("Connect url"));
			vOLT.setComponentValue(snapshotData.getGenericAttribute("OLT"));
			vONTRX.setComponentValue(snapshotData.getGenericAttribute("ONT_RX_SIG"));
			vONTTX.setComponentValue(snapshotData.getGenericAttribute("ONT_TX_SIG"));
			vOLTRX.setComponentValue(snapshotData.getGenericAttribute("OLT_RX_SIG"));
		}
	}
}
