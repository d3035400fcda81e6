/*
 * Gives monitor texts from the bundle named after the constant, using the default locale; a
 * missing bundle or key gives the caller's default instead of an error.
 */
package kd.bos.mservice.monitor.lang;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public enum LangRes {
    healthmanage;

    /**
     * The text for the key from the resource bundle named after this constant, else defaultValue.
     */
    public String getString(String key, String defaultValue) {
        try {
            return ResourceBundle.getBundle(name()).getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }
}
