/*
 * Sends the request that removes one group on the server after the user confirms. It reads the
 * group id and the stored credentials from the adapter. The reply goes to a response listener
 * bound to the same row position.
 */
package com.rentalix.gops.coolsense.adapter;

import android.content.DialogInterface;
import android.util.Log;

import com.rentalix.gops.coolsense.GroupManagementActivity;
import com.rentalix.gops.coolsense.util.ApiRequest;

import java.util.HashMap;
import java.util.Map;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final GroupListAdapter adapter;
    final int position;

    DeleteConfirmListener(GroupListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        // The id is read when YES is pressed, from whichever group sits at this position at that
        // moment.
        String gid = this.adapter.groups.get(this.position).grpId;
        GroupManagementActivity activity = this.adapter.groupActivity;
        String url = "https://config.devices.example/service/devicegroup/";
        DeleteResponseListener listener = new DeleteResponseListener(this.adapter, this.position);
        Map params = new HashMap();
        params.put("key", this.adapter.key);
        params.put("uid", this.adapter.uid);
        params.put("utypeid", this.adapter.utypeId);
        params.put("secretkey", this.adapter.secretKey);
        params.put("action", "removegroupname");
        params.put("groupid", gid);
        Log.e("Change Device Name", " params: " + params.keySet());
        ApiRequest.postRequest(activity, true, activity, url, params, listener);
    }
}
