/*
 * Bootstraps a game SDK from the Application object and exposes static entry points for login,
 * payment, role reporting, sharing, store review and forwarding activity and permission results.
 * onCreate loads the local stores and reads the key, channel and package type from manifest
 * metadata or string resources. Init decodes the key into AppConfig and requests remote config,
 * whose callback starts attribution, the log managers, crash reporting and the forced-update
 * check. Login and Payment replace the shared static mContext with the caller's context and then
 * route through privacy, user-status and payment-mode checks to the matching view. A Google Play
 * purchase shares _OrderSN, _Billing, _dialog and _platformAPI across its create-order, purchase
 * and settle callbacks, and stored unsettled orders are retried by AbnormalOrder_handler before
 * any new payment starts.
 */
package com.meltafen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.BillingUtils;
import com.meltafen.utils.Comm_Bugly;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.Comm_TokenApp;
import com.meltafen.utils.DeviceIdUtils;
import com.meltafen.utils.PermissionUtils;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.SDKEncrypt1;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.utils.module.dialog.GMDialog;
import com.meltafen.view.LoginView;
import com.meltafen.view.PaymentView;
import com.meltafen.view.PrivacyWebView;
import com.meltafen.view.PurchaseView;
import com.meltafen.view.SDKBrowserView;
import com.meltafen.view.ShareView;
import com.meltafen.view.WelcomeView;
import com.tencent.bugly.crashreport.CrashReport;
import com.xm.xmcommon.XMCommonConfig;
import com.xm.xmcommon.XMCommonManager;
import com.xm.xmlog.XMLogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state is held in static fields, so the static entry points below work only after onCreate
 * has built _appData and _appConfig and set mContext.
 */
public class SDKApp  extends Application {

    /**
     * The application instance, kept so the config callback can hand an Application, not just a
     * Context, to XMCommonManager.preInit.
     */
    private static Application _this;
    /**
     * Built in onCreate. Payment writes the current order's values here, and the Google Play
     * callbacks read them back by key.
     */
    private static AppData _appData;
    /**
     * Built and loaded in onCreate before Init. Init and the config callback fill it, and every
     * later flow reads it.
     */
    private static AppConfig _appConfig;

    /**
     * Billing helper for the Google Play purchase in progress. InitBilling replaces it on each
     * Google payment, sets it to null when Play services are missing, and the settle callbacks
     * null it once the platform answers.
     */
    private static BillingUtils          _Billing;

    /**
     * Recreated each time openLoginView runs, so onActivityResult always forwards to the callback
     * manager of the newest login view.
     */
    public static CallbackManager       FB_Callback;  //实现Facebook回调
    /**
     * Set while the game-side payment view is open and reset to null in its result callbacks.
     * onActivityResult uses it only when _PurchaseView is null.
     */
    private static PaymentView           _PaymentView;//游戏方页面
    /**
     * Set while the SDK purchase page is open and reset to null in its result callbacks.
     * onActivityResult prefers it over _PaymentView.
     */
    private static PurchaseView          _PurchaseView;//SDK页面
    /**
     * Created lazily by the Google Play path and set back to null after a settle result, so the
     * next purchase builds a dialog on the current mContext.
     */
    private static GMDialog _dialog;
    /**
     * Same lifecycle as _dialog. It is created on first use in the Google Play path and dropped
     * after each settle result.
     */
    private static PlatformAPI _platformAPI;
    /**
     * Platform order number returned by GMPay_CreateOrder. The purchase, fail and consume
     * callbacks all look up the local order record by this value, so one Google purchase must
     * finish before another starts.
     */
    private static String _OrderSN = "";
    /**
     * Holds the ID of the order AbnormalOrder_handler is retrying. It is reset to 0 once no order
     * remains.
     */
    private static int _ID;                          //当前处理的异常订单ID

    /**
     * Starts as the base context from onCreate. Login and Payment overwrite it with the caller's
     * context, and dialogs, views and billing created later attach to whatever context was stored
     * last.
     */
    public static Context mContext;

    /**
     * Channel id resolved in onCreate. Init stores it in AppConfig, and the config callback passes
     * it to XMCommonConfig.
     */
    private static String ChannelId;

    //---------app事件，函数定义-------当SDK配置加载成功的时候回调--------------//
    private static GMInterface.AppConfigCallback AppConfigCallback = new GMInterface.AppConfigCallback() {

        // Runs when CheckVersion reports loaded config. It activates analytics first, then
        // AppsFlyer, the log managers, Bugly and the delayed forced-update check, in that order.
        @Override
        public void OnSuccess() {
            // 在这里，SDK 已成功初始化，可以执行启动逻辑
            AnalyUtil.init(mContext).Activate();

            // The dev key is resolved in order: remote config, then manifest metadata, then string
            // resource. For example, an empty remote value with a metadata value set uses the
            // metadata value, and the string resource is never read.
            String AF_DEVKey = AppConfig.init().get("AF_DEV_KEY");
            if( AF_DEVKey.isEmpty() ){
                AF_DEVKey = Res.getMetaData(mContext, "AF_DEV_KEY");
            }
            if( AF_DEVKey.isEmpty() ){
                AF_DEVKey = Res.getString(mContext, "AF_DEV_KEY");
            }
            // If all three sources are empty, AppsFlyer is not initialised at all.
            if( !AF_DEVKey.isEmpty() ) {
                InitAF(AF_DEVKey);
            }

            // Any exception from the log-manager setup is swallowed, so Bugly and the
            // forced-update check below still run.
            try {

                // An empty type id skips both preInit and full init of the log managers.
                String TypeId = AppConfig.init().getXuYanZeAppTypeId();
                if( !TypeId.isEmpty() ) {
                    //初始化 XuYanZe SDK
                    Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMCommonManager 初始化");
                    XMCommonConfig commonConfig = new XMCommonConfig.Builder()
                            .setAppTypeId(TypeId)
                            .setAppQid(ChannelId)
                            .build();
                    // preInit runs on every launch that has a type id. Full init waits for the
                    // flag checked below.
                    XMCommonManager.getInstance().preInit(_this, commonConfig);
                    Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMCommonManager 初始化完毕");

                    // Login writes this flag when the privacy page is disabled. On later launches
                    // the managers are fully initialised here, without waiting for Login.
                    String XMInit = AppData.init().get("XMCommonManager.init");
                    if( !XMInit.isEmpty() ) {
                        Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMLogManager 初始化");
                        XMCommonManager.getInstance().init();
                        XMLogManager.getInstance().init();
                        Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMLogManager 初始化完毕");
                    }
                }
            } catch (Exception e) {}

            //Bugly Report 初始化
            if( !Comm_Bugly.isConfig ){
                // Bugly is configured only if Comm_Bugly has not been set up already. The channel
                // is the game id, and the version is the app version code as text.
                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(mContext);
                strategy.setAppChannel(_appConfig.getGameId());             //Bugly Channel
                strategy.setAppVersion(String.valueOf(comm.getAppVersionCode(mContext)));      //Bugly VersionNo
                strategy.setAppPackageName(mContext.getPackageName());      //Bugly PackageName
                // Reads ANDROID_ID straight from Settings.Secure, not from the copy cached in
                // AppData by onCreate.
                strategy.setDeviceID( Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) );

                String BuglyAppId = _appConfig.getBuglyAppId();
                Comm_Bugly.initCrashReport(mContext, BuglyAppId, strategy);
            }
            // Schedules the forced-update check. It runs 3000 ms later on the main looper.
            CheckForcedUpdate();
        }

        // Runs when remote config could not be loaded. Only AppsFlyer is started, and analytics,
        // the log managers, Bugly and the update check are skipped.
        @Override
        public void OnError() {
            // 在这里，SDK 无法成功初始化，可能需要提醒用户或执行其他适当的错误处理逻辑
            Log.e("AppConfig.OnError", "=== SDK Log ===:" + Res.getString(mContext,"sdk_appconfig_error2") );

            // Remote config is unavailable here, so only manifest metadata and the string resource
            // are tried for the key.
            String AF_DEVKey = Res.getMetaData(mContext, "AF_DEV_KEY");
            if( AF_DEVKey.isEmpty() ) AF_DEVKey = Res.getString(mContext, "AF_DEV_KEY");
            if( !AF_DEVKey.isEmpty() ) {
                InitAF(AF_DEVKey);
            }
        }
    };

    //##########################################################################
    // 建議在App中的Application的 @onCreate() 中調用初始化函式來做設定
    //##########################################################################
    @Override
    public void onCreate() {
        // Setup order matters. The stores must be loaded before Init runs and before any config
        // callback reads them.
        super.onCreate();

        // Both static references are set before anything else in this method uses them.
        _this = this;
        mContext = getBaseContext();

        /*=== SDK 配置讀取 ===*/
        _appData = new AppData(getBaseContext());
        // Loads persisted app data, which holds the cached ANDROID_ID, the privacy answer, user
        // keys and order fields.
        _appData.getDB();

        _appConfig = new AppConfig(getBaseContext());
        // Loads persisted config so getters return stored values even before remote config
        // arrives.
        _appConfig.getDB();

        // Loads the saved Google Play order records that Payment later checks for unsettled
        // orders.
        Comm_Order cmdOrder = Comm_Order.init();                //GP 訂單管理
        cmdOrder.getDB();
        /*=== SDK 配置讀取(END) ===*/

        String gmKey = Res.getMetaData(mContext, "sdk_gmkey");
        // Each setting is looked up in manifest metadata first, with the string resource of the
        // same name as the fallback.
        if( gmKey.isEmpty() ) gmKey = Res.getString(mContext,"sdk_gmkey");

        String PackageType = Res.getMetaData(mContext, "sdk_packagetype");
        if( PackageType.isEmpty() ) PackageType = Res.getString(mContext, "sdk_packagetype");

        // Assigns the static field. Init receives it as an argument and may default it to "1" only
        // in AppConfig, leaving this field unchanged.
        ChannelId = Res.getMetaData(mContext, "sdk_channelid");
        if( ChannelId.isEmpty() ) ChannelId = Res.getString(mContext, "sdk_channelid");

        //初始化AF信息
        String IMEI = DeviceIdUtils.getIMEI(mContext);
        // The device identifier is handed to AppsFlyer before its init, which happens later in the
        // config callback.
        AppsFlyerLib.getInstance().setImeiData(IMEI);

        // ANDROID_ID is read from Settings.Secure only once. It is cached in AppData, and later
        // launches reuse the cached value.
        String ANDROID_ID = AppData.init().get("ANDROID_ID");
        if( ANDROID_ID.isEmpty() ) {
            ANDROID_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            AppData.init().set("ANDROID_ID", ANDROID_ID);
        }
        AppsFlyerLib.getInstance().setAndroidIdData(ANDROID_ID);

        //初始化GM SDK
        Init(gmKey, PackageType, ChannelId );
    }

    //#####################################################################################
    //Services 應用程式結束就會觸發
    //#####################################################################################
    @Override
    public void onTerminate() {
        //--------------------------------------
        AnalyUtil.init(mContext).StopHeartbeat();
        //--------------------------------------
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Stores package type and channel, decodes the key and asks for remote config. On any failure
     * it only logs, and the config callback is then never invoked.
     */
    private static void Init(String gmKey , String PackageType, String ChannelId){

        try {

            // Empty channel defaults to "1" and empty package type to "googleplay". These defaults
            // are written only to AppConfig.
            if( ChannelId == null || ChannelId.equals("") || ChannelId.length()==0 ){
                ChannelId = "1";
            }
            if( PackageType == null || PackageType.equals("") || PackageType.length()==0 ){
                PackageType = "googleplay";
            }

            // Stored before the key is decoded, so they are in AppConfig even when the key turns
            // out to be invalid.
            _appConfig.set("PackageType", PackageType);
            _appConfig.set("ChannelId", ChannelId);

            // An empty key skips remote config entirely. AppsFlyer, Bugly and the update check are
            // then not started by this class.
            if( gmKey.length() != 0 ) {

                String ConfigURL = "";
                String GameId = "";

                //解码 Base64 加密数据
                String decodingString = SDKEncrypt1.Base64Decoding( gmKey );
                JSONObject jsonObject = new JSONObject( decodingString );

                // Every field of the decoded object is copied into AppConfig under its own name,
                // before GameId and ConfigURL are read out.
                Iterator<String> keys = jsonObject.keys();//JSONObject 转 map
                while(keys.hasNext()) {
                    String key = keys.next();//key字段#  value字段
                    _appConfig.set(key, jsonObject.getString(key));
                }

                // getString throws JSONException if either field is missing. The catch below then
                // logs, and CheckVersion is not called.
                GameId = jsonObject.getString("GameId");
                ConfigURL = jsonObject.getString("ConfigURL");
                // Loads the remote config for this game and package type from ConfigURL.
                // AppConfigCallback then takes either its success or its error branch.
                _appConfig.CheckVersion(GameId, PackageType, ConfigURL, AppConfigCallback );
            }else{
                Log.e("SDKApp.Init", "=== SDK Log ===: " + Res.getString(mContext,"sdk_appconfig_error1") );
            }

        }catch (Exception e) {
            // Bad Base64, malformed JSON or missing fields all end here with only a debug log.
            Log.d("GMInit", "=== SDK Log ===:  Init Error:" + e.getMessage());
            return;
        }
    }

    /**
     * Initialises AppsFlyer with the resolved dev key and starts tracking with the current
     * mContext.
     */
    private static void InitAF(String AF_DEVKey){
        // The conversion listener only logs attribution data and errors. Nothing is stored or
        // forwarded.
        AppsFlyerLib.getInstance().init(AF_DEVKey, new AppsFlyerConversionListener() {
                    @Override public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        for (String attrName : conversionData.keySet()) {
                            Log.d("SDKApp.InitAF", "attribute: " + attrName + " = " + conversionData.get(attrName));
                        }}
                    @Override public void onConversionDataFail(String errorMessage) {
                        Log.d("SDKApp.InitAF", "error getting conversion data: " + errorMessage); }
                    @Override public void onAppOpenAttribution(Map<String, String> attributionData) {
                        for (String attrName : attributionData.keySet()) {
                            Log.d("SDKApp.InitAF", "attribute: " + attrName + " = " + attributionData.get(attrName));
                        }
                    }
                    @Override public void onAttributionFailure(String errorMessage) {
                        Log.d("SDKApp.InitAF", "error onAttributionFailure : " + errorMessage); }
                }
                , mContext
        );
        // Tracking is started immediately after init, using the same context.
        AppsFlyerLib.getInstance().startTracking(mContext);
    }
    //#####################################################################################
    //用戶登入的相關處理模組
    //#####################################################################################
    public static void Login(Context _mContext, GMInterface.LoginCallback __lcb ) {

        // A null context aborts without calling the login callback.
        if( _mContext == null ){
            Log.e("SDKApp.Login", "=== SDK Log ===:mContext is null,請檢查一下傳入的mContext參數是否為空");
            return;
        }else{
            mContext = _mContext;
        }

        // Stops any running heartbeat before a new login. openWelcomeView and openLoginView
        // restart it on success.
        AnalyUtil.init(mContext).StopHeartbeat();
        //--------------------------------------------
        String apiDomain = _appConfig.getAPIDomain();
        // The domain counts as configured only if it is non-null, non-empty and not the literal
        // "APIDomain". For example, a config still holding "APIDomain" shows the config-error tip
        // and no login view.
        if( apiDomain != null && !apiDomain.equals("APIDomain") && apiDomain.length() != 0 ) {

            //check Privacy
            int isShowPrivacy = _appConfig.getisShowPrivacy();
            // The privacy page is shown only when config sets the value to 1 and the user has not
            // answered yet.
            if( isShowPrivacy == 1 ) {
                String privacyStatus = AppData.init().get("privacyStatus");
                // The only value written is "agree", set in Agree below, so any non-empty value
                // counts as agreed and the page is skipped.
                if( privacyStatus.isEmpty() ) {
                    new PrivacyWebView(_mContext, new GMInterface.PrivacyCallback() {
                        public void Agree() {
                            AppData.init().set("privacyStatus", "agree");
                            CheckUserStatus(_mContext, __lcb);
                        }
                    });
                    // Returns here. Login continues only from Agree, and if the user never agrees,
                    // the login callback is never called.
                    return;
                }
            }

            // With the privacy page disabled, the log managers are fully initialised at once, and
            // the flag is saved so the config callback does it on the next launch.
            if( isShowPrivacy != 1 ) {    //不顯示隱私頁
                Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMLogManager 初始化");

                XMCommonManager.getInstance().init();
                XMLogManager.getInstance().init();

                Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMLogManager 初始化完毕");
                AppData.init().set("XMCommonManager.init", "1");
            }
            //--------已同意，流程[開始]---------//
            CheckUserStatus(_mContext, __lcb);
            return;
            //-----------<< 隱私 END>>----------------
        }else{
            // Config is missing or still a placeholder, so only a tip is shown and the callback is
            // not called.
            GMDialog _msg2 = GMDialog.init(_mContext);
            _msg2.tip( Res.getString(_mContext, "sdk_appconfig_error2"));
        }
    }

    /**
     * Asks the platform about the stored UserKey and picks login, guest-upgrade prompt or welcome
     * view from the answer. A network error always falls back to the login view.
     */
    private static void CheckUserStatus(Context _mContext, GMInterface.LoginCallback __lcb){

        Context _context = _mContext;                              //SDK页面对应的父类别
        // UserKey is read from AppData and may be empty on first use. The platform reply decides
        // what happens next.
        String UserKey = AppData.init().get("UserKey");
        PlatformAPI _platformAPI = new PlatformAPI(_context);
        _platformAPI.GMUserStatus(UserKey, new GMInterface.onResult(){
            @Override public void onSuccess(int i, Object result) {

                // Status 2 carries a replacement UserKey in a map. It is saved before the login
                // view opens, so the next check sends the new key.
                if( i == 2 ){   //状态码2：更新UserKey并打开登录页面
                    Map<String, String> users = (Map<String, String>) result;
                    AppData.init().set("UserKey", users.get("UserKey") );
                    openLoginView(_mContext, __lcb);             //登入視畫
                    return;

                }else{
                    //获取当前登录的账号信息
                    Map<String, String> users = Users.init().getCurrentLogin("");
                    // No stored current login means the user must sign in.
                    if( users == null || users.size() == 0 ){
                        openLoginView(_mContext, __lcb);            //登录界面
                        return;

                    }else{
                        // RegType is stored as text and parsed to int, and is then compared with
                        // the enum index to detect a guest account.
                        int RegType = Integer.valueOf(users.get("RegType"));
                        // Guest accounts are first offered an upgrade. Cancelling that offer still
                        // leads to the welcome view.
                        if( RegType == EnumDT.ENUserType.Guest.index ){
                            guestUpdateAlert(users, __lcb);
                            return;
                        }else{
                            openWelcomeView(_mContext, users, __lcb );  //誓示登入成功
                            return;
                        }
                    }
                }
            }
            @Override public void onError(int i, String s) {
                openLoginView(_mContext, __lcb);             //登入視畫
                return;
            }
        } );
    }

    /**
     * Forwards role entry data to analytics on the current mContext. It is only reported, and
     * nothing is stored here.
     */
    public static void InGame(String ServerId, String RoleId, String RoleName, String RoleLevel,String VipLv,String Exp, String Stage ){

        AnalyUtil.init(mContext)
                .InGame(ServerId, RoleId, RoleName, RoleLevel, VipLv, Exp, Stage);
    }

    /**
     * Forwards a role update to analytics as a level-up event with the same fields as InGame.
     */
    public static void UpdateRoleData(String ServerId, String RoleId, String RoleName, String RoleLevel,String VipLv,String Exp, String Stage ){

        AnalyUtil.init(mContext)
                .LevelUp(ServerId, RoleId, RoleName, RoleLevel, VipLv, Exp, Stage);
    }
    //###############################################################<<非公開方法------START>>##########################################################
    //執行登入成功
    private static void openWelcomeView(Context _mContext, Map<String, String> _user, GMInterface.LoginCallback __lcb){
        // Shows the welcome view on the main thread. Its "InGame" action completes the login, and
        // any other action reopens the login view.
        Context _context = _mContext;                              //SDK页面对应的父类别

        // Posted to the main thread because this is reached from network callbacks and dialog
        // clicks.
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override public void run() {

                new WelcomeView(_context, _user, new GMInterface.WelcomeCallback() {
                    public void onAction(String actionTag) {
                        switch (actionTag) {
                            case "InGame":
                                //遊戲初始化資料設定
                                int RegType = Integer.valueOf( _user.get("RegType") );
                                EnumDT.ENUserType userType = EnumDT.ENUserType.UserLogin;
                                for (EnumDT.ENUserType v : EnumDT.ENUserType.values()) {
                                    if (v.index == RegType) {
                                        userType = v;
                                        break;
                                    }
                                }
                                //是否顯示浮標
                                if( _appConfig.getOpenFloatMenu() == 1) {
                                    // The float menu button is shown only when config sets the
                                    // value to 1.
                                    FloatMenuButton _floatButton = FloatMenuButton.init(_context);
                                    _floatButton.show();
                                }
                                //--------------------------------
                                AnalyUtil.init(_context).StartHeartbeat();
                                //--------------------------------
                                __lcb.onSuccess(
                                        _user.get("UserId")
                                        , _user.get("UserSign")
                                        , userType
                                );
                                break;
                            // Any action other than "InGame" sends the user back to the login view
                            // with the same callback.
                            default:
                                openLoginView(_context, __lcb);
                                break;
                        }
                    }
                } ); //End WelComeCallback
            } //End run
        }); //End postMainThread

    }

    //訪客升級提示
    private static void guestUpdateAlert(Map<String, String> _user, GMInterface.LoginCallback __lcb){
        // Asks a guest user to bind the account. Bind opens the upgrade web page, and cancel
        // proceeds as a normal login through the welcome view.
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {

                // Built on the static mContext, which Login set to the caller's context.
                AlertDialog dialog = new AlertDialog.Builder( mContext )
                        .setTitle( Res.getString(mContext,"sdk_guestuptip_title") )
                        .setMessage( Res.getString(mContext, "sdk_guestuptip_message") )
                        .setPositiveButton(Res.getString(mContext,"sdk_guestuptip_bind"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After binding, the browser's close handler opens the login view,
                                // not the welcome view.
                                openUserManage( _user, __lcb );
                            }
                        })
                        .setNegativeButton(Res.getString(mContext, "sdk_guestuptip_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining keeps the guest account and completes login through
                                // the welcome view.
                                openWelcomeView(mContext, _user, __lcb);
                            }
                        })
                        .create();
                // Outside taps are ignored, so the dialog ends only through one of its two
                // buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    //打开用户管理模块
    private static void openUserManage(Map<String, String> _user,  GMInterface.LoginCallback __lcb) {
        // The device locale's language code is sent as Lang, with "en" used if none is returned.
        Resources resources = mContext.getResources(); // 获取应用程序的资源对象
        Configuration configuration = resources.getConfiguration(); // 获取配置对象
        Locale locale = configuration.locale; // 获取语言环境对象
        String language = locale.getLanguage(); // 获取语言代码
        if( language == null ){
            language = "en";
        }
        //-------------------------
        //执行用户管理
        String _url = "";
        // Builds the upgrade URL. With RegType "3" it begins with host +
        // "/upgradeUser?&TypeId=3&GameId=" followed by the configured game id.
        String _Host = AppConfig.init().getAppUserDomain();
        _url = String.format("%s/upgradeUser", _Host);
        // Adds "?" when the path has none, so the "&" parameters that follow form a query string.
        if( _url.indexOf("?") == -1 ) _url += "?";
        // TypeId and UserKey are added only when the user map has them. The other parameters are
        // always appended.
        if( _user != null && _user.size() > 0 && _user.containsKey("RegType")){
            _url += "&TypeId="+ _user.get("RegType");
        }
        _url += "&GameId="+ AppConfig.init().getGameId();
        _url += "&SystemId="+ AppConfig.init().getSystemId();
        // AdsId is always sent as "0".
        _url += "&AdsId="+ "0";
        if( _user != null && _user.size() > 0 && _user.containsKey("UserKey")){
            _url += "&UserKey="+ _user.get("UserKey");
        }
        _url += "&Lang="+ language;
        _url += "&ChannelId="+ AppConfig.init().get("ChannelId");
        String isHeader = "0"; //是否隐藏header
        _url += "&isHeader="+ isHeader;
        // A millisecond timestamp is appended, so each request URL is distinct.
        _url += "&_t="+ System.currentTimeMillis();
        final String _URL = _url;
        if( _URL.length() == 0 ){
            return;
        }
        //-------------------------
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override public void run() {

                // Opens the page inside the SDK browser view, and closing it goes to the login
                // view.
                new SDKBrowserView(mContext, _URL, new GMInterface.SDKBrowserCallback() {
                    public void onClose() {
                        openLoginView(mContext, __lcb);
                    }
                } ); //End LoginCallback
            } //End run
        }); //End postMainThread

    }

    /**
     * Opens the login view on the main thread. On success it clears the stored role data, restarts
     * the heartbeat and forwards the result.
     */
    private static void openLoginView(Context _mContext, GMInterface.LoginCallback __lcb){
        Context _context = _mContext;                   //SDK页面对应的父类别
        // A fresh callback manager is created per login view and published in FB_Callback, so
        // onActivityResult delivers Facebook results to this view.
        FB_Callback = CallbackManager.Factory.create(); //实现Facebook回调
        comm.postMainThread(new GMInterface.MainThreadCallback() {
                @Override public void run() {
                    new LoginView(_context, false, FB_Callback, new GMInterface.LoginCallback() {
                        public void onSuccess(String userId, String userSign, EnumDT.ENUserType enumType) {
                            //----APP参数-----
                            AppData.init().set("ServerId", "");
                            AppData.init().set("RoleId", "");
                            AppData.init().set("RoleName", "");
                            AppData.init().set("RoleLevel", "");
                            AppData.init().set("VipLv","");
                            AppData.init().set("Exp","");
                            AppData.init().set("Stage","");

                            AnalyUtil.init(_context).StartHeartbeat();
                            // The caller's callback is optional on this path.
                            if( __lcb!=null  )__lcb.onSuccess(userId, userSign, enumType );
                        }
                    } ); //End loginView

                } //End run
            }); //End postMainThread
    }

    //###############################################################<<非公開方法-----END>>##########################################################
    //###############################################################<<公開方法------START>>##########################################################
    public static void Payment(Context _mContext, String GameOrderSN, String ItemCode, String ServerId, String RoleId, String RoleName, String RoleLevel, String Extra,
                               GMInterface.PayCallback __pcb, String VipLv, String Exp, String Stage )
    {
        // A null context aborts without calling the pay callback.
        if( _mContext == null ){
            Log.e("SDKApp.Payment", "=== SDK Log ===:mContext is null,請檢查一下傳入的mContext參數是否為空");
            return;
        }else{
            mContext = _mContext;
        }

        Log.i("SDKApp.Payment","=== SDK Log ===: GameOrderSN="+ GameOrderSN);
        Log.i("SDKApp.Payment","=== SDK Log ===: ItemCode="+ ItemCode);
        Log.i("SDKApp.Payment","=== SDK Log ===: ServerId="+ ServerId);
        Log.i("SDKApp.Payment","=== SDK Log ===: RoleId="+ RoleId);
        Log.i("SDKApp.Payment","=== SDK Log ===: RoleName="+ RoleName);
        Log.i("SDKApp.Payment","=== SDK Log ===: RoleLevel="+ RoleLevel);
        Log.i("SDKApp.Payment","=== SDK Log ===: ExtraParams="+ Extra );
        Log.i("SDKApp.Payment","=== SDK Log ===: VipLv="+ VipLv );
        Log.i("SDKApp.Payment","=== SDK Log ===: Exp="+ Exp );
        Log.i("SDKApp.Payment","=== SDK Log ===: Stage="+ Stage );

        //检查是否有异常订单
        Comm_Order comm_Order = Comm_Order.init();
        // Resets Comm_Order's working state before counting unsettled orders.
        comm_Order.clear();
        int countAbnormalOrder = comm_Order.checkAbnormalOrder();
        // Stored unsettled orders are retried first. The new purchase is dropped, and the pay
        // callback is not called on this path.
        if( countAbnormalOrder > 0 ) {  //有异常订单

            Log.i("PurchaseView", "=== SDK Log ===:  AbnormalOrder 發現異常訂單有：" +  countAbnormalOrder);

            GMDialog _dialog = GMDialog.init(mContext);

            String _msg = Res.getString(mContext,"sdk_purchase_Re_Payment");
            _dialog.tip(_msg);

            // Retrying starts from ID 0 with a fresh PlatformAPI. The handler then works through
            // the orders one after another.
            AbnormalOrder_handler( 0, _dialog, new PlatformAPI(mContext) );

            return;

        }else {

            // These values are persisted because the Google Play callbacks read ItemCode,
            // GameOrderSN and the role fields back from AppData, not from this call's arguments.
            _appData.set("GameOrderSN",GameOrderSN);
            _appData.set("ItemCode", ItemCode);
            _appData.set("ServerId",ServerId);
            _appData.set("RoleId",RoleId);
            _appData.set("RoleName",RoleName);
            _appData.set("RoleLevel",RoleLevel);
            // Extra is stored Base64-encoded and is not added to Params below.
            _appData.set("Extra", SDKEncrypt1.Base64Encoding(Extra) );
            _appData.set("VipLv", VipLv);
            _appData.set("Exp", Exp);
            _appData.set("Stage", Stage);
            //building params...
            Map<String, Object> Params = new HashMap<String, Object>();
            Params.put("GameOrderSN", GameOrderSN);
            Params.put("ItemCode", ItemCode );
            Params.put("ServerId", ServerId);
            Params.put("RoleId", RoleId);
            Params.put("RoleName", RoleName );
            Params.put("RoleLevel", RoleLevel );
            Params.put("VipLv", VipLv );
            Params.put("Exp", Exp );
            Params.put("Stage", Stage );

            // 1 asks the platform for a per-player payment mode, and any other value uses the
            // configured default.
            int PaymentModeRuleStatus = _appConfig.getPaymentModeRuleStatus( );  //0：关 1：开

            if (PaymentModeRuleStatus == 1 ) {
                new PlatformAPI(mContext).GMPaymentMode( VipLv, Exp,Stage,new GMInterface.onResult(){
                    @Override public void onSuccess(int i, Object result) {

                        // The platform's answer overrides the default unless it is empty or 99.
                        int DefaultPaymentMode = _appConfig.getPaymentMode( );

                        //按钮显示隐藏处理
                        if (result == null || result.equals("") ){
                            openPaymentView(DefaultPaymentMode, Params, __pcb );
                        } else {
                            // For example, a default of 2 with reply "1" uses Google Play, while
                            // reply "99" keeps mode 2. The reply must be numeric text, or parsing
                            // throws.
                            int tmpPaymentMode = Integer.valueOf(result.toString());
                            if( tmpPaymentMode != 99 ){
                                DefaultPaymentMode = tmpPaymentMode;
                            }
                            openPaymentView(DefaultPaymentMode, Params, __pcb );
                        }
                    }
                    // A failed lookup falls back to the configured default mode.
                    @Override public void onError(int i, String s) {
                        //action
                        int DefaultPaymentMode = _appConfig.getPaymentMode( );

                        openPaymentView(DefaultPaymentMode, Params, __pcb );
                    }
                } );
            } else {

                int DefaultPaymentMode = _appConfig.getPaymentMode( );
                openPaymentView(DefaultPaymentMode, Params, __pcb );
            }

        }
    }

    /**
     * Picks the purchase UI by mode. 0 is the game-side page, 1 is direct Google Play billing, and
     * any other value is the SDK purchase page.
     */
    private static void openPaymentView(int paymentMode, Map<String, Object> Params,GMInterface.PayCallback __pcb ) {

        switch (paymentMode) {

            case 0: //游戏方内购
                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    @Override public void run() {
                        // The view reference is kept so onActivityResult can route the token app's
                        // result to it.
                        _PaymentView = new PaymentView(mContext, Params, new GMInterface.PayCallback() {
                            @Override public void onSuccess(String GMPaySN) {
                                // Each result handler clears the reference before forwarding, so a
                                // later result is not sent to a closed view.
                                _PaymentView = null;
                                __pcb.onSuccess(GMPaySN);
                            }
                            @Override
                            public void onError(String e) {
                                _PaymentView = null;
                                __pcb.onError(e);
                            }
                        });
                    } //End run
                }); //End postMainThread
                break;

            case 1: //Google 内购
                // Builds a new billing client for every Google payment. The order request below is
                // delayed rather than chained to the connect callback.
                InitBilling( __pcb );
                // Runs 1000 ms later on the calling thread's looper. By then InitBilling has
                // issued startConnect or has left _Billing null.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        // _Billing is null when Play services were missing, so no platform order
                        // is created in that case.
                        if( mContext == null || _Billing == null ) return;

                        if( _dialog == null ) _dialog = new GMDialog(mContext);
                        if( _platformAPI == null ) _platformAPI = new PlatformAPI(mContext);
                        _dialog.loading();

                        Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台發起下單請求..." );

                        // Creates the platform order first. The Google purchase starts only after
                        // the platform returns an order number.
                        _platformAPI.GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
                            @Override public void onSuccess(int i, Object result) {

                                _dialog.loadingClose();
                                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台下單成功，發起GP內購請求..." );

                                // The order number is kept in _OrderSN for the purchase, consume
                                // and fail callbacks.
                                _OrderSN = result.toString();

                                //為 GooglePlay 訂單建立日誌
                                Comm_Order csdtOrder = Comm_Order.init();
                                // Writes a local order log keyed by the platform order number from
                                // the stored payment fields. RoleLevel must be numeric text, or
                                // parsing throws before BuyInApp.
                                csdtOrder.startListener(
                                        String.valueOf( Users.init().getLoginUserId() ),
                                        _appData.get("ItemCode"),
                                        _OrderSN,
                                        _appData.get("GameOrderSN"),
                                        _appData.get("ServerId"),
                                        _appData.get("RoleId"),
                                        _appData.get("RoleName"),
                                        Integer.valueOf(_appData.get("RoleLevel"))
                                );
                                // Starts the Google purchase for the stored item code. The result
                                // arrives in the callbacks set in InitBilling.
                                _Billing.BuyInApp(_appData.get("ItemCode"));
                            }

                            @Override public void onError(int i, String msg) {

                                _dialog.loadingClose();
                                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台下單失敗,"+ msg );

                                // Order creation failed, so only a tip is shown and the pay
                                // callback is not called.
                                _dialog.tip(msg);
                            }
                        });
                    }
                }, 1000);
                break;

            default: //SDK内购页面
                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    @Override public void run() {
                        // Same pattern as the game-side view, stored in _PurchaseView so
                        // onActivityResult prefers it.
                        _PurchaseView = new PurchaseView(mContext, Params, new GMInterface.PayCallback() {
                            @Override public void onSuccess(String GMPaySN) {
                                _PurchaseView = null;
                                __pcb.onSuccess(GMPaySN);
                            }
                            @Override
                            public void onError(String e) {
                                _PurchaseView = null;
                                __pcb.onError(e);
                            }
                        });
                    } //End run
                }); //End postMainThread
                break;

        }
    }

    /**
     * Builds a new billing client and wires its purchase, query and consume callbacks. If Play
     * services are missing it only shows a tip and drops _Billing, so the delayed order step stops.
     */
    private static void InitBilling(GMInterface.PayCallback __cb){

        // Returns without a billing client when there is no context. The delayed order step then
        // sees a null or stale _Billing.
        if( mContext == null ) return;
        if( _dialog == null ) _dialog = new GMDialog(mContext);
        if( _platformAPI == null ) _platformAPI = new PlatformAPI(mContext);

        // Without Play services, _Billing is nulled so the delayed order step stops after the tip.
        if ( !BillingUtils.isGooglePlayServicesAvailable( mContext ) ) {

            String _msg = Res.getString(mContext, "sdk_purchase_nobillig");
            _dialog.tip(_msg);
            _Billing = null;
            return;
        }

        //初始化 Billing Service
        _Billing = new BillingUtils( mContext );
        // A connect error only shows a tip. The pay callback is not called, and the delayed order
        // step still runs.
        _Billing.startConnect( new BillingUtils.onConnectResult() {
            @Override
            public void onConnectError() {

                String _msg2 = Res.getString(mContext,"sdk_purchase_connecterror");
                _dialog.tip(_msg2);
            }

            @Override
            public void onConnectSuccess() {
            }
        });

        _Billing.setBillingResult( new BillingUtils.onBillingResult(){
            @Override
            public void onPurchaseSuccess(Purchase p) {

                Log.i("PurchaseView", "=== SDK Log ===:onPurchaseSuccess");
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess Sku="+ p.getSku() );
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess OrderId="+ p.getOrderId() );
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess ItemCode="+ _appData.get("ItemCode") );

                String OrderId = p.getOrderId();
                String OriginalJson = p.getOriginalJson();
                String PurchaseToken = p.getPurchaseToken();
                // All three purchase fields must be non-empty before settling. Otherwise only an
                // error tip is shown and the pay callback is not called.
                if( OrderId.length()!=0 && OriginalJson.length()!=0 && PurchaseToken.length()!=0 ){

                    Comm_Order cmdOrder = Comm_Order.init();

                    // Saves the purchase data against the platform order before settling, so the
                    // record can be retried later if settling does not finish.
                    cmdOrder.PurchaseSuccess( _OrderSN, OrderId, OriginalJson, PurchaseToken );

                    //發起平台結單
                    Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台發起結單請求" );
                    _dialog.loading();
                    // Asks the platform to settle the order with the purchase JSON and the role
                    // fields stored by Payment.
                    _platformAPI.GMPay_Callback(
                            EnumDT.ENPayTypeId.Googleplay, _OrderSN, OrderId, _appData.get("GameOrderSN"), OriginalJson,
                            _appData.get("ServerId") , _appData.get("RoleId"), _appData.get("RoleName"),  String.valueOf(_appData.get("RoleLevel")),
                            new GMInterface.onResult(){
                                @Override public void onSuccess(int i, Object result) {

                                    _dialog.loadingClose();
                                    Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台结单成功，內購支付成功" );

                                    // Fetches price, currency and item code only for the analytics
                                    // purchase event. Its errors are ignored and do not affect the
                                    // result.
                                    _platformAPI.GMPaymentResult( _OrderSN, new GMInterface.onResult() {
                                        @Override public void onSuccess(int i, Object result) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(result.toString() );
                                                String price = jsonObject.getString("Price");
                                                String currency = jsonObject.getString("Currency");
                                                String itemCode = jsonObject.getString("ItemCode");
                                                AnalyUtil.init(mContext)
                                                        .Purchase(_OrderSN, price, currency, itemCode);
                                            }catch (Exception e) {
                                                Log.e("PurchaseView", "=== SDK Log ===:  GP內購 平台结单失敗" + e.getMessage() );
                                            }
                                        }
                                        @Override public void onError(int i, String s) {}
                                    });

                                    // The local record is removed only after a successful settle.
                                    Comm_Order.init().Remove( _OrderSN );

                                    __cb.onSuccess( _OrderSN );

                                    // The shared billing objects are dropped, so the next Google
                                    // payment builds new ones on the current mContext.
                                    _platformAPI = null;
                                    _dialog = null;
                                    _Billing = null;
                                }
                                // On a settle failure the local record is not removed here. The
                                // error goes to the pay callback, and the shared objects are
                                // dropped.
                                @Override public void onError(int i, String msg) {
                                    Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台结单失敗" + msg );

                                    _dialog.loadingClose();
                                    _dialog.tip(msg);

                                    __cb.onError(msg);

                                    _platformAPI = null;
                                    _dialog = null;
                                    _Billing = null;
                                }
                            } // End onResult
                    ); // End GMPay_Callback

                }else{

                    Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess 檢測到訂單號或返回數據異常");

                    String _msg = Res.getString(mContext, "sdk_onPurchaseSuccess_error");
                    _dialog.tip(_msg);
                }
            }

            @Override
            public void onPurchaseFail(int responseCode) {

                // Closes the loading dialog before any tip, because this can follow the loading
                // started at create-order or settle.
                _dialog.loadingClose();

                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseFail responseCode："+ responseCode );

                String msg = "";

                switch( responseCode ){
                    case 7:     //訂單已存在，但客戶端莫名遺漏，故直接幫客戶消耗訂單充值
                        // Code 7 consumes the token saved for _OrderSN by PurchaseSuccess, if one
                        // exists. An empty token skips the consume but still shows the tip.
                        String _tok = Comm_Order.init().getPurchaseToken( _OrderSN );
                        if( _tok.length()!=0 ){
                            _Billing.consumeAsync(_tok);
                        }
                        // The tip text is looked up by code, so code 7 reads the string resource
                        // "sdk_GPPurchase7".
                        msg = Res.getString(mContext, "sdk_GPPurchase"+ responseCode );
                        _dialog.tip(msg);
                        break;
                    // Success and user cancel show no tip.
                    case 0:     //正確
                    case 1:     //客戶取消
                        break;
                    default:
                        msg = Res.getString(mContext,"sdk_GPPurchase"+responseCode);
                        _dialog.tip(msg);
                        break;
                }
            }
            @Override
            public void onPurchaseError(int code, String msg) {

                _dialog.loadingClose();

                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseError code=" + code + ",Msg="+ msg );

                // Shows the billing message with its numeric code appended.
                _dialog.tip(msg+ "，code="+ code );
            }
        });

        _Billing.setQueryResult(new BillingUtils.onQueryResult() {
            @Override public void onQuerySuccess(String skuType, List<SkuDetails> skuDetailsList) {

                _dialog.loadingClose();

                //查询价格信息完成
                Log.i("OnQueryFinishedListener", "=== SDK Log ===_Googleplay 查询回调接口 onQuerySuccess" );

                for( SkuDetails skuDetails : skuDetailsList ){

                    // Only the detail entry matching the stored item code is logged, and the rest
                    // are skipped.
                    if( !skuDetails.getSku().equals( _appData.get("ItemCode") )) continue;

                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Sku "+          skuDetails.getSku() );
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Type "           +  skuDetails.getType() );
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Title= "          +  skuDetails.getTitle() );
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Des= "            +  skuDetails.getDescription() );
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Rree Trial Period "+  skuDetails.getFreeTrialPeriod() );
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Price "            +  skuDetails.getPrice() );
                }
            }

            @Override public void onQueryFail(int responseCode) {

                _dialog.loadingClose();
                //查询价格失败
                Log.i("PurchaseView", "=== SDK Log ===: onQueryFail responseCode=" + responseCode );

                String _msg = Res.getString(mContext,"sdk_onQueryFail");
                // The tip includes the response code to tell failures apart.
                _dialog.tip( _msg + "(responseCode:"+responseCode+")" );
            }
        });

        _Billing.setConsumeResult(new BillingUtils.onConsumeResult() {
            @Override
            public void onConsumeSuccess(String purchaseToken) {

                _dialog.loadingClose();
                //消耗订单成功
                Log.i("PurchaseView", "=== SDK Log === onConsumeSuccess");

                Comm_Order cmdOrder = Comm_Order.init();
                // Marks the local order for _OrderSN as consumed after Google reports success.
                cmdOrder.USE( _OrderSN );
            }

            // A consume failure is only logged, and the local record is left unchanged.
            @Override public void onConsumeFail(int responseCode) {

                _dialog.loadingClose();
                //消耗订单失败
                Log.i("PurchaseView", "=== SDK Log === onConsumeFail responseCode：" + responseCode );
            }
        });
    }

    // 异常订单处理
    public static void AbnormalOrder_handler( int ID, GMDialog _dialog, PlatformAPI _platformAPI  ){
        // Each step runs 1000 ms later on the main looper and schedules the next step itself, so
        // orders are handled one at a time.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {

                //取订单const Map
                Map<String, String> order = Comm_Order.init().AbnormalOrder(ID);

                // No further order is returned. The retry ID is reset and the completion tip is
                // shown, which ends the chain.
                if( order == null || order.size()==0 ){
                    _ID = 0;
                    String _msg = Res.getString(mContext, "sdk_purchase_Re_PaymentComplete");
                    _dialog.tip(_msg);
                    return;
                }
                Log.i("PurchaseView", "=== SDK Log ===:  AbnormalOrder 開始處理訂單：" +  order.get("OrderSN") );
                // The current order's ID is kept and passed to the next step, so the next call
                // starts from this order.
                _ID = Integer.valueOf(order.get("ID"));
                int handleCount = Integer.valueOf(order.get("handleCount"));
                // Each order gets at most 5 retries. A stored count of 4 is raised to 5 and
                // retried, and the next time a count of 5 removes the order.
                if( handleCount >= 5 ){

                    Log.e("PurchaseView", "=== SDK Log ===:  AbnormalOrder 發現訂單：" +  order.get("OrderSN")  +  "，補單操作超額");
                    String _msg = Res.getString(mContext, "sdk_purchase_Re_PaymentCountExcess");
                    _dialog.tip(_msg);
                    // An order over the limit is deleted without settling, then the chain moves
                    // on.
                    Comm_Order.init().Remove( order.get("OrderSN") );
                    AbnormalOrder_handler( _ID, _dialog, _platformAPI );
                    return;

                }else{

                    // The count is raised before the attempt, so a retry that never returns still
                    // counts.
                    Comm_Order.init().AddhandleCount( order.get("OrderSN"), handleCount+1 );

                    String _msg = Res.getString(mContext, "sdk_purchase_Re_Paymenting");
                    _dialog.loading(_msg);

                    // Re-sends the stored purchase data of the unsettled order to the platform,
                    // using the same settle call as a live purchase.
                    _platformAPI.GMPay_Callback(
                            EnumDT.ENPayTypeId.Googleplay, order.get("OrderSN"), order.get("ChannelOrderSN"),  order.get("GameOrderSN"), order.get("VerifyJSON"),
                            order.get("ServerId"), order.get("RoleId"), order.get("RoleName"), order.get("RoleLevel"),
                            new GMInterface.onResult(){
                                @Override public void onSuccess(int i, Object result) {

                                    _dialog.loadingClose();
                                    Log.i("PurchaseView", "=== SDK Log ===:  AbnormalOrder 平台结单成功，內購支付成功" );

                                    // A settled order is removed, then the next one is processed.
                                    Comm_Order.init().Remove( order.get("OrderSN") );

                                    AbnormalOrder_handler( _ID, _dialog, _platformAPI );
                                }
                                @Override public void onError(int i, String msg) {
                                    Log.e("PurchaseView", "=== SDK Log ===:  AbnormalOrder 平台结单失敗" + msg );
                                    _dialog.loadingClose();

                                    // On failure the order stays with its raised count, and the
                                    // chain continues with the next one.
                                    AbnormalOrder_handler( _ID, _dialog, _platformAPI );

                                }
                            }
                    );
                }
            }
        }, 1000);


    }

    //分享按钮任务结束后，触发回调，由SDK决定分享界面显示样式
    public static void taskInShareView(Context _mContext, GMInterface.OnShareListener __onShareListener ) {

        // Shows the share view only when config binds a share event. Empty or "0" means none is
        // bound.
        String eventId = AppConfig.init().getTask_ShareEventId();
        if( eventId.equals("") ||  eventId.equals("0")) {
            Log.e("SDKApp", "====EKLog==== 没有绑定分享事件");
            return;
        }

        AppEvent appEvent = new AppEvent( _mContext );
        // The event's "Image" value is handed to ShareView on the main thread, and a failed fetch
        // only shows a tip.
        appEvent.getData(eventId, new AppEvent.OnAppEventListener() {
            @Override public void onSuccess(Map<String, Object> data) {

                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    @Override
                    public void run() {
                        new ShareView(_mContext, data.get("Image").toString(), __onShareListener);
                    }
                });
            }
            @Override
            public void onError() {
                GMDialog _msg2 = GMDialog.init(_mContext);
                _msg2.tip("event error");
            }
        });

    }
    //打开FB群组
    public static void openFBGroup(GMInterface.onResult _onResult ){

        // The group URL comes from config. An empty URL returns at once without calling the result
        // callback.
        final String url = _appConfig.getOpenFloatMenu_FBGroupURL();
        if(url.length() == 0) {
            return;
        }

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override public void run() {

                // Opens the URL in a browser, then reports success with code 0 and no data.
                comm.OpenMethodBrowser(mContext, url);

                _onResult.onSuccess(0, null);

            }
        });
    }
    /**
     * Prompts for a store review when config enables it and enough time has passed since the last
     * prompt.
     */
    public static void openStoreReview(Context _mContext, GMInterface.onResult _onResult){

        //1、SDK配置控制评分功能是否开关
        int isOpenStoreReview = AppConfig.init().getisOpenStoreReview();
        // A value of 0 disables the prompt, and the callback is not called.
        if( isOpenStoreReview == 0 ) {
            Log.i("SDKApp", "====EKLog==== SDK配置没开启评分功能");
            return;
        }

        //2、判断间隔时间是否满足够
        String StoreReviewTime = AppData.init().get("StoreReviewTime");
        // A missing stored time counts as 0, so the first check always passes the interval test.
        StoreReviewTime = StoreReviewTime.isEmpty() ? "0" : StoreReviewTime;

        long StoreReviewTimeInterval = AppConfig.init().getStoreReviewTimeInterval();

        // The prompt waits until the last time plus the interval. For example, last 1000 with
        // interval 500 blocks until the timestamp reaches 1500.
        long nextReviewTime =  Long.valueOf(StoreReviewTime) + StoreReviewTimeInterval ;
        long nowTimeStamp = comm.getUTCTimeStamp();
        if( nextReviewTime > nowTimeStamp ){
            Log.i("SDKApp", "====EKLog==== 距离上次打开商店评论还没超过间隔时间");
            return;
        }

        // The time is saved before the dialog is shown, so a declined prompt also restarts the
        // interval.
        AppData.init().set("StoreReviewTime", String.valueOf(comm.getUTCTimeStamp() ) );

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override public void run() {

                AlertDialog _dialog = new AlertDialog.Builder( _mContext )
                        .setTitle(  Res.getString( _mContext,"sdk_review_title")  )
                        .setMessage(  Res.getString(_mContext,"sdk_review_message" )   )
                        .setPositiveButton(  Res.getString( _mContext, "sdk_button_review") , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //goto Rating
                                try{
                                    // Config may supply the store URL. Otherwise a details URL for
                                    // this package is used.
                                    String url = AppConfig.init().getStoreReviewUrl();
                                    if( url.isEmpty() ){
                                        url="market://details?id="+ _mContext.getPackageName() ;
                                    }
                                    if (_mContext.getPackageName()!=null) {
                                        Uri uri = Uri.parse( url );
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // The intent is limited to the Play Store app. If it
                                        // cannot be opened, the exception path tries the web URL
                                        // in any browser.
                                        intent.setPackage("com.android.vending");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        _mContext.startActivity(intent);
                                        _onResult.onSuccess(0, null);
                                    }
                                } catch(Exception e){
                                    e.printStackTrace();

                                    // The fallback web URL comes from config, or else a store web
                                    // page for this package is used.
                                    String Weburl = AppConfig.init().getStoreReviewWebUrl();
                                    if( Weburl.isEmpty() ){
                                        Weburl = "https://play.google.com/store/apps/details?id="+ _mContext.getPackageName() ;
                                    }

                                    Uri uri = Uri.parse( Weburl );
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    _mContext.startActivity(intent);
                                    _onResult.onSuccess(0, null);
                                }
                            }
                        })
                        .setNegativeButton(Res.getString(_mContext, "sdk_btntton_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling reports error code 1 with no message.
                                _onResult.onError(1, null);
                            }
                        })
                        .create();
                // Outside taps are ignored, so the dialog ends only through one of its buttons.
                _dialog.setCanceledOnTouchOutside(false);
                _dialog.show();

            }
        });
    }
    //---------------------------------------
    //强制更新检查
    private static void CheckForcedUpdate(){
        // Runs 3000 ms after config loads, on the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {

                try {
                    String ForcedUpdateInfo = _appConfig.getForcedUpdateInfo();
                    Log.e("GMStaticConfig", "=== SDK Log ===:  强制更新信息："+ ForcedUpdateInfo );

                    // No stored update info means no check.
                    if( ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") ||ForcedUpdateInfo.length() <= 0 ) {
                        return;
                    }

                    JSONObject jsonObject = new JSONObject( ForcedUpdateInfo );
                    // isUpdateClient 0 turns the check off.
                    int isUpdateClient = jsonObject.getInt("isUpdateClient");
                    if( isUpdateClient == 0 ){
                        return;
                    }
                    // The update is forced only while the installed version code is at most
                    // UpdateMiniTargetVersion. For example, code 10 with target 10 forces the
                    // update, and code 11 does not.
                    if( comm.getAppVersionCode( mContext ) > jsonObject.getInt("UpdateMiniTargetVersion") ){
                        return;
                    }

                    String UpdateClientUrl = jsonObject.getString("UpdateClientUrl");

                    // Opens the update URL in the default browser, then kills the process so the
                    // app cannot be used on the old version.
                    comm.OpenDefaultBrowser(mContext, UpdateClientUrl);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);

                }catch (Exception e){
                    // Parse errors or missing fields only log, and the app keeps running.
                    Log.e("GMStaticConfig","=== SDK Log ===:  强制更新发生错误："+ e.getMessage() );
                }

            }
        }, 3000);
    }

    //===============================<<       <Callback>        >>==================================
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Every result goes to the Facebook callback manager of the latest login view when one
        // exists.
        if( FB_Callback != null ){
            FB_Callback.onActivityResult(requestCode, resultCode, data);
        }
        // The token app's request goes to the SDK purchase page if one is open, otherwise to the
        // game payment view.
        if( requestCode == Comm_TokenApp.TokenApp_RequestCode ){
            if( _PurchaseView != null ){    //SDK内购窗口
                _PurchaseView.onActivityResult(requestCode, resultCode, data);
            }else{                          //游戏方内购窗口
                if( _PaymentView != null ) _PaymentView.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    //处理 onRequestPermissionsResult
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only PermissionUtils' own request is passed to it. The phone-state check below runs for
        // every request code.
        if( requestCode == PermissionUtils.REQUEST_CODE ){
            PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // permissions and grantResults share indexes, so each name is checked against its own
        // grant result.
        if (permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                // Only a granted READ_PHONE_STATE notifies the log manager. Denials and other
                // permissions are ignored.
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    XMLogManager.getInstance().onReadPhoneStatePermissionGranted();
                }
            }
        }
    }
    //###############################################################<<公開方法------END>>##########################################################
}
