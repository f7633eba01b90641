/*
 * Shows device schedules in a list view, one row per schedule, turning each schedule's flags into
 * which widgets are visible and checked. A row shows either a relay state label or an execute
 * button, and either a time range or a full-day box. It also shows optional motion and temperature
 * details, and either a date or weekday boxes. The execute button sends an EXEC command through
 * the device activity, which the context must be, since it is cast to it. Each flag sets both of
 * its branches, so reused rows do not keep another schedule's state for those widgets.
 */
package com.rentalix.gops.coolsense.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentalix.gops.coolsense.Device_Live_stat_Activity;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model2.Schedule;
import com.rentalix.gops.coolsense.util.AppUtils;

import java.util.ArrayList;

public final class ScheduleAdapter extends BaseAdapter implements ListAdapter {
	private ArrayList<Schedule> schedules;
	private Context context;
	/**
	 * This is the same object as context, kept under its concrete type so sendCommand can be
	 * called.
	 */
	private Device_Live_stat_Activity deviceActivity;

	public ScheduleAdapter(ArrayList<Schedule> schedules, Context context) {
		this.schedules = schedules;
		this.context = context;
		this.deviceActivity = (Device_Live_stat_Activity) context;
	}

	public final int getCount() {
		return schedules.size();
	}

	public final Object getItem(int index) {
		return schedules.get(index);
	}

	public final long getItemId(int index) {
		return 0;
	}

	/**
	 * position is final so the execute listener can capture it.
	 */
	public final View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_schedule, null);
		}
		view.setLongClickable(true);
		TextView txtName = view
				.findViewById(R.id.txtSchedule_Name_lv);
		ImageButton btnExecute = view.findViewById(R.id.imgScheduleExecute);
		TextView txtRelayEvent = view.findViewById(R.id.txtRelayEvent);
		CheckBox chkFullDay = view.findViewById(R.id.chkFullDay);
		TextView txtStartTime = view
				.findViewById(R.id.txtStartTime_lv);
		TextView txtEndTime = (TextView) view
				.findViewById(R.id.txtEndTime_lv);
		TextView txtDate = view.findViewById(R.id.txtDate);
		LinearLayout llDays = view.findViewById(R.id.ll_days);
		CheckBox chkMonday = view.findViewById(R.id.chkMonday_lv);
		CheckBox chkTuesday = view.findViewById(R.id.chkTuesday_lv);
		CheckBox chkWednesday = view.findViewById(R.id.chkWednesday_lv);
		CheckBox chkThursday = view.findViewById(R.id.chkThursday_lv);
		CheckBox chkFriday = view.findViewById(R.id.chkFriday_lv);
		CheckBox chkSaturday = view.findViewById(R.id.chkSaturday_lv);
		CheckBox chkSunday = view.findViewById(R.id.chkSunday_lv);
		CheckBox chkMotion = view.findViewById(R.id.chkMotion);
		RadioGroup rgMotion = view.findViewById(R.id.rg_Motion);
		// These are assigned only inside the branches below, to whichever button gets checked.
		RadioButton rbNormalMotion, rbInverseMotion;
		TextView txtRetriggerTime = view.findViewById(R.id.txtRetriggerTime);
		CheckBox chkTemperature = view.findViewById(R.id.chkTemperature);
		RadioGroup rgTemperature = view.findViewById(R.id.rg_Temp);
		RadioButton rbNormalTemp, rbInverseTemp;
		TextView txtTemperature = view.findViewById(R.id.txtTemperature);
		// The listener reads the schedule at click time, so it uses the list contents at that
		// moment rather than at bind time.
		btnExecute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flag 2 marks a date-based schedule and 1 a weekday one. For example, a weekday
                // schedule with id 7 sends "EXEC#", then the character for 1, then the character
                // for 7.
                int flag = (schedules.get(position).isDateBased) ? 2 : 1;
                deviceActivity.sendCommand("EXEC#" + AppUtils.intToChar
                        (flag)
                        + AppUtils.intToChar(schedules.get(position).id));
            }
        });
		txtName.setText(schedules.get(position).name);
		// Relay-event schedules show ON or OFF from relayOn in place of the execute button, so
		// they cannot be run from the row.
		if (schedules.get(position).relayEvent) {
			btnExecute.setVisibility(View.GONE);
			txtRelayEvent.setVisibility(View.VISIBLE);
			txtRelayEvent.setText(schedules.get(position).relayOn ? "ON" : "OFF");
		} else {
			btnExecute.setVisibility(View.VISIBLE);
			txtRelayEvent.setVisibility(View.GONE);
		}
		// Without a time range the full-day box is shown. Its checked state is not set here, so it
		// keeps whatever state it already had.
		if (schedules.get(position).hasTimeRange) {
			chkFullDay.setVisibility(View.GONE);
			txtStartTime.setVisibility(View.VISIBLE);
			txtEndTime.setVisibility(View.VISIBLE);
			txtStartTime.setText("From - " + AppUtils.formatTime12h(schedules.get(position).startTime));
			txtEndTime.setText("To - " + AppUtils.formatTime12h(schedules.get(position).endTime));
		} else {
			chkFullDay.setVisibility(View.VISIBLE);
			txtStartTime.setVisibility(View.GONE);
			txtEndTime.setVisibility(View.GONE);
		}
		if (schedules.get(position).motionEnabled) {
			txtRetriggerTime.setVisibility(View.VISIBLE);
			rgMotion.setVisibility(View.VISIBLE);
			chkMotion.setChecked(true);
			// motionTimeout is stored as a string and parsed here. A null or non-numeric value
			// throws NumberFormatException and the row is not rendered.
			txtRetriggerTime.setText(AppUtils.formatDuration(Integer.parseInt(schedules.get(position).motionTimeout)));
			Log.e("Adapter Motion " + position, schedules.get(position).motionChoice + "");
			// The group's first child is taken as the normal button and the second as the inverse,
			// so the layout's child order must match.
			if(schedules.get(position).motionChoice) {
				rbNormalMotion = (RadioButton) rgMotion.getChildAt(0);
				rbNormalMotion.setChecked(true);
			} else {
				rbInverseMotion = (RadioButton) rgMotion.getChildAt(1);
				rbInverseMotion.setChecked(true);
			}
		} else {
			rgMotion.setVisibility(View.GONE);
			txtRetriggerTime.setVisibility(View.GONE);
			// Unchecking here matters for reused rows that last showed a motion schedule. The
			// radio buttons keep their old checked state but are hidden.
			chkMotion.setChecked(false);
		}
		if (schedules.get(position).tempEnabled) {
			txtTemperature.setVisibility(View.VISIBLE);
			rgTemperature.setVisibility(View.VISIBLE);
			chkTemperature.setChecked(true);
			// The temperature is shown as is with a Celsius sign, so 24 gives 24°C.
			txtTemperature.setText(schedules.get(position).temperature + "\u00b0C");
			Log.e("Adapter Temperature " + position, schedules.get(position).temperatureChoice + "");
			if(schedules.get(position).temperatureChoice) {
				rbNormalTemp = (RadioButton) rgTemperature.getChildAt(0);
				rbNormalTemp.setChecked(true);
			} else {
				rbInverseTemp = (RadioButton) rgTemperature.getChildAt(1);
				rbInverseTemp.setChecked(true);
			}
		} else {
			rgTemperature.setVisibility(View.GONE);
			txtTemperature.setVisibility(View.GONE);
			chkTemperature.setChecked(false);
		}
		// Date-based schedules show one formatted date and hide the weekday boxes. The boxes are
		// only updated when they are shown.
		if (schedules.get(position).isDateBased) {
			txtDate.setVisibility(View.VISIBLE);
			llDays.setVisibility(View.GONE);
			txtDate.setText(AppUtils.formatDateShort(schedules.get(position).date));
		} else {
			txtDate.setVisibility(View.GONE);
			llDays.setVisibility(View.VISIBLE);

			// Each weekday box mirrors its flag in both directions, for the same reason as the
			// other branches.
			if (schedules.get(position).monday) {
				chkMonday.setChecked(true);
			} else {
				chkMonday.setChecked(false);
			}
			if (schedules.get(position).tuesday) {
				chkTuesday.setChecked(true);
			} else {
				chkTuesday.setChecked(false);
			}
			if (schedules.get(position).wednesday) {
				chkWednesday.setChecked(true);
			} else {
				chkWednesday.setChecked(false);
			}
			if (schedules.get(position).thursday) {
				chkThursday.setChecked(true);
			} else {
				chkThursday.setChecked(false);
			}
			if (schedules.get(position).friday) {
				chkFriday.setChecked(true);
			} else {
				chkFriday.setChecked(false);
			}
			if (schedules.get(position).saturday) {
				chkSaturday.setChecked(true);
			} else {
				chkSaturday.setChecked(false);
			}
			if (schedules.get(position).sunday) {
				chkSunday.setChecked(true);
			} else {
				chkSunday.setChecked(false);
			}
		}
		return view;
	}
}
