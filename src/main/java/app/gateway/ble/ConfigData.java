/*
 * Five byte arrays, each starting empty, kept Serializable so the whole object can be passed as an
 * Intent extra or a message payload.
 */
package app.gateway.ble;

import java.io.Serializable;

public final class ConfigData implements Serializable {
    public byte[] part1 = new byte[0], part2 = new byte[0];
    public byte[] part3 = new byte[0], part4 = new byte[0];
    public byte[] part5 = new byte[0];
}
