/*
 * Reads the asset file distribution_name once and caches its text in a static field for the life
 * of the process. It falls back to native_default_distribution when the asset cannot be opened or
 * read.
 */
package com.ralnevan.global.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Utility class to read the distribution name */
public final class DistributionName {

    private static String distributionName;

    /**
     * Returns the distribution name.
     *
     * @return the distribution name. Default is native_default_distribution.
     */
    public static String getDistributionName(Context ctx) {
        // Only the first call reads the asset; later calls return the cached value and do not use
        // ctx.
        if (distributionName == null) {
            Resources resources = ctx.getResources();
            AssetManager assetManager = resources.getAssets();
    
            // Read from the /assets directory
            try {
                InputStream inputStream = assetManager.open("distribution_name");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(inputStreamReader);
                try {
                    String line = reader.readLine();
                    while (line != null) {
                        // readLine strips line breaks, so lines are joined with nothing between
                        // them: a file with lines "a" and "b" yields "ab".
                        stringBuilder.append(line);
                        line = reader.readLine();
                    }
                } finally {
                    reader.close();
                }
    
                distributionName = stringBuilder.toString();
            } catch (IOException e) {
                // An IOException from opening, reading or closing also caches the default, so the
                // asset is not tried again.
                distributionName = "native_default_distribution";
            }
            Log.d("DISTRIBUTION", "distribution: " + distributionName);
        }
        return distributionName;
    }
}
