package com.ralnevan.android.analytics.internal;

/**
 * A session that has an underlying resource, like a network stream, that must be closed properly.
 *
 */
public interface ClosableSession {
    /**
     * Closes the underlying resource. isOpen reports whether this has happened.
     */
    void shutdown() throws Exception;
    boolean isOpen();
}
