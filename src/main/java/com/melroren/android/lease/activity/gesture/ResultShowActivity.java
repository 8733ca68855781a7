/*
 * Shows the code extra from the launching Intent, after a fixed prefix, in the result TextView. A
 * missing extra appears as the text "null".
 */
package com.melroren.android.lease.activity.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;

public class ResultShowActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_gesture_result_layout);
		Intent in = getIntent();
		TextView result = (TextView) findViewById(R.id.result);
		result.setText("手势密码是：" + in.getStringExtra("code"));
	}
}
