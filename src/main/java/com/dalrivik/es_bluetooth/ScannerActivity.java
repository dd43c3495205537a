/*
 * Gets ScanProxy's results: list reset at start, one call per device, then scan end.
 */
package com.dalrivik.es_bluetooth;

public interface ScannerActivity
{
    void addDevice(final BluetoothInfo bluetoothInfo);
    void clearDevices();
    void scanFinished();
}
