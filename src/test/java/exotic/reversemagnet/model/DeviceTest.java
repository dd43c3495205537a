/*
 * Feeds advertisements built by Lamp.advertisement to Device and checks each header field, the
 * battery level steps and a record without a 0xFF entry.
 */
package exotic.reversemagnet.model;

import static org.junit.Assert.*;

import exotic.reversemagnet.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "ReverseMagnet");

    @Test
    public void advertisementGivesNameBatteryColourRemoteAndMode() {
        Device device = new Device(lamp.device, Lamp.advertisement("Kitchen", 1006, 5, true, 3));

        assertEquals("Kitchen", device.getName().trim());
        // The battery field is scaled by four, so a raw 1006 gives 4024.
        assertEquals(4024, device.getBatteryValue());
        assertEquals(0xFFFF00FF, device.getColor());
        assertTrue(device.hasRemotes());
        assertEquals(Device.MODE_AUTO, device.getMode());
        assertEquals("AA:BB:CC:DD:EE:01", device.getAddress());
    }

    @Test
    public void batteryLevelsStepEveryHundredFrom3500() {
        // Times four these are 3496, 3500, 3600, 3700 and 3800: 874 falls just under the first
        // step, and each later value climbs one level.
        int[] raw = {874, 875, 900, 925, 950};
        for (int level = 0; level < raw.length; level++) {
            assertEquals(level, new Device(lamp.device, Lamp.advertisement("Kitchen", raw[level], 1, false, 1)).getBatteryLevel());
        }
    }

    @Test
    public void withoutAManufacturerRecordNothingIsParsed() {
        // Only the 0xFF record carries the fields, so without one the name stays null and colour
        // and mode stay 0.
        Device device = new Device(lamp.device, new byte[]{2, 1, 6, 3, 2, 0x0F, 0x18});

        assertNull(device.getName());
        assertEquals(0, device.getColor());
        assertEquals(0, device.getMode());
    }
}
