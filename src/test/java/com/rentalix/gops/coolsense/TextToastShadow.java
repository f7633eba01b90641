/*
 * Replaces Robolectric's Toast.makeText so that text toasts carry a view, as they do on a device.
 */
package com.rentalix.gops.coolsense;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view; on a device, an app with targetSdk 28 gets one holding
 * the text as android.R.id.message, which UiMessages.showToast styles before it shows the toast.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
    /**
     * Calls ShadowToast first so the text is still recorded for getTextOfLatestToast. It then
     * wraps a TextView with the id android.R.id.message in a LinearLayout and sets that as the
     * toast's view.
     */
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(message);
        toast.setView(layout);
        return toast;
    }
}
