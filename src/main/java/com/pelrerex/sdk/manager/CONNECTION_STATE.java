/*
 * Holds the two link states that managers report to IConnectionStateCallback listeners.
 */
package com.pelrerex.sdk.manager;

public enum CONNECTION_STATE {
    DISCONNECT,
    CONNECTED
}
