/*
 * Lists houses, each row showing a cover image, a name and an address read from a map. The cover
 * is the first non-empty URL in the JSON array stored under "house_img", parsed with the Gson
 * instance kept in the class. The image view keeps the chosen URL as its tag, and getView loads
 * the image only when that tag matches the row's cover.
 */
package com.melroren.android.lease.activity.doorlock.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melroren.android.lease.R;
import com.melroren.android.lease.util.CommonUtils;

import java.util.List;
import java.util.Map;

public class DoorHouseAdapter extends BaseAdapter{

    List<Map<String,Object>> items;
    Activity activity;

    public DoorHouseAdapter(Activity activity){
        this.activity = activity;
    }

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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null){
            LayoutInflater lf = activity.getLayoutInflater();
            convertView = lf.inflate(R.layout.cell_door_house_item, null);
        }

        Map<String,Object> item = items.get(position);

        SimpleDraweeView houseImageView = (SimpleDraweeView)convertView.findViewById(R.id.house_img);

        // A missing key becomes the text "null" here; the parsed list is null-checked before use.
        String urlImages = "" + item.get("house_img");

        String houseImg = "";

        if (!CommonUtils.isEmpty(urlImages)){

            List<String> list = gson.fromJson(urlImages, List.class);

            if (list != null && list.size() > 0){

                // Scans in order and stops at the first non-empty entry, e.g. ["", "a.jpg",
                // "b.jpg"] picks "a.jpg"; an all-empty list leaves houseImg empty.
                for (String url : list){
                    if (!CommonUtils.isEmpty(url)){
                        houseImg = url;
                        break;
                    }
                }
            }
        }



        // The tag is overwritten only when a cover was found, so with no cover a recycled view
        // keeps the tag it had before.
        if (!CommonUtils.isEmpty(houseImg)){
            houseImageView.setTag(houseImg);
        }


        // A view that never had a tag gets no image call; otherwise it loads this row's cover when
        // the tag matches and gets an empty URI when not.
        if (houseImageView.getTag() != null){

            String urlImgTag = String.valueOf(houseImageView.getTag());

            if (urlImgTag != null && urlImgTag.equals(houseImg)){
                houseImageView.setImageURI("http://img.example/" + houseImg);
            }else{
                houseImageView.setImageURI("");
            }

        }

        TextView houseName = (TextView) convertView.findViewById(R.id.house_name);
        TextView houseAddress = (TextView) convertView.findViewById(R.id.house_address);


        houseName.setText("" + item.get("house_name"));
        houseAddress.setText("" + item.get("address"));
        return convertView;
    }


    /**
     * One Gson instance serves every row.
     */
    Gson gson = new Gson();
}
