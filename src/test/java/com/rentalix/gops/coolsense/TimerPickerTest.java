/*
 * Checks that three custom time pickers keep their values when the screen is destroyed and built
 * again from saved state. For each picker, the getters and the NumberPicker wheels inside it must
 * show the same restored values. A new VerificationTimerPicker's minute getter must agree with its
 * wheel from the start.
 */
package com.rentalix.gops.coolsense;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.rentalix.gops.coolsense.view.CurrentSaveTimerPicker;
import com.rentalix.gops.coolsense.view.CycleTimerPicker;
import com.rentalix.gops.coolsense.view.VerificationTimerPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimerPickerTest extends AppTestBase {

    /** A picker on a screen that is turned: the screen is made again and its views get their state back. */
    private static <T extends View> T turned(Function<Context, T> make, Consumer<T> set) {
        ActivityController<Activity> before = Robolectric.buildActivity(Activity.class).setup();
        T picker = make.apply(before.get());
        // Android saves and restores view state by id, so both pickers get the same id, 1; without
        // an id nothing would be restored.
        picker.setId(1);
        before.get().setContentView(picker);
        set.accept(picker);
        Bundle state = new Bundle();
        // State is saved before pause, stop and destroy, the order a real rotation follows, so the
        // bundle holds the set values.
        before.saveInstanceState(state).pause().stop().destroy();

        // The new activity is created from the saved bundle; restoreInstanceState after start()
        // gives the new picker its values back.
        ActivityController<Activity> after = Robolectric.buildActivity(Activity.class).create(state);
        T again = make.apply(after.get());
        again.setId(1);
        after.get().setContentView(again);
        after.start().restoreInstanceState(state).resume().visible();
        return again;
    }

    /**
     * Reads the wheel inside the picker, so a restore that updates the getter but not the display
     * still fails.
     */
    private static int shown(View picker, int id) {
        return ((NumberPicker) picker.findViewById(id)).getValue();
    }

    @Test
    public void eachPickerKeepsItsValuesAcrossARotation() {
        CurrentSaveTimerPicker save = turned(c -> new CurrentSaveTimerPicker(c, null), p -> {
            p.setCurrentHour(7);
            p.setCurrentMinute(45);
        });
        assertEquals(7, (int) save.getCurrentHour());
        assertEquals(45, (int) save.getCurrentMinute());
        assertEquals(7, shown(save, R.id.hour));
        assertEquals(45, shown(save, R.id.minute));

        CycleTimerPicker cycle = turned(c -> new CycleTimerPicker(c, null), p -> {
            p.setCurrentHour(23);
            p.setCurrentMinute(5);
        });
        assertEquals(23, (int) cycle.getCurrentHour());
        assertEquals(5, (int) cycle.getCurrentMinute());
        assertEquals(23, shown(cycle, R.id.hour));
        assertEquals(5, shown(cycle, R.id.minute));

        VerificationTimerPicker verify = turned(c -> new VerificationTimerPicker(c, null), p -> {
            p.setCurrentMinute(3);
            p.setCurrentSecond(20);
        });
        assertEquals(3, (int) verify.getCurrentMinute());
        assertEquals(20, (int) verify.getCurrentSecond());
        assertEquals(3, shown(verify, R.id.np_minute));
        assertEquals(20, shown(verify, R.id.np_seconds));

        VerificationTimerPicker fresh = new VerificationTimerPicker(app, null);
        assertEquals(shown(fresh, R.id.np_minute), (int) fresh.getCurrentMinute());
    }
}
