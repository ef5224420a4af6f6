/*
 * Collects the EventCenter events posted on the default EventBus into a blocking queue, in posting
 * order, between register and unregister. Tests can then wait for them.
 */
package cn.pelleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.pelleto.app.event.EventCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the EventCenter events posted on EventBus while registered.
 */
public class EventRecorder {
    public final BlockingQueue<EventCenter> events = new LinkedBlockingQueue<>();

    public EventRecorder register() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventCenter event) {
        events.add(event);
    }

    /**
     * Takes the next event, waiting up to five seconds, then asserts its code and data. A taken
     * event is gone even when an assertion fails.
     */
    public void expect(int code, Object data) throws InterruptedException {
        EventCenter event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event " + code, event);
        assertEquals(code, event.getEventCode());
        assertEquals(data, event.getData());
    }
}
