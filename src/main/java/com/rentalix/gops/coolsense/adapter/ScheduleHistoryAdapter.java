/*
 * Shows schedule history entries in a list view. Each row gives the action name with a small gray
 * trigger label, and the current, temperature and humidity values joined by bars. It also shows a
 * motion line, the entry index, and the time and date followed by small gray details. The gray
 * parts are built as HTML and converted with Html.fromHtml.
 */
package com.rentalix.gops.coolsense.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model2.HistoryItem;

import java.util.ArrayList;

public final class ScheduleHistoryAdapter extends BaseAdapter implements ListAdapter {
	private ArrayList<HistoryItem> histories;
	private Context context;

	public ScheduleHistoryAdapter(ArrayList<HistoryItem> histories, Context context) {
		this.histories = histories;
		this.context = context;
	}

	public final int getCount() {
		return histories.size();
	}

	public final Object getItem(int index) {
		return histories.get(index);
	}

	public final long getItemId(int index) {
		return 0;
	}

	@SuppressLint("InflateParams")
	public final View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_schedule_history, null);
		}
		TextView txtLogID = (TextView) view
				.findViewById(R.id.txtScheduleHistoryID);
		TextView txtCurValue = (TextView) view.findViewById(R.id.txtSchedule_CurrentValue);
		TextView txtMotionFlag = (TextView) view.findViewById(R.id.txtSchedule_MotionFlag);
		TextView txtName = (TextView) view
				.findViewById(R.id.txtSchedule_Name_lv);
		TextView txtDateTime = (TextView) view
				.findViewById(R.id.txtDateTime);
		// Only the codes "1" to "5" map to a label. Any other code leaves the label empty and
		// shows " () ". A null triggerType throws on equals.
		String evtType = "";
		if (histories.get(position).triggerType.equals("1")) {
			evtType = "Motion event";
		} else if (histories.get(position).triggerType.equals("2")) {
			evtType = "Temperature event";
		} else if (histories.get(position).triggerType.equals("3")) {
			evtType = "Time event";
		} else if (histories.get(position).triggerType.equals("4")) {
			evtType = "Mobile";
		} else if (histories.get(position).triggerType.equals("5")) {
			evtType = "Switch";
		}
		// The label sits in parentheses inside two small tags. For example, code "3" gives the
		// action name followed by a gray " (Time event) ".
		String html = "<small><small><font color='gray'>" + " (" + evtType + ") "
				+ "</font></small></small>";
		// actionName is joined before converting, so it is parsed as HTML together with the label.
		txtName.setText(Html.fromHtml(histories.get(position).actionName + html), TextView.BufferType.SPANNABLE);
		// Values are joined as they are, so 2.5, 30 and 60 give "2.5  |  30  |  60", and a null
		// field prints as null.
		txtCurValue.setText(histories.get(position).current + "  |  " + histories.get(position).temperature + "  |  " + histories.get(position).humidity);
		// Only the exact string "1" counts as motion available, and anything else shows not
		// available. A null motion throws.
		txtMotionFlag.setText(histories.get(position).motion.equals("1") ? "Motion available" : "Motion not available");
		// Adding an empty string converts the index to text for setText.
		txtLogID.setText(histories.get(position).index + "");
		html = "<small><small><font color='gray'>"
				+ histories.get(position).details + "</font></small></small>";
		// Time and date are set as plain text with a trailing newline, then the details HTML is
		// appended so it shows on the next line.
		txtDateTime.setText(histories.get(position).time + " " + histories.get(position).date + "\n", TextView.BufferType.SPANNABLE);
		txtDateTime.append(Html.fromHtml(html));
		return view;
	}
}
