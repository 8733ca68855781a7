/*
 * Shared behaviour for the app's screens. onCreate registers each screen with MainApplication, and
 * onDestroy dismisses any progress dialog before unregistering it. Background work goes through
 * getContent or the static runTask. The listener builds a request on a pool thread, the request is
 * executed there, and taskComplete receives it on the main thread with the same params, so callers
 * branch on params[0]. Only one progress dialog is held at a time. The dialog and title helpers
 * each have a static form that takes a Context or a view.
 */
package com.melroren.android.lease.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.commonlib.customer.LoadingDialog;
import com.melroren.android.lease.R;
import com.melroren.android.lease.callback.InputDialogCallback;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.http.ApiResponse;

/**
 * Base of every screen: background requests (getContent), the progress dialog, toasts, alert
 * dialogs and the top bar. Each screen registers with MainApplication while it lives.
 */
public class BaseActivity extends Activity {

    /**
     * taskWorking builds the request off the UI thread (null for none); taskComplete gets it back,
     * performed, on the UI thread.
     */
    public interface TaskListener {
        ApiResponse taskWorking(String[] params);

        void taskComplete(ApiResponse response, String[] params);
    }

    /**
     * Set by setAsyncListener. While it is null, getContent does nothing, so a subclass must
     * register itself before its first request.
     */
    private TaskListener asyncListener;
    /**
     * The dialog currently shown, or null. showProgressDlg replaces it and removeProgressDlg
     * clears it.
     */
    private LoadingDialog progressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive its screen's window.
        removeProgressDlg();
        super.onDestroy();
        MainApplication.getInstance().unregisterActivity(this);
    }

    public void setAsyncListener(TaskListener listener) {
        this.asyncListener = listener;
    }

    /**
     * Runs listener.taskWorking(params) and the request's execute() on a background thread, then
     * hands the request (null when none was built) to listener.taskComplete on the UI thread.
     */
    public void getContent(final String... params) {
        if (asyncListener != null) {
            runTask(asyncListener, params);
        }
    }

    /**
     * The flow of getContent, shared with the fragments: taskWorking and execute() off the UI
     * thread, taskComplete on it.
     */
    public static void runTask(final TaskListener listener, final String... params) {
        // Created on the calling thread but bound to the main looper. runTask may therefore be
        // called from any thread, and taskComplete still runs on the UI thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, so taskWorking must not touch views. An exception thrown
                // by taskWorking or execute is not caught here, and taskComplete is then never
                // called.
                final ApiResponse response = listener.taskWorking(params);
                if (response != null) {
                    response.execute();
                }
                // The same response object, now executed, is read on the UI thread. params is
                // passed back unchanged so the listener can tell which call finished.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.taskComplete(response, params);
                    }
                });
            }
        });
    }

    public void showProgressDlg() {
        // The default dialog has no icon and can be cancelled with back.
        showProgressDlg(0, "加载中...", true);
    }

    public void showProgressDlg(String msg, boolean cancelable) {
        showProgressDlg(0, msg, cancelable);
    }

    /**
     * iconRes (0 for none) is drawn above the message.
     */
    public void showProgressDlg(int iconRes, String msg, boolean cancelable) {
        // Any earlier dialog is dismissed first, so repeated calls never stack dialogs and
        // progressDlg always refers to the visible one.
        removeProgressDlg();
        progressDlg = new LoadingDialog(this, msg);
        progressDlg.setCancelable(cancelable);
        if (iconRes != 0) {
            // The icon is put on top of the message view, which is found by id in the dialog's
            // layout. If that id is absent, the dialog shows without the icon.
            TextView msgView = (TextView) progressDlg.findViewById(com.app.commonlib.R.id.progress_msg);
            if (msgView != null) {
                msgView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
            }
        }
        progressDlg.show();
    }

    public void removeProgressDlg() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            // Nulled so that a second call, such as the one in onDestroy after a taskComplete,
            // does nothing.
            progressDlg = null;
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showMsgAlert(String msg) {
        // The confirm button's listener is null, so confirming only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * finishOnOk closes this screen when the alert is confirmed.
     */
    public void showSuccessMsgAlert(String msg, final boolean finishOnOk) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * A res id of 0 leaves out the title, the icon or that button. A null listener just closes
     * the dialog.
     */
    public void showAlertDlg(String msg, int titleRes, int iconRes,
                             int negativeTextRes, DialogInterface.OnClickListener negative,
                             int positiveTextRes, DialogInterface.OnClickListener positive,
                             boolean cancelable) {
        alertBuilder(this, msg, titleRes, iconRes, negativeTextRes, negative, positiveTextRes,
                positive, cancelable).show();
    }

    /**
     * The builder of showAlertDlg, shared with the fragments; msg may be null.
     */
    public static AlertDialog.Builder alertBuilder(Context context, String msg, int titleRes, int iconRes,
                                                   int negativeTextRes, DialogInterface.OnClickListener negative,
                                                   int positiveTextRes, DialogInterface.OnClickListener positive,
                                                   boolean cancelable) {
        // Title, icon and buttons are added only for non-zero ids. For example, showAlertDlg(msg,
        // 0, 0, 0, null, R.string.confirm, null, true) gives a message with one button and no
        // title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(cancelable);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        if (negativeTextRes != 0) {
            builder.setNegativeButton(negativeTextRes, negative);
        }
        if (positiveTextRes != 0) {
            builder.setPositiveButton(positiveTextRes, positive);
        }
        return builder;
    }

    /**
     * An alert with one text field holding text; the positive button hands the field to positive.
     */
    public void showAlertEditDlg(int titleRes, int negativeTextRes, DialogInterface.OnClickListener negative,
                                  int positiveTextRes, final InputDialogCallback positive,
                                  boolean cancelable, String text) {
        // Created in code and set as the dialog's body. It is passed to positive so the callback
        // reads the entered text itself.
        final EditText editText = new EditText(this);
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            // Moves the cursor to the end of the pre-filled text.
            editText.setSelection(text.length());
        }
        alertBuilder(this, null, titleRes, 0, negativeTextRes, negative, positiveTextRes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // positive may be null; the button then only closes the dialog.
                        if (positive != null) {
                            positive.onConfirm(dialog, which, editText);
                        }
                    }
                }, cancelable).setView(editText).show();
    }

    public void setTopbarTitle(String title, View.OnClickListener listener) {
        // R.id.topbar_title is looked up in this screen's layout, so a layout without a top bar is
        // silently skipped.
        showTitle((TextView) findViewById(R.id.topbar_title), title, listener);
    }

    /**
     * The top bar title of setTopbarTitle, shared with the fragments; a missing titleView is
     * skipped.
     */
    public static void showTitle(TextView titleView, String title, View.OnClickListener listener) {
        if (titleView != null) {
            titleView.setText(title);
            // A null listener keeps any listener set earlier.
            if (listener != null) {
                titleView.setOnClickListener(listener);
            }
        }
    }

    public void setTopbarTitle(int titleRes, View.OnClickListener listener) {
        setTopbarTitle(getString(titleRes), listener);
    }

    /**
     * Shows the top bar's left button with imageRes; textRes (0 for none) becomes its content
     * description.
     */
    public void setTopbarLeftbtn(int imageRes, int textRes, View.OnClickListener listener) {
        // The button is made visible here. A layout without the button skips all of this.
        ImageView leftBtn = (ImageView) findViewById(R.id.topbar_left_btn);
        if (leftBtn != null) {
            leftBtn.setImageResource(imageRes);
            if (textRes != 0) {
                leftBtn.setContentDescription(getString(textRes));
            }
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(listener);
        }
    }
}
