/*
 * Enumerates the fixed error catalogue: each constant pairs a numeric code with an English
 * description, and one shared static table maps codes to localized text. Init must run with a
 * Context before localized lookups return anything; until then they return null for every code.
 * Error's ErrorMap constructors copy the code, description and localized description from a
 * constant, and Error falls back to the plain description while the localized one is null.
 */
package com.ralnevan.global.android.lang;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.ww.android.resource.ResourceLookup;

import java.util.HashMap;

/**
 * To avoid conflicting error codes, each group of errors was
 * assigned a specific range:
 *
 * Common API errors (20000-29999) Analytics errors (30000-39999) BANK errors
 * (40000-49999) CACHE errors (50000-59999) UI errors (60000-69999) LOGINREG
 * errors (70000-79999)
 */
@PublicAPI
public enum ErrorMap {

    /**
     * Codes in the low hundreds, including HTTP-style values such as 400 and 404, come before the
     * numbered groups; every code in this enum is distinct, which the shared localization table
     * keyed by code relies on.
     */
    SERVER_DOWN(109, "Server Down"),
    UPGRADE_REQUIRED(110, "Upgrade Required"),
    USER_BANNED(111, "User Banned"),
    AGREEMENT_NEEDED(112, "Agreement Needed"),
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    PERMISSION_DENIED(403, "Permission Denied"),
    RECORD_NOT_FOUND(404, "Record Not Found"),

    /**
     * Each description is the text Error shows when Init has loaded no localized string for that
     * code.
     */
    SERVER_ERROR(10001, "Server Error"),
    NETWORK_UNAVAILABLE(10002, "Network Unavailable"),
    MISSING_DATA(10003, "Missing Data"),
    INVALID_DATA(10004, "Invalid Data"),
    UNKNOWN_ERROR(10005, "Unknown Error"),
    PARSE_ERROR(10006, "Parse Error"),
    NO_AUTH_TOKEN(10007, "No Auth Token"),
    NO_CONSUMER_KEY(10008, "No Consumer Key"),
    RALNEVAN_NOT_INITIALIZED(10009, "Ralnevan Is Not Initialized"),
    SERVER_UNEXPECTED_RESPONSE(10010, "Server returned unexpected response"),
    NO_ACTIVE_CAMPAIGNS(10011, "No active campaigns available"),

    // common API errors
    COMMON_APIINVALID_SESSION(20001, "Common API Invalid Session"),
    COMMON_APIMETHOD_MISSING_ARGUMENT(20002, "Common API Method Missing Argument"),
    COMMON_APIMETHOD_INVALID_ARGUMENT(20003, "Common API Method Invalid Argument"),
    COMMON_APIMETHOD_NOT_IMPLEMENTED(20004, "Common API Method Not Implemented"),
    COMMON_APIMETHOD_NOT_SUPPORTED(20005, "Common API Method Not Supported"),
    
    // Analytics errors
    ANALYTICS_INVALID_RESPONSE(30001, "Analytics Invalid Response"),
    ANALYTICS_SERVER_REJECTED_EVENT(30002, "Analytics Server Rejected Event"),
    ANALYTICS_SERVER_EVENT_SIZE_TOO_LARGE(30003, "Analytics Server Event Size Too Large"),
    ANALYTICS_SERVER_EVENT_PROPERTY_SIZE_TOO_LARGE(30004, "Analytics Server Event Property Size Too Large"),
    ANALYTICS_SERVER_EVENT_CONTAINS_ARRAY(30005, "Analytics Server Event Contains Array"),
    
    // Bank errors
    BANK_ERROR_INVALID_STATE_TRANSITION(40001, "Bank Error Invalid State Transition"),
    BANK_ERROR_DEAD_TRANSACTION(40002, "Bank Error Dead Transaction"),
    BANK_ERROR_GET_ITEM_FAIL(40003, "Bank Error Get Item Fail"),
    BANK_ERROR_PURCHASE_FAIL(40004, "Bank Error Purchase Fail"),
    BANK_ERROR_CREDIT_FAIL(40005, "Bank Error Credit Fail"),
    BANK_ERROR_OPEN_TRANSACTION(40006, "Bank Error Transaction Already Open"),
    BANK_ERROR_PROCESS_FAILURE(40007, "Bank Error Process Failure"),
    BANK_ERROR_INVALID_CREDENTIALS(40008, "Bank Error Invalid Credentials"),
    
    // Cache errors
    CACHE_DISK_FAILED(50001, "Cache Disk Failed"),
    INVALID_CONFIGURATION(50002, "Invalid Configuration"),
    
    // UI errors
    UI_ACTIVITY_ALREADY_SHOWING(60001, "Ralnevan UI Already Showing"),
    USER_CANCELLED(60002, "User Cancelled"),
    
    // LOGIN & registration errors
    LOGINREG_LOGIN_CANCELLED(70001, "Login Cancelled"),
    LOGINREG_NAME_TAKEN(70002, "Name Taken"),
    LOGINREG_REGISTRATION_CANCELLED(70003, "Registration Cancelled"),
    FACEBOOK_INVALID_SESSION(70004, "Facebook Invalid Session"),
    FACEBOOK_ERROR(70005, "Facebook Error"),
    FACEBOOK_CANCEL(70006, "Facebook Cancel"),
    LOGINREG_ALREADY_IN_FLIGHT(70007, "Login already in progress"),
    /**
     * The HTML entity escapes in this text are stored and returned exactly as written; nothing in
     * this enum unescapes them.
     */
    FACEBOOK_ALREADY_LINKED(70008, "This Facebook account has already been linked to a Ralnevan account. If you wish to log in with this Facebook account, tap the &quot;start over &amp; log in&quot; button."),
    FACEBOOK_OPERATION_IN_PROGRESS(70009, "A Facebook operation is currently in progress"),

    LOGGED_IN_WITH_A_DIFFERENT_USER(80001, "Logged in with a different user."),
    GAME_NOT_OPENED_IN_MARKET(80002, "Could not open game in market"),
    
    // loginreg rate-limiting
    TOO_MANY_FAILED_LOGIN_ATTEMPTS(90001, "Too many failed attempts. Please try again later."),
    
    NO_PINGBACK_FROM_DOCUMENT(100001, "No pingback from page"),
    INVALID_URL_RESPONSE(100002, "Invalid URL response"),
    CONSOLE_ERROR_ON_LOAD(100003, "Console error while loading document"),
    UNABLE_TO_LOAD_EXPERIENCE(100004, "Unable to load experience"),
    RECEIVED_ERROR_DURING_LOAD(100005, "Error while loading document"),
    
    // sitemap errors
    MALFORMED_SITEMAP(100006, "Sitemap is malformed"),
    UNABLE_TO_DOWNLOAD_SITEMAP(100007, "Unable to download sitemap"),
    ;

    /**
     * The code is the value reported to callers, the key into localizedDescriptions, and part of
     * the resource name Init builds.
     */
    private int code;
    private String description;

    /**
     * Static, so it is shared by all constants and filled by Init rather than per constant; it
     * starts empty.
     */
    private static HashMap<Integer, String> localizedDescriptions = new HashMap<Integer, String>();
    
    /**
     * Needs a string resource named "ralnevan_error_<code>" for every entry, for example
     * ralnevan_error_10002. Calling Init again overwrites the earlier values.
     */
    public static void Init(Context context) {
       // Iterates values() so every constant, in declaration order, gets its code looked up as a
       // string resource, e.g. SERVER_DOWN reads ralnevan_error_109.
       for (ErrorMap error : ErrorMap.values()) {
           localizedDescriptions.put(error.code, context.getString(ResourceLookup.getStringId(context, "ralnevan_error_"+error.code)));
       }
    };
    
    /**
     * Constants are built from literals only; localized text is never set here but only through
     * Init.
     */
    private ErrorMap(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public final int getCode() {
        return code;
    }

    public final String getDescription() {
        return description;
    }
    
    /**
     * Appends caller text after a colon, e.g. NETWORK_UNAVAILABLE with "timeout" gives "Network
     * Unavailable:timeout".
     */
    public final String getCustomDescription(String custom) {
        return getDescription() + ":" + custom;
    }
    
    /**
     * Returns null before Init has run, since the table has no entry for this code yet.
     */
    public final String getLocalizedDescription() {
        return localizedDescriptions.get(code);
    }
    
    /**
     * Looks up any int code, not only codes in this enum; an unknown code or a call before Init
     * gives null.
     */
    public static String getLocalizedDescription(int code) {
        if (localizedDescriptions != null) {
            return localizedDescriptions.get(code);
        }
        return "";
    }
}
