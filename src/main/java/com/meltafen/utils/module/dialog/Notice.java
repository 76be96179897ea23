/*
 * Uses the same single-instance pattern, style and layout as the loading dialog, but runs entirely
 * on the calling thread and has no timer. The notice stays up until close() is called or, when
 * CanCancel is true, the back key is pressed; touching outside never cancels it.
 */
package com.meltafen.utils.module.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.meltafen.Res;

public class Notice extends Dialog {

    private static Notice _this = null;
    public Notice(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The short overload gives a notice that the user cannot cancel.
     */
    public static void show(Context context,String message) {
        show(context,message,false);
    }

    public static void show(Context mContext, String message,boolean CanCancel) {

        // Any visible earlier notice is dismissed before _this is replaced.
        if(_this != null){
            if(_this.isShowing()){
                _this.dismiss();
            }
        }

        int themes = Res.style(mContext,"module_loanding_dialog");
        _this = new Notice(mContext, themes);

        _this.setCanceledOnTouchOutside(false);
        _this.setTitle("");
        _this.setContentView(Res.layout(mContext,"sdk_loading"));
        _this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtview = ((TextView)_this.findViewById(Res.Id(mContext,"txtmessage")));

        if(message == null || TextUtils.isEmpty(message)) {
            txtview.setVisibility(View.GONE);
        }
        else {
            txtview.setText(message);
        }
        _this.setCancelable(CanCancel);
        _this.show();
    }

    /**
     * Dismisses directly on the calling thread, without posting.
     */
    public static void close(){
        if(_this != null){
            _this.dismiss();
        }
    }
}
