/*
 * Runs a BLE scan for an activity. The constructor gets the adapter, finishes the activity when
 * there is none, switches Bluetooth on if it is off or else prepares the scanner, and requests
 * location and storage permissions. toggle either starts a scan that stops itself after
 * SCAN_PERIOD or stops one in progress. Each result is posted to the UI thread and handed to
 * ScannerActivity.addDevice as a BluetoothInfo. Scanning needs API 21, and below that toggle does
 * nothing.
 */
package com.dalrivik.es_bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ScanProxy
{
    //Constante Scan
    private static final long SCAN_PERIOD = 10000;
    /**
     * True from startScan until stop; it decides whether toggle starts or stops a scan.
     */
    private boolean mScanning = false;

    private Handler mHandler;
    private Activity activity;
    private ScannerActivity scannerActivity;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothLeScanner mLeScanner;
    private ScanCallback mScanCallback;
    private BluetoothAdapter mBluetoothAdapter;


    /**
     * Posted by toggle and removed by stop, so a manual stop also cancels the timed one.
     */
    private Runnable runnable = new Runnable() { @Override public void run() { ScanProxy.this.stop();} };

    public ScanProxy(final Activity activity, ScannerActivity scannerActivity)
    {
        this.activity = activity;
        this.scannerActivity = scannerActivity;

        mHandler = new Handler();

        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            activity.finish();
            // Without an adapter the device has no Bluetooth; the activity is closed and nothing
            // else is set up.
            return;
        }

        if (!mBluetoothAdapter.isEnabled())
        {
            // enable is asynchronous and getBluetoothLeScanner returns null while the adapter is
            // off, so init is left to a later toggle or stop.
            mBluetoothAdapter.enable();
        }
        else
            {init();}

        requestPermissions();
    }

    private void requestPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // One request for all that is missing: a second one made while the first is pending
            // would be cancelled.
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (!permissions.isEmpty()) {
                // Request code 1; the answer arrives in the activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 1);
            }
        }
    }

    public void init()
    {
        // The null check makes init build the scanner and callback once; later calls keep them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mLeScanner == null)
        {
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    // Each result is posted to the UI thread before it reaches the activity.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            BluetoothDevice device = result.getDevice();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                scannerActivity.addDevice( new BluetoothInfo(result.getRssi(), device.getName(), device.getAddress(), device.getBondState()));
                        }
                    });
                }
            }
            ;
        }
    }

    public void toggle()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(!mScanning)
            {
                // If the adapter is off it is switched on and no scan starts; a later toggle, once
                // it is on, starts the scan.
                if (!mBluetoothAdapter.isEnabled())
                {
                    mBluetoothAdapter.enable();
                    init();
                }
                else
                {
                    // The scanner is made here if Bluetooth was off when this proxy was built.
                    init();
                    // The list is cleared first so it shows only devices from this scan.
                    scannerActivity.clearDevices();
                    mLeScanner.startScan(mScanCallback);
                    mHandler.postDelayed(runnable, SCAN_PERIOD);
                    mScanning = true;
                }
            }
            else {stop();}
        }
    }

    public void stop()
    {
        // If Bluetooth has been switched off, stop turns it back on instead, leaving mScanning and
        // the timed stop as they were.
        if (!mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.enable();
            init();
        }
        else
        {
            mScanning = false;

            mLeScanner.stopScan(mScanCallback);
            // Removes a pending timed stop so it cannot cut a later scan short.
            mHandler.removeCallbacks(runnable);
            scannerActivity.scanFinished();
        }
    }

}
