/*
 * Supplies the rows of the bottom popup menu from a string array or a MenuItem list, preferring
 * labels when both are set. Each setter calls notifyDataSetChanged so the attached list redraws at
 * once. getView recycles row views, sets the label and hides the divider under the last row only.
 * getItem and getItemId return fixed values, so callers must map clicks by position.
 */
package com.app.commonlib.customer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.commonlib.R;
import com.app.commonlib.customer.model.MenuItem;

import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {

    Activity activity;
    
    String[] labels =null;
    List<MenuItem> items =null;

    public PopupMenuAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }
    
    public void setItems(List<MenuItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		// Example: three labels give 3, whatever items holds; with both sources null the list is
		// empty.
		return labels != null ? labels.length : items !=null ? items.size():0;
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
        // Inflates a row only when the list offers no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.cell_popupmenu, null);
        }
        TextView textView = (TextView)convertView.findViewById(R.id.popup_label);
        View cutView = convertView.findViewById(R.id.cutline);
        
        if (null != labels) {
            textView.setText(labels[index]);
            // Reset to visible first because a recycled view may come from the last row, where the
            // divider was hidden.
            cutView.setVisibility(View.VISIBLE);
            // Example: with 3 labels, index 2 gives 3, which equals the length, so only the final
            // row loses its divider.
            if(index + 1 == labels.length){
            	cutView.setVisibility(View.GONE);
            }
        } else if (null != items){
            MenuItem item = items.get(index);
            textView.setText(item.text);
            cutView.setVisibility(View.VISIBLE);
            if(index + 1 == items.size()){
            	cutView.setVisibility(View.GONE);
            }
        }

        return convertView;
	}

}
