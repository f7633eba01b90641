/*
 * Two NumberPicker widgets, hours 0–23 and minutes 0–59, shown zero-padded, make up a time-of-day
 * picker that begins at the current local time. The int fields hour and minute hold the selected
 * time. The pickers' change listeners write into them on user input, and setCurrentHour and
 * setCurrentMinute write both the field and the picker. setEnabled disables or enables the whole
 * widget, children included. The nested SavedState parcels the two fields so the selection
 * survives a configuration change and is restored through the same setters.
 */
package com.rentalix.gops.coolsense.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.rentalix.gops.coolsense.R;

import java.util.Calendar;

public class CycleTimerPicker extends FrameLayout {
    private static final OnTimeChangedListener defaultListener = new OnTimeChangedListener() {};
    /**
     * Holds the selected hour; the getter and onSaveInstanceState read it rather than the picker.
     */
    private int hour;
    private OnTimeChangedListener onTimeChangedListener;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private int minute;
    /**
     * Formats each value with "%02d", so 4 appears as "04" and 23 as "23".
     */
    public static final NumberPicker.Formatter twoDigitFormatter = new NumberPicker.Formatter() {
        public final String format(int value) {
            return String.format("%02d", value);
        }
    };

    public CycleTimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.hour = 0;
        this.minute = 0;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_cycle_timepicker_widget, this, true);
        this.hourPicker = (NumberPicker) findViewById(R.id.hour);
        this.hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                CycleTimerPicker.this.hour = newVal;
                CycleTimerPicker.this.notifyTimeChanged();
            }
        });
        this.minutePicker = (NumberPicker) findViewById(R.id.minute);
        this.minutePicker.setMinValue(0);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setFormatter(twoDigitFormatter);
        this.minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                CycleTimerPicker.this.minute = newVal;
                CycleTimerPicker.this.notifyTimeChanged();
            }
        });
        // Ranges come before the seeding calls below, since NumberPicker.setValue stays within the
        // current minimum and maximum; at 18:42 both 18 and 42 fit.
        this.hourPicker.setMinValue(0);
        this.hourPicker.setMaxValue(23);
        this.hourPicker.setFormatter(twoDigitFormatter);
        // Starts at the device's current time.
        Calendar calendar = Calendar.getInstance();
        setOnTimeChangedListener(defaultListener);
        setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(calendar.get(Calendar.MINUTE));
        // A frame already disabled at inflation passes that state to both pickers through the
        // override below.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    /**
     * Baseline-aligned layouts line this widget up with the hour picker's text.
     */
    public int getBaseline() {
        return this.hourPicker.getBaseline();
    }

    private void notifyTimeChanged() {
        getCurrentHour().intValue();
        getCurrentMinute().intValue();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.onTimeChangedListener = listener;
    }

    public Integer getCurrentHour() {
        return this.hour;
    }

    /**
     * Expects 0–23. Field and picker are set together, and a null argument fails with
     * NullPointerException when unboxed.
     */
    public void setCurrentHour(Integer currentHour) {
        this.hour = currentHour.intValue();
        this.hourPicker.setValue(this.hour);
        notifyTimeChanged();
    }

    public Integer getCurrentMinute() {
        return this.minute;
    }

    /**
     * Expects 0–59; stores the value and moves the minute picker to it.
     */
    public void setCurrentMinute(Integer currentMinute) {
        this.minute = currentMinute.intValue();
        this.minutePicker.setValue(this.minute);
        getCurrentHour().intValue();
        getCurrentMinute().intValue();
    }

    /**
     * Children are not enabled or disabled by View.setEnabled, so both pickers are set explicitly.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.minutePicker.setEnabled(enabled);
        this.hourPicker.setEnabled(enabled);
    }

    public interface OnTimeChangedListener {
    }

    protected Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), this.hour, this.minute);
    }

    /**
     * The cast needs the SavedState from onSaveInstanceState, and any other Parcelable throws
     * ClassCastException. The super state goes back first, then hour and minute return through the
     * setters.
     */
    protected void onRestoreInstanceState(Parcelable parcelable) {
        SavedState ss = (SavedState) parcelable;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentHour(Integer.valueOf(ss.savedHour));
        setCurrentMinute(Integer.valueOf(ss.savedMinute));
    }

    /**
     * Hour is written before minute, and the Parcel constructor reads them in that same order.
     */
    static final class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        final int savedHour;
        final int savedMinute;

        /**
         * The base constructor consumes the framework state first, leaving the two ints next in
         * the parcel.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            this.savedHour = parcel.readInt();
            this.savedMinute = parcel.readInt();
        }

        private SavedState(Parcelable superState, int hour, int minute) {
            super(superState);
            this.savedHour = hour;
            this.savedMinute = minute;
        }

        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.savedHour);
            dest.writeInt(this.savedMinute);
        }
    }
}
