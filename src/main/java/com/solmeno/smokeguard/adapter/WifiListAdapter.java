/*
 * Renders saved Wi-Fi entries in a ListView with two row layouts, chosen by each entry's isOnline
 * flag: online rows get a connect button, other rows a delete button, and in both the remarks text
 * can be tapped to edit. getItemViewType and getView use the same test, so a recycled row carries
 * the holder fields of its own layout. Taps are not handled here; each is forwarded by SSID to the
 * onItemClickInterface callback given at construction.
 */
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

    /**
     * Held by reference, not copied, so rows reflect the caller's list as it stands at each
     * getView call.
     */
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
        // Returning false makes the ListView ask isEnabled for each row; since isEnabled is not
        // overridden, each row still reports enabled.
        return false;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the range of getItemViewType, because the ListView keeps a separate pool of
        // recycled rows per type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // isOnline of 1 gives type 0; any other value, such as 0 or 2, gives type 1.
        return list.get(position).getIsOnline() == 1 ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflate only when no recycled row is offered; the holder fills just the three views of
        // the chosen layout and leaves the other three fields null.
        if (convertView == null) {
            holder = new ViewHolder();
            if (list.get(position).getIsOnline() == 1) {
                convertView = inflater.inflate(R.layout.wifi_list_item, parent, false);
                holder.list_ssid = convertView.findViewById(R.id.list_ssid);
                holder.list_remarks = convertView.findViewById(R.id.list_remarks);
                holder.wifi_list_btn_connect = convertView.findViewById(R.id.wifi_list_btn_connect);
            } else {
                convertView = inflater.inflate(R.layout.wifi_list_item_not_online, parent, false);
                holder.list_ssid_not_online = convertView.findViewById(R.id.list_ssid_not_online);
                holder.list_remarks_not_online = convertView.findViewById(R.id.list_remarks_not_online);
                holder.wifi_list_btn_delete = convertView.findViewById(R.id.wifi_list_btn_delete);
            }
            convertView.setTag(holder);
        } else {
            // A recycled row comes from the pool of the same view type, so its tagged holder has
            // the fields the branch below uses.
            holder = (ViewHolder) convertView.getTag();
        }

        // Captured as a local so each listener reports the SSID of the position being bound here.
        String ssid = list.get(position).getSsid();
        if (list.get(position).getIsOnline() == 1) {
            holder.list_ssid.setText(list.get(position).getSsid());
            holder.list_remarks.setText(list.get(position).getRemarks());

            // Listeners are set on every bind, replacing the ones left from the row's previous
            // position.
            holder.wifi_list_btn_connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiConnectBtn(ssid);
                }
            });

            holder.list_remarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiEditRemarks(ssid);
                }
            });
        } else {
            holder.list_ssid_not_online.setText(list.get(position).getSsid());
            holder.list_remarks_not_online.setText(list.get(position).getRemarks());

            holder.wifi_list_btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiDeleteBtn(ssid);
                }
            });

            holder.list_remarks_not_online.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickInterface.wifiEditRemarks(ssid);
                }
            });
        }


        return convertView;
    }

    /**
     * Caches the row's child views so they are looked up once per inflated row, not on every bind.
     */
    private class ViewHolder {
        public TextView list_ssid;
        public TextView list_ssid_not_online;
        public TextView list_remarks;
        public TextView list_remarks_not_online;
        public Button wifi_list_btn_connect;
        public Button wifi_list_btn_delete;
    }

    /**
     * Implemented by the owner of the list; each method receives the SSID of the row that was
     * tapped.
     */
    public interface onItemClickInterface {
        void wifiDeleteBtn(String ssid);

        void wifiConnectBtn(String ssid);

        void wifiEditRemarks(String ssid);
    }
}
