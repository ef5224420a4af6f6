/*
 * A singleton facade over P300DeviceManager that keeps one pending result callback per short
 * command code. Most requests are dropped while their code is still pending. Results come back
 * through the IBaseCallback registered in the constructor and are routed by code; one-shot results
 * remove their entry as they are delivered. Login connects first and sends the login command only
 * when the connection reports CONNECTED, using the values stored by login(). Real-time data needs
 * no connection: it disconnects and keeps scanning for advertisements named deviceName. Firmware
 * upgrade streams the image from a worker thread.
 */
package com.pelrerex.sdk.p300_2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.medica.xiangshui.jni.AlgorithmUtils;
import com.pelrerex.sdk.interfs.IBaseCallback;
import com.pelrerex.sdk.interfs.IBleScanCallback;
import com.pelrerex.sdk.interfs.IConnectionStateCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.interfs.IMonitorManager;
import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DeviceType;
import com.pelrerex.sdk.manager.ble.DataPacket;
import com.pelrerex.sdk.p300_2.domain.AlarmConfig;
import com.pelrerex.sdk.p300_2.domain.BatteryBean;
import com.pelrerex.sdk.p300_2.domain.Birthday;
import com.pelrerex.sdk.p300_2.domain.DeviceInfo;
import com.pelrerex.sdk.p300_2.domain.HistoryData;
import com.pelrerex.sdk.p300_2.domain.RealTimeData;
import com.pelrerex.sdk.p300_2.util.BleDeviceNameUtil;
import com.pelrerex.sdk.util.SdkLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P300Helper {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static P300Helper instance;
	private P300DeviceManager deviceMgr;
	/**
	 * getClass() is used, so a subclass logs under its own name.
	 */
	protected final String TAG = getClass().getSimpleName();
	
	//用于存放一些命令交互的回调
	private Map<Short, IResultCallback> callbacks = Collections.synchronizedMap(new HashMap<Short, IResultCallback>());
	/**
	 * Not synchronized, so add, remove and the loop in onStateChanged are expected to run on the
	 * same thread.
	 */
	private final ArrayList<IConnectionStateCallback> connectionStateCallbacks = new ArrayList<IConnectionStateCallback>();
	/**
	 * deviceName, userId, timestamp, timezone and dstOffset are saved by login() and used later,
	 * when CONNECTED arrives. deviceName also filters real-time advertisements and gives the
	 * upgrade version bytes.
	 */
	private String deviceName;
	private int userId;
	private int timestamp;
	private int timezone;
	private int dstOffset;
	/**
	 * Stored by setBirthday and passed to both history requests; stays 0 if setBirthday was never
	 * called.
	 */
	private int sex;
	/**
	 * While true, every finished scan starts another, and a CONNECTED event stops real-time mode.
	 */
	private boolean isRealtimeDataOpen;
	//扫描时间
	private int scanTime = 3000;
	//每次扫描到数据后是否立即进行下一次扫描
	private boolean immediatelyNextScan = false;
	
	/**
	 * Field initializers run before this body, so the callback registered here is already built.
	 */
	protected P300Helper(Context context) {
		deviceMgr = P300DeviceManager.getInstance(context);
		deviceMgr.registCallBack(callback);
	}
	
	/**
	 * The context is used only when the instance is first created; later arguments are ignored.
	 */
	public synchronized static P300Helper getInstance(Context context) {
		if (instance == null) {
			instance = new P300Helper(context);
		}
		return instance;
	}
	
	public String getSDKVersion() {
		return "1.0";
	}
	
	/**
	 * 添加连接状态监听
	 * @param callback
	 */
	public void addConnectionStateCallback(IConnectionStateCallback callback) {
	    // Null and duplicate listeners are rejected, so each listener gets each state change once.
	    if(callback != null && !connectionStateCallbacks.contains(callback))
	        connectionStateCallbacks.add(callback);
	}
	
	/**
     * 取消连接状态监听
     * @param callback
     */
	public void removeConnectionStateCallback(IConnectionStateCallback callback) {
	    connectionStateCallbacks.remove(callback);
	}
	
	/**
	 * 是否已连接
	 * @return
	 */
	public boolean isConnected() {
		return deviceMgr.isConnected();
	}
	
	/**
	 * 连接蓝牙并登录
	 * @param deviceName 设备名称
	 * @param bleAddress
	 * @param userId
	 * @param timestamp 时间戳
	 * @param timezone 时区偏移
	 * @param dstOffset 夏令时偏移，非夏令时时间传0
	 * @param timeout
	 * @param callback
	 */
	public void login(String deviceName, String bleAddress, int userId, int timestamp, int timezone, int dstOffset,
			int timeout, IResultCallback<DeviceInfo> callback) {
		// Failing here reports -4 straight to the caller without storing the callback, so the next
		// login attempt is not blocked.
		if(!deviceMgr.isBluetoothOpen()) {
			if(callback != null) {
				CallbackData<DeviceInfo> data = new CallbackData<DeviceInfo>();
				data.setCallbackType(IDeviceManager.METHOD_LOGIN);
				//蓝牙未开启
				data.setStatus((short) -4);
				callback.onResultCallback(data);
			}
			return;
		}
		
		// If a login is still pending, this call returns silently and its callback is never
		// invoked.
		if (!callbacks.containsKey(IDeviceManager.METHOD_LOGIN)) {
			callbacks.put(IDeviceManager.METHOD_LOGIN, callback);
		} else {
			return;
		}
		
		this.deviceName = deviceName;
		this.userId = userId;
		this.timestamp = timestamp;
		this.timezone = timezone;
		this.dstOffset = dstOffset;
		
		// Makes the CONNECTED event send deviceMgr.login instead of reporting a METHOD_CONNECT
		// result.
		setAutoLogin(true);
		deviceMgr.connectDevice(bleAddress, DeviceType.DEVICE_TYPE_BINATONE, timeout);
	}
	
	/**
	 * 恢复硬件出厂设置
	 * @param timeout
	 * @param callback
	 */
	public void restoreFactorySettings(int timeout, IResultCallback<Void> callback) {
		// Same pattern as the other requests: register under the command code, then send. The
		// entry is removed when resultCallback delivers the matching result, and until then repeat
		// calls are ignored.
		if (!callbacks.containsKey(IDeviceManager.METHOD_RESTORE_FACTORY_SETTING)) {
			callbacks.put(IDeviceManager.METHOD_RESTORE_FACTORY_SETTING, callback);
		} else {
			return;
		}
		
		deviceMgr.restoreFactorySettings(timeout);
	}
	
	/**
	 * 获取设备信息
	 * @param timeout
	 * @param callback
	 */
	public void getDeviceInfo(int timeout, IResultCallback<DeviceInfo> callback) {
		if (!callbacks.containsKey(IDeviceManager.METHOD_DEVICE_INFO_GET)) {
			callbacks.put(IDeviceManager.METHOD_DEVICE_INFO_GET, callback);
		} else {
			return;
		}
		
		deviceMgr.getDeviceInfo(timeout);
	}
	
	/**
	 * 获取电池电量
	 * @param timeout
	 * @param callback
	 */
	public void getBattery(int timeout, IResultCallback<BatteryBean> callback) {
		if (!callbacks.containsKey(IMonitorManager.METHOD_ELECTR_GET)) {
			callbacks.put(IMonitorManager.METHOD_ELECTR_GET, callback);
		} else {
			return;
		}
		
		deviceMgr.electrGet(timeout);
	}

	/**
	 * 获取设备版本
	 * @param timeout
	 * @param callback
	 */
	public void getDeviceVersion(int timeout, IResultCallback<String> callback) {
		if (!callbacks.containsKey(IDeviceManager.METHOD_DEVICE_VERSION_GET)) {
			callbacks.put(IDeviceManager.METHOD_DEVICE_VERSION_GET, callback);
		} else {
			return;
		}
		
		deviceMgr.getDeviceVersion(timeout);
	}
	
	/**
	 * 设置闹钟
	 * @param enable
	 * @param hour
	 * @param minute
	 * @param duration
	 * @param repeat
	 * @param callback
	 */
	public void setAlarm(boolean enable, int hour, int minute, int duration, int repeat,
	        IResultCallback<Void> callback) {
		if (!callbacks.containsKey(IMonitorManager.METHOD_ALARM_SET)) {
			callbacks.put(IMonitorManager.METHOD_ALARM_SET, callback);
		} else {
			return;
		}
		
		deviceMgr.setAlarm(enable, hour, minute, duration, 3000);
	}
	
	/**
	 * 获取闹钟
	 * @param timeout
	 * @param callback
	 */
	public void getAlarm(int timeout, IResultCallback<AlarmConfig> callback) {
		if (!callbacks.containsKey(IMonitorManager.METHOD_ALARM_GET)) {
			callbacks.put(IMonitorManager.METHOD_ALARM_GET, callback);
		} else {
			return;
		}
		deviceMgr.getAlarm(timeout);
	}
	
	/**
	 * 同步用户信息
	 * @param birthYear
	 * @param birthMonth
	 * @param birthDay
	 * @param sex
	 */
	public void setBirthday(int birthYear, int birthMonth, int birthDay, int sex, IResultCallback<Void> callback) {
		if (!callbacks.containsKey(IDeviceManager.METHOD_BIRTHDAY_SET)) {
			callbacks.put(IDeviceManager.METHOD_BIRTHDAY_SET, callback);
		} else {
			return;
		}
		// The sex value is not sent to the device here; it is kept for historyDownload and
		// getLast24HourData.
		this.sex = sex;
		deviceMgr.setBirthday(birthYear, birthMonth, birthDay, 3000);
	}
	
	/**
	 * 获取用户信息
	 * @param timeout
	 * @param callback
	 */
	public void getBirthday(int timeout, IResultCallback<Birthday> callback) {
		if (!callbacks.containsKey(IDeviceManager.METHOD_BIRTHDAY_GET)) {
			callbacks.put(IDeviceManager.METHOD_BIRTHDAY_GET, callback);
		} else {
			return;
		}
		deviceMgr.getBirthday(timeout);
	}

	/**
	 * 开启实时数据传输
	 * @param scanTime 扫描时间（毫秒），为100的正整数倍时作为后续扫描时间
	 * @param immediatelyNextScan 每次扫描到数据后是否立即进行下一次扫描
	 * @param callback
	 */
	public void startRealTimeData(int scanTime, boolean immediatelyNextScan, IResultCallback<RealTimeData> callback) {
		// Stored unconditionally, replacing any earlier real-time callback, so both the failure
		// below and later scan results reach this callback.
		callbacks.put(IMonitorManager.METHOD_REALTIME_DATA_OPEN, callback);
		if(!deviceMgr.isBluetoothOpen()) {
			// resultCallback removes the entry it just stored, so the -4 is the only message this
			// callback gets.
			resultCallback(IMonitorManager.METHOD_REALTIME_DATA_OPEN, (short) -4, null);
			return;
		}
		
		//使用实时数据同步要与主机断开连接
		if(isConnected())
			deviceMgr.disconnect(false);
		
		// Set before scanning so onStopScan keeps restarting. The scanTime field only takes a
		// positive multiple of 100. For example, 2500 is kept, while 2550 or 0 leaves the earlier
		// value (3000 at first) for later scans.
		isRealtimeDataOpen = true;
		
		if(scanTime > 0 && (scanTime % 100 == 0))
		    this.scanTime = scanTime;
		this.immediatelyNextScan = immediatelyNextScan;
		boolean success = deviceMgr.getBleHelper().scanBleDevice(scanTime, scanCallback);
		if(callback != null) {
            CallbackData<RealTimeData> data = new CallbackData<RealTimeData>();
            data.setCallbackType(IMonitorManager.METHOD_REALTIME_DATA_OPEN);
            // Status 0 if the scan started, -3 if not. The entry is left in the map either way, so
            // matching advertisements are still delivered to the same callback.
            data.setStatus(!success ? (short) -3 : (short) 0);
            callback.onResultCallback(data);
        }
	}
	
	/**
	 * Together with onStopScan this forms a loop: each finished scan window starts another until
	 * stopRealTimeData clears isRealtimeDataOpen.
	 */
	private IBleScanCallback scanCallback = new IBleScanCallback() {
        
        @Override
        public void onStopScan() {
            //实时数据开启期间，一次扫描结束后继续扫描
            if(isRealtimeDataOpen) {
                // Restarts use the scanTime field, not the value passed to startRealTimeData.
                deviceMgr.getBleHelper().scanBleDevice(scanTime, scanCallback);
            }
        }
        
        @Override
        public void onStartScan() {
            
        }
        
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String dName = BleDeviceNameUtil.getBleDeviceName(255, scanRecord);
            // Only advertisements whose extracted name equals the stored deviceName are parsed. An
            // empty name, or a deviceName still null, never matches.
            if(!TextUtils.isEmpty(dName) && dName.equals(deviceName)) {
                int idx = BleDeviceNameUtil.getDataIndex(255, scanRecord);
                SdkLog.log(TAG + " onLeScan dName:" + dName + ",idx:" + idx + ",data:" + Arrays.toString(scanRecord));
                RealTimeData data = RealTimeData.parseData(idx, scanRecord);
                // The open callback is read, not removed, so it receives every matching
                // advertisement, tagged METHOD_REALTIME_DATA.
                IResultCallback cb = callbacks.get(IMonitorManager.METHOD_REALTIME_DATA_OPEN);
                if(cb != null) {
                    CallbackData<RealTimeData> cd = new CallbackData<RealTimeData>();
                    cd.setCallbackType(IMonitorManager.METHOD_REALTIME_DATA);
                    cd.setStatus((short) 0);
                    cd.setResult(data);
                    cb.onResultCallback(cd);
                }
                
                if(immediatelyNextScan) {
                    // Ends the current scan right after a match; while real-time mode is on,
                    // onStopScan starts the next one.
                    deviceMgr.getBleHelper().stopScan();
                }
            }
        }
    };
	
	/**
	 * 停止实时数据传输
	 * @param callback
	 */
	public void stopRealTimeData(IResultCallback<RealTimeData> callback) {
		// Cleared before stopScan so that onStopScan does not start a new scan.
		isRealtimeDataOpen = false;
		deviceMgr.getBleHelper().stopScan(false);
		// Removing the open callback keeps late scan results from being delivered.
		callbacks.remove(IMonitorManager.METHOD_REALTIME_DATA_OPEN);
		
		callbacks.put(IMonitorManager.METHOD_REALTIME_DATA_CLOSE, callback);
		// No device exchange is needed, so the close callback is answered at once with status 0
		// and removed.
		resultCallback(IMonitorManager.METHOD_REALTIME_DATA_CLOSE, (short) 0, null);
		
	}
	
	/**
	 * 设备升级
	 * @param codeCrc  新版本升级参数codeCrc
	 * @param dataCrc 新版本升级参数dataCrc
	 * @param file 设备升级文件
	 * @param callback  返回升级进度0～100
	 */
    public void upgradeDevice(long codeCrc, long dataCrc, File file, IResultCallback<Integer> callback) {
        // An upgrade already in progress makes this call a no-op.
        if(callbacks.containsKey(IDeviceManager.METHOD_UPGRADE)) {
            return;
        }

        try {
            if(file != null && file.exists()) {
                // The stream overload does its own pending check and registers the callback.
                upgradeDevice(codeCrc, dataCrc, new FileInputStream(file), callback);
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        // A null or missing file, or one that fails to open, ends in status -3 after a short
        // register-and-remove.
        callbacks.put(IDeviceManager.METHOD_UPGRADE, callback);
        resultCallback(IDeviceManager.METHOD_UPGRADE, (short) -3, null);
    }
	
	/**
	 * 设备升级 
	 * @param codeCrc  新版本升级参数codeCrc
	 * @param dataCrc   新版本升级参数dataCrc
	 * @param stream 设备升级文件输入流
	 * @param callback 返回升级进度0～100
	 */
	public void upgradeDevice(final long codeCrc, final long dataCrc, 
	        final InputStream stream, IResultCallback callback) { 
	    if(callbacks.containsKey(IDeviceManager.METHOD_UPGRADE)) {
	        return;
	    }
	    
	    callbacks.put(IDeviceManager.METHOD_UPGRADE, callback);
	    if(stream == null) {
	        resultCallback(IDeviceManager.METHOD_UPGRADE, (short) -3, null);
	        return;
	    }
	    
	    // The stream is closed when the state check fails; it is not used after this.
	    if(!deviceMgr.checkBluetoothState(IDeviceManager.METHOD_UPGRADE)) {
	        closeStream(stream);
            return;
        }
	    
	    int _len = 0;
	    try {
            // available() is taken as the image size. If it throws, the size stays 0 and the
            // upgrade fails below with -3.
            _len = stream.available();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
	    
	    final int len = _len;
	    SdkLog.log(TAG + " upgradeDevice len:" + len + ",deviceName:" + deviceName);
	    if(len <= 0) {
            resultCallback(IDeviceManager.METHOD_UPGRADE, (short) -3, null);
            closeStream(stream);
            return;
        }
		
	    // The version bytes come from the first two characters of deviceName, so login must have
	    // stored a name at least two characters long. The CRCs keep only their low 32 bits, so
	    // 0xFFFFFFFFL becomes the int -1.
	    final P300DevicePacket.UpdateSummary summary = new P300DevicePacket.UpdateSummary(new P300DevicePacket.Version((byte)deviceName.charAt(0), (byte)deviceName.charAt(1)), new P300DevicePacket.Version((byte) 0, (byte) 0), len, (int)(codeCrc&0xffffffffL), (int)(dataCrc&0xffffffffL));
	    
	    // The synchronous sends below block, so they run off the caller's thread; progress and
	    // failure callbacks arrive on this worker thread.
	    new Thread() {
	        public void run() {
	            // No chunk is sent unless the device accepts the summary within 3000 ms.
	            boolean res = deviceMgr.sendUpdateSummarySync(summary, 3000);
                SdkLog.log(TAG + " upgradeDevice res:" + res);
                if(res) {
                    int remain = summary.length;
                    int pos = 0;
                    int total = summary.length;
                    int pro = -1;
                    try {
                        byte[] buf = null;
                        DataInputStream in = new DataInputStream(stream);
                        //分包发送，每包最多512字节，最后一包等待时间更长
                        while(remain > 0) {
                            // The image is split into chunks of at most 512 bytes. A 1200-byte
                            // image goes out as 512, 512 and 176 bytes. Only the last chunk waits
                            // up to 10000 ms; the others wait 5000 ms. Each chunk is read in
                            // full, however few bytes one read gives.
                            buf = new byte[remain > 512 ? 512 : remain];
                            in.readFully(buf);
                            // pos is the chunk's byte offset in the image; the length is cut to 16
                            // bits, which is enough for chunks of at most 512 bytes.
                            DataPacket.UpdateDetail detail = new DataPacket.UpdateDetail(pos, (short)(buf.length&0xffff), buf);
                            if((remain > 512 && deviceMgr.sendUpdateDetailSync(detail, 5000)) 
                                    || (remain <= 512 && deviceMgr.sendUpdateDetailSync(detail, 10000))) {
                                // Offset and remainder move forward only after the device
                                // acknowledges the chunk.
                                pos += buf.length;
                                remain -= buf.length;
                                
                                // Progress is the share of bytes sent, truncated. For a 1200-byte
                                // image: 512/1200 gives 42, 1024/1200 gives 85, and 1200/1200
                                // gives 100. A callback fires only when the value rises.
                                int percent = (int)(((total - remain)*1.0f/total)*100);
                                if(percent > pro) {
                                    pro = percent;
                                    IResultCallback cb = callbacks.get(IDeviceManager.METHOD_UPGRADE);
                                    if(cb != null) {
                                        CallbackData<Integer> cd = new CallbackData<Integer>();
                                        cd.setStatus((short) 0);
                                        cd.setResult(percent);
                                        cb.onResultCallback(cd);
                                    }
                                }
                                // Removing the entry at 100 lets a new upgrade start and keeps the
                                // failure report below from reaching a finished upgrade.
                                if(pro == 100) {
                                    callbacks.remove(IDeviceManager.METHOD_UPGRADE);
                                }
                            } else {
                                // A chunk that is not acknowledged ends the loop with bytes still
                                // remaining, which is reported below as -3.
                                break;
                            }
                        }
                        stream.close();
                        SdkLog.log(TAG + " upgradeDevice remain:" + remain);
                        if(remain > 0) {
                            resultCallback(IDeviceManager.METHOD_UPGRADE, (short) -3, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SdkLog.log(TAG + " upgradeDevice exception:" + e.getMessage());
                        resultCallback(IDeviceManager.METHOD_UPGRADE, (short) -3, null);
                        closeStream(stream);
                    } 
                } else {
                    // The device did not accept the summary, so nothing was sent.
                    resultCallback(IDeviceManager.METHOD_UPGRADE, (short) -3, null);
                    closeStream(stream);
                }	   
            }
	    }.start();
	}
	
	/**
	 * 历史数据同步
	 * @param year
	 * @param month
	 * @param day
	 * @param callback
	 */
	public void historyDownload(int year, int month, int day, IResultCallback<List<HistoryData>> callback) {
		if (!callbacks.containsKey(IMonitorManager.METHOD_SYNC_DATA)) {
			callbacks.put(IMonitorManager.METHOD_SYNC_DATA, callback);
		} else {
			return;
		}
		// GregorianCalendar months start at 0, so month 3 becomes index 2. The start is local
		// midnight of that day and the end is now, both in epoch seconds.
		deviceMgr.downHistory((int) (new GregorianCalendar(year, month - 1, day).getTimeInMillis() / 1000),
				(int) (System.currentTimeMillis() / 1000), sex);
	}

	/**
	 * Last 24Hour同步
	 * @param timeout
	 * @param time_period 时间段
	 * @param callback
	 */
	public void getLast24HourData(int timeout, int time_period, IResultCallback<HistoryData> callback) {
		// Shares the METHOD_SYNC_DATA key with historyDownload, so only one of the two syncs can
		// be pending at a time.
		if (!callbacks.containsKey(IMonitorManager.METHOD_SYNC_DATA)) {
			callbacks.put(IMonitorManager.METHOD_SYNC_DATA, callback);
		} else {
			return;
		}
		deviceMgr.getLast24HourData((int) (System.currentTimeMillis() / 1000), sex);
	}
	
	/**
	 * 断开连接
	 */
	public void disconnect() {
		deviceMgr.disconnect();
	}
	
	/**
	 * 释放资源
	 */
	public void release() {
		deviceMgr.release();
	}
	
	private boolean autoLogin = false;
	
	private boolean isAutoLogin() {
		return autoLogin;
	}
	
	private void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
	
	/**
	 * Guards against a second login command when CONNECTED is reported again before the first
	 * login result arrives. Reset by the login result or by a disconnect.
	 */
	private boolean loginComplete = true;
	
	/**
	 * Receives every state change and result from the device manager and forwards it to the
	 * listener or pending callback that owns it.
	 */
	private IBaseCallback callback = new IBaseCallback() {

		@Override
		public void onStateChanged(IDeviceManager manager, CONNECTION_STATE connState) {
		    // External listeners hear the state change before the pending callbacks are resolved.
		    for (IConnectionStateCallback connectionStateCallback : connectionStateCallbacks)
                if (connectionStateCallback != null)
                    connectionStateCallback.onStateChanged(manager, connState);
			
			// With auto-login, a disconnect fails a pending login with -1. Without it, a pending
			// connect request gets -3.
			if (connState == CONNECTION_STATE.DISCONNECT) {
				//连接断开，如果需要自动登录，先回调给界面，意味着登录失败逻辑
				if(isAutoLogin()) {
					loginComplete = true;
				    if (callbacks.containsKey(IDeviceManager.METHOD_LOGIN)) {
                        resultCallback(IDeviceManager.METHOD_LOGIN, (short) -1, null);
                    }
				} else {
					resultCallback(IDeviceManager.METHOD_CONNECT, (short) -3, null);
				}
			} else if (connState == CONNECTION_STATE.CONNECTED) {
			    //连接成功后，如果实时数据是打开的，先把实时数据连接通道关闭
			    if(isRealtimeDataOpen) {
                    IResultCallback callback = callbacks.get(IMonitorManager.METHOD_REALTIME_DATA_OPEN);
                    // The real-time callback is passed on so that it receives the close status 0.
                    stopRealTimeData(callback);
                }
			    
				//如果是登录的连接，进行登录
				if(isAutoLogin()) {
					if(loginComplete) {
						loginComplete = false;
						// Timezone and daylight offset are sent as one summed value.
						deviceMgr.login(deviceName, userId, timestamp, timezone + dstOffset);
					}
				} else {
					resultCallback(IDeviceManager.METHOD_CONNECT, (short) 0, null);
				}
			}
		}
		
		@Override
		public void onResultCallback(CallbackData cd) {
			// Clearing loginComplete first lets a later reconnect send a new login.
			if (cd.getCallbackType() == IDeviceManager.METHOD_LOGIN) {
				loginComplete = true;
				resultCallback(cd);
			} else if(cd.getCallbackType() == IMonitorManager.METHOD_REALTIME_DATA_OPEN
			        || cd.getCallbackType() == IMonitorManager.METHOD_REALTIME_DATA 
			        || cd.getCallbackType() == IMonitorManager.METHOD_SLEEP_STATUS) {
				// Streaming results are forwarded without removing the open callback, so it keeps
				// receiving data.
				IResultCallback callback = callbacks.get(IMonitorManager.METHOD_REALTIME_DATA_OPEN);
				if(callback != null) {
					callback.onResultCallback(cd);
				}
			} else if(cd.getCallbackType() == IMonitorManager.METHOD_REALTIME_DATA_CLOSE) {
			    // A device-side close also drops the open callback before the close result is
			    // delivered.
			    callbacks.remove(IMonitorManager.METHOD_REALTIME_DATA_OPEN);
				resultCallback(cd);
			}else if(cd.getCallbackType() == IMonitorManager.METHOD_RAW_DATA 
					|| cd.getCallbackType() == IMonitorManager.METHOD_RAW_DATA_OPEN) {
				// Raw data and its open acknowledgement go to the same persistent callback, as
				// with real-time data.
				IResultCallback callback = callbacks.get(IMonitorManager.METHOD_RAW_DATA_OPEN);
				if(callback != null) {
					callback.onResultCallback(cd);
				}
			} else if(cd.getCallbackType() == IMonitorManager.METHOD_RAW_DATA_CLOSE) {
			    // The algorithm state is reset and filtering ended before the raw-data callback is
			    // dropped.
			    deviceMgr.setAlgorithmInit(false);
                AlgorithmUtils.filterEnd();
                callbacks.remove(IMonitorManager.METHOD_RAW_DATA_OPEN);
				resultCallback(cd);
			} else {
				// Every other result is one-shot: delivered once to its pending callback and
				// removed.
				resultCallback(cd);
			}
		}
		
	};
	
	/**
	 * Errors on close are only printed, so cleanup never throws.
	 */
	private static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removal and delivery happen together under the lock, so each pending callback gets at most
	 * one result. Codes with nothing pending are dropped.
	 */
	private synchronized void resultCallback(short callbackType, short status, Object obj) {
		IResultCallback callback = callbacks.remove(Short.valueOf(callbackType));
		if (callback != null) {
			CallbackData cd = new CallbackData();
			cd.setCallbackType(callbackType);
			cd.setStatus(status);
			cd.setResult(obj);
			
			callback.onResultCallback(cd);
		}
	}
	
	/**
	 * Same as above, but forwards the manager's own CallbackData unchanged.
	 */
	private synchronized void resultCallback(CallbackData cb) {
		IResultCallback callback = callbacks.remove(Short.valueOf(cb.getCallbackType()));
		if (callback != null) {
			callback.onResultCallback(cb);
		}
	}
}
