/*
 * A centred dialog showing a message in a custom progress layout, which closes itself as soon as
 * its window loses focus.
 */
package com.app.commonlib.customer;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.app.commonlib.R;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, String msg) {
		// Uses the library's loading_dialog style when no theme is given.
		this(context, R.style.loading_dialog, msg);
	}

	public LoadingDialog(Context context, int theme, String msg) {
		super(context, theme);
		setContentView(R.layout.progress_dialog_custom);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		TextView messageView = (TextView) findViewById(R.id.progress_msg);

		if (messageView != null) {
			messageView.setText(msg);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Any loss of focus, such as another window coming to the front, dismisses the dialog.
		if (!hasFocus) {
			dismiss();
		}
	}
}
