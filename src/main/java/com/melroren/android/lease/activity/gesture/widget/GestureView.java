/*
 * Custom ViewGroup that draws and reads a 3x3 pattern. placeNodes computes the node bounds for a
 * size. The constructor, setParentView and onMeasure all go through placeNodes, so the child
 * views, touch hit-testing and lines share one geometry. onTouchEvent adds nodes to selected and
 * pattern as the finger passes over them. dispatchDraw joins the selected centres and, while
 * drawing, trails a line to the finger. On lift, onDrawFinished compares or reports the pattern.
 * clear, called directly or through the delayed clearTask, returns all of this state to empty.
 */
package com.melroren.android.lease.activity.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melroren.android.lease.activity.gesture.GestureNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 gesture grid. Its nine children are the nodes' image views (codes 1..9, row by row),
 * laid out at the nodes' bounds; touching a node lights it and lines join the lit nodes. On lift
 * the pattern (the codes in touch order) is compared with the password in verify mode, otherwise
 * handed to onPatternEntered. The grid stays as drawn until clearDelayed resets it.
 */
public class GestureView extends ViewGroup {
	/**
	 * Node states passed to GestureNode.setState. clear returns every node to STATE_NORMAL.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_SELECTED = 1;
	private static final int STATE_WRONG = 16;

	/**
	 * LINE_COLOR is the line colour while drawing and after a reset. WRONG_LINE_COLOR replaces it
	 * after a failed verify, until clear.
	 */
	private static final int LINE_COLOR = 0xFF1E88E5;
	private static final int WRONG_LINE_COLOR = 0xFFFC0808;
	/** Side of one grid cell in dp, used while the parent has not been laid out yet. */
	private static final int FALLBACK_CELL_DP = 100;

	private final boolean verify;
	private final String password;
	private final GestureCallbacks.GestureListener listener;

	/**
	 * nodeViews is indexed by code minus 1 and never changes. nodes is rebuilt by each placeNodes
	 * with fresh bounds but reuses the same views.
	 */
	private final List<ImageView> nodeViews = new ArrayList<ImageView>();
	private final List<GestureNode> nodes = new ArrayList<GestureNode>();
	/**
	 * The touched nodes, in touch order. pattern holds their codes as text, so both grow together,
	 * and clear empties both.
	 */
	private final List<GestureNode> selected = new ArrayList<GestureNode>();
	private final StringBuilder pattern = new StringBuilder();

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Main-looper handler, so the delayed reset from clearDelayed runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable clearTask = new Runnable() {
		@Override
		public void run() {
			clear();
		}
	};

	/** Grid size the nodes were placed for. */
	private int gridWidth, gridHeight;
	/**
	 * True from a down event until the lift or a cancel. Move and up events are ignored while it
	 * is false.
	 */
	private boolean drawing = false;
	private float fingerX, fingerY;

	public GestureView(Context context, boolean verify, String password,
			GestureCallbacks.GestureListener listener) {
		super(context);
		this.verify = verify;
		this.password = password == null ? "" : password;
		this.listener = listener;
		setWillNotDraw(false);

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		// 3 dp converted to pixels.
		linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		linePaint.setColor(LINE_COLOR);

		for (int i = 0; i < 9; i++) {
			ImageView imageView = new ImageView(context);
			nodeViews.add(imageView);
			addView(imageView);
		}
		// Places the nodes at the fallback size, 3 x 100 dp = 300 dp square, so the view has
		// geometry before it is measured.
		int fallback = fallbackSize();
		placeNodes(fallback, fallback);
	}

	/**
	 * Adds this grid to the given container, sized from the container's width (a fixed size when
	 * the container has not been laid out yet).
	 */
	public void setParentView(ViewGroup parent) {
		int width = parent.getWidth();
		int height = parent.getHeight();
		// A container that has not been laid out reports 0, hence the fallback. A container with a
		// width but zero height gives a square of that width.
		if (width <= 0) {
			width = fallbackSize();
			height = width;
		} else if (height <= 0) {
			height = width;
		}
		placeNodes(width, height);
		// With a wrap-content height, onMeasure uses the width as the height, capped by the space
		// offered.
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Resets the grid (nodes normal, no lines, empty pattern) after the given delay; 0 resets now.
	 */
	public void clearDelayed(long delayMillis) {
		// Any pending reset is removed first, so only the latest request counts. For example, a
		// new touch cancels the 1.5 s reset left by a failed attempt.
		handler.removeCallbacks(clearTask);
		if (delayMillis <= 0) {
			clear();
		} else {
			handler.postDelayed(clearTask, delayMillis);
		}
	}

	private int fallbackSize() {
		return (int) (3 * FALLBACK_CELL_DP * getResources().getDisplayMetrics().density);
	}

	/**
	 * Places the nine nodes in a square of the smaller side, centred in width x height. Each node
	 * keeps a sixth of its cell as margin on every side; touch hit-testing uses the same bounds.
	 */
	private void placeNodes(int width, int height) {
		gridWidth = width;
		gridHeight = height;
		// Example with a 900 x 1200 area: side 900, cell 300, margin 50, offsetY 150. Node 1 then
		// spans x 50..250 and y 200..400, and each node is 200 px square.
		int side = Math.min(width, height);
		int cell = side / 3;
		int margin = cell / 6;
		int offsetX = (width - side) / 2;
		int offsetY = (height - side) / 2;

		// Old states are copied by index, so a re-placement in the middle of a drawing keeps lit
		// or wrong nodes as they were.
		List<GestureNode> old = new ArrayList<GestureNode>(nodes);
		nodes.clear();
		for (int i = 0; i < 9; i++) {
			int left = offsetX + (i % 3) * cell + margin;
			int top = offsetY + (i / 3) * cell + margin;
			GestureNode node = new GestureNode(left, left + cell - 2 * margin, top,
					top + cell - 2 * margin, nodeViews.get(i), i + 1);
			node.setState(old.isEmpty() ? STATE_NORMAL : old.get(i).getState());
			nodes.add(node);
		}
		// Selected nodes are kept in touch order, now with their new bounds.
		for (int i = 0; i < selected.size(); i++) {
			// Codes run from 1 to 9, so code minus 1 indexes the rebuilt list.
			selected.set(i, nodes.get(selected.get(i).getCode() - 1));
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// An unbounded or zero width falls back to the width last placed for.
		int width = (widthMode == MeasureSpec.UNSPECIFIED || widthSize <= 0) ? gridWidth : widthSize;
		// The height defaults to the width, for a square grid. An exact height is taken as given,
		// and an at-most height is used only when it is smaller.
		int height = width;
		if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST && heightSize > 0 && heightSize < height) {
			height = heightSize;
		}
		// Placing nodes only when the size changes avoids rebuilding them on every measure pass.
		if (width != gridWidth || height != gridHeight) {
			placeNodes(width, height);
		}
		for (GestureNode node : nodes) {
			// Every node is square, so one size serves both measure specs.
			int size = node.getRight() - node.getLeft();
			nodeViews.get(node.getCode() - 1).measure(
					MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Bounds are in this view's coordinates, the same coordinates touch events use, so the
		// children line up with hit-testing.
		for (GestureNode node : nodes) {
			nodeViews.get(node.getCode() - 1).layout(node.getLeft(), node.getTop(),
					node.getRight(), node.getBottom());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new drawing replaces whatever is still shown.
			clearDelayed(0);
			drawing = true;
			fingerX = x;
			fingerY = y;
			selectAt(x, y);
			invalidate();
			// Returning true on down makes the view receive the move and up events that follow.
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!drawing) {
				return false;
			}
			fingerX = x;
			fingerY = y;
			selectAt(x, y);
			invalidate();
			return true;

		case MotionEvent.ACTION_UP:
			if (!drawing) {
				return false;
			}
			// The lift point can still add one last node.
			selectAt(x, y);
			drawing = false;
			invalidate();
			onDrawFinished();
			return true;

		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			clear();
			return true;

		default:
			return super.onTouchEvent(event);
		}
	}

	private void selectAt(float x, float y) {
		GestureNode node = nodeAt(x, y);
		// Each node counts once per drawing, so passing back over a lit node adds nothing. Nodes
		// lying between two touched ones are not added.
		if (node != null && !selected.contains(node)) {
			node.setState(STATE_SELECTED);
			selected.add(node);
			pattern.append(node.getCode());
		}
	}

	private GestureNode nodeAt(float x, float y) {
		for (GestureNode node : nodes) {
			// The bounds are half-open and exclude the margins, so points in the gaps between
			// nodes hit nothing.
			if (x >= node.getLeft() && x < node.getRight() && y >= node.getTop()
					&& y < node.getBottom()) {
				return node;
			}
		}
		return null;
	}

	private void onDrawFinished() {
		String entered = pattern.toString();
		// A lift that touched no node reports nothing and leaves the grid idle.
		if (entered.length() == 0) {
			return;
		}
		if (verify) {
			// The codes are compared as text. For example, a stroke down the left column and then
			// along the bottom row gives 14789.
			if (password.equals(entered)) {
				if (listener != null) {
					listener.onVerifySuccess();
				}
			} else {
				// The wrong drawing stays on screen in the wrong colours until the caller clears
				// it.
				for (GestureNode node : selected) {
					node.setState(STATE_WRONG);
				}
				linePaint.setColor(WRONG_LINE_COLOR);
				invalidate();
				if (listener != null) {
					listener.onVerifyFail();
				}
			}
		} else if (listener != null) {
			listener.onPatternEntered(entered);
		}
	}

	private void clear() {
		drawing = false;
		selected.clear();
		pattern.setLength(0);
		for (GestureNode node : nodes) {
			node.setState(STATE_NORMAL);
		}
		linePaint.setColor(LINE_COLOR);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Lines join consecutive selected nodes. They are drawn after the children, so they lie
		// over the node images.
		for (int i = 1; i < selected.size(); i++) {
			GestureNode from = selected.get(i - 1);
			GestureNode to = selected.get(i);
			canvas.drawLine(from.getCenterX(), from.getCenterY(), to.getCenterX(),
					to.getCenterY(), linePaint);
		}
		// The trailing segment to the finger appears only while drawing, so it disappears on lift.
		if (drawing && !selected.isEmpty()) {
			GestureNode last = selected.get(selected.size() - 1);
			canvas.drawLine(last.getCenterX(), last.getCenterY(), fingerX, fingerY, linePaint);
		}
	}
}
