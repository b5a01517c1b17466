/*
 * Builds a self-inventory report from the list rows set by setComponents and sends it as JSON with
 * a PUT to the server's "autoinventario/add" endpoint. Each row becomes one Autoinventario stamped
 * with the current time and the username from preferences; DoubleButtonValue rows carry registered
 * and reported serial numbers, other rows carry counts. onPostExecute closes a
 * WOInventoryListActivity context unless the result starts with "ERROR".
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvevan.fieldservice.Utilities;
import com.jalvevan.fieldservice.WOInventoryListActivity;
import com.jalvevan.fieldservice.adapter.DoubleButtonValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.Autoinventario;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.utilities;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class InventoryUpdateTask extends FieldServiceTask{

    private ArrayList<TextValue> localList;

    public InventoryUpdateTask(Context context) {
        super(context);
        localList = new ArrayList<>();
    }

    @Override
    protected String doInBackground(String... params) {
        // With no parameters the loop never runs and "" is returned, which onPostExecute treats as
        // success.
        String ret = "";


        // Each parameter triggers a full build and PUT of the whole list; only the last call's
        // result is returned.
        for (String param : params) {
            ArrayList<Autoinventario> totalItems = new ArrayList<>();
            SharedPreferences sharedPref = this.getContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            String tecnico = sharedPref.getString("USERNAME", "");
            // One timestamp serves as both id and date for every item in a batch, so all items
            // share the same id.
            long unixtime = utilities.getUnixtimemillis();
            for (int i = 0; i < localList.size(); i++) {
                Autoinventario auto = new Autoinventario();
                auto.setAutoInventarioID(unixtime);
                auto.setFecha(unixtime);
                auto.setTecnico(tecnico);
                if (localList.get(i) instanceof DoubleButtonValue) {
                    DoubleButtonValue item = (DoubleButtonValue) localList.get(i);
                    // The linked object must be a non-empty list of Inventory, since description
                    // and code come from its first element.
                    ArrayList<Inventory> inventory = (ArrayList<Inventory>) item.getLinkedObject();
                    String[] serials = new String[inventory.size()];
                    for (int x = 0; x < inventory.size(); x++)
                        serials[x] = inventory.get(x).getSerialNumber();
                    auto.setNumeroSerieRegistrados(serials);
                    auto.setCantidadRegistrada(serials.length);
                    auto.setDescripcionMaterial(inventory.get(0).getDescripcion());
                    auto.setCodigoMaterial(inventory.get(0).getCodigo());
                    ArrayList<String> serialsR = (ArrayList<String>) item.getLinkedObject2();
                    // A missing reported list is sent as an empty array with a reported count of
                    // 0.
                    if (serialsR != null) {
                        String[] serialsRArray = new String[serialsR.size()];
                        for (int x = 0; x < serialsR.size(); x++)
                            serialsRArray[x] = serialsR.get(x);
                        auto.setNumeroSerieReportados(serialsRArray);
                        auto.setCantidadReportada(serialsRArray.length);
                    }else{
                        String[] serialsRArray =  new String[0];
                        auto.setNumeroSerieReportados(serialsRArray);
                        auto.setCantidadReportada(serialsRArray.length);
                    }
                } else {
                    // Any row that is not a DoubleButtonValue is cast to DoubleValue; a
                    // non-numeric value2 throws NumberFormatException from parseInt, which is not
                    // caught here.
                    DoubleValue item = (DoubleValue) localList.get(i);
                    Inventory inventory = (Inventory) item.getLinkedObject();
                    auto.setDescripcionMaterial(inventory.getDescripcion());
                    auto.setCantidadRegistrada(inventory.getCantidad().intValue());
                    auto.setCantidadReportada(Integer.parseInt(item.getValue2()));
                    auto.setCodigoMaterial(inventory.getCodigo());
                }
                totalItems.add(auto);
            }
            Gson gson = new Gson();
            String json = gson.toJson(totalItems);
            String retUrl;
            try {
                // getFsUrl may throw; the error text is returned without sending anything.
                retUrl = this.getFsUrl() + "autoinventario/add";
            } catch (Exception urlError) {
                return "ERROR: " + urlError;
            }
            Log.v(this.getClass().getName(), retUrl);
            // The UTF-8 bytes are reread as ISO-8859-1, one char per byte, so "ñ" (bytes C3 B1)
            // becomes the two chars "Ã±".
            ret = executePutUrlInv(retUrl, Utilities.createJsonContent(new String(json.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
        }

        return ret;

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i(this.getClass().getName(), "*** onPostExecute");
        // Null and any text not starting with "ERROR" count as success and close the list screen.
        if (s == null || !s.startsWith("ERROR")) {
            if (this.getContext() instanceof WOInventoryListActivity) {
                ((WOInventoryListActivity) this.getContext()).finish();
            }
        }
    }

    /**
     * Replaces the empty list created in the constructor; the given list is used directly, not
     * copied.
     */
    public void setComponents(ArrayList<TextValue> localList) {
        this.localList = localList;
    }
}
