/*
 * Turns Nordic DFU library callbacks into DFUActivity.setDfuStatus calls, one DFUStatus value per
 * event. Device addresses are dropped. Only onProgressChanged sends data, the percent as a boxed
 * Integer, and every other event sends null. Completion is reported at once and, if the activity
 * is resumed, again 200 ms later. Errors are reported only after a 200 ms delay, with the error
 * code, type and message left out.
 */
package com.dalrivik.es_dfu;

import android.os.Handler;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

public class ESDfuListener extends DfuProgressListenerAdapter {
    /**
     * The activity that receives every status; the listener keeps it for its whole lifetime.
     */
    private DFUActivity dfuActivity;

    public ESDfuListener(DFUActivity dfuActivity) {
        this.dfuActivity = dfuActivity;
    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        dfuActivity.setDfuStatus(DFUStatus.onDeviceConnecting, null);
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        dfuActivity.setDfuStatus(DFUStatus.onDfuProcessStarting, null);
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        dfuActivity.setDfuStatus(DFUStatus.onEnablingDfuMode, null);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        dfuActivity.setDfuStatus(DFUStatus.onFirmwareValidating, null);
    }

    @Override
    public void onDeviceDisconnecting(final String deviceAddress) {
        dfuActivity.setDfuStatus(DFUStatus.onDeviceDisconnecting, null);
    }

    @Override
    public void onDfuCompleted(final String deviceAddress) {
        dfuActivity.setDfuStatus(DFUStatus.onDfuCompleted, null);
        // report completion once more after a short delay while the activity is in the foreground
        if (dfuActivity.ismResumed()) {
            // The no-argument Handler binds to the looper of the thread running this callback, and
            // the Runnable runs there once 200 ms have passed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                dfuActivity.setDfuStatus(DFUStatus.onDfuCompleted, null);
                }
            }, 200);
        }

    }

    @Override
    public void onDfuAborted(final String deviceAddress) {
        dfuActivity.setDfuStatus(DFUStatus.onDfuAborted, null);
    }

    @Override
    public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
        // The percent is autoboxed to Integer; speed, average speed and the part counts are not
        // forwarded.
        dfuActivity.setDfuStatus(DFUStatus.onProgressChanged, percent);
    }

    @Override
    public void onError(final String deviceAddress, final int error, final int errorType, final String message) {

        // the error is reported after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Receivers only learn that an error happened; error, errorType and message are
                // not passed on.
                dfuActivity.setDfuStatus(DFUStatus.onError,null);
            }
        }, 200);
    }
}
