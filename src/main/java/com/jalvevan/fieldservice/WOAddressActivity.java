/*
 * Shows and edits the address data of one work order and writes it back. showComponents builds
 * every row from the work order's getters and hands the list to addViews. Whether rows are
 * editable comes from isEditing(), which setEditor sets from the same state test that canEdit
 * uses. In edit mode, validate checks the typed values under one of two rule sets chosen by the
 * IMP_AMPLIA build flag. updateWOValues then stores them and copies the address into the work
 * order it is given.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.SpinnerValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;
import java.util.List;

public class WOAddressActivity extends SimpleWOActivity {

	/**
	 * Kept as fields so validate and updateWOValues read the values from the rows built by the
	 * latest showComponents call; each call replaces them.
	 */
	TextValue vPlaca, vPoste, vBanderaInternet, vBanderaCable, vNumeroTap;
	BigTextValue vDetalleDireccion, vDescripcion;
	/**
	 * Set only in edit mode, where district and neighborhood are spinners; districtChanged and
	 * updateWOValues read them.
	 */
	private SpinnerValue district, neighborhood;
	/**
	 * Shows the geo-reference reminder at most once per activity instance, although showComponents
	 * runs again on every forced refresh.
	 */
	private boolean messageInformed = false;

	/**
	 * Edit mode gets the confirm menu; outside it, the edit menu appears only when canEdit allows
	 * it, and the plain main menu otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		if (isEditing())
			inflater.inflate(R.menu.menu_ok, menu);
		else {
			if (canEdit())
				inflater.inflate(R.menu.menu_edit, menu);
			else
				inflater.inflate(R.menu.menu_main, menu);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, requestCode, data);

		switch (requestCode) {
		
		// A RESULT_OK answer to request 100 rebuilds every row from the work order through
		// refresh(true); any other code or result changes nothing here.
		case 100:			
			if (resultCode == RESULT_OK)
				refresh(true);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		setTitle(this.getResources().getString(
				R.string.title_activity_address));
		refreshWO();
		// Rows are built only when a work order was found; without one the screen stays empty.
		if (wo != null)
			showComponents();
	}

	/**
	 * Editable while the order is "EN PROCESO" or when thisStatusIsAllowedByFlexTransit accepts
	 * its status; showComponents passes this same test to setEditor.
	 */
	@Override
	protected boolean canEdit() {
		return wo != null && 
				("EN PROCESO".equals(wo.getEstado())
					|| wo.thisStatusIsAllowedByFlexTransit());			
	}

	@Override
	public void refresh(boolean force) {
		super.refresh(force);
		// Only a forced refresh with a loaded work order rebuilds the rows here.
		if (wo != null && force) {
			showComponents();
		}
	}

	private void showComponents() {
		
		setEditor("EN PROCESO".equals(wo.getEstado()) 
				|| wo.thisStatusIsAllowedByFlexTransit());
		
		// The reminder appears only in view mode, and only on builds with IMP_CT set.
		if (!isEditing() && com.jalvevan.fieldservice.flavors.Constants.IMP_CT && !messageInformed) {
			utilities.info(
					this, "ATENCION", 
					"Recuerde geo-referenciar y actualizar la información de las banderas."
					);
			messageInformed = true;
		}
		
		ArrayList values = new ArrayList();
		// Always false. Passed as the editable argument, it keeps observations and coordinates
		// read-only in both modes, and district and neighborhood read-only in view mode.
		boolean notEditable = false;

		vDetalleDireccion = new BigTextValue(this.getResources().getString(
				R.string.label_wo_address_description), wo
				.getDetalleDireccion(), isEditing());
		vDetalleDireccion.setLength(250);

		vPlaca = new TextValue(this.getResources().getString(
				R.string.label_wo_address_plate), wo.getPlaca(), isEditing());
		// Plate and post get length 20 on IMP_AMPLIA builds and 7 otherwise, matching the
		// 7-character upper bound that validate checks outside IMP_AMPLIA.
		if (com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA)
			vPlaca.setLength(20);
		else
			vPlaca.setLength(7);

		vPoste = new TextValue(this.getResources().getString(
				R.string.label_wo_address_post), wo.getPoste(), isEditing());
		if (com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA)
			vPoste.setLength(20);
		else
			vPoste.setLength(7);
		
		vBanderaCable = new TextValue(this.getResources().getString(
				R.string.label_wo_address_flag_cable), wo.getBanderaCable(),
				isEditing());
		// The cable flag gets 20 while the internet flag gets 7; outside IMP_AMPLIA, validate
		// accepts a filled cable flag of exactly 7 or 20 characters and an internet flag of
		// exactly 7.
		vBanderaCable.setLength(20);

		vBanderaInternet = new TextValue(this.getResources().getString(
				R.string.label_wo_address_flag_internet), wo
				.getBanderaInternet(), isEditing());
		vBanderaInternet.setLength(7);

		vNumeroTap = new TextValue(this.getResources().getString(
				R.string.label_wo_address_Tap), wo.getNumeroTap(),
				isEditing());
		// Outside IMP_AMPLIA the tap is a number field, in line with validate's two-digit rule.
		if (!com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA)
			vNumeroTap.setIsNumber(true);

		vDescripcion = new BigTextValue(this.getResources().getString(
				R.string.label_wo_address_observations), wo.getDescripcion(),
				notEditable);

		values.add(vDetalleDireccion);
		values.add(new CompositeValue(this.getResources().getString(
				R.string.label_wo_address_branch), wo.getSucursal(), this
				.getResources().getString(R.string.label_wo_address_office),
				wo.getDespacho()));
		values.add(new CompositeValue(this.getResources().getString(
				R.string.label_wo_address_state), wo.getNombreProvincia(), this
				.getResources().getString(R.string.label_wo_address_city), wo
				.getNombreCanton()));

		// In view mode district and neighborhood are plain text; in edit mode they become
		// spinners.
		if (!isEditing()) {
			values.add(new TextValue(this.getResources().getString(
					R.string.label_wo_address_district),
					wo.getNombreDistrito(), notEditable));
			values.add(new TextValue(this.getResources().getString(
					R.string.label_wo_address_neigh), wo.getNombreBarrio(),
					notEditable));
		} else {

			// District choices come from the order's canton and province. The neighborhood list
			// below is for the order's current district, and districtChanged reloads it when
			// another district is picked.
			List<String> districts = DataSource.getDistricts(this,
					wo.getNombreCanton(), wo.getNombreProvincia());
			values.add(district = new SpinnerValue(this
					.getResources().getString(R.string.label_wo_address_district),
					wo.getNombreDistrito())
					.values(this, districts, String.class)
					.onChangeListener(this::districtChanged));

			List<String> neighborhoods = DataSource.getNeighborhoods(
					this, wo.getNombreDistrito(), wo.getNombreCanton(),
					wo.getNombreProvincia());
			values.add(neighborhood = new SpinnerValue(this
					.getResources().getString(R.string.label_wo_address_neigh),
					wo.getNombreBarrio()).values(this, neighborhoods,
							String.class));
		}

		// A title row with no text, separating the location rows from the plate, post, flag and
		// tap rows.
		values.add(new TitleValue(null));

		values.add(vPlaca);
		values.add(vPoste);
		values.add(vBanderaCable);
		values.add(vBanderaInternet);
		values.add(vNumeroTap);
		values.add(vDescripcion);

		// Coordinates are only displayed, as text built from the order's getters, for example
		// "Lat: 9.93, Lon: -84.08".
		values.add(new TextValue(this.getResources().getString(
				R.string.label_wo_address_coordinates),
				"Lat: " + wo.getLatitud() + ", Lon: " + wo.getLongitud(),
				notEditable));

		// The map button exists only in view mode and opens WOMapActivity for this order's
		// internal id.
		if (!isEditing()) {
			values.add(new TitleValue(this.getResources().getString(
					R.string.label_wo_operations)));
			values.add(new ButtonValue(this.getResources().getString(
					R.string.btn_wo_map), (v) -> {
							Intent i = new Intent(this, WOMapActivity.class);
							i.putExtra("EXTRA_WOID", wo.getInternalId());
							startActivity(i);
						}, R.drawable.selector_blue_button)
					.drawable(R.drawable.imgmapdark));
		}

		addViews(values);
	}
	
	/**
	 * Refills the neighborhood spinner with the neighborhoods of the picked district within the
	 * order's canton and province. It is wired only in edit mode, where neighborhood is set.
	 */
	private void districtChanged(String item) {
		List<String> neighborhoods = DataSource.getNeighborhoods(
				this, item, wo.getNombreCanton(),
				wo.getNombreProvincia());
		neighborhood.values(this, neighborhoods, String.class);		
	}

	/**
	 * Copies the edited values into this screen's own work order and marks it with "Y" through
	 * setFlagActualizarDireccion. It then copies the address data from it into the work order
	 * passed in. District and neighborhood come from the spinners, which exist only after
	 * showComponents ran in edit mode.
	 */
	@Override
	protected void updateWOValues(WO wo) {

		this.wo.setDetalleDireccion(vDetalleDireccion.getValue1());

		this.wo.setNombreDistrito(district.getSpinnerValue());
		this.wo.setNombreBarrio(neighborhood.getSpinnerValue());
		this.wo.setPlaca(vPlaca.getValue1());
		this.wo.setPoste(vPoste.getValue1());
		this.wo.setBanderaCable(vBanderaCable.getValue1());
		this.wo.setBanderaInternet(vBanderaInternet.getValue1());
		this.wo.setNumeroTap(vNumeroTap.getValue1());
		this.wo.setDescripcion(vDescripcion.getValue1());
		this.wo.setFlagActualizarDireccion("Y");

		wo.copyAddressData(this.wo);
	}

	@Override
	public boolean validate() {

		// Holds the message for the check in progress, so the outer catch reports the rule that
		// threw; for example, if reading vPlaca throws, it reports the plate message.
		int errorResource = 0;

		try {
			
			// Outside IMP_AMPLIA, flags are optional, but a filled cable flag must have 7 or 20
			// characters and a filled internet flag exactly 7; a 10-character cable flag fails.
			if (!com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA) {
				// digito 1 cable
				errorResource = R.string.msg_validate_address_cable_flag;
				String value = vBanderaCable.getValue1();
				if (!vBanderaCable.isEmpty()
						&& (value.length() != 7 && value.length() != 20)) {

					utilities.info(this, R.string.msg_validate_address_title,
							R.string.msg_validate_address_cable_flag);
					return false;
				}

				// digito 2 internet
				errorResource = R.string.msg_validate_address_flag;
				value = vBanderaInternet.getValue1();
				if (!vBanderaInternet.isEmpty() && value.length() != 7) {

					utilities.info(this, R.string.msg_validate_address_title,
							R.string.msg_validate_address_flag);
					return false;
				}
			}
			
			// IMP_AMPLIA rules: ampliaIsValidPlate checks the plate even when it is empty, while
			// post and tap are checked only when filled. Each failure shows an error dialog and
			// returns false.
			if (com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA) {
				// PLACA
				if (!ValidationUtils.ampliaIsValidPlate(vPlaca.getValue1())) {
					 new DialogBuilder(this)
				    .setTitle(getString(R.string.msg_validate_address_title))
					.setMessage(getString(R.string.msg_validate_address_plate_massy)).buildErrorDialog();
					return false;
				}
				// POSTE
				String poste = vPoste.getValue1();
				if (poste != null && !poste.isEmpty()) {
					if (!ValidationUtils.ampliaIsValidSplitter(poste)) {
						new DialogBuilder(this)
					    .setTitle(getString(R.string.msg_validate_address_title))
						.setMessage(getString(R.string.msg_validate_address_post_massy)).buildErrorDialog();
						return false;
					}
				}
				// TAP
				String numeroTap = vNumeroTap.getValue1();
				if (numeroTap != null && !numeroTap.isEmpty()) {	
					if (!ValidationUtils.ampliaIsValidNap(numeroTap)) {
						new DialogBuilder(this)
					    .setTitle(getString(R.string.msg_validate_address_title))
						.setMessage(getString(R.string.msg_validate_address_tap_massy)).buildErrorDialog();
						return false;
					}
				}
								
				// Every IMP_AMPLIA check passed.
				return true;
				
			} else {
			
				// digito 3 placa
				errorResource = R.string.msg_validate_address_plate;
				String value = vPlaca.getValue1();
				boolean empty = vPlaca.isEmpty();
				if (!empty && (value.length() < 5 || value.length() > 7)) {
	
					utilities.info(this, R.string.msg_validate_address_title,
							R.string.msg_validate_address_plate);
					return false;
				}
	
				// digito 4 placa alphanumerico
				if (!vPlaca.isEmpty()
						&& ValidationUtils.checkNonAlphanumeric(vPlaca
								.getValue1())) {
					utilities.info(this, R.string.msg_validate_address_title,
							R.string.msg_validate_address_plate);
					return false;
				}
	
				// digito 5 poste
				errorResource = R.string.msg_validate_address_post;
				value = vPoste.getValue1();
				empty = vPoste.isEmpty();
				if (!empty && (value.length() < 5 || value.length() > 7)) {
					utilities.info(this, R.string.msg_validate_address_title,
							R.string.msg_validate_address_post);
					return false;
				}
	
				// digito 6 poste alphanumérico
				if (!vPoste.isEmpty()
						&& ValidationUtils.checkNonAlphanumeric(vPoste
								.getValue1())) {
					utilities.info(this, R.string.msg_validate_address_title,
							R.string.msg_validate_address_post);
					return false;
				}
	
				// digito 7 tap
				errorResource = R.string.msg_validate_address_tap;
				if (vNumeroTap.isEmpty()) {
					utilities.info(this, R.string.msg_validate_address_title,
							R.string.msg_validate_address_tap);
					return false;
				}
				value = vNumeroTap.getValue1();
				try {
					if (value.length() != 2) {
						utilities.info(this, R.string.msg_validate_address_title,
								R.string.msg_validate_address_tap);
						return false;
					}
		
					// Integer.valueOf throws NumberFormatException on input like "7a"; the inner
					// catch absorbs it, and the method ends at the final return false.
					int number = Integer.valueOf(value);
					// Two parsed characters cannot exceed 99, but a leading minus as in "-5" gives
					// a negative number, which shows the tap message.
					if (number < 0 || number > 99) {
						utilities.info(this, R.string.msg_validate_address_title,
								R.string.msg_validate_address_tap);
					} else
						return true;
				} catch (Exception ex) {
	
				}
			}

		} catch (Exception e) {

			utilities.info(this, R.string.msg_validate_address_title,
					errorResource);
			return false;
		}
		
		// Reached after a failed range check or an absorbed parse error; only the return-true
		// paths above accept the form.
		return false;

	}

}
