// Stand-in for Firebase's InstanceIdResult (Firebase is not served): carries the push token.
package com.google.firebase.iid;

/**
 * Lacks Firebase's getId method.
 */
public interface InstanceIdResult {
    String getToken();
}
