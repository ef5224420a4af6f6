/*
 * Turns a raw Bluetooth LE byte stream into packets and exposes the monitor SDK calls as request
 * and response exchanges, all through one shared instance. handleData feeds each incoming byte to
 * tryMatchHead until a valid header appears. It then fills a buffer sized by that header's length,
 * and checks and parses the finished packet. Frame type 1 packets become CallbackData pushes sent
 * to dataCallback; every other packet is offered to mReceiveDataPack under its header sequence.
 * Public calls first run a Bluetooth state check, then on sTheadExecutor send requests (many
 * retried up to six times), map responses into domain beans and report through dataCallback. The
 * parser fields keep state between handleData calls, so bytes must arrive in stream order.
 */
package com.pelrerex.sdk.p300_2;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.interfs.IMonitorManager;
import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.Queue;
import com.pelrerex.sdk.manager.ble.BleManager;
import com.pelrerex.sdk.manager.ble.DataPacket;
import com.pelrerex.sdk.p300_2.P300DevicePacket.ACKType;
import com.pelrerex.sdk.p300_2.P300DevicePacket.HistoryQueryType;
import com.pelrerex.sdk.p300_2.P300DevicePacket.LoginType;
import com.pelrerex.sdk.p300_2.P300DevicePacket.MonitorType;
import com.pelrerex.sdk.p300_2.P300DevicePacket.NoticeType;
import com.pelrerex.sdk.p300_2.P300DevicePacket.PacketMsgType;
import com.pelrerex.sdk.p300_2.P300DevicePacket.SamplingStatusType;
import com.pelrerex.sdk.p300_2.P300DevicePacket.UpdateMsgType;
import com.pelrerex.sdk.p300_2.domain.AlarmConfig;
import com.pelrerex.sdk.p300_2.domain.Analysis;
import com.pelrerex.sdk.p300_2.domain.BatteryBean;
import com.pelrerex.sdk.p300_2.domain.Birthday;
import com.pelrerex.sdk.p300_2.domain.Detail;
import com.pelrerex.sdk.p300_2.domain.DeviceInfo;
import com.pelrerex.sdk.p300_2.domain.HistoryData;
import com.pelrerex.sdk.p300_2.domain.RealTimeData;
import com.pelrerex.sdk.p300_2.domain.Summary;
import com.pelrerex.sdk.p300_2.util.AnalysisUtil;
import com.pelrerex.sdk.util.SdkLog;
import com.pelrerex.sdk.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as both the BLE transport and the IMonitorManager API; getMaster returns this same object.
 */
public class P300DeviceManager extends BleManager implements IMonitorManager {

    /**
     * 单例管理类
     */
    private static P300DeviceManager sManager;

    /**
     * Only stored and returned through its setter and getter; nothing in this class reads it to
     * change behaviour.
     */
    private boolean isAlgorithmInit = false;

    private P300DeviceManager(Context context) {
        super(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one manager; once an instance
     * exists, the context argument is ignored.
     */
    public static synchronized P300DeviceManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new P300DeviceManager(context);
        }
        return sManager;
    }

    public void setAlgorithmInit(boolean isAlgorithmInit) {
        this.isAlgorithmInit = isAlgorithmInit;
    }

    public boolean isAlgorithmInit() {
        return isAlgorithmInit;
    }

    @Override
    public void release() {
        // The base release runs before the singleton reference is dropped, so the old instance is
        // torn down before getInstance can hand out a new one.
        super.release();
        sManager = null;
    }

    /**
     * Scratch copy of the candidate header taken from headQueue. After a match it is parsed again
     * into packet.head and written as the first bytes of msgBuffer.
     */
    private byte[] headBuf = new byte[P300DevicePacket.PacketHead.SIZE];
    /**
     * Sliding window of 9 bytes over the stream; a header is only tested once the window is full.
     */
    private Queue headQueue = new Queue(9);
    /**
     * Reused header object filled by tryMatchHead; its length field sizes the next msgBuffer.
     */
    private P300DevicePacket.PacketHead heade = new P300DevicePacket.PacketHead();
    /**
     * Holds one whole packet, header bytes first and body after, so check and parse can read it
     * from position 0.
     */
    private ByteBuffer msgBuffer;
    private P300DevicePacket packet;
    /**
     * False while hunting for a header byte by byte, true while msgBuffer is being filled with the
     * rest of a packet.
     */
    private boolean bMatchFlag = false;

    /**
     * Returns true only on the byte that completes a header whose precodes match, whose fifth byte
     * is 0 and which head.parse accepts. Until the window is full it just stores the byte and
     * returns false. When a full window fails the precode test, one byte is dropped so the next
     * write slides it along by one. When it passes the precode test but fails parse, two bytes are
     * dropped.
     */
    private boolean tryMatchHead(Queue queue, byte[] headBuf, byte data, P300DevicePacket.PacketHead head) {
        // 接收数据并放入缓冲区
        queue.write(data);
        // 在缓冲区满的情况下进行处理
        if (queue.full()) {
            // 核对帧头头字节
            if ((queue.get(0) == P300DevicePacket.PacketHead.PRECODE_0)
                    && (queue.get(1) == P300DevicePacket.PacketHead.PRECODE_1)
                    && (queue.get(4) == 0)) {
                // 缓冲区满的情况下，前八字节作为帧头读取出
                for (int i = 0; i < queue.size() - 1; i++) {
                    // Copies every window byte except the last into headBuf; the Chinese comment
                    // above names these as the first eight bytes.
                    headBuf[i] = queue.get(i);
                }
                // 对可能是帧头的数据进行解析
                if (head.parse(headBuf)) {
                    // Emptying the window means the next header search after this packet starts
                    // from scratch, with no leftover bytes.
                    queue.clear();
                    return true;
                } else {
                    // 出现如果头字节匹配而长度不匹配的情况，则出队舍弃数据
                    queue.read();
                    // The second read also drops the byte that matched PRECODE_1. It could never
                    // start a header, because a header's first byte must be PRECODE_0.
                    queue.read();
                }
            } else {
                // No precode match at the front, so the oldest byte is discarded and the window
                // moves on by one byte.
                queue.read();
            }
        }
        return false;
    }

    /**
     * Orders summaries by start time, newest first. For start times 100 and 200 the result is 200
     * then 100. downHistory depends on this when it reads the last element as the earliest
     * summary.
     */
    private Comparator<Summary> comparator = new Comparator<Summary>() {
        @Override
        public int compare(Summary lhs, Summary rhs) {
            if (lhs.getStartTime() - rhs.getStartTime() > 0) {
                return -1;
            } else if (lhs.getStartTime() - rhs.getStartTime() < 0) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * One byte at a time, this works as a two-state machine driven by bMatchFlag. A packet may
     * span several calls, and one call may hold the end of one packet and the start of the next.
     */
    @Override
    public void handleData(byte[] data) {
        for (byte b : data) {
            // 帧头匹配和数据包拼接
            if (bMatchFlag == false) {
                // A successful match starts a new packet at once; the current byte was part of the
                // header, so nothing else is done with it.
                if (tryMatchHead(headQueue, headBuf, b, heade)) {
                    bMatchFlag = true;
                    packet = new P300DevicePacket();
                    // heade.length is the whole packet length, header included, because headBuf is
                    // written into the buffer first. Big-endian order applies to the multi-byte
                    // fields that check and parse read.
                    msgBuffer = ByteBuffer.allocate(heade.length).order(ByteOrder.BIG_ENDIAN);
                    msgBuffer.limit(heade.length);
                    msgBuffer.position(0);
                    ((P300DevicePacket.PacketHead) packet.head).parse(headBuf);
                    // With the header already stored, only length minus header-size further bytes
                    // are needed to fill the buffer.
                    msgBuffer.put(headBuf);
                }
            } else {
                // The position guard keeps put from overflowing the buffer; a packet whose header
                // length equals the header size is complete straight away.
                if (msgBuffer.position() < msgBuffer.limit()) {
                    msgBuffer.put(b);
                }
                if (msgBuffer.position() == msgBuffer.limit()) {
                    // The flag is reset before parsing, so the next byte restarts the header
                    // search whether or not this packet turns out valid.
                    bMatchFlag = false;
                    msgBuffer.position(0);
                    // Both results are computed on the same buffer, and a packet is used only if
                    // both are true; any other packet is dropped with no callback and no
                    // acknowledgement.
                    boolean checkResult = packet.check(msgBuffer);
                    boolean parseResult = packet.parse(msgBuffer);
                    if (checkResult && parseResult) {
                        // Frame type 1 packets are unsolicited device pushes reported straight to
                        // dataCallback. All other frame types are offered to mReceiveDataPack
                        // under the header sequence number.
                        if (packet.head.type == 1) {
                            CallbackData callbackData = new CallbackData();
                            // Every push is reported with status 0, and the raw body bytes and
                            // message type are always attached, whatever branch follows.
                            callbackData.setStatus((short) 0);
                            callbackData.setFrameType(packet.head.type);
                            callbackData.setData(packet.msg.getPacketBody());
                            callbackData.setMsgType(packet.msg.type);
                            if (packet.msg.type == PacketMsgType.MSG_EXCEPTION_STATUS) {
                                P300DevicePacket.ExceptionStatePacket statePacket = (P300DevicePacket.ExceptionStatePacket) packet.msg.content;
                                callbackData.setCallbackType(IMonitorManager.METHOD_EXCEPTION_STATE);
                                callbackData.setResult(statePacket.state);
                            } else if (packet.msg.type == PacketMsgType.MSG_DEVICE_STATUS) {
                                // A device status push is acknowledged with both the header and
                                // body sequence numbers echoed back. Its callbackData is still
                                // dispatched, with no callback type or result set.
                                ackDevice(packet.head.senquence, packet.msg.type,
                                        ((P300DevicePacket.PacketBody) packet.msg).senquence,
                                        new DataPacket.BaseRspPack((byte) 0x00, ACKType.PACKAGE_ACK_OK));
                            } else if (packet.msg.type == PacketMsgType.MSG_DEVICE_GET_POWER_STATUS) {
                                // For a power push only the battery percentage becomes the result;
                                // the charge status is not copied, unlike in electrGet.
                                P300DevicePacket.DevicePowerRsp powerRsp = (P300DevicePacket.DevicePowerRsp) packet.msg.content;
                                callbackData.setCallbackType(METHOD_ELECTR_GET);
                                callbackData.setResult(powerRsp.batteryPer);
                            } else if (packet.msg.type == PacketMsgType.MSG_DEVICE_GET_SAMPLING) {
                                P300DevicePacket.CollectStatusRsp rsp = (P300DevicePacket.CollectStatusRsp) packet.msg.content;
                                callbackData.setCallbackType(METHOD_COLLECT_STATUS);
                                // Status 0x01 maps to 1 and any other value to 0; for example, a
                                // status of 0x02 reports 0.
                                callbackData.setResult((byte) (rsp.status == 0x01 ? 1 : 0));
                            } else if (packet.msg.type == PacketMsgType.MSG_REALTIME_DATA_UP) {
                                P300DevicePacket.RealtimeDataRsp rsp = (P300DevicePacket.RealtimeDataRsp) packet.msg.content;
                                // When the realtime body is missing or has no records, the
                                // callback still goes out but without a callback type or result.
                                if (rsp != null && rsp.values != null && rsp.values.length > 0) {
                                    RealTimeData realTimeData = new RealTimeData();
                                    // Only the first record of the push is used, even if the
                                    // device sent several.
                                    int[] value = rsp.values[0];
                                    // Taking the smaller of the value count and descriptor count
                                    // keeps the loop inside both arrays when they disagree.
                                    int fieldCount = Math.min(value.length, rsp.desc.descs.length);
                                    for (int i = 0; i < fieldCount; i++) {
                                        byte type = rsp.desc.descs[i].type;
                                        switch (type) {
                                            case MonitorType.MONITOR_DESC_BR: // 呼吸率
                                                // Only the low 16 bits are kept before narrowing to
                                                // short, so a value of 0x10048 reports 72. Low
                                                // halves above 32767 become negative.
                                                realTimeData.setBreathRate((short) (value[i] & 0xFFFF));
                                                break;
                                            case MonitorType.MONITOR_DESC_HR: // 心率
                                                realTimeData.setHeartRate((short) (value[i] & 0xFFFF));
                                                break;
                                        }
                                    }
                                    callbackData.setCallbackType(METHOD_REALTIME_DATA);
                                    callbackData.setResult(realTimeData);
                                }
                            } else if (packet.msg.type == PacketMsgType.MSG_RAWDATA_POST) {
                                // 该消息类型不设置回调结果
                            } else {
                                // Message types with no branch of their own use the message type
                                // as the callback type and pass the parsed content through
                                // unchanged.
                                callbackData.setCallbackType(packet.msg.type);
                                callbackData.setResult(packet.msg.content);
                            }
                            // Reached for every valid frame type 1 packet, including raw data
                            // posts and device status pushes that set no callback type.
                            dataCallback(callbackData);
                        } else {
                            // The header sequence number is the key, so this response can be
                            // matched with the request that carried the same sequence.
                            mReceiveDataPack.offer(packet, packet.head.senquence);
                        }
                    }
                }
            }
        }
    }

    @Override
    public DataPacket buildDataPacket(byte type, byte msgType, DataPacket.BasePacket packet) {
        // Takes fresh header and body sequence numbers from their static generators, then
        // delegates to the full overload.
        return buildDataPacket(type, DataPacket.BasePacketHead.getSenquence(), msgType, P300DevicePacket.PacketBody.getPackSenquence(), packet);
    }

    @Override
    public DataPacket buildDataPacket(byte fType, byte hSenquence, byte mType, short mSenquence, DataPacket.BasePacket msg) {
        // The body carries the message type, body sequence and payload. fill then completes the
        // packet with the frame type and header sequence.
        P300DevicePacket dataPacket = new P300DevicePacket();
        dataPacket.msg = new P300DevicePacket.PacketBody(mType, mSenquence, msg);
        dataPacket.fill(fType, hSenquence);
        return dataPacket;
    }

    @Override
    protected void callbackState(CONNECTION_STATE state) {
        // Adds nothing to the base behaviour; connection state changes pass straight through.
        super.callbackState(state);
    }

    @Override
    public void login(final String deviceId, final int userId, final int timestamp, final int timezone) {
        // An empty device id or a user id of 0 or less is rejected with status -3 before any
        // Bluetooth check or request.
        if (TextUtils.isEmpty(deviceId) || userId <= 0) {
            CallbackData cd = new CallbackData();
            cd.setCallbackType(METHOD_LOGIN);
            cd.setStatus((short) -3);
            dataCallback(cd);
            return;
        }
        if (!checkBluetoothState(METHOD_LOGIN)) {
            return;
        }

        sTheadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // The first login request goes out one second after the background task starts.
                SystemClock.sleep(1000);

                SdkLog.log(TAG + " login deviceId:" + deviceId
                        + ",memId:" + userId
                        + ",timezone:" + timezone
                        + ",timestamp:" + timestamp
                        + ",date:" + StringUtil.getDate(timestamp));
                //登入命令
                P300DevicePacket.StructureDesc desc =
                        new P300DevicePacket.StructureDesc(new P300DevicePacket.StructureDesc.FieldDesc[]{
                                new P300DevicePacket.StructureDesc.FieldDesc(LoginType.LOGIN_MEMBER_ID, (byte) 4),
                                new P300DevicePacket.StructureDesc.FieldDesc(LoginType.LOGIN_TIMEZONE, (byte) 4)});
                // Values are filled by descriptor type. Password and email leave their slot null;
                // only member id and timezone are set.
                Object[] values = new Object[desc.descs.length];
                for (int i = 0; i < values.length; i++) {
                    byte type = desc.descs[i].type;
                    switch (type) {
                        case LoginType.LOGIN_PASSWORD:
                            break;
                        case LoginType.LOGIN_EMAIL:
                            break;
                        case LoginType.LOGIN_MEMBER_ID: // 用户id
                            values[i] = userId;
                            break;
                        case LoginType.LOGIN_TIMEZONE: // 时区
                            values[i] = timezone;
                            break;
                    }
                }
                // The device id goes into a fixed 13-byte field: longer ids are cut to 13 bytes
                // and shorter ones are zero-padded. For example, "ABC" fills three bytes followed
                // by ten zeros. getBytes uses the platform default charset.
                byte[] bId = new byte[13];
                byte[] sId = deviceId.getBytes();
                int copyLen = (sId.length <= 13) ? sId.length : 13;
                System.arraycopy(sId, 0, bId, 0, copyLen);
                P300DevicePacket.LoginReq req = new P300DevicePacket.LoginReq(bId, timestamp, desc, values);

                // Up to six login attempts are made. After each successful login, up to six
                // product info requests follow. If all six product info requests fail, the outer
                // loop logs in again, so at most 36 product info requests can be sent.
                int retryCount = 6;
                for (int i = 0; i < retryCount; i++) {
                    CallbackData cd = requestDevice(PacketMsgType.MSG_LOGIN, req);
                    cd.setCallbackType(METHOD_LOGIN);
                    SdkLog.log(TAG + " login i:" + i + ",res:" + cd);
                    if (cd.isSuccess()) {
                        for (int j = 0; j < retryCount; j++) {
                            P300DevicePacket.ProductInfoRsp productInfo = getProductInfo();
                            SdkLog.log(TAG + " login getProductInfo j:" + j + ",info:" + productInfo);
                            // The first non-null product info ends the task, reporting the login
                            // response's status together with a DeviceInfo built from the id and
                            // version fields.
                            if (productInfo != null) {
                                DeviceInfo di = new DeviceInfo();
                                di.setDeviceId(productInfo.deviceId);
                                di.setHardwareVersion(productInfo.version);
                                cd.setResult(di);
                                dataCallback(cd);
                                return;
                            }
                        }
                    }
                }
                // Reached only when no attempt produced product info. A fresh CallbackData with
                // status -3 is sent, and the link is then dropped.
                CallbackData cd = new CallbackData();
                cd.setCallbackType(METHOD_LOGIN);
                cd.setStatus((short) -3);
                dataCallback(cd);
                disconnect(false);
            }
        });
    }

    private CallbackData setDeviceStatus(final byte state, int timeout) {
        // Current epoch seconds narrowed to int, sent as the timestamp of the sampling request.
        int time = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
        P300DevicePacket.CollectStatusReq req = new P300DevicePacket.CollectStatusReq(time, state);
        // The caller's timeout goes straight through to requestDevice; the synchronous wrappers
        // pass 3000.
        return requestDevice(PacketMsgType.MSG_DEVICE_SET_SAMPLING, req, timeout);
    }

    @Override
    public void collectStart(final int timeout) {
        // Passing the method code lets a failed state check be reported under the collect-start
        // callback type.
        if (!checkBluetoothState(METHOD_COLLECT_START)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Asks the device to enter the sampling state. The response status is reported
                // unchanged under METHOD_COLLECT_START.
                CallbackData data = setDeviceStatus(SamplingStatusType.SAMPLING_ING, timeout);
                data.setCallbackType(METHOD_COLLECT_START);
                dataCallback(data);
            }
        });
    }

    @Override
    public void deviceOper(final byte frameType, final byte msgType, final byte[] payload, final int timeout, final IResultCallback callback) {
        // No Bluetooth check is made here, because the synchronous overload does it and reports
        // status -4 or -1 itself. The result goes only to the optional callback, not to
        // dataCallback.
        sTheadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                CallbackData cd = deviceOper(frameType, msgType, payload, timeout);
                if (callback != null) {
                    callback.onResultCallback(cd);
                }
            }
        });
    }

    @Override
    public CallbackData deviceOper(byte frameType, byte msgType, byte[] payload, int timeout) {
        // The message type is set before the checks, so even an early failure tells the caller
        // which operation it was.
        CallbackData cd = new CallbackData();
        cd.setCallbackType(METHOD_DEVICE_OPER);
        cd.setMsgType(msgType);
        if (!isBluetoothOpen()) {
            // Bluetooth switched off reports -4; this is checked before the connection, which
            // reports -1.
            cd.setStatus((short) -4);
            return cd;
        }
        if (!isConnected()) {
            cd.setStatus((short) -1);
            return cd;
        }
        // The payload bytes are wrapped as the message body, and the caller's frame type is used
        // as given.
        P300DevicePacket.CommonReq req = new P300DevicePacket.CommonReq(payload);
        SdkLog.log(TAG + " deviceOper frameType:" + frameType + ",msgType:" + msgType
                + ",packet:" + req + ",timeout:" + timeout);
        CallbackData rspData = sendDevice(frameType, msgType, req, timeout);
        SdkLog.log(TAG + " deviceOper sync data:" + rspData);
        // Only the status and raw body bytes are copied from the response; any parsed result is
        // left out of the returned data.
        cd.setStatus(rspData.getStatus());
        cd.setData(rspData.getData());
        return cd;
    }

    @Override
    public void collectStop(final int timeout) {
        // A failed state check is reported under the collect-stop callback type, and no request is
        // sent.
        if (!checkBluetoothState(METHOD_COLLECT_STOP)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // SAMPLING_NONE is the same request as collectStart but with the idle state.
                CallbackData data = setDeviceStatus(SamplingStatusType.SAMPLING_NONE, timeout);
                data.setCallbackType(METHOD_COLLECT_STOP);
                dataCallback(data);
            }
        });
    }

    @Override
    public boolean collectStartSyn() {
        if (checkBluetoothState()) {
            // Blocks the calling thread for up to the 3000 ms request timeout; false covers both a
            // failed state check and a failed request.
            return setDeviceStatus(SamplingStatusType.SAMPLING_ING, 3000).isSuccess();
        }
        return false;
    }

    @Override
    public boolean collectStopSyn() {
        if (checkBluetoothState()) {
            // Like collectStartSyn, this blocks for up to 3000 ms and returns false on any
            // failure.
            return setDeviceStatus(SamplingStatusType.SAMPLING_NONE, 3000).isSuccess();
        }
        return false;
    }

    private void postNotify(final byte id, final byte data, final short callCode, final int timeout) {
        // Sends a one-item notice message through postDevice on the executor.
        sTheadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                P300DevicePacket.NoticeRsp.NoticeItem notice = new P300DevicePacket.NoticeRsp.NoticeItem(id, data);
                P300DevicePacket.NoticeRsp rspBody = new P300DevicePacket.NoticeRsp(notice);
                CallbackData cd = postDevice(PacketMsgType.MSG_NOTICE, rspBody, timeout);
                // A callCode of 0 keeps whatever callback type postDevice gave the response.
                if (callCode != 0) {
                    cd.setCallbackType(callCode);
                }
                dataCallback(cd);
            }
        });
    }

    /**
     * 获取历史信息的数量
     *
     * @param stime
     * @param etime
     * @return 数量，失败时为-1
     */
    private int queryHistoryRange(int stime, int etime) {
        P300DevicePacket.HistoryQuery hQuery = new P300DevicePacket.HistoryQuery(stime, etime);
        P300DevicePacket.HistoryQueryReq req = new P300DevicePacket.HistoryQueryReq(HistoryQueryType.H_QUERY_RANGE, hQuery);
        // A single attempt with the default timeout; unlike the summary and detail queries, there
        // are no retries.
        CallbackData cd = requestDevice(PacketMsgType.MSG_HISTORY_DATA_QUERY, req);
        SdkLog.log(TAG + " queryHistoryRange cd:" + cd);
        P300DevicePacket.HistoryQueryRsp rsp = null;
        if (cd.isSuccess()) {
            rsp = (P300DevicePacket.HistoryQueryRsp) cd.getResult();
        }
        if (rsp != null) {
            // The count comes from the range response only when the request succeeded and carried
            // a result.
            return rsp.count;
        }
        return -1;
    }

    /**
     * Returns null when the Bluetooth check fails or the last attempt's status is not 0. It
     * returns an empty list when the response has no body or no summaries.
     */
    private List<Summary> querySummarySync(final int stime, final int etime) {
        if (checkBluetoothState()) {
            P300DevicePacket.HistoryQuery hQuery = new P300DevicePacket.HistoryQuery(stime, etime);
            P300DevicePacket.HistoryQueryReq req = new P300DevicePacket.HistoryQueryReq(HistoryQueryType.H_QUERY_SUMMARY, hQuery);
            CallbackData cd = null;
            // Up to six attempts with a 10 second timeout each, pausing 200 ms after each failure;
            // the loop stops at the first success.
            for (int i = 0; i < 6; i++) {
                cd = requestDevice(PacketMsgType.MSG_HISTORY_DATA_QUERY, req, 10000);
                SdkLog.log(TAG + " querySummarySync i:" + i + ",data:" + cd);
                if (cd.isSuccess()) {
                    break;
                } else {
                    SystemClock.sleep(200);
                }
            }
            SdkLog.log(TAG + " querySummary stime:" + StringUtil.DATE_FORMAT.format(new Date(stime * 1000L))
                    + ",etime:" + StringUtil.DATE_FORMAT.format(new Date(etime * 1000L)) + ",cd:" + cd);
            // cd is never null here because the loop runs at least once; only status 0 is treated
            // as usable.
            if (cd.getStatus() == 0) {
                List<Summary> list = new ArrayList<>();
                P300DevicePacket.HistoryQueryRsp rsp = (P300DevicePacket.HistoryQueryRsp) cd.getResult();
                if (rsp == null) {
                    return list;
                }
                P300DevicePacket.HistorySummary[] responseMsg = (P300DevicePacket.HistorySummary[]) rsp.responseMsg;
                // A null summary array is treated as zero summaries, not as a failure.
                int count = responseMsg == null ? 0 : responseMsg.length;
                for (int i = 0; i < count; i++) {
                    Summary sm = new Summary();
                    sm.setStartTime(responseMsg[i].startTime);
                    sm.setRecordCount(responseMsg[i].recordCount);
                    list.add(sm);
                }
                return list;
            }
        }
        return null;
    }

    private CallbackData getHistoryData(int stime, int startIndex, int count) {
        // Material 3 also requests the temperature and humidity fields.
        P300DevicePacket.StructureDesc desc = deviceType.getMaterial() == 3 ?
                new P300DevicePacket.StructureDesc(new P300DevicePacket.StructureDesc.FieldDesc[]{
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_BR, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_HR, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_BR_HR_STATUS, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_STATUS_VALUE, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_ENV_TEMPERATURE, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_ENV_HUMIDITY, (byte) 1)}) :
                new P300DevicePacket.StructureDesc(new P300DevicePacket.StructureDesc.FieldDesc[]{
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_BR, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_HR, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_BR_HR_STATUS, (byte) 1),
                        new P300DevicePacket.StructureDesc.FieldDesc(MonitorType.MONITOR_DESC_STATUS_VALUE, (byte) 1)});
        // The count is cut to 16 bits for the request; for example, 70000 becomes 4464.
        P300DevicePacket.HistoryDataReq req = new P300DevicePacket.HistoryDataReq(stime, startIndex, (short) (count & 0xFFFF), desc);
        return requestDevice(PacketMsgType.MSG_HISTORY_DATA_DOWN, req);
    }

    /**
     * Downloads records from startIndex up to count in as many chunks as the device returns,
     * filling the arrays at each record's position. It returns null if Bluetooth is not ready or a
     * chunk fails six times.
     */
    private Detail queryDetailSync(int stime, int startIndex, int count) {
        if (!checkBluetoothState()) {
            return null;
        }
        // The arrays are sized by count and indexed by absolute record position, so earlier chunks
        // keep their data as later ones arrive.
        int[] hr = new int[count];
        int[] br = new int[count];
        int[] state = new int[count];
        int[] stage = new int[count];
        int[] min = new int[count];
        int[] max = new int[count];
        while (true) {
            CallbackData cd = null;
            P300DevicePacket.HistoryDataRsp rsp = null;
            // Each chunk gets up to six attempts, 500 ms apart; rsp stays null when every attempt
            // fails.
            for (int i = 0; i < 6; i++) {
                cd = getHistoryData(stime, startIndex, count);
                if (cd.isSuccess()) {
                    rsp = (P300DevicePacket.HistoryDataRsp) cd.getResult();
                    break;
                } else {
                    SystemClock.sleep(500);
                }
            }
            if (rsp == null) {
                return null;
            }
            int[] values = null;
            byte type = 0;
            // Reads no more rows than the device actually returned, even if its count field claims
            // more.
            int rspCount = Math.min(rsp.count, rsp.values.length);
            // Stops at the end of the arrays, so a chunk running past count is cut short.
            for (int i = 0; i < rspCount && i + startIndex < count; i++) {
                // Slots before index 0 are skipped; this can only happen if startIndex is
                // negative.
                if (i + startIndex < 0) {
                    continue;
                }
                values = rsp.values[i];
                int fieldCount = Math.min(values.length, rsp.desc.descs.length);
                for (int j = 0; j < fieldCount; j++) {
                    type = rsp.desc.descs[j].type;
                    switch (type) {
                        case MonitorType.MONITOR_DESC_BR: // 呼吸率
                            br[i + startIndex] = values[j];
                            break;
                        case MonitorType.MONITOR_DESC_HR: // 心率
                            hr[i + startIndex] = values[j];
                            break;
                        case MonitorType.MONITOR_DESC_BR_HR_STATUS: // 状态
                            state[i + startIndex] = values[j];
                            break;
                        case MonitorType.MONITOR_DESC_STATUS_VALUE: // 状态值
                            stage[i + startIndex] = values[j];
                            break;
                        case MonitorType.MONITOR_DESC_ENV_TEMPERATURE:
                            // The temperature is stored multiplied by 100.
                            min[i + startIndex] = values[j] * 100;
                            break;
                        case MonitorType.MONITOR_DESC_ENV_HUMIDITY:
                            max[i + startIndex] = values[j];
                            break;
                    }
                }
            }

            // Advances by the count the device reported, so the next request starts just after the
            // last record received.
            startIndex += rsp.count;
            if (startIndex >= count) {
                break;
            }
            SystemClock.sleep(100);
        }
        // Only breath rate, heart rate, status and status value go into the Detail.
        Detail dt = new Detail();
        dt.setBreathRate(br);
        dt.setHeartRate(hr);
        dt.setStatus(state);
        dt.setStatusValue(stage);
        return dt;
    }

    /**
     * 同步历史数据
     *
     * @param startTime 开始时间戳
     * @param endTime   结束时间戳
     * @param sex       性别
     */
    public void downHistory(final int startTime, final int endTime, final int sex) {
        // Reports a failed state check under the sync callback type.
        if (!checkBluetoothState(METHOD_SYNC_DATA)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Every path reports under METHOD_SYNC_DATA. Status 0 with no result means there
                // was nothing to download.
                CallbackData cd = new CallbackData();
                cd.setCallbackType(METHOD_SYNC_DATA);
                // Summaries are used only to find the earliest recorded day; their record counts
                // are not used for the download.
                List<Summary> smList = querySummarySync(startTime, endTime);
                int size = smList == null ? 0 : smList.size();
                SdkLog.log(TAG + " downHistory summ size:" + size + ",before sort summs:" + smList);
                // A null list, from a failed query or Bluetooth not ready, is handled like an
                // empty one and reported as success with no result.
                if (size == 0) {//当前集合为空，不做处理
                    cd.setStatus((short) 0);
                    dataCallback(cd);
                    return;
                }
                // After sorting newest first, the last element holds the earliest start time.
                Collections.sort(smList, comparator);
                SdkLog.log(TAG + " downHistory summ size:" + size + ",after sort summs:" + smList);
                // The earliest summary's start time in milliseconds, the starting point of the
                // download range.
                long validStartTime = smList.get(size - 1).getStartTime() * 1000L;
                long validEndTime = endTime * 1000L;
                // Today's date is taken before the same Calendar is reused for the range ends, so
                // it reflects the current time.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // These times come from whole seconds and carry no milliseconds, so clearing hour,
                // minute and second gives local midnight exactly.
                c.setTimeInMillis(validStartTime);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                validStartTime = c.getTimeInMillis();
                c.setTimeInMillis(validEndTime);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                validEndTime = c.getTimeInMillis();

                // This counts whole days between the two midnights. For example, start midnight on
                // the 3rd and end midnight on the 5th give 172800 s / 86400 = 2. It is rounded, so
                // a daylight saving change between them (a day of 23 or 25 hours) still counts.
                int dayCount = (int) Math.round(((validEndTime / 1000L) - (validStartTime / 1000L)) / (24 * 3600.0));
                // Example: a range starting on the 3rd and ending on the 5th gives 2 days, or 3
                // days if the 5th is not today. Today is never downloaded by this method.
                if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) != month || c.get(Calendar.DAY_OF_MONTH) != day) {
                    //结束日期不是今天时，把结束当天也算上
                    dayCount += 1;
                }
                SdkLog.log(TAG + " downHistory stime:" + StringUtil.DATE_FORMAT.format(new Date((validStartTime / 1000L) * 1000L))
                        + ",etime:" + StringUtil.DATE_FORMAT.format(new Date((validEndTime / 1000L) * 1000L)) + ",count:" + dayCount);
                if (dayCount <= 0) { //等于0也表示不需要同步数据，直接回调
                    cd.setStatus((short) 0);
                    dataCallback(cd);
                    return;
                }
                // The summary count is only an initial capacity; the list gets one entry per day,
                // which can be more or fewer.
                List<HistoryData> list = new ArrayList<HistoryData>(size);
                for (int i = 0; i < dayCount; i++) {
                    // Day i starts i times 86400 s after the first midnight; for example, i = 2 is
                    // 172800 s later.
                    int time = (int) ((validStartTime / 1000L) + (i * 24 * 3600L));
                    Summary sm = new Summary();
                    sm.setStartTime(time);
                    // Every day is treated as 1440 slots, whatever the summaries reported.
                    sm.setRecordCount(24 * 60);
                    int[] hr = new int[24 * 60];
                    int[] br = new int[24 * 60];
                    int[] state = new int[24 * 60];
                    int[] stage = new int[24 * 60];
                    int j = 0;
                    while (true) {
                        // Requests 90 records unless that would pass slot 1440, when 0 is sent
                        // instead. With full chunks, j = 1350 still asks for 90, so exactly 1440
                        // are covered.
                        short len = (j + 90) > (24 * 60) ? (short) 0 : (short) 90;
                        P300DevicePacket.Last24HourDataReq req = new P300DevicePacket.Last24HourDataReq(time, j, len);
                        CallbackData rspData = null;
                        // Each chunk gets up to six attempts, 10 seconds each, with 200 ms between
                        // failures.
                        for (int k = 0; k < 6; k++) {
                            rspData = requestDevice(PacketMsgType.MSG_LAST_24_HOUR_DATA, req, 10000);
                            SdkLog.log(TAG + " downHistory i:" + k + ",time:" + time + ",startIndex:" + j + ",reqCount:" + len + ",data:" + rspData);
                            if (rspData.isSuccess()) {
                                break;
                            } else {
                                SystemClock.sleep(200);
                            }
                        }
                        P300DevicePacket.HistoryDataRsp rsp = (P300DevicePacket.HistoryDataRsp) rspData.getResult();
                        // One failed chunk ends the whole sync with status -3; days already built
                        // are not reported.
                        if (!rspData.isSuccess() || rsp == null) {
                            cd.setStatus((short) -3);
                            dataCallback(cd);
                            return;
                        }
                        int count = rsp.count;
                        int[] values = null;
                        byte type = 0;
                        // The loop is bounded by the reported count, by the rows actually present
                        // and by the end of the day's arrays.
                        for (int k = 0; k < count && k < rsp.values.length && k + j < 24 * 60; k++) {
                            if (k + j < 0) {
                                continue;
                            }
                            values = rsp.values[k];
                            int fieldCount = Math.min(values.length, rsp.desc.descs.length);
                            for (int m = 0; m < fieldCount; m++) {
                                type = rsp.desc.descs[m].type;
                                switch (type) {
                                    case MonitorType.MONITOR_DESC_BR: // 呼吸率
                                        br[k + j] = values[m];
                                        break;
                                    case MonitorType.MONITOR_DESC_HR: // 心率
                                        hr[k + j] = values[m];
                                        break;
                                    case MonitorType.MONITOR_DESC_BR_HR_STATUS: // 状态
                                        state[k + j] = values[m];
                                        break;
                                    case MonitorType.MONITOR_DESC_STATUS_VALUE: // 状态值
                                        stage[k + j] = values[m];
                                        break;
                                }
                            }
                        }
                        // j advances by the count the device returned, not by the count that was
                        // requested. A chunk count of 0 ends the day, leaving the remaining slots
                        // at 0, as in getLast24HourData.
                        j += count;
                        if (j >= 24 * 60 || count == 0) {
                            break;
                        }
                        SystemClock.sleep(200);
                    }
                    Detail dt = new Detail();
                    dt.setHeartRate(hr);
                    dt.setBreathRate(br);
                    dt.setStatus(state);
                    dt.setStatusValue(stage);
                    // Each day is analysed on its own, using its 1440-slot detail and the caller's
                    // sex value.
                    Analysis analysis = AnalysisUtil.analysData(sm, dt, sex);
                    HistoryData historyData = new HistoryData();
                    historyData.setSummary(sm);
                    historyData.setDetail(dt);
                    historyData.setAnalysis(analysis);
                    list.add(historyData);
                }
                cd.setStatus((short) 0);
                // The result list runs oldest day first, following the day loop.
                cd.setResult(list);
                dataCallback(cd);
            }
        });
    }

    /**
     * 获取最近24小时的数据
     *
     * @param endTime 结束时间戳
     * @param sex     性别
     */
    public void getLast24HourData(final int endTime, final int sex) {
        // Reports a failed state check under the sync callback type, the same code used by
        // downHistory.
        if (!checkBluetoothState(METHOD_SYNC_DATA)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int startIndex = 0;
                boolean success;
                CallbackData cd = null;
                // The window is the 86400 seconds before endTime; for example, endTime 90000 gives
                // stime 3600.
                int stime = endTime - 24 * 60 * 60;
                Summary sm = new Summary();
                sm.setStartTime(stime);
                sm.setRecordCount(24 * 60);
                int[] hr = new int[24 * 60];
                int[] br = new int[24 * 60];
                int[] state = new int[24 * 60];
                int[] stage = new int[24 * 60];
                while (true) {
                    // The same chunking as downHistory: 90 records per request, or 0 once 90 more
                    // would pass slot 1440.
                    short len = (startIndex + 90) > (24 * 60) ? (short) 0 : (short) 90;
                    P300DevicePacket.Last24HourDataReq req = new P300DevicePacket.Last24HourDataReq(stime, startIndex, len);
                    // Each chunk gets up to six attempts with a 6 second timeout, 200 ms apart.
                    for (int i = 0; i < 6; i++) {
                        cd = requestDevice(PacketMsgType.MSG_LAST_24_HOUR_DATA, req, 6000);
                        if (cd.isSuccess()) {
                            break;
                        } else {
                            SystemClock.sleep(200);
                        }
                    }
                    // cd is set because the retry loop always runs. Whether the download failed is
                    // decided only by a missing response object.
                    P300DevicePacket.HistoryDataRsp rsp = (P300DevicePacket.HistoryDataRsp) cd.getResult();
                    SdkLog.log(TAG + " getLast24HourData:" + rsp);
                    if (rsp == null) {
                        success = false;
                        break;
                    }
                    int count = rsp.count;
                    int[] values = null;
                    byte type = 0;
                    // The fill stops at the reported count, the rows present or the end of the
                    // arrays, whichever comes first.
                    for (int i = 0; i < count && i < rsp.values.length && i + startIndex < 24 * 60; i++) {
                        if (i + startIndex < 0) {
                            continue;
                        }
                        values = rsp.values[i];
                        int fieldCount = Math.min(values.length, rsp.desc.descs.length);
                        for (int j = 0; j < fieldCount; j++) {
                            type = rsp.desc.descs[j].type;
                            switch (type) {
                                case MonitorType.MONITOR_DESC_BR: // 呼吸率
                                    br[i + startIndex] = values[j];
                                    break;
                                case MonitorType.MONITOR_DESC_HR: // 心率
                                    hr[i + startIndex] = values[j];
                                    break;
                                case MonitorType.MONITOR_DESC_BR_HR_STATUS: // 状态
                                    state[i + startIndex] = values[j];
                                    break;
                                case MonitorType.MONITOR_DESC_STATUS_VALUE: // 状态值
                                    stage[i + startIndex] = values[j];
                                    break;
                            }
                        }
                    }
                    startIndex += count;
                    // Both a full day and an empty chunk count as success; slots not yet filled
                    // stay at 0.
                    if (startIndex >= (24 * 60) || count == 0) {
                        success = true;
                        break;
                    }
                    SystemClock.sleep(200);
                }
                // The callback reuses the last chunk's CallbackData, so its status passes through
                // on success. Failure overwrites that status with -3.
                cd.setCallbackType(METHOD_SYNC_DATA);
                if (success) {
                    Detail dt = new Detail();
                    dt.setHeartRate(hr);
                    dt.setBreathRate(br);
                    dt.setStatus(state);
                    dt.setStatusValue(stage);
                    SdkLog.log(TAG + " getLast24HourData startTime:" + stime + ",endTime:" + endTime
                            + ",sex:" + sex + ",detail:" + dt);
                    Analysis analysis = AnalysisUtil.analysData(sm, dt, sex);
                    HistoryData historyData = new HistoryData();
                    historyData.setSummary(sm);
                    historyData.setDetail(dt);
                    historyData.setAnalysis(analysis);
                    cd.setResult(historyData);
                } else {
                    cd.setStatus((short) -3);
                }
                dataCallback(cd);
            }
        });
    }


    @Override
    public void sendUpdateSummary(final DataPacket.BaseUpdateSummary summary, int timeout) {
        // A failed state check is reported under the upgrade-summary callback type.
        if (!checkBluetoothState(METHOD_UPGRADE_SUMMARY)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the retrying synchronous send on the executor and reduces its outcome to
                // status 0 or -3.
                boolean res = sendUpdateSummarySync(summary, timeout);
                CallbackData cd = new CallbackData();
                cd.setCallbackType(METHOD_UPGRADE_SUMMARY);
                cd.setStatus(res ? (short) 0 : (short) -3);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean sendUpdateSummarySync(DataPacket.BaseUpdateSummary summary, int timeout) {
        if (checkBluetoothState()) {
            // Sends the upgrade summary as a U_UP_SUMMARY update message.
            P300DevicePacket.UpgradeReq req = new P300DevicePacket.UpgradeReq(UpdateMsgType.U_UP_SUMMARY, summary);
            CallbackData cd = null;
            P300DevicePacket.UpgradeRsp rsp = null;
            // Up to six attempts, 500 ms apart. Success needs a successful request and a response
            // count of exactly 1.
            for (int i = 0; i < 6; i++) {
                cd = requestDevice(PacketMsgType.MSG_UPDATE_UP, req, timeout);
                rsp = (P300DevicePacket.UpgradeRsp) cd.getResult();
                // The short-circuit keeps rsp.count from being read unless the request succeeded.
                if (cd.isSuccess() && rsp.count == 1) {
                    return true;
                }
                SystemClock.sleep(500);
            }
        }
        return false;
    }

    @Override
    public void sendUpdateDetail(final DataPacket.UpdateDetail detail, final int timeout) {
        // A failed state check is reported under the upgrade-detail callback type.
        if (!checkBluetoothState(METHOD_UPGRADE_DETAIL)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the retrying synchronous send on the executor and reports status 0 or -3.
                boolean res = sendUpdateDetailSync(detail, timeout);
                CallbackData cd = new CallbackData();
                cd.setCallbackType(METHOD_UPGRADE_DETAIL);
                cd.setStatus(res ? (short) 0 : (short) -3);
                dataCallback(cd);
            }
        });
    }

    @Override
    public boolean sendUpdateDetailSync(DataPacket.UpdateDetail detail, final int timeout) {
        if (checkBluetoothState()) {
            // Sends a detail block as a U_UP_DETAIL update message.
            P300DevicePacket.UpgradeReq req = new P300DevicePacket.UpgradeReq(UpdateMsgType.U_UP_DETAIL, detail);
            CallbackData cd = null;
            P300DevicePacket.UpgradeRsp rsp = null;
            // Up to six attempts, 100 ms apart. Any positive response count counts as success,
            // unlike the summary's exact 1.
            for (int i = 0; i < 6; i++) {
                cd = requestDevice(PacketMsgType.MSG_UPDATE_UP, req, timeout);
                rsp = (P300DevicePacket.UpgradeRsp) cd.getResult();
                SdkLog.log(TAG + " sendUpdateDetail i:" + i + ",data:" + cd);
                if (cd.isSuccess() && rsp.count > 0) {
                    return true;
                }
                SystemClock.sleep(100);
            }
        }
        return false;
    }

    /**
     * No request is sent. Realtime values reach the app only as MSG_REALTIME_DATA_UP pushes
     * handled in handleData.
     */
    @Override
    public void realDataView(int timeout) {
    }

    @Override
    public boolean realDataViewSyn() {
        // Reports true without contacting the device.
        return true;
    }

    @Override
    public void realDataStopView(int timeout) {

    }

    @Override
    public boolean realDataStopViewSyn() {
        // Reports true without contacting the device.
        return true;
    }

    @Override
    public void startSeeRawData(int timeout) {
    }

    @Override
    public void stopSeeRawData(int timeout) {
    }

    public void closeLowPowerWarnning(int timeout) {
        if (!checkBluetoothState(METHOD_WARNNING_LOW_ELECTR_CLOSE)) return;
        // Posts NOTICE_CLEAR_STATUS with data 1, and the reply is reported under the low-power
        // warning close type.
        postNotify(NoticeType.NOTICE_CLEAR_STATUS, (byte) 1, METHOD_WARNNING_LOW_ELECTR_CLOSE, timeout);
    }

    public void setAutoStart(final boolean enable, final int hour, final int minute, final int repeat, int timeout) {
        if (!checkBluetoothState(METHOD_AUTO_START_SET)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Hour, minute and repeat are passed to the packet unchanged; this method does not
                // check their ranges.
                P300DevicePacket.AutoCollectPacket req = new P300DevicePacket.AutoCollectPacket(enable, hour, minute, repeat);
                CallbackData cd = requestDevice(PacketMsgType.MSG_SET_AUTO_COLLECT, req, timeout);
                cd.setCallbackType(METHOD_AUTO_START_SET);
                dataCallback(cd);
            }
        });
    }

    public void getAutoStartConfig(int timeout) {
        if (!checkBluetoothState(METHOD_AUTO_START_GET)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The response is reported as it is, with the parsed content left as the result.
                CallbackData cd = requestDevice(PacketMsgType.MSG_GET_AUTO_COLLECT, timeout);
                cd.setCallbackType(METHOD_AUTO_START_GET);
                dataCallback(cd);
            }
        });
    }

    public void setAlarm(final boolean enable, final int hour, final int minute, final int duration, int timeout) {
        if (!checkBluetoothState(METHOD_ALARM_SET)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Enable, hour, minute and duration are passed to the packet unchanged.
                P300DevicePacket.Alarm alarm = new P300DevicePacket.Alarm(enable, hour, minute, duration);
                CallbackData cd = requestDevice(PacketMsgType.MSG_SET_ALARM, alarm, timeout);
                cd.setCallbackType(METHOD_ALARM_SET);
                dataCallback(cd);
            }
        });
    }

    public void getAlarm(int timeout) {
        if (!checkBluetoothState(METHOD_ALARM_GET)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(PacketMsgType.MSG_GET_ALARM, timeout);
                cd.setCallbackType(METHOD_ALARM_GET);
                // The result is cast without checking status. A null result leaves the
                // CallbackData as it came, with no AlarmConfig.
                P300DevicePacket.Alarm alarm = (P300DevicePacket.Alarm) cd.getResult();
                if (alarm != null) {
                    AlarmConfig data = new AlarmConfig();
                    // Enabled only when the device sends exactly 1.
                    data.setEnable(alarm.enable == 1);
                    data.setHour(alarm.hour);
                    data.setMinute(alarm.minute);
                    data.setDuration(alarm.duration);
                    cd.setResult(data);
                }
                dataCallback(cd);
            }
        });
    }

    public void setBirthday(final int year, final int month, final int day, int timeout) {
        if (!checkBluetoothState(IDeviceManager.METHOD_BIRTHDAY_SET)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Year, month and day go into the packet without any calendar check.
                P300DevicePacket.BirthdayPacket req = new P300DevicePacket.BirthdayPacket(year, month, day);
                CallbackData cd = requestDevice(PacketMsgType.MSG_SET_BIRTHDAY, req, timeout);
                cd.setCallbackType(METHOD_BIRTHDAY_SET);
                dataCallback(cd);
            }
        });
    }

    public void getBirthday(int timeout) {
        if (!checkBluetoothState(IDeviceManager.METHOD_BIRTHDAY_GET)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(PacketMsgType.MSG_GET_BIRTHDAY, timeout);
                cd.setCallbackType(METHOD_BIRTHDAY_GET);
                // A Birthday bean replaces the packet only on success; failures are reported with
                // whatever result the request left.
                if (cd.isSuccess()) {
                    P300DevicePacket.BirthdayPacket packet = (P300DevicePacket.BirthdayPacket) cd.getResult();
                    Birthday birthday = new Birthday();
                    birthday.setYear(packet.year);
                    birthday.setMonth(packet.month);
                    birthday.setDay(packet.day);
                    cd.setResult(birthday);
                }
                dataCallback(cd);
            }
        });
    }

    @Override
    public void collectStatusGet(int timeout) {
        if (!checkBluetoothState(METHOD_COLLECT_STATUS)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(PacketMsgType.MSG_DEVICE_GET_SAMPLING, timeout);
                if (cd.isSuccess()) {
                    P300DevicePacket.CollectStatusRsp rsp = (P300DevicePacket.CollectStatusRsp) cd.getResult();
                    // Reports the raw status byte. The push path in handleData instead maps it to
                    // 1 for 0x01 and 0 for anything else.
                    cd.setResult(rsp.status);
                }
                cd.setCallbackType(METHOD_COLLECT_STATUS);
                dataCallback(cd);
            }
        });
    }

    @Override
    public void electrGet(int timeout) {
        if (!checkBluetoothState(METHOD_ELECTR_GET)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(PacketMsgType.MSG_DEVICE_GET_POWER_STATUS, timeout);
                cd.setCallbackType(METHOD_ELECTR_GET);
                if (cd.isSuccess()) {
                    P300DevicePacket.DevicePowerRsp powerRsp = (P300DevicePacket.DevicePowerRsp) cd.getResult();
                    BatteryBean bb = new BatteryBean();
                    // Charging state and percentage are both copied here, while a power push
                    // reports only the percentage.
                    bb.setChargingState(powerRsp.chargeStatus);
                    bb.setQuantity(powerRsp.batteryPer);
                    cd.setResult(bb);
                }
                dataCallback(cd);
            }
        });
    }


    private P300DevicePacket.ProductInfoRsp getProductInfo() {
        // An empty ProductInfoRsp is sent as the body. The method returns null on any failed
        // request; login and getDeviceInfo both use it.
        CallbackData cd = requestDevice(PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO, new P300DevicePacket.ProductInfoRsp());
        P300DevicePacket.ProductInfoRsp productInfo = null;
        if (cd.isSuccess()) {
            productInfo = (P300DevicePacket.ProductInfoRsp) cd.getResult();
        }
        return productInfo;
    }

    @Override
    public void getDeviceVersion(int timeout) {
        if (!checkBluetoothState(METHOD_DEVICE_VERSION_GET)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = requestDevice(PacketMsgType.MSG_DEVICE_VERSION, timeout);
                cd.setCallbackType(METHOD_DEVICE_VERSION_GET);
                if (cd.isSuccess()) {
                    P300DevicePacket.DeviceVersionRsp rsp = (P300DevicePacket.DeviceVersionRsp) cd.getResult();
                    cd.setResult(rsp.version);
                }
                dataCallback(cd);
            }
        });
    }

    @Override
    public void getDeviceInfo(int timeout) {
        if (!checkBluetoothState(METHOD_DEVICE_INFO_GET)) {
            return;
        }

        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd;
                P300DevicePacket.ProductInfoRsp productInfo = getProductInfo();

                cd = new CallbackData();
                cd.setCallbackType(METHOD_DEVICE_INFO_GET);
                // A missing product info reports -2, not the -3 used by login.
                cd.setStatus(productInfo != null ? (short) 0 : (short) -2);
                if (cd.isSuccess()) {
                    DeviceInfo di = new DeviceInfo();
                    di.setDeviceId(productInfo.deviceId);
                    // The version is built as main "." and a two-digit minor; for example, 3 and 5
                    // give "3.05". Login reports productInfo.version instead.
                    di.setHardwareVersion(productInfo.softwareMainVer + "." + String.format("%02d", productInfo.softwareMinorVer));
                    cd.setResult(di);
                }
                dataCallback(cd);
            }
        });
    }

    public void restoreFactorySettings(int timeout) {
        if (!checkBluetoothState(METHOD_RESTORE_FACTORY_SETTING)) return;
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // No confirmation step is taken; one request is sent with the caller's timeout,
                // and its status is reported.
                CallbackData cd = requestDevice(PacketMsgType.MSG_RESTORE_FACTORY_SETTING, timeout);
                cd.setCallbackType(METHOD_RESTORE_FACTORY_SETTING);
                dataCallback(cd);
            }
        });
    }

    @Override
    public BleManager getMaster() {
        return this;
    }

}
