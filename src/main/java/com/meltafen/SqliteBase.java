/*
 * Wraps one table in the app's SQLite database. Construction opens the database or reuses it, then
 * creates the table with an auto-increment ID plus the given columns. Query helpers return each
 * row as a map from column name to string value, and the write helpers pass straight through to
 * SQLiteDatabase. Instances are cheap to create because every instance for the same file shares
 * one open connection from the static map.
 */
package com.meltafen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>SQLite 单表操作类：每个实例对应应用数据库中的一张表（ID 自增主键加给定字段），不存在时创建</p>
 */
public class SqliteBase {
    /**
     * 打开的数据库按文件路径共享，调用方每次操作都会新建实例
     */
    private static final Map<String, SQLiteDatabase> databases = new HashMap<>();

    /**
     * Shared with every other instance opened on the same file, so it is never closed here.
     */
    private SQLiteDatabase db;
    private String tableName;
    private ContentValues fields;

    /**
     * @param columns 字段名 -> SQL 类型，如 "GMKey" -> "TEXT"
     */
    public SqliteBase(Context ctx, String dbName, String tableName, ContentValues columns) {
        this.db = open(ctx, dbName);
        this.tableName = tableName;
        this.fields = columns;
        // For AppData's columns this builds "CREATE TABLE IF NOT EXISTS AppData (ID INTEGER
        // PRIMARY KEY AUTOINCREMENT, GMKey TEXT, GMValue TEXT)", with the columns in the map's
        // iteration order.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String key : columns.keySet()) {
            sql.append(", ").append(key).append(" ").append(columns.getAsString(key));
        }
        sql.append(")");
        // Runs on every construction; IF NOT EXISTS makes repeats harmless, but a table that
        // already exists keeps its old columns.
        db.execSQL(sql.toString());
    }

    /**
     * synchronized because callers construct instances from both background and main threads, and
     * the map is not thread-safe.
     */
    private static synchronized SQLiteDatabase open(Context ctx, String dbName) {
        String path = ctx.getDatabasePath(dbName).getPath();
        SQLiteDatabase database = databases.get(path);
        // Reopens and replaces the cached handle if an earlier one was closed elsewhere.
        if (database == null || !database.isOpen()) {
            database = ctx.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            databases.put(path, database);
        }
        return database;
    }

    /**
     * 所有字段，逗号分隔（含 ID）
     */
    public String GetFieldsString() {
        // ID comes first because it is not in the fields map but is always a column, as in
        // "ID,GMKey,GMValue".
        StringBuilder sb = new StringBuilder("ID");
        for (String key : fields.keySet()) {
            sb.append(",").append(key);
        }
        return sb.toString();
    }

    /**
     * 查询多行；where、orderBy、limit 可为 null。每行以字段名为键
     */
    public List<Map<String, String>> getList(String fields, String where, String orderBy, String limit) {
        return getList(fields, where, null, orderBy, limit);
    }

    /**
     * 同上，where 中的 ? 由 whereArgs 依次填入
     */
    public List<Map<String, String>> getList(String fields, String where, String[] whereArgs, String orderBy, String limit) {
        List<Map<String, String>> list = new ArrayList<>();
        // The column list is split on commas only, so every name in it must exist in the table or
        // the query throws.
        Cursor cursor = db.query(tableName, fields.split(","), where, whereArgs, null, null, orderBy, limit);
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every column is read as text and SQL NULL becomes a null map value, so callers
                // check for null.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            list.add(row);
        }
        // Closed only after a normal read; an exception during the loop skips this line.
        cursor.close();
        return list;
    }

    /**
     * 查询第一行；没有时返回空 Map
     */
    public Map<String, String> getOne(String fields, String where, String orderBy) {
        // Limit "1" makes the query stop at the first row in orderBy order.
        List<Map<String, String>> list = getList(fields, where, orderBy, "1");
        if (list.size() == 0) {
            return new HashMap<>();
        }
        return list.get(0);
    }

    public long Update(String whereClause, String[] whereArgs, ContentValues values) {
        // Returns the number of rows changed, 0 when nothing matches.
        return db.update(tableName, values, whereClause, whereArgs);
    }

    public long Insert(ContentValues values) {
        // Returns the new row ID, or -1 if the insert fails.
        return db.insert(tableName, null, values);
    }

    public boolean Exists(String where) {
        // where is raw SQL with no argument binding; null counts every row.
        return DatabaseUtils.queryNumEntries(db, tableName, where) > 0;
    }

    /**
     * 删除符合条件的行（Users、Comm_Order 使用）；where 中的 ? 由 whereArgs 依次填入
     */
    public long Delete(String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted.
        return db.delete(tableName, whereClause, whereArgs);
    }
}
