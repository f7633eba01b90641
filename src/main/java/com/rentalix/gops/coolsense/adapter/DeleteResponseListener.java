/*
 * Handles the server reply to a group removal. A status of 1 removes the row locally, refreshes
 * the list and the empty view, and reloads the device list. Any status shows the server's message
 * as a toast.
 */
package com.rentalix.gops.coolsense.adapter;

import android.util.Log;

import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.ResponseCallback;
import com.rentalix.gops.coolsense.util.UiMessages;

import org.json.JSONObject;

final class DeleteResponseListener implements ResponseCallback {
    final GroupListAdapter adapter;
    final int position;

    DeleteResponseListener(GroupListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final void onResponse(String response) {
        try {
            JSONObject objResult;
            Log.e("Change Device Name", " response: " + response);
            objResult = new JSONObject(response);
            String message = objResult.optString("message");
            int status = objResult.optInt("status");
            // optInt gives 0 when status is missing or not a number, so such a reply keeps the
            // row.
            if (status == 1) {
                this.adapter.groups.remove(this.position);
                this.adapter.notifyDataSetChanged();
                this.adapter.groupActivity.updateEmptyView();
                AppUtils.fetchDeviceList(this.adapter.groupActivity, false);
            }
            UiMessages.showToast(this.adapter.groupActivity, message);
        } catch (Exception e) {
            e.printStackTrace();
            UiMessages.showToast(this.adapter.groupActivity, "Something Went Wrong! Please try Again.");
        }
    }
}
