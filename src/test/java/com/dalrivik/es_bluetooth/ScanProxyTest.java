/*
 * Runs ScanProxy against Robolectric's Bluetooth shadows, with the test class as its scanner
 * screen and each callback recorded in order in heard. It checks the permission request, a scan
 * going from clearing through results to its end after ten seconds, a second toggle stopping a
 * scan, and Bluetooth being switched on when it is off.
 */
package com.dalrivik.es_bluetooth;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;

import exotic.reversemagnet.Lamp;
import exotic.reversemagnet.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanProxyTest implements ScannerActivity {
    private final List<String> heard = new ArrayList<>();

    @Override
    public void addDevice(BluetoothInfo info) {
        heard.add(info.name + " " + info.adress + " " + info.rssi);
    }

    @Override
    public void clearDevices() {
        heard.add("clear");
    }

    @Override
    public void scanFinished() {
        heard.add("finished");
    }

    @Test
    public void scanReportsDevicesForTenSecondsAndAsksForPermissions() {
        Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp");
        // The scanner shadow reports this lamp with RSSI -42 to the scan started below.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(lamp.device, null, -42, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ScanProxy scan = new ScanProxy(activity, this);
        // Building the proxy asks for these three permissions, in this order.
        assertEquals(asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        scan.toggle();
        assertEquals(asList("clear", "Lamp AA:BB:CC:DD:EE:01 -42"), heard);
        // Ten simulated seconds on the main looper reach the scan's end, which adds "finished".
        Ui.idle(10_000);
        assertEquals("finished", heard.get(2));

        // The first toggle starts a new scan and the second stops it at once; that also reports
        // finished and leaves no scan callback registered.
        scan.toggle();
        scan.toggle();
        assertEquals(asList("clear", "Lamp AA:BB:CC:DD:EE:01 -42", "finished"), heard.subList(3, 6));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothOffAtTheStartIsTurnedOnAndTheScanRuns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        ScanProxy scan = new ScanProxy(activity, this);
        scan.toggle();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // No scan result was added in this test, so only the clearing is heard, yet one scan
        // callback is registered.
        assertEquals(asList("clear"), heard);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
