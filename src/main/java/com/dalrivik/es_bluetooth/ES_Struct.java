/*
 * Holds one validated frame's source, recipient, total length and a copy of its payload, as
 * ES_Protocol.validate builds it.
 */
package com.dalrivik.es_bluetooth;

public class ES_Struct
{
    public int source;
    public int recipient;
    public byte[] mPayload;
    public int size;

    public ES_Struct( byte[] payload, int dest, int source, int size,int sizePayload)
    {
        this.recipient =dest;
        this.source = source;
        this.size = size;
        mPayload = new byte[payload.length];
        // Copies sizePayload bytes into an array sized by payload.length; validate passes equal
        // values.
        System.arraycopy(payload, 0, mPayload, 0, sizePayload);
    }

}
