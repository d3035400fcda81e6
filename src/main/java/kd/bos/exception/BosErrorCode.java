/*
 * Holds the shared ErrorCode whose code is bos, for use with KDException.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos");
}
