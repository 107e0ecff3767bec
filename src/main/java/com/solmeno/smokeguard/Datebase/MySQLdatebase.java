/*
 * Defines the SQLite helper for IOT_base.db, which holds a single WifiBeen table. On first open,
 * onCreate runs the create statement. When the stored version is below VSERSION, onUpgrade renames
 * the old table, recreates it from the current statement and copies every column the old table had
 * into it, keeping existing rows and their ids.
 */
package com.solmeno.smokeguard.Datebase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solmeno.smokeguard.utils.LogUtil;

import java.util.Arrays;

public class MySQLdatebase  extends SQLiteOpenHelper {
    //定义数据库版本
    private static final int VSERSION = 2;
    //定义数据库名称
    private static final String DB_NAME = "IOT_base.db";
    //创建表
    public static final String WifiBeenSQL = "create table  IF NOT EXISTS  WifiBeen (" +
            "id integer primary key autoincrement, " +
            "ssid text, " +
            "remarks text, " +
            "password text," +
            "BT_mac text, " +
            "local_mac text, " +
            "dev_mac text, " +
            "dev_state text, "+
            "net_state text, "+
            "MQTT_url text, " +
            "MQTT_sub text, " +
            "MQTT_pub text,"+
            "UDP_host text)";

    private Context mContext;

    public MySQLdatebase( Context context) {
        super(context,DB_NAME,null, VSERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WifiBeenSQL);
        LogUtil.d("数据库创建成功");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The rename has to run before the create statement, because while the old table is still
        // named WifiBeen the IF NOT EXISTS create would do nothing.
        if(newVersion>oldVersion){
            //将原来的表重命名一份并保存到临时表中
            db.execSQL("ALTER TABLE WifiBeen RENAME TO WifiBeen_temp");
            //重新创建新版本的WifiBeen表
            db.execSQL(WifiBeenSQL);
            //获取临时表的字段
            String columns=Arrays.toString(getColumnNames(db, "WifiBeen_temp")).replace("[","").replace("]","");
            //根据临时表的字段，将数据从临时表拷贝到新表
            String sql="INSERT INTO WifiBeen("+columns+") SELECT "+columns+" FROM WifiBeen_temp ";
            // Example: if the old table had id, ssid and remarks, Arrays.toString gives "[id,
            // ssid, remarks]", the brackets are stripped, and this runs INSERT INTO WifiBeen(id,
            // ssid, remarks) SELECT id, ssid, remarks FROM WifiBeen_temp; copying id keeps row
            // ids, and newly added columns stay NULL.
            db.execSQL(sql);
            //将临时表删除
            db.execSQL("DROP TABLE IF EXISTS WifiBeen_temp");
            LogUtil.d("数据库升级成功");
        }
        // Runs on every call; because the create statement uses IF NOT EXISTS, it only builds the
        // table when it is missing.
        onCreate(db);//创建库中不存在的表
    }
    /**
     * 获取特定表（或视图）中的列名
     */
    private static String[] getColumnNames(SQLiteDatabase db, String table)  {
        String[] columnNames = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (null != cursor) {
                int columnIndex = cursor.getColumnIndex("name");
                if(columnIndex==-1) return null;
                int index=0;
                columnNames = new String[cursor.getCount()];
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext(),index++) {
                    columnNames[index]=cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null) cursor.close();
        }

        return columnNames;
    }

    }
