/*
 * Runs CoreApplication's startup first, then writes a debug log line.
 */
package com.obrovio.repsoltrack;

import android.util.Log;

import com.obrovio.core.CoreApplication;

public class MyApplication extends CoreApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("MyApplication", "onCreate");
    }

}
