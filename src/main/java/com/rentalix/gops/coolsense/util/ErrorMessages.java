package com.rentalix.gops.coolsense.util;

import com.a.a.t;
import com.google.a.e_2;

import java.util.HashMap;
import java.util.Map;

public final class ErrorMessages {

    /**
     * Only a 401 changes the result: its JSON body's "error" value wins, then the exception
     * message; every other status, or no response, gives the generic text. The argument must be
     * castable or this throws.
     */
    static String parseError(Object error) {
        t anError = (t) error;
        String errorMessage = "Something Went Wrong! Please try Again.";
        if (anError.a != null) {
            if (anError.a.a == 401) {
                try {
                    e_2 gson = new e_2();
                    // Body bytes are decoded with the platform default charset; a body that is not
                    // a JSON string map ends in the catch below.
                    HashMap<String, String> commonResponse = (HashMap<String, String>) gson.a(new String(anError.a.b), new com.google.a.c.a<Map<String, String>>() {
                    }.b);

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

            } else if (anError.a.a == 404) {

            } else if (anError.a.a == 409) {

            }else if (anError.a.a == 422) {

            }
        }

        return errorMessage;
    }

}
