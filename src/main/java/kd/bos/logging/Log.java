/*
 * Thin wrapper over a log4j Logger, made only through LogFactory because the constructor is
 * package-private.
 */
package kd.bos.logging;

import org.apache.log4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        logger.debug(message);
    }

    /**
     * Each {} of the format is filled with the next argument.
     */
    public void debug(String format, Object... args) {
        // Returns before building anything when debug is off, so callers pay little for the
        // formatting.
        if (!logger.isDebugEnabled()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        int from = 0;
        int at;
        for (Object arg : args) {
            // Stops at whichever runs out first. Format "a {} b {}" with the single argument 1
            // gives "a 1 b {}", and arguments beyond the last {} are dropped.
            if ((at = format.indexOf("{}", from)) < 0) {
                break;
            }
            message.append(format, from, at).append(arg);
            from = at + 2;
        }
        logger.debug(message.append(format.substring(from)));
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
