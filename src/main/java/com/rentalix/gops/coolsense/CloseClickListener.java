/*
 * Closes the command dialog when its close button is pressed, unless the activity is still
 * learning, in which case it only shows a toast.
 */
package com.rentalix.gops.coolsense;

import android.view.View;

import com.rentalix.gops.coolsense.util.UiMessages;

public final class CloseClickListener implements View.OnClickListener
{

	 final IR_Learn_Layout activity;

     public CloseClickListener(IR_Learn_Layout activity)
     {
		 this.activity = activity;

     }
					@Override
					 public final void onClick(View v)
					 {
						 if(activity.learningMode)
						 {
							 UiMessages.showToast(activity,"Please wait device is in learning mode");
							 return;
						 }
						 
						 activity.saveDialog.dismiss();	 
					 }
}
