/*
 * Supplies the rows of the button-anchored popup menu, from a non-empty string array or else a
 * MenuItem list. The setters call notifyDataSetChanged, while setTextColor takes effect on the
 * next getView. Each row gets its label, an optional colour resolved from a resource id, and a
 * divider hidden under the last row. MenuItem rows with an icon id above zero show that icon and
 * align their content to the left.
 */
package com.app.commonlib.customer.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.commonlib.R;
import com.app.commonlib.customer.model.MenuItem;

import java.util.List;

public class PublicMenuAdapter extends BaseAdapter {

    Activity activity;
    String[] labels = null;
    List<MenuItem> items;
    /**
     * A colour resource id, resolved through getResources().getColor; 0 means keep the layout's
     * colour.
     */
    int textColorRes;

    public PublicMenuAdapter(Activity activity) {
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
    
    public void setTextColor(int textColor) {
        this.textColorRes = textColor;
    }

	@Override
	public int getCount() {
        // Labels take precedence; example: two labels give 2 even when items also holds entries.
        return labels != null ? labels.length : items != null ? items.size() : 0;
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
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.cell_popup_publicmenu, null);
        }
        LinearLayout menuView = (LinearLayout)convertView.findViewById(R.id.menu_view);
        TextView textView = (TextView)convertView.findViewById(R.id.popup_label);
        View cutView = convertView.findViewById(R.id.cutline);
        
        // An empty labels array counts as no labels, so rows come from items.
        if (labels != null && labels.length > 0) {
            textView.setText(labels[index]);
            if(textColorRes != 0)
            	textView.setTextColor(activity.getResources().getColor(textColorRes));
            // Reset to visible first because a recycled view may come from the last row.
            cutView.setVisibility(View.VISIBLE);
            if(index + 1 == labels.length){
            	cutView.setVisibility(View.GONE);
            }
        } else {
        	MenuItem item = items.get(index);
            textView.setText(item.text);
            if(textColorRes != 0)
            	textView.setTextColor(activity.getResources().getColor(textColorRes));
            // Only ids above zero count as icons, so 0 leaves the image as the layout defines it.
            if (item.iconResId > 0) {
            	// Left alignment keeps the icon and text together at the start of the row.
            	menuView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            	ImageView image = (ImageView)convertView.findViewById(R.id.image);
            	image.setVisibility(View.VISIBLE);
            	image.setImageResource(item.iconResId);
            }
            cutView.setVisibility(View.VISIBLE);
            if(index + 1 == items.size()){
            	cutView.setVisibility(View.GONE);
            }
        }

        return convertView;
	}

}
