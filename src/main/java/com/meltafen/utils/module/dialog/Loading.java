/*
 * Shows one modal loading dialog at a time, held in a static field, with its style and layout
 * looked up through Res by string name. show() replaces any visible dialog with a new one, hides
 * the message view when the text is empty, and schedules close() after the given timeout; close()
 * can also be called directly. Building and dismissing are both handed to comm.postMainThread.
 */
package com.meltafen.utils.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;

public class Loading extends Dialog {
    /**
     * The one current dialog; show replaces it, and close dismisses whatever it holds at that
     * moment.
     */
    private static Loading _this = null;

    public Loading(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Defaults to a 6000 ms auto-close, with the back key unable to cancel.
     */
    public static void show(Context context) { show(context, "",false,6000); }
    public static void show(Context context, String message,int LoadTimeout) { show(context, message,false,LoadTimeout); }

    public static void show(final Context mContext,String message,boolean iscanCancel,final int LoadTimeout) {
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                try {
                    // The old dialog is dismissed before _this is reassigned, so it does not stay
                    // on screen once nothing refers to it.
                    if (_this != null) {
                        if (_this.isShowing()) {
                            _this.dismiss();
                        }
                    }
                    int themes = Res.style(mContext, "module_loanding_dialog");
                    _this = new Loading(mContext, themes);
                    _this.setCancelable(iscanCancel);
                    _this.setCanceledOnTouchOutside(false);
                    _this.setTitle("");
                    _this.setContentView(Res.layout(mContext, "sdk_loading"));
                    _this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txtview = ((TextView) _this.findViewById(Res.Id(mContext, "txtmessage")));

                    if (message == null || TextUtils.isEmpty(message)) {
                        txtview.setVisibility(View.GONE);
                    } else {
                        txtview.setText(message);
                    }

                    _this.show();
                    // new Handler() binds to the looper of the thread running this callback. When
                    // the timer fires, close() dismisses whatever _this holds at that time, which
                    // can be a dialog from a later show call.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    }, LoadTimeout);

                } catch (Exception ex) {
                    // Any exception while building or showing is only logged at debug level, and
                    // the caller is not told.
                    Log.d("Loading", "GMLog:  " + ex.getMessage());
                }
            }
        });

    }

    public static void close() {
        // The early return skips posting when nothing has been shown yet; _this is checked again
        // inside the callback because it is read anew when the callback runs.
        if (_this == null)
            return;

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                if(_this!=null)
                    _this.dismiss();
            }
        });
    }
}
