/*
 * Receives the raw bytes of a characteristic read, passed on by ConnectionProxy.sendReadResponse.
 */
package com.dalrivik.es_bluetooth;

public interface BluetoothRequestCallback
{
    void callbackReponse(byte [] response);
}
