package com.ralnevan.global.android.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serializable object per key, Java-serialized into the app's private file of that
 * name. Callers remove an entry with Context.deleteFile(key).
 */
public final class FileCache {
    private FileCache() {
    }

    /**
     * Reads the object stored under key, or returns null when no such file exists.
     */
    public static Object load(Context context, String key) throws IOException, ClassNotFoundException {
        FileInputStream file;
        try {
            file = context.openFileInput(key);
        } catch (FileNotFoundException e) {
            return null;
        }
        // If the ObjectInputStream constructor throws, in stays null and the raw stream is closed
        // instead. Either way the file is closed exactly once.
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(file);
            // If a stored class cannot be found, this throws ClassNotFoundException to the caller.
            return in.readObject();
        } finally {
            if (in != null) {
                in.close();
            } else {
                file.close();
            }
        }
    }

    /**
     * Writes value (which must be Serializable) under key, replacing any earlier entry.
     */
    public static void save(Context context, String key, Object value) throws IOException {
        // Opening with MODE_PRIVATE truncates any earlier entry before the new object is written.
        FileOutputStream file = context.openFileOutput(key, Context.MODE_PRIVATE);
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(file);
            out.writeObject(value);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            } else {
                file.close();
            }
        }
    }
}
