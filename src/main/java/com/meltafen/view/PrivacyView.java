/*
 * Shows a privacy notice read from an asset file chosen by the device's country, with {TITLE}
 * replaced by the app name. The agree button calls the callback's Agree and then closes the view.
 */
package com.meltafen.view;

import android.content.Context;
import android.view.View;

import com.meltafen.GMInterface;
import com.meltafen.comm;

import java.util.Locale;

public class PrivacyView extends SDKBaseView {
    private  GMInterface.PrivacyCallback _cb;

    public PrivacyView(Context context, GMInterface.PrivacyCallback cb ) {
        super(context, "sdk_privacyview",false,false,false);
        super.show();
        this._cb = cb ;
        this.InitControl();
    }

    private void InitControl(){
        // The country from the default locale picks the file. For example, zh_TW gives "TW.txt",
        // while any country other than CN, TW or HK, or an empty country, keeps "EN.txt".
        String Country = Locale.getDefault().getCountry().toUpperCase();
        String FileName = "EN.txt";
        switch( Country ){
            case "CN":
            case "TW":
            case "HK":
                FileName = Country+".txt";
                break;
        }

        String Msg = comm.getAssetsFile(mContext,"sdkprivacy/"+FileName).replace("{TITLE}", comm.getAppName(mContext));
        getEditText("txtPrivacy").setText( Msg );

        this.setOnClick("btnAgree", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agree runs before close, so the caller learns of consent before the view goes
                // away.
                _cb.Agree();

                close();
            }
        });
    }

}
