// Stand-in for the Facebook SDK's ShareDialog (outside code that can't be had here): logs what it was given to share.
package com.facebook.share.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private static final String TAG = "ShareDialog";

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * Only logs; the SDK opens a share dialog.
     */
    public void show(SharePhotoContent content) {
        StringBuilder sb = new StringBuilder("show from " + mActivity.getClass().getSimpleName() + ": "
                + content.getPhotos().size() + " photo(s)");
        for (SharePhoto photo : content.getPhotos()) {
            Bitmap b = photo.getBitmap();
            sb.append(b == null ? " [no bitmap]" : " [" + b.getWidth() + "x" + b.getHeight() + "]");
        }
        Log.i(TAG, sb.toString());
    }
}
