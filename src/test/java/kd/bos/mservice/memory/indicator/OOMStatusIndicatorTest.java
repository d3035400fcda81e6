/*
 * Checks that OOMStatusIndicator reacts only to OutOfMemoryError among threads' uncaught
 * throwables, still hands every throwable to the handler installed before it, and prints like the
 * JVM when there was none. Each death runs in its own thread, which is joined before asserting.
 */
package kd.bos.mservice.memory.indicator;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OOMStatusIndicatorTest {

    @Test
    public void turnsUnhealthyOnlyOnceAThreadDiesOfOutOfMemoryErrorAndPassesEveryThrowableOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Collects what the wrapping handler passes on, so the test can count both deaths.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // loading the class wraps the handler installed above
        OOMStatusIndicator indicator = new OOMStatusIndicator();

        die(() -> {
            throw new IllegalStateException("not an OOM");
        });
        // An ordinary exception leaves the indicator healthy.
        assertFalse(indicator.isUnHealth());

        die(() -> System.out.println(new long[Integer.MAX_VALUE].length));
        assertTrue(indicator.isUnHealth());
        assertTrue(indicator.desc().startsWith("OOM:java.lang.OutOfMemoryError"));
        // Both throwables reached the earlier handler, with the OutOfMemoryError second.
        assertEquals(2, passedOn.size());
        assertTrue(passedOn.get(1) instanceof OutOfMemoryError);
    }

    @Test
    public void printsADeathAsTheJvmWouldWhenNoHandlerWasInstalledBefore() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            // With null as the earlier handler, the handler prints the throwable to System.err
            // itself.
            new OOMStatusIndicator.OOMUncaughtExceptionHandler(null)
                    .uncaughtException(new Thread("worker"), new IllegalStateException("not an OOM"));
        } finally {
            // Restored in finally so that a failure here cannot leave System.err redirected for
            // later tests.
            System.setErr(stderr);
        }
        assertTrue(err.toString().startsWith("Exception in thread \"worker\" java.lang.IllegalStateException: not an OOM"));
    }

    private static void die(Runnable run) throws InterruptedException {
        Thread thread = new Thread(run);
        thread.start();
        // join() waits until the thread's handler has run, so the caller asserts only afterwards.
        thread.join();
    }
}
