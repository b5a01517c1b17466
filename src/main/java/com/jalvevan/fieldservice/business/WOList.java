/*
 * Holds a list of work orders that can be ranked, grouped by status and searched by id. The list
 * constructor keeps the given list itself and sorts it in place with CustomComparator, so the
 * caller's list is reordered too and must be modifiable. getList creates an empty list on first
 * use instead of returning null. Changes made through getList are not re-sorted until sort is
 * called again.
 */
package com.jalvevan.fieldservice.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

@SuppressWarnings({"unused", "CanBeFinal", "WeakerAccess"})
public class WOList {

    private List<WO> OT;
    public WOList() {}

    public WOList(List<WO> list) {
        this.OT = list;
        this.sort();
    }

    public List<WO> getList() {
        if (this.OT == null) {
            this.OT = new ArrayList<>();
        }
        return OT;
    }

    // Buckets orders by their status string in a TreeMap, so keys come out in alphabetical order
    // rather than in the comparator's rank. Each bucket keeps the list's current order, and a null
    // status makes TreeMap.get throw.
    public TreeMap<String, ArrayList<WO>> getFixedList(){

        TreeMap<String,ArrayList<WO>> fixedList = new TreeMap<>();

        List<WO> orders = this.getList();
        for (int i=0;i<orders.size();i++){

            ArrayList<WO> bucket = fixedList.get(orders.get(i).getEstado());
            if (bucket==null){
                bucket = new ArrayList<>();
                fixedList.put(orders.get(i).getEstado(),bucket);
            }
            bucket.add(orders.get(i));

        }

        return fixedList;

    }

    public void sort() {
        if (OT != null) {
            Collections.sort(OT, new CustomComparator());
        }
    }

    // Linear scan that returns the first order whose object id equals id, or null when none match.
    public WO find(String id) {
        for (int i = 0; i < this.getList().size(); i++) {
            if (this.getList().get(i).getObjectId().equals(id)) {
                return this.getList().get(i);
            }
        }
        return null;
    }

    // Orders by status rank (active states first), then by order date
    class CustomComparator implements Comparator<WO> {
        @Override
        public int compare(WO o1, WO o2) {
            // Rank table: EN PROCESO 0, ASIGNADA 1, PENDIENTE 2, EN ESPERA 3, CERRADA 4,
            // FINALIZADA 5, CANCELADA 6, ANULADA 7, and anything else 10, so unknown statuses sort
            // last.
            int x1 = 10;
            if (o2.getEstado().equals("EN PROCESO")) {
                x1 = 0;
            } else if (o2.getEstado().equals("ASIGNADA")) {
                x1 = 1;
            } else if (o2.getEstado().equals("PENDIENTE")) {
                x1 = 2;
            } else if (o2.getEstado().equals("EN ESPERA")) {
                x1 = 3;
            } else if (o2.getEstado().equals("CERRADA")) {
                x1 = 4;
            } else if (o2.getEstado().equals("FINALIZADA")) {
                x1 = 5;
            } else if (o2.getEstado().equals("CANCELADA")) {
                x1 = 6;
            } else if (o2.getEstado().equals("ANULADA")) {
                x1 = 7;
            }


            int y1 = 10;
            if (o1.getEstado().equals("EN PROCESO")) {
                y1 = 0;
            } else if (o1.getEstado().equals("ASIGNADA")) {
                y1 = 1;
            } else if (o1.getEstado().equals("PENDIENTE")) {
                y1 = 2;
            } else if (o1.getEstado().equals("EN ESPERA")) {
                y1 = 3;
            } else if (o1.getEstado().equals("CERRADA")) {
                y1 = 4;
            } else if (o1.getEstado().equals("FINALIZADA")) {
                y1 = 5;
            } else if (o1.getEstado().equals("CANCELADA")) {
                y1 = 6;
            } else if (o1.getEstado().equals("ANULADA")) {
                y1 = 7;
            }

            // A negative result puts o1 first. With o1 PENDIENTE (2) and o2 EN PROCESO (0) the
            // result is 2, so o1 goes after o2; equal ranks fall back to comparing the order
            // dates.
            return (y1 - x1) != 0 ? (y1 - x1) : o1.getFechaPedido().compareTo(o2.getFechaPedido());
        }
    }

}
