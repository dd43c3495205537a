package exotic.reversemagnet;

import static exotic.reversemagnet.ReverseMagnetBluetooth.Characteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.dalrivik.es_bluetooth.UartService;

import exotic.reversemagnet.model.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A lamp played on Robolectric's Bluetooth shadows: each GATT connection to it comes up 50 ms
 * later on the main looper and offers the services set here; reads answer with their values;
 * writes are kept in order as "0102=01" (short UUID=hex value). The failing characteristic
 * answers with an error. With slowWrites, a write is answered 50 ms later and the stack refuses
 * another one meanwhile, as on a phone.
 */
public class Lamp extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final BluetoothDevice device;
    public final List<String> writes = new ArrayList<>();
    public UUID failing;
    public boolean slowWrites;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();

    public Lamp(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /**
     * A lamp in mode Off, colour red, LEDs 5, intensity 40, on at start, firmware 3.2.3, with one
     * schedule: 07:30 to 22:15 on Monday and Sunday.
     */
    public static Lamp reverseMagnet(String address) {
        Lamp lamp = new Lamp(address, "ReverseMagnet lamp");
        lamp.set(MASTER_STATUS, 2);
        lamp.set(COLOR_ACTIVATION, 0);
        lamp.set(RGB, 100, 0, 0);
        lamp.set(DEVICE_NAME, "Kitchen");
        lamp.set(FW_VERSION, "3.2.3");
        lamp.set(REMOTE, 1, 0, 7, 30, 22, 15, 0x41);
        lamp.set(LEDS_STATUS, 5);
        lamp.set(LEDS_INTENSITY, 40);
        lamp.set(LEDS_DEFAULT_STATE, 1);
        lamp.set(CURRENT_TIME, 0, 0, 0, 0);
        return lamp;
    }

    /**
     * Lets bindService reach a real UartService, as the system does; unbinding does not report a
     * lost service there.
     */
    public static void serveUartService() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, UartService.class),
                Robolectric.setupService(UartService.class).onBind(null));
    }

    /**
     * What the lamp advertises: flags, then the 0xFF record with its header (battery 10 bits,
     * colour 3, remote 1, mode 2, little-endian) and its 20-byte name.
     */
    public static byte[] advertisement(String name, int battery, int color, boolean remote, int mode) {
        int header = battery | color << 10 | (remote ? 1 << 13 : 0) | mode << 14;
        byte[] record = new byte[29];
        System.arraycopy(new byte[]{2, 1, 6, 25, (byte) 0xFF, 0x59, 0, (byte) header, (byte) (header >> 8)}, 0, record, 0, 9);
        System.arraycopy(name.getBytes(), 0, record, 9, name.length());
        return record;
    }

    /**
     * Sets a characteristic's value; its service is the one whose short UUID has the same high byte.
     */
    public BluetoothGattCharacteristic set(UUID characteristic, int... value) {
        long high = characteristic.getMostSignificantBits();
        return set(new UUID(high & ~0xFF00000000L | 0x100000000L, characteristic.getLeastSignificantBits()), characteristic, value);
    }

    public void set(UUID characteristic, String value) {
        set(characteristic).setValue(value);
    }

    public BluetoothGattCharacteristic set(UUID service, UUID characteristic, int... value) {
        BluetoothGattService gattService = services.get(service);
        if (gattService == null) {
            services.put(service, gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            gattCharacteristic = new BluetoothGattCharacteristic(characteristic, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            gattService.addCharacteristic(gattCharacteristic);
        }
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        gattCharacteristic.setValue(bytes);
        return gattCharacteristic;
    }

    /**
     * The device tells the app that a characteristic changed.
     */
    public void notify(UUID service, UUID characteristic, int... value) {
        app.onCharacteristicChanged(gatt, set(service, characteristic, value));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (BluetoothGattService service : services.values()) {
            shadow.addDiscoverableService(service);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> shadow.notifyConnection(device.getAddress()), 50);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicRead(gatt, characteristic, characteristic.getUuid().equals(failing) ? BluetoothGatt.GATT_FAILURE : status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(failing)) {
            status = BluetoothGatt.GATT_FAILURE;
        } else {
            writes.add(String.format("%04X=", characteristic.getUuid().getMostSignificantBits() >> 32 & 0xFFFF)
                    + Device.bytesToHex(characteristic.getValue()));
        }
        if (slowWrites) {
            int answer = status;
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                app.onCharacteristicWrite(gatt, characteristic, answer);
            }, 50);
        } else {
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
