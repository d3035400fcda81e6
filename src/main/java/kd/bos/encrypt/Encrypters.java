/*
 * Decodes only: the text is read as Base64 and then as UTF-8, and text that is not valid Base64
 * throws IllegalArgumentException.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    /**
     * Decodes a value stored Base64-encoded (UTF-8) back to its plain text.
     */
    public static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
