/*
 * Resolves resource IDs by name through ResourceLookup, using the context held by the RalnevanImpl
 * singleton. Every lookup therefore depends on initialize having stored that context. getString
 * checks for a missing context itself: it logs an error and returns an empty string instead of
 * calling Android.
 */
package com.ralnevan.global.android;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.DebugLog;
import com.ralnevan.ww.android.resource.ResourceLookup;

/**
 * 
 * @description
 * 
 * Wrapper class around Android Resource ID, looked up by name.
 */
@PrivateAPI
public class RalnevanResource {

    public final static int getStringId(String id) {
        return ResourceLookup.getStringId(RalnevanImpl.getInstance().getContext(), id);
    }

    public final static int getLayoutId(String id) {
        return ResourceLookup.getLayoutId(RalnevanImpl.getInstance().getContext(), id); 
    }

    public final static int getDrawableId(String id) {
        return ResourceLookup.getDrawableId(RalnevanImpl.getInstance().getContext(), id);
    }

    public final static int getStyleId(String id) {
        return ResourceLookup.getStyleId(RalnevanImpl.getInstance().getContext(), id);
    }
    
    public final static int getAnimId(String id) {
    	return ResourceLookup.getAnimId(RalnevanImpl.getInstance().getContext(), id);
    }

    public final static int getColorId(String id) {
        return ResourceLookup.getColorId(RalnevanImpl.getInstance().getContext(), id);
    }

    public final static int getDimenId(String id) {
        return ResourceLookup.getDimenId(RalnevanImpl.getInstance().getContext(), id);
    }
    
    public static String getString(int id) {
        // Before initialize the context is null, so callers such as getSDKVersion get an empty
        // string here.
        if (RalnevanImpl.getInstance().getContext() == null) {
            DebugLog.logError("RalnevanResource", "getString - context is null. Please call Ralnevan.initialize first");
            return "";
        }
        return RalnevanImpl.getInstance().getContext().getString(id);
    }
}
