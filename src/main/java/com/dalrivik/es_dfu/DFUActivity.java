/*
 * An abstract activity that runs a firmware update on a Bluetooth LE device through the Nordic DFU
 * library and passes each step to its subclass. onCreate builds one ESDfuListener tied to this
 * activity. onResume registers that listener and onPause unregisters it, so progress events reach
 * it only between those two calls, and mResumed records which state holds. Each startDFU overload
 * gets the same configured initiator from createInitiator, sets the firmware zip as a file path, a
 * Uri or a raw resource id, and starts DfuService. Subclasses get every event through
 * setDfuStatus.
 */
package com.dalrivik.es_dfu;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * simple class with utility method to perform a DFU on ES bluetooth modules
 *
 * Override the setDfuStatus method to get updated from the DFU procedure
 */
public abstract class DFUActivity extends AppCompatActivity {
    protected DfuProgressListener mDfuProgressListener;
    protected boolean mResumed;
    protected DfuServiceController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here so that onResume and onPause register and unregister the very same
        // instance.
        mDfuProgressListener = new ESDfuListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        mResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering takes the same instance that onResume registered, so the pair stays
        // balanced across repeated pause and resume cycles.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);

        mResumed = false;
    }

    /**
     * ESDfuListener checks this to decide whether to post a second, delayed completion report.
     */
    public boolean ismResumed() {
        return mResumed;
    }


    /**
     * use to get the current info of the DFU process
     * @param status
     * @param data
     */

    public abstract void setDfuStatus(final DFUStatus status, final Object data);


    /**
     * Holds the settings shared by every startDFU overload: packet receipt notifications are on,
     * with nbPackets as their interval, the DFU service notification is disabled, and keepBond is
     * passed through as given.
     */
    private DfuServiceInitiator createInitiator(final String bleAdress, final String bleName, final int nbPackets, final boolean keepBond)
    {
        return new DfuServiceInitiator(bleAdress)
                .setDeviceName(bleName)
                .setPacketsReceiptNotificationsValue(nbPackets)
                .setPacketsReceiptNotificationsEnabled(true)
                .setDisableNotification(true)
                .setKeepBond(keepBond);
    }

    /**
     * Start a dfu process for the given device
     * @param bleAdress
     * @param bleName
     * @param DFUPath
     * @param nbPackets
     */
    public void startDFU(final String bleAdress, final String bleName, final String DFUPath, final int nbPackets, final boolean keepBond) {
        final DfuServiceInitiator starter = createInitiator(bleAdress, bleName, nbPackets, keepBond);
        starter.setZip(DFUPath);
        // Each start call replaces controller, so it only ever refers to the most recently started
        // DFU.
        controller = starter.start(this, DfuService.class);
    }
    public void startDFU(final String bleAdress, final String bleName, final Uri DFUUri, final int nbPackets, final boolean keepBond) {
        final DfuServiceInitiator starter = createInitiator(bleAdress, bleName, nbPackets, keepBond);
        // Same as the path overload, except that the zip is read from the given Uri.
        starter.setZip(DFUUri);
        controller = starter.start(this, DfuService.class);
    }

    public void startDFU(final String bleAdress, final String bleName, int rawID, final int nbPackets, final boolean keepBond) {
        final DfuServiceInitiator starter = createInitiator(bleAdress, bleName, nbPackets, keepBond);
        // Same again, with the zip taken from the raw resource rawID.
        starter.setZip(rawID);
        controller = starter.start(this, DfuService.class);
    }

}
