/*
 * Adds no state to Error; it only gives server failures their own type.
 */
package com.ralnevan.global.android.lang;

/**
 * Server Error
 */
public class ServerError extends Error {
    private static final long serialVersionUID = 1L;
    
    public ServerError(int code, String description) {
        super(code, description);
    }
    
    /**
     * Exposes Error's protected cause constructor.
     */
    public ServerError(int code, String description, Throwable cause) {
        super(code, description, cause);
    }

}
