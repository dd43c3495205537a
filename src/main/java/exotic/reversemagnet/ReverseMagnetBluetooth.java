/*
 * Holds the GATT service and characteristic UUIDs of the device, each built on the Bluetooth base
 * UUID with a 16-bit value in its first field. Every service value ends in 01, and its high byte
 * sets a group: MASTER 0x0101, LEDS 0x0201, COLOR 0x0301, REMOTES 0x0401, DEVICE_INFORMATION
 * 0x0501 and TIME 0x0601. Each characteristic shares its high byte with one service. For example,
 * LEDS_STATUS, LEDS_INTENSITY and LEDS_DEFAULT_STATE are 0x0202 to 0x0204 under LEDS 0x0201.
 */
package exotic.reversemagnet;

import java.util.UUID;

public class ReverseMagnetBluetooth {

    /**
     * Service UUIDs, one per 0xNN01 group.
     */
    public static class Service {
        public final static UUID MASTER = UUID.fromString("00000101-0000-1000-8000-00805f9b34fb");

        public final static UUID LEDS = UUID.fromString("00000201-0000-1000-8000-00805f9b34fb");

        public final static UUID COLOR = UUID.fromString("00000301-0000-1000-8000-00805f9b34fb");

        public final static UUID REMOTES = UUID.fromString("00000401-0000-1000-8000-00805f9b34fb");

        public final static UUID DEVICE_INFORMATION = UUID.fromString("00000501-0000-1000-8000-00805f9b34fb");

        public final static UUID TIME = UUID.fromString("00000601-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Characteristic UUIDs, grouped by the high byte of their service.
     */
    public final static class Characteristic {
        public final static UUID MASTER_STATUS = UUID.fromString("00000102-0000-1000-8000-00805f9b34fb");
        public final static UUID LEDS_STATUS = UUID.fromString("00000202-0000-1000-8000-00805f9b34fb");
        public final static UUID LEDS_INTENSITY = UUID.fromString("00000203-0000-1000-8000-00805f9b34fb");
        public final static UUID LEDS_DEFAULT_STATE = UUID.fromString("00000204-0000-1000-8000-00805f9b34fb");
        public final static UUID COLOR_ACTIVATION = UUID.fromString("00000302-0000-1000-8000-00805f9b34fb");
        public final static UUID RGB = UUID.fromString("00000303-0000-1000-8000-00805f9b34fb");
        public final static UUID REMOTE = UUID.fromString("00000402-0000-1000-8000-00805f9b34fb");
        /**
         * DEVICE_NAME 0x0508 and FW_VERSION 0x0506 both fall in the 0x05xx group of
         * DEVICE_INFORMATION.
         */
        public final static UUID DEVICE_NAME = UUID.fromString("00000508-0000-1000-8000-00805f9b34fb");
        public final static UUID FW_VERSION = UUID.fromString("00000506-0000-1000-8000-00805f9b34fb");
        public final static UUID CURRENT_TIME = UUID.fromString("00000602-0000-1000-8000-00805f9b34fb");
    }
}
