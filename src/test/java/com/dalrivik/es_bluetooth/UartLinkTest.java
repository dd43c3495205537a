/*
 * Drives ConnectionProxy, UartService and the receiver end to end against a simulated lamp. Before
 * each test the lamp gets the UART and name characteristics, bindService reaches a real
 * UartService and the proxy connects; after each test the proxy is destroyed. The test class is
 * both connection screen and request callback, so connected, services, observer updates and read
 * results land in heard in order, and lamp.writes lists each write the lamp received.
 */
package com.dalrivik.es_bluetooth;

import static exotic.reversemagnet.ReverseMagnetBluetooth.Characteristic.MASTER_STATUS;
import static exotic.reversemagnet.ReverseMagnetBluetooth.Service.MASTER;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import exotic.reversemagnet.Lamp;
import exotic.reversemagnet.Ui;
import exotic.reversemagnet.model.Device;
import exotic.reversemagnet.ui.dfu.Decoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

@RunWith(RobolectricTestRunner.class)
public class UartLinkTest implements ConnectionActivity, BluetoothRequestCallback {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final List<Object> heard = new ArrayList<>();
    private final ConnectionProxy proxy = ConnectionProxy.get();
    private final Lamp lamp = Lamp.reverseMagnet(ADDRESS);
    private BluetoothGattCharacteristic tx;

    @Override
    public void connected() {
        heard.add("connected");
    }

    @Override
    public void servicesDiscovered() {
        heard.add("services");
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observers other than the proxy, here the decoder, add their data object instead.
        heard.add(observable == proxy ? "proxy" : data);
    }

    @Override
    public void callbackReponse(byte[] response) {
        heard.add(Device.bytesToHex(response));
    }

    @Before
    public void connect() {
        lamp.set(UartService.RX_SERVICE_UUID, UartService.RX_CHAR_UUID);
        tx = lamp.set(UartService.RX_SERVICE_UUID, UartService.TX_CHAR_UUID);
        // The TX characteristic needs this descriptor, or enableTXNotification skips the
        // descriptor write that the first test checks.
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        lamp.set(UartService.GAP_SERVICE_UUID, UartService.DEVICE_NAME_UUID);
        Lamp.serveUartService();
        proxy.init(Robolectric.buildActivity(Activity.class).setup().get(), this, Decoder.get(), this, ADDRESS);
        // 100 ms covers the lamp's 50 ms connection delay and the events that follow it.
        Ui.idle(100);
    }

    @After
    public void destroy() {
        Decoder.get().unlisten(this);
        proxy.destroy();
    }

    @Test
    public void linkConnectsSendsFramesAndHandsValidOnesToTheDecoder() {
        assertEquals(asList("connected", "services"), heard);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(UartService.CCCD).getValue());
        heard.clear();

        byte[] frame = ES_Protocol.fill((byte) 1, (byte) 0x22, new byte[20]);
        proxy.send(frame, true);
        assertEquals("T : " + Device.bytesToHex(frame), LogBle.get().getPosition(LogBle.get().getCount() - 1).data);
        // A 20-byte payload makes a 28-byte frame; sent with several, it reaches the RX
        // characteristic (short UUID 0002) as a 20-byte piece and then an 8-byte piece.
        assertEquals(asList("0002=" + Device.bytesToHex(Arrays.copyOf(frame, 20)),
                "0002=" + Device.bytesToHex(Arrays.copyOfRange(frame, 20, 28))), lamp.writes);

        Decoder.get().listen(this);
        // notify takes ints, so the frame is widened byte by byte, and Lamp.set casts each value
        // back to the same byte.
        int[] valid = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            valid[i] = frame[i];
        }
        lamp.notify(UartService.RX_SERVICE_UUID, UartService.TX_CHAR_UUID, valid);
        // Bumping byte 3 breaks the checksum, so this second frame fails validate; heard gets only
        // the 0x22 that was passed to fill.
        valid[3]++;
        lamp.notify(UartService.RX_SERVICE_UUID, UartService.TX_CHAR_UUID, valid);
        Ui.idle(100);
        assertEquals(singletonList((byte) 0x22), heard);

        proxy.listen(this);
        // The disconnect makes the receiver call proxy.update, which reaches this observer as
        // "proxy".
        shadowOf(lamp.gatt).notifyDisconnection(ADDRESS);
        Ui.idle(100);
        assertEquals(asList((byte) 0x22, "proxy"), heard);
        proxy.unlisten(this);
    }

    @Test
    public void characteristicsAreReadAndWrittenByUuidText() {
        heard.clear();
        // The lamp's MASTER_STATUS value is 2, returned through callbackReponse as "02".
        assertTrue(proxy.readCharacterictic(MASTER.toString(), MASTER_STATUS.toString()));
        Ui.idle(100);
        assertEquals(singletonList("02"), heard);

        // The text form is hex, so "0A" writes the one byte 0x0A, just as the byte-array form
        // writes 0x03; both land on short UUID 0102.
        assertTrue(proxy.writeCharacterictic(MASTER.toString(), MASTER_STATUS.toString(), "0A"));
        assertTrue(proxy.writeCharacterictic(MASTER.toString(), MASTER_STATUS.toString(), new byte[]{3}));
        assertEquals(asList("0102=0A", "0102=03"), lamp.writes);
        // TX is not in the MASTER service, so no characteristic is found and the read is refused
        // without a request.
        assertFalse(proxy.readCharacterictic(MASTER.toString(), UartService.TX_CHAR_UUID.toString()));
    }

    @Test
    public void changeNameWritesTheNameThenDropsTheLink() {
        proxy.changeName("Desk");
        // The four bytes of "Desk" are written to the GAP device name, short UUID 2A00.
        assertEquals(singletonList("2A00=4465736B"), lamp.writes);

        // After two simulated seconds the proxy has dropped the link and unbound the service.
        Ui.idle(2000);
        assertFalse(shadowOf(lamp.gatt).isConnected());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
