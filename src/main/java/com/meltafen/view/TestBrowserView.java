/*
 * Hosts a web page in a view and lets that page start payments, then reports each payment outcome
 * to the caller's PayCallback. The page URL comes from an edit box, and the page reaches this view
 * through the JavaScript name "Android". A payment begins when the page calls OpenTokeAppPay or
 * OpenGooglePlay. Each path first asks PlatformAPI to create an order, keeps the returned order
 * number in _OrderSN, then hands off to the token app or to Play billing. Results come back
 * through onActivityResult or the billing listeners set in InitBilling, which post GMPay_Callback,
 * fetch the payment result for analytics, call _cb and close. The shared PaymentResult flag
 * decides whether close and closeAll report "payment cancelled".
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
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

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

public class TestBrowserView extends SDKBaseView{
    /**
     * Assigned in OpenWebView; the GO button handler reads it, so it depends on the constructor
     * having already called OpenWebView.
     */
    private SDKWebView _webView;
    private EditText edit_URL;
    private GMDialog _dialog;
    private AppConfig _AppConfig;
    private PlatformAPI _platformAPI;
    //Google内购关键字眼
    private BillingUtils _Billing;
    private GMInterface.PayCallback _cb;
    private String _OrderSN;//GM平台订单号
    private String _ItemCode;//商品编号 eg：zm001
    /**
     * Together with the role fields below, copied from PayParams and passed unchanged to
     * Comm_Order.startListener and GMPay_Callback.
     */
    private String _GameOrderSN;
    private String _ServerId;
    private String _RoleId;
    private String _RoleName;
    /**
     * Parsed with Integer.valueOf, so a non-numeric "RoleLevel" value throws NumberFormatException
     * in the constructor.
     */
    private int _RoleLevel;
    /**
     * Created anew on each OpenTokeAppPay call; the worker thread in TokenAppPay reads it later.
     */
    private Comm_TokenApp _TokenApp;

    /**
     * Without pay params the role and order fields stay null and _cb is null, so payment results
     * reach no caller.
     */
    public TestBrowserView(Context context) {
        this(context,null,null);
    }

    /**
     * Shows the "sdk_testbrowser" layout at once, wires the GO button, copies the pay parameters,
     * then opens the URL that the edit box holds.
     */
    public TestBrowserView(Context context, Map<String, Object> PayParams, GMInterface.PayCallback callback) {
        super(context, "sdk_testbrowser",false,false);
        super.show();
        edit_URL=_view.findViewById( Res.Id(context,"edit_URL"));
        Button   btnGO=_view.findViewById( Res.Id(context,"btnGO"));
        btnGO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Loads whatever text is in the box, as typed, with no checking of the URL.
                String Url = edit_URL.getText().toString();
                _webView.loadUrl(Url);
            }
        });

        _dialog=new GMDialog(context);
        _platformAPI = new PlatformAPI(context);
        _AppConfig = AppConfig.init();
        _cb=callback;
        // A missing key gives "" (0 for RoleLevel), and a null PayParams leaves every string field
        // null. A key that is present with a null value throws NullPointerException at toString.
        if(PayParams!=null){
            _GameOrderSN= PayParams.containsKey("GameOrderSN")?PayParams.get("GameOrderSN").toString():"";
            _ItemCode= PayParams.containsKey("ItemCode")?PayParams.get("ItemCode").toString():"";
            _ServerId= PayParams.containsKey("ServerId")?PayParams.get("ServerId").toString():"";
            _RoleId= PayParams.containsKey("RoleId")?PayParams.get("RoleId").toString():"";
            _RoleName= PayParams.containsKey("RoleName")?PayParams.get("RoleName").toString():"";
            _RoleLevel= PayParams.containsKey("RoleLevel")?Integer.valueOf(PayParams.get("RoleLevel").toString()):0;
        }

        // The first page is the text the layout's edit box holds at construction time.
        String Url=edit_URL.getText().toString();
        OpenWebView(Url);
    }

    @JavascriptInterface
    public void OpenWebView(String  url) {
        // JavaScript bridge calls arrive on a background thread, and a WebView must be used on its
        // own thread. Off that thread, the call is re-posted through postIfNotMainThread and this
        // invocation returns.
        if (postIfNotMainThread(() -> OpenWebView(url))) return;
        _webView = _view.findViewById(Res.Id(mContext,"webView"));
        _webView.getSettings().setJavaScriptEnabled(true);

        _webView.requestFocusFromTouch();

        _webView.getSettings().setDefaultTextEncodingName("utf-8");

        // These settings, the two interfaces and the client are applied again on every call.
        // Calling this method a second time re-registers them on the same WebView.
        WebSettings webSettings=_webView.getSettings();
        // 允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 网页内容的宽度可大于WebView控件的宽度
        webSettings.setUseWideViewPort(true);
        // 单列布局
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 不允许加载file文件
        webSettings.setAllowFileAccess(false);
        // 不需要进行局部或者网页缩放
        webSettings.setSupportZoom(false);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);

        ////////////////////////////GM_Interface///////////////////////////////
        //启用javascript支持
        _webView.getSettings().setJavaScriptEnabled(true);
        //嘗試注入網頁js
        JavaScriptManage _JS_Interface=new JavaScriptManage(mContext, _webView);
         //設置一個可以被JavaScript呼叫的對象在網頁中，被JavaScript呼叫到的對象有兩個，分別為 Android_JSM 與 Android
         _webView.addJavascriptInterface(_JS_Interface, "Android_JSM");
         // Exposes this view to page script as "Android", so the page can call each of its five
         // @JavascriptInterface methods: OpenWebView, OpenView, ClosePay, OpenTokeAppPay and
         // OpenGooglePlay.
         _webView.addJavascriptInterface(this, "Android");
        ///////////////////////////Caching//////////////////////////////////
        // 开启 DOM storage API 功能
        _webView.getSettings().setDomStorageEnabled(true);
        // 开启 Application Caches 功能
        _webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);// 8M
        // The app cache lives in the app's own cache directory, capped at 8 * 1024 * 1024 bytes.
        String cacheDirPath = mContext.getCacheDir().getAbsolutePath();
        _webView.getSettings().setAppCachePath(cacheDirPath);
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setAppCacheEnabled(true);

        // 加载网络上的一个 URL，给网页设置监听器

        _webView.loadUrl(url);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 本站链接在当前WebView内加载，其他网站交给系统浏览器
                if (!openOtherSite(String.valueOf(view.getUrl()), url)) view.loadUrl(url);
                // Returning true tells the WebView that this code has handled the navigation. When
                // openOtherSite returns false, the target is loaded into this same view by hand.
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("OpenWebView-url", url );
                Log.e("OpenWebView", "web onPageStarted" );
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                Log.e("OpenWebView", "web onPageFinished" );
                // After redirects, the box shows the URL the page actually landed on, so a later
                // GO reloads that URL.
                edit_URL.setText(url);
                super.onPageFinished(view, url);
            }
        });

         Log.i("OpenWebView", "GMLog: "+url);




        // 自定义关闭按钮（WebView上方的标题/按钮栏）及事件
        _webView.setCloseListener(new SDKWebView.GMWebBtnCloseListener() {
            // The web view's close button calls close(), which reports "payment cancelled" to _cb
            // unless PaymentResult is already true.
            public void onClick() {
                close();
            }
        });
    }
    /**
     * Hands the URL to the system as an ACTION_VIEW intent. If no app can handle the URI,
     * startActivity throws ActivityNotFoundException.
     */
    @JavascriptInterface
    public void OpenView(String url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        mContext.startActivity(intent);
    }
    @JavascriptInterface
    public void ClosePay(int type,String msg){
       // Type 0 means the page reports success: the local pending record for _OrderSN is removed
       // and _OrderSN goes to onSuccess. Any other type reports "User cancel". Both paths then
       // close the view and its parents.
       if(type==0){
           Comm_Order.init().Remove(_OrderSN);
           if(_cb!=null){_cb.onSuccess(_OrderSN);}
       }else {if(_cb!=null){_cb.onError("User cancel");}}
        closeAll();
    }
    @JavascriptInterface
    public void OpenTokeAppPay(String ItemCode) {
        // With no network, only a toast is shown and no order is created.
        if(!Comm_NetWork.isNetworkConnected(mContext)){
            _dialog.toast(Res.getString(mContext,"NetworkError"));
            return;
        }
        // The page's code replaces _ItemCode only when it is non-empty and config isSelectPackage
        // is "1". For example, with PayParams "zm001" and the page sending "zm002", "1" gives
        // zm002; otherwise zm001 stays.
        if(ItemCode!=null && !ItemCode.equals("") && ItemCode.length() > 0) {
            String Select=_AppConfig.get("isSelectPackage");
            if (Select!=null && !Select.equals("") && Select.equals("1")) {
                _ItemCode=ItemCode;//當 【選擇面板】時，網頁回傳過來的 Item_Code 重新賦值
                Log.i("Google支付", "GMLog_ItemCode重新赋值：" + ItemCode );
            }
        }
        _TokenApp=new Comm_TokenApp(mContext);
        // An installed app goes straight to TokenAppPay. Otherwise a dialog asks first, where
        // "yes" also calls TokenAppPay and "no" leaves without creating an order.
        if(_TokenApp.InstallCheck()){
            TokenAppPay();//跳轉到 令牌支付
        }
        else{
            //沒有安裝
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(Res.getString(mContext,"installtokenq"))
                    .setMessage(Res.getString(mContext,"installtoken"))
                    .setPositiveButton(Res.getString(mContext,"installyes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TokenAppPay();//跳轉到 令牌支付
                        }
                    }).setNegativeButton(Res.getString(mContext,"installno"),null).show();
        }
    }
    public void TokenAppPay(){
        Log.i("令牌App支付", "GMLog:  GM平台开始下单 ——令牌支付模式");
        // Creates a TokenPay order first. Its order number is needed by _TokenApp.Start and,
        // later, by onActivityResult.
        _platformAPI.GMPay_CreateOrder(EnumDT.ENPayTypeId.TokenPay, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object message) {
                _OrderSN=message.toString();
                Log.i("令牌App支付", "GMLog:  GM平台下单成功 ——令牌支付模式");
                // Start runs on a new thread with its own Looper. The no-argument Handler binds to
                // that thread's looper, so handleMessage runs there once loop() begins.
                new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();//建立消息循环的必要步骤
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                _TokenApp.Start(_ItemCode,_OrderSN);//跳轉到 令牌支付
                                if(_TokenApp.InstallCheck()){Looper.myLooper().quit();}//已拉起令牌App，結束本線程；下載時進度框仍用它
                            }
                        };
                        msg.setData(data);
                        // The message is queued before loop() starts and is delivered as the first
                        // item of the loop. If InstallCheck is false afterwards, the looper keeps
                        // running and the thread stays alive.
                        handler.sendMessage(msg);
                        Looper.loop();//消息循环的最后一步
                    }
                }).start();
            }

            @Override
            public void onError(int code, String msg) {
                // A failed order creation only shows a toast; _cb is not called and the view stays
                // open.
                _dialog.toast(msg);
            }
        });
    }
    @JavascriptInterface
    public void OpenGooglePlay(String ItemCode){
        if(_Billing==null){_dialog.tip(Res.getString(mContext,"sdk_purchase_nobillig"));return;}
        _dialog.loading();
        Log.i("PurchaseView", "GMLog:  GP內購 平台發起下單請求..." );
        _ItemCode=ItemCode;
        _platformAPI.GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code,Object message) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog:  GP內購 平台下單成功，發起GP內購請求..." );
                _OrderSN=message.toString();
                Comm_Order.init().startListener(String.valueOf(Users.init().getLoginUserId()), _ItemCode,_OrderSN,_GameOrderSN,_ServerId,_RoleId,_RoleName,_RoleLevel) ;//啟用定時監測訂單
                // The order is registered locally before the purchase starts, so it already exists
                // when onPurchaseSuccess looks it up by _OrderSN.
                _Billing.BuyInApp(_ItemCode);
            }
            @Override
            public void onError(int code, String msg) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog:  GP內購 平台下單失敗,"+msg );
                // A failed order creation shows a tip only; _cb is not called.
                _dialog.tip(msg);
            }
        });
    }
    /**
     * Checks Play services, creates BillingUtils, starts its connection, then registers the
     * purchase, query and consume listeners. Without Play services, _Billing stays null.
     */
    private void InitBilling() {
        //判斷 Google play 是否可用
        if (!BillingUtils.isGooglePlayServicesAvailable(mContext)) {
            _dialog.tip(Res.getString(mContext,"sdk_purchase_nobillig"));
            return;
        }
        _Billing = new BillingUtils(mContext);
        _Billing.startConnect(new BillingUtils.onConnectResult() {
            public void onConnectSuccess() {
            }

            public void onConnectError() {
            //內購工具 初始化失敗
            _dialog.tip(Res.getString(mContext,"sdk_purchase_connecterror"));
        }
    });
        _Billing.setBillingResult(new BillingUtils.onBillingResult() {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                Log.i("PurchaseView", "GMLog:onPurchaseSuccess");
                Log.i("PurchaseView", "GMLog: onPurchaseSuccess Sku=" + purchase.getSku());
                Log.i("PurchaseView", "GMLog: onPurchaseSuccess OrderId=" + purchase.getOrderId());
                Log.i("PurchaseView", "GMLog: onPurchaseSuccess ItemCode=" + _ItemCode);

                String ChannelOrderSN = purchase.getOrderId();

                String OriginalJson=purchase.getOriginalJson();
                String PurchaseToken=purchase.getPurchaseToken();
                //進行檢稽 Google play 支付結果 Start
                if (ChannelOrderSN.length() ==0 || OriginalJson.length()==0 || PurchaseToken.length()==0) {
                    Log.i("PurchaseView", "GMLog: onPurchaseSuccess 檢測到訂單號或返回數據異常" );
                    _dialog.tip(Res.getString(mContext,"sdk_onPurchaseSuccess_error"));
                } else {
                    //Local 存入 Order SID
                    Comm_Order.init().PurchaseSuccess(_OrderSN, ChannelOrderSN,OriginalJson,PurchaseToken);
                    //向GM平台 發起
                    Log.i("PurchaseView", "GMLog:  GP內購 平台發起结单請求" );
                    _dialog.loading();
                    // The role level is sent as text, so the default 0 becomes "0".
                    _platformAPI.GMPay_Callback(EnumDT.ENPayTypeId.Googleplay, _OrderSN, ChannelOrderSN, _GameOrderSN, OriginalJson, _ServerId, _RoleId, _RoleName, String.valueOf(_RoleLevel), new GMInterface.onResult() {
                        @Override
                        public void onSuccess(int code, Object message) {
                            _dialog.loadingClose();
                            Log.i("PurchaseView", "GMLog:  GP內購 平台结单成功，內購支付成功" );
                            // Fetched only for the purchase analytics report, and nothing waits
                            // for it: the lines after this call run at once. Missing "Price" or
                            // "Currency" throws a JSONException, which is caught and logged, and
                            // onError does nothing.
                            _platformAPI.GMPaymentResult(_OrderSN, new GMInterface.onResult() {
                                @Override
                                public void onSuccess(int code, Object message) {
                                    try {
                                        JSONObject json = new JSONObject(message.toString());
                                        String Price = json.getString("Price");
                                        String Currency = json.getString("Currency");
                                        //上報購買統計
                                        AnalyUtil.init(mContext).Purchase(_OrderSN, Price, Currency,_ItemCode);
                                    } catch (Exception err) {
                                        Log.e("PurchaseView", "GMLog:  GP內購 平台结单失敗" + err.getMessage());
                                    }
                                }

                                @Override
                                public void onError(int code, String msg) {
                                }
                            });
                            // Drops the local order record before reporting success, then closes
                            // the view and its parents.
                            Comm_Order.init().Remove(_OrderSN);
                            if(_cb!=null){_cb.onSuccess(_OrderSN);}
                            closeAll();
                        }
                        @Override
                        public void onError(int code, String msg) {
                            Log.i("PurchaseView", "GMLog:  GP內購 平台结单失敗" + msg);
                            _dialog.loadingClose();
                            _dialog.tip(msg);
                            // A failed platform confirmation reports the error to _cb but leaves
                            // the view open. The record stored by PurchaseSuccess is kept.
                            if(_cb!=null){_cb.onError(msg);}
                        }
                    });
                }
                //進行檢稽 Google play 支付結果 End
            }

            @Override
            public void onPurchaseFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog: onPurchaseFail responseCode：" + responseCode);
                // 0: OK，1: 用戶取消，均不提示
                if (responseCode != 0 && responseCode != 1) {
                    if (responseCode != 7) {
                        _dialog.tip(Res.getString(mContext,"sdk_GPPurchase" + responseCode));
                    } else {
                        // 7: 商品已擁有，這里進行 消耗商品 動作
                        String PurchaseToken = Comm_Order.init().getPurchaseToken(_OrderSN);
                        // An empty stored token means nothing is consumed, and the tip is still
                        // shown.
                        if (PurchaseToken.length() != 0) {
                            _Billing.consumeAsync(PurchaseToken);
                        }
                        _dialog.tip(Res.getString(mContext,"sdk_GPPurchase" + responseCode));
                    }
                }
            }

            @Override
            public void onPurchaseError(int code, String msg) {_dialog.loadingClose();
                Log.i("PurchaseView", "GMLog: onPurchaseError code=" + code + ",Msg=" + msg);
                // The tip joins the message and the code, for example "msg，code=5".
                _dialog.tip(msg + "，code=" + code);
            }
        });
        _Billing.setQueryResult(new BillingUtils.onQueryResult() {
            public void onQuerySuccess(String skuType, List<SkuDetails> skuDetailsList) {
                _dialog.loadingClose();
                Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQuerySuccess");
                // Only the entry whose SKU equals _ItemCode is logged; the query changes no state.
                for (SkuDetails details : skuDetailsList) {
                    if(!details.getSku().equals(_ItemCode))continue;
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Sku " + details.getSku());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Type " + details.getType());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Title= " + details.getTitle());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Des= " + details.getDescription());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Rree Trial Period " + details.getFreeTrialPeriod());
                    Log.i("PurchaseView", "GMLog: onQuerySuccess Price " + details.getPrice());
                }
            }

            public void onQueryFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog: onQueryFail responseCode=" + responseCode);
                // The tip appends the response code to the localized text, for example
                // "(responseCode:6)".
                _dialog.tip(Res.getString(mContext,"sdk_onQueryFail") + "(responseCode:" + responseCode + ")");
            }
        });
        _Billing.setConsumeResult(new BillingUtils.onConsumeResult() {
            public void onConsumeSuccess(String purchaseToken) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog onConsumeSuccess");
                // Marks the order used by _OrderSN, not by the purchaseToken passed to this
                // callback.
                Comm_Order.init().USE(_OrderSN);
            }

            public void onConsumeFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog onConsumeFail responseCode：" + responseCode);
            }
        });
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the token app's request code with RESULT_OK is handled here. Any other request or
        // result does nothing, and the view stays open.
        if(requestCode == Comm_TokenApp.TokenApp_RequestCode) {
            Log.i("Control", "GMLog:  接受SDK Pay回调，resultCode="+resultCode );
            if(resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The returned OrderSN is only logged; the platform callback below uses the stored
                // _OrderSN.
                String OrderSN=bundle.getString("OrderSN","");
                String ChannelOrderSN=bundle.getString("ChannelOrderSN","");
                String OriginalJson=bundle.getString("OriginalJson","");

                Log.i("令牌App支付", "GMLog:  收到回调:"+OrderSN+"|"+ChannelOrderSN);
                /**
                 * 进行第二步回调 start
                 */

                _dialog.loading(Res.getString(mContext,"GMPayCallback"));
                _platformAPI.GMPay_Callback(EnumDT.ENPayTypeId.TokenPay, _OrderSN, ChannelOrderSN, _GameOrderSN, OriginalJson, _ServerId, _RoleId, _RoleName, String.valueOf(_RoleLevel), new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int code, Object message) {
                        Log.i("令牌App支付", "GMLog:  支付完成，提交回调数据到平台" );
                        _dialog.loadingClose();
                        // _OrderSN is replaced by the platform's reply before the payment result
                        // is fetched and success is reported.
                        _OrderSN=message.toString();
                        _platformAPI.GMPaymentResult(_OrderSN, new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int code, Object message) {
                                try {
                                    JSONObject json = new JSONObject(message.toString());
                                    String Price=json.getString("Price");
                                    String Currency=json.getString("Currency");
                                    //上报购买统计
                                    AnalyUtil.init(mContext).Purchase(_OrderSN, Price,Currency,_ItemCode);
                                } catch (Exception err) {
                                    Log.e("PurchaseView", "GMLog:  GP內購 平台结单失敗" + err.getMessage());
                                }
                            }
                            @Override
                            public void onError(int code, String msg) {}
                        });
                        // Setting the flag here keeps closeAll below from also sending "payment
                        // cancelled" to _cb.
                        PaymentResult=true;

                        if(_cb!=null){_cb.onSuccess(_OrderSN);}
                        closeAll();
                    }
                    @Override
                    public void onError(int code, String msg) {
                        _dialog.loadingClose();
                        _dialog.toast(msg);
                        // On failure the view stays open and _cb gets the platform's message.
                        if(_cb!=null){_cb.onError(msg);}
                    }
                });
                /**
                 * 进行第二步回调 end
                 */
            }

        }
    }
    @Override
    protected void close() {
        // While PaymentResult is false, closing counts as a cancelled payment. Billing is
        // dismissed before the base close runs.
        if(!PaymentResult){
            if(_cb!=null){_cb.onError("payment cancelled");}
        }
        if(_Billing!=null){_Billing.dismiss();}
        super.close();
    }
    @Override
    protected void closeAll() {
        // Same rule as close, but it ends with the base closeAll instead of close.
        if(!PaymentResult){
            if(_cb!=null){_cb.onError("payment cancelled");}
        }
        if(_Billing!=null){_Billing.dismiss();}
        super.closeAll();
    }
    /**
     * Starts false and is set to true only after the platform confirms a token-app payment in
     * onActivityResult.
     */
    private boolean PaymentResult=false;

}
