/*
 * Marker interface with no methods; MemoryIsolateEvent implements it and
 * StatusIndicator.getEventType returns one.
 */
package kd.bos.govern.eventdata;

public interface EventType {
}
