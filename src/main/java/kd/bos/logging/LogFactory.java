/*
 * Wraps the log4j Logger for the given class in a new Log on each call.
 */
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz));
    }
}
