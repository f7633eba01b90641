/*
 * Application subclass whose onCreate builds one Volley RequestQueue and stores the Application
 * object itself in the static instance field; both fields are private.
 */
package com.rentalix.gops.coolsense;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class CustomFontApp extends Application {

    public static final String TAG = CustomFontApp.class
            .getSimpleName();

    private RequestQueue requestQueue;


    private static CustomFontApp instance;

    @Override
    public void onCreate() {
        super.onCreate();

        requestQueue = Volley.newRequestQueue(this);

        instance = this;
    }
}
