/*
 * Launches a payment through a separate token app. If that app's package is installed, Start opens
 * the configured activity with the order and item codes and waits for a result. If not, it
 * downloads the app's package file behind a progress dialog and opens the system installer. It
 * then checks once a second for the install and calls Start again once the app appears. The
 * package, activity and download address are static fields read from AppConfig, so all instances
 * share them. The item and order codes are kept on the instance so the polling can repeat the same
 * request.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.meltafen.AppConfig;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.module.dialog.GMDialog;

import java.io.File;

public class Comm_TokenApp {
    /**
     * Shared by every instance and filled from config by the first constructor that finds it
     * empty.
     */
    private static String TokenAppPackage;
    private static String TokenAppView;
    private static String TokenAppDownloadUrl;
    private String ItemCode = "";
    private String OrderSN = "";
    /**
     * The calling Activity's onActivityResult must check for this code to receive the token app's
     * answer.
     */
    public static final int TokenApp_RequestCode = 1234; //发起交易时传递的请求值

    private AppConfig _config;

    private Context mContext;

    private GMDialog _dialog;

    private int CheckCount = 0;//检查APP是否安装次数记录
    private int CheckRunTime = 1000; //设置检查时间间隔（每秒检查一次APP是否安装成功）

    /**
     * 构造方法
     *
     * @param context
     */
    public Comm_TokenApp(Context context) {
        // Start casts this context to Activity, so it must be one. The check_handler field is
        // built with the object by the no-argument Handler constructor, which needs a Looper on
        // the current thread, such as the main thread.
        mContext = context;
        _config = new AppConfig(mContext);
        _dialog = new GMDialog(mContext);

        // Each value is read only while it is null or empty, so later instances reuse it without
        // reading the config again.
        if (TokenAppPackage == null || TokenAppPackage.length() == 0 || TokenAppPackage.equals(""))
            TokenAppPackage = _config.get("TokenAppPackage");
        if (TokenAppView == null || TokenAppView.length() == 0 || TokenAppView.equals(""))
            TokenAppView = _config.get("TokenAppView");
        if (TokenAppDownloadUrl == null || TokenAppDownloadUrl.length() == 0 || TokenAppDownloadUrl.equals(""))
            TokenAppDownloadUrl = _config.get("TokenAppDownloadUrl");
    }

    /**
     * @function 检测是否已经安装了令牌支付App
     * @return
     */
    public boolean InstallCheck() {
        // Uses the same package name as Start, so it tells whether Start will launch the app or
        // fall back to downloading it.
        return comm.checkApk(mContext, TokenAppPackage);
    }

    /**
     * 发起令牌支付
     *
     * @param itemcode
     * @param ordersn
     */
    public void Start(String itemcode, String ordersn) {
        ItemCode = itemcode;
        OrderSN = ordersn;

        Log.i("GMComm_TokenApp", "=== SDK Log ===:  令牌支付开始，检查是否安装令牌App");
        boolean istokenapp = comm.checkApk(mContext, TokenAppPackage);
        if (istokenapp) {
            //如果安装了令牌APP，则发起支付
            Log.i("GMComm_TokenApp", "=== SDK Log ===:  已经安装令牌App，发起支付");
            // The explicit component targets TokenAppView inside TokenAppPackage, and the extras
            // carry the keys OrderSN and ItemCode.
            ComponentName c = new ComponentName(TokenAppPackage, TokenAppView);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("OrderSN", ordersn);
            bundle.putString("ItemCode", itemcode);
            intent.putExtras(bundle);
            intent.setComponent(c);
            ((Activity) mContext).startActivityForResult(intent, TokenApp_RequestCode);
        } else {
            //如果没有安装令牌APP，则进行下载并提示安装
            Log.i("GMComm_TokenApp", "=== SDK Log ===:  没有安装令牌App，进行下载");
            _dialog.toast(Res.getString(mContext, "installtoken"));
            // Download_TokenApp does nothing when no download address is configured, and then this
            // toast is the only feedback.
            Download_TokenApp();
        }
    }

    /**
     * @function 开始下载令牌支付APP并提示安装
     */
    private void Download_TokenApp() {
        if (TokenAppDownloadUrl != null && TokenAppDownloadUrl.length() != 0 && !TokenAppDownloadUrl.equals("")) {
            Log.i("GMComm_TokenApp", "=== SDK Log ===:  开始下载令牌App");
            // The dialog cannot be cancelled and its 0 to 100 range matches the percentages
            // DownloadFile publishes; DownloadFile dismisses it when the task ends.
            final ProgressDialog pdialog = new ProgressDialog(mContext);
            pdialog.setTitle(Res.getString(mContext, "ExitTitle"));
            pdialog.setMessage("downloading...");
            pdialog.setIndeterminate(false);
            pdialog.setMax(100);
            pdialog.setCancelable(false);
            //设置ProgressDialog 进度条风格
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.show();

            DownloadFile downloadFile = new DownloadFile(pdialog, new DownloadFile.DownloadResult() {
                @Override
                public void onEnd(File file) {
                    Log.i("GMComm_TokenApp", "=== SDK Log ===:  下载完毕，即将打开文件");
                    // A null file means the download failed, so no installer is opened and no
                    // polling starts.
                    if (file != null) {
                        // The authority must match a FileProvider declared in the manifest whose
                        // paths cover the download location, or getUriForFile throws.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        //Android 7起不能把file://交給其他App，改用FileProvider的content://並授權讀取
                        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mContext.startActivity(intent);

                        //APP完成下载且提示安装后，启动代码开始自动侦察令牌App的安装
                        CheckCount = 0;
                        checkInstallApp();
                    }
                }
            });
            downloadFile.execute(TokenAppDownloadUrl);
        }
    }

    /**
     * @function 通过代码等待检查安装APP是否成功
     */
    private void checkInstallApp() {
        // The counter starts at 0 and goes up by one on each run, so the run that sees 61 is the
        // last. That makes 61 checks about a second apart before the toast shows and polling
        // stops.
        if (CheckCount > 60) {
            //如果检查次数超过60次，则不再检查
            _dialog.toast(Res.getString(mContext, "NetworkError"));
            return;
        }
        check_handler.postDelayed(check_runnable, CheckRunTime);// 打开定时器，1秒后执行check_runnable操作
    }

    /**
     * Bound to the Looper of the thread that builds this object, so check_runnable runs on that
     * thread.
     */
    private Handler check_handler = new Handler();
    private Runnable check_runnable = new Runnable() {
        @Override
        public void run() {
            CheckCount++;
            try {
                Log.i("GMComm_TokenApp", "=== SDK Log ===:  下载完成，监控是否安装令牌App，检查次数：" + CheckCount);
                // Once the app is installed, Start takes its launch branch with the saved codes,
                // and no further check is scheduled.
                boolean isInstall = comm.checkApk(mContext, TokenAppPackage);
                if (isInstall) {
                    Log.i("GMComm_TokenApp", "=== SDK Log ===:  令牌App已安装，检查次数：" + CheckCount + "，自动发起支付请求");
                    //如果APP已经安装，则启动支付
                    Start(ItemCode, OrderSN);
                } else {
                    //如果没有安装，则继续检查
                    checkInstallApp();
                }
            } catch (Exception ex) {
                // An exception ends the polling, because checkInstallApp is not called again on
                // this path.
                Log.i("GMComm_TokenApp", "=== SDK Log ===:  check_runnable Error=" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    };
}
