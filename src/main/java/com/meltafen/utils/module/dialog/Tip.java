/*
 * Shows a short message popup with an optional icon chosen by TipType, one at a time through a
 * static field, and dismisses it on a timer that grows with the message length. show() posts the
 * build through comm.postMainThread, replaces any visible tip, fills in the text and icon, then
 * schedules close(). close() can be called early and dismisses whichever tip is current.
 */
package com.meltafen.utils.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;

public class Tip extends Dialog {
    private static Tip _this = null;
    public Tip(Context context, int theme) {
        super(context, theme);
    }

    public static void show(Context context,String message) {
        show(context,message,false,TipType.None);
    }

    public static void show(Context context, String message,TipType type) {
        show(context,message,false, type);
    }

    public static void show(final Context mContext, final String message,boolean iscanCancel, final TipType tipType) {

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                if(_this != null){
                    if(_this.isShowing()){
                        _this.dismiss();
                    }
                }
                int themes = Res.style(mContext,"module_tip_dialog");
                _this = new Tip(mContext, themes);

                // Outside touches and the back key follow the same flag, so the short overloads,
                // which pass false, can only be closed by the timer or by close().
                _this.setCanceledOnTouchOutside(iscanCancel);
                _this.setCancelable(iscanCancel);
                _this.setTitle("");
                _this.setContentView(Res.layout(mContext, "sdk_tip"));
                _this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                TextView txtview = ((TextView)_this.findViewById(Res.Id(mContext,"txtmessage")));

                if(message == null || TextUtils.isEmpty(message)) {
                    txtview.setVisibility(View.GONE);
                }
                else {
                    txtview.setText(message);
                }

                ImageView img = ((ImageView)_this.findViewById(Res.Id(mContext,"tipIcon")));
                // None hides the icon; every other type sets a drawable, looked up by name, as the
                // icon's background. A null tipType throws a NullPointerException here, because a
                // switch on an enum dereferences it.
                switch (tipType) {
                    case None:
                        img.setVisibility(View.GONE);
                        break;
                    case Success:
                        img.setBackgroundResource(Res.drawable(mContext, "sdk_tip_success"));
                        break;
                    case Error:
                        img.setBackgroundResource(Res.drawable(mContext, "sdk_tip_error"));
                        break;
                    case Info:
                        img.setBackgroundResource(Res.drawable(mContext, "sdk_tip_info"));
                        break;
                    case Warn:
                        img.setBackgroundResource(Res.drawable(mContext, "sdk_tip_warn"));
                        break;
                    case Network:
                        img.setBackgroundResource(Res.drawable(mContext, "sdk_tip_network"));
                        break;
                    case Question:
                        img.setBackgroundResource(Res.drawable(mContext, "sdk_tip_question"));
                        break;
                }

                _this.setCancelable(iscanCancel);
                _this.show();
                // The display time in ms depends on the message length: under 20 characters gives
                // 2300, 20 to 39 gives 3000, and 40 or more gives 5000. For example, a
                // 25-character message stays up 3000 ms, and a null message counts as length 0 and
                // gets 2300.
                int length = message == null ? 0 : message.length();
                int timers = 2300;
                if(length >= 20) { timers=3000; }
                if(length >= 40) { timers=5000; }
                // The Handler binds to the looper of this callback's thread. When it fires,
                // close() dismisses whichever tip is current, which may be a newer one.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        close();
                    }
                }, timers);
            }
        });
    }

    public static void close(){
        // Returns early when no tip has ever been shown; the inner check reads _this again when
        // the posted callback runs.
        if(_this == null)
            return;

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                if (_this != null) {
                    _this.dismiss();
                }
            }
        });
    }

    /**
     * Picks the icon; None shows the text alone.
     */
    public enum TipType{
        None,
        Success,
        Error,
        Info,
        Warn,
        Network,
        Question
    }
}
