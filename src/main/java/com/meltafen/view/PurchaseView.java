/*
 * Shows a purchase screen for one game role and runs a payment along one of three routes: a
 * balance payment through the platform API, a Google Play in-app purchase, or a separate token app
 * when the configured payment mode is 3. The constructor copies order and role details out of the
 * passed map, fills the user and balance labels, wires the buttons and then connects billing. For
 * Google Play, a platform order is created first and its number, kept in _OrderSN, is shared by
 * the purchase, consume and reporting callbacks. The view reports success to the platform before
 * it tells the caller. PaymentResult records a success, so that closing the view otherwise reports
 * a cancellation.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meltafen.AppConfig;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.SDKApp;
import com.meltafen.comm;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.BillingUtils;
import com.meltafen.utils.Comm_CutImage;
import com.meltafen.utils.Comm_NetWork;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.Comm_TokenApp;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseView extends SDKBaseView {


    private GMDialog _dialog;
    /**
     * Caller's callback; it can get onSuccess once and onError from several places, including
     * close() and closeAll().
     */
    private GMInterface.PayCallback _cb;
    /**
     * Platform order number, null until a create-order or balance call succeeds; it is read by the
     * purchase, consume and token-app handlers, and the token callback replaces it.
     */
    private String _OrderSN;
    /**
     * Stays null when Google Play services are unavailable, because InitBilling returns before
     * creating it.
     */
    private BillingUtils _Billing;
    private Comm_TokenApp _TokenApp;
    private PlatformAPI _platformAPI;

    private String _GameOrderSN;
    private String _ItemCode;
    private String _ServerId;
    private String _RoleId;
    private String _RoleName;
    private int _RoleLevel;
    private int _VipLv;
    private long _Exp;
    private int _Stage;

    /**
     * Set to true only on the three success paths, always before closeAll(), so the close
     * overrides can tell a finished payment from a cancelled one.
     */
    private boolean PaymentResult = false;
    private AppConfig _AppConfig;

    /**
     * Missing keys fall back to "" or 0; for example, a "RoleLevel" value of "35" is parsed to 35,
     * while a non-numeric value makes Integer.valueOf throw NumberFormatException out of the
     * constructor.
     */
    public PurchaseView(Context context, Map<String, Object> purchaseData, GMInterface.PayCallback cb) {
        super(context, "sdk_purchaseview", false, true);
        super.show();

        _GameOrderSN = purchaseData.containsKey("GameOrderSN") ? purchaseData.get("GameOrderSN").toString() : "";
        _ItemCode = purchaseData.containsKey("ItemCode") ? purchaseData.get("ItemCode").toString() : "";
        _ServerId = purchaseData.containsKey("ServerId") ? purchaseData.get("ServerId").toString() : "";
        _RoleId = purchaseData.containsKey("RoleId") ? purchaseData.get("RoleId").toString() : "";
        _RoleName = purchaseData.containsKey("RoleName") ? purchaseData.get("RoleName").toString() : "";
        _RoleLevel = purchaseData.containsKey("RoleLevel") ? Integer.valueOf(purchaseData.get("RoleLevel").toString()) : 0;
        _VipLv = purchaseData.containsKey("VipLv") ? Integer.valueOf(purchaseData.get("VipLv").toString()) : 0;
        _Exp = purchaseData.containsKey("Exp") ? Integer.valueOf(purchaseData.get("Exp").toString()) : 0;
        _Stage = purchaseData.containsKey("Stage") ? Integer.valueOf(purchaseData.get("Stage").toString()) : 0;


        _cb = cb;

        _dialog = new GMDialog(context);

        // Must exist before InitControl runs, because InitControl calls getBalance on it right
        // away.
        _platformAPI = new PlatformAPI(context);

        _AppConfig = new AppConfig(context);

        // The order matters: the controls and buttons use _dialog, _platformAPI and _AppConfig set
        // above, and InitBilling comes last so that a missing billing service only shows a tip and
        // leaves _Billing null.
        InitControl();
        BtnEvent();
        InitBilling();


    }

    /**
     * Fills the user id and name from the current login, then asks the platform for the balance
     * asynchronously.
     */
    private void InitControl() {
        Users users = Users.init();
        Map<String, String> LoginInfo = users.getCurrentLogin("");

        getTextView("txtUserId").setText(LoginInfo.get("UserId"));
        getTextView("txtUserName").setText(LoginInfo.get("UserName"));


        _platformAPI.getBalance(new GMInterface.onResult() {

            @Override
            public void onSuccess(int code, Object Data) {

                // The label update is posted to the main thread before it touches the view; a null
                // result leaves the label unchanged.
                comm.postMainThread(new GMInterface.MainThreadCallback() {

                    @Override
                    public void run() {
                        if (Data == null) return;
                        getTextView("txtBalance").setText(Data.toString());

                    }
                });

            }

            @Override
            public void onError(int code, String msg) {
                // A failed balance lookup is only logged; the label keeps its layout default.
                Log.e("PurchaseView", String.format("=== SDK Log ===:  getBalance onError:%s", msg));
            }
        });

    }

    private void BtnEvent() {

        setOnClick("btnCutImg", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the whole purchase view as a bitmap and saves it, then confirms with a
                // toast.
                Bitmap ScreenShot = Comm_CutImage.CutBitmapFromView(_view);
                Comm_CutImage.SaveImage(ScreenShot);
                _dialog.toast(Res.getString(mContext, "sdk_btn_cutimgSuccess"));
            }
        });

        setOnClick("btnGoogleplay", new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Checked before any order is created, so an offline tap creates no platform
                // order.
                if (!Comm_NetWork.isNetworkConnected(mContext)) {
                    _dialog.toast(Res.getString(mContext, "NetworkError"));
                    return;
                }

                Log.i("Google支付", "=== SDK Log ===_初始化");

                // Mode 3 selects the token app; any other mode goes to Google Play billing.
                if (_AppConfig.getPaymentMode() == 3) {
                    // Created on this click path only; TokenAppPay's worker thread later calls
                    // Start and InstallCheck on it, so it relies on this line having run first.
                    _TokenApp = new Comm_TokenApp(mContext);
                    // Both the "yes" button and an installed app lead to TokenAppPay; the "no"
                    // button only dismisses the dialog, and no order is created.
                    if(!_TokenApp.InstallCheck()) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(Res.getString(mContext, "installtokenq"))
                                .setMessage(Res.getString(mContext, "installtoken"))
                                .setPositiveButton(Res.getString(mContext, "installyes"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TokenAppPay();
                                    }
                                })
                                .setNegativeButton(Res.getString(mContext, "installno"), null)
                                .show();
                    }else TokenAppPay();



                } else InAppbilling();


            }
        });


        setOnClick("btnBalancePay", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator stays up until one of the two callbacks closes it.
                _dialog.loading();
                _platformAPI.BalancePay(_GameOrderSN, new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int code, Object data) {
                        _dialog.loadingClose();
                        // The balance endpoint returns the platform order number as its data.
                        _OrderSN = data.toString();

                        // Must come before closeAll(); otherwise closeAll would also send "payment
                        // cancelled" to the caller after onSuccess.
                        PaymentResult = true;
                        _cb.onSuccess(_OrderSN);
                        closeAll();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        _dialog.loadingClose();
                        _dialog.toast(msg);
                        // The view stays open after the error, so a later close sends a second
                        // onError with "payment cancelled".
                        _cb.onError(msg);
                    }
                });
            }
        });

        TextView btnPaymentfailed = _view.findViewById(Res.Id(mContext, "btnPaymentfailed"));
        btnPaymentfailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts locally recorded orders that were never finished; a positive count hands
                // them to SDKApp.AbnormalOrder_handler with a new PlatformAPI, and zero shows a
                // "nothing to restore" tip.
                int AbnormalOrderCount = Comm_Order.init().checkAbnormalOrder();
                if (AbnormalOrderCount > 0) {
                    Log.i("PurchaseView", "=== SDK Log ===:  AbnormalOrder 發現異常訂單有：" + AbnormalOrderCount);
                    PlatformAPI api = new PlatformAPI(mContext);
                    SDKApp.AbnormalOrder_handler(0, _dialog, api);
                }else{
                    _dialog.tip(Res.getString(mContext, "sdk_purchase_Re_NotPayment"));
                }
            }
        });

    }

    /**
     * Connects to Google Play billing and registers the purchase, query and consume listeners; a
     * successful connection itself needs no action here.
     */
    private void InitBilling() {

        // Returning here means no listeners are registered and _Billing stays null, which
        // InAppbilling checks before it creates an order.
        if (!BillingUtils.isGooglePlayServicesAvailable(mContext)) {
            _dialog.tip(Res.getString(mContext, "sdk_purchase_nobillig"));
            return;
        }

        _Billing = new BillingUtils(mContext);
        _Billing.startConnect(new BillingUtils.onConnectResult() {
            @Override
            public void onConnectError() {
                _dialog.tip(Res.getString(mContext, "sdk_purchase_connecterror"));
            }

            @Override
            public void onConnectSuccess() {

            }
        });


        _Billing.setBillingResult(new BillingUtils.onBillingResult() {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                Log.i("PurchaseView", "=== SDK Log ===:onPurchaseSuccess");


                Log.i("PurchaseView", String.format("=== SDK Log ===: onPurchaseSuccess Sku=%s", purchase.getSku()));
                Log.i("PurchaseView", String.format("=== SDK Log ===: onPurchaseSuccess OrderId=%s", purchase.getOrderId()));
                Log.i("PurchaseView", String.format("=== SDK Log ===: onPurchaseSuccess ItemCode=%s", _ItemCode));

                // An empty order id, receipt or token stops the flow before anything is stored or
                // reported.
                String ChannelOrderSN = purchase.getOrderId();
                String OriginalJson = purchase.getOriginalJson();
                String Token = purchase.getPurchaseToken();


                if (ChannelOrderSN.length() == 0 || OriginalJson.length() == 0 || Token.length() == 0) {
                    Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess 檢測到訂單號或返回數據異常");
                    _dialog.tip(Res.getString(mContext, "sdk_onPurchaseSuccess_error"));
                    return;
                }

                // Stores the Play data against the platform order before the report; the record is
                // removed only once the platform accepts it, so a failed report leaves it for the
                // abnormal-order button.
                Comm_Order.init().PurchaseSuccess(_OrderSN, ChannelOrderSN, OriginalJson, Token);

                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台發起结单請求");
                //遊戲客戶端支付成功，平台結單


                _dialog.loading();

                // Reports the Google Play receipt to the platform with the platform order, Play
                // order id, game order and role details; the role level is sent as a string.
                _platformAPI.GMPay_Callback(
                        EnumDT.ENPayTypeId.Googleplay,
                        _OrderSN,
                        ChannelOrderSN,
                        _GameOrderSN,
                        OriginalJson,
                        _ServerId,
                        _RoleId,
                        _RoleName,
                        String.valueOf(_RoleLevel),
                        new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int code, Object flag) { //平台內購支付成功
                                _dialog.loadingClose();
                                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台结单成功，內購支付成功");

                                // Fetches price, currency and item code for analytics; the request
                                // is not awaited, so the record removal, the caller's success and
                                // closeAll run straight after it starts, and its own errors are
                                // ignored.
                                _platformAPI.GMPaymentResult(_OrderSN, new GMInterface.onResult() {
                                    @Override
                                    public void onSuccess(int code, Object data) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(data.toString());
                                            String Price = jsonObject.getString("Price");
                                            String Currency = jsonObject.getString("Currency");
                                            String ItemCode = jsonObject.getString("ItemCode");

                                            AnalyUtil.init(mContext).Purchase(_OrderSN, Price, Currency, ItemCode);

                                        } catch (Exception err) {
                                            // A reply that is not JSON or lacks any of the three
                                            // keys only skips the analytics event.
                                            Log.e("PurchaseView", String.format("=== SDK Log ===:  GP內購 平台结单失敗%s", err.getMessage()));
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String msg) {

                                    }
                                });

                                // Completing the platform report is what clears the local order
                                // record.
                                Comm_Order.init().Remove(_OrderSN); //平台交易完成

                                PaymentResult = true;
                                _cb.onSuccess(_OrderSN);
                                closeAll();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                // On failure the local record from PurchaseSuccess stays, the
                                // caller gets onError, and the view remains open.
                                Log.i("PurchaseView", String.format("=== SDK Log ===:  GP內購 平台结单失敗%s", msg));
                                _dialog.loadingClose();
                                _dialog.tip(msg);
                                _cb.onError(msg);
                            }
                        });

            }

            @Override
            public void onPurchaseFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseFail responseCode：" + responseCode);

                switch (responseCode) {
                    case 0: //成功
                        break;
                    case 1: //客户取消
                        break;

                    case 7: //已拥有该项目，先消耗本地记录的购买
                        // An empty token means no purchase was stored for the current order, so
                        // nothing is consumed, but the code-7 tip is still shown.
                        String PurchaseToken = Comm_Order.init().getPurchaseToken(_OrderSN);
                        if (PurchaseToken.length() != 0) _Billing.consumeAsync(PurchaseToken);
                        _dialog.tip(Res.getString(mContext, "sdk_GPPurchase" + responseCode));
                        break;

                    default:
                        _dialog.tip(Res.getString(mContext, "sdk_GPPurchase" + responseCode));
                }
            }

            @Override
            public void onPurchaseError(int code, String Msg) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseError code=" + code + ",Msg=" + Msg);
                // Shows the billing message with its numeric code appended.
                _dialog.tip(Msg + "，code=" + code);
            }
        });


        _Billing.setQueryResult(new BillingUtils.onQueryResult() {
            @Override
            public void onQuerySuccess(String skuType, List<SkuDetails> skuDetails) {
                _dialog.loadingClose();
                Log.i("OnQueryFinishedListener", "=== SDK Log ===_Googleplay 查询回调接口 onQuerySuccess");
                for (SkuDetails details : skuDetails) {
                    if (!details.getSku().equals(_ItemCode)) continue;
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Sku " + details.getSku());
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Type " + details.getType());
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Title= " + details.getTitle());
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Des= " + details.getDescription());
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Rree Trial Period " + details.getFreeTrialPeriod());
                    Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Price " + details.getPrice());
                }
            }

            @Override
            public void onQueryFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log ===: onQueryFail responseCode=" + responseCode);
                // The tip shows the localized text followed by the raw response code.
                _dialog.tip(Res.getString(mContext, "sdk_onQueryFail") + "(responseCode:" + responseCode + ")");
            }


        });


        //跟踪Google Play消耗结果
        _Billing.setConsumeResult(new BillingUtils.onConsumeResult() {
            @Override
            public void onConsumeSuccess(String purchaseToken) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log === onConsumeSuccess");
                Comm_Order.init().USE(_OrderSN);
            }

            @Override
            public void onConsumeFail(int responseCode) {
                _dialog.loadingClose();
                // A failed consume is only logged, and the local order record keeps its state.
                Log.i("PurchaseView", "=== SDK Log === onConsumeFail responseCode：" + responseCode);
            }
        });

    }


    /**
     * Creates a Google Play platform order, starts order tracking in Comm_Order with the user,
     * item, orders and role details, and only then launches the Play purchase.
     */
    private void InAppbilling() {
        if (_Billing == null) { _dialog.tip(Res.getString(mContext, "sdk_purchase_nobillig")); return; } // no billing: no order
        _dialog.loading();
        Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台發起下單請求...");
        _platformAPI.GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) { //平台下單完成
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台下單成功，發起GP內購請求...");
                // The platform returns the new order number; it is saved here so that the purchase
                // callbacks report against it.
                _OrderSN = data.toString();

                //遊戲客戶端開始監聽支付結果
                Comm_Order.init().startListener(String.valueOf(Users.init().getLoginUserId()),
                        _ItemCode,
                        _OrderSN,
                        _GameOrderSN,
                        _ServerId,
                        _RoleId,
                        _RoleName, _RoleLevel);

                // Started only after the order exists, so onPurchaseSuccess always has a platform
                // order number to record and report.
                _Billing.BuyInApp(_ItemCode);
            }

            @Override
            public void onError(int code, String msg) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台下單失敗," + msg);
                // No purchase is started when the platform refuses the order.
                _dialog.tip(msg);
            }
        });
    }


    /**
     * Creates a token-pay platform order and, on success, launches the token app from a dedicated
     * looper thread; the result comes back through onActivityResult.
     */
    public void TokenAppPay() {
        //gm平台下单
        Log.i("令牌App支付", "=== SDK Log ===:  GM平台开始下单 ——令牌支付模式");

        _platformAPI.GMPay_CreateOrder(EnumDT.ENPayTypeId.TokenPay, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) {
                _OrderSN = data.toString();
                Log.i("令牌App支付", "=== SDK Log ===:  GM平台下单成功 ——令牌支付模式");

                // The token app is started on a new thread that prepares its own Looper. The
                // Handler is created after Looper.prepare(), so it binds to that thread's looper,
                // and Start runs there rather than on the callback thread. Looper.loop() keeps the
                // thread alive until the token app has been started; while the app downloads, its
                // progress dialog runs on this looper, so the thread stays.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        // The bundle is empty; the message only serves to run handleMessage on the
                        // new looper.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                _TokenApp.Start(_ItemCode, _OrderSN);
                                // The looper quits only when the app is installed after Start;
                                // otherwise the thread keeps looping.
                                if (_TokenApp.InstallCheck()) Looper.myLooper().quit();
                            }
                        };
                        msg.setData(b);
                        handler.sendMessage(msg);
                        Looper.loop();
                    }
                }).start();
            }

            @Override
            public void onError(int code, String msg) {
                // No loading is opened on this path, so closing it here has no visible loading to
                // dismiss; the error shows as a toast.
                _dialog.loadingClose();
                _dialog.toast(msg);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // This view handles the token app's result. Any other result code, or any other
            // request, is ignored without a callback.
            case Comm_TokenApp.TokenApp_RequestCode:

                Log.i("Control", "=== SDK Log ===:  接受SDK Pay回调，resultCode=" + resultCode);
                if (resultCode == Activity.RESULT_OK) { //成功
                    // Extras are read without a null check; missing keys fall back to "".
                    Bundle bundle = data.getExtras();
                    String OrderSN = bundle.getString("OrderSN", "");
                    String ChannelOrderSN = bundle.getString("ChannelOrderSN", "");
                    String OriginalJson = bundle.getString("OriginalJson", "");
                    // The OrderSN extra is only logged; the report below uses the stored _OrderSN
                    // from the create-order call.
                    Log.i("令牌App支付", "GMLog:  收到回调:" + OrderSN + "|" + ChannelOrderSN);

                    _dialog.loading(Res.getString(mContext, "GMPayCallback"));
                    _platformAPI.GMPay_Callback(
                            EnumDT.ENPayTypeId.TokenPay, //TokenApp支付
                            _OrderSN, //平台订单号
                            ChannelOrderSN, // 渠道订单号
                            _GameOrderSN,
                            OriginalJson,
                            _ServerId,
                            _RoleId,
                            _RoleName,
                            String.valueOf(_RoleLevel),
                            new GMInterface.onResult() {
                                @Override
                                public void onSuccess(int code, Object data) {
                                    Log.i("令牌App支付", "GMLog:  支付完成，提交回调数据到平台");
                                    _dialog.loadingClose();
                                    // The platform's returned value replaces the stored order
                                    // number; the payment-result lookup and the caller's onSuccess
                                    // both use this new value.
                                    _OrderSN = data.toString();
                                    _platformAPI.GMPaymentResult(_OrderSN, new GMInterface.onResult() {
                                        @Override
                                        public void onSuccess(int code, Object data) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(data.toString());
                                                String Price = jsonObject.getString("Price");
                                                String Currency = jsonObject.getString("Currency");
                                                String ItemCode = jsonObject.getString("ItemCode");

                                                AnalyUtil.init(mContext).Purchase(_OrderSN, Price, Currency, ItemCode);

                                            } catch (Exception err) {
                                                Log.e("PurchaseView", String.format("GMLog:  GP內購 平台结单失敗%s", err.getMessage()));
                                            }
                                        }

                                        @Override
                                        public void onError(int code, String msg) {

                                        }
                                    });
                                    // Set before closeAll(), as in the balance path, so that the
                                    // caller does not also get "payment cancelled".
                                    PaymentResult = true;
                                    _cb.onSuccess(_OrderSN);
                                    closeAll();

                                }

                                @Override
                                public void onError(int code, String msg) {
                                    _dialog.loadingClose();
                                    _dialog.toast(msg);
                                    // After a failed report the view stays open, so a later close
                                    // adds a "payment cancelled" error.
                                    _cb.onError(msg);
                                }
                            }
                    );

                }
                break;
        }
    }

    @Override
    protected void close() {
        // Any close without a recorded success is reported to the caller as a cancellation before
        // the base class closes the view.
        if (!PaymentResult) _cb.onError("payment cancelled");
        super.close();
    }

    @Override
    protected void closeAll() {
        // Same rule for closeAll(), which every success path calls after setting PaymentResult.
        if (!PaymentResult) _cb.onError("payment cancelled");
        super.closeAll();
    }
}
