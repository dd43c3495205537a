/*
 * Runs firmware updates through the DFU library; its notification leads back to DfuActivity.
 */
package com.dalrivik.es_dfu;

import android.app.Activity;

import exotic.reversemagnet.ui.dfu.DfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service, started by DFUActivity.startDFU.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
