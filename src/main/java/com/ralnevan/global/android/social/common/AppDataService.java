/*
 * Declares asynchronous app-data operations that read, write and delete entries by key, each
 * reporting its outcome through an Appdata callback.
 */
package com.ralnevan.global.android.social.common;

import java.util.List;

public interface AppDataService {
    public void getEntries(
        List<String> keys,
        Appdata.IGetEntriesCallback callback);
    
    public void updateEntries(
        List<String> keys,
        List<String> data,
        Appdata.IUpdateEntriesCallback callback);
    
    public void deleteEntries(
        List<String> keys,
        Appdata.IDeleteEntriesCallback callback);
}
