/*
 * Callback for an input dialog's confirm button, given the dialog, the button and the text field.
 */
package com.melroren.android.lease.callback;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The confirm button of an input dialog, handed the dialog's text field.
 */
public interface InputDialogCallback {
    void onConfirm(DialogInterface dialog, int which, EditText editText);
}
