/*
 * Dialog subclass that only passes its context to Dialog.
 */
package com.meltafen.utils.module;

import android.app.Dialog;
import android.content.Context;

public class ShareView extends Dialog {
    public ShareView(Context context)
    {
        super(context);
    }
}
