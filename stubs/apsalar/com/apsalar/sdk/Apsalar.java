/*
 * Stand-in for the Apsalar analytics SDK, which no registry here serves: it only logs the calls
 * that Utils makes.
 */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

public class Apsalar {
    private static final String TAG = "Apsalar";

    public static void startSession(Context context, String apiKey, String secret) {
        Log.i(TAG, "startSession");
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }

    public static void event(String name, Object... args) {
        Log.i(TAG, "event " + name + " " + java.util.Arrays.toString(args));
    }
}
