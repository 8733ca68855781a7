/*
 * Lists houses, each with a cover image, an optional brand icon and one sub-view per lock in the
 * house map's "locks" list. While building each lock view it copies house-level fields into that
 * lock's map: landlord and contract ids, house id, name, address and brand_id. The map sent to
 * MyDoorLockListener.onLockSelected therefore carries both lock and house data. These writes
 * change the caller's maps in place and repeat on every bind.
 */
package com.melroren.android.lease.activity.doorlock.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melroren.android.lease.R;
import com.melroren.android.lease.uiview.SimpleImageView;
import com.melroren.android.lease.util.CommonUtils;

import java.util.List;
import java.util.Map;

public class MyDoorLockAdapter extends BaseAdapter{

    List<Map<String,Object>> items;
    Activity activity;

    private MyDoorLockListener listener;

    public MyDoorLockAdapter(Activity activity){
        this.activity = activity;
    }

    public void setListener(MyDoorLockListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null empties the list, since getCount then reports 0; the view refreshes either way.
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

        if (convertView == null){
            LayoutInflater lf = activity.getLayoutInflater();
            convertView = lf.inflate(R.layout.cell_my_door_lock_item, null);
        }

        Map<String,Object> item = items.get(position);

        SimpleImageView houseImageView = (SimpleImageView)convertView.findViewById(R.id.house_img);
        ImageView brand = (ImageView) convertView.findViewById(R.id.brand);
        TextView tvHouseName = (TextView) convertView.findViewById(R.id.house_name);
        TextView tvHouseAddress = (TextView) convertView.findViewById(R.id.house_address);
        LinearLayout houseLockView = (LinearLayout) convertView.findViewById(R.id.house_lock_view);
        // Lock views are added on each bind; clearing first keeps a recycled row from stacking
        // another house's locks.
        houseLockView.removeAllViews();



        String urlImages = "" + item.get("house_img");

        String houseImg = "";

        // Entries are scanned in order and the first non-empty one wins, e.g. ["", "x.png"] gives
        // "x.png"; none found leaves houseImg empty.
        List<String> list = gson.fromJson(urlImages, List.class);
        if (list != null && list.size() > 0){

            for (String url : list){
                if (!CommonUtils.isEmpty(url)){
                    houseImg = url;
                    break;
                }
            }
        }



        int brand_id = CommonUtils.toInt(item.get("brand_id"), -1);
        String house_name = "" + item.get("house_name");
        String house_address = "" + item.get("address");


        // A house with no cover clears the image a recycled row may still show.
        houseImageView.setImageURI(CommonUtils.isEmpty(houseImg) ? null : "http://img.example/" + houseImg);

        // Only brand_id 1 shows the icon; 0, the -1 fallback and any other id hide it, so a
        // recycled row never keeps another house's icon.
        if (brand_id > 0){
            if (brand_id == 1){
                brand.setVisibility(View.VISIBLE);
                brand.setImageResource(R.mipmap.vshare_icon);
            }else{
                brand.setVisibility(View.GONE);
            }
        }else{
            brand.setVisibility(View.GONE);
        }

        tvHouseName.setText(house_name);
        tvHouseAddress.setText(house_address);

        // A missing or empty locks list leaves the container empty after the clear above.
        List<Map<String,Object>> locks = (List<Map<String, Object>>) item.get("locks");

        if (locks != null && locks.size() > 0){

            for (final Map<String,Object> lock : locks){

                // Each lock gets a freshly inflated view with no parent, added in list order.
                LayoutInflater lockLayoutInflater = activity.getLayoutInflater();

                View view = lockLayoutInflater.inflate(R.layout.item_door_lock_view, null);

                TextView tvLockName = (TextView) view.findViewById(R.id.lock_name);
                TextView tvLockDate = (TextView) view.findViewById(R.id.lock_date);

                String lockName = "" + lock.get("lockname");
                // Missing start or end times print as "null", e.g. "null 至 null".
                String startTime = lock.get("starttime") + "";
                String endTime = "" + lock.get("endtime");

                tvLockName.setText(lockName);
                tvLockDate.setText(startTime + " 至 " + endTime);

                houseLockView.addView(view);


                //组装锁信息
                lock.put("landlord_id", item.get("landlord_id"));
                lock.put("contract_landId", item.get("contract_landId"));
                lock.put("contract_lessId", item.get("contract_lessId"));
                // The house's own id is stored under the lock's "id" key, replacing any id the
                // lock map held.
                lock.put("id", item.get("id"));

                lock.put("house_name", item.get("house_name"));
                lock.put("address", item.get("address"));
                // Stored as the parsed int, so a missing or unreadable brand is -1 in the lock
                // map, not null.
                lock.put("brand_id", brand_id);

                // The handler captures this lock's map, so each lock view reports its own enriched
                // map; with no listener set, taps do nothing.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null){
                            listener.onLockSelected(lock);
                        }
                    }
                });
            }


        }


        return convertView;
    }


    /**
     * One Gson instance is reused for every row.
     */
    Gson gson = new Gson();


    /**
     * Single callback, fired when a lock sub-view is tapped, with that lock's map after the house
     * fields were added.
     */
    public interface MyDoorLockListener{
        void onLockSelected(Map<String, Object> item);
    }
}
