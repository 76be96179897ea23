/*
 * Checks free system memory and, when it is low, asks the user whether to stop background
 * processes before continuing, reporting each stage to a CleanMemoryListener. CheckClean must run
 * first, because it stores the context and listener that the later steps use. A low reading
 * reports result 1 and shows a dialog: confirm runs StartClean, and cancel ends directly.
 * Otherwise the result is 0 and no end callback follows. The progress-dialog helpers need the
 * context to be an Activity and keep at most one dialog at a time.
 */
package com.tornetia.res;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.obrovel.project.permissiondialog.dialog.PermissionDialog;

import java.util.List;

public class CleanMemory {

    private ProgressDialog progressDialog = null;
    private CleanMemoryListener cleanListener = null;
    private static final String TAG = "CleanMemory";
    /**
     * Set by each CheckClean call; each instance keeps its own.
     */
    private Context mContext=null;
    public void CheckClean(Context context, CleanMemoryListener listener){
        mContext = context;
        this.cleanListener = listener;
        // The context and listener are stored before this check, so null arguments still overwrite
        // the saved ones.
        if (context == null || listener == null)
            return;
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Both readings are converted from bytes to whole megabytes, rounding down.
        long availMem = memoryInfo.availMem / (1024 * 1024);
        long totalMem = memoryInfo.totalMem / (1024 * 1024);
        Log.d(TAG, "clean before:" + availMem + "/" + totalMem);
        // 判斷可用記憶體 1024MB, 可用記憶體小於 50%
        if (availMem < 1024 && ((double)availMem * 100 / totalMem) < 50) {
            // Reached only when both limits hold: 900 MB free of 4096 MB (about 22%) shows the
            // prompt, while 900 MB free of 1500 MB (60%), or 2000 MB free of any total, does not.
            cleanListener.onCheckCleanResult(1);
            PermissionDialog.CreateAlert(mContext, "當前運行記憶體過低! \n "
                            + "可能造成遊戲不穩定。\n"
                            + "是否清理記憶體?", "提示", true)
                    .setCallbackListener(new PermissionDialog.OnCallbackListener() {
                        @Override
                        public void onCertainButtonClick() {
                            StartClean();
                        }

                        @Override
                        public void onCancelButtonClick() {
                            cleanListener.onEndClean();
                        }
                    }).SetOkText("清理記憶體").SetCancelText("直接進入").show();
        } else {
            listener.onCheckCleanResult(0);
        }
    }

    private void StartClean(){
        try {
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses may return null, in which case nothing is killed and only the
            // after-reading is logged.
            List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
            int killcount = 0;
            if (appList != null) {
                for (int i = 0; i < appList.size(); i++) {
                    ActivityManager.RunningAppProcessInfo app = appList.get(i);
                    Log.d(TAG, "process name : " + app.processName);
                    Log.d(TAG, "importance : " + app.importance);
                    // Larger importance values mean less important processes, so this picks
                    // everything ranked below visible, such as perceptible, service and cached
                    // processes.
                    if (app.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        String[] pkgList = app.pkgList;
                        for (int j = 0; j < pkgList.length; j++) {
                            Log.d(TAG, "It will be killed, package name : " + pkgList[j]);
                            activityManager.killBackgroundProcesses(pkgList[j]);
                            // killcount counts kill requests per package, so a process hosting two
                            // packages adds 2.
                            killcount++;
                        }
                    }
                }
            }
            Log.d(TAG, "kill process count : " + killcount);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long availMem = memoryInfo.availMem / (1024 * 1024);
            long totalMem = memoryInfo.totalMem / (1024 * 1024);
            Log.d(TAG, "clean after:" + availMem + "/" + totalMem);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        if(this.cleanListener != null) {
            this.cleanListener.onEndClean();
        }
    }

    /**
     * Runs on the UI thread and returns early if a dialog is already showing, so onStartClean
     * fires once per shown dialog. Dismissing the dialog, including through hideProgressDialog,
     * reports onEndClean.
     */
    private void showProgressDialog(final String message) {
        if(mContext==null)
            return;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog!=null)
                    return;
                if(cleanListener!=null)
                    cleanListener.onStartClean();
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(message);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(cleanListener!=null)
                            cleanListener.onEndClean();
                    }
                });
                progressDialog.show();
            }
        });
    }

    /**
     * Clears the field after dismissing, so a later showProgressDialog can create a new dialog;
     * unlike showProgressDialog, this has no null check on mContext.
     */
    private void hideProgressDialog() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog==null)
                    return;
                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

}
