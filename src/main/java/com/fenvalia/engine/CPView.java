/*
 * A View that shows an alert with a title, a message and one OK button, which just closes it. The
 * cancelable flag decides whether Back can dismiss the alert.
 */
package com.fenvalia.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

// The engine's view; the renderer itself is not part of this project.
public class CPView extends View {
	public static CPView instance;

	public CPView(Context context) {
		super(context);
		// Each new CPView overwrites this field, so instance always holds the last view built.
		instance = this;
	}

	public void showMessageBox(String title, String message, boolean cancelable) {
		new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
				.setCancelable(cancelable).setPositiveButton(android.R.string.ok, null).show();
	}
}
