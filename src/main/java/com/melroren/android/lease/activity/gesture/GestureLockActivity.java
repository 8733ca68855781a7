/*
 * Sets up a new gesture password by having the user draw the same pattern twice. A GestureView
 * inside gestureContainer reports each finished pattern to the listener built in initViews.
 * firstDraw and firstPattern carry the first drawing over to the second, and LockIndicator shows
 * the first pattern as a preview. Tapping showText restarts the sequence. A matching second
 * drawing is saved through SharedData and returned to the caller as RESULT_OK with verify set to
 * true.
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
import android.widget.Toast;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.gesture.widget.GestureCallbacks;
import com.melroren.android.lease.activity.gesture.widget.GestureView;
import com.melroren.android.lease.activity.gesture.widget.LockIndicator;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;

public class GestureLockActivity extends BaseActivity implements View.OnClickListener{
	private GestureView gestureView;
	private LockIndicator lockIndicator;
	private TextView tipText;
	private TextView showText;
	private FrameLayout gestureContainer;
	
	/**
	 * True while the next valid drawing counts as the first one. It is cleared after each valid
	 * drawing and set back only by tapping showText.
	 */
	private boolean firstDraw = true;
	private String firstPattern = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_psw_canvas_layout);
		setTopbarTitle("创建手势密码", null);
		setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initViews();
		bindListeners();
	}

	private void initViews() {
		showText = (TextView) findViewById(R.id.text_show);
		// Made clickable only once a first pattern exists, so the reset tap cannot act before
		// then.
		showText.setClickable(false);

		// find lock-indicator
		lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);

		tipText = (TextView) findViewById(R.id.text_tip);

		gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		gestureView = new GestureView(this, false, "",
				new GestureCallbacks.GestureListener() {

					@Override
					public void onPatternEntered(String passWord) {
						// A too-short pattern is rejected before firstDraw changes, so the user
						// stays on the same step.
						if (!isValidPattern(passWord)) {
							tipText.setText(Html
									.fromHtml("<font color='#fc0808'>最少链接4个点, 请重新输入</font>"));
							gestureView.clearDelayed(0);
							return;
						}

						if (firstDraw) {
							firstPattern = passWord;
							drawPath(passWord);
							gestureView.clearDelayed(0);
							showText.setClickable(true);
							tipText.setText("请再次设置手势密码");
							showText.setText("点击重新设置");
						} else {
							// After a mismatch, firstDraw is already false and firstPattern is
							// kept, so the next drawing is again compared with the first one. The
							// 1500 ms clear leaves the wrong drawing visible while the tip shakes.
							if (passWord.equals(firstPattern)) {
								Toast.makeText(GestureLockActivity.this, "设置成功",
										Toast.LENGTH_SHORT).show();
								SharedData.getInstance().setGesturePsw(passWord);
								gestureView.clearDelayed(0);
								Intent in = new Intent();
								in.putExtra("verify", true);
								setResult(RESULT_OK, in);
								finish();
							} else {
								tipText.setText(Html
										.fromHtml("<font color='#fc0808'>与上一次绘制不一致，请重新绘制</font>"));
								Animation shakeAnim = AnimationUtils
										.loadAnimation(GestureLockActivity.this,
												R.anim.shake);
								tipText.startAnimation(shakeAnim);
								gestureView.clearDelayed(1500);
							}
						}

						firstDraw = false;
					}

					@Override
					public void onVerifyFail() {
					}

					@Override
					public void onVerifySuccess() {
					}
				});
		gestureView.setParentView(gestureContainer);
		// Starts the indicator with an empty path.
		drawPath("");
	}

	private void bindListeners() {
		showText.setOnClickListener(this);
	}

	private void drawPath(String passWord) {
		lockIndicator.setPath(passWord);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_show:
			// Only firstDraw is reset. firstPattern keeps its old value, but the next valid
			// drawing overwrites it before any comparison.
			firstDraw = true;
			drawPath("");
			tipText.setText("请设置手势密码");

			break;

		default:
			break;
		}

	}

	/**
	 * Requires a non-empty pattern of at least four characters, so "abc" fails and "abcd" passes.
	 */
	private boolean isValidPattern(String pattern) {
		return !CommonUtils.isEmpty(pattern) && pattern.length() >= 4;
	}
}
