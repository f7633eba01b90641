/*
 * Opens the activity's group dialog for the pressed row. Returning false reports the long press as
 * not consumed, so other handlers may still react.
 */
package com.rentalix.gops.coolsense.adapter;

import android.view.View;

final class GroupLongClickListener implements View.OnLongClickListener {
    final GroupListAdapter adapter;
    final int position;

    GroupLongClickListener(GroupListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final boolean onLongClick(View v) {
        this.adapter.groupActivity.showGroupDialog(this.position);
        return false;
    }
}
