/*
 * Minutes-and-seconds picker built from two NumberPicker widgets in an inflated layout, with
 * minutes limited to 0–5 and seconds to 0–59 shown with two digits. It starts at the clock's
 * current second and at the current minute capped at 5. The minute and second fields follow the
 * pickers: their change listeners set them on user input, and setCurrentMinute and
 * setCurrentSecond set field and picker together. setEnabled passes its state down to both
 * pickers. SavedState carries both fields across a configuration change, seconds first in the
 * parcel.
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

public class VerificationTimerPicker extends FrameLayout {
    private static final OnTimeChangedListener defaultListener = new OnTimeChangedListener() {};
    private int minute;
    private OnTimeChangedListener onTimeChangedListener;
    private final NumberPicker minutePicker;
    /**
     * Selected second, 0–59; read by the getter and by onSaveInstanceState.
     */
    private int second;
    private final NumberPicker secondPicker;
    /**
     * Pads to two digits, for example 5 becomes "05"; only the seconds picker uses it.
     */
    public static final NumberPicker.Formatter twoDigitFormatter = new NumberPicker.Formatter() {
        public final String format(int value) {
            return String.format("%02d", value);
        }
    };

    public VerificationTimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.second = 0;
        this.minute = 0;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_verification_timepicker_widget, this, true);
        this.secondPicker = (NumberPicker) findViewById(R.id.np_seconds);
        this.secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                VerificationTimerPicker.this.second = newVal;
                VerificationTimerPicker.this.notifyTimeChanged();
            }
        });
        this.minutePicker = (NumberPicker) findViewById(R.id.np_minute);
        this.minutePicker.setMinValue(0);
        // No formatter is set on this picker, so minutes show as single digits such as "3".
        this.minutePicker.setMaxValue(5);
        this.minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                VerificationTimerPicker.this.minute = newVal;
                VerificationTimerPicker.this.notifyTimeChanged();
            }
        });
        // Ranges are set before the seeding calls below, because NumberPicker.setValue keeps to
        // the current minimum and maximum.
        this.secondPicker.setMinValue(0);
        this.secondPicker.setMaxValue(59);
        this.secondPicker.setFormatter(twoDigitFormatter);
        // Seeds from the device clock, with the minute held within the minute picker's 0–5.
        Calendar calendar = Calendar.getInstance();
        setOnTimeChangedListener(defaultListener);
        setCurrentSecond(calendar.get(Calendar.SECOND));
        // At 14:37:12 this seeds second 12 and minute min(37, 5) = 5; at 14:03:50 it seeds 50 and
        // 3.
        setCurrentMinute(Math.min(calendar.get(Calendar.MINUTE), 5));
        // A frame inflated as disabled pushes that state to both pickers through the override
        // below.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    /**
     * Baseline alignment follows the seconds picker's text.
     */
    public int getBaseline() {
        return this.secondPicker.getBaseline();
    }

    private void notifyTimeChanged() {
        getCurrentMinute().intValue();
        getCurrentSecond().intValue();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.onTimeChangedListener = listener;
    }

    public Integer getCurrentMinute() {
        return this.minute;
    }

    /**
     * Callers pass 0–5, the minute picker's range; a null argument throws NullPointerException on
     * unboxing.
     */
    public void setCurrentMinute(Integer currentMinute) {
        this.minute = currentMinute.intValue();
        this.minutePicker.setValue(this.minute);
        getCurrentMinute().intValue();
        getCurrentSecond().intValue();
    }

    public Integer getCurrentSecond() {
        return this.second;
    }

    /**
     * Callers pass 0–59; the field and the seconds picker change together.
     */
    public void setCurrentSecond(Integer currentSecond) {
        this.second = currentSecond.intValue();
        this.secondPicker.setValue(this.second);
        notifyTimeChanged();
    }

    /**
     * View.setEnabled leaves children unchanged, so both pickers are set here.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.minutePicker.setEnabled(enabled);
        this.secondPicker.setEnabled(enabled);
    }

    public interface OnTimeChangedListener {
    }

    protected Parcelable onSaveInstanceState() {
        // Arguments follow the constructor's (minute, second) parameter order, even though the
        // constructor assigns the second first.
        return new SavedState(super.onSaveInstanceState(), this.minute, this.second);
    }

    /**
     * Needs the SavedState from onSaveInstanceState, since any other Parcelable makes the cast
     * throw ClassCastException. Framework state comes back first, then second and minute through
     * the setters.
     */
    protected void onRestoreInstanceState(Parcelable parcelable) {
        SavedState ss = (SavedState) parcelable;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentSecond(Integer.valueOf(ss.savedSecond));
        setCurrentMinute(Integer.valueOf(ss.savedMinute));
    }

    /**
     * Second is written before minute, and the Parcel constructor must read in that same order or
     * the two values swap.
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
        final int savedMinute;
        final int savedSecond;

        /**
         * The base constructor reads the framework state first, so the two ints follow.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            this.savedSecond = parcel.readInt();
            this.savedMinute = parcel.readInt();
        }

        private SavedState(Parcelable superState, int minute, int second) {
            super(superState);
            this.savedSecond = second;
            this.savedMinute = minute;
        }

        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.savedSecond);
            dest.writeInt(this.savedMinute);
        }
    }
}
