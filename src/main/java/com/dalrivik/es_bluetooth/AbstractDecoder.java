/*
 * Turns a received frame into an observer event: analyse reads the opcode at index 6, where
 * ES_Protocol.fill writes it, keeps the struct that ES_Protocol last validated, and notifies
 * observers with that opcode. Notifications and registrations all go through the static mInstance,
 * so it must be set first.
 */
package com.dalrivik.es_bluetooth;

import java.util.Observable;
import java.util.Observer;

public abstract class AbstractDecoder extends Observable
{
    protected static AbstractDecoder mInstance = null;
    static public void  init(){}

    protected Observer observerActivity;
    protected ES_Struct mStruct;
    protected static final int MAX_SIZE = 150;

    protected static final int OPCODE_POSITION = 6;

    public  void analyse(byte [] bytes)
    {
        byte opCode = bytes[OPCODE_POSITION];

        mStruct = ES_Protocol.getLastData();

        mInstance.setChanged();
        mInstance.notifyObservers(opCode);
    }

    public void listen( Observer activity)
    {
        observerActivity = activity ;
        mInstance.addObserver(activity);
    }

    public void unlisten( Observer activity)
    { mInstance.deleteObserver(activity); }
}
