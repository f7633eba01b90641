/*
 * Sends a form-encoded POST through Volley and routes the outcome. A success body goes to the
 * caller's ResponseCallback; a failure never reaches the callback and is turned into a message for
 * the user instead. When showProgress is true, the shared progress dialog in UiMessages opens
 * before sending and closes on either outcome. Error toasts appear only in that case.
 */
package com.rentalix.gops.coolsense.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public final class ApiRequest {

    public static void postRequest(final Context context,
                                   final boolean showProgress,
                                   final Activity activity, String url,
                                   final Map<String, String> params,
                                   final ResponseCallback callback) {
        // Any exception thrown while building or queuing the request is printed and swallowed, and
        // the callback is then never called.
        try {

            if (showProgress) {
                UiMessages.showProgress(activity);
            }


            // Constants.serverUrl returns the URL unchanged unless the coolsense.server system
            // property is set, in which case it replaces the URL's scheme and host.
            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    Constants.serverUrl(url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (showProgress) {
                                UiMessages.dismissProgress();
                            }
                            // The callback runs only on success, receives the body unchanged and
                            // is called after this request's dialog is closed, so a callback that
                            // finishes the activity, as fetchDeviceList can, leaves no dialog from
                            // this request showing.
                            callback.onResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only a request that showed the progress dialog closes it.
                            if (showProgress) {
                                UiMessages.dismissProgress();
                            }
                            String msg = null;
                            // Error classes are checked in order: timeout first, then server or
                            // auth failures that carry an HTTP response, then network or
                            // no-connection failures; anything else gets the generic text.
                            if (error instanceof TimeoutError) {
                                Log.e("error", String.valueOf(error));
                                msg = "Time out! Please try again!";
                            } else {
                                Log.e("server error,", error.toString());
                                if (error instanceof ServerError || error instanceof AuthFailureError) {
                                    Log.e("error", String.valueOf(error));
                                    // ErrorMessages.parseError reads the body only for a 401;
                                    // other statuses give its generic text.
                                    msg = ErrorMessages.parseError(error);
                                } else {
                                    Log.e("error", String.valueOf(error));
                                    if (error instanceof NetworkError
                                            || error instanceof NoConnectionError) {
                                        Log.e("error", String.valueOf(error));
                                        msg = "Please check your network connection";
                                    } else {
                                        msg = "Something Went Wrong! Please try Again.";
                                    }
                                }
                            }
                            // Errors reach the user only when showProgress is true; a silent
                            // request fails with just the log lines above.
                            if (msg != null) {
                                if (showProgress) {
                                    UiMessages.showToast(activity, msg);
                                }
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getParams() {
                    // Each call returns a new HashMap copied from params, so Volley never holds
                    // the caller's own map.
                    return new HashMap<String, String>(params);
                }

            };

            // Each attempt may wait up to 10000 ms, and up to 2 retries follow the first try, with
            // Volley's default backoff multiplier lengthening the timeout between attempts.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // A new request queue is built from the context on every call rather than shared
            // between calls.
            Volley.newRequestQueue(context).add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
