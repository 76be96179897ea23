/*
 * Gives callers one entry point for toasts, "OK" alerts, tip popups and loading spinners, all
 * drawing on a single shared Context. Toasts and alerts are built inside callbacks handed to
 * comm.postMainThread, while the tip and loading calls go to Tip and Loading, which do their own
 * posting.
 */
package com.meltafen.utils.module.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.meltafen.GMInterface;
import com.meltafen.comm;

public class GMDialog {
    /**
     * Static, so every GMDialog shares whichever context the most recent constructor or init call
     * supplied; an older instance will then use the newer context.
     */
    private static Context mContext;
    public GMDialog(Context context){
        mContext = context;
    }
    public static GMDialog init(Context context){
        return new GMDialog(context);
    }
    public void toast(final String Msg) {
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                // The toast uses the application context rather than mContext itself.
                Toast.makeText(mContext.getApplicationContext(), Msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void alert(String message) {
        alert("", message, null);
    }

    public void alert(String title, String message) {
        alert(title, message, null);
    }

    public void alert(final String Title, final String Msg, final DialogInterface.OnClickListener OnClickListener) {
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                dialog.setTitle(Title);
                dialog.setMessage(Msg);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", OnClickListener);
                dialog.show();
            }
        });
    }

    public void tip(String message) {
        Tip.show(mContext, message,false,Tip.TipType.None);
    }

    public void tip(String message, Tip.TipType type) {
        Tip.show(mContext, message, false,type);
    }

    /**
     * Both loading overloads pass a 120000 ms timeout, so a spinner that is never closed is
     * dismissed by Loading's own timer after two minutes.
     */
    public void loading() { Loading.show(mContext, "",false,120000); }

    public void loading(String message) { Loading.show(mContext, message,false,120000); }

    public void loadingClose() { Loading.close(); }
}
