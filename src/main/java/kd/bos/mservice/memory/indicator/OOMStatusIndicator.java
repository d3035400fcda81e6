/*
 * Reports this service as unhealthy once OutOfMemoryObserver has recorded an OutOfMemoryError,
 * describes the state with the first recorded OOM stack, and tags it with the OOM memory isolate
 * event type. Loading the class installs a default uncaught exception handler that feeds
 * OutOfMemoryErrors escaping any thread into the observer, so isUnHealth also sees OOMs that no
 * code caught.
 */
package kd.bos.mservice.memory.indicator;

import kd.bos.govern.eventdata.EventType;
import kd.bos.mservice.memory.event.MemoryIsolateEvent;
import kd.bos.thread.OutOfMemoryObserver;

import org.apache.log4j.Logger;

public class OOMStatusIndicator implements StatusIndicator {

    private static Logger logger = Logger.getLogger(OOMStatusIndicator.class);

    static {
        // The previous default handler is wrapped, not replaced, so it still runs; any failure
        // while installing goes to the observer instead of breaking class initialization.
        try {
            Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new OOMUncaughtExceptionHandler(oldHandler));
        } catch (Throwable e) {
            OutOfMemoryObserver.onThrowable(e);
        }
    }

    @Override
    public boolean isUnHealth() {
        return OutOfMemoryObserver.hasOOM();
    }

    @Override
    public String desc() {
        // The text after the prefix is the stack kept by the observer for the first OOM it saw.
        return "OOM:" + OutOfMemoryObserver.getFirstOOMStack();
    }

    @Override
    public EventType getEventType() {
        return MemoryIsolateEvent.OOMMemoryIsolateEvent.getInstance();
    }

    public static class OOMUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{
        private Thread.UncaughtExceptionHandler otherHandler;

        public OOMUncaughtExceptionHandler(Thread.UncaughtExceptionHandler old){
            otherHandler = old;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if(e instanceof OutOfMemoryError){
                // Recording comes before logging, so the unhealthy state is already set if logging
                // fails under memory pressure.
                OutOfMemoryObserver.onOutOfMemory((OutOfMemoryError)e);
                logger.error("[quarantine] OOM error on uncaughtException, " + t, e);
            }

            // Every throwable, OOM included, is passed on to the previous handler. When no default
            // was installed before, it is printed as the JVM's own default would print it.
            if(otherHandler != null) otherHandler.uncaughtException(t, e);
            else if(!(e instanceof ThreadDeath)){
                System.err.print("Exception in thread \"" + t.getName() + "\" ");
                e.printStackTrace(System.err);
            }
        }
    }

}
