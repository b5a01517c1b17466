package com.jalvevan.fieldservice.api;

/**
 * Bluetooth device paired with a customer's device.
 */
public class BluetoothDevice {
    /**
     * No setter; nothing in this class assigns name.
     */
    private String name;

    public String getName() {
        return name;
    }
}
