/*
 * Composite hour-and-minute picker: it inflates a layout holding two NumberPicker widgets, limits
 * them to 0–23 and 0–59 with two-digit labels, and starts them at the device's local time. The
 * hour and minute fields mirror the pickers. Value-change listeners update them when the user
 * scrolls, and setCurrentHour and setCurrentMinute update them when code sets a value. Enabling or
 * disabling the frame reaches both pickers. Across configuration changes the two fields travel in
 * a SavedState parcel and are put back through the setters.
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

public class CurrentSaveTimerPicker extends FrameLayout {
    private static final OnTimeChangedListener defaultListener = new OnTimeChangedListener() {};
    /**
     * Mirrors the hour picker, 0–23; this field, not the picker, is what the getter returns and
     * what gets saved.
     */
    private int hour;
    private OnTimeChangedListener onTimeChangedListener;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private int minute;
    /**
     * Zero-pads to two digits, so 7 shows as "07"; one static instance serves both pickers.
     */
    public static final NumberPicker.Formatter twoDigitFormatter = new NumberPicker.Formatter() {
        public final String format(int value) {
            return String.format("%02d", value);
        }
    };

    public CurrentSaveTimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.hour = 0;
        this.minute = 0;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_current_save_timepicker_widget, this, true);
        this.hourPicker = (NumberPicker) findViewById(R.id.hour);
        this.hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                CurrentSaveTimerPicker.this.hour = newVal;
                CurrentSaveTimerPicker.this.notifyTimeChanged();
            }
        });
        this.minutePicker = (NumberPicker) findViewById(R.id.minute);
        this.minutePicker.setMinValue(0);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setFormatter(twoDigitFormatter);
        this.minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                CurrentSaveTimerPicker.this.minute = newVal;
                CurrentSaveTimerPicker.this.notifyTimeChanged();
            }
        });
        // The hour range is set before setCurrentHour below, because a NumberPicker keeps setValue
        // within its current minimum and maximum.
        this.hourPicker.setMinValue(0);
        this.hourPicker.setMaxValue(23);
        this.hourPicker.setFormatter(twoDigitFormatter);
        // Seeds the pickers with local time. HOUR_OF_DAY (0–23) and MINUTE (0–59) match the
        // picker ranges.
        Calendar calendar = Calendar.getInstance();
        setOnTimeChangedListener(defaultListener);
        setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(calendar.get(Calendar.MINUTE));
        // When the frame starts disabled, for example from its XML attributes, this calls the
        // override below so both pickers are disabled too.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    /**
     * Lets a baseline-aligned parent line this widget up with the hour digits.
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
     * Callers pass 0–23, the picker's range. The field and the picker are updated together, and a
     * null argument throws NullPointerException on unboxing.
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
     * Callers pass 0–59; the field and the minute picker change together.
     */
    public void setCurrentMinute(Integer currentMinute) {
        this.minute = currentMinute.intValue();
        this.minutePicker.setValue(this.minute);
        getCurrentHour().intValue();
        getCurrentMinute().intValue();
    }

    /**
     * View.setEnabled does not reach child views, so each picker is set here.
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
     * Expects the SavedState made by onSaveInstanceState; any other Parcelable type makes the cast
     * throw ClassCastException. Framework state is restored first, then the setters refill the
     * fields and pickers.
     */
    protected void onRestoreInstanceState(Parcelable parcelable) {
        SavedState ss = (SavedState) parcelable;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentHour(Integer.valueOf(ss.savedHour));
        setCurrentMinute(Integer.valueOf(ss.savedMinute));
    }

    /**
     * The parcel holds hour then minute, and writeToParcel and the Parcel constructor must keep
     * that order or the values swap on restore.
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
