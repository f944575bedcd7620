/*
 * Reports whether any activity on the device can handle a samsungapps product-details URI. It
 * resolves an intent carrying only that data through the package manager and logs the answer.
 */
package com.ralnevan.ww.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralnevan.global.android.util.DebugLog;

import java.util.List;

import org.json.JSONObject;

public final class SamsungAppsDetector {
  public static boolean isSamsungAppsInstalled(Context context) {
      boolean installed = false;
      Intent intent = new Intent();
      intent.setData(Uri.parse("samsungapps://ProductDetails/"));
      PackageManager pmanager = context.getPackageManager();
      // Flags of 0 add no extra match filter, and an empty result leaves installed false.
      List<ResolveInfo> list = pmanager.queryIntentActivities(intent, 0);
      if (list.size() > 0) {
          installed = true;
      }
      DebugLog.logDebug("SamsungDistribution", "isSamsungAppsInstalled(): " + installed);
      return installed;
  }

  private static JSONObject json = new JSONObject();
  
}
