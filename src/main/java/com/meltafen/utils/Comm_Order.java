package com.meltafen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.meltafen.SDKApp;
import com.meltafen.SqliteBase;
import com.meltafen.comm;

import java.util.List;
import java.util.Map;

/**
 * <p>本地 Google Play 订单记录</p>
 * Status 0: started (platform order made, Play purchase not yet done); 1: purchased; 2: consumed.
 * A row is removed once the platform has closed the order out, so every row with status 1 or 2
 * is an abnormal order: paid on Google Play but not closed out on the platform.
 */
public class Comm_Order {
    private static final String TAG = "Comm_Order";
    private static Comm_Order instance;
    private static String TableName = "GPOrder";

    private Context mContext;
    private ContentValues Fields;

    /**
     * One shared instance, built on SDKApp.mContext at the first call (SDKApp.onCreate).
     */
    public static Comm_Order init() {
        if (instance == null) {
            instance = new Comm_Order(SDKApp.mContext);
        }
        return instance;
    }

    private Comm_Order(Context context) {
        mContext = context;
        Fields = new ContentValues();
        Fields.put("UserId", "TEXT");
        Fields.put("ItemCode", "TEXT");
        Fields.put("OrderSN", "TEXT");
        Fields.put("GameOrderSN", "TEXT");
        Fields.put("ServerId", "TEXT");
        Fields.put("RoleId", "TEXT");
        Fields.put("RoleName", "TEXT");
        // Status and handleCount are INTEGER columns but come back as strings from getList.
        Fields.put("RoleLevel", "INTEGER");
        Fields.put("ChannelOrderSN", "TEXT");
        Fields.put("VerifyJSON", "TEXT");
        Fields.put("PurchaseToken", "TEXT");
        Fields.put("Status", "INTEGER");
        Fields.put("handleCount", "INTEGER");
    }

    public SqliteBase getDB() {
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    /**
     * Records an order whose Google Play purchase is about to start.
     */
    public void startListener(String userId, String itemCode, String orderSN, String gameOrderSN, String serverId, String roleId, String roleName, int roleLevel) {
        // Nothing enforces a unique OrderSN; a repeated call adds a second row, and later updates
        // by OrderSN change both.
        ContentValues values = new ContentValues();
        values.put("UserId", userId);
        values.put("ItemCode", itemCode);
        values.put("OrderSN", orderSN);
        values.put("GameOrderSN", gameOrderSN);
        values.put("ServerId", serverId);
        values.put("RoleId", roleId);
        values.put("RoleName", roleName);
        values.put("RoleLevel", roleLevel);
        // Empty strings rather than NULL, so getPurchaseToken returns "" until the purchase is
        // recorded.
        values.put("ChannelOrderSN", "");
        values.put("VerifyJSON", "");
        values.put("PurchaseToken", "");
        values.put("Status", 0);
        values.put("handleCount", 0);
        getDB().Insert(values);
        Log.i(TAG, "=== SDK Log ===: order started " + orderSN);
    }

    public void PurchaseSuccess(String orderSN, String googleOrderId, String originalJson, String purchaseToken) {
        ContentValues values = new ContentValues();
        values.put("ChannelOrderSN", googleOrderId);
        values.put("VerifyJSON", originalJson);
        values.put("PurchaseToken", purchaseToken);
        values.put("Status", 1);
        // An unknown OrderSN changes no row and reports nothing.
        getDB().Update("OrderSN=?", new String[]{orderSN}, values);
        Log.i(TAG, "=== SDK Log ===: order purchased " + orderSN + " " + googleOrderId);
    }

    /**
     * Marks a purchased order as consumed on Google Play.
     */
    public void USE(String orderSN) {
        ContentValues values = new ContentValues();
        values.put("Status", 2);
        // Only a status-1 row moves to 2; if PurchaseSuccess has not run yet, the row stays at 0.
        getDB().Update("OrderSN=? AND Status=?", new String[]{orderSN, "1"}, values);
    }

    /**
     * Drops the order once the platform has closed it out.
     */
    public void Remove(String orderSN) {
        // Removes the row whatever its status.
        getDB().Delete("OrderSN=?", new String[]{orderSN});
        Log.i(TAG, "=== SDK Log ===: order removed " + orderSN);
    }

    /**
     * The order's Google Play purchase token, "" when it has none.
     */
    public String getPurchaseToken(String orderSN) {
        // If OrderSN repeats, the newest row is used.
        List<Map<String, String>> list = getDB().getList("PurchaseToken", "OrderSN=?", new String[]{orderSN}, "ID Desc", "1");
        if (list.size() == 0 || list.get(0).get("PurchaseToken") == null) {
            return "";
        }
        return list.get(0).get("PurchaseToken");
    }

    /**
     * Number of orders paid on Google Play but not closed out on the platform.
     */
    public int checkAbnormalOrder() {
        // Status >= 1 covers both purchased and consumed orders.
        return getDB().getList("ID", "Status>=?", new String[]{"1"}, null, null).size();
    }

    /**
     * The next abnormal order after ID lastId, or null when there is none.
     */
    public Map<String, String> AbnormalOrder(int lastId) {
        // Walks abnormal orders one at a time in ID order, starting from 0. With abnormal IDs 3
        // and 7, lastId 0 gives 3, lastId 3 gives 7, and lastId 7 gives null.
        List<Map<String, String>> list = getDB().getList("ID,handleCount,OrderSN,ChannelOrderSN,GameOrderSN,VerifyJSON,ServerId,RoleId,RoleName,RoleLevel",
                "Status>=? AND ID>?", new String[]{"1", String.valueOf(lastId)}, "ID", "1");
        if (list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * count is stored as the new total, not added to the old value.
     */
    public void AddhandleCount(String orderSN, int count) {
        ContentValues values = new ContentValues();
        values.put("handleCount", count);
        getDB().Update("OrderSN=?", new String[]{orderSN}, values);
    }

    /**
     * Drops the orders that never reached a Google Play purchase.
     */
    public void clear() {
        // Status-0 rows include an order whose purchase flow is still open. If that row is
        // cleared, PurchaseSuccess for it later updates nothing.
        getDB().Delete("Status=?", new String[]{"0"});
    }
}
