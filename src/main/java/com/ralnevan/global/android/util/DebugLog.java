package com.ralnevan.global.android.util;

import android.util.Log;

/** Utility class for application debugging to control the logging level based on a Boolean */
public final class DebugLog {
    /**
     * Flags are plain statics with no synchronization; a change made on one thread may not be seen
     * at once by logging on another.
     */
    private static boolean verboseEnabled;
    private static boolean debugEnabled;
    private static boolean infoEnabled;
    private static boolean warningEnabled;
    private static boolean errorEnabled;

    static {
        verboseEnabled = false;
        debugEnabled = false;
        infoEnabled = true;
        warningEnabled = true;
        errorEnabled = true;
    }

    /**
     * Print a message at the VERBOSE logging level.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class or
     *          activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     */
    public static void logVerbose(String tag, String msg) {
        // The check happens before the call to Log, but the message string has already been built
        // by the caller, so string concatenation still costs something even when the level is
        // disabled.
        if (verboseEnabled) {
            Log.v(tag, msg);
        }
    }

    /**
     * Print a message at the VERBOSE logging level and including a stack trace.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class
     *          or activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     * @param tr
     *          A throwable object to log.
     */
    public static void logVerboseWithThrowable(String tag, String msg, Throwable tr) {
        if (verboseEnabled) {
            Log.v(tag, msg, tr);
        }
    }

    /**
     * Print a message at the DEBUG logging level.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class
     *          or activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     */
    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * Print a message at the DEBUG logging level and including a stack trace.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class
     *          or activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     * @param tr
     *          A throwable object to log.
     */
    public static void logDebugWithThrowable(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Print a message at the INFO logging level.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class
     *          or activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     */
    public static void logInfo(String tag, String msg) {
        if (infoEnabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * Print a message at the WARNING logging level.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class or
     *          activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     */
    public static void logWarning(String tag, String msg) {
        if (warningEnabled) {
            Log.w(tag, msg);
        }
    }

    /**
     * Print a message at the ERROR logging level.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class or
     *          activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     */
    public static void logError(String tag, String msg) {
        if (errorEnabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Print a message at the ERROR logging level and including a stack trace.
     *
     * @param tag
     *          Used to identify the source of the log message. It usually identifies the class
     *          or activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     * @param tr
     *          A throwable object to log.
     */
    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        // This is the only level the bank response handler logs at, so parse and credential
        // failures always reach the log under these defaults.
        if (errorEnabled) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Does nothing; calling it has no effect on any logging state.
     */
    public static void noOp() {

    }

    // Setter methods.

    /**
     * Sets whether DEBUG messages should be enabled.
     *
     * @param enabled
     *          True means the DEBUG messages will be enabled. False otherwise.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Sets whether VERBOSE messages should be enabled.
     *
     * @param enabled
     *          True means the VERBOSE messages will be enabled. False otherwise.
     */
    public static void setVerboseEnabled(boolean enabled) {
        verboseEnabled = enabled;
    }
}
