/*
 * Static bridge between the game engine and the Android host activity. The constructor stores the
 * activity as a shared context and starts the native wrapper on the GL thread. Static methods
 * called by the game then use that context to schedule daily reminder alarms, show toasts, open
 * links, copy text, replace private library files, sample memory and keep account text in a file.
 * Many of these methods return early until an instance has been constructed, and UI work is posted
 * to the activity's UI thread. InitOnApplication fills the permission map that GetPermissionTip
 * reads, and UpdateAlarmTime sets the reminder slots that the next onPause schedules.
 */
package com.tornetia.res;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obrovel.project.permissiondialog.dialog.PermissionDialog;
import com.tencent.av.wrapper.OpensdkGameWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.FileUtils;

public class CommonFunction {
    /**
     * Static, so each construction replaces the wrapper that earlier instances created.
     */
    static OpensdkGameWrapper gameWrapper;
    /**
     * When false, CopyFileToPrivateLib and RemovePrivateLib do nothing. When true, ForceClose
     * ignores a message shorter than two characters.
     */
    private static Boolean mIsCanSoUp=true;
    //记录Activity类
    private static Context mContext=null;
    /**
     * Baseline snapshot taken by UpdateMemoryState; it stays null until then, and
     * GetPerformanceLevel treats null as level 1.
     */
    private static MemoryState mGameStartMemoryState =null;

    /**
     * Reminder slot 1: delay in seconds plus its message. A value of 0 or less leaves the slot
     * unused when alarms are scheduled.
     */
    private static int m_scAlarmTime1=0;
    private  static String m_scAlarmMsg1="";
    /**
     * Reminder slot 2, written by UpdateAlarmTime for any id other than 1.
     */
    private static int m_scAlarmTime2=0;
    private  static String m_scAlarmMsg2="";

    /**
     * Icon resource passed to the alarm receiver in every reminder bundle.
     */
    private static int m_icon_ID=0;

    static {
        // Runs once when the class is first initialised, so the native library is loaded before
        // any wrapper is constructed.
        OpensdkGameWrapper.loadSdkLibrary();
    }

    public static void SetCanSoUp(Boolean can){
        mIsCanSoUp=can;
    }
    /**
     * Needs no context, so it can run from the Application before any activity exists; it stores
     * the reminder icon and rebuilds the permission map.
     */
    public  static void InitOnApplication(Application app,int resID) {
        m_icon_ID=resID;
        initPermissionMap();
    }
    public CommonFunction(Context context )
    {
        // The context is cast to Activity here and to CommonInterface in ForceClose, so it must be
        // an activity that implements both.
        mContext=context;
        gameWrapper = new OpensdkGameWrapper((Activity)mContext);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The SDK is initialised on the GL thread rather than the UI thread that runs the
                // constructor.
                gameWrapper.initOpensdk();
            }
        });
    }
    public void onStart()
    {
        if(mContext==null)
            return;
    }
    public void onRestart()
    {
        if(mContext==null)
            return;
    }
    public void onResume()
    {
        if(mContext==null)
            return;
        // Pending reminders are cancelled whenever the game returns to the foreground, so they
        // only fire while it is away.
        ClearLocalNotification();
    }
    public void onPause()
    {
        if(mContext==null)
            return;
        // Cancelling first removes an alarm under a request code that this pass may not reuse. For
        // example, if both slots were set last time (codes 0 and 1) and only one is set now, code
        // 1 would otherwise keep firing.
        ClearLocalNotification();
        ShowLocalNotification();
    }
    public void onStop()
    {
        if(mContext==null)
            return;
    }
    public void onDestroy()
    {
        if(mContext==null)
            return;
    }
    /**
     * Schedules a repeating broadcast to AlarmBroadCastReceiver carrying the message, the icon and
     * the host activity's class name. The request code id keeps two alarms apart, and
     * FLAG_UPDATE_CURRENT replaces the extras of an existing alarm with the same code. Example:
     * delay_time 3600 fires one hour from now and then once a day.
     */
    private static void showNotification(int delay_time,String info,int id)
    {
        if(mContext==null)
            return;
        if(delay_time>0)
        {
            Log.i("cocos2d-x", info);
            Intent _alarmIntent = new Intent(mContext,
                    AlarmBroadCastReceiver.class);
            Bundle _bd = new Bundle();
            _bd.putString("info", info);
            _bd.putInt("iconID", m_icon_ID);
            _bd.putInt("id", 1);
            _bd.putString("className", mContext.getClass().getName());
            _alarmIntent.putExtras(_bd);
            AlarmManager _alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent _operation = PendingIntent.getBroadcast(mContext, id,
                    _alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC does not wake the device. delay_time*1000 is computed in int, so delays must
            // stay below 2147483 seconds for the trigger time to be in the future.
            _alarmManager.setRepeating(AlarmManager.RTC,
                    (delay_time*1000 + System.currentTimeMillis()),
                    AlarmManager.INTERVAL_DAY, _operation);
        }
    }
    /**
     * Request codes are given out in order, so slot 1 and slot 2 use codes 0 and 1, and slot 2
     * alone uses code 0. The counter also shows whether anything was scheduled. Only codes 0 and 1
     * are ever used, and these are exactly the ones ClearLocalNotification cancels.
     */
    public static void ShowLocalNotification()
    {
        if(mContext==null)
            return;
        int id=0;
        if(m_scAlarmTime1>0)
        {
            int delay_time=m_scAlarmTime1;
            showNotification(delay_time,m_scAlarmMsg1,id);
            id++;
        }

        if(m_scAlarmTime2>0)
        {
            int delay_time=m_scAlarmTime2;
            showNotification(delay_time,m_scAlarmMsg2,id);
            id++;
        }
        if(id==0)//如果未设置闹钟时间，默认12个小时
        {
            // Default delay when neither slot is set: 12*60*60 = 43200 seconds, using code 0.
            int delay_time=12*60*60;
            showNotification(delay_time,"糟糕！【原罪】綁架了你的小姐姐，她們急需你的支援!",id);
        }

    }

    /**
     * Maps Android permission strings to dialog categories; several permissions share one
     * category, such as read and write storage.
     */
    static Map<String, Integer> s_PermissionMap = new HashMap<>();
    public static void initPermissionMap(){

        s_PermissionMap.clear();
        //存储
        s_PermissionMap.put(Manifest.permission.READ_EXTERNAL_STORAGE,PermissionDialog.EPermissionStorage);
        s_PermissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,PermissionDialog.EPermissionStorage);

        //麦克风
        s_PermissionMap.put(Manifest.permission.RECORD_AUDIO,PermissionDialog.EPermissionRecord);
        //电话
        s_PermissionMap.put(Manifest.permission.READ_PHONE_STATE,PermissionDialog.EPermissionPhone);
        //相机
        s_PermissionMap.put(Manifest.permission.CAMERA,PermissionDialog.EPermissionCamera);
        //日历
        s_PermissionMap.put(Manifest.permission.READ_CALENDAR,PermissionDialog.EPermissionCalendar);
        s_PermissionMap.put(Manifest.permission.WRITE_CALENDAR,PermissionDialog.EPermissionCalendar);
        //通讯录
        s_PermissionMap.put(Manifest.permission.READ_CONTACTS,PermissionDialog.EPermissionAddress);
        s_PermissionMap.put(Manifest.permission.WRITE_CONTACTS,PermissionDialog.EPermissionAddress);
        //位置
        s_PermissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION,PermissionDialog.EPermissionLocation);
        s_PermissionMap.put(Manifest.permission.ACCESS_COARSE_LOCATION,PermissionDialog.EPermissionLocation);

        //传感器
        s_PermissionMap.put(Manifest.permission.BODY_SENSORS,PermissionDialog.EPermissionSensor);
        //短信
        s_PermissionMap.put(Manifest.permission.SEND_SMS,PermissionDialog.EPermissionSMS);
        s_PermissionMap.put(Manifest.permission.RECEIVE_SMS,PermissionDialog.EPermissionSMS);
        s_PermissionMap.put(Manifest.permission.READ_SMS,PermissionDialog.EPermissionSMS);
    }

    /**
     * Returns the distinct categories of the given permissions in first-seen order and skips
     * permissions not in the map. Example: WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA
     * gives storage then camera. If nothing matches, including an empty array or a map not yet
     * filled by initPermissionMap, it returns storage alone.
     */
    public static int[] GetPermissionTip(String[] permissions)
    {
        List<Integer> permissionList = new ArrayList<>();

        for(int i=0;i<permissions.length;i++)
        {
            if(s_PermissionMap.containsKey(permissions[i]))
            {
                // The containsKey check above ensures get returns a mapped value before it is
                // unboxed to int.
                int permission = s_PermissionMap.get(permissions[i]);
                if(!permissionList.contains(permission))
                {
                    permissionList.add(permission);
                }
            }
        }
        if(permissionList.size()==0)
        {
            permissionList.add(PermissionDialog.EPermissionStorage);
        }

        int[] result = new int[permissionList.size()];
        for(int i=0;i<permissionList.size();i++)
        {
            result[i]=permissionList.get(i);
        }
        return result;
    }
    /**
     * Cancels request codes 0 and 1. PendingIntent matching compares the receiver component and
     * request code but not the extras, so a bare intent is enough to find each alarm.
     */
    public static void ClearLocalNotification()
    {
        if(mContext==null)
            return;

        AlarmManager _alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        for(int i=0;i<2;i++)
        {
            Intent _alarmIntent = new Intent(mContext,
                    AlarmBroadCastReceiver.class);
            PendingIntent _operation = PendingIntent.getBroadcast(mContext, i,
                    _alarmIntent, 0);
            _alarmManager.cancel(_operation);

        }

    }
    public static void ShowCustom(String appid,String custom,String effect,String effectType,String valueStr,String levelStr,String current_type,String current_color)
    {
        if(mContext==null)
            return;


    }
    public static void UMOnEvent(int targetPlatform,String category,int evt)
    {
    }
    public static void UMOnGameEvent(int targetPlatform,String category,int evt,int value)
    {
    }
    /**
     * A message shorter than two characters, such as an empty string, is replaced by the default
     * update notice, but only when mIsCanSoUp is false; otherwise the call does nothing. The host
     * activity performs the close on its UI thread.
     */
    public static void ForceClose(String fiStr)
    {
        if(mContext==null)
            return;
        if(fiStr.length()<2)
        {
            if(mIsCanSoUp)
                return;
            fiStr="更新完畢，女神們需要重新梳妝打扮。\n 請關閉遊戲，重新進入。";
        }
        // Copied to a final local because fiStr may be reassigned above, and the anonymous
        // Runnable can only capture a final value.
        final String fiMsg=fiStr;
        ((Activity)mContext).runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                ((CommonInterface)mContext).ForceClose(fiMsg);
            }
        });
    }								// 强制关闭程序
    /**
     * from_dir is the full path of the source file, and from_file is the target name inside the
     * app-private "libs" directory, which getDir creates if needed. The source is deleted after
     * copying. ForceClose runs even when the source did not exist.
     */
    public static void CopyFileToPrivateLib(String from_dir,String from_file)
    {
        if(mContext==null||!mIsCanSoUp)
            return;
        File dataDir=mContext.getDir("libs",Context.MODE_PRIVATE);
        File destFile=new File(dataDir,from_file);
        File sourceFile = new File(from_dir);
        if (sourceFile.exists()) {
            FileUtils.copyTo(destFile,sourceFile);
            try {
                sourceFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ForceClose("更新完畢，女神們需要重新梳妝打扮。\n 請關閉遊戲，重新進入。");



    }
    /**
     * Removes the named entry from the private "libs" directory and forces a close only when
     * something was actually there.
     */
    public static void RemovePrivateLib(String from_file)
    {
        if(mContext==null||!mIsCanSoUp)
            return;
        File dataDir=mContext.getDir("libs",Context.MODE_PRIVATE);
        File destFile=new File(dataDir,from_file);
        if (destFile.exists()) {
            FileUtils.removeDir(destFile);
            ForceClose("更新完畢，女神們需要重新梳妝打扮。\n 請關閉遊戲，重新進入。");
        }
    }
    /**
     * Logs the text, then shows it on the UI thread; fiLong selects LENGTH_LONG, otherwise
     * LENGTH_SHORT is used.
     */
    public static void ToastMessage(final String fiMsg,final boolean fiLong)
    {
        if(mContext==null)
            return;
        ((Activity)mContext).runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                Log.i("debugLog", fiMsg);
                if(fiLong)
                    Toast.makeText( mContext, fiMsg, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText( mContext, fiMsg, Toast.LENGTH_SHORT).show();
            }
        });
    } 								// 跳出公告
    /**
     * Starts an ACTION_VIEW intent for the parsed URI from the activity, and the system chooses
     * which app handles it.
     */
    public static void OpenWebURL(final String fiStrUrl)
    {
        if(mContext==null)
            return;
        ((Activity)mContext).runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                Uri uri = Uri.parse(fiStrUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(intent);
            }
        });

    }								// 开启网页连结
    public static void CopyStringToPasteBoard(final String fiStr)
    {
        if(mContext==null)
            return;
        ((Activity)mContext).runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is plain text with a null label.
                cm.setPrimaryClip(ClipData.newPlainText(null, fiStr));
            }
        });

    }
    /**
     * The order details go into public statics because the routine posted to the UI thread takes
     * no parameters. money is turned into its decimal string, so 600 becomes "600".
     */
    public static void AiBeiPaySDK(int money, String out_trade_no, String ext_info, String product_id, String product_name, String extra, String role_id)
    {
        if(mContext==null)
            return;
        s_strMoney = money+"";
        s_strOrder = out_trade_no;
        s_strProductName = product_name;
        s_strProductId = product_id;
        s_extInfo = ext_info;
        s_strRoleId = role_id;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _AiBeiPayMWRequestOrder();
            }
        });

    }
    public static void OpenLebianDownload()
    {
        if(mContext==null)
            return;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {


            }
        });

    }							// 開啟樂變頁面下载
    // 返回 0 表示无网络，1 表示 WiFi，2 表示移动网络
    public static int CheckNetWorkConnected(Context context)
    {
        // Uses the context it is given rather than mContext, so it works before any instance
        // exists. The result is 2 for any connected network that is not Wi-Fi. A network that is
        // connected but not available gives 0.
        if(context!=null)
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = cm.getActiveNetworkInfo();
            if(activeInfo!=null && activeInfo.isConnected())
            {
                Log.i("cocos2d-x", "The net was connected");
                if(activeInfo.isAvailable())
                {
                    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if(wifiInfo!=null && wifiInfo.isConnected())
                    {
                        Log.i("cocos2d-x", "The net was connectedForWiFi");
                        return 1;
                    }
                    Log.i("cocos2d-x", "The net was connectedFor3G");
                    return 2;
                }
            }
        }
        Log.i("cocos2d-x", "The net was bad!");
        return 0;
    }
    public static String getAppVersionName()
    {
        // Without a context, or when the package reports a null or empty version, the result is an
        // empty string. When the lookup throws, the exception is logged and the initial empty
        // string is returned.
        if(mContext==null)
            return "";
        String versionName="";
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (versionName == null || versionName.length() <= 0)
            {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }


    /**
     * Converts the byte counts to whole MiB by integer division by 1048576 (1024*1024); for
     * example, 734003200 available bytes becomes 700. Returns null without a context or when the
     * query throws.
     */
    public static MemoryState GetMemoryState()
    {
        if(mContext==null)
            return null;
        long totalMem=0;
        long leftMem=0;
        try {
            ActivityManager am = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE));
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            leftMem=mi.availMem/1048576L;
            totalMem=mi.totalMem/1048576L;
            return new MemoryState(leftMem, totalMem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }												// 获取当前内存状态
    /**
     * Sets the baseline that GetPerformanceLevel and ToastMemoryState compare against. Calling it
     * again overwrites it, and a failed read stores null.
     */
    public static  void UpdateMemoryState()
    {
        mGameStartMemoryState =GetMemoryState();
    }

    /**
     * Returns 0 when the baseline total is at least 2048 MiB or the baseline free memory is at
     * least 700 MiB, and 1 otherwise. Examples: 3072 total gives 0; 1536 total with 500 free gives
     * 1.
     */
    public static int GetPerformanceLevel()
    {
        if(mGameStartMemoryState==null)
            return 1;
        if(mGameStartMemoryState.getTotalMemory()>=2048||mGameStartMemoryState.getLeftMemory()>=700)
            return 0;
        return 1;
    }
    /**
     * id 1 writes slot 1, and any other id, such as 0 or 3, writes slot 2. iTime is in seconds,
     * and 0 turns the slot off at the next onPause.
     */
    public static void  UpdateAlarmTime(int id ,int iTime,String strShowLocalNotice)
    {
        if(id==1) {
            m_scAlarmTime1 = iTime;
            m_scAlarmMsg1 = strShowLocalNotice;
        }
        else
        {
            m_scAlarmTime2=iTime;
            m_scAlarmMsg2=strShowLocalNotice;
        }

    }

    /**
     * Usage percentage is (total - free) * 100 / total; for example, 4000 MiB total with 1000 free
     * gives 75%. Cost is baseline free minus current free, as a share of baseline free; for
     * example, 1200 then 900 gives 300 MiB and 25%.
     */
    public static void ToastMemoryState()
    {
        if(mContext==null)
            return;
        ((Activity)mContext).runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                String info="";
                MemoryState memoryState=GetMemoryState();

                if(memoryState!=null) {
                    int percent=(int)((memoryState.getTotalMemory()-memoryState.getLeftMemory())*100.0/memoryState.getTotalMemory());

                    info="totalMem:"+memoryState.getTotalMemory()+"M";
                    info=info+"\navailMem:"+memoryState.getLeftMemory()+"M";
                    info=info+"\nusePer:"+percent+"%";
                    info=info+"\n=========================";
                }
                if(mGameStartMemoryState!=null) {
                    long costMem=(mGameStartMemoryState.getLeftMemory()-memoryState.getLeftMemory());
                    int costPer =(int)(costMem*100.0/mGameStartMemoryState.getLeftMemory());
                    info=info+"GameStartMem:"+mGameStartMemoryState.getLeftMemory()+"M";
                    info=info+"\ncostMem:"+costMem+"M";
                    info=info+"\ncostPer:"+costPer+"%\n";
                }
                ToastMessage(info,true);
                Log.i("MemoryState",info);
            }
        });
    }
    /**
     * Returns the first line of the account file in the app's files directory. The result is an
     * empty string if the file is missing or unreadable, and null if the file is empty. mContext
     * must already be set.
     */
    public static String GetAccountUsername( )
    {
        File srcFile = new File(mContext.getFilesDir(), "/girl_password.txt");
        if (srcFile.exists()) {
            String filePath = mContext.getFilesDir().getPath() + "/girl_password.txt";
            FileReader fr = null;
            try {
                fr = new FileReader(filePath);
                BufferedReader br = new BufferedReader(fr);
                String str = br.readLine();
                br.close();
                return str;
            } catch (IOException e) {
                Log.e("ZHISHU", "exception: " + e.getMessage());
                Log.e("ZHISHU", "exception: " + e.toString());
            }
        }
        return "";
    }   		// 取得用户账号
    /**
     * Reads past the first line and returns the second, which SetAccountPassword appends. The
     * result is null if there is no second line.
     */
    public static String GetAccountPassword( )
    {
        File srcFile = new File(mContext.getFilesDir(), "/girl_password.txt");
        if (srcFile.exists()) {
            String filePath = mContext.getFilesDir().getPath() + "/girl_password.txt";
            FileReader fr = null;
            try {
                fr = new FileReader(filePath);
                BufferedReader br = new BufferedReader(fr);
                br.readLine();
                String str = br.readLine();
                br.close();
                return str;
            } catch (IOException e) {
                Log.e("ZHISHU", "exception: " + e.getMessage());
                Log.e("ZHISHU", "exception: " + e.toString());
            }
        }
        return "";
    }              // 取得用户密码
    /**
     * Truncates the file and writes the name followed by a newline, so it must be called before
     * SetAccountPassword for the two lines to line up.
     */
    public static void SetAccountUsername(String accountname)
    {
        try
        {
            File file = new File(mContext.getFilesDir(), "/girl_password.txt");
            if (file.exists())
            {
                file.delete();
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file);
            fw.write(accountname+"\n");
            fw.close();
        }
        catch (IOException e)
        {
            Log.e("ZHISHU", "exception: " + e.getMessage());
            Log.e("ZHISHU", "exception: " + e.toString() );
        }

    }
    /**
     * Appends the password with no trailing newline after the name line. A second call joins the
     * new text onto the same second line.
     */
    public static void SetAccountPassword(String password)
    {
        try
        {
            File file = new File(mContext.getFilesDir(), "/girl_password.txt");
            FileWriter fw = new FileWriter(file,true);
            fw.write(password);
            fw.close();
        }
        catch (IOException e)
        {
            Log.e("ZHISHU", "exception: " + e.getMessage());
            Log.e("ZHISHU", "exception: " + e.toString() );
        }
    }
    public static String m_params="";
    /**
     * Order fields filled by the payment entry method just before it posts its request to the UI
     * thread.
     */
    public static String s_strMoney="",s_strOrder="",s_strProductName="",s_strProductId="",s_extInfo="",s_strRoleId="";
    public static void _AiBeiPayMWRequestOrder()
    {

    }

    private static String strAppId = "YOUR_APP_ID";
    private static String strPlatp_Key = "YOUR_PLATFORM_PUBLIC_KEY";
    public  static void _AiBeiPayMW()
    {


    }

    public static void vibrate(int duration)
    {
    }
    public static void cancelVibrate()
    {
    }
}
