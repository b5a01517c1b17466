package com.jalvevan.fieldservice.business;

import java.util.List;

/**
 * Lookup table from the server: its name and its entries, each a ';'-separated line.
 */
public class Table {
    private String nombre;
    private List<String> entradas;

    public String getNombre() {
        return nombre;
    }

    /**
     * Null when unset; each entry still has to be split on ';' by the reader.
     */
    public List<String> getEntradas() {
        return entradas;
    }
}
