/*
 * Shows the learn-mode instructions with a red seconds countdown and starts an 11-second timer
 * stored on the activity, so the activity's reply handler can cancel it once the device answers.
 * If the timer runs out first, it ends learning mode and shows a retry message.
 */
package com.rentalix.gops.coolsense;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class CountdownRunnable implements Runnable {

    final IR_Learn_Layout activity;
    final  String message;

    CountdownRunnable(IR_Learn_Layout activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        // Initial label before the first tick; later ticks rebuild the text from the remaining
        // time.
        String countRed = "<font color='red'>" + "10 second" + "</font>";
        String mess = message + " " + countRed;
        activity.countdownView.setVisibility(View.VISIBLE);
        activity.countdownView.setText(Html.fromHtml(mess), TextView.BufferType.SPANNABLE);
        activity.timeoutTimer = new CountDownTimer(11000, 1000) {

            public void onTick(long seconds) {

                // Integer division of the remaining milliseconds: 10999 ms left shows 10 second,
                // and 999 ms shows 0.
                String seconds1 = "<font color='red'>" + seconds / 1000 + " second" + "</font>";

                String format = message + " " + seconds1;

                activity.countdownView.setText(Html.fromHtml(format), TextView.BufferType.SPANNABLE);
            }

            public void onFinish() {
                Log.e("Learn mode", "Timeout");

                // Re-enables Learn so the user can retry; Save and Test stay disabled.
                activity.learningMode = false;
                activity.learnButton.setEnabled(true);

                activity.countdownView.setVisibility(View.INVISIBLE);
                activity.messageView.setVisibility(View.VISIBLE);
                activity.messageView.setTextColor(Color.RED);
                activity.messageView.setText("No command receive please try again..");
            }
        };
        activity.timeoutTimer.start();
    }


}
