/*
 * Receives the response body of a successful ApiRequest post.
 */
package com.rentalix.gops.coolsense.util;

public interface ResponseCallback {
    public void onResponse(String response);

}
