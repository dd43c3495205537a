/*
 * Receives GATT events for UartService and turns them into local broadcasts through the service's
 * broadcastUpdate, using the action strings defined here that ConnectionProxy's filter lists. On
 * connection it refreshes the device cache, announces the connection and starts service discovery;
 * on disconnection it announces that. Successful discoveries and reads are broadcast,
 * notifications go out as ACTION_DATA_AVAILABLE, and each write completion tells the service the
 * write finished, whatever its status.
 */
package com.dalrivik.es_bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Implements callback methods for GATT events that the app cares about.  For example,
 * connection change and services discovered.
 */
public class GattCallback extends BluetoothGattCallback
{
    /**
     * These strings are matched exactly by ConnectionProxy's intent filter, so a change here
     * changes what its receiver sees.
     */
    public final static String ACTION_GATT_CONNECTED = "nrfUART.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "nrfUART.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "nrfUART.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_NOTIFIED = "nrfUART.ACTION_DATA_NOTIFIED";
    public final static String ACTION_GATT_READ = "nrfUART.ACTION_GATT_READ";
    public final static String EXTRA_DATA = "nrfUART.EXTRA_DATA";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    private static final String TAG = "EXOTIC__GATT_CALL";

    /**
     * Updated on connect and disconnect.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final UartService mService;


    GattCallback(final UartService service)
    {
        mService = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        String intentAction;

        // Only the connected and disconnected states produce a broadcast; connecting and
        // disconnecting states are ignored, and status is not checked.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            // Runs before discovery so services are read from the device rather than from the
            // cache.
            refreshDeviceCache(gatt);
            intentAction = ACTION_GATT_CONNECTED;
            mConnectionState = STATE_CONNECTED;
            // The connection is announced before discovery starts; discovery completes later in
            // onServicesDiscovered.
            mService.broadcastUpdate(intentAction);
            Log.i(TAG, "Connected to GATT server.");
            Log.i(TAG, "Attempting to start service discovery:" + mService.getGatt().discoverServices());
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            intentAction = ACTION_GATT_DISCONNECTED;
            mConnectionState = STATE_DISCONNECTED;
            Log.i(TAG, "Disconnected from GATT server.");
            mService.broadcastUpdate(intentAction);
        }
    }

    /**
     * Clears the internal cache and forces a refresh of the services from the
     * remote device.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        boolean res =false;
        try {
            // refresh is a hidden method of BluetoothGatt, so it is reached by reflection;
            // getMethod throws rather than returning null when it is absent, and the catch turns
            // any failure into a logged error and a false result.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null)
            {
                res = (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
            }
        return res;
    }

    @Override
    /*New services discovered*/
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "onServicesDiscovered success");
            mService.broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        } else {
            // A failed discovery is only logged, so no services-discovered broadcast follows.
            Log.w(TAG, "onServicesDiscovered unsuccess: " + status);
        }
    }

    /*read characteristic */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Failed reads produce no broadcast, so no read response is delivered for them.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Log.d(TAG, "onCharacteristicRead : ACTION_DATA_AVAILABLE");
            mService.broadcastUpdate(ACTION_GATT_READ, characteristic);
        }
    }
    /* characteristic changed */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG, "onCharacteristicChanged : ACTION_DATA_NOTIFIED");
        // Notifications go out under ACTION_DATA_AVAILABLE, one of the actions in
        // ConnectionProxy's filter.
        mService.broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

    }

    @Override
    /* characteristic write completed */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Called whatever the status, so the service is told after failed writes too.
        mService.writeFinished();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onReliableWriteCompleted");

    }


}
