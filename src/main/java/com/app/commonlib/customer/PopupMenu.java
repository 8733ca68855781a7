/*
 * Static helpers that build and show PopupWindow menus filled from either a string array or a
 * MenuItem list. showMenu shows a full-width menu at the bottom of the screen with a cancel row;
 * showPublicMenu shows one directly under a button, sized to the button. In both, a row click
 * dismisses the window first and then reports the position and its label, taken from labels when
 * set and otherwise from items. Every call builds a new window and adapter, so no state is kept
 * between menus.
 */
package com.app.commonlib.customer;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.app.commonlib.R;
import com.app.commonlib.customer.adapter.PopupMenuAdapter;
import com.app.commonlib.customer.adapter.PublicMenuAdapter;
import com.app.commonlib.customer.model.MenuItem;
import com.app.commonlib.customer.util.DensityUtils;

import java.util.List;

public class PopupMenu {

	/**
	 * Callbacks for the bottom menu; onCancel comes only from the cancel row, not from a touch
	 * outside the window.
	 */
	public interface MenuListener {
		void onCancel();
		void onItemClick(int position,String title);
	}
	
	public interface PublicMenuListener {
		public void onItemClick(int position,String title);
	}
	
	/**
	 * Passes null items, so labels drive both the adapter rows and the text given to onItemClick.
	 */
	public static void showMenu(Activity activity,String[] labels,MenuListener listener){
		showMenuWindow(activity, labels, null, listener);
	}
	
	private static void showMenuWindow(final Activity activity,final String[] labels,final List<MenuItem> items,
			final MenuListener listener) {

		final PopupWindow popupWindow = new PopupWindow(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		View popw_view = inflater.inflate(R.layout.popupmenuview, null);
		final ListView plistView = (ListView) popw_view.findViewById(R.id.plistview);
		
		final PopupMenuAdapter adapter = new PopupMenuAdapter(activity);
		plistView.setAdapter(adapter);
		
		// item click
		plistView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupWindow.dismiss();

				// Same precedence as the adapter, so the reported title always matches the row
				// that was shown.
				if (labels != null) {
					listener.onItemClick(position, labels[position]);
				} else if (items != null) {
					listener.onItemClick(position, items.get(position).getText());
				}
			}
		});

		// cancel click
		View cancelView = popw_view.findViewById(R.id.cancel_textView_ly);
		cancelView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				popupWindow.dismiss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		

		// The adapter is given only one source; a null labels array hands it items instead.
		if (labels != null) {
			adapter.setLabels(labels);
		} else {
			adapter.setItems(items);
		}

		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		// Together with outside-touchable and focusable, a background drawable lets a touch
		// outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		popupWindow.setContentView(popw_view);
		// Anchored at the bottom of the screen with zero offsets, so the menu spans the full width
		// along the bottom edge.
		popupWindow.showAtLocation(plistView,  Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}
	
	/**
	 * Opens the menu just under btnView, left-aligned with it and as wide as it. For example, a
	 * button at (40, 200) with height 60 gives (40, 260).
	 */
	public static void showPublicMenu(Activity activity, View btnView, String [] labels, PublicMenuListener listener, int textColor, int menuRes){
		int[] location = new int[2];
		btnView.getLocationOnScreen(location);
		// The button width becomes the menu width; getWidth is 0 if the button has not been laid
		// out yet.
		int btnWidth = btnView.getWidth();
		int btnHeight = btnView.getHeight();
		int[] menuLocation = new int[2];
		menuLocation[0] = location[0];
		menuLocation[1] = location[1] + btnHeight;
		
		// No gravity makes showAtLocation treat menuLocation as screen coordinates from the top-left.
		showPublicMenuWindow(activity, btnView, labels, null, listener, btnWidth, Gravity.NO_GRAVITY, textColor, menuRes, menuLocation);
	}
	
	/**
	 * Builds the button menu; with BOTTOM gravity location is ignored, otherwise location is used
	 * as the x and y offsets.
	 */
	private static void showPublicMenuWindow(final Activity activity, View targetView, final String[] labels,final List<MenuItem> items,
			final PublicMenuListener listener, int width, int gravity, int textColor, int menuRes, int[] location) {

		final PopupWindow popupWindow = new PopupWindow(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		View popw_view = inflater.inflate(R.layout.popuppublicmenuview, null);
		View popupView = popw_view.findViewById(R.id.popup_view);
		// A menuRes of 0 keeps the background set in the layout.
		if(menuRes != 0)
			popupView.setBackgroundResource(menuRes);
		final ListView plistView = (ListView) popw_view.findViewById(R.id.plistview);
		
		final PublicMenuAdapter adapter = new PublicMenuAdapter(activity);
		// A textColor of 0 leaves the row text colour as the layout defines it.
		if(textColor != 0)
			adapter.setTextColor(textColor);
		plistView.setAdapter(adapter);
		
		// item click
		plistView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupWindow.dismiss();

				if (labels != null) {
					listener.onItemClick(position, labels[position]);
				} else if (items != null) {
					listener.onItemClick(position, items.get(position).getText());
				}
			}
		});
		

		if (labels != null) {
			adapter.setLabels(labels);
		} else {
			adapter.setItems(items);
		}
		
		// A zero width falls back to 150 dp.
		if( width == 0)  
		{
			width = DensityUtils.dpToPx(activity, 150);
		}

		popupWindow.setWidth(width);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		popupWindow.setContentView(popw_view);
		// showPublicMenu always passes NO_GRAVITY, so it takes the located branch below.
		if( gravity == Gravity.BOTTOM)
			popupWindow.showAtLocation(targetView,  Gravity.BOTTOM, 0, 0);
		else
			popupWindow.showAtLocation(targetView,  gravity, location[0], location[1]);
		popupWindow.update();
	}
}
