package com.solmeno.smokeguard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solmeno.smokeguard.R;
import com.solmeno.smokeguard.bean.WifiListBeen;

import java.util.List;

/*
 * 适配器 
 */
public class WifiListAdapter extends BaseAdapter {

    private List<WifiListBeen> list;
    private Context context;
    private LayoutInflater inflater;
    private onItemClickInterface onItemClickInterface;

    public WifiListAdapter(Context context, WifiListAdapter.onItemClickInterface onItemClickInterface, List<WifiListBeen> list) {
        super();
        this.context = context;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.onItemClickInterface = onItemClickInterface;
    }

    @Override
    public int getCount() {

        return list.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int p) {

        return p;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int p) {
        return list.get(p).getIsOnline() == 1 ? 0 : 1;
    }

    @Override
    public View getView(final int p, View v, ViewGroup g) {

        ViewHolder h;
        if (v == null) {
            h = new ViewHolder();
            if (list.get(p).getIsOnline() == 1) {
                v = inflater.inflate(R.layout.wifi_list_item, g, false);
                h.list_ssid = (TextView) v.findViewById(R.id.list_ssid);
                h.list_remarks = (TextView) v.findViewById(R.id.list_remarks);
                h.wifi_list_btn_connect = (Button) v.findViewById(R.id.wifi_list_btn_connect);
            } else {
                v = inflater.inflate(R.layout.wifi_list_item_not_online, g, false);
                h.list_ssid_not_online = (TextView) v.findViewById(R.id.list_ssid_not_online);
                h.list_remarks_not_online = (TextView) v.findViewById(R.id.list_remarks_not_online);
                h.wifi_list_btn_delete = (Button) v.findViewById(R.id.wifi_list_btn_delete);
            }
            v.setTag(h);
        } else {
            h = (ViewHolder) v.getTag();
        }

        String ssid = list.get(p).getSsid();
        if (list.get(p).getIsOnline() == 1) {
            h.list_ssid.setText(list.get(p).getSsid());
            h.list_remarks.setText(list.get(p).getRemarks());

            h.wifi_list_btn_connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiConnectBtn(ssid);
                }
            });

            h.list_remarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiEditRemarks(ssid);
                }
            });
        } else {
            h.list_ssid_not_online.setText(list.get(p).getSsid());
            h.list_remarks_not_online.setText(list.get(p).getRemarks());

            h.wifi_list_btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiDeleteBtn(ssid);
                }
            });

            h.list_remarks_not_online.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiEditRemarks(ssid);
                }
            });
        }


        return v;
    }

    private class ViewHolder {
        public TextView list_ssid;
        public TextView list_ssid_not_online;
        public TextView list_remarks;
        public TextView list_remarks_not_online;
        public Button wifi_list_btn_connect;
        public Button wifi_list_btn_delete;
    }

    public interface onItemClickInterface {
        void wifiDeleteBtn(String ssid);

        void wifiConnectBtn(String ssid);

        void wifiEditRemarks(String ssid);
    }
}
