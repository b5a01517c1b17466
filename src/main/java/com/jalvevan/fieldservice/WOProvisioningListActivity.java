/*
 * Lists the provisionings of the work order's account and opens the service screen for a tapped
 * entry. refreshWO fills the list from the local database, and the first refresh also starts
 * WOGetAccountTask with the account id. refreshList then replaces the list with the online result,
 * sets onlinelist and renders again. After that, no further online request is made.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.Provisioning;
import com.jalvevan.fieldservice.client.WOGetAccountTask;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;

public class WOProvisioningListActivity extends SimpleWOActivity {

    private Boolean onlinelist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemList(true);
        setContentView(R.layout.activity_simple);
        setTitle(getResources().getString(R.string.title_activity_provisioning));
    }

    @Override
    public void refresh (boolean force) {
        super.refresh (force);

        if (wo != null ) {

            // onItemListener belongs to the superclass and is replaced on each refresh; the tapped
            // view's tag supplies the item id.
            this.onItemListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WOProvisioningListActivity.this.getBaseContext(), WOServiceActivity.class);
                    intent.putExtra("EXTRA_WOID", wo.getInternalId());
                    intent.putExtra("EXTRA_ITEMID", (String)v.getTag());
                    startActivity(intent);
                }
            };

            // onlinelist becomes true only in refreshList, so until the online answer arrives each
            // refresh starts another request.
            if (!onlinelist) {
                //Get the online version of the provisionings...
                WOGetAccountTask woAccountTask = new WOGetAccountTask(this);
                woAccountTask.execute(wo.getExternalIdAccount());
            }

            CompositeValue value ;
            ArrayList<TextValue> textValues = new ArrayList<TextValue>();

            for (int i = 0; i < wo.getProvisioning().size(); i++) {
                // Each row shows the provisioning id, its service id, the inventory family and
                // model, the activation status and the inventory status.
                value = new CompositeValue(wo.getProvisioning().get(i).getId(), "", wo.getProvisioning().get(i).getService().getId(), "", wo.getProvisioning().get(i).getInventory().getFamily() + " " + wo.getProvisioning().get(i).getInventory().getModel(), wo.getProvisioning().get(i).getActivationStatus(), wo.getProvisioning().get(i).getInventory().getStatus());
                textValues.add(value);

                addViews(textValues);
            }
        }
    }

    public void refreshList(ArrayList<Provisioning> provisionings) {
        wo.setProvisioning(provisionings);
        onlinelist = true;

        refresh(false);
    }

    @Override
    protected void refreshWO()
    {
        super.refreshWO();

        if (this.wo != null) {
            //Recover the provisioning list from local DB
            this.wo.setProvisioning(DataSource.getWOProvisionings(this, wo.getExternalIdAccount()));
        }
    }
}
