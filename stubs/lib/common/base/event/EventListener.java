package lib.common.base.event;

/**
 * Stand-in for the common base library's event listener.
 */
public interface EventListener {

    void onEvent(int eventType, int p1, int p2, Object obj);
}
