package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CallbackData;

/**
 * Connection state changes and every result or push a device manager reports.
 */
public interface IBaseCallback extends IConnectionStateCallback {
    void onResultCallback(CallbackData cd);
}
