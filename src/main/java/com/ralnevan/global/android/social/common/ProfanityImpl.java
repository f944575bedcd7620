/*
 * Backs the Profanity API: the static initializer registers an instance with Profanity.setBackend,
 * and checkProfanity sends the text to WWProfanity with a new client factory, the first app config
 * value and the app key. The caller's callback receives WWProfanity's status, error and result
 * unchanged.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.social.WWProfanity;

public class ProfanityImpl extends SocialBase implements ProfanityService {
    
    static {
        Profanity.setBackend(new ProfanityImpl());
    }
    
    @Override
    public void checkProfanity(String text,
            final Profanity.ICheckProfanityCallback callback) {
        try {
            WWProfanity.checkProfanity(
                    text,
                    RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getFirst(),
                    Ralnevan.getInstance().getAppKey(),
                    new Profanity.ICheckProfanityCallback() {
                        public void onComplete(SimpleAPIStatus status, Error error, boolean valid) {
                            callback.onComplete(status, error, valid);
                        }
                    });
        }
        catch (InvalidParameterException e) {
            // Unlike the other backends this path does not log, and it reports valid as false
            // alongside the error.
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            callback.onComplete(SimpleAPIStatus.error, error, false);
        }
    }
    
}
