/*
 * Share overlay that downloads one image, shows it, and offers two actions, each bound to an image
 * button and a text button. One shares the bitmap through the Facebook share dialog; the other
 * saves it as a JPEG to external storage and adds it to the gallery. The download runs on its own
 * thread and stores the bitmap in a field, and both actions do nothing until that field is set.
 * Outcomes go to the caller's OnShareListener and tips go through GMDialog, and both actions
 * require the context to be an Activity.
 */
package com.meltafen.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.PermissionUtils;
import com.meltafen.utils.module.dialog.GMDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class ShareView extends SDKBaseView {
    private String mImageUrl;
    private Bitmap mBitmap;
    private GMInterface.OnShareListener mOnShareListener;

    public ShareView(Context context, String imageUrl, GMInterface.OnShareListener onShareListener) {
        // canBack false with canClose true means the close button removes the whole overlay stack,
        // not just this view.
        super(context, "activity_share_view",false,true);
        super.show();

        mImageUrl = imageUrl;
        mOnShareListener = onShareListener;

        if(mImageUrl.indexOf("http") == -1) mImageUrl = "https:"+mImageUrl;

        // The download starts before the buttons are wired, and taps that arrive before it
        // finishes find a null bitmap and return.
        loadImage();
        Button_Event();
    }

    private void Button_Event() {

        // The image and text buttons of each action share one handler.
        _view.findViewById(Res.Id(mContext, "btnFacebookShareImg")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookShare_Event();
            }
        });

        _view.findViewById(Res.Id(mContext, "btnFacebookShareText")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookShare_Event();
            }
        });

        _view.findViewById(Res.Id(mContext, "btnSaveImg")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        _view.findViewById(Res.Id(mContext, "btnSaveText")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

    }

    private void loadImage(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a new background thread because Android forbids network I/O on the
                    // main thread.
                    URL url = new URL(mImageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream in = connection.getInputStream();

                    // decodeStream returns null for data it cannot decode, which leaves both
                    // actions inert.
                    mBitmap = BitmapFactory.decodeStream(in);
                    in.close();

                    // The ImageView is touched only from the main thread, so the update is posted
                    // there.
                    comm.postMainThread(new GMInterface.MainThreadCallback() {
                        @Override
                        public void run() {
                            ImageView imgMain = _view.findViewById(Res.Id(mContext, "imgMain"));
                            imgMain.setImageBitmap(mBitmap);
                        }
                    });

                } catch (ConnectTimeoutException e) {
                    // ConnectTimeoutException is an IOException subtype, so it must be caught
                    // before IOException to be reached. Every failure is only logged, and mBitmap
                    // stays null.
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET ConnectTimeoutException:" + e.getMessage());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET MalformedURLException:" + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET IOException:" + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Http_GET", "GMLog:  Http_GET Exception:" + e.getMessage());
                }
            }
        }).start();
    }

    private void FacebookShare_Event(){
        // Ignores the tap while the image is still loading or after the load has failed.
        if(mBitmap == null) return;

        SharePhoto photo = new SharePhoto.Builder().setBitmap(mBitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        // The cast requires the context passed in to be an Activity.
        ShareDialog shareDialog = new ShareDialog((Activity) mContext);
        shareDialog.show(content);

        // Reports true as soon as the dialog is shown; what the user later does in the dialog is
        // not reflected.
        mOnShareListener.run(true);
    }

    private void saveImage()
    {
        if(mBitmap == null) return;

        // Saving happens only inside the permission callback, and a false isFinish shows the
        // permission tip instead.
        PermissionUtils.check((Activity) mContext, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void run(boolean isFinish) {
                if (isFinish) {
                    boolean result = false;
                    String sdCard = Environment.getExternalStorageDirectory().toString();
                    // The name uses a millisecond timestamp, in the form IMG_<millis>.jpg.
                    String fileName = "IMG_" + System.currentTimeMillis() +".jpg";
                    try {
                        // A "ksgt" folder under the external storage root, created if missing.
                        File dirFile = new File(sdCard + "/ksgt/");
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }

                        File file = new File(dirFile, fileName);
                        // Any file with the same name is removed first, so a fresh file is
                        // written.
                        if (file.exists()) file.delete();
                        try (FileOutputStream outStream = new FileOutputStream(file)) {
                            // result is the outcome of compress at JPEG quality 90, and
                            // try-with-resources closes the stream even if compress throws.
                            result = mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                            outStream.flush();
                        }

                        // Runs only after the file is written: insertImage adds the image to the
                        // gallery provider, and the broadcast asks the media scanner to index the
                        // file's path.
                        MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), fileName, null);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(file);
                        intent.setData(uri);
                        mContext.sendBroadcast(intent);

                    } catch (Exception ex) {
                        // result shows how far the write got. It is false if the exception came
                        // before compress returned, and still true if only the gallery step
                        // failed.
                        GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_tip_savefail"));
                    }
                    // The listener receives the result before the success or failure tip is shown.
                    mOnShareListener.run(result);

                    if (!result) {
                        GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_tip_savefail"));
                    }else
                    {
                        GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_tip_savesuccess"));
                    }
                } else {
                    GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_tip_setpermission"));
                }
            }
        });
    }

}
