/*
 * Shows, adds and removes one charge (CargoAveria) of the work order, chosen by the item id.
 * refresh looks the charge up and builds a type combo from the "CARGOS" simple data. It adds a
 * remove button for numbered charges when the order is "EN PROCESO". updateWOValues numbers a new
 * charge, fills it and copies the order's charges into the update object.
 */
package com.jalvevan.fieldservice;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.ComboValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.CargoAveria;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class WOChargeActivity extends SimpleWOActivity {

	private ComboValue vTipoCargo;
	CargoAveria cargo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setEditor(true);
		setContentView(R.layout.activity_simple);
		
		if (wo != null)
			setTitle(this.getResources().getString(
					R.string.title_activity_mat));
	}

	@Override
	public void refresh(boolean force) {
		super.refresh(force);

		if (wo != null) {
			cargo = wo.getCargoAverias(getItemId());
			// programming error - no matter if user clicked a child
			// must always point to one
			if (!isEditing() && cargo == null) {
				finish();
				return;
			}

			// In edit mode, a missing charge means a new one is being added.
			if (cargo == null)
				cargo = new CargoAveria();

			ArrayList<TextValue> values = new ArrayList<TextValue>();

			String[] tipo = DataSource.getDatosSimples(this, "CARGOS");
			values.add(vTipoCargo = new ComboValue(this, this
					.getResources().getString(
							R.string.label_wo_mat_material),
					cargo.getTipoCargo(), tipo, null, null, isEditing()));

			if (cargo.getChargeNumber() != null
					&& wo.getEstado().equals("EN PROCESO")) {

				final Context context = this;
				values.add(new ButtonValue(this.getResources()
						.getString(R.string.btn_wo_mat_remove),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Removal first edits the order's charge list, then uploads an
								// update built from the order with its charge data copied in.
								wo.getCargoAverias().remove(cargo);

								WO data = WO.getUpdateWO(context, wo);
								data.copyChargeData(wo);

								uploadWO(data);
							}
						}, R.drawable.red_button));
			}

			addViews(values);
		}
	}

	@Override
	protected void updateWOValues(WO w) {

		// A charge without a number is new. The first eight characters of a random UUID string,
		// read as a big-endian long and written in base 36, become both its number and this
		// screen's item id. It is added to the list only here, so saving it again does not add it
		// twice.
		if (cargo.getChargeNumber() == null
				|| cargo.getChargeNumber().equals("")) {

			ByteBuffer bb = ByteBuffer.wrap(UUID
					.randomUUID().toString().getBytes());
			setItemId(Long.toString(bb.getLong(), 36));
			cargo.setChargeNumber(getItemId());
			wo.getCargoAverias().add(cargo);
		}

		cargo.setTipoCargo(vTipoCargo.getValue1());
		// The charge always takes the order's contract number.
		cargo.setContratoCargo(wo.getNumeroContrato());
		
		w.copyCagos(wo);
	}
}
