// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API): a marker on the
// stand-in GoogleMap, which redraws when the marker moves.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final Runnable onMoved;
    private LatLng position;

    /** Made by GoogleMap.addMarker; onMoved redraws the map. */
    public Marker(String id, MarkerOptions options, Runnable onMoved) {
        this.id = id;
        this.onMoved = onMoved;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onMoved.run();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The mark's colour as the stand-in map draws it. */
    public float getHue() {
        // The Maps Marker has no getHue.
        return icon == null ? BitmapDescriptorFactory.HUE_RED : icon.hue;
    }
}
