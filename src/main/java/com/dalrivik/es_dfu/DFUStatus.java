/*
 * Steps of a DFU run that ESDfuListener passes to DFUActivity.setDfuStatus.
 */
package com.dalrivik.es_dfu;

public enum DFUStatus {
    onDeviceConnecting,
    onDfuProcessStarting,
    onEnablingDfuMode,
    onFirmwareValidating,
    onDeviceDisconnecting,
    onDfuCompleted,
    onDfuAborted,
    onProgressChanged,
    onError
}
