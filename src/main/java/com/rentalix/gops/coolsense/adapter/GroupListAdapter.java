/*
 * Binds a list of groups to a RecyclerView, with one row per group holding a name, a delete icon
 * and a long-press area. Credentials read from preferences at construction are kept in package
 * fields, so the delete listeners can build the removal request. The context must be the group
 * management activity, since it is cast to it. Each bind attaches fresh listeners that capture the
 * row position.
 */
package com.rentalix.gops.coolsense.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.gops.coolsense.GroupManagementActivity;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model.Group;
import com.rentalix.gops.coolsense.util.PrefsStore;

import java.util.ArrayList;

public final class GroupListAdapter extends RecyclerView.Adapter {
	private static String logTag = "DeviceUserList_Adapter";
	ArrayList<Group> groups;
	GroupManagementActivity groupActivity;
	private Context context;
	/**
	 * These are read once in the constructor, and each may be null if the preference is absent.
	 * Later changes to the stored values are not picked up.
	 */
	String key, uid, utypeId, secretKey;

	public GroupListAdapter(ArrayList<Group> groups,
							Context context) {
		this.groups = groups;
		this.context = context;
		this.groupActivity = (GroupManagementActivity) context;
		this.key = PrefsStore.getString(groupActivity, "key", null);
		this.uid = PrefsStore.getString(groupActivity, "uid", null);
		this.utypeId = PrefsStore.getString(groupActivity, "utypeid", null);
		this.secretKey = PrefsStore.getString(groupActivity, "User_SecretKey", null);
		setHasStableIds(true);
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position gives each row its own view type, so a holder made for one
		// position is only reused for that same position.
		return position;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_group_manage,
				parent, false);
		return new GroupViewHolder(v);
	}

	@SuppressLint({"ResourceAsColor", "NewApi"})
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		GroupViewHolder holder = (GroupViewHolder) viewHolder;
		Log.e("Adapter", groups.get(position).groupName);
		holder.groupName.setText(groups.get(position).groupName);
		holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));
		holder.itemLayout.setOnLongClickListener(new GroupLongClickListener(this, position));
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty rather than failing.
		return (null != groups ? groups.size() : 0);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	public static final class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView groupName;
		LinearLayout itemLayout;
		ImageView deleteButton;

		GroupViewHolder(View view) {
			super(view);
			this.groupName = view.findViewById(R.id.txtGroupName);
			this.itemLayout = view.findViewById(R.id.ll_main);
			this.deleteButton = view.findViewById(R.id.imgDeleteGroup);
		}

		@Override
		public void onClick(View v) {
		}
	}

}
