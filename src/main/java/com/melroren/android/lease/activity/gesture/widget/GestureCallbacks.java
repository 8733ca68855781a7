/*
 * Listener contract through which GestureView reports a finished drawing: the raw pattern in
 * drawing mode, or a pass or a fail against the password in verify mode.
 */
package com.melroren.android.lease.activity.gesture.widget;

/**
 * Callbacks of {@link GestureView}.
 */
public interface GestureCallbacks {

	interface GestureListener {
		/**
		 * Drawing mode: the finished pattern, the codes (1..9) of the touched nodes in order.
		 */
		void onPatternEntered(String pattern);

		/**
		 * Verify mode: the pattern differs from the password.
		 */
		void onVerifyFail();

		/**
		 * Verify mode: the pattern equals the password.
		 */
		void onVerifySuccess();
	}
}
