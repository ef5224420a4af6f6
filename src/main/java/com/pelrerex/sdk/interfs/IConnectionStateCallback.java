/*
 * Tells a listener which manager's link came up or went down.
 */
package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CONNECTION_STATE;

public interface IConnectionStateCallback {
    void onStateChanged(IDeviceManager manager, CONNECTION_STATE state);
}
