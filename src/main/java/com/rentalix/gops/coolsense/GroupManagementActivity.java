/*
 * Lists the device groups cached under "Key_session_showDevices" and lets the user add a group or
 * rename one through a dialog. The cached list is filtered, sorted by numeric orderBy and held in
 * the groups list, which is the same instance the GroupListAdapter shows. Saving sends action
 * "adddevicegroupname" with formevent "1" for add or "2" for rename. On status 1 the local list is
 * changed in place, the adapter and the empty-state text are refreshed, and a fresh device list is
 * requested. showGroupDialog is public and takes a position in this sorted list, or -1.
 */
package com.rentalix.gops.coolsense;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalix.gops.coolsense.adapter.GroupListAdapter;
import com.rentalix.gops.coolsense.model.Group;
import com.rentalix.gops.coolsense.util.ApiRequest;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.ResponseCallback;
import com.rentalix.gops.coolsense.util.UiMessages;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GroupManagementActivity extends AppCompatActivity {
    RecyclerView groupRecyclerView;
    TextView noGroupsText;
    FloatingActionButton addGroupButton;
    /**
     * Replaced each time showGroupDialog runs; the save callback reads this field when the reply
     * arrives.
     */
    Dialog groupDialog;
    Gson gson = new Gson();

    /**
     * Passed to the adapter as this same instance, so any change must be followed by
     * notifyDataSetChanged and updateEmptyView.
     */
    ArrayList<Group> groups = new ArrayList<>();
    String key, uid, utypeId, secretKey;
    GroupListAdapter groupAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_management);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Uses the same "KeepScreenON" preference that the switch on the settings screen saves.
        if (PrefsStore.getBoolean(this, "KeepScreenON", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        key = PrefsStore.getString(this, "key", null);
        uid = PrefsStore.getString(this, "uid", null);

        utypeId = PrefsStore.getString(this, "utypeid", null);
        secretKey = PrefsStore.getString(this, "User_SecretKey", null);

        noGroupsText = findViewById(R.id.txtNoGroups);

        addGroupButton = findViewById(R.id.fabAddGroup);

        String groupListJson = PrefsStore.getString(getApplicationContext(), "Key_session_showDevices", null);

        // A TypeToken keeps the element type, so Gson builds Group objects rather than generic
        // maps for the elements.
        Type listType = new TypeToken<ArrayList<Group>>() {}.getType();

        ArrayList<Group> cachedGroups = gson.fromJson(groupListJson, listType);

        // Group id "0" is skipped
        for(int i=0;i< cachedGroups.size();i++)
        {
            Group grp = cachedGroups.get(i);
            if(!grp.grpId.equals("0")){
                groups.add(grp);
            }
        }
        // orderBy is compared as a number, so "10" sorts after "9" instead of before "2" as it
        // would in string order.
        Collections.sort(groups, (g1, g2) -> {
            int a = Integer.valueOf(g1.orderBy);
            int b = Integer.valueOf(g2.orderBy);
            return Integer.valueOf(a).compareTo(Integer.valueOf(b));
        });


        groupRecyclerView=findViewById(R.id.recyleview_GroupList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        groupRecyclerView.setLayoutManager(mLayoutManager);
        groupAdapter = new GroupListAdapter(groups,this);
        groupRecyclerView.setAdapter(groupAdapter);


        // -1 puts the dialog in add mode.
        addGroupButton.setOnClickListener(v -> showGroupDialog(-1));

        // Shows the "no groups" text when the filtered list is empty.
        updateEmptyView();
    }

    // position -1 adds a new group, otherwise renames the group at position
    public final void showGroupDialog(final int position) {
        groupDialog = new Dialog(this);
        groupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        groupDialog.setContentView(R.layout.popup_addgroup);
        groupDialog.setCancelable(true);

        TextView title = groupDialog.findViewById(R.id.txtTitle);
        Button btnCancel = groupDialog.findViewById(R.id.txtCancel);
        Button btnSave = groupDialog.findViewById(R.id.txtSave);
        EditText edtGroup = groupDialog.findViewById(R.id.edtAddGroup);

        String btnText;

        if (position == -1) {
            btnText = "Add";
            title.setText("Add Group");
        } else {
            btnText = "Change";
            // Rename mode prefills the current name; position indexes the sorted list held here,
            // not the cached one.
            edtGroup.setText(groups.get(position).groupName);
            title.setText("Change Group Name");
        }
        btnSave.setText(btnText);

        btnCancel.setOnClickListener(v -> groupDialog.dismiss());

        btnSave.setOnClickListener(v -> {
            String groupName = edtGroup.getText().toString();
            // The text is sent as typed; only an empty field is refused, with a toast and no
            // request.
            if (groupName.length() > 0) {
                // "1" means add and "2" means rename; only a rename also sends the group's id.
                String formEvent = (position == -1) ? "1" : "2";
                Map<String, String> params = new HashMap<>();
                params.put("key", key);
                params.put("uid", uid);
                params.put("utypeid", utypeId);
                params.put("secretkey", secretKey);
                params.put("action", "adddevicegroupname");
                params.put("groups", groupName);
                params.put("formevent", formEvent);
                if (formEvent.equals("2")) {
                    Log.e("Pos", position + " " + groups.get(position).grpId);
                    params.put("id", groups.get(position).grpId);
                }

                Log.e("Add Group", " params: " + params.keySet());
                ApiRequest.postRequest(GroupManagementActivity.this, true, GroupManagementActivity.this, "https://api.devicehub.example/service/devicegroup/", params, new ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("Add Group", " response: " + response);
                            JSONObject json = new JSONObject(response);
                            String message = json.optString("message");
                            int status = json.optInt("status");
                            if (status == 1) {
                                // The dialog is cancelable, so it may already be closed when the
                                // reply arrives.
                                if (groupDialog.isShowing()) {
                                    groupDialog.dismiss();
                                }
                                // Starts a refresh of the full device list in addition to the
                                // local list update below.
                                AppUtils.fetchDeviceList(GroupManagementActivity.this,false);
                                // The whole response body is parsed as a Group, so the reply must
                                // carry the group fields at its top level.
                                Group grp = gson.fromJson(json.toString(),Group.class);
                                // A new group is appended at the end without re-sorting; a rename
                                // replaces the entry at its position, keeping the order.
                                if (formEvent.equals("1"))
                                {
                                   groups.add(grp);
                                }
                                else if (formEvent.equals("2")){
                                    Log.e("Value", grp.grpId + " "+ grp.groupName);
                                    groups.set(position, grp);
                                }
                                groupAdapter.notifyDataSetChanged();
                                updateEmptyView();
                            }
                            // The server message is shown for any status, but no toast appears if
                            // parsing throws.
                            UiMessages.showToast(GroupManagementActivity.this, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            } else {
                UiMessages.showToast(this, "Please enter group name");
            }

        });

        groupDialog.show();
    }

    /**
     * Hides the empty-state text while at least one group is present; called after the first fill
     * and after each successful save.
     */
    public final void updateEmptyView() {
        noGroupsText.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
