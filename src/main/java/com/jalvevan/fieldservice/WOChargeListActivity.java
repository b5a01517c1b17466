/*
 * Lists the work order's charges by number and type. Tapping a row opens WOChargeActivity for that
 * charge, and addItemRequest opens it for a new charge while the order is "EN PROCESO".
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.jalvevan.fieldservice.adapter.ListAdapter;
import com.jalvevan.fieldservice.adapter.TextValue;

import java.util.ArrayList;

public class WOChargeListActivity extends SimpleWOActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setItemList(true);
		setContentView(R.layout.activity_legacy_wo);
		
		if (wo != null)
			setTitle(this.getResources().getString(
					R.string.title_activity_charge_list));
	}

	@Override
	public void refresh(boolean force) {
		super.refresh(force);

		if (wo != null) {

			ListView listView = (ListView) findViewById(R.id.main_container);

			listView.setOnItemClickListener((parent, item, position, id) -> {

				Intent contentIntent = new Intent(getBaseContext(),
						WOChargeActivity.class);
				// The tapped row itself carries the charge number, also in a scrolled list.
				contentIntent.putExtra("EXTRA_WOID", wo.getInternalId());
				contentIntent.putExtra("EXTRA_ITEMID", (String) item.getTag());
				startActivity(contentIntent);
            });

			ArrayList<TextValue> values = new ArrayList<TextValue>();

			ListAdapter listViewAdapter = new ListAdapter(this, values);

			// One row per charge, in list order, with its number and type.
			for (int i = 0; i < wo.getCargoAverias().size(); i++) {
				values.add(new TextValue(wo.getCargoAverias().get(i).getChargeNumber(),
						"", wo.getCargoAverias().get(i).getTipoCargo(), false));
			}

			listView.setAdapter(listViewAdapter);
		}
	}

	/**
	 * Adding is allowed only while the order is "EN PROCESO"; the intent carries no item id, and
	 * null means adding is not offered.
	 */
	@Override
	protected Intent addItemRequest() {
		
		return wo != null && "EN PROCESO".equals(wo.getEstado())	
				? new Intent(this, WOChargeActivity.class) : null;
	}
}
