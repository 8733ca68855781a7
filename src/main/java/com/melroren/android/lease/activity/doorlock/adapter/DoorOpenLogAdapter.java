/*
 * Lists door-open log entries from maps, one row each, showing the entry's name, creation time and
 * a line built from its type and lock name.
 */
package com.melroren.android.lease.activity.doorlock.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.util.CommonUtils;

import java.util.List;
import java.util.Map;

public class DoorOpenLogAdapter extends BaseAdapter{

    List<Map<String,Object>> items;
    Activity activity;

    public DoorOpenLogAdapter(Activity activity){
        this.activity = activity;


    }

    /**
     * Passing null empties the list, since getCount then reports 0; either way the view refreshes.
     */
    public void setItems(List<Map<String, Object>> items) {
        if (items == null){
            this.items = null;
            notifyDataSetChanged();
        }else{
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Map<String, Object> getMapItem(int position){
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMapItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as is; the three texts below are overwritten on every bind.
        if (convertView == null){
            LayoutInflater lf = activity.getLayoutInflater();
            convertView = lf.inflate(R.layout.cell_door_open_log_item, null);
        }

        Map<String,Object> item = items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView time = (TextView) convertView.findViewById(R.id.date_time);
        TextView doorInfo = (TextView) convertView.findViewById(R.id.door_info);

        // Concatenation prints a missing key as the text "null".
        name.setText("" + item.get("name"));
        time.setText("" + item.get("gmt_create"));
        // Only type 0 gets the label; any other or missing type (fallback -1) leaves an empty
        // prefix, so with lock_name "Front", type 0 shows the label, a slash and "Front", and type
        // 2 gives "/Front".
        String doorType = CommonUtils.toInt(item.get("type"), -1) == 0 ? "手机开门" : "";
        doorInfo.setText(doorType + "/" + item.get("lock_name"));

        return convertView;
    }

}
