/*
 * Screen that checks a drawn gesture. It creates a GestureView in verify mode with the expected
 * password and attaches it to the container. The view reports through the listener. A failure
 * shows a shaking red tip and keeps the wrong drawing for a moment. A success clears the grid and
 * then either returns a result or moves on to setting a new gesture. The forgot link leaves for
 * ForgetGesturePwdActivity.
 */
package com.melroren.android.lease.activity.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.gesture.widget.GestureCallbacks;
import com.melroren.android.lease.activity.gesture.widget.GestureView;

/**
 * Gesture check against the "gesturePsw" extra. A match returns RESULT_OK with verify=true to the
 * caller that awaits a result; opened without one (from settings), it opens GestureLockActivity to
 * set a new gesture instead. Either way this screen finishes.
 */
public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener{
	private GestureView gestureView;
	private TextView tipText;
	private TextView forgetText;
	private FrameLayout gestureContainer;

	private String gesturePsw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_verify);
		setTopbarTitle("验证手势密码", null);
		setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A missing extra leaves an empty password, which no drawn pattern matches.
		gesturePsw = getIntent().getStringExtra("gesturePsw");
		if (gesturePsw == null) {
			gesturePsw = "";
		}

		initViews();
		bindListeners();
	}

	private void initViews() {
		tipText = (TextView) findViewById(R.id.text_tip);
		forgetText = (TextView) findViewById(R.id.text_forget_gesture);

		gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		// true selects verify mode, so onPatternEntered below is never called and is left empty.
		gestureView = new GestureView(this, true, gesturePsw,
				new GestureCallbacks.GestureListener() {

					@Override
					public void onPatternEntered(String passWord) {
					}

					@Override
					public void onVerifyFail() {
						// fromHtml applies the font colour. The tip stays red until this screen
						// closes, since nothing here resets it.
						tipText.setText(Html
								.fromHtml("<font color='#fc0808'>手势密码错误，请重新绘制</font>"));
						Animation shakeAnim = AnimationUtils
								.loadAnimation(GestureVerifyActivity.this,
										R.anim.shake);
						tipText.startAnimation(shakeAnim);
						// The wrong drawing stays visible for 1.5 seconds before clearing.
						gestureView.clearDelayed(1500);
					}

					@Override
					public void onVerifySuccess() {
						gestureView.clearDelayed(0);
						// getCallingActivity is non-null only when the caller used
						// startActivityForResult, and this check tells the two uses apart.
						if (getCallingActivity() != null) {
							Intent in = new Intent();
							in.putExtra("verify", true);
							setResult(RESULT_OK, in);
						} else {
							startActivity(new Intent(GestureVerifyActivity.this,
									GestureLockActivity.class));
						}
						finish();
					}
				});
		// The container's size sets the grid's size; see setParentView.
		gestureView.setParentView(gestureContainer);
	}

	private void bindListeners() {
		forgetText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_forget_gesture:
			// Finished so that the old password passed in the extra is not checked again once a
			// new gesture has been set.
			startActivity(new Intent(this, ForgetGesturePwdActivity.class));
			finish();
			break;

		default:
			break;
		}
	}
}
