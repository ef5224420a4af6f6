package cn.pelleto.app.event;

/**
 * An EventBus event: a code that tells what happened and the data that goes with it.
 */
public class EventCenter {

    private final int eventCode;
    private final Object data;

    public EventCenter(int eventCode, Object data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public int getEventCode() {
        return eventCode;
    }

    public Object getData() {
        return data;
    }
}
