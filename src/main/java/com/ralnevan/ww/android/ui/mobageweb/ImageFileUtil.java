package com.ralnevan.ww.android.ui.mobageweb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.ralnevan.global.android.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

final class ImageFileUtil {

    /**
     * Scales the shorter side to 160, then crops the center square. For example, 640x480 gives
     * sRatio = 3, so the image becomes 213x160 and is cropped to 160x160 at x = 26. Images smaller
     * than 160 are scaled up.
     */
    public static Bitmap scaleDown(Bitmap input) {
        int width = input.getWidth();
        int height = input.getHeight();
        int MAX_SIZE = 160;
        float sRatio = Math.min(width/(float)MAX_SIZE, height/(float)MAX_SIZE);
        width /= sRatio;
        height /= sRatio;

        Bitmap temp = Bitmap.createScaledBitmap(input, width, height, false);
        Bitmap output = cropCenterSquare(temp);
        // createScaledBitmap can return input itself when the size is unchanged; only a separate
        // intermediate bitmap is recycled, never the caller's.
        if (temp != input)
            temp.recycle();
        return output;
    }

    /**
     * Crop the bitmap at the center of image.
     * Selects a rectangle of at most 160x160 from the center of the image
     *
     * @param input The bitmap object to be cropped at center
     * @return The rectangle from the center of input image
     */
    public static Bitmap cropCenterSquare(Bitmap input) {
        // Clamp the relative offsets between 0 and 1
        float matriceCoord_XOffset = 0.5f;
        float matriceCoord_YOffset = 0.5f;

        matriceCoord_XOffset = Math.min(1, Math.max(0, matriceCoord_XOffset));
        matriceCoord_YOffset = Math.min(1, Math.max(0, matriceCoord_YOffset));

        int width = input.getWidth();
        int height = input.getHeight();

        int MAX_SIZE = 160;
        int targetWidth = Math.min(MAX_SIZE, width);
        int targetHeight = Math.min(MAX_SIZE, height);

        // Half of the excess on each axis, e.g. (213 - 160) * 0.5 = 26 pixels from the left.
        int xOffset = (int)((width - targetWidth) * matriceCoord_XOffset);
        int yOffset = (int)((height - targetHeight) * matriceCoord_YOffset);

        return Bitmap.createBitmap(input, xOffset, yOffset, targetWidth, targetHeight);
    }

    public static String toDataUri(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        // Presized to the raw pixel byte count so that the JPEG at quality 70 normally fits
        // without the buffer growing.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        // NO_WRAP keeps the Base64 on a single line, as a data URI needs.
        return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns true if there is available target activity to handle the intent
     *
     * @param context   Context to access package manager
     * @param intent    Intent to resolve
     * @return  true if any activity is found to handle the given intent, otherwise false
     */
    public static boolean hasActivityFor(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what
        // startActivity resolves against.
        List<ResolveInfo> intents = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (intents.size() > 0)
            return true;

        return false;
    }

    /**
     * Creates a temporary image file in the app's external picture directory defined by {@code Environment.DIRECTORY_PICTURES},
     * or in the default temporary directory if external storage is not mounted.
     * The directory will be created if it hasn't existed yet.
     *
     * @param prefix    a prefix to be used in the generated file name
     * @param suffix    a suffix to be used in the generated file name
     * @return          a newly created temporary file if the operation succeeds, {@code null} otherwise
     */
    public static File createImageFile(Context context, String prefix, String suffix) {
        final String DEBUG_TAG = "NativeAPIUtil";

        File directory = null;
        final String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // mkdirs returns false when the directory already exists, so only the
            // failed-and-absent case is logged; file creation is still attempted.
            if (directory != null && !directory.mkdirs() && !directory.exists())
                DebugLog.logDebug(DEBUG_TAG, "Failed to create directory " + directory.getPath() + " on external storage");
        }
        else {
            DebugLog.logVerbose(DEBUG_TAG, "External storage is not mounted r/w");
        }

        try {
            // A null directory makes createTempFile use the default temporary directory.
            return File.createTempFile(prefix, suffix, directory);
        } catch (IOException e) {
            DebugLog.logError(DEBUG_TAG, "Unable to create temp file in " + directory);
            return null;
        }
    }
}
