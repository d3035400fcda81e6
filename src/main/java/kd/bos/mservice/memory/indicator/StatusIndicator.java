/*
 * A health check that says whether something is unhealthy, describes it and names the event type
 * it belongs to.
 */
package kd.bos.mservice.memory.indicator;

import kd.bos.govern.eventdata.EventType;

public interface StatusIndicator {
    boolean isUnHealth();

    String desc();

    EventType getEventType();
}
