/*
 * Stand-in for the outside thermometer library's WT1 decoder (no package registry serves it).
 * Frames of its own format, as the WT1 notifies them:
 * - temperature: 0xAA 0x01, then the temperature in hundredths of a degree, unsigned, 2 bytes
 *   big-endian;
 * - battery: 0xAA 0x02, then the charge in percent.
 * Other frames are passed over.
 */
package com.example.bluetoothlibrary.Impl;

import android.content.Context;

import com.example.bluetoothlibrary.BluetoothLeClass;

public class ResolveWt1 {

    public interface OnWt1DataListener {
        void setTemp(Double temp);

        void onBTBattery(String btbattery);

        void onVersion(String Version);

        void onTime(String Time);

        void ontotal(int total);

        void onsycnResult(float blueTem, String TempID);

        void onSycnState(int syncStart, int SyncTotal, String date);

        void ontempState(int State);
    }

    private OnWt1DataListener mListener;

    public void setOnWt1DataListener(OnWt1DataListener listener) {
        mListener = listener;
    }

    public void calculateData_WT1(byte[] data, BluetoothLeClass ble, Context context) {
        OnWt1DataListener listener = mListener;
        if (listener == null || data == null || data.length < 3 || (data[0] & 0xFF) != 0xAA) {
            return;
        }
        if (data[1] == 0x01 && data.length >= 4) {
            listener.setTemp((((data[2] & 0xFF) << 8) | (data[3] & 0xFF)) / 100.0);
        } else if (data[1] == 0x02) {
            listener.onBTBattery(String.valueOf(data[2] & 0xFF));
        }
    }
}
