/*
 * Lists learned IR codes in a list view, with a checkbox image for each entry's selected state.
 * Selected entries also get a test button. The test button sends the code through the learning
 * activity, and the edit button asks that activity to open its save dialog for the row. The
 * context must be that activity, since it is cast to it.
 */
package com.rentalix.gops.coolsense.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rentalix.gops.coolsense.IR_Learn_Layout;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model2.SettingItem;
import com.rentalix.gops.coolsense.util.AppUtils;

import java.util.ArrayList;

public final class IrListAdapter extends BaseAdapter implements ListAdapter {
	/**
	 * The empty list made here is replaced by the one passed to the constructor.
	 */
	private ArrayList<SettingItem> irCodes = new ArrayList<>();
	private Context context;
	IR_Learn_Layout learnActivity;
	ProgressDialog progressDialog;

	public IrListAdapter(ArrayList<SettingItem> irCodes, Context context) {
		this.irCodes = irCodes;
		this.context = context;
		this.learnActivity = (IR_Learn_Layout) context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Please wait...");
	}

	public final int getCount() {
		return irCodes.size();
	}

	public final Object getItem(int index) {
		return irCodes.get(index);
	}

	public final long getItemId(int index) {
		return 0;
	}

	public final View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_ir_list, null);
		}
		TextView txtTitle = (TextView) view.findViewById(R.id.txtIRName);
		ImageButton imgTest = (ImageButton) view.findViewById(R.id.imgIRTest);
		ImageButton imgEdit = (ImageButton) view.findViewById(R.id.imgEditIR);
		ImageView imgStatus = (ImageView) view.findViewById(R.id.imgIRStatus);
		txtTitle.setText(irCodes.get(position).name);
		// Visibility and image are set in both branches because a reused row may still show the
		// previous entry's state.
		if (irCodes.get(position).selected) {
			imgTest.setVisibility(View.VISIBLE);
			imgStatus.setImageResource(android.R.drawable.checkbox_on_background);
		} else {
			imgTest.setVisibility(View.GONE);
			imgStatus.setImageResource(android.R.drawable.checkbox_off_background);
		}
		// Listeners are replaced on every bind, so a reused row acts on its current position.
		View.OnClickListener onPlay = new View.OnClickListener() {
			public void onClick(View v) {
				// The code is sent as one character after the "FIRC#" prefix. It is read at click
				// time, so the list contents at that moment are used.
				String command = "FIRC#" + AppUtils.intToChar(irCodes.get(position).code);
				learnActivity.sendCommand(command);
			}
		};
		imgTest.setOnClickListener(onPlay);
		imgEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the row position rather than the item, so the activity looks the entry up
				// itself.
				learnActivity.showSaveDialog(position);
			}
		});
		return view;
	}

}
