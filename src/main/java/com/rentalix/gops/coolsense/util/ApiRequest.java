package com.rentalix.gops.coolsense.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.a_2;
import com.a.a.j;
import com.a.a.o;
import com.a.a.r;
import com.a.a.s;
import com.a.a.t;

import java.util.HashMap;
import java.util.Map;

public final class ApiRequest {

    /**
     * Posts params to url and hands the raw body to callback. The progress dialog and the error
     * toast appear only when showProgress is true, and activity is then used for both.
     */
    public static void postRequest(final Context context,
                                   final boolean showProgress,
                                   final Activity activity, String url,
                                   final Map<String, String> params,
                                   final ResponseCallback callback) {
        try {

            if (showProgress) {
                UiMessages.showProgress(activity);
            }


            l stringRequest = new l(
                    1,
                    url,
                    new o.b<String>() {
                        @Override
                        public void a(String response) {
                            if (showProgress) {
                                UiMessages.dismissProgress();
                            }
                            callback.onResponse(response);
                        }
                    },
                    new o.a() {
                        @Override
                        public void a(t error) {
                            // Runs even when showProgress is false, so it also closes a progress
                            // dialog opened by another request.
                            UiMessages.dismissProgress();
                            String msg = null;
                            if (error instanceof s) {
                                Log.e("error", String.valueOf(error));
                                msg = "Time out! Please try again!";
                            } else {
                                Log.e("server error,", error.toString());
                                if (error instanceof r || error instanceof a_2) {
                                    Log.e("error", String.valueOf(error));
                                    msg = ErrorMessages.parseError(error);
                                } else {
                                    Log.e("error", String.valueOf(error));
                                    if (error instanceof j
                                            || error instanceof com.a.a.l) {
                                        Log.e("error", String.valueOf(error));
                                        msg = "Please check your network connection";
                                    } else {
                                        msg = "Something Went Wrong! Please try Again.";
                                    }
                                }
                            }
                            // Callers without progress get neither a toast nor a callback on
                            // error.
                            if (msg != null) {
                                if (showProgress) {
                                    UiMessages.showToast(activity, msg);
                                }
                            }
                        }
                    }) {
                @Override
                public Map<String, String> d() {
                    // Copied each time the body is requested; a null params map throws here.
                    return new HashMap<String, String>(params);
                }

            };

            stringRequest.j = new com.a.a.e(10000, 2);

            com.a.a.a.m.a(context).a(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
