/*
 * Hosts a Cocos2d-x game activity and bridges it to a platform SDK and to native code. Public
 * static entry points store their arguments in static fields and post a message code to uiHandler,
 * whose switch runs login, payment, update prompt, role-data upload, toast or network check on the
 * main thread. Results and startup values go back to native through the private *GL helpers, which
 * wrap each native call for MyUtility.RunOnGLThread. uiHandler is only assigned in onCreate, so
 * the message-posting methods depend on onCreate having run first. Permission checks share one
 * static list, event name and settings text between CheckPermission and the EasyPermissions
 * callbacks.
 */
package org.selsarex.java;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.MyJniExport;
import com.meltafen.utils.DeviceIdUtils;
import com.MyUtility;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.SDKApp;
import com.tornetia.res.CommonFunction;
import com.tornetia.res.CommonInterface;
import com.obrovel.project.permissiondialog.dialog.PermissionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class RescueGirl extends Cocos2dxActivity implements CommonInterface, EasyPermissions.PermissionCallbacks,
		EasyPermissions.RationaleCallbacks
{
	/**
	 * Holds the last path passed to PicCut.
	 */
	private static String PicCutTempPath = "";

	private static boolean s_gameLogin = false;

	private static String s_strClipString = "";

	/**
	 * Built in onCreate on the main thread, so handleMessage runs there no matter which thread
	 * posted the message.
	 */
	private static Handler uiHandler;

	/**
	 * Codes dispatched by uiHandler's switch. Each sender writes its data to static fields before
	 * posting, so a second call that comes before the first is handled overwrites the first call's
	 * data.
	 */
	static final int SC_LOGIN_MSG = 1001;
	static final int SC_Pay_MSG = 1002;
	static final int SC_CheckUpdate_MSG = 1003;
	static final int SC_SubData_MSG = 1004;
	static final int SC_ShowToast_MSG = 1005;
	static final int SC_NewPicCut_MSG = 1006;
	static final int SC_CheckNet_MSG = 1007;

	private static long mLeftMemory = 0;

	private static String mPointPriceRequest = "";

	/**
	 * The path is stored statically and the message goes to the UI handler, which has no case for
	 * it. Nothing is sent before a context exists.
	 */
	public static void PicCut(String path)
	{
		if (getContext() == null)
			return;
		PicCutTempPath = path;

		Message msg = new Message();
		msg.what = SC_NewPicCut_MSG;
		uiHandler.sendMessage(msg);
	}

	public static void UploadInfo2(int iData, String strContent)
	{

	}

	/**
	 * Created when the activity is constructed, on the main thread; onDestroy posts the process
	 * kill through it.
	 */
	Handler mHandler = new Handler();

	/**
	 * Stays null until onCreate builds it, which is why every lifecycle callback checks it first.
	 */
	CommonFunction mCommFunc = null;

	private static native int GetActivityOpenTime(int msg);

	private native static void purgeCachedData();

	private boolean mRequestingPrice = false;
	private boolean mDelayRequestPriceIfError = true;


	/**
	 * Reused by the toast case so a new message replaces the one already showing.
	 */
	Toast mToast = null;



	/**
	 * On 5.0 and above the window draws the system bar backgrounds and the navigation bar is
	 * translucent; on 4.4 only the navigation bar is translucent; older versions are left
	 * unchanged.
	 */
	protected void setStatusBarTranslation()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{//5.0及以上
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{//4.4到5.0
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * From API 12 to 18 the navigation and status bars are hidden without the sticky flag, so the
	 * first touch brings them back. From API 19 immersive sticky mode with a stable layout lays
	 * content out behind the bars and hides them again on its own. API 11 and below get nothing.
	 */
	protected void hideSystemUI()
	{

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{ // lower api
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			getWindow().getDecorView().setSystemUiVisibility(flags);
			setStatusBarTranslation();
		}
	}

	/**
	 * Applies the hidden system UI as soon as the GL view exists.
	 */
	public Cocos2dxGLSurfaceView onCreateView()
	{
		Cocos2dxGLSurfaceView glSurfaceView = super.onCreateView();
		hideSystemUI();
		return glSurfaceView;
	}

	/**
	 * Reapplied whenever focus returns, because dialogs and app switches bring the system bars
	 * back.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			hideSystemUI();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Needs at least two entries: index 0 supplies the main version and index 1 the patch
		// version. Both are set before super.onCreate runs.
		if (ObbConstant.SGAPKS.length >= 2) {
			Log.d("cocos2d-x", "start set obb");
			Cocos2dxHelper.sObbMainVersion = ObbConstant.SGAPKS[0].mFileVersion;
			Cocos2dxHelper.sObbPatchVersion = ObbConstant.SGAPKS[1].mFileVersion;
		}
		super.onCreate(savedInstanceState);
		// Later code reads this activity through the MyJniExport statics.
		MyJniExport.s_context = getContext();
		MyJniExport.s_currentActivity = this;
		mUpdateManager = new UpdateManager(getContext());

		uiHandler = new Handler() {
			@Override public void handleMessage(Message msg)
			{
				switch (msg.what)
				{

					case SC_LOGIN_MSG:
						doLogin();
						break;
					case SC_Pay_MSG:
						doPay();
						break;
					case SC_CheckUpdate_MSG:
						// The prompt only shows when CheckUpdate was given an address longer than
						// one character. The address is not used in the dialog, which always opens
						// this package's own store page.
						if (mStrAddress.length() > 1)
						{

							PermissionDialog.CreateAlert(RescueGirl.this,
									"軟體出新版本了，需前往更新才能繼續遊戲！", "軟體版本更新", false)
									.setCallbackListener(new PermissionDialog.OnCallbackListener()
									{
										@Override public void onCancelButtonClick()
										{

										}

										@Override public void onCertainButtonClick()
										{
											try
											{
												{
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													// Tries the store app's market URI first, limited to
													// that app's package. If nothing resolves it, the
													// web page is the fallback. If that does not resolve
													// either, nothing opens.
													intent.setData(Uri.parse(
															"market://details?id=" + RescueGirl.this
																	.getPackageName()));
													intent.setPackage("com.android.vending");

													if (intent.resolveActivity(
															getPackageManager()) != null)
													{
														startActivity(intent);
													}
													else
													{
														Intent browserIntent;
														browserIntent = new Intent(
																Intent.ACTION_VIEW);
														browserIntent.setData(Uri.parse(
																"https://play.google.com/store/apps/details?id="
																		+ getPackageName()));
														if (browserIntent
																.resolveActivity(getPackageManager())
																!= null)
														{
															startActivity(browserIntent);
														}
													}
												}

											}
											catch (android.content.ActivityNotFoundException anfe)
											{
												Log.e(RescueGirl.class.getSimpleName(),
														"GoogleMarket Intent not found");
											}
										}

									}).SetOkText("前往更新").show();
						}
						break;

					case SC_SubData_MSG:
						SubmitExtendData();

						break;

					case SC_ShowToast_MSG:
						// A new toast is made the first time or while the activity is finishing.
						// Otherwise the existing toast gets the new text and is shown again.
						if (mToast == null || RescueGirl.super.isFinishing())
						{
							mToast = Toast.makeText(RescueGirl.this, mToastText,
									Toast.LENGTH_SHORT);
							mToast.show();
						}
						else
						{
							mToast.setText(mToastText);
							mToast.show();
						}

						break;

					case SC_CheckNet_MSG:
						// The connection type found here is handed straight to native code.
						int iConnectedType = CommonFunction.CheckNetWorkConnected(getContext());
						SetNetType(iConnectedType);

						Log.i("cocos2d-x", "iConnectedType = " + iConnectedType);
						break;
				}

			}

		};

		// Startup values reach the native side under fixed names: uuid, version, platformID and
		// subChannelID.
		SetValueByNameGL("uuid", DeviceIdUtils.getDeviceId(getContext()));
		mCommFunc = new CommonFunction(this);
		SetValueByNameGL("version", CommonFunction.getAppVersionName());
		String platformID = "0";
		// The result is null only when the manifest has no meta-data bundle. An absent key still
		// gives "0" from getInt's default. For example, a meta-data platform_id of 12 pushes "12".
		String curID = getAppMetaIntData(this, "platform_id");

		if (curID != null)
		{
			platformID = curID;
		}
		SetValueByNameGL("platformID", platformID);
		// The same variable is reset to "0" and reused for the sub-channel id.
		platformID = "0";
		curID = getAppMetaIntData(this, "sub_channel_id");
		if (curID != null)
		{
			platformID = curID;
		}
		SetValueByNameGL("subChannelID", platformID);
		CommonFunction.SetCanSoUp(false);
		CommonFunction.UpdateMemoryState();

		int iCurLevel = CommonFunction.GetPerformanceLevel();
		SetPerformanceLevelGL(iCurLevel);

		// Resets the permission list on every create, since CheckPermission may have replaced the
		// static list during an earlier instance.
		s_mPermissions = new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE
		};
		// The event name and settings text are reset for the same reason.
		mGameEvent = "";
		mPermissionSettingDesc = "遊戲缺失必要許可權：\n[讀寫手機存儲]用於存儲遊戲資料。\n [獲取手機資訊]用於判定手機性能及運行狀態。\n請到許可權管理中手動開啟！";
		// Called last, after the value pushes above have been queued.
		Init();
	}

	/**
	 * Reads an integer manifest meta-data entry and returns it as decimal text. Bundle.getInt
	 * returns 0 for an absent or non-int key, so a missing field yields "0". Null comes back only
	 * for a null activity, an empty name, no PackageManager, no meta-data bundle, or a
	 * NameNotFoundException.
	 */
	public static String getAppMetaIntData(Activity activity, String fieldName)
	{
		String metaIntData = null;
		if (activity == null || TextUtils.isEmpty(fieldName))
		{
			return null;
		}
		try
		{
			PackageManager pm = activity.getPackageManager();
			if (pm != null)
			{
				ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(),
						PackageManager.GET_META_DATA);
				if (appInfo != null && appInfo.metaData != null)
				{
					metaIntData = appInfo.metaData.getInt(fieldName) + "";
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return metaIntData;
	}

	/**
	 * Posts to uiHandler so the check and its native push run on the main thread. It does nothing
	 * before a context exists.
	 */
	public static void CheckNetwork()
	{
		if (getContext() == null)
			return;
		Message msg = new Message();
		msg.what = SC_CheckNet_MSG;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Runs on the main looper. Success reports "ShowGameBBSEnd" to native code; an error is only
	 * logged, so native code hears nothing on failure.
	 */
	public static void doShowGameBBS()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run()
			{
				SDKApp.openFBGroup(
						new GMInterface.onResult() {
							@Override
							public void onSuccess(int code, Object data) {
								Log.i("GMLog","打开doShowGameBBS 成功");
								SetValueByNameGL("ShowGameBBSEnd","ShowGameBBSok");
							}
							@Override
							public void onError(int code, String error) {
								Log.i("GMLog","打开doShowGameBBS shibai");
							}
						}
				);
			}
		});
	}

	/**
	 * Native code is told "ShareGameEnd" only when shareSuccess is true; a failed share is only
	 * logged.
	 */
	public static void ShareGame()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run()
			{
				Log.i("GMLog","ShareGame");
				SDKApp.taskInShareView(
						getContext(),
						new GMInterface.OnShareListener() {
							@Override
							public void run(boolean shareSuccess) {
								// 这里根据shareSuccess的结果执行相应的逻辑
								if (shareSuccess) {
									// 分享成功后相关逻辑处理
									SetValueByNameGL("ShareGameEnd","shareok");
									Log.i("GMLog","taskInShareView shareSuccess");
								}
								Log.i("GMLog","taskInShareView");
							}
						}
				);
			}
		});
	}
	/**
	 * Same pattern: native code gets "showStoreReviewEnd" on success, and an error or cancel is
	 * only logged.
	 */
	public static void ShowStoreReview()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run()
			{
				SDKApp.openStoreReview(
						getContext(),
						new GMInterface.onResult() {
							@Override
							public void onSuccess(int code, Object data) {
								SetValueByNameGL("showStoreReviewEnd","showStoreReviewok");
							}
							@Override
							public void onError(int code, String error) {
								Log.i("GMLog","打开商店评分发生错误，或者取消了");
							}
						}
				);
			}
		});
	}


	/**
	 * Default list. CheckPermission replaces it and onCreate restores it; GetPermissions returns
	 * it whatever flag is passed.
	 */
	private static String[] s_mPermissions = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE};

	/**
	 * Event name sent back to native code once all permissions are held.
	 */
	private static String mGameEvent = "";

	private static String mPermissionDesc = "遊戲缺失必要許可權，請務必同意許可權請求！";
	private static String mPermissionSettingDesc =
			"遊戲缺失必要許可權：\n"
					+ "[讀寫手機存儲]用於存儲遊戲資料。\n"
					+ " [獲取手機資訊]用於判定手機性能及運行狀態。\n"
					+ "請到許可權管理中手動開啟！";

	/**
	 * Names of two characters or fewer send nothing. For example, "ok" is dropped, while "perm_ok"
	 * calls SetValueByNameGL("onPermissionsOver", "perm_ok").
	 */
	private void onPermissionsOver()
	{
		if (mGameEvent.length() > 2)
			SetValueByNameGL("onPermissionsOver", mGameEvent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class runs first, then the SDK receives the same result.
		super.onActivityResult(requestCode, resultCode, data);
		// 將 requestCode 和 resultCode 傳給 onActivityResult 的回調方法
		SDKApp.onActivityResult(requestCode, resultCode, data);
	}
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied on
		// this activity before the SDK sees it.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		SDKApp.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The callback lists only the permissions granted in this round, so the full list is checked
	 * again. The event fires only once every permission is held.
	 */
	@Override public void onPermissionsGranted(int requestCode, List<String> perms)
	{
		if (EasyPermissions.hasPermissions(this, GetPermissions(true)))
		{
			onPermissionsOver();
		}
	}

	/**
	 * If any permission is permanently denied, a settings dialog shows mPermissionSettingDesc.
	 * Otherwise the request runs again after 1000 ms, so denials keep looping until everything is
	 * granted or a permission is permanently denied.
	 */
	@Override public void onPermissionsDenied(int requestCode, List<String> perms)
	{
		if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(GetPermissions(true))))
		{

			new AppSettingsDialog.Builder(this)
					.setRationale(mPermissionSettingDesc)
					.setTitle("缺失運行許可權")
					.setPositiveButton("設置")
					.setNegativeButton("0")
					.build().show();

		}
		else
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override public void run()
				{
					checkPermissionRequestEachCombined(true);

				}
			}, 1000);

		}
	}

	/**
	 * The combined flag has no effect; the current shared list is returned.
	 */
	public String[] GetPermissions(boolean combined)
	{
		return s_mPermissions;
	}

	/**
	 * Tips are looked up for the same list GetPermissions returns.
	 */
	public int[] GetPermissionTips(boolean combined)
	{
		String[]  permissions = GetPermissions(combined);
		return CommonFunction.GetPermissionTip(permissions);
	}

	@Override public void onRationaleAccepted(int requestCode)
	{

	}

	@Override public void onRationaleDenied(int requestCode)
	{

	}

	/**
	 * Below Android 6.0 permissions are granted at install, so it goes straight to
	 * onPermissionsOver. From 6.0 on, it finishes at once if all permissions are held. Otherwise
	 * it asks through EasyPermissions, and the answer comes back through
	 * onRequestPermissionsResult.
	 */
	public void checkPermissionRequestEachCombined(boolean combined)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			String[] permissions = GetPermissions(combined);
			if (EasyPermissions.hasPermissions(this, permissions))
			{

				onPermissionsOver();
				return;
			}
			int[] permissions_tip = GetPermissionTips(combined);
			EasyPermissions.requestPermissions(
					new PermissionRequest.Builder(this, 201965, permissions)
							.setNegativeButtonText("0")
							.setPositiveButtonText("好的")
							.setRationale(mPermissionDesc)
							.setTitle("許可權缺失")
							.setPermisionTip(permissions_tip)
							.build());
		}
		else
		{

			onPermissionsOver();
		}
	}

	/**
	 * Arguments shorter than three characters count as absent. For example, (ev, tip,
	 * READ_PHONE_STATE, "", "") requests only that one permission. Each argument must be non-null
	 * because its length is read. With none left it returns without touching shared state;
	 * otherwise it replaces the list, event and settings text, then runs the check on the UI
	 * thread.
	 */
	public static void CheckPermission(String ev, String tip, String permission1, String permission2,
			String permission3)
	{
		if (getContext() == null)
			return;
		List<String> requestedPermissions = new ArrayList<String>();
		if(permission1.length()>2)
		{
			requestedPermissions.add(permission1);
		}
		if(permission2.length()>2)
		{
			requestedPermissions.add(permission2);
		}
		if(permission3.length()>2)
		{
			requestedPermissions.add(permission3);
		}
		if(requestedPermissions.size()==0)
			return;
		s_mPermissions
				= requestedPermissions.toArray(new String[requestedPermissions.size()]);
		mGameEvent = ev;
		mPermissionSettingDesc = tip;
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				((RescueGirl)getContext()).checkPermissionRequestEachCombined(true);

			}
		});

	}

	/**
	 * Tells native code the SDK is ready, queued after the startup values pushed in onCreate.
	 */
	public void Init()
	{

		SDKInitOKGL();
	}

	/**
	 * Reached from the SC_LOGIN_MSG case. Native code gets real values only when memberUid and
	 * token are both non-null, and empty strings otherwise. memberUid is passed as both name and
	 * member id, and the auto flag is always false.
	 */
	public void doLogin()
	{
		runOnUiThread(new Runnable() {
			@Override public void run()
			{
				SDKApp.Login(
						getContext(),
						new GMInterface.LoginCallback() {
							@Override
							public void onSuccess(String memberUid, String token, EnumDT.ENUserType UserType) {
								if (memberUid!=null&&token!=null)
								{
									OnLoginEndGL(memberUid,token,memberUid,false);
								}
								else
								{
									OnLoginEndGL("", "", "", false);
								}
							}
						}
				);
			}
		});

	}

	/**
	 * Unlike the other senders it does not check for a context, so uiHandler must already exist.
	 */
	public static void CallLogin(boolean forceLogin)
	{
		mForceLogin = forceLogin;
		Message msg = new Message();
		msg.what = SC_LOGIN_MSG;
		uiHandler.sendMessage(msg);

	}

	/**
	 * The arguments are stored for doPay, which reads them when the SC_Pay_MSG case runs.
	 */
	public static void CallPay(int iPrice, String cpOrderID, String extrasParams, String goodsID,
			String goodsName, String callBackUrl)
	{
		sg_iPrice = iPrice;
		sc_cpOrderID = cpOrderID;
		sc_extrasParams = extrasParams;
		sc_goodsID = goodsID;
		sc_goodsName = goodsName;
		sc_callBackUrl = callBackUrl;

		Message msg = new Message();
		msg.what = SC_Pay_MSG;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Builds the SDK call from static fields. cpOrderID is passed as the goods id, and the bill
	 * number is a fixed prefix plus goodsName: "gem60" gives "com.goddessc.gem60". Server and role
	 * values come from the most recent UploadInfo call, so UploadInfo should have run before a
	 * payment.
	 */
	public void doPay()
	{
		String goodsID = sc_cpOrderID;
		String billNo = "com.goddessc." + sc_goodsName;
		String strServerID = sc_strServerID;
		String strRoleID = sc_strRoleID;
		String strRoleName = sc_strRoleName;
		String strOthers = "Extra=" + sc_extrasParams;
		SDKApp.Payment(getContext(), goodsID, billNo, strServerID, strRoleID, strRoleName, "0", strOthers, new GMInterface.PayCallback()
		{
			@Override public void onSuccess(String orderID)
			{
			}

			@Override public void onError(String orderID)
			{
			}
		}, "0", "0", "0");
	}

	private static boolean mForceLogin = false;


	static String sc_cpOrderID = "";
	static String sc_extrasParams = "";
	static String sc_goodsID = "";
	static String sc_goodsName = "";
	static String sc_callBackUrl = "";

	static int sg_iPrice = 1;

	/**
	 * The address is kept in mStrAddress, and the update case only checks its length.
	 */
	public static void CheckUpdate(String address)
	{
		mStrAddress = address;
		Message msg = new Message();
		msg.what = SC_CheckUpdate_MSG;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Type 1 reports entering the game, type 3 updates role data, and any other type does nothing.
	 * All values come from the fields UploadInfo sets.
	 */
	public void SubmitExtendData()
	{
		switch (sc_iUpdateType)
		{
			case 1:
			SDKApp.InGame(sc_strServerID, sc_strRoleID, sc_strRoleName, sc_strRoleLevel,
					sc_strVipLevel, "0", "0");
			break;
			case 3:
			SDKApp.UpdateRoleData(sc_strServerID, sc_strRoleID, sc_strRoleName, sc_strRoleLevel,
					sc_strVipLevel, "0", "0");
			break;
		}
	}

	/**
	 * Stores every role field and then posts SC_SubData_MSG. SubmitExtendData and doPay read only
	 * the server id, role id, name, level and VIP level.
	 */
	public static void UploadInfo(int type, String roleBalance, String roleId, String roleLevel,
			String roleName, String vipLevel, String roleCreateTime, String gameRolePower,
			String svrId, String svrName, String partyId, String partyName, String others)
	{
		sc_iUpdateType = type;
		sc_strRoleBalance = roleBalance;
		sc_strRoleID = roleId;
		sc_strRoleLevel = roleLevel;
		sc_strRoleName = roleName;
		sc_strVipLevel = vipLevel;
		sc_roleCreateTime = roleCreateTime;
		sc_gameRolePower = gameRolePower;
		sc_strServerID = svrId;
		sc_strSeverName = svrName;
		sc_partyId = partyId;
		sc_strPartyName = partyName;
		sc_strOthers = others;
		Message msg = new Message();
		msg.what = SC_SubData_MSG;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Defaults that stay in place until the first UploadInfo call.
	 */
	static int sc_iUpdateType = 1;
	static String sc_strRoleBalance = "";
	static String sc_strRoleID = "";
	static String sc_strRoleLevel = "";
	static String sc_strRoleName = "";
	static String sc_strVipLevel = "";
	static String sc_roleCreateTime = "";
	static String sc_gameRolePower = "1";
	static String sc_strServerID = "";
	static String sc_strSeverName = "";
	static String sc_partyId = "0";
	static String sc_strPartyName = "無";
	static String sc_strOthers = "";

	/**
	 * Hands off to the instance method on the UI thread; getContext must be this activity for the
	 * cast to work.
	 */
	public static void UserCenter()
	{
		if (getContext() == null)
			return;
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				((RescueGirl)getContext()).doUserCenter();

			}
		});

	}

	public static void ShowFloatButton(boolean bShowf)
	{
		if (getContext() == null)
			return;
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				((RescueGirl)getContext()).doShowFloatButton(bShowf);

			}
		});

	}

	private static String mStrAddress = "";
	private static String mUrlAddress = "";
	private static boolean mShowingFloatButton;

	/**
	 * Created in onCreate with the activity context.
	 */
	private static UpdateManager mUpdateManager = null;

	// 登出接口
	public static void CallLogout(boolean bForce)
	{
		if (getContext() == null)
			return;
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				((RescueGirl)getContext()).doLogout();

			}
		});

	}

	/**
	 * Only stores the id string; nothing is requested here.
	 */
	public static void RequestPrices(String mIDs)
	{

		mPointPriceRequest = mIDs;
	}

	private void SdkExit()
	{
		// IsSDKHaveExit always returns false, so the back key always reaches the confirmation
		// dialog below.
		if (IsSDKHaveExit())
		{
			CommonFunction.ClearLocalNotification();
			CommonFunction.ShowLocalNotification();
			mShouldGameKillProcessExit = true;
			ExitGame();
		}
		else
		{

			PermissionDialog.CreateAlert(RescueGirl.this,
					"", "真的要離開了嗎? \n 記得常回來看看哦。\n女神們會想你的!", true)
					.setCallbackListener(new PermissionDialog.OnCallbackListener() {
						@Override public void onCancelButtonClick()
						{

						}

						// Confirming refreshes local notifications and sets the kill flag before
						// finish, so onDestroy ends the process.
						@Override public void onCertainButtonClick()
						{
							CommonFunction.ClearLocalNotification();
							CommonFunction.ShowLocalNotification();
							mShouldGameKillProcessExit = true;
							finish();

						}

					}).SetOkText("退出遊戲").SetCancelText("再玩一會").show();
		}
	}

	private boolean IsSDKHaveExit()
	{
		return false;
	}

	private void ExitGame()
	{
	}

	/**
	 * On confirm it finishes, asks for a fresh launch of this package with CLEAR_TOP and a REBOOT
	 * extra, then kills the process. The relaunch is requested before the kill so that it is
	 * already queued.
	 */
	@Override public void ForceClose(String tips)
	{
		PermissionDialog.CreateAlert(RescueGirl.this,
				"", tips, false)
				.setCallbackListener(new PermissionDialog.OnCallbackListener() {
					@Override public void onCancelButtonClick()
					{

					}

					@Override public void onCertainButtonClick()
					{

						CommonFunction.ClearLocalNotification();
						CommonFunction.ShowLocalNotification();
						finish();
						mShouldGameKillProcessExit = true;
						Context ctx = getContext();
						// With no context it returns after finish has already run and the flag is
						// set, so onDestroy still kills the process, just without a relaunch.
						if (ctx == null)
						{
							Log.i("ForceClose", "RescueGirl.getContext(): " + ctx);
							return;
						}
						String packageName = getContext().getPackageName();
						Intent intent = getContext().getPackageManager()
								.getLaunchIntentForPackage(packageName);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("REBOOT", "reboot");
						getContext().startActivity(intent);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}

				}).SetOkText("確定").show();
	}

	static String mToastText = "";

	/**
	 * Callable from any thread, since the toast is built in the handler. Two calls made before
	 * either is handled both show the later text.
	 */
	private void showToast(String str)
	{
		mToastText = str;
		Message msg = new Message();
		msg.what = SC_ShowToast_MSG;
		uiHandler.sendMessage(msg);
	}

	public void doLogout()
	{

	}

	public void doUserCenter()
	{

	}

	public void doShowFloatButton(boolean bShowf)
	{

	}

	/**
	 * Lifecycle events go to CommonFunction only once onCreate has created it.
	 */
	@Override public void onStart()
	{
		super.onStart();
		if (mCommFunc != null)
			mCommFunc.onStart();

	}

	@Override protected void onRestart()
	{
		super.onRestart();
		if (mCommFunc != null)
			mCommFunc.onRestart();

	}

	@Override protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
	}

	protected void onResume()
	{
		super.onResume();
		if (mCommFunc != null)
			mCommFunc.onResume();
	}

	@Override protected void onPause()
	{
		// CommonFunction gets pause, stop and destroy before the base class does.
		if (mCommFunc != null)
			mCommFunc.onPause();
		super.onPause();
	}

	@Override public void onStop()
	{

		if (mCommFunc != null)
			mCommFunc.onStop();
		super.onStop();

	}

	/**
	 * Back opens the exit flow and menu is swallowed. Any other key returns false without calling
	 * the base class.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i("cocos2d-x", "onback");
			SdkExit();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			Log.i("cocos2d-x", "onmenu");
			return true;
		}
		return false;
	}

	/**
	 * Set by the exit and force-close paths; onDestroy reads it.
	 */
	private boolean mShouldGameKillProcessExit = false;

	@Override public void onDestroy()
	{
		if (mCommFunc != null)
			mCommFunc.onDestroy();
		super.onDestroy();
		if (mShouldGameKillProcessExit)
		{
			// The kill is posted rather than run directly, so it happens after super.onDestroy has
			// returned.
			mHandler.post(new Runnable() {
				public void run() {
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
				}
			});

		}
	}

	/**
	 * Native receivers. The GL-suffixed helpers below forward calls to them.
	 */
	private native static void SetValueByName(String strName, String strValue);



	private native static void SetPerformanceLevel(int iLevel);

	private native static void SetNetType(int iType);

	private native static void SDKInitOK();

	private native static boolean IsGameLoginOK();

	private native static void OnLoginEnd(String strName, String strToken, String strMemberID,
			boolean Auto);

	private native static void SetPause(boolean bPause);

	private native static void SetGameReLogin();

	/**
	 * Cache purging goes through MyUtility.RunOnGLThread and is skipped before a context exists.
	 */
	@Override public void onLowMemory()
	{
		super.onLowMemory();
		Log.i("cocos2d-x", "onLowMemory");
		if (getContext() == null)
			return;
		MyUtility.RunOnGLThread(new Runnable()
		{
			@Override public void run()
			{
				purgeCachedData();

			}
		});
	}

	/**
	 * Only logs the trim level; nothing is released here.
	 */
	@Override public void onTrimMemory(int level)
	{

		super.onTrimMemory(level);
		Log.i("cocos2d-x", "onTrimMemory" + level);
	}

	/**
	 * Each *GL helper wraps one native call in a Runnable for MyUtility.RunOnGLThread, capturing
	 * final copies of its arguments so callers on any thread can use it.
	 */
	private static void OnLoginEndGL(final String fStrName, final String fstrToken,
			final String fstrMemberID, final boolean fbAuto)
	{
		MyUtility.RunOnGLThread(new Runnable()
		{
			@Override public void run()
			{
				OnLoginEnd(fStrName, fstrToken, fstrMemberID, fbAuto);

			}
		});

	}

	private static void SDKInitOKGL()
	{
		MyUtility.RunOnGLThread(new Runnable()
		{
			@Override public void run()
			{
				SDKInitOK();

			}
		});

	}

	private static void SetGameReLoginGL()
	{
		MyUtility.RunOnGLThread(new Runnable()
		{
			@Override public void run()
			{
				SetGameReLogin();

			}
		});

	}


	private static void SetPauseGL(final boolean fbPause)
	{
		MyUtility.RunOnGLThread(new Runnable()
		{
			@Override public void run()
			{
				SetPause(fbPause);

			}
		});

	}

	private static void SetPerformanceLevelGL(final int fiLevel)
	{
		MyUtility.RunOnGLThread(new Runnable()
		{
			@Override public void run()
			{
				SetPerformanceLevel(fiLevel);

			}
		});

	}

	private static void SetValueByNameGL(final String fstrName, final String fstrValue)
	{
		MyUtility.RunOnGLThread(new Runnable()
		{
			@Override public void run()
			{
				SetValueByName(fstrName, fstrValue);

			}
		});

	}

}
