/*
 * Turns a list of message maps into rows of cell_sys_msg_item, showing title, normalized creation
 * time and content, plus an unread marker when is_read is 0. The activity supplies the list
 * through setData, which also redraws. The adapter keeps that list reference rather than a copy.
 */
package com.melroren.android.lease.activity.message.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.LeaseUtil;

import java.util.List;
import java.util.Map;

public class SysMsgAdapter extends BaseAdapter {
    Activity activity;
    List<Map<String, Object>> data;

    public SysMsgAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both branches store the argument and redraw. A null list makes getCount return 0.
     */
    public void setData(List<Map<String, Object>> data) {
        if (data == null) {
            this.data = null;
            notifyDataSetChanged();
        } else {
            this.data = data;
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * index must be below getCount, and setData must have supplied a non-null list.
     */
    public Map<String, Object> getMessage(int index) {
        return data.get(index);
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused, and a new one is inflated only when none is passed in.
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_sys_msg_item, null);
        }
        Map<String, Object> item = data.get(position);
        TextView textMsgTitle = (TextView) convertView.findViewById(R.id.msg_title);
        TextView textMsgTime = (TextView) convertView.findViewById(R.id.msg_time);
        TextView textMsgContent = (TextView) convertView.findViewById(R.id.msg_content);
        TextView textTipView = (TextView) convertView.findViewById(R.id.msg_tip_view);

        int isRead = CommonUtils.toInt(item.get("is_read"), 0);
        // Both branches set visibility because a recycled row keeps its previous marker state.
        if (isRead == 0) {
            textTipView.setVisibility(View.VISIBLE);
        }else{
            textTipView.setVisibility(View.GONE);
        }

        // A missing key renders as the text "null".
        textMsgTitle.setText(item.get("title") + "");
        textMsgTime.setText(LeaseUtil.normalizeDate(item.get("create_time") + ""));
        textMsgContent.setText(item.get("content") + "");


        return convertView;
    }
}
