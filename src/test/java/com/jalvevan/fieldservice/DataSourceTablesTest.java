/*
 * Each test builds lookup tables as JSON with a name and a list of string entries and converts
 * them to Table through Gson. save() hands them to DataSource.saveTable, then the test reads them
 * back through DataSource's readers. The assertions fix the parsing rules: which entries are
 * dropped as incomplete, how entries are split, grouped and ordered, and that saving a table again
 * replaces its earlier entries.
 */
package com.jalvevan.fieldservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvevan.fieldservice.business.InventoryMaterial;
import com.jalvevan.fieldservice.business.Table;
import com.jalvevan.fieldservice.business.TechnicianSaleProduct;
import com.jalvevan.fieldservice.persistent.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** DataSource.saveTable: the ';'-separated entries of each lookup table, incomplete ones left out, and what the readers give. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTablesTest {

    /**
     * Application context passed to every DataSource call.
     */
    private final Context context = TodayOrders.app();

    @Before
    public void freshDatabase() throws Exception {
        AppTestSupport.freshStatics();
    }

    @Test
    public void solutionsAndValueLists() {
        // The lone "INTERNET" entry is incomplete and left out; the other two are kept.
        save("soluciones", "INTERNET;SIN SERVICIO;INTERMITENTE;CAMBIO DE CONECTORES", "INTERNET;SIN SERVICIO;INTERMITENTE;CABLE-CAMBIO", "INTERNET");
        // With true as last argument, the list starts with an empty entry ahead of the solutions
        // in saved order.
        assertArrayEquals(new String[]{"", "CAMBIO DE CONECTORES", "CABLE-CAMBIO"},
                DataSource.getRepairSolutionsForSingleCombo(context, "INTERNET", "SIN SERVICIO", "INTERMITENTE", true));
        // "CABLE-CAMBIO" is split at the dash into key CABLE and value CAMBIO, while "CAMBIO DE
        // CONECTORES" has no dash and doesn't appear.
        assertEquals("{CABLE=[CAMBIO]}", DataSource.getRepairSolutions(context, "INTERNET", "SIN SERVICIO", "INTERMITENTE").toString());
        // One table holds both kinds: saving one keeps the other; EXITOSO comes first.
        save("conclusiones", "TRABAJO COMPLETADO", "EXITOSO", "CLIENTE NO SE ENCONTRABA");
        save("cargos", "VISITA TECNICA", "CAMBIO DE EQUIPO");
        // Saving "cargos" again replaces its earlier entries, so only VISITA TECNICA remains.
        save("cargos", "VISITA TECNICA");
        // EXITOSO moves to the front; the other two keep their saved order.
        assertArrayEquals(new String[]{"EXITOSO", "TRABAJO COMPLETADO", "CLIENTE NO SE ENCONTRABA"}, DataSource.getDatosSimples(context, "CONCLUSIONES"));
        assertArrayEquals(new String[]{"VISITA TECNICA"}, DataSource.getDatosSimples(context, "CARGOS"));
        // Only the first field of each entry is returned: "CONDICIONES DEL CLIMA;LLUVIA" gives
        // "CONDICIONES DEL CLIMA".
        save("causaReagendar", "CONDICIONES DEL CLIMA;LLUVIA", "FALTA DE MATERIALES");
        assertArrayEquals(new String[]{"CONDICIONES DEL CLIMA", "FALTA DE MATERIALES"}, DataSource.getMotivosReagendar(context));
    }

    @Test
    public void placesAndSites() {
        // The arguments to the readers below take the most specific place first, so "Escazú", "San
        // José" asks for the districts of Escazú in San José.
        save("barrios", "San José;Escazú;San Rafael;Guachipelín", "San José;Escazú;San Rafael;Trejos Montealegre",
                "San José;Escazú;Bello Horizonte", "Heredia;Heredia");
        // San Rafael is given twice but returned once, and Bello Horizonte comes first though
        // saved last.
        assertEquals(List.of("Bello Horizonte", "San Rafael"), DataSource.getDistricts(context, "Escazú", "San José"));
        assertEquals(List.of("Guachipelín", "Trejos Montealegre"), DataSource.getNeighborhoods(context, "San Rafael", "Escazú", "San José"));
        // "Heredia;Heredia" has no district field, so the list is empty.
        assertEquals(List.of(), DataSource.getDistricts(context, "Heredia", "Heredia"));
        save("sites", "SJO-CENTRO;San José Centro", "ESC-01;Escazú");
        // Only site codes come back, after a leading empty entry.
        assertEquals(List.of("", "SJO-CENTRO", "ESC-01"), DataSource.getSites(context));
    }

    @Test
    public void materialsAndProducts() {
        // "FIBRA;MAT-009" lacks a description and is left out.
        save("materiales", "FIBRA;MAT-001;CABLE DROP FIBRA;METROS", "FIBRA;MAT-009");
        // This save replaces the first; the trailing carriage return is stripped from METROS, and
        // a three-field entry is kept with an empty unit.
        save("materiales", "FIBRA;MAT-001;CABLE DROP FIBRA;METROS\r", "CONECTORES;MAT-003;CONECTOR SC/APC", "FIBRA;MAT-009");
        List<InventoryMaterial> materials = DataSource.getMaterials(context);
        assertEquals(2, materials.size());
        InventoryMaterial m = materials.get(1);
        // The trailing space in the expected string is the empty unit.
        assertEquals("CONECTORES MAT-003 CONECTOR SC/APC ", String.join(" ", m.getSubcategory(), m.getCode(), m.getDescription(), m.getUnit()));
        assertEquals("METROS", materials.get(0).getUnit());

        // Entries with the same product name are grouped into one product with several items;
        // "ROUTER WIFI;false" has no item and is left out.
        save("productos", "ROUTER WIFI;false;ROUTER AC1200;45000", "EXTENSOR WIFI;true;EXTENSOR 300;25000",
                "EXTENSOR WIFI;true;EXTENSOR MESH;38000", "ROUTER WIFI;false");
        List<TechnicianSaleProduct> products = DataSource.getTechProducts(context);
        assertEquals(2, products.size());
        // EXTENSOR WIFI comes back first although ROUTER WIFI was saved first.
        TechnicianSaleProduct p = products.get(0);
        assertEquals("EXTENSOR WIFI true 2 EXTENSOR MESH 38000", String.join(" ", p.getName(), String.valueOf(p.isMultiple()),
                String.valueOf(p.getItems().size()), p.getItems().get(1).getName(), p.getItems().get(1).getPrice()));
        assertEquals("false 1", products.get(1).isMultiple() + " " + products.get(1).getItems().size());
    }

    /**
     * Shapes the table as "nombre" plus an "entradas" array and reads it back through Gson, so
     * Table is filled by its own field mapping.
     */
    private void save(String name, String... entries) {
        JsonObject table = new JsonObject();
        table.addProperty("nombre", name);
        table.add("entradas", new Gson().toJsonTree(entries));
        DataSource.saveTable(context, new Gson().fromJson(table, Table.class));
    }
}
