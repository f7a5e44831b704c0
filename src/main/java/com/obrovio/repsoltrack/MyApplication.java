package com.obrovio.repsoltrack;

import android.util.Log;

import com.obrovio.core.CoreApplication;
import com.obrovio.core.Init;

public class MyApplication extends CoreApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("MyApplication", "onCreate");

        // Runs after CoreApplication.onCreate so the base setup is done before Init.
        Init.initialize(this);
    }

}
