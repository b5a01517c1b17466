/*
 * Shows and edits one material line of a work order, taking categories, materials, units, serial
 * numbers and stock from DataSource. refresh finds the line by item id, keeps a reference copy of
 * the stored version, and builds category, material, serial, quantity and start/end mark fields
 * whose listeners cascade. A category choice reloads the materials, a material or serial choice
 * reloads serials and unit, and each ends in setQuantity, which reads the matching stock and
 * limits the quantity and end mark choices. validate checks stock before saving. updateWOValues
 * gives back the old line's stock, writes the fields into the line and takes stock for the new
 * values.
 */
package com.jalvevan.fieldservice;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.ComboValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.business.Inventory;
import com.jalvevan.fieldservice.business.Material;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;

public class WOMatActivity extends SimpleWOActivity {
    Material elemento = null;
    /**
     * Built in refresh from the stored line. Its stock is given back before saving, and its
     * quantity and marks count as still available when the same item stays selected.
     */
    Material elementoOriginal = null;
    ComboValue vCategoria;
    ComboValue vMaterial;
    ComboValue vSeriesDisponibles;
    TextValue vUnidad;
    TextValue vMarcaInicio;
    TextValue vSerialNumber;
    ComboValue vMarcaFin;
    ComboValue vCantidad;
    /**
     * True only when refresh found no line for the item id and created an empty Material.
     */
    private boolean isNew;
    /**
     * Stock row from the last lookup in setQuantity or validate; updateWOValues reads its
     * category, warehouse, site and correlative flag.
     */
    Inventory inventory=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEditor(true);
        setContentView(R.layout.activity_simple);
        // The title is only set when a work order is loaded.
        if (wo!=null)
            setTitle(this.getResources().getString(R.string.title_activity_mat));
    }

    @Override
    public void refresh(boolean force) {
        // Reset on every refresh so a line found in the order is never treated as new from an
        // earlier pass.
        isNew = false;
        super.refresh(force);
        if (wo != null) {
            elemento = wo.getMaterial(getItemId());
            if (!isEditing() && elemento==null) {
                finish();
            }else {
                if (elemento == null) {
                    elemento = new Material();
                    isNew = true;
                } else
                    elementoOriginal = new Material(elemento);
                ArrayList viewList = new ArrayList<>();
                String[][] materiales = null;
                String[] materialesCategorias = null;
                String[] series=null;
                // When editing and the fields already exist they are kept, so values chosen so far
                // survive a refresh.
                if (isEditing() && vCategoria!=null){
                    //Los componentes ya fueron creados; se reutilizan
                }else {
                    if (!isNew){
                        // updateWOValues stores the combo's category as the subcategory and the
                        // stock's category as the category, so the combo is restored from the
                        // subcategory.
                        elemento.setCategoria(elemento.getSubCategoria());
                    }
                    if (isEditing()){
                        materialesCategorias = DataSource.getMatsCategorias(this);

                        // A new line with no category starts on the first one, so the material and
                        // serial lists below load for it.
                        if (isNew && materialesCategorias.length>0 && elemento.getCategoria()==null)
                            elemento.setCategoria(materialesCategorias[0]);

                        // Lists are loaded only in edit mode; in view mode they stay null and the
                        // fields just show the stored values.
                        materiales =DataSource.getMatsDescripciones(this, elemento.getCategoria());
                        series = DataSource.getSeries(this,elemento.getCategoria(), elemento.getCodigo(),"");
                    }
                    // Starts with no options; setQuantity fills them once the stock is known.
                    vCantidad = new ComboValue(this, this.getResources().getString(R.string.label_wo_mat_quantity) + " [" + elemento.getTipoUnidad() + "] ", utilities.formatDouble(0, elemento.getCantidad()), new String[0], new String[0],
                            new AdapterView.OnItemSelectedListener() { @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { String itemSelected = parent.getItemAtPosition(position).toString();
                                    vCantidad.setValue1(itemSelected); }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {   } }, isEditing());


                    String auxUnidad;
                    // For a PIE unit the marks are labelled in meters while the quantity keeps the
                    // unit, which is why mark differences are multiplied by 3.28 below.
                    if (elemento.getTipoUnidad()!=null && elemento.getTipoUnidad().equals("PIE"))
                        auxUnidad ="mts.";
                    else
                        auxUnidad = elemento.getTipoUnidad();
                    vMarcaInicio = new TextValue(this.getResources().getString(R.string.label_wo_mat_start_mark) + " [" + auxUnidad + "] ",utilities.formatDouble(0, elemento.getMarcaInicio()),isEditing());
                    vMarcaFin = new ComboValue(this, this.getResources().getString(R.string.label_wo_mat_end_mark) + " [" + auxUnidad + "] ", utilities.formatDouble(0, elemento.getMarcaFin()), new String[0], new String[0],
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    String itemSelected = parent.getItemAtPosition(position).toString();
                                    vMarcaFin.setValue1(itemSelected);
                                    // Quantity is the mark distance in either direction times
                                    // 3.28, e.g. start 120 and end 170 give 50 × 3.28 = 164.00,
                                    // and start 170 with end 120 gives the same. A value that
                                    // doesn't parse leaves the quantity unchanged.
                                    if (!itemSelected.isEmpty()) {
                                        try {
                                            Double fin = Double.valueOf(itemSelected);
                                            Double inicio = Double.valueOf(vMarcaInicio.getValue1());
                                            double cantidad = 0.0;
                                            if (fin> inicio)
                                                cantidad = (fin - inicio) * 3.28;
                                            else
                                                cantidad = (inicio - fin)  * 3.28;
                                            vCantidad.setComponentValue(utilities.formatDouble(2, cantidad));

                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {   } },isEditing());
                    vUnidad= new TextValue(this.getResources().getString(R.string.label_wo_mat_unit), elemento.getTipoUnidad(),false);

                    vMaterial = new ComboValue(this, this.getResources().getString(R.string.label_wo_mat_material), elemento.getDescripcion(), materiales != null ? materiales[0] : null, materiales != null ? materiales[1] : null,
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // This listener and the category one use vCategoria,
                                    // vSeriesDisponibles and vSerialNumber, which are assigned
                                    // further down, so they rely on selections arriving after
                                    // refresh has built every field.
                                    String itemSelected = parent.getItemAtPosition(position).toString();
                                    vMaterial.setValue1(itemSelected);
                                    String unidad = DataSource.getUnidad(WOMatActivity.this, vCategoria.getValue1(), vMaterial.getValue1());
                                    String auxCategoria = vCategoria.getValue1();
                                    String auxMaterial = vMaterial.getValue1();
                                    String serialNumber = "";
                                    // The original serial is passed only when the original line
                                    // had one and the same category and material are chosen again;
                                    // otherwise an empty serial is passed, as refresh does.
                                    if (elementoOriginal!=null && elementoOriginal.hasSerial() &&
                                            elementoOriginal.getCategoria().equals(auxCategoria) &&
                                            elementoOriginal.getCodigo().equals(auxMaterial) )
                                        serialNumber = elementoOriginal.getSerialNumber();

                                    String series[] = DataSource.getSeries(WOMatActivity.this, vCategoria.getValue1(), vMaterial.getValue1(), serialNumber);
                                    vSeriesDisponibles.setValues(series,series);
                                    // The first available serial is prefilled; an empty list
                                    // leaves the serial text as it was.
                                    if (series.length>0)
                                        vSerialNumber.setComponentValue(series[0]);

                                    vUnidad.setValue1(unidad);
                                    vCantidad.setLabel1(getResources().getString(R.string.label_wo_mat_quantity) + " [" + unidad + "] ");
                                    // The quantity label keeps the raw unit; only the mark labels
                                    // switch PIE to "mts.".
                                    if (unidad!=null && unidad.equals("PIE"))
                                        unidad ="mts.";
                                    vMarcaInicio.setLabel1(getResources().getString(R.string.label_wo_mat_start_mark) + " [" + unidad + "] ");
                                    vMarcaFin.setLabel1(getResources().getString(R.string.label_wo_mat_end_mark) + " [" + unidad + "] ");
                                    setQuantity();
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {   } },isEditing());

                    if (isEditing()) {
                        String notRequiredSerial = "";
                        // An existing line preselects its own serial; a new one starts blank.
                        if (!isNew)
                            notRequiredSerial = elemento.getSerialNumber();
                        vSeriesDisponibles = new ComboValue(this, this.getResources().getString(R.string.label_wo_mat_sn), notRequiredSerial, series, series,
                                new AdapterView.OnItemSelectedListener() {

                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        String itemSelected = parent.getItemAtPosition(position).toString();
                                        vSerialNumber.setComponentValue(itemSelected);
                                        setQuantity();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                }, isEditing());
                    }

                    vCategoria = new ComboValue(this, this.getResources().getString(R.string.label_wo_mat_category),elemento.getCategoria(),materialesCategorias,null,new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A selection at the combo's current position is ignored, so picking
                            // the category already shown does not reset the material to the first
                            // entry.
                            if (vCategoria.getPosition() != position) {
                                String itemSelected = parent.getItemAtPosition(position).toString();
                                vCategoria.setValue1(itemSelected);
                                String [][] descripciones = DataSource.getMatsDescripciones(WOMatActivity.this, vCategoria.getValue1());
                                vMaterial.setValues(descripciones[0],descripciones[1]);
                                // The first material of the new category is chosen automatically
                                // and its unit looked up.
                                String unidad = DataSource.getUnidad(WOMatActivity.this, vCategoria.getValue1(), descripciones[1][0]);
                                vMaterial.setValue1(descripciones[0][0]);

                                String auxCategoria = vCategoria.getValue1();
                                String auxMaterial = vMaterial.getValue1();
                                String serialNumber = "";
                                if (elementoOriginal!=null && elementoOriginal.hasSerial() &&
                                        elementoOriginal.getCategoria().equals(auxCategoria) &&
                                        elementoOriginal.getCodigo().equals(auxMaterial) )
                                    serialNumber = elementoOriginal.getSerialNumber();
                                String series[] = DataSource.getSeries(WOMatActivity.this, vCategoria.getValue1(), vMaterial.getValue1(),serialNumber);
                                vSeriesDisponibles.setValues(series, series);
                                if (series.length>0)
                                    vSerialNumber.setComponentValue(series[0]);
                                vUnidad.setValue1(unidad);
                                vCantidad.setLabel1(getResources().getString(R.string.label_wo_mat_quantity) + "[" + unidad + "]");
                                if (unidad!=null && unidad.equals("PIE"))
                                    unidad ="mts.";
                                vMarcaInicio.setLabel1(getResources().getString(R.string.label_wo_mat_start_mark) + "[" + unidad + "]");
                                vMarcaFin.setLabel1(getResources().getString(R.string.label_wo_mat_end_mark) + "[" + unidad + "]");
                                setQuantity();
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // With no category, the material is cleared.
                            vMaterial.setValue1("");
                        }
                    },isEditing());
                    // All three numeric fields exist only at this point, after both branches have
                    // built them.
                    vCantidad.setIsNumber(true);
                    vMarcaInicio.setIsNumber(true);
                    vMarcaFin.setIsNumber(true);
                    vSerialNumber = new TextValue(this.getResources().getString(R.string.label_wo_mat_sn),elemento.getSerialNumber(),isEditing());
                    vSerialNumber.setBarcode(true);
                    // The category list is non-null only in edit mode. An empty list, or one
                    // holding a single blank entry, leaves nothing to pick, and the dialog's
                    // runnable closes the activity.
                    if (materialesCategorias != null && (materialesCategorias.length == 0 || (materialesCategorias.length == 1 && (materialesCategorias[0] == null || materialesCategorias[0].isEmpty())))) {
                        DialogBuilder dialog = new DialogBuilder(WOMatActivity.this);
                        dialog.setTitle(getString(R.string.msg_noinventory_msg))
                                .setMessage(getString(R.string.msg_noinventory_text))
                                .setRunnable(this::finish).buildErrorDialog();
                    }
                }
                // The serial combo joins the list only in edit mode, the only mode in which it is
                // created.
                viewList.add(vCategoria);
                viewList.add(vMaterial);
                if (isEditing())
                    viewList.add(vSeriesDisponibles);
                viewList.add(vSerialNumber);
                viewList.add(vCantidad);
                viewList.add(vMarcaInicio);
                viewList.add(vMarcaFin);

                //Quitar material (En proceso)
                if (elemento.getIdelemento() != null && wo.getEstado().equals("EN PROCESO")) {
                    // Removing is offered only for a line that already has an id, while the order
                    // is "EN PROCESO".
                    viewList.add(new ButtonValue(this.getResources().getString(R.string.btn_wo_mat_remove), v -> {
                        // Stock is released with the true flag, as updateWOValues does for the
                        // original line. The line is then dropped from the order, and an update
                        // order carrying the remaining materials is uploaded.
                        DataSource.updateInventory(this, elemento, true);
                        wo.getMateriales().remove(elemento);
                        WO updatedWO = WO.getUpdateWO(this, wo);
                        updatedWO.copyMateriales(wo);
                        uploadWO(updatedWO);
                    }, R.drawable.red_button));
                }
                addViews(viewList);
            }
        }
    }

    /**
     * Looks up stock for the chosen category, material and serial, then sets which fields are
     * enabled and what quantity and end mark options exist. With no stock found, nothing changes.
     */
    protected void setQuantity() {
        // A typed or chosen serial narrows the lookup; without one, category and material alone
        // are used.
        if (vSerialNumber.getValue1()!=null && !vSerialNumber.getValue1().isEmpty()) {
            inventory = DataSource.getInventory(this, vCategoria.getValue1(), vMaterial.getValue1(), vSerialNumber.getValue1());
        }else {
            inventory = DataSource.getInventory(this, vCategoria.getValue1(), vMaterial.getValue1());
        }
        if (inventory!=null){
            // Correlative stock or stock without serials: the serial text is locked, and the
            // serial list stays usable only for correlative stock.
            if (inventory.isCorrelativo() || !inventory.hasSerial()){
                vSerialNumber.setEnabled(false);
                vSeriesDisponibles.setEnabled(inventory.isCorrelativo());
                //Validar si es mismo registro que se editó en la orden
                //Sumar cantidad consumida
                //Aumentar cantidad cmaximo de segun lo queda en inventario.
                Double finalqty = inventory.getCantidad();
                // Needs !isNew because elementoOriginal is only built for existing lines; only the
                // material codes are compared.
                boolean sameitem = ((!isNew) && inventory.getCodigo().equals(elementoOriginal.getCodigo()));
                if (sameitem) {
                    // The floor of the old quantity is added back, e.g. stock 4 with an original
                    // line of 2.0 gives 6 choices.
                    finalqty+=Math.floor(elementoOriginal.getCantidad());
                }
                // The array is sized by the truncated quantity and the loop fills it, so a
                // fractional stock such as 3.5 gives three choices.
                String valuesx[] = new String[finalqty.intValue()];
                for (int i = 0; i < valuesx.length; i++) {
                    // Correlative choices step by 3.28, e.g. "3.28", "6.56", …; others are whole
                    // units "1", "2", ….
                    if (inventory.isCorrelativo())
                        valuesx[i] = utilities.formatDouble(2, ((i + 1) * 3.28));
                    else
                        valuesx[i] = utilities.formatDouble(0, (i + 1.0));
                }
                vCantidad.setValues(valuesx,valuesx);
                // For correlative stock the quantity follows from the end mark through its
                // listener, so only the end mark is editable.
                if (inventory.isCorrelativo()){
                    vCantidad.setEnabled(false);
                    vMarcaInicio.setEnabled(false);
                    vMarcaFin.setEnabled(true);
                    if (sameitem) {
                        // Keeping the line's own start mark lets the edited line run from where it
                        // began rather than from the stock's current start.
                        vMarcaInicio.setComponentValue(utilities.formatDouble(0, elementoOriginal.getMarcaInicio()));
                    }else {
                        vMarcaInicio.setComponentValue(utilities.formatDouble(0, inventory.getMarcaInicio()));
                    }

                    boolean cambio=false;
                    Double inicio =0.0;
                    Double fin =0.0;
                    // An end below the start means marks run downward, and cambio makes the end
                    // options count down.
                    if (inventory.getMarcaFin() < inventory.getMarcaInicio()){
                        cambio =true;
                        inicio = inventory.getMarcaInicio();
                        Log.v("FieldService","Fin:"+utilities.formatDouble(0, inicio));
                        fin = inventory.getMarcaFin();
                        Log.v("FieldService","Start:"+utilities.formatDouble(0, fin));
                        if (sameitem) {
                            inicio= elementoOriginal.getMarcaInicio();
                            Log.v("FieldService","Start:"+utilities.formatDouble(0, fin));
                        }

                    }else{
                        // Marks run upward, so the end options count up from fin: the stock's
                        // start, or the original line's start for the same item.
                        inicio = inventory.getMarcaFin();
                        fin= inventory.getMarcaInicio();
                        if (sameitem) {
                            fin= elementoOriginal.getMarcaInicio();
                        }
                    }
                    // For the same item the span the line already used is added back, e.g. stock
                    // 40 and an original 100→150 upward give 40 + 50 = 90 choices, 101 to 190 when
                    // fin is 100.
                    Double maxrange =  inventory.getCantidad();
                    if (sameitem) {
                        if (cambio)
                            maxrange += (elementoOriginal.getMarcaInicio()-elementoOriginal.getMarcaFin());
                        else
                            maxrange += (elementoOriginal.getMarcaFin()-elementoOriginal.getMarcaInicio());
                    }
                    String values[] = null;
                    // A negative range gives no end mark choices; intValue truncates a fractional
                    // range.
                    if (maxrange<0){
                        values = new String[0];
                    }else {
                        values = new String[maxrange.intValue()];
                        // Counting down from inicio, e.g. inicio 500 gives 499, 498, … for
                        // the whole entries of maxrange.
                        if (cambio){
                            for (int j=0;j<values.length;j++){
                                values[j] = utilities.formatDouble(0, (inicio-j-1));
                            }
                        }else {
                            // Counting up from fin, e.g. fin 200 gives 201, 202, … for the whole
                            // entries of maxrange.
                            for (int j = 0; j < values.length; j++) {
                                values[j] = utilities.formatDouble(0, (fin + j + 1));
                            }
                        }
                    }
                    vMarcaFin.setValues(values, values);
                }else{
                    // Plain stock without serials: the quantity is chosen freely, and the marks
                    // are cleared and locked.
                    vCantidad.setEnabled(true);
                    vMarcaInicio.setEnabled(false);
                    vMarcaFin.setEnabled(false);
                    vMarcaInicio.setComponentValue("");
                    String values[] = new String[0];
                    vMarcaFin.setValues(values, values);
                }
            }else {
                // Serialized, non-correlative stock is issued one piece at a time, so the quantity
                // is fixed at 1 and serial entry is enabled.
                String values[] = new String[1];
                values[0] = "1";
                vCantidad.setValues(values, values);
                vCantidad.setComponentValue("1");
                vMarcaInicio.setComponentValue("");
                vMarcaFin.setComponentValue("");
                vCantidad.setEnabled(false);
                vMarcaInicio.setEnabled(false);
                vMarcaFin.setEnabled(false);
                vSerialNumber.setEnabled(true);
                vSeriesDisponibles.setEnabled(true);
            }
        }
    }

    @Override
    public boolean validate() {
        // Same lookup as setQuantity. On failure the user gets an error message and nothing is
        // saved.
        if (vSerialNumber.getValue1()!=null && !vSerialNumber.getValue1().isEmpty()) {
            inventory = DataSource.getInventory(this, vCategoria.getValue1(), vMaterial.getValue1(), vSerialNumber.getValue1());
        }else {
            inventory = DataSource.getInventory(this, vCategoria.getValue1(), vMaterial.getValue1());
        }
        // Saving requires stock with a positive quantity for the chosen item; editing a line of the
        // same item counts the quantity it already took, as setQuantity does.
        double available = inventory == null ? 0 : inventory.getCantidad();
        // The whole original quantity is added here, not its floor.
        if (inventory != null && !isNew && inventory.getCodigo().equals(elementoOriginal.getCodigo()))
            available += elementoOriginal.getCantidad();
        if (inventory==null || available<=0) {
            utilities.info(this, R.string.msg_action_error_title, R.string.msg_inventory_error);
            return false;
        }
        return true;
    }

    @Override
    protected void updateWOValues(WO vwo){
        // The old line's stock is given back first so re-saving does not count it twice; the new
        // values are taken from stock at the end.
        if (elementoOriginal!=null)
            DataSource.updateInventory(this,elementoOriginal,true);
        // The technician is the "USERNAME" saved in "myPrefs", or empty when none is stored.
        String usuario = getSharedPreferences("myPrefs", MODE_PRIVATE).getString("USERNAME", "");
        elemento.setTecnico(usuario);
        elemento.setFecha(utilities.getUnixtimemillis());
        // A new line gets an id, and the item id is updated so a later refresh finds it. It is
        // added to the order now and filled in below as the same object.
        if (elemento.getIdelemento()==null || elemento.getIdelemento().isEmpty()) {
            elemento.generateId();
            setItemId(elemento.getIdelemento());
            wo.getMateriales().add(elemento);
        }
        // Needs inventory to be non-null, which validate ensures whenever it returns true.
        elemento.setCategoria(inventory.getCategoria());
        elemento.setSubCategoria(vCategoria.getValue1());
        elemento.setIdBodega(inventory.getIdBodega());
        elemento.setIdSitio(inventory.getIdSitio());
        elemento.setTipoUnidad(vUnidad.getValue1());
        elemento.setDescripcion(vMaterial.getDescription());
        elemento.setCodigo(vMaterial.getValue1());
        elemento.setSerialNumber(vSerialNumber.getValue1());
        // Double.valueOf throws NumberFormatException if the quantity text is empty or not
        // numeric.
        elemento.setCantidad(Double.valueOf(vCantidad.getValue1()));
        if (inventory.isCorrelativo())
            elemento.setCorrelativo("S");
        else
            elemento.setCorrelativo("N");
        // Marks are kept only for serialized, correlative stock; every other line stores zero for
        // both.
        if (elemento.hasSerial()) {
            if (inventory.isCorrelativo()) {
                elemento.setMarcaInicio(Double.valueOf(vMarcaInicio.getValue1()));
                elemento.setMarcaFin(Double.valueOf(vMarcaFin.getValue1()));
            } else {
                elemento.setMarcaInicio(0.0);
                elemento.setMarcaFin(0.0);
            }
        }else {
            elemento.setMarcaInicio(0.0);
            elemento.setMarcaFin(0.0);
        }
        // A saved line is never a return, so canEditItem keeps allowing edits to it.
        elemento.setDevolucion(false);
        // The order's materials are copied into vwo before stock is taken for the saved line.
        vwo.copyMateriales(this.wo);
        DataSource.updateInventory(this,elemento,false);

    }

    @Override
    public boolean canEditItem() {
        // Lines marked as returned cannot be edited; the user is told why.
        if (elemento!=null && elemento.isDevolucion()){
            utilities.info(this, R.string.msg_validate_elemento_title, R.string.msg_validate_elemento_msg);



            return false;
        }
        return true;
    }
}
