/*
 * Asks the user to confirm removal of one group row. Only the YES button carries a listener, which
 * starts the removal request. NO just closes the dialog, and nothing changes until the server
 * answers.
 */
package com.rentalix.gops.coolsense.adapter;

import android.app.AlertDialog;
import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final GroupListAdapter adapter;
    final int position;

    DeleteClickListener(GroupListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final void onClick(View v) {
        new AlertDialog.Builder(adapter.groupActivity)
                .setMessage("Are you sure you want to remove this group?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("YES", new DeleteConfirmListener(adapter, position))
                .setNegativeButton("NO", null)
                .show();
    }
}
