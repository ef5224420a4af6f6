/*
 * Declares the jobs a sleep monitor adds to IDeviceManager: data collection, battery, live and raw
 * data views, device operations on raw frames, and firmware upgrade. Many jobs come as a pair, one
 * call that takes a timeout and returns nothing and one Syn or Sync form that returns a boolean.
 * The 2000-range codes label the callback types of these jobs.
 */
package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.ble.DataPacket;

/**
 * A sleep monitor's jobs, beside those of any device.
 */
public interface IMonitorManager extends IDeviceManager {
    /**
     * The codes start at 2000, above the 1000-range METHOD_ codes of IDeviceManager, so the two
     * sets share one callback type space without clashing.
     */
    short METHOD_ELECTR_GET = 2000;
    short METHOD_ALARM_SET = 2001;
    short METHOD_ALARM_GET = 2002;
    short METHOD_REALTIME_DATA_OPEN = 2003;
    short METHOD_REALTIME_DATA = 2004;
    short METHOD_REALTIME_DATA_CLOSE = 2005;
    short METHOD_SLEEP_STATUS = 2006;
    short METHOD_RAW_DATA_OPEN = 2007;
    short METHOD_RAW_DATA = 2008;
    short METHOD_RAW_DATA_CLOSE = 2009;
    short METHOD_SYNC_DATA = 2010;
    short METHOD_EXCEPTION_STATE = 2011;
    short METHOD_COLLECT_STATUS = 2012;
    short METHOD_COLLECT_START = 2013;
    short METHOD_COLLECT_STOP = 2014;
    short METHOD_DEVICE_OPER = 2015;
    short METHOD_UPGRADE_SUMMARY = 2016;
    short METHOD_UPGRADE_DETAIL = 2017;
    short METHOD_WARNNING_LOW_ELECTR_CLOSE = 2018;
    short METHOD_AUTO_START_SET = 2019;
    short METHOD_AUTO_START_GET = 2020;

    void collectStart(int timeout);

    void collectStop(int timeout);

    boolean collectStartSyn();

    boolean collectStopSyn();

    void collectStatusGet(int timeout);

    void electrGet(int timeout);

    /**
     * Sends a frame of any frame type and message type with a raw payload, and gives the result to
     * the callback passed in.
     */
    void deviceOper(byte frameType, byte msgType, byte[] payload, int timeout, IResultCallback callback);

    /**
     * Does the same operation but returns the CallbackData to the caller instead of using a
     * callback.
     */
    CallbackData deviceOper(byte frameType, byte msgType, byte[] payload, int timeout);

    /**
     * The summary carries the image length and two CRC32 values, and each detail carries one
     * chunk. The Sync forms return a boolean instead of taking only a timeout.
     */
    void sendUpdateSummary(DataPacket.BaseUpdateSummary summary, int timeout);

    boolean sendUpdateSummarySync(DataPacket.BaseUpdateSummary summary, int timeout);

    void sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout);

    boolean sendUpdateDetailSync(DataPacket.UpdateDetail detail, int timeout);

    void realDataView(int timeout);

    boolean realDataViewSyn();

    void realDataStopView(int timeout);

    boolean realDataStopViewSyn();

    void startSeeRawData(int timeout);

    void stopSeeRawData(int timeout);
}
