package com.meltafen.utils;

import android.content.ContentValues;
import android.content.Context;

import com.meltafen.SDKApp;
import com.meltafen.SqliteBase;
import com.meltafen.comm;

import java.util.List;
import java.util.Map;

/**
 * <p>本地保存的登录账号；最后保存的一条为当前登录</p>
 */
public class Users {
    private static Users instance;
    private static String TableName = "UserLogin";

    private Context mContext;
    private ContentValues Fields;

    /**
     * Returns the first instance made (by a constructor or here on SDKApp.mContext).
     */
    public static Users init() {
        if (instance == null) {
            // Made here on SDKApp.mContext only when no constructor has run yet.
            instance = new Users(SDKApp.mContext);
        }
        return instance;
    }

    public Users(Context context) {
        mContext = context;
        // Column name mapped to its SQLite type; SqliteBase gets this map with the table name.
        Fields = new ContentValues();
        Fields.put("UserId", "TEXT");
        Fields.put("UserSign", "TEXT");
        Fields.put("UserKey", "TEXT");
        Fields.put("UserName", "TEXT");
        Fields.put("Password", "TEXT");
        Fields.put("RegType", "INTEGER");
        // The first Users made becomes the shared instance. Later ones serve only their own
        // caller.
        if (instance == null) {
            instance = this;
        }
    }

    public SqliteBase getDB() {
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    /**
     * The last saved login matching the where clause ("" for any); an empty map when there is none.
     */
    public Map<String, String> getCurrentLogin(String where) {
        SqliteBase db = getDB();
        // Highest ID first, so the last saved row comes back.
        return db.getOne(db.GetFieldsString(), where, "ID Desc");
    }

    public String getLoginUserId() {
        Map<String, String> login = getCurrentLogin("");
        // An empty map means no saved login and gives "".
        return login.size() == 0 ? "" : login.get("UserId");
    }

    public String getLoginUserName() {
        Map<String, String> login = getCurrentLogin("");
        return login.size() == 0 ? "" : login.get("UserName");
    }

    /**
     * Saves a login as the current one; an earlier row of the same user id or user name is replaced.
     */
    public void Save(ContentValues values) {
        SqliteBase db = getDB();
        // Deleted first so each user has one row and the insert becomes the newest, that is,
        // current, login.
        db.Delete("UserId=? OR UserName=?", new String[]{values.getAsString("UserId"), values.getAsString("UserName")});
        db.Insert(values);
    }

    /**
     * Saved logins of one RegType, newest first, at most limit rows.
     */
    public List<Map<String, String>> getUserList(int regType, int limit) {
        SqliteBase db = getDB();
        // The limit is passed to SqliteBase as text, e.g. 5 gives "5".
        return db.getList(db.GetFieldsString(), "RegType=?", new String[]{String.valueOf(regType)}, "ID Desc", String.valueOf(limit));
    }

    public void deleteUserLogin(String userName) {
        getDB().Delete("UserName=?", new String[]{userName});
    }
}
