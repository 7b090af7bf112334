package com.torbero.sdk;

/**
 * A card reader picked by the merchant: its name, how it is reached, and its address (a
 * Bluetooth address, or a host with a port for TCP).
 */
public class CardReaderDevice {

    public enum Type {
        BLUETOOTH,
        TCP
    }

    /**
     * All fields are final, so a device is fixed once built; nothing checks the values.
     */
    private final String name;
    private final Type type;
    private final String address;
    private final int port;

    public CardReaderDevice(String name, Type type, String address, int port) {
        this.name = name;
        this.type = type;
        this.address = address;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The address as the card-terminal SDK lists its bound devices.
     */
    public String getAddressString() {
        // Returns the same value as getAddress.
        return address;
    }

    public int getPort() {
        return port;
    }
}
