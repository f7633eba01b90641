package com.rentalix.gops.coolsense.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rentalix.gops.coolsense.Device_Info_page;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model.Group;
import com.rentalix.gops.coolsense.util.PrefsStore;

import java.util.ArrayList;

/**
 * Lists groups as single-choice rows. The selected flags are changed on the Group objects
 * themselves, so whoever holds the same list sees the choice without a callback.
 */
public final class DeviceUserListAdapter extends RecyclerView.Adapter {
    private static String logTag = "DeviceUserList_Adapter";
    ArrayList<Group> items;
    private Context context;
    private Device_Info_page deviceInfoPage;
    String key = null;
    String uid = null;
    String utypeId = null;
    String userSecretKey = null;

    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     */
    public DeviceUserListAdapter(ArrayList<Group> items, Context context) {
        this.items = items;
        this.context = context;
        // The context must be a Device_Info_page; any other context fails here with a
        // ClassCastException.
        this.deviceInfoPage = (Device_Info_page) this.context;

        // These values are read once per adapter, so later changes to the stored values are not
        // seen until a new adapter is built.
        this.key = PrefsStore.getString(deviceInfoPage, "key", null);
        this.uid = PrefsStore.getString(deviceInfoPage, "uid", null);
        this.utypeId = PrefsStore.getString(deviceInfoPage, "utypeid", null);
        this.userSecretKey = PrefsStore.getString(deviceInfoPage, "User_SecretKey", null);

        this.setHasStableIds(true);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view
    // holder
    public static final class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout mainLayout;
        TextView groupNameView;
        RadioButton selectRadio;

        UserViewHolder(View itemView) {
            super(itemView);

            groupNameView = (TextView) itemView.findViewById(R.id.txtGroupName);
            selectRadio = (RadioButton) itemView.findViewById(R.id.chkSelect);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.ll_main);

        }

        @Override
        public void onClick(View v) {

        }
    }

    // Return the size of your data-set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the adapter can be built before the groups arrive.
        if (items == null) return 0;
        return items.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_group_selection, parent, false);

        return new UserViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @SuppressLint({"ResourceAsColor", "NewApi"})
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Holders passed here are assumed to come from this adapter; any other holder type throws
        // on the cast.
        UserViewHolder holder = (UserViewHolder) viewHolder;
        // - get an element from your dataset at this position
        // - replace the contents of the view with that element
        Log.e("Adapter", items.get(position).groupName);

        holder.groupNameView.setText(items.get(position).groupName);

        // The check state is reset from the model on every bind because rows are reused. Without
        // this, a reused row would keep the previous group's check.
        holder.selectRadio.setChecked(items.get(position).selected);

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // only the clicked group stays selected
                for (int i = 0; i < items.size(); i++) {

                    if (i == position) {
                        if (!items.get(i).selected) {
                            items.get(i).selected = true;
                        }
                    } else {
                        items.get(i).selected = false;
                    }
                }
                // refresh all rows
                notifyDataSetChanged();
            }
        });

        // The radio button takes its own clicks, so it needs the same handler as the row, or
        // tapping the radio directly would not update the model.
        holder.selectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // only the clicked group stays selected
                for (int i = 0; i < items.size(); i++) {

                    if (i == position) {
                        if (!items.get(i).selected) {
                            items.get(i).selected = true;
                        }
                    } else {
                        items.get(i).selected = false;
                    }
                }
                // refresh all rows
                notifyDataSetChanged();
            }
        });
    }

    // The position doubles as the view type
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    // The position doubles as the item id
    @Override
    public long getItemId(int position) {
        return position;
    }

}
