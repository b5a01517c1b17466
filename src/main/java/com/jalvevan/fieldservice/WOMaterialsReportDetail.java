/*
 * Shows every work order for one technician and date range, with its materials and returns. The
 * first refresh has no data yet. It starts a location update and a WOGetListTask for the range
 * read in loadExtras, and shows a progress indicator. refreshReport later stores the fetched
 * orders and calls refresh again, which now sorts them by request date and renders them.
 */
package com.jalvevan.fieldservice;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.FSGeoUpdateTask;
import com.jalvevan.fieldservice.client.WOGetListTask;

import java.util.ArrayList;
import java.util.Collections;

public class WOMaterialsReportDetail extends SimpleWOActivity {

    private long start;
    private long end;

    private ArrayList<WO> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemList(true);
        setContentView(R.layout.activity_simple);
        setTitle(getResources().getString(R.string.title_activity_materials));
    }

    @Override
    public void loadExtras(Bundle extras) {
        // Bundle.getLong yields 0 when an extra is missing, so an absent bound becomes 0 in the
        // request.
        start = extras.getLong("EXTRA_FROM");
        end = extras.getLong("EXTRA_TO");
    }

    @Override
    public void refresh(boolean force) {
        super.refresh(force);
        // list stays null until refreshReport is called, so every refresh before that starts
        // another request.
        if (list == null) {
            WOGetListTask woGetListTask = new WOGetListTask(this);
            SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
            String username = prefs.getString("USERNAME", "");
            Utilities.executeTask(new FSGeoUpdateTask(getApplicationContext()));
            woGetListTask.execute("workorder/get?tech=" + username +"&from="+start+"&to="+end);
            activateProgress(true, R.string.loading_report);
        } else {
            ArrayList<TextValue> textValues = new ArrayList<TextValue>();
            CompositeValue value ;
            // Order the work orders by request date
            for (int i= 0; i<list.size()-1;i++){
                int min = i;
                for(int j=i+1;j<list.size();j++){
                    if(list.get(j).getFechaPedido().compareTo(list.get(min).getFechaPedido()) < 0  )
                        Collections.swap(list, j, min);
                }
            }
            for (WO w : list ){
                textValues.add(new TitleValue(utilities.getFormattedDateTime(w.getFechaPedido()) + " - " + w.getNumeroOrden()));
                // An order without materials still gets its title plus a single placeholder row.
                if (w.getMateriales().size() == 0) {
                    textValues.add(new TextValue(getResources().getString(R.string.report_no_mats),"",false));
                } else {
                    for (int i = 0; i < w.getMateriales().size(); i++) {
                        // Returned materials show the return label in place of their description.
                        if (w.getMateriales().get(i).isDevolucion()){
                            // The quantity is joined to the unit in brackets with no space, e.g. 3
                            // and "m" give "3[m]".
                            value = new CompositeValue(w.getMateriales().get(i).getIdelemento(), "", getResources().getString(R.string.report_return), "",w.getMateriales().get(i).getCantidad()+"["+w.getMateriales().get(i).getTipoUnidad()+"]");
                        }else{
                            value = new CompositeValue(w.getMateriales().get(i).getIdelemento(), "", w.getMateriales().get(i).getDescripcion(), "", w.getMateriales().get(i).getCantidad()+"["+w.getMateriales().get(i).getTipoUnidad()+"]");
                        }
                        value.setValue4(w.getMateriales().get(i).getSerialNumber());
                        textValues.add(value);
                    }
                }
            }
            addViews(textValues);
            // This turns off the progress indicator that was shown when the request started.
            activateProgress(false);
        }
    }

    public void refreshReport(ArrayList<WO> list) {
        // Storing the list first makes the following refresh render the rows instead of requesting
        // again.
        this.list = list;
        refresh(false);
    }
}
