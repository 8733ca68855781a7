/*
 * Draws a square 3x3 grid of circles centred in the view, filling the nodes named in the current
 * path string and outlining the rest. setPath stores the string and asks for a redraw, and onDraw
 * works out cell size, radius and stroke from the smaller side on every pass.
 */
package com.melroren.android.lease.activity.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small 3x3 picture of a gesture pattern: the nodes whose codes (1..9) appear in the path given to
 * setPath are drawn filled, the others as rings.
 */
public class LockIndicator extends View {
	private static final int NORMAL_COLOR = 0xFFCCCCCC;
	private static final int SELECTED_COLOR = 0xFF1E88E5;
	/** Default size in dp when the layout gives none. */
	private static final int DEFAULT_SIZE_DP = 40;

	/**
	 * One Paint serves all nine circles, so style and colour are set again before every circle is
	 * drawn.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String path = "";

	public LockIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The node codes to show selected; null or "" shows none.
	 */
	public void setPath(String path) {
		this.path = path == null ? "" : path;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2.0 the default is 80 px; resolveSize keeps an exact size the layout asks for
		// and shrinks the default to fit an upper limit.
		int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The smaller side sets the grid so the circles stay round; the offsets below centre the
		// grid along the longer side.
		int side = Math.min(getWidth(), getHeight());
		if (side <= 0) {
			return;
		}
		float cell = side / 3f;
		// Example: side 90 gives cell 30, radius 10 and stroke 2.5, so each circle spans two
		// thirds of its cell.
		float radius = cell / 3f;
		float stroke = Math.max(1f, radius / 4f);
		paint.setStrokeWidth(stroke);
		float offsetX = (getWidth() - side) / 2f;
		float offsetY = (getHeight() - side) / 2f;
		for (int i = 0; i < 9; i++) {
			float cx = offsetX + (i % 3) * cell + cell / 2f;
			float cy = offsetY + (i / 3) * cell + cell / 2f;
			// Node i is lit when the character '1'+i appears anywhere in path, so i=4 checks for
			// '5', the centre node; order and repeats in the path have no effect.
			if (path.indexOf((char) ('1' + i)) >= 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(SELECTED_COLOR);
				canvas.drawCircle(cx, cy, radius, paint);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(NORMAL_COLOR);
				// The ring is drawn half a stroke smaller so its outer edge meets the same radius
				// as a filled node.
				canvas.drawCircle(cx, cy, radius - stroke / 2f, paint);
			}
		}
	}
}
