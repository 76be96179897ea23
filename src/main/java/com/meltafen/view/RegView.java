/*
 * Registration form shown as a full-screen overlay. The register button checks the agreement box,
 * username, password and confirmation, then network access, and calls PlatformAPI.Register with a
 * random six-digit code. On success it logs the registration for analytics, removes the overlay
 * and hands the typed credentials to the caller's callback. Tapping the agreement text opens the
 * privacy page, whose Agree callback ticks the box.
 */
package com.meltafen.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Comm_NetWork;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.module.dialog.GMDialog;

public class RegView extends SDKBaseView {

    private PlatformAPI _platformAPI;
    private GMDialog _dialog;
    private GMInterface.RegisterCallback _cb;

    public RegView(Context context, final GMInterface.RegisterCallback cb) {
        // Layout sdk_regview with back, close and outside-touch all enabled, so the close button
        // pops only this view and a tap beside the form closes it.
        super(context, "sdk_regview", true, true, true);
        // show() inflates _view, which BtnEvent looks up below, so it must run first.
        super.show();

        _cb = cb;
        _dialog = new GMDialog(context);
        _platformAPI = new PlatformAPI(context);
        BtnEvent();
    }

    private void BtnEvent(){
        // Held as a final local so both the register handler and the privacy callback at the end
        // can read and tick it.
        final CheckBox cbAgree = _view.findViewById(Res.Id(mContext, "cbAgree"));
        setOnClick("btnUserLogin", new View.OnClickListener() {
            public void onClick(View v) {
                if (!cbAgree.isChecked()) {
                    GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_pleaseagreeprivacy"));
                    return; 
                }
                final String UserName = getEditText("txtusername").getText().toString();
                final String Password = getEditText("txtpassword").getText().toString();
                String confirmPassword = getEditText("txtpassword1").getText().toString();
                // A letter first, then 5 to 31 letters or digits, so 6 to 32 characters in total;
                // "a12345" passes, while "1abcde" and "abc12" fail.
                if (!UserName.matches("^[a-zA-Z][a-zA-Z0-9]{5,31}$")) {
                    _dialog.tip(Res.getString(mContext, "sdk_tip_UserName"));
                    return;
                }

                // matches() must cover the whole string, so this means 6 to 32 non-whitespace
                // characters; "pass word" fails on the space.
                if (!Password.matches("[^\\s]{6,32}$")) {
                    _dialog.tip(Res.getString(mContext, "sdk_tip_Password"));
                    return;
                }

                // Checks run in order, and the first failure shows its own tip and stops before
                // any network call.
                if (!Password.equals(confirmPassword)) {
                    _dialog.tip(Res.getString(mContext, "sdk_tip_PasswordVerify"));
                    return;
                }

                if (!Comm_NetWork.isNetworkConnected(mContext)) {
                    _dialog.tip(Res.getString(mContext, "sdk_networkError"));
                    return;
                }

                // Six characters drawn from the digit alphabet, passed as the code argument of
                // Register.
                String emailCode = comm.randomStr(6,"0123456789");
                _dialog.loading(mContext.getString(Res.string(mContext, "sdk_registering")));
                _platformAPI.Register(UserName, Password, emailCode, new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int status,Object result){
                        // The result's string form is used as the user id reported to analytics.
                        String userId = result.toString();

                        AnalyUtil.init(mContext).Register(EnumDT.ENUserType.UserLogin, userId);

                        // The loading dialog closes before the overlay is removed, and the
                        // callback receives the username and password exactly as typed.
                        _dialog.loadingClose();
                        close();
                        _cb.onSuccess(UserName, Password);
                    }

                    @Override
                    public void onError(int code,String msg){
                        // On error the form stays open with its input, so the user can correct it
                        // and retry.
                        _dialog.loadingClose();
                        _dialog.toast(msg);
                    }
                });
            }
        });

        TextView txtAgree = _view.findViewById(Res.Id(mContext, "txtAgree"));
        txtAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new PrivacyWebView(mContext, new GMInterface.PrivacyCallback() {
                    @Override
                    public void Agree() {
                        cbAgree.setChecked(true);
                    }
                });
            }
        });
    }
}
