/*
 * Builds the platform's web-page URLs and sends its API calls from the settings in AppConfig and
 * the values saved in AppData. Each API method builds its own parameter string, every pair
 * starting with "&", and hands it to Post. Post adds the common pairs from getConfigString, drops
 * the first "&", sends the form and splits the reply into a code and data. Order data is not
 * passed in but read from AppData under the names in ORDER_KEYS, so it must be saved there before
 * a payment URL or order call is made.
 */
package com.meltafen.utils;

import android.content.Context;
import android.util.Log;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.comm;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>平台接口</p>
 * Every call is a form POST; the platform answers {"Code":n,"Msg":"...","Data":...}. A Code above 0
 * is a success (onSuccess(Code, Data)); anything else, or no answer, is an error (onError(Code, Msg)).
 * Both callbacks run on the main thread.
 */
public class PlatformAPI {
    private static final String TAG = "PlatformAPI";
    /**
     * Names under which AppData holds the current order; orderParams sends each one under the same
     * name, in this order, after GameOrderSN.
     */
    private static final String[] ORDER_KEYS = {"ItemCode", "ServerId", "RoleId", "RoleName", "RoleLevel", "Extra", "VipLv", "Exp", "Stage"};

    private Context mContext;
    private AppConfig _appConfig;

    public PlatformAPI(Context context) {
        mContext = context;
        _appConfig = AppConfig.init();
    }

    /**
     * 用户管理页面地址，如 FindPW
     */
    public static String getUserManageUrl(Context context, String action) {
        // For action "FindPW" and domain D the URL starts "D/FindPW?&TypeId=…&UserKey=…"; the "&"
        // right after "?" only adds an empty first pair.
        String url = String.format("%s/%s", AppConfig.init().getAppUserDomain(), action);
        if (url.indexOf("?") == -1) url += "?";
        // Takes the newest saved login of any kind; TypeId is added only when that row has a
        // RegType.
        Map<String, String> user = Users.init().getCurrentLogin("");
        if (user != null && user.containsKey("RegType")) {
            url += "&TypeId=" + user.get("RegType");
        }
        url += "&UserKey=" + enc(AppData.init().get("UserKey"));
        // A throwaway instance is made only to reach the instance method getConfigString with this
        // context.
        url += new PlatformAPI(context).getConfigString();
        url += "&isHeader=0&_t=" + System.currentTimeMillis();
        return url;
    }

    /**
     * 公共参数，以 & 开头
     */
    public String getConfigString() {
        String lang = mContext.getResources().getConfiguration().locale.getLanguage();
        return "&GameId=" + enc(_appConfig.getGameId())
                + "&SystemId=" + _appConfig.getSystemId()
                + "&ChannelId=" + enc(_appConfig.get("ChannelId"))
                + "&PackageType=" + enc(_appConfig.getPackageType())
                + "&DeviceId=" + enc(AppData.init().get("ANDROID_ID"))
                + "&Lang=" + enc(lang)
                + "&VersionCode=" + comm.getAppVersionCode(mContext);
    }

    /**
     * 支付页面地址，带上当前订单参数
     */
    public String BuildPayUrl() {
        String url = _appConfig.getPayURL();
        // Without a "?" the pairs added below would run into the path; a URL that already has a
        // query keeps it, and the pairs follow it.
        if (url.indexOf("?") == -1) url += "?";
        return url + "&UserKey=" + enc(AppData.init().get("UserKey")) + orderParams(AppData.init().get("GameOrderSN"))
                + getConfigString() + "&_t=" + System.currentTimeMillis();
    }

    /**
     * 浮标菜单的支付页面（没有订单）；没有配置时为空
     */
    public String BuildPayUrl_FloatMenuCall() {
        String url = _appConfig.getPayURL();
        // An empty pay URL gives "" rather than a URL made of parameters alone.
        if (url.length() == 0) return "";
        if (url.indexOf("?") == -1) url += "?";
        return url + "&UserKey=" + enc(AppData.init().get("UserKey")) + getConfigString() + "&_t=" + System.currentTimeMillis();
    }

    /**
     * 检查 UserKey 状态；Code 2 时结果为带新 UserKey 的 Map
     */
    public void GMUserStatus(String userKey, final GMInterface.onResult cb) {
        // The reply's Data object is flattened into a Map of strings with optString, so nested
        // values arrive as their JSON text. A Data that is not an object gives an empty map, and
        // the code is passed on unchanged.
        Post(_appConfig.getAPIDomain() + "/User/Status", "&UserKey=" + enc(userKey), new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object result) {
                Map<String, String> map = new HashMap<>();
                if (result instanceof JSONObject) {
                    JSONObject json = (JSONObject) result;
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, json.optString(key));
                    }
                }
                cb.onSuccess(code, map);
            }

            @Override
            public void onError(int code, String msg) {
                cb.onError(code, msg);
            }
        });
    }

    public void GMPaymentMode(String vipLv, String exp, String stage, GMInterface.onResult cb) {
        Post(_appConfig.getPaymentModeRuleUrl(), "&UserKey=" + enc(AppData.init().get("UserKey"))
                + "&VipLv=" + enc(vipLv) + "&Exp=" + enc(exp) + "&Stage=" + enc(stage), cb);
    }

    /**
     * 平台下单，订单参数取自 SDKApp.Payment 保存的 AppData；结果为平台订单号
     */
    public void GMPay_CreateOrder(EnumDT.ENPayTypeId payType, GMInterface.onResult cb) {
        // The enum name is sent as it is, unencoded; the order itself is read from AppData through
        // orderParams.
        Post(_appConfig.getPayAPIURL() + "/CreateOrder", "&PayTypeId=" + payType.name()
                + "&UserKey=" + enc(AppData.init().get("UserKey")) + orderParams(AppData.init().get("GameOrderSN")), cb);
    }

    /**
     * 平台结单；结果为平台订单号
     */
    public void GMPay_Callback(EnumDT.ENPayTypeId payType, String orderSN, String channelOrderSN, String gameOrderSN, String verifyJson,
                               String serverId, String roleId, String roleName, String roleLevel, GMInterface.onResult cb) {
        Post(_appConfig.getPayAPIURL() + "/Callback", "&PayTypeId=" + payType.name()
                + "&UserKey=" + enc(AppData.init().get("UserKey"))
                + "&OrderSN=" + enc(orderSN) + "&ChannelOrderSN=" + enc(channelOrderSN) + "&GameOrderSN=" + enc(gameOrderSN)
                + "&VerifyJSON=" + enc(verifyJson) + "&ServerId=" + enc(serverId) + "&RoleId=" + enc(roleId)
                + "&RoleName=" + enc(roleName) + "&RoleLevel=" + enc(roleLevel), cb);
    }

    /**
     * 已支付订单的结果：JSON，含 Price、Currency、ItemCode
     */
    public void GMPaymentResult(String orderSN, GMInterface.onResult cb) {
        Post(_appConfig.getPayAPIURL() + "/Result", "&UserKey=" + enc(AppData.init().get("UserKey")) + "&OrderSN=" + enc(orderSN), cb);
    }

    public void Login(String userName, String password, GMInterface.onResult cb) {
        Post(_appConfig.getAPIDomain() + "/User/Login", "&UserName=" + enc(userName) + "&Password=" + enc(password), cb);
    }

    public void GuestLogin(String androidId, GMInterface.onResult cb) {
        Post(_appConfig.getAPIDomain() + "/User/GuestLogin", "&AndroidId=" + enc(androidId), cb);
    }

    public void FacebookLogin(String fbId, String fbEmail, String tokenForBusiness, GMInterface.onResult cb) {
        Post(_appConfig.getAPIDomain() + "/User/FacebookLogin", "&FBId=" + enc(fbId) + "&FBEmail=" + enc(fbEmail)
                + "&TokenForBusiness=" + enc(tokenForBusiness), cb);
    }

    /**
     * 注册；结果为平台用户 ID
     */
    public void Register(String userName, String password, String emailCode, GMInterface.onResult cb) {
        Post(_appConfig.getAPIDomain() + "/User/Register", "&UserName=" + enc(userName) + "&Password=" + enc(password)
                + "&EmailCode=" + enc(emailCode), cb);
    }

    public void getBalance(GMInterface.onResult cb) {
        Post(_appConfig.getAPIDomain() + "/User/Balance", "&UserKey=" + enc(AppData.init().get("UserKey")), cb);
    }

    /**
     * 余额支付当前商品；结果为平台订单号
     */
    public void BalancePay(String gameOrderSN, GMInterface.onResult cb) {
        Post(_appConfig.getPayAPIURL() + "/BalancePay", "&UserKey=" + enc(AppData.init().get("UserKey")) + orderParams(gameOrderSN), cb);
    }

    private String orderParams(String gameOrderSN) {
        // For GameOrderSN "A1" and only ItemCode "gem" saved, this gives
        // "&GameOrderSN=A1&ItemCode=gem&ServerId=&RoleId=…". A key with no value is still sent,
        // empty, when AppData returns null or "" for it.
        String params = "&GameOrderSN=" + enc(gameOrderSN);
        for (String key : ORDER_KEYS) {
            params += "&" + key + "=" + enc(AppData.init().get(key));
        }
        return params;
    }

    private void Post(String url, String params, final GMInterface.onResult cb) {
        // Only the URL is logged, never the parameters, which can hold the password and the
        // UserKey.
        Log.i(TAG, "=== SDK Log ===: " + url);
        // Each caller's params start with "&", so substring(1) removes only that first one:
        // "&UserKey=k&GameId=g…" becomes "UserKey=k&GameId=g…".
        comm.Http_POST(url, (params + getConfigString()).substring(1), new GMInterface.HttpCallback() {
            @Override
            public void Result(boolean success, String msg) {
                // -1 means no usable answer. It stays -1 when the request failed, when the body is
                // not JSON, or when it has no integer Code. In those cases the callback's message
                // or the parse failure's message becomes the error text.
                int code = -1;
                Object data = msg;
                if (success) {
                    try {
                        JSONObject json = new JSONObject(msg);
                        code = json.getInt("Code");
                        // For {"Code":2,"Data":{…}} the data is the parsed Data value. For
                        // {"Code":0,"Msg":"bad"} it is "bad", which goes to onError, because a
                        // Code of zero counts as an error.
                        data = code > 0 ? json.opt("Data") : json.optString("Msg");
                    } catch (Exception e) {
                        data = e.getMessage();
                    }
                }
                Log.i(TAG, "=== SDK Log ===: " + url + " Code=" + code + " " + data);
                final int _code = code;
                // Copied into finals because the main-thread callback captures them.
                final Object _data = data;
                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    @Override
                    public void run() {
                        if (_code > 0) {
                            cb.onSuccess(_code, _data);
                        } else {
                            cb.onError(_code, String.valueOf(_data));
                        }
                    }
                });
            }
        });
    }

    private static String enc(String value) {
        try {
            // null is sent as an empty value. A space becomes "+" and "&" becomes "%26", so no
            // value can split the form.
            return URLEncoder.encode(value == null ? "" : value, "utf-8");
        } catch (Exception e) {
            // Every Java runtime supports UTF-8, so this branch is not reached in practice.
            return "";
        }
    }
}
