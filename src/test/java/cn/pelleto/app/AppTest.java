/*
 * Checks under Robolectric that the application built from the manifest is what App.getAppContext
 * and BluetoothContext.get return. It also checks that App.mDstOffset equals the current
 * daylight-saving offset, which Calendar gives in milliseconds, divided down to seconds.
 */
package cn.pelleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.inuker.bluetooth.library.BluetoothContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsFromTheManifest() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getAppContext());
        assertSame(app, BluetoothContext.get());
        assertEquals(Calendar.getInstance().get(Calendar.DST_OFFSET) / 1000, App.mDstOffset);
    }
}
