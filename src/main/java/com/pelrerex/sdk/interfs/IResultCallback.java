/*
 * Receives one CallbackData whose result has the type T.
 */
package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CallbackData;

public interface IResultCallback<T> {
    void onResultCallback(CallbackData<T> cd);
}
