/*
 * Holds process-wide state for the app: the application context captured in onCreate, mutable
 * static settings such as device serials and names, user and date defaults, and the temperature
 * service UUIDs. onCreate also hands the context to the Bluetooth library and records the
 * daylight-saving offset, and the other lifecycle overrides only log before calling super.
 */
package cn.pelleto.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothContext;

import java.util.Calendar;

public class App extends Application {
    private final String TAG = App.class.getSimpleName();

    /**
     * Set only in onCreate, so getAppContext returns null if it is called before the Application
     * is created.
     */
    private static Context      mContext;

    public static int           mUserId   = 3;

    //实时温度计序列号
    public static String       mBLTSN     = "153700480";


    public static String        growDeviceName  = "SENSSUN Growth";
    public static String        mTempDeviceName = "TI-A1EEC5";
    public static String        sleepDeviceName = "P3-0018800095";

    //时间偏移（秒）
    public static int           mDstOffset = 0;
    public static int           babyId = -1;
    public static int           userId = -1;

    public static int           sex = 1;
    public static int           year = 2018;
    public static int           month = 12;
    public static int           day = 28;

    public static int           timeInterval = 3;
    public static int           endTime = 0;


    public static final String  TEMPERATURE_NOTIFY_UUID     = "cdeacb81-5235-4c07-8846-93a37ee6b86d";
    public static final String  TEMPERATURE_SERVICE_UUID    = "cdeacb80-5235-4c07-8846-93a37ee6b86d";


    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        // Gives the Bluetooth library the application context at startup, before any activity
        // exists.
        BluetoothContext.set(this);

        Calendar mCalendar = Calendar.getInstance();
        // DST_OFFSET is in milliseconds, so dividing by 1000 gives seconds: 3600000 becomes 3600
        // while daylight saving is in effect, and 0 otherwise. It is read once, so a later change
        // of time zone is not seen.
        mDstOffset = mCalendar.get(Calendar.DST_OFFSET) / 1000 ;
    }

    public static Context getAppContext() {
        return  mContext;
    }


    @Override
    public void onTerminate() {
        Log.d(TAG,"onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG,"onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG,"onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG,"onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    public static final String DEVICE_CODE = "34-3";

}
