/*
 * Immutable record of one scan result, holding signal strength, name, address and bond state as
 * ScanProxy takes them from a ScanResult.
 */
package com.dalrivik.es_bluetooth;

public class BluetoothInfo
{
    public final int rssi;
    public final String name;
    public final String adress;
    public final int bondState;

    public BluetoothInfo(final int rssi, final String name, final String adress, final int bondState)
    {
        this.rssi = rssi;
        this.name = name;
        this.adress = adress;
        this.bondState = bondState;
    }
}
