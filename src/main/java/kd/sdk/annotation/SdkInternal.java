/*
 * Marks types only; with no retention declared it stays in the class file and cannot be seen by
 * reflection at run time.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface SdkInternal {
}
