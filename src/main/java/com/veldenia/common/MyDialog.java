/*
 * Shows a simple alert with an OK button, building it on the top-level activity when the given one
 * is embedded as a child. Pressing OK always dismisses the dialog, and for two specific result
 * messages it also sends a back press to the calling activity. After the dialog is shown, its
 * message text is centred and set to size 16.
 */
package com.veldenia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.veldenia.R;

public class MyDialog extends Dialog {

	Context context;

	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * An embedded child activity resolves to its parent, so the builder and string lookups use the
	 * top-level activity's context.
	 */
	private static Activity getParent(Activity activity) {
		return activity.isChild() ? activity.getParent() : activity;
	}
	
	public static void dialog(final Activity activity, String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent(activity));
		
		if (title != null) {
			builder.setTitle(title);
		}
		
		builder.setMessage(message);
		builder.setPositiveButton(getParent(activity).getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The message text is compared exactly with the registration-success and
				// password-change-success strings. Only those two messages close the screen, and
				// the back press goes to the original activity rather than its parent.
				if(0 == message.compareTo(MyDialog.getParent(activity).getString(R.string.reg_succeed))
					|| 0 == message.compareTo(MyDialog.getParent(activity).getString(R.string.pw_change_success))){
					
					activity.onBackPressed();
				}
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.show();
		
		// The message view can be looked up only after show() has built the dialog, so the styling
		// has to come after the call.
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
		messageText.setTextSize(16);
	}
}
