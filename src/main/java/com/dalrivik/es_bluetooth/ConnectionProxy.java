/*
 * Singleton link between an activity and UartService. init stores the callbacks and target
 * address, builds the status receiver, binds the service and registers the receiver for GATT
 * broadcasts. Once the binding arrives, the service is initialized and connected to that address.
 * Frame writes, characteristic reads and writes, and renames are forwarded to the bound service,
 * and frames sent are also logged to LogBle as hex. connected, sendSupportedServices and
 * sendReadResponse pass events to the ConnectionActivity and BluetoothRequestCallback given to
 * init, so init must run before any other call; destroy undoes the registration and binding and
 * stops the service.
 */
package com.dalrivik.es_bluetooth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class ConnectionProxy extends Observable {
    private static final String TAG = "EXOTIC__CONNECTION";

    private UARTStatusChangeReceiver statusChangeReceiver;
    Activity activity;

    UartService mService;

    /**
     * Connection state values; mState starts as disconnected.
     */
    static final int UART_PROFILE_CONNECTED = 20;
    static final int UART_PROFILE_DISCONNECTED = 21;
    int mState = UART_PROFILE_DISCONNECTED;
    /**
     * True only while bindService reported success and unbindService has not yet been called, so
     * destroy never unbinds twice.
     */
    private boolean bound;

    private static ConnectionProxy mInstance;
    private ConnectionActivity connectionActivity;
    private String adressToConnect;
    private BluetoothRequestCallback bluetoothRequestCallback;

    private ConnectionProxy() {
    }

    public static ConnectionProxy get()
    {
        if (mInstance == null)
            mInstance = new ConnectionProxy();

        return mInstance;
    }

    public void connected()
    {
        connectionActivity.connected();
    }

    public void init(final Activity activity, ConnectionActivity connectionActivity, final AbstractDecoder decoder, BluetoothRequestCallback bluetoothRequestCallback, String adressToConnect)
    {
        this.activity = activity ;
        this.connectionActivity = connectionActivity;
        this.bluetoothRequestCallback = bluetoothRequestCallback;
        this.adressToConnect = adressToConnect;
        // The receiver is built with this proxy and the decoder, and it must exist before
        // service_init registers it.
        mInstance.statusChangeReceiver = new UARTStatusChangeReceiver(mInstance,decoder);

        service_init();
    }

    /**
     * Works only after init, because the receiver is created there.
     */
    public void setDecoder(final AbstractDecoder decoder) { statusChangeReceiver.setDecoder(decoder);}
    public void listen( Observer obs)
    {
        addObserver(obs);
    }

    public void unlisten( Observer obs)
    {
        deleteObserver(obs);
    }

    /**
     * Notifies the proxy's own observers with no argument.
     */
    void update()
    {
        setChanged(); notifyObservers();
    }

    //UART service connected/disconnected
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Binding is asynchronous, so connecting to the address starts only here, after initialize
        // succeeds; on failure nothing connects and only an error is logged.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                LogBle.get().error("Unable to initialize Bluetooth");
            } else {
                LogBle.get().info("Bluetooth Connection");
                mService.connect(adressToConnect);
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            LogBle.get().info( "bluetooth Disconnection");
            mService.disconnect();

        }
    };

    private void service_init()
    {
        Intent bindIntent = new Intent(activity, UartService.class);
        // BIND_AUTO_CREATE creates the service if needed; the returned flag decides whether
        // destroy unbinds.
        bound = activity.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // LocalBroadcastManager delivers only intents sent within this app, limited to the actions
        // in makeGattUpdateIntentFilter.
        LocalBroadcastManager.getInstance(activity).registerReceiver(statusChangeReceiver, makeGattUpdateIntentFilter());
    }

    public void disconnect()
    {
        if( mService != null)
            mService.disconnect();
        else
            LogBle.get().error( "Service is already null!");
    }

    public void destroy()
    {
        try
        {
            // Any exception here is logged, so unbinding and stopping still happen.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusChangeReceiver);
        } catch (Exception ignore)
        {
            Log.e(TAG, ignore.toString());
        }
        // The binding is dropped even when the service has not connected yet.
        if( bound)
        {
            activity.unbindService(mServiceConnection);
            bound = false;
        }
        if( mService == null)
        {
            Log.e(TAG, "Service already destroyed");
        } else {
            // The reference is cleared, so a later disconnect logs an error instead of reaching
            // the stopped service.
            mService.stopSelf();
            mService = null;
        }
    }

    public void send(byte [] writeBytes, boolean several)
    {
        // The frame is logged as hex before the write; mService must already be bound when this is
        // called.
        LogBle.get().transmit("T : " + bytesToHex(writeBytes));
        mService.writeRXCharacteristic(writeBytes, several);
    }

    /**
     * The receiver sees exactly these seven actions, all defined in GattCallback.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GattCallback.ACTION_GATT_CONNECTED);
        intentFilter.addAction(GattCallback.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(GattCallback.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(GattCallback.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(GattCallback.ACTION_DATA_NOTIFIED);
        intentFilter.addAction(GattCallback.DEVICE_DOES_NOT_SUPPORT_UART);
        intentFilter.addAction(GattCallback.ACTION_GATT_READ);
        return intentFilter;
    }


    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Masking with 0xFF keeps bytes above 0x7F from giving a negative index; e.g. byte -1 becomes
     * 255, giving hexArray[15] twice, which is "FF", and {0xAA, 0x55} gives "AA55".
     */
    String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects an even count of hex digits; each pair gives one byte, high digit shifted left 4, so
     * "AA55" gives 0xAA, 0x55.
     */
    byte [] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public void changeName( String name)
    {
        LogBle.get().info("Change name : " + name);
        mService.changeName( name);

        // new Handler() binds to the calling thread's looper, so it is made on the UI thread; 2000
        // ms after the rename the link is dropped and the service torn down, so a fresh init is
        // needed before further use.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                        destroy();
                    }
                }, 2000);
            }
        });
    }

    void sendSupportedServices()
    {
         // Queries the service, then tells the activity that discovery is done.
         mService.getSupportedGattServices();
         connectionActivity.servicesDiscovered();
    }


    void sendReadResponse(byte [] response)
    {
        // With no callback set at init, read responses are dropped.
        if (bluetoothRequestCallback !=null)
            bluetoothRequestCallback.callbackReponse(response);
    }

    /**
     * These three forward to the bound service and return its result unchanged.
     */
    public boolean readCharacterictic( String service, String charactetistic)
    {return mService.readCharacteristic(service, charactetistic);}

    public boolean writeCharacterictic( String service, String charactetistic, String value)
    {return mService.writeCharacteristic(service, charactetistic, value);}

    public boolean writeCharacterictic( String service, String charactetistic, byte[] value)
    {return mService.writeCharacteristic(service, charactetistic, value);}
}
