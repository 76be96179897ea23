/*
 * Stores string key/value pairs in an "AppData" table of the app's SQLite database, with GMKey and
 * GMValue text columns. Each call to set, get or getAll builds a fresh SqliteBase through getDB.
 * That object creates the table if needed and reuses the shared open database. The static instance
 * always points at the object constructed last.
 */
package com.meltafen;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>APP数据存储类（键值对），与 AppConfig 相同的表结构，独立的表</p>
 */
public class AppData {
    /**
     * Assigned by the constructor, not by init, so a later direct construction replaces it.
     */
    private static AppData instance;
    private static String TableName = "AppData";
    private Context mContext;
    private ContentValues Fields;

    /**
     * 返回最近一次构造的实例（SDKApp.onCreate 最先构造）；尚无实例时用 SDKApp.mContext 创建
     */
    public static AppData init() {
        if (instance == null) {
            // The result is discarded on purpose: the constructor stores itself in instance.
            new AppData(SDKApp.mContext);
        }
        return instance;
    }

    public AppData(Context _context) {
        mContext = _context;
        Fields = new ContentValues();
        Fields.put("GMKey", "TEXT");
        Fields.put("GMValue", "TEXT");
        instance = this;
    }

    public SqliteBase getDB() {
        // A new helper for every operation; the database connection underneath is shared per file
        // path.
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    public boolean set(String key, String value) {
        long t;
        SqliteBase db = getDB();
        ContentValues values = new ContentValues();
        values.put("GMValue", value);
        // If a row with this key exists, every row with that key is updated; otherwise one row is
        // inserted with the key.
        if (db.getList("ID", "GMKey=?", new String[]{key}, null, "1").size() > 0) {
            t = db.Update("GMKey=?", new String[]{key}, values);
        } else {
            values.put("GMKey", key);
            t = db.Insert(values);
        }
        // Update gives the number of rows changed and Insert gives the new row ID, or -1 on error,
        // so any positive value counts as success.
        return t > 0;
    }

    /**
     * 键不存在或值为空时返回 ""
     */
    public String get(String key) {
        SqliteBase db = getDB();
        // "ID Desc" with limit "1" reads only the newest row if a key appears more than once.
        List<Map<String, String>> list = db.getList("GMValue", "GMKey=?", new String[]{key}, "ID Desc", "1");
        if (list.size() == 0) {
            return "";
        }
        String value = list.get(0).get("GMValue");
        if (value == null || value.length() == 0) {
            return "";
        }
        return value;
    }

    public Map<String, String> getAll() {
        SqliteBase db = getDB();
        Map<String, String> result = new HashMap<>();
        // A null limit reads every row; for a repeated key, the row the query returns last wins.
        for (Map<String, String> row : db.getList(db.GetFieldsString(), null, null, null)) {
            String value = row.get("GMValue");
            result.put(row.get("GMKey"), value == null ? "" : value);
        }
        return result;
    }
}
