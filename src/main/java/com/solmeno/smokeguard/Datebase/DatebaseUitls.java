/*
 * Stores and reads WifiBeen rows in a local SQLite table. The constructor opens one writable
 * handle from the helper, and every method then reuses it. Inserts and updates copy the same
 * twelve text fields from a WifiBeen into ContentValues. The three readers run a query, walk the
 * cursor row by row, rebuild each row as a WifiBeen, pass it through a Gson round trip and collect
 * the results. Updates find a row by its autoincrement id, while lookups and deletes match on the
 * ssid or dev_mac text.
 */
package com.solmeno.smokeguard.Datebase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.solmeno.smokeguard.bean.WifiBeen;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作方法
 */
public class DatebaseUitls {
    private Context mContext;
    private MySQLdatebase dbHelper;
    /**
     * Opened once in the constructor and shared by every method and by callers of init, so all
     * work goes through the same connection.
     */
    private SQLiteDatabase sqLiteDatabase;
    private Gson mGson = new Gson();

    public  DatebaseUitls(Context context){
        this.mContext = context;
        dbHelper = new MySQLdatebase(context);
        // Opening the writable database is what makes the helper run onCreate on first use or
        // onUpgrade after a version change, so the table exists before any method here runs.
        sqLiteDatabase = dbHelper.getWritableDatabase();
    }
    /**
     * Returns the handle opened in the constructor rather than opening a new one.
     */
    public SQLiteDatabase init() {
        return  sqLiteDatabase;
    }

    /**
     * @param wifiBeen 增加一个新的选项
     */
    public void insertWifiBeen(WifiBeen wifiBeen) {
        // The id column is left out, so SQLite assigns the next autoincrement value; each key must
        // match a column name in the helper's create statement.
        ContentValues values = new ContentValues();
        values.put("ssid", wifiBeen.getSsid());
        values.put("remarks", wifiBeen.getRemarks());
        values.put("password", wifiBeen.getPassword());
        values.put("BT_mac", wifiBeen.getBT_mac());
        values.put("local_mac", wifiBeen.getLocal_mac());
        values.put("dev_mac", wifiBeen.getDev_mac());
        values.put("dev_state", wifiBeen.getDev_state());
        values.put("net_state", wifiBeen.getNet_state());
        values.put("MQTT_url", wifiBeen.getMQTT_url());
        values.put("MQTT_sub", wifiBeen.getMQTT_sub());
        values.put("MQTT_pub", wifiBeen.getMQTT_pub());
        values.put("UDP_host", wifiBeen.getUDP_host());
        // SQLiteDatabase.insert signals failure by returning -1 rather than throwing, and that
        // result is not used here.
        sqLiteDatabase.insert("WifiBeen", null, values);
    }

    /**
     * @return 获取所有wifiBeen对象
     */
    public List<WifiBeen> getAllWifi() {
        List<WifiBeen> wifiBeenList = new ArrayList<>();
        // An empty table gives an empty list; rows come back in whatever order SQLite scans them,
        // since the query has no ORDER BY.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from WifiBeen ",null);
        while (cursor.moveToNext()){
            // Each column is looked up by name on every row, so the reads do not depend on the
            // column order in the table.
            int id=cursor.getInt(cursor.getColumnIndex("id"));
            String ssid=cursor.getString(cursor.getColumnIndex("ssid"));
            String remarks=cursor.getString(cursor.getColumnIndex("remarks"));
            String password=cursor.getString(cursor.getColumnIndex("password"));
            String BT_mac=cursor.getString(cursor.getColumnIndex("BT_mac"));
            String local_mac=cursor.getString(cursor.getColumnIndex("local_mac"));
            String dev_mac=cursor.getString(cursor.getColumnIndex("dev_mac"));
            String dev_state=cursor.getString(cursor.getColumnIndex("dev_state"));
            String net_state=cursor.getString(cursor.getColumnIndex("net_state"));
            String MQTT_url=cursor.getString(cursor.getColumnIndex("MQTT_url"));
            String MQTT_sub=cursor.getString(cursor.getColumnIndex("MQTT_sub"));
            String MQTT_pub=cursor.getString(cursor.getColumnIndex("MQTT_pub"));
            String UDP_host=cursor.getString(cursor.getColumnIndex("UDP_host"));
            WifiBeen wifiBeen = new WifiBeen();
            wifiBeen.setId(id);
            wifiBeen.setSsid(ssid);
            wifiBeen.setRemarks(remarks);
            wifiBeen.setPassword(password);
            wifiBeen.setBT_mac(BT_mac);
            wifiBeen.setLocal_mac(local_mac);
            wifiBeen.setDev_mac(dev_mac);
            wifiBeen.setDev_state(dev_state);
            wifiBeen.setNet_state(net_state);
            wifiBeen.setMQTT_url(MQTT_url);
            wifiBeen.setMQTT_sub(MQTT_sub);
            wifiBeen.setMQTT_pub(MQTT_pub);
            wifiBeen.setUDP_host(UDP_host);

            // Serializing to JSON and parsing it back means the list holds the object Gson builds,
            // not the instance filled by the setters above.
            String jsonString=mGson.toJson(wifiBeen);
            wifiBeen =mGson.fromJson(jsonString,WifiBeen.class);

            wifiBeenList.add(wifiBeen);
        }
        cursor.close();

        return wifiBeenList;
    }


    /**
     * @param ssid 输入ssid查询点对点控制选项
     */
    public List<WifiBeen> getWifiBeenListBySsid(String ssid) {
        List<WifiBeen> wifiBeenList = new ArrayList<>();
        // Exact, case-sensitive text match with ssid bound as a parameter; ssid must not be null,
        // because rawQuery rejects a null bind argument.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from WifiBeen where ssid=?",new String[]{ssid});
        while (cursor.moveToNext()){
            int id=cursor.getInt(cursor.getColumnIndex("id"));
            String remarks=cursor.getString(cursor.getColumnIndex("remarks"));
            String password=cursor.getString(cursor.getColumnIndex("password"));
            String BT_mac=cursor.getString(cursor.getColumnIndex("BT_mac"));
            String local_mac=cursor.getString(cursor.getColumnIndex("local_mac"));
            String dev_mac=cursor.getString(cursor.getColumnIndex("dev_mac"));
            String dev_state=cursor.getString(cursor.getColumnIndex("dev_state"));
            String net_state=cursor.getString(cursor.getColumnIndex("net_state"));
            String MQTT_url=cursor.getString(cursor.getColumnIndex("MQTT_url"));
            String MQTT_sub=cursor.getString(cursor.getColumnIndex("MQTT_sub"));
            String MQTT_pub=cursor.getString(cursor.getColumnIndex("MQTT_pub"));
            String UDP_host=cursor.getString(cursor.getColumnIndex("UDP_host"));
            WifiBeen wifiBeen = new WifiBeen();
            wifiBeen.setId(id);
            // Taken from the argument rather than the cursor, which is safe to substitute because
            // the WHERE clause makes the stored value equal to it.
            wifiBeen.setSsid(ssid);
            wifiBeen.setRemarks(remarks);
            wifiBeen.setPassword(password);
            wifiBeen.setBT_mac(BT_mac);
            wifiBeen.setLocal_mac(local_mac);
            wifiBeen.setDev_mac(dev_mac);
            wifiBeen.setDev_state(dev_state);
            wifiBeen.setNet_state(net_state);
            wifiBeen.setMQTT_url(MQTT_url);
            wifiBeen.setMQTT_sub(MQTT_sub);
            wifiBeen.setMQTT_pub(MQTT_pub);
            wifiBeen.setUDP_host(UDP_host);

            String jsonString=mGson.toJson(wifiBeen);
            wifiBeen =mGson.fromJson(jsonString,WifiBeen.class);
            wifiBeenList.add(wifiBeen);
        }
        cursor.close();

        return wifiBeenList;
    }

    /**
     * Same row-to-object mapping as getAllWifi, limited to rows whose dev_mac equals the argument
     * exactly; an address with no match gives an empty list.
     */
    public List<WifiBeen> getWifiBeenListByDevMac(String Dev_mac) {
        List<WifiBeen> wifiBeenList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("select * from WifiBeen where dev_mac=?",new String[]{Dev_mac});
        while (cursor.moveToNext()){
            int id=cursor.getInt(cursor.getColumnIndex("id"));
            String ssid=cursor.getString(cursor.getColumnIndex("ssid"));
            String remarks=cursor.getString(cursor.getColumnIndex("remarks"));
            String password=cursor.getString(cursor.getColumnIndex("password"));
            String BT_mac=cursor.getString(cursor.getColumnIndex("BT_mac"));
            String local_mac=cursor.getString(cursor.getColumnIndex("local_mac"));
            String dev_state=cursor.getString(cursor.getColumnIndex("dev_state"));
            String net_state=cursor.getString(cursor.getColumnIndex("net_state"));
            String MQTT_url=cursor.getString(cursor.getColumnIndex("MQTT_url"));
            String MQTT_sub=cursor.getString(cursor.getColumnIndex("MQTT_sub"));
            String MQTT_pub=cursor.getString(cursor.getColumnIndex("MQTT_pub"));
            String UDP_host=cursor.getString(cursor.getColumnIndex("UDP_host"));
            WifiBeen wifiBeen = new WifiBeen();
            wifiBeen.setId(id);
            wifiBeen.setSsid(ssid);
            wifiBeen.setRemarks(remarks);
            wifiBeen.setPassword(password);
            wifiBeen.setBT_mac(BT_mac);
            wifiBeen.setLocal_mac(local_mac);
            // Set from the argument, which the WHERE clause makes equal to the stored value.
            wifiBeen.setDev_mac(Dev_mac);
            wifiBeen.setDev_state(dev_state);
            wifiBeen.setNet_state(net_state);
            wifiBeen.setMQTT_url(MQTT_url);
            wifiBeen.setMQTT_sub(MQTT_sub);
            wifiBeen.setMQTT_pub(MQTT_pub);
            wifiBeen.setUDP_host(UDP_host);

            String jsonString=mGson.toJson(wifiBeen);
            wifiBeen =mGson.fromJson(jsonString,WifiBeen.class);
            wifiBeenList.add(wifiBeen);
        }
        cursor.close();

        return wifiBeenList;
    }
    /**
     * @param wifiBeen 更改wifiBeenData
     */
    public void updateWifiBeen(WifiBeen wifiBeen) {
        // Every field is written, so a null getter value overwrites the stored column with NULL
        // instead of keeping the old value.
        ContentValues values = new ContentValues();
        values.put("ssid", wifiBeen.getSsid());
        values.put("remarks", wifiBeen.getRemarks());
        values.put("password", wifiBeen.getPassword());
        values.put("BT_mac", wifiBeen.getBT_mac());
        values.put("local_mac", wifiBeen.getLocal_mac());
        values.put("dev_mac", wifiBeen.getDev_mac());
        values.put("dev_state", wifiBeen.getDev_state());
        values.put("net_state", wifiBeen.getNet_state());
        values.put("MQTT_url", wifiBeen.getMQTT_url());
        values.put("MQTT_sub", wifiBeen.getMQTT_sub());
        values.put("MQTT_pub", wifiBeen.getMQTT_pub());
        values.put("UDP_host", wifiBeen.getUDP_host());
        // Matches on the bean's id, so the bean must carry an id read from an earlier query; for
        // example, a bean with id 3 changes only row 3, and an id with no row changes nothing.
        sqLiteDatabase.update("WifiBeen", values, "id = ?", new String[]{String.valueOf(wifiBeen.getId())});
    }

    /**
     * @param ssid 根据wifi-ssid删除所有数据项目
     */
    public void deleteBySsid(String ssid) {
        // Removes every row with this exact ssid; String.valueOf turns a null argument into the
        // text "null", so only rows holding that literal text would match.
        sqLiteDatabase.delete("WifiBeen","ssid=?",new String[]{String.valueOf(ssid)});
    }
}
