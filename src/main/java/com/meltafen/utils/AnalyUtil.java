/*
 * Sends game and account events to the Facebook, Firebase and AppsFlyer loggers, to XMLogManager
 * when a XuYanZe type id is configured, and to a statistics URL built from a configured template.
 * The shared instance comes from init. InGame and LevelUp write role fields into AppData, and
 * AnalysisLogs later reads those fields to fill bracketed placeholders in the URL. AnalysisLogs
 * splits the finished URL at '?' into an address and a POST body and sends it asynchronously.
 * StartHeartbeat schedules AnalysisLogs("Heartbeat") on a fixed-rate pool until StopHeartbeat
 * shuts that pool down.
 */
package com.meltafen.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.SDKApp;
import com.meltafen.comm;
import com.xm.xmlog.XMLogManager;
import com.xm.xmlog.bean.XMActivityBean;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AnalyUtil {
    /**
     * 运行次数
     */
    private int mHeartbeatRunCount = 0;
    /**
     * 定时执行器
     */
    private ScheduledExecutorService mService;
    /**
     * 开始统计时间
     */
    private long mHeartbeatStartTime = 0;

    /**
     * Created on the first init call and kept afterwards, so a Context passed to later init calls
     * is ignored.
     */
    private static AnalyUtil _AnalyUtil = null;

    /**
     * A null context falls back to SDKApp.mContext before the instance is created.
     */
    public static AnalyUtil init(Context context) {
        if (context == null) {
            context = SDKApp.mContext;
        }
        if (AnalyUtil._AnalyUtil == null) {
            AnalyUtil._AnalyUtil = new AnalyUtil(context);
        }
        return AnalyUtil._AnalyUtil;
    }

    /**
     * Passed to every SDK logger and used to build the AppData, Users and PlatformAPI objects in
     * AnalysisLogs.
     */
    private Context mContext;

    /**
     * The constructor is public, so an instance made here has its own heartbeat state, separate
     * from the one returned by init.
     */
    public AnalyUtil(Context context) {
        mContext = context;
    }

    // 心跳
    public void StartHeartbeat() {
        // mService also serves as the running flag: when it is non-null a heartbeat is already
        // scheduled, so a second start does not create another pool.
        if (mService != null) {
            // 已经启动了的，直接返回
            return;
        }
        Log.i("SDK AnalyHeartbeat", "==== SDK Log ==== : 开始运行心跳");
        // Elapsed time in mRunnable is measured from this value.
        mHeartbeatStartTime = comm.getUTCTimeStamp();
        // 固定运行3个线程
        mService = Executors.newScheduledThreadPool(3);
        // If the configured interval is 0, RunHeartbeat calls StopHeartbeat straight away, and
        // mService is null again when this returns.
        RunHeartbeat();
    }

    // 心跳
    public void StopHeartbeat() {
        // Calling stop when no heartbeat is running only writes the log line.
        if (mService != null) {
            // 取消不再执行的线程，废弃没有执行完毕的线程
            mService.shutdownNow();
            // Resetting the counter and start time makes the next StartHeartbeat count from one
            // and time from its own start.
            mHeartbeatRunCount = 0;
            mHeartbeatStartTime = 0;
            // A shut-down executor rejects new tasks, so it is cleared here and StartHeartbeat
            // builds a fresh pool.
            mService = null;
        }
        Log.i("SDK AnalyHeartbeat", "==== SDK Log ==== : 心跳已停止");
    }

    private void RunHeartbeat() {
        // The interval is read from AppConfig on each start and used as both the initial delay and
        // the period, in milliseconds.
        int intervalTime = AppConfig.init().getAnalyHeartbeatTimeInterval();
        // A negative interval passes this check, and scheduleAtFixedRate throws
        // IllegalArgumentException for a period that is not greater than zero.
        if (intervalTime == 0) {
            // 间隔时间为0，将取消定时器
            Log.i("SDK AnalyHeartbeat", "==== SDK Log ==== : 配置心跳间隔时间为0，将停止心跳");
            StopHeartbeat();
            return;
        }
        // 间隔一个周期后开始运行，并定时执行
        mService.scheduleAtFixedRate(mRunnable, intervalTime, intervalTime, TimeUnit.MILLISECONDS);
    }

    // 定时执行线程
    Runnable mRunnable = new Runnable() {
        // Runs on a pool thread once per interval at a fixed rate. With an interval of 60000, the
        // first run is 60 seconds after start and then one run every 60 seconds follows.
        @Override
        public void run() {
            try {
                // The counter is only used in the log line below.
                mHeartbeatRunCount++;
                // 计算已运行时间
                long runningTime = comm.getUTCTimeStamp() - mHeartbeatStartTime;
                // 输出已经运行多久
                if (runningTime < 60 * 60) {
                    // The division is done in long before the float cast, so only whole units are
                    // logged: a runningTime of 150 gives 150 / 60 = 2, logged as 2.0.
                    Log.i("SDK AnalyHeartbeat", "==== SDK Log ==== : mRunnable Runing 已经运行：" + (float) (runningTime / 60) + "分钟");
                } else {
                    // Values from 3600 up are shown in the larger unit, again truncated: 7300 /
                    // 3600 = 2, logged as 2.0.
                    Log.i("SDK AnalyHeartbeat", "==== SDK Log ==== : mRunnable Runing 已经运行：" + (float) (runningTime / (60 * 60)) + "个小时");
                }
                Log.i("SDK AnalyHeartbeat", "==== SDK Log ==== : mRunnable Runing 运行次数：" + mHeartbeatRunCount + "次");
                // 上报统计
                AnalysisLogs("Heartbeat");
            } catch (Exception e) {
                // Catching here keeps run from throwing, because with scheduleAtFixedRate an
                // exception that escapes run cancels all later runs.
                Log.i("SDK AnalyHeartbeat", "==== SDK Log ==== : Exception" + e.getMessage());
                e.printStackTrace();
            }
        }
    };


    // 激活推送
    public void Activate() {
        // Any non-empty value under Analy_Activate counts as already sent, so Activate reports at
        // most once per stored flag.
        String is_Activate = AppData.init().get("Analy_Activate");
        // 有值，表示已经推送过了
        if (null != is_Activate && is_Activate.length() > 0) {
            // The flag is written right after AnalysisLogs queues its post, without waiting for
            // the result of that post.
            return;
        }
        // 没有值，说明没有推送过激活
        // 提交激活给统计
        AnalysisLogs("Activate");
        // 记录激活信息
        AppData.init().set("Analy_Activate", "1");
    }

    // 登录
    public void Login(EnumDT.ENUserType eNUserType, String userId) {
        // 事件名称
        String eventName = "";
        // Switching on a null enum value throws NullPointerException, so eNUserType must not be
        // null.
        switch (eNUserType) {
            case Guest:
                eventName = "Guest_Login";
                break;
            case Facebook:
                eventName = "Facebook_Login";
                break;
            // Every type other than Guest and Facebook is reported as Platform_Login.
            default:
                eventName = "Platform_Login";
                break;
        }

        // facebook
        Bundle parameters = new Bundle();
        parameters.putString("UserId", userId);
        // Facebook receives the custom event name, while Firebase below receives its standard
        // LOGIN event with the name as the method.
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logEvent(eventName, parameters);

        // firebase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, eventName);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

        // AppsFlyer
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        // The user id is set as the AppsFlyer customer id and is also sent inside the af_login
        // event values.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id", userId);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_login", eventValue);
    }

    // 注册
    public void Register(EnumDT.ENUserType eNUserType, String userId) {
        // 事件名称
        String eventName = "";
        // This value is only used as the activity id in the XMLogManager report at the end of the
        // method.
        String xyzEventName = "";
        switch (eNUserType) {
            case Guest:
                eventName = "Guest_Register";
                xyzEventName = "0";
                break;
            case Facebook:
                eventName = "Facebook_Register";
                xyzEventName = "23";
                break;
            default:
                eventName = "Platform_Register";
                xyzEventName = "100";
                break;
        }

        // facebook
        Bundle parameters = new Bundle();
        parameters.putString("UserId", userId);
        parameters.putString("fb_registration_method", eventName);
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        // Unlike Login, Facebook gets its standard registration event here, and the Guest,
        // Facebook or Platform name is carried in fb_registration_method.
        logger.logEvent("fb_mobile_complete_registration", parameters);

        // firebase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, eventName);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        // AppsFlyer
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id", userId);
        eventValue.put("af_registration_method", eventName);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_complete_registration", eventValue);

        // xuyanze
        if (!AppConfig.init().getXuYanZeAppTypeId().isEmpty()) {
            // isEmpty is called on the configured type id, so getXuYanZeAppTypeId must return a
            // non-null string here.
            XMActivityBean xuyanzeBean = new XMActivityBean.Builder()
                    .setActentryid("reg")
                    .setEntrytype("entry")
                    .setActid(xyzEventName)
                    .setSubactid("")
                    .setMaterialid("")
                    .setType("show")
                    .build();

            XMLogManager.getInstance().reportActivityLog(xuyanzeBean);
        }
    }

    // 游戏
    public void InGame(String serverId, String roleId, String roleName,
                       String roleLevel, String vipLv, String exp, String stage) {
        // These keys are saved so that AnalysisLogs, here and in later calls such as the
        // heartbeat, can fill [ServerId], [RoleId], [RoleName] and the other matching
        // placeholders.
        AppData.init().set("ServerId", serverId);
        AppData.init().set("RoleId", roleId);
        AppData.init().set("RoleName", roleName);
        AppData.init().set("RoleLevel", roleLevel);
        AppData.init().set("VipLv", vipLv);
        AppData.init().set("Exp", exp);
        AppData.init().set("Stage", stage);

        // The values are typed as Object because AppsFlyer trackEvent takes this map directly.
        // String.valueOf on a null String gives the text "null".
        Map<String, Object> configMap = new HashMap<String, Object>();
        configMap.put("ServerId", serverId);
        configMap.put("RoleId", roleId);
        configMap.put("RoleName", roleName);
        configMap.put("RoleLevel", String.valueOf(roleLevel));
        configMap.put("VipLv", String.valueOf(vipLv));
        configMap.put("Exp", String.valueOf(exp));
        configMap.put("Stage", String.valueOf(stage));
        // HashMap iteration order is unspecified, so the order of these log lines can vary.
        for (String key : configMap.keySet()) {
            Log.i("SDK AnalyMonitor", "==== SDK Log InGame ==== : " + key + "=" + configMap.get(key));
        }
        // This runs after the AppData writes, so the posted URL carries the new role values.
        AnalysisLogs("InGame");

        // facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle p = new Bundle();
        p.putString("ServerId",serverId);
        p.putString("RoleId",roleId);
        p.putString("RoleName",roleName);
        // The role level is passed under fb_level.
        p.putString("fb_level",roleLevel);
        logger.logEvent("In_Game",p);

        // AppsFlyer
        AppsFlyerLib.getInstance().trackEvent(mContext, "InGame", configMap);
    }

    // 升级
    public void LevelUp(String serverId, String roleId, String roleName,
                        String roleLevel, String vipLv, String exp, String stage) {
        // LevelUp saves the same keys as InGame but makes no AnalysisLogs call.
        AppData.init().set("ServerId", serverId);
        AppData.init().set("RoleId", roleId);
        AppData.init().set("RoleName", roleName);
        AppData.init().set("RoleLevel", roleLevel);
        AppData.init().set("VipLv", vipLv);
        AppData.init().set("Exp", exp);
        AppData.init().set("Stage", stage);

        // This map is only used for logging; AppsFlyer gets just the level in eventValue below.
        Map<String, String> configMap = new HashMap<String, String>();
        configMap.put("ServerId", serverId);
        configMap.put("RoleId", roleId);
        configMap.put("RoleName", roleName);
        configMap.put("RoleLevel", String.valueOf(roleLevel));
        configMap.put("VipLv", String.valueOf(vipLv));
        configMap.put("Exp", String.valueOf(exp));
        configMap.put("Stage", String.valueOf(stage));
        for (String key : configMap.keySet()) {
            Log.i("SDK AnalyMonitor", "==== SDK Log UpdateRoleData ==== : " + key + "=" + configMap.get(key));
        }
        // facebook
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle p = new Bundle();
        p.putString("ServerId",serverId);
        p.putString("RoleId",roleId);
        p.putString("RoleName",roleName);
        p.putString("fb_level",roleLevel);
        logger.logEvent("fb_mobile_level_achieved", p);
        // AppsFlyer
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", roleLevel);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_level_achieved", eventValue);
    }

    // 支付上报
    public void Purchase(String orderId, String price, String currencyCode, String productId) {
        // The Facebook purchase is sent only when the config flag equals 1. new BigDecimal throws
        // NumberFormatException for a non-numeric price, and Currency.getInstance throws
        // IllegalArgumentException for a code that is not ISO 4217.
        if (1 == AppConfig.init().getOpenFBTopupEventsRecord()) {
            // facebook
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
            Bundle p = new Bundle();
            p.putString("fb_content_type", "product");
            p.putString("fb_content_id", productId);
            p.putString("fb_order_id", orderId);
            logger.logPurchase(new BigDecimal(price), Currency.getInstance(currencyCode), p);
        }
        // This is gated by its own flag. Float.parseFloat turns "4.99" into 4.99f and throws on
        // text that is not a number.
        if (1 == AppConfig.init().getOpenFirebaseTopupEventsRecord()) {
            // firebase
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
            bundle.putFloat(FirebaseAnalytics.Param.VALUE, Float.parseFloat(price));
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
            bundle.putString(FirebaseAnalytics.Param.ITEMS, productId);
            FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
        }

        // AppsFlyer
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // AppsFlyer is reported whatever both flags say, and it gets the price as the raw string.
        eventValue.put("af_revenue", price);
        eventValue.put("af_content_type", "in-app-purchase");
        eventValue.put("af_content_id", productId);
        eventValue.put("af_order_id", orderId);
        eventValue.put("af_currency", currencyCode);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", eventValue);

        // xuyanze
        if (!AppConfig.init().getXuYanZeAppTypeId().isEmpty()) {
            // The product id goes in the sub-activity id and the price string in the material id.
            XMActivityBean xuyanzeBean = new XMActivityBean.Builder()
                    .setActentryid("pay")
                    .setEntrytype("entry")
                    .setActid("15")
                    .setSubactid(productId)
                    .setMaterialid(price)
                    .setType("show")
                    .build();
            XMLogManager.getInstance().reportActivityLog(xuyanzeBean);
        }
    }

    // 统计
    protected void AnalysisLogs(String actionName) {
        // With null params, only the config values, the stored data and the user fields are
        // substituted.
        this.AnalysisLogs(actionName, null);
    }

    // 统计
    protected void AnalysisLogs(String actionName, Map<String, String> params) {
        // The template holds placeholders such as [Action]. For example,
        // ?act=[Action]&sid=[ServerId] with action Heartbeat and ServerId 7 becomes
        // ?act=Heartbeat&sid=7.
        String request = AppConfig.init().getAnalysisURL();
        // The action name is inserted without URL-encoding.
        request = request.replace("[Action]", actionName);
        String postData = "";
        try {
            // Sources are applied in this order: params, config, fixed AppData keys, all stored
            // data, then user fields. Once a placeholder is replaced it is gone, so for a key
            // found in several sources the earliest source wins.
            String pattern = "";
            if (null != params) {
                for (String key : params.keySet()) {
                    pattern = "[" + key + "]";
                    String value = params.get(key);
                    // Values are form-encoded as UTF-8, so "a b" becomes "a+b" and "&" becomes
                    // "%26".
                    value = URLEncoder.encode(value, "utf-8");
                    value = (null == value) ? "" : value;
                    request = request.replace(pattern, value);
                }
            }

            Map<String, String> configMap = AppConfig.init().getConfig();
            if (null != configMap) {
                for (String key : configMap.keySet()) {
                    pattern = "[" + key + "]";
                    String value = configMap.get(key);
                    value = URLEncoder.encode(value, "utf-8");
                    value = (null == value) ? "" : value;
                    request = request.replace(pattern, value);
                }
            }

            // ServerId and RoleId go in unencoded, while RoleName is encoded.
            request = request.replace("[ServerId]", AppData.init().get("ServerId"));
            request = request.replace("[RoleId]", AppData.init().get("RoleId"));
            request = request.replace("[RoleName]", URLEncoder.encode(AppData.init().get("RoleName"), "utf-8"));

            // 扩展参数
            String extra = AppData.init().get("Extra");
            request = request.replace("[Extra]", URLEncoder.encode(extra, "utf-8"));

            // 替换所有存储的数据
            AppData ds = new AppData(mContext);
            Map<String, String> dataMap = ds.getAll();
            if (null != dataMap) {
                for (String key : dataMap.keySet()) {
                    pattern = "[" + key + "]";
                    String value = dataMap.get(key);
                    value = URLEncoder.encode(value, "utf-8");
                    value = (null == value) ? "" : value;
                    request = request.replace(pattern, value);
                }
            }

            String usKey = AppData.init().get("UserKey");

            Users us = new Users(mContext);
            // The login id is turned into text with String.valueOf before it replaces [UserId].
            request = request.replace("[UserId]", String.valueOf(us.getLoginUserId()));
            request = request.replace("[UserKey]", usKey);
            request = request.replace("[UserName]", URLEncoder.encode(us.getLoginUserName(), "utf-8"));

            // 声明一个Api
            PlatformAPI api = new PlatformAPI(mContext);
            // The PlatformAPI string is appended as-is, so it must continue the query string that
            // is already there.
            String argString = api.getConfigString();
            request += argString;

            // 去除参数值为空的
            request = comm.removeNullParam(request);
            // 去除重复的参数
            request = comm.removeRepeatParam(request);
            // 地址和参数
            String[] array = request.split("\\?");
            // Only a single '?' splits the request: "a?b=1" gives address "a" and body "b=1". With
            // no '?' or with several, the whole string is sent as the address with an empty body.
            if (array.length == 2) {
                request = array[0];
                postData = array[1];
            }
        } catch (Exception err) {
        }
        // 异步提交
        comm.Http_POST(request, postData, new GMInterface.HttpCallback() {
            // The callback does nothing, so callers never learn whether the post succeeded.
            @Override
            public void Result(boolean success, String result) {

            }
        });
    }
}
