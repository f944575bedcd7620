/*
 * An Activity that starts a local PlatformServer, points the SDK at it through the ralnevan.server
 * system property, initializes the SDK in sandbox mode and logs its state. It then forwards its
 * own lifecycle and activity results to the SDK. In onDestroy it notifies the SDK first, then logs
 * how many analytics lines the server recorded and stops the server.
 */
package com.ralnevan.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.standin.PlatformServer;

/**
 * A game's Activity starting the SDK, pointed at the platform-server stand-in on this machine.
 */
public class ExampleActivity extends Activity {
    private static final String TAG = "ExampleGame";
    private PlatformServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failed start is rethrown unchecked, because onCreate cannot declare checked
            // exceptions.
            server = PlatformServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        // The address is set ahead of initialize so the SDK sends its requests to this server.
        System.setProperty("ralnevan.server", server.getAddress());

        Ralnevan.initialize(this, ServerMode.SANDBOX, "examplegame", "1.0", "example-key", "example-secret");
        Log.i(TAG, "initialized: " + Ralnevan.isInitialized());
        Log.i(TAG, "SDK version: " + Ralnevan.getInstance().getSDKVersion());
        Log.i(TAG, "vendor id: " + Ralnevan.getRalnevanVendorId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        // The SDK is told before super.onPause, so its pause work runs while the Activity is still
        // resumed.
        Ralnevan.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Ralnevan.getInstance().onDestroy();
        super.onDestroy();
        // The server field is set only in onCreate, so this relies on onCreate having run first.
        Log.i(TAG, "analytics lines the stand-in recorded: " + server.analytics.lines().size());
        server.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Ralnevan.handleActivityResult(requestCode, resultCode, data);
    }
}
