/*
 * Turns each local broadcast from the UART service into work on the shared ConnectionProxy.
 * Connection changes set its mState and notify it, and service discovery turns on device
 * notifications. Incoming bytes are logged and handed to the decoder only when ES_Protocol accepts
 * them, and read results go back through the proxy.
 */
package com.dalrivik.es_bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears UartService's broadcasts for ConnectionProxy and hands valid frames to the decoder.
 */
class UARTStatusChangeReceiver extends BroadcastReceiver {
    private final ConnectionProxy proxy;
    /**
     * Not final: setDecoder changes where later frames go without registering the receiver again.
     */
    private AbstractDecoder decoder;

    UARTStatusChangeReceiver(ConnectionProxy proxy, AbstractDecoder decoder) {
        this.proxy = proxy;
        this.decoder = decoder;
    }

    void setDecoder(AbstractDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Null for actions sent without data, such as the connection ones; only the data and read
        // branches use it.
        byte[] data = intent.getByteArrayExtra(GattCallback.EXTRA_DATA);

        if (GattCallback.ACTION_GATT_CONNECTED.equals(action)) {
            // The state is set before connected() so the proxy already sees itself as connected
            // when it reacts.
            proxy.mState = ConnectionProxy.UART_PROFILE_CONNECTED;
            LogBle.get().info("UART connected");
            proxy.connected();
        } else if (GattCallback.ACTION_GATT_DISCONNECTED.equals(action)) {
            proxy.mState = ConnectionProxy.UART_PROFILE_DISCONNECTED;
            LogBle.get().info("UART disconnected");
            proxy.update();
        } else if (GattCallback.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            proxy.mService.enableTXNotification();
            proxy.sendSupportedServices();
        } else if (GattCallback.ACTION_DATA_AVAILABLE.equals(action)) {
            LogBle.get().response("R : " + proxy.bytesToHex(data));
            if (ES_Protocol.validate(data)) {
                decoder.analyse(data);
            }
        } else if (GattCallback.ACTION_GATT_READ.equals(action)) {
            proxy.sendReadResponse(data);
        } else if (GattCallback.DEVICE_DOES_NOT_SUPPORT_UART.equals(action)) {
            LogBle.get().error("Device doesn't support UART");
        }
    }
}
