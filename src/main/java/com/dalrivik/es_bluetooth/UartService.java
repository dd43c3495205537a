/*
 * Holds one GATT link to a remote device and runs its reads and writes, reporting events as local
 * broadcasts heard only inside this app. A binder hands this instance to the binding code.
 * initialize must succeed before connect, and every later call works through the GATT object from
 * connect, returning false or doing nothing while there is none. Long frames are cut into
 * PACKET_SIZE pieces in pendingPieces, and each next piece is sent by writeFinished.
 */
package com.dalrivik.es_bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound by ConnectionProxy: keeps the GATT connection to one device, writes frames to the UART RX
 * characteristic and broadcasts what GattCallback hears to the UARTStatusChangeReceiver.
 */
public class UartService extends Service {
    static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID GAP_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Bytes in one BLE write.
     */
    private static final int PACKET_SIZE = 20;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Pieces of a long frame still to be written, one after each completed write.
     */
    private final Queue<byte[]> pendingPieces = new ArrayDeque<>();

    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing when the last client unbinds ends the stack's hold on the link; the null makes
        // later calls find no characteristic instead of using a closed object.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing system service and a device without an adapter both leave the adapter null, so
        // connect then refuses.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogBle.get().error("Cannot connect to " + address);
            return false;
        }
        // autoConnect false asks for a direct connection now; every event comes back through a new
        // GattCallback.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, new GattCallback(this));
        return mBluetoothGatt != null;
    }

    BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        // The characteristic's current value travels as EXTRA_DATA, which the receiver reads for
        // the data and read actions.
        intent.putExtra(GattCallback.EXTRA_DATA, characteristic.getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Null when there is no link, the service is absent or it lacks the characteristic, so callers
     * need only one check.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService gattService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Lets the device's notifications on the UART TX characteristic reach ACTION_DATA_AVAILABLE.
     */
    void enableTXNotification() {
        BluetoothGattCharacteristic txChar = findCharacteristic(RX_SERVICE_UUID, TX_CHAR_UUID);
        if (txChar == null) {
            broadcastUpdate(GattCallback.DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // This only routes notifications inside the app; the device starts sending them once the
        // descriptor write below reaches it, and that write is skipped if the descriptor is
        // absent.
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * With several, a frame longer than one BLE write goes out in pieces, each next one from
     * writeFinished.
     */
    public void writeRXCharacteristic(byte[] value, boolean several) {
        // Drops the unsent rest of any earlier frame, so a new frame replaces it instead of
        // queueing behind it.
        pendingPieces.clear();
        if (!several) {
            writeRX(value);
            return;
        }
        // A 28-byte frame gives i = 0 (bytes 0-19) and i = 20 (bytes 20-27), so two pieces; an
        // empty value queues nothing and nothing is written.
        for (int i = 0; i < value.length; i += PACKET_SIZE) {
            pendingPieces.add(Arrays.copyOfRange(value, i, Math.min(value.length, i + PACKET_SIZE)));
        }
        // Sends the first piece now; the rest wait for later writeFinished calls.
        writeFinished();
    }

    void writeFinished() {
        byte[] next = pendingPieces.poll();
        if (next != null) {
            writeRX(next);
        }
    }

    private void writeRX(byte[] value) {
        BluetoothGattCharacteristic rxChar = findCharacteristic(RX_SERVICE_UUID, RX_CHAR_UUID);
        // Clearing the queue stops later writeFinished calls from trying the remaining pieces on a
        // device without the RX characteristic.
        if (rxChar == null) {
            pendingPieces.clear();
            broadcastUpdate(GattCallback.DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        rxChar.setValue(value);
        mBluetoothGatt.writeCharacteristic(rxChar);
    }

    public boolean readCharacteristic(String service, String characteristic) {
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(UUID.fromString(service), UUID.fromString(characteristic));
        // true only means the request was accepted; the value arrives later through the GATT
        // callback. UUID.fromString throws on text that is not a UUID.
        return gattCharacteristic != null && mBluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * value is hex text, such as "0AFF".
     */
    public boolean writeCharacteristic(String service, String characteristic, String value) {
        return writeCharacteristic(service, characteristic, ConnectionProxy.get().hexStringToByteArray(value));
    }

    public boolean writeCharacteristic(String service, String characteristic, byte[] value) {
        return write(findCharacteristic(UUID.fromString(service), UUID.fromString(characteristic)), value);
    }

    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        // Returns whether the stack accepted the write request, not the device's answer.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes the standard GAP device name.
     */
    public void changeName(String name) {
        // getBytes uses the platform default charset, UTF-8 on Android, so "Desk" goes out as four
        // bytes.
        if (!write(findCharacteristic(GAP_SERVICE_UUID, DEVICE_NAME_UUID), name.getBytes())) {
            LogBle.get().error("Cannot change the name");
        }
    }
}
