package com.rentalix.gops.coolsense;

import android.app.Application;

import com.a.a.a.m;
import com.a.a.n;

public class CustomFontApp extends Application {

    public static final String TAG = CustomFontApp.class
            .getSimpleName();

    private n requestQueue;


    private static CustomFontApp instance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process before any activity starts. The queue is built before instance is
        // set.
        requestQueue = m.a(this);

        instance = this;
    }
}
