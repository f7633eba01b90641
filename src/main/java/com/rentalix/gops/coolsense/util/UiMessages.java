/*
 * Shows the app's transient UI: one shared progress dialog with an animated GIF, one error dialog,
 * snackbars, styled toasts and a plain alert. The two dialogs live in static fields, so only the
 * latest of each is tracked across all activities. A show call made while one is still showing
 * does nothing. ApiRequest pairs showProgress with dismissProgress around each request that asks
 * for it.
 */
package com.rentalix.gops.coolsense.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.rentalix.gops.coolsense.R;

public class UiMessages {
    /**
     * Holds the latest toast; each showToast call replaces it.
     */
    static Toast toast = null;
    private static final String tag = "c";
    /**
     * Static, so overlapping callers share one dialog: with two requests in flight, the second
     * showProgress does nothing and the first dismissProgress hides the dialog for both.
     */
    private static Dialog progressDialog, errorDialog;

    /**
     * Any exception from dismissing is printed and swallowed, and with no dialog or a hidden one
     * nothing happens.
     */
    public static void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showProgress(Activity activity) {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                return;


            // A fresh dialog is built for the given activity each time none is showing. It cannot
            // be cancelled by the back key or an outside touch, so only dismissProgress closes it.
            progressDialog = new Dialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progrss_dialog);
            ImageView image = (ImageView) progressDialog.findViewById(R.id.gif);

            // Glide plays the animated loading drawable in the layout's image view.
            Glide.with(activity)
                    .asGif()
                    .load(R.drawable.loading)
                    .into(image);

            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showErrorDialog(final Activity activity, String msg) {
        try {
            // While an error dialog is showing, a second message is dropped rather than queued or
            // replacing the first.
            if (errorDialog != null && errorDialog.isShowing())
                return;
            errorDialog = new Dialog(activity);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            errorDialog.setContentView(R.layout.error_message_dailog_box);
            TextView textView = (TextView) errorDialog.findViewById(R.id.idTvDialogMsg);
            textView.setText(msg);
            Button btnok = (Button) errorDialog.findViewById(R.id.btnOk);
            btnok.getBackground().setLevel(5);
            btnok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // No new error dialog is built while this one shows, so the static field still
                    // points to it when OK is pressed.
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long snackbar on the given view, recoloured with app colours; the context only
     * supplies the colour resources.
     */
    public static void showSnackbar(Context context, View viewcontext, String message) {

        Snackbar snackbar = Snackbar
                .make(viewcontext, message, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(context.getResources().getColor(R.color.login_drawable_back));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        snackbar.show();
    }

    /**
     * Any exception while styling, such as a null view or message text, is logged under tag, and
     * the toast is then not shown.
     */
    public static void showToast(Context context, String message) {
        try {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            View view = toast.getView();
            view.setBackgroundResource(R.drawable.toast_design);
            view.setMinimumHeight(25);
            TextView text = (TextView) view.findViewById(android.R.id.message);
            text.setTextColor(context.getResources().getColor(R.color.white));
            toast.show();
        } catch (Exception e) {
            Log.e(tag, "showToast Exception : " + e.toString());
        }
    }

    /**
     * Builds a new alert on every call, with a single OK button that closes it.
     */
    public static void showAlert(Context context, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Back presses and outside touches cannot close the alert, so OK is the only way out.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        // Showing Alert Message
        alertDialog.create().show();
    }


}
