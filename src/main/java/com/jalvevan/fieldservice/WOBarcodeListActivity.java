/*
 * Lets the user review, add, scan and delete the barcodes of one inventory row from another
 * screen, then writes the result back into that row. loadExtras finds the row, a
 * DoubleButtonValue, in WOInventoryListActivity.tree under the EXTRA_INVENTORY key. refresh builds
 * one barcode row per code already stored in the row's linked object 2. The OK menu item saves the
 * codes of the remaining rows back into it, with localList rather than the visible views deciding
 * what is saved.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.jalvevan.fieldservice.adapter.DoubleButtonValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.utilities;

import java.util.ArrayList;

public class WOBarcodeListActivity extends SimpleWOActivity {

	private String key;
	/**
	 * A row of the inventory screen: this screen reads its stored codes and writes the new count
	 * and codes into it.
	 */
	private DoubleButtonValue linkedComponent;

	/**
	 * The rows still counted. Delete handlers remove a row from it and only hide the view, and OK
	 * saves exactly these rows, in order.
	 */
	private ArrayList<TextValue> localList = new ArrayList<TextValue>();

	/** Keeps the rows from being built again when refresh runs on a return to the screen. */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setItemList(true);
		setContentView(R.layout.activity_simple);
		setTitle(this.getResources().getString(
				R.string.title_activity_inventory));
	}

	@Override
	public void refresh(boolean force) {
		super.refresh(force);
		@SuppressWarnings("unchecked")
		ArrayList<String> newBarcodes = (ArrayList<String>) linkedComponent.getLinkedObject2();
		// A null code list builds no rows and leaves loaded false, so a later refresh can still
		// build them.
		if (newBarcodes != null && !loaded) {
			loaded = true;
			ArrayList<TextValue> values = new ArrayList<TextValue>();
			for (int i = 0; i < newBarcodes.size(); i++) {
				TextValue vBarcode = new TextValue("", newBarcodes.get(i), true);
				vBarcode.setBarcode(true);
				vBarcode
						.setOnDeleteClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								localList.remove(vBarcode);
								((View) v.getParent())
										.setVisibility(View.GONE);
							}
						});
				localList.add(vBarcode);
				values.add(vBarcode);
			}
	
			// The rows are built once; a later refresh, as on a return from the scanner, keeps them
			// and what was typed, scanned or deleted in them.
			addViews(values, true);
		}
	}

	@Override
	public void loadExtras(Bundle extras) {
		key = extras.getString("EXTRA_INVENTORY");
		linkedComponent = WOInventoryListActivity.tree
				.get(key);

		// Without a matching row the screen closes at once.
		if (linkedComponent == null)
			finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_wo) {

			Intent main = new Intent(this, MainActivity.class);
			main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);

			return true;
		}

		// Adds one empty barcode row per tap, appended after the rows already shown.
		if (item.getItemId() == R.id.menu_additem) {
			
			ArrayList<TextValue> values = new ArrayList<TextValue>();
			TextValue vBarcode;
			values.add(vBarcode = new TextValue("", "", true));
			vBarcode.setBarcode(true);
			vBarcode
					.setOnDeleteClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							localList.remove(vBarcode);
							((View) v.getParent())
									.setVisibility(View.GONE);
						}
					});
			localList.add(vBarcode);
			addViews(values, false);

			return true;
		}
		if (item.getItemId() == R.id.menu_ok) {

			/* validate equipment */
			for (int i = 0; i < localList.size(); i++) {
				// Every remaining row must hold a value; a single empty row blocks saving and
				// shows a message.
				if (localList.get(i).isEmpty()) {
					utilities.info(this, R.string.msg_barcode_title,
							R.string.msg_barcode_message);
					return false;
				}
			}

			ArrayList<String> codes = new ArrayList<String>();

			for (int i = 0; i < localList.size(); i++) {
				codes.add(localList.get(i).getValue1());
			}

			// The count is stored as text: with three rows of which one was deleted, this writes
			// "2" and a two-code list.
			linkedComponent.setComponentValue2(String.valueOf(codes.size()));
			linkedComponent.setLinkedObject2(codes);

			finish();
			return true;
		}
		return false;
	}
}
