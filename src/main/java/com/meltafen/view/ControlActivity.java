/*
 * An activity that wires one button to each SDKApp feature (login, payment, share, store review),
 * plus buttons for a pair of tips, the floating menu button and a browser view. At start it writes
 * the package name, key hash, stored user values, version and config into a text box. onCreate
 * sets the layout, runs init() to collect and print that data, and then attaches the button
 * listeners. Activity results and permission results are forwarded to SDKApp.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.SDKApp;
import com.meltafen.comm;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.utils.module.dialog.GMDialog;

public class ControlActivity extends Activity {
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The layout and every view id below are passed to Res as string names, so renaming a
        // resource means changing these strings to match.
        setContentView(Res.layout(this, "activity_control"));
        init();
        BtnEventInit();
    }

    private void BtnEventInit() {
        Button GMLogin = findViewById(Res.Id(mContext, "GMLogin"));
        GMLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success, shows the user id in a toast, then reports the same fixed seven role
                // values twice: once through InGame and once through UpdateRoleData.
                SDKApp.Login(mContext, new GMInterface.LoginCallback() {
                    @Override
                    public void onSuccess(String userId, String userSign, EnumDT.ENUserType userType) {
                        GMDialog.init(mContext).toast(userId + "登錄成功");

                        Log.e("GMLog", "=== SDK Logs === 登录回调");
                        SDKApp.InGame("1", "40001", "胯下有奇迹", "51", "8", "5000", "0");
                        SDKApp.UpdateRoleData("1", "40001", "胯下有奇迹", "51", "8", "5000", "0");

                    }
                });
            }
        });

        Button GMPay = findViewById(Res.Id(mContext, "GMPay"));
        GMPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All order fields are fixed values; CPOrder is empty, and ExtendInfo is a
                // query-style string passed through unchanged.
                String CPOrder = "";
                String ProductCode = "com.jwjzglw.tw.099";
                String ServerId = "1003";
                String RoleId = "17311003";
                String RoleName = "豊田宗太郎";
                String RoleLevel = "50";
                String ExtendInfo = "orderid=xxxxx&key1=xxxxx";
                // The three arguments after the callback repeat the last three values that login
                // sends to InGame.
                SDKApp.Payment(mContext, CPOrder, ProductCode, ServerId, RoleId, RoleName, RoleLevel, ExtendInfo, new GMInterface.PayCallback() {

                    @Override
                    public void onSuccess(String GMOrder) {
                        GMDialog.init(mContext).toast("支付成功，接收到的订单号：" + GMOrder);
                    }

                    @Override
                    public void onError(String msg) {
                        GMDialog.init(mContext).toast(msg);
                    }

                }, "8", "5000", "0");
            }
        });
        Button GMShare = findViewById(Res.Id(mContext, "GMShare"));
        GMShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKApp.taskInShareView(mContext, new GMInterface.OnShareListener() {
                    @Override
                    public void run(boolean success) {
                        // Only success is logged; a failed share produces no output.
                        if(success) {
                            Log.i("GMLog", "分享成功");
                        }
                    }
                });
            }
        });

        Button btnDialog = findViewById(Res.Id(mContext, "btnDialog"));
        btnDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tip keeps one static dialog, so when the second show runs it dismisses the first
                // if that one is still visible, leaving only the second message on screen.
                GMDialog.init(mContext).tip("測試1");
                GMDialog.init(mContext).tip("測試2");
            }
        });

        Button btnFloat = findViewById(Res.Id(mContext, "btnFloat"));
        btnFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatMenuButton.init(mContext).show();
            }
        });
        Button btnOpenStoreReview = findViewById(Res.Id(mContext, "btnOpenStoreReview"));
        btnOpenStoreReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both callbacks are empty, so the outcome of the review request is ignored here.
                SDKApp.openStoreReview(mContext, new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int resultCode, Object protocolData) {

                    }

                    @Override
                    public void onError(int errorCode, String resultDescr) {

                    }
                });
            }
        });
        Button btnSDKBrowser = findViewById(Res.Id(mContext, "btnSDKBrowser"));
        btnSDKBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser view is constructed inside a comm.postMainThread callback, and the
                // new object is not kept.
                comm.postMainThread(new GMInterface.MainThreadCallback() {
                    @Override
                    public void run() {
                        new TestBrowserView(mContext);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // SDKApp receives activity results before the superclass does, while permission results
        // below reach it after the superclass.
        SDKApp.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKApp.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void init() {
        try {
            // Lines are joined with \r\n. An exception from any step below ends the method without
            // logging anything, and nothing collected up to that point is shown.
            String SDKLog = String.format("PackName=%s\r\nfbs=%s\r\n",
                    mContext.getPackageName(),
                    comm.getKeyHash(mContext)
            );

            // A Users instance is created and not stored before UserKey is read from
            // AppData.init().
            new Users(mContext);
            SDKLog += "UserKey=" + AppData.init().get("UserKey") + "\r\n";
            AppData appData = new AppData(mContext);
            SDKLog += "giftcode=" + appData.get("giftcode") + "\r\n";
            SDKLog += "promoCode=" + appData.get("promoCode") + "\r\n";

            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            SDKLog += "versionName=" + pi.versionName + "\r\n";
            SDKLog += "versionCode=" + pi.versionCode + "\r\n";

            AppConfig _AppConfig = new AppConfig(mContext);

            SDKLog += _AppConfig.printConfig();

            // AddLog places this title in front of the whole box text.
            AddLog("初始化", SDKLog);
        } catch (Exception e) {
        }
    }

    /**
     * Puts the title in front and appends msg to the current box text. With the box holding "A",
     * AddLog("T","M") gives "T\nA\nM", so a later call places its title above the earlier ones.
     */
    private void AddLog(final String title, final String msg) {
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                // The EditText is looked up again on every call; no reference is kept.
                EditText content = findViewById(Res.Id(mContext, "Content"));
                String log = content.getText().toString();
                String newLog = log + "\n" + msg;
                content.setText(title + "\n" + newLog);
            }
        });
    }
}
