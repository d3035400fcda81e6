/*
 * Remembers whether any OutOfMemoryError was reported and keeps the first one's stack trace as
 * text, ignoring later ones. onThrowable accepts any Throwable but passes on only an
 * OutOfMemoryError.
 */
package kd.bos.thread;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OutOfMemoryObserver {
    /**
     * Volatile so that hasOOM and getFirstOOMStack see the value without taking the lock.
     */
    private static volatile String firstOOMStack;

    /**
     * Records the error; the stack trace of the first one is kept as text.
     */
    public static synchronized void onOutOfMemory(OutOfMemoryError error) {
        // The method is synchronized so that two errors arriving at once cannot both see null and
        // overwrite each other.
        if (firstOOMStack == null) {
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            firstOOMStack = stack.toString();
        }
    }

    public static boolean hasOOM() {
        return firstOOMStack != null;
    }

    public static String getFirstOOMStack() {
        return firstOOMStack;
    }

    public static void onThrowable(Throwable t) {
        if (t instanceof OutOfMemoryError) {
            onOutOfMemory((OutOfMemoryError) t);
        }
    }
}
