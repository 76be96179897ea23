/*
 * Presents the SDK login screen and runs three sign-in routes: account name and password,
 * Facebook, and guest by device ID. The constructor shows the view, fills in saved credentials and
 * hides optional entries according to AppConfig, then wires the click handlers. Each route ends in
 * a PlatformAPI call. Its success handler parses UserId, UserSign and UserKey from the JSON reply,
 * saves them through Users, stores UserKey in AppData, reports to AnalyUtil, may show the float
 * menu, then closes the views and passes the result to the login callback. Failures show a tip or
 * toast through the shared GMDialog and leave the screen open.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Comm_NetWork;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the dialog, API client, config and callbacks that every handler below shares; results come
 * back through anonymous callbacks that capture these fields.
 */
public class LoginView extends SDKBaseView {
    private PlatformAPI _platformAPI;
    /**
     * One dialog instance serves the loading spinner, tips and toasts, so each success or error
     * path closes the spinner before it shows anything else.
     */
    private GMDialog _dialog;
    /**
     * Receives UserId, UserSign and the login type once a route succeeds; no path here calls it on
     * failure.
     */
    private GMInterface.LoginCallback _cb;
    /**
     * The host must forward activity results to this Facebook callback manager, or the Facebook
     * callback registered below never fires.
     */
    private CallbackManager _fbcb;
    private AppConfig _appConfig;

    /**
     * super.show() runs before the fields are set, so the layout is already on screen when
     * DisplayControls and BtnEvent look up its views.
     */
    public LoginView(Context context, boolean canClose, CallbackManager fbcallbackManager,  GMInterface.LoginCallback cb) {
        super(context, "sdk_loginview", false, canClose);
        super.show();
        _cb = cb;
        _fbcb   = fbcallbackManager;
        this._dialog = new GMDialog(context);
        this._platformAPI = new PlatformAPI(context);
        // The config object is kept and queried again later, for the Facebook permissions and for
        // the float menu switch at login time.
        _appConfig = AppConfig.init();

        //初始化开始
        DisplayControls();
        BtnEvent();
    }

    /**
     * Prefills the last password login from the local store, then hides the register and guest
     * entries when their config switches are 0.
     */
    private  void DisplayControls(){
        Users user  = new Users(this.mContext);
        // Filters on the UserLogin type index, the same RegType that PlatformLogin saves, so rows
        // saved under other type values are not used to prefill.
        String where = "RegType='"+ EnumDT.ENUserType.UserLogin.index+"'";
        Map<String,String> info = user.getCurrentLogin(where);
        // A null or empty map means there is no saved login; the fields then keep whatever the
        // layout defines.
        if(info!=null && info.size()>0){
            getEditText("txtusername").setText(info.get("UserName"));
            getEditText("txtpassword").setText(info.get("Password"));
        }

        // Only the value 0 hides the entry; any other value leaves it visible, and the same holds
        // for the guest button below.
        if(_appConfig.getOpenRegister()==0){
            getTextView("txtregister").setVisibility(View.GONE);
        }

        if(_appConfig.getOpenGuest()==0){
            getTextView("btnGuestLogin").setVisibility(View.GONE);
        }
    }

    /**
     * Tracks whether the password is currently shown; it starts false to match the masked field
     * and flips on each press of the eye button.
     */
    private boolean btnDisplay_show = false;
    private void BtnEvent(){
        //显示密码
        setOnClick("btnDisplay", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the password is shown, this switches back to a masked text field and the
                // closed-eye icon; otherwise it reveals the text and shows the open-eye icon.
                if(btnDisplay_show){
                    getEditText("txtpassword").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _view.findViewById(Res.Id(mContext,"btnDisplay")).setBackgroundResource(Res.drawable(mContext,"sdk_icon_eye_false"));
                    btnDisplay_show=false;
                }
                else{
                    getEditText("txtpassword").setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    _view.findViewById(Res.Id(mContext,"btnDisplay")).setBackgroundResource(Res.drawable(mContext,"sdk_icon_eye_true"));
                    btnDisplay_show = true;
                }
            }
        });

        //更多用户
        setOnClick("btnmoreuser", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen account only fills the form, and the user still has to press login;
                // the widget updates are posted to the main thread whatever thread calls
                // onSuccess.
                new UserListView(mContext,new GMInterface.UserListCallback(){
                    @Override
                    public void onSuccess(String UserName, String Password) {
                        comm.postMainThread(new GMInterface.MainThreadCallback() {
                            @Override
                            public void run() {
                                getEditText("txtusername").setText(UserName);
                                getEditText("txtpassword").setText(Password);
                            }
                        });
                    }
                });
            }
        });

        //用户登录
        setOnClick("btnUserLogin", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlatformLogin();
            }
        });

        //facebook登录
        setOnClick("btnFacebookLogin", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Facebook Log","=== SDK Log ===: "+"Facebook Login Start");
                // Logging out first makes each press start from no cached Facebook token.
                LoginManager.getInstance().logOut();
                // The config holds a comma-separated list, so "public_profile,email" splits into
                // two permission names, and an empty value falls back to that default. mContext
                // must be an Activity, or the cast throws.
                String FBPermissions = _appConfig.getFBPermissions();
                if(FBPermissions.equals("")){
                    FBPermissions="public_profile,email";
                }
                LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList(FBPermissions.split(",")));
                // The result arrives through _fbcb. On success FacebookLogin continues with a
                // Graph request, while cancel and error only show a tip.
                LoginManager.getInstance().registerCallback(_fbcb, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("Facebook Log","=== SDK Log ===: "+"Facebook授权成功");
                        FacebookLogin(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Log.i("Facebook Log","=== SDK Log ===: "+"Facebook授权取消");
                        _dialog.tip(mContext.getString(Res.string(mContext, "sdk_FB_CancelLogin")));
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.i("Facebook Log","=== SDK Log ===: "+"Facebook授权出错");
                        _dialog.tip(e.getMessage());
                    }
                });
            }
        });

        //游客登录
        setOnClick("btnGuestLogin", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuestLogin();
            }
        });

        //注册
        setOnClick("txtregister", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A successful registration fills the form with the new account and runs
                // PlatformLogin on it at once, so the same validation and server login apply.
                new RegView(mContext,new GMInterface.RegisterCallback(){
                    @Override
                    public void onSuccess(String UserName, String Password) {
                        comm.postMainThread(new GMInterface.MainThreadCallback() {
                            @Override
                            public void run() {
                                getEditText("txtusername").setText(UserName);
                                getEditText("txtpassword").setText(Password);
                                PlatformLogin();
                            }
                        });
                    }
                });
            }
        });

        //找回密码
        setOnClick("txtre_password", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the password recovery page in the SDK browser; closing it does nothing, so
                // this login view stays as it was.
                String url =PlatformAPI.getUserManageUrl(mContext,"FindPW");
                new SDKBrowserView(mContext,url,
                    new GMInterface.SDKBrowserCallback() {
                        @Override
                        public void onClose() {

                        }
                    }
                );
            }
        });
    }

    /**
     * Validates the form and then logs in against the platform server; on success it saves the
     * account locally and ends the login flow.
     */
    public  void  PlatformLogin() {
        final String UserName = getEditText("txtusername").getText().toString();
        final String Password = getEditText("txtpassword").getText().toString();
        // matches() requires the whole string to be 6 to 32 non-whitespace characters: "abc12" (5)
        // fails, "my name" fails on the space, and "player_01" passes. Each check returns after
        // its tip, so at most one message shows.
        if (!UserName.matches("[^\\s]{6,32}")) {
            _dialog.tip(Res.getString(mContext, "sdk_tip_UserName"));
            return;
        }
        if (!Password.matches("[^\\s]{6,32}")) {
            _dialog.tip(Res.getString(mContext, "sdk_tip_Password"));
            return;
        }
        // The network check comes after validation, so bad input is reported even when offline,
        // and no spinner is open before any of these early returns.
        if (!Comm_NetWork.isNetworkConnected(mContext)) {
            _dialog.tip(Res.getString(mContext, "sdk_networkError"));
            return;
        }

        // 测试账号只在可调试的包里打开控制面板，正式包照常走服务器登录
        if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && UserName.equals("gmtest789632145") && Password.equals("789632145")) {
            Intent intent = new Intent(mContext, ControlActivity.class);
            mContext.startActivity(intent);
        } else {
            // The spinner stays up until one of the callbacks below calls loadingClose.
            _dialog.loading(Res.getString(mContext, "sdk_logining"));
            this._platformAPI.Login(UserName, Password, new GMInterface.onResult() {
                @Override
                public void onSuccess(int code, Object msg) {
                    _dialog.loadingClose();
                    try {
                        // The reply must be a JSON object with string UserId, UserSign and
                        // UserKey. A missing key throws JSONException, which is caught below after
                        // the spinner has closed, so the view stays open and shows a toast.
                        JSONObject jsonObject = new JSONObject(msg.toString());
                        String UserId   = jsonObject.getString("UserId");
                        EnumDT.ENUserType type = EnumDT.ENUserType.UserLogin;

                        Users user = new Users(mContext);
                        ContentValues map = new ContentValues();
                        map.put("UserId",UserId);
                        map.put("UserSign",jsonObject.getString("UserSign"));
                        map.put("UserKey",jsonObject.getString("UserKey"));
                        AppData.init().set("UserKey", jsonObject.getString("UserKey"));

                        map.put("UserName", UserName);
                        // The typed password is saved with the row, and DisplayControls reads it
                        // back to prefill the form next time.
                        map.put("Password", Password);
                        map.put("RegType",type.index);
                        user.Save(map);

                        // Records a login event; unlike the guest and Facebook paths, this path
                        // sends no register event.
                        AnalyUtil.init(mContext).Login(type,UserId);

                        // The float menu appears only when the config value is exactly 1.
                        if(_appConfig.getOpenFloatMenu()==1){
                            FloatMenuButton.init(mContext).show();
                        }
                        // Here the views close before the callback runs; the guest and Facebook
                        // paths call the callback first and close afterwards.
                        closeAll();
                        _cb.onSuccess(UserId,jsonObject.getString("UserSign"), type );
                    } catch (JSONException e) {
                        Log.e("LoginView","=== SDK Log ===: "+ " Login:" + e.getMessage());
                        _dialog.toast("Login Error" + e.getMessage());
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // Server or transport errors close the spinner and toast the message, and the
                    // form keeps its contents for another try.
                    _dialog.loadingClose();
                    _dialog.toast(msg);
                }
            });
        }
    }

    /**
     * Logs in as a guest keyed on the device's ANDROID_ID, which becomes the stored user name with
     * an empty password.
     */
    public void GuestLogin() {
        // Unlike PlatformLogin, this path has no input or network check, so the spinner opens
        // right away and any network failure arrives through onError.
        _dialog.loading(Res.getString(mContext, "sdk_logining"));
        String ANDROID_ID = AppData.init().get("ANDROID_ID");
        // The ID is read from Settings.Secure only while AppData holds an empty value, then cached
        // so later guest logins reuse it. AppData.get must return a non-null string here for
        // isEmpty to work.
        if (ANDROID_ID.isEmpty()) {
            ANDROID_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            AppData.init().set("ANDROID_ID", ANDROID_ID);
        }
        // Copied into a final local so the anonymous callback can capture it.
        final String finalANDROID_ID = ANDROID_ID;
        this._platformAPI.GuestLogin(ANDROID_ID, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object msg) {
                _dialog.loadingClose();
                try {
                    JSONObject jsonObject = new JSONObject(msg.toString());
                    String UserId   = jsonObject.getString("UserId");
                    EnumDT.ENUserType type = EnumDT.ENUserType.Guest;

                    Users user  = new Users(mContext);
                    ContentValues map = new ContentValues();
                    map.put("UserId",jsonObject.getString("UserId"));
                    map.put("UserSign",jsonObject.getString("UserSign"));
                    map.put("UserKey",jsonObject.getString("UserKey"));
                    AppData.init().set("UserKey", jsonObject.getString("UserKey"));
                    map.put("UserName", finalANDROID_ID);
                    map.put("Password", "");
                    // RegType takes the TypeId the server returns, not the Guest enum index that
                    // is passed to analytics.
                    map.put("RegType",jsonObject.getInt("TypeId"));
                    user.Save(map);

                    //统计框架
                    AnalyUtil.init(mContext).Login(type,UserId);
                    // A register event is sent only when the reply carries IsNewUserTypeid with a
                    // value above -1. For example, 0 sends it, while -1 or a missing key skips it.
                    if(jsonObject.has("IsNewUserTypeid")){
                        if(jsonObject.getInt("IsNewUserTypeid")>-1){
                            AnalyUtil.init(mContext).Register(type,UserId);
                        }
                    }

                    if(_appConfig.getOpenFloatMenu()==1){
                        FloatMenuButton.init(mContext).show();
                    }
                    _cb.onSuccess(UserId,jsonObject.getString("UserSign"), type);
                    closeAll();
                } catch (JSONException e) {
                    Log.e("LoginView","=== SDK Log ===: "+ " GuestLogin:" + e.getMessage());
                    _dialog.toast("Login Error："+ e.getMessage());
                }
            }

            @Override
            public void onError(int code, String msg) {
                _dialog.loadingClose();
                _dialog.toast(msg);
            }
        });
    }

    /**
     * Takes the token from a successful Facebook authorization and fetches the profile through the
     * Graph API. It then exchanges id, email and token_for_business for a platform login.
     */
    private void FacebookLogin(final LoginResult loginResult) {
        final AccessToken accessToken = loginResult.getAccessToken();
        Bundle parameters = new Bundle();
        // Only these four fields are requested. email or token_for_business may be absent, and the
        // null checks below handle that.
        parameters.putString("fields", "id,name,email,token_for_business");
        //graph：图谱 ，以/{object-id}的格式构建、返回代表图谱的object的JSON数据。
        Log.i("Facebook Login","=== SDK Log ===: "+"Facebook GraphRequest开始");
        // The request path is "/" plus the token's user ID; onCompleted runs once the response
        // arrives after executeAsync below.
        GraphRequest request = new GraphRequest(accessToken, "/" + accessToken.getUserId(), parameters, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    Log.i("Facebook Login", "=== SDK Log ===: Facebook GraphRequest,response=" + response.toString());

                    JSONObject FBJson = response.getJSONObject();
                    // A null JSON body stops here with a toast; no spinner is open yet at this
                    // point.
                    if (FBJson == null) {
                        Log.e("FacebookLogin", "=== SDK Log ===: " + " FBJson is null");
                        _dialog.toast("facebook login error");
                        return;
                    }
                    // Each field defaults to an empty string when it is missing or JSON null, so
                    // the platform call always receives three non-null strings.
                    String FBId = "";
                    if (!FBJson.isNull("id")) {
                        FBId = FBJson.getString("id");
                    }
                    String FBEmail = "";
                    if (!FBJson.isNull("email")) {
                        FBEmail = FBJson.getString("email");
                    }
                    String FBToken_for_business = "";
                    if (!FBJson.isNull("token_for_business")) {
                        FBToken_for_business = FBJson.getString("token_for_business");
                    }
                    // The spinner opens only after the Graph profile is parsed, so it covers just
                    // the platform request.
                    _dialog.loading(Res.getString(mContext, "sdk_logining"));
                    final String finalFBId = FBId;
                    final String finalFBEmail = FBEmail;
                    final String finalFBToken_for_business = FBToken_for_business;
                    _platformAPI.FacebookLogin(FBId, FBEmail, FBToken_for_business,new GMInterface.onResult(){
                        @Override
                        public void onSuccess(int code, Object msg) {
                            _dialog.loadingClose();
                            try {
                                Log.i("Facebook Login","=== SDK Log ===: "+"Facebook 平台登录成功");
                                JSONObject jsonObject = new JSONObject(msg.toString());
                                String UserId = jsonObject.getString("UserId");
                                EnumDT.ENUserType type = EnumDT.ENUserType.Facebook;

                                Users user = new Users(mContext);
                                ContentValues map = new ContentValues();
                                map.put("UserId", UserId);
                                map.put("UserSign", jsonObject.getString("UserSign"));
                                map.put("UserKey", jsonObject.getString("UserKey"));
                                AppData.init().set("UserKey", jsonObject.getString("UserKey"));
                                // prefer token_for_business, then email, then id
                                String UserName = finalFBId;
                                // Later assignments win. With id 123, a non-empty email and an
                                // empty business token, the email becomes the name; a non-empty
                                // token replaces both.
                                if (!finalFBEmail.isEmpty()) {
                                    UserName = finalFBEmail;
                                }
                                if (!finalFBToken_for_business.isEmpty()) {
                                    UserName = finalFBToken_for_business;
                                }
                                map.put("UserName", UserName);
                                map.put("Password", "");
                                map.put("RegType", type.index);
                                user.Save(map);

                                //统计框架
                                AnalyUtil.init(mContext).Login(type, UserId);
                                // The register event follows the same IsNewUserTypeid rule as the
                                // guest path: it is sent only for values above -1.
                                if (jsonObject.has("IsNewUserTypeid")) {
                                    if (jsonObject.getInt("IsNewUserTypeid") > -1) {
                                        AnalyUtil.init(mContext).Register(type, UserId);
                                    }
                                }

                                if (_appConfig.getOpenFloatMenu() == 1) {
                                    FloatMenuButton.init(mContext).show();
                                }
                                // As in the guest path, the host callback runs before the views
                                // close.
                                _cb.onSuccess(UserId, jsonObject.getString("UserSign"), type);
                                closeAll();
                            } catch (JSONException e) {
                                Log.e("LoginView","=== SDK Log ===: "+ " GuestLogin:" + e.getMessage());
                                _dialog.toast("Login Error："+ e.getMessage());
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            _dialog.loadingClose();
                            _dialog.toast(msg);
                            Log.i("Facebook Login","=== SDK Log ===: "+"Facebook 平台登录失败");
                        }
                    });
                }catch(Exception e){
                    // Catches anything thrown while reading the Graph reply or starting the
                    // platform call; loadingClose runs even if the spinner never opened.
                    _dialog.loadingClose();
                    Log.e("LoginView","=== SDK Log ===: "+ " Facebook Login response json error:" + e.getMessage());
                    _dialog.toast(e.getMessage());
                }


            }
        });
        // The request runs asynchronously, so FacebookLogin returns at once and the rest of the
        // flow happens in onCompleted.
        request.executeAsync();
    }
}
