/*
 * Stand-in for the outside scale SDK's listener types (no package registry serves it).
 */
package cn.senssun.ble.sdk.grow;

import cn.senssun.ble.sdk.entity.GrowMeasure;

public class GrowOnActionMethod {

    public interface OnDisplayDATA {
        void OnDATA(GrowMeasure measure);
    }

    public interface OnConnectState {
        void OnState(boolean state);
    }
}
