/*
 * Downloads an app configuration from one of several base URLs and keeps it as key/value rows in a
 * local SQLite table, then serves each setting through getters. CheckVersion splits a
 * pipe-separated URL list and gives a ProcessMonitor listeners that choose the current URL, move
 * to the next one on error, and report success or timeout to the caller's callback. Each attempt
 * first fetches a version text, and only when it differs from the stored "Version" row is the
 * matching JSON fetched. Load then writes every key of that JSON through set and stores the new
 * version last. The request callbacks report back only by writing handler_Status on the shared
 * monitor: 1 on every failure path, and 2 when the stored version is already current or the JSON
 * was saved. Getters read rows through get, and the String getters other than getVersion keep the
 * first non-empty value in a static field that all instances share.
 */
package com.meltafen;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.meltafen.utils.ProcessMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>APP配置文件类</p>
 */
public class AppConfig {
    /**
     * 用于保存临时线程对象
     */
    private ProcessMonitor _monitor;

    /**
     * Position in _ConfigList of the base URL for the next attempt. The error listener increments
     * it, and the continue listener wraps it back to 0 once it passes the end.
     */
    private int _ConfigListIndex = 0;
    /**
     * Base URLs from CheckVersion's configURLs, split on '|': "a|b" gives two entries. The array's
     * length also sets the monitor timeout.
     */
    private String[] _ConfigList;
    /**
     * Single instance handed out by init. The public constructor can still create other instances,
     * and all of them share the static fields of this class.
     */
    private static AppConfig instance;
    private Context mContext;
    /**
     * Table in which every setting is stored as one GMKey/GMValue row.
     */
    private static String TableName = "AppConfig";

    /**
     * Column definitions, mapping each name to its SQL type, passed to every SqliteBase that getDB
     * builds. The field is static, so each construction replaces it with an equal map.
     */
    private static ContentValues Fields;

    /**
     * Builds the instance on the first call from whatever SDKApp.mContext holds at that moment,
     * and returns the same object on every later call.
     */
    public static AppConfig init() {
        if (instance == null) {
            instance = new AppConfig(SDKApp.mContext);
        }
        return instance;
    }

    public AppConfig(Context _context) {
        mContext = _context;
        // Both columns are TEXT, so numeric settings are stored as strings and parsed by their
        // getters.
        Fields = new ContentValues();
        Fields.put("GMKey", "TEXT");
        Fields.put("GMValue", "TEXT");
    }

    /**
     * 获取配置数据库
     *
     * @return
     */
    public SqliteBase getDB() {
        // Builds a new SqliteBase on every call, with the database name taken from comm for this
        // context. No caller keeps the object beyond a single operation.
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    /**
     * 检查配置
     */
    public void CheckVersion(String GameId, String PackageType, String configURLs, final GMInterface.AppConfigCallback callback) {
        // Kept in a field because the monitor listeners report through it after this method has
        // returned.
        this._callback = callback;

        // These setters fill the static fields that ConfigRequest reads later, and they also store
        // each value as a row.
        setGameId(GameId);
        setPackageType(PackageType);
        setConfigURLs(configURLs);

        // split takes a regex, hence the escaped pipe. Trailing empty entries are dropped, so
        // "a|b|" still gives two URLs. A null configURLs fails here, after the three values above
        // were already stored.
        this._ConfigList = configURLs.split("\\|");
        // The timeout grows with the URL count at ten per URL, so three URLs give 30.
        int timeout = this._ConfigList.length * 10;

        // The monitor drives the retries, and its listeners share _ConfigListIndex and _ConfigList
        // with this object.
        this._monitor = new ProcessMonitor(timeout);
        // On error only the index moves. The next continue event builds its request from the new
        // position.
        this._monitor.setMonitorError_EventListener(new ProcessMonitor.OnMonitorError_Event() {
            @Override
            public void run() {
                //切换到备用域名
                AppConfig.this._ConfigListIndex++;
            }
        });
        this._monitor.setMonitorFinish_EventListener(new ProcessMonitor.OnMonitorFinish_Event() {
            @Override
            public void run() {
                // The finish event is the only place that calls OnSuccess. The request callbacks
                // never call the caller's callback themselves.
                AppConfig.this._callback.OnSuccess();
            }
        });
        this._monitor.setMonitorContinue_EventListener(new ProcessMonitor.OnMonitorContinue_Event() {
            @Override
            public void run() {
                // Wraps around so that retries cycle through the list. With two URLs, an index of
                // 2 goes back to 0 and the first URL is tried again.
                if (_ConfigListIndex >= _ConfigList.length) {
                    _ConfigListIndex = 0;
                }
                String URL = _ConfigList[_ConfigListIndex];
                // Stored before the request, because the callback in ConfigRequest reads the
                // static ConfigURI when it builds the JSON URL.
                AppConfig.this.setConfigURI(URL);
                // Inside this listener, GameId and PackageType are CheckVersion's parameters, not
                // the static fields of the same names.
                String requestUrl = "[ConfigUrl]/Android/Version/[GameId]/[PackageType].txt?_t=[_t]";
                requestUrl = requestUrl.replace("[ConfigUrl]", ConfigURI);
                requestUrl = requestUrl.replace("[GameId]", GameId);
                requestUrl = requestUrl.replace("[PackageType]", PackageType);
                // Using a UTC timestamp as the _t value makes each request URL differ from the one
                // before it.
                requestUrl = requestUrl.replace("[_t]", String.valueOf(comm.getUTCTimeStamp()));
                ConfigRequest(requestUrl);
            }
        });
        // Reports failure once the monitor's limit passes, no matter how many URLs were tried.
        this._monitor.setMonitorTimeout_EventListener(new ProcessMonitor.OnMonitorTimeout_Event() {
            @Override
            public void run(long elapsed) {
                //备用域名的最大请求次数过后，回调错误
                AppConfig.this._callback.OnError();
            }
        });
        // ConfigRequest is called only from the continue listener, so requests begin once the
        // monitor fires that event.
        this._monitor.Start();


    }

    /**
     * 检查当前版本配置
     *
     * @param URL
     */
    private void ConfigRequest(final String URL) {
        // handler_RunCount is read here only for the log line.
        Log.i("App配置回调生命周期", "===EKLog=== 当前请求次数：" + this._monitor.handler_RunCount);
        Log.i("App配置回调生命周期", "===EKLog=== 开始检测版本号：" + URL);
        // The callback runs after this method returns. It only sets handler_Status or starts
        // setWebConfig.
        comm.Http_GET(URL, new GMInterface.HttpCallback() {
            public void Result(boolean success, String msg) {
                if (!success) {
                    Log.i("App配置回调生命周期", "===EKLog=== 无法检查配置版本号：" + URL);
                    Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                    _monitor.handler_Status = 1;
                } else {
                    // All spaces are removed before the comparison, so " 1.0.4 " matches a stored
                    // "1.0.4". Tabs and line breaks are kept.
                    msg = msg.replace(" ", "");
                    Log.i("App配置回调生命周期", "===EKLog=== 配置最新版本：" + msg);
                    if (msg != null && !msg.equals("") && msg.length() > 0) {
                        // A body containing "<Error" is treated as an error page from that host
                        // and counts as a failed attempt.
                        if (msg.indexOf("<Error") != -1) {
                            //域名错误，进行连接下一个域名
                            _monitor.handler_Status = 1;
                        } else {
                            // Reads the stored "Version" row, which get returns as "" before any
                            // config was saved, so the first run always fetches the JSON.
                            String version = getVersion();
                            Log.i("App配置回调生命周期", "===EKLog=== 配置当前版本：" + version);
                            // Example: a stored "1.0.3" and a remote "1.0.4" differ, so Version
                            // becomes "1.0.4" and the JSON for that version is requested. Equal
                            // values end with status 2 and no download.
                            if (!version.equals(msg)) {
                                Version = msg;
                                // GameId, PackageType and ConfigURI here are the static fields
                                // that CheckVersion and the continue listener set earlier.
                                setWebConfig(GameId, msg, PackageType, ConfigURI);
                            } else {
                                // 2 marks the done path, because the local config is already
                                // current.
                                _monitor.handler_Status = 2;
                            }
                        }
                    } else {
                        Log.i("App配置回调生命周期", "===EKLog=== 检查配置版本号不正确：" + URL);
                        Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                        _monitor.handler_Status = 1;
                    }
                }
            }
        });
    }

    /**
     * 获取服务器配置
     *
     * @param GameId
     * @param Version
     * @param PackageType
     * @param ConfigURI
     */
    void setWebConfig(String GameId, String Version, String PackageType, String ConfigURI) {
        //读取配置参数
        String URL = "[ConfigUrl]/Android/Config/[GameId]/[PackageType]_[Version].json?_t=[_t]";
        // Example: base B, game G, type P and version 1.0.4 give
        // B/Android/Config/G/P_1.0.4.json?_t= followed by the timestamp.
        URL = URL.replace("[ConfigUrl]", ConfigURI);
        URL = URL.replace("[GameId]", GameId);
        URL = URL.replace("[PackageType]", PackageType);
        URL = URL.replace("[Version]", Version);
        URL = URL.replace("[_t]", String.valueOf(comm.getUTCTimeStamp()));
        Log.i("AppConfig", "=== SDK Log ===: " + URL);
        final String finalURL = URL;
        // A failed download or a body containing "<Error" sets status 1. Only a body without that
        // marker reaches Load, which sets the status itself.
        comm.Http_GET(URL, new GMInterface.HttpCallback() {
            public void Result(boolean success, String msg) {
                if (!success) {
                    Log.i("App配置回调生命周期", "===EKLog=== 下载配置失败：" + finalURL);
                    Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                    _monitor.handler_Status = 1;
                } else {
                    if (msg.indexOf("<Error") != -1) {
                        Log.i("App配置回调生命周期", "===EKLog=== 下载配置的内容不正确" + finalURL);
                        Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                        _monitor.handler_Status = 1;
                    } else {
                        Load(msg);
                    }
                }
            }
        });
    }

    /**
     * 解析配置JSON信息
     *
     * @param json
     */
    void Load(String json) {
        // Only non-empty text is parsed, and an empty body leaves handler_Status as it was.
        if (json != null && json.length() > 0) {

            try {

                JSONObject jsonObject = new JSONObject(json);

                // Each top-level key becomes its own row and overwrites any row with the same key.
                // Keys missing from this JSON keep their old rows.
                Iterator<String> it = jsonObject.keys();
                //遍历jsonObject数据，逐项保存到数据库
                while (it.hasNext()) {
                    String key = it.next();
                    set(key, jsonObject.getString(key));
                    Log.i("AppConfig", "=== SDK Log ===:  set key：" + key + "=" + jsonObject.getString(key));
                }

                // Version is written only after every key was saved. If parsing throws midway, the
                // keys already written stay but the old version remains, so the next check fetches
                // the JSON again.
                Log.i("AppConfig", "=== SDK Log ===: " + json);

                set("Version", AppConfig.Version);

                // 2 marks the done path after a full save.
                _monitor.handler_Status = 2;

            } catch (Exception e) {
                Log.i("App配置回调生命周期", "===EKLog=== 下载配置成功，JSON格式有可能错误，error=" + e.getMessage());
                Log.i("App配置回调生命周期", "===EKLog=== 正在尝试其他配置连接");
                // Malformed JSON, or a value that getString rejects, counts as a failed attempt,
                // the same as a failed download.
                _monitor.handler_Status = 1;
            }
        }
    }

    /**
     * 回调处理类
     */
    private GMInterface.AppConfigCallback _callback;

    //region App配置读取


    private static String ConfigURLs;

    /**
     * Each setter updates both the static field and the database row of the same name.
     */
    private void setConfigURLs(String value) {
        AppConfig.ConfigURLs = value;
        set("ConfigURLs", value);
    }

    public String getConfigURLs() {
        // The field works as a cache. Only a null or empty value triggers a read, and get returns
        // "" when no row exists, so a missing key is looked up again on every call. Once
        // non-empty, the value is returned without any read, so values that Load writes later are
        // not picked up here.
        if (AppConfig.ConfigURLs == null || AppConfig.ConfigURLs.equals("") || AppConfig.ConfigURLs.length() == 0) {
            AppConfig.ConfigURLs = get("ConfigURLs");
        }
        return AppConfig.ConfigURLs;
    }

    private static String GameId;

    private void setGameId(String value) {
        AppConfig.GameId = value;
        set("GameId", value);
    }

    public String getGameId() {
        // Uses the same lazy read. setGameId in CheckVersion fills the field directly, so this
        // returns the newest id after a check.
        if (AppConfig.GameId == null || AppConfig.GameId.equals("") || AppConfig.GameId.length() == 0) {
            AppConfig.GameId = get("GameId");
        }
        return AppConfig.GameId;
    }

    private static String PackageType;

    private void setPackageType(String value) {
        AppConfig.PackageType = value;
        set("PackageType", value);
    }

    public String getPackageType() {
        if (AppConfig.PackageType == null || AppConfig.PackageType.equals("") || AppConfig.PackageType.length() == 0) {
            AppConfig.PackageType = get("PackageType");
        }
        return AppConfig.PackageType;
    }

    private static String WXAppId;

    /**
     * This setter is public, unlike the other setters, so code outside the class can store this
     * value.
     */
    public void setWXAppId(String value) {
        AppConfig.WXAppId = value;
        set("WXAppId", value);
    }

    public String getWXAppId() {
        if (AppConfig.WXAppId == null || AppConfig.WXAppId.equals("") || AppConfig.WXAppId.length() == 0) {
            AppConfig.WXAppId = get("WXAppId");
        }
        return AppConfig.WXAppId;
    }

    private static String ConfigURI;

    /**
     * Called by the continue listener on every attempt, so the row always holds the base URL that
     * was tried most recently.
     */
    private void setConfigURI(String value) {
        AppConfig.ConfigURI = value;
        set("ConfigURI", value);
    }

    public String getConfigURI() {
        if (AppConfig.ConfigURI == null || AppConfig.ConfigURI.equals("") || AppConfig.ConfigURI.length() == 0) {
            AppConfig.ConfigURI = get("ConfigURI");
        }
        return AppConfig.ConfigURI;
    }

    /**
     * Starts as "", which the getter treats the same as null.
     */
    private static String BuglyAppId = "";

    private void setBuglyAppId(String value) {
        AppConfig.BuglyAppId = value;
        set("BuglyAppId", value);
    }

    public String getBuglyAppId() {
        if (AppConfig.BuglyAppId == null || AppConfig.BuglyAppId.equals("") || AppConfig.BuglyAppId.length() == 0) {
            AppConfig.BuglyAppId = get("BuglyAppId");
        }
        return AppConfig.BuglyAppId;
    }

    private static int SystemId;

    public int getSystemId() {
        // Zero also means "not loaded", so a stored 0 or a missing row makes every call read the
        // database again.
        if (SystemId == 0) {
            String systemIdStr = get("SystemId");
            if (!(systemIdStr == null || systemIdStr.equals("") || systemIdStr.trim().length() <= 0)) {
                // Integer.parseInt throws NumberFormatException on text such as "12a". The
                // untrimmed string is parsed, so " 12" throws as well.
                SystemId = Integer.parseInt(systemIdStr);
            }
        }
        Log.i("AppConfig", "=== SDK Log ===:  SystemId：" + SystemId);
        return SystemId;
    }

    private static String APIDomain = "";

    public String getAPIDomain() {
        if (AppConfig.APIDomain == null || AppConfig.APIDomain.equals("") || AppConfig.APIDomain.length() == 0) {
            AppConfig.APIDomain = get("APIDomain");
        }
        return AppConfig.APIDomain;
    }

    private static String AppUserDomain = "";

    public String getAppUserDomain() {
        if (AppConfig.AppUserDomain == null || AppConfig.AppUserDomain.equals("") || AppConfig.AppUserDomain.length() == 0) {
            AppConfig.AppUserDomain = get("AppUserDomain");
        }
        return AppConfig.AppUserDomain;
    }

    private static String PayAPIURL = "";

    public String getPayAPIURL() {
        if (AppConfig.PayAPIURL == null || AppConfig.PayAPIURL.equals("") || AppConfig.PayAPIURL.length() == 0) {
            AppConfig.PayAPIURL = get("PayAPIURL");
        }
        return AppConfig.PayAPIURL;
    }

    private static String PayURL = "";

    public String getPayURL() {
        if (AppConfig.PayURL == null || AppConfig.PayURL.equals("") || AppConfig.PayURL.length() == 0) {
            AppConfig.PayURL = get("PayURL");
        }
        return AppConfig.PayURL;
    }

    private static String PayTypeList = "";

    public String getPayTypeList() {
        if (AppConfig.PayTypeList == null || AppConfig.PayTypeList.equals("") || AppConfig.PayTypeList.length() == 0) {
            AppConfig.PayTypeList = get("PayTypeList");
        }
        return AppConfig.PayTypeList;
    }

    private static String Version = "";

    /**
     * Unlike the other String getters, this always reads the database, so ConfigRequest compares
     * against the last saved version. The static Version field instead holds the version being
     * downloaded.
     */
    public String getVersion() {
        return get("Version");
    }

    private static long LoginTimeout;

    public long getLoginTimeout() {
        // Uses the same zero-means-unloaded rule as getSystemId. The text is parsed as an int and
        // widened to long, so it must fit the int range.
        if (AppConfig.LoginTimeout == 0) {
            String LoginTimeoutStr = get("LoginTimeout");
            if (!(LoginTimeoutStr == null || LoginTimeoutStr.equals("") || LoginTimeoutStr.trim().length() <= 0)) {
                AppConfig.LoginTimeout = Integer.parseInt(LoginTimeoutStr);
            }
        }
        return AppConfig.LoginTimeout;
    }

    private static String AnalysisURL = "";

    public String getAnalysisURL() {
        if (AppConfig.AnalysisURL == null || AppConfig.AnalysisURL.equals("") || AppConfig.AnalysisURL.length() == 0) {
            AppConfig.AnalysisURL = get("AnalysisURL");
        }
        return AppConfig.AnalysisURL;
    }

    private static int PaymentMode;

    public int getPaymentMode() {

        // Read on every call, with no cache. A missing or empty row sets the result to 2 instead
        // of keeping an earlier value.
        String PaymentModeStr = get("PaymentMode");
        if (!(PaymentModeStr == null || PaymentModeStr.equals("") || PaymentModeStr.trim().length() <= 0)) {
            AppConfig.PaymentMode = Integer.parseInt(PaymentModeStr);
        } else {
            AppConfig.PaymentMode = 2;
        }

        return AppConfig.PaymentMode;
    }

    private static String ForcedUpdateInfo = "";

    public String getForcedUpdateInfo() {
        if (AppConfig.ForcedUpdateInfo == null || AppConfig.ForcedUpdateInfo.equals("") || AppConfig.ForcedUpdateInfo.length() == 0) {
            AppConfig.ForcedUpdateInfo = get("ForcedUpdateInfo");
        }
        return AppConfig.ForcedUpdateInfo;
    }

    private static int isShowPrivacy;

    public int getisShowPrivacy() {


        // Read on every call. An empty row keeps the last parsed value, which starts at 0. The int
        // getters below follow the same pattern.
        String isShowPrivacyStr = get("isShowPrivacy");
        if (!(isShowPrivacyStr == null || isShowPrivacyStr.equals("") || isShowPrivacyStr.trim().length() <= 0)) {
            isShowPrivacy = Integer.parseInt(isShowPrivacyStr);
        }

        return isShowPrivacy;
    }


    private static int PaymentModeRuleStatus;

    public int getPaymentModeRuleStatus() {
        String PaymentModeRuleStatusStr = get("PaymentModeRuleStatus");
        if (!(PaymentModeRuleStatusStr == null || PaymentModeRuleStatusStr.equals("") || PaymentModeRuleStatusStr.trim().length() <= 0)) {
            AppConfig.PaymentModeRuleStatus = Integer.parseInt(PaymentModeRuleStatusStr);
        }
        return AppConfig.PaymentModeRuleStatus;
    }

    private static String PaymentModeRuleUrl = "";

    public String getPaymentModeRuleUrl() {
        if (AppConfig.PaymentModeRuleUrl == null || AppConfig.PaymentModeRuleUrl.equals("") || AppConfig.PaymentModeRuleUrl.length() == 0) {
            AppConfig.PaymentModeRuleUrl = get("PaymentModeRuleUrl");
        }
        return AppConfig.PaymentModeRuleUrl;
    }

    private static String PaymentModeRule = "";

    public String getPaymentModeRule() {
        if (AppConfig.PaymentModeRule == null || AppConfig.PaymentModeRule.equals("") || AppConfig.PaymentModeRule.length() == 0) {
            AppConfig.PaymentModeRule = get("PaymentModeRule");
        }
        return AppConfig.PaymentModeRule;
    }

    /**
     * Stays 1 until a non-empty row is parsed.
     */
    private static int OpenRegister = 1;

    public int getOpenRegister() {
        String OpenRegisterStr = get("OpenRegister");
        if (!(OpenRegisterStr == null || OpenRegisterStr.equals("") || OpenRegisterStr.trim().length() <= 0)) {
            AppConfig.OpenRegister = Integer.parseInt(OpenRegisterStr);
        }
        return AppConfig.OpenRegister;
    }

    private static int OpenGuest = 1;

    public int getOpenGuest() {
        String OpenGuestStr = get("OpenGuest");
        if (!(OpenGuestStr == null || OpenGuestStr.equals("") || OpenGuestStr.trim().length() <= 0)) {
            AppConfig.OpenGuest = Integer.parseInt(OpenGuestStr);
        }
        return AppConfig.OpenGuest;
    }

    /**
     * OpenFloatMenu_User and OpenFloatMenu_CustomerService start at 1, and the other menu flags
     * start at 0.
     */
    private static int OpenFloatMenu;

    public int getOpenFloatMenu() {
        String OpenFloatMenuStr = get("OpenFloatMenu");
        if (!(OpenFloatMenuStr == null || OpenFloatMenuStr.equals("") || OpenFloatMenuStr.trim().length() <= 0)) {
            AppConfig.OpenFloatMenu = Integer.parseInt(OpenFloatMenuStr);
        }
        return AppConfig.OpenFloatMenu;
    }

    private static int OpenFloatMenu_Web;

    public int getOpenFloatMenu_Web() {
        String OpenFloatMenu_WebStr = get("OpenFloatMenu_Web");
        if (!(OpenFloatMenu_WebStr == null || OpenFloatMenu_WebStr.equals("") || OpenFloatMenu_WebStr.trim().length() <= 0)) {
            AppConfig.OpenFloatMenu_Web = Integer.parseInt(OpenFloatMenu_WebStr);
        }
        return AppConfig.OpenFloatMenu_Web;
    }

    private static int OpenFloatMenu_User = 1;

    public int getOpenFloatMenu_User() {
        String OpenFloatMenu_UserStr = get("OpenFloatMenu_User");
        if (!(OpenFloatMenu_UserStr == null || OpenFloatMenu_UserStr.equals("") || OpenFloatMenu_UserStr.trim().length() <= 0)) {
            AppConfig.OpenFloatMenu_User = Integer.parseInt(OpenFloatMenu_UserStr);
        }
        return AppConfig.OpenFloatMenu_User;
    }

    private static int OpenFloatMenu_Payment;

    public int getOpenFloatMenu_Payment() {
        String OpenFloatMenu_PaymentStr = get("OpenFloatMenu_Payment");
        if (!(OpenFloatMenu_PaymentStr == null || OpenFloatMenu_PaymentStr.equals("") || OpenFloatMenu_PaymentStr.trim().length() <= 0)) {
            AppConfig.OpenFloatMenu_Payment = Integer.parseInt(OpenFloatMenu_PaymentStr);
        }
        return AppConfig.OpenFloatMenu_Payment;
    }

    private static int OpenFloatMenu_CustomerService = 1;

    public int getOpenFloatMenu_CustomerService() {
        String OpenFloatMenu_CustomerServiceStr = get("OpenFloatMenu_CustomerService");
        if (!(OpenFloatMenu_CustomerServiceStr == null || OpenFloatMenu_CustomerServiceStr.equals("") || OpenFloatMenu_CustomerServiceStr.trim().length() <= 0)) {
            AppConfig.OpenFloatMenu_CustomerService = Integer.parseInt(OpenFloatMenu_CustomerServiceStr);
        }
        return AppConfig.OpenFloatMenu_CustomerService;
    }

    private static int OpenFloatMenu_FBGroup;

    public int getOpenFloatMenu_FBGroup() {
        String OpenFloatMenu_FBGroupStr = get("OpenFloatMenu_FBGroup");
        if (!(OpenFloatMenu_FBGroupStr == null || OpenFloatMenu_FBGroupStr.equals("") || OpenFloatMenu_FBGroupStr.trim().length() <= 0)) {
            AppConfig.OpenFloatMenu_FBGroup = Integer.parseInt(OpenFloatMenu_FBGroupStr);
        }
        return AppConfig.OpenFloatMenu_FBGroup;
    }

    private static String OpenFloatMenu_WebURL = "";

    public String getOpenFloatMenu_WebURL() {
        if (AppConfig.OpenFloatMenu_WebURL == null || AppConfig.OpenFloatMenu_WebURL.equals("") || AppConfig.OpenFloatMenu_WebURL.length() == 0) {
            AppConfig.OpenFloatMenu_WebURL = get("OpenFloatMenu_WebURL");
        }
        return AppConfig.OpenFloatMenu_WebURL;
    }

    private static String OpenFloatMenu_CustomerServiceURL = "";

    public String getOpenFloatMenu_CustomerServiceURL() {
        if (AppConfig.OpenFloatMenu_CustomerServiceURL == null || AppConfig.OpenFloatMenu_CustomerServiceURL.equals("") || AppConfig.OpenFloatMenu_CustomerServiceURL.length() == 0) {
            AppConfig.OpenFloatMenu_CustomerServiceURL = get("OpenFloatMenu_CustomerServiceURL");
        }
        return AppConfig.OpenFloatMenu_CustomerServiceURL;
    }

    private static String OpenFloatMenu_FBGroupURL = "";

    public String getOpenFloatMenu_FBGroupURL() {
        if (AppConfig.OpenFloatMenu_FBGroupURL == null || AppConfig.OpenFloatMenu_FBGroupURL.equals("") || AppConfig.OpenFloatMenu_FBGroupURL.length() == 0) {
            AppConfig.OpenFloatMenu_FBGroupURL = get("OpenFloatMenu_FBGroupURL");
        }
        return AppConfig.OpenFloatMenu_FBGroupURL;
    }

    private static String FBPermissions = "";

    public String getFBPermissions() {
        if (AppConfig.FBPermissions == null || AppConfig.FBPermissions.equals("") || AppConfig.FBPermissions.length() == 0) {
            AppConfig.FBPermissions = get("FBPermissions");
        }
        return AppConfig.FBPermissions;
    }

    private static int OpenLogTopupEvents;

    public int getOpenLogTopupEvents() {
        String OpenLogTopupEventsStr = get("OpenLogTopupEvents");
        if (!(OpenLogTopupEventsStr == null || OpenLogTopupEventsStr.equals("") || OpenLogTopupEventsStr.trim().length() <= 0)) {
            AppConfig.OpenLogTopupEvents = Integer.parseInt(OpenLogTopupEventsStr);
        }
        return AppConfig.OpenLogTopupEvents;
    }

    private static String Task_ShareEventId = "";

    public String getTask_ShareEventId() {
        if (AppConfig.Task_ShareEventId == null || AppConfig.Task_ShareEventId.equals("") || AppConfig.Task_ShareEventId.length() == 0) {
            AppConfig.Task_ShareEventId = get("Task_ShareEventId");
        }
        return AppConfig.Task_ShareEventId;
    }

    private static int AnalyHeartbeatTimeInterval;

    /**
     * Read from the database on each call. The result stays 0 until a row holding a number exists.
     */
    public int getAnalyHeartbeatTimeInterval() {
        String AnalyHeartbeatTimeIntervalStr = get("AnalyHeartbeatTimeInterval");
        if (!(AnalyHeartbeatTimeIntervalStr == null || AnalyHeartbeatTimeIntervalStr.equals("") || AnalyHeartbeatTimeIntervalStr.trim().length() <= 0)) {
            AppConfig.AnalyHeartbeatTimeInterval = Integer.parseInt(AnalyHeartbeatTimeIntervalStr);
        }
        return AppConfig.AnalyHeartbeatTimeInterval;
    }
    /**
     * The default of 3600 stays in effect while no StoreReviewTimeInterval row exists.
     */
    private static int StoreReviewTimeInterval = 3600;

    public int getStoreReviewTimeInterval() {
        String StoreReviewTimeIntervalStr = get("StoreReviewTimeInterval");
        if (!(StoreReviewTimeIntervalStr == null || StoreReviewTimeIntervalStr.equals("") || StoreReviewTimeIntervalStr.trim().length() <= 0)) {
            AppConfig.StoreReviewTimeInterval = Integer.parseInt(StoreReviewTimeIntervalStr);
        }
        return AppConfig.StoreReviewTimeInterval;
    }

    private static String StoreReviewUrl = "";

    public String getStoreReviewUrl() {
        if (AppConfig.StoreReviewUrl == null || AppConfig.StoreReviewUrl.equals("") || AppConfig.StoreReviewUrl.length() == 0) {
            AppConfig.StoreReviewUrl = get("StoreReviewUrl");
        }
        return AppConfig.StoreReviewUrl;
    }
    private static String StoreReviewWebUrl = "";

    public String getStoreReviewWebUrl() {
        if (AppConfig.StoreReviewWebUrl == null || AppConfig.StoreReviewWebUrl.equals("") || AppConfig.StoreReviewWebUrl.length() == 0) {
            AppConfig.StoreReviewWebUrl = get("StoreReviewWebUrl");
        }
        return AppConfig.StoreReviewWebUrl;
    }

    private static int isOpenStoreReview;

    public int getisOpenStoreReview() {
        String isOpenStoreReviewStr = get("isOpenStoreReview");
        if (!(isOpenStoreReviewStr == null || isOpenStoreReviewStr.equals("") || isOpenStoreReviewStr.trim().length() <= 0)) {
            AppConfig.isOpenStoreReview = Integer.parseInt(isOpenStoreReviewStr);
        }
        return AppConfig.isOpenStoreReview;
    }

    private static int OpenFBTopupEventsRecord;

    public int getOpenFBTopupEventsRecord() {
        String OpenFBTopupEventsRecordStr = get("OpenFBTopupEventsRecord");
        if (!(OpenFBTopupEventsRecordStr == null || OpenFBTopupEventsRecordStr.equals("") || OpenFBTopupEventsRecordStr.trim().length() <= 0)) {
            AppConfig.OpenFBTopupEventsRecord = Integer.parseInt(OpenFBTopupEventsRecordStr);
        }
        return AppConfig.OpenFBTopupEventsRecord;
    }

    private static int OpenFirebaseTopupEventsRecord;

    public int getOpenFirebaseTopupEventsRecord() {
        String OpenFirebaseTopupEventsRecordStr = get("OpenFirebaseTopupEventsRecord");
        if (!(OpenFirebaseTopupEventsRecordStr == null || OpenFirebaseTopupEventsRecordStr.equals("") || OpenFirebaseTopupEventsRecordStr.trim().length() <= 0)) {
            AppConfig.OpenFirebaseTopupEventsRecord = Integer.parseInt(OpenFirebaseTopupEventsRecordStr);
        }
        return AppConfig.OpenFirebaseTopupEventsRecord;
    }


    private static String PrivacyURL = "";

    public String getPrivacyURL() {
        if (AppConfig.PrivacyURL == null || AppConfig.PrivacyURL.equals("") || AppConfig.PrivacyURL.length() == 0) {
            AppConfig.PrivacyURL = get("PrivacyURL");
        }
        return AppConfig.PrivacyURL;
    }

    private static String XuYanZeAppTypeId = "";

    public String getXuYanZeAppTypeId() {
        if (AppConfig.XuYanZeAppTypeId == null || AppConfig.XuYanZeAppTypeId.equals("") || AppConfig.XuYanZeAppTypeId.length() == 0) {
            AppConfig.XuYanZeAppTypeId = get("XuYanZeAppTypeId");
        }
        return AppConfig.XuYanZeAppTypeId;
    }

    public String printConfig() {
        String NEW_LINE = "\r\n";
        StringBuffer stringBuffer = new StringBuffer();
        //sqlite 查询
        SqliteBase db = getDB();
        List<Map<String, String>> listItem = db.getList(db.GetFieldsString(), null, null, null);
        //把所有的参数拼接成一个表格方便阅读
        for (int i = 0; i < listItem.size(); i++) {
            // One "key=value" line per row, each ending in \r\n. Rows GameId=g1 and PackageType=p
            // give "GameId=g1\r\nPackageType=p\r\n", and an empty table gives "".
            stringBuffer.append(String.format("%s=%s" + NEW_LINE, listItem.get(i).get("GMKey"), listItem.get(i).get("GMValue")));
        }
        return stringBuffer.toString();
    }

    public Map<String, String> getConfig() {
        SqliteBase db = getDB();
        Map<String, String> result = new HashMap<>();
        List<Map<String, String>> listItem = db.getList(db.GetFieldsString(), null, null, null);
        for (int i = 0; i < listItem.size(); i++) {
            // If two rows share a key, HashMap keeps the one that comes later in the list.
            result.put(listItem.get(i).get("GMKey"), listItem.get(i).get("GMValue"));
        }
        return result;
    }
    public boolean set(String key, String value) {
        long t;
        SqliteBase db = getDB();
        // Checks for the key first so that each key keeps a single row: an existing key is updated
        // in place and a new key is inserted.
        if (ExistsKey(key)) {
            ContentValues values = new ContentValues();
            values.put("GMValue", value);
            // Only GMValue changes. The key is matched through a bound argument, so quotes in it
            // need no doubling here.
            t = db.Update("GMKey=?", new String[]{String.valueOf(key)}, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("GMKey", key);
            values.put("GMValue", value);
            t = db.Insert(values);
        }
        // A result of zero or less from Update or Insert is reported as false.
        if (t <= 0) return false;
        return true;
    }
    public String get(String key) {
        // For example, the key O'x becomes GMKey='O''x', and a null key is formatted as the text
        // null. The rows are requested in descending ID order, so the highest-ID row is used if a
        // key has more than one.
        SqliteBase db = getDB();
        //单引号转义，防止键名破坏SQL条件
        Map<String, String> t = db.getOne("GMValue", String.format("GMKey='%s'", key == null ? null : key.replace("'", "''")), "ID Desc");
        // A missing row yields "" rather than null, which is why every getter tests for empty
        // text.
        if (t == null || t.size() == 0) {
            return "";
        }
        return t.get("GMValue");
    }
    private boolean ExistsKey(String key) {
        SqliteBase db = getDB();
        // Builds the same escaped condition as get, so set and get match keys the same way. set
        // relies on this result to choose between Update and Insert.
        return db.Exists(String.format("GMKey='%s'", key == null ? null : key.replace("'", "''")));
    }
    //endregion

}
