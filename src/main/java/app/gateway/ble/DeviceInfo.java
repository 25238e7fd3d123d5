/*
 * Immutable record of the fields read from one advert, set once in the constructor. The mac array
 * is stored as passed, not copied, so its contents stay shared with whoever built it.
 */
package app.gateway.ble;

/**
 * One gateway seen in an advert. key is the address, so later adverts of one gateway replace it.
 */
public final class DeviceInfo {
    public final String serial;
    public final byte version;
    public final byte type;
    public final String address;
    public final byte[] mac;
    public final String key;

    public DeviceInfo(String serial, byte version, byte type, String address, byte[] mac) {
        this.serial = serial;
        this.version = version;
        this.type = type;
        this.address = address;
        this.mac = mac;
        this.key = address;
    }
}
