/*
 * Writes one mode byte to a device over a single GATT connection and reports the outcome once the
 * link closes. On connect it starts service discovery, then writes the byte to the MASTER_STATUS
 * characteristic of the MASTER service. The write result is recorded and the link is dropped.
 * Every path ends in a disconnect, where the GATT object is closed and Callback.writeDone receives
 * the recorded result.
 */
package exotic.reversemagnet.ui.main;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import exotic.reversemagnet.ReverseMagnetBluetooth;

public class SendModeGattCallback extends BluetoothGattCallback {

    private final String TAG = "SendModeGattCallback";
    /**
     * Starts false and is set only in onCharacteristicWrite. Any disconnect before a completed
     * write, e.g. when the service is missing, therefore reports false.
     */
    private boolean success = false;

    private Callback callback;
    private byte mode;

    public SendModeGattCallback(byte mode, Callback callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.d(TAG, "Gatt STATE_CONNECTED");
                // getService finds nothing until discovery has run, so the write waits for
                // onServicesDiscovered.
                gatt.discoverServices();
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                Log.d(TAG, "Gatt STATE_DISCONNECTED");
                // The client is closed before writeDone runs, so the GATT object is finished by
                // the time the result is reported.
                gatt.close();

                if (callback != null) {
                    callback.writeDone(success);
                }
                break;

            default:
                Log.d(TAG, "GATT STATE_OTHER");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        boolean writeStatus = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService masterService = gatt
                    .getService(ReverseMagnetBluetooth.Service.MASTER);

            if (masterService != null) {
                Log.d("gatt", "Master Service found");
                BluetoothGattCharacteristic masterStatusCharacteristic = masterService
                        .getCharacteristic(ReverseMagnetBluetooth.Characteristic.MASTER_STATUS);

                if (masterStatusCharacteristic != null) {
                    // The value is a single byte holding the mode, e.g. new byte[]{2}.
                    masterStatusCharacteristic.setValue(new byte[]{mode});

                    // True only means the write was queued; its outcome arrives later in
                    // onCharacteristicWrite.
                    writeStatus = gatt.writeCharacteristic(masterStatusCharacteristic);
                }

                if (writeStatus) {
                    Log.d(TAG, "Writing " + masterStatusCharacteristic.getValue()[0] + " to "
                            + gatt.getDevice().getAddress() + " on "
                            + masterStatusCharacteristic.getUuid().toString());
                }
            }
        }

        // Without a write under way no write callback follows, so the link is dropped here and the
        // disconnect reports the failure.
        if (!writeStatus) {
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            success = true;
            Log.d(TAG, "Written " + mode + " to "
                    + gatt.getDevice().getAddress() + " on "
                    + characteristic.getUuid().toString());

        } else {
            success = false;
            Log.e(TAG, "Failed to write " + mode + " to "
                    + gatt.getDevice().getAddress() + " on "
                    + characteristic.getUuid().toString());
        }

        // Disconnecting on both outcomes leads to STATE_DISCONNECTED, which passes the recorded
        // result to the callback.
        gatt.disconnect();
    }

    public interface Callback {
        void writeDone(boolean success);
    }
}
