package lib.common.base.event;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the common base library's event bus: delivers posted events to the registered
 * listeners on the main thread.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public void post(final int eventType, final int p1, final int p2, final Object obj) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EventListener listener : listeners) {
                listener.onEvent(eventType, p1, p2, obj);
            }
        });
    }
}
