/*
 * Carries one result or push from a device manager to its callbacks: the status, the callback
 * type, the parsed result, the raw body, and the frame and message type of the answering frame.
 * BleManager.sendDevice fills every field on success. checkBluetoothState sets only the type and
 * status, so the other fields keep their defaults of 0 or null.
 */
package com.pelrerex.sdk.manager;

import com.pelrerex.sdk.manager.ble.DataPacket;

/**
 * One result or push: status 0 is success, below 0 an error (-1 not connected, -3 failed or no
 * answer in time, -4 Bluetooth off).
 */
public class CallbackData<T> {
    private short status;
    /**
     * Holds either a METHOD_ code or a protocol message type. sendDevice puts the message type
     * here.
     */
    private short callbackType;
    private T result;
    /**
     * The answer's content bytes as they arrived, wrapped so that they can be written out again.
     */
    private DataPacket.BasePacket data;
    private byte frameType;
    private byte msgType;

    /**
     * A new object with no status set reads as success, because status starts at 0.
     */
    public boolean isSuccess() {
        return status == 0;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public short getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(short callbackType) {
        this.callbackType = callbackType;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public DataPacket.BasePacket getData() {
        return data;
    }

    public void setData(DataPacket.BasePacket data) {
        this.data = data;
    }

    public byte getFrameType() {
        return frameType;
    }

    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        return "CallbackData [status=" + status + ", callbackType=" + callbackType + ", frameType=" + frameType
                + ", msgType=" + msgType + ", result=" + result + ", data=" + data + "]";
    }
}
