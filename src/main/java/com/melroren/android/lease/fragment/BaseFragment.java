/*
 * Base for fragments that show a titled top bar, a loading dialog, toasts and alert dialogs. A
 * subclass sets rootView, registers a LockRequestHandler and calls requestData. The handler builds
 * and runs its request through BaseActivity.runTask, which returns on the UI thread. The fragment
 * tracks at most one loading dialog, and the handler's onResponse must call dismissLoading itself,
 * since the success path never closes the dialog. Toasts and dialogs are skipped when no activity
 * is attached.
 */
package com.melroren.android.lease.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.commonlib.customer.LoadingDialog;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.http.ApiResponse;

/**
 * Base of the home tabs: rootView, the top bar title, background requests (requestData) with a
 * loading dialog, toasts and alert dialogs.
 */
public class BaseFragment extends Fragment {

    /**
     * createRequest builds the request off the UI thread (null for none); onResponse gets it
     * back, performed, on the UI thread.
     */
    public interface LockRequestHandler {
        /**
         * params is the same array passed to requestData.
         */
        ApiResponse createRequest(String[] params);

        void onResponse(ApiResponse response, String[] params);
    }

    /**
     * Subclasses must set this before initTitle, which looks up the top bar title inside it.
     */
    protected View rootView;
    private LockRequestHandler requestHandler;
    private LoadingDialog loadingDialog;

    public void initTitle(String title, View.OnClickListener listener) {
        BaseActivity.showTitle((TextView) rootView.findViewById(R.id.topbar_title), title, listener);
    }

    public void setRequestHandler(LockRequestHandler handler) {
        this.requestHandler = handler;
    }

    /**
     * Shows the loading dialog, runs createRequest(params) and the request's execute() on a
     * background thread, then hands the request (null when none was built) to onResponse on the
     * UI thread, while this fragment is still added.
     */
    public void requestData(final String... params) {
        // The handler is captured now, so a later setRequestHandler does not affect a request
        // already running.
        final LockRequestHandler handler = requestHandler;
        if (handler == null) {
            return;
        }
        // With no handler set, no dialog appears and nothing runs.
        showLoading();
        BaseActivity.runTask(new BaseActivity.TaskListener() {
            @Override
            public ApiResponse taskWorking(String[] params) {
                return handler.createRequest(params);
            }

            @Override
            public void taskComplete(ApiResponse response, String[] params) {
                // A detached fragment never reaches onResponse; only the dialog is closed. While
                // attached, closing it is onResponse's job.
                if (isAdded()) {
                    handler.onResponse(response, params);
                } else {
                    dismissLoading();
                }
            }
        }, params);
    }

    private void showLoading() {
        // Any earlier dialog is closed first, so a second requestData never leaves an orphaned
        // dialog behind.
        dismissLoading();
        if (getActivity() != null) {
            // When no activity is attached no dialog is made, and dismissLoading then has nothing
            // to close.
            loadingDialog = new LoadingDialog(getActivity(), "加载中...");
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showToast(String msg) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A res id of 0 leaves out the title or that button. A null listener just closes the dialog.
     */
    public void showDialog(String msg, int titleRes,
                           int negativeTextRes, DialogInterface.OnClickListener negative,
                           int positiveTextRes, DialogInterface.OnClickListener positive,
                           boolean cancelable) {
        // A detached fragment shows nothing and the listeners never fire.
        if (getActivity() == null) {
            return;
        }
        BaseActivity.alertBuilder(getActivity(), msg, titleRes, 0, negativeTextRes, negative,
                positiveTextRes, positive, cancelable).show();
    }
}
