/*
 * Shows the users a device is shared with, one card per user, and lets the owning screen remove a
 * user after a confirmation dialog. The context passed in must be the shared-users screen: the
 * adapter reads that screen's canRemoveUsers flag and deviceInfo, and calls its onUserRemoved
 * after a removal. Four credentials are read from preferences once, at construction, and sent with
 * every removal request. A successful response removes the user from the same list object that
 * backs the adapter and then assigns that list to the device info of both screens, so all three
 * share one list.
 */
package com.rentalix.gops.coolsense.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalix.gops.coolsense.Device_Info_page;
import com.rentalix.gops.coolsense.Device_Shared_users;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model.DeviceUser;
import com.rentalix.gops.coolsense.util.ApiRequest;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.ResponseCallback;
import com.rentalix.gops.coolsense.util.UiMessages;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DeviceUserListAdapter2 extends RecyclerView.Adapter
{

    private static String TAG = "DeviceUserList_Adapter";
    /**
     * Backing list for the rows; a removal changes it in place rather than replacing it.
     */
    ArrayList<DeviceUser> users;
    private Context context;
    Device_Shared_users activity;
    String apiKey,uid,userTypeId,userSecretKey;

    public DeviceUserListAdapter2(ArrayList<DeviceUser> users, Context context) {
        this.users = users;
        this.context = context;
        // The cast throws ClassCastException unless the context is a Device_Shared_users screen,
        // so the adapter cannot be built from any other context.
        this.activity = (Device_Shared_users) context;
        // Each of these four values is null when its preference is absent, and it is put into the
        // request map unchanged.
        this.apiKey = PrefsStore.getString(activity,"key",null);
        this.uid = PrefsStore.getString(activity,"uid",null);
        this.userTypeId = PrefsStore.getString(activity,"utypeid",null);
        this.userSecretKey = PrefsStore.getString(activity,"User_SecretKey",null);
        // Stable ids are declared here, and getItemId supplies the row position as each id.
        setHasStableIds(true);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_list,parent,false);
        return new UserViewHolder(v);
    }

    @SuppressLint({"ResourceAsColor", "NewApi"})
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        UserViewHolder holder = (UserViewHolder) viewHolder;
        Log.w("onBindViewHolder",position+" *******************************************************"+users.get(position).personName);
        // A null phone code becomes empty so the number line shows only the contact; other null
        // fields are concatenated as the text null.
        String code = users.get(position).phoneCode==null ? "" : users.get(position).phoneCode;
        holder.nameView.setText("Name: "+users.get(position).personName);
        holder.numberView.setText("Mobile No.: "+code+users.get(position).contact);
        holder.emailView.setText("Email: "+users.get(position).email);
        holder.accessView.setText(users.get(position).deviceRoleStr);
        // The connection-type view is hidden but still filled, so showing it later needs only a
        // visibility change.
        holder.connectionTypeView.setVisibility(View.GONE);
        holder.connectionTypeView.setText(users.get(position).connectAccess);
        // The delete icon appears only when the screen allows removing users; when hidden its
        // listener is still attached but cannot be tapped.
        holder.deleteButton.setVisibility((activity.canRemoveUsers) ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Choosing NO has a null listener, so it only closes the dialog and nothing is
                // sent.
                new AlertDialog.Builder(activity)
                        .setMessage("Are you sure you want to remove this user?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // The request is built at confirmation time, but the row is chosen
                                // by the position captured when this row was last bound.
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("key",apiKey);
                                map.put("uid",uid);
                                map.put("utypeid",userTypeId);
                                map.put("secretkey", userSecretKey);
                                map.put("action","removeuserfromdevice");
                                // The key id carries the device, and userid carries the user being
                                // removed from it.
                                map.put("id", activity.deviceInfo.id);     // DeviceId
                                map.put("userid", users.get(position).id);
                                // credentials are left out of the log
                                Map<String, String> loggedParams = new HashMap<String, String>(map);
                                loggedParams.remove("key");
                                loggedParams.remove("secretkey");
                                Log.e("Change Device Name"," params: "+loggedParams);

                                // The response is expected as a JSON object with a numeric status
                                // and a text message.
                                ApiRequest.postRequest(activity, true, activity, "https://api.example/service/deviceshare/", map, new ResponseCallback() {
                                    @Override
                                    public final void onResponse(String result) {
                                        try{
                                            Log.e("Change Device Name"," response: "+result);
                                            JSONObject response = new JSONObject(result);
                                            String message = response.optString("message");
                                            // optInt yields 0 when status is missing or not a
                                            // number, so only an explicit 1 counts as success; the
                                            // message toast is shown whatever the status.
                                            int status = response.optInt("status");
                                            if(status == 1){
                                                // The device list is fetched again before the local
                                                // list is changed.
                                                AppUtils.fetchDeviceList(activity,false);
                                                // Removal uses the captured position;
                                                // notifyDataSetChanged then rebinds every row, so
                                                // later rows capture their new, shifted positions.
                                                users.remove(position);
                                                notifyDataSetChanged();
                                                activity.onUserRemoved();
                                                // Both screens' device info now point at this
                                                // adapter's list object.
                                                Device_Info_page.deviceInfo.deviceUsers = activity.deviceInfo.deviceUsers = users;
                                            }

                                            UiMessages.showToast(activity, message);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("NO", null).show();
            }
        });



    }


    @Override
    public final int getItemCount() {
        // A null list is treated as empty.
        if(users == null)
            return 0;
        else return users.size();
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so after a removal a different user takes over the id of the
        // removed row.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Every position gets its own view type, for example row 3 gets type 3, so rows never
        // reuse each other's holders; onCreateViewHolder ignores the type and inflates the same
        // layout each time.
        return position;
    }

    /**
     * Looks up the row's views once, so binding only sets their text, visibility and listeners.
     */
    public static final class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView,emailView,numberView,accessView,connectionTypeView;
        ImageView deleteButton;
        UserViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.txtUserName);
            emailView = (TextView) v.findViewById(R.id.txtUserEmail);
            numberView = (TextView) v.findViewById(R.id.txtUserNumber);
            accessView = (TextView) v.findViewById(R.id.txtDeviceAccess);
            connectionTypeView = (TextView) v.findViewById(R.id.txtDeviceConnectionType);

            deleteButton = (ImageView) v.findViewById(R.id.imgDeleteUser);
        }

        @Override
        public final void onClick(View v) {

        }
    }
}
