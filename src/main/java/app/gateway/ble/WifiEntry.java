/*
 * Holds one Wi-Fi scan result as an auth mode value and SSID string.
 */
package app.gateway.ble;

public final class WifiEntry {
    public final int authType;
    public final String ssid;

    public WifiEntry(int authType, String ssid) {
        this.authType = authType;
        this.ssid = ssid;
    }
}
