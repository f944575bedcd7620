/*
 * Checked exception carrying only a message string, with no cause attached.
 */
package com.ralnevan.global.android.social.util;

public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
