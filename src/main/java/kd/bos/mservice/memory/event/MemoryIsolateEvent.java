/*
 * Event types for memory isolation; the nested OOM type keeps one shared instance, handed out by
 * getInstance().
 */
package kd.bos.mservice.memory.event;

import kd.bos.govern.eventdata.EventType;

public class MemoryIsolateEvent implements EventType {

    public static class OOMMemoryIsolateEvent extends MemoryIsolateEvent {
        private static final OOMMemoryIsolateEvent INSTANCE = new OOMMemoryIsolateEvent();

        public static OOMMemoryIsolateEvent getInstance() {
            return INSTANCE;
        }
    }
}
