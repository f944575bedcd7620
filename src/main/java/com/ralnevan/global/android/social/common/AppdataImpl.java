/*
 * Backs the Appdata key/value API. A static initializer creates one instance and registers it with
 * Appdata. Each call reads shared settings from RalnevanImpl (a new client factory, the first
 * app-config item and the app key) and passes the work to AppdataRequests. Results come back
 * through a wrapping callback that forwards status, error and lists unchanged to the caller.
 * Failures found here (no user ID, bad lists or either of the two caught exceptions) are logged
 * with DebugLog and reported once through the caller's callback with error status and null data,
 * instead of being thrown.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.auth.SessionCredentials;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.AppdataRequests;

import java.util.HashMap;
import java.util.List;

public class AppdataImpl extends SocialBase implements AppDataService {
    String TAG = AppdataImpl.class.getSimpleName();

    private static AppdataImpl instance = null;
    static {
        // Runs once when the class is loaded, so loading AppdataImpl is what connects Appdata to
        // this backend, and every later Appdata call reaches the single instance held here.
        instance = new AppdataImpl();
        Appdata.setBackend(instance);
    }

    @Override
    public void getEntries(final List<String> keys, final Appdata.IGetEntriesCallback callback) {
        // Reading the user ID sits inside the try, so an InvalidCredentialsConfigurationException
        // from any call in this block is reported as RALNEVAN_NOT_INITIALIZED rather than
        // escaping.
        try {
            String userId = SessionCredentials
                .getInstance(RalnevanImpl.getInstance().getApplicationContext())
                .getUserId();

            // Entries are fetched per user, so a null or empty ID stops here with UNAUTHORIZED and
            // no request is built.
            if (userId == null || "".equals(userId)) {
                Error err = new Error(ErrorMap.UNAUTHORIZED);
                DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
                callback.onComplete(SimpleAPIStatus.error, err, null, null);
                return;
            }

            // The keys list is passed as given, with no local check; an InvalidParameterException
            // raised while the request is built becomes COMMON_APIMETHOD_INVALID_ARGUMENT in the
            // catch below.
            AppdataRequests.getEntries(userId, keys,
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(),
                    RalnevanImpl.getInstance().getAppKey(),
                    new Appdata.IGetEntriesCallback()
                    {
                        @Override
                        public void onComplete(
                                final SimpleAPIStatus result,
                                final Error err,
                                final List<String> keys,
                                final List<String> values)
                        {
                            // Relays the result untouched, including the keys and values as
                            // returned, so the caller sees exactly what the request layer
                            // reported.
                            callback.onComplete(result, err, keys, values);
                        }
                    });
        } catch (InvalidParameterException e) {
            Error err = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
            callback.onComplete(SimpleAPIStatus.error, err, null, null);
        } catch (InvalidCredentialsConfigurationException e) {
            Error err = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
            callback.onComplete(SimpleAPIStatus.error, err, null, null);
        }
    }

    @Override
    public void updateEntries(final List<String> keys, final List<String> values,
            final Appdata.IUpdateEntriesCallback callback)
    {
        Error err;

        // Keys and values are paired by index, so both must be non-null, non-empty and equal in
        // length; for example, three keys with two values fails here before any request is built.
        if (keys == null || keys.size() == 0 ||
            values == null || values.size() == 0 ||
            keys.size() != values.size())
        {
            err = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
            DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
            callback.onComplete(SimpleAPIStatus.error, err, null);
            return;
        }

        try {
            // The pairs are folded into a map, so a repeated key keeps its last value: keys [a, b,
            // a] with values [1, 2, 3] send {a=3, b=2}, which is two entries, not three.
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < keys.size(); i++) {
                map.put(keys.get(i), values.get(i));
            }

            AppdataRequests.updateEntries(map,
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(),
                    RalnevanImpl.getInstance().getAppKey(),
                    new Appdata.IUpdateEntriesCallback()
                    {
                        @Override
                        public void onComplete(
                                final SimpleAPIStatus status,
                                final Error err,
                                final List<String> keys)
                        {
                            callback.onComplete(status, err, keys);
                        }
                    });
        } catch (InvalidParameterException e) {
            err = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
            callback.onComplete(SimpleAPIStatus.error, err, null);
        } catch (InvalidCredentialsConfigurationException e) {
            err = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
            callback.onComplete(SimpleAPIStatus.error, err, null);
        }
    }

    @Override
    public void deleteEntries(final List<String> keys, final Appdata.IDeleteEntriesCallback callback) {
        try {
            // Unlike the other two operations, this reads no user ID and checks nothing locally;
            // the keys go straight to AppdataRequests.deleteEntries.
            AppdataRequests.deleteEntries(keys,
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(),
                    RalnevanImpl.getInstance().getAppKey(),
                    new Appdata.IDeleteEntriesCallback()
                    {
                        @Override
                        public void onComplete(
                                final SimpleAPIStatus status,
                                final Error err,
                                final List<String> keys)
                        {
                            callback.onComplete(status, err, keys);
                        }
                    });
        } catch (InvalidParameterException e) {
            Error err = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
            callback.onComplete(SimpleAPIStatus.error, err, null);
        } catch (InvalidCredentialsConfigurationException e) {
            Error err = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            DebugLog.logErrorWithThrowable(TAG, err.getDescription(), err);
            callback.onComplete(SimpleAPIStatus.error, err, null);
        }
    }
}
