/*
 * Turns a Volley failure into text for the user. For a 401 response it reads the body as a JSON
 * object of string values and returns its "error" entry, falling back to the error's own message;
 * every other case gets the generic text.
 */
package com.rentalix.gops.coolsense.util;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class ErrorMessages {

    /**
     * The argument must be a VolleyError or the cast throws. The body bytes are decoded with the
     * platform default charset. A body that Gson cannot read as a string map throws, and that is
     * caught so the fallback applies.
     */
    static String parseError(Object error) {
        VolleyError anError = (VolleyError) error;
        String errorMessage = "Something Went Wrong! Please try Again.";
        if (anError.networkResponse != null) {
            if (anError.networkResponse.statusCode == 401) {
                try {
                    Gson gson = new Gson();
                    Map<String, String> commonResponse = gson.fromJson(new String(anError.networkResponse.data), new TypeToken<Map<String, String>>() {
                    }.getType());

                    if (commonResponse != null) {
                        if (commonResponse.containsKey("error")) {
                            return commonResponse.get("error");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (anError.getMessage() != null) {
                    errorMessage = anError.getMessage();
                }

            } else if (anError.networkResponse.statusCode == 404) {

            } else if (anError.networkResponse.statusCode == 409) {

            }else if (anError.networkResponse.statusCode == 422) {

            }
        }

        return errorMessage;
    }

}
