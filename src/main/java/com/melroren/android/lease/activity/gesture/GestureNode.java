/*
 * Holds one node of the gesture grid: its pixel bounds, a centre derived from them, the ImageView
 * that draws it, a state and a numeric code. setState both records the state and swaps the
 * ImageView background to match. Equality and hashing use only the bounds and the ImageView, so
 * two nodes with different code or state can still be equal.
 */
package com.melroren.android.lease.activity.gesture;

import android.widget.ImageView;

import com.melroren.android.lease.R;

public class GestureNode {
	/** 定义点的边界 */
	private int left;
	private int right;
	private int top;
	private int bottom;

	private int centerX;
	private int centerY;

	private ImageView imageView;

	private int state;

	private int code;

	public GestureNode(int leftX, int rightX, int topY, int bottomY,
			ImageView imageView, int code) {

		left = leftX;
		right = rightX;
		top = topY;
		bottom = bottomY;

		this.imageView = imageView;
		// Integer division truncates, so bounds of 0 and 101 give a centreX of 50.
		this.centerX = (leftX + rightX) / 2;
		this.centerY = (topY + bottomY) / 2;
		this.code = code;
	}

	public int getLeft() {
		return left;
	}

	public int getRight() {
		return right;
	}

	public int getTop() {
		return top;
	}

	public int getBottom() {
		return bottom;
	}

	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return centerY;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		// Values other than 0, 1 and 16 are stored but leave the background unchanged.
		switch (state) {

		// normal
		case 0:
			imageView.setBackgroundResource(R.mipmap.gesture_node_normal);
			break;

		// selected
		case 1:
			imageView.setBackgroundResource(R.mipmap.gesture_node_pressed);
			break;

		// wrong
		case 16:
			imageView.setBackgroundResource(R.mipmap.gesture_node_wrong);
			break;

		default:
			break;
		}
	}

	public int getCode() {
		return code;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal nodes get equal hashes. The centres need no
		// term because they follow from the bounds.
		final int prime = 31;
		int result = 1;
		result = prime * result + bottom;
		result = prime * result
				+ ((imageView == null) ? 0 : imageView.hashCode());
		result = prime * result + left;
		result = prime * result + right;
		result = prime * result + top;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GestureNode other = (GestureNode) obj;
		if (bottom != other.bottom)
			return false;
		if (imageView == null) {
			if (other.imageView != null)
				return false;
		} else if (!imageView.equals(other.imageView))
			return false;
		if (left != other.left)
			return false;
		if (right != other.right)
			return false;
		if (top != other.top)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Point [leftX=" + left + ", rightX=" + right + ", topY=" + top
				+ ", bottomY=" + bottom + "]";
	}

}
