/*
 * Shows the platform's payment web page and lets that page start one of two payment flows: an
 * external token app, or Google Play in-app billing. The constructor copies the purchase
 * parameters into fields, loads the pay URL, then prepares billing. Each flow creates a platform
 * order (GMPay_CreateOrder), keeps its number in _OrderSN, runs the external purchase, then
 * settles it with GMPay_Callback. On success the flow calls the game callback itself and closes
 * through the base class. The shared flags PaymentResult and ErrorSent decide what close and
 * closeAll report to _cb, so a result already delivered is not sent again.
 */
package com.meltafen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meltafen.AppConfig;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.JavaScriptManage;
import com.meltafen.Res;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.BillingUtils;
import com.meltafen.utils.Comm_NetWork;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.Comm_TokenApp;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.SDKWebView;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentView extends SDKBaseView
{
    private SDKWebView _webView;
    /**
     * Set to true by setPaymentSuccess, by ClosePay with code 0, or by a successful settlement.
     * When it is true, close and closeAll report success with the current _OrderSN instead of a
     * cancellation.
     */
    private boolean PaymentResult = false; //是否支付成功

    /**
     * Created anew on every OpenTokeAppPay call, and read later by the worker thread that starts
     * the token app.
     */
    private Comm_TokenApp _TokenApp; //Token 應用程式支付

    //Google支付申明變數
    private  BillingUtils _Billing;

    /*支付參數列表字段說明
     * GameOrderSN:遊戲方訂單SN，必填，demo_order_  + System.currentTimeMillis() + (int)(Math.random()*999)
     * ItemCode:要購買遊戲商品的代碼，必填值，後台進行的設置產生值
     * ServerId:伺服器的ID，可選參數
     * RoleId:遊戲方的角色ID，可選參數
     * RoleName:遊戲內的角色名，可選參數
     * RoleLevel:遊戲內的角色等級，可選參數
     * */
    private String _OrderSN;//訂單號
    private String _GameOrderSN;//遊戲廠商訂單號
    private String _ItemCode;//商品
    private String _ServerId; //伺服器ID
    private String _RoleId; //角色ID
    private String _RoleName; //角色名稱
    private int _RoleLevel;  //角色等級

    /**
     * Receives the final outcome; it is called from the settlement callbacks and from close and
     * closeAll.
     */
    private GMInterface.PayCallback _cb;  //支付回調
    private GMDialog _dialog;
    private PlatformAPI _platformAPI;
    private AppConfig _AppConfig;

    private String ErrorMsg = "";
    private boolean ErrorSent = false; //結單失敗已回調，關閉時不再回調

    /**
     * params may be null, in which case every order field stays null and _RoleLevel stays 0.
     */
    public PaymentView(Context context, Map<String, Object> params, GMInterface.PayCallback cb )
    {
        super(context, "sdk_paymentview",false,false);
        super.show();

        _dialog = new GMDialog(context);
        _platformAPI = new PlatformAPI( context );
        _AppConfig = AppConfig.init();

        _cb = cb;

        // Missing keys become empty strings. _OrderSN starts empty and is only filled once the
        // platform creates an order or the page reports one.
        if(params != null ) {
            _OrderSN = "";
            _GameOrderSN = params.containsKey("GameOrderSN") ? params.get("GameOrderSN").toString() : "";
            _ItemCode = params.containsKey("ItemCode") ? params.get("ItemCode").toString() : "";
            _ServerId = params.containsKey("ServerId") ? params.get("ServerId").toString() : "";
            _RoleId = params.containsKey("RoleId") ? params.get("RoleId").toString() : "";
            _RoleName = params.containsKey("RoleName") ? params.get("RoleName").toString() : "";
            // RoleLevel is parsed from its string form, so a value such as "12" gives 12 and a
            // non-numeric value throws NumberFormatException out of the constructor.
            _RoleLevel = params.containsKey("RoleLevel") ? Integer.valueOf(params.get("RoleLevel").toString()) : 0;
        }

        //Load會員中心View
        OpenWebView( _platformAPI.BuildPayUrl() );

        //Google支付初始化
        InitBilling();
    }

    /*
     * 开启PayWebView
     * */
    @JavascriptInterface
    public void OpenWebView(String paramUrl)
    {
        // JavaScript bridge calls arrive off the UI thread, and WebView must be touched on the
        // main thread, so the call re-posts itself and returns when postIfNotMainThread reports
        // that it did so.
        if (postIfNotMainThread(() -> OpenWebView(paramUrl))) return;
        _webView = _view.findViewById(Res.Id(mContext, "webView"));
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.requestFocusFromTouch();
        _webView.getSettings().setDefaultTextEncodingName("utf-8");
        _webView.setMainMenuButton();

        WebSettings webSettings = _webView.getSettings();
        // 用于设置webrview是否支持JavaScript 开启window.open
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 适应内容大小,设置WebView推荐使用的窗口。使用wideViewport
        webSettings.setUseWideViewPort(true);
        //设置WebView的显示模式，只增加适应与webvivew，不缩小webview,这样就不会出现一个缩小的页面在左边，空白在右边
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 关闭文件访问
        webSettings.setAllowFileAccess(false);
        // 不支持缩放
        webSettings.setSupportZoom(false);
        // 缩小内容至屏幕适宽
        webSettings.setLoadWithOverviewMode(true);
        _webView.getSettings().setJavaScriptEnabled(true);
        JavaScriptManage object = new JavaScriptManage(mContext, _webView);
        // Two bridges are exposed to the page: JavaScriptManage as "Android_JSM" and this view as
        // "Android". Only the @JavascriptInterface methods below (OpenView, setPaymentSuccess,
        // ClosePay, OpenTokeAppPay, OpenGooglePlay) are callable from script.
        _webView.addJavascriptInterface(object, "Android_JSM");
        _webView.addJavascriptInterface(this, "Android");
        //打开本地缓存提供JS调用,至关重要
        _webView.getSettings().setDomStorageEnabled(true);
        //缓存设置
        _webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        // The app cache lives in the app's private cache directory, capped at 8 MB by the line
        // above.
        String appCachePath = mContext.getCacheDir().getAbsolutePath();
        _webView.getSettings().setAppCachePath(appCachePath);
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setAppCacheEnabled(true);

        //打开网址
        _webView.loadUrl(paramUrl);
        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // openOtherSite, given the start URL and the new one, decides whether to handle
                // the link elsewhere. If it returns false, the page loads here. Returning true
                // always stops the WebView from navigating on its own.
                if (!openOtherSite(paramUrl, url)) view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("OpenWebView", "web onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("OpenWebView", "web onPageFinished");
                super.onPageFinished(view, url);
            }
        });

        //关闭按钮
        _webView.setCloseListener(new SDKWebView.GMWebBtnCloseListener() {
            @Override
            public void onClick() {
                // The close button goes through this class's closeAll, so the game callback gets
                // the current success or cancel result.
                closeAll();
            }
        });
    }

    @JavascriptInterface
    public void OpenView(final String url)
    {
        // Hands the URL to whatever app handles ACTION_VIEW. If no app can open it, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void setPaymentSuccess(String OrderSN){
        // Only records the result. The callback fires later, when the view is closed.
        PaymentResult = true;
        _OrderSN = OrderSN;
    }

    @JavascriptInterface
    public void ClosePay(int code,String param){
        // Code 0 means the page finished the payment: the cached local order is dropped and
        // success is reported on close. Any other code is treated as a user cancel.
        if(code == 0){
            Comm_Order.init().Remove(_OrderSN);
            PaymentResult = true;
        }else {
            ErrorMsg = "User cancel";
        }
        closeAll();
    }

    @JavascriptInterface
    public void OpenTokeAppPay(String productId){
        // Without a network, no order is created and the view stays as it is.
        if (!Comm_NetWork.isNetworkConnected(mContext)) {
            _dialog.toast(Res.getString(mContext, "NetworkError"));
            return;
        }

        // The item code from the constructor is replaced only when the page passes a non-empty
        // productId and the config key isSelectPackage is exactly "1". For example, with productId
        // "p1" and isSelectPackage "0", _ItemCode keeps its original value.
        if( productId != null && !productId.equals("") && productId.length() > 0 ){
            String isSelectPackage = _AppConfig.get("isSelectPackage");
            if( isSelectPackage != null && !isSelectPackage.equals("") && isSelectPackage.equals("1") ){
                _ItemCode = productId;
                Log.i("Google支付" , "GMLog_ItemCode重新赋值：" + productId);
            }
        }

        _TokenApp = new Comm_TokenApp( mContext );

        // When the token app is not installed, the user is asked first. "Yes" still runs
        // TokenAppPay, and "No" just closes the dialog with no order created.
        if( !_TokenApp.InstallCheck() ){
            new AlertDialog.Builder(mContext)
                    .setTitle(Res.getString(mContext, "installtokenq"))
                    .setMessage(Res.getString(mContext, "installtoken"))
                    .setPositiveButton(Res.getString(mContext, "installyes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TokenAppPay();
                        }
                    })
                    .setNegativeButton(Res.getString(mContext,"installno"), null)
                    .show();
        }else{
            TokenAppPay();
        }
    }

    /*
     * 开启Token App支付
     * */
    public void TokenAppPay()
    {
        //遊戲方開始在平台下單，【令牌支付】用平台訂單號，帶起令牌支付
        Log.i("令牌App支付","GMLog:  GM平台开始下单 ——令牌支付模式");

        // The platform order is created before the token app starts, because the app is launched
        // with the platform order number (msg) as _OrderSN.
        _platformAPI.GMPay_CreateOrder( EnumDT.ENPayTypeId.TokenPay, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object msg) {
                _OrderSN = msg.toString();
                Log.i("令牌App支付","GMLog:  GM平台下单成功 ——令牌支付模式");

                // Looper.prepare is needed before new Handler() on this thread, since the Handler
                // binds to the current thread's Looper. The queued message is processed once
                // loop() starts, which runs _TokenApp.Start on this worker thread.
                new Thread(new Runnable(){// 开启一个新线程，在新线程里执行耗时的方法
                    @Override
                    public void run() {
                        Looper.prepare(); // 1初始化Looper
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                _TokenApp.Start( _ItemCode , _OrderSN );
                                // If the app is still not installed after Start, the Looper is
                                // left running and the thread stays alive.
                                if( _TokenApp.InstallCheck() ) Looper.myLooper().quit(); //已拉起令牌App，結束本線程；下載時進度框仍用它
                            }
                        };
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        Looper.loop();
                    }
                }).start();
            }
            @Override
            public void onError(int code, String msg) {
                // The order was not created, so no payment starts and the view stays open.
                _dialog.toast(msg);
            }
        } );
    }

    /*
     * 调用Google 内购支付
     * @param ItemCode 道具代碼
     * */
    @JavascriptInterface
    public void OpenGooglePlay( String ItemCode){
        if( _Billing == null ){ _dialog.tip( Res.getString( mContext, "sdk_purchase_nobillig")); return; } //無Google Play：不下單
        //支付提示
        _dialog.loading( );

        Log.i("PurchaseView", "GMLog:  GP內購 平台發起下單請求...");

        // The item code from the page overrides the constructor value. It is then used for the
        // local order cache, the purchase, query filtering and analytics.
        _ItemCode = ItemCode;

        // The order is created before contacting Google Play, so the purchase can be tied to
        // _OrderSN and cached locally before BuyInApp.
        _platformAPI.GMPay_CreateOrder( EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object msg) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog:  GP內購 平台下單成功，發起GP內購請求...");

                _OrderSN = msg.toString();

                //設定成本地緩存，防止網絡不好，一直卡住問題
                Comm_Order.init().startListener(String.valueOf(Users.init().getLoginUserId()),_ItemCode,_OrderSN,_GameOrderSN,_ServerId, _RoleId, _RoleName , _RoleLevel);

                // The outcome arrives asynchronously through the callbacks registered in
                // InitBilling, not through a return value.
                _Billing.BuyInApp( _ItemCode );
            }
            @Override
            public void onError(int code, String msg) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog:  GP內購 平台下單失敗," + msg);
                _dialog.tip( msg );
            }
        } );
    }

    /**
     * 初始化Google InApp支付片段
     * */
    private void InitBilling(){
        // Without Play services, _Billing stays null, and OpenGooglePlay shows the same tip
        // without creating an order.
        if( !BillingUtils.isGooglePlayServicesAvailable( mContext ) ){
            _dialog.tip( Res.getString( mContext, "sdk_purchase_nobillig"));
            return;
        }

        // The connection is started first, and the purchase, query and consume listeners are then
        // attached to the same BillingUtils instance.
        _Billing = new BillingUtils( mContext );
        //初始化连接GP
        _Billing.startConnect( new BillingUtils.onConnectResult() {
            //连接成功
            @Override
            public void onConnectSuccess() {

            }
            //连接失败
            @Override
            public void onConnectError() {
                // The view stays open after a connection failure; a later OpenGooglePlay still
                // finds _Billing non-null.
                _dialog.tip(Res.getString(mContext, "sdk_purchase_connecterror"));
            }
        } );

        //设置购买回调接口
        _Billing.setBillingResult( new BillingUtils.onBillingResult() {
            //购买成功
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                Log.i("PurchaseView", "GMLog:onPurchaseSuccess" );
                Log.i("PurchaseView","GMLog: onPurchaseSuccess Sku="+purchase.getSku());
                Log.i("PurchaseView","GMLog: onPurchaseSuccess OrderId="+purchase.getOrderId());
                Log.i("PurchaseView","GMLog: onPurchaseSuccess ItemCode="+_ItemCode);

                String ChannelOrderSN = purchase.getOrderId(); //Google订单号
                String OriginalJson = purchase.getOriginalJson(); //jsonData收据
                String PurchaseToken = purchase.getPurchaseToken(); //PurchaseToken

                // If any of the three receipt values is empty, settlement is skipped and the local
                // cached order is left in place.
                if( ChannelOrderSN.length() == 0 || OriginalJson.length() == 0 || PurchaseToken.length() == 0 ){
                    Log.i("PurchaseView","GMLog: onPurchaseSuccess 檢測到訂單號或返回數據異常");
                    _dialog.tip( Res.getString(mContext,"sdk_onPurchaseSuccess_error" )  );
                    return ;
                }

                //设置凭证
                Comm_Order.init().PurchaseSuccess( _OrderSN , ChannelOrderSN , OriginalJson , PurchaseToken );

                // The receipt has just been stored locally against _OrderSN, so it can still be
                // found if the settlement request below fails.
                Log.i("PurchaseView", "GMLog:  GP內購 平台發起结单請求" );

                _dialog.loading();

                // Sends the platform order, the Google order id, the receipt JSON and role data,
                // with the role level as a string, for example 0 becoming "0".
                _platformAPI.GMPay_Callback( EnumDT.ENPayTypeId.Googleplay, _OrderSN , ChannelOrderSN , _GameOrderSN , OriginalJson , _ServerId , _RoleId , _RoleName , String.valueOf(_RoleLevel) ,
                        new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int code, Object msg) {
                                _dialog.loadingClose();
                                Log.i("PurchaseView", "GMLog:  GP內購 平台结单成功，內購支付成功" );

                                //打點
                                _platformAPI.GMPaymentResult( _OrderSN, new GMInterface.onResult() {
                                    @Override
                                    public void onSuccess(int code, Object msg) {
                                        // The response is expected to be a JSON object with string
                                        // fields Price and Currency. If either is missing or the
                                        // text is not JSON, an exception is thrown and logged, and
                                        // only the analytics event is skipped.
                                        try {
                                            JSONObject obj = new JSONObject( msg.toString() );
                                            String Price = obj.getString("Price");
                                            String Currency = obj.getString("Currency");

                                            AnalyUtil.init( mContext ).Purchase( _OrderSN , Price , Currency , _ItemCode);
                                        }catch(Exception e){
                                            Log.e("PurchaseView", "GMLog:  GP內購 平台结单失敗" + e.getMessage() );
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String msg) {

                                    }
                                });

                                // The local receipt cache is cleared only after the platform
                                // confirms settlement.
                                Comm_Order.init().Remove( _OrderSN ); //本地缓存去掉
                                PaymentResult = true;

                                // Success is delivered here directly, so close must not deliver it
                                // again; the base closeAll is therefore called instead of this
                                // class's override.
                                _cb.onSuccess(_OrderSN);
                                if(_Billing != null) _Billing.dismiss();
                                //回調已發出，跳過本類closeAll的回調
                                PaymentView.super.closeAll();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                Log.i("PurchaseView", "GMLog:  GP內購 平台结单失敗" + msg );
                                _dialog.loadingClose();
                                _dialog.tip( msg );

                                // The view stays open with PaymentResult false. This flag stops a
                                // later close or closeAll from also sending "payment cancelled".
                                ErrorSent = true;
                                _cb.onError(msg);
                            }
                        } );

            }
            //购买失败
            @Override
            public void onPurchaseFail( int responseCode) {
                // Codes 0 and 1 only clear the loading state. Every other code shows the resource
                // "sdk_GPPurchase" plus the code, for example "sdk_GPPurchase4" for code 4.
                _dialog.loadingClose();
                /*
                 * 相关返回码在BillingClient類裡,以下是一些支付結果返回碼
                 * RESULT_OK = 0  | USER_CANCELED = 1 | BILLING_UNAVAILABLE = 3
                 * ITEM_UNAVAILABLE = 4 | DEVELOPER_ERROR = 5 | ERROR = 6
                 * ITEM_ALREADY_OWNED = 7 | ITEM_NOT_OWNED = 8 | SERVICE_DISCONNECTED=-1
                 * FEATURE_NOT_SUPPORTED = -2
                 * */

                Log.i("PurchaseView", "GMLog: onPurchaseFail responseCode："+responseCode);

                //用戶取消、没进入收据界面，暂时先不做处理
                if( responseCode != 0 && responseCode != 1 ){
                    //消費已擁有
                    if( responseCode == 7 ){
                        //01.先補單
                        String PurchaseToken = Comm_Order.init().getPurchaseToken(_OrderSN); //本地缓存去找

                        // For code 7 (already owned), a purchase token cached for the current
                        // _OrderSN is consumed so the item can be bought again. With no cached
                        // token, only the tip is shown.
                        if( PurchaseToken.length() != 0 ){
                            _Billing.consumeAsync(PurchaseToken);
                        }

                        _dialog.tip( Res.getString(mContext,"sdk_GPPurchase"+responseCode) );
                    }else{
                        _dialog.tip( Res.getString(mContext,"sdk_GPPurchase"+responseCode) );
                    }

                }

            }
            //购买异常错误
            @Override
            public void onPurchaseError(int code, String msg ) {
                // The tip shows the billing message followed by its code.
                _dialog.loadingClose();

                Log.i("PurchaseView", "GMLog: onPurchaseError code="+code+",Msg="+msg );

                _dialog.tip( msg+"，code="+code );
            }
        } );

        //设置查询回调接口
        _Billing.setQueryResult( new BillingUtils.onQueryResult() {
            @Override
            public void onQuerySuccess(String skuType ,   List<SkuDetails> skuDetailsList ) {
                // Only entries whose SKU equals the current _ItemCode are logged; the query result
                // changes no state.
                _dialog.loadingClose();

                Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQuerySuccess");

                for (SkuDetails skuDetail : skuDetailsList) {
                    if( !skuDetail.getSku().equals(_ItemCode) ) continue;

                    Log.i("PurchaseView", "GMLog: onQuerySuccess Sku " + skuDetail.getSku());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Type " + skuDetail.getType());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Title= " + skuDetail.getTitle());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Des= " + skuDetail.getDescription());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Rree Trial Period " + skuDetail.getFreeTrialPeriod());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Price " + skuDetail.getPrice());
                }

            }
            @Override
            public void onQueryFail( int responseCode ) {
                _dialog.loadingClose();

                Log.i("PurchaseView", "GMLog: onQueryFail responseCode="+responseCode);

                // The localized text is combined with the code, for example adding
                // "(responseCode:3)" for code 3.
                String Msg = Res.getString( mContext , "sdk_onQueryFail" )+"(responseCode:"+responseCode+")";
                _dialog.tip( Msg );
            }
        } );

        //设置消耗接口
        _Billing.setConsumeResult(new BillingUtils.onConsumeResult() {
            @Override
            public void onConsumeSuccess(String PurchaseToken) {
                _dialog.loadingClose();

                Log.i("PurchaseView", "GMLog onConsumeSuccess");

                // Marks the current _OrderSN as used in the local order cache. The token passed in
                // is not used here.
                Comm_Order.init().USE( _OrderSN );
            }

            @Override
            public void onConsumeFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog onConsumeFail responseCode："+responseCode);
            }
        });

    }

    /**
     * Only results carrying Comm_TokenApp.TokenApp_RequestCode are handled, and only RESULT_OK
     * continues. Any other result leaves the view open with no callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Comm_TokenApp.TokenApp_RequestCode) {
            Log.i("Control", "GMLog:  接受SDK Pay回调，resultCode="+resultCode);
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                // The returned OrderSN is only logged; settlement below sends the field _OrderSN
                // from order creation.
                String OrderSN = b.getString("OrderSN", "");
                String ChannelOrderSN = b.getString("ChannelOrderSN", "");
                String OriginalJson = b.getString("OriginalJson", "");
                Log.i("令牌App支付", "GMLog:  收到回调:" + OrderSN + "|" + ChannelOrderSN);

                _dialog.loading( Res.getString(mContext,"GMPayCallback") );
                //遊戲方開始在平台結單，【令牌支付】用平台訂單號，帶起令牌支付
                _platformAPI.GMPay_Callback( EnumDT.ENPayTypeId.TokenPay, _OrderSN , ChannelOrderSN ,
                                            _GameOrderSN , OriginalJson , _ServerId , _RoleId , _RoleName , String.valueOf(_RoleLevel),
                        new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int code, Object msg) {
                                Log.i("令牌App支付", "GMLog:  支付完成，提交回调数据到平台" );
                                _dialog.loadingClose();

                                // The platform's response text replaces _OrderSN, so analytics and
                                // the game callback use the number the platform returns.
                                _OrderSN = msg.toString();

                                //打點
                                _platformAPI.GMPaymentResult( _OrderSN, new GMInterface.onResult() {
                                    @Override
                                    public void onSuccess(int code, Object msg) {
                                        try {
                                            JSONObject obj = new JSONObject( msg.toString() );
                                            String Price = obj.getString("Price");
                                            String Currency = obj.getString("Currency");

                                            AnalyUtil.init( mContext ).Purchase( _OrderSN , Price , Currency , _ItemCode );
                                        }catch(Exception e){
                                            Log.e("PurchaseView", "GMLog:  GP內購 平台结单失敗" + e.getMessage() );
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String msg) {

                                    }
                                });

                                // The same success handling as the Google Play path: the result is
                                // delivered here, and the base closeAll skips this class's second
                                // report.
                                PaymentResult = true;
                                _cb.onSuccess(_OrderSN);

                                if(_Billing != null) _Billing.dismiss();
                                //回調已發出，跳過本類closeAll的回調
                                PaymentView.super.closeAll();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                _dialog.loadingClose();
                                _dialog.toast( msg );

                                // Blocks the "payment cancelled" report a later close would
                                // otherwise send, because the error has already reached the game.
                                ErrorSent = true;
                                _cb.onError(msg);
                            }
                        } );
            }
        }
    }

    /**
     * There are three outcomes. If PaymentResult is true, onSuccess is called with _OrderSN. If it
     * is false and ErrorSent is false, onError("payment cancelled") is called. If it is false and
     * ErrorSent is true, nothing is called. After that, billing is released and the base close
     * runs.
     */
    @Override
    protected void close(){
        //在關閉支付都要執行的業務
        if( !PaymentResult ) {
            if( !ErrorSent ) _cb.onError("payment cancelled");
        }
        else
            _cb.onSuccess(_OrderSN);
        if(_Billing != null) _Billing.dismiss();
        super.close();
    }

    @Override
    protected void closeAll() {
        // Same result table as close. The success paths avoid it by calling the base closeAll
        // directly, after they have already reported.
        if( !PaymentResult ) {
            if( !ErrorSent ) _cb.onError("payment cancelled");
        }
        else
            _cb.onSuccess(_OrderSN);

        if(_Billing != null) _Billing.dismiss();

        super.closeAll();
    }
}
